package jpos.PortComm;

/**
 * This class holds output data structure for output request.<p>
 *
 */
public class PortData 
{
	//
	//	Variables
	//
	private int CBM_iOutputId = 0;										// Output Request ID
	private boolean CBM_bResponse = false;									// Response
	/**
	 * 0 means no flow control and 1 means DTR/DSR, as OutputDataInfo checks.
	 */
	private int CBM_iFlowControl = 0;										// Serial Port Flow Control
	private byte[] ma_byteData = null;										// Output data
	
	public PortData(byte [] ListByte, int OId, boolean RqstRsp, int FControl)
	{
		// The caller's array is stored without copying, so changes made after queuing are what
		// gets sent.
		ma_byteData = ListByte;
		CBM_iOutputId = OId;
		CBM_bResponse = RqstRsp;
		CBM_iFlowControl = FControl;
	}

	/**
	 * Set output data.
	 * 	 
	 * @param ListByte Output data.
	 */		
	public void setByteData(byte [] ListByte)
	{
		ma_byteData = ListByte;
	}
	
	/**
	 * Set output request ID.
	 * 
	 * @param OId Output ID.
	 */		
	public void setOutputID(int OId)
	{
		CBM_iOutputId = OId;
	}
	
	/**
	 * Set response option.
	 * 
	 * @param RqstRsp Response option.
	 */		
	public void setResponse(boolean RqstRsp)
	{
		CBM_bResponse = RqstRsp;
	}
	
	/**
	 * Set Flow Control option.
	 * 
	 * @param bFControl Flow Control option.
	 */		
	public void setFlowControl(boolean bFControl)
	{
		CBM_iFlowControl = bFControl ? 1 : 0;
	}

	/**
	 * Get output data.
	 * 	 
	 * @return byte [] Output data.
	 */		
	public byte[] getByteData()
	{
		// Returns the stored array itself; LptComm reads its length, so it must be non-null once
		// queued.
		return ma_byteData;
	}
	
	/**
	 * Get output request ID.
	 * 	 
	 * @return Output ID.
	 */		
	public int getOutputID()
	{
		return CBM_iOutputId;
	}
	
	/**
	 * Get response flag.
	 * 	 
	 * @return bRsp Response flag.
	 */		
	public boolean getResponse()
	{
		return CBM_bResponse;
	}
	
	/**
	 * Get port flow control option.
	 * 	 
	 * @return CBM_iFlowControl Flow control option. <p>
	 *         NONFLOW - Disabled, DTRDTR - DTR/DSR Enabled, XONOFF - Xon/Xoff Enabled
	 */		
	public int getFlowControl()
	{
		return CBM_iFlowControl;
	}
}
