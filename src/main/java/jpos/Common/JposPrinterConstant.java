/*
 * Extended error codes built as offsets from 7000. JposExceptionExtended implements this
 * interface, so it can use the names without qualification.
 */
package jpos.Common;

public interface JposPrinterConstant{
	public static final int EXCEPTION_EXTENDED_CODE = 7000;

	/**
	 * Codes 7001 to 7004, for general argument and state errors.
	 */
	public static final int INVALID_VALUE = EXCEPTION_EXTENDED_CODE+1;
	public static final int INVALID_EVENTSOURCE = EXCEPTION_EXTENDED_CODE+2;
	public static final int INVALID_STATE = EXCEPTION_EXTENDED_CODE+3;
	public static final int DEVICE_UNSUPPORTED_PROPERTY = EXCEPTION_EXTENDED_CODE+4;
	
	/**
	 * Hundreds group the device life cycle. Claim is 7100, open is 7200 and enable is 7300; in
	 * each group +0 means "not yet" and +1 means "already".
	 */
	public static final int DEVICE_NOT_CLAIMED=EXCEPTION_EXTENDED_CODE +100;			// 7100
	public static final int DEVICE_ALREADY_CLAIMED=EXCEPTION_EXTENDED_CODE +101;		// 7101
	public static final int DEVICE_NOT_OPENED=EXCEPTION_EXTENDED_CODE +200;			// 7200
	public static final int DEVICE_ALREADY_OPENED=EXCEPTION_EXTENDED_CODE +201;		// 7201
	public static final int DEVICE_NOT_ENABLED=EXCEPTION_EXTENDED_CODE +300;			// 7300
	public static final int DEVICE_ALREADY_ENABLED=EXCEPTION_EXTENDED_CODE +301;		// 7301

	
	/**
	 * Power reporting codes, 7400 and 7401.
	 */
	public static final int DEVICE_POWERREPORTING           = EXCEPTION_EXTENDED_CODE +400;
	public static final int DEVICE_POWERREPORTING_UNAVAILABLE= EXCEPTION_EXTENDED_CODE +401;

}
