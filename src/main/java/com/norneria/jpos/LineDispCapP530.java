/*
 * Fixed capability answers for a 4-row, 20-column display (80 cells, 5 by 7 dots), the same as the
 * P522 answers except for deviceID and deviceDesc. The factory finds it by exact deviceID match.
 */
package com.norneria.jpos;

public class LineDispCapP530 extends LineDispCap {

    public int getCapBlink() {
        return 2;
    }

    public boolean getCapBlinkRate() {
        return true;
    }

    public boolean getCapBrightness() {
        return true;
    }

    public int getCapCharacterSet() {
        return 998;
    }

    public int getCapCursorType() {
        return 2;
    }

    public boolean getCapCustomGlyph() {
        return true;
    }

    public boolean getCapDescriptors() {
        return false;
    }

    public boolean getCapHMarquee() {
        return true;
    }

    public boolean getCapICharWait() {
        return true;
    }

    public int getCapReadBack() {
        return 1;
    }

    public int getCapReverse() {
        return 0;
    }

    public boolean getCapVMarquee() {
        return true;
    }

    public boolean getCapPowerReporting() {
        return true;
    }

    public boolean getCapDoubleSize() {
        return false;
    }

    /**
     * The identifier that the factory's equals test must match in full.
     */
    public String deviceID() {
        return "D,2,IEE,35313,-01";
    }

    public String deviceDesc() {
        return "P530";
    }

    public int deviceRows() {
        return 4;
    }

    public int deviceColumns() {
        return 20;
    }

    public int characterWidth() {
        return 5;
    }

    public int characterHeight() {
        return 7;
    }

    /**
     * 8 glyph codes, 0xf8 through 0xff inclusive.
     */
    public int minGlyph() {
        return 0xf8; //  248
    }

    public int maxGlyph() {
        return 0xff; // 255
    }

    public int maxCharSet() {
        return 104;
    }

    /**
     * The inherited version would read the base field, which is null, so this override returns the
     * subclass array instead.
     */
    public int[] characterSetList() {
        return characterSetList;
    }

    /**
     * buildCharSetList turns the array below into 101,102,103,104.
     */
    public String getCharacterSetList() {
        return buildCharSetList(characterSetList);
    }

    public boolean getDoubleSize() {
        return false;
    }

    public void setDoubleSize(boolean doubleSize) {
    }

    /**
     * Hides the base field of the same name; its last entry, 104, equals maxCharSet.
     */
    public final int[] characterSetList = {101, 102, 103, 104};
}
