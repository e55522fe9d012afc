/*
 * Drives the control from open to displayed text, then closes and opens it again on the same
 * logical name.
 */
package com.norneria.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jpos.JposConst;
import jpos.LineDisplayConst;
import org.junit.jupiter.api.Test;

class LineDisplayEndToEndTest extends DisplayTestSupport {

    @Test
    void showsTextAndOpensAgain() throws Exception {
        openClaimEnable();
        assertEquals(1006000, lineDisplay.getDeviceServiceVersion());
        assertEquals(LineDisplayConst.DISP_CB_BLINKEACH, lineDisplay.getCapBlink());
        assertEquals(998, lineDisplay.getCapCharacterSet());
        lineDisplay.displayText("Hello", LineDisplayConst.DISP_DT_NORMAL);
        await(() -> display.row(0).startsWith("Hello"));

        // A second open, claim and enable after close must come back idle and still draw text, so
        // close has to leave the port and service ready for reuse.
        lineDisplay.close();
        lineDisplay.open(NAME);
        lineDisplay.claim(1000);
        lineDisplay.setDeviceEnabled(true);
        assertEquals(JposConst.JPOS_S_IDLE, lineDisplay.getState());
        lineDisplay.displayText("Again", LineDisplayConst.DISP_DT_NORMAL);
        await(() -> display.row(0).startsWith("Again"));
    }
}
