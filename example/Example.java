/*
 * main finds the service for the logical name, connects, then opens, claims and enables it with an
 * Example instance as its callbacks. It runs the one job, then releases and closes in reverse
 * order. A JposException from any step is printed with its codes and skips the remaining steps.
 * The loader connection is disconnected in every case. The fire methods only print the events that
 * are delivered.
 */
import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.CashDrawerService111;
import jpos.services.EventCallbacks;
import jpos.services.POSPrinterService111;

/**
 * The host's part: loads the service of a logical name in jpos.xml through the JavaPOS loader, gives
 * it the event callbacks and runs one job: a printed line and a cut, or a drawer kick.
 * Usage: Example LOGICAL_NAME
 */
public class Example implements EventCallbacks
{
	public static void main(String[] args) throws Exception
	{
		// One argument is required; with none, this throws before anything is loaded.
		String name = args[0];
		JposServiceConnection connection = JposServiceLoader.findService(name);
		connection.connect();
		Object service = connection.getService();
		Example host = new Example();
		try
		{
			if (service instanceof POSPrinterService111)
			{
				POSPrinterService111 printer = (POSPrinterService111) service;
				printer.open(name, host);
				printer.claim(5000);
				printer.setDeviceEnabled(true);
				// Station 2 is the receipt station (PTR_S_RECEIPT), and cutPaper(100) asks for a
				// full cut.
				printer.printNormal(2, "Hello from " + name + "\n");
				printer.cutPaper(100);
				printer.release();
				printer.close();
			}
			else
			{
				// Any service that is not a POSPrinterService111 is treated as a cash drawer.
				// Another type fails this cast with a ClassCastException, which the catch does not
				// take, but finally still disconnects.
				CashDrawerService111 drawer = (CashDrawerService111) service;
				drawer.open(name, host);
				drawer.claim(5000);
				drawer.setDeviceEnabled(true);
				drawer.openDrawer();
				System.out.println("DrawerOpened=" + drawer.getDrawerOpened());
				drawer.release();
				drawer.close();
			}
			System.out.println(name + " done");
		}
		catch (JposException e)
		{
			System.out.println(name + " failed: " + e.getErrorCode() + "/" + e.getErrorCodeExtended() + " " + e.getMessage());
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * getEventSource must return a BaseControl; this proxy supplies one whose handler answers
	 * every call with null.
	 */
	private final BaseControl source = (BaseControl) java.lang.reflect.Proxy.newProxyInstance(
			BaseControl.class.getClassLoader(), new Class<?>[] { BaseControl.class }, (p, m, a) -> null);

	public BaseControl getEventSource()
	{
		return source;
	}

	public void fireDataEvent(jpos.events.DataEvent e)
	{
		System.out.println("DataEvent " + e.getStatus());
	}

	public void fireDirectIOEvent(DirectIOEvent e)
	{
		System.out.println("DirectIOEvent " + e.getEventNumber());
	}

	public void fireErrorEvent(ErrorEvent e)
	{
		System.out.println("ErrorEvent " + e.getErrorCode() + "/" + e.getErrorCodeExtended());
	}

	public void fireOutputCompleteEvent(OutputCompleteEvent e)
	{
		System.out.println("OutputCompleteEvent " + e.getOutputID());
	}

	public void fireStatusUpdateEvent(StatusUpdateEvent e)
	{
		System.out.println("StatusUpdateEvent " + e.getStatus());
	}
}
