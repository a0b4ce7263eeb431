/*
 * Callback for OutputErrorEvents, delivered when a write to the device fails.
 */
package jpos.PortComm.events;

public interface OutputErrorListener
{
	void outputErrorAvailable(OutputErrorEvent event);
}
