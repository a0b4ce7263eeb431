package jpos.PortComm.events;

import java.util.EventObject;

/**
 * All data of a write job has left the port.
 */
public class OutputEmptyEvent extends EventObject
{
	public OutputEmptyEvent(Object source, int id)
	{
		super(source);
	}
}
