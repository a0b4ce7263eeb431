package jpos.services;

import java.util.LinkedList;

/**
 * Output jobs waiting for the async thread, oldest first.
 */
public class CBMAsyncThreadQueue
{
	private final LinkedList<AsyncDataStructure> queue = new LinkedList<AsyncDataStructure>();
	private boolean stopped = false;

	/**
	 * true when the service stops the async thread: a waiting thread is released.
	 */
	public synchronized void setFlag(boolean stop)
	{
		stopped = stop;
		notifyAll();
	}

	public synchronized void addObject(AsyncDataStructure data)
	{
		queue.addLast(data);
		notifyAll();
	}

	public synchronized void clearAll()
	{
		queue.clear();
		notifyAll();
	}

	/**
	 * The oldest job, left in the queue until it is done; null when there is none or the queue is
	 * stopped. Waits up to timeout ms for one.
	 */
	synchronized AsyncDataStructure getObject(long timeout) throws InterruptedException
	{
		if (queue.isEmpty() && !stopped)
		{
			wait(timeout);
		}
		return stopped ? null : queue.peekFirst();
	}

	synchronized boolean contains(AsyncDataStructure data)
	{
		return queue.contains(data);
	}

	synchronized void removeObject(AsyncDataStructure data)
	{
		queue.remove(data);
	}
}
