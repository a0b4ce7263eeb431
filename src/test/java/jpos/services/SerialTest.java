/*
 * Runs the serial-bus printer and cash drawer entries over a pair of linked pseudo-terminals. Each
 * test starts socat on two links in a temporary directory. The services open lineA, and a
 * StandInPrinter serves lineB. Every service a test loads is added to services, so stop() can
 * close any that a failed test left claimed. After that, stop() clears forced line states, closes
 * the printer, ends socat and removes the directory.
 */
package jpos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.StandInPrinter.hex;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.comm.SerialPort;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.StandInPrinter;

/**
 * Printer and cash drawer over RS-232 (deviceBus RS232): SerialComm through the javax.comm
 * replacement on one end of a socat pseudo-terminal pair, the stand-in printer on the other.
 */
public class SerialTest
{
	private Path dir;
	private String lineA;
	private String lineB;
	private Process socat;
	private StandInPrinter printer;
	/**
	 * This list holds every service a test loads so that stop() can close them.
	 */
	private final List<BaseService> services = new ArrayList<BaseService>();

	@Before
	public void start() throws Exception
	{
		dir = Files.createTempDirectory("serial");
		lineA = dir.resolve("ttyA").toString();
		lineB = dir.resolve("ttyB").toString();
		// The raw, echo=0 settings pass bytes through unchanged with nothing echoed back. socat's
		// output goes to a log file inside the directory that stop() deletes.
		socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + lineA, "pty,raw,echo=0,link=" + lineB)
				.redirectErrorStream(true).redirectOutput(dir.resolve("socat.log").toFile()).start();
		// This polls for up to 100 × 50 ms = 5 s for both links. If they never appear, the loop
		// just ends, and the open that follows fails because names starting with "tty" that do not
		// exist give NoSuchPortException.
		for (int i = 0; i < 100 && !(new File(lineA).exists() && new File(lineB).exists()); i++)
		{
			Thread.sleep(50);
		}
		printer = new StandInPrinter();
		printer.serveFile(lineB);
	}

	@After
	public void stop() throws Exception
	{
		for (BaseService service : services)
		{
			try
			{
				// Closing a service that is already closed throws JposException, which is ignored
				// here.
				service.close(); // a failed test leaves its service claimed (lock file)
			}
			catch (JposException closedAlready)
			{
			}
		}
		// This clears the line states that drawerReportsPowerWhenDsrDropsAndReturns forces.
		SerialPort.resetVirtualLines();
		printer.close();
		socat.destroy();
		// Waiting for socat to exit before deleting means the links are gone or unused when the
		// files are removed.
		socat.waitFor();
		// The directory holds the links and socat.log, and must be empty before it can be deleted.
		for (File f : dir.toFile().listFiles())
		{
			f.delete();
		}
		dir.toFile().delete();
	}

	@Test
	public void printerPrintsCutsAndReportsCoverOpen() throws Exception
	{
		// This printer entry reads its port from the lower-case key portName.
		Host.entry("PrinterS300Serial").modifyPropertyValue("portName", lineA);
		POSPrinterService111 service = (POSPrinterService111) Host.load("PrinterS300Serial", printer);
		services.add(service);
		Host host = new Host();
		service.open("PrinterS300Serial", host);
		service.claim(3000);
		service.setDeviceEnabled(true);
		assertTrue(host.waitStatus(POSPrinterConst.PTR_SUE_REC_PAPEROK, 3000));
		service.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Serial line\n");
		service.cutPaper(100);
		assertTrue(printer.waitForPrinted(hex("1C 2E 53 65 72 69 61 6C 20 6C 69 6E 65 0A"), 3000));
		assertTrue(printer.waitForPrinted(hex("1C 2E 1D 56 30"), 3000));
		printer.setCoverOpen(true);
		assertTrue(host.waitStatus(POSPrinterConst.PTR_SUE_COVER_OPEN, 3000));
		host.clear();
		try (FileOutputStream device = new FileOutputStream(lineB))
		{
			// Writing to lineB directly delivers bytes to the service as if the printer had sent
			// them.
			device.write(hex("30 00 00 0F 10 00 00 0F")); // two status blocks in one read: the last counts
		}
		assertTrue(host.waitStatus(POSPrinterConst.PTR_SUE_COVER_OK, 3000));
		service.setDeviceEnabled(false);
		service.release();
		service.close();
	}

	private CashDrawerService111 openDrawer(Host host) throws Exception
	{
		Host.entry("CashDrawerSerial").modifyPropertyValue("PortName", lineA);
		// Both key spellings are set. drawerOpensOnItsPortNameAloneAtTheEntrysBaudRate shows that
		// PortName alone is enough.
		Host.entry("CashDrawerSerial").modifyPropertyValue("portName", lineA);
		CashDrawerService111 drawer = (CashDrawerService111) Host.load("CashDrawerSerial", printer);
		services.add(drawer);
		drawer.open("CashDrawerSerial", host);
		return drawer;
	}

	@Test
	public void drawerOpens() throws Exception
	{
		Host host = new Host();
		CashDrawerService111 drawer = openDrawer(host);
		drawer.claim(3000);
		drawer.setDeviceEnabled(true);
		drawer.openDrawer();
		assertTrue(printer.waitForPrinted(hex("10 14 01 00 05"), 3000));
		assertTrue(host.waitStatus(CashDrawerConst.CASH_SUE_DRAWEROPEN, 3000));
		drawer.release();
		drawer.close();
	}

	@Test
	public void drawerOpensOnItsPortNameAloneAtTheEntrysBaudRate() throws Exception
	{
		JposEntry entry = Host.entry("CashDrawerSerial");
		entry.modifyPropertyValue("PortName", lineA);
		// Only the lower-case key is removed. The finally block adds it back because the other
		// drawer tests expect it.
		entry.removeProperty("portName");
		try
		{
			CashDrawerService111 drawer = (CashDrawerService111) Host.load("CashDrawerSerial", printer);
			services.add(drawer);
			drawer.open("CashDrawerSerial", new Host());
			drawer.claim(3000);
			// The port must be opened at 19200 baud, which the test takes to come from the entry.
			assertEquals(19200, ((CashDrawerService) drawer).CBM_BaseCommPort.getBaudRate());
			drawer.close();
		}
		finally
		{
			entry.addProperty("portName", lineA);
		}
	}

	@Test
	public void drawerReportsPowerWhenDsrDropsAndReturns() throws Exception
	{
		Host host = new Host();
		CashDrawerService111 drawer = openDrawer(host);
		// Power notification is switched on before claim and enable, so the first online event is
		// reported.
		drawer.setPowerNotify(JposConst.JPOS_PN_ENABLED);
		drawer.claim(3000);
		drawer.setDeviceEnabled(true);
		assertTrue(host.waitStatus(JposConst.JPOS_SUE_POWER_ONLINE, 3000));
		host.clear();
		// Only the third flag changes between this call and the next. The power events follow that
		// flag: false gives POWER_OFF_OFFLINE and true gives POWER_ONLINE.
		SerialPort.setVirtualLines(lineA, true, false);
		assertTrue(host.waitStatus(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, 3000));
		SerialPort.setVirtualLines(lineA, true, true);
		assertTrue(host.waitStatus(JposConst.JPOS_SUE_POWER_ONLINE, 3000));
		assertEquals(JposConst.JPOS_PS_ONLINE, drawer.getPowerState());
		drawer.release();
		drawer.close();
	}
}
