/*
 * Port contract that adds to IComm a choice of hardware flow control or not.
 */
package jpos.PortComm;

public interface ISerialComm extends IComm
{
	public void setFlowControl(boolean bHardware)
			throws CommControlException;
}
