/*
 * Callback for LineStatusEvents reporting a serial line's new state.
 */
package jpos.PortComm.events;

public interface LineStatusListener
{
	void lineStatusAvailable(LineStatusEvent event);
}
