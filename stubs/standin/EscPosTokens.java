// Stand-in printer for tests and trials, not the device. Nothing here is the real printer firmware.
//
// Length table of the ESC/POS commands the services emit, so
// that graphic and barcode data are never taken for commands.
package standin;

/** Tells how many more bytes an ESC/POS token needs; used by {@link StandInPrinter}. */
final class EscPosTokens {

    private EscPosTokens() {
    }

    /**
     * Returns how many more bytes the token {@code t[0..n-1]} (n >= 1) needs at least: 0 when the
     * token is complete, otherwise a count that may be taken in one go before asking again.
     */
    static int remaining(byte[] t, int n) {
        switch (u(t, 0)) {
            case 0x10: return dle(t, n);
            case 0x1B: return esc(t, n);
            case 0x1C: return fs(t, n);
            case 0x1D: return gs(t, n);
            default: return 0; // 09 0A 0C 0D 18 and printable data: one byte
        }
    }

    /** True for status traffic: 10 04 xx, 1D 61 xx, 1D 49 xx, 1D 72 xx (complete tokens). */
    static boolean isStatusTraffic(byte[] t, int n) {
        if (n != 3) {
            return false;
        }
        int a = u(t, 0), b = u(t, 1);
        return (a == 0x10 && b == 0x04) || (a == 0x1D && (b == 0x61 || b == 0x49 || b == 0x72));
    }

    private static int dle(byte[] t, int n) {
        if (n < 2) return 1;
        switch (u(t, 1)) {
            case 0x04: return 3 - n;
            case 0x14:
                if (n < 3) return 1;
                return (u(t, 2) == 0x08 ? 10 : 5) - n;
            default: return 2 - n;
        }
    }

    private static int esc(byte[] t, int n) {
        if (n < 2) return 1;
        int c = u(t, 1);
        switch (c) {
            case 0x40: case 0x4C: case 0x1E:
                return 2 - n;
            case 0x20: case 0x21: case 0x2D: case 0x33: case 0x3D: case 0x45: case 0x47: case 0x4A:
            case 0x4D: case 0x52: case 0x54: case 0x56: case 0x61: case 0x64: case 0x72: case 0x74:
            case 0x7B:
                return 3 - n;
            case 0x24: case 0x5C: case 0x63:
                return 4 - n;
            case 0x57:
                return 10 - n;
            case 0x2A: { // ESC * m nL nH d1..dk
                if (n < 5) return 5 - n;
                long k = u(t, 3) + 256L * u(t, 4);
                int m = u(t, 2);
                if (m == 32 || m == 33) k *= 3;
                return total(5 + k, n);
            }
            case 0x44: // ESC D list up to NUL
                return (n >= 3 && t[n - 1] == 0) ? 0 : 1;
            default:
                return 2 - n;
        }
    }

    private static int fs(byte[] t, int n) {
        if (n < 2) return 1;
        switch (u(t, 1)) {
            case 0x2E: return 2 - n;
            case 0x2D: case 0x21: case 0x43: return 3 - n;
            case 0x70: return 4 - n;
            case 0x28: // FS ( fn pL pH p
                if (n < 5) return 5 - n;
                return total(5 + u(t, 3) + 256L * u(t, 4), n);
            case 0x71: { // FS q n [xL xH yL yH d...]*n
                if (n < 3) return 3 - n;
                int count = u(t, 2);
                long pos = 3;
                for (int i = 0; i < count; i++) {
                    if (n < pos + 4) return total(pos + 4, n);
                    int p = (int) pos;
                    long size = (u(t, p) + 256L * u(t, p + 1)) * (u(t, p + 2) + 256L * u(t, p + 3)) * 8;
                    pos += 4 + size;
                    if (n < pos) return total(pos, n);
                }
                return total(pos, n);
            }
            default: return 2 - n;
        }
    }

    private static int gs(byte[] t, int n) {
        if (n < 2) return 1;
        switch (u(t, 1)) {
            case 0x0C:
                return 2 - n;
            case 0x21: case 0x2F: case 0x42: case 0x48: case 0x49: case 0x61: case 0x66: case 0x68:
            case 0x72: case 0x77:
                return 3 - n;
            case 0x24: case 0x4C: case 0x50: case 0x5C:
                return 4 - n;
            case 0x56: { // GS V m [n]
                if (n < 3) return 1;
                int m = u(t, 2);
                return ((m == 0x41 || m == 0x42) ? 4 : 3) - n;
            }
            case 0x28: // GS ( fn pL pH p
                if (n < 5) return 5 - n;
                return total(5 + u(t, 3) + 256L * u(t, 4), n);
            case 0x2A: // GS * x y d(x*y*8)
                if (n < 4) return 4 - n;
                return total(4 + u(t, 2) * (long) u(t, 3) * 8, n);
            case 0x76: // GS v 0 m xL xH yL yH d
                if (n < 8) return 8 - n;
                return total(8 + (u(t, 4) + 256L * u(t, 5)) * (u(t, 6) + 256L * u(t, 7)), n);
            case 0x6B: { // GS k m ...
                if (n < 3) return 1;
                if (u(t, 2) >= 0x41) {
                    if (n < 4) return 1;
                    return 4 + u(t, 3) - n;
                }
                return (n >= 4 && t[n - 1] == 0) ? 0 : 1; // data up to NUL
            }
            default:
                return 2 - n;
        }
    }

    private static int total(long total, int n) {
        return (int) Math.min(Integer.MAX_VALUE, total - n);
    }

    private static int u(byte[] t, int i) {
        return t[i] & 0xFF;
    }
}
