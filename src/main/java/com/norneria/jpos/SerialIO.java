package com.norneria.jpos;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import jpos.JposConst;
import jpos.JposException;

/**
 * Class to handle serial port transactions.
 */
public class SerialIO implements SerialPortEventListener {

    /**
     * Maximum receive size in bytes.
     */
    public static final int MAXREAD = 128;

    private int baud; // baud rate
    private int dataBits; // data bits
    private int stopBits; // stop bits (SerialPort.STOPBITS_1, SerialPort.STOPBITS_2, or SerialPort.STOPBITS_1_5)
    private int parity; // parity bits (SerialPort.PARITY_NONE, SerialPort.PARITY_ODD, SerialPort.PARITY_EVEN, SerialPort.PARITY_MARK, or SerialPort.PARITY_SPACE))
    private CommPortIdentifier portId;
    private Enumeration portList;
    private InputStream inputStream;
    private OutputStream outputStream;
    private SerialPort serialPort;
    private Thread readThread;
    private byte[] readBuffer;
    private int recvLen;
    private int len;

    /**
     * Serial IO constructor.
     */
    public SerialIO() {
    }

    /**
     * Serial IO constructor. Opens port and sets parameters for serial port.
     * @param portName Name of the COM port.
     * @param baud Baud rate.
     * @param dBits Number of data bits
     * @param sBits Stop bits
     * @param parity Parity flag
     * @throws JposException if the port is not found or is held by another owner.
     */
    public SerialIO(String portName, int baud, int dBits, int sBits, int parity) throws JposException {

        this.baud = baud;
        this.dataBits = dBits;
        this.stopBits = sBits;
        this.parity = parity;

        // Every port is scanned, even after a match. The port used is the serial port whose name
        // equals portName exactly.
        portList = CommPortIdentifier.getPortIdentifiers();

        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                if (portId.getName().equals(portName)) {

                    try { // open serial port
                        // The owner name is empty, and the call waits up to 2000 ms for another
                        // owner to release the port.
                        serialPort = (SerialPort) portId.open("", 2000);
                    } catch (PortInUseException ex) {
                        Log.warning(ex.toString());
                        throw new JposException(JposConst.JPOS_E_CLAIMED, "Port in use: " + portName, ex);
                    }
                    try { // get serial port input stream
                        inputStream = serialPort.getInputStream();
                    } catch (IOException ex) {
                        Log.warning(ex.toString());
                    }

                    try { // register for serial port events
                        serialPort.addEventListener(this);
                    } catch (TooManyListenersException ex) {
                        Log.warning(ex.toString());
                    }

                    try { // get serial port outputstream
                        outputStream = serialPort.getOutputStream();
                    } catch (IOException ex) {
                        Log.warning(ex.toString());
                    }

                    try { // sets serial port parameters
                        serialPort.setSerialPortParams(baud, dBits, sBits, parity);
                    } catch (UnsupportedCommOperationException ex) {
                        Log.warning("UnsupportedCommOperationException " + ex.toString());
                    }
                }
            }
        }

        if (serialPort == null) {
            throw new JposException(JposConst.JPOS_E_NOHARDWARE, "Port not found: " + portName);
        }
        serialPort.notifyOnDataAvailable(true);
        // This one buffer is reused by every sendRecv, so each exchange overwrites the bytes
        // returned by the previous one.
        readBuffer = new byte[MAXREAD];
    }

    /**
     * Function to send data to serial port.
     * @param buf byte array containing data to be sent.
     */
    public void send(byte[] buf) {
        // Write errors are logged; the caller gets no sign that the data was not sent.
        try {
            outputStream.write(buf);
        } catch (IOException ex) {
            Log.warning("IOException send outputStream.write (bytes) " + ex.toString());
        }
    }

    /**
     * Function to send data to serial port.
     * @param buf Integer array to be sent.
     */
    public void send(int[] buf) {
        // Only the low 8 bits of each int are kept. For example, 0x1B2 is sent as 0xB2, and 255 is
        // sent as 0xFF.
        byte[] bBuf = new byte[buf.length];
        for (int i = 0; i < buf.length; i++) {
            bBuf[i] = (byte) buf[i];
        }
        send(bBuf);
    }

    /**
     * Function to send data to serial port.
     * @param b Byte
     */
    public void send(byte b) {
        try {
            outputStream.write(b);
        } catch (IOException ex) {
            Log.warning("IOException send outputStream.write (byte) " + ex.toString());
        }
    }

    /**
     * Function to send data out serial port and receive response within a
     * specific time period.
     * @param buf Byte array containing data to be sent.
     * @param len Maximum receive length.
     * @param timeout Receive timeout in milliseconds.
     * @return Byte array containing received data.
     */
    public byte[] sendRecv(byte[] buf, int len, int timeout) {

        // A nonzero recvLen means an exchange is still waiting for its reply, so a second call
        // returns null without sending.
        if (recvLen > 0) {
            return null;
        }

        // serialEvent interrupts the thread that started this port's exchange.
        readThread = Thread.currentThread();
        recvLen = len;
        // This resets the fill position, so the reply is stored from index 0 of readBuffer.
        this.len = 0;
        synchronized (this) {
            try {
                outputStream.write(buf); // send data
            } catch (IOException ex) {
                Log.warning("IOException sendRecv outputStream.write (bytes) " + ex.toString());
            }
            try { // wait for response
                // The thread sleeps for the whole timeout unless serialEvent interrupts it once
                // at least len bytes have arrived.
                Thread.sleep(timeout);
            } catch (InterruptedException ex) {
                recvLen = 0;
                // The full MAXREAD-byte buffer is returned, not a trimmed copy. Only the first len
                // bytes belong to this reply.
                return readBuffer;
            }
        }

        // A timeout returns null and discards any partial reply already in readBuffer. A reply
        // completed while the timeout ran out has already interrupted this thread: that interrupt
        // is cleared and the reply returned.
        synchronized (readBuffer) {
            if (recvLen == 0) {
                Thread.interrupted();
                return readBuffer;
            }
            recvLen = 0;
        }
        return null;
    }

    /**
     * Event indicating receive data.
     * @param ev Serial port event.
     */
    @Override
    public void serialEvent(SerialPortEvent ev) {

        switch (ev.getEventType()) {
            // Line-status and error events are ignored; only DATA_AVAILABLE is handled.
            case SerialPortEvent.BI:
            case SerialPortEvent.OE:
            case SerialPortEvent.FE:
            case SerialPortEvent.PE:
            case SerialPortEvent.CD:
            case SerialPortEvent.CTS:
            case SerialPortEvent.DSR:
            case SerialPortEvent.RI:
            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                break;
            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    while (inputStream.available() > 0) {
                        // Each read appends after the bytes already received and never asks for
                        // more than the space left in readBuffer. Once it is full, stray bytes
                        // that no exchange took are overwritten from its start.
                        if (len == MAXREAD) {
                            len = 0;
                        }
                        len += inputStream.read(readBuffer, len, MAXREAD - len);
                        synchronized (readBuffer) {
                            if (recvLen > 0 && len >= recvLen) {
                                // recvLen is cleared before the interrupt, so the woken sendRecv
                                // returns the buffer and a new exchange may start.
                                recvLen = 0;
                                readThread.interrupt();
                            }
                        }
                    }
                } catch (IOException ex) {
                    Log.warning("IO error in serialEvent " + ex.toString());
                } catch (Exception ex) {
                    Log.warning("Unknown error in serialEvent " + ex.toString());
                }
        }
    }

    /**
     * Function to close serial port.
     */
    public void close() {

        try {
            // Data events are switched off before the streams close, so serialEvent does not read
            // from a closed stream.
            serialPort.notifyOnDataAvailable(false);
            inputStream.close();
            outputStream.close();
        } catch (IOException ex) {
            Log.warning("Error closing port " + ex.toString());
        }
        serialPort.close();
        readThread = null;
    }
}
