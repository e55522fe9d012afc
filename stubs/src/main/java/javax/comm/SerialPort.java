/*
 * Stand-in for javax.comm, which no package registry serves: only the members that
 * com.norneria.jpos.SerialIO calls, each handed on to an open jSerialComm port.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import com.fazecast.jSerialComm.SerialPortDataListener;

public class SerialPort {
    private final String path;
    private final com.fazecast.jSerialComm.SerialPort port;
    private SerialPortEventListener listener;

    SerialPort(String path, com.fazecast.jSerialComm.SerialPort port) {
        this.path = path;
        this.port = port;
    }

    public InputStream getInputStream() throws IOException {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return port.getOutputStream();
    }

    /**
     * Stop bits 1, 2 or 3 (for 1.5) and parity 0 (none) to 4 (space), as in javax.comm.
     */
    public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
        int stop = stopBits == 2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
                : stopBits == 3 ? com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS
                : com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
        if (!port.setComPortParameters(baud, dataBits, stop, parity)) {
            throw new UnsupportedCommOperationException("Parameters refused by " + path);
        }
    }

    public void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
        if (listener != null) {
            throw new TooManyListenersException();
        }
        listener = l;
    }

    /**
     * While on, every arrival of bytes reaches the listener as DATA_AVAILABLE; the listener reads
     * them from the input stream.
     */
    public void notifyOnDataAvailable(boolean enable) {
        if (!enable) {
            port.removeDataListener();
            return;
        }
        port.addDataListener(new SerialPortDataListener() {
            public int getListeningEvents() {
                return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
                if (listener != null) {
                    listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
                }
            }
        });
    }

    public void close() {
        port.removeDataListener();
        port.closePort();
        CommPortIdentifier.release(path);
    }
}
