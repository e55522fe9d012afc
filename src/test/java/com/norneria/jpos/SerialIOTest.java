/*
 * Tests SerialIO directly on two file links, each served by its own DisplayStandIn, without the
 * JavaPOS control. It checks that two ports carry exchanges at once without crossing replies, and
 * that stray received bytes do not spoil a later sendRecv.
 */
package com.norneria.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.comm.CommPortIdentifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.DisplayStandIn;

class SerialIOTest {
    static final String LINK1 = new File("target/iee-display-1").getAbsolutePath();
    static final String LINK2 = new File("target/iee-display-2").getAbsolutePath();
    static final String P305 = "D,2,IEE,36146,-01";

    final List<DisplayStandIn> displays = new ArrayList<DisplayStandIn>();

    static String identify(SerialIO io) {
        // Waits up to 3000 ms for 18 bytes and keeps the first 17, the length of an id such as
        // D,2,IEE,35980,-01; null means no reply in time.
        byte[] reply = io.sendRecv(LineDispCap.ieeQuery(), 18, 3000);
        return reply == null ? null : new String(reply, 0, 17);
    }

    /** Starts a stand-in playing the model on the link and opens the link's port. */
    SerialIO open(String link, String id) throws Exception {
        DisplayStandIn display = new DisplayStandIn(link, id, 4, 20, false);
        display.start();
        displays.add(display);
        // Lists both links, joined by the path separator, so either can be opened whichever test
        // starts first.
        System.setProperty(CommPortIdentifier.PORTS_PROPERTY, LINK1 + File.pathSeparator + LINK2);
        return new SerialIO(link, 9600, 8, 1, 0);
    }

    @AfterEach
    void stop() {
        for (DisplayStandIn display : displays) {
            display.stop();
        }
    }

    @Test
    void twoPortsAnswerTheirOwnCallersAtOnce() throws Exception {
        SerialIO first = open(LINK1, DisplayStandIn.P324);
        SerialIO second = open(LINK2, P305);
        String[] got = new String[1];
        // The second port is queried on another thread while the first is queried here; each must
        // get its own model's id, and the one-slot array carries the result out of the lambda.
        Thread other = new Thread(() -> got[0] = identify(second));
        other.start();
        assertEquals(DisplayStandIn.P324, identify(first));
        other.join();
        assertEquals(P305, got[0]);
        first.close();
        second.close();
    }

    @Test
    void strayBytesPastTheBufferDoNotStopTheNextExchange() throws Exception {
        SerialIO io = open(LINK1, DisplayStandIn.P324);
        // Eight identify replies that nobody waits for: 144 bytes, more than the buffer holds.
        for (int i = 0; i < 8; i++) {
            io.send(LineDispCap.ieeQuery());
        }
        Thread.sleep(500);
        byte[] reply = io.sendRecv(new byte[] {4}, 1, 1000);
        assertNotNull(reply);
        assertEquals(4, reply[0]);
        io.close();
    }
}
