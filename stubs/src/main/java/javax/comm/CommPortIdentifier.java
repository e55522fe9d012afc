/*
 * Stand-in for javax.comm, which no package registry serves: only the members that
 * com.norneria.jpos.SerialIO calls. The ports are the serial ports jSerialComm finds, named by
 * their device path, plus those of the names listed in the system property javax.comm.ports
 * (separated by the path separator), such as a socat pty link, that exist.
 */
package javax.comm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;

    /** System property with the names of ports that jSerialComm does not list. */
    public static final String PORTS_PROPERTY = "javax.comm.ports";

    /** Device paths of the ports open in this process. */
    private static final Set<String> openPorts = new HashSet<String>();

    private final String name;
    private final String path;

    private CommPortIdentifier(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public static Enumeration getPortIdentifiers() {
        Vector<CommPortIdentifier> ids = new Vector<CommPortIdentifier>();
        for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
            ids.addElement(new CommPortIdentifier(port.getSystemPortPath(), port.getSystemPortPath()));
        }
        for (String name : System.getProperty(PORTS_PROPERTY, "").split(File.pathSeparator)) {
            if (name.length() > 0 && new File(name).exists()) {
                ids.addElement(new CommPortIdentifier(name, devicePath(name)));
            }
        }
        return ids.elements();
    }

    /** A link (such as socat's) is followed to the device, which jSerialComm can open. */
    private static String devicePath(String name) {
        try {
            return Paths.get(name).toRealPath().toString();
        } catch (IOException ex) {
            return new File(name).getAbsolutePath();
        }
    }

    public int getPortType() {
        return PORT_SERIAL;
    }

    public String getName() {
        return name;
    }

    /**
     * Opens the port, waiting up to timeout ms while this process has it open already.
     */
    public SerialPort open(String owner, int timeout) throws PortInUseException {
        long end = System.currentTimeMillis() + timeout;
        synchronized (openPorts) {
            while (openPorts.contains(path)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new PortInUseException(name + " is in use");
                }
                try {
                    openPorts.wait(left);
                } catch (InterruptedException ex) {
                    throw new PortInUseException(name + " is in use");
                }
            }
            com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(path);
            if (!port.openPort()) {
                throw new PortInUseException(name + " could not be opened");
            }
            openPorts.add(path);
            return new SerialPort(path, port);
        }
    }

    static void release(String path) {
        synchronized (openPorts) {
            openPorts.remove(path);
            openPorts.notifyAll();
        }
    }
}
