/*
 * Runs the USB printer and drawer entries on Linux. Before each test, StandInUsbServices is given
 * a fresh StandInPrinter. After each test, the entry's PhysicalDevice and the bus device are
 * restored, because claimFailsForAnUnknownOrAbsentPhysicalDevice changes both. Every test ends by
 * checking that the printer has no connection left once the service or port is closed.
 */
package jpos.services;

import static jpos.services.Host.assertRefused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import jpos.JposConst;
import jpos.POSPrinterConst;
import jpos.PortComm.Comm;
import jpos.PortComm.CommConst;
import jpos.PortComm.CommControl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.StandInPrinter;
import usbstandin.StandInUsbServices;

/**
 * The USB entries of jpos.xml on Linux (LinUSBComm through javax.usb), on the stand-in USB bus
 * whose printer hands the bytes to a stand-in printer.
 */
public class UsbLinuxTest
{
	private StandInPrinter printer;

	@Before
	public void start()
	{
		printer = new StandInPrinter();
		// The USB bus hands whatever the device receives to this printer.
		StandInUsbServices.setPrinter(printer);
	}

	@After
	public void stop()
	{
		printer.close();
		Host.entry("Printer801USB").modifyPropertyValue("PhysicalDevice", "S801");
		// This restores the bus device that the other tests expect.
		StandInUsbServices.setDevice(0x1D90, 0x201F);
	}

	@Test
	public void printerPrintsCutsAndReportsOffline() throws Exception
	{
		POSPrinterService111 service = (POSPrinterService111) Host.load("Printer801USB", printer);
		Host host = new Host();
		service.open("Printer801USB", host);
		service.claim(3000);
		service.setDeviceEnabled(true);
		assertTrue(host.waitStatus(POSPrinterConst.PTR_SUE_REC_PAPEROK, 3000));
		service.printNormal(POSPrinterConst.PTR_S_RECEIPT, "USB\n");
		// Over USB the printed text is matched as its plain bytes.
		assertTrue(printer.waitForPrinted("USB\n".getBytes(), 3000));
		service.cutPaper(100);
		assertTrue(printer.waitForPrinted(StandInPrinter.hex("1D 56 30"), 3000));
		printer.setOffline(true);
		assertTrue(host.waitStatus(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, 3000));
		service.release();
		service.close();
		// Closing the service must leave no connection open at the printer.
		assertEquals(0, printer.connectionCount());
	}

	@Test
	public void drawerOpens() throws Exception
	{
		CashDrawerService111 drawer = (CashDrawerService111) Host.load("CashDrawerUSB", printer);
		drawer.open("CashDrawerUSB", new Host());
		drawer.claim(3000);
		drawer.setDeviceEnabled(true);
		drawer.openDrawer();
		assertTrue(printer.waitForPrinted(StandInPrinter.hex("10 14 01 00 05"), 3000));
		drawer.release();
		drawer.close();
		assertEquals(0, printer.connectionCount());
	}

	@Test
	public void claimFailsForAnUnknownOrAbsentPhysicalDevice() throws Exception
	{
		POSPrinterService111 service = (POSPrinterService111) Host.load("Printer801USB", printer);
		// This is changed after load but before open, and open reads the entry's value.
		Host.entry("Printer801USB").modifyPropertyValue("PhysicalDevice", "S999");
		service.open("Printer801USB", new Host());
		assertRefused(JposConst.JPOS_E_ILLEGAL, 60002, () -> service.claim(300));
		service.close();
		// the bus has another model than the entry's
		Host.entry("Printer801USB").modifyPropertyValue("PhysicalDevice", "S801");
		// The entry asks for S801 again, but the bus now reports a different product id, and claim
		// is refused just the same.
		StandInUsbServices.setDevice(0x1D90, 0x2026);
		service.open("Printer801USB", new Host());
		assertRefused(JposConst.JPOS_E_ILLEGAL, 60002, () -> service.claim(300));
		service.close();
		assertEquals(0, printer.connectionCount());
	}

	@Test
	public void twoOpensOfOnePortAtOnceShareOneInstance() throws Exception
	{
		// as the printer and the drawer of one USB printer claimed at the same time
		Object[] ports = new Object[2];
		Thread[] threads = new Thread[2];
		for (int i = 0; i < 2; i++)
		{
			int n = i;
			// Each thread stores either the port it got or the exception it hit, so the main
			// thread can compare the two outcomes.
			threads[i] = new Thread(() -> {
				try
				{
					ports[n] = CommControl.instance().portOpen(CommConst.USB, "USB_PRINTER0", Host.entry("Printer801USB"));
				}
				catch (Exception e)
				{
					ports[n] = e;
				}
			});
			threads[i].start();
		}
		for (Thread t : threads)
		{
			// Both threads are joined before the ports array is read.
			t.join();
		}
		for (Object p : ports)
		{
			// portClose runs once per successful open, which means twice if both threads got the
			// same instance.
			if (p instanceof Comm)
			{
				((Comm) p).portClose();
			}
		}
		// The message prints both results, so a failure shows whether an exception or a second
		// instance came back.
		assertSame(ports[0] + " / " + ports[1], ports[0], ports[1]);
		// After both closes, the printer must show no open connection.
		assertEquals(0, printer.connectionCount());
	}
}
