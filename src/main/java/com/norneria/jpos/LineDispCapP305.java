/*
 * Fixed capability answers for a display of 2 rows by 20 columns, 40 character cells of 5 by 7
 * dots. The factory selects this object when the identifier it is given equals deviceID exactly.
 */
package com.norneria.jpos;

public class LineDispCapP305 extends LineDispCap {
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
     * The caller's identifier must equal this whole string, because the factory compares with
     * equals.
     */
    public String deviceID() {
        return "D,2,IEE,36146,-01";
    }

    public String deviceDesc() {
        return "P305";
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
     * Codes 0xf8 through 0xff inclusive give 8 definable glyphs.
     */
    public int minGlyph() {
        return 0xf8; //  248
    }

    public int maxGlyph() {
        return 0xff; // 255
    }

    public int maxCharSet() {
        return 120;
    }

    /**
     * A fixed string, not buildCharSetList output. It lists 998, the getCapCharacterSet value,
     * ahead of 101 through 120; maxCharSet equals its last entry.
     */
    public String getCharacterSetList() {
        return "998,101,102,103,104,105,106,107,108,109,110,111,112,113,114,115,116,117,118,119,120";
    }

    public boolean getDoubleSize() {
        return false;
    }

    /**
     * Does nothing, so getDoubleSize stays false, matching getCapDoubleSize.
     */
    public void setDoubleSize(boolean doubleSize) {
    }
}
