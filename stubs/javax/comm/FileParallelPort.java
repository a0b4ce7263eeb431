// Stand-in for javax.comm (Java Communications API), which no registry serves: the ParallelPort
// returned by CommPortIdentifier.open. Output is appended to the file the port name names (created
// if missing) or written into the FIFO or device it names. The file is opened by the first
// getOutputStream(); on a FIFO that call blocks until a reader has the FIFO open, so the reader
// opens first. The input stream is always empty. Writes go straight to the file, so the output
// buffer is always empty: getOutputBufferFree() = getOutputBufferSize(). Status lines come from
// ParallelPort.setVirtualStatus. Events, delivered on the thread that causes them: PAR_EV_BUFFER
// after each write when notifyOnBuffer is on, PAR_EV_ERROR when the virtual error turns on and
// notifyOnError is on.
package javax.comm;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;

final class FileParallelPort extends ParallelPort {
    private static final int BUFFER_SIZE = 4096;
    private static final List<FileParallelPort> OPEN = new ArrayList<>();
    private static volatile boolean printerError, printerBusy, paperOut;

    private final Path path;
    private final InputStream in = InputStream.nullInputStream();
    private FileOutputStream file;
    private OutputStream out;
    private volatile ParallelPortEventListener listener;
    private volatile boolean onBuffer, onError, closed;
    private int mode = LPT_MODE_ANY;

    FileParallelPort(String name, Path path) {
        super(name);
        this.path = path;
        synchronized (OPEN) {
            OPEN.add(this);
        }
    }

    static void setStatus(boolean error, boolean busy, boolean noPaper) {
        boolean rose;
        List<FileParallelPort> ports;
        synchronized (OPEN) {
            rose = error && !printerError;
            printerError = error;
            printerBusy = busy;
            paperOut = noPaper;
            ports = new ArrayList<>(OPEN);
        }
        if (rose) {
            for (FileParallelPort p : ports) {
                if (p.onError) {
                    p.fire(ParallelPortEvent.PAR_EV_ERROR, false, true);
                }
            }
        }
    }

    private synchronized void fire(int type, boolean oldValue, boolean newValue) {
        ParallelPortEventListener l = listener;
        if (l != null && !closed) {
            l.parallelEvent(new ParallelPortEvent(this, type, oldValue, newValue));
        }
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        if (closed) {
            throw new IOException(name + " is closed");
        }
        if (out == null) {
            file = new FileOutputStream(path.toFile(), true);
            out = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    file.write(b);
                    written();
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    file.write(b, off, len);
                    written();
                }

                @Override
                public void close() throws IOException {
                    file.close();
                }
            };
        }
        return out;
    }

    private void written() {
        if (onBuffer) {
            fire(ParallelPortEvent.PAR_EV_BUFFER, false, true);
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (closed) {
            throw new IOException(name + " is closed");
        }
        return in;
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            listener = null;
            try {
                if (file != null) {
                    file.close();
                }
                in.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
        synchronized (OPEN) {
            OPEN.remove(this);
        }
        CommPortIdentifier.released(path.toString(), this);
    }

    @Override
    public void enableReceiveThreshold(int thresh) throws UnsupportedCommOperationException {
        if (thresh < 0) {
            throw new UnsupportedCommOperationException("receive threshold " + thresh);
        }
    }

    @Override
    public void enableReceiveTimeout(int rcvTimeout) throws UnsupportedCommOperationException {
        if (rcvTimeout < 0) {
            throw new UnsupportedCommOperationException("receive timeout " + rcvTimeout);
        }
    }

    @Override
    public synchronized int setMode(int newMode) throws UnsupportedCommOperationException {
        if (newMode < LPT_MODE_ANY || newMode > LPT_MODE_NIBBLE) {
            throw new UnsupportedCommOperationException("mode " + newMode);
        }
        mode = newMode;
        return mode;
    }

    @Override
    public synchronized void addEventListener(ParallelPortEventListener lsnr) throws TooManyListenersException {
        if (listener != null) {
            throw new TooManyListenersException();
        }
        listener = lsnr;
    }

    @Override
    public void removeEventListener() {
        listener = null;
    }

    @Override
    public void notifyOnBuffer(boolean notify) {
        onBuffer = notify;
    }

    @Override
    public void notifyOnError(boolean notify) {
        onError = notify;
    }

    @Override
    public boolean isPrinterError() {
        return printerError;
    }

    @Override
    public boolean isPrinterBusy() {
        return printerBusy;
    }

    @Override
    public boolean isPaperOut() {
        return paperOut;
    }

    @Override
    public int getOutputBufferSize() {
        return BUFFER_SIZE;
    }

    @Override
    public int getOutputBufferFree() {
        return BUFFER_SIZE;
    }
}
