/*
 * Describes one line display model. Subclasses return its fixed capability values, size and
 * character sets. This base supplies single-byte command codes, shared byte sequences, and a
 * helper that turns an int list of character sets into a comma-separated string. On first use
 * lineDispCapFactory builds one object per model and returns the one whose deviceID equals the
 * given identifier, or null when none matches.
 */
package com.norneria.jpos;

import java.util.Vector;

public abstract class LineDispCap {
    /**
     * Each model answers these from constants; deviceID is the key that lineDispCapFactory matches
     * on.
     */
    public abstract int getCapBlink();

    public abstract boolean getCapBlinkRate();

    public abstract boolean getCapBrightness();

    public abstract int getCapCharacterSet();

    public abstract int getCapCursorType();

    public abstract boolean getCapCustomGlyph();

    public abstract boolean getCapDescriptors();

    public abstract boolean getCapHMarquee();

    public abstract boolean getCapICharWait();

    public abstract int getCapReadBack();

    public abstract int getCapReverse();

    public abstract boolean getCapVMarquee();

    public abstract boolean getCapPowerReporting();

    public abstract boolean getCapDoubleSize();

    public abstract String deviceID();

    public abstract String deviceDesc();

    public abstract int deviceRows();

    public abstract int deviceColumns();

    public abstract int characterWidth();

    public abstract int characterHeight();

    public abstract int minGlyph();

    public abstract int maxGlyph();

    public abstract int maxCharSet();

    public abstract boolean getDoubleSize();

    public abstract void setDoubleSize(boolean b);

    /**
     * The command methods below are final, so every model returns the same byte codes.
     */
    public final byte readCharCap() {
        return 0x01;
    }

    public final byte displayCheckSum() {
        return 0x02;
    }

    public final byte readCursorLoc() {
        return 0x03;
    }

    public final byte readData() {
        return 0x04;
    }

    public final byte beginBlink() {
        return 0x06;
    }

    public final byte endBlink() {
        return 0x07;
    }

    public final byte backspace() {
        return 0x08;
    }

    public final byte clearDisplay() {
        return 0x0C;
    }

    public final byte makeCursorInvisible() {
        return 0x0E;
    }

    public final byte makeCursorBlock() {
        return 0x0F;
    }

    public final byte reset() {
        return 0x14;
    }

    public final byte cursorHome() {
        return 0x16;
    }

    public final byte noAutoReturn() {
        return 0x12;
    }

    /**
     * The static accessors below return these arrays by reference, so all callers share one copy
     * and must not write into it.
     */
    private static final byte[] startTest = {0x1f, 0x40};
    private static final byte[] endTest = {0x1b, 0x40};
    private static final byte[] ieeQuery = {0x1B, 5, 0x49};

    public static final int IEE_ID_LEN = 18;

    /**
     * Returns null here. Models override it with either a fixed string or buildCharSetList over
     * their own list.
     */
    public String getCharacterSetList() {
        return null;
    }

    /**
     * Always null here. Subclasses declare their own characterSetList, which hides this field
     * inside their methods; characterSetList() returns the model's own.
     */
    public final int[] characterSetList = null;

    public int[] characterSetList() {
        return characterSetList;
    }

    public static byte[] startTest() {
        return startTest;
    }

    public static byte[] endTest() {
        return endTest;
    }

    public static byte[] ieeQuery() {
        return ieeQuery;
    }

    private static final byte[] moveCursor = {0x1F, '$'};

    public static byte[] moveCursor() {
        return moveCursor;
    }

    /**
     * Returns null for a null or empty list; otherwise joins the values with commas and no spaces.
     * {101, 102, 103, 104} gives 101,102,103,104.
     */
    public String buildCharSetList(int[] charSetList) {
        StringBuffer csList = null;

        if (charSetList == null) return null;
        if (charSetList.length <= 0) return null;
        csList = new StringBuffer(Integer.toString(charSetList[0]));
        for (int i = 1; i < charSetList.length; ++i) {
            csList.append(",").append(Integer.toString(charSetList[i]));
        }
        return csList.toString();
    }

    /**
     * Built on the first factory call and reused after that; holds one instance of each model
     * added below.
     */
    private static Vector<LineDispCap> capList = null;

    public static LineDispCap lineDispCapFactory(String deviceId) {
        int i = 0;
        LineDispCap cap = null;

        if (capList == null) {
            capList = new Vector<LineDispCap>();
            capList.addElement(new LineDispCapPC322());
            capList.addElement(new LineDispCapPM300());
            capList.addElement(new LineDispCapP324());
            capList.addElement(new LineDispCapP530());
            capList.addElement(new LineDispCapP522());
            capList.addElement(new LineDispCapP330());
            capList.addElement(new LineDispCapP305());
            capList.addElement(new LineDispCapPC505());
            capList.addElement(new LineDispCapSLB324());
            capList.addElement(new LineDispCapSLB325());
        }
        // A linear scan using exact, case-sensitive equals, so deviceId must not be null and must
        // match the whole string. D,2,IEE,35980,-01 stops the scan at index 2, the P324 entry.
        for (i = 0; i < capList.size(); ++i) {
            cap = capList.elementAt(i);
            if (deviceId.equals(cap.deviceID())) {
                break;
            }
        }
        // A break leaves i below the size. Only a scan that runs off the end leaves i equal to it,
        // which means no model matched.
        if (i == capList.size()) return null;
        else return cap;
    }
}
