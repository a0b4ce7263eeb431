package jpos.services;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;

/**
 * Writes the queued asynchronous output of a printer service, as the synchronous path does
 * (status check, then the port), and reports each job: an OutputCompleteEvent with its OutputID,
 * or an ErrorEvent of the output whose error response decides: retry the job, or clear the output.
 * clearOutput (bAsyncRetryClear) abandons a job waiting for its response.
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
				if (service.CBM_iState == JposConst.JPOS_S_BUSY)
				{
					service.setState(JposConst.JPOS_S_IDLE);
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
				if (waitErrorResponse(e) == JposConst.JPOS_ER_CLEAR)
				{
					queue.clearAll();
				}
			}
		}
	}

	/**
	 * Queues the ErrorEvent of a failed job and waits for the application's response; 0 when
	 * clearOutput or a stop came first.
	 */
	private int waitErrorResponse(JposException e)
	{
		CBMEventQueue events = service.CBM_JposEventQueue;
		service.bAsyncRetryClear = false;
		events.setErrorResponse(0);
		service.addEventObject(new ErrorEvent(service.getEventSource(), e.getErrorCode(), e.getErrorCodeExtended(),
				JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_ER_RETRY));
		while (!stop && !service.bAsyncRetryClear && events.getErrorResponse() == 0)
		{
			CommonService.sleep(20);
		}
		return events.getErrorResponse();
	}
}
