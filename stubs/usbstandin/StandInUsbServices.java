// Stand-in USB bus for tests and trials, not a device or a driver: javax.usb's UsbHostManager
// finds it through javax.usb.properties. It shows a root hub with one printer whose pipes lead to a
// stand-in printer (standin.StandInPrinter).
package usbstandin;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbException;
import javax.usb.UsbHub;
import javax.usb.UsbPort;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesListener;

import standin.StandInPrinter;

/**
 * The bus: a root hub with one printer (VID:PID default 1D90:201F, the S801 of PhysicalDevice) on
 * the hub port that the port name implies (suffix + 1; default name USB_PRINTER0 → port 1). Its
 * bulk OUT pipe hands bytes to the printer that {@link #setPrinter} set, its bulk IN pipe returns the
 * replies. No printer set: one of its own, logging to the file of {@code -Dusbstandin.log} if given.
 */
public class StandInUsbServices implements UsbServices {

    private static StandInPrinter printer;
    private static short vendorId = 0x1D90;
    private static short productId = 0x201F;
    private static String portName = "USB_PRINTER0";
    private static Hub hub;

    /** The printer behind the next enumeration's device. */
    public static synchronized void setPrinter(StandInPrinter p) {
        printer = p;
        hub = null;
    }

    /** VID:PID the printer shows from the next enumeration on. */
    public static synchronized void setDevice(int vid, int pid) {
        vendorId = (short) vid;
        productId = (short) pid;
        hub = null;
    }

    /** Port name whose suffix + 1 is the printer's hub port number. */
    public static synchronized void setPortName(String name) {
        portName = name;
        hub = null;
    }

    public UsbHub getRootUsbHub() throws UsbException {
        synchronized (StandInUsbServices.class) {
            if (hub == null) {
                if (printer == null) {
                    String log = System.getProperty("usbstandin.log");
                    try {
                        printer = new StandInPrinter(log == null ? null : Path.of(log));
                    } catch (IOException e) {
                        throw new UsbException(e.toString());
                    }
                }
                hub = new Hub();
                Port port = new Port(hub, (byte) (Integer.parseInt(portName.substring(11)) + 1));
                hub.attached = Collections.singletonList(new StandInUsbPrinter(printer,
                        new Descriptor(vendorId, productId), port));
            }
            return hub;
        }
    }

    public void addUsbServicesListener(UsbServicesListener l) { }
    public void removeUsbServicesListener(UsbServicesListener l) { }
    public String getApiVersion() { return "1.0.2"; }
    public String getImpVersion() { return "1"; }
    public String getImpDescription() { return "stand-in USB bus"; }

    /** The root hub (a Linux root hub's 1D6B:0002). */
    static final class Hub extends StandInUsbDevice implements UsbHub {
        private List<UsbDevice> attached;

        Hub() {
            super(new Descriptor((short) 0x1D6B, (short) 0x0002), null);
        }

        public boolean isUsbHub() { return true; }
        public List getAttachedUsbDevices() { return attached; }
        public boolean isRootUsbHub() { return true; }
        public byte getNumberOfPorts() { return 1; }
        public List getUsbPorts() { throw new UnsupportedOperationException(); }
        public UsbPort getUsbPort(byte n) { throw new UnsupportedOperationException(); }
    }

    /** A hub port. */
    static final class Port implements UsbPort {
        private final UsbHub hub;
        private final byte number;

        Port(UsbHub hub, byte number) {
            this.hub = hub;
            this.number = number;
        }

        public byte getPortNumber() { return number; }
        public UsbHub getUsbHub() { return hub; }
        public UsbDevice getUsbDevice() { throw new UnsupportedOperationException(); }
        public boolean isUsbDeviceAttached() { return true; }
    }

    /** A device descriptor: only the IDs count. */
    static final class Descriptor implements UsbDeviceDescriptor {
        private final short vid;
        private final short pid;

        Descriptor(short vid, short pid) {
            this.vid = vid;
            this.pid = pid;
        }

        public short idVendor() { return vid; }
        public short idProduct() { return pid; }
        public byte bLength() { return 18; }
        public byte bDescriptorType() { return 1; }
        public short bcdUSB() { return 0x0200; }
        public byte bDeviceClass() { return 0; }
        public byte bDeviceSubClass() { return 0; }
        public byte bDeviceProtocol() { return 0; }
        public byte bMaxPacketSize0() { return 64; }
        public short bcdDevice() { return 0; }
        public byte iManufacturer() { return 0; }
        public byte iProduct() { return 0; }
        public byte iSerialNumber() { return 0; }
        public byte bNumConfigurations() { return 1; }
    }
}
