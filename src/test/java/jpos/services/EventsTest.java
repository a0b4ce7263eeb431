package jpos.services;

import static jpos.services.Host.assertRefused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import jpos.JposConst;
import jpos.POSPrinterConst;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.StandInPrinter;

/**
 * Events and asynchronous output of PrinterS300, loaded through the JavaPOS loader, against the
 * stand-in printer.
 */
public class EventsTest
{
	private StandInPrinter printer;
	private POSPrinterService111 ptr;
	/**
	 * JUnit creates a new instance for each test, so every test starts with a fresh, empty event
	 * list.
	 */
	private Host host = new Host();

	@Before
	public void enable() throws Exception
	{
		printer = new StandInPrinter().serveTcp(0);
		ptr = (POSPrinterService111) Host.load("PrinterS300", printer);
		ptr.open("PrinterS300", host);
		ptr.claim(3000);
		// Power notification is set while the device is still disabled. With it on, enabling
		// delivers 2001 ahead of the cover and paper statuses, giving the baseline 2001, 12, 26
		// checked below.
		ptr.setPowerNotify(JposConst.JPOS_PN_ENABLED);
		ptr.setDeviceEnabled(true);
		assertTrue(host.waitStatus(POSPrinterConst.PTR_SUE_REC_PAPEROK, 3000));
		assertEquals(Arrays.asList(2001, 12, 26), host.statuses());
	}

	@After
	public void stop() throws Exception
	{
		try
		{
			ptr.close();
		}
		finally
		{
			printer.close();
		}
	}

	interface Change
	{
		void run() throws Exception;
	}

	/** Runs the change, then waits until the statuses delivered so far are exactly these. */
	private void expect(Change change, Integer... statuses) throws Exception
	{
		// The expected list is the current statuses plus the new ones, taken before the change
		// runs so that statuses the change triggers cannot slip into the baseline. waitEvents
		// waits for the total count, and the equality check then catches missing, extra or
		// reordered statuses, including a timeout.
		List<Integer> all = new ArrayList<Integer>(host.statuses());
		all.addAll(Arrays.asList(statuses));
		change.run();
		host.waitEvents(jpos.events.StatusUpdateEvent.class, all.size(), 3000);
		assertEquals(all, host.statuses());
	}

	/** Waits until getCoverOpen() has this value. */
	private void awaitCoverOpen(boolean open) throws Exception
	{
		long end = System.currentTimeMillis() + 3000;
		while (ptr.getCoverOpen() != open)
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@Test
	public void statusUpdatesAndPropertiesFollowThePrinter() throws Exception
	{
		expect(() -> printer.setCoverOpen(true), 11);
		assertTrue(ptr.getCoverOpen());
		// While the cover is open, a print is refused with 114 and extended code 201; an empty
		// receipt below gives 203 instead.
		assertRefused(114, 201, () -> ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "x\n"));
		expect(() -> printer.setCoverOpen(false), 12);
		assertFalse(ptr.getCoverOpen());
		expect(() -> printer.setPaperEmpty(true), 24);
		assertTrue(ptr.getRecEmpty());
		assertRefused(114, 203, () -> ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "x\n"));
		expect(() -> printer.setPaperEmpty(false), 26);
		assertFalse(ptr.getRecEmpty());
		expect(() -> printer.setPaperNearEnd(true), 25);
		assertTrue(ptr.getRecNearEnd());
		expect(() -> printer.setPaperNearEnd(false), 26);
		assertFalse(ptr.getRecNearEnd());
		// Going offline and back online gives 2004 and then 2001, and getPowerState moves with
		// them.
		expect(() -> printer.setOffline(true), 2004);
		assertEquals(JposConst.JPOS_PS_OFF_OFFLINE, ptr.getPowerState());
		expect(() -> printer.setOffline(false), 2001);
		assertEquals(JposConst.JPOS_PS_ONLINE, ptr.getPowerState());
	}

	@Test
	public void frozenEventsWaitIdleComesOnceAndReleaseDropsTheQueue() throws Exception
	{
		// While events are frozen, the service sees the cover open and close (the property
		// changes), but the host still has only the three statuses from enabling. Unfreezing then
		// delivers 11 and 12 in order.
		ptr.setFreezeEvents(true);
		printer.setCoverOpen(true);
		awaitCoverOpen(true);
		printer.setCoverOpen(false);
		awaitCoverOpen(false);
		assertEquals(3, host.statuses().size());
		expect(() -> ptr.setFreezeEvents(false), 11, 12);

		// one idle event, no second one before the next event
		expect(() -> ptr.setFlagWhenIdle(true), 1001);
		// The exact-list check would fail if a second 1001 arrived together with this 11.
		expect(() -> printer.setCoverOpen(true), 11);

		// an event queued before release is not delivered after it
		ptr.setFreezeEvents(true);
		printer.setCoverOpen(false);
		awaitCoverOpen(false);
		// The 12 from the cover closing is still in the frozen queue when release runs. After
		// unfreezing, claiming and enabling again, expect() sees only the new 11 appended, which
		// could not hold if that 12 had been delivered.
		ptr.release();
		ptr.setFreezeEvents(false);
		ptr.claim(3000);
		ptr.setDeviceEnabled(true);
		expect(() -> printer.setCoverOpen(true), 11);
	}

	@Test
	public void asyncJobsReturnAtOnceAndCompleteInOrder() throws Exception
	{
		// An 8x2 one-bit image with a single white pixel, written to a temporary BMP file for
		// printBitmap.
		File bmp = File.createTempFile("events", ".bmp");
		bmp.deleteOnExit();
		BufferedImage image = new BufferedImage(8, 2, BufferedImage.TYPE_BYTE_BINARY);
		image.setRGB(0, 0, 0xFFFFFF);
		assertTrue(ImageIO.write(image, "bmp", bmp));

		// In async mode each print call returns once its job is queued, and getOutputID then gives
		// that job's ID. The three IDs must rise.
		ptr.setAsyncMode(true);
		printer.clear();
		ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "first\n");
		int first = ptr.getOutputID();
		ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "4901234567894", POSPrinterConst.PTR_BCS_EAN13, 50, 2,
				POSPrinterConst.PTR_BC_LEFT, POSPrinterConst.PTR_BC_TEXT_NONE);
		int second = ptr.getOutputID();
		ptr.printBitmap(POSPrinterConst.PTR_S_RECEIPT, bmp.getPath(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT);
		int third = ptr.getOutputID();
		assertTrue(first < second && second < third);

		List<OutputCompleteEvent> done = host.waitEvents(OutputCompleteEvent.class, 3, 5000);
		assertEquals(3, done.size());
		assertEquals(Arrays.asList(first, second, third),
				Arrays.asList(done.get(0).getOutputID(), done.get(1).getOutputID(), done.get(2).getOutputID()));
		String printed = StandInPrinter.toHex(printer.printed());
		int text = printed.indexOf(StandInPrinter.toHex("first".getBytes()));
		int barcode = printed.indexOf("1D 6B 43");
		int raster = printed.indexOf("1D 76 30 00");
		assertTrue(printed, 0 <= text && text < barcode && barcode < raster);
	}

	@Test
	public void failedAsyncJobIsRetriedClearedOrDroppedByClearOutput() throws Exception
	{
		ptr.setAsyncMode(true);
		// RETRY: sent again once the printer is back
		host.errorResponse = JposConst.JPOS_ER_RETRY;
		expect(() -> printer.setOffline(true), 2004);
		ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "retried\n");
		ErrorEvent error = host.waitEvents(ErrorEvent.class, 1, 3000).get(0);
		assertEquals(JposConst.JPOS_E_OFFLINE, error.getErrorCode());
		assertEquals(JposConst.JPOS_EL_OUTPUT, error.getErrorLocus());
		// A second ErrorEvent within 300 ms would mean the job was sent again while still offline;
		// waitEvents returns the one event it has once its timeout ends.
		assertEquals("not sent again while offline", 1, host.waitEvents(ErrorEvent.class, 2, 300).size());
		printer.setOffline(false);
		assertTrue(printer.waitForPrinted("retried".getBytes(), 3000));
		// The retried job keeps its ID, so its completion carries the last output ID.
		assertEquals(ptr.getOutputID(), host.waitEvents(OutputCompleteEvent.class, 1, 3000).get(0).getOutputID());

		// CLEAR: dropped
		host.clear();
		host.errorResponse = JposConst.JPOS_ER_CLEAR;
		expect(() -> printer.setCoverOpen(true), 11);
		ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "cleared\n");
		error = host.waitEvents(ErrorEvent.class, 1, 3000).get(0);
		// The queued job's cover error reaches the host with the same codes a synchronous print is
		// refused with, 114 and 201.
		assertEquals(114, error.getErrorCode());
		assertEquals(201, error.getErrorCodeExtended());
		assertEquals(JposConst.JPOS_EL_OUTPUT, error.getErrorLocus());

		// clearOutput: the job waiting for its error response, the queued job and the queued
		// output events go
		ptr.setFreezeEvents(true);
		printer.setCoverOpen(false);
		awaitCoverOpen(false);
		ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "done\n");
		assertTrue(printer.waitForPrinted("done".getBytes(), 3000));
		printer.setCoverOpen(true);
		awaitCoverOpen(true);
		// "waiting" is held by the open cover with its ErrorEvent frozen, so the job waits for an
		// error response, and "queued" sits behind it.
		ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "waiting\n");
		ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "queued\n");
		ptr.clearOutput();
		printer.setCoverOpen(false);
		awaitCoverOpen(false);
		ptr.setFreezeEvents(false);
		ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "last\n");
		assertTrue(printer.waitForPrinted("last".getBytes(), 3000));
		List<OutputCompleteEvent> done = host.waitEvents(OutputCompleteEvent.class, 1, 3000);
		assertEquals(1, done.size());
		assertEquals(ptr.getOutputID(), done.get(0).getOutputID());
		// Only the CLEAR case's ErrorEvent was ever delivered; the one for "waiting" went with
		// clearOutput, as did the completion of "done".
		assertEquals(1, host.of(ErrorEvent.class).size());
		String printed = new String(printer.printed());
		assertFalse(printed, printed.contains("cleared") || printed.contains("waiting") || printed.contains("queued"));
	}
}
