/*
 * Opens a port from a type, a name and a JposEntry, returning it as Object.
 */
package jpos.PortComm;

import jpos.config.JposEntry;

public interface ICommControl
{
	public Object portOpen(int iPortType, String strPortName, JposEntry mEntry)
			throws CommControlException;
}
