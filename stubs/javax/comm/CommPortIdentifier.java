// Stand-in for javax.comm (Java Communications API), which no registry serves: finds a port by
// name and opens it. Only getPortIdentifier(String) and open(String, int) are provided.
//
// A port name is a file system path (Linux). The rule that decides the kind of port:
//   1. The path exists (symbolic links are followed). If the real path lies under /dev/pts/ or its
//      file name starts with "tty" (/dev/ttyS0, /dev/ttyUSB0, a socat pty link), the port is a
//      SerialPort, handed on to jSerialComm. Anything else (a regular file, a FIFO, /dev/lp0,
//      /dev/usb/lp0, /dev/null) is a ParallelPort that appends to that file.
//   2. The path does not exist. If it is a dangling symbolic link, or its file name starts with
//      "tty" (a serial device that is not there), NoSuchPortException. Otherwise, if its parent
//      directory exists, it is a ParallelPort whose file is created on first output; if not,
//      NoSuchPortException.
// A port is held from open() until its close(): a second open of the same real path (under any
// name) throws PortInUseException at once; the open timeout is not used.
package javax.comm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class CommPortIdentifier {
    /** Open ports by real path, and the application name that opened each. */
    private static final Map<String, CommPort> OPEN_PORTS = new HashMap<>();
    private static final Map<String, String> OWNERS = new HashMap<>();

    private final String name;
    private final Path path;
    private final boolean serial;

    private CommPortIdentifier(String name, Path path, boolean serial) {
        this.name = name;
        this.path = path;
        this.serial = serial;
    }

    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
        if (portName == null || portName.isEmpty()) {
            throw new NoSuchPortException("no port name");
        }
        Path p;
        try {
            p = Paths.get(portName).toAbsolutePath().normalize();
        } catch (InvalidPathException e) {
            throw new NoSuchPortException(portName + ": " + e.getMessage());
        }
        try {
            if (Files.exists(p)) {
                Path real = p.toRealPath();
                return new CommPortIdentifier(portName, real, isSerialDevice(real));
            }
            Path parent = p.getParent();
            if (Files.isSymbolicLink(p) || looksSerial(p) || parent == null || !Files.isDirectory(parent)) {
                throw new NoSuchPortException(portName + ": no such port");
            }
            return new CommPortIdentifier(portName, parent.toRealPath().resolve(p.getFileName()), false);
        } catch (IOException e) {
            throw new NoSuchPortException(portName + ": " + e);
        }
    }

    private static boolean looksSerial(Path p) {
        return p.getFileName() != null && p.getFileName().toString().startsWith("tty");
    }

    private static boolean isSerialDevice(Path real) {
        return real.startsWith("/dev/pts/") || looksSerial(real);
    }

    /**
     * Opens the port: a SerialPort (jSerialComm) or a ParallelPort (file), see the rule at the top.
     * The timeout is ignored: a port that is open already fails at once.
     */
    public CommPort open(String appName, int timeout) throws PortInUseException {
        String key = path.toString();
        synchronized (OPEN_PORTS) {
            if (OPEN_PORTS.containsKey(key)) {
                throw new PortInUseException(name + " is in use by " + OWNERS.get(key));
            }
            CommPort port = serial ? JSerialCommSerialPort.open(name, key) : new FileParallelPort(name, path);
            OPEN_PORTS.put(key, port);
            OWNERS.put(key, appName);
            return port;
        }
    }

    /** Called by a port's close(). */
    static void released(String key, CommPort port) {
        synchronized (OPEN_PORTS) {
            if (OPEN_PORTS.remove(key, port)) {
                OWNERS.remove(key);
            }
        }
    }
}
