/*
 * Drives a device over a TCP socket whose address and port come from the JposEntry properties
 * IPAddress and PortNumber. Construction connects and starts SocketReadThread. That thread polls
 * the input stream, checks host reachability, sends a query and reports an offline DataUpdateEvent
 * when nothing answers, reconnects when the host returns, and fills BasePrinterService.RetStat
 * when the shared NeedStat flag is set. Incoming bytes go through readData to sendArrayResults,
 * which looks for status bytes and tells DataUpdateListeners. Outgoing jobs leave through
 * outputData in chunks via writeData, which refuses to write while connectFlag is clear. The read
 * thread and outside callers both read and write the same streams, counters and flags.
 */
package jpos.PortComm;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

import jpos.PortComm.events.DataUpdateEvent;
import jpos.PortComm.events.DataUpdateListener;
import jpos.PortComm.events.LineStatusListener;
import jpos.PortComm.events.OutputErrorEvent;
import jpos.PortComm.events.OutputErrorListener;
import jpos.PortComm.events.PowerStatusListener;
import jpos.config.JposEntry;
import jpos.services.BasePrinterService;

public class EnetComm extends Comm
{
	/**
	 * Loop condition for SocketReadThread and for outputData's chunk loop; startInputThread sets
	 * it and closeCommPort clears it.
	 */
	protected boolean CBM_shouldContinue = false;
	protected Vector CBM_vDataAvailableListener = null;
	protected int CBM_iOutMaxLen = 1024;
	/**
	 * arraySize and arrayResults hold a copy of the last reply passed to sendArrayResults;
	 * arraySize is -1 until the first one.
	 */
	int arraySize =-1;
	byte[] arrayResults;
	protected String CBM_iIPAddress = null ;
	protected int CBM_iPortNumber = 0;
	/**
	 * newConnectSocket replaces this on reconnect and takes CBM_objOutstream and CBM_objInstream
	 * afresh from the new socket.
	 */
	protected Socket socket=null;
	protected BufferedReader in=null;
	private SocketReadThread socketReadThread = null;
	private boolean dataSendFlag;
	/**
	 * readDataSize is a running total of bytes seen by readData and the retrieve methods. The read
	 * thread zeroes it before each query, so a nonzero value afterwards means the device answered.
	 */
	private int readDataSize;
	int receivedCount=0;
	/**
	 * Last reply of five or more bytes that contained 0x5F; getVendorName returns it, and it is
	 * null until one arrives.
	 */
	byte[] VendarName = null;
	/**
	 * Set when an offline event is sent, so that the next answered query triggers the follow-up
	 * command and clears it again.
	 */
	private boolean offlineCheckFlag;
	private boolean connectFlag;
	/**
	 * Last byte matched by the 18 test in sendArrayResults, sign-extended to int; checkConnected
	 * returns it.
	 */
	int lastStatus=0;
	/**
	 * If openDevice throws, the constructor ends there and the port name and type are never
	 * stored.
	 */
	public EnetComm(String portName, JposEntry mEntry)throws CommControlException{
		super(portName, mEntry);
		openDevice(portName);
		CBM_strPortName = portName;
		CBM_iPortType	= ETHERNET;
	}

    public void openDevice(String portName)throws CommControlException{
    	try
		{
    		// Both properties are cast to String. A missing or non-numeric PortNumber, an unknown
    		// host or a refused connection all end in the catch below.
    		CBM_iIPAddress = (String)CBM_JposEntry.getPropertyValue("IPAddress");
    		CBM_iPortNumber = Integer.parseInt((String)CBM_JposEntry.getPropertyValue("PortNumber"));
			socket = new Socket(CBM_iIPAddress,CBM_iPortNumber);
			// Blocking reads on this socket give up after 5 seconds.
			socket.setSoTimeout(5000);
			CBM_objOutstream = socket.getOutputStream();
			CBM_objInstream = socket.getInputStream();
		}catch(Exception e){
			throw new CommControlException("Can not open the device");
		}
    	// The thread starts only after the streams exist, because its first pass reads from
    	// CBM_objInstream.
    	startInputThread();
	}

    public void startInputThread()
    {
    	CBM_shouldContinue = true;
    	socketReadThread = new SocketReadThread();
    	socketReadThread.start();
    }

	/**
	 * Creates the list on first use and ignores a listener that is already present. Listeners are
	 * called on whichever thread runs readData, which is usually SocketReadThread.
	 */
	public void addDataUpdateListener(DataUpdateListener listener)
	{
		if ( CBM_vDataAvailableListener == null ){
			CBM_vDataAvailableListener = new Vector();
		}
		if ( !CBM_vDataAvailableListener.contains(listener)){
			CBM_vDataAvailableListener.addElement(listener);
		}
	}

	/**
	 * Removes a DataUpdateListener from the data-update list.
	 */
	public void removeDataUpdateListener(DataUpdateListener listener)
	{
		if ( CBM_vDataAvailableListener != null ){
			if (CBM_vDataAvailableListener.contains(listener)){
				CBM_vDataAvailableListener.removeElement(listener);
				CBM_vDataAvailableListener.trimToSize();
			}
      	}
	}
	/**
	 * Power and line status listeners are accepted and dropped, so this port raises no such
	 * events.
	 */
	public void removePowerStatusListener(PowerStatusListener listener){
	}
	public void addPowerStatusListener(PowerStatusListener listener){
	}

	public void removeLineStatusListener(LineStatusListener listener, int lineType){
	}
	public void addLineStatusListener(LineStatusListener listener, int lineType){
	}

	/**
	 * No serial settings apply to a socket: the baud rate is -1 and every line reports true.
	 */
	public int getBaudRate(){
		return -1;
	}

	public boolean getLineStatus(int lineType) throws CommControlException	{
		return true;
	}

	public void clearPortBuffer(){}

	/**
	 * Clears the loop flag and sends the query once more. It then waits up to 20 × 100 ms for
	 * SocketReadThread to exit and closes the streams and socket even if the thread is still alive
	 * after 2 s. If one close throws, the ones after it are skipped and the error is printed.
	 */
	void closeCommPort(){
		CBM_shouldContinue=false;
		checkStatus();
		try{
			if(socketReadThread!=null) {
				for(int i=0;socketReadThread.isAlive() && i<20;i++){
	    			try {Thread.sleep(100);}catch (Exception ex) { ex.printStackTrace();}
				}
			}
			CBM_objInstream.close();
			CBM_objOutstream.close();
			socket.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Sends one job from CBM_outputInfo and does nothing when that returns null. CBM_bOutputData
	 * stays true while sending, which makes the read thread skip its query.
	 */
	void outputData()throws CommControlException	{
		int iWritedSizeForNow=0;
		OutputDataStructure outputData = CBM_outputInfo.getData();
		if ( outputData != null ){
			CBM_bOutputData = true;
			Object objListener = outputData.CBM_Obj;
			PortData portData = (PortData)outputData.CBM_PortData;
			byte[] byData = portData.getByteData();
			int iOutputID = portData.getOutputID();
			int iSizeLeft = byData.length;
			int iSizeToWrite;
			// Clearing CBM_shouldContinue stops the job between chunks and leaves the rest unsent
			// without an error.
			while (( iSizeLeft > 0 )&&( CBM_shouldContinue )){
				try{
            		Thread.sleep(30);
            	}catch(Exception ex){
            		ex.printStackTrace();
        		}
				// Chunk size is the smaller of the bytes left and CBM_iOutMaxLen. For example,
				// 2500 bytes go out as 1024, 1024 and 452, each after the 30 ms pause.
				if ( iSizeLeft >= CBM_iOutMaxLen )
					iSizeToWrite = CBM_iOutMaxLen;
				else
					iSizeToWrite = iSizeLeft;
				try{
					byte[] val = new byte[iSizeToWrite];
					int i;
					for (i = 0; i < iSizeToWrite; i++)
						val[i] = byData[iWritedSizeForNow+i];
					writeData(val);
					iWritedSizeForNow += iSizeToWrite;
					iSizeLeft -= iSizeToWrite;
				}catch(Exception e){
					// The job's own listener is told only if it is also registered for output
					// errors. The event carries the bytes written before the failed chunk, which
					// would be 2048 if the third chunk in the example failed.
					CBM_bOutputData = false;
					if (CBM_vOutputErrorListener != null && CBM_vOutputErrorListener.contains(objListener)){
                		OutputErrorEvent outErrorEvent = new OutputErrorEvent(this, iOutputID, iWritedSizeForNow);
						((OutputErrorListener)objListener).outputErrorAvailable(outErrorEvent);
					}
					throw new CommControlException(COMM_E_OFFLINE);
				}
			}
		}
		CBM_bOutputData = false;
	}

	/**
	 * Flow control does not apply here: every value is accepted and the current one is reported as
	 * -1.
	 */
	boolean checkFlowControl(int flowControl){
		return true;
	}
	int getFlowControl(){
		return -1;
	}

	/**
	 * connectFlag is cleared by the read thread when the host is unreachable. After a write,
	 * receivedCount records the bytes already waiting.
	 */
	protected void writeData(byte[] val)throws  Exception{
		if(connectFlag) {
  		    CBM_objOutstream.write(val,0,val.length);
  		    CBM_objOutstream.flush();
			Thread.sleep(2);
			receivedCount = CBM_objInstream.available();
		}else{
  		    throw new CommControlException("Can not connect the device");
		}
	}

	/**
	 * Adds the bytes waiting to readDataSize before reading them, so the count grows even when the
	 * reply is kept as the vendor name. Bytes are read one at a time, then either kept as
	 * VendarName or handed to sendArrayResults.
	 */
	protected void readData()throws Exception{
		readDataSize = readDataSize + CBM_objInstream.available();
		receivedCount = readDataSize;
		if(CBM_objInstream.available()>0){
	 		byte[] readbyte = new byte[CBM_objInstream.available()];
	        int m= readbyte.length;
	        for (int i=0; i < m ; i++) {
	        	 readbyte[i] = (byte)CBM_objInstream.read();
	        }
	        // a reply of 5 or more bytes containing '_' is kept as the vendor name
	        for (int i=0; readbyte.length>=5 && i < readbyte.length; i++) {
	        	if (readbyte[i]==0x5F){
	        		VendarName = readbyte;
	        		return;
	        	}
	        }
	        sendArrayResults(readbyte);
	   	}
	}

    /**
     * Scans a reply for status bytes and sends at most one DataUpdateEvent, carrying the 4-byte
     * errEvt as it stands after the whole scan. errEvt starts as {18, 0, 0, 15}.
     */
    public void sendArrayResults(byte[] sByte) {
    	boolean checkEvent=false;
    	arraySize = sByte.length;
		arrayResults = new byte[sByte.length];
		System.arraycopy(sByte, 0, arrayResults, 0, arraySize);
		byte[] errEvt = new byte[4];
		errEvt[0] = 18;
		errEvt[3] = 15;
	    int indexCount=0;
	    int arrayCount=0;
        for (int i=0; i < arrayResults.length ; i++) {
            // A byte whose 0x93 bits equal 16 starts a 4-byte record that is copied whole into
            // errEvt when four bytes remain from it; otherwise that byte is ignored. A later
            // record overwrites an earlier one.
            if ((arrayResults[i]&0x93)==16){
            	if(arrayResults.length-i>=4) {
            		checkEvent=true;
            		errEvt[0]=arrayResults[i];
        	        indexCount=i+1; arrayCount=1;
        	        while(arrayCount<=3){
        	        	errEvt[arrayCount]=arrayResults[indexCount];
        	        	indexCount++;
        	        	arrayCount++;
        	        }
        	        // skip the bytes already copied into the event
        	        i=indexCount-1;
            	}
            } else if ((arrayResults[i]&0x93)==18){
              		// A byte whose 0x93 bits equal 18 replaces only the 0x4C bits of errEvt[0],
              		// since 0xB3 is their complement. For example, the byte 0x16 gives 0x16 & 0x4C
              		// = 0x04, and the starting 18 becomes 0x12 | 0x04 = 0x16.
              		lastStatus = arrayResults[i];
               		errEvt[0] &=0xB3;
               		errEvt[0] |=(arrayResults[i]&0x4C);
               		checkEvent=true;
            	}
            }
            // The event is built once after the loop and only when some byte matched.
            if (checkEvent&&(CBM_vDataAvailableListener != null && !CBM_vDataAvailableListener.isEmpty())){
		    	Enumeration enumDataAvailableListener = CBM_vDataAvailableListener.elements();
		    	DataUpdateEvent event = new DataUpdateEvent(this,errEvt,CBM_lockObject);
		    	while (enumDataAvailableListener.hasMoreElements()){
		    		((DataUpdateListener) enumDataAvailableListener.nextElement()).dataUpdateAvailable(event);
		    	}
            }
    }

    /**
     * A pass that sends a query can take over 12 s: up to 2 s for the reachability check, 100 ms
     * plus up to 10 s waiting for an answer, and the 200 ms sleep.
     */
    class SocketReadThread extends Thread{
		public void run(){
			 // preflag is 1 from a reconnect until the device answers. An unanswered query in that
			 // window clears connectFlag, which forces another reconnect on the next check.
			 int preflag=0;
			 int countPing=0;
			 String IpAddr=CBM_iIPAddress;
			 int PingTime=2000;
			 // countPing counts up to PingCnt and then restarts at 1, so it cannot overflow. The
			 // check still falls on every fourth pass, starting with the first pass at 0.
			 int PingCnt=200000;
			 int i=0;
			 dataSendFlag=true;
			 int m;
			 connectFlag=true;
			 offlineCheckFlag=false;
			 while(CBM_shouldContinue){
				try{
					// Errors here are dropped so that polling goes on.
					readData();
				}catch (Exception ex){}
				try{
					if(countPing%4==0){
						PingCheck pc = new PingCheck();
						boolean preConnect=pc.ConnectCheck(IpAddr,PingTime);
						// The host is reachable again after connectFlag was cleared, so the socket
						// is reopened before writing; writeData refuses to write while connectFlag
						// is false.
						if(preConnect==true && connectFlag==false){
							newConnectSocket();
							connectFlag=true;
							preflag=1;
						}
						// The query is skipped while outputData is in the middle of a job.
						if(preConnect==true && CBM_bOutputData == false ){
							dataSendFlag=true;
							// Zeroing readDataSize makes any byte read from here on count as an
							// answer to this query.
							readDataSize=0;
							try{
								writeData(new byte[]{0x10,0x04,0x01});
								Thread.sleep(100);
								readData();
								m=0;
								int timeout=10;
								// Waits up to 20 × 500 ms = 10 s for the first answering byte and
								// stops early when the port is closing.
								while(m<timeout*2&&readDataSize==0&&CBM_shouldContinue){
									Thread.sleep(500);
									readData();
									m++;
								}
							}catch(SocketException e){
								e.printStackTrace();
							}
							// No answer means an offline report, a one-byte event holding 0.
							if(readDataSize==0) {
								sendOnlineOfflineEvent(0);
								offlineCheckFlag=true;
								if(preflag==1) {
									connectFlag=false;
								}
							}
							// This is the first answer after an offline report: clear the offline
							// state and send the follow-up command.
							if(readDataSize!=0 && offlineCheckFlag==true ){
								offlineCheckFlag=false;
								dataSendFlag=true;
								preflag=0;
								try{
									writeData(new byte[]{0x1d,0x61,0x0F});
								} catch (SocketException e) {
									e.printStackTrace();
								}
							}

						}else{
							// An unreachable host gets an offline event only on the change from
							// connected; after that, writes are blocked until the reconnect above.
							if(preConnect==false){
								if(connectFlag==true){
									Thread.sleep(100);
									sendOnlineOfflineEvent(0);
									offlineCheckFlag=true;
								}
								dataSendFlag=false;
								connectFlag=false;
							}
						}
					}
					if(countPing<PingCnt){
						countPing++;
					}else{
						countPing=1;
					}
				}catch( SocketException se){
					se.printStackTrace();
				}catch(Exception e2){
					e2.printStackTrace();
				}
				try{
					Thread.sleep(200);
				}catch(Exception ex){
					ex.printStackTrace();
				}
				// NeedStat is static and shared. Pending input is drained first, so each info
				// reply starts in an empty buffer. A failed query leaves NeedStat set, so all three
				// run again on the next pass.
				if (BasePrinterService.NeedStat)
	    		{
					try
					{
						readData();
						retrieveVersion();
						retrieveManufacturer();
						retrieveModel();
						BasePrinterService.NeedStat = false;
					} catch (Exception e)
					{
						e.printStackTrace();
					}
	    		}
			 }
		}
	}

	/**
	 * Clears all three 14-entry rows of RetStat, sends the query, waits 1 s and reads whatever has
	 * arrived. Copying starts at the first 0x5F found at a nonzero index, or at 0 if there is
	 * none. It stops at a 0x00, the end of the data or 14 bytes. For example, 20 bytes with 0x5F
	 * at index 3 and 0x00 at index 10 put bytes 3 to 9 into RetStat[0][0..6]. Failures are
	 * rethrown as RuntimeException.
	 */
	void retrieveVersion()
	{
		int i,j;
		for(i=0; i<3; i++)
			for(j=0; j<14; j++)
				BasePrinterService.RetStat[i][j] = 0x0000;

		byte[] datas = new byte[]{0x1d,0x49,0x41};

		try {
			writeData(datas);
			Thread.sleep(1000);
		}
		catch(Exception e){throw new RuntimeException("Error : " +e.getMessage());}

		try {
   			// These bytes count toward readDataSize and receivedCount too, so a later
   			// checkConnected sees them.
   			readDataSize = readDataSize + CBM_objInstream.available();
   			receivedCount = readDataSize;
   			int length = CBM_objInstream.available();
			if(length > 0) {
				byte[] readbyte = new byte[length];
				int startIndex = 0;
				for (i=0; i < length ; i++)
				{
					readbyte[i] = (byte) CBM_objInstream.read();
					if (startIndex == 0 && readbyte[i] == 0x5F)
						startIndex = i;
				}
				for (i=0,j=startIndex; (i+startIndex < length)&&(readbyte[j]!=0x00)
				     &&(i < 14 ); i++, j++)
						BasePrinterService.RetStat[0][i] = readbyte[j];
			}
		} catch(Exception ex){throw new RuntimeException("Error : "+ex.getMessage());}
	}

    /**
     * Fills row 1 like retrieveVersion does, but does not clear it first. A failed write is
     * rethrown as there; read errors are swallowed.
     */
    void retrieveManufacturer()
	{
		int i,j;
		byte[] datas = new byte[]{0x1d,0x49,0x42};

		try {
			writeData(datas);
			Thread.sleep(1000);
		}
		catch(Exception ex){throw new RuntimeException("Error : " +ex.getMessage());}

		try {
   			readDataSize = readDataSize + CBM_objInstream.available();
   			receivedCount = readDataSize;
   			int length = CBM_objInstream.available();
			if(length > 0) {
				byte[] readbyte = new byte[length];
				int startIndex = 0;
				for (i=0; i < length ; i++)
				{
					readbyte[i] = (byte) CBM_objInstream.read();
					if (startIndex == 0 && readbyte[i] == 0x5F)
						startIndex = i;
				}
				for (i=0,j=startIndex; (i+startIndex < length)&&(readbyte[j]!=0x00)
				     &&(i < 14); i++, j++)
						BasePrinterService.RetStat[1][i] = readbyte[j];
			}
		} catch(Exception ex){}
	}

    /**
     * Fills row 2 the same way. Read errors are printed, not thrown.
     */
    void retrieveModel()
	{
		int i,j;
		byte[] datas = new byte[]{0x1d,0x49,0x43};

		try {
			writeData(datas);
			Thread.sleep(1000);
		}
		catch(Exception ex){throw new RuntimeException("Error : " +ex.getMessage());}

		try {
   			readDataSize = readDataSize + CBM_objInstream.available();
   			receivedCount = readDataSize;
   			int length = CBM_objInstream.available();
			if(length > 0) {
				byte[] readbyte = new byte[length];
				int startIndex = 0;
				for (i=0; i < length ; i++)
				{
					readbyte[i] = (byte) CBM_objInstream.read();
					if (startIndex == 0 && readbyte[i] == 0x5F)
						startIndex = i;
				}
				for (i=0,j=startIndex; (i+startIndex < length)&&(readbyte[j]!=0x00)
				     &&(i < 14 ); i++, j++)
						BasePrinterService.RetStat[2][i] = readbyte[j];
			}
		} catch(Exception ex){ex.printStackTrace();}
	}

    /**
     * Sends the three-byte query without reading the answer, which is left for the next readData.
     * A failed write is only printed.
     */
    void checkStatus(){
    	 try{
			 writeData(new byte[]{0x10,0x04,0x01});
		 }catch(Exception ex){
			 ex.printStackTrace();
		 }
    }

	/**
	 * Returns 0 if nothing arrived since receivedCount was last reset, otherwise the last byte matched
	 * by the 18 test. receivedCount is reset on every path.
	 */
	public int checkConnected()throws CommControlException
	{
		 int isBsyEvt=0;
		 int resultCheck=0;
		 try{
	    	 // readData runs first, so bytes waiting now update receivedCount and lastStatus
	    	 // before the test.
	    	 readData();
	    	 if(receivedCount==0){ isBsyEvt=receivedCount;receivedCount=0;return isBsyEvt;}
	          isBsyEvt=lastStatus;
	          receivedCount=0;
	          return isBsyEvt;
	     }catch(Exception ex){
	    	 isBsyEvt = receivedCount;
	    	 receivedCount = 0;
	    	 resultCheck= 0;
	     }
		 return resultCheck;
	}


	/**
	 * Drains input first so that a vendor reply waiting now is captured. Returns the last one
	 * kept, or null if none has arrived.
	 */
	public byte[] getVendorName()throws CommControlException{
		 try{
			  readData();
		  }catch(Exception ex){
			  ex.printStackTrace();
		  }
	     return VendarName;
	}

	class  PingCheck{
		public PingCheck(){
		}
		/**
		 * Returns false when the name does not resolve or the check throws; otherwise
		 * InetAddress.isReachable decides within PingTime milliseconds.
		 */
		public boolean ConnectCheck(String StrIp,int PingTime){
			long time1=0;
			long time2=0;
			InetAddress in2 = null;
			boolean e = false;
			try{
				in2 = InetAddress.getByName(StrIp);
			}catch(UnknownHostException ex){
				return false;
			}
			try{
				time1 = System.currentTimeMillis();
				e=in2.isReachable(PingTime);
				time2 = System.currentTimeMillis()-time1;
			}catch(IOException ex){
				e=false;
			}
			return e;
		}
	}

	/**
	 * Closes the current socket and opens a new one to the same address and port with the same 5 s
	 * read timeout, replacing both streams. Failures are printed, not thrown, and the caller sets
	 * connectFlag either way.
	 */
	public void newConnectSocket(){
		try{
		    socket.close();
		    socket = new Socket(CBM_iIPAddress, CBM_iPortNumber);
		    socket.setSoTimeout(5000);
			CBM_objOutstream = socket.getOutputStream();
			CBM_objInstream = socket.getInputStream();
			Thread.sleep(100);
		}catch(IOException e){
			e.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Sends a one-byte event: 1 when connect is 1, and 0 for any other value. Before the first
	 * addDataUpdateListener there is no one to tell, and nothing is sent.
	 */
	public void sendOnlineOfflineEvent(int connect){
		if(CBM_vDataAvailableListener == null){
			return;
		}
		if(connect==1){
	    	Enumeration enumDataAvailableListener = CBM_vDataAvailableListener.elements();
		    byte[] data=new byte[1]; data[0]=1;
	    	DataUpdateEvent event = new DataUpdateEvent(this,data,CBM_lockObject);
	    	while (enumDataAvailableListener.hasMoreElements()){
	    		((DataUpdateListener) enumDataAvailableListener.nextElement()).dataUpdateAvailable(event);
	    	}
		}else{
	    	Enumeration enumDataAvailableListener = CBM_vDataAvailableListener.elements();
		    byte[] data=new byte[1]; data[0]=0;
	    	DataUpdateEvent event = new DataUpdateEvent(this,data,CBM_lockObject);
	    	while (enumDataAvailableListener.hasMoreElements()){
	    		((DataUpdateListener) enumDataAvailableListener.nextElement()).dataUpdateAvailable(event);
	    	}
		}
	}
}
