package jpos.PortComm.events;

import java.util.EventObject;

/**
 * Bytes received from the device: a status frame, or a one-byte frame {0} (offline) / {1} (online)
 * made by the port. The array is handed on as it is, not copied.
 */
public class DataUpdateEvent extends EventObject
{
	private final byte[] data;

	/**
	 * @param lock the port's lock object at the time of the event (may be null)
	 */
	public DataUpdateEvent(Object source, byte[] data, Object lock)
	{
		super(source);
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}
}
