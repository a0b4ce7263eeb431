/*
 * Checks the receipt bytes that text, cut, feed, logo and layout calls produce on two printer
 * entries. A single StandInPrinter, served on a TCP port the system picks, is shared by both
 * services. The services are opened, claimed and enabled once for the whole class and closed at
 * the end. Before each test the printer's record is cleared. Each test then waits up to 3 s for
 * one expected byte run. Because the services stay enabled from test to test, a test that changes
 * a service property must set it back before it ends.
 */
package jpos.services;

import static jpos.services.Host.assertRefused;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.StandInPrinter;

/**
 * Text jobs of an S300-family printer and of the CDS500 (its own command builder), loaded through
 * the JavaPOS loader, with the bytes checked at the stand-in printer.
 */
public class PrintTextTest
{
	private static StandInPrinter printer;
	private static POSPrinterService111 s300;
	private static POSPrinterService111 cds500;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the system choose a free port, which the services reach through Host.load.
		printer = new StandInPrinter().serveTcp(0);
		s300 = enable("PrinterS300");
		cds500 = enable("PrinterCDS500");
	}

	private static POSPrinterService111 enable(String name) throws Exception
	{
		POSPrinterService111 service = (POSPrinterService111) Host.load(name, printer);
		Host host = new Host();
		service.open(name, host);
		service.claim(3000);
		service.setDeviceEnabled(true);
		// The service is handed to the tests only after status event 26 arrives within 3 s.
		assertTrue(host.waitStatus(26, 3000));
		return service;
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// Both services are closed before the printer they talk to.
		s300.close();
		cds500.close();
		printer.close();
	}

	@Before
	public void clear()
	{
		// Without this, bytes printed by an earlier test could satisfy a later test's wait.
		printer.clear();
	}

	private static void assertPrinted(String hex) throws InterruptedException
	{
		// On failure, the message shows everything received so far next to the expected run.
		assertTrue("expected " + hex + " in " + StandInPrinter.toHex(printer.printed()),
				printer.waitForPrinted(StandInPrinter.hex(hex), 3000));
	}



	@Test
	public void escapeSequencesInPrintNormalBecomeCommands() throws Exception
	{
		// The expected run lists the whole block in order, so a changed translation of any
		// sequence, or a change in their order, fails the test.
		s300.printNormal(2, "\u001b|bCB\u001b|!bCC\u001b|2uCU\u001b|rvCR\u001b|!rvC\n\u001b|cAM\nX\u001b|rAR\n"
				+ "\u001b|NN\u001b|1C1\u001b|2C2\u001b|3C3\u001b|4C4\n\u001b|3lF\u001b|300uF\u001b|2E\u001b@x\n\u001b|50P\u001b|fP");
		assertPrinted("1C 2E 1B 47 01 42 1B 47 00 43 1B 2D 32 1C 2D 32 55 1D 42 01 52 1D 42 00 0A"
				+ " 1B 61 31 4D 0A 58 1B 5C 28 02 52 0A"
				+ " 1D 21 00 1B 61 30 1B 47 00 1B 2D 30 1C 2D 30 1D 28 4E 02 00 30 31 1D 42 00 4E"
				+ " 1D 21 00 31 1D 21 10 32 1D 21 01 33 1D 21 11 34 0A"
				+ " 1B 64 03 1B 4A FF 1B 4A 2D 1B 40 78 0A 1D 56 31 1D 56 41 00");
	}

	@Test
	public void printImmediateSendsTheSameBlock() throws Exception
	{
		// The expected run carries three extra bytes ahead of the block that printNormal would
		// send for the same text.
		s300.printImmediate(2, "\u001b|bCi\n");
		assertPrinted("1C 43 00 1C 2E 1B 47 01 69 0A");
	}

	@Test
	public void cds500UsesItsOwnCommands() throws Exception
	{
		// The same bold, size and underline sequences as on the S300 must give a different set of
		// bytes here.
		cds500.printNormal(2, "\u001b|bCB\u001b|4CW\u001b|2uCU\n");
		assertPrinted("1C 2E 1B 21 08 42 1B 21 38 1C 21 0C 57 1B 21 B8 1C 21 8C 55 0A");
	}

	@Test
	public void unsupportedSequencesAndStationsAreRefused() throws Exception
	{
		// Every refusal is error 106 with extended code 0. The calls cover an unsupported
		// sequence, station 1, empty text, a font sequence, cut values of 101 and -1, and
		// markFeed(1). Together with cutPaperAndMarkFeed, which accepts 100 and 50, this fixes the
		// accepted cut range at 0 to 100.
		assertRefused(106, 0, () -> s300.validateData(2, "\u001b|iCitalic"));
		assertRefused(106, 0, () -> s300.validateData(1, "journal"));
		assertRefused(106, 0, () -> s300.printNormal(1, "journal"));
		assertRefused(106, 0, () -> s300.printNormal(2, ""));
		assertRefused(106, 0, () -> s300.printNormal(2, "\u001b|4fTfont"));
		assertRefused(106, 0, () -> s300.cutPaper(101));
		assertRefused(106, 0, () -> s300.cutPaper(-1));
		assertRefused(106, 0, () -> s300.markFeed(1));
	}

	@Test
	public void cutPaperAndMarkFeed() throws Exception
	{
		// Cuts of 100 and 50 must end in different final bytes.
		s300.cutPaper(100);
		assertPrinted("1C 2E 1D 56 30");
		s300.cutPaper(50);
		assertPrinted("1C 2E 1D 56 31");
		s300.markFeed(2);
		assertPrinted("1D 0C");
		// feed and cut: the lines to the cutter (3) are fed first
		s300.printNormal(2, "\u001b|sP");
		assertPrinted("1B 4A 03 1D 56 30");
	}

	@Test
	public void insertedBytesKeepTheirPlaceAndScaleResetIsNormalSize() throws Exception
	{
		CBM_PrintDataByteArray data = new CBM_PrintDataByteArray(new byte[] { 1, 2 });
		data.append(new byte[] { 5, 6 });
		// Trace: the array starts as {1,2}, then {5,6} is appended, then insert(0, {3,4}) gives 1
		// to 6. Position 0 therefore places the inserted bytes after the initial content and
		// before the appended bytes.
		data.insert(0, new byte[] { 3, 4 });
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, data.getBytes());
		assertEquals(6, data.length());
		// The command builder is given null here, and getScaleResetCommand still returns its three
		// bytes.
		assertArrayEquals(new byte[] { 0x1D, 0x21, 0x00 }, new S300PrinterCommand(null).getScaleResetCommand());
	}

	@Test
	public void logosArePrintedWhereTheirSequencesStand() throws Exception
	{
		// Logo 1 must appear where the top-logo sequence stands, and logo 2 where the bottom-logo
		// sequence stands.
		s300.setLogo(1, "TOP\n");
		s300.setLogo(2, "END\n");
		s300.printNormal(2, "\u001b|tLx\n\u001b|bL");
		assertPrinted("1C 2E 54 4F 50 0A 78 0A 45 4E 44 0A");
	}

	@Test
	public void lineCharsSpacingAndCharacterSetChangeTheBlock() throws Exception
	{
		s300.setRecLineChars(64);
		s300.setRecLineSpacing(40);
		s300.setCharacterSet(850);
		s300.printNormal(2, "a\n");
		assertPrinted("1B 74 02 1D 50 CB CB 1B 33 28 1B 4D 01");
		// These lines restore the values the shared service started with, so later tests see the
		// defaults.
		s300.setRecLineChars(48);
		s300.setRecLineSpacing(34);
		s300.setCharacterSet(437);
	}
}
