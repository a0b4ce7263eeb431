/*
 * Callback for DataUpdateEvents carrying device status or online/offline bytes.
 */
package jpos.PortComm.events;

public interface DataUpdateListener
{
	void dataUpdateAvailable(DataUpdateEvent event);
}
