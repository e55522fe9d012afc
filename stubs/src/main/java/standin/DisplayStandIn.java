/*
 * Stand-in for an IEE customer line display, a device that is not rebuilt here. It makes a socat
 * pty pair, sits on the far end and answers the way the service expects: the identify query
 * ESC 0x05 'I' with the model's ID and a terminator, EOT with one byte. It keeps a screen of the
 * model's rows and columns, applies the display commands the service sends, shows any other byte
 * in hex, and prints the screen after each burst of input. Tests read the same state in-process.
 *
 * Start: java standin.DisplayStandIn LINK [ID [ROWS COLUMNS]]   (default: the P324, 4 x 20)
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class DisplayStandIn {
    public static final String P324 = "D,2,IEE,35980,-01";

    private final String link;
    private volatile String id;
    private final char[][] screen;
    private final boolean[][] blinking;
    private final boolean print;

    private Process socat;
    private InputStream in;
    private OutputStream out;
    private volatile boolean answering = true;

    private int row;
    private int column;
    private boolean blink;
    private boolean autoReturn;
    private String cursor;
    private int brightness;
    private int table;
    private int blinkRate;
    private int resets;
    private final Map<Integer, byte[]> glyphs = new TreeMap<Integer, byte[]>();
    private final StringBuilder other = new StringBuilder();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /**
     * @param link the pty link the service opens; the stand-in's own end is link + ".display"
     * @param print whether to print the screen after each burst of input
     */
    public DisplayStandIn(String link, String id, int rows, int columns, boolean print) {
        this.link = new File(link).getAbsolutePath();
        this.id = id;
        this.screen = new char[rows][columns];
        this.blinking = new boolean[rows][columns];
        this.print = print;
        reset();
        resets = 0;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: DisplayStandIn LINK [ID [ROWS COLUMNS]]");
            System.exit(2);
        }
        String id = args.length > 1 ? args[1] : P324;
        int rows = args.length > 3 ? Integer.parseInt(args[2]) : 4;
        int columns = args.length > 3 ? Integer.parseInt(args[3]) : 20;
        final DisplayStandIn display = new DisplayStandIn(args[0], id, rows, columns, true);
        display.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                display.stop();
            }
        });
        System.out.println("Display " + id + " on " + display.link);
        Thread.currentThread().join();
    }

    /** Makes the pty pair and starts answering on the far end. */
    public void start() throws IOException, InterruptedException {
        File near = new File(link);
        File far = new File(link + ".display");
        near.delete();
        far.delete();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + near, "pty,raw,echo=0,link=" + far)
                .redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !(near.exists() && far.exists()); i++) {
            Thread.sleep(50);
        }
        if (!far.exists()) {
            throw new IOException("socat made no pty pair at " + link);
        }
        in = new FileInputStream(far);
        out = new FileOutputStream(far);
        Thread reader = new Thread("display stand-in") {
            public void run() {
                read();
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /** Closes the far end and ends socat; start() makes the pair again on the same link. */
    public void stop() {
        if (socat != null) {
            socat.destroy();
            socat = null;
        }
        try {
            in.close();
            out.close();
        } catch (IOException ex) {
        }
    }

    /** From now on the identify query is answered with this ID, as by another model. */
    public void setId(String id) {
        this.id = id;
    }

    /** While false the identify query and EOT go unanswered, as from a display that is gone. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    private void read() {
        try {
            int b;
            while ((b = in.read()) >= 0) {
                synchronized (this) {
                    apply(b);
                    if (print && quiet()) {
                        System.out.println(this);
                    }
                }
            }
        } catch (IOException ex) {
            // The far end was closed by stop().
        }
    }

    /** A burst ends when no byte follows for 30 ms. */
    private boolean quiet() throws IOException {
        for (int i = 0; i < 3; i++) {
            if (in.available() > 0) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                return true;
            }
        }
        return in.available() == 0;
    }

    private int next() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("end of input");
        }
        received.write(b);
        return b;
    }

    private void answer(byte[] reply) throws IOException {
        if (answering) {
            out.write(reply);
            out.flush();
        }
    }

    private void apply(int b) throws IOException {
        received.write(b);
        switch (b) {
            case 0x04:
                answer(new byte[] {0x04});
                break;
            case 0x06:
                blink = true;
                break;
            case 0x07:
                blink = false;
                break;
            case 0x08:
                column = Math.max(0, column - 1);
                break;
            case 0x0C:
                clear();
                break;
            case 0x0E:
                cursor = "off";
                break;
            case 0x0F:
                cursor = "block";
                break;
            case 0x12:
                autoReturn = false;
                break;
            case 0x14:
                if (print) {
                    // A reset may end the same burst as the text before it: show that text first.
                    System.out.println(this);
                }
                reset();
                break;
            case 0x16:
                row = 0;
                column = 0;
                break;
            case 0x1B:
                escape();
                break;
            case 0x1F:
                unitSeparator();
                break;
            default:
                if (b < 0x20 || b == 0x7F) {
                    hex(b);
                } else {
                    put((char) b);
                }
        }
    }

    private void escape() throws IOException {
        int c = next();
        if (c == 0x05) {
            int i = next();
            if (i == 'I') {
                answer((id + "\r").getBytes("US-ASCII"));
            } else {
                hex(0x1B, c, i);
            }
        } else if (c == 't') {
            table = next();
        } else if (c == '&') {
            next();
            int code = next();
            next();
            byte[] data = new byte[5];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) next();
            }
            glyphs.put(code, data);
        } else {
            hex(0x1B, c);
        }
    }

    private void unitSeparator() throws IOException {
        int c = next();
        if (c == '$') {
            column = Math.min(Math.max(next() - 1, 0), screen[0].length - 1);
            row = Math.min(Math.max(next() - 1, 0), screen.length - 1);
        } else if (c == 'E') {
            blinkRate = next();
        } else if (c == 'X') {
            brightness = next();
        } else {
            hex(0x1F, c);
        }
    }

    private void put(char ch) {
        screen[row][column] = ch;
        blinking[row][column] = blink;
        if (column < screen[0].length - 1) {
            column++;
        } else if (autoReturn) {
            column = 0;
            row = (row + 1) % screen.length;
        }
    }

    private void hex(int... bytes) {
        for (int b : bytes) {
            other.append(String.format("%02X ", b));
        }
    }

    private void clear() {
        for (int r = 0; r < screen.length; r++) {
            Arrays.fill(screen[r], ' ');
            Arrays.fill(blinking[r], false);
        }
    }

    private void reset() {
        clear();
        row = 0;
        column = 0;
        blink = false;
        autoReturn = true;
        cursor = "underline";
        brightness = 4;
        table = 1;
        blinkRate = 0;
        glyphs.clear();
        resets++;
    }

    public synchronized String row(int r) {
        return new String(screen[r]);
    }

    public synchronized int cursorRow() {
        return row;
    }

    public synchronized int cursorColumn() {
        return column;
    }

    public synchronized String cursor() {
        return cursor;
    }

    public synchronized int brightness() {
        return brightness;
    }

    public synchronized int table() {
        return table;
    }

    public synchronized int blinkRate() {
        return blinkRate;
    }

    public synchronized boolean blinking(int r, int c) {
        return blinking[r][c];
    }

    public synchronized byte[] glyph(int code) {
        return glyphs.get(code);
    }

    public synchronized int resets() {
        return resets;
    }

    /** The bytes the stand-in did not understand, in hex. */
    public synchronized String other() {
        return other.toString();
    }

    /** Every byte received so far. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    public synchronized String toString() {
        StringBuilder s = new StringBuilder();
        char[] line = new char[screen[0].length];
        Arrays.fill(line, '-');
        String frame = "+" + new String(line) + "+\n";
        s.append(frame);
        StringBuilder blinks = new StringBuilder();
        for (int r = 0; r < screen.length; r++) {
            s.append('|').append(screen[r]).append("|\n");
            for (int c = 0; c < screen[r].length; c++) {
                if (blinking[r][c]) {
                    blinks.append(' ').append(r + 1).append(',').append(c + 1);
                }
            }
        }
        s.append(frame);
        s.append("cursor ").append(row + 1).append(',').append(column + 1).append(' ').append(cursor)
                .append(" | brightness ").append(brightness).append(" | table ").append(table)
                .append(" | blink rate ").append(blinkRate).append(" | blinking").append(blinks)
                .append(" | glyphs");
        for (int code : glyphs.keySet()) {
            s.append(String.format(" %02X", code));
        }
        if (other.length() > 0) {
            s.append("\nother: ").append(other.toString().trim());
        }
        return s.toString();
    }
}
