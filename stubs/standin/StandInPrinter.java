// Stand-in printer for tests and trials, not the device. It speaks just enough of the receipt
// printer protocol for the services to run and be checked: status poll,
// automatic status back, GS I texts, drawer kick; it records every byte received.
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A stand-in receipt printer. Transport independent: {@link #open(Consumer)} makes a connection
 * whose replies go to a sink (one call = one write); {@link #serveTcp(int)} and
 * {@link #serveStreams(InputStream, OutputStream)} / {@link #serveFile(String)} put it on TCP or
 * on a pty. All state and recording is guarded by this object's monitor.
 */
public class StandInPrinter implements AutoCloseable {

    // device state
    private boolean coverOpen;
    private boolean paperNearEnd;
    private boolean paperEmpty;
    private boolean drawerOpen;
    private boolean offline;
    private boolean silent;
    private boolean cutterError;
    private String vendor = "CBM";
    private String firmware = "1.00";
    private String model = "STANDIN";

    // recording
    private final Bytes received = new Bytes();
    private final Bytes printed = new Bytes();
    private FileOutputStream rawLog;
    private long tokenTimeoutMs = 500;

    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    public StandInPrinter() {
    }

    /** @param rawLog file that gets every byte received, appended in order (null: none) */
    public StandInPrinter(Path rawLog) throws IOException {
        setRawLog(rawLog);
    }

    /** Sets (or with null stops) the raw log file; bytes are appended. */
    public synchronized void setRawLog(Path path) throws IOException {
        if (rawLog != null) {
            rawLog.close();
            rawLog = null;
        }
        if (path != null) {
            rawLog = new FileOutputStream(path.toFile(), true);
        }
    }

    /**
     * A partly received command older than this many ms is closed as it is when the next bytes
     * come (so a bare command head sent by directIO does not swallow a later status poll). 0 = never.
     */
    public synchronized void setTokenTimeoutMs(long ms) {
        tokenTimeoutMs = ms;
    }

    // ------------------------------------------------------------------ connections

    /** Opens a connection whose replies go to {@code replySink}; each call is one write. */
    public Connection open(Consumer<byte[]> replySink) {
        return open(replySink, null);
    }

    private Connection open(Consumer<byte[]> replySink, Closeable transport) {
        Connection c = new Connection(replySink, transport);
        connections.add(c);
        return c;
    }

    /** Number of open connections. */
    public int connectionCount() {
        return connections.size();
    }

    /** One link to the printer (a socket, a pty, a USB pipe pair...). */
    public final class Connection implements Closeable {
        private final Consumer<byte[]> sink;
        private final Closeable transport;
        private boolean open = true;
        private boolean autoStatus;
        private byte[] cur = new byte[64];
        private int curLen;
        private int need;
        private long lastByteNanos;

        private Connection(Consumer<byte[]> sink, Closeable transport) {
            this.sink = sink;
            this.transport = transport;
        }

        public void receive(byte[] b) {
            receive(b, 0, b.length);
        }

        /** Hands in bytes received from the client; they may be split anywhere. */
        public void receive(byte[] b, int off, int len) {
            synchronized (StandInPrinter.this) {
                if (!open || len <= 0) {
                    return;
                }
                record(b, off, len);
                long now = System.nanoTime();
                if (curLen > 0 && tokenTimeoutMs > 0 && now - lastByteNanos > tokenTimeoutMs * 1_000_000L) {
                    endToken(false);
                }
                lastByteNanos = now;
                int i = off, end = off + len;
                while (i < end) {
                    if (curLen == 0) {
                        need = 1;
                    }
                    int take = Math.min(need, end - i);
                    if (curLen + take > cur.length) {
                        cur = Arrays.copyOf(cur, Math.max(curLen + take, cur.length * 2));
                    }
                    System.arraycopy(b, i, cur, curLen, take);
                    curLen += take;
                    i += take;
                    need -= take;
                    if (need == 0) {
                        need = EscPosTokens.remaining(cur, curLen);
                        if (need == 0) {
                            endToken(true);
                        }
                    }
                }
                StandInPrinter.this.notifyAll();
            }
        }

        /** True after the client sent GS a n with n != 0. */
        public boolean isAutoStatus() {
            synchronized (StandInPrinter.this) {
                return autoStatus;
            }
        }

        public boolean isOpen() {
            synchronized (StandInPrinter.this) {
                return open;
            }
        }

        /** Closes the connection and its transport (socket, stream). */
        @Override
        public void close() {
            synchronized (StandInPrinter.this) {
                open = false;
                connections.remove(this);
            }
            if (transport != null) {
                try {
                    transport.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
        }

        // called with the monitor held
        private void endToken(boolean complete) {
            byte[] t = Arrays.copyOf(cur, curLen);
            curLen = 0;
            if (cur.length > 65536) {
                cur = new byte[64];
            }
            if (complete && EscPosTokens.isStatusTraffic(t, t.length)) {
                answer(t);
                return;
            }
            printed.add(t, 0, t.length);
            if (complete && t.length == 5 && t[0] == 0x10 && t[1] == 0x14 && t[2] == 0x01) {
                setDrawerOpen(true); // drawer kick
            }
        }

        private void answer(byte[] t) {
            int n = t[2] & 0xFF;
            if (t[0] == 0x10) { // DLE EOT n
                send(new byte[] {n == 1 ? pollReply() : 0x12});
            } else if (t[1] == 0x61) { // GS a n
                autoStatus = n != 0;
                if (autoStatus) {
                    send(statusBlock());
                }
            } else if (t[1] == 0x49) { // GS I n
                String text = n == 0x41 ? firmware : n == 0x42 ? vendor : n == 0x43 ? model : null;
                if (text != null) {
                    byte[] s = text.getBytes(StandardCharsets.ISO_8859_1);
                    byte[] r = new byte[s.length + 2];
                    r[0] = 0x5F;
                    System.arraycopy(s, 0, r, 1, s.length);
                    send(r);
                }
            } else if (t[1] == 0x72) { // GS r n (optional)
                if (n == 1 || n == 0x31) {
                    send(new byte[] {(byte) (paperEmpty ? 0x0C : paperNearEnd ? 0x03 : 0x00)});
                } else if (n == 2 || n == 0x32) {
                    send(new byte[] {(byte) (drawerOpen ? 0x01 : 0x00)});
                }
            }
        }

        // called with the monitor held
        private void send(byte[] reply) {
            if (!open || silent) {
                return;
            }
            try {
                sink.accept(reply);
            } catch (RuntimeException e) {
                open = false;
                connections.remove(this);
                if (transport != null) {
                    try {
                        transport.close();
                    } catch (IOException ignored) {
                        // gone
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ transports

    /** Listens on 127.0.0.1:port (0 = a free port), a thread per accepted connection. */
    public synchronized StandInPrinter serveTcp(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already serving TCP on " + server.getLocalPort());
        }
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server = ss;
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    s.setTcpNoDelay(true);
                    OutputStream out = s.getOutputStream();
                    Connection c = open(reply -> {
                        try {
                            out.write(reply); // one write per reply
                            out.flush();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }, s);
                    readLoop(s.getInputStream(), c, "standin-tcp-" + s.getPort());
                } catch (IOException e) {
                    // closed or a failed accept; the loop condition decides
                }
            }
        }, "standin-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** The TCP port served, or -1. */
    public synchronized int getPort() {
        return server == null ? -1 : server.getLocalPort();
    }

    /** Serves one connection over a pair of streams (e.g. a pty); a daemon thread reads. */
    public Connection serveStreams(InputStream in, OutputStream out) {
        Connection c = open(reply -> {
            try {
                out.write(reply);
                out.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }, () -> {
            try {
                in.close();
            } finally {
                out.close();
            }
        });
        readLoop(in, c, "standin-stream");
        return c;
    }

    /** Opens a device path (a raw pty end made by socat) for read and write and serves it. */
    public Connection serveFile(String devicePath) throws IOException {
        FileInputStream in = new FileInputStream(devicePath);
        FileOutputStream out;
        try {
            out = new FileOutputStream(devicePath, true);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        return serveStreams(in, out);
    }

    private static void readLoop(InputStream in, Connection c, String name) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                int n;
                while ((n = in.read(buf)) >= 0) {
                    c.receive(buf, 0, n);
                }
            } catch (IOException e) {
                // peer gone
            } finally {
                c.close();
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /** Stops TCP serving and closes every connection. */
    @Override
    public void close() {
        ServerSocket ss;
        synchronized (this) {
            ss = server;
            server = null;
        }
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        for (Connection c : connections) {
            c.close();
        }
        synchronized (this) {
            try {
                setRawLog(null);
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    // ------------------------------------------------------------------ status

    /** The 1-byte reply to 10 04 01: 0x12 | 0x04 drawer open | 0x08 offline. */
    public synchronized byte pollReply() {
        return (byte) (0x12 | (drawerOpen ? 0x04 : 0) | (offline ? 0x08 : 0));
    }

    /** The 4-byte automatic status block; no byte is ever 0x5F. */
    public synchronized byte[] statusBlock() {
        byte b0 = (byte) (0x10 | (drawerOpen ? 0x04 : 0) | (offline ? 0x08 : 0) | (coverOpen ? 0x20 : 0));
        byte b1 = (byte) (cutterError ? 0x08 : 0x00);
        byte b2 = (byte) (paperEmpty ? 0x0F : paperNearEnd ? 0x03 : 0x00);
        return new byte[] {b0, b1, b2, 0x0F};
    }

    /** Sends a status block now to every connection with automatic status on (unless silent). */
    public synchronized void pushStatus() {
        for (Connection c : connections) {
            if (c.autoStatus) {
                c.send(statusBlock());
            }
        }
    }

    // ------------------------------------------------------------------ state setters

    public synchronized void setCoverOpen(boolean v) {
        if (coverOpen != v) { coverOpen = v; pushStatus(); }
    }

    public synchronized void setPaperNearEnd(boolean v) {
        if (paperNearEnd != v) { paperNearEnd = v; pushStatus(); }
    }

    public synchronized void setPaperEmpty(boolean v) {
        if (paperEmpty != v) { paperEmpty = v; pushStatus(); }
    }

    public synchronized void setDrawerOpen(boolean v) {
        if (drawerOpen != v) { drawerOpen = v; pushStatus(); }
    }

    public synchronized void setOffline(boolean v) {
        if (offline != v) { offline = v; pushStatus(); }
    }

    /** Silent: no replies at all. Leaving silence pushes a status block. */
    public synchronized void setSilent(boolean v) {
        if (silent != v) { silent = v; pushStatus(); }
    }

    public synchronized void setCutterError(boolean v) {
        if (cutterError != v) { cutterError = v; pushStatus(); }
    }

    /** Text of the GS I B reply (5F text 00); must contain "CBM" for the vendor check. */
    public synchronized void setVendor(String s) { vendor = s; }

    /** Text of the GS I A reply. */
    public synchronized void setFirmware(String s) { firmware = s; }

    /** Text of the GS I C reply. */
    public synchronized void setModel(String s) { model = s; }

    public synchronized boolean isCoverOpen() { return coverOpen; }
    public synchronized boolean isPaperNearEnd() { return paperNearEnd; }
    public synchronized boolean isPaperEmpty() { return paperEmpty; }
    public synchronized boolean isDrawerOpen() { return drawerOpen; }
    public synchronized boolean isOffline() { return offline; }
    public synchronized boolean isSilent() { return silent; }
    public synchronized boolean isCutterError() { return cutterError; }

    // ------------------------------------------------------------------ recording

    // called with the monitor held
    private void record(byte[] b, int off, int len) {
        received.add(b, off, len);
        if (rawLog != null) {
            try {
                rawLog.write(b, off, len);
            } catch (IOException e) {
                System.err.println("standin: raw log write failed: " + e);
            }
        }
    }

    /** Every byte received, all connections, in order. */
    public synchronized byte[] received() {
        return received.toArray();
    }

    /** The token stream without status traffic (10 04 xx, 1D 61 xx, 1D 49 xx, 1D 72 xx). */
    public synchronized byte[] printed() {
        return printed.toArray();
    }

    /** Forgets received() and printed() (the raw log file stays). */
    public synchronized void clear() {
        received.clear();
        printed.clear();
    }

    /** Waits until printed() contains {@code pattern}; false on timeout. */
    public synchronized boolean waitForPrinted(byte[] pattern, long timeoutMs) throws InterruptedException {
        return waitFor(printed, pattern, timeoutMs);
    }

    /** Waits until received() contains {@code pattern}; false on timeout. */
    public synchronized boolean waitForReceived(byte[] pattern, long timeoutMs) throws InterruptedException {
        return waitFor(received, pattern, timeoutMs);
    }

    private boolean waitFor(Bytes in, byte[] pattern, long timeoutMs) throws InterruptedException {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        while (!in.contains(pattern)) {
            long left = (deadline - System.nanoTime()) / 1_000_000L;
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** A growable byte buffer. */
    private static final class Bytes {
        private byte[] a = new byte[256];
        private int n;

        void add(byte[] b, int off, int len) {
            if (n + len > a.length) {
                a = Arrays.copyOf(a, Math.max(n + len, a.length * 2));
            }
            System.arraycopy(b, off, a, n, len);
            n += len;
        }

        boolean contains(byte[] p) {
            outer:
            for (int i = 0; i + p.length <= n; i++) {
                for (int j = 0; j < p.length; j++) {
                    if (a[i + j] != p[j]) {
                        continue outer;
                    }
                }
                return true;
            }
            return false;
        }

        byte[] toArray() {
            return Arrays.copyOf(a, n);
        }

        void clear() {
            a = new byte[256];
            n = 0;
        }
    }

    // ------------------------------------------------------------------ hex helpers

    /** "1B 40 0A" (spaces optional) to bytes. */
    public static byte[] hex(String s) {
        String h = s.replaceAll("[\\s,]", "");
        if (h.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex: " + s);
        }
        byte[] r = new byte[h.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    /** Bytes to "1B 40 0A". */
    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ command line

    /**
     * {@code java -cp target/classes standin.StandInPrinter [--port N] [--log FILE] [--device PTY]}.
     * TCP is served unless only --device is given (no --port: a free port). Then reads state commands
     * from stdin, one a line; at end of input it keeps serving until killed.
     */
    public static void main(String[] args) throws Exception {
        Integer port = null;
        String log = null;
        String device = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (a.equals("--log") && i + 1 < args.length) {
                log = args[++i];
            } else if (a.equals("--device") && i + 1 < args.length) {
                device = args[++i];
            } else {
                System.err.println("usage: standin.StandInPrinter [--port N] [--log FILE] [--device PATH]");
                System.exit(2);
            }
        }
        StandInPrinter p = new StandInPrinter(log == null ? null : Path.of(log));
        if (device != null) {
            p.serveFile(device);
            System.out.println("standin: serving " + device);
        }
        if (port != null || device == null) {
            p.serveTcp(port == null ? 0 : port);
            System.out.println("standin: listening on 127.0.0.1:" + p.getPort());
        }
        System.out.flush();
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("quit") || line.equals("exit")) {
                p.close();
                System.exit(0);
            }
            System.out.println(command(p, line));
            System.out.flush();
        }
        Thread.currentThread().join(); // stdin closed: keep serving
    }

    private static String command(StandInPrinter p, String line) {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1].trim() : "";
        boolean text = w[0].equals("vendor") || w[0].equals("firmware") || w[0].equals("model");
        String key = text || arg.isEmpty() ? w[0] : w[0] + " " + arg;
        switch (key) {
            case "cover open": p.setCoverOpen(true); break;
            case "cover closed": p.setCoverOpen(false); break;
            case "paper ok": p.setPaperEmpty(false); p.setPaperNearEnd(false); break;
            case "paper near": p.setPaperEmpty(false); p.setPaperNearEnd(true); break;
            case "paper empty": p.setPaperEmpty(true); break;
            case "drawer open": p.setDrawerOpen(true); break;
            case "drawer closed": p.setDrawerOpen(false); break;
            case "offline": p.setOffline(true); break;
            case "online": p.setOffline(false); break;
            case "silent on": p.setSilent(true); break;
            case "silent off": p.setSilent(false); break;
            case "cutter error": p.setCutterError(true); break;
            case "cutter ok": p.setCutterError(false); break;
            case "vendor": p.setVendor(arg); break;
            case "firmware": p.setFirmware(arg); break;
            case "model": p.setModel(arg); break;
            case "push": p.pushStatus(); break;
            case "clear": p.clear(); break;
            case "printed": return toHex(p.printed());
            case "status": break;
            default:
                return "? commands: cover open|closed, paper ok|near|empty, drawer open|closed, offline, online,"
                        + " silent on|off, cutter error|ok, vendor|firmware|model TEXT, push, status, printed,"
                        + " clear, quit";
        }
        return "ok status " + toHex(p.statusBlock()) + " poll " + toHex(new byte[] {p.pollReply()})
                + (p.isSilent() ? " silent" : "") + " connections " + p.connectionCount();
    }
}
