package jpos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import jpos.BaseControl;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import standin.StandInPrinter;

/**
 * The application's side in the tests: loads a logical name of jpos.xml through the JavaPOS loader,
 * pointed at a stand-in printer on a free 127.0.0.1 port, and records the events it is given.
 */
class Host implements EventCallbacks
{
	/** the loader's connections: dropped, they close their service when collected */
	private static final List<JposServiceConnection> CONNECTIONS = new ArrayList<JposServiceConnection>();
	final List<JposEvent> events = new ArrayList<JposEvent>();
	/** error response the host gives to the next ErrorEvents */
	volatile int errorResponse = jpos.JposConst.JPOS_ER_CLEAR;
	private final BaseControl source = (BaseControl) java.lang.reflect.Proxy.newProxyInstance(
			BaseControl.class.getClassLoader(), new Class<?>[] { BaseControl.class }, (p, m, a) -> null);

	interface Call
	{
		void run() throws Exception;
	}

	/** Runs a call that the service must refuse with this error code and extended code. */
	static void assertRefused(int code, int extended, Call call) throws Exception
	{
		try
		{
			call.run();
		}
		catch (JposException e)
		{
			assertEquals(e.getMessage(), code, e.getErrorCode());
			assertEquals(e.getMessage(), extended, e.getErrorCodeExtended());
			return;
		}
		fail("expected " + code + "/" + extended);
	}

	/** The entry of a logical name, as the loader holds it. */
	static JposEntry entry(String logicalName)
	{
		return JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName);
	}

	/** Loads the service of a logical name, its Ethernet port pointed at the stand-in. */
	static Object load(String logicalName, StandInPrinter printer) throws Exception
	{
		JposServiceConnection connection = JposServiceLoader.findService(logicalName);
		entry(logicalName).modifyPropertyValue("PortNumber", String.valueOf(printer.getPort()));
		connection.connect();
		CONNECTIONS.add(connection);
		return connection.getService();
	}

	public BaseControl getEventSource()
	{
		return source;
	}

	private synchronized void add(JposEvent e)
	{
		events.add(e);
		notifyAll();
	}

	/** Waits until a StatusUpdateEvent with this status has come. */
	synchronized boolean waitStatus(int status, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (statuses().indexOf(status) < 0 && System.currentTimeMillis() < end)
		{
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return statuses().indexOf(status) >= 0;
	}

	/** Waits until count events of this type have come. */
	synchronized <T extends JposEvent> List<T> waitEvents(Class<T> type, int count, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (of(type).size() < count && System.currentTimeMillis() < end)
		{
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return of(type);
	}

	synchronized <T extends JposEvent> List<T> of(Class<T> type)
	{
		List<T> list = new ArrayList<T>();
		for (JposEvent e : events)
		{
			if (type.isInstance(e))
			{
				list.add(type.cast(e));
			}
		}
		return list;
	}

	synchronized List<Integer> statuses()
	{
		List<Integer> list = new ArrayList<Integer>();
		for (StatusUpdateEvent e : of(StatusUpdateEvent.class))
		{
			list.add(e.getStatus());
		}
		return list;
	}

	synchronized void clear()
	{
		events.clear();
	}

	public void fireDataEvent(DataEvent e)
	{
		add(e);
	}

	public void fireDirectIOEvent(DirectIOEvent e)
	{
		add(e);
	}

	public void fireErrorEvent(ErrorEvent e)
	{
		e.setErrorResponse(errorResponse);
		add(e);
	}

	public void fireOutputCompleteEvent(OutputCompleteEvent e)
	{
		add(e);
	}

	public void fireStatusUpdateEvent(StatusUpdateEvent e)
	{
		add(e);
	}
}
