// Stand-in USB bus for tests and trials, not a device or a driver: the printer as the bus shows it,
// one configuration with one interface (bulk OUT and bulk IN) over a stand-in printer connection.
package usbstandin;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.usb.UsbClaimException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbConfigurationDescriptor;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbPort;

import standin.StandInPrinter;

/** The printer device; claiming its interface opens a connection to the stand-in printer. */
final class StandInUsbPrinter extends StandInUsbDevice {
    final StandInPrinter printer;
    final Configuration configuration = new Configuration();
    final Interface usbInterface = new Interface();
    final StandInUsbPipe out = new StandInUsbPipe(this, (byte) 0x01);
    final StandInUsbPipe in = new StandInUsbPipe(this, (byte) 0x82);
    StandInPrinter.Connection connection;

    StandInUsbPrinter(StandInPrinter printer, UsbDeviceDescriptor descriptor, UsbPort parent) {
        super(descriptor, parent);
        this.printer = printer;
    }

    public boolean isUsbHub() { return false; }
    /**
     * The device always reports itself configured with configuration 1 in this stub, whereas in
     * javax.usb these reflect the device's actual state.
     */
    public boolean isConfigured() { return true; }
    public UsbConfiguration getActiveUsbConfiguration() { return configuration; }
    public byte getActiveUsbConfigurationNumber() { return 1; }

    final class Configuration implements UsbConfiguration {
        public boolean isActive() { return true; }
        public List getUsbInterfaces() { return Collections.singletonList(usbInterface); }
        public UsbDevice getUsbDevice() { return StandInUsbPrinter.this; }
        /**
         * Looking up an interface by number throws in this stub, while javax.usb returns the
         * interface with that number or null; reach the interface through getUsbInterfaces
         * instead.
         */
        public UsbInterface getUsbInterface(byte n) { throw new UnsupportedOperationException(); }
        public boolean containsUsbInterface(byte n) { throw new UnsupportedOperationException(); }
        public UsbConfigurationDescriptor getUsbConfigurationDescriptor() { throw new UnsupportedOperationException(); }
        public String getConfigurationString() { throw new UnsupportedOperationException(); }
    }

    final class Interface implements UsbInterface {
        public void claim() throws UsbClaimException {
            synchronized (StandInUsbPrinter.this) {
                if (connection != null) {
                    throw new UsbClaimException("interface already claimed");
                }
                in.clearReplies();
                connection = printer.open(in::reply);
            }
        }

        /** The policy forces a claim from an operating-system driver; there is none here. */
        public void claim(UsbInterfacePolicy policy) throws UsbClaimException {
            claim();
        }

        public void release() throws UsbClaimException {
            synchronized (StandInUsbPrinter.this) {
                if (connection == null) {
                    throw new UsbClaimException("interface not claimed");
                }
                connection.close();
                connection = null;
            }
        }

        public boolean isClaimed() {
            synchronized (StandInUsbPrinter.this) {
                return connection != null;
            }
        }

        public boolean isActive() { return true; }
        public UsbInterface getActiveSetting() { return this; }
        public List getUsbEndpoints() { return Arrays.<UsbEndpoint>asList(out, in); }
        public byte getActiveSettingNumber() { return 0; }
        public int getNumSettings() { return 1; }
        public UsbInterface getSetting(byte n) { throw new UnsupportedOperationException(); }
        public boolean containsSetting(byte n) { throw new UnsupportedOperationException(); }
        public List getSettings() { throw new UnsupportedOperationException(); }
        /**
         * Endpoint lookup by address also throws here instead of returning the endpoint or null as
         * javax.usb does; use getUsbEndpoints.
         */
        public UsbEndpoint getUsbEndpoint(byte address) { throw new UnsupportedOperationException(); }
        public boolean containsUsbEndpoint(byte address) { throw new UnsupportedOperationException(); }
        public UsbConfiguration getUsbConfiguration() { return configuration; }
        public UsbInterfaceDescriptor getUsbInterfaceDescriptor() { throw new UnsupportedOperationException(); }
        public String getInterfaceString() { throw new UnsupportedOperationException(); }
    }
}
