package jpos.services;

import java.util.Iterator;
import java.util.LinkedList;

import jpos.JposConst;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;

/**
 * Events waiting for the event thread, in the order they were queued. It also keeps the error
 * response the application chose for the last ErrorEvent, which the async thread acts on.
 */
public class CBMEventQueue
{
	private final LinkedList<JposEvent> queue = new LinkedList<JposEvent>();
	private boolean stopped = false;
	private volatile int errorResponse = 0;

	/**
	 * true when the service stops the event thread: a waiting thread is released.
	 */
	public synchronized void setFlag(boolean stop)
	{
		stopped = stop;
		notifyAll();
	}

	public synchronized void addObject(JposEvent event)
	{
		queue.addLast(event);
		notifyAll();
	}

	public synchronized void clearAll()
	{
		queue.clear();
		notifyAll();
	}

	/**
	 * Removes the queued OutputCompleteEvents and the ErrorEvents of the output.
	 */
	public synchronized void clearOutput()
	{
		for (Iterator<JposEvent> it = queue.iterator(); it.hasNext();)
		{
			JposEvent event = it.next();
			if (event instanceof OutputCompleteEvent
					|| (event instanceof ErrorEvent && ((ErrorEvent) event).getErrorLocus() == JposConst.JPOS_EL_OUTPUT))
			{
				it.remove();
			}
		}
	}

	public void setErrorResponse(int response)
	{
		errorResponse = response;
	}

	int getErrorResponse()
	{
		return errorResponse;
	}

	boolean isStopped()
	{
		return stopped;
	}

	/**
	 * The queued events, oldest first; the caller holds this queue's monitor.
	 */
	LinkedList<JposEvent> events()
	{
		return queue;
	}
}
