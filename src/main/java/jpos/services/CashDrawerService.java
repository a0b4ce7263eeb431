/*
 * Implements a cash drawer device service over a port object obtained from CommControl. open reads
 * the JPOS entry settings and starts the event thread. claim takes a file lock, then opens and
 * verifies the port; setDeviceEnabled opens it itself when the service is not claimed. Status
 * bytes from the port arrive in dataUpdateAvailable, which updates the online flag, the
 * drawer-open flag and the power flag, and queues StatusUpdateEvents; the line and power listeners
 * queue power events. openDrawer writes only while the cached online flag is true, and
 * waitForDrawerClose polls the drawer flag that the data listener maintains.
 */
package jpos.services;

import javax.comm.CommDriver;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.PortComm.CommControl;
import jpos.PortComm.CommControlException;
import jpos.PortComm.IComm;
import jpos.PortComm.events.DataUpdateEvent;
import jpos.PortComm.events.DataUpdateListener;
import jpos.PortComm.events.LineStatusEvent;
import jpos.PortComm.events.LineStatusListener;
import jpos.PortComm.events.PowerStatusEvent;
import jpos.PortComm.events.PowerStatusListener;
import jpos.events.StatusUpdateEvent;
import jpos.util.JposLogger;

/**
 * openPort registers this object as the port's line, power and data listener, so the three
 * listener methods run on the port's callback path. The lifecycle methods are synchronized, but
 * the listener methods are not, and both read and write the same CBM_ flags.
 */
public class CashDrawerService extends jpos.services.CommonService implements CashDrawerService111,LineStatusListener,PowerStatusListener,DataUpdateListener{
    DataUpdateEvent dataupdateevent;
	/**
	 * Set by dataUpdateAvailable from the status byte. Cleared by claim (when already enabled),
	 * release (when disabled) and close. waitForDrawerClose polls it.
	 */
	private boolean CBM_bDrawerOpened=false;
	/**
	 * Kept false while setDeviceEnabled changes state; the line and power listeners queue power
	 * events only while it is true.
	 */
	private boolean CBM_bFireEvent=false;
	/**
	 * Set true after a successful connection check. It follows the power listener's value and the
	 * 0x1C status byte in dataUpdateAvailable. In advanced power reporting it decides between
	 * OFFLINE and OFF when the device is enabled.
	 */
	private boolean CBM_bPowerOn=false;
	/**
	 * Only while this is true does enabling in the idle state queue status 1001. CBM_bIdleEvent
	 * then keeps that event from being queued a second time.
	 */
	private boolean CBM_bFlagWhenIdle=false;
	private boolean CBM_bIdleEvent=false;
	private boolean CBM_bPowerOff=false;
	/**
	 * Comes from the PortName entry, or from portName for serial ports. It is empty when PortName
	 * is absent.
	 */
	private String CBM_strPortName=null;
   
	/**
	 * A value of 1 skips the vendor query in checkConnect. readJposEntry forces it to 1 for USB.
	 */
	protected int CBM_iSkipVenderCheck=0;
	/**
	 * Ranges from 1 to 10, default 5. It is sent as the last byte of the drawer command, and
	 * openDrawer waits about OnTime*100 ms after sending.
	 */
	protected int CBM_iOnTime=0;
	/**
	 * Either 0 or 1, default 1. At 0 no drawer events are queued, openDrawer does not wait, and
	 * waitForDrawerClose returns at once.
	 */
	protected int CBM_iCapStatus=0;
	/**
	 * Either 0 or 1, default 1. At 1, bit 2 of the status byte is inverted before the drawer test.
	 */
	protected int CBM_iPin3=0;
	protected boolean CBM_bFeedOn=false;
	/**
	 * Sent as the fourth byte of the drawer command.
	 */
	protected int CBM_iDrawerPort=0;
	/**
	 * A non-zero value makes open switch the logger to trace mode, using CBM_strLogFileName.
	 */
	protected int CBM_iLogOutput=0;
	protected String CBM_strLogFileName=null;
	
	private byte returndata;
	/**
	 * checkConnect sets it from bit 3 of the connect status, and dataUpdateAvailable keeps it
	 * current. WriteDataWithStatusCheck throws OFFLINE while it is false.
	 */
	protected boolean _bOnlineState = false;
	private JposLogger _jposlogger = new JposLogger("jpos.services.CashDrawerService");
		
	/**
	 * Sets the description strings and the defaults: power notify disabled and standard power
	 * reporting. readJposEntry later overwrites the option fields.
	 */
	public CashDrawerService()
	{
		CBM_strPhysicalDeviceDescription="CITIZEN Thermal POSPrinter Cash Drawer";
		CBM_strDeviceServiceDescription="CITIZEN Service Object for Thermal Printer " +
				"Cash Drawers 1.11.2.7";
		CBM_iDeviceServiceVersion=1011207;
		CBM_strPhysicalDeviceName="CITIZEN Cash Drawer";
		CBM_iPowerNotify=JposConst.JPOS_PN_DISABLED;
		CBM_iCapPowerReporting=JposConst.JPOS_PR_STANDARD;
		CBM_iOnTime=0;
		CBM_iCapStatus=0;
		CBM_iPin3=0;
		CBM_iSkipVenderCheck=0;
		CBM_iDrawerPort=0;
		
	}

	/**
	 * On enable, checks that the service is open and, when unclaimed, opens and verifies the port.
	 * It then updates the state, queues power and idle events, and sends a status command. On
	 * disable, it closes the port unless claimed. If connecting fails, the port is closed and the
	 * exception is rethrown.
	 */
	public synchronized void setDeviceEnabled( boolean deviceEnabled ) throws JposException {
		int powerStatus=0;
		_jposlogger.writeTraceTop(2,"DeviceEnabled","deviceEnabled=" + deviceEnabled);
		
		if(deviceEnabled){
			checkOpened();
			// When claimed, claim has already opened and checked the port, so enabling only
			// changes state. Unclaimed enabling opens the port itself, trying for up to 3000 ms, unless
			// it is enabled already.
			if(!CBM_bClaimed && !CBM_bDeviceEnabled){
				try{
					openPort(3000);
					checkConnect();
					CBM_bPowerOn=true;
					super.callNotify();
				}catch(JposException je){
					closePort();
	                _jposlogger.writeTraceErr(je);
					throw je;
				}
			}
		}else{
			checkOpened();
			if(!CBM_bClaimed){
				closePort();
			}
		}
		// The port is closed above even when the state does not change. The event logic below runs
		// only on a real transition.
		if(CBM_bDeviceEnabled==deviceEnabled)
			return;
		CBM_bFireEvent=false;
		CBM_bDeviceEnabled=deviceEnabled;
		
		if(deviceEnabled){
			// An initial power-state event is queued only when power notify is enabled. It reports
			// the carrier line, or the reporting mode's offline value.
			if(CBM_iPowerNotify==JposConst.JPOS_PN_ENABLED){
				powerStatus=JposConst.JPOS_SUE_POWER_ONLINE;
				CBM_iPowerState=JposConst.JPOS_SUE_POWER_ONLINE;
				try{
					// line 4: carrier detect
					if(CBM_BaseCommPort.getLineStatus(4)){
					   CBM_iPowerState=JposConst.JPOS_SUE_POWER_ONLINE;
					   powerStatus=JposConst.JPOS_SUE_POWER_ONLINE;
					}
					else if(CBM_iCapPowerReporting==JposConst.JPOS_PR_STANDARD){
					   CBM_iPowerState=JposConst.JPOS_SUE_POWER_OFF_OFFLINE;
					   powerStatus=JposConst.JPOS_SUE_POWER_OFF_OFFLINE;
					}
					else if(CBM_iCapPowerReporting==JposConst.JPOS_PR_ADVANCED){
						if(CBM_bPowerOn){
							CBM_iPowerState=JposConst.JPOS_SUE_POWER_OFFLINE;
							powerStatus=JposConst.JPOS_SUE_POWER_OFFLINE;
						}else{
							CBM_iPowerState=JposConst.JPOS_SUE_POWER_OFF;
							powerStatus=JposConst.JPOS_SUE_POWER_OFF;
						}
					}
				}catch(Exception e){
					// If the line status cannot be read, the power state is unknown but powerStatus and the
					// queued event keep the default JPOS_SUE_POWER_ONLINE.
					CBM_iPowerState=JposConst.JPOS_PS_UNKNOWN;
				}
				// The event is queued even if the reporting mode is neither standard nor advanced.
				// In that case it carries the default ONLINE value.
				addEventObject(new StatusUpdateEvent(CBM_EventSource,powerStatus));
			}
			if(CBM_bFlagWhenIdle && CBM_iState==JposConst.JPOS_S_IDLE && !CBM_bIdleEvent){
				CBM_bIdleEvent=true;
				addEventObject(new StatusUpdateEvent(CBM_EventSource,1001));
			}
			// Sends the same three-byte command that openPort sends for parallel and USB ports. A
			// failed write is ignored, so enabling still succeeds.
			try{
				byte[] bLine=new byte[3];
				bLine[0]=(byte)0x1D;
				bLine[1]=(byte)0x61;
				bLine[2]=(byte)0x0F;
				CBM_BaseCommPort.writeData(this,bLine,1);
			}catch(Exception e){}		
		}else{
			// Disabling leaves the power state unknown until the next enable.
			CBM_iPowerState=JposConst.JPOS_PS_UNKNOWN;
		}
		CBM_bFireEvent=true;
		// Wakes the event thread so that events queued above are delivered now that CBM_bFireEvent
		// is true.
		notifyJposEvent();
		_jposlogger.writeTraceMsg("setDeviceEnabled success.");
	}
	
	/**
     * Open device port
     *
     * @param waitMills : timeout ms
     * @exception JposException
     */
    protected void openPort(int waitMills) throws JposException 
    {
       JposException jpe=null;
       boolean success=false;
       // The comm driver class is chosen from os.name. On an OS that matches neither name, the
       // method throws JPOS_E_ILLEGAL before any attempt is made.
       String driverclass;String sysname=System.getProperty("os.name");
       
       sysname=sysname.toLowerCase();
       if(sysname.indexOf("win")!=-1) 
       	    driverclass="com.sun.comm.Win32Driver";
       else if(sysname.indexOf("linux")!=-1)
       		driverclass="gnu.io.RXTXCommDriver";
            else throw new JposException(JposConst.JPOS_E_ILLEGAL,"The printer driver can not work on "+sysname+" Operating System.");

    		
       // Each failed attempt sleeps 50 ms and retries until waitMills has elapsed; -1 retries
       // forever. At least one attempt is always made. Example: with 3000, if each attempt fails
       // at once, there are roughly 60 attempts.
       int delay = 50; // delay of sleep
       long t0 = System.currentTimeMillis();
       do{
           try{
              try{              	
                  // Failures to load or initialize the driver are ignored, and portOpen is still
                  // tried.
                  CommDriver driver=(CommDriver)Class.forName(driverclass).newInstance();                  
              	  driver.initialize();
                  
              }catch(Exception ex){}
              // CBM_iPortType was set in readJposEntry. closePort removes the three listeners
              // registered here.
              CBM_BaseCommPort = (IComm)CommControl.instance().portOpen(CBM_iPortType, CBM_strPortName, CBM_JposEntry);      
              CBM_BaseCommPort.addLineStatusListener(this,4);
              CBM_BaseCommPort.addPowerStatusListener(this);              
              CBM_BaseCommPort.addDataUpdateListener(this);
              // parallel or USB
              if (CBM_iPortType == 1 || CBM_iPortType == 2) {
            	  try {
            		  Thread.sleep(100);
            	  } catch(InterruptedException ie){}
                  byte[] diAutoStatus = new byte[3];
                  diAutoStatus[0] = 0x1D;
                  diAutoStatus[1] = 0x61;
                  diAutoStatus[2] = 0x0F;
                  CBM_BaseCommPort.writeData(this,diAutoStatus,1);
              }       
              success = true;
              break;
          }catch(CommControlException e){//port control exception 	
           	 
               // Result code 1002 maps to TIMEOUT. Every other code maps to ILLEGAL with extended
               // code 60002.
               int resultcode = e.getResultCode();
               switch(resultcode){
                    case 1002:
                         jpe= new JposException(JposConst.JPOS_E_TIMEOUT,"The physical device can not be claimed for exclusive access.");
                         break;
                    case 1009:
                         jpe= new JposException(JposConst.JPOS_E_ILLEGAL,60002,"The physical device can not be claimed for exclusive access.");
                         break;
                    default:
                         jpe= new JposException(JposConst.JPOS_E_ILLEGAL,60002,"The physical device can not be claimed for exclusive access.");
                    	break;
               }
               try{ Thread.sleep(delay);}catch(InterruptedException e2){} 

           }catch(Exception e){// other exception 
        	   
                // Only the last attempt's failure is kept in jpe, so the exception thrown reflects
                // the final try.
                jpe = new JposException(JposConst.JPOS_E_NOHARDWARE,"The physical device is not connected to the system or is not powered on");
                try{ Thread.sleep(delay);}catch(InterruptedException e2){} 

           }
         // The deadline is checked only after a failed attempt. Success leaves the loop through
         // the break above.
         if(System.currentTimeMillis()-t0 >=waitMills && waitMills!=-1)break;
       }while(true);
       
       // jpe is always set here when success is false, because the loop exits unsuccessfully only
       // after one of the catch blocks has run.
       if(!success){throw jpe;}
       else{_jposlogger.writeLog("DEBUG","openPort","done.");
       }
    }   
    /**
     * Check for the printer connect otherwise throw an jpos exception
     * 
     * @exception JposException
     */
    protected void checkConnect() throws JposException 
    {  int stat = 0;
       // Up to 10 tries, about 100 ms apart. Each try sends a status query and then asks the port
       // for its connect status, stopping at the first non-zero value. Exceptions end the loop
       // early and leave stat at its last value.
       try{
           for(int i=0;i<10;i++){
               byte[] drawerStatus = new byte[3];
               drawerStatus[0] = 0x10;
               drawerStatus[1] = 0x04;
               drawerStatus[2] = 1;
               CBM_BaseCommPort.writeData(this,drawerStatus,1);
               sleep(100);
               stat = CBM_BaseCommPort.checkConnected();
               if(stat != 0){
                   break;
               }
           }
       }catch(Exception e){
       }   
           // A status of 0 means no reply. Example for the next test: 0x1A or 0x1E has bits 0x02,
           // 0x08 and 0x10 all set, so it is rejected with 60003.
           if(stat == 0 ){
               throw new JposException(JposConst.JPOS_E_ILLEGAL,60002,"Invalid timeout value specified");
           }
           else if( (stat&0x1a) == 26 ){
               throw new JposException(JposConst.JPOS_E_ILLEGAL,60003,"Invalid timeout value specified");
           }
           // Online means bit 3 of the status is clear; see checkOnOffStatus.
           _bOnlineState = checkOnOffStatus((byte) stat);
           
        if(CBM_iSkipVenderCheck != 1)
          { 
          try{
    	        byte[] diGetVendor = new byte[3];
    	        diGetVendor[0] = 0x1D;
    	        diGetVendor[1] = 0x49;
    	        diGetVendor[2] = 0x42;
    	        CBM_BaseCommPort.writeData(this,diGetVendor,1); // get VenderName
    	        // Waits 500 ms after the query so that the port can collect the reply before it is
    	        // read.
    	        sleep(500);
    	        byte[] venderName = null;
    	        venderName = CBM_BaseCommPort.getVendorName();
    	        if(venderName == null)	{
    	            throw new JposException(JposConst.JPOS_E_ILLEGAL,60001,"VenderName is null");
    	        }
    	        String strVenderName = null;                
    	        // Each byte becomes one char. An empty array leaves strVenderName null, so the
    	        // indexOf call below throws, and the generic catch turns that into code 60002.
    	        for(int i = 0; i < venderName.length; i++){
    	            if(strVenderName == null) {
    	                strVenderName = String.valueOf((char)venderName[i]);
    	            }
    	            else {
    	                strVenderName += String.valueOf((char)venderName[i]);
    	            }
    	        }
    	        // The reply must contain one of the two accepted markers. Any other reply,
    	        // including the explicitly listed one, throws 60001.
    	        if( strVenderName.indexOf("CITIZEN")!=-1 || strVenderName.indexOf("CBM")!=-1 ){
    		        //do nothing
    	        }
    	        else if(strVenderName.indexOf("EPSON")!=-1){
        	        throw new JposException(JposConst.JPOS_E_ILLEGAL, 60001,"VenaerName is other name"); 
    	        }
    	        else{
    		        throw new JposException(JposConst.JPOS_E_ILLEGAL, 60001,"VenaerName is other name"); 
    	        }
           }catch(JposException je) {
	            throw je;
           }catch(Exception e) {
	            throw new JposException(JposConst.JPOS_E_ILLEGAL,60002,"The device can not perform the requested operation.");
           }
       }
       _jposlogger.writeLog("DEBUG","checkConnect","done.");
    }
	
	/**
	 * Returns the cached flag without checking the open or enabled state and without querying the
	 * device.
	 */
	public boolean getDrawerOpened() throws JposException{
		_jposlogger.writeTraceTop(1,"DrawerOpened","");
		_jposlogger.writeTraceData(CBM_bDrawerOpened);
		return CBM_bDrawerOpened;
	}
	
	/**
	 * Waits for the file lock, registers a shutdown hook, and opens and verifies the port unless
	 * the device is already enabled. Any JposException undoes the lock, the hook and the port
	 * before rethrowing.
	 */
	public synchronized void claim(int iTimeout) throws JposException{
		_jposlogger.writeTraceTop(0,"claim","timeout=" + iTimeout);
		int iSleepTime = 0;
		long lStartTime=0;
		long lCurrentTime=System.currentTimeMillis();
		checkOpened();
		// -1 means wait without limit. Values below -1 are rejected, and claiming an already
		// claimed service returns at once.
		if(iTimeout<-1){
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"Invalid timeout value specified");
		}
		if(CBM_bClaimed) {
			return;
		}

		try{
			// Polls the file lock every 10 ms. The timeout applies only once elapsed time exceeds
			// iTimeout, so 0 still allows the first poll.
			while(true) {
				if(FileLock(CBM_strLogicalName)==true)
					break;
				if(iTimeout<System.currentTimeMillis()-lCurrentTime && iTimeout!=-1) {
					throw new JposException(JposConst.JPOS_E_TIMEOUT,"The physical device can not be claimed for exclusive access.");
				}
				try{
					Thread.sleep(10);
				}catch(InterruptedException ie){}
			}
			// The hook is built from the lock fields. It is removed in release and on any claim
			// failure.
			CBM_ShutDownThread=new shutdownThread(CBM_file, CBM_fs, CBM_fc, CBM_lock);
			Runtime.getRuntime().addShutdownHook(CBM_ShutDownThread);
			// The port gets only the time remaining from iTimeout. Example: with iTimeout 1000 and
			// 200 ms spent on the lock, this calls openPort(800).
			if(!CBM_bDeviceEnabled){
				if(iTimeout == -1) {
					openPort(iTimeout);
				} else {
					if(iTimeout<System.currentTimeMillis()-lCurrentTime)
						throw new JposException(JposConst.JPOS_E_TIMEOUT,"The physical device can not be claimed for exclusive access.");
					else
						openPort(iTimeout-(int)(System.currentTimeMillis()-lCurrentTime));
				}
				checkConnect();
				CBM_bPowerOn=true;
			    super.callNotify();
	       		// CBM_bClaimed becomes true only after checkConnect succeeds, so a failed claim
	       		// leaves the service unclaimed.
	       		CBM_bClaimed=true;
			}else{
				// When already enabled, the port is already open from setDeviceEnabled. Claim then
				// only drops queued events, resets the drawer flag and resends the status command.
				CBM_bClaimed=true;
				CBM_JposEventQueue.clearAll();
				notifyJposEvent();
				CBM_bDrawerOpened=false;
				try{
				    byte[] Commands = new byte[3];
				    Commands[0] = 0x1D;
				    Commands[1] = 0x61;
				    Commands[2] = 0x0F;
				    CBM_BaseCommPort.writeData(this, Commands, 1);
				}catch(Exception e){
				}
			}		
		}catch(JposException e1){
			FileRelease();
			if(CBM_ShutDownThread!=null) {
				Runtime.getRuntime().removeShutdownHook(CBM_ShutDownThread);
				CBM_ShutDownThread=null;
			}
			closePort();
            _jposlogger.writeTraceErr(e1);
			throw e1;
		}
		_jposlogger.writeTraceMsg("Claim success.");
	}
	
	/**
	 * Disables first, which closes the port when unclaimed, then releases if claimed, so the port,
	 * lock and hook are freed before super.close.
	 */
	public synchronized void close() throws JposException{
		_jposlogger.writeTraceTop(0,"close","");
		checkOpened();
		setDeviceEnabled(false);
		if(CBM_bClaimed){
			release();
		}
		super.close();
		CBM_bOpened=false;
		CBM_bDrawerOpened=false;
		_jposlogger.writeTraceMsg("Close success.");
	}
	
	/**
	 * Requires the service to be open and enabled. Only level 2 does anything: it pops the drawer
	 * with openDrawer and sets CBM_strCheckHealthText from the outcome. Levels 1 and 3 throw, and
	 * other levels match no case and return without a check.
	 */
	public void checkHealth(int iLevel) throws JposException{
		_jposlogger.writeTraceTop(0,"checkHealth","level=" + iLevel);
		checkOpenEnable();
		switch(iLevel){
			case 1:
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
				        "The specified health check level is not supported by the Device Service");
				        
			case 2:
				try{
					openDrawer();
					CBM_strCheckHealthText="External HCheck: Successful";
				}catch(JposException e){
					CBM_strCheckHealthText="External HCheck: Not Responding";
					throw e;
				}catch(Exception ex){
					CBM_strCheckHealthText="External HCheck: Not Responding";
					throw new JposException(JposConst.JPOS_E_FAILURE,
					        "The device can not perform the requested operation");
				}
				break;

			case 3:
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
				        "The specified health check level is not supported by the Device Service");
				
		}		
		_jposlogger.writeTraceMsg("checkHealth success. -- "+CBM_strCheckHealthText);
	}
	
	/**
	 * readJposEntry must run before startJposEventThread and before the logger setup, because both
	 * depend on fields it fills. A physical device name containing the listed model marker
	 * switches the description strings.
	 */
	public synchronized void open(String logicalName, EventCallbacks eventCallbacks) throws JposException{
		if(CBM_bOpened){throw new JposException(JposConst.JPOS_E_ILLEGAL,"Control already open");};
		readJposEntry(logicalName);
		startJposEventThread(eventCallbacks);
		CBM_bClaimed=false;
		CBM_bDeviceEnabled=false;
		CBM_iState=JposConst.JPOS_S_IDLE;
		CBM_bOpened=true;
		if(CBM_strPhysicalDeviceName.indexOf("S500")>=0){
			CBM_strPhysicalDeviceDescription="CITIZEN Dot Matrix POSPrinter Cash Drawer";
			CBM_strDeviceServiceDescription="CITIZEN Service Object for Dot Matrix Printer " +
					"Cash Drawers 1.11.2.7";
		}
		if (CBM_iLogOutput != 0) { // LogOutput
			_jposlogger.setTraceMode(CBM_iLogOutput, CBM_strLogFileName); // LogOutput
			
		} // LogOutput
		_jposlogger.writeTraceTop(0, "open", "name=\"" + logicalName + "\" ver=" + "1.11.2.7");
		_jposlogger.writeTraceMsg("Open success.");
	}
	
	/**
	 * Clears the claim and frees the lock and hook. If the device is still enabled, the port stays
	 * open, and the queue, state and drawer flag are kept, so the enabled session continues
	 * unclaimed.
	 */
	public synchronized void release() throws JposException{
		_jposlogger.writeTraceTop(0, "release", "");
		checkOpenClaim();
		CBM_bClaimed=false;
		notifyJposEvent();
		if(!CBM_bDeviceEnabled){
			closePort();
			CBM_JposEventQueue.clearAll();
			CBM_iState=JposConst.JPOS_S_IDLE;
			CBM_bDrawerOpened=false;
		}	
		FileRelease();
		if(CBM_ShutDownThread!=null) {
			Runtime.getRuntime().removeShutdownHook(CBM_ShutDownThread);
			CBM_ShutDownThread=null;
		}
		_jposlogger.writeTraceMsg("Release success.");
	}
	
	/**
     * Close device port
     */
    protected void closePort() 
    {
       // A null port makes the call a no-op. The field is set to null at the end, so repeated
       // calls are harmless. Errors while closing are ignored.
       if(CBM_BaseCommPort==null)return;
       CBM_BaseCommPort.removeDataUpdateListener(this);
       CBM_BaseCommPort.removeLineStatusListener(this, 4);
       CBM_BaseCommPort.removePowerStatusListener(this);
       try{
       if(CBM_BaseCommPort.isAlive())
          CBM_BaseCommPort.portClose();
       } catch(Exception e){}
       CBM_BaseCommPort=null;
       _jposlogger.writeLog("DEBUG","closePort","done.");
    }   
	
	/**
	 * Builds a five-byte command: a fixed three-byte prefix, then the drawer port and the on time.
	 * It is sent through WriteDataWithStatusCheck, so it throws OFFLINE when the cached online
	 * flag is false.
	 */
	public void openDrawer() throws JposException{
		_jposlogger.writeTraceTop(0,"openDrawer","");
		checkOpenEnable();
		try{
			final byte[] Commands = new byte[5];
			Commands[0]=0x10;
			Commands[1]=0x14;
			Commands[2]=0x01;
			Commands[3]=(byte)CBM_iDrawerPort;
			Commands[4]=(byte)CBM_iOnTime;

			WriteDataWithStatusCheck(this,Commands,1);
			
			// With status capability, waits out the on time in 200 ms steps. Example: OnTime 5
			// gives a 500 ms limit, and the loop sleeps at counters 0, 200 and 400, about 600 ms
			// in all.
			if(CBM_iCapStatus != 0) {
				for(int counter=0;counter<Commands[4]*100;counter+=200)
					sleep(200);	// waiting for status update
			}
		}catch(JposException jpe){
		    throw jpe;
		}catch(Exception je){
		    throw new JposException(JposConst.JPOS_E_FAILURE);
		}    
		_jposlogger.writeTraceMsg("openDrawer success.");
	}
	
    /**
      * Write data to the port
      *
      * @param Control       : caller object
      * @param Commands      : bytes to send
      * @param NumberOfBytes : passed through to the port
      * @exception JposException
      *<br>
      *JPOS_E_FAILURE:When can not operate a device
      *JPOS_E_TIMEOUT:If the port reports result code 1010
      *JPOS_E_OFFLINE:If the port reports result code 1009
      */
      protected void WriteData(Object Control,byte[] Commands,int NumberOfBytes)throws JposException{
          try{
              CBM_BaseCommPort.writeData(Control,Commands,NumberOfBytes);
              return;
          }
          catch(CommControlException ccpe){
              // Result code 1009 maps to OFFLINE, 1010 to TIMEOUT, and any other code to FAILURE.
              if(ccpe.getResultCode() == 1009){
                 throw new JposException(JposConst.JPOS_E_OFFLINE,"The device can not perform the requested operation");
              }
              else if(ccpe.getResultCode() == 1010){
                 throw new JposException(JposConst.JPOS_E_TIMEOUT,"The device can not perform the requested operation");
              }
              else {
                 throw new JposException(JposConst.JPOS_E_FAILURE,"The device can not perform the requested operation");
              }
          }
    }

    
    /**
    * Write data to the port after checking the online state
    *
    * @param Control       : caller object
    * @param Commands      : bytes to send
    * @param NumberOfBytes : passed through to the port
    * @exception JposException
    *<br>
    *JPOS_E_FAILURE:When can not operate a device
    *JPOS_E_TIMEOUT:If the port reports result code 1010
    *JPOS_E_OFFLINE:When the device is offline or the port reports result code 1009
    *
    */
    protected void WriteDataWithStatusCheck(Object Control,byte[] Commands,int NumberOfBytes)throws JposException{
	try{
	    // The check uses only the cached _bOnlineState and does not query the port. Failures are
	    // traced before they are rethrown.
	    if( _bOnlineState == false ) throw new JposException(JposConst.JPOS_E_OFFLINE);
	    WriteData(Control,Commands,NumberOfBytes);
	}
	catch(JposException e){
	    _jposlogger.writeTraceErr(e);
	    throw e; 
	}
    }
	
	/**
	 *  Status data update listener
	 *
	 *  @param e : DataUpdateEvent object.
	 */
	public void dataUpdateAvailable(DataUpdateEvent e){
		
		final int statusMask = 0x91;
		// returndata holds the last status byte this instance received. 0x00 always marks offline
		// and 0x01 always marks online. Any other byte counts only if its bits under mask 0x91
		// equal 0x10; otherwise the method returns here without touching drawer or power state.
		// Example: 0x14 & 0x91 = 0x10, so 0x14 is handled, while 0x15 & 0x91 = 0x11 is dropped.
		returndata = e.getData()[0];  
		
		// track online / offline state
		if(returndata == 0x00 && _bOnlineState )_bOnlineState = false;
		else
		    if(returndata == 0x01 && !_bOnlineState )_bOnlineState = true;
		    else if((returndata&statusMask) != 0x10)return;
		    else if(!_bOnlineState && checkOnOffStatus(returndata))_bOnlineState = true;
			 else if(_bOnlineState && !checkOnOffStatus(returndata))_bOnlineState = false;
		
		_jposlogger.writeLog("DEBUG", "dataUpdateAvailable", "_bOnlineState=" + _bOnlineState );
		// The online flag is updated above even when disabled. Drawer and power handling happen
		// only while enabled.
		if(CBM_bDeviceEnabled){
		    // Bit 0 set marks the drawer open and sends a three-byte request. For the byte 0x01
		    // this is all that happens, because 0x01 & 0x91 = 0x01 fails the masked test below.
		    if((returndata&1)==1){
			    CBM_bDrawerOpened=true;
			    byte[] statusBuf=new byte[3];
			    statusBuf[0]=0x1D;
			    statusBuf[1]=0x72;
			    statusBuf[2]=0x02;
			    String statusInfo = new String(statusBuf);
			    try{
				    CBM_BaseCommPort.writeData(this, statusInfo.getBytes(),1);
			    }catch(Exception ex){}
		    }
		    
		    if((returndata&statusMask)==0x10){
		        // 0x1C passes the mask (0x1C & 0x91 = 0x10) and means power off. Events are queued
		        // only on a transition of CBM_bPowerOn, so repeated 0x1C bytes raise one event.
		        if(returndata==0x1C && CBM_bPowerOn){
		            setStatusUpdateEvent(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
		            CBM_bPowerOn=false;
		        }
		        else if(returndata!=0x1C && !CBM_bPowerOn){
		            setStatusUpdateEvent(JposConst.JPOS_SUE_POWER_ONLINE);
		            CBM_bPowerOn=true;
		        }
			    
			    // Example with Pin3 = 1: 0x14 becomes 0x10, bit 2 is then clear, and the drawer
			    // counts as open.
			    if(CBM_iPin3 == 1){
			        returndata = (byte) (returndata^4);
			    }
			    
			    boolean drawerChanged = false;
			    int drawerStatus = 0;
			    if((returndata&0x04)==0x04){
				    drawerStatus = CashDrawerConst.CASH_SUE_DRAWERCLOSED;
				    if(CBM_bDrawerOpened){
					    CBM_bDrawerOpened=false;
					    drawerChanged=true;
				    }
			    }
			    
			    else{
				    drawerStatus = CashDrawerConst.CASH_SUE_DRAWEROPEN;
				    if(!CBM_bDrawerOpened){
					    CBM_bDrawerOpened=true;
					    drawerChanged=true;
				    }
			    }
			    
			    // An event is queued only when the flag actually changed and status capability is
			    // on.
			    if(drawerChanged && CBM_iCapStatus != 0) 
			    	setStatusUpdateEvent(drawerStatus);
	        }
		}
		return;
	}
	
    /**
     * Returns true when bit 3 of the status byte is clear (online).
     */
    public boolean checkOnOffStatus(byte bData){
        // Example: 0x18 has bit 3 set, so the result is false; 0x10 gives true. A negative byte
        // sign-extends without changing bit 3.
        int offlineBit = 0x08;
        int statusBits = bData;
        boolean status = false;
        if((statusBits & offlineBit) != offlineBit )status = true;
		else if((statusBits & offlineBit) == offlineBit )status = false;
		return status;
    }
    
	/**
	 * Waits until the drawer is closed, sounding the buzzer once the beep
	 * timeout has passed.
	 */
	public void waitForDrawerClose(int iBeepTimeout, int iBeepFrequency, 
	    int iBeepDuration, int iBeepDelay) throws JposException{
		// Each argument must be within 1 to 30000 and is checked in order, so the first bad one
		// names the error. After a 100 ms pause, the method returns at once without status
		// capability. Otherwise it returns only once dataUpdateAvailable clears CBM_bDrawerOpened.
		int iWaitTime = 0;
		_jposlogger.writeTraceTop(0,"waitForDrawerClose", "BeepTimeout=" + iBeepTimeout
            + ",BeepFrequency=" + iBeepFrequency + ",BeepDuration=" + iBeepDuration + ",BeepDelay=" + iBeepDelay);


		checkOpenEnable();

		if(iBeepTimeout<1 || iBeepTimeout>30000 ) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"Invalid beepTimeout argument");
		}else if(iBeepFrequency<1 || iBeepFrequency>30000 ) {
		    throw new JposException(JposConst.JPOS_E_ILLEGAL,"Invalid beepFrequency argument");
		}else if(iBeepDuration<1 || iBeepDuration>30000 ) {
		    throw new JposException(JposConst.JPOS_E_ILLEGAL,"Invalid beepDuration argument");
		}else if(iBeepDelay<1 || iBeepDelay>30000 ) {
		    throw new JposException(JposConst.JPOS_E_ILLEGAL,"Invalid beepDelay argument");
		}
		try{
			Thread.sleep(100);
		}catch(InterruptedException ie){
			throw new JposException(JposConst.JPOS_E_FAILURE,"Internal delay failure");
		}
		if(CBM_iCapStatus != 0){

			// Counts 100 ms sleeps until iBeepTimeout is reached, then sends the buzzer command
			// every iBeepDelay ms. Example: with iBeepTimeout 250, the counter goes 100, 200, 300,
			// so the first beep comes after about 300 ms.
			while(CBM_bDrawerOpened){
				if(iWaitTime < iBeepTimeout){
					try{
						Thread.sleep(100);
						iWaitTime += 100;
					}catch(InterruptedException ie){
						throw new JposException(JposConst.JPOS_E_FAILURE,"Internal delay failure");
					}	
				}
				else if(iWaitTime >= iBeepTimeout){
					byte[] Buzzer = new byte[2];
					Buzzer[0]=0x1b;
					Buzzer[1]=0x1E;
					try{
						// A failed buzzer write is ignored, and the loop keeps waiting.
						CBM_BaseCommPort.writeData(this,Buzzer,1);
					}catch(Exception e){}
					try{	
						Thread.sleep(iBeepDelay);
					}catch(InterruptedException ie){
						throw new JposException(JposConst.JPOS_E_FAILURE,"Internal delay failure");
					}
				}
			}			
		}
		_jposlogger.writeTraceMsg("waitForDrawerClose success.");
	}
	
	/**
	 * Direct I/O.
	 */
	 public void directIO(int iCmdNo, int[] piData, Object oObj) throws JposException
	 {
  		_jposlogger.writeTraceTop(0,"directIO","");
	 }
	 
	/**
	 * Power status listener; updates the power flags and fires power state events.
	 *
	 * @param   event
	 */
	public void powerStatusAvailable(PowerStatusEvent event) {
		// A value of 1 means power on. Only a power-off value, while claimed, enabled, with events
		// allowed and power notify on, can queue an event. Standard reporting maps it to
		// OFF_OFFLINE and advanced reporting to OFF.
		int value=0;
		if(event.getValue()==1){
			CBM_bPowerOn=true;
		}
		else{
			CBM_bPowerOn=false;
	    }
	
		if(CBM_bClaimed){
			if(event.getValue()==1){
				if(!CBM_bPowerOff)
					CBM_bPowerOff=true;
			}else{
				if(CBM_bFireEvent && CBM_iPowerNotify==JposConst.JPOS_PN_ENABLED && CBM_bDeviceEnabled){
					value=JposConst.JPOS_SUE_POWER_OFF_OFFLINE;
					boolean stateChanged = false;
					if(CBM_iCapPowerReporting==JposConst.JPOS_PR_STANDARD){
					    if(CBM_iPowerState!=JposConst.JPOS_SUE_POWER_OFF_OFFLINE) stateChanged = true;
						CBM_iPowerState=JposConst.JPOS_SUE_POWER_OFF_OFFLINE;
						value=JposConst.JPOS_SUE_POWER_OFF_OFFLINE;
					}
					else if(CBM_iCapPowerReporting==JposConst.JPOS_PR_ADVANCED){
					    if(CBM_iPowerState!=JposConst.JPOS_SUE_POWER_OFF) stateChanged = true;
						CBM_iPowerState=JposConst.JPOS_SUE_POWER_OFF;
						value=JposConst.JPOS_SUE_POWER_OFF;
					}
					// The event is queued only when the stored power state actually changed, so
					// repeated power-off callbacks raise one event.
					if(stateChanged)addEventObject(new StatusUpdateEvent(CBM_EventSource,value));
				}
				CBM_bPowerOff=true;
			}
		}
	}
	/**
	* Line status listener; fires power state events when the state changes.
	*
	*@param   event
	*/
	public void lineStatusAvailable(LineStatusEvent event){
		// With events allowed, power notify on and the device enabled, a true line maps to ONLINE.
		// A false line maps to OFF_OFFLINE under standard reporting or OFFLINE under advanced
		// reporting. An event is queued only when CBM_iPowerState changes.
		int value=0;
		
		if(CBM_bFireEvent && CBM_iPowerNotify==JposConst.JPOS_PN_ENABLED && CBM_bDeviceEnabled)
		{
			value=JposConst.JPOS_SUE_POWER_ONLINE;
			boolean stateChanged = false;
			if(event.getValue())
			{
		        if(CBM_iPowerState!=JposConst.JPOS_SUE_POWER_ONLINE) stateChanged = true;
				CBM_iPowerState=JposConst.JPOS_SUE_POWER_ONLINE;
				value=JposConst.JPOS_SUE_POWER_ONLINE;
			}
			else
			{
				if(CBM_iCapPowerReporting==JposConst.JPOS_PR_STANDARD){
		            if(CBM_iPowerState!=JposConst.JPOS_SUE_POWER_OFF_OFFLINE) stateChanged = true;
					CBM_iPowerState=JposConst.JPOS_SUE_POWER_OFF_OFFLINE;
					value=JposConst.JPOS_SUE_POWER_OFF_OFFLINE;
				}
				else if(CBM_iCapPowerReporting==JposConst.JPOS_PR_ADVANCED){
		            if(CBM_iPowerState!=JposConst.JPOS_SUE_POWER_OFFLINE) stateChanged = true;
					CBM_iPowerState=JposConst.JPOS_SUE_POWER_OFFLINE;
					value=JposConst.JPOS_SUE_POWER_OFFLINE;
				}
			}
			if(stateChanged == true) addEventObject(new StatusUpdateEvent(CBM_EventSource,value));
		}
	}
	
	/**
	 * Each setting is read in its own try block, so a missing or bad entry falls back to a default
	 * and the other settings are still read.
	 */
	protected void readJposEntry(String logicalName)
	{
		CBM_strLogicalName=logicalName;
		String sValue=null;	       
		try{
			sValue=(String)CBM_JposEntry.getPropertyValue("PhysicalDevice");
			if(sValue!=null){
				CBM_strPhysicalDeviceName=sValue;
			}
		}catch(Exception e){}
	
		// port type: 0 = serial/unknown, 1 = parallel, 2 = USB, 3 = ethernet
		try{
			sValue=(String)CBM_JposEntry.getPropertyValue("deviceBus");
			if(sValue==null)
				CBM_iPortType=0;
			else if(sValue.equalsIgnoreCase("parallel"))
				CBM_iPortType=1;
			else if(sValue.equalsIgnoreCase("usb"))
				CBM_iPortType=2;
			else if(sValue.equalsIgnoreCase("ethernet"))
				CBM_iPortType=3;
			else   
				CBM_iPortType=0;
		}catch(Exception e){}
		
	   try{
		   sValue=(String)CBM_JposEntry.getPropertyValue("PortName");
		   if(sValue == null)
		   	CBM_strPortName = "";
		   else 
		   	CBM_strPortName = sValue;
		}catch(Exception e){}
		
	    // Serial ports with an empty PortName fall back to the lowercase portName key. If that key
	    // is also absent, the name becomes null.
	    if(CBM_iPortType == 0 && CBM_strPortName.equals("")){
	       try{
	         CBM_strPortName=(String)CBM_JposEntry.getPropertyValue("portName");
	       }catch(Exception e){}   
	    }
		
		// SkipVenderCheck
		try
		{
       	  // A value that is not a number falls back to 0, so the vendor check runs.
       	  sValue=(String)CBM_JposEntry.getPropertyValue("SkipVenderCheck");
       	  if( sValue == null )
            CBM_iSkipVenderCheck = 0;
       	  else
            CBM_iSkipVenderCheck = Integer.parseInt(sValue);
       	}
		catch( NumberFormatException e) 
		{
		  CBM_iSkipVenderCheck = 0;
		}
		// USB connections always skip the vendor check
		if(CBM_iPortType == 2)
		    CBM_iSkipVenderCheck = 1;

       //OnTime
		try
		{
       	  // Missing, non-numeric or out-of-range values give 5. Example: "12" becomes 5.
       	  sValue=(String)CBM_JposEntry.getPropertyValue("OnTime");
       	  if( sValue == null)
            CBM_iOnTime = 5;
       	  else
          {
            CBM_iOnTime = Integer.parseInt(sValue);
            if( CBM_iOnTime < 1 || CBM_iOnTime > 10 )
              CBM_iOnTime = 5;
          }
       	}
		catch( NumberFormatException e) 
		{
		  CBM_iOnTime = 5;
		}

       //CapStatus
		try
		{
       	  // Only 0 and 1 are kept. Anything else, and a missing value, gives 1.
       	  sValue=(String)CBM_JposEntry.getPropertyValue("CapStatus");
       	  if( sValue == null)
            CBM_iCapStatus = 1;
       	  else
          {
            CBM_iCapStatus = Integer.parseInt(sValue);
            if( CBM_iCapStatus != 1 && CBM_iCapStatus != 0)
              CBM_iCapStatus = 1;
          }
       	}
		catch( NumberFormatException e) 
		{
		  CBM_iCapStatus = 1;
		}

       //Pin3
		try
		{
       	  // Only 0 and 1 are kept. Anything else, and a missing value, gives 1.
       	  sValue=(String)CBM_JposEntry.getPropertyValue("Pin3");
       	  if( sValue == null)
            CBM_iPin3 = 1;
       	  else
          {
            CBM_iPin3 = Integer.parseInt(sValue);
            if( CBM_iPin3 != 1 && CBM_iPin3 != 0)
              CBM_iPin3 = 1;
          }
       	}
		catch( NumberFormatException e) 
		{
		  CBM_iPin3 = 1;
		}
		
		// Log settings
		try
		{
       	  // A non-numeric value leaves CBM_iLogOutput unchanged, so tracing stays off unless it
       	  // was already set.
       	  sValue=(String)CBM_JposEntry.getPropertyValue("LogOutput");
       	  if( sValue != null)
               CBM_iLogOutput=Integer.parseInt(sValue);
       	}
		catch( NumberFormatException e) 
		{
		}
		
		try
		{
		  sValue=(String)CBM_JposEntry.getPropertyValue("LogFileName");
		  if(sValue!=null){
			CBM_strLogFileName=sValue;
		  }
		}catch(NumberFormatException e)
		{
		}
       
	}

	public boolean getCapStatisticsReporting() throws JposException{
		_jposlogger.writeTraceTop(1,"CapStatisticsReporting","");
		boolean bReturn=false;
		
		_jposlogger.writeTraceData(bReturn);
		return bReturn;
	}
    
	/**
	 * Reports true unless the CapStatus entry was 0.
	 */
	public boolean getCapStatus() throws JposException{
		_jposlogger.writeTraceTop(1,"CapStatus","");
		boolean bReturn=true;
		
        if( CBM_iCapStatus == 0 )
    	  bReturn = false;
        else
          bReturn = true;
		
		_jposlogger.writeTraceData(bReturn);
		return bReturn;
	}
    
	public boolean getCapStatusMultiDrawerDetect() throws JposException{
		_jposlogger.writeTraceTop(1,"CapStatusMultiDrawerDetect","");
		boolean bReturn=false;
		
		_jposlogger.writeTraceData(bReturn);
		return bReturn;
	}

	public boolean getCapUpdateStatistics() throws JposException{
		_jposlogger.writeTraceTop(1,"CapUpdateStatistics","");
		boolean bReturn=false;
		
		_jposlogger.writeTraceData(bReturn);
		return bReturn;
	}

	public void resetStatistics(String statisticsBuffer)throws JposException{
		_jposlogger.writeTraceTop(0,"resetStatistics","");
	}

	public void retrieveStatistics(String[] statisticsBuffer) throws JposException{
		_jposlogger.writeTraceTop(0,"retrieveStatistics","");
	}
	
	public void updateStatistics(String statisticsBuffer) throws JposException{
		_jposlogger.writeTraceTop(0,"updateStatistics","");
	}

	/**
	 * Stores the value without a range or enabled check. It is used at the next enable and by the
	 * line and power listeners.
	 */
	public void setPowerNotify(int iPowerNotify) throws JposException{
		_jposlogger.writeTraceTop(2,"PowerNotify","powerNotify=" + iPowerNotify);
		checkOpened();
		CBM_iPowerNotify=iPowerNotify;
	}
}
