// Stand-in for javax.comm (Java Communications API), which no registry serves: checked
// exception of the port API, thrown by this replacement and caught by the project.
package javax.comm;

public class NoSuchPortException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoSuchPortException() {
        super();
    }

    public NoSuchPortException(String message) {
        super(message);
    }
}
