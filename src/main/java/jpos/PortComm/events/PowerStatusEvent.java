package jpos.PortComm.events;

import java.util.EventObject;

/**
 * Power state of the device: 1 = power present.
 */
public class PowerStatusEvent extends EventObject
{
	private final int value;

	public PowerStatusEvent(Object source, int value)
	{
		super(source);
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
