/*
 * Callback for InputErrorEvents, delivered when the port reports a receive error.
 */
package jpos.PortComm.events;

public interface InputErrorListener
{
	void inputErrorAvailable(InputErrorEvent event);
}
