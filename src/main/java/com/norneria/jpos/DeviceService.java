/*
 * Abstract base for JavaPOS device services that keeps the properties every device shares and
 * answers their getters straight from fields. open fills these fields with starting values and
 * moves state to JPOS_S_IDLE, and close blanks them and returns state to JPOS_S_CLOSED. claim and
 * release flip a static claim flag, so every instance sees one value. Subclasses pass a mask of
 * the OPEN, ENABLE, CLAIM and FAIL bits to checkState before doing work, and it reports the first
 * unmet condition through throwException, which logs a warning and throws.
 */
package com.norneria.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

public abstract class DeviceService implements BaseService, JposServiceInstance {
    // instance variables common to all JavaPOS devices
    protected boolean autoDisable = false;
    protected int capPowerReporting = 0;
    protected String checkHealthText = "JPOS_SUCCESS";
    protected int dataCount = 0;
    protected boolean dataEventEnabled = false;
    protected boolean deviceEnabled = false;
    protected int outputID = 0;
    protected int powerNotify = 0;
    /**
     * Stays unknown until a subclass sets it; no method in this class changes it.
     */
    protected int powerState = JposConst.JPOS_PS_UNKNOWN;
    protected String deviceServiceDescription = "";
    protected int deviceServiceVersion = 1006000; // JavaPOS version
    protected boolean freezeEvents = false;
    protected String physicalDeviceDescription = "";
    protected String physicalDeviceName = "";
    /**
     * Stays JPOS_S_CLOSED until open runs. checkState reads this value as not opened, and reads
     * JPOS_S_ERROR as failed.
     */
    protected int state = JposConst.JPOS_S_CLOSED;

    /**
     * Each flag is its own bit, so flags can be ORed into one checkState mask: OPEN | ENABLE |
     * CLAIM = 0x0007. These are instance fields, so code reads them through an object.
     */
    public final int OPEN = 0x0001; // 01, bit 0
    public final int ENABLE = 0x0002; // 02, bit 1
    public final int CLAIM = 0x0004; // 04, bit 2
    public final int FAIL = 0x0008; // 08, bit 3

    /**
     * Static, so one flag covers every DeviceService object of every subclass. A claim on one
     * instance makes getClaimed and checkState(CLAIM) pass on all of them, and open, close or
     * release on any instance clears it for all.
     */
    protected static boolean claimed = false;

    /**
     * Set by open so a subclass can deliver events through it; null before the first open.
     */
    protected EventCallbacks eventCallbacks = null;
    /**
     * Configuration entry that the service factory attaches each time it hands out this instance;
     * null until then.
     */
    protected JposEntry jposEntry = null;

    public boolean getAutoDisable() throws JposException {
        return autoDisable;
    }

    public void setAutoDisable(boolean autoDisable) throws JposException {
        this.autoDisable = autoDisable;
    }

    public int getCapPowerReporting() throws JposException {
        return capPowerReporting;
    }

    public String getCheckHealthText() throws JposException {
        return checkHealthText;
    }

    public boolean getClaimed() throws JposException {
        return claimed;
    }

    public int getDataCount() throws JposException {
        return dataCount;
    }

    public boolean getDataEventEnabled() throws JposException {
        return dataEventEnabled;
    }

    public boolean getDeviceEnabled() throws JposException {
        return deviceEnabled;
    }

    public int getOutputID() throws JposException {
        return outputID;
    }

    public int getPowerNotify() throws JposException {
        return powerNotify;
    }

    public int getPowerState() throws JposException {
        return powerState;
    }

    public String getDeviceServiceDescription() throws JposException {
        return deviceServiceDescription;
    }

    public int getDeviceServiceVersion() throws JposException {
        return deviceServiceVersion;
    }

    public boolean getFreezeEvents() throws JposException {
        return freezeEvents;
    }

    public String getPhysicalDeviceDescription() throws JposException {
        return physicalDeviceDescription;
    }

    public String getPhysicalDeviceName() throws JposException {
        return physicalDeviceName;
    }

    public int getState() throws JposException {
        return state;
    }

    /**
     * Stores the flag without checking state; checkState(ENABLE) reads it back through
     * getDeviceEnabled.
     */
    public void setDeviceEnabled(boolean en) throws JposException {
        deviceEnabled = en;
    }

    public void setFreezeEvents(boolean freeze) throws JposException {
        return;
    }

    public void setPowerNotify(int pn) throws JposException {
        return;
    }

    /**
     * Sets state to JPOS_S_IDLE, which checkState(OPEN) tests later. It leaves the device disabled
     * and unclaimed, so CLAIM and ENABLE checks fail until claim and setDeviceEnabled(true) run.
     * Clearing the static claim flag here also clears it for every other instance.
     */
    public void open(String logicalName, EventCallbacks cb) throws JposException {
        eventCallbacks = cb;
        checkHealthText = "Device OK";
        claimed = false;
        deviceEnabled = false;
        deviceServiceDescription = "JavaPOS LineDisplayService version 1.5";
        deviceServiceVersion = 1006000;
        freezeEvents = false;
        physicalDeviceDescription = "";
        physicalDeviceName = "";
        state = JposConst.JPOS_S_IDLE;

    }

    /**
     * Mirrors open: state goes back to JPOS_S_CLOSED so checkState(OPEN) fails again, and claim
     * and enable are dropped. checkHealthText becomes empty rather than its starting value.
     */
    public void close() throws JposException {
        checkHealthText = "";
        claimed = false;
        deviceEnabled = false;
        deviceServiceDescription = "";
        deviceServiceVersion = 1006000;
        freezeEvents = false;
        physicalDeviceDescription = "";
        physicalDeviceName = "";
        state = JposConst.JPOS_S_CLOSED;
    }

    /**
     * Only sets the shared claim flag, so this call never throws.
     */
    public void claim(int timeout) throws JposException {
        claimed = true;
    }

    public void release() throws JposException {
        claimed = false;
    }

    public void checkHealth(int level) throws JposException {
        return;
    }

    public void clearInput() throws JposException {
        return;
    }

    public void clearOutput() throws JposException {
        return;
    }

    // Device-specific; does nothing by default.
    public void directIO(int command, int[] data, Object object) throws JposException {
        return;
    }

    public void deleteInstance() throws JposException {
        return;
    }

    /**
     * Package-private so the factory can attach the entry after it creates or reuses the instance.
     */
    void setJposEntry(JposEntry entry) {
        jposEntry = entry;
    }

    JposEntry getJposEntry() {
        return jposEntry;
    }

    /**
     * Checks run in the order FAIL, OPEN, ENABLE, CLAIM, and the first one that fails throws. So
     * an error state is reported before closed. For example, checkState(OPEN | CLAIM) on an open
     * but unclaimed device throws JPOS_E_NOTCLAIMED.
     */
    public void checkState(int flag) throws JposException {
        // Each bit is tested by masking. With flag 0x0006 (ENABLE | CLAIM), 0x0006 & FAIL is 0, so
        // this check and the OPEN check are skipped.
        if ((flag & FAIL) > 0) {
            if (state == JposConst.JPOS_S_ERROR) {
                throwException(JposConst.JPOS_E_FAILURE, "Device error");
            }
        }
        if ((flag & OPEN) > 0) {
            if (state == JposConst.JPOS_S_CLOSED) {
                throwException(JposConst.JPOS_E_CLOSED, "Device not opened");
            }
        }
        if ((flag & ENABLE) > 0) {
            // Calls the getter instead of reading the field, so a subclass that overrides
            // getDeviceEnabled decides this check.
            if (!getDeviceEnabled()) {
                throwException(JposConst.JPOS_E_DISABLED, "Device not enabled");
            }
        }
        if ((flag & CLAIM) > 0) {
            if (!claimed) {
                throwException(JposConst.JPOS_E_NOTCLAIMED, "Device not claimed");
            }
        }
    }

    /**
     * Logs the exception, prints its stack trace, then rethrows the same object, so this method
     * never returns normally.
     */
    public void throwException(JposException jposException) throws JposException {
        Log.warning(jposException.toString());
        jposException.printStackTrace();
        throw jposException;
    }

    public void throwException(int code) throws JposException {
        throwException(code, "");
    }

    /**
     * Never returns normally; checkState relies on this to stop at the first failed check.
     */
    public void throwException(int code, String description) throws JposException {
        JposException jposException = new JposException(code, description);
        Log.warning(jposException.toString());
        throw jposException;
    }
}
