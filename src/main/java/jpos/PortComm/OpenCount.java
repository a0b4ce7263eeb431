package jpos.PortComm;

/**
 * This class implements counter synchronously.<p>
 *
 */
public class OpenCount 
{
	//
	//	Variables
	//
	private int CBM_openCount = 0;
	
	/**
	 * Every access holds the object's lock, so concurrent increments and decrements are not lost;
	 * the value can go below zero.
	 */
	public OpenCount()
	{
		CBM_openCount = 0;
	}

	/**
	 * Get current counter value.
	 * 
	 * @return int data value
	 */	
	public synchronized int getValue()
	{
		return CBM_openCount;
	}

	/**
	 * Increase counter value.
	 * 
	 */	
	public synchronized void increment()
	{
		CBM_openCount++;
	}

	/**
	 * Decrease counter value.
	 * 
	 */	
	public synchronized void decrement()
	{
		CBM_openCount--;
	}
}
