package jpos.services;

import static jpos.services.Host.assertRefused;

import static org.junit.Assert.assertTrue;

import jpos.JposConst;
import jpos.POSPrinterConst;
import org.junit.After;
import org.junit.Test;
import standin.StandInPrinter;

/**
 * The Ethernet port (EnetComm) of PrinterS300, loaded through the JavaPOS loader, when the
 * stand-in printer's connection breaks.
 */
public class EthernetTest
{
	private final StandInPrinter printer = new StandInPrinter();

	@After
	public void stop()
	{
		printer.close();
	}

	@Test
	public void aBrokenConnectionFailsThePrintAndIsReportedOffline() throws Exception
	{
		printer.serveTcp(0);
		POSPrinterService111 service = (POSPrinterService111) Host.load("PrinterS300", printer);
		Host host = new Host();
		service.open("PrinterS300", host);
		service.claim(3000);
		service.setDeviceEnabled(true);
		assertTrue(host.waitStatus(POSPrinterConst.PTR_SUE_REC_PAPEROK, 3000));
		// just after a status poll of the read thread, so its next write is a second away
		printer.clear();
		assertTrue(printer.waitForReceived(StandInPrinter.hex("10 04 01"), 3000));
		printer.close();
		// the first write meets the closed peer, the next one fails
		service.printNormal(POSPrinterConst.PTR_S_RECEIPT, "x\n");
		assertRefused(JposConst.JPOS_E_OFFLINE, 0, () -> service.printNormal(POSPrinterConst.PTR_S_RECEIPT, "x\n"));
		// the status queries fail as well: the read thread goes on and reports the printer offline
		assertRefused(JposConst.JPOS_E_OFFLINE, 0, () -> service.retrieveStatistics(new String[] { "" }));
		assertTrue(host.waitStatus(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, 3000));
		service.close();
	}
}
