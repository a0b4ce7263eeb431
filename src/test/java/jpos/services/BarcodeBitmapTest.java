/*
 * Each test opens a named printer service through the JavaPOS loader, aimed at a StandInPrinter
 * that records the bytes it receives. The test then calls print methods and compares the recorded
 * hex with expected command strings. Those strings are built from shared pieces (RASTER, BITMAP,
 * BITMAP_X2, barcode, ITF), so a change in command layout is made there. Refused calls are checked
 * with assertRefused against an error code and extended code, usually followed by a check that
 * nothing reached the printer. Connections stay in a list until stop disconnects them, and only
 * then is the printer closed.
 */
package jpos.services;

import static jpos.services.Host.assertRefused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static standin.StandInPrinter.hex;
import static standin.StandInPrinter.toHex;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jpos.POSPrinterConst;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.StandInPrinter;

/**
 * Barcodes, bitmaps (file, memory, stored in RAM and NV memory) and transactions, through the
 * loader, against the stand-in printer.
 */
public class BarcodeBitmapTest
{
	/** A 16x8 picture, left half white, right half black: per row 00 FF, padded to 4 bytes. */
	static final String RASTER = rep("00 FF 00 00 ", 8);
	/**
	 * Expected output of the 16x8 picture printed as is and centred; RASTER is its 8 rows of 4
	 * bytes each.
	 */
	static final String BITMAP = "1B 7B 00 1B 61 31 1B 4A 00 1D 76 30 00 04 00 08 00 " + RASTER + "1B 61 30 1D 4C 00 00";
	/** The same picture scaled to 32 dots wide. */
	static final String BITMAP_X2 = "1B 7B 00 1B 61 31 1B 4A 00 1D 76 30 00 04 00 10 00 " + rep("00 00 FF FF ", 16)
			+ "1B 61 30 1D 4C 00 00";
	/**
	 * Expected output of printBarCode for "123456" in ITF, centred, without text; it is shared by
	 * the transaction test.
	 */
	static final String ITF = barcode("1B 61 31", "00", "46 06 31 32 33 34 35 36");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Recreated for each test, so recorded bytes never carry over between tests.
	 */
	private StandInPrinter printer;
	/**
	 * The 1-bit 16x8 BMP used by most bitmap tests.
	 */
	private File bmp;
	/** The loader's connection closes its service when it is finalized, so it is kept here. */
	private final List<JposServiceConnection> connections = new ArrayList<JposServiceConnection>();

	@Before
	public void start() throws Exception
	{
		// open copies this instance's getPort() into each entry's PortNumber, so every service
		// opened in a test talks to it.
		printer = new StandInPrinter().serveTcp(0);
		bmp = image(new BufferedImage(16, 8, BufferedImage.TYPE_BYTE_BINARY), "bmp");
	}

	@After
	public void stop() throws Exception
	{
		// Services are closed before the printer they talk to goes away.
		for (JposServiceConnection c : connections)
		{
			c.disconnect();
		}
		printer.close();
	}

	static String rep(String s, int n)
	{
		// n NUL characters, each replaced by s: rep("AB ", 2) gives "AB AB ".
		return new String(new char[n]).replace("\0", s);
	}

	static String barcode(String align, String hri, String data)
	{
		// Only the alignment part, the HRI position byte and the symbology data differ between the
		// expected barcodes.
		return "1B 4A 00 1B 47 00 1B 2D 30 1C 2D 30 " + align + " 1B 7B 30 1B 56 30 1D 68 32 1D 77 02 1D 48 " + hri
				+ " 1D 66 00 1D 6B " + data + " 1B 61 30 1D 4C 00 00";
	}

	/** Writes the picture, left half white, right half black (the palette's nearest colours). */
	File image(BufferedImage image, String format) throws Exception
	{
		for (int x = 0; x < image.getWidth(); x++)
		{
			// Only 8 rows are filled, so every image passed here is 8 dots high.
			for (int y = 0; y < 8; y++)
			{
				// For a width of 10, x 0 to 4 is white and x 5 to 9 is black.
				image.setRGB(x, y, x < image.getWidth() / 2 ? 0xffffffff : 0xff000000);
			}
		}
		// Created inside the TemporaryFolder, so the rule deletes it after the test.
		File file = File.createTempFile("picture", "." + format, folder.getRoot());
		// ImageIO.write returns false when no writer exists for the format, which would leave the
		// file empty.
		assertTrue(ImageIO.write(image, format, file));
		return file;
	}

	/** Loads (as Host.load does), opens, claims and enables a printer service. */
	POSPrinterService111 open(String name) throws Exception
	{
		JposServiceConnection connection = JposServiceLoader.findService(name);
		// The port is written into the entry before the service is created, because services read
		// their entry at open.
		Host.entry(name).modifyPropertyValue("PortNumber", String.valueOf(printer.getPort()));
		connection.connect();
		connections.add(connection);
		POSPrinterService111 service = (POSPrinterService111) connection.getService();
		Host host = new Host();
		service.open(name, host);
		service.claim(3000);
		service.setDeviceEnabled(true);
		// Waits up to 3 s for the paper-OK status, which shows the service has reached the
		// printer.
		assertTrue(host.waitStatus(POSPrinterConst.PTR_SUE_REC_PAPEROK, 3000));
		// Drops the bytes sent while enabling, so assertions see only what the test prints.
		printer.clear();
		return service;
	}

	void assertPrinted(String expected) throws Exception
	{
		// Waits up to 3 s and shows the recorded hex on failure. The equality then catches extra
		// bytes, and clear resets for the next print.
		assertTrue(toHex(printer.printed()), printer.waitForPrinted(hex(expected), 3000));
		assertEquals(expected, toHex(printer.printed()));
		printer.clear();
	}


	@Test
	public void barcodesOfEachSymbologyWithTextAndAlignment() throws Exception
	{
		POSPrinterService111 s = open("PrinterS300");
		// Alignment -2 (centre) gives align bytes 1B 61 31, and TEXT_BELOW gives HRI byte 02.
		s.printBarCode(2, "01234567890", POSPrinterConst.PTR_BCS_UPCA, 50, 2, -2, POSPrinterConst.PTR_BC_TEXT_BELOW);
		assertPrinted(barcode("1B 61 31", "02", "41 0B 30 31 32 33 34 35 36 37 38 39 30"));
		// The spaces are trimmed: 14 characters become 12 digits, hence the length byte 0C. Left
		// (-1) gives 1B 61 30 and no text gives 00.
		s.printBarCode(2, " 490123456789 ", POSPrinterConst.PTR_BCS_EAN13, 50, 2, -1, POSPrinterConst.PTR_BC_TEXT_NONE);
		assertPrinted(barcode("1B 61 30", "00", "43 0C 34 39 30 31 32 33 34 35 36 37 38 39"));
		s.printBarCode(2, "ABC-12", POSPrinterConst.PTR_BCS_Code39, 50, 2, -3, POSPrinterConst.PTR_BC_TEXT_ABOVE);
		assertPrinted(barcode("1B 61 32", "01", "45 06 41 42 43 2D 31 32"));
		// A numeric alignment is a dot position: 30 (0x1E) becomes 1D 4C 1E 00 in place of an
		// align command.
		s.printBarCode(2, "{BAb1", POSPrinterConst.PTR_BCS_Code128, 50, 2, 30, POSPrinterConst.PTR_BC_TEXT_NONE);
		assertPrinted(barcode("1D 4C 1E 00", "00", "49 05 7B 42 41 62 31"));
		s.printBarCode(2, "123456", POSPrinterConst.PTR_BCS_ITF, 50, 2, -2, POSPrinterConst.PTR_BC_TEXT_NONE);
		assertPrinted(ITF);
		// 503 is not in the support list
		assertRefused(106, 0, () -> s.validateData(2, "\u001b|24Rs503h50w2a-2t-11d123456e"));
		assertRefused(106, 0, () -> s.printBarCode(2, "123456", 503, 50, 2, -2, -11));
		// a barcode made twice is as wide the second time
		CreateBarCode code93 = new CreateBarCode(2, null);
		code93.create("a", POSPrinterConst.PTR_BCS_Code93, 50, 2, 0, 0, 576);
		int width = code93.getWidth();
		code93.create("a", POSPrinterConst.PTR_BCS_Code93, 50, 2, 0, 0, 576);
		assertEquals(width, code93.getWidth());

		// 106 is JPOS_E_ILLEGAL; heights 0 and 256 are both refused.
		assertRefused(106, 0, () -> s.printBarCode(2, "123456", POSPrinterConst.PTR_BCS_ITF, 0, 2, -2, -11));
		assertRefused(106, 0, () -> s.printBarCode(2, "123456", POSPrinterConst.PTR_BCS_ITF, 256, 2, -2, -11));
		assertRefused(106, 0, () -> s.printBarCode(2, "   ", POSPrinterConst.PTR_BCS_ITF, 50, 2, -2, -11));
		// Five digits are refused, while the six digits above printed.
		assertRefused(106, 0, () -> s.printBarCode(2, "12345", POSPrinterConst.PTR_BCS_ITF, 50, 2, -2, -11));
		assertEquals("", toHex(printer.printed()));
		POSPrinterService111 cds500 = open("PrinterCDS500");
		// PrinterCDS500 refuses an ITF barcode that PrinterS300 printed.
		assertRefused(106, 0, () -> cds500.printBarCode(2, "123456", POSPrinterConst.PTR_BCS_ITF, 50, 2, -2, -11));
		assertEquals("", toHex(printer.printed()));
	}

	@Test
	public void bitmapsFromFiles() throws Exception
	{
		POSPrinterService111 s = open("PrinterS300");
		s.printBitmap(2, bmp.getPath(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
		assertPrinted(BITMAP);
		// A PNG of the same picture, scaled to 32 dots, prints the same bytes as the scaled BMP.
		s.printBitmap(2, image(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "png").getPath(), 32, POSPrinterConst.PTR_BM_CENTER);
		assertPrinted(BITMAP_X2);
		s.printBitmap(2, bmp.getPath(), 32, POSPrinterConst.PTR_BM_CENTER);
		assertPrinted(BITMAP_X2);
		// scaling a BMP file leaves it closed
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			assertNotEquals(bmp.getCanonicalPath(), fd.getCanonicalPath());
		}
		// A missing file gives 109 (JPOS_E_NOEXIST).
		assertRefused(109, 0, () -> s.printBitmap(2, new File(folder.getRoot(), "none.bmp").getPath(), -11, -2));
		// An empty non-image file gives 114 (JPOS_E_EXTENDED) with 207 (PTR_EBAD_FORMAT).
		assertRefused(114, 207, () -> s.printBitmap(2, folder.newFile("picture.txt").getPath(), -11, -2));
		// a file the image library cannot decode
		File junk = Files.write(new File(folder.getRoot(), "junk.png").toPath(), new byte[2]).toFile();
		assertRefused(114, 207, () -> new BMP(junk, 0, -11));

		// CDS500: 8-dot columns (ESC *), one slice of 16 columns
		POSPrinterService111 cds500 = open("PrinterCDS500");
		cds500.printBitmap(2, bmp.getPath(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
		// Each of the 16 column bytes covers all 8 rows: 8 white columns of 00, then 8 black
		// columns of FF.
		assertPrinted("1B 7B 00 1B 61 31 1B 4A 00 1B 2A 00 10 00 " + rep("00 ", 8) + rep("FF ", 8) + "1B 4A 10 1B 61 30");
	}

	@Test
	public void memoryBitmapScaledToAWidth() throws Exception
	{
		POSPrinterService111 s = open("PrinterS300");
		byte[] data = Files.readAllBytes(bmp.toPath());
		s.printMemoryBitmap(2, data, POSPrinterConst.PTR_BMT_BMP, 32, POSPrinterConst.PTR_BM_CENTER);
		assertPrinted(BITMAP_X2);
		// Any bitmap type other than PTR_BMT_BMP is refused here.
		assertRefused(106, 0, () -> s.printMemoryBitmap(2, data, 2, 32, -2));
		assertEquals("", toHex(printer.printed()));
	}

	@Test
	public void memoryBitmapsOfOtherHeadersAndDepths() throws Exception
	{
		POSPrinterService111 s = open("PrinterS300");
		// the 1bpp picture with a 108-byte info header
		byte[] v3 = Files.readAllBytes(bmp.toPath());
		// A 108-byte info header is 68 bytes longer than the 40-byte one, so the new buffer grows
		// by 68.
		ByteBuffer v4 = ByteBuffer.allocate(v3.length + 68).order(ByteOrder.LITTLE_ENDIAN);
		// The 54 header bytes are copied, and the next 68 stay zero as the header's added fields.
		v4.put(v3, 0, 54).position(122);
		// The palette and pixels follow at 122. The pixel offset at byte 10 moves from 62 to 130,
		// and the header size at byte 14 becomes 108.
		v4.put(v3, 54, v3.length - 54).putInt(10, v3[10] + 68).putInt(14, 108);
		s.printMemoryBitmap(2, v4.array(), POSPrinterConst.PTR_BMT_BMP, -11, -2);
		assertPrinted(BITMAP);
		// 24bpp, 10 dots wide: the row padding after the last, black dot stays white
		File rgb = image(new BufferedImage(10, 8, BufferedImage.TYPE_3BYTE_BGR), "bmp");
		s.printMemoryBitmap(2, Files.readAllBytes(rgb.toPath()), POSPrinterConst.PTR_BMT_BMP, -11, -2);
		// Dots 5 to 9 black on a 10-dot row give bits 00000111 11000000, that is 07 C0, with the
		// padding left white.
		assertPrinted(BITMAP.replace(RASTER, rep("07 C0 00 00 ", 8)));
		// 8bpp and 4bpp whose palette holds black and grey only
		byte[] grey = new byte[256];
		// Index 0 stays black (0) and every other entry is grey 0x40, so the palette has no white.
		java.util.Arrays.fill(grey, 1, 256, (byte) 0x40);
		for (IndexColorModel palette : new IndexColorModel[] { new IndexColorModel(8, 256, grey, grey, grey),
				new IndexColorModel(4, 16, grey, grey, grey) })
		{
			// TYPE_BYTE_BINARY accepts the 4-bit palette, while TYPE_BYTE_INDEXED takes the 8-bit
			// one.
			int type = palette.getPixelSize() == 8 ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_BYTE_BINARY;
			byte[] data = Files.readAllBytes(image(new BufferedImage(16, 8, type, palette), "bmp").toPath());
			assertRefused(114, 207, () -> s.printMemoryBitmap(2, data, POSPrinterConst.PTR_BMT_BMP, -11, -2));
		}
		assertEquals("", toHex(printer.printed()));
	}

	@Test
	public void bitmapStoredInRamPrintsFromText() throws Exception
	{
		POSPrinterService111 s = open("PrinterS300");
		// Storing bitmap 1 sends nothing to the printer.
		s.setBitmap(1, 2, bmp.getPath(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
		assertEquals("", toHex(printer.printed()));
		// The escape sequence prints stored bitmap 1 inside normal text.
		s.printNormal(2, "\u001b|1B");
		String tail = "1B 4A 00 " + BITMAP + " 1B 4A 00";
		assertTrue(printer.waitForPrinted(hex(tail), 3000));
		assertTrue(toHex(printer.printed()).endsWith(tail));
		// Bitmap number 21 is refused.
		assertRefused(106, 0, () -> s.setBitmap(21, 2, bmp.getPath(), -11, -2));
	}

	/** The service waits 10 s (the minimum) for the printer to write NV memory. */
	@Test
	public void bitmapStoredInNvMemory() throws Exception
	{
		// The entry is changed before open, and finally removes the property whether open succeeds
		// or not, so later opens of PrinterS300 don't use NV memory.
		Host.entry("PrinterS300").addProperty("UseNVRAM", "1");
		POSPrinterService111 s;
		try
		{
			s = open("PrinterS300");
		}
		finally
		{
			Host.entry("PrinterS300").removeProperty("UseNVRAM");
		}
		s.setBitmap(1, 2, bmp.getPath(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
		// FS q 1, 2x1 units of 8 dots, 8-dot columns
		assertPrinted("1B 7B 00 1C 71 01 02 00 01 00 " + rep("00 ", 8) + rep("FF ", 7) + "FF");
		s.printNormal(2, "\u001b|1B");
		// Printing the stored bitmap now sends a short command that refers to the NV image instead
		// of the raster.
		assertTrue(printer.waitForPrinted(hex("1C 70 01 00"), 3000));
		assertTrue(toHex(printer.printed()).endsWith("1C 2E 1C 70 01 00"));
	}

	@Test
	public void transactionIsHeldUntilItEnds() throws Exception
	{
		POSPrinterService111 s = open("PrinterS300");
		s.transactionPrint(2, POSPrinterConst.PTR_TP_TRANSACTION);
		s.printNormal(2, "AB\n");
		s.printBarCode(2, "123456", POSPrinterConst.PTR_BCS_ITF, 50, 2, -2, -11);
		s.printBitmap(2, bmp.getPath(), -11, -2);
		// 300 ms gives held output time to appear; none must.
		Thread.sleep(300);
		assertEquals("", toHex(printer.printed()));
		// A control value of 13 is refused and leaves the transaction open.
		assertRefused(106, 0, () -> s.transactionPrint(2, 13));
		// Ending the transaction sends the text, barcode and bitmap in the order they were called.
		s.transactionPrint(2, POSPrinterConst.PTR_TP_NORMAL);
		String tail = "41 42 0A " + ITF + " " + BITMAP;
		assertTrue(printer.waitForPrinted(hex(tail), 3000));
		assertTrue(toHex(printer.printed()).endsWith(tail));
	}
}
