/*
 * Tests drive a line display service through its text, window, scroll, cursor and marquee calls,
 * then check the screen, blinking flags and cursor the display reports, or that an out-of-range
 * argument is refused with ILLEGAL. Each test starts from an opened, claimed and enabled device,
 * and await polls until the screen catches up, since output reaches it asynchronously.
 */
package com.norneria.jpos;

import static jpos.LineDisplayConst.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WindowControlTest extends DisplayTestSupport {

    @BeforeEach
    void start() throws Exception {
        openClaimEnable();
    }

    @Test
    void displayTextAtLandsWhereAsked() throws Exception {
        lineDisplay.displayTextAt(1, 3, "Hi", DISP_DT_NORMAL);
        // Row 1, column 3 gives three spaces, "Hi" and fifteen spaces of padding, 20 columns in
        // all; row 4 lies past the last of the display's rows 0 to 3.
        await(() -> display.row(1).equals("   Hi               "));
        assertError(ILLEGAL, () -> lineDisplay.displayTextAt(4, 0, "Out", DISP_DT_NORMAL));
        // Places in the current window, not on the display: a window at 3,10 and one taller than
        // its viewport.
        lineDisplay.createWindow(3, 10, 1, 10, 1, 10);
        lineDisplay.displayTextAt(0, 0, "W1", DISP_DT_NORMAL);
        // The window's origin is display row 3, column 10, so its 0,0 becomes ten spaces, then
        // "W1", then eight spaces.
        await(() -> display.row(3).equals("          W1        "));
        lineDisplay.createWindow(0, 0, 1, 20, 3, 20);
        lineDisplay.displayTextAt(2, 0, "Low", DISP_DT_NORMAL);
        // This window has three rows behind a one-row viewport, so rows 0 to 2 are accepted and
        // row 3 is refused even though the display has four rows.
        assertError(ILLEGAL, () -> lineDisplay.displayTextAt(3, 0, "Out", DISP_DT_NORMAL));
    }

    @Test
    void clearTextBlanksTheWindow() throws Exception {
        lineDisplay.displayText("Coffee      2.00", DISP_DT_BLINK);
        lineDisplay.clearText();
        lineDisplay.displayText("Tea", DISP_DT_NORMAL);
        await(() -> display.row(0).startsWith("Tea"));
        assertEquals("Tea                 ", display.row(0));
        // Column 4 held the blinking "Coffee" text; after clearText, "Tea " there must not blink.
        assertFalse(display.blinking(0, 4));
    }

    @Test
    void blinkingTextBlinks() throws Exception {
        lineDisplay.displayText("Sale", DISP_DT_NORMAL);
        lineDisplay.displayText("Now", DISP_DT_BLINK);
        await(() -> display.row(0).startsWith("SaleNow"));
        // "Sale" fills columns 0 to 3 and "Now" fills 4 to 6, so only 4 to 6 blink and column 7
        // does not.
        assertFalse(display.blinking(0, 3));
        assertTrue(display.blinking(0, 4) && display.blinking(0, 6));
        assertFalse(display.blinking(0, 7));
        lineDisplay.displayTextAt(1, 0, "Sale", DISP_DT_BLINK);
        await(() -> display.row(1).startsWith("Sale"));
        assertTrue(display.blinking(1, 0) && display.blinking(1, 3));
    }

    @Test
    void secondWindowOnSecondRow() throws Exception {
        lineDisplay.displayText("One", DISP_DT_NORMAL);
        lineDisplay.createWindow(1, 0, 1, 20, 1, 20);
        assertEquals(1, lineDisplay.getCurrentWindow());
        // The new window gets index 1, and getRows reports its one row, not the display's four.
        assertEquals(1, lineDisplay.getRows());
        lineDisplay.displayText("Two", DISP_DT_NORMAL);
        await(() -> display.row(1).startsWith("Two") && display.row(0).startsWith("One"));
        lineDisplay.setCurrentWindow(0);
        // Redrawing window 0 paints its blank row 1 over the "Two" that window 1 had put there.
        lineDisplay.refreshWindow(0);
        await(() -> display.row(1).trim().isEmpty() && display.row(0).startsWith("One"));
    }

    @Test
    void scrollTextMovesTheWindow() throws Exception {
        lineDisplay.displayTextAt(1, 0, "Line", DISP_DT_NORMAL);
        lineDisplay.scrollText(DISP_ST_UP, 1);
        await(() -> display.row(0).startsWith("Line") && display.row(1).trim().isEmpty());
        // Scrolling up by 1 moved row 1 to row 0; scrolling right by 2 shifts it two columns,
        // giving "  Line".
        lineDisplay.scrollText(DISP_ST_RIGHT, 2);
        await(() -> display.row(0).startsWith("  Line"));
        assertError(ILLEGAL, () -> lineDisplay.scrollText(99, 1));
    }

    @Test
    void cursorAndReadCharacterAtCursor() throws Exception {
        lineDisplay.displayTextAt(2, 5, "XY", DISP_DT_NORMAL);
        lineDisplay.setCursorRow(2);
        lineDisplay.setCursorColumn(6);
        await(() -> display.cursorRow() == 2 && display.cursorColumn() == 6);
        int[] ch = new int[1];
        lineDisplay.readCharacterAtCursor(ch);
        // "XY" starts at column 5, so column 6 holds 'Y'.
        assertEquals('Y', ch[0]);
        assertError(ILLEGAL, () -> lineDisplay.setCursorColumn(20));
    }

    @Test
    void leftMarqueeMovesUntilNone() throws Exception {
        lineDisplay.setMarqueeType(DISP_MT_INIT);
        lineDisplay.displayText("Moving", DISP_DT_NORMAL);
        Thread.sleep(200);
        // In INIT mode the text is held back, so the row stays blank.
        assertTrue(display.row(0).trim().isEmpty());
        lineDisplay.setMarqueeFormat(DISP_MF_PLACE);
        lineDisplay.setMarqueeUnitWait(200);
        lineDisplay.setMarqueeType(DISP_MT_LEFT);
        // With place format and a 200 ms unit wait, each step drops one leading character:
        // "oving", then "ving".
        await(() -> display.row(0).startsWith("oving"));
        await(() -> display.row(0).startsWith("ving"));
        lineDisplay.setMarqueeType(DISP_MT_NONE);
        await(() -> display.row(0).startsWith("Moving"));
        Thread.sleep(300);
        // After NONE the full text returns and stays put.
        assertTrue(display.row(0).startsWith("Moving"));
        assertError(ILLEGAL, () -> lineDisplay.setMarqueeType(6));
    }

    @Test
    void destroyWindowStopsItsMarquee() throws Exception {
        lineDisplay.createWindow(1, 0, 1, 20, 1, 20);
        lineDisplay.setMarqueeType(DISP_MT_INIT);
        lineDisplay.displayText("Walk", DISP_DT_NORMAL);
        lineDisplay.setMarqueeUnitWait(20);
        lineDisplay.setMarqueeType(DISP_MT_LEFT);
        await(() -> display.row(1).contains("Walk"));
        lineDisplay.destroyWindow();
        lineDisplay.displayTextAt(1, 0, "Still", DISP_DT_NORMAL);
        await(() -> display.row(1).startsWith("Still"));
        // If the destroyed window's marquee still ran, its steps would overwrite "Still" within
        // this pause.
        Thread.sleep(300);
        assertEquals("Still               ", display.row(1));
    }

    @Test
    void interCharacterWaitSlowsDisplayText() throws Exception {
        lineDisplay.setInterCharacterWait(10);
        long start = System.currentTimeMillis();
        lineDisplay.displayText("Slow", DISP_DT_NORMAL);
        // 80 characters in the 4 x 20 window, 10 ms between each.
        assertTrue(System.currentTimeMillis() - start >= 790);
        await(() -> display.row(0).startsWith("Slow"));
    }

    @Test
    void windowThatDoesNotFitIsRefused() throws Exception {
        // Starting at row 3, two rows would need row 4; a 10-column window is narrower than its
        // 20-column viewport.
        assertError(ILLEGAL, () -> lineDisplay.createWindow(3, 0, 2, 20, 2, 20));
        assertError(ILLEGAL, () -> lineDisplay.createWindow(0, 0, 1, 20, 1, 10));
        // Both refusals leave window 0 current.
        assertEquals(0, lineDisplay.getCurrentWindow());
    }
}
