/*
 * Opens and configures a serial port through javax.comm from JposEntry properties, writes queued
 * output in chunks under flow control, and turns incoming bytes into printer status and line
 * events for registered listeners. The driver calls serialEvent: data reads become 4-byte status
 * events or identification replies, and a CTS change first sends a status query and treats silence
 * as offline. A LineStatusThread polls DSR every 10 ms and, when BasePrinterService.NeedStat is
 * set, sends three identification requests; serialEvent then stores each reply by the
 * b_*CommandFired flag that request set. outputData runs an outputDataThread and watches
 * CBM_iDataLength for progress, and closeCommPort stops notifications and that thread and waits
 * for any running write or event before closing the streams and the port.
 */
package jpos.PortComm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import jpos.PortComm.events.DataUpdateEvent;
import jpos.PortComm.events.DataUpdateListener;
import jpos.PortComm.events.InputErrorEvent;
import jpos.PortComm.events.InputErrorListener;
import jpos.PortComm.events.LineStatusEvent;
import jpos.PortComm.events.LineStatusListener;
import jpos.PortComm.events.OutputEmptyEvent;
import jpos.PortComm.events.OutputEmptyListener;
import jpos.PortComm.events.OutputErrorEvent;
import jpos.PortComm.events.OutputErrorListener;
import jpos.PortComm.events.PowerStatusListener;
import jpos.config.JposEntry;
import jpos.services.BasePrinterService;

public class SerialComm extends Comm implements ISerialComm,SerialPortEventListener,CommConst
{
	/**
	 * These three flags are set one at a time by retrieveVersion, retrieveManufacturer and
	 * retrieveModel. serialEvent clears the flag when a reply of five or more bytes arrives, and
	 * the flag picks which BasePrinterService.RetStat row (0, 1 or 2) gets the reply.
	 */
	boolean b_versionCommandFired;
	boolean b_ManufacturerCommandFired;
	boolean b_ModelCommandFired;
	/**
	 * receivedCount counts the bytes seen in the current serialEvent, and lastStatus holds the last
	 * one-byte status. checkConnected reads and clears both.
	 */
	int receivedCount = 0;
	int lastStatus = 0;
	/**
	 * Refers to the buffer of the latest read that held a 0x5f byte, so it is the whole read, not
	 * just the name. It is null until such a read happens and is returned by getVendorName.
	 */
	byte []VendarName = null;

	/**
	 * Sorted ascending because openCommPort looks up the configured rate with binarySearch, and
	 * CBM_iBPS indexes this table. For example, index 7 is 19200.
	 */
	private int[] CBM_Bps = {150,300,600,1200,2400,4800,9600,19200,38400,57600,115200};
	private int CBM_iBPS = 0;
	private int[] CBM_BaseTime = {67,34,17,9,5,3,2,1,1,1,1};
	private int[] CBM_Paritys = {SerialPort.PARITY_NONE,SerialPort.PARITY_EVEN,SerialPort.PARITY_ODD,SerialPort.PARITY_MARK,SerialPort.PARITY_SPACE};
	private int[] CBM_DataBits = {SerialPort.DATABITS_7,SerialPort.DATABITS_8 };
	private int[] CBM_StopBits = {SerialPort.STOPBITS_1,SerialPort.STOPBITS_1,SerialPort.STOPBITS_2 };

	private SerialPort CBM_serialPort = null;
	private boolean CBM_bOutputBufferEmpty = false;	
	private int CBM_iOutMaxLen = 0;
	private boolean CBM_closing = false;
	/**
	 * CBM_Data, CBM_iOffset and CBM_iDataLength describe the job being written. CBM_iOffset is the
	 * next byte to send and CBM_iDataLength is the count still unsent, which outputData polls to
	 * see whether the writer is making progress.
	 */
	private int CBM_iOffset = 0;
	private byte[] CBM_Data = null;
	private int CBM_iDataLength = 0;
	/**
	 * Flow mode of the current job, copied from its PortData. On a flow-control timeout the writer
	 * may lower it to DTRDSR or FLOWCONTROL_NONE for the rest of the job.
	 */
	private int CBM_iFlow = 0;
	private boolean CBM_bOutputErrorExists = false;
	/**
	 * Configured mode from the flowControl property: FLOWCONTROL_NONE, FLOWCONTROL_RTSCTS_OUT, or
	 * 1 for "Xon/Xoff", for any other text and when the property is missing. getFlowControl
	 * returns it.
	 */
	private int CBM_iFlowControl = 0;

	/**
	 * These listener vectors are created on the first add and stay null until then, so every place
	 * that fires events checks for null before enumerating.
	 */
	protected Vector CBM_vDSRListener = null;
	protected Vector CBM_vCTSListener = null;
	protected Vector CBM_vPowerListener = null;

	private Vector CBM_vEventTimeout = null;	
	private Vector CBM_vRequestObject = null;
	private long CBM_lStartTime = 0;	
	/**
	 * Records whether a mode other than FLOWCONTROL_NONE is set on the port, so the writer only
	 * calls setFlowControlMode when a job needs a different mode.
	 */
	private boolean CBM_bFlowControl = false;	
	private boolean CBM_bWindows = false;
	private boolean CBM_bSerialEvent = false;
	private boolean CBM_bIBMJDK = false;
	private LineStatusThread CBM_lineThread = null;
	/**
	 * Set true in the constructor before openCommPort runs, so openCommPort starts the
	 * LineStatusThread to poll DSR and takes CTS from driver events.
	 */
	private boolean CBM_bSerialEventThread = false;		
	/**
	 * How long, in milliseconds, DSR must stay low before the line thread reports it as lost. The
	 * constructor sets 50.
	 */
	private int CBM_iIntervalTime = 0;

	class LineStatusThread extends Thread 
	{
		/**
		 * volatile so that stopThread, called from closeCommPort on another thread, is seen by the
		 * polling loop.
		 */
		volatile boolean CBM_bRun = false;
		boolean  CBM_bLastDSR = false;
		boolean  CBM_bLastCTS = false;

		boolean CBM_EventDSR = false;
		boolean CBM_EventCTS = false;		

		public void stopThread(){CBM_bRun = false;}
		public void setDSRNotify(boolean enable){CBM_EventDSR = enable;}
		public void setCTSNotify(boolean enable){CBM_EventCTS = enable;}		

		/**
		 * Takes a first snapshot of DSR and CTS so only later changes are reported. If DSR is
		 * already low at start, the loss timer starts now and the loss is reported once the
		 * interval passes.
		 */
		public void run()
		{
			CBM_bRun = true;
			CBM_bLastDSR = CBM_serialPort.isDSR();
			CBM_bLastCTS = CBM_serialPort.isCTS();
			long	dsrLostTime = 0;
			if(!CBM_bLastDSR)
				dsrLostTime = System.currentTimeMillis();	
			while(CBM_bRun)
			{
				try
				{
					// Sends the three identification requests in turn, each followed by a 500 ms
					// pause, then clears NeedStat. If a request throws, the catch at the bottom of
					// the loop swallows it and NeedStat stays set, so the next pass tries again.
					if (BasePrinterService.NeedStat) {
						retrieveVersion ();
						retrieveManufacturer ();
						retrieveModel ();
						BasePrinterService.NeedStat = false;
					}
					if(CBM_EventDSR)
					{
						// A DSR edge updates the loss timer: a drop starts it and a rise clears
						// it. Only a rise is reported here, with state true; a drop is reported by
						// the delayed block below.
						if(CBM_bLastDSR != CBM_serialPort.isDSR())
						{
							if(!CBM_serialPort.isDSR())
							{
								dsrLostTime = System.currentTimeMillis();
							}
							else
							{
								dsrLostTime = 0;
							}
							CBM_bLastDSR = CBM_serialPort.isDSR();				
							if(CBM_vDSRListener != null && CBM_serialPort.isDSR())
							{
								if(!CBM_vDSRListener.isEmpty())
								{
									Enumeration DSRListeners = CBM_vDSRListener.elements();
									LineStatusEvent event = new LineStatusEvent(this,4,CBM_bLastDSR);
									while (DSRListeners.hasMoreElements())
									{
										((LineStatusListener)DSRListeners.nextElement()).lineStatusAvailable(event);
									}
								}
							}
						}
						// DSR lost: report it once it has stayed off for the interval time
						if(CBM_vDSRListener != null && !CBM_serialPort.isDSR())
						{
							// Example: DSR drops at t=1000 with interval 50, and the first poll at
							// or after t=1050 sends one event with state false. dsrLostTime is
							// then zeroed, so each loss is reported once. If DSR comes back before
							// t=1050, the timer is cleared and no loss event is sent.
							if(dsrLostTime != 0 && System.currentTimeMillis() >= dsrLostTime + CBM_iIntervalTime)
							{
								dsrLostTime = 0;
								if(!CBM_vDSRListener.isEmpty())
								{
									Enumeration DSRListeners = CBM_vDSRListener.elements();
									LineStatusEvent event = new LineStatusEvent(this,4,CBM_bLastDSR);
									while (DSRListeners.hasMoreElements())
									{
										((LineStatusListener)DSRListeners.nextElement()).lineStatusAvailable(event);
									}
								}
							}
						}
					}
					// CTS is polled only when CTS notify is on. Each edge, up or down, is reported
					// with the new state as line type 3.
					if(CBM_EventCTS && CBM_bLastCTS != CBM_serialPort.isCTS())
					{
						CBM_bLastCTS = CBM_serialPort.isCTS();
						if(CBM_vCTSListener != null)
						{
							if(!CBM_vCTSListener.isEmpty())
							{
								Enumeration CTSListeners = CBM_vCTSListener.elements();
								LineStatusEvent event = new LineStatusEvent(this,3,CBM_bLastCTS);
								while (CTSListeners.hasMoreElements())
								{
									((LineStatusListener)CTSListeners.nextElement()).lineStatusAvailable(event);
								}
							}
						}
					}
					// An interrupt from closeCommPort ends this sleep early. The exception is
					// swallowed and the loop checks CBM_bRun again.
					Thread.sleep(10);	
				}
				catch(Exception e){}			
			}
		}

		/**
		 * Enables both notifications by default. openCommPort then sets the real choice through
		 * setDSRNotify and setCTSNotify before start.
		 */
		LineStatusThread()
		{
			CBM_bRun = true;
			CBM_EventDSR = true;
			CBM_EventCTS = true;
		}
	}

	/**
	 * Sets defaults and opens the port. CBM_JposEntry is cleared whether or not the open succeeds,
	 * so configuration is read only inside openCommPort. The port name and type are recorded only
	 * when opening succeeds.
	 */
	public SerialComm(String portName,JposEntry entry) throws CommControlException
	{
		super(portName,entry);
		// Index 7 of CBM_Bps is 19200, the same default baud rate that openCommPort uses when no
		// baudRate property is given.
		CBM_iBPS = 7;				
		CBM_serialPort = null;
		CBM_iOutMaxLen = 10;
		CBM_closing = false;
		CBM_iOffset = 0;
		CBM_Data = null;
		CBM_iDataLength = 0;
		CBM_iFlow = 0;
		CBM_bOutputErrorExists = false;		
		CBM_iFlowControl = 1;		
		CBM_vDSRListener = null;
		CBM_vCTSListener = null;
		CBM_vPowerListener = null;
		CBM_vEventTimeout = new Vector(0);	
		CBM_vRequestObject = new Vector(0);	
		CBM_lStartTime = 0;
		CBM_bFlowControl = false;	
		CBM_bWindows = false;
		CBM_bSerialEvent = false;		
		CBM_bIBMJDK = false;
		CBM_lineThread = null;
		CBM_bSerialEventThread = true;
		CBM_iIntervalTime = 50;
		try
		{
			openCommPort(portName);
			super.CBM_JposEntry = null;
		}
		catch(CommControlException e){ 
			super.CBM_JposEntry = null;
			throw e; 	}	

		super.CBM_strPortName = portName;
		super.CBM_iPortType = SERIAL;
	}

	/**
	 * Order matters: read properties, open the port, get streams, set flow mode and line
	 * parameters, set the receive timeout, register this as listener, enable notifications and
	 * start line polling. A failure after the port is opened closes it before throwing, so the
	 * port is not left held.
	 */
	private void openCommPort(String portName) throws CommControlException
	{
		int baudRate,parity,dataBits,stopBits,receiveTimeout;
		CBM_bWindows = false;
		String	os = System.getProperty("os.name").toLowerCase();
		if(os.indexOf("window") != -1)
		{
			CBM_bWindows = true;
		}
		CBM_bWindows = true;
		// An IBM VM vendor sets CBM_bIBMJDK, which, like CBM_bSerialEventThread, selects polling
		// of the line signals by LineStatusThread.
		String	vendor = System.getProperty("java.vm.vendor");
		if(vendor.indexOf("IBM") != -1)
		{
			CBM_bIBMJDK = true;
		}

		if(portName == null)
		{
			throw new CommControlException(COMM_E_NOTPORT);
		}

		// Defaults used when a property is missing or does not parse: 19200 baud, 8 data bits, no
		// parity, 1 stop bit, 10 ms receive timeout, 10 ms retry wait, 5000 ms timeout and 10-byte
		// output chunks.
		baudRate = 19200;
		parity = SerialPort.PARITY_NONE;
		dataBits = SerialPort.DATABITS_8;
		stopBits = SerialPort.STOPBITS_1;
		receiveTimeout = 10;
		CBM_iFlowControl = 1;
		CBM_iRetryWait = 10;
		CBM_iTimeout = 5000;
		CBM_iOutMaxLen = 10;	

		String strValue = null;

		// Each property has its own try block, so a missing or non-numeric value keeps the default
		// for that setting only.
		try{ strValue = (String)CBM_JposEntry.getPropertyValue("portName"); if(strValue != null) portName = strValue;}catch(Exception e){}		
		try{ 
			baudRate = Integer.parseInt((String)CBM_JposEntry.getPropertyValue("baudRate")); 
			// A rate not in CBM_Bps gives a negative index. For example, 14400 gives -8.
			// getBaudRate then returns -1 and the close-time drain wait is skipped, while the rate
			// itself is still passed to setSerialPortParams.
			CBM_iBPS = java.util.Arrays.binarySearch(CBM_Bps, baudRate);
		}catch(Exception e){}
		// parity, dataBits and stopBits are used as raw integer values passed straight to
		// setSerialPortParams; they are not indexes into the CBM_Paritys, CBM_DataBits or
		// CBM_StopBits tables.
		try{ parity = Integer.parseInt((String)CBM_JposEntry.getPropertyValue("parity")); }catch(Exception e){}
		try{ dataBits = Integer.parseInt((String)CBM_JposEntry.getPropertyValue("dataBits")); }catch(Exception e){}
		try{ stopBits = Integer.parseInt((String)CBM_JposEntry.getPropertyValue("stopBits")); }catch(Exception e){}
		// A missing flowControl property makes equals throw NullPointerException. The catch then
		// sets mode 1 without copying it to super.CBM_iFlowControl.
		try{ 
			strValue = (String)CBM_JposEntry.getPropertyValue("flowControl"); 
			if(strValue.equals("None"))
				CBM_iFlowControl = SerialPort.FLOWCONTROL_NONE;
			else if(strValue.equals("Xon/Xoff"))
				CBM_iFlowControl = 1;
			else if(strValue.equals("Hardware"))
				CBM_iFlowControl = SerialPort.FLOWCONTROL_RTSCTS_OUT;
			else
				CBM_iFlowControl = 1;
			super.CBM_iFlowControl = CBM_iFlowControl;
		}catch(Exception e){CBM_iFlowControl = 1;}
		try{ CBM_iRetryWait = Integer.parseInt((String)CBM_JposEntry.getPropertyValue("RetryTime")); }catch(Exception e){}		
		try{ CBM_iTimeout = Integer.parseInt((String)CBM_JposEntry.getPropertyValue("TimeoutTime")); 	}catch(Exception e){}		
		// Sets the chunk size for each write. With 0, every chunk is empty, CBM_iDataLength never
		// falls, and outputData ends with COMM_E_TIMEOUT.
		try{ CBM_iOutMaxLen = Integer.parseInt((String)CBM_JposEntry.getPropertyValue("OutputLength")); }catch(Exception e){}				
		try{ receiveTimeout = Integer.parseInt((String)CBM_JposEntry.getPropertyValue("ReceiveTimeout")); }catch(Exception e){}		

		try
		{
			strValue = (String)CBM_JposEntry.getPropertyValue("PhysicalDevice");
			os = System.getProperty("os.name").toLowerCase();
			if(os.indexOf("window") != -1) 
			{
			}		
		}
		catch(Exception e) 	{}					
		CommPortIdentifier portId;
		// Any failure to resolve the name, including an error while loading the driver (caught as
		// Throwable), becomes COMM_E_NOTPORT.
		try{ portId = CommPortIdentifier.getPortIdentifier(portName);}
		catch(NoSuchPortException e){ throw new CommControlException(COMM_E_NOTPORT); }
		catch(Throwable e){ throw new CommControlException(COMM_E_NOTPORT); }
		// Opens with a wait of 0 ms, so a port held by another owner fails at once with
		// COMM_E_PORTUSED.
		try{ CBM_serialPort = (SerialPort) portId.open("JavaPOS Serial Comm", 0);}
		catch(PortInUseException e){ throw new CommControlException(COMM_E_PORTUSED); }
		catch(Throwable e){ throw new CommControlException(COMM_E_PORTUSED); }		
		try
		{
			super.CBM_objOutstream = CBM_serialPort.getOutputStream();
			super.CBM_objInstream = CBM_serialPort.getInputStream();
		}
		catch(IOException e){ 
			CBM_serialPort.close();
			throw new CommControlException(COMM_E_STREAM); 
		}			
		try
		{
			// CBM_bFlowControl is set to match the mode chosen here. The value 1 is passed to
			// setFlowControlMode as is.
			if(CBM_iFlowControl == SerialPort.FLOWCONTROL_NONE)
			{
				CBM_serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				CBM_bFlowControl = false;
			}
			else if(CBM_iFlowControl == 1)
			{
				CBM_serialPort.setFlowControlMode(1);
				CBM_bFlowControl = true;
			}
			else if(CBM_iFlowControl == SerialPort.FLOWCONTROL_RTSCTS_OUT)
			{
				CBM_serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_OUT);
				CBM_bFlowControl = true;
			}		
			CBM_serialPort.setSerialPortParams(baudRate,dataBits,stopBits,parity);
		}
		catch (UnsupportedCommOperationException e)
		{
			CBM_serialPort.close();
			throw new CommControlException(COMM_E_SETPARAM);
		}
		// Blocking reads on the input stream return after receiveTimeout milliseconds instead of
		// waiting for data forever.
		try{ CBM_serialPort.enableReceiveTimeout(receiveTimeout);	}
		catch (UnsupportedCommOperationException e)
		{
			CBM_serialPort.close();
			throw new CommControlException(COMM_E_SETPARAM);
		}
		try{ CBM_serialPort.addEventListener(this);	}
		catch(TooManyListenersException e){}
		CBM_serialPort.notifyOnDataAvailable(true); 
		CBM_serialPort.notifyOnOverrunError(true);				
		// With CBM_bSerialEventThread set, DSR is polled by the thread and CTS comes as a driver
		// event. The else branch asks the driver for both DSR and CTS events.
		if(CBM_bIBMJDK || CBM_bSerialEventThread)
		{
			if(CBM_lineThread == null)
			{
				CBM_lineThread = new LineStatusThread();
			}
			if(CBM_bSerialEventThread)
			{
				CBM_lineThread.setDSRNotify(true);
				CBM_lineThread.setCTSNotify(false);
				CBM_serialPort.notifyOnCTS(true);
			}
			else
			{
				CBM_lineThread.setDSRNotify(true);
				CBM_lineThread.setCTSNotify(true);	
			}
			CBM_lineThread.start();
		}
		else
		{
			CBM_serialPort.notifyOnDSR(true); 
			CBM_serialPort.notifyOnCTS(true); 	
		}			
		CBM_serialPort.notifyOnParityError(true); 
		CBM_serialPort.notifyOnFramingError(true); 
		CBM_closing = false;
		super.CBM_bOutputData = false;
		CBM_bSerialEvent = false;
		// With no flow control, DTR and RTS are both raised at once so the device sees the host as
		// ready.
		if(CBM_iFlowControl == SerialPort.FLOWCONTROL_NONE)
		{
			setFlowControl(true);
		}		
		try
		{
			Thread.sleep(100);
		}catch(Exception e){}	
	}

	/**
	 * Drives DTR and RTS together to the same level. It is synchronized on this instance.
	 */
	public synchronized void setFlowControl(boolean enable) throws CommControlException
	{
		CBM_serialPort.setDTR(enable);
		CBM_serialPort.setRTS(enable);
	}

	/**
	 * This is the driver callback. CBM_bSerialEvent stays true while it runs so closeCommPort can
	 * wait for it. receivedCount is restarted here and then counts the bytes seen.
	 */
	public void serialEvent(SerialPortEvent event) 
	{
		CBM_bSerialEvent = true;
		receivedCount = 0;
		switch(event.getEventType())
		{
		// Reports the DSR level read at the moment the event is handled, not a stored value, as
		// line type 4.
		case SerialPortEvent.DSR:
			if(CBM_vDSRListener != null)
			{
				if(!CBM_vDSRListener.isEmpty())
				{
					Enumeration DSRListeners = CBM_vDSRListener.elements();
					LineStatusEvent ls_event = new LineStatusEvent(this,4,CBM_serialPort.isDSR());
					while (DSRListeners.hasMoreElements())
					{
						((LineStatusListener)DSRListeners.nextElement()).lineStatusAvailable(ls_event);
					}
				}
			}			
			break;
		case SerialPortEvent.CTS:
			// ask the printer for its status; no reply means it is offline
			Enumeration dataListeners = super.CBM_vDataUpdateListener.elements();

			// A single zero byte is the status sent to data listeners when the printer gives no
			// reply.
			byte[] offlineStatus = new byte[1];
			int availableCount = 0;
			// CBM_iTimeout is shared with writeData. It is lowered to 1000 ms for each query write
			// and restored after it, and also in the catch, so later writes use the configured
			// value.
			int tempTimeout = CBM_iTimeout;

			try{
				// Queries only when no output job is running. Otherwise it skips the query and
				// falls through to read. Each of up to three tries waits 100 ms, writes the query,
				// then checks up to three times, 100 ms apart, for any input; the first input
				// stops both loops.
				if(super.CBM_bOutputData == false ){
	                for(int i=0; i<3; i++){
	                	Thread.sleep(100);
	                	CBM_iTimeout = 1000;
	                	super.writeData(this,new byte[]{0x10,0x04,0x01},1);
	                	CBM_iTimeout = tempTimeout;
	                	for(int ii=0; ii<3; ii++){
	                		Thread.sleep(100);
	                		availableCount = super.CBM_objInstream.available();
	                		if (availableCount > 0)	{break; }
	                	}
	                	if (availableCount > 0)	{break; }
	                }
	                  
					// After all three tries with no input, listeners get the offline status and
					// break leaves the switch, so CBM_bSerialEvent is still reset at the end.
					if (availableCount == 0)
	                {
						DataUpdateEvent	offevent = new DataUpdateEvent(this,offlineStatus,super.CBM_lockObject);
						while (dataListeners.hasMoreElements())
						((DataUpdateListener)dataListeners.nextElement()).dataUpdateAvailable(offevent);
						break;
	                }
	                else{
	                	super.writeData(this,new byte[]{0x1D,0x61,0x0F},1);
	                }
				}
			}
			catch(Exception e){ 		
				// Any exception, such as a failed write or an interrupted sleep, is also reported
				// as offline.
				CBM_iTimeout = tempTimeout;
				DataUpdateEvent	offevent = new DataUpdateEvent(this,offlineStatus,super.CBM_lockObject);
				while (dataListeners.hasMoreElements())
					((DataUpdateListener)dataListeners.nextElement()).dataUpdateAvailable(offevent);                 
				break;
			}
			// falls through to read the reply
		case SerialPortEvent.DATA_AVAILABLE:
			// status starts as a default 4-byte block. ii counts how many status bytes have been
			// collected and persists across reads in this loop, so a block split over two reads is
			// completed. The loop ends on no input, on an identification reply, when there are no
			// data listeners, or on a read of exactly one 0xFF byte.
			int statusComplete = 0;
			byte[] RetBytes = null; 
			int iAvailable = 0;				
			byte[] status = new byte[4];
			status[0] = (byte) 0x12;
			status[3] = (byte) 0x0f;
			byte[] reallystatus = status;
			int n=0;
			int ii = 0;
			
			while(true)
			{
				// While identification is pending, each read is held back by 100 ms.
				if (BasePrinterService.NeedStat) 
				{
					try
					{Thread.sleep(100);
					}
					catch(Exception e)
					{
					}
				}
			try{
				 // receivedCount adds up every byte seen during this event, which checkConnected
				 // later reports.
				 iAvailable = super.CBM_objInstream.available();
		     	 receivedCount = receivedCount + iAvailable;
		      }
			catch(IOException ioe){} 
				if(iAvailable > 0)
				{				
					RetBytes = new byte[iAvailable];
					int iRead = 0;
					try{
							// Reads one byte at a time. Values of 127 and up are reduced by 256,
							// which gives the same byte a plain cast would, e.g. 200 becomes -56.
							for(iRead = 0;iRead < iAvailable;iRead++)
							{
								int intByte = super.CBM_objInstream.read();
								if (intByte >= 127)
									RetBytes[iRead] =(byte)(intByte - 256);		
								else	
									RetBytes[iRead] =(byte)intByte;
							}
						for (int k=0; k<RetBytes.length; k++)
		     	 				if (RetBytes[k] == (byte)0x5f)   
		     	 					VendarName = RetBytes;
						}
					catch(IOException e)
					{
						// If reading fails partway, only the bytes read so far are kept. For
						// example, 6 bytes available and a failure on the 4th leaves 3. A failure
						// on the first byte ends the loop.
						if (iRead == 0) break;
						byte	dummy[] = new byte[iRead];
						System.arraycopy (RetBytes, 0, dummy, 0, iRead);
						RetBytes = dummy;
					} 	
					
					// A read of five or more bytes is checked for an identification reply. k is
					// the first '_' position, or 0 if there is none. Up to 14 bytes from k,
					// stopping at NUL or the buffer end, go to the RetStat row of the pending
					// request. For example, "xx_ABC\0" copies "_ABC". A '_' with no pending
					// request ends the loop without status parsing.
					if (RetBytes.length >= 5)
		     	 	{
						int k = 0;
						boolean foundUnderscore = false;
						int length = RetBytes.length;
	
						// find the '_' that starts the reply
						for (int j=0; j<length; j++)
		     	 			if (RetBytes[j] == (byte)0x5f)   
		     	 			{	k = j; foundUnderscore = true; break;	}
		     	 			
						if (b_versionCommandFired) {
							for (int j=0; k+j<length && RetBytes[k+j]!='\0' && j<14; j++)
								BasePrinterService.RetStat[0][j] = RetBytes[k+j]; 
							b_versionCommandFired = false;
							break;
						} else if (b_ManufacturerCommandFired) {
							for (int j=0; k+j<length && RetBytes[k+j]!='\0' && j<14; j++)
								BasePrinterService.RetStat[1][j] = RetBytes[k+j];
							b_ManufacturerCommandFired = false;
							break;
						} else if (b_ModelCommandFired) {
							for (int j=0; k+j<length && RetBytes[k+j]!='\0' && j<14; j++)
								BasePrinterService.RetStat[2][j] = RetBytes[k+j];
							b_ModelCommandFired = false;
							break;
						}
						else if(foundUnderscore)
							break;
					}
					
					// collect the 4-byte status, which may arrive split over several reads
					for(int i = 0;i < RetBytes.length;i++)
					{
						try										
						{
							// A byte matching 0x10 under mask 0x93 starts a 4-byte block, and ii >
							// 0 continues a partial one. Example: a 4-byte read with the start at
							// i=2 copies 2 bytes and leaves ii=2. The next read of 5 bytes then
							// copies its bytes 0 and 1, completes the block and resets ii.
							if (((RetBytes[i] & 0x93) == 0x10) || (ii > 0))
							{
								if ((ii + RetBytes.length - i) < 4)
								{
									n = ii + RetBytes.length - i; 
									for (;ii<n; ii++)	
											status[ii] = RetBytes[i++];
								}										
								else
								{
									n = 4; 
									for (;ii<n; ii++)	
										status[ii] = RetBytes[i++];
									// i is past the status; step back so the loop's i++ does not
									// skip the first byte of a status that follows in this read
									i--;
									reallystatus = status;
									statusComplete = 1;
									ii = 0;
								}
							}
							else if ((RetBytes[i] & 0x93) == 0x12)
							{
								reallystatus = status;
								statusComplete = 1;
								lastStatus = RetBytes[i];
								status[0] = (byte) ((status[0] & 0xB3) | (RetBytes[i] & 0x4C)); 
							}
						}
						catch (ArrayIndexOutOfBoundsException e) {
							status[0] = RetBytes[0];
						}					
					}

					// Data listeners get one event per read in which a status was completed. The
					// event carries the shared status array and CBM_lockObject.
					if(super.CBM_vDataUpdateListener != null)
					{
						if(statusComplete == 1)
						{
							if(!super.CBM_vDataUpdateListener.isEmpty())
							{
								Enumeration RListeners = super.CBM_vDataUpdateListener.elements();
								DataUpdateEvent eventWrite = new DataUpdateEvent(this,reallystatus,super.CBM_lockObject);
								while (RListeners.hasMoreElements())
								{
									((DataUpdateListener)RListeners.nextElement()).dataUpdateAvailable(eventWrite);
								}
							}
						}
					}
					else
					{
						// With no data listener vector, reading stops and any bytes not yet read
						// stay in the stream.
						break;
					}
				}
				else
				{
					break;
				}
				
				// A partial status is pending, so wait 100 ms for the rest before the next read.
				if (ii > 0)
		     	 {
		     	try	{ Thread.sleep(100);	}
					catch(Exception e){}
		     	 }
				
				// A read of exactly one 0xFF byte ends the loop. A read() result of -1 is also
				// stored as 0xFF.
				if (iAvailable == 1)
					if (RetBytes[0] == (byte)0xFF)
						break;
			}
			break;
		// Overrun, framing and parity errors are each forwarded to input error listeners as an
		// InputErrorEvent carrying the SerialPortEvent type constant.
		case SerialPortEvent.OE:
			if(super.CBM_vInputErrorListener != null)
			{
				if(!super.CBM_vInputErrorListener.isEmpty())
				{
					Enumeration InputErrorListeners = super.CBM_vInputErrorListener.elements();
					InputErrorEvent ErrorEvent = new InputErrorEvent(this,SerialPortEvent.OE);
					while (InputErrorListeners.hasMoreElements())
					{
						((InputErrorListener)InputErrorListeners.nextElement()).inputErrorAvailable(ErrorEvent);
					}
				}
			}
			break;
		case SerialPortEvent.FE:
			if(super.CBM_vInputErrorListener != null)
			{
				if(!super.CBM_vInputErrorListener.isEmpty())
				{
					Enumeration InputErrorListeners = super.CBM_vInputErrorListener.elements();
					InputErrorEvent ErrorEvent = new InputErrorEvent(this,SerialPortEvent.FE);
					while (InputErrorListeners.hasMoreElements())
					{
						((InputErrorListener)InputErrorListeners.nextElement()).inputErrorAvailable(ErrorEvent);
					}
				}
			}
			break;		
		case SerialPortEvent.PE:
			if(super.CBM_vInputErrorListener != null)
			{
				if(!super.CBM_vInputErrorListener.isEmpty())
				{
					Enumeration InputErrorListeners = super.CBM_vInputErrorListener.elements();
					InputErrorEvent ErrorEvent = new InputErrorEvent(this,SerialPortEvent.PE);
					while (InputErrorListeners.hasMoreElements())
					{
						((InputErrorListener)InputErrorListeners.nextElement()).inputErrorAvailable(ErrorEvent);
					}
				}
			}
			break;
		}		
		CBM_bSerialEvent = false;
	}

	/**
	 * Creates the vector on first use and ignores a listener already present.
	 */
	public void addPowerStatusListener(PowerStatusListener listener)
	{
		if(CBM_vPowerListener == null)
		{
			CBM_vPowerListener = new Vector();
		}
		if(!CBM_vPowerListener.contains(listener))
		{
			CBM_vPowerListener.addElement(listener);
		}
	}

	/**
	 * Removing a listener that is not registered, or before any was added, does nothing.
	 * trimToSize then shrinks the vector's storage.
	 */
	public void removePowerStatusListener(PowerStatusListener listener)
	{
		if(CBM_vPowerListener != null)
		{
			if(CBM_vPowerListener.contains(listener))
			{
				CBM_vPowerListener.removeElement(listener);
				CBM_vPowerListener.trimToSize();
			}
		}
	}

	/**
	 * Line type 3 registers for CTS and 4 for DSR, matching the types used in the LineStatusEvents
	 * above. Any other type is ignored.
	 */
	public void addLineStatusListener(LineStatusListener listener,int linetype)
	{
		switch(linetype)
		{
		case 3:
			if(CBM_vCTSListener == null)
			{
				CBM_vCTSListener = new Vector();
			}
			if(!CBM_vCTSListener.contains(listener))
			{
				CBM_vCTSListener.addElement(listener);
			}	
			break;
		case 4:
			if(CBM_vDSRListener == null)
			{
				CBM_vDSRListener = new Vector();
			}
			if(!CBM_vDSRListener.contains(listener))
			{
				CBM_vDSRListener.addElement(listener);
			}	
			break;
		default:
			break;
		}
	}

	public void removeLineStatusListener(LineStatusListener listener,int linetype)
	{
		switch(linetype)
		{
		case 3:
			if(CBM_vCTSListener != null)
			{
				if(CBM_vCTSListener.contains(listener))
				{
					CBM_vCTSListener.removeElement(listener);
					CBM_vCTSListener.trimToSize();
				}
			}
			break;
		case 4:
			if(CBM_vDSRListener != null)
			{
				if(CBM_vDSRListener.contains(listener))
				{
					CBM_vDSRListener.removeElement(listener);
					CBM_vDSRListener.trimToSize();
				}
			}
			break;
		default:
			break;	
		}
	}

	/**
	 * Types 2 and 3 read CTS, 1 and 4 read DSR, and 6 always returns true. Any other type throws
	 * COMM_E_SETPARAM.
	 */
	public boolean getLineStatus(int linetype) throws CommControlException
	{
		boolean	bret = false;
		switch(linetype)
		{
		case 2:
		case 3:
			bret = CBM_serialPort.isCTS(); 
			break;
		case 1:
		case 4:
			bret = CBM_serialPort.isDSR(); 
			break;
		case 6:
			bret = true;
			break;
		default:
			throw new CommControlException(COMM_E_SETPARAM);
		}
		return bret;
	}

	/**
	 * Starts a writer thread and checks it every 10 ms. It returns once the writer reports
	 * completion. It stops the writer and throws COMM_E_TIMEOUT when the writer sets an error
	 * code, or when unsent bytes did not change since the last check and more than CBM_iTimeout ms
	 * passed since the last chunk was written. Example: with a 5000 ms timeout and flow blocked
	 * after a chunk at t=0, it aborts shortly after t=5000.
	 */
	protected void outputData() throws CommControlException
	{
		outputDataThread outputThread = new outputDataThread();
		int		preDataLength = 0;
		int		currentTimeout = CBM_iTimeout;
		CBM_iDataLength = 0;
		CBM_lStartTime = System.currentTimeMillis();
		outputThread.start();
		while(true){
			if(outputThread.WriteCompleteFlg == true){return;}
			if(outputThread.WriteErrorCode != 0)
			{
				break;
			}
			else if(CBM_iDataLength > 0 && CBM_iDataLength == preDataLength)
			{
				// no progress since the last check and the timeout has passed
				if(currentTimeout < (System.currentTimeMillis() - CBM_lStartTime))
				{
					break;
				}
			}
			try
			{
				Thread.sleep(10);
			}catch(Exception e){}
			preDataLength = CBM_iDataLength;
		}
		// The writer checks WriteStopFlg before each chunk. The interrupt ends a flow-control
		// sleep, which the writer treats as a timeout.
		outputThread.WriteStopFlg = true;			
		if(outputThread.isAlive())
		{
			try
			{
				outputThread.interrupt();
			}catch(SecurityException e){}
		}		
		// Cleared here as well because the writer may still be running. Whatever error the writer
		// set, the caller sees COMM_E_TIMEOUT.
		CBM_bOutputData = false;
		throw new CommControlException(COMM_E_TIMEOUT);
	}

	/**
	 * DTRDSR waits on DSR and RTSCTS waits on CTS. Any other mode returns true, so sending goes
	 * ahead at once.
	 */
	protected boolean checkFlowControl(int iFlowControl)
	{
		boolean checkFlow = true;
		if(iFlowControl == DTRDSR)
		{
			checkFlow = CBM_serialPort.isDSR();
		}
		else if(iFlowControl == RTSCTS)
		{
			checkFlow = CBM_serialPort.isCTS();
		}		
		return checkFlow;
	}

	/**
	 * Setting CBM_closing first tells the writer to give up flow waits. The line thread is asked
	 * to stop, interrupted, and forced to stop after 20 checks 100 ms apart (about 2 s). Then the
	 * listener is removed, an active write and an active serialEvent are waited for, and the
	 * streams and port are closed.
	 */
	protected void closeCommPort()
	{
		CBM_closing = true;
		try
		{
			CBM_serialPort.notifyOnDataAvailable(false);
			CBM_serialPort.notifyOnOverrunError(false);			

			if(CBM_bIBMJDK || CBM_bSerialEventThread)
			{
				if(CBM_lineThread != null)
				{
					CBM_lineThread.stopThread();
					CBM_lineThread.interrupt();
					int j = 0;				
					while( CBM_lineThread.isAlive() && j < 20)
					{
						try
						{
							Thread.sleep(100);
						}catch(Exception e){}
						j++;
					}
					if( CBM_lineThread.isAlive())
					{
						CBM_lineThread.stop();
					}
					CBM_lineThread = null;

				}
			}
			else
			{
				CBM_serialPort.notifyOnDSR(false); 
				CBM_serialPort.notifyOnCTS(false); 		
			}

			CBM_serialPort.notifyOnParityError(false); 
			CBM_serialPort.notifyOnFramingError(false); 
			CBM_serialPort.removeEventListener();
		}catch(Throwable e){}

		// Neither wait has a time limit. CBM_duringWrite is kept by Comm, and CBM_bSerialEvent is
		// set and cleared by serialEvent.
		while(super.CBM_duringWrite == true)
		{
			try
			{
				Thread.sleep(10);
			}catch(InterruptedException e){}
		}
		while(CBM_bSerialEvent == true)
		{
			try
			{
				Thread.sleep(10);
			}catch(InterruptedException e){}
		}
		try{super.CBM_objInstream.close();
		}catch(IOException e){}
		try{
			super.CBM_objOutstream.close();
		}catch(IOException e){}

		CBM_serialPort.close();
		CBM_closing = false;
	}		

	/**
	 * Writes one queued job. Its public flags report the result to outputData: WriteCompleteFlg
	 * when done, and WriteErrorCode for a failure.
	 */
	class outputDataThread extends Thread {
		public boolean WriteCompleteFlg = false;
		public int WriteErrorCode = 0;
		public boolean WriteStopFlg = false;
		public outputDataThread(){
			WriteCompleteFlg = false;
			WriteErrorCode = 0;
			WriteStopFlg = false;
		}	
		public void run(){
			Object oByte = null;
			// Fixed at 1, so the output-empty event ID equals the job ID, and a failed clear
			// command reports offset 1.
			int Apl_index = 1;
			CBM_iOffset = 0;

			try
			{		
				int timeout = CBM_iTimeout;

				OutputDataStructure tmpObject = null; 
				// Takes one job from the output queue. With no job queued, nothing is written and
				// the thread still reports completion.
				tmpObject = CBM_outputInfo.getData();
				if(tmpObject != null)
				{
					CBM_bOutputData = true;
					Object object = tmpObject.CBM_Obj;
					PortData data = (PortData)tmpObject.CBM_PortData;
					CBM_Data = data.getByteData();
					int iID = data.getOutputID();
					CBM_iFlow = data.getFlowControl();	
					// Off Windows, the port's flow mode follows the job: any mode other than NONE
					// becomes RTS/CTS out, and NONE turns it off. The mode is changed only when
					// CBM_bFlowControl differs.
					if(!CBM_bWindows)
					{					
						if(CBM_iFlow != SerialPort.FLOWCONTROL_NONE && !CBM_bFlowControl)
						{							
							try
							{
								CBM_serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_OUT);
							}catch(Exception e){}
							CBM_bFlowControl = true;
						}
						else if(CBM_iFlow == SerialPort.FLOWCONTROL_NONE && CBM_bFlowControl)
						{
							try
							{
								CBM_serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
							}catch(Exception e){}
							CBM_bFlowControl= false;
						}
					}
					// Whether an output-empty event should be sent when the job finishes.
					boolean bEventNone = data.getResponse();
					CBM_iDataLength = CBM_Data.length;
					int	iBeforeLength = CBM_iDataLength;					
					boolean	bTimeoutExists = false;
					// Reused for full chunks. The last, shorter chunk gets an array of its exact
					// size.
					byte[] byteData = new byte[CBM_iOutMaxLen];	
					writeLoop:
					while(true)
					{
						if(CBM_iDataLength <= 0)
						{
							break;
						}
						if(WriteStopFlg == true)
						{
							return;
						}
						// While closing, a chunk that follows a flow-control timeout ends the job
						// as complete and the rest is not sent.
						if(CBM_closing)
						{
							if(bTimeoutExists)
							{
								WriteCompleteFlg = true;								
								return ;
							}
						}							
						// A clear request for this job's owner ends the job as complete. Off
						// Windows with a pair object, a fixed clear-buffer command is first
						// written, followed by a 100 ms pause. A clear request for a different
						// owner is discarded.
						if(CBM_objClearFlag != null)
						{
							if(object.equals(CBM_objClearFlag))
							{
								CBM_objClearFlag = null;
								if(CBM_bWindows == false)
								{
									if(CBM_pairObject != null)
									{									
										try
										{
											byte[] clearBufferCommand = new byte[]{0x1b,0x3d,0x01,0x10,0x14,0x08,0x01,0x03,0x14,0x01,0x06,0x02,0x08};
											CBM_objOutstream.write(clearBufferCommand,0,clearBufferCommand.length);
										}
										catch(IOException e)
										{
											// If the clear command fails, the owner is told, but
											// only if it is registered as an output error
											// listener.
											if(CBM_vOutputErrorListener != null && CBM_vOutputErrorListener.contains(object))
											{
												OutputErrorEvent	oEvn = new OutputErrorEvent(this,iID,Apl_index);
												((OutputErrorListener)object).outputErrorAvailable(oEvn);
											}
											WriteErrorCode = COMM_E_OFFLINE;	
											return;
										}
										try
										{
											Thread.sleep(100);
										}catch(Exception e){}
									}
								}
								WriteCompleteFlg = true;								
								return;
							}
							else
							{
								CBM_objClearFlag = null;
							}
						}
						bTimeoutExists = false;						
						// Polls the flow line every CBM_iRetryWait ms until it allows sending or
						// the timeout taken at job start passes.
						long lWaitTime = System.currentTimeMillis();	
						long lTime = 0;		
						// wait until the flow control line allows sending
						while(true)
						{
							if(CBM_objClearFlag != null)
							{
								if(object.equals(CBM_objClearFlag))
								{
									CBM_objClearFlag = null;									
									WriteCompleteFlg = true;
									return;
								}
								else
								{
									CBM_objClearFlag = null;
								}
							}
							try
							{		
								if(checkFlowControl(CBM_iFlow))
								{
									break;
								}
								Thread.sleep(CBM_iRetryWait);
							}
							catch(InterruptedException e)
							{
								// an interrupt from outputData ends the wait as a timeout
								lWaitTime = System.currentTimeMillis() - timeout;
							}									
							lTime = System.currentTimeMillis() - lWaitTime;
							if(lTime >= timeout)
							{
								// Fallbacks on timeout, in order: while closing, drop flow control
								// and retry, which then ends the job at the top of the loop. An
								// RTS/CTS job that checkDTRDSR allows retries on DSR. If
								// checkNONFLOW allows, it retries without flow control. Otherwise
								// the owner gets an OutputErrorEvent at the current offset and the
								// job fails with COMM_E_OFFLINE.
								bTimeoutExists = true;								
								if(CBM_closing)
								{
									CBM_iFlow = SerialPort.FLOWCONTROL_NONE;
									if(!CBM_bWindows)
									{				
										if(CBM_bFlowControl)
										{
											try
											{
												CBM_serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
											}catch(Exception e){}
											CBM_bFlowControl = false;
										}
									}
									continue writeLoop;
								}
								
								if (CBM_iFlow == SerialPort.FLOWCONTROL_RTSCTS_OUT && CBM_outputInfo.checkDTRDSR()) {
									CBM_iFlow = DTRDSR;
									continue writeLoop;
								}
								
								if(CBM_outputInfo.checkNONFLOW())
								{
									CBM_iFlow = SerialPort.FLOWCONTROL_NONE;
									if(!CBM_bWindows)
									{		
										if(CBM_bFlowControl)
										{
											try
											{
												CBM_serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
											}catch(Exception e){}
											CBM_bFlowControl = false;
										}
									}
									continue writeLoop;
								}
								if(CBM_vOutputErrorListener != null)
								{
									if(CBM_vOutputErrorListener.contains(object))
									{
										OutputErrorEvent	oEvn = new OutputErrorEvent(this,iID,CBM_iOffset);
										((OutputErrorListener)object).outputErrorAvailable(oEvn);
									}
								}
								WriteErrorCode = COMM_E_OFFLINE;								
								return;
							}
						}
						// Chunk size is the smaller of the unsent count and CBM_iOutMaxLen.
						// Example: 25 bytes with a max of 10 go out as 10, 10 and 5 at offsets 0,
						// 10 and 20.
						int	iOutLength = CBM_iDataLength >= CBM_iOutMaxLen ? CBM_iOutMaxLen : CBM_iDataLength;
						try
						{
							if(iOutLength != CBM_iOutMaxLen)
							{
								byteData = new byte[iOutLength];							
								System.arraycopy(CBM_Data,CBM_iOffset,byteData,0,iOutLength); 	
							} 	
							else
								System.arraycopy(CBM_Data,CBM_iOffset,byteData,0,iOutLength); 								

							// Offset and unsent count move before the write so outputData sees
							// progress; a failure rolls them back. CBM_lStartTime is reset after
							// each chunk, so the stall timer counts from the last successful
							// chunk.
							CBM_bOutputBufferEmpty = false;
							CBM_iOffset = CBM_iOffset + iOutLength;
							CBM_iDataLength = CBM_iDataLength - iOutLength;
							CBM_objOutstream.write(byteData,0,iOutLength);
							CBM_lStartTime = System.currentTimeMillis();
						}
						catch(IOException e)
						{
							// For an IOException with this CTS error text, the clear command is
							// written and the job ends as done. If that write also fails, offset
							// and count are reset to the whole job, no empty event is sent, and
							// the loop still ends. A null message throws NullPointerException,
							// which the outer catch turns into COMM_E_OFFLINE.
							if(e.getMessage().indexOf("ERROR 11, CTS signal of port") != -1)
							{
								try{
									byte[] clearBufferCommand = new byte[]{0x1b,0x3d,0x01,0x10,0x14,0x08,0x01,0x03,0x14,0x01,0x06,0x02,0x08};
									CBM_objOutstream.write(clearBufferCommand,0,clearBufferCommand.length);
									break;
								}
								catch(IOException ekk)
								{
									try
									{
										Thread.sleep(100);
									}catch(Exception ee){}

									CBM_iOffset = 0;
									CBM_iDataLength = CBM_Data.length;
									bEventNone = false;
									break;
								}
							}
							// Any other write failure puts back the chunk's bytes so offset and
							// count again match what was sent.
							CBM_iOffset -= iOutLength;
							CBM_iDataLength += iOutLength;
							WriteErrorCode = COMM_E_OFFLINE;
							return ;
						}
					}
					
					if(CBM_closing)
					{
						if(!CBM_bWindows)
						{
							try
							{
								// milliseconds per byte for each baud rate index
								double[] byteTime = {67.0,34.0,17.0,9.0,5.0,3.0,2.0,1.0,0.5,0.4,0.3};
								// Waits about as long as sending the whole job takes at the
								// current rate. Example: 1000 bytes at index 7 (19200) wait 1000
								// ms. An index outside the table throws, the catch swallows it,
								// and there is no wait.
								Thread.sleep((long)(iBeforeLength * byteTime[CBM_iBPS]));
							}catch(Exception e){}
						}
						WriteCompleteFlg = true;						
						return;
					}
					// An output-empty event is sent only if the job's owner is registered as an
					// output-empty listener and the job asked for a response.
					if(CBM_vOutputEmptyListener != null)
					{
						if(CBM_vOutputEmptyListener.contains(object))
						{
							if(bEventNone)
							{
								OutputEmptyEvent emptyevent = new OutputEmptyEvent(this,iID*Apl_index);								
								((OutputEmptyListener)object).outputEmptyAvailable(emptyevent);
							}
						}
					}
				}
				CBM_Data = null;
			}
			catch(Exception e)
			{
				// Any other exception in the job is reported as offline. The finally block clears
				// CBM_bOutputData on every exit, including the early returns.
				WriteErrorCode = COMM_E_OFFLINE;
				return;
			}
			finally
			{
				CBM_bOutputData = false;
			}
			WriteCompleteFlg = true;			
			return;
		}
	}

	//Comm Override Methods--------------------------------------------------------------------------
	public int getBaudRate()
	{
		// Returns -1 when CBM_iBPS is outside the table, such as after a rate that binarySearch
		// did not find.
		int iRet = -1;
		try
		{
			iRet = CBM_Bps[CBM_iBPS];
		}catch(Exception e){}
		
		return iRet;
	}

	public void clearPortBuffer() {}				

	protected int getFlowControl()
	{
		return CBM_iFlowControl;
	}

	/**
	 * Clears all three RetStat rows of 14 bytes each, then writes the request straight to the
	 * output stream, not through the queue. The flag is set only after the write succeeds. The 500
	 * ms pause lets serialEvent store the reply before the next request changes the flags. Any
	 * failure is rethrown as RuntimeException.
	 */
	void retrieveVersion()
	{
        int i,j;
		for (i=0; i<3; i++)
			for (j=0; j<14; j++)
				BasePrinterService.RetStat[i][j] = 0;        	
        
        try
        {
           byte[] tempByte = new byte[]{0x1d,0x49,0x41};
           try
           {
              super.CBM_objOutstream.write(tempByte,0,tempByte.length);
              b_versionCommandFired = true;
              b_ManufacturerCommandFired = false;
              b_ModelCommandFired = false;
           }
           catch(IOException io_exc)
           {
              throw new CommControlException(COMM_E_OFFLINE);
           }
           Thread.sleep(500);
        }
        catch(Exception e)
        {
           throw new RuntimeException("Error : " + e.getMessage());
        }
	}
	/**
	 * Same pattern as retrieveVersion, but the reply goes to RetStat row 1 and no rows are cleared
	 * first.
	 */
	void retrieveManufacturer()
	{
		try
		{
			byte[] tempByte = new byte[] { 0x1d, 0x49, 0x42 };
			try
			{
				super.CBM_objOutstream.write(tempByte, 0, tempByte.length);
				b_versionCommandFired = false;
				b_ManufacturerCommandFired = true;
				b_ModelCommandFired = false;
			}
			catch (IOException io_exc)
			{
				throw new CommControlException(COMM_E_OFFLINE);
			}
			Thread.sleep(500);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error : " + e.getMessage());
		}
	}
	/**
	 * Same pattern as retrieveManufacturer, with the reply going to RetStat row 2.
	 */
	void retrieveModel()
	{
		try
		{
			byte[] tempByte = new byte[] { 0x1d, 0x49, 0x43 };
			try
			{
				super.CBM_objOutstream.write(tempByte, 0, tempByte.length);
				b_versionCommandFired = false;
				b_ManufacturerCommandFired = false;
				b_ModelCommandFired = true;
			}
			catch (IOException io_exc)
			{
				throw new CommControlException(COMM_E_OFFLINE);
			}
			Thread.sleep(500);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error : " + e.getMessage());
		}
	}
	
	@Override
	public int checkConnected() {
		try
		{
			if (receivedCount == 0) {
				int	status = receivedCount;
				receivedCount = 0;
				return status;
			}
			else
			{
				int	status = lastStatus;
				receivedCount = 0;
				lastStatus = 0;
				return status;
			}
		} catch (Exception e) {
			receivedCount = 0;
			return 0;
		}
	
	}

	@Override
	public byte[] getVendorName() throws CommControlException {
		return VendarName;
	}

}
