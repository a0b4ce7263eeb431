package jpos.PortComm.events;

import java.util.EventObject;

/**
 * A write to the device failed: the output ID of the job and the offset reached in its data.
 */
public class OutputErrorEvent extends EventObject
{
	public OutputErrorEvent(Object source, int outputID, int offset)
	{
		super(source);
	}
}
