package com.norneria.jpos;

/**
 * Class containing device-specific methods for the SLB-325.
 */
public class LineDispCapSLB325 extends LineDispCap {

    /** Return the device's cursor blink capability. */
    public int getCapBlink() { return 2; }

    /** Return the device's cursor blink rate capablility. */
    public boolean getCapBlinkRate() { return true; }

    /** Return the device's brightness capability. */
    public boolean getCapBrightness() { return false; }

    /** Return character set capability. */
    public int getCapCharacterSet() { return 998; }

    /** Return the cursor type capability. */
    public int getCapCursorType() { return 2; }

    /** Returns true if the device supports defining custom glyphs. */
    public boolean getCapCustomGlyph() { return true; }

    /** Return descriptor capability. */
    public boolean getCapDescriptors() { return false; }

    /** Return horizontal marquee capability. */
    public boolean getCapHMarquee() { return true; }

    /** Return character intercept capability. */
    public boolean getCapICharWait() { return true; }
    
    /** Return the cursor read back capablility. */
    public int getCapReadBack() { return 1; }
    
    /** Return the device's reverse video capability. */
    public int getCapReverse() { return 0; }
    
    /** Return vertical marquee capability. */
    public boolean getCapVMarquee() { return true; }

    /** Return device's power reporting capability. */
    public boolean getCapPowerReporting() { return true; }
    
    /** Return true if the device supports double-sized characters. */
    public boolean getCapDoubleSize() { return false; }
    
    /** Return a device identification string. */
    public String deviceID() { return "D,2,IEE,35964,-03"; }

    /** Return a device description string. */
    public String deviceDesc() { return "SLB325"; }
    
    /** Return the lowest Unicode character value that can be used for 
     *  custom glyphs. */
    public int minGlyph() { return 0x00F8; }
    
    /** Return the highest Unicode character value that can be used for
     *  custom glyphs.  */
    public int maxGlyph() { return 0x00FF; }

    /** Return the highest character set number that can be specified. */
    public int maxCharSet() { return 0x7A; }

    /** Return a list of character set numbers. */
    public String getCharacterSetList() { return buildCharSetList(characterSetList); }

    /** Return the character set list array. */
    public int[] characterSetList() { return characterSetList; }
    
    /** Character set list array. */
    public final int[] characterSetList = {0x65, 0x66, 0x67, 0x68, 0x69, 0x6A, 0x6B, 0x7A};
    
    /** Double sized characters. */
    private boolean doubleSize = false;
    
    /** Return true if the device is currently displaying double-sized characters. */
    public boolean getDoubleSize() { return doubleSize; }
    
    /** Set the device to double-sized character mode. */
    public void setDoubleSize(boolean doubleSize) {
        // The flag is stored whatever getCapDoubleSize() says, and for this model that returns
        // false. Callers that must honour the capability have to check it first. Once the flag is
        // set, the geometry methods report 2 rows by 10 columns with 10 by 16 pixel cells instead
        // of 4 by 20 with 5 by 8. Nothing is sent to the device here.
        this.doubleSize = doubleSize;
    }
    
    /** Return the number of rows for the device. */
    public int deviceRows() { return doubleSize ? 2 : 4; }
    
    /** Return the number of columns for the device. */
    public int deviceColumns() { return doubleSize ? 10 : 20; }
    
    /** Return the width of one character in pixels. */
    public int characterWidth() { return doubleSize ? 10 : 5; }

    /** Return the height of one character in pixels. */
    public int characterHeight() { return doubleSize ? 16 : 8; }
    
}
