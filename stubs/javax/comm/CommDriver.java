// Stand-in for javax.comm (Java Communications API), which no registry serves: the driver
// interface the services load by name ("com.sun.comm.Win32Driver" / "gnu.io.RXTXCommDriver").
// This replacement needs no driver; ports are found by CommPortIdentifier on their own.
package javax.comm;

public interface CommDriver {
    /** Called by the services after creating a driver instance; nothing to do here. */
    void initialize();
}
