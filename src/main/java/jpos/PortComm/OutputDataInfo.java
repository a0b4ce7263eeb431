/*
 * Queues output requests for port writers in a thread-safe way. Callers add entries at the tail,
 * or at the head when overwrite is set, and each add wakes a thread blocked in getData. getData,
 * which LptComm.outputData calls, waits for an entry and then takes the head, so requests leave in
 * queue order. Entries can be dropped by listener and output ID, and the queue can be scanned for
 * flow-control settings.
 */
package jpos.PortComm;

import java.util.Vector;

/**
 * This class implements securing area of output data synchronously.<p>
 *
 */
class OutputDataInfo 	{

	//
	//	Variables
	//
	protected Vector CBM_vODS = null;								//	buffered output data structure
	/**
	 * Tracks the element count; every add and removal updates it alongside the vector.
	 */
	private int size = 0;
	
	public OutputDataInfo()
	{
		CBM_vODS = new Vector(0);
		size = 0;
	}

	/**
	 * Set output data.
	 * 
	 */	
	public synchronized void setData(OutputDataStructure ods, boolean overwrite)
	{
		if(overwrite)
		{
			CBM_vODS.insertElementAt(ods, 0);
		}
		else
		{
			CBM_vODS.addElement(ods);
		}
		size++;
		notify();
	}

	public synchronized void removeAt(int num)
	{
		// An out-of-range index is ignored.
		if(num >= size)
			return;
		CBM_vODS.removeElementAt(num);
		CBM_vODS.trimToSize();
		size--;
	}

	/**
	 * Remove output data of the given listener and output ID.
	 * 
	 */	
	public synchronized void removeID(java.lang.Object listener, int outputID)
	{
		// ID 0 drops every entry of the listener, whatever its ID.
		if(outputID == 0)
		{
			// Scanning backward keeps unvisited indices valid after a removal.
			for(int i = CBM_vODS.size() -1; i >= 0; i--)
			{
				if(((OutputDataStructure)CBM_vODS.elementAt(i)).CBM_Obj.equals(listener))
					removeAt(i);
			}
			return;
		}
		for(int i = CBM_vODS.size() -1; i >= 0; i--)
		{
			if(((OutputDataStructure)CBM_vODS.elementAt(i)).CBM_Obj.equals(listener) && (((PortData)(((OutputDataStructure)CBM_vODS.elementAt(i)).CBM_PortData)).getOutputID() == outputID))
				removeAt(i);
		}
	}

	public synchronized void removeAll()
	{
		CBM_vODS.removeAllElements();
		size = 0;
	}

	/**
	 * Get output data.
	 * 
	 * @return OutputDataStructure Output data structure.
	 */	
	public synchronized OutputDataStructure getData()
	{
		// Interrupts are swallowed, so the caller keeps waiting until an entry arrives.
		while(size == 0)
		{
			try 
			{
				wait();
			}
			catch (InterruptedException e) {}
		}
		OutputDataStructure ODS = 	(OutputDataStructure)CBM_vODS.firstElement();
		removeAt(0);
		return ODS;
	}

	public synchronized int getSize()
	{
		if(CBM_vODS != null)
			return CBM_vODS.size();
		return 0;
	}

	public synchronized boolean checkDTRDSR()
	{
		for(int i = 0; i < size; i++)
		{
			if(((PortData)((OutputDataStructure)CBM_vODS.elementAt(i)).CBM_PortData).getFlowControl() == 1)
				return true;
		}
		return false;
	}

	public synchronized boolean checkNONFLOW()
	{
		for(int i = 0; i < size; i++)
			if(((PortData)((OutputDataStructure)CBM_vODS.elementAt(i)).CBM_PortData).getFlowControl() == 0)
				return true;
		return false;
	}
}
