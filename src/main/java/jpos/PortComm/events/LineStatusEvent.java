package jpos.PortComm.events;

import java.util.EventObject;

/**
 * A change of a serial line: type 3 = CTS, 4 = DSR; value = the line's new state.
 */
public class LineStatusEvent extends EventObject
{
	private final boolean value;

	public LineStatusEvent(Object source, int lineType, boolean value)
	{
		super(source);
		this.value = value;
	}

	public boolean getValue()
	{
		return value;
	}
}
