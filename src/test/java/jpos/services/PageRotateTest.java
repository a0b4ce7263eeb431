package jpos.services;

import static jpos.services.Host.assertRefused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.StandInPrinter.hex;
import static standin.StandInPrinter.toHex;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** rotatePrint (sideways pages and upside down) and page mode against the stand-in printer. */
public class PageRotateTest extends EnabledPrinterTest
{
	/** the text block's restore-default bytes (ESC|N) of the S300 family */
	static final String RESTORE = "1D 21 00 1B 61 30 1B 47 00 1B 2D 30 1C 2D 30 1D 28 4E 02 00 30 31 1D 42 00 ";
	/** EAN-13 "123456789012" as the S300 family sends it */
	static final String EAN13 = "1D 6B 43 0C 31 32 33 34 35 36 37 38 39 30 31 32";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A 16x2 bitmap: the top row black, the bottom row black only at its left end. */
	private String bitmap() throws Exception
	{
		BufferedImage image = new BufferedImage(16, 2, BufferedImage.TYPE_BYTE_BINARY);
		for (int x = 0; x < 16; x++)
		{
			image.setRGB(x, 1, x == 0 ? 0 : 0xFFFFFF);
		}
		// TemporaryFolder gives each test a fresh folder, so the fixed name cannot clash across
		// tests; a second call within one test would fail because the file already exists.
		File file = folder.newFile("mark.bmp");
		ImageIO.write(image, "bmp", file);
		return file.getPath();
	}

	/** Waits for the end of a page (FF and the automatic status command) and returns what was printed. */
	private String page() throws Exception
	{
		assertTrue(printer.waitForReceived(hex("0C 1D 61 0F"), 3000));
		return toHex(printer.printed());
	}

	@Test
	public void sidewaysDataIsCollectedAndSentAsOnePageAtTheNextRotation() throws Exception
	{
		POSPrinterService111 service = enabled("PrinterS300");
		String bmp = bitmap();
		// While this rotation is on, the print calls only collect data; the later rotatePrint(2,
		// 1) sends it as one page.
		service.rotatePrint(2, 258 | 0x1000 | 0x2000);
		service.printNormal(2, "AB\n");
		service.printBarCode(2, "123456789012", 104, 50, 2, -2, -13);
		service.printBitmap(2, bmp, -11, -1);
		service.rotatePrint(2, 1);
		String printed = page();
		int start = printed.indexOf("1B 4C 1D 50 CB CB 1B 54 01 1B 33 22 1B 57 00 00 00 00 40 02");
		// The first 1B 4C in the output must be where the page starts, so nothing of the page went
		// out before the rotation ended; the text, barcode and bitmap must all follow that start.
		assertTrue(printed, start > 0 && printed.indexOf("1B 4C") == start);
		assertTrue(printed, printed.indexOf("41 42 1B 4A 22") > start);
		assertTrue(printed, printed.indexOf(EAN13) > start);
		assertTrue(printed, printed.indexOf("1D 2A 02 04 ") > start);
		assertTrue(printed, printed.endsWith(" 1B 4A 00 0C"));

		// Cleared so that page() sees only the second page, which must end with the expected run
		// exactly.
		printer.clear();
		service.rotatePrint(2, 257);
		service.printNormal(2, "AB\n");
		service.rotatePrint(2, 1);
		assertTrue(page().endsWith("1C 2E 1B 4C 1D 50 CB CB 1B 54 03 1B 33 22 1B 57 00 00 00 00 40 02 18 00 " + RESTORE
				+ "41 42 1B 4A 22 1B 4A 00 0C"));
	}

	@Test
	public void upsideDownIsAppliedToTextBarcodesAndBitmaps() throws Exception
	{
		POSPrinterService111 service = enabled("PrinterS300");
		String bmp = bitmap();
		service.rotatePrint(2, 259 | 0x1000 | 0x2000);
		service.printNormal(2, "AB\n");
		service.printBarCode(2, "123456789012", 104, 50, 2, -2, -13);
		service.printBitmap(2, bmp, -11, -1);
		// the bitmap turned in the service: left aligned is now right, the rows swap and mirror
		assertTrue(printer.waitForPrinted(hex("1B 7B 00 1B 61 32 1B 4A 00 1D 76 30 00 04 00 02 00 00 01 00 00 FF FF 00 00"), 3000));
		String printed = toHex(printer.printed());
		assertTrue(printed, printed.startsWith("1B 7B 31 1B 56 30 "));
		assertTrue(printed, printed.contains(" 1B 7B 01 1B 52 00 1C 43 00 1C 2E 41 42 0A"));
		assertTrue(printed, printed.contains(" 1B 7B 31 1B 56 30 1D 68 32 1D 77 02 1D 48 02 1D 66 00 " + EAN13));
	}

	@Test
	public void rotationRefusalsAndAFlushRefusedByAnOpenCoverIsKept() throws Exception
	{
		POSPrinterService111 service = enabled("PrinterS300");
		// Rotation is refused on station 1, and value 2 is refused on station 2.
		assertRefused(106, 0, () -> service.rotatePrint(1, 258));
		assertRefused(106, 0, () -> service.rotatePrint(2, 2));
		service.rotatePrint(2, 258);
		service.printNormal(2, "AB\n");
		// Page mode cannot start while sideways data is being collected.
		assertRefused(106, 0, () -> service.pageModePrint(1));
		printer.setCoverOpen(true);
		assertTrue(host.waitStatus(11, 3000));
		// The closing rotation is refused while the cover is open, yet the collected AB is kept,
		// since the retry after the cover closes still prints it.
		assertRefused(114, 201, () -> service.rotatePrint(2, 1));
		// Clearing the events lets waitStatus(12) see only the new cover-closed status, not an
		// earlier 12 from enabling.
		host.clear();
		printer.setCoverOpen(false);
		assertTrue(host.waitStatus(12, 3000));
		service.rotatePrint(2, 1);
		assertTrue(page().contains("1B 54 01 1B 33 22 1B 57 00 00 00 00 40 02 18 00 " + RESTORE + "41 42"));
	}

	@Test
	public void pageModeBuffersTextAndPrintsItAsPages() throws Exception
	{
		POSPrinterService111 service = enabled("PrinterS300");
		service.setPageModeStation(2);
		service.setPageModePrintArea("0,0,100,200");
		service.setPageModeVerticalPosition(20);
		// pageModePrint(1) starts collecting; the text is held until pageModePrint(2) sends the
		// page.
		service.pageModePrint(1);
		service.printNormal(2, "\u001b|cAAB\nC\n");
		service.pageModePrint(2);
		String printed = page();
		assertTrue(printed, printed.startsWith("1B 4A 00 1D 50 CB CB 1B 4C " + RESTORE));
		// centred in the 100 dots of the area: AB at 38, C at 44
		assertTrue(printed, printed.endsWith(" 1C 2E 1B 54 00 1B 33 22 1B 57 00 00 00 00 64 00 C8 00 1B 4A 14 1B 24 00 00 1B 5C 26 00 1B 61 31 41 42 1B 4A 22 "
				+ "1B 24 00 00 1B 5C 2C 00 43 1B 4A 22 1B 24 00 00 1B 5C 00 00 1B 4A 00 0C"));

		printer.clear();
		// pageModePrint(3) after clearPrintArea still sends a page containing AB, so the text
		// collected before is not dropped by either call.
		service.clearPrintArea();
		service.pageModePrint(3);
		printed = page();
		assertTrue(printed, printed.startsWith("1B 4A 00 1D 50 CB CB 1B 4C "));
		assertTrue(printed, printed.contains(" 41 42 "));
		assertTrue(printed, printed.endsWith(" 1B 57 00 00 00 00 64 00 C8 00 18 0C"));

		service.setPageModeVerticalPosition(0);
		service.setPageModeHorizontalPosition(10);
		// Each of the four directions gets a fresh page with A at horizontal position 10. The
		// expected direction byte is direction - 1, for example 00 for direction 1 and 03 for
		// direction 4.
		for (int direction = 1; direction <= 4; direction++)
		{
			service.setPageModePrintDirection(direction);
			service.pageModePrint(1);
			service.printNormal(2, "A\n");
			printer.clear();
			service.pageModePrint(3);
			printed = page();
			assertTrue(printed, printed.contains(" 1C 2E 1B 54 0" + (direction - 1) + " 1B 33 22 1B 57 00 00 00 00 64 00 C8 00 1B 24 00 00 1B 5C 0A 00 41 1B 4A 22"));
		}

		service.pageModePrint(1);
		service.printNormal(2, "X\n");
		// After X is cancelled with 4, a page started and ended with nothing in it must send no 1B
		// 4C, and the Z printed afterwards goes straight out.
		service.pageModePrint(4);
		printer.clear();
		service.pageModePrint(1);
		service.pageModePrint(3);
		service.printNormal(2, "Z\n");
		assertTrue(printer.waitForPrinted(hex("5A 0A"), 3000));
		assertFalse(toHex(printer.printed()).contains("1B 4C"));
	}

	@Test
	public void pageModeRefusalsAndAPageRefusedByAnOpenCoverIsKept() throws Exception
	{
		POSPrinterService111 service = enabled("PrinterS300");
		// Area settings are refused before a page mode station is set, and station 1 is refused as
		// a station.
		assertRefused(106, 0, () -> service.setPageModePrintArea("0,0,100,200"));
		assertRefused(106, 0, () -> service.clearPrintArea());
		assertRefused(106, 0, () -> service.setPageModeStation(1));
		service.setPageModeStation(2);
		// A width of 577, an area of three numbers, direction 5 and negative positions are each
		// refused.
		assertRefused(106, 0, () -> service.setPageModePrintArea("0,0,577,200"));
		assertRefused(106, 0, () -> service.setPageModePrintArea("0,0,100"));
		assertRefused(106, 0, () -> service.setPageModePrintDirection(5));
		assertRefused(106, 0, () -> service.setPageModeHorizontalPosition(-1));
		assertRefused(106, 0, () -> service.setPageModeVerticalPosition(-1));
		// pageModePrint(2) and (4) are refused before a page has been started with 1.
		assertRefused(106, 0, () -> service.pageModePrint(2));
		assertRefused(106, 0, () -> service.pageModePrint(4));
		service.setPageModePrintArea("0,0,100,200");
		service.pageModePrint(1);
		service.printNormal(2, "AB\n");
		printer.setCoverOpen(true);
		assertTrue(host.waitStatus(11, 3000));
		// The refused print keeps the page, since pageModePrint(3) after the cover closes still
		// sends AB.
		assertRefused(114, 201, () -> service.pageModePrint(2));
		host.clear();
		printer.setCoverOpen(false);
		assertTrue(host.waitStatus(12, 3000));
		service.pageModePrint(3);
		assertTrue(page().contains(" 41 42 1B 4A 22 "));
	}

	@Test
	public void cds500HasNeitherSidewaysPrintingNorPageMode() throws Exception
	{
		POSPrinterService111 service = enabled("PrinterCDS500");
		// PrinterCDS500 refuses both rotations that PrinterS300 accepts, and refuses page mode.
		assertRefused(106, 0, () -> service.rotatePrint(2, 257));
		assertRefused(106, 0, () -> service.rotatePrint(2, 258));
		assertRefused(106, 0, () -> service.pageModePrint(1));
	}

	@Test
	public void the310SettingHoldsItsSidewaysChars() throws Exception
	{
		// The service is cast to BasePrinterService to read its current setting, whose page mode
		// width must be 78 for Printer310.
		BasePrinterService service = (BasePrinterService) enabled("Printer310");
		assertEquals(78, service.CBM_CurrentPrinterSetting.getPageModeWidth());
	}
}
