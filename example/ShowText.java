/*
 * A POS application's part, and no more: through the JavaPOS control it opens the logical name,
 * claims, enables, shows the lines given on its command line, one a row, and closes.
 */
import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;

public class ShowText {
    public static void main(String[] args) throws JposException {
        LineDisplay display = new LineDisplay();
        display.open("IEELineDisplay");
        try {
            display.claim(1000);
            display.setDeviceEnabled(true);
            for (int i = 0; i < args.length; i++) {
                display.setCursorRow(i);
                display.setCursorColumn(0);
                display.displayText(args[i], LineDisplayConst.DISP_DT_NORMAL);
            }
        } finally {
            display.close();
        }
    }
}
