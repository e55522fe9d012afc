/*
 * Gives the display tests a shared fixture: a test starts a DisplayStandIn on a file link, points
 * the registry entry for the logical name at it, and drives it through one LineDisplay control.
 * Effects are observed by polling the DisplayStandIn with await, and refusals are checked with
 * assertError. After each test the control is closed and the DisplayStandIn stopped, so the next
 * test can start on the same link.
 */
package com.norneria.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.comm.CommPortIdentifier;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;
import org.junit.jupiter.api.AfterEach;
import standin.DisplayStandIn;

/**
 * Opens the shipped jpos.xml entry through jpos.LineDisplay against the display stand-in.
 */
abstract class DisplayTestSupport {
    static final String NAME = "IEELineDisplay";
    static final String LINK = new File("target/iee-display").getAbsolutePath();

    DisplayStandIn display;
    final LineDisplay lineDisplay = new LineDisplay();

    static JposEntry entry() {
        return JposServiceLoader.getManager().getEntryRegistry().getJposEntry(NAME);
    }

    /** Starts the stand-in playing the model and points the entry's Port at it. */
    void startDisplay(String id, int rows) throws Exception {
        display = new DisplayStandIn(LINK, id, rows, 20, false);
        display.start();
        // Both the port property and the entry's Port must name the link before lineDisplay.open,
        // since the service opens its port during open.
        System.setProperty(CommPortIdentifier.PORTS_PROPERTY, LINK);
        entry().modifyPropertyValue("Port", LINK);
        entry().modifyPropertyValue("LogFile", new File("target/iee-display.log").getAbsolutePath());
    }

    /** Starts the stand-in playing the model and opens the control on it. */
    void open(String id, int rows) throws Exception {
        startDisplay(id, rows);
        lineDisplay.open(NAME);
    }

    void openClaimEnable() throws Exception {
        open(DisplayStandIn.P324, 4);
        lineDisplay.claim(1000);
        lineDisplay.setDeviceEnabled(true);
    }

    @AfterEach
    void closeAll() {
        // close throws when the test has closed the control already; display stays null when a
        // test never started one.
        try {
            lineDisplay.close();
        } catch (JposException e) {
            // Closed by the test already.
        }
        if (display != null) {
            display.stop();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 250 tries, about five seconds, then asserts once more, so a
        // slow display fails the test instead of hanging it.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void assertError(int code, Action action) throws Exception {
        try {
            // fail throws an AssertionError, not a JposException, so it escapes the catch; any
            // other exception from the action propagates as well.
            action.run();
            fail("no JposException " + code);
        } catch (JposException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    static final int ILLEGAL = JposConst.JPOS_E_ILLEGAL;

    interface Action {
        void run() throws Exception;
    }
}
