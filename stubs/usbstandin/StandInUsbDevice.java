// Stand-in USB bus for tests and trials, not a device or a driver: what the hub and the printer
// of the stand-in bus have in common.
package usbstandin;

import java.util.List;

import javax.usb.UsbConfiguration;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbPort;
import javax.usb.UsbStringDescriptor;
import javax.usb.event.UsbDeviceListener;

/** A device of the stand-in bus: descriptor and parent port; what nothing calls is unsupported. */
abstract class StandInUsbDevice implements UsbDevice {
    private final UsbDeviceDescriptor descriptor;
    private final UsbPort parent;

    StandInUsbDevice(UsbDeviceDescriptor descriptor, UsbPort parent) {
        this.descriptor = descriptor;
        this.parent = parent;
    }

    public UsbDeviceDescriptor getUsbDeviceDescriptor() { return descriptor; }
    public UsbPort getParentUsbPort() { return parent; }
    public boolean isConfigured() { return false; }
    public UsbConfiguration getActiveUsbConfiguration() { return null; }
    public byte getActiveUsbConfigurationNumber() { return 0; }
    /**
     * Unlike a javax.usb device, which carries these out, each method from here to
     * createUsbControlIrp throws UnsupportedOperationException in this stub.
     */
    public List getUsbConfigurations() { throw new UnsupportedOperationException(); }
    public UsbConfiguration getUsbConfiguration(byte n) { throw new UnsupportedOperationException(); }
    public boolean containsUsbConfiguration(byte n) { throw new UnsupportedOperationException(); }
    public String getManufacturerString() { throw new UnsupportedOperationException(); }
    public String getSerialNumberString() { throw new UnsupportedOperationException(); }
    public String getProductString() { throw new UnsupportedOperationException(); }
    public Object getSpeed() { throw new UnsupportedOperationException(); }
    public UsbStringDescriptor getUsbStringDescriptor(byte i) { throw new UnsupportedOperationException(); }
    public String getString(byte i) { throw new UnsupportedOperationException(); }
    public void syncSubmit(UsbControlIrp irp) { throw new UnsupportedOperationException(); }
    public void asyncSubmit(UsbControlIrp irp) { throw new UnsupportedOperationException(); }
    public void syncSubmit(List irps) { throw new UnsupportedOperationException(); }
    public void asyncSubmit(List irps) { throw new UnsupportedOperationException(); }
    public UsbControlIrp createUsbControlIrp(byte t, byte r, short v, short i) { throw new UnsupportedOperationException(); }
    /**
     * Listeners are ignored here, so no device events such as detach are ever delivered, unlike in
     * javax.usb.
     */
    public void addUsbDeviceListener(UsbDeviceListener l) { }
    public void removeUsbDeviceListener(UsbDeviceListener l) { }
}
