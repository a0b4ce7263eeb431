// Stand-in for javax.comm (Java Communications API), which no registry serves: the parallel port
// type with the members this project calls and the javax.comm constant values. open() returns the
// package-private FileParallelPort, which appends output to the file or FIFO the port name names.
//
// Test hook: the printer status lines (error, busy, paper out) come from one static setting shared
// by all parallel ports, false unless a test sets it (setVirtualStatus).
package javax.comm;

import java.util.TooManyListenersException;

public abstract class ParallelPort extends CommPort {
    public static final int LPT_MODE_ANY = 0;
    public static final int LPT_MODE_SPP = 1;
    public static final int LPT_MODE_PS2 = 2;
    public static final int LPT_MODE_EPP = 3;
    public static final int LPT_MODE_ECP = 4;
    public static final int LPT_MODE_NIBBLE = 5;

    protected ParallelPort(String name) {
        super(name);
    }

    /**
     * Test hook: the status every parallel port reports from isPrinterError(), isPrinterBusy() and
     * isPaperOut(). When printerError turns true, each open port with a listener and notifyOnError
     * on gets a PAR_EV_ERROR event, delivered on the calling thread.
     */
    public static void setVirtualStatus(boolean printerError, boolean printerBusy, boolean paperOut) {
        FileParallelPort.setStatus(printerError, printerBusy, paperOut);
    }

    /** Test hook: status back to no error, not busy, paper present (no events). */
    public static void resetVirtualStatus() {
        FileParallelPort.setStatus(false, false, false);
    }

    public abstract int setMode(int mode) throws UnsupportedCommOperationException;

    public abstract void addEventListener(ParallelPortEventListener lsnr) throws TooManyListenersException;

    public abstract void removeEventListener();

    public abstract void notifyOnBuffer(boolean notify);

    public abstract void notifyOnError(boolean notify);

    public abstract boolean isPrinterError();

    public abstract boolean isPrinterBusy();

    public abstract boolean isPaperOut();

    public abstract int getOutputBufferSize();

    public abstract int getOutputBufferFree();
}
