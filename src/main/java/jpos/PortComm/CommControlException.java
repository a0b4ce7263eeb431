/*
 * Checked exception carrying an integer result code, a message and optionally the exception that
 * caused it. The two shorter constructors build the message "JPOS Exception=" followed by the
 * code.
 */
package jpos.PortComm;

public class CommControlException extends Exception
{
	protected int resultCode = 0;

	private Exception origException = null;

	public CommControlException(int resultCode)
	{
		this(resultCode, "JPOS Exception="+Integer.toString(resultCode));
	}
	public CommControlException(String validatedResultCode)
	{
		// The string is parsed as a decimal code, so non-numeric text throws NumberFormatException
		// before this exception is built.
		this(Integer.parseInt(validatedResultCode), "JPOS Exception="+validatedResultCode);
	}
	public CommControlException(int resultCode, String errorString)
	{
		this (resultCode, errorString, null);
	}
	public CommControlException(int resultCode, String errorString, Exception origException)
	{
		super(errorString);
		this.resultCode = resultCode;
		this.origException = origException;
	}

	public int getResultCode()
	{
		return resultCode;
	}
	public Exception getOrigException()
	{
		return origException;
	}

}
