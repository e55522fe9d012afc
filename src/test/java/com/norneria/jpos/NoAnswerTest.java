/*
 * Checks that open fails, and leaves nothing behind, when the display is silent, answers with an
 * unknown id, or its port is held by another owner; each failure is followed by a full open,
 * enable and display to show recovery.
 */
package com.norneria.jpos;

import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import jpos.JposConst;
import jpos.LineDisplayConst;
import org.junit.jupiter.api.Test;
import standin.DisplayStandIn;

class NoAnswerTest extends DisplayTestSupport {

    /** A failed open leaves the port free and the service closed: the next open works. */
    void opensAndShows(String text) throws Exception {
        lineDisplay.open(NAME);
        lineDisplay.claim(1000);
        lineDisplay.setDeviceEnabled(true);
        lineDisplay.displayText(text, LineDisplayConst.DISP_DT_NORMAL);
        await(() -> display.row(0).startsWith(text));
        lineDisplay.close();
    }

    @Test
    void openFailsWhenTheDisplayDoesNotAnswer() throws Exception {
        startDisplay(DisplayStandIn.P324, 4);
        display.setAnswering(false);
        // A silent display and the unknown 99999 id both fail open with error code 111.
        assertError(111, () -> lineDisplay.open(NAME));
        display.setAnswering(true);
        opensAndShows("Back");
        display.setId("D,2,IEE,99999,-01");
        assertError(111, () -> lineDisplay.open(NAME));
        display.setId(DisplayStandIn.P324);
        opensAndShows("Known");
    }

    @Test
    void openFailsWhileThePortIsHeld() throws Exception {
        startDisplay(DisplayStandIn.P324, 4);
        SerialPort held = null;
        for (Enumeration e = CommPortIdentifier.getPortIdentifiers(); e.hasMoreElements(); ) {
            CommPortIdentifier id = (CommPortIdentifier) e.nextElement();
            if (id.getName().equals(LINK)) {
                // Holds the link's port under another owner so that the service's own open of it
                // fails with JPOS_E_CLAIMED until held.close().
                held = id.open("other", 0);
            }
        }
        assertError(JposConst.JPOS_E_CLAIMED, () -> lineDisplay.open(NAME));
        held.close();
        opensAndShows("Free");
    }
}
