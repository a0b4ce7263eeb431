package jpos.services;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.StringTokenizer;

import jpos.BaseControl;
import jpos.JposException;
import jpos.PortComm.IComm;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.simple.SimpleServiceInstance;
import jpos.util.JposLogger;

/**
 * Common service 
 */
public abstract class CommonService implements BaseService, SimpleServiceInstance
{
	protected EventCallbacks cb;						// JavaPOS UPOS callback SPI 
	protected BaseControl	CBM_EventSource;		// JavaPOS UPOS standard event source
	protected CBMEventQueue		CBM_JposEventQueue;	// JavaPOS UPOS Event object queue
	protected CBMEventThread	CBM_JposEventThread;	// JavaPOS UPOS Event thread
	protected AsyncThreadHandler CBM_JposAsyncThread;	// JavaPOS UPOS Async thread
	protected CBMAsyncThreadQueue	CBM_JposAsyncQueue;	// JavaPOS UPOS Async Queue
	protected boolean			CBM_bOpened;			// Device has been opened
	protected volatile boolean			CBM_bClaimed;			// Device has been claimed
	protected volatile boolean			CBM_bDeviceEnabled;		// Device has been DeviceEnabled
	protected String			CBM_strCheckHealthText; 	// Check Health Text String
	protected volatile boolean			CBM_bDataEventEnabled;	// The received data enabled flag
	protected volatile boolean			CBM_bFreezeEvents;		// If this property is TRUE then all events will be queued by the Service	
	protected String			CBM_strDeviceServiceDescription; // Device Service Description
	protected int				CBM_iDeviceServiceVersion;		 // Device Service Version 
	protected String			CBM_strPhysicalDeviceDescription;	// Physical Device Description 
	protected String			CBM_strPhysicalDeviceName;	// Physical Device Name 
	protected volatile int				CBM_iState; // Current state of the underlying Control
	protected 	int	         		CBM_iCapPowerReporting;     // Power reporting capability
	protected volatile int 	    CBM_iPowerNotify;			// Power notify setting
	protected volatile int	        CBM_iPowerState;           // Current power state
	protected boolean			CBM_bCheckedClaimed;				// Passed to the event thread
	protected boolean			CBM_bCheckedDeviceEnabled;			// Passed to the event thread
	protected boolean			CBM_bCheckedDataEventEnabled;		// Passed to the event thread
	protected int				CBM_iPortType;					// Port type
	public static final int DEVICE_SERVICE_VERSION = 111;		// UPOS Device Service Version 
	protected JposEntry			CBM_JposEntry = null;			// for Jpos_Config 

	public static boolean g_bWindows = false;
	
	public CommonService()
	{
		CBM_JposEntry = null;
		cb = null;
		CBM_EventSource = null;
		CBM_JposEventThread = null;
		CBM_JposEventQueue 	= null;
		CBM_JposAsyncThread = null;
		CBM_JposAsyncQueue = null;
		CBM_bOpened = false;
		CBM_strCheckHealthText = "";
		CBM_bClaimed = false;
		CBM_bDeviceEnabled = false;
		CBM_bDataEventEnabled = true;
		CBM_bFreezeEvents = false;
		CBM_strDeviceServiceDescription = "";
		CBM_iDeviceServiceVersion = 0;
		CBM_strPhysicalDeviceDescription = "";
		CBM_strPhysicalDeviceName = "";
		CBM_iState = 1;
		CBM_iCapPowerReporting = 0;
		CBM_iPowerNotify = 1;
		CBM_iPowerState = 2000;
		CBM_bCheckedClaimed = true;
		CBM_bCheckedDeviceEnabled = true;
		CBM_bCheckedDataEventEnabled = false;
		CBM_iPortType = 0;
		CBM_bCapCompareFirmwareVersion = false;
		CBM_bCapUpdateFirmware = false;
		
		String strOS = System.getProperty("os.name");
		strOS = strOS.toLowerCase();
		// The flag is static and only ever set to true, so one instance seeing a Windows os.name
		// marks it for the whole JVM.
		if (strOS.indexOf("window") != -1) {
			g_bWindows = true;
		}
	}
	
    /**
     * any required clean-up
     *
     * Note: This method is only called when the
     * service is used in the environment that supports the
     * jpos.loader.simple.SimpleServiceInstance interface.
     *
     * @exception JposException  a serious problem has occurred
     */
	public void deleteInstance()	throws JposException
    {
		// Closing is skipped when the service was never opened.
		if (CBM_bOpened) {
			close();
		}
	}
    /**
     * set the entry
     *
     * Note: This method is only called at instance creation 
     * time in the environment that supports the
     * jpos.loader.simple.SimpleServiceInstance interface.
     *
     * @param entry
     */
	public void setEntry(JposEntry entry)
    {
		CBM_JposEntry = entry;
    }

	/**
	 * CommonService.getCheckHealthText
	 */
	public String getCheckHealthText() throws JposException
	{
		_jposlogger.writeTraceTop(1, "CheckHealthText", "");
		checkOpened();
		_jposlogger.writeTraceData(CBM_strCheckHealthText);
		return CBM_strCheckHealthText;
	}

	/**
	 * CommonService.getClaimed
	 */
	public boolean getClaimed() throws JposException
	{
		checkOpened();
		return CBM_bClaimed;
	}

	/**
	 * CommonService.getDeviceEnabled
	 */
	public boolean getDeviceEnabled() throws JposException
	{				  	
		checkOpened();
		return CBM_bDeviceEnabled;
	}

	public synchronized void callNotify() {
	    // notifyAll needs this object's monitor, which the synchronized modifier supplies; without
	    // it the call throws IllegalMonitorStateException.
	    this.notifyAll();
	}
	
	/**
	 * CommonService.getDeviceServiceDescription
	 */
	public String getDeviceServiceDescription() throws JposException
	{
		checkOpened();
		return CBM_strDeviceServiceDescription;
	}

	/**
	 * CommonService.getDeviceServiceVersion
	 */
	public int getDeviceServiceVersion() throws JposException
	{
		checkOpened();
		return CBM_iDeviceServiceVersion;
	}

	/**
	 * CommonService.getPhysicalDeviceDescription
	 */
	public String getPhysicalDeviceDescription() throws JposException
	{
		checkOpened();
		return CBM_strPhysicalDeviceDescription;
	}

	/**
	 * CommonService.getPhysicalDeviceName
	 */
	public String getPhysicalDeviceName() throws JposException
	{
		checkOpened();
		return CBM_strPhysicalDeviceName;
	}

	/**
	 * CommonService.getFreezeEvents
	 */
	public boolean getFreezeEvents() throws JposException
	{
		checkOpened();
		return CBM_bFreezeEvents;
	}

	/**
	 * CommonService.setFreezeEvents
	 */
	public synchronized void setFreezeEvents(boolean flag) throws JposException
	{
		_jposlogger.writeTraceTop(2, "FreezeEvents", "flag=" + flag);
		checkOpened();
		// The event thread is only told when the value actually changes.
		if (CBM_bFreezeEvents != flag) {
			CBM_bFreezeEvents = flag;
			notifyJposEvent();
		}
		_jposlogger.writeTraceMsg("setFreezeEvents success.");
	}

    /**
     * CommonService.getState
     */
    public int getState()
    {
    	int iState;
    	// Reports 1 whenever the service is not opened, whatever CBM_iState holds, and never
    	// throws.
    	if (!CBM_bOpened){
    		iState = 1;
    	}else{
    		iState = CBM_iState;
    	}
		return iState;
    }

    /**
     * CommonService.getCapPowerReporting
     */
    public int getCapPowerReporting() throws JposException
	{
		_jposlogger.writeTraceTop(1, "CapPowerReporting", "");
		checkOpened();
		_jposlogger.writeTraceData(CBM_iCapPowerReporting);
		return CBM_iCapPowerReporting;
	}

	/**
	 * CommonService.getPowerNotify
	 */
	public int getPowerNotify() throws JposException
	{
		checkOpened();
		return CBM_iPowerNotify;
	}

	/**
	 * CommonService.setPowerNotify
	 */
	public void setPowerNotify(int powerNotify) throws JposException
	{
		_jposlogger.writeTraceTop(2, "PowerNotify", "powerNotify=" + powerNotify);
		checkOpened();
		// Power notify may only change while the device is disabled. Checks run in the order 105,
		// then 104, then 106.
		if (CBM_bDeviceEnabled) 
			throw new JposException(105, "Device is not Enabled");
		// Value 1 turns notification on and needs a non-zero power reporting capability; 0 is
		// always accepted when disabled.
		if (CBM_iCapPowerReporting == 0 && powerNotify == 1)
			throw new JposException(104, "Device does not support power reporting");
		if (powerNotify == 1 || powerNotify == 0){
			CBM_iPowerNotify = powerNotify;
		}else{
			throw new JposException(106, "The parameter passed is invalid");
		}
		_jposlogger.writeTraceMsg("setPowerNotify success.");
	}

	/**
	 * CommonService.getPowerState
	 */
	public int getPowerState() throws JposException
	{
		checkOpened();
		return CBM_iPowerState;
	}

	public boolean getCapCompareFirmwareVersion() throws JposException
	{
		_jposlogger.writeTraceTop(1, "CapCompareFirmwareVersion", "");
		checkOpened();
		_jposlogger.writeTraceData(CBM_bCapCompareFirmwareVersion);
		return CBM_bCapCompareFirmwareVersion;
	}

	public boolean getCapUpdateFirmware() throws JposException
	{
		_jposlogger.writeTraceTop(1, "CapUpdateFirmware", "");
		checkOpened();
		_jposlogger.writeTraceData(CBM_bCapUpdateFirmware);
		return CBM_bCapUpdateFirmware;
	}

    /**
     * CommonService.checkOpened  --  Common method check Opened flag and throw exception
     */
	protected void checkOpened() throws JposException
	{
		// All check helpers throw 7200 first, then 103 for not claimed, then 105 for not enabled,
		// logging each exception before throwing it.
		if (!CBM_bOpened) {
			JposException ex = new JposException(7200, "Device not opened");
			_jposlogger.writeTraceErr(ex);
			throw ex;
		}
	}
	
   /**
    * CommonService.checkOpenClaim  --  Common method check Claimed flag and throw exception
    */
	protected void checkOpenClaim() throws JposException
	{
		checkOpened();
		if (!CBM_bClaimed) {
			JposException ex = new JposException(103, "Device not claimed");
			_jposlogger.writeTraceErr(ex);
			throw ex;
		}
		
	}
	
   /**
    * CommonService.checkOpenEnable  --  Common method check DeviceEnable flag and throw exception
    */
	protected void checkOpenEnable() throws JposException
	{
		checkOpened();
		if (!CBM_bDeviceEnabled) {
			JposException ex = new JposException(105, "Device not enabled");
			_jposlogger.writeTraceErr(ex);
			throw ex;
		}
		
	}
	
   /**
    * CommonService.checkOpenClaimEnable  --  Common method check Claim and DeviceEnable flag and throw exception
    */
	protected void checkOpenClaimEnable() throws JposException
	{
		checkOpenClaim();
		if (!CBM_bDeviceEnabled) {
			JposException ex = new JposException(105, "Device not enabled");
			_jposlogger.writeTraceErr(ex);
			throw ex;
		}
	}

   /**
    * CommonService.addEventObject  --  Common method add event object to CBM_JposEventQueue
    * JavaPOS Event Thread will send the event object to CCO
    */
	protected void addEventObject(JposEvent evt)
	{
		// Status updates are dropped while the device is disabled. The queue exists only after
		// startJposEventThread, so this must not be called before then.
		if ((evt instanceof StatusUpdateEvent) && !CBM_bDeviceEnabled) {
			return;
		}
		CBM_JposEventQueue.addObject(evt); 	// Add the data to CBMEventQueue
	}

	protected void addEventObjectSpecial(JposEvent evt)
	{
		CBM_JposEventQueue.addObject(evt); 	// Add the data to CBMEventQueue
	}
   /**
    * CommonService.startJposEventThread  --  start the thread when open the device
    */
	protected void startJposEventThread(EventCallbacks callbacks) throws JposException
	{
		CBM_EventSource = callbacks.getEventSource();	// get event source 
		if (CBM_EventSource == null)
			throw new JposException(106, "Invalid property value");

		// The thread and queue are created once per start/stop cycle, but cb is replaced on every
		// call. The event source is checked first, so a null source throws 106 before anything is
		// started or stored.
		if (CBM_JposEventThread == null) {
			CBM_JposEventThread = new CBMEventThread();
			CBM_JposEventThread.setDaemon(true);
			CBM_JposEventQueue = new CBMEventQueue();
			CBM_JposEventQueue.setFlag(false);
			CBM_JposEventThread.initialThread(this, CBM_JposEventQueue);
			// The checked flags reach the thread only here. Changing CBM_bChecked* after start has
			// no effect until the thread is restarted.
			CBM_JposEventThread.setCheckedFlag(CBM_bCheckedClaimed, CBM_bCheckedDeviceEnabled, CBM_bCheckedDataEventEnabled);
			CBM_JposEventThread.setFlag(CBM_bClaimed, CBM_bDeviceEnabled, CBM_bFreezeEvents, CBM_bDataEventEnabled);
			CBM_JposEventThread.start();
		}
		cb = callbacks;
	}
   /**
    * CommonService.stopJposEventThread
    */
	protected void stopJposEventThread()
	{
		// Blocks with no timeout until the event thread has ended. Only then are the thread and
		// queue cleared, so a later startJposEventThread builds a fresh pair rather than reusing a
		// dying one.
		if (CBM_JposEventThread != null) {
			CBM_JposEventQueue.setFlag(true);
			CBM_JposEventThread.stopThread();
			CBM_JposEventThread.interrupt();
			while (CBM_JposEventThread.isAlive()) {
				sleep(10);
			}
			CBM_JposEventThread = null;
			CBM_JposEventQueue = null;
		}
	}

	/**
	 * CommonService.notifyJposEvent  --  common method notify the event thread
	 */ 
	protected void notifyJposEvent()
	{
		// Requires a running event thread. It pushes a snapshot of the current claim, enable,
		// freeze and data-event flags to the thread.
		CBM_JposEventThread.setFlag(CBM_bClaimed, CBM_bDeviceEnabled, CBM_bFreezeEvents, CBM_bDataEventEnabled);
	}

	// Common method sleep time for jpos.
	public static void sleep(long lTime)
	{
		// Sleeps for at least lTime ms even if woken early. An interrupt is swallowed and the loop
		// sleeps only the time left, so with lTime 10 and a wake at 4 ms it sleeps 6 more. Zero
		// returns after one pass, and a negative value makes Thread.sleep throw, which is caught,
		// so it returns at once.
		long startTime = System.currentTimeMillis();
		long doneTime = System.currentTimeMillis();

		do{		
			long lSleepTime = lTime-(doneTime-startTime);
			try{
				Thread.sleep(lSleepTime);
			}catch(Exception e){}
			
			doneTime = System.currentTimeMillis();		
		}while(doneTime-startTime<lTime);
	}
	
    /**
     * CommonService.addAsyncObject
     */	 
	protected void addAsyncObject(AsyncDataStructure data)
	{
		// Async work is silently discarded while the device is disabled.
		if (!CBM_bDeviceEnabled) {
			return;
		}
		CBM_JposAsyncQueue.addObject(data); 	// add data to queue 
	}
    /**
     * CommonService.notifyJposAsync
     */	
	protected void notifyJposAsync()
	{
		CBM_JposAsyncThread.setFlag();
	}
    /**
     * CommonService.startJposAsyncThread
     */
	protected void startJposAsyncThread() throws JposException
	{
		if (CBM_JposAsyncThread == null) {
			// The cast means only subclasses that implement BasePrinterService may call this; any
			// other subclass gets a ClassCastException.
			CBM_JposAsyncThread = new AsyncThreadHandler((jpos.services.BasePrinterService) this);
			CBM_JposAsyncQueue = new CBMAsyncThreadQueue();
			CBM_JposAsyncQueue.setFlag(false);
			CBM_JposAsyncThread.setDaemon(true);
			// Runs below the default thread priority of 5.
			CBM_JposAsyncThread.setPriority(3);
			CBM_JposAsyncThread.start();
		}
	}
    /**
     * CommonService.stopJposAsyncThread
     */
	protected void stopJposAsyncThread()
	{
		// Same shutdown order as the event thread. The queue and thread are cleared only once the
		// thread is no longer alive.
		if (CBM_JposAsyncThread != null) {
			CBM_JposAsyncQueue.setFlag(true);
			CBM_JposAsyncThread.stopThread();
			CBM_JposAsyncThread.interrupt();
			while (CBM_JposAsyncThread.isAlive()) {
				sleep(10);
			}
			CBM_JposAsyncQueue = null;
			CBM_JposAsyncThread = null;
		}
	}

    /**
     * CommonService.close
     */
    public void close() throws JposException
    {
    	stopJposEventThread();
		stopJposAsyncThread();
    }
    
	protected void fireDataEvent(DataEvent de)
	{
		// cb is set only by startJposEventThread, so the fire methods must not run before it.
		cb.fireDataEvent(de);
	}
	protected void fireDirectIOEvent(DirectIOEvent de)
	{
		cb.fireDirectIOEvent(de);
	}
	protected void fireErrorEvent(ErrorEvent ee)
	{
		// Logging follows the callback, so a listener that throws skips the trace line.
		cb.fireErrorEvent(ee);
		_jposlogger.writeTraceTop(3, "Error", "ErrCode=" + ee.getErrorCode() + ", ExCode=" + ee.getErrorCodeExtended());
	}
	protected void fireOutputCompleteEvent(OutputCompleteEvent oce)
	{
		cb.fireOutputCompleteEvent(oce);
		_jposlogger.writeTraceTop(3, "OutputComplete", "OutputID=" + oce.getOutputID());
	}
	protected void fireStatusUpdateEvent(StatusUpdateEvent se)
	{
		cb.fireStatusUpdateEvent(se);
		_jposlogger.writeTraceTop(3, "StatusUpdate", "StatusCode=" + se.getStatus());
	}
	
    /** Abstract method release which must be implemented in derived class **/
	abstract public void release() throws JposException;

    /** Abstract method open which must be implemented in derived class **/
	abstract public void open(String logicalname, EventCallbacks callbacks) throws JposException;
	
	/**
	 * CommonService.compareFirmwareVersion
	 */
	public void compareFirmwareVersion(String firmwareFileName, int[] result)
		throws JposException {
		_jposlogger.writeTraceTop(0, "compareFirmwareVersion", "FileName=" + firmwareFileName);
		// The state checks run before the unconditional 106. A closed, unclaimed or disabled
		// device therefore reports that state error instead.
		checkOpenClaimEnable();
		throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
	}

	/**
	 * CommonService.updateFirmware
	 */
	public void updateFirmware(String firmwareFileName) throws JposException {
		_jposlogger.writeTraceTop(0, "updateFirmware", "FileName=" + firmwareFileName);
		checkOpenClaimEnable();
		throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
	}
	
	/** Abstract method directIO which must be implemented in derived class **/
	abstract public void directIO(int command, int[] data, Object object) throws JposException;

	/** Abstract method checkHealth which must be implemented in derived class **/
	abstract public void checkHealth(int level) throws JposException;

	/** Abstract method claim which must be implemented in derived class **/
	abstract public void claim(int timeout) throws JposException;

	/** Abstract method setDeviceEnabled which must be implemented in derived class **/
	abstract public void setDeviceEnabled(boolean enable) throws JposException;

    /**
     * convertStrListToIntArray -- Convert Comma sparated string to int array using StringTokenizer
     */
	public int[] convertStrListToIntArray(String strInput)
	{
		// StringTokenizer skips empty fields and each token is trimmed, so "1, 2,,3" gives {1, 2,
		// 3}. A non-numeric token throws NumberFormatException.
		StringTokenizer st = new StringTokenizer(strInput, ",");
		int[] intArrayOutput = new int[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			intArrayOutput[i++] = Integer.parseInt(st.nextToken().trim());
		}
		return intArrayOutput;
	}
    /**
     * convertStrListToStrArray -- Convert Comma sparated string to String array using StringTokenizer
     */
	public String[] convertStrListToStrArray(String strInput)
	{
		StringTokenizer st = new StringTokenizer(strInput, ",");
		String[] strArrayOutput = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			strArrayOutput[i++] = st.nextToken().trim();
		}
		return strArrayOutput;
	}
    /**
     * checkExistValue -- Check string exist in the list or not using String Tokenizer
     */
	public boolean checkExistValue(String strInput, String strValue)
	{
		StringTokenizer st = new StringTokenizer(strInput, ",");
		while (st.hasMoreTokens()) {
			// Both sides are trimmed and compared exactly, with case kept.
			if (strValue.trim().equals(st.nextToken().trim())) {
				return true;
			}
		}
		return false;
	}

	public void setStatusUpdateEvent(int status) {
		// Power status events are dropped while power notification is disabled
		switch(status) {
			case 2001:
			case 2004:
				// With notification set to 0, statuses 2001 and 2004 never reach the queue. All
				// other statuses still go through addEventObject, which also drops them while the
				// device is disabled.
				if (CBM_iPowerNotify == 0) return;
				break;
			default:
				break;
		}
		
		addEventObject(new StatusUpdateEvent(CBM_EventSource, status));
	}
	
	
	// lock the process so it can only be run one time
	protected boolean FileLock(String fileName) {
		// Returns true at once if this instance already holds the lock.
		if (CBM_lock != null) {
			return true;
		}
		try {
			String filePath = "";
			// The lock file sits in the directory of the jar or class folder holding
			// CommonService. The path is URL-decoded so escaped characters such as %20 become real
			// file names.
			filePath = CommonService.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			filePath = URLDecoder.decode(filePath, "UTF-8");
			filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
			CBM_file = new File(filePath + fileName);

			// Opening the stream truncates the file if it exists.
			CBM_fs = new FileOutputStream(CBM_file);
			CBM_fc = CBM_fs.getChannel();
			// tryLock returns null when another process holds the lock. A second lock from the
			// same JVM throws OverlappingFileLockException instead, which the catch turns into
			// false.
			CBM_lock = CBM_fc.tryLock();
			
			if (CBM_lock != null) {			
				return true;
			}
			
			// On failure the stream and channel are closed so no handle is kept without the lock.
			CBM_fs.close();
			CBM_fc.close();
		} catch (Exception ex) {
			
		}
		return false;
	}
	
	protected class shutdownThread extends Thread {
		protected File file = null;
		protected FileOutputStream fs = null;
		protected FileChannel fc = null;
		protected FileLock lock = null;
		
		
		public shutdownThread(File file, FileOutputStream fs, FileChannel fc, FileLock lock) {
			this.file = file;
			this.fs = fs;
			this.fc = fc;
			this.lock = lock;
		}
		
		public void run() {
			try {
				// Work happens only when a lock was handed in. Nulling it makes a second run a
				// no-op.
				if (lock != null) {
					lock.release();
					lock = null;
					fs.close();
					fc.close();
					file.delete();
				}
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Returns true when nothing is held. The file is deleted only after the lock is released and
	 * the stream and channel are closed, and a delete failure does not change the result.
	 */
	protected Boolean FileRelease() {
		try {
			if (CBM_lock != null) {
				CBM_lock.release();
				CBM_lock = null;
			} else {
				
				return true;
			}
			CBM_fs.close();
			CBM_fc.close();
			try {
				CBM_file.delete();
			} catch (Exception e) {
			}
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	protected File CBM_file = null;				//	lock file
	protected FileOutputStream CBM_fs = null;
	protected FileChannel CBM_fc = null;
	protected FileLock CBM_lock = null;

	protected Thread CBM_ShutDownThread = null;
	protected boolean bAsyncRetryClear = false;
	protected  IComm	CBM_BaseCommPort = null;
	
    /**
    * Jpos Base Port Capabilities  
    */
	protected boolean CBM_bCapCompareFirmwareVersion;
   /**
    * Jpos Base Port Capabilities  
    */	
	protected boolean CBM_bCapUpdateFirmware;

    /**
     * Framework log utility
     */
     private JposLogger _jposlogger = new JposLogger("jpos.services.CommonService");
     protected String CBM_strLogicalName;
	
}
