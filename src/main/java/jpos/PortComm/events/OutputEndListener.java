/*
 * Callback for OutputEndEvents, signalling that a reserved write lock may be taken.
 */
package jpos.PortComm.events;

public interface OutputEndListener
{
	void outputEndAvailable(OutputEndEvent event);
}
