package jpos.services;

import static jpos.services.Host.assertRefused;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import jpos.POSPrinterConst;
import org.junit.Test;
import standin.StandInPrinter;

/** setBitmap into the printer's NV memory (entry property UseNVRAM 1) against the stand-in printer. */
public class NvBitmapTest extends EnabledPrinterTest
{
	@Test
	public void bitmapAboveAnEmptyNumberIsRefusedAndNothingIsStored() throws Exception
	{
		File bmp = File.createTempFile("nvram", ".bmp");
		bmp.deleteOnExit();
		assertTrue(ImageIO.write(new BufferedImage(8, 2, BufferedImage.TYPE_BYTE_BINARY), "bmp", bmp));
		// The property goes into the loader's shared entry before enabled() loads the service. The
		// finally block removes it so that later tests on PrinterS300 load without it.
		Host.entry("PrinterS300").addProperty("UseNVRAM", "1");
		try
		{
			POSPrinterService111 service = enabled("PrinterS300");
			printer.clear();
			assertRefused(111, 0, () -> service.setBitmap(2, POSPrinterConst.PTR_S_RECEIPT, bmp.getPath(),
					POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT));
			assertFalse(StandInPrinter.toHex(printer.printed()).contains("1C 71"));
		}
		finally
		{
			Host.entry("PrinterS300").removeProperty("UseNVRAM");
		}
	}
}
