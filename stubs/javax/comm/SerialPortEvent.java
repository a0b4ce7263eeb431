// Stand-in for javax.comm (Java Communications API), which no registry serves: a serial port
// event. The type constants carry the javax.comm values and are compile-time constants (the
// project uses them as case labels).
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public static final int DATA_AVAILABLE = 1;
    public static final int OUTPUT_BUFFER_EMPTY = 2;
    public static final int CTS = 3;
    public static final int DSR = 4;
    public static final int RI = 5;
    public static final int CD = 6;
    public static final int OE = 7;
    public static final int PE = 8;
    public static final int FE = 9;
    public static final int BI = 10;

    private final int eventType;
    private final boolean oldValue;
    private final boolean newValue;

    public SerialPortEvent(SerialPort source, int eventType, boolean oldValue, boolean newValue) {
        super(source);
        this.eventType = eventType;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getEventType() {
        return eventType;
    }

    /** Line state before the change (CTS/DSR events); false for other events. */
    public boolean getOldValue() {
        return oldValue;
    }

    /** Line state after the change (CTS/DSR events); true for other events. */
    public boolean getNewValue() {
        return newValue;
    }
}
