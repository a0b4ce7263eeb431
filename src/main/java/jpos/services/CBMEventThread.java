package jpos.services;

import java.util.Iterator;

import jpos.JposConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

/**
 * Delivers the queued events to the application through the service's fire methods, one at a time
 * and in order. Nothing is delivered while FreezeEvents is true; an event waits while the device is
 * not claimed or not enabled (where those are checked), and a DataEvent or input ErrorEvent while
 * DataEventEnabled is false (where that is checked).
 */
public class CBMEventThread extends Thread
{
	private CommonService service;
	private CBMEventQueue queue;
	private boolean checkedClaimed;
	private boolean checkedDeviceEnabled;
	private boolean checkedDataEventEnabled;
	private boolean claimed;
	private boolean deviceEnabled;
	private boolean freezeEvents;
	private boolean dataEventEnabled;
	private volatile boolean stop = false;

	public void initialThread(CommonService service, CBMEventQueue queue)
	{
		this.service = service;
		this.queue = queue;
	}

	public void setCheckedFlag(boolean checkedClaimed, boolean checkedDeviceEnabled, boolean checkedDataEventEnabled)
	{
		this.checkedClaimed = checkedClaimed;
		this.checkedDeviceEnabled = checkedDeviceEnabled;
		this.checkedDataEventEnabled = checkedDataEventEnabled;
	}

	public void setFlag(boolean claimed, boolean deviceEnabled, boolean freezeEvents, boolean dataEventEnabled)
	{
		synchronized (queue)
		{
			this.claimed = claimed;
			this.deviceEnabled = deviceEnabled;
			this.freezeEvents = freezeEvents;
			this.dataEventEnabled = dataEventEnabled;
			queue.notifyAll();
		}
	}

	public void stopThread()
	{
		stop = true;
	}

	public void run()
	{
		while (!stop)
		{
			JposEvent event;
			synchronized (queue)
			{
				event = next();
				if (event == null)
				{
					if (queue.isStopped())
					{
						return;
					}
					try
					{
						queue.wait();
					}
					catch (InterruptedException e)
					{
						// stopThread interrupts the wait
					}
					continue;
				}
			}
			fire(event);
		}
	}

	/**
	 * Takes the oldest event that may be delivered now; null when there is none.
	 */
	private JposEvent next()
	{
		if (freezeEvents || (checkedClaimed && !claimed) || (checkedDeviceEnabled && !deviceEnabled))
		{
			return null;
		}
		for (Iterator<JposEvent> it = queue.events().iterator(); it.hasNext();)
		{
			JposEvent event = it.next();
			if (checkedDataEventEnabled && !dataEventEnabled && isInputEvent(event))
			{
				continue;
			}
			it.remove();
			return event;
		}
		return null;
	}

	private static boolean isInputEvent(JposEvent event)
	{
		return event instanceof DataEvent
				|| (event instanceof ErrorEvent && ((ErrorEvent) event).getErrorLocus() != JposConst.JPOS_EL_OUTPUT);
	}

	private void fire(JposEvent event)
	{
		try
		{
			if (event instanceof StatusUpdateEvent)
			{
				service.fireStatusUpdateEvent((StatusUpdateEvent) event);
			}
			else if (event instanceof ErrorEvent)
			{
				service.fireErrorEvent((ErrorEvent) event);
			}
			else if (event instanceof OutputCompleteEvent)
			{
				service.fireOutputCompleteEvent((OutputCompleteEvent) event);
			}
			else if (event instanceof DataEvent)
			{
				service.fireDataEvent((DataEvent) event);
			}
			else if (event instanceof DirectIOEvent)
			{
				service.fireDirectIOEvent((DirectIOEvent) event);
			}
		}
		catch (RuntimeException e)
		{
			// an application listener that throws does not end the delivery of later events
		}
	}
}
