package jpos.services;

import static jpos.services.Host.assertRefused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.StandInPrinter.hex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.StandInPrinter;

/**
 * Cash drawer jobs, through the JavaPOS loader against the stand-in printer over
 * Ethernet.
 */
public class CashDrawerTest
{
	private StandInPrinter printer;
	private Host host;
	private final List<BaseService> services = new ArrayList<BaseService>();

	@Before
	public void start() throws Exception
	{
		printer = new StandInPrinter().serveTcp(0);
		host = new Host();
		// addProperty: modifyPropertyValue changes only keys the entry already has
		Host.entry("CashDrawer").addProperty("OnTime", "3");
		Host.entry("CashDrawer").addProperty("Pin3", "1");
	}

	@After
	public void stop()
	{
		for (BaseService service : services)
		{
			try
			{
				service.close();
			}
			catch (JposException e)
			{
				// closed by the test
			}
		}
		printer.close();
	}

	/**
	 * Loads and opens a service with the given callbacks and casts it to whatever type the caller
	 * assigns it to. The cast is unchecked, so a wrong target type shows up only at the caller's
	 * assignment, as a ClassCastException.
	 */
	private <T> T load(String name, Host callbacks) throws Exception
	{
		BaseService service = (BaseService) Host.load(name, printer);
		// The service is registered before open, so stop() closes it even when open throws.
		services.add(service);
		service.open(name, callbacks);
		@SuppressWarnings("unchecked")
		T t = (T) service;
		return t;
	}

	private CashDrawerService111 claimEnable(String name) throws Exception
	{
		CashDrawerService111 drawer = load(name, host);
		drawer.claim(3000);
		drawer.setDeviceEnabled(true);
		return drawer;
	}

	/**
	 * Polls every 20 ms until the condition holds or the time is up, then evaluates it once more
	 * so that a condition turning true at the deadline still counts. With a timeout of 0, the
	 * condition is evaluated twice and never slept on.
	 */
	private static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		return condition.call();
	}

	@Test
	public void claimedDrawerKicksWithItsOnTimeAndReleases() throws Exception
	{
		CashDrawerService111 drawer = claimEnable("CashDrawer");
		drawer.openDrawer();
		assertTrue(printer.waitForPrinted(hex("10 14 01 00 03"), 2000));
		drawer.setDeviceEnabled(false);
		drawer.release();
		assertTrue(waitFor(() -> printer.connectionCount() == 0, 2000));
		drawer.close();
	}

	@Test
	public void enableWithoutClaimOpensThePortItself() throws Exception
	{
		CashDrawerService111 drawer = load("CashDrawer", host);
		// Enabling without a claim is accepted here and connects the port on its own, while
		// getClaimed stays false.
		drawer.setDeviceEnabled(true);
		assertFalse(drawer.getClaimed());
		drawer.openDrawer();
		assertTrue(printer.waitForPrinted(hex("10 14 01 00 03"), 2000));
		drawer.setDeviceEnabled(false);
		// Disabling alone closes that connection, with no release needed.
		assertTrue(waitFor(() -> printer.connectionCount() == 0, 2000));
		drawer.close();
	}

	@Test
	public void printerAndDrawerShareOneSocket() throws Exception
	{
		Host printerHost = new Host();
		POSPrinterService111 pos = load("PrinterS300", printerHost);
		pos.claim(3000);
		pos.setDeviceEnabled(true);
		assertTrue(printerHost.waitStatus(POSPrinterConst.PTR_SUE_REC_PAPEROK, 3000));
		// CashDrawerShared joins the printer's connection instead of opening a second one, so the
		// count stays at 1.
		CashDrawerService111 drawer = claimEnable("CashDrawerShared");
		assertEquals(1, printer.connectionCount());
		drawer.openDrawer();
		assertTrue(printer.waitForPrinted(hex("10 14 01 00 05"), 2000));
		drawer.close();
		pos.checkHealth(JposConst.JPOS_CH_EXTERNAL);
		assertTrue(printer.waitForPrinted(hex("1D 28 41 02 00 00 02"), 2000));
		pos.close();
		assertTrue(waitFor(() -> printer.connectionCount() == 0, 2000));
	}

	@Test
	public void drawerOpenedFollowsTheDrawerInvertedByPin3() throws Exception
	{
		CashDrawerService111 drawer = claimEnable("CashDrawer");
		printer.setDrawerOpen(true);
		assertTrue(waitFor(() -> drawer.getDrawerOpened(), 2000));
		printer.setDrawerOpen(false);
		assertTrue(waitFor(() -> !drawer.getDrawerOpened(), 2000));
		drawer.close();

		Host.entry("CashDrawer").addProperty("Pin3", "0");
		CashDrawerService111 inverted = claimEnable("CashDrawer");
		assertTrue(waitFor(() -> inverted.getDrawerOpened(), 2000));
		inverted.close();
	}

	@Test
	public void drawerChangesGiveStatusUpdateEvents() throws Exception
	{
		CashDrawerService111 drawer = claimEnable("CashDrawer");
		printer.setDrawerOpen(true);
		assertTrue(host.waitStatus(CashDrawerConst.CASH_SUE_DRAWEROPEN, 3000));
		printer.setDrawerOpen(false);
		assertTrue(host.waitStatus(CashDrawerConst.CASH_SUE_DRAWERCLOSED, 3000));
		drawer.close();
	}

	@Test(timeout = 10000)
	public void waitForDrawerCloseBeepsUntilTheDrawerIsClosed() throws Exception
	{
		CashDrawerService111 drawer = claimEnable("CashDrawer");
		// With the drawer already closed, the call must return without sending 1B 1E, which is
		// then checked with no wait.
		drawer.waitForDrawerClose(100, 1000, 100, 100);
		assertFalse(printer.waitForPrinted(hex("1B 1E"), 0));

		printer.setDrawerOpen(true);
		assertTrue(waitFor(() -> drawer.getDrawerOpened(), 2000));
		Thread closer = new Thread(() -> {
			try
			{
				if (printer.waitForPrinted(hex("1B 1E"), 3000))
				{
					printer.setDrawerOpen(false);
				}
			}
			catch (InterruptedException e)
			{
				// test over
			}
		});
		closer.start();
		// Blocks the test thread until the drawer is closed; if it never returns, the 10000 ms
		// test timeout ends the test.
		drawer.waitForDrawerClose(300, 1000, 100, 100);
		closer.join();
		assertTrue(printer.waitForPrinted(hex("1B 1E"), 0));
		assertFalse(drawer.getDrawerOpened());
		drawer.close();
	}

	@Test
	public void refusedClaimEnableStatesAndArguments() throws Exception
	{
		CashDrawerService111 drawer = load("CashDrawer", host);
		printer.setOffline(true);
		assertRefused(JposConst.JPOS_E_ILLEGAL, 60003, () -> drawer.claim(1000));
		printer.setSilent(true);
		assertRefused(JposConst.JPOS_E_ILLEGAL, 60002, () -> drawer.setDeviceEnabled(true));
		assertTrue(waitFor(() -> printer.connectionCount() == 0, 2000));
		printer.setSilent(false);
		printer.setOffline(false);
		drawer.claim(3000);
		// When claimed but not yet enabled, both openDrawer and waitForDrawerClose are refused as
		// disabled.
		assertRefused(JposConst.JPOS_E_DISABLED, 0, () -> drawer.openDrawer());
		assertRefused(JposConst.JPOS_E_DISABLED, 0, () -> drawer.waitForDrawerClose(100, 100, 100, 100));
		drawer.setDeviceEnabled(true);
		// Each row puts exactly one of the four arguments at 0 or at 30001 with the others at 1,
		// so each argument is tried alone at both values.
		int[][] bad = { { 0, 1, 1, 1 }, { 30001, 1, 1, 1 }, { 1, 0, 1, 1 }, { 1, 30001, 1, 1 }, { 1, 1, 0, 1 },
				{ 1, 1, 30001, 1 }, { 1, 1, 1, 0 }, { 1, 1, 1, 30001 } };
		for (int[] a : bad)
		{
			assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> drawer.waitForDrawerClose(a[0], a[1], a[2], a[3]));
		}
		drawer.close();
	}

	@Test
	public void checkHealthExternalKicksTheDrawer() throws Exception
	{
		CashDrawerService111 drawer = claimEnable("CashDrawer");
		// Only the external level is accepted; the internal and interactive levels are refused as
		// illegal.
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> drawer.checkHealth(JposConst.JPOS_CH_INTERNAL));
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> drawer.checkHealth(JposConst.JPOS_CH_INTERACTIVE));
		drawer.checkHealth(JposConst.JPOS_CH_EXTERNAL);
		assertEquals("External HCheck: Successful", drawer.getCheckHealthText());
		assertTrue(printer.waitForPrinted(hex("10 14 01 00 03"), 2000));

		printer.setOffline(true);
		assertTrue(waitFor(() -> offlineRefused(drawer), 3000));
		assertEquals("External HCheck: Not Responding", drawer.getCheckHealthText());
		drawer.close();
	}

	/**
	 * Returns true only when checkHealth fails with JPOS_E_OFFLINE. A success or any other
	 * JposException code gives false, so waitFor keeps polling.
	 */
	private static boolean offlineRefused(CashDrawerService111 drawer) throws Exception
	{
		try
		{
			drawer.checkHealth(JposConst.JPOS_CH_EXTERNAL);
			return false;
		}
		catch (JposException e)
		{
			return e.getErrorCode() == JposConst.JPOS_E_OFFLINE;
		}
	}
}
