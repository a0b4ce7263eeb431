// Stand-in for javax.comm (Java Communications API), which no registry serves: the common base
// of SerialPort and ParallelPort, with only the members this project calls.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {
    /** The port name as given to CommPortIdentifier.getPortIdentifier. */
    protected final String name;

    protected CommPort(String name) {
        this.name = name;
    }

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    /** Releases the port; it can then be opened again. Closing twice is harmless. */
    public abstract void close();

    public abstract void enableReceiveThreshold(int thresh) throws UnsupportedCommOperationException;

    public abstract void enableReceiveTimeout(int rcvTimeout) throws UnsupportedCommOperationException;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
