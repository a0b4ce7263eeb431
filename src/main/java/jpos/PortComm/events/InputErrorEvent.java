package jpos.PortComm.events;

import java.util.EventObject;

/**
 * A receive error of the port (overrun, framing or parity, as the serial event type).
 */
public class InputErrorEvent extends EventObject
{
	public InputErrorEvent(Object source, int errorType)
	{
		super(source);
	}
}
