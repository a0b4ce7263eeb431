/*
 * Callback for OutputEmptyEvents, sent once a write job's data has left.
 */
package jpos.PortComm.events;

public interface OutputEmptyListener
{
	void outputEmptyAvailable(OutputEmptyEvent event);
}
