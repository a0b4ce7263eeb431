package jpos.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.comm.CommDriver;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.PortComm.CommControl;
import jpos.PortComm.CommControlException;
import jpos.PortComm.IComm;
import jpos.PortComm.events.DataUpdateListener;
import jpos.PortComm.events.InputErrorListener;
import jpos.PortComm.events.LineStatusListener;
import jpos.PortComm.events.OutputEmptyListener;
import jpos.PortComm.events.OutputErrorListener;
import jpos.PortComm.events.PowerStatusListener;
import jpos.util.JposLogger;

public abstract class BasePrinterService extends CommonService implements POSPrinterService111,
														   LineStatusListener,
														   PowerStatusListener,
														   OutputEmptyListener,
														   OutputErrorListener,
														   DataUpdateListener,
														   InputErrorListener
{

	protected int 	CBM_iRotateMode = POSPrinterConst.PTR_RP_NORMAL;
	protected int 	CBM_iOrgRotateMode = POSPrinterConst.PTR_RP_NORMAL;
	protected int 	CBM_iBarcodeRotateMode = POSPrinterConst.PTR_RP_NORMAL;
	protected int 	CBM_iBitmapRotateMode = POSPrinterConst.PTR_RP_NORMAL;
	/**
	 * Volatile, so a change made on one thread is visible to other threads without locking.
	 */
	protected volatile boolean CBM_bPowerOn = false;
	protected String  CBM_strPortName = null;
	protected IPrinterEquivalentCommands printerCommands = null;
	
	protected Vector transactionPrint = new Vector();
	protected boolean bTransactionPrint = false;

	protected boolean CBM_bCutterJam = false;
	protected int 		CBM_iSkipVenderCheck = 0;
	protected int 		CBM_iLogOutput = 0;
	protected String 	CBM_strLogFileName = null;
	protected int		CBM_iOutputID = 0;
	protected boolean 	CBM_bAsyncMode = false;
	protected int 		CBM_iCapRecMarkFeed = 0;
	protected boolean 	CBM_bCapRecPapercut = false;
	protected int		CBM_iErrorLevel = POSPrinterConst.PTR_EL_NONE;
	protected String	CBM_strErrorString = null;
	protected int 		CBM_iSlpCartridgeState = 0;
	protected int 		CBM_iSlpCurrentCartridge = 0;
	protected int 		CBM_iSlpPrintSide = 0;
	/**
	 * x, y, width and height in that order, as clearPrintArea reads them.
	 */
	protected int[] 	CBM_iPageModePrintArea = new int[4];
	protected int 		CBM_iPageModeStation = 0;
	private JposLogger 	_jposlogger = new JposLogger("jpos.services.BasePrinterService");
	protected List<HashMap<String, Object>> _PageModePrintData = new ArrayList<HashMap<String, Object>>();
	/**
	 * 3 is the value clearOutput resets this to.
	 */
	private int CBM_iPageModePrintState = 3;
	protected Vector PageModePrintBuf = new Vector();

	public String getSlpBarCodeRotationList() throws JposException
	{
		_jposlogger.writeTraceTop(1,"SlpBarCodeRotationList (No support)", "");
		// The state check runs before the unsupported error, so a closed device reports that error
		// instead.
		checkOpened();
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
	}

	public String getSlpBitmapRotationList() throws JposException
	{
		_jposlogger.writeTraceTop(1,"SlpBitmapRotationList (No support)","");
		checkOpened();
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
	}

	public int getSlpPrintSide() throws JposException
	{
		_jposlogger.writeTraceTop(1,"SlpPrintSide","");
		checkOpenClaimEnable();
		_jposlogger.writeTraceData(CBM_iSlpPrintSide);
		return CBM_iSlpPrintSide;
	}

	public int getSlpCartridgeState() throws JposException
	{
		_jposlogger.writeTraceTop(1,"SlpCartridgeState","");
		checkOpenClaim();
		_jposlogger.writeTraceData(CBM_iSlpCartridgeState);
		return CBM_iSlpCartridgeState;
	}

	public int getSlpCurrentCartridge() throws JposException
	{
		_jposlogger.writeTraceTop(1,"SlpCurrentCartridge","");
		checkOpenClaimEnable();
		_jposlogger.writeTraceData(CBM_iSlpCurrentCartridge);
		return CBM_iSlpCurrentCartridge;
	}

	public synchronized void setSlpCurrentCartridge(int cartridge) throws JposException
	{
		_jposlogger.writeTraceTop(2,"SlpCurrentCartridge (No support)","cartridge=" + cartridge);
		checkOpenClaimEnable();
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
	}

	public synchronized void endInsertion() throws JposException
	{
		_jposlogger.writeTraceTop(0,"endInsertion (No support)","");
		checkOpenClaimEnable();
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"The printer is not in slip insertion mode");
	}

	public synchronized void endRemoval() throws JposException
	{
		_jposlogger.writeTraceTop(0,"endRemoval (No support)","");
		checkOpenClaimEnable();
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The printer is not in slip removal mode");
	}

	public synchronized void changePrintSide(int side) throws JposException
	{
		_jposlogger.writeTraceTop(0,"changePrintSide (No support)","side=" + side);
		checkOpenClaimEnable();
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
	}

	public synchronized void cutPaper(int percentage)
		throws JposException
	{
		_jposlogger.writeTraceTop(0,"cutPaper","percentage=" + percentage);
		checkOpenClaimEnable();
		_jposlogger.writeLog("DEBUG","cutPaper","start i=" + percentage);
		if (CBM_bCapRecPapercut == false)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"The receipt printer does not have paper cutting ability");
		// 0 means a full cut. It is mapped to 100 before the range check, so the accepted range is
		// effectively 1 to 100.
		if (percentage == 0)
			percentage = 100;
		if (percentage < 0 || percentage > 100)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"The invalid percentage was specified");
		if (CBM_bCutterJam == true)
			throw new JposException(JposConst.JPOS_E_EXTENDED,100001,"Cutter jam");
		// In any other rotation mode nothing is sent, yet the call still returns normally.
		if (CBM_iRotateMode == POSPrinterConst.PTR_RP_NORMAL || CBM_iRotateMode == 259)
		{

			printNormal(POSPrinterConst.PTR_S_RECEIPT, "\u001b|" + percentage + "P");

		}
		_jposlogger.writeTraceMsg("cutPaper success.");
	}

	public synchronized void open(String strName,EventCallbacks event)
			         throws JposException
	{
		if (CBM_bOpened == true)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"Control already open");
		readJposEntry(strName);
		setCommonProperties();
		setSpecificProperties();
		setJposSetting();
		if (checkExistValue() == true)
		{	setSpecificProperties();	}
		startJposEventThread(event);
		startJposAsyncThread();
		CBM_bOpened = true;
		// Trace mode is set before the first trace line, so the open entry goes to the configured
		// log.
		if (CBM_iLogOutput != 0)
			_jposlogger.setTraceMode(CBM_iLogOutput, CBM_strLogFileName);
		_jposlogger.writeTraceTop(0,"open","name=\"" + strName + "\" ver=" + "1.11.2.7");
		_jposlogger.writeTraceMsg("Open success.");
	}

	public synchronized void close()
			        throws JposException
	{
		_jposlogger.writeTraceTop(0,"close","");
		checkOpened();
		// A claimed device is released before the common close runs.
		if (CBM_bClaimed == true)
		{	release();	}
		super.close();
		CBM_bOpened = false;
		_jposlogger.writeTraceMsg("Close success.");
	}

	public synchronized void release()
			         throws JposException
	{
		_jposlogger.writeTraceTop(0,"release","");
		checkOpenClaim();
		// The device is disabled before the claim flag is cleared, because setDeviceEnabled may
		// still need the claimed state.
		if (CBM_bDeviceEnabled == true)
		{	setDeviceEnabled(false);	}
		CBM_bClaimed = false;
		//★ｲﾍﾞﾝﾄを停止させる。★
		closePort();
		//既にｲﾍﾞﾝﾄがｷｭｰに登録されている時対策
		CBM_JposEventQueue.clearAll();
		CBM_iState = JposConst.JPOS_S_IDLE;
		FileRelease();
		if (CBM_ShutDownThread != null)
		{
    		Runtime.getRuntime().removeShutdownHook(CBM_ShutDownThread);
    		CBM_ShutDownThread = null;
		}
		_jposlogger.writeTraceMsg("Release success.");
	}

	protected void openPort(int timeout) throws JposException
	{
		boolean 			bflg = false;
		JposException		je = null;
		String strOSName = System.getProperty("os.name");
		strOSName = strOSName.toLowerCase();
		String strClassName = null;
		if (strOSName.indexOf("win") != -1)
			strClassName = "com.sun.comm.Win32Driver";
		else
		{
			if (strOSName.indexOf("linux") != -1)
				strClassName = "gnu.io.RXTXCommDriver";
			else
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "The printer driver can not work on " + strOSName + " Operating System.");
		}
		// With JPOS_FOREVER this loop retries until the port opens; otherwise it runs at least
		// once, even for a zero timeout, and then until the timeout has elapsed. Each failure
		// waits 50 ms, and only the last error is thrown.
		long starttime = System.currentTimeMillis();
		do	{
				try
				{
					// A failure to load or initialize the driver is ignored; the port open below
					// is still attempted on every pass.
					CommDriver commdriver = (CommDriver)Class.forName(strClassName).newInstance();
					commdriver.initialize();
	            }
				catch(Exception e)
				{

				}
				try	{
						CommControl commControl = CommControl.instance();
						CBM_BaseCommPort = (IComm)commControl.portOpen(CBM_iPortType, CBM_strPortName, CBM_JposEntry);
						CBM_BaseCommPort.setPairDevice(this);
						CBM_BaseCommPort.addPowerStatusListener(this);
						CBM_BaseCommPort.addOutputErrorListener(this);
						CBM_BaseCommPort.addOutputEmptyListener(this);
						CBM_BaseCommPort.addInputErrorListener(this);
						CBM_BaseCommPort.addDataUpdateListener(this);
						CBM_BaseCommPort.addLineStatusListener(this,4);
						//★開けたらオンラインに変更する
						if( CBM_iPortType == 1 ||
							( CBM_iPortType == 2 && strOSName.indexOf("linux") != -1 ) ||
							CBM_iPortType == 3 )
						{
							try
							{ Thread.sleep(100);	}
							catch(Exception e)
							{	}
							// Only port types 1 and 3, and type 2 on Linux, get this 100 ms pause
							// and command after opening.
							CBM_BaseCommPort.writeData(this,new byte[]{
									0x1d,0x61,(byte)0x0f
								},1);
						}
						bflg = true;
						break;
				}
				catch(CommControlException ce)
				{
					switch(ce.getResultCode())
					{
						case 1002	:	je = new JposException(JposConst.JPOS_E_TIMEOUT,"The physical device can not be claimed for exclusive access.");break;
						case 1009	:	je = new JposException(JposConst.JPOS_E_ILLEGAL,60002,"The physical device can not be claimed for exclusive access.");break;
						default		:	je = new JposException(JposConst.JPOS_E_ILLEGAL,60002,"The physical device can not be claimed for exclusive access.");break;
					}
					try
					{	Thread.sleep(50);	}
					catch(InterruptedException ie)
					{}
				}
				catch(Exception e){
					je = new JposException(JposConst.JPOS_E_ILLEGAL,"The physical device can not be claimed for exclusive access.");
					try
					{	Thread.sleep(50);	}
					catch(InterruptedException e1)
					{}
				}
			}
			while(System.currentTimeMillis() - starttime < timeout || timeout == JposConst.JPOS_FOREVER);
		if (bflg == false)
			throw je;
	}

	protected void checkConnect() throws JposException
	{
		int iStatus = 0;
		// Up to 10 probes 100 ms apart, stopping at the first nonzero status. An exception stops
		// probing early and leaves the last status as it was.
		for(int i = 0;i < 10;i++)
		{
			try
			{
				CBM_BaseCommPort.writeData(this,new byte[]{0x10,0x04,0x01},1);
				sleep(100);
				iStatus = CBM_BaseCommPort.checkConnected();
				if (iStatus != 0)
					break;
			}
			catch(Exception e)
			{
				break;
			}
		}
		if (iStatus == 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,60002,"Invalid timeout value specified");
		// The device is rejected only when all of the bits in 0x1a are set.
		if ((iStatus & 0x1a) == 0x1a)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,60003,"Invalid timeout value specified");
		// The vendor check is skipped only when CBM_iSkipVenderCheck is exactly 1.
		if (CBM_iSkipVenderCheck != 1)
		{
			try
			{
				CBM_BaseCommPort.writeData(this,new byte[]{0x1d,0x49,0x42},1);
				sleep(500);
				byte[] byVendar = CBM_BaseCommPort.getVendarName();
				if (byVendar == null)
				{	throw new JposException(JposConst.JPOS_E_ILLEGAL,60001,"VenderName is null");	}
				String strVendar = null;
				// Each byte is cast to a char on its own. An empty array leaves strVendar null,
				// and the resulting exception ends up as 60002.
				for(int i = 0;i < byVendar.length;i++)
				{
					if (strVendar == null)
						strVendar = String.valueOf((char)byVendar[i]);
					else
						strVendar += String.valueOf((char)byVendar[i]);
				}
				if (strVendar.indexOf("CITIZEN") == -1 && strVendar.indexOf("CBM") == -1)
				{
					if (strVendar.indexOf("EPSON") != -1)
					{	throw new JposException(JposConst.JPOS_E_ILLEGAL,60001,"VenaerName is other name");	}
					throw new JposException(JposConst.JPOS_E_ILLEGAL,60001,"VenaerName is other name");
				}
			}
			catch(Exception e)
			{	throw new JposException(JposConst.JPOS_E_ILLEGAL,60002,"The device can not perform the requested operation.");	}
		}
	}

	/**
	 * Takes the file lock, then registers the shutdown hook, opens the port and checks the
	 * connection. If any of these steps throws a JposException, the lock, hook and port are all
	 * undone before the error is rethrown.
	 */
	public synchronized void claim(int timeout)
			        throws JposException
	{
		_jposlogger.writeTraceTop(0,"claim","timeout=" + timeout);
		boolean CBM_bfinish = false;
		long diff = 0;
		long sv = System.currentTimeMillis();
		checkOpened();
		// -1 (JPOS_FOREVER) is the only negative timeout accepted.
		if (timeout < -1)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"Invalid timeout value specified");
		// A second claim on a claimed device returns without doing anything.
		if (CBM_bClaimed == true)
			return;
		try
		{
			//ﾌｧｲﾙﾛｯｸ取得
			while(FileLock(CBM_strLogicalName) == false)
			{
				if (timeout < (System.currentTimeMillis() - sv) && timeout != JposConst.JPOS_FOREVER)
					throw new JposException(JposConst.JPOS_E_TIMEOUT,"The physical device can not be claimed for exclusive access.");
				try
				{	Thread.sleep(10);	}
				catch(InterruptedException e)
				{}
			}
			//ｼｬｯﾄﾀﾞｳﾝﾌｯｸのセット
			CBM_ShutDownThread = new CommonService.shutdownThread(CBM_file, CBM_fs, CBM_fc, CBM_lock);
			Runtime.getRuntime().addShutdownHook(CBM_ShutDownThread);

			//ﾎﾟｰﾄ開封
			if (timeout == JposConst.JPOS_FOREVER)
				openPort(timeout);
			else
			{
				if (timeout < (System.currentTimeMillis() - sv))
					throw new JposException(JposConst.JPOS_E_TIMEOUT,"The physical device can not be claimed for exclusive access.");
				// The time already spent waiting for the lock is taken off the port timeout. For
				// example, a 1000 ms timeout after 300 ms of lock polling leaves 700 ms for
				// openPort.
				openPort(timeout - (int)(System.currentTimeMillis() - sv));
			}
			checkConnect();
			CBM_bClaimed = true;
			//ﾌﾟﾘﾝﾀを起動した状態にする。
			CBM_bPowerOn = true;
			super.callNotify();//ｲﾍﾞﾝﾄｷｭｰを開始する。
		}
		catch(JposException je)
		{
			FileRelease();
			//ｼｬｯﾄﾀﾞｳﾝﾌｯｸ除外
			if (CBM_ShutDownThread != null)
			{
	    		Runtime.getRuntime().removeShutdownHook(CBM_ShutDownThread);
	    		CBM_ShutDownThread = null;
			}
			closePort();
			_jposlogger.writeTraceErr(je);
			throw je;
		}
		_jposlogger.writeTraceMsg("Claim success.");
	}

	public synchronized void checkHealth(int level)
					       throws JposException {

		_jposlogger.writeTraceTop(0,"checkHealth","level=" + level);
		checkOpenClaimEnable();
		switch(level)
		{
			case JposConst.JPOS_CH_EXTERNAL :
					{
						// This text is set before sending, so a failed write leaves "Not
						// Responding" in place.
						CBM_strCheckHealthText = "External HCheck: Not Responding";
						byte[] Data = new byte[7];
						Data[0] = 0x1d;
						Data[1] = (byte)40;
						Data[2] = (byte)'A';
						// Data[4] and Data[5] stay zero from array initialization.
						Data[3] = 2;
						Data[6] = 2;
						WriteDataWithStatusCheck(this,Data,1);
						CBM_strCheckHealthText = "External HCheck: Successful";
						_jposlogger.writeTraceMsg("checkHealth success. -- " + CBM_strCheckHealthText);
						return;
					}
			default:
				JposException je = new JposException(JposConst.JPOS_E_ILLEGAL,"The specified health check level is not supported by the Device Service");
				_jposlogger.writeTraceErr(je);
				throw je;
		}
	}

	public synchronized void clearOutput() throws JposException
	{
		_jposlogger.writeTraceTop(0,"clearOutput","");
		checkOpenClaim();
		// The queue is replaced here, so the size check below only reacts to bTransactionPrint.
		transactionPrint = new Vector();
		boolean bflg = true;
		CBM_iState = JposConst.JPOS_S_IDLE;
		CBM_iErrorLevel = POSPrinterConst.PTR_EL_NONE;
		CBM_strErrorString = "";
		CBM_JposAsyncQueue.clearAll();
		bAsyncRetryClear = true;
		if (CBM_iPageModePrintState != 3 || PageModePrintBuf.size() > 0)
		{
			CBM_iPageModePrintState = 3;
			PageModePrintBuf.removeAllElements();
		}
		if (bTransactionPrint || transactionPrint.size() > 0)
		{
			bTransactionPrint = false;
			transactionPrint.removeAllElements();
		}
		// Resetting rotation also drops any stored page-mode print data.
		if (CBM_iRotateMode != POSPrinterConst.PTR_RP_NORMAL || _PageModePrintData.size() > 0)
		{
			CBM_iBitmapRotateMode = POSPrinterConst.PTR_RP_NORMAL;
			CBM_iBarcodeRotateMode = POSPrinterConst.PTR_RP_NORMAL;
			CBM_iRotateMode = POSPrinterConst.PTR_RP_NORMAL;
			CBM_iOrgRotateMode = POSPrinterConst.PTR_RP_NORMAL;
			_PageModePrintData.clear();
			_PageModePrintData = new ArrayList<HashMap<String, Object>>();
		}
		try
		{
			byte[] data = printerCommands.getPrinterBufferClearCommand();
			// A printer that has no buffer-clear command gets no write and no 500 ms wait.
			if (data != null)
			{
				CBM_BaseCommPort.writeData(this, data, 1);
				sleep(500);
			}
		}
		catch(CommControlException cce)
		{
			bflg = false;
		}
		// Automatic status is re-enabled only if the clear command did not fail. Errors from this
		// write are ignored.
		if (bflg == true)
		{
			byte[] data = printerCommands.getStatusAutoCommand();
			try
			{
				_jposlogger.writeByteDataLog("DEBUG","clearOutput", "writeData", data);
				CBM_BaseCommPort.writeData(this, data, 1);
			}
			catch(CommControlException cce)
			{}
		}
		_jposlogger.writeTraceMsg("clearOutput success.");
	}

	public synchronized void directIO(int command,int[] Data,Object obj)
				    throws JposException
	{
		_jposlogger.writeTraceTop(0,"directIO","command=" + command);
		checkOpenClaimEnable();
		CBM_PrintDataByteArray printdata = performDirectIO(command, Data, obj);
		if (printdata != null)
		{	WriteDataWithStatusCheck(this,printdata.getBytes(),1);	}
		_jposlogger.writeTraceMsg("directIO success.");
	}

	public synchronized void beginInsertion(int timeout)
			             throws JposException
	{
		_jposlogger.writeTraceTop(0,"beginInsertion (No support)", "timeout=" + timeout);
		checkOpenClaimEnable();
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"The slip station does not exist.");
	}

	public synchronized void beginRemoval(int timeout)
	             throws JposException
	{
		_jposlogger.writeTraceTop(0,"beginRemoval (No support)","timeout=" + timeout);
		checkOpenClaimEnable();
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"The slip station does not exist");
	}

	public synchronized void clearPrintArea()
				     throws JposException
	{
		_jposlogger.writeTraceTop(0,"clearPrintArea","");
		checkOpenClaimEnable();
		// Allowed only while the page-mode station is the receipt station.
		if (CBM_iPageModeStation != POSPrinterConst.PTR_S_RECEIPT)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		//所定の変換をする。
		CBM_PrintDataByteArray printdata = new CBM_PrintDataByteArray();
		int x = CBM_iPageModePrintArea[0];
		int y = CBM_iPageModePrintArea[1];
		int width = CBM_iPageModePrintArea[2];
		int height = CBM_iPageModePrintArea[3];
		// The stored area is converted to dots before being split into bytes.
		x = changeDotModeH(x);
		y = changeDotModeV(y);
		width = changeDotModeH(width);
		height = changeDotModeV(height);
		// Each value becomes a low byte and a high byte, low byte first. For example, 300 dots
		// gives 44 and 1.
		int tempXl = (int)(x % 256);
		int tempXh = (int)(x / 256);
		int tempYl = (int)(y % 256);
		int tempYh = (int)(y / 256);
		int tempWl = (int)(width % 256);
		int tempWh = (int)(width / 256);
		int tempHl = (int)(height % 256);
		int tempHh = (int)(height / 256);
		//Set print area in page mode
		byte[] Data = new byte[10];
		Data[0] = 0x1b;
		Data[1] = (byte)'W';
		Data[2] = (byte)tempXl;
		Data[3] = (byte)tempXh;
		Data[4] = (byte)tempYl;
		Data[5] = (byte)tempYh;
		Data[6] = (byte)tempWl;
		Data[7] = (byte)tempWh;
		Data[8] = (byte)tempHl;
		Data[9] = (byte)tempHh;
		printdata.append(Data);
		//Cancel print data in page mode
		printdata.append(new byte[]{0x18});
		// This is buffered rather than sent; it goes to the printer only when PrintPageModeData
		// runs.
		PageModePrintBuf.add(printdata.getBytes());
	}

	public synchronized void markFeed(int type)
			       throws JposException
	{
		_jposlogger.writeTraceTop(0,"markFeed","type=" + type);
		checkOpenClaimEnable();
		switch(type)
		{
			case 1  			:
					throw new JposException(JposConst.JPOS_E_ILLEGAL,"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
			case 2  			:
					// Type 2 is the only type handled, and only when bit 2 is set in
					// CBM_iCapRecMarkFeed.
					if ((CBM_iCapRecMarkFeed & 2) != 2)
						throw new JposException(JposConst.JPOS_E_ILLEGAL,"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
					WriteDataWithStatusCheck(this,new byte[]{
						0x1d,0x0c
						},1);
					_jposlogger.writeTraceMsg("markFeed success.");
					return;
			default							:
					throw new JposException(JposConst.JPOS_E_ILLEGAL,"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}
	}

	/**
	 * Wraps all buffered page-mode commands, in their original order, into a single job that ends
	 * with 0x0c and the auto-status command. An empty buffer sends nothing.
	 */
	private void PrintPageModeData() throws JposException
	{
		int iCount = PageModePrintBuf.size();
		if (iCount == 0)
			return;
		CBM_PrintDataByteArray printdata = new CBM_PrintDataByteArray();

		//Print buffered data with no feed
		printdata.append(new byte[]{
			0x1b,0x4a,(byte)0
			});
		//Motion units, then select page mode
		printdata.append(new byte[]{
			0x1d,0x50,(byte)203,(byte)203
			});
		printdata.append(new byte[]{
			0x1b,0x4c
			});

		for(int i = 0;i < iCount;i++)
		{	printdata.append((byte[])PageModePrintBuf.elementAt(i));	}

		printdata.append(new byte[]{0x0c});
		printdata.append(printerCommands.getStatusAutoCommand());

		byte[] data = printdata.getBytes();
		// During a transaction the job is held in transactionPrint instead of being sent.
		if (bTransactionPrint == true)
		{	transactionPrint.add(data);	}
		else
		{
			if (CBM_bAsyncMode == false)
			{	WriteDataWithStatusCheck(this,data,1);	}
			else
			{
				// The ID is incremented before queueing, so the first asynchronous job after open
				// gets 1.
				CBM_iOutputID++;
				super.addAsyncObject(new AsyncDataStructure(data,CBM_iOutputID));
				super.notifyJposAsync();
			}
		}
	}

}
