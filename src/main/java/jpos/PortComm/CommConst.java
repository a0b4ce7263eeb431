/*
 * Return codes for the port layer, together with interface type numbers, flow control modes and
 * per-type port limits.
 */
package jpos.PortComm;

public interface CommConst {

	public static final int COMM_SUCCESS		= 0;
	//	COMM関連ＥＲＲＯＲ

	public static final int COMM_E_BAT_INTERFACE    = 1001;
	/**
	 * COMM_E_BAT_INTERFACE, COMM_E_NOSUPPORT_INTERFACE and COMM_E_NOTPORT share 1001, so a caller
	 * cannot tell them apart by number.
	 */
	public static final int COMM_E_NOSUPPORT_INTERFACE  = 1001;

	/**
	 * Comm's constructor throws this when the open count is not zero.
	 */
	public static final int COMM_E_REOPEN				= 10001;
	
	public static final int COMM_E_OFFLINE			= 1009;
	public static final int COMM_E_TIMEOUT			= 1010;
	public static final int COMM_E_PORTUSED			= 1002;
	public static final int COMM_E_NOTPORT			= 1001;
	public static final int COMM_E_STREAM			= 10002;

	public static final int COMM_E_SETPARAM 		= 10003;
	public static final int COMM_E_LOCK				= 10004;
	/**
	 * Comm.writeData throws COMM_E_LOCKED when another owner holds the lock or reservation.
	 * COMM_E_LOCK (10004) comes from reserveLockWriteData, lockWriteData and unlockWriteData.
	 */
	public static final int COMM_E_LOCKED			= 1005;


	public final static int SERIAL = 0;
	public final static int LPT = 1;
	public final static int USB = 2;
	public final static int ETHERNET = 3;
	/**
	 * There is no type with value 4. CommControl.portOpen rejects any value that is not listed
	 * here.
	 */
	public final static int WIRELESS = 5;

	// flow control type
	public final static int DTRDSR = 1;
	/**
	 * Modes for DTR-DSR and RTS-CTS flow control.
	 */
	public final static int RTSCTS = 2;

	public final static int SERIAL_MAX = 10;
	public final static int LPT_MAX = 4;
	public final static int USB_MAX = 10;
}
