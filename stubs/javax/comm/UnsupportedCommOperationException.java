// Stand-in for javax.comm (Java Communications API), which no registry serves: checked
// exception of the port API, thrown by this replacement and caught by the project.
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnsupportedCommOperationException() {
        super();
    }

    public UnsupportedCommOperationException(String message) {
        super(message);
    }
}
