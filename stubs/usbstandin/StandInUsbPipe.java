// Stand-in USB bus for tests and trials, not a device or a driver: a bulk endpoint of the stand-in
// printer and its pipe.
package usbstandin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.usb.UsbAbortException;
import javax.usb.UsbConst;
import javax.usb.UsbControlIrp;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbInterface;
import javax.usb.UsbIrp;
import javax.usb.UsbNotClaimedException;
import javax.usb.UsbNotOpenException;
import javax.usb.UsbPipe;
import javax.usb.event.UsbPipeListener;
import javax.usb.util.DefaultUsbIrp;

/**
 * OUT: a submitted IRP hands its bytes to the printer connection and completes with its full
 * length. IN: the printer's replies are kept in order; a submitted IRP completes as soon as there
 * are bytes (as many as fit), and stays pending until then. Aborting completes pending IRPs with a
 * UsbAbortException.
 */
final class StandInUsbPipe implements UsbEndpoint, UsbPipe {
    private final StandInUsbPrinter device;
    private final byte address;
    private boolean open;
    private final List<UsbIrp> pending = new ArrayList<>();
    private byte[] replies = new byte[0];

    StandInUsbPipe(StandInUsbPrinter device, byte address) {
        this.device = device;
        this.address = address;
    }

    public byte getDirection() { return (byte) (address & UsbConst.ENDPOINT_DIRECTION_MASK); }
    public byte getType() { return UsbConst.ENDPOINT_TYPE_BULK; }
    public UsbPipe getUsbPipe() { return this; }
    public UsbInterface getUsbInterface() { return device.usbInterface; }
    /**
     * This stub returns null, where javax.usb gives the endpoint's descriptor.
     */
    public UsbEndpointDescriptor getUsbEndpointDescriptor() { return null; }
    public UsbEndpoint getUsbEndpoint() { return this; }
    /**
     * This stub is always active, while in javax.usb a pipe whose interface setting is not active
     * reports false.
     */
    public boolean isActive() { return true; }
    public UsbIrp createUsbIrp() { return new DefaultUsbIrp(); }
    /**
     * Listeners are ignored here, so no pipe data or error events are delivered as in javax.usb,
     * and callers must wait on the IRP itself.
     */
    public void addUsbPipeListener(UsbPipeListener l) { }
    public void removeUsbPipeListener(UsbPipeListener l) { }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void open() throws UsbNotClaimedException {
        if (!device.usbInterface.isClaimed()) {
            throw new UsbNotClaimedException("interface not claimed");
        }
        open = true;
    }

    public synchronized void close() throws UsbNotOpenException {
        checkOpen();
        open = false;
    }

    public UsbIrp asyncSubmit(byte[] data) throws UsbNotOpenException {
        DefaultUsbIrp irp = new DefaultUsbIrp(data);
        asyncSubmit(irp);
        return irp;
    }

    public synchronized void asyncSubmit(UsbIrp irp) throws UsbNotOpenException {
        checkOpen();
        if (getDirection() == UsbConst.ENDPOINT_DIRECTION_IN) {
            pending.add(irp);
            fill();
            return;
        }
        device.connection.receive(irp.getData(), irp.getOffset(), irp.getLength());
        irp.setActualLength(irp.getLength());
        irp.complete();
    }

    public synchronized void abortAllSubmissions() throws UsbNotOpenException {
        checkOpen();
        for (UsbIrp irp : pending) {
            irp.setUsbException(new UsbAbortException());
            irp.complete();
        }
        pending.clear();
    }

    /** A reply of the printer (IN). */
    synchronized void reply(byte[] b) {
        int n = replies.length;
        replies = Arrays.copyOf(replies, n + b.length);
        System.arraycopy(b, 0, replies, n, b.length);
        fill();
    }

    synchronized void clearReplies() {
        replies = new byte[0];
    }

    private void fill() {
        while (!pending.isEmpty() && replies.length > 0) {
            UsbIrp irp = pending.remove(0);
            int n = Math.min(irp.getLength(), replies.length);
            System.arraycopy(replies, 0, irp.getData(), irp.getOffset(), n);
            replies = Arrays.copyOfRange(replies, n, replies.length);
            irp.setActualLength(n);
            irp.complete();
        }
    }

    private void checkOpen() throws UsbNotOpenException {
        if (!open) {
            throw new UsbNotOpenException("pipe not open");
        }
    }

    /**
     * Synchronous submissions, lists of IRPs and control IRPs throw UnsupportedOperationException
     * in this stub, whereas javax.usb carries them out.
     */
    public int syncSubmit(byte[] data) { throw new UnsupportedOperationException(); }
    public void syncSubmit(UsbIrp irp) { throw new UnsupportedOperationException(); }
    public void syncSubmit(List irps) { throw new UnsupportedOperationException(); }
    public void asyncSubmit(List irps) { throw new UnsupportedOperationException(); }
    public UsbControlIrp createUsbControlIrp(byte t, byte r, short v, short i) { throw new UnsupportedOperationException(); }
}
