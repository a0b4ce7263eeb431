package jpos.services;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

/**
 * Writes the queued asynchronous output of a printer service, as the synchronous path does
 * (status check, then the port), and reports each job: an OutputCompleteEvent with its OutputID,
 * or an ErrorEvent of the output whose error response decides: retry the job once the printer is
 * back, or clear the output.
 * clearOutput, which empties the queue, abandons a job waiting for its response.
 */
public class AsyncThreadHandler extends Thread
{
	private final BasePrinterService service;
	private volatile boolean stop = false;

	public AsyncThreadHandler(BasePrinterService service)
	{
		this.service = service;
	}

	/**
	 * Work was queued.
	 */
	public void setFlag()
	{
		CBMAsyncThreadQueue queue = service.CBM_JposAsyncQueue;
		if (queue != null)
		{
			synchronized (queue)
			{
				queue.notifyAll();
			}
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
			CBMAsyncThreadQueue queue = service.CBM_JposAsyncQueue;
			AsyncDataStructure job;
			try
			{
				job = (queue == null) ? null : queue.getObject(200);
			}
			catch (InterruptedException e)
			{
				continue;
			}
			if (job == null)
			{
				// as setState(JPOS_S_IDLE), but without the service's monitor: close holds it while
				// it waits for this thread to end
				if (service.CBM_iState == JposConst.JPOS_S_BUSY)
				{
					service.CBM_iState = JposConst.JPOS_S_IDLE;
					if (service.CBM_bFlagWhenIdle && !service.CBM_bIdleEvent)
					{
						service.CBM_bFlagWhenIdle = false;
						service.CBM_bIdleEvent = true;
						service.addEventObject(new StatusUpdateEvent(service.getEventSource(), POSPrinterConst.PTR_SUE_IDLE));
					}
				}
				continue;
			}
			service.CBM_iState = JposConst.JPOS_S_BUSY;
			try
			{
				service.WriteDataWithStatusCheck(service, job.getData(), 1);
				queue.removeObject(job);
				service.addEventObject(new OutputCompleteEvent(service.getEventSource(), job.getOutputID()));
			}
			catch (JposException e)
			{
				if (waitErrorResponse(queue, job, e) == JposConst.JPOS_ER_CLEAR)
				{
					queue.clearAll();
				}
				else
				{
					// retry: the job is sent again once the printer is back
					while (!stop && queue.contains(job) && !ready())
					{
						CommonService.sleep(100);
					}
				}
			}
		}
	}

	private boolean ready()
	{
		try
		{
			service.StatusCheck();
			return true;
		}
		catch (JposException e)
		{
			return false;
		}
	}

	/**
	 * Queues the ErrorEvent of a failed job and waits for the application's response; 0 when
	 * clearOutput or a stop came first.
	 */
	private int waitErrorResponse(CBMAsyncThreadQueue queue, AsyncDataStructure job, JposException e)
	{
		CBMEventQueue events = service.CBM_JposEventQueue;
		events.setErrorResponse(0);
		// under the queue's monitor: clearOutput empties the queue before the queued output events
		synchronized (queue)
		{
			if (!queue.contains(job))
			{
				return 0;
			}
			service.addEventObject(new ErrorEvent(service.getEventSource(), e.getErrorCode(), e.getErrorCodeExtended(),
					JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_ER_RETRY));
		}
		while (!stop && queue.contains(job) && events.getErrorResponse() == 0)
		{
			CommonService.sleep(20);
		}
		return events.getErrorResponse();
	}
}
