// Stand-in for javax.comm (Java Communications API), which no registry serves: a parallel port
// event, with the javax.comm type values (PAR_EV_ERROR 1, PAR_EV_BUFFER 2).
package javax.comm;

import java.util.EventObject;

public class ParallelPortEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public static final int PAR_EV_ERROR = 1;
    public static final int PAR_EV_BUFFER = 2;

    private final int eventType;
    private final boolean oldValue;
    private final boolean newValue;

    public ParallelPortEvent(ParallelPort source, int eventType, boolean oldValue, boolean newValue) {
        super(source);
        this.eventType = eventType;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getEventType() {
        return eventType;
    }

    public boolean getOldValue() {
        return oldValue;
    }

    public boolean getNewValue() {
        return newValue;
    }
}
