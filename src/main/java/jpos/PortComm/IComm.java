/*
 * Contract for a device port. It covers status and vendor queries, writes of a byte range on
 * behalf of a caller object, write locking per caller, clearing of pending data, line status and
 * baud rate, and pairing with a POSPrinterService12. It also covers closing and add/remove pairs
 * for seven kinds of listener. The writeData overloads differ only in which of iLength, bEndSeq
 * and bAnswer the caller supplies, and each takes the caller object first. EnetComm in this
 * package has methods with matching signatures for the status, vendor, buffer, line, baud-rate,
 * data-update, power and line-listener calls.
 */
package jpos.PortComm;

import jpos.PortComm.events.DataUpdateListener;
import jpos.PortComm.events.InputErrorListener;
import jpos.PortComm.events.LineStatusListener;
import jpos.PortComm.events.OutputEmptyListener;
import jpos.PortComm.events.OutputEndListener;
import jpos.PortComm.events.OutputErrorListener;
import jpos.PortComm.events.PowerStatusListener;
import jpos.services.POSPrinterService12;

public interface IComm
{

	/**
	 * In EnetComm this returns 0 when no bytes arrived and otherwise the last status byte.
	 */
	public int	checkConnected()throws CommControlException;
    public byte[] getVendorName()throws CommControlException;

	public void clearPortBuffer();

	public void writeData(Object objListener, byte[] byData, int iStart)throws
			CommControlException;

	public void writeData(Object objListener, byte[] byData, int iStart,
						  int iLength)throws CommControlException;
	public void writeData(Object objListener, byte[] byData,
                          int iStart, int iLength, boolean bAnswer)throws
			CommControlException;
	public void writeData(Object objListener, byte[] byData,
                          int iStart, boolean bEndSeq, boolean bAnswer)
			throws CommControlException;
	public void writeData(Object objListener, byte[] byData,
                          int iStart, int iLength, boolean bEndSeq, boolean bAnswer)
			throws CommControlException;

	public void reserveLockWriteData(Object objListener)
			throws CommControlException;
	public void lockWriteData(Object objListener)
			throws CommControlException;
	public void unlockWriteData(Object objListener)
			throws CommControlException;

	public void clearWriteData(Object objListener)
        		throws CommControlException;
	public void clearWriteData(Object objListener, int iPrinterID)
			throws CommControlException;
	public void clearReadData()
			throws CommControlException;

	public boolean getLineStatus(int iLineType)
			throws CommControlException;
	public int getBaudRate();
	public void setPairDevice(POSPrinterService12 pair_device);
	public POSPrinterService12 getPairDevice();
	public boolean isAlive();
	public void portClose()
			throws CommControlException;

	/**
	 * EnetComm accepts line and power listeners without storing them; it keeps only data-update
	 * listeners.
	 */
	public void addLineStatusListener(LineStatusListener listener, int iLineType);
	public void removeLineStatusListener(LineStatusListener listener, int iLineType);
	public void addPowerStatusListener(PowerStatusListener listener);
	public void removePowerStatusListener(PowerStatusListener listener);
    public void addDataUpdateListener(DataUpdateListener listener);
	public void removeDataUpdateListener(DataUpdateListener listener);
	public void addInputErrorListener(InputErrorListener listener);
	public void removeInputErrorListener(InputErrorListener listener);
	public void addOutputErrorListener(OutputErrorListener listener);
	public void removeOutputErrorListener(OutputErrorListener listener);
	public void addOutputEmptyListener(OutputEmptyListener listener);
	public void removeOutputEmptyListener(OutputEmptyListener listener);
	public void addOutputEndListener(OutputEndListener listener);
	public void removeOutputEndListener(OutputEndListener listener);
}
