// Stand-in for javax.comm (Java Communications API), which no registry serves: the serial port
// type with the members this project calls and the javax.comm constant values. open() returns the
// package-private JSerialCommSerialPort, which hands on to com.fazecast:jSerialComm.
//
// Test hook: a pseudo-terminal has no modem lines, so CTS and DSR are virtual lines held here per
// port name, true unless a test sets them (setVirtualLines). See JSerialCommSerialPort for events.
package javax.comm;

import java.util.TooManyListenersException;

public abstract class SerialPort extends CommPort {
    public static final int DATABITS_5 = 5;
    public static final int DATABITS_6 = 6;
    public static final int DATABITS_7 = 7;
    public static final int DATABITS_8 = 8;

    public static final int STOPBITS_1 = 1;
    public static final int STOPBITS_2 = 2;
    public static final int STOPBITS_1_5 = 3;

    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;
    public static final int PARITY_MARK = 3;
    public static final int PARITY_SPACE = 4;

    public static final int FLOWCONTROL_NONE = 0;
    public static final int FLOWCONTROL_RTSCTS_IN = 1;
    public static final int FLOWCONTROL_RTSCTS_OUT = 2;
    public static final int FLOWCONTROL_XONXOFF_IN = 4;
    public static final int FLOWCONTROL_XONXOFF_OUT = 8;

    protected SerialPort(String name) {
        super(name);
    }

    /**
     * Test hook: sets the virtual CTS and DSR lines of the port named {@code portName} (the same
     * string that was given to CommPortIdentifier.getPortIdentifier, i.e. the entry's portName).
     * May be called before or while the port is open; the setting outlives close(). For an open
     * port, each line that changes raises a CTS or DSR SerialPortEvent (old and new value) to its
     * listener if notifyOnCTS / notifyOnDSR is on; the event is delivered on the port's event
     * thread, not on the caller's, and isCTS()/isDSR() report the new value at once.
     */
    public static void setVirtualLines(String portName, boolean cts, boolean dsr) {
        JSerialCommSerialPort.setLines(portName, cts, dsr);
    }

    /** Test hook: every port's virtual CTS and DSR back to true (no events are raised). */
    public static void resetVirtualLines() {
        JSerialCommSerialPort.clearLines();
    }

    public abstract void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException;

    public abstract void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException;

    public abstract void addEventListener(SerialPortEventListener lsnr) throws TooManyListenersException;

    public abstract void removeEventListener();

    public abstract void notifyOnDataAvailable(boolean enable);

    public abstract void notifyOnOverrunError(boolean enable);

    public abstract void notifyOnParityError(boolean enable);

    public abstract void notifyOnFramingError(boolean enable);

    public abstract void notifyOnCTS(boolean enable);

    public abstract void notifyOnDSR(boolean enable);

    public abstract void setDTR(boolean dtr);

    public abstract void setRTS(boolean rts);

    public abstract boolean isCTS();

    public abstract boolean isDSR();
}
