package jpos.services;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import jpos.JposException;
import org.junit.After;
import org.junit.Before;
import standin.StandInPrinter;

/**
 * A stand-in printer per test, and printer services loaded, opened, claimed and enabled against
 * it; the services are closed after the test.
 */
abstract class EnabledPrinterTest
{
	StandInPrinter printer;
	Host host;
	private final List<POSPrinterService111> services = new ArrayList<POSPrinterService111>();

	@Before
	public void start() throws Exception
	{
		printer = new StandInPrinter().serveTcp(0);
	}

	@After
	public void stop() throws Exception
	{
		for (POSPrinterService111 service : services)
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

	POSPrinterService111 enabled(String name) throws Exception
	{
		POSPrinterService111 service = (POSPrinterService111) Host.load(name, printer);
		services.add(service);
		host = new Host();
		service.open(name, host);
		service.claim(20000);
		service.setDeviceEnabled(true);
		assertTrue(host.waitStatus(26, 3000));
		return service;
	}
}
