/*
 * Checks the watchdog of an open service: with WatchdogTimer set to 200 before open, a display
 * that stops answering raises one POWER_OFF status, answering again raises one POWER_ONLINE along
 * with one more reset, and close ends the watchdog thread.
 */
package com.norneria.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.JposConst;
import org.junit.jupiter.api.Test;
import standin.DisplayStandIn;

class WatchdogTest extends DisplayTestSupport {

    static boolean watchdogRunning() {
        // Looks for any live thread of the Watchdog class, so the test can see it end after close.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof LineDisplayService.Watchdog) {
                return true;
            }
        }
        return false;
    }

    @Test
    void reportsPowerOffAndOnlineOnceEach() throws Exception {
        List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
        lineDisplay.addStatusUpdateListener(e -> statuses.add(e.getStatus()));
        entry().modifyPropertyValue("WatchdogTimer", 200);
        open(DisplayStandIn.P324, 4);
        int resets = display.resets();
        display.setAnswering(false);
        Thread.sleep(5000); // the watchdog's first poll
        await(() -> statuses.size() == 1);
        // The extra wait proves the silent display is reported once, not on every poll.
        Thread.sleep(1500);
        assertEquals(1, statuses.size());
        assertEquals(JposConst.JPOS_SUE_POWER_OFF, (int) statuses.get(0));

        display.setAnswering(true);
        await(() -> statuses.size() == 2 && display.resets() == resets + 1);
        Thread.sleep(1000);
        assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, (int) statuses.get(1));
        assertEquals(2, statuses.size());

        lineDisplay.close();
        await(() -> !watchdogRunning());
    }
}
