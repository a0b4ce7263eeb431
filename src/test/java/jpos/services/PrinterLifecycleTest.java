/*
 * Puts each printer entry through the full life cycle: load, open, claim, enable, wait for
 * paper-ok status, check that power is online, then disable, release and close. Each test has its
 * own StandInPrinter on a fresh TCP port. A second test checks that calls made before claim are
 * refused, and so is a claim while the printer is offline with its cover open.
 */
package jpos.services;

import static jpos.services.Host.assertRefused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jpos.JposConst;
import jpos.POSPrinterConst;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.StandInPrinter;

/**
 * Every printer service, loaded by the JavaPOS loader through the factory, runs the life cycle
 * against the stand-in printer.
 */
public class PrinterLifecycleTest
{
	/**
	 * Any name added to this list goes through the whole life cycle in the first test.
	 */
	static final String[] PRINTERS = { "PrinterS300", "PrinterS2000", "Printer1000", "Printer310", "Printer401",
			"Printer601", "Printer651", "Printer801", "Printer851", "PrinterCDS500" };

	private StandInPrinter printer;

	@Before
	public void start() throws Exception
	{
		printer = new StandInPrinter().serveTcp(0);
	}

	@After
	public void stop()
	{
		printer.close();
	}

	@Test
	public void everyPrinterOpensClaimsEnablesAndReleases() throws Exception
	{
		for (String name : PRINTERS)
		{
			POSPrinterService111 service = (POSPrinterService111) Host.load(name, printer);
			Host host = new Host();
			service.open(name, host);
			service.claim(3000);
			service.setDeviceEnabled(true);
			// The entry name is the assertion message, so a failure names the printer that failed.
			assertTrue(name, host.waitStatus(POSPrinterConst.PTR_SUE_REC_PAPEROK, 3000));
			assertEquals(name, JposConst.JPOS_PS_ONLINE, service.getPowerState());
			service.setDeviceEnabled(false);
			service.release();
			// Each service is closed before the next one loads against the same printer.
			service.close();
		}
	}

	@Test
	public void callsBeforeClaimAndClaimOfAnOfflinePrinterAreRefused() throws Exception
	{
		POSPrinterService111 service = (POSPrinterService111) Host.load("PrinterS300", printer);
		service.open("PrinterS300", new Host());
		assertRefused(JposConst.JPOS_E_NOTCLAIMED, 0, () -> service.setDeviceEnabled(true));
		printer.setOffline(true);
		printer.setCoverOpen(true);
		// Offline with the cover open, claim fails with JPOS_E_ILLEGAL and extended code 60003.
		assertRefused(JposConst.JPOS_E_ILLEGAL, 60003, () -> service.claim(1000));
		printer.setOffline(false);
		printer.setCoverOpen(false);
		service.claim(1000);
		service.release();
		// Claiming again after release shows that a released claim can be taken anew.
		service.claim(1000);
		assertTrue(service.getClaimed());
		service.close();
	}
}
