package com.norneria.jpos;

import java.util.Arrays;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;

/**
 * One window of the line display: windowHeight rows of windowWidth characters, shown through a
 * viewport at a place on the display. LineDisplayService hands every text, cursor, scroll and
 * marquee call of the current window to it.
 */
public class WindowControl implements Runnable {
    private final int vpRow;
    private final int vpColumn;
    private final int vpHeight;
    private final int vpWidth;
    private final char[][] text;
    private final boolean[][] blink;
    private final LineDisplayService service;

    private int cursorRow = 0;
    private int cursorColumn = 0;
    // The cells the last setWindowBuffer wrote, which setAttribute applies to.
    private int lastStart = 0;
    private int lastCount = 0;
    private int interCharacterWait = 0;
    private int marqueeType = LineDisplayConst.DISP_MT_NONE;
    private int marqueeFormat = LineDisplayConst.DISP_MF_WALK;
    private int marqueeUnitWait = 0;
    private int marqueeRepeatWait = 0;
    // The window row and column shown at the viewport's top left; only the marquee moves them.
    private volatile int rowOffset = 0;
    private volatile int columnOffset = 0;
    private Thread marquee = null;

    /**
     * The viewport must lie on the device's display and the window be at least its size.
     */
    public WindowControl(int viewportRow, int viewportColumn, int viewportHeight, int viewportWidth,
                         int windowHeight, int windowWidth, LineDisplayService service) throws JposException {
        LineDispCap cap = service.getLineDispCap();
        if (viewportRow < 0 || viewportColumn < 0 || viewportHeight < 1 || viewportWidth < 1
                || viewportRow + viewportHeight > cap.deviceRows()
                || viewportColumn + viewportWidth > cap.deviceColumns()
                || windowHeight < viewportHeight || windowWidth < viewportWidth) {
            service.throwException(JposConst.JPOS_E_ILLEGAL, "Window does not fit the display");
        }
        vpRow = viewportRow;
        vpColumn = viewportColumn;
        vpHeight = viewportHeight;
        vpWidth = viewportWidth;
        text = new char[windowHeight][windowWidth];
        blink = new boolean[windowHeight][windowWidth];
        clear();
        this.service = service;
    }

    public int getVpHeight() {
        return vpHeight;
    }

    public int getVpWidth() {
        return vpWidth;
    }

    /**
     * Writes the text at the cursor, going on at the start of the next row at a row's end (and at
     * the window's start after its last cell), and leaves the cursor after it.
     */
    public void setWindowBuffer(String s) {
        int width = text[0].length;
        int size = text.length * width;
        int pos = cursorRow * width + cursorColumn;
        lastStart = pos;
        lastCount = Math.min(s.length(), size);
        for (int i = 0; i < s.length(); i++) {
            text[pos / width][pos % width] = s.charAt(i);
            blink[pos / width][pos % width] = false;
            pos = (pos + 1) % size;
        }
        cursorRow = pos / width;
        cursorColumn = pos % width;
    }

    /**
     * Applies the attribute to the text of the last setWindowBuffer. Only blinking is shown;
     * CapReverse is 0.
     */
    public void setAttribute(int attribute) {
        boolean on = attribute == LineDisplayConst.DISP_DT_BLINK
                || attribute == LineDisplayConst.DISP_DT_BLINK_REVERSE;
        int width = text[0].length;
        for (int i = 0; i < lastCount; i++) {
            int pos = (lastStart + i) % (text.length * width);
            blink[pos / width][pos % width] = on;
        }
    }

    /**
     * 2 while a marquee is set (INIT or running), so displayText only fills the window.
     */
    public int updateMode() {
        return marqueeType == LineDisplayConst.DISP_MT_NONE ? 0 : 2;
    }

    /**
     * Writes the viewport's part of the window to the display, then places the cursor.
     */
    public void update() throws JposException {
        LineDispCap cap = service.getLineDispCap();
        int sent = 0;
        synchronized (service.serialPort()) {
            for (int r = 0; r < vpHeight; r++) {
                moveCursor(r, 0);
                boolean blinking = false;
                for (int c = 0; c < vpWidth; c++) {
                    int row = r + rowOffset;
                    int column = c + columnOffset;
                    boolean inside = inWindow(row, column);
                    if (inside && blink[row][column] != blinking) {
                        blinking = !blinking;
                        service.serialPort().send(blinking ? cap.beginBlink() : cap.endBlink());
                    } else if (!inside && blinking) {
                        blinking = false;
                        service.serialPort().send(cap.endBlink());
                    }
                    if (interCharacterWait > 0 && sent++ > 0) {
                        try {
                            Thread.sleep(interCharacterWait);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    service.serialPort().send((byte) (inside ? text[row][column] : ' '));
                }
                if (blinking) {
                    service.serialPort().send(cap.endBlink());
                }
            }
        }
        updateCursor();
    }

    public boolean inWindow(int row, int column) {
        return row >= 0 && row < text.length && column >= 0 && column < text[0].length;
    }

    /**
     * Moves the display's cursor to the window cursor's place in the viewport.
     */
    public void updateCursor() throws JposException {
        int r = Math.min(Math.max(cursorRow - rowOffset, 0), vpHeight - 1);
        int c = Math.min(Math.max(cursorColumn - columnOffset, 0), vpWidth - 1);
        synchronized (service.serialPort()) {
            moveCursor(r, c);
        }
    }

    /** Sends the display's cursor to row r, column c of the viewport (the caller holds the port). */
    private void moveCursor(int r, int c) {
        service.serialPort().send(LineDispCap.moveCursor());
        service.serialPort().send(new byte[] {(byte) (vpColumn + c + 1), (byte) (vpRow + r + 1)});
    }

    public int getCursorRow() {
        return cursorRow;
    }

    public void setCursorRow(int row) throws JposException {
        if (row < 0 || row >= text.length) {
            service.throwException(JposConst.JPOS_E_ILLEGAL, "Cursor row outside the window");
        }
        cursorRow = row;
    }

    public int getCursorColumn() {
        return cursorColumn;
    }

    public void setCursorColumn(int column) throws JposException {
        if (column < 0 || column >= text[0].length) {
            service.throwException(JposConst.JPOS_E_ILLEGAL, "Cursor column outside the window");
        }
        cursorColumn = column;
    }

    /** Blanks the window's text and blinking, as clearText does the display. */
    public void clear() {
        for (int r = 0; r < text.length; r++) {
            Arrays.fill(text[r], ' ');
            Arrays.fill(blink[r], false);
        }
    }

    public int getCharAtCursor() {
        return text[cursorRow][cursorColumn];
    }

    /**
     * Moves the window's text by units rows or columns, blanks coming in, and redraws.
     */
    public void scrollText(int direction, int units) throws JposException {
        int down = 0;
        int right = 0;
        switch (direction) {
            case LineDisplayConst.DISP_ST_UP:
                down = -units;
                break;
            case LineDisplayConst.DISP_ST_DOWN:
                down = units;
                break;
            case LineDisplayConst.DISP_ST_LEFT:
                right = -units;
                break;
            case LineDisplayConst.DISP_ST_RIGHT:
                right = units;
                break;
            default:
                service.throwException(JposConst.JPOS_E_ILLEGAL, "Illegal scroll direction");
        }
        char[][] oldText = new char[text.length][];
        boolean[][] oldBlink = new boolean[text.length][];
        for (int r = 0; r < text.length; r++) {
            oldText[r] = text[r].clone();
            oldBlink[r] = blink[r].clone();
        }
        for (int r = 0; r < text.length; r++) {
            for (int c = 0; c < text[r].length; c++) {
                int row = r - down;
                int column = c - right;
                boolean inside = inWindow(row, column);
                text[r][c] = inside ? oldText[row][column] : ' ';
                blink[r][c] = inside && oldBlink[row][column];
            }
        }
        update();
    }

    public int getInterCharacterWait() {
        return interCharacterWait;
    }

    public void setInterCharacterWait(int wait) {
        interCharacterWait = wait;
    }

    public int getMarqueeType() {
        return marqueeType;
    }

    /**
     * UP, DOWN, LEFT and RIGHT start moving the text through the viewport; INIT lets displayText
     * fill the window unseen; NONE stops the marquee and shows the window in place again.
     */
    public void setMarqueeType(int type) throws JposException {
        switch (type) {
            case LineDisplayConst.DISP_MT_NONE:
            case LineDisplayConst.DISP_MT_INIT:
            case LineDisplayConst.DISP_MT_UP:
            case LineDisplayConst.DISP_MT_DOWN:
            case LineDisplayConst.DISP_MT_LEFT:
            case LineDisplayConst.DISP_MT_RIGHT:
                break;
            default:
                service.throwException(JposConst.JPOS_E_ILLEGAL, "Illegal marquee type");
        }
        stopMarquee();
        int oldType = marqueeType;
        marqueeType = type;
        rowOffset = 0;
        columnOffset = 0;
        if (type == LineDisplayConst.DISP_MT_NONE) {
            if (oldType != LineDisplayConst.DISP_MT_NONE) {
                update();
            }
        } else if (type != LineDisplayConst.DISP_MT_INIT) {
            marquee = new Thread(this, "Marquee");
            marquee.start();
        }
    }

    /** Stops a running marquee thread and waits for it, leaving the display as it is. */
    public void stopMarquee() {
        if (marquee != null) {
            marquee.interrupt();
            try {
                marquee.join();
            } catch (InterruptedException e) {
            }
            marquee = null;
        }
    }

    /**
     * The marquee: one row or column a step every MarqueeUnitWait ms, MarqueeRepeatWait after
     * each full pass. WALK starts from a blank viewport, PLACE with the text in place.
     */
    public void run() {
        boolean vertical = marqueeType == LineDisplayConst.DISP_MT_UP || marqueeType == LineDisplayConst.DISP_MT_DOWN;
        int step = (marqueeType == LineDisplayConst.DISP_MT_UP || marqueeType == LineDisplayConst.DISP_MT_LEFT) ? 1 : -1;
        int size = vertical ? text.length : text[0].length;
        int view = vertical ? vpHeight : vpWidth;
        int start = marqueeFormat == LineDisplayConst.DISP_MF_PLACE ? 0 : (step > 0 ? -view : size);
        int end = step > 0 ? size : -view;
        try {
            while (true) {
                for (int offset = start; ; offset += step) {
                    if (vertical) {
                        rowOffset = offset;
                    } else {
                        columnOffset = offset;
                    }
                    update();
                    if (offset == end) {
                        break;
                    }
                    Thread.sleep(marqueeUnitWait);
                }
                Thread.sleep(marqueeRepeatWait);
            }
        } catch (InterruptedException e) {
            // Stopped by setMarqueeType.
        } catch (JposException e) {
            Log.warning(e.toString());
        }
    }

    public int getMarqueeFormat() {
        return marqueeFormat;
    }

    public void setMarqueeFormat(int format) throws JposException {
        if (format != LineDisplayConst.DISP_MF_WALK && format != LineDisplayConst.DISP_MF_PLACE) {
            service.throwException(JposConst.JPOS_E_ILLEGAL, "Illegal marquee format");
        }
        marqueeFormat = format;
    }

    public int getMarqueeUnitWait() {
        return marqueeUnitWait;
    }

    public void setMarqueeUnitWait(int wait) {
        marqueeUnitWait = wait;
    }

    public int getMarqueeRepeatWait() {
        return marqueeRepeatWait;
    }

    public void setMarqueeRepeatWait(int wait) {
        marqueeRepeatWait = wait;
    }

    /**
     * Sends the brightness, which the service has rounded to 0, 20, 60 or 100, as 0x1F 'X' n with
     * n 0, 1, 3 or 4.
     */
    public void setBrightness(int level) {
        byte n = (byte) (level == LineDisplayService.BRIGHT_0 ? 0 : level == LineDisplayService.BRIGHT_20 ? 1
                : level == LineDisplayService.BRIGHT_60 ? 3 : 4);
        synchronized (service.serialPort()) {
            service.serialPort().send(new byte[] {0x1F, 'X', n});
        }
    }
}
