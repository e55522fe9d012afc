/*
 * Stand-in for javax.comm, which no package registry serves: only the members that
 * com.norneria.jpos.SerialIO calls. Thrown when the port refuses its parameters.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
    public UnsupportedCommOperationException(String message) {
        super(message);
    }
}
