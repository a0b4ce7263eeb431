package jpos.services;

import static jpos.services.Host.assertRefused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.StandInPrinter.hex;

import jpos.JposConst;
import org.junit.Test;

/** checkHealth, retrieveStatistics and directIO against the stand-in printer. */
public class HealthStatisticsDirectIOTest extends EnabledPrinterTest
{
	@Test
	public void checkHealthSendsTheExternalCheck() throws Exception
	{
		POSPrinterService111 service = enabled("PrinterS300");
		service.checkHealth(2);
		assertTrue(printer.waitForPrinted(hex("1D 28 41 02 00 00 02"), 3000));
		assertEquals("External HCheck: Successful", service.getCheckHealthText());
	}

	@Test
	public void retrieveStatisticsReportsTheIdentificationReplies() throws Exception
	{
		// The identification values are set before the service is enabled; the expected XML below
		// must carry exactly these three strings.
		printer.setVendor("CBM STANDIN");
		printer.setModel("MODEL-X");
		printer.setFirmware("9.87");
		POSPrinterService111 service = enabled("PrinterS300");
		String[] statistics = { "" };
		service.retrieveStatistics(statistics);
		assertTrue(statistics[0], statistics[0].contains("<Equipment><UnifiedPOSVersion>1.11</UnifiedPOSVersion><DeviceCategory>POSPrinter</DeviceCategory>"
				+ "<Manufacturer>CBM STANDIN</Manufacturer><ModelName>MODEL-X</ModelName><FirmwareRevision>9.87</FirmwareRevision>"
				+ "<Interface>Ethernet</Interface></Equipment>"));
	}

	@Test
	public void statisticsThePrinterDoesNotDeliverAreRefusedAsOffline() throws Exception
	{
		POSPrinterService111 service = enabled("PrinterS300");
		printer.setSilent(true);
		printer.clear();
		// the port waits for the answer to its status poll and does not ask for the statistics
		assertTrue(printer.waitForReceived(hex("10 04 01"), 3000));
		assertRefused(JposConst.JPOS_E_OFFLINE, 0, () -> service.retrieveStatistics(new String[] { "" }));
	}

	@Test
	public void directIOSendsTheCommandHeadsOfBothBuilders() throws Exception
	{
		printer.setTokenTimeoutMs(50);
		int[] commands = { 1026, 1027, 1028, 1029, 1030, 1031, 1033, 1034, 1036 };
		String[] heads = { "09", "1B 24", "1B 44", "1B 54", "1B 57", "1B 5C", "1D 24", "1D 4C", "1D 5C" };
		for (String name : new String[] { "PrinterS300", "PrinterCDS500" })
		{
			POSPrinterService111 service = enabled(name);
			for (int i = 0; i < commands.length; i++)
			{
				printer.clear();
				service.directIO(commands[i], new int[1], null);
				assertTrue(name + " " + commands[i], printer.waitForReceived(hex(heads[i]), 3000));
			}
			// 1032 is only checked to be accepted, with no bytes expected.
			service.directIO(1032, new int[1], null);
			service.close();
		}
	}

	@Test
	public void refusedLevelsAndStatusErrors() throws Exception
	{
		POSPrinterService111 service = enabled("PrinterS300");
		// Levels 1 and 3 of checkHealth, and updating or resetting statistics, are each refused
		// with 106.
		assertRefused(106, 0, () -> service.checkHealth(1));
		assertRefused(106, 0, () -> service.checkHealth(3));
		assertRefused(106, 0, () -> service.updateStatistics(""));
		assertRefused(106, 0, () -> service.resetStatistics(""));
		printer.setCoverOpen(true);
		assertTrue(host.waitStatus(11, 3000));
		// With the cover open, checkHealth is refused with 114/201 and leaves the text Not
		// Responding.
		assertRefused(114, 201, () -> service.checkHealth(2));
		assertEquals("External HCheck: Not Responding", service.getCheckHealthText());
		// nothing cached yet: the statistics need a printer that can answer
		assertRefused(114, 201, () -> service.retrieveStatistics(new String[] { "" }));
		assertRefused(114, 201, () -> service.directIO(1026, new int[1], null));
		printer.setCoverOpen(false);
		assertTrue(host.waitStatus(12, 3000));
		printer.setOffline(true);
		assertTrue(host.waitStatus(2004, 3000));
		// Offline, directIO is refused with 108 and no extended code.
		assertRefused(108, 0, () -> service.directIO(1026, new int[1], null));
	}
}
