/*
 * Talks to a USB printer through javax.usb. The constructor maps the PhysicalDevice property to a
 * vendor and product id. openUSBDevice then finds the matching device on the chosen port, claims
 * its interface, opens a bulk OUT pipe for writes and a bulk IN pipe, and submits a read IRP on
 * the IN pipe. WriteToPrinter sends data in chunks of at most 255 bytes under a write lock, and
 * pipeInAsyncSubmit drains the pending read IRP into a caller buffer and submits it again. After
 * open, a USBReadThread polls the printer with status queries, forwards status bytes to
 * DataUpdateListeners, and closes and reopens the device on failures. The byte flags
 * recoveryNeeded, openFailed and writeFailed, together with receivedCount and lastStatus, are
 * shared by the writer, the read thread and checkConnected.
 */
package jpos.PortComm;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbIrp;
import javax.usb.UsbPipe;
import javax.usb.UsbServices;
import javax.usb.event.UsbPipeDataEvent;
import javax.usb.event.UsbPipeErrorEvent;
import javax.usb.event.UsbPipeListener;
import javax.usb.util.UsbUtil;

import jpos.PortComm.events.DataUpdateEvent;
import jpos.PortComm.events.DataUpdateListener;
import jpos.PortComm.events.LineStatusListener;
import jpos.PortComm.events.PowerStatusListener;
import jpos.config.JposEntry;
import jpos.services.BasePrinterService;

/*
 * This class handles all USB communication with the printer
 */
public class LinUSBComm extends Comm {

    /**
     * Bulk OUT pipe used by WriteToPrinter; set and opened in openUSBDevice, closed in
     * closeUSBDevice.
     */
    protected UsbPipe pipe;
    private final Object CBM_pipeWriteLock = new Object();
    /**
     * Bulk IN pipe; openUSBDevice submits ReadIrp on it at open, and pipeInAsyncSubmit keeps
     * resubmitting that read.
     */
    protected UsbPipe pipeIn;
    /**
     * Assigned for every interface in the active configuration, so it ends on the last one
     * processed.
     */
    protected UsbInterface usbinf;
    private boolean hasRenumerated = false;
    private boolean hasSubmittedAsyncIn = false;
    private boolean bPipeIN = false;    
    /**
     * Byte flags used as 0 or 1: recoveryNeeded sends the read thread into its recovery branch,
     * openFailed records a failed open or write, and writeFailed marks a failed write within a
     * pass.
     */
    private byte recoveryNeeded = 0;
    private byte openFailed = 0;
    private byte writeFailed = 0;    
    /**
     * Loop condition of USBReadThread and precondition of openUSBDevice; volatile so the read
     * thread sees the update made by closeCommPort.
     */
    protected volatile boolean CBM_shouldContinue = true;
    protected Vector CBM_vDataAvailableListener = null;
    protected int CBM_iOutMaxLen = 255;
    /**
     * Port name given to the constructor, reused by the read thread when it reopens the device.
     */
    protected String CBM_usbOpenDeviceName = "";
    /**
     * Defaults, replaced in the constructor by the pair chosen from PhysicalDevice; getVendorId
     * and getProductId hand them to the device search.
     */
    private short staticVendorId = 10032;
    private short staticProductId = 4100;
    /**
     * Count and last status byte of the latest reply; checkConnected returns lastStatus once and
     * then resets both.
     */
    int receivedCount = 0;
    int lastStatus = 0;
    /**
     * Copy of the whole 128-byte read buffer in which the read thread saw a '_' byte; returned by
     * getVendorName.
     */
    private byte [] VendarName = null;
    /**
     * Set to 1 after a read that did not throw; the read thread's exception handler acts only
     * while it is 1, so listeners get one failure event per lost connection rather than one per
     * pass.
     */
    int USBConnectCheckFlg = 0;
    /**
     * Pause in milliseconds after a status reply whose second byte has bit 0x40 set; 300 by
     * default, 900 for two models.
     */
    protected int USBErrorSleepTime;
    /**
     * Data buffer of the single outstanding read IRP; pipeInAsyncSubmit copies completed data out
     * of it and zeroes it before resubmitting.
     */
    private byte[] ReadDataBytes = new byte[128];
    private UsbIrp ReadIrp = null;
    /**
     * Milliseconds to wait for each write chunk and for each pending read.
     */
    private int USBWriteTimeout = 5000;
    private int USBReadTimeout = 200;



    private void DEBUG_OutputMessege(String CL,String METH,Object... PARAMS)
    {
    }

	public void LinUSBComm(int iPortSpeed) {
	}


   /**
    * Reads the timeouts from the entry, picks the id pair from substrings of PhysicalDevice, then
    * opens the device at once, so a printer that is not found makes construction fail.
    */
   public LinUSBComm(String strName, JposEntry e) throws CommControlException {
     	super(strName, e);
       	String strPhysicalDevice = "" + e.getPropertyValue("PhysicalDevice");
        USBErrorSleepTime = 300;
    	if(e.hasPropertyWithName("WriteTimeout")){
  	   	   try{
  	   		USBWriteTimeout = Integer.parseInt((String)e.getPropertyValue("WriteTimeout"));
  	   		// A value that does not parse keeps the default; a value below 100 is raised, so "50"
  	   		// gives 100.
  	   		if(USBWriteTimeout < 100)USBWriteTimeout = 100;
  	   	   }catch(NumberFormatException ASEx){
  	   	   }
    	}
		if(e.hasPropertyWithName("ReadTimeout")){
    		try{
    			USBReadTimeout = Integer.parseInt((String)e.getPropertyValue("ReadTimeout"));
    			if(USBReadTimeout < 100)USBReadTimeout = 100;
    		}catch(NumberFormatException ASEx){
    		}
		}
	   	// The first matching substring wins, in the order written; "S310II" is tested before
	   	// "S310" because indexOf("S310") also matches "S310II". An unmatched device throws
	   	// COMM_E_NOTPORT.
	   	if (strPhysicalDevice.indexOf("S801") >= 0) {
	   		staticVendorId = (short)0x1D90;
	   	    staticProductId = (short)0x201F;
	   	} else if (strPhysicalDevice.indexOf("S851") >= 0) {
	   	    staticVendorId = (short)0x1D90;
	   	    staticProductId = (short)0x2026;
	   	}  else if (strPhysicalDevice.indexOf("S601") >= 0) {
	   		staticVendorId = (short)0x1D90;
	   	    staticProductId = (short)0x2027;
	   	} else if (strPhysicalDevice.indexOf("S651") >= 0) {
	   	    staticVendorId = (short)0x1D90;
	   	    staticProductId = (short)0x2028;
	   	} else if(strPhysicalDevice.indexOf("S401") >= 0) {
	   		staticVendorId = (short)0x1D90;
	   		staticProductId = (short)0x205F;
			USBErrorSleepTime = 900;
	   	} else if(strPhysicalDevice.indexOf("S310II") >= 0) {
	   		staticVendorId = (short)0x1D90;
	   		staticProductId = (short)0x2060;
			USBErrorSleepTime = 900;
	   	} else if (strPhysicalDevice.indexOf("S310") >= 0) {
	   		staticVendorId = 0x2730;
	   	    staticProductId = (short)0x200f;
	   	} else if (strPhysicalDevice.indexOf("S281") >= 0) {
	   		staticVendorId = (short)0x1D90;
	   	    staticProductId = (short)0x201A;
	   	} else if (strPhysicalDevice.indexOf("S2000") >= 0) {
	   		staticVendorId = 0x2730;
	   	    staticProductId = 0x2002;
	   	} else if (strPhysicalDevice.indexOf("S4000") >= 0) {
	   		staticVendorId = 0x2730;
	   	    staticProductId = 0x2008;
	   	} else if (strPhysicalDevice.indexOf("PMU2xxx") >= 0) {
	   		staticVendorId = 0x2730;
	   	    staticProductId = 0x2019;
	   	} else if (strPhysicalDevice.indexOf("S300") >= 0) {
	   		staticVendorId = 0x2730;
	   	    staticProductId = 0x1004;
	   	} else if (strPhysicalDevice.indexOf("S500") >= 0) {
	   		staticVendorId = 0x2730;
	   	    staticProductId = 0x1004;
	   	} else if (strPhysicalDevice.indexOf("1000II") >= 0) {
	   		staticVendorId = 0x2730;
	   	    staticProductId = 0x1004;
	   	} else
	   	    throw new CommControlException(COMM_E_NOTPORT);

        CBM_usbOpenDeviceName = strName;
        openDevice(CBM_usbOpenDeviceName);

        CBM_strPortName = strName;
        CBM_iPortType = USB;

    }

   /**
    * Opens the device. When an IN pipe was found, it checks the status once and starts the read
    * thread; without an IN pipe no polling is done.
    */
   public void openDevice(String strName) throws CommControlException {
	try {
		recoveryNeeded = 0;
		openUSBDevice(strName);
		if(bPipeIN) {
            try {
                checkDLEStatus();
			    // recoveryNeeded was reset to 0 at the start, and a failed status write sets it to 1. In
			    // that case no read thread is started.
			    if(recoveryNeeded == 0)
                  startInputThread();
            }catch (CommControlException ce) {
                throw ce;
            }
        } else {
            // No status can be read without an IN pipe, so receivedCount and lastStatus are set to
            // 1, the next checkConnected returns 1, and BasePrinterService.SupportStat is cleared.
            receivedCount = 1;
            lastStatus = 1;
            BasePrinterService.SupportStat=false;
        }
	} catch(CommControlException ce) {
        throw ce;
    }

   }

  /**
   * Synchronized on this, the same monitor as pipeInAsyncSubmit, so a reopen never overlaps a read
   * drain. Failures caught here set openFailed to 1 and end in an exception: COMM_E_OFFLINE when
   * no device matches, otherwise a RuntimeException carrying the message.
   */
  public synchronized void openUSBDevice(String strName) throws CommControlException {

	// closeCommPort runs under this lock (Comm.portClose) and clears the flag, so a recovery of the
	// read thread that reaches here after the close does not open and claim the device again.
	if(!CBM_shouldContinue)
		throw new CommControlException(COMM_E_OFFLINE);
	try
	{

	    // Start at the virtual root USB hub, and look thru all plugged in
	    // devices for our target device
	    // If we created a UsbDevice that represents the target USB device,
	    // then use that to retrieve the appropriate info -- the
	    // USB interface - then the interface's endpoint - we want to use
		short sVendorId = getVendorId();
		short sProductId = getProductId();
		
	    UsbHub hub = getVirtualRootUsbHub();

	    List<UsbDevice> usbDeviceList = null;
	    List<UsbInterface> interfaces = new ArrayList<UsbInterface>();
	    UsbDevice posDevice = null;
	    List<UsbEndpoint> endpoints = new ArrayList<UsbEndpoint>();

		// Searches the whole tree below the root hub, so several printers with the same ids can be
		// found.
		usbDeviceList = getUsbDevicesWithId(hub, sVendorId, sProductId);

	    if (usbDeviceList.size() == 0) {
            	openFailed = 1;
			throw new CommControlException(COMM_E_OFFLINE);
		}

			// Picks the device whose parent port number, read as unsigned and minus one, equals
			// the integer parsed from strName starting at index 11; port 3 matches a suffix of 2.
			// If none matches, the loop ends on the last device. A suffix that does not parse ends
			// in the RuntimeException below.
			for(int i=0;i<usbDeviceList.size();i++){
					posDevice = usbDeviceList.get(i);
					int numPort = posDevice.getParentUsbPort().getPortNumber();
					
					numPort = UsbUtil.unsignedInt((byte)numPort);
					numPort--;
					if( Integer.parseInt(strName.substring(11)) == numPort)
						break;
			}

	    // An unconfigured device gets no claim and no pipes, and no exception is thrown.
	    if (posDevice.isConfigured()) {

		// get the device's currently active configuration
		// get the interfaces available in that configuration
		List usbInterfaces
		    = posDevice.getActiveUsbConfiguration()
		    .getUsbInterfaces();

		for (int i = 0; i < usbInterfaces.size(); i++) {
				interfaces.add((UsbInterface)usbInterfaces.get(i));
		}

      		for (int i = 0; i < interfaces.size(); i++)
		{
		    usbinf = interfaces.get(i);

			try {
				try {

				    // Claims the active alternate setting; if that throws, the claim is retried
				    // with Policy, whose forceClaim returns true.
				    usbinf=usbinf.getActiveSetting();
					usbinf.claim();
				} catch (Exception se ){
				   usbinf.claim(new Policy());
				}

				if (usbinf.isClaimed()) {
				   try {
					endpoints = new ArrayList<UsbEndpoint>();

					// Get all endpoints in the interface
					endpoints = usbinf.getUsbEndpoints();

					// Open the bulk IN and bulk OUT endpoints

					for(int ii=0;ii<endpoints.size();ii++){

						UsbEndpoint endpoint = endpoints.get(ii);
						endpoint.getUsbEndpointDescriptor();
									// On the bulk IN endpoint the pipe is opened and a first read
									// IRP is submitted into ReadDataBytes, which pipeInAsyncSubmit
									// later waits on; a failed submit is ignored here.
									if ((endpoint.getType() == UsbConst.ENDPOINT_TYPE_BULK) && (endpoint.getDirection() == UsbConst.ENDPOINT_DIRECTION_IN)) {
										pipeIn = endpoint.getUsbPipe();
										pipeIn.addUsbPipeListener(inPipeListener);
										pipeIn.open();
									bPipeIN = true;
								try{
										ReadIrp = pipeIn.asyncSubmit(this.ReadDataBytes);
								}catch(Exception ex1){
							} 						

					}

									// The bulk OUT endpoint becomes the pipe that WriteToPrinter
									// writes to.
									if ((endpoint.getType() == UsbConst.ENDPOINT_TYPE_BULK) && (endpoint.getDirection() == UsbConst.ENDPOINT_DIRECTION_OUT)) {
								    pipe = endpoint.getUsbPipe();
								    pipe.addUsbPipeListener(outPipeListener);
							   		pipe.open();
					   				}
					}
				    } catch ( Exception se ){
				    	openFailed = 1;
				    	// releases the claimed interface and closes the pipes already opened
				    	closeUSBDevice();
					    throw new RuntimeException("Error : " + se.getMessage());
				    }
				}
			}catch ( Exception se ){
				openFailed = 1;
			    throw new RuntimeException("Error : " + se.getMessage());
			}
	      }
	     }
	}catch(CommControlException ce){
	    	openFailed = 1;
	    throw ce;
	}catch(Throwable e){
	    	openFailed = 1;
	    throw new RuntimeException("Error : " + e.getMessage());
	}
   }

	/**
	 * Sends a final status query and the warning-flag command, ignoring failures, then closes the
	 * device and clears CBM_shouldContinue, which ends the read thread's loop after its current
	 * pass.
	 */
	public void closeCommPort(){

		try {
                    WriteToPrinter(new byte[]{(byte)0x10,(byte)0x4,(byte)0x1});
                    WriteToPrinter(new byte[]{(byte)0x1D,(byte)0x61,(byte)15});
		}catch(Exception e){
		}
	closeUSBDevice();
        CBM_shouldContinue = false;

	}

   /**
    * Each step has its own try, so a null or already closed pipe does not stop the rest; pending
    * submissions are aborted first, since javax.usb does not close a pipe that still has any.
    */
   public void closeUSBDevice(){
	try{
		pipeIn.abortAllSubmissions();
		pipeIn.removeUsbPipeListener(inPipeListener);
		pipeIn.close();
		}catch(Exception wk){
		}
		try{
		pipe.abortAllSubmissions();
		pipe.removeUsbPipeListener(outPipeListener);
		pipe.close();
		}catch(Exception wk){
		}

		try{
		usbinf.release();
		}catch(Exception wk){
		}
	}

	/**
	 * Sends the status query twice, 100 ms apart, then drains the read IRP, and the last byte
	 * received becomes lastStatus. If that byte has bit 0x08 set, the device is closed again.
	 * Write failures are swallowed here, but WriteToPrinter has already set recoveryNeeded, which
	 * openDevice checks.
	 */
	public void checkDLEStatus() throws CommControlException {
		byte [] reply = new byte[128];
                reply[0] = 0;
                byte status = 0;
		try{
                    // DLE Status
                    WriteToPrinter(new byte[]{(byte)0x10,(byte)0x4,(byte)0x1});
                    Thread.sleep(100);
                    WriteToPrinter(new byte[]{(byte)0x10,(byte)0x4,(byte)0x1});
                    Thread.sleep(100);
                    receivedCount = pipeInAsyncSubmit(reply);
                    if(receivedCount > 0) {
                        lastStatus = reply[ receivedCount - 1] ;
                        status = reply[ receivedCount - 1] ;
                    }
		}catch(Exception ow){

                }
                if((status & 8) == 8 ) {
                    this.closeUSBDevice();
                }
	}

	/**
	 * Sets CBM_shouldContinue before start so the new thread's loop runs; the priority is
	 * NORM_PRIORITY + 2, that is 7.
	 */
	public void startInputThread(){

		USBReadThread CBM_inputThread = new USBReadThread();
        CBM_shouldContinue = true;
        CBM_inputThread.setPriority(java.lang.Thread.NORM_PRIORITY + 2);
        CBM_inputThread.start();
	   }

	/**
	 * Scans the reply for status bytes and, only if at least one was found, sends one
	 * DataUpdateEvent with a 4-byte buffer to each listener. The buffer starts as {0x12, 0, 0,
	 * 0x0F}.
	 */
	public void sendArrayResults(byte[] reply){

		int statusFound=0;
		byte[] buff = new byte[4];
		byte [] oaStat = new byte[4];
		oaStat[0] = 0x12;
                oaStat[3] = 0xf;

		buff = oaStat;

		for(int ii=0;ii<reply.length;ii++){
			// A byte equal to 0x10 under mask 0x93, with at least four bytes left, starts a 4-byte
			// block that is copied whole, and the index moves past it.
			if(((reply[ii] & 0x93) == 0x10) && ((reply.length-ii) >= 4)) {

                    statusFound = 1;
                    buff[0] = reply[ii];
                    ii++;
                    buff[1] = reply[ii];
                    ii++;
                    buff[2] = reply[ii];
                    ii++;
                    buff[3] = reply[ii];
                }else if((reply[ii] & 0x93) == 0x12) {

                    statusFound = 1;
                      // receivedCount takes the full array length, 128 for the read thread's
                      // buffers, not the number of bytes read.
                      receivedCount = reply.length ;
                      lastStatus =        reply[ii];
                    buff[0] = (byte)   ((buff[0] & 0xB3) | (reply[ii] & 0x4C));
                }
            }

                if(statusFound != 0) {
		Enumeration eve = CBM_vDataAvailableListener.elements();

		DataUpdateEvent due = new DataUpdateEvent(this, buff, CBM_lockObject);
		while (eve.hasMoreElements()) {
		    DataUpdateListener updLstr = (DataUpdateListener) eve.nextElement();
		    updLstr.dataUpdateAvailable(due);
		}
                }
	}

	/**
	 * Sends a one-byte event: {1} when sflg is 1, {0} for any other value.
	 */
	public void sendOnlineOfflineEvent(int sflg){

	  if( sflg == 1 ) {
		Enumeration ev = CBM_vDataAvailableListener.elements();

		DataUpdateEvent de = new DataUpdateEvent(this, new byte[]{1}, CBM_lockObject);
		while (ev.hasMoreElements()) {
		    DataUpdateListener uLst = (DataUpdateListener) ev.nextElement();
		    uLst.dataUpdateAvailable(de);
		}
	  }else {

		Enumeration ev = CBM_vDataAvailableListener.elements();

		DataUpdateEvent de = new DataUpdateEvent(this, new byte[1], CBM_lockObject);
		while (ev.hasMoreElements()) {
		    DataUpdateListener uLst = (DataUpdateListener) ev.nextElement();
		    uLst.dataUpdateAvailable(de);
		}
	  }

	}

      /**
       * Each pass runs the recovery branch first when recoveryNeeded is 1, then either the three
       * identity queries or a status query and read, then a check of the reply's first byte, and
       * ends with a 200 ms pause.
       */
      class USBReadThread extends Thread {
	public void run(){

		int numread = 0;
		byte[] RBuff = new byte[128];
		int reopenNeeded = 0;
		boolean lastreaddata = true;
        while (CBM_shouldContinue)
		{
			// Cleared each pass so that only a failure from this pass counts.
			writeFailed = 0;
			try{
                                // Recovery path. recoveryNeeded is set on write failures, on a disconnect
                                // and on status replies with bit 0x08.
                                if(recoveryNeeded == 1){
                                        	if(pipe.isOpen() && pipe.isActive()){
						try{
							WriteToPrinter(new byte[]{(byte)0x1d,(byte)0x61, (byte)15}); //set all warning flags
                                                	Thread.sleep(100);
						}catch(Exception e1){
							writeFailed = 1;
						}
                                                finally{
							if(writeFailed == 1){
								sendOnlineOfflineEvent(0);
								writeFailed = 0;
								reopenNeeded=1;
							}else{
								// The recovery read starts from a fresh zeroed buffer, so RBuff[0]
								// stays 0 unless the printer answered.
								RBuff= new byte [128];
								try{
									for(int ii=0;ii<RBuff.length;ii++)RBuff[ii]=0;
									numread = pipeInAsyncSubmit(RBuff);
									receivedCount = numread;
								        lastStatus = RBuff[0];
									if((RBuff[0] & 8) == 8)
		  								recoveryNeeded = 1;
  									else
										recoveryNeeded = 0;

									sendArrayResults(RBuff);
								}catch(Exception exx){
                                                                    reopenNeeded = 1;

								}
							}
						}
					}else{
						reopenNeeded = 1;
					}

                                // Reopen sequence. openFailed is cleared first, and openUSBDevice
                                // sets it to 1 on any failure, so 0 afterwards means the reopen
                                // worked.
                                if(reopenNeeded == 1){
					if(BasePrinterService.NeedStat){
						BasePrinterService.NeedStat = false;
					}
                    // If openUSBDevice throws, the catch below runs and reopenNeeded stays 1.
                    // Because the closed pipe is no longer open, the next pass takes this reopen
                    // path again.
                    closeUSBDevice();
					openFailed = 0;
					Thread.sleep(200);
                                        openUSBDevice(CBM_usbOpenDeviceName);
					Thread.sleep(300);

					if(openFailed == 0)
					{
						reopenNeeded=0;
                                                // After a good reopen, sends the warning-flag
                                                // command and up to three status queries 100 ms
                                                // apart, stopping at the first reply whose first
                                                // byte is nonzero.
                                                WriteToPrinter(new byte[]{(byte)0x1d,(byte)0x61, (byte)15}); //set all warning flags
                                                RBuff= new byte [128];
                                                RBuff[0] = 0;
                                                for(int ii=0;ii<3;ii++){
                                                    WriteToPrinter(new byte[]{(byte)0x10,(byte)0x4,(byte)0x1});
                                                    Thread.sleep(100);
                                                    try {
                                                        RBuff[0] = 0;
                                                        numread = pipeInAsyncSubmit(RBuff);
                                                        if(RBuff[0] != 0)
                                                            break;
                                                    } catch(Exception ex) {
                                                        Thread.sleep(100);
                                                    }
                                                }
                                                // With no reply, the pass ends here after 500 ms.
                                                // recoveryNeeded stays 1 and reopenNeeded is now 0,
                                                // so the next pass retries the warning-flag write on
                                                // the new pipe.
                                                if(RBuff[0] == 0) {
                                                    Thread.sleep(500);
                                                    continue;
					    } else {
                                                    // A nonzero reply means the printer answers again,
                                                    // so listeners get the online event {1}.
                                                    sendOnlineOfflineEvent(1);
                                                }

					}else {
                                            BasePrinterService.NeedStat = false;
                                            openFailed = 0;
					}
				}
                                }
				// The three queries rethrow write failures as RuntimeException. That is caught
				// below and leaves NeedStat set, so all three queries run again on the next pass.
				if(BasePrinterService.NeedStat){
					retrieveVersion();
                    retrieveManufacturer();
					retrieveModel();
					BasePrinterService.NeedStat = false;
				} else {
                                    lastreaddata = false;
                                    // While outputData is sending a job, no status query is sent
                                    // and the thread only reads what arrives; lastreaddata then
                                    // stays false, so an empty read does not start recovery.
                                    if(!CBM_bOutputData) {
                                        WriteToPrinter(new byte[]{(byte)0x10,(byte)0x4,(byte)0x1});
                                        lastreaddata = true;
                                        try {
                                            Thread.sleep(100);
                                        }catch(Exception sp){
                                        }
                                    } else {
                                        try {
                                            Thread.sleep(300);
                                        }catch(Exception sp){
                                        }
                                    }
                                    for(int ii=0;ii<RBuff.length;ii++)
                                        RBuff[ii]=0;
                                    numread = pipeInAsyncSubmit(RBuff);
                                    // Reached only when the read did not throw, which arms the
                                    // one-time failure notice in the catch below.
                                    USBConnectCheckFlg = 1;
                                    // Any '_' among the received bytes makes VendarName a copy of
                                    // the whole 128-byte buffer.
                                    for(int sis=0;sis<numread;sis++){
                                        if(RBuff[sis] == (byte)'_')
                                            VendarName = RBuff.clone();
                                    }
				}
					
				}catch(Exception e2){
                                    // On the first failure after a working read, the flags are set
                                    // so the next pass recovers, and listeners get an event whose
                                    // buffer starts with 0.
                                    if(USBConnectCheckFlg == 1){
                                        recoveryNeeded = 1;
                                        writeFailed = 1;
                                        openFailed = 1;
                                        RBuff[0] = 0;
                                        Enumeration eve = CBM_vDataAvailableListener.elements();

                                        DataUpdateEvent due = new DataUpdateEvent(LinUSBComm.this, RBuff, CBM_lockObject);
                                        while (eve.hasMoreElements()) {
                                            DataUpdateListener updLstr = (DataUpdateListener) eve.nextElement();
                                            updLstr.dataUpdateAvailable(due);
                                        }
                                        USBConnectCheckFlg = 0;
                                    }
                                    // Every failure pauses 500 ms before the end-of-pass check.
                                    try{
                                        Thread.sleep(500);
                                    }catch(Exception wwtt){
                                    }
				}

				// A non-empty reply with bit 0x08 of the first byte set keeps recoveryNeeded at 1, which
				// sends the next pass into the recovery branch. A clear bit returns to normal
				// polling.
				if(numread > 0 && RBuff[0] != 0) {
				    if((RBuff[0] & 8) == 8) {
                                        recoveryNeeded = 1;
					// A set bit 0x40 in the second byte adds USBErrorSleepTime, 300 or 900 ms,
					// before the reply is forwarded.
					if((RBuff[1] & 0x40) == 0x40) {
			            try{
							Thread.sleep(USBErrorSleepTime);
                        }catch(Exception wwtt){
                        }
					}
				    }
                                    else
		  			recoveryNeeded = 0;
	 				sendArrayResults(RBuff);
 				} else if(lastreaddata) {
                                        recoveryNeeded = 1;
                }
					try{
						Thread.sleep(200);
					}catch(Exception ewer){
					}
		}
	   }
	}
	/**
	 * These port settings return fixed values, and the line-status and power listeners are ignored
	 * in this class.
	 */
	public boolean getLineStatus(int rts) throws CommControlException{
		return true;
	}

	public void clearPortBuffer(){
	}
	int getFlowControl(){
		return -1;
	}
	boolean checkFlowControl(int rts){
		return true;
	}

	public int getBaudRate(){
		return -1;
	}
	public void addLineStatusListener(LineStatusListener ls, int rts){
	}
	public void removeLineStatusListener(LineStatusListener Lsl, int rts){
	}


	                
   /**
    * Creates the listener vector on first use and skips a listener that is already present; the
    * event methods above go through this vector.
    */
   public void addDataUpdateListener(DataUpdateListener Dul){

	if (CBM_vDataAvailableListener == null) {
           CBM_vDataAvailableListener = new Vector();
           }
           if (! CBM_vDataAvailableListener.contains(Dul))
		CBM_vDataAvailableListener.addElement(Dul);
   }
  
      public void removeDataUpdateListener(DataUpdateListener Dul){

	   // Removes a data listener.
	   if (CBM_vDataAvailableListener != null && CBM_vDataAvailableListener.contains(Dul)) {
	       CBM_vDataAvailableListener.removeElement(Dul);
	       CBM_vDataAvailableListener.trimToSize();
	    }
   }

	public void removePowerStatusListener(PowerStatusListener PSl){

	}
	public void addPowerStatusListener(PowerStatusListener PSl){

	}
 
  
     /**
      * Writes the next queued entry, if there is one. CBM_bOutputData is true during the write so
      * the read thread sends no status query meanwhile, and it is false again on every exit. A
      * CommControlException from the write becomes COMM_E_TIMEOUT, and any other exception becomes
      * COMM_E_OFFLINE.
      */
     void outputData() throws CommControlException {

		OutputDataStructure outputData = CBM_outputInfo.getData();
		
		if (outputData != null){
			CBM_bOutputData = true;
		   Object jposObject = outputData.CBM_Obj;
		   PortData portData = (PortData) outputData.CBM_PortData;
		   byte[] portbuffer = portData.getByteData();
		   long outputID = portData.getOutputID();
		   boolean commandNumberResponse = portData.getResponse();
			try{
                WriteToPrinter(portbuffer);
			}catch (CommControlException e){
				CBM_bOutputData = false;
				throw new CommControlException(COMM_E_TIMEOUT);
			}catch(Exception ex){
				CBM_bOutputData = false;
				throw new CommControlException(COMM_E_OFFLINE);			}

		}
			
		
		CBM_bOutputData = false;
	}
   
    /**
     * Each chunk is submitted asynchronously and waited on for USBWriteTimeout ms. A short or
     * missing transfer throws COMM_E_TIMEOUT, and any failure sets recoveryNeeded, openFailed and
     * writeFailed to 1 before it is rethrown.
     */
    public boolean WriteToPrinter(byte[] data) throws CommControlException, Exception {
	UsbIrp submitIrp = null;

	// If the OUT pipe is not open and active, nothing is sent and true is still returned. One
	// call's chunks go out before another thread's, so a status request never lands in a job.
	synchronized (CBM_pipeWriteLock) {
	if ((pipe.isOpen()) && (pipe.isActive())) {

	int total = data.length;

	int i = 0;
	int j = 0;
	int k = 255;

		// send the data in chunks of at most k bytes; j alternates between offset and chunk length
		while (total > 0) {
		
		if (total > k)
			i = i + k;
		else{
			i = i + total;
		}
		
		// At this point i is the end of the chunk and j its length; afterwards j becomes i, the
		// next start. For 600 bytes the offset and length pairs are 0/255, 255/255 and 510/90.
		j = i - j;
			try {
                        	submitIrp = createPacket(pipe,data,i-j,j);
				}catch ( Exception se ) {
                            throw new RuntimeException("Error : " + se.getMessage());
				}
				try {
                   			pipe.asyncSubmit(submitIrp);
					
					submitIrp.waitUntilComplete(USBWriteTimeout);
					
					if (submitIrp.getActualLength() != j ) {
					     		
					   		throw new CommControlException(COMM_E_TIMEOUT);
					} 
	                               }catch(Exception sen){
                                         recoveryNeeded = 1;
					 openFailed = 1;
					 writeFailed = 1;
					 throw sen;
				 }
			total = total - j;
			j = i;
		}
			
		}
	}
	return true;
	}

	/**
	 * Used only when a plain claim throws; forceClaim returning true asks javax.usb to claim the
	 * interface by force.
	 */
	class Policy implements UsbInterfacePolicy {
		public boolean forceClaim(UsbInterface usbInterface) {
		    return true;
		}
	 }

    /**
     * Registered on the IN pipe at open and removed at close; neither handler acts, so read
     * results are taken only from ReadIrp.
     */
    private UsbPipeListener inPipeListener = new UsbPipeListener() {
	public void dataEventOccurred(UsbPipeDataEvent event) {
	}

	public void errorEventOccurred(UsbPipeErrorEvent event) {

		    if (hasRenumerated) {
		    }
		}
    };


	/**
	 * The same holds for the OUT pipe; write results come from each IRP in WriteToPrinter.
	 */
	private UsbPipeListener outPipeListener = new UsbPipeListener() {
	public void dataEventOccurred(UsbPipeDataEvent event) {
	}

	public void errorEventOccurred(UsbPipeErrorEvent event) {
		}
    };


   /**
    * Creates an IRP on the pipe over length bytes of datas starting at offset; any failure becomes
    * a RuntimeException.
    */
   public static UsbIrp createPacket(UsbPipe pipes,byte[] datas,int offset,int length)
		{
			UsbIrp packet;
			try{
	                
			packet = pipes.createUsbIrp();
			packet.setData(datas,offset,length);
                        }catch(Exception e){
                            throw new RuntimeException("Error : " + e.getMessage());
			}
		return packet;
	}



	/**
	 * Finds the virtual root USB hub.
	 *
	 * @return the virtual root USB hub
	 * @throws RuntimeException if the USB services or the root hub cannot be obtained
	 */
	public static UsbHub getVirtualRootUsbHub() {
	        UsbHub hub = null;
		UsbServices service = null;
	        try {
			service = UsbHostManager.getUsbServices();
	        } catch ( UsbException ue) {
                   throw new RuntimeException("Error : " + ue.getMessage());
	        } catch(SecurityException e)
		{
		throw new RuntimeException("Error : " + e.getMessage());

		}

	        try {
			hub = service.getRootUsbHub();
	        } catch (UsbException ue ) {
                   throw new RuntimeException("Error : " + ue.getMessage());
	        } catch(SecurityException e)
		{
		throw new RuntimeException("Error : " + e.getMessage());
		}
                return hub;
	}

	/**
	 * return a list of USB devices with the vendorId/productId searched for
	 * in a hub or nested hub. If the device is not found, the list will be empty.
	 *
	 * @param usbDevice 
	 * @param vendorId 
	 * @param productId 
	 * @return list of usb devices with vendorId/productId
	 */
	@SuppressWarnings("unchecked")
	public static List getUsbDevicesWithId(UsbDevice usbDevice, short vendorId, short productId) {

		List devices = new ArrayList();

		/* Call this method recursively for all devices if we get a usb HUB */
		UsbHub hub;

	        // The device is checked before its children, and hubs are searched depth-first in
	        // attached order, so the list follows that order; the root hub itself is checked too.
	        if ((vendorId == usbDevice.getUsbDeviceDescriptor().idVendor())
		    && (productId == usbDevice.getUsbDeviceDescriptor().idProduct())) {
			devices.add(usbDevice);
		}

	        if (usbDevice.isUsbHub()) {
			hub = (UsbHub) usbDevice;

			List connectedDevices = hub.getAttachedUsbDevices();

			for (int i = 0; i < connectedDevices.size(); i++) {
					devices.addAll(getUsbDevicesWithId((UsbDevice)connectedDevices.get(i),vendorId, productId));

	}
		}
	        return devices;
	}

	public short getVendorId(){
		return this.staticVendorId;
	
	}
	public short getProductId(){
		return this.staticProductId;
	}
	/**
	 * Clears all three RetStat rows of 14 bytes, sends the three-byte command ending in 65, waits
	 * 500 ms and reads. Starting at the first '_', or at 0 if there is none, up to 14 bytes go
	 * into row 0, stopping at a zero byte or at the end of the data; "_ABC" followed by 0 stores
	 * those four bytes. A failed read leaves numread at 0, so nothing is copied.
	 */
	void retrieveVersion() {
	    byte[] Buff = new byte[128];
            	int numread = 0;

		for(int ii=0;ii<64;ii++)
			Buff[ii] = 0;
		for(int ii=0;ii<3;ii++){
			for(int ij=0;ij<14 ;ij++ ) {
				BasePrinterService.RetStat[ii][ij] = 0;
			}
		}
		byte[] command = new byte[]{(byte)0x1D,(byte)0x49, (byte)65};
		try {
			WriteToPrinter(command);
			Thread.sleep(500);
			
		}catch(Exception e1){
                        throw new RuntimeException("Error : " + e1.getMessage());
		}
			try {
				numread = pipeInAsyncSubmit(Buff);
				Thread.sleep(100);
			}catch (Exception ds){
                	}
                    int totls = numread;
                    int st = 0;
                    for(int wp=0;wp<totls;wp++){
                        if(Buff[wp] == (byte)'_') {
                            st=wp;
                            break;
                        }
                    }
                    for(int ijk=0;ijk+st<totls && (Buff[ijk + st]) != 0 && ijk < 14;ijk++ ) {
                        BasePrinterService.RetStat[0][ijk] = Buff[ijk + st];
                    }

	    }
/**
 * Same steps with 66, a 200 ms wait and row 1. Row 1 is not cleared here; the read thread calls
 * retrieveVersion first, which clears it.
 */
void retrieveManufacturer() {
	    byte[] Buff = new byte[128];
	    int numread = 0;
		for(int i=0;i<64 ;i++ ) {
			Buff[i] = 0;
		}
		byte[] command = new byte[]{(byte)0x1D,(byte)0x49, (byte)66};
		try {
			WriteToPrinter(command);
			Thread.sleep(200);
		}catch(Exception e1){			
                        throw new RuntimeException("Error : " + e1.getMessage());
		}
			try {	
				numread = pipeInAsyncSubmit(Buff);
				Thread.sleep(100);
			}catch (Exception ds){

			}
                    int totls = numread;
                    int st = 0;
                    for(int wp=0;wp<totls;wp++){
                        if(Buff[wp] == (byte)'_'){
                            st=wp;
                            break;
                        }
                    }
                    for(int ijk=0;ijk+st<totls && (Buff[ijk + st]) != 0 && ijk < 14;ijk++ ) {
                        BasePrinterService.RetStat[1][ijk] = Buff[ijk + st];
                    }

	}

/**
 * Same steps with 67, a 500 ms wait and row 2.
 */
void retrieveModel() {
	    byte[] Buff = new byte[128];
	    int numread = 0;

		for(int i=0;i<64 ;i++ ) {
			Buff[i] = 0;
		}
		byte[] command = new byte[]{(byte)0x1D,(byte)0x49, (byte)67};
		try {
			WriteToPrinter(command);
			Thread.sleep(500);
		}catch(Exception e1){
                        throw new RuntimeException("Error : " + e1.getMessage());
		}
			try {

				numread = pipeInAsyncSubmit(Buff);
				Thread.sleep(100);
			}catch (Exception ds){
                	}
                    int totls = numread;
                    int st = 0;
                    for(int wp=0;wp<totls;wp++){
                        if(Buff[wp] == (byte)'_') {
                            st=wp;
                            break;
                        }
                    }
                    for(int ijk=0;ijk+st<totls && (Buff[ijk + st]) != 0 && ijk < 14;ijk++ ) {
                        BasePrinterService.RetStat[2][ijk] = Buff[ijk + st];
                    }

	    }

	/**
	 * Returns 0 when no reply has been counted since the last call. Otherwise it returns
	 * lastStatus and resets both values, so each reply is reported at most once.
	 */
	public int checkConnected() throws CommControlException
    {
        int status;

        try {
            if(receivedCount == 0) {
		       status = receivedCount;
                receivedCount = 0;
                return (status);
            } else {
                status = lastStatus;
                receivedCount = 0;
                lastStatus = 0;
                return(status);
            }
        } catch (Exception xy) {
            status = 0;
            receivedCount = 0;
            return(status);
        }
	}

	/**
	 * Null until the read thread has seen a '_' byte.
	 */
	public byte [] getVendorName() throws CommControlException {
		return VendarName;
	}


/**
 * Drains the read IRP kept pending on pipeIn and returns the total number of bytes copied into
 * rData, or 0 if nothing arrived.
 */
private synchronized int pipeInAsyncSubmit(byte [] rData) throws Exception{
	int offset = 0;
	int numatall = 0;
	int NxtRead = 1;

	while(NxtRead != 0){
		ReadIrp.waitUntilComplete(USBReadTimeout);
		// A completed IRP with data is copied into rData at the running offset and its buffer is
		// zeroed. A completed empty IRP ends the loop after one more resubmit. An IRP still
		// pending after USBReadTimeout ms ends the loop at once and stays pending for the next
		// call.
		if(ReadIrp.isComplete()){
			numatall = ReadIrp.getActualLength();
	                if(numatall > 0) {
	                    System.arraycopy(ReadDataBytes,0,rData,offset,numatall);
                            for(int ii =0;ii < numatall ; ii++)
                                ReadDataBytes[ii] = 0;
                            offset = offset + numatall;
			}else
	                   NxtRead = 0;
		}else
	              break;
                try {
                    // Resubmitted before the loop test so a read is pending again for the next
                    // iteration or the next call; a submit failure is thrown to the caller.
                    ReadIrp = pipeIn.asyncSubmit(ReadDataBytes);
		} catch (Exception se) {

		    throw se;
		}
	}
	return offset;
}

 
}
