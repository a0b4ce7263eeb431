// Stand-in for javax.comm (Java Communications API), which no registry serves: the SerialPort
// returned by CommPortIdentifier.open, handing on to com.fazecast.jSerialComm.SerialPort.
//
// - Parameters: data bits and parity 1:1; stop bits remapped (javax.comm 1/2/3 = 1, 2, 1.5 to
//   jSerialComm ONE_STOP_BIT / TWO_STOP_BITS / ONE_POINT_FIVE_STOP_BITS). Flow control bits mapped
//   to jSerialComm's. enableReceiveTimeout(ms) = setComPortTimeouts(TIMEOUT_READ_SEMI_BLOCKING, ms, 0);
//   a read that times out returns -1. enableReceiveThreshold is accepted and has no effect.
// - CTS and DSR are virtual lines (SerialPort.setVirtualLines), default true; setDTR/setRTS are
//   passed on (no effect on a pty).
// - Events: DATA_AVAILABLE and the overrun/parity/framing errors come from a jSerialComm data
//   listener registered from open() to close(); CTS/DSR changes of the virtual lines are queued on
//   a per-port daemon thread. Every serialEvent call, from either thread, runs under one lock, so
//   the listener sees one event at a time, as from a driver's single event thread. An event is
//   delivered only if a listener is registered and its notifyOn... switch is on when it runs.
//   jSerialComm repeats DATA_AVAILABLE while bytes stay unread.
// - close() releases the jSerialComm port (a port left open may not reopen) and the name.
package javax.comm;

import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TooManyListenersException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.ReentrantLock;

final class JSerialCommSerialPort extends SerialPort {
    private static final int J_ERRORS = com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_SOFTWARE_OVERRUN_ERROR
            | com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_FIRMWARE_OVERRUN_ERROR
            | com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_PARITY_ERROR
            | com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_FRAMING_ERROR;

    /** Virtual lines by port name: {cts, dsr}; absent = both true. Also guards OPEN_BY_NAME. */
    private static final Map<String, boolean[]> LINES = new HashMap<>();
    private static final Map<String, JSerialCommSerialPort> OPEN_BY_NAME = new HashMap<>();

    private final String key;
    private final com.fazecast.jSerialComm.SerialPort dev;
    private final ReentrantLock dispatchLock = new ReentrantLock();
    private final ExecutorService lineEvents;
    private volatile SerialPortEventListener listener;
    private volatile boolean closed;
    private volatile boolean onData, onOverrun, onParity, onFraming, onCTS, onDSR;

    private JSerialCommSerialPort(String name, String key, com.fazecast.jSerialComm.SerialPort dev) {
        super(name);
        this.key = key;
        this.dev = dev;
        this.lineEvents = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "javax.comm events " + name);
            t.setDaemon(true);
            return t;
        });
    }

    /** Opens the device at {@code key} (real path) for the port called {@code name}. */
    static JSerialCommSerialPort open(String name, String key) throws PortInUseException {
        com.fazecast.jSerialComm.SerialPort dev;
        try {
            dev = com.fazecast.jSerialComm.SerialPort.getCommPort(key);
        } catch (SerialPortInvalidPortException e) {
            throw new PortInUseException(name + ": " + e.getMessage());
        }
        if (!dev.openPort(0)) {
            throw new PortInUseException(name + ": cannot open (error " + dev.getLastErrorCode() + ")");
        }
        JSerialCommSerialPort port = new JSerialCommSerialPort(name, key, dev);
        if (!dev.addDataListener(port.new DeviceListener())) {
            dev.closePort();
            port.lineEvents.shutdown();
            throw new PortInUseException(name + ": cannot listen for events");
        }
        synchronized (LINES) {
            OPEN_BY_NAME.put(name, port);
        }
        return port;
    }

    // ---- virtual lines ----

    static void setLines(String portName, boolean cts, boolean dsr) {
        synchronized (LINES) {
            boolean[] old = lines(portName);
            LINES.put(portName, new boolean[] {cts, dsr});
            JSerialCommSerialPort port = OPEN_BY_NAME.get(portName);
            if (port != null) {
                if (old[0] != cts) {
                    port.post(new SerialPortEvent(port, SerialPortEvent.CTS, old[0], cts));
                }
                if (old[1] != dsr) {
                    port.post(new SerialPortEvent(port, SerialPortEvent.DSR, old[1], dsr));
                }
            }
        }
    }

    static void clearLines() {
        synchronized (LINES) {
            LINES.clear();
        }
    }

    private static boolean[] lines(String portName) {
        boolean[] l = LINES.get(portName);
        return l != null ? l : new boolean[] {true, true};
    }

    @Override
    public boolean isCTS() {
        synchronized (LINES) {
            return lines(name)[0];
        }
    }

    @Override
    public boolean isDSR() {
        synchronized (LINES) {
            return lines(name)[1];
        }
    }

    // ---- events ----

    private void post(SerialPortEvent ev) {
        try {
            lineEvents.execute(() -> dispatch(ev, false));
        } catch (RejectedExecutionException e) {
            // closed meanwhile
        }
    }

    private boolean enabled(int type) {
        switch (type) {
            case SerialPortEvent.DATA_AVAILABLE: return onData;
            case SerialPortEvent.OE: return onOverrun;
            case SerialPortEvent.PE: return onParity;
            case SerialPortEvent.FE: return onFraming;
            case SerialPortEvent.CTS: return onCTS;
            case SerialPortEvent.DSR: return onDSR;
            default: return false;
        }
    }

    /** Delivers one event under the dispatch lock; returns whether a listener got it. */
    private boolean dispatch(SerialPortEvent ev, boolean interruptible) {
        try {
            if (interruptible) {
                dispatchLock.lockInterruptibly();
            } else {
                dispatchLock.lock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        try {
            SerialPortEventListener l = listener;
            if (closed || l == null || !enabled(ev.getEventType())) {
                return false;
            }
            try {
                l.serialEvent(ev);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            return true;
        } finally {
            dispatchLock.unlock();
        }
    }

    /** jSerialComm's listener; runs on jSerialComm's event thread. */
    private final class DeviceListener implements SerialPortDataListener {
        @Override
        public int getListeningEvents() {
            return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE | J_ERRORS;
        }

        @Override
        public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent jev) {
            int t = jev.getEventType();
            JSerialCommSerialPort me = JSerialCommSerialPort.this;
            if ((t & (com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_SOFTWARE_OVERRUN_ERROR
                    | com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_FIRMWARE_OVERRUN_ERROR)) != 0) {
                dispatch(new SerialPortEvent(me, SerialPortEvent.OE, false, true), true);
            }
            if ((t & com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_PARITY_ERROR) != 0) {
                dispatch(new SerialPortEvent(me, SerialPortEvent.PE, false, true), true);
            }
            if ((t & com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_FRAMING_ERROR) != 0) {
                dispatch(new SerialPortEvent(me, SerialPortEvent.FE, false, true), true);
            }
            if ((t & com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE) != 0
                    && !dispatch(new SerialPortEvent(me, SerialPortEvent.DATA_AVAILABLE, false, true), true)) {
                // Nobody took the bytes; jSerialComm fires again at once while they stay unread.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void addEventListener(SerialPortEventListener lsnr) throws TooManyListenersException {
        synchronized (this) {
            if (listener != null) {
                throw new TooManyListenersException();
            }
            listener = lsnr;
        }
    }

    /** Does not wait for an event that is being delivered. */
    @Override
    public void removeEventListener() {
        listener = null;
    }

    @Override
    public void notifyOnDataAvailable(boolean enable) {
        onData = enable;
    }

    @Override
    public void notifyOnOverrunError(boolean enable) {
        onOverrun = enable;
    }

    @Override
    public void notifyOnParityError(boolean enable) {
        onParity = enable;
    }

    @Override
    public void notifyOnFramingError(boolean enable) {
        onFraming = enable;
    }

    @Override
    public void notifyOnCTS(boolean enable) {
        onCTS = enable;
    }

    @Override
    public void notifyOnDSR(boolean enable) {
        onDSR = enable;
    }

    // ---- settings ----

    @Override
    public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
        int jStop;
        switch (stopBits) {
            case STOPBITS_1: jStop = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT; break;
            case STOPBITS_2: jStop = com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS; break;
            case STOPBITS_1_5: jStop = com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS; break;
            default: throw new UnsupportedCommOperationException("stop bits " + stopBits);
        }
        if (baudrate <= 0 || dataBits < DATABITS_5 || dataBits > DATABITS_8
                || parity < PARITY_NONE || parity > PARITY_SPACE) {
            throw new UnsupportedCommOperationException(
                    "parameters " + baudrate + "/" + dataBits + "/" + stopBits + "/" + parity);
        }
        // javax.comm parity values equal jSerialComm's (NO/ODD/EVEN/MARK/SPACE_PARITY = 0..4).
        if (!dev.setComPortParameters(baudrate, dataBits, jStop, parity)) {
            throw new UnsupportedCommOperationException("device refused parameters");
        }
    }

    @Override
    public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException {
        if ((flowcontrol & ~0xF) != 0) {
            throw new UnsupportedCommOperationException("flow control " + flowcontrol);
        }
        int j = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
        if ((flowcontrol & FLOWCONTROL_RTSCTS_IN) != 0) {
            j |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
        }
        if ((flowcontrol & FLOWCONTROL_RTSCTS_OUT) != 0) {
            j |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
        }
        if ((flowcontrol & FLOWCONTROL_XONXOFF_IN) != 0) {
            j |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
        }
        if ((flowcontrol & FLOWCONTROL_XONXOFF_OUT) != 0) {
            j |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
        }
        if (!dev.setFlowControl(j)) {
            throw new UnsupportedCommOperationException("device refused flow control " + flowcontrol);
        }
    }

    @Override
    public void enableReceiveTimeout(int rcvTimeout) throws UnsupportedCommOperationException {
        if (rcvTimeout < 0) {
            throw new UnsupportedCommOperationException("receive timeout " + rcvTimeout);
        }
        // The result is not reliable on a pty, so it is not checked.
        dev.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, rcvTimeout, 0);
    }

    @Override
    public void enableReceiveThreshold(int thresh) throws UnsupportedCommOperationException {
        if (thresh < 0) {
            throw new UnsupportedCommOperationException("receive threshold " + thresh);
        }
    }

    @Override
    public void setDTR(boolean dtr) {
        if (dtr) {
            dev.setDTR();
        } else {
            dev.clearDTR();
        }
    }

    @Override
    public void setRTS(boolean rts) {
        if (rts) {
            dev.setRTS();
        } else {
            dev.clearRTS();
        }
    }

    // ---- streams and close ----

    @Override
    public InputStream getInputStream() throws IOException {
        if (closed) {
            throw new IOException(name + " is closed");
        }
        return dev.getInputStreamWithSuppressedTimeoutExceptions();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (closed) {
            throw new IOException(name + " is closed");
        }
        return dev.getOutputStream();
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        listener = null;
        synchronized (LINES) {
            OPEN_BY_NAME.remove(name, this);
        }
        lineEvents.shutdown();
        dev.removeDataListener();
        dev.closePort();
        CommPortIdentifier.released(key, this);
    }
}
