/*
 * Stand-in for javax.comm, which no package registry serves: only the members that
 * com.norneria.jpos.SerialIO calls. Thrown when a port is already open.
 */
package javax.comm;

public class PortInUseException extends Exception {
    public PortInUseException(String message) {
        super(message);
    }
}
