/*
 * Exercises the service's setters and commands one at a time against a DisplayStandIn, checking
 * the bytes or state it records and the JPOS_E_ILLEGAL refusals for values a model does not
 * support. Settings such as character set, blink rate and cursor type are set after open alone;
 * commands that write to the display use openClaimEnable.
 */
package com.norneria.jpos;

import static jpos.LineDisplayConst.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jpos.JposConst;
import jpos.LineDisplay;
import org.junit.jupiter.api.Test;
import standin.DisplayStandIn;

class LineDisplayServiceTest extends DisplayTestSupport {

    @Test
    void characterSetsAgainstTheModelsList() throws Exception {
        // The PM300 id must refuse LATIN_AMERICA while the P305 id accepts it, so the check goes
        // by the identified model's own list.
        open("D,2,IEE,36365,-02", 4);
        assertError(ILLEGAL, () -> lineDisplay.setCharacterSet(LineDisplayService.LATIN_AMERICA));
        lineDisplay.setCharacterSet(LineDisplayService.ISO8859_1);
        await(() -> display.table() == 5);
        lineDisplay.close();
        display.stop();
        open("D,2,IEE,36146,-01", 2);
        lineDisplay.setCharacterSet(LineDisplayService.LATIN_AMERICA);
        await(() -> display.table() == 0x1C);
    }

    @Test
    void characterSetSendsTheTableCode() throws Exception {
        open(DisplayStandIn.P324, 4);
        lineDisplay.setCharacterSet(LineDisplayService.GERMANY);
        await(() -> display.table() == 0x12);
        lineDisplay.setCharacterSet(1251);
        await(() -> display.table() == 3);
        lineDisplay.setCharacterSet(LineDisplayService.BOLD);
        await(() -> display.table() == 7);
        // Counts the bytes received so far; after the refused 999 and a repeated GERMANY, only the
        // three bytes 0x1B 't' 0x12 may follow, which shows a refused set sends nothing.
        int sent = display.received().length;
        assertError(ILLEGAL, () -> lineDisplay.setCharacterSet(999));
        lineDisplay.setCharacterSet(LineDisplayService.GERMANY);
        await(() -> display.table() == 0x12);
        byte[] all = display.received();
        assertArrayEquals(new byte[] {0x1B, 't', 0x12}, Arrays.copyOfRange(all, sent, all.length));
    }

    @Test
    void destroyWindowEmptiesItsSlot() throws Exception {
        openClaimEnable();
        // createWindow takes viewport row, column, height, width, then window height, width; these
        // make windows 1 and 2 on viewport rows 1 and 2.
        lineDisplay.createWindow(1, 0, 1, 20, 1, 20);
        lineDisplay.createWindow(2, 0, 1, 20, 1, 20);
        lineDisplay.setCurrentWindow(1);
        // Destroying current window 1 falls back to window 0, which still shows text; slot 1 is
        // then refused while window 2 stays usable.
        lineDisplay.destroyWindow();
        assertEquals(0, lineDisplay.getCurrentWindow());
        lineDisplay.displayText("Zero", DISP_DT_NORMAL);
        await(() -> display.row(0).startsWith("Zero"));
        assertError(ILLEGAL, () -> lineDisplay.setCurrentWindow(1));
        lineDisplay.setCurrentWindow(2);
        assertEquals(1, lineDisplay.getRows());
        // The next window takes the emptied slot 1 rather than 3, and becomes current.
        lineDisplay.createWindow(3, 0, 1, 20, 1, 20);
        assertEquals(1, lineDisplay.getCurrentWindow());
    }

    @Test
    void claimOfAFreeDeviceWhateverTheTimeout() throws Exception {
        // A free device is claimed with a zero timeout and with JPOS_FOREVER alike; a second
        // control on the same name gets JPOS_E_NOTCLAIMED after its 200 ms wait.
        open(DisplayStandIn.P324, 4);
        lineDisplay.claim(0);
        lineDisplay.release();
        lineDisplay.claim(JposConst.JPOS_FOREVER);
        LineDisplay other = new LineDisplay();
        other.open(NAME);
        assertError(JposConst.JPOS_E_NOTCLAIMED, () -> other.claim(200));
    }

    @Test
    void commandsNeedTheClaim() throws Exception {
        open(DisplayStandIn.P324, 4);
        lineDisplay.setDeviceEnabled(true);
        assertError(JposConst.JPOS_E_NOTCLAIMED, () -> lineDisplay.displayText("No", DISP_DT_NORMAL));
        assertError(JposConst.JPOS_E_NOTCLAIMED, () -> lineDisplay.directIO(0, new int[] {'A'}, null));
    }

    @Test
    void blinkRate() throws Exception {
        open(DisplayStandIn.P324, 4);
        // The display receives 10 for 500 ms, while getBlinkRate keeps the 500 that was set; zero
        // is refused.
        lineDisplay.setBlinkRate(500);
        await(() -> display.blinkRate() == 10);
        assertEquals(500, lineDisplay.getBlinkRate());
        assertError(ILLEGAL, () -> lineDisplay.setBlinkRate(0));
    }

    @Test
    void deviceBrightnessInSteps() throws Exception {
        openClaimEnable();
        // 30 is rounded to the 20 step, which WindowControl.setBrightness sends as n = 1.
        lineDisplay.setDeviceBrightness(30);
        await(() -> display.brightness() == 1);
        assertEquals(20, lineDisplay.getDeviceBrightness());
        assertError(ILLEGAL, () -> lineDisplay.setDeviceBrightness(101));
    }

    @Test
    void cursorType() throws Exception {
        open(DisplayStandIn.P324, 4);
        lineDisplay.setCursorType(DISP_CT_BLOCK);
        await(() -> display.cursor().equals("block"));
        lineDisplay.setCursorType(DISP_CT_NONE);
        await(() -> display.cursor().equals("off"));
        assertError(ILLEGAL, () -> lineDisplay.setCursorType(DISP_CT_HALFBLOCK));
    }

    @Test
    void defineGlyphPacksTheBitmap() throws Exception {
        openClaimEnable();
        // The top left and bottom right dots of a 5 x 7 glyph.
        lineDisplay.defineGlyph(0xF8, new byte[] {0x10, 0, 0, 0, 0, 0, 0x01});
        await(() -> display.glyph(0xF8) != null);
        // The seven row bytes must arrive as the five packed bytes the DisplayStandIn records for
        // code 0xF8.
        assertArrayEquals(new byte[] {0x01, 0, 0, (byte) 0x80, 0}, display.glyph(0xF8));
    }

    @Test
    void checkHealthLevels() throws Exception {
        openClaimEnable();
        lineDisplay.checkHealth(JposConst.JPOS_CH_INTERNAL);
        lineDisplay.checkHealth(JposConst.JPOS_CH_EXTERNAL);
        // The external check shows up in other(); interactive is refused, and the internal check
        // is refused once the DisplayStandIn answers with the P305 id.
        await(() -> display.other().equals("02 "));
        assertError(ILLEGAL, () -> lineDisplay.checkHealth(JposConst.JPOS_CH_INTERACTIVE));
        display.setId("D,2,IEE,36146,-01");
        assertError(ILLEGAL, () -> lineDisplay.checkHealth(JposConst.JPOS_CH_INTERNAL));
    }

    @Test
    void directIOSendsTheDataUnchanged() throws Exception {
        openClaimEnable();
        lineDisplay.directIO(0, new int[] {0x1F, '@', 'A'}, null);
        // 0x1F '@' reach the DisplayStandIn untouched and 'A' lands on row 0, so directIO's int
        // data is sent byte for byte.
        await(() -> display.other().equals("1F 40 ") && display.row(0).startsWith("A"));
    }

    @Test
    void openLogsTheModel() throws Exception {
        // A fresh log file per run keeps an earlier run's line from satisfying the check; the
        // LogFile change takes effect at the next open.
        File log = new File("target/open-" + System.nanoTime() + ".log");
        open(DisplayStandIn.P324, 4);
        lineDisplay.close();
        entry().modifyPropertyValue("LogFile", log.getAbsolutePath());
        lineDisplay.open(NAME);
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8")
                .contains("Device [P324][D,2,IEE,35980,-01]"));
    }
}
