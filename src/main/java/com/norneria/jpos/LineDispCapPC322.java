/*
 * Fixed capability answers for a 2-row, 20-column display (40 cells, 5 by 7 dots). It is the only
 * model here that reports no blink-rate control. The factory finds it by exact deviceID match.
 */
package com.norneria.jpos;

public class LineDispCapPC322 extends LineDispCap {

    public int getCapBlink() {
        return 2;
    }

    /**
     * False here, while every other model in this set returns true.
     */
    public boolean getCapBlinkRate() {
        return false;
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
     * Matched in full by the factory's equals comparison.
     */
    public String deviceID() {
        return "D,2,IEE,36378,-01";
    }

    public String deviceDesc() {
        return "PC322";
    }

    public int deviceRows() {
        return 2;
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
     * 0xf8 through 0xff inclusive gives 8 custom glyph codes.
     */
    public int minGlyph() {
        return 0xf8; //  248
    }

    public int maxGlyph() {
        return 0xff; // 255
    }

    public int maxCharSet() {
        return 107;
    }

    /**
     * Overridden so that callers get the subclass array and not the base field's null.
     */
    public int[] characterSetList() {
        return characterSetList;
    }

    /**
     * Built from the array on each call: 101,102,103,104,105,106,107.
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
     * Not final, unlike the other models' lists, so the reference can be replaced. Both methods
     * above read whatever it holds at call time. maxCharSet equals its last entry, 107.
     */
    public int[] characterSetList = {101, 102, 103, 104, 105, 106, 107};
}
