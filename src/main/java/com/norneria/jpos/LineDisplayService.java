package com.norneria.jpos;

import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService16;

/**
 * The IEE LineDisplayService class provides the functionality to display
 * characters through a serial port.  The port settings and logging
 * are read from the jpos.xml entry of the device.
 */

public class LineDisplayService extends DeviceService
																							implements LineDisplayService16 {

	// Character set values
	public final static int ASCII = 998;
	public final static int EUROPEAN = 101;
	public final static int KATAKANA = 102;
	public final static int CYRILLIC = 103;
	public final static int HEBREW = 104;
	public final static int ISO8859_1 = 105;
	public final static int ISO8859_2 = 106;
	public final static int GREEK = 107;
	public final static int USA = 108;
	public final static int FRANCE = 109;
	public final static int GERMANY = 110;
	public final static int UK = 111;
	public final static int DENMARK = 112;
	public final static int SWEDEN = 113;
	public final static int ITALY = 114;
	public final static int SPAIN = 115;
	public final static int JAPAN = 116;
	public final static int NORWAY = 117;
	public final static int DENMARK_2 = 118;
	public final static int SPAIN_2 = 119;
	public final static int LATIN_AMERICA= 120;
	public final static int POLISH = 121;
	public final static int BOLD = 122;

	public LineDisplayService() {
		// Default to window index 0.
		currentWindow = 0;
		windowList = new Vector<WindowControl>(); // List of WindowControl objects.
	}

	// -------------------------------------------------------------------------
	// Device Specific Property Accessor methods
	// -------------------------------------------------------------------------

	protected LineDispCap getLineDispCap() throws JposException {
		checkState(OPEN);
		return lineDispCap;
	}

	protected void setLineDispCap( LineDispCap cap ) {
		lineDispCap = cap;
	}

	public int getCapPowerReporting() throws JposException {
	  return super.getCapPowerReporting();
	}

	/**
	 * getCapBlink returns the blink capability of the Line Display.
	 * @return int is the capability
	 * @throws JposException generic jpos capabilities failure.
	 */

	public int getCapBlink() throws JposException {
		return getLineDispCap().getCapBlink();
	}

	public boolean getCapBlinkRate() throws JposException {
	  return getLineDispCap().getCapBlinkRate();
	}

	public boolean getCapBrightness() throws JposException {
	  return getLineDispCap().getCapBrightness();
	}

	public int getCapCharacterSet() throws JposException {
		return getLineDispCap().getCapCharacterSet();
	}

	public int getCapCursorType() throws JposException {
		return getLineDispCap().getCapCursorType();
	}

	public boolean getCapCustomGlyph() throws JposException {
		return getLineDispCap().getCapCustomGlyph();
	}

	public boolean getCapDescriptors() throws JposException {
		return getLineDispCap().getCapDescriptors();
	}

	public boolean getCapHMarquee() throws JposException {
		return getLineDispCap().getCapHMarquee();
	}

	public boolean getCapICharWait() throws JposException {
		return getLineDispCap().getCapICharWait();
	}

	public int getCapReadBack() throws JposException {
		return getLineDispCap().getCapReadBack();
	}

	public int getCapReverse() throws JposException {
		return getLineDispCap().getCapReverse();
	}

	public boolean getCapVMarquee() throws JposException {
		return getLineDispCap().getCapVMarquee();
	}

	/**
	 * <P>Sets the blinking rate in milliseconds and sends it to the device.</P>
	 * <P>A rate that is sent is kept, so the same rate can be read back with
	 * getBlinkRate; a rejected one leaves the last rate.</P>
	 */
	public void setBlinkRate(int rate) throws JposException {
	  checkState(OPEN);

	  // The blinking rate is in units of 1/20th of a second.
	  int r = rate/50;
	  if (r > 0 && r <= 0x3f)
	  {
		blinkRate = rate;
		byte cmd[] = new byte[3];

		// Set blinking rate.
		cmd[0] = 0x1F;
        cmd[1] = 'E';
        cmd[2] = (byte) r;

	// Every command is sent while holding the port object's lock. This stops bytes from the
	// watchdog thread and from API calls from interleaving on the wire.
	synchronized(serialPort()) {
	    serialPort().send(cmd);
	}
	  } else
      {
          throwException(JposConst.JPOS_E_ILLEGAL,
			  "Invalid blink rate (1 <= rate <= 3150)");
       }
	}

	/**
	 * @return Current blinking rate of the line display.
	 */
	public int getBlinkRate() throws JposException {
		checkState(OPEN);
		return blinkRate;
	}

	/**
	 * Control the look of the cursor.
	 * Issues the cursor command to the display.
	 * @param cursor Control the look of the cursor.  Only none (0) and
	 * block (2) are sent to the device; half block, underline, reverse
	 * and other (3 to 6) are rejected.
	 */

	public void setCursorType( int cursor ) throws JposException {
		checkState(OPEN);
		// Only 0 and 2 send a command. Value 1 and values above 6 reach the default branch: the
		// value is kept in cursorType but nothing is sent. Rejected values are not kept.
		switch (cursor) {
			case LineDisplayConst.DISP_CT_NONE:
			synchronized(serialPort()) {
			    serialPort().send(getLineDispCap().makeCursorInvisible());
			}
				break;
			case LineDisplayConst.DISP_CT_BLOCK:
			synchronized(serialPort()) {
			    serialPort().send(getLineDispCap().makeCursorBlock());
			}
				break;
			case LineDisplayConst.DISP_CT_HALFBLOCK:
			case LineDisplayConst.DISP_CT_UNDERLINE:
			case LineDisplayConst.DISP_CT_REVERSE:
			case LineDisplayConst.DISP_CT_OTHER:
			throwException(JposConst.JPOS_E_ILLEGAL, "Invalid cursor type value was specified.");
				break;
			default:
				// ignore other values
		}
		cursorType = cursor;  // set the instance variable for state tracking.
	}

	/**
	 * Get the current cursor.  This value is set from the last setCursorType call.
	 * @return current cursor type value of the line display.
	 */

	public int getCursorType() throws JposException {
		checkState(OPEN);
		return ( cursorType );
	}

	/**
	 * DeviceEnable is the logical enable.
	 */
	public void setDeviceEnabled(boolean enable) throws JposException {
		checkState(OPEN);

		super.setDeviceEnabled(enable);
	}

	/**
	 * Get the character set value.
	 */
	public int getCharacterSet() throws JposException {
		checkState(OPEN);
		return characterSet;
	}

	/**
	 * Set the character set value.  If the device has a character set list, the
	 * value must be one of its entries.
	 * @param chars character set value.
	 */
	public void setCharacterSet(int chars) throws JposException {
		checkState(OPEN);

		// If the device has no character set list, the value is not checked.
		// Otherwise an exception is thrown if the value is not in the list.
		if (getLineDispCap().characterSetList() != null) {
		    int i = 0;
		    // Search the list for a match.
		    for (; i < getLineDispCap().characterSetList().length; ++i) {
			if (chars == getLineDispCap().characterSetList()[i]) {
			    break;
			}
		    }
		    // If loop count is the same as list length,
		    // then no match was found in the characterSetList property.
		    if (i == getLineDispCap().characterSetList().length) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Character set not supported by this device.");
		    }
		}

		int enableCode = 1;
		// Every call clears double size first, so only BOLD leaves it set. Switching from BOLD to
		// any other set turns it off again.
		getLineDispCap().setDoubleSize(false);  // Assume this value for now.
		characterSet = chars;
		// Code page numbers (437, 858, 863, 1251, 1253, 1255) are accepted alongside the named
		// constants. A value that passes the list check but is not in this switch still throws.
		switch (chars) {
		case EUROPEAN:
		case 437:
		case 858:
		case ASCII:
		  enableCode = 1;
		  break;

		case KATAKANA:
		  enableCode = 2;
		  break;

		case CYRILLIC:
		case 1251:
		  enableCode = 3;
		  break;

		case HEBREW:
		case 1255:
		  enableCode = 4;
		  break;

		case ISO8859_1:
		  enableCode = 5;
		  break;

		case ISO8859_2:
		  enableCode = 6;
		  break;

		case GREEK:
		case 1253:
		  enableCode = 7;
		  break;

		case USA:
		  enableCode = 0x10;
		  break;

		case FRANCE:
		case 863:
		  enableCode = 0x11;
		  break;

		case GERMANY:
		  enableCode = 0x12;
		  break;

		case UK:
		  enableCode = 0x13;
		  break;

		case DENMARK:
		  enableCode = 0x14;
		  break;

		case SWEDEN:
		  enableCode = 0x15;
		  break;

		case ITALY:
		  enableCode = 0x16;
		  break;

		case SPAIN:
		  enableCode = 0x17;
		  break;

		case JAPAN:
		  enableCode = 0x18;
		  break;

		case NORWAY:
		  enableCode = 0x19;
		  break;

		case DENMARK_2:
		  enableCode = 0x1a;
		  break;

		case SPAIN_2:
		  enableCode = 0x1b;
		  break;

		case LATIN_AMERICA:
		  enableCode = 0x1c;  // Also polish.
		  break;

		case POLISH:
		  enableCode = 0x1c;	// Also latin America
		  break;

		// BOLD sends the same table code as GREEK. It differs only in the double size flag on the
		// capabilities object.
		case BOLD:
		  getLineDispCap().setDoubleSize(true);
		  enableCode = 7;
		  break;

		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal character set value");
		}

		byte[] cmd = new byte[3];
	// ESC 't' n selects the character table n on the device.
	cmd[0] = 0x1b;  // Escape
	cmd[1] = 't';   // Set character
	cmd[2] = (byte) enableCode;

	synchronized(serialPort()) {
	    serialPort().send(cmd);
	}
	}

	/**
	 * @return String list of the supported character sets.
	 */
	public String getCharacterSetList() throws JposException {
		checkState(OPEN);

		return characterSetList;
	}

	/**
	 * @return String list of the custom glyph codes.
	 */

	public String getCustomGlyphList() throws JposException {
		checkState(OPEN);

		return customGlyphList;
	}

	/**
	 * @return number of rows of the current window, height of the viewport.
	 */

	public int getRows() throws JposException {
		checkState(OPEN);

		return control.getVpHeight();
	}

	/**
	 * @return number of characters each row can have, the width of the viewport.
	 */

	public int getColumns() throws JposException {
		checkState(OPEN);

		return control.getVpWidth();
	}

	/**
	 * Glyph height in pixels.
	 */

	public int getGlyphHeight() throws JposException {
		checkState(OPEN);
		return glyphHeight;
	}

	/**
	 * Glyph width in pixels.
	 */

	public int getGlyphWidth() throws JposException {
		checkState(OPEN);
		return glyphWidth;
	}

  /**
   * Return the currently active window index.  This is an offset into the window list.
   * @return Index of current window. 0 is default.
   */
  public int getCurrentWindow() throws JposException {
    checkState(OPEN);
    return currentWindow;
  }

  /**
   * Set the current line display window.  This is an index into the window list;
   * all update based methods work on the selected window.
   * @param current the index of the window in the window list.  It must refer
   * to an existing window.
   */
  public void setCurrentWindow( int current ) throws JposException {
    checkState(OPEN);

    // The index must be inside the list and point to a non-null slot. The current window and
    // control always change together here.
    if( (current < 0) || ( current >= windowList.size() )
    				      || (windowList.elementAt(current) == null ) ) {
      throwException(JposConst.JPOS_E_ILLEGAL, "Illegal window value");
    }

    currentWindow = current;
    control = windowList.elementAt(getCurrentWindow() );

  }

  // Cursor control ...
  /**
   * @return int from the current window's column cursor is set to.
   */
  public int getCursorColumn() throws JposException {
    checkState(OPEN);
    return control.getCursorColumn();
  }

  /**
   * @param location is the cursor column in the current window.
   */
  public void setCursorColumn(int location) throws JposException {
    checkState(OPEN);
    control.setCursorColumn(location);
    control.updateCursor();
  }

  /**
   * @return int from the current window's row cursor is set to.
   */
  public int getCursorRow() throws JposException {
    checkState(OPEN);
	return control.getCursorRow();
  }

  /**
   * @param row is the cursor row in the current window.
   */
  public void setCursorRow(int row) throws JposException {
    checkState(OPEN);
    control.setCursorRow(row);
    control.updateCursor();
  }

  /**
   * @return boolean is either true or false depending on the state of internal cursorUpdate.
   */
  public boolean getCursorUpdate() throws JposException {
    checkState(OPEN);
	return cursorUpdate;
  }

  /**
   * @param update sets cursorUpdate to true or false.
   */
  public void setCursorUpdate(boolean update) throws JposException {
    checkState(OPEN);
    cursorUpdate = update;
  }

  /**
   * @return deviceBrightness a rough value between 0 and 100 % brightness of the line display.
   */
  public int getDeviceBrightness() throws JposException {
    checkState(OPEN | ENABLE | CLAIM);
	return deviceBrightness;
  }

  /**
   * Brightness of the line display, implemented in steps:
   * below 20 gives 0, 20 to 39 gives 20, 40 to 59 gives 60, the rest 100.
   * @param value sets the brightness of the line display. Range from 0 to 100
   */
  public void setDeviceBrightness(int value) throws JposException {
    checkState(OPEN | ENABLE | CLAIM);
    if (value < 0 || value > 100) {
	throwException(JposConst.JPOS_E_ILLEGAL, "Bad brightness value");
    }
    // We have only four possible values, based on ranges.
    if (value >= BRIGHT_0 && value < BRIGHT_20) {
      deviceBrightness = BRIGHT_0;
    } else if (value >= BRIGHT_20 && value < BRIGHT_40) {
      deviceBrightness = BRIGHT_20;
    } else if (value >= BRIGHT_40 && value < BRIGHT_60) {
      deviceBrightness = BRIGHT_60;
    } else {
      deviceBrightness = BRIGHT_100;
    }

    // Set the corresponding Window's variables.
    window0.setBrightness( deviceBrightness );
  }


  /**
   * @return number of device columns.
   */
  public int getDeviceColumns() throws JposException {
    checkState(OPEN);
	return deviceColumns;
  }

  /**
   * Not supported
   */
  public int getDeviceDescriptors() throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Descripters not supported");
  }


  /**
   * Number of lines of line display.
   */
  public int getDeviceRows() throws JposException {
    checkState(OPEN);
	return deviceRows;
  }

  /**
   * Number of windows supported.
   */
  public int getDeviceWindows() throws JposException {
    checkState(OPEN);
	return deviceWindows;
  }

  /**
   * @return inter character wait time of the current window in milliseconds.
   */
  public int getInterCharacterWait() throws JposException {
    checkState(OPEN);
	return control.getInterCharacterWait();
  }

  /**
   * @param wait int in milliseconds for the time to wait until displaying next
   * character to line display.
   */
  public void setInterCharacterWait(int wait) throws JposException {
    checkState(OPEN);
    control.setInterCharacterWait(wait);
  }

  /**
   * @return Marquee format of the current window.
   */
  public int getMarqueeFormat() throws JposException {
    checkState(OPEN);
	return control.getMarqueeFormat();
  }

  /**
    * @param format Marquee format of the current window.
    */
   public void setMarqueeFormat(int format) throws JposException {
     checkState(OPEN);
     control.setMarqueeFormat(format);
   }

  /**
   * @return repeatWait of the marquee of the current window in milliseconds.
   */
  public int getMarqueeRepeatWait() throws JposException {
    checkState(OPEN);
	return control.getMarqueeRepeatWait();
  }

  /**
   * @param wait repeat wait of the marquee of the current window in
   * milliseconds.
   */
  public void setMarqueeRepeatWait(int wait) throws JposException {
    checkState(OPEN);
    control.setMarqueeRepeatWait(wait);
  }

  /**
   * @return marquee type of the current window.
   */
  public int getMarqueeType() throws JposException {
    checkState(OPEN);
	return control.getMarqueeType();
  }

  /**
   * @param type marquee type of the current window.
   */
  public void setMarqueeType(int type) throws JposException {
    checkState(OPEN);
    control.setMarqueeType(type);
  }

  /**
   * @return marquee unit wait of the current window in milliseconds.
   */
  public int getMarqueeUnitWait() throws JposException {
    checkState(OPEN);
	return control.getMarqueeUnitWait();
  }

  /**
   * @param wait marquee unit wait of the current window in milliseconds.
   */
  public void setMarqueeUnitWait(int wait) throws JposException {
    checkState(OPEN);
    control.setMarqueeUnitWait(wait);
  }

  /**
  * Opens the service: reads the settings from the jpos entry, opens the serial
  * port, detects the device, creates window 0 and starts the watchdog thread.
  * Does nothing unless the service is closed.
  * @param logicalName is the logical name of the jpos service to be opened.
  */
  public void open( String logicalName, EventCallbacks cb ) throws JposException {
    if (getState() == JposConst.JPOS_S_CLOSED) {
      super.open(logicalName, cb);

      // Read the settings of this device from the jpos entry.

      // Logging is set up only when both LogFile and LogLevel are present. The numeric entries are
      // cast to Integer, so a value stored as another type fails with a ClassCastException.
      if ( getJposEntry().hasPropertyWithName( "LogFile" )
      		 && getJposEntry().hasPropertyWithName("LogLevel" ) ) {
	    	Log.initLog( (String)getJposEntry().getPropertyValue("LogFile"),
	    									 ( (Integer)getJposEntry().getPropertyValue("LogLevel")).intValue());
	    }

      if( getJposEntry().hasPropertyWithName( "Port" ) ) {
        port = (String) getJposEntry().getPropertyValue("Port");
      }

      if( getJposEntry().hasPropertyWithName( "Baud" ) ) {
	    baud = ((Integer) getJposEntry().getPropertyValue("Baud")).intValue();
      }

      if( getJposEntry().hasPropertyWithName( "DataBits" ) ) {
	    dataBits = ((Integer) getJposEntry().getPropertyValue("DataBits")).intValue();
      }

      if( getJposEntry().hasPropertyWithName( "StopBits" ) ) {
        stopBits = ((Integer) getJposEntry().getPropertyValue("StopBits")).intValue();
      }

      if( getJposEntry().hasPropertyWithName( "Parity" ) ) {
	    parity = ((Integer)getJposEntry().getPropertyValue("Parity")).intValue();
      }

      if ( getJposEntry().hasPropertyWithName( "WatchdogTimer" ) ) {
	    watchdogTimer = ((Integer)getJposEntry().getPropertyValue("WatchdogTimer")).intValue();
      }

      //////////////////////////////////////////////
      // Open the device, and initialize our variables
      try {
      serialPort = new SerialIO(port, baud, dataBits, stopBits, parity);

      synchronized(serialPort()) {
        // 0x14 is sent, then presence is probed. testDevice failures are only logged, so open
        // still goes on to query the device type.
        serialPort().send( (byte) 0x14 );
    try {
        testDevice();
    } catch (Exception e) {	Log.warning("Exception, testDevice "+e.toString()); }
        // The 200 ms pause is taken while holding the port lock, so no other command can reach the
        // device during it.
        try { Thread.sleep(200); } catch (InterruptedException e) { }
      }

      // Load the lineDispCap based on the information from the device.
      setLineDispCap( getDeviceType() );

      synchronized(serialPort()) {
        // Normal initialization.
        serialPort().send(getLineDispCap().makeCursorInvisible());
        serialPort().send(getLineDispCap().noAutoReturn());
      }

      // The state is set before the watchdog starts, because its loop runs only while the state is
      // idle or in error.
      super.state = JposConst.JPOS_S_IDLE;

      //
      // Create and set the device window 0.
      //
      try {
	    // Window 0 has its viewport at 0,0 and covers the full device rows and columns.
	    createWindow(0,0, getLineDispCap().deviceRows(), getLineDispCap().deviceColumns(),
			 getLineDispCap().deviceRows(), getLineDispCap().deviceColumns() );
      } catch(JposException e) {
	    throwException(JposConst.JPOS_E_FAILURE, "Window creation failure");
      }

      deviceRows = getLineDispCap().deviceRows();
      deviceColumns = getLineDispCap().deviceColumns();
      characterSetList = getLineDispCap().getCharacterSetList();
      customGlyphList = Integer.toHexString(getLineDispCap().minGlyph()).toUpperCase() + "-"
          + Integer.toHexString(getLineDispCap().maxGlyph()).toUpperCase();
      } catch (JposException e) {
        // A failed open closes the port it opened and leaves the service closed, so a later open
        // runs again.
        super.close();
        if (serialPort != null) { serialPort.close(); serialPort = null; }
        throw e;
      }

      //////////////////////////////////////////////
      //  Start watchdog thread.
  	watchdog = new Watchdog(this, this);
	    watchdog.start();
	  }  // end if device is closed.
	}  // end open

	/**
	 * Claims the device, waiting while it is claimed elsewhere.
	 * @param timeout in milliseconds for how long to wait for the claim.
	 */
	public void claim(int timeout) throws JposException {
		checkState(OPEN);

    int sleepTime = 100;
		int total;
		// While the device is held, each pass sleeps 100 ms until the timeout runs out. A free
		// device is claimed at once, whatever the timeout.
		for (total = 0; claimed && total < timeout; total += sleepTime) {
			try { Thread.sleep(sleepTime); } catch (InterruptedException e) { }
		}

		if (claimed) {
	    throwException(JposConst.JPOS_E_NOTCLAIMED, "Could not claim device");
		}	else {
	    claimed = true;
		}

	}

	/**
	 * @return true if the device is claimed. Otherwise, false.
	 */
	public boolean getClaimed() throws JposException {
		checkState(OPEN);
		return claimed;
	}	// end getClaimed

	/**
	 * Stops the watchdog, resets the device, closes the serial port
	 * and releases the windows.
	 */
	public void close() throws JposException {
		checkState(OPEN);

	// Stop text scrolling
	setMarqueeType(LineDisplayConst.DISP_MT_NONE);

    setInterCharacterWait(0);

	// The thread is told to stop and woken from its sleep before the reset is sent. This keeps its
	// own reset from racing this one.
	watchdog.setKillThread(true);
	watchdog.interrupt();
	watchdog = null;

    synchronized(serialPort()) {
	// The reset must go out before the port is closed and set to null. After close, serialPort()
	// returns null.
	serialPort().send(getLineDispCap().reset());
    }

    // Now, close the serial port.
	super.close();
    serialPort.close(); serialPort = null;
    windowList.removeAllElements();
	// The state returns to closed last, which lets a later open run again.
	super.state = JposConst.JPOS_S_CLOSED;

	}

	/**
	 * Level 1 queries the device and compares its ID with the current one;
	 * level 2 requests a display check sum.  Other levels are rejected.
	 */
	public void checkHealth(int level) throws JposException {
	  checkState(OPEN);
	  LineDispCap c;
	  switch (level) {
	      case JposConst.JPOS_CH_INTERNAL:
		// See if we can instantiate a device description.
		c = getDeviceType();
		// A health check at level 1 passes only if the device answers and reports the same ID as
		// when it was opened.
		if (c == null || !c.deviceID().equals(getLineDispCap().deviceID())) {
		  throwException(JposConst.JPOS_E_ILLEGAL, "Health check failed");
		}

		  break;
	      case JposConst.JPOS_CH_EXTERNAL:

		// We request a check sum in response.
	    synchronized(serialPort()) {
	    // Level 2 only sends the checksum request. The reply is not read here.
	    serialPort.send( getLineDispCap().displayCheckSum());
	    }
		break;
	      default:
		throwException(JposConst.JPOS_E_ILLEGAL, "Illegal check health value");
		break;

	  }
	  return;
	}


	/**
	 * Command 0 writes the data directly to the device; other commands
	 * are ignored.
	 */
	public void directIO(int command, int[] data, Object obj)
																		throws JposException {
		checkState(OPEN | CLAIM);
		// Only command 0 reaches the device, and it sends the data array unchanged. Other command
		// values return quietly.
		switch (command) {
			case 0:
		synchronized(serialPort()) {
		    serialPort.send(data);
		}
			break;

			default:
		// Ignore command.
		break;
		}
		return;
	}

	/**
	 * This method outputs the given data to the current Line Display window.
	 * @param text is the actual text string to display on the line display.
	 * @param attrib is the attribute of the text string.
	 */
	public void displayText(String text, int attrib) throws JposException {
	checkState(OPEN | ENABLE | CLAIM);
	control.setWindowBuffer(text);   // Update buffer.
	control.setAttribute(attrib);

	// See if we need to update anything.
	if (control.updateMode() != 2) {
		try {
				control.update();   // Update the display.
		} catch (Exception e) {
			throwException(JposConst.JPOS_E_FAILURE, e.toString());
		}
	}
	}  // end displayText


	public void displayTextAt( int row, int column, String text, int attrib )
																					throws JposException {
	checkState(OPEN | ENABLE | CLAIM);
	// Check to see that the row and column described are within the
	// bounds of the current window, then set the cursor position and output data.
	if ( !control.inWindow(row, column) ) {

		throwException(JposConst.JPOS_E_ILLEGAL,
			"Display position not within bounds of current window");
	} else {
	control.setCursorRow(row);
	control.setCursorColumn(column);
	control.setWindowBuffer( text );
	control.setAttribute( attrib );
	try {
	    control.update();
	} catch (Exception e) {
	    throwException(JposConst.JPOS_E_FAILURE, e.toString());
	}
	}
	}

	/**
	 * Clears the line display screen of all data.
	 */

	public void clearText() throws JposException {
	checkState(OPEN | ENABLE | CLAIM);
    synchronized(serialPort()) {
        serialPort().send (getLineDispCap().clearDisplay() );
        serialPort().send (getLineDispCap().cursorHome() );
		// The cursor fields are reset inside the same lock as the home command, so they match the
		// device when the lock is released.
		control.setCursorRow(0);
		control.setCursorColumn(0);
		control.clear();
    }
	}

	/**
	 * Scrolls the current window.
	 * @param direction scroll direction.
	 * @param units Number of rows or columns to scroll the window.
	 */

	public void scrollText( int direction, int units ) throws JposException {
	checkState(OPEN | ENABLE | CLAIM);
	  control.scrollText( direction, units);
	}

  /**
   * Not supported.
   */
  public void setDescriptor( int descriptor, int r ) throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Descripters not supported");
  }

  /**
   * Not supported.
   */
  public void clearDescriptors() throws JposException {
	throw new JposException(JposConst.JPOS_E_ILLEGAL, "Descripters not supported");
  }


  /**
   * Creates a window and makes it the current one.  The first window created
   * becomes window 0; later windows fill an empty slot or are appended.
   */

	public void createWindow(int viewportRow, int viewportColumn,
	  int viewportHeight, int viewportWidth, int windowHeight, int windowWidth )
	    throws JposException {
    checkState(OPEN);

    WindowControl c = new WindowControl(viewportRow, viewportColumn, viewportHeight, viewportWidth,
											windowHeight, windowWidth, this);

	    if( windowList.size() != 0) {
	    	// Slot 0 belongs to the device window created in open. Reuse of empty slots starts at
	    	// index 1, and the list grows only when no null slot is found.
	    	int i = 1;  // Leave the initial window alone!!!
	    	for( ; i < windowList.size(); ++i ) {
	    	  if (windowList.elementAt(i) == null ) {
	    	    // Set the window as the current object, and return.
	    	    try {
	    	    		windowList.setElementAt(c, i);
	    	    		setCurrentWindow(i);
	    	    } catch (JposException e) {
		    		Log.warning("Window creation failure "+e.toString());
		    		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Window creation failure.");
	    	    }
	    	    break;
	    	  }
	    	}

	    	if (i == windowList.size() ) {
	    		windowList.addElement(c);
	    		setCurrentWindow(i);
	    	}

	    } else {
	    	try {
	    	   windowList.addElement(c);  // Insert as the first window.
	    	   setCurrentWindow(0);
	    	   // The first window is also kept as window0. Brightness changes and destroyWindow
	    	   // rely on that reference.
	    	   window0 = windowList.elementAt(0);
	    	   control = window0;
	    	} catch (JposException ex) {
	    		// A failure while adding the first window is only logged, not rethrown.
	    		Log.warning("Window creation failure "+ex.toString());
	    	}
	    }

	}

	/**
	 * Destroys the current window.  Window 0 is never destroyed.
	 */

	public void destroyWindow() throws JposException {

	checkState(OPEN | ENABLE | CLAIM);

	// Window 0 is never removed. The slot is emptied, so later windows keep their indexes and
	// createWindow fills it again; window 0 becomes current.
	if (currentWindow > 0 && control != null) {
		control.stopMarquee();
		windowList.setElementAt( null, currentWindow );
		setCurrentWindow( 0 );
	}

	}

  /**
   * Writes the current window to the device again.
   */


	public void refreshWindow(int viewport) throws JposException {
	checkState(OPEN | ENABLE | CLAIM);

	try {
	    control.update();
	} catch (Exception e) {
	    throwException(JposConst.JPOS_E_FAILURE, e.toString());
	}

	}

  /**
   * Defines a custom glyph.  The glyph bitmap rows are rearranged into the
   * five data bytes of the define character command and sent to the device.
   */
    public void defineGlyph(int glyphcode, byte bitmap[]) throws JposException {
	// Builds the define-character command: 27 is ESC and byte 3 is the target code. The remaining
	// five bytes hold the 7x5 glyph. Only the low five bits (0x01 to 0x10) of bitmap[0] to
	// bitmap[6] are read, so bitmap needs at least seven entries. Higher bits are ignored.
	checkState(OPEN | ENABLE | CLAIM);
	byte[] ad = new byte[10];

	ad[0] = 27;
	ad[1] = 38;
	ad[2] = 1;
	ad[3] = (byte) glyphcode;
	ad[4] = 1;

	// First byte of glyph data.
	ad[5] |= (byte)( (bitmap[5] & 0x02) << 6);
	ad[5] |=  (byte)( (bitmap[3] & 0x01)<<6 );
	ad[5] |=  (byte)( (bitmap[2] & 0x10)<<1 );
	ad[5] |=  (byte)( (bitmap[0] & 0x08)<<1 );
	ad[5] |= (byte)( (bitmap[5] & 0x04)<<1 );
	ad[5] |= (byte)( (bitmap[3] & 0x02)<<1 );
    ad[5] |= (byte)( (bitmap[1] & 0x01)<<1 );
    ad[5] |= (byte)( (bitmap[0] & 0x10) >>> 4 );

	// Second byte of glyph data.
	ad[6] |= (byte)( (bitmap[6] & 0x10) << 3 );
	ad[6] |= (byte)( (bitmap[4] & 0x08) << 3 );
	ad[6] |= (byte)( (bitmap[2] & 0x04) << 3 );
	ad[6] |= (byte)( (bitmap[0] & 0x02) <<3 );
	ad[6] |= (byte)( (bitmap[5] & 0x01) <<3 );
	ad[6] |= (byte)( (bitmap[4] & 0x10) >>> 2 );
	ad[6] |= (byte)( (bitmap[2] & 0x08) >>> 2 );
	ad[6] |= (byte)( (bitmap[0] & 0x04) >>> 2 );

	// Third byte of glyph data.
	ad[7] |= (byte)( (bitmap[6] & 0x04) << 5 );
	ad[7] |= (byte)( (bitmap[4] & 0x02) << 5 );
	ad[7] |= (byte)( (bitmap[2] & 0x01) <<5 );
	ad[7] |= (byte)( (bitmap[1] & 0x10) );
	ad[7] |= (byte)( (bitmap[6] & 0x08) );
	ad[7] |= (byte)( (bitmap[4] & 0x04) );
	ad[7] |= (byte)( (bitmap[2] & 0x02) );
	ad[7] |= (byte)( (bitmap[0] & 0x01) );

	// Fourth byte of glyph data.
	ad[8] |= (byte)( (bitmap[6] & 0x01) <<7 );
	ad[8] |= (byte)( (bitmap[5] & 0x10)<<2 );
	ad[8] |= (byte)( (bitmap[3] & 0x08)<<2 );
	ad[8] |= (byte)( (bitmap[1] & 0x04)<<2 );
	ad[8] |= (byte)( (bitmap[6] & 0x02)<<2 );
	ad[8] |= (byte)( (bitmap[4] & 0x01)<<2 );
	ad[8] |= (byte)( (bitmap[3] & 0x10)>>>3 );
	ad[8] |= (byte)( (bitmap[1] & 0x08)>>>3 );

	// Fifth byte of glyph data.
	ad[9] |= (byte)( (bitmap[5] & 0x08) >>>1 );
	ad[9] |= (byte)( (bitmap[3] & 0x04) >>>1 );
	ad[9] |= (byte)( (bitmap[1] & 0x02) >>>1 );

 	synchronized(serialPort()) {
	    serialPort().send(ad);
 	}
	}  // end DefineGlyph

  /**
   * Reads the character at the current cursor position of the current window.
   */
	public void readCharacterAtCursor( int[] out ) throws JposException {
	checkState(OPEN | ENABLE | CLAIM);
	// check that devices supports this capability
	if ( getLineDispCap().getCapReadBack() == 0) {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Read back capability not supported.");
	}

	out[0] = control.getCharAtCursor();
	return;
	}  // end readCharacterAtCursor.

  /**
   * Queries the device and builds its capabilities object from the reply.
   * @return a new instance of a LineDispCap subclass for the device.
   */


	public LineDispCap getDeviceType() throws JposException {
		LineDispCap ld = null;
		byte[] c = null;

		synchronized(serialPort()) {
	    // Expects an 18-byte reply within 3000 ms. Only the first 17 bytes become the
	    // identification string, decoded with the platform default charset.
	    c = serialPort().sendRecv( LineDispCap.ieeQuery(), LineDispCap.IEE_ID_LEN, 3000 );
		}

		if (c != null) {	// We got a handshake response
			ld = LineDispCap.lineDispCapFactory( new String(c,0,17) );
			if (ld == null) {
				throwException(JposConst.JPOS_E_FAILURE, "Unknown device " + new String(c,0,17));
			}

	    Log.info("Device ["+ld.deviceDesc()+"]["+ld.deviceID()+"]");
		} else {
	    	// A null reply means no answer within the timeout. This is reported as JPOS_E_FAILURE
	    	// rather than returning null.
	    	throwException(JposConst.JPOS_E_FAILURE, "No response from device");
		}

		return ld;
	}

    // Tests whether the device is present.
    public boolean testDevice() {
	byte[] b = new byte[1];
	b[0] = 4;
	byte[] c = null;

	synchronized(serialPort()) {
	    // Sends EOT and waits up to 1000 ms for a single byte. Any reply counts as present.
	    c = serialPort().sendRecv(b, 1, 1000);
	}
	// The above command sends EOT to the line display.
	// If we get any response, we consider the device to be present.
	return c != null;

    }

	/**
	 * Polls the device and fires status update events when it goes
	 * offline or comes back.
	 */

	static class Watchdog extends Thread {

	    private LineDisplayService lineDisplayService;

	    private final LineDisplayService owner;

	    private boolean killThread;

	    // Set kill instance variable
		public void setKillThread( boolean kill ) {
	      // The flag is written and read under the same monitor, so the polling thread sees the
	      // change made by close.
	      synchronized( this ) {
	      	killThread = kill;
	      }
		}

	    	/**
	    	 * Both arguments are the same service in open. The first is used for state and the
	    	 * port, the second as the event source.
	    	 */
	    	public Watchdog(LineDisplayService owner, LineDisplayService lineDisplayService ) {
	      this.owner = owner;
	      killThread = false;
	      this.lineDisplayService = lineDisplayService;
	    }

	    public void run() {
				// engaged records that the offline event has been sent. Each offline or online
				// event therefore fires once per transition, not on every poll.
				boolean engaged = false;

				// Initial delay before polling. Only close interrupts it, so the thread ends there.
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) { return; }

				// Poll until the device leaves the idle/error states.
	      while ( (owner.state == JposConst.JPOS_S_IDLE) || (owner.state == JposConst.JPOS_S_ERROR)) {
	          	  boolean active = owner.testDevice();

	        if (!active) {
	          // Send the offline status update event.
	          if (!engaged) {
	            owner.fireEvent( new StatusUpdateEvent( lineDisplayService, JposConst.JPOS_SUE_POWER_OFF ));
	            engaged = true;
	            owner.state = JposConst.JPOS_S_ERROR;	// Set state variable.
	          }
	        }

					if (engaged && active) {
						// Device is back: fire the online event.
	        	owner.fireEvent( new StatusUpdateEvent( lineDisplayService, JposConst.JPOS_SUE_POWER_ONLINE));
	        	engaged = false;
	        	owner.state = JposConst.JPOS_S_IDLE;	// Set state variable.
						// Reset the device.
	          synchronized(owner.serialPort()) {
	              try {
							// When the device comes back, it is reset so it does not keep whatever
							// state it had before going away.
							owner.serialPort().send( owner.getLineDispCap().reset());
	              } catch (JposException e) { }
	          }

					}  // end if engaged && active

	        // Polls every watchdogTimer ms, which defaults to 10000 or comes from the
	        // WatchdogTimer entry. close interrupts this sleep so the kill flag is seen without
	        // waiting a full interval.
	        try { Thread.sleep(owner.watchdogTimer); } catch( InterruptedException e) { }

	        // Thread termination clause.
	        synchronized( this ) {
	        		if( killThread ) {
	        			return;
	        		}
	        }

	      	}  // end looping waiting until linedisplay closed.
	    	}	// end run.
	}  // end class watchdog thread.

	public void fireEvent( StatusUpdateEvent sEvent ) {
		super.eventCallbacks.fireStatusUpdateEvent( sEvent );
	}

	// Private instance variables for state persistence, and object control.
  private int blinkRate = 0;		//!< Current blink rate of the Line Display.
  private int deviceWindows = 100;	//!< Number of windows supported.
  private int deviceRows = 0; 	//!< Return number of rows (hardware).
  private int deviceColumns = 0;  //!< number of columns in output buffer.
  private int deviceDescriptors = 0; //!< Not supported.
  private int deviceBrightness = 100; //!< Brightness of Line Display as set by the app.
  private int characterSet = 0; 	   //!< Line display character set code number
  private String characterSetList = "";  //!< List of character sets supported.
  private int currentWindow = 0;	//!< Index into the windows array, to which we write.
  private int rows = 0;			//!< Number of rows of the virtual port.
  private int columns = 0;		//!< Number of columns of the virtual port.
  private int cursorType = 0;	//!< Type of cursor displayed on the Line Display.
  private int watchdogTimer = 10000;	//!< Watchdog polling interval in milliseconds.

  /**
   * This is only stored and returned in the code shown.
   */
  protected boolean cursorUpdate = false;  //!< Cursor update flag.

  // Serial port of the device:
  private SerialIO serialPort = null;

	/**
	 * Accessor to return the serial port.
	 */
	public SerialIO serialPort() {
		return serialPort;
	}

  private String port = "COM2";
  private int baud = 9600;
  private int dataBits = 8;
  private int stopBits = 1;
  private int parity = 0;

  private String customGlyphList = "";
  private int glyphHeight = 7;	// Glyph dimensions in pixels
  private int glyphWidth = 5;

  public static final int BRIGHT_0 = 0;
  public static final int BRIGHT_20 = 20;
  public static final int BRIGHT_40 = 40;
  public static final int BRIGHT_60 = 60;
  public static final int BRIGHT_100 = 100;

  // The device capabilities table objects.
  private LineDispCap lineDispCap = null;  //!< Capabilities table for specific device.

  // Window related objects.
  private Vector<WindowControl>  windowList = null;    //!< Vector list of the windows.
  private WindowControl window0 = null;	//!< Window 0.
  private WindowControl control = null; //!< Current Window management object.

  // Watchdog thread.
  private Watchdog watchdog = null;	//!< Polling thread responsible to check when device disconnected.

}
