/*
 * Stand-in for javax.comm, which no package registry serves: only the members that
 * com.norneria.jpos.SerialIO calls. Receives the events of one serial port.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
    void serialEvent(SerialPortEvent ev);
}
