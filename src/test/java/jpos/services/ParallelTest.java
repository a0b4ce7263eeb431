/*
 * Runs the PrinterS300Parallel entry against a temporary file instead of a device. Each test gets
 * a fresh empty file, which becomes the entry's PortName. The service writes its output into that
 * file. After the service is closed, printed() passes the whole file to a new StandInPrinter so
 * the job bytes can be matched as hex. The @After method clears any parallel status a test has
 * forced, so a fault injected in one test does not carry into the next.
 */
package jpos.services;

import static jpos.services.Host.assertRefused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.comm.ParallelPort;

import jpos.JposConst;
import jpos.POSPrinterConst;
import jpos.PortComm.CBM_BaseCommunicationPort;
import jpos.PortComm.CommControl;
import jpos.PortComm.IComm;
import jpos.config.JposEntry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.StandInPrinter;

/**
 * Printer over the parallel port (deviceBus Parallel): LptComm writes through the javax.comm
 * replacement into the file the entry's PortName names; the file is then read by the stand-in.
 */
public class ParallelTest
{
	private File lp;

	@Before
	public void start() throws Exception
	{
		// The file exists and its name does not start with "tty", so CommPortIdentifier classes it
		// as a ParallelPort that appends to the file. The file starts empty, which the length
		// checks below rely on.
		lp = File.createTempFile("lpt", ".out");
		// Host.entry hands back the shared entry, so every test rewrites PortName to its own file
		// before loading.
		Host.entry("PrinterS300Parallel").modifyPropertyValue("PortName", lp.getPath());
	}

	@After
	public void stop() throws Exception
	{
		// This runs even when a test fails before its own reset, so a forced error status never
		// reaches the next test.
		ParallelPort.resetVirtualStatus();
		lp.delete();
	}

	private POSPrinterService111 load() throws Exception
	{
		// The StandInPrinter passed here is not served anywhere; the bytes go only to the file.
		POSPrinterService111 service = (POSPrinterService111) Host.load("PrinterS300Parallel", new StandInPrinter());
		service.open("PrinterS300Parallel", new Host());
		return service;
	}

	/** The job bytes of the port's file, tokenized by the stand-in without status traffic. */
	private byte[] printed() throws Exception
	{
		StandInPrinter printer = new StandInPrinter();
		// Replies are dropped because nothing reads status here. The whole file is fed in one
		// receive call.
		printer.open(reply -> { }).receive(Files.readAllBytes(lp.toPath()));
		return printer.printed();
	}

	private static boolean contains(byte[] data, String pattern)
	{
		return StandInPrinter.toHex(data).contains(pattern);
	}

	@Test
	public void printerPrintsBarCodeAndCuts() throws Exception
	{
		POSPrinterService111 service = load();
		service.claim(3000);
		service.setDeviceEnabled(true);
		service.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Parallel\n");
		service.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "4901234567894", POSPrinterConst.PTR_BCS_EAN13, 60, 3,
				POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW);
		service.cutPaper(100);
		service.setDeviceEnabled(false);
		service.release();
		service.close();
		// The file is read only after close, so the checks see everything written during the
		// session.
		byte[] printed = printed();
		// The four runs are checked separately, so other bytes may lie between them.
		assertTrue(contains(printed, "1C 2E 50 61 72 61 6C 6C 65 6C 0A"));
		assertTrue(contains(printed, "1B 61 31 1B 7B 30 1B 56 30 1D 68 3C"));
		assertTrue(contains(printed, "1D 48 02 1D 66 00 1D 6B 43 0D 34 39 30 31 32 33 34 35 36 37 38 39 34"));
		assertTrue(contains(printed, "1C 2E 1D 56 30"));
	}

	@Test
	public void printerErrorAtOpenFailsTheClaim() throws Exception
	{
		POSPrinterService111 service = load();
		// The forced status makes claim fail with JPOS_E_ILLEGAL and extended code 60002.
		ParallelPort.setVirtualStatus(true, false, false);
		assertRefused(JposConst.JPOS_E_ILLEGAL, 60002, () -> service.claim(300));
		// The refused claim must have written nothing at all to the port file.
		assertEquals(0, lp.length());
		ParallelPort.resetVirtualStatus();
		// The same opened service claims once the status is reset, so a refused claim leaves it
		// usable.
		service.claim(3000);
		assertTrue(service.getClaimed());
		service.close();
	}

	@Test(timeout = 30000)
	public void printerPrintsThroughTheWindowsPortCalls() throws Exception
	{
		// The old value is kept so the finally block can restore it for later tests.
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10"); // this class runs in its own JVM
		try
		{
			POSPrinterService111 service = load();
			service.claim(3000);
			service.setDeviceEnabled(true);
			service.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Windows\n");
			service.close();
		}
		finally
		{
			System.setProperty("os.name", os);
		}
		assertTrue(contains(printed(), "1C 2E 57 69 6E 64 6F 77 73 0A"));
	}

	@Test
	public void portOpensOnTheGivenNameWhenTheEntryHasNoPortName() throws Exception
	{
		JposEntry entry = Host.entry("PrinterS300Parallel");
		// With PortName gone, portOpen must fall back to the name passed in as its second
		// argument.
		entry.removeProperty("PortName");
		try
		{
			IComm port = (IComm) CommControl.instance().portOpen(1, lp.getPath(), entry);
			port.writeData(this, new byte[] { 0x1B, 0x40 }, 1);
			port.portClose();
		}
		finally
		{
			// PortName was removed rather than changed, so it is added back, not modified.
			entry.addProperty("PortName", lp.getPath());
		}
		// Two bytes were written to an empty file, so its length must be exactly 2.
		assertEquals(2, lp.length());
	}

	@Test
	public void filePortLetsGoOfItsFileAtClose() throws Exception
	{
		CBM_BaseCommunicationPort port = new CBM_BaseCommunicationPort();
		port.strPortName = lp.getPath();
		// This opens the file-backed port directly with null arguments, bypassing CommControl.
		port.openPort(1, null, null);
		port.writeData(new byte[] { 0x1B, 0x40 });
		port.closePort();
		// On Linux each entry in /proc/self/fd links to a file this JVM holds open. After
		// closePort, none of them may resolve to the temporary file.
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			assertNotEquals(lp.getCanonicalPath(), fd.getCanonicalPath());
		}
	}
}
