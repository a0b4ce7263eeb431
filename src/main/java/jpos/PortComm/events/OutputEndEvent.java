package jpos.PortComm.events;

import java.util.EventObject;

/**
 * The port has no write in progress: a reserved write lock may be taken.
 */
public class OutputEndEvent extends EventObject
{
	public OutputEndEvent(Object source)
	{
		super(source);
	}
}
