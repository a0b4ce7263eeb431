package jpos.PortComm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.ParallelPort;
import javax.comm.ParallelPortEvent;
import javax.comm.ParallelPortEventListener;
import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

import jpos.PortComm.events.LineStatusListener;
import jpos.PortComm.events.OutputErrorEvent;
import jpos.PortComm.events.OutputErrorListener;
import jpos.PortComm.events.PowerStatusListener;
import jpos.config.JposEntry;
import jpos.services.BasePrinterService;

/**
 * This class extends the Comm class and implements the lpt comm 
 * operations.<p>
 *
 */
public class LptComm extends Comm
								implements ILptComm, CommConst, ParallelPortEventListener
{
	//
	//	Variables
	//	
	
	private ParallelPort						CBM_ParallelPort			= null;		//	ParallelPort object
	private boolean 								CBM_bOutputBufferEmpty;
	private boolean 								CBM_bOutputError;
	private int									CBM_iThreshold;
	private int									CBM_iOutMaxLen;
	private volatile boolean					CBM_bClosing;
	private int 									CBM_iMode;
	private static final int CBM_THRESHOLD = 16;
	
	/**
	 * Opens the port at once and drops the JposEntry reference on both success and failure, so its
	 * properties are read only during the open.
	 */
	public LptComm(String strPortName, JposEntry JposEntry) throws CommControlException
	{
		super(strPortName, JposEntry);
		CBM_ParallelPort = null;
		CBM_iThreshold = 8;
		CBM_iOutMaxLen = 10;
		CBM_bClosing = false;
		CBM_iMode = ParallelPort.LPT_MODE_SPP;
		
		try 
		{
			openCommPort(strPortName);
			// The entry is needed only while openCommPort reads properties, so it is cleared here
			// and again in the failure path.
			super.CBM_JposEntry = null;
		}
		catch (CommControlException e)
		{
			super.CBM_JposEntry = null;
			throw e;
		}

		super.CBM_strPortName = strPortName;
		// Port type 1 marks this as an LPT port.
		super.CBM_iPortType = LPT;	// LPT port
	}

	/**
	 * Open specified communication port.
	 * 
	 * @param strPortName Identifier of the communication port to be opened.
	 * @exception CommControlException &nbsp;
	 */	
	private void openCommPort(String strPortName) 
	throws CommControlException
	{
		/* Open ParallelPort */
		if (strPortName == null)
			throw new CommControlException(COMM_E_NOTPORT);

		// Defaults for when the entry lacks these properties or they do not parse: 10 ms retry
		// wait, 5000 ms timeout and 10-byte output chunks.
		super.CBM_iRetryWait = 10;
		super.CBM_iTimeout = 5000;
		CBM_iOutMaxLen = 10;
		
		try 
		{
			// A readable PortName property replaces the name passed in; a missing one or any
			// exception keeps the argument.
			String strValue = (String)super.CBM_JposEntry.getPropertyValue("PortName");
			if(strValue != null)
				strPortName = strValue;
		}
		catch (Exception e) {}
		
		try 
		{
			super.CBM_iRetryWait = Integer.parseInt((String)super.CBM_JposEntry.getPropertyValue("RetryTime"));
		}
		catch (Exception e) {}

		try 
		{
			super.CBM_iTimeout = Integer.parseInt((String)super.CBM_JposEntry.getPropertyValue("TimeoutTime"));
		}
		catch (Exception e) {}

		try 
		{
			CBM_iOutMaxLen = Integer.parseInt((String)super.CBM_JposEntry.getPropertyValue("OutputLength"));
		}
		catch (Exception e) {}

		CommPortIdentifier	thisCPI;
		try 
		{
			// An unknown port maps to 1001 and a port already in use maps to 1002.
			thisCPI = CommPortIdentifier.getPortIdentifier(strPortName);
			try 
			{
				CBM_ParallelPort = (ParallelPort)thisCPI.open("JavaPOS Parallel Port", 0);
			}
			catch(PortInUseException PortInUseException)
			{
				throw new CommControlException(COMM_E_PORTUSED);
			}
		}
		catch (NoSuchPortException NoSuchPortException)
		{
			throw new CommControlException(COMM_E_NOTPORT);
		}

		if(CBM_ParallelPort == null)
			throw new CommControlException(COMM_E_NOTPORT);
			
		// A printer that already reports an error fails the open with 1009, and the port is closed
		// first so it is not left held.
		if(CBM_ParallelPort.isPrinterError())
		{
			CBM_ParallelPort.close();
			throw new CommControlException(COMM_E_OFFLINE);
		}
		
		/*
		** Operation system detected
		*/
		String osName = System.getProperty("os.name").toLowerCase();
		boolean bOSisWin = false;

		if (osName.indexOf("win")!=-1)
			bOSisWin = true;
		else
			bOSisWin = false;


		try 
		{
			// On Windows only the output stream is taken, and CBM_objInstream keeps whatever Comm
			// set.
			super.CBM_objOutstream = CBM_ParallelPort.getOutputStream();
			/*
			** The input stream is opened only on non-Windows systems
			*/	
			if(!bOSisWin)
				super.CBM_objInstream = CBM_ParallelPort.getInputStream();
		}
		catch (IOException IOException) 
		{
			CBM_ParallelPort.close();
			throw new CommControlException(COMM_E_STREAM);
		}

		try
		{
			// Failure here closes the port and reports 10002, the same code as a stream failure.
			CBM_ParallelPort.enableReceiveThreshold(CBM_THRESHOLD);
		}
		catch(UnsupportedCommOperationException e)
		{
			CBM_ParallelPort.close();
			throw new CommControlException(COMM_E_STREAM);
		}
		
		// Mode, listener and notifications are set only on Windows, so elsewhere parallelEvent
		// gets no buffer or error events and outputData uses a fixed pause instead.
		if(osName.indexOf("win")!=-1)
		{
			try
			{
				CBM_ParallelPort.setMode(CBM_iMode);
			}
			catch(Exception ex)
			{
				CBM_ParallelPort.close();
				throw new CommControlException(1001);
			}

			try 
			{
			  CBM_ParallelPort.addEventListener(this);
			}
			catch (TooManyListenersException e) {}

			CBM_ParallelPort.notifyOnBuffer(true);
			CBM_ParallelPort.notifyOnError(true);
		}

		CBM_bClosing = false;
		CBM_bOutputData = false;
		BasePrinterService.SupportStat = false;
	}

	/**	
	 * Check FLow Control signal
	 * 	 
	 * @param iFlowControl Check type
	 * @return boolean Check result
	 */		
	protected boolean checkFlowControl(int iFlowControl)
 	{
		String osName = System.getProperty("os.name").toLowerCase();

 		// The port is ready only when it is neither busy nor in error; paper-out blocks only on
 		// Windows, and iFlowControl is not used.
 		if(CBM_ParallelPort.isPrinterBusy())
			return false;
		if(CBM_ParallelPort.isPaperOut() && (osName.indexOf("win")!=-1))
			return false;
		if(CBM_ParallelPort.isPrinterError())
			return false;

 		return true;
 	}

	/**
	 * Add new power status class listener.
	 * 
	 * @param pcl &nbsp;
	 */
	public void addPowerStatusListener(PowerStatusListener pcl) {}
   
	/**
	 * Remove power status class listener.
	 *
	 * @param pcl &nbsp;
	 */       
	public void removePowerStatusListener(PowerStatusListener pcl) { }
       
	/**
	 * Add new line status class listener.
	 *
	 * @param lcl &nbsp;
	 */       
	public void addLineStatusListener(LineStatusListener lcl, int type) { }

	/**
	 * Remove line status class listener.
	 * 	 
	 * @param lcl 
	 */       
	public void removeLineStatusListener(LineStatusListener lcl, int type) { }
     
    /**
     * Output data to port
     *
     * @exception CommControlException Failed to manage port IO.
     */
	protected void outputData() 
	throws CommControlException
	{
		//	Retrieve output data and information
		OutputDataStructure ODS = super.CBM_outputInfo.getData();
		// This stays true if a write throws, because only normal completion resets it.
		CBM_bOutputData = true;

		java.lang.Object listener = ODS.CBM_Obj;
		PortData portData = (PortData) ODS.CBM_PortData;
		byte [] byteOutputData = portData.getByteData();

		String osName = System.getProperty("os.name").toLowerCase();
		boolean bOSisWin = false;

		if (osName.indexOf("win")!=-1)
			bOSisWin = true;
		else
			bOSisWin = false;

		int outputID = portData.getOutputID();
		// The response flag is read but its value is not used.
		portData.getResponse();
		
		int len = byteOutputData.length;

		int offset = 0;
		while(len > 0)
		{
			long before = System.currentTimeMillis();
			long elapsed = 0;
			int outputlen;

			// On Windows this polls the line every CBM_iRetryWait ms until it is ready, the port
			// is closing, or CBM_iTimeout has passed; elsewhere there is a 5 ms pause before every
			// chunk.
			if(bOSisWin)
				do
				{
					try 
					{
						if(checkFlowControl(0))
							break;
						if(CBM_bClosing)
							break;
						Thread.sleep(super.CBM_iRetryWait);
					}
					catch (InterruptedException ie) {}
					elapsed = System.currentTimeMillis() - before;
				}while(elapsed < super.CBM_iTimeout);
			else
			{
				try 
				{
					Thread.sleep(5);
				}
				catch(Exception e){}
			}
			if(CBM_bClosing && bOSisWin)
			{
				break;
			}
			// On timeout the requesting listener, if registered, gets the offset of the first
			// unsent byte, and the loop then waits again for the same chunk.
			if(bOSisWin && elapsed >= super.CBM_iTimeout)
			{
				if(super.CBM_vOutputErrorListener != null && super.CBM_vOutputErrorListener.contains(listener))
				{
					OutputErrorEvent outputErrorEvent = new OutputErrorEvent(this, outputID, offset);
					((OutputErrorListener)listener).outputErrorAvailable(outputErrorEvent);
				}
				continue;
			}
			// With OutputLength 10, a 25-byte request goes out as 10, 10 and 5 bytes.
			outputlen = len >= CBM_iOutMaxLen ? CBM_iOutMaxLen : len;

			// On Windows the cap becomes the free space of the output buffer, so a size of 1024 with
			// 1000 free allows chunks of at most 1000 bytes.
			if(bOSisWin)
				outputlen = len >= CBM_ParallelPort.getOutputBufferFree() ? CBM_ParallelPort.getOutputBufferFree() : len;
			try
			{
				// Both flags are cleared before each write so that parallelEvent can set them for
				// this chunk.
				CBM_bOutputBufferEmpty = false;
				CBM_bOutputError = false;
				byte [] sendByte = new byte[outputlen];
				for(int i = 0; i < outputlen; i++)
					sendByte[i] = byteOutputData[offset+i];

				super.CBM_objOutstream.write(sendByte);
				offset += outputlen;
				len -= outputlen;
			}
			catch(Exception e)
			{
				// A failed write reports the offset of the failed chunk, then abandons the rest of
				// the request with 1009.
				if(super.CBM_vOutputErrorListener != null && super.CBM_vOutputErrorListener.contains(listener))
				{
					OutputErrorEvent outputErrorEvent = new OutputErrorEvent(this, outputID, offset);
					((OutputErrorListener)listener).outputErrorAvailable(outputErrorEvent);
				}
				throw new CommControlException(COMM_E_OFFLINE);
			}
		}
		CBM_bOutputData = false;
	}

	/**
	 * Close communication port.
	 * 	 
	 */
	protected void closeCommPort()
	{
		String osName = System.getProperty("os.name").toLowerCase();
		// Setting the flag makes a waiting Windows outputData loop stop and drop its request;
		// notifications are removed before the port is closed.
		CBM_bClosing = true;
		if(osName.indexOf("win")!=-1)
		{
			CBM_ParallelPort.notifyOnBuffer(false);
			CBM_ParallelPort.notifyOnError(false);
			CBM_ParallelPort.removeEventListener();
		}
		CBM_ParallelPort.close();
	}

	/**
	 * Type 2 signals an empty output buffer and type 1 an error, and both wake one thread waiting
	 * on this object. Errors go to every registered OutputErrorListener with ID -1 and offset 0,
	 * outside the lock.
	 */
	public void parallelEvent(ParallelPortEvent event)
	{
		Enumeration listeners;
		OutputErrorEvent outputErrorEvent;
		
		switch(event.getEventType())
		{
			case ParallelPortEvent.PAR_EV_BUFFER:	// output buffer event
				synchronized(this)
				{
					CBM_bOutputBufferEmpty = true;
					this.notify();
				}
				break;
			case ParallelPortEvent.PAR_EV_ERROR:	// error event
				synchronized(this)
				{
					CBM_bOutputError = true;
					this.notify();
				}
				if((super.CBM_vOutputErrorListener != null) && (!super.CBM_vOutputErrorListener.isEmpty()))
				{
					listeners = super.CBM_vOutputErrorListener.elements();
					outputErrorEvent = new OutputErrorEvent(this, -1, 0);
					while(listeners.hasMoreElements())
					{
						((OutputErrorListener)listeners.nextElement()).outputErrorAvailable(outputErrorEvent);
					}
				}
				break;
		}
	}
      
	/**
	 * Get line status signal.
	 * 	 
	 */
	public boolean getLineStatus(int type)
	{
		// The type is passed through and ignored by checkFlowControl.
		return checkFlowControl(type);
	}
      
	/**
	 * Get Baud Rate of the port
	 * 
	 * @return int Baud Rate
	 */   
	public int getBaudRate()
	{
		// A parallel port has no baud rate, so this returns -1.
		return -1;
	}

	/**
	 * Clear port receive buffer.
	 *   	 
	 */
   
	public void clearPortBuffer()
	{
	}
       
	/**
	 * Get Port Flow Control
	 * 
	 * @return int Flow Control
	 */       
	protected int getFlowControl()
	{
		return -1;
	}

	/**
	 * Check if the device is connected to the port or not.
	 * 	 
	 * @return int &nbsp;
	 */   
	public int checkConnected()
		throws CommControlException
	{
		// Always reports connected (1) without probing the device.
		return 1;
	}

	/**
	 * Get Vendar Name.
	 * 	 
	 * @return byte[] &nbsp;
	 */   
	public byte [] getVendorName()
		throws CommControlException
	{
		// This is a fixed byte sequence returned for every port.
		byte [] ret = {0x5F, 0x43, 0x49, 0x54, 0x49, 0x5A, 0x45, 0x4E};
		return ret;
	}
}
