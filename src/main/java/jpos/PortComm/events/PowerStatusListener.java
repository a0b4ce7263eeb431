/*
 * Callback for PowerStatusEvents, whose value tells whether device power is present.
 */
package jpos.PortComm.events;

public interface PowerStatusListener
{
	void powerStatusAvailable(PowerStatusEvent event);
}
