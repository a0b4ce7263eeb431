package jpos.services;

import static jpos.services.Host.assertRefused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import jpos.JposConst;
import jpos.POSPrinterConst;
import org.junit.After;
import org.junit.Test;
import standin.StandInPrinter;

/**
 * USB on Windows: with os.name naming Windows, the Printer801USB entry runs through CommControl,
 * USBWinComm and the native library CBMUSBComm, here the stand-in of stubs/native/CBMUSBComm.c
 * (needs -Djava.library.path=<folder of libCBMUSBComm.so>), which carries the device's bytes to a
 * stand-in printer on the TCP port named by the system property standin.usb.port.
 */
public class UsbWindowsTest
{
	static
	{
		// The JDK picks its socket-options class by os.name on first use of a socket: use one first.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
		{
		}
		catch (java.io.IOException e)
		{
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty("os.name", "Windows 10");
	}

	private StandInPrinter printer;

	private POSPrinterService111 open(Host host) throws Exception
	{
		printer = new StandInPrinter().serveTcp(0);
		System.setProperty("standin.usb.port", String.valueOf(printer.getPort()));
		POSPrinterService111 service = (POSPrinterService111) Host.load("Printer801USB", printer);
		service.open("Printer801USB", host);
		return service;
	}

	@After
	public void stop()
	{
		printer.close();
	}

	@Test
	public void printsReportsStatusAndIdentifiesThroughTheNativeLibrary() throws Exception
	{
		Host host = new Host();
		POSPrinterService111 service = open(host);
		service.claim(3000);
		assertEquals("USB_PRINTER0/Vid_1d90&Pid_201f/CITIZENCT-S801", System.getProperty("standin.usb.device"));
		service.setDeviceEnabled(true);
		assertTrue(host.waitStatus(POSPrinterConst.PTR_SUE_REC_PAPEROK, 3000));
		assertEquals(JposConst.JPOS_PS_ONLINE, service.getPowerState());

		// longer than one 255-byte USB write
		String text = "0123456789".repeat(30) + "\n";
		service.printNormal(POSPrinterConst.PTR_S_RECEIPT, text);
		assertTrue(printer.waitForPrinted(text.getBytes(StandardCharsets.US_ASCII), 3000));

		String[] statistics = { "" };
		service.retrieveStatistics(statistics);
		assertTrue(statistics[0], statistics[0].contains("<Manufacturer>CBM</Manufacturer><ModelName>STANDIN</ModelName>"
				+ "<FirmwareRevision>1.00</FirmwareRevision><Interface>USB</Interface>"));

		service.close();
		for (int i = 0; i < 50 && printer.connectionCount() > 0; i++)
		{
			Thread.sleep(20);
		}
		assertEquals(0, printer.connectionCount());
	}

	@Test
	public void lostDeviceGoesOfflineAndIsReopenedWhenItReturns() throws Exception
	{
		Host host = new Host();
		POSPrinterService111 service = open(host);
		service.claim(3000);
		service.setDeviceEnabled(true);
		assertTrue(host.waitStatus(POSPrinterConst.PTR_SUE_REC_PAPEROK, 3000));
		printer.close();
		assertTrue(host.waitStatus(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, 3000));

		host.clear();
		printer = new StandInPrinter().serveTcp(0);
		System.setProperty("standin.usb.port", String.valueOf(printer.getPort()));
		assertTrue(printer.waitForReceived(StandInPrinter.hex("1D 61 0F 10 04 01"), 5000));
		assertTrue(host.waitStatus(JposConst.JPOS_SUE_POWER_ONLINE, 3000));
		service.close();
	}

	@Test
	public void claimFailsWhenTheDeviceCannotBeOpened() throws Exception
	{
		// no device: the stand-in library is given no port
		POSPrinterService111 absent = open(new Host());
		System.clearProperty("standin.usb.port");
		assertRefused(JposConst.JPOS_E_ILLEGAL, 60002, () -> absent.claim(300));
		absent.close();
		printer.close();

		// a PhysicalDevice without a known model
		POSPrinterService111 service = open(new Host());
		Host.entry("Printer801USB").modifyPropertyValue("PhysicalDevice", "S999");
		try
		{
			assertRefused(JposConst.JPOS_E_ILLEGAL, 60002, () -> service.claim(300));
			assertEquals(0, printer.connectionCount());
		}
		finally
		{
			Host.entry("Printer801USB").modifyPropertyValue("PhysicalDevice", "S801");
		}
		service.close();
	}

}
