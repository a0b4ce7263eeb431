/*
 * Defines a JavaPOS exception that keeps its own copies of the error code and message and can also
 * carry the name of a class. Callers read the code back with getExceptionID and the message with
 * ExceptionMessage. There are two text forms: toString, and printableErrorMessage, which adds the
 * class name.
 */
package jpos.Common;

import jpos.JposException;

public class JposExceptionExtended extends JposException implements JposPrinterConstant{
	/**
	 * Same code and message that are passed to the JposException constructor, kept here so the
	 * getters and text forms can read them.
	 */
	private int Exception_ID;
	private String Exception_Message;
	
	/**
	 * Public and mutable. The two-argument constructor sets it to null, so printableErrorMessage
	 * then ends with "ClassName: null".
	 */
	public String className;

	public JposExceptionExtended(int errorCode, String e_Message){
		super(errorCode, e_Message);
		Exception_ID = errorCode;
		Exception_Message = e_Message;
		className = null;
	}

	/**
	 * Leaves out className. Use printableErrorMessage when the class name is needed.
	 */
	public String toString() {
		return "[JposExceptionExtended]\n" + "Exception ID: " + Exception_ID + "\nDescription: "+ Exception_Message;
	}
	public String printableErrorMessage() {
		return "[JposExceptionExtended]\n" + "Exception ID: " + Exception_ID + "\nDescription: "+ Exception_Message + "\nClassName: "+className;
	}
	public JposExceptionExtended(int errorCode, String e_Message, String cName){
		super(errorCode, e_Message);
		Exception_ID = errorCode;
		Exception_Message = e_Message;
		className = cName;
	}
	public int getExceptionID(){
		return Exception_ID;
	}
	public String ExceptionMessage(){
		return Exception_Message;
	}
}
