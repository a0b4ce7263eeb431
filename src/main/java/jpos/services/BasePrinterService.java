package jpos.services;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.BaseControl;
import jpos.JposException;
import jpos.PortComm.CommControlException;
import jpos.PortComm.events.DataUpdateListener;
import jpos.PortComm.events.InputErrorListener;
import jpos.PortComm.events.LineStatusListener;
import jpos.PortComm.events.OutputEmptyListener;
import jpos.PortComm.events.OutputErrorListener;
import jpos.PortComm.events.PowerStatusListener;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.util.JposLogger;

public abstract class BasePrinterService extends CommonService
implements POSPrinterService111, LineStatusListener,PowerStatusListener,OutputEmptyListener,OutputErrorListener,DataUpdateListener,InputErrorListener {
	/**
	 * Static, so all service instances share these three rows of status bytes. Each constructor
	 * run clears them for every instance, not only the new one.
	 */
	public static byte[][] RetStat = new byte[3][16];
	/**
	 * Volatile so that a write on one thread is seen by threads polling this flag without locking.
	 */
	public static volatile boolean NeedStat = false;
	public static boolean SupportStat = true;
	public byte tempstat = 0;
	public byte tempstat1 = 0;
	protected int CBM_iCodePage = 0;
	protected int CBM_iRotateMode = 1;
	protected int CBM_iOrgRotateMode = 1;
	protected int CBM_iBarcodeRotateMode = 1;
	protected int CBM_iBitmapRotateMode = 1;
	protected volatile boolean CBM_bPowerOn = false;
	protected volatile boolean CBM_bFireEvent = false;
	protected boolean CBM_bIdleEvent = false;
	protected int CBM_iCharFontType = 0;
	protected String CBM_strPortName = null;
	protected String CBM_strSupportSymbology = null;
	protected int CBM_iBaudRate = 0;
	protected int CBM_iCode128Type = 110;
	protected CurrentPrinterSetting CBM_CurrentPrinterSetting;

	protected IPrinterEquivalentCommands printerCommands = null;
	protected Vector transactionPrint = new Vector();
	protected boolean bTransactionPrint = false;
	protected ErrorEvent CBM_eErrorEvent = null;
	protected boolean CBM_bOutputPending = false;
	protected boolean CBM_bPrintNormalFlag = false;
	protected boolean CBM_bCutterJam = false;
	protected boolean CBM_bFeedOn = false;

	//--- Custom_Implementation_Property ---------------------------------------
	protected String CBM_strColumns = null;
	protected int CBM_iPrinterLanguage = 0;
	protected int CBM_iPingCheck = 0;
	protected int CBM_iSkipVenderCheck = 0;
	protected int CBM_iUseNVRAM = 0;
	protected int CBM_iMapResolution = 0;
	protected int CBM_strDefaultCharWidth = 0;
	protected String CBM_strRecLineSpacingList = null;
	protected String CBM_strRecLineHeightList = null;
	protected String CBM_strPaperModel = null;
	protected String CBM_strDefaultPaperModel = null;
	protected String CBM_strPaperModelList = null;
	protected String CBM_strCharWidthList = null;
	protected String CBM_strDefaultColumns = null;
	protected String CBM_strColumnsList = null;
	protected String CBM_strFontTypeList = null;
	protected int CBM_iCharSpace = 0;
	protected String CBM_strCharSpaceList = null;
	protected boolean CBM_bAutoCut = false;
	protected int CBM_iLogOutput = 0;
	protected String CBM_strLogFileName = null;

	protected boolean CBM_bCapStatisticsReporting = false;
	protected boolean CBM_bCapUpdateStatistics = false;
	protected int CBM_iOutputID = 0;
	protected boolean CBM_bAsyncMode = false;

	protected int CBM_iCapCharacterSet = 0;
	protected boolean CBM_bCapConcurrentJrnRec = false;
	protected boolean CBM_bCapConcurrentJrnSlp = false;
	protected boolean CBM_bCapConcurrentRecSlp = false;
	protected boolean CBM_bCapCoverSensor = false;
	protected boolean CBM_bCapJrn2Color = false;
	protected boolean CBM_bCapJrnBold = false;
	protected int CBM_iCapJrnCartridgeSensor = 0;
	protected int CBM_iCapJrnColor = 0;
	protected boolean CBM_bCapJrnDhigh = false;
	protected boolean CBM_bCapJrnDwide = false;
	protected boolean CBM_bCapJrnDwideDhigh = false;
	protected boolean CBM_bCapJrnEmptySensor = false;
	protected boolean CBM_bCapJrnItalic = false;
	protected boolean CBM_bCapJrnNearEndSensor = false;
	protected boolean CBM_bCapJrnPresent = false;
	protected boolean CBM_bCapJrnUnderline = false;
	protected boolean CBM_bCapMapCharacterSet = false;
	protected boolean CBM_bCapRec2Color = false;
	protected boolean CBM_bCapRecPresent = false;
	protected boolean CBM_bCapRecBarCode = false;
	protected boolean CBM_bCapRecBitmap = false;
	protected boolean CBM_bCapRecBold = false;
	protected int CBM_iCapRecCartridgeSensor = 0;
	protected int CBM_iCapRecColor = 0;
	protected boolean CBM_bCapRecDhigh = false;
	protected boolean CBM_bCapRecDwide = false;
	protected boolean CBM_bCapRecDwideDhigh = false;
	protected boolean CBM_bCapRecEmptySensor = false;
	protected boolean CBM_bCapRecItalic = false;
	protected boolean CBM_bCapRecLeft90 = false;
	protected int CBM_iCapRecMarkFeed = 0;
	protected boolean CBM_bCapRecNearEndSensor = false;
	protected boolean CBM_bCapRecPapercut = false;
	protected boolean CBM_bCapRecRight90 = false;
	protected boolean CBM_bCapRecRotate180 = false;
	protected boolean CBM_bCapRecStamp = false;
	protected boolean CBM_bCapRecUnderline = false;
	protected boolean CBM_bCapSlpPresent = false;
	protected boolean CBM_bCapSlpFullslip = false;
	protected boolean CBM_bCapSlp2Color = false;
	protected boolean CBM_bCapSlpBarCode = false;
	protected boolean CBM_bCapSlpBitmap = false;
	protected boolean CBM_bCapSlpBold = false;
	protected boolean CBM_bCapSlpBothSidesPrint = false;
	protected int CBM_iCapSlpCartridgeSensor = 0;
	protected int CBM_iCapSlpColor = 0;
	protected boolean CBM_bCapSlpDhigh = false;
	protected boolean CBM_bCapSlpDwide = false;
	protected boolean CBM_bCapSlpDwideDhigh = false;
	protected boolean CBM_bCapSlpEmptySensor = false;
	protected boolean CBM_bCapSlpItalic = false;
	protected boolean CBM_bCapSlpLeft90 = false;
	protected boolean CBM_bCapSlpNearEndSensor = false;
	protected boolean CBM_bCapSlpRight90 = false;
	protected boolean CBM_bCapSlpRotate180 = false;
	protected boolean CBM_bCapSlpUnderline = false;
	protected boolean CBM_bCapTransaction = false;
	protected int CBM_iCartridgeNotify = 0;
	protected int CBM_iCharacterSet = 0;
	protected String CBM_strCharacterSetList = null;
	protected boolean CBM_bCoverOpen = false;
	protected int CBM_iErrorLevel = 1;
	protected int CBM_iErrorStation = 0;
	protected String CBM_strErrorString = null;
	protected boolean CBM_bFlagWhenIdle = false;
	protected String CBM_strFontTypefaceList = null;
	protected boolean CBM_bMapCharacterSet = false;
	protected int CBM_iMapMode = 0;
	protected int CBM_iJrnCartridgeState = 0;
	protected int CBM_iJrnCurrentCartridge = 0;
	protected boolean CBM_bJrnEmpty = false;
	protected boolean CBM_bJrnLetterQuality = false;
	protected int CBM_iJrnLineChars = 0;
	protected String CBM_strJrnLineCharsList = null;
	protected int CBM_iJrnLineHeight = 0;
	protected int CBM_iJrnLineSpacing = 0;
	protected int CBM_iJrnLineWidth = 0;
	protected boolean CBM_bJrnNearEnd = false;
	protected String CBM_strRecBarCodeRotationList = null;
	protected String CBM_strRecBitmapRotationList = null;
	protected int CBM_iRecCartridgeState = 0;
	protected int CBM_iRecCurrentCartridge = 0;
	protected boolean CBM_bRecEmpty = false;
	protected boolean CBM_bRecLetterQuality = false;
	protected int CBM_iRecLineChars = 0;
	protected String CBM_strRecLineCharsList = null;
	protected int CBM_iRecLineHeight = 0;
	protected int CBM_iRecLineSpacing = 0;
	protected int CBM_iRecLinesToPaperCut = 0;
	protected int CBM_iRecLineWidth = 0;
	protected boolean CBM_bRecNearEnd = false;
	protected int CBM_iRecSidewaysMaxChars = 0;
	protected int CBM_iRecSidewaysMaxLines = 0;
	protected int CBM_iRotateSpecial = 0;
	protected String CBM_strSlpBarCodeRotationList = null;
	protected String CBM_strSlpBitmapRotationList = null;
	protected int CBM_iSlpCartridgeState = 0;
	protected int CBM_iSlpCurrentCartridge = 0;
	protected boolean CBM_bSlpEmpty = false;
	protected boolean CBM_bSlpLetterQuality = false;
	protected int CBM_iSlpLineChars = 0;
	protected String CBM_strSlpLineCharsList = null;
	protected int CBM_iSlpLineHeight = 0;
	protected int CBM_iSlpLinesNearEndToEnd = 0;
	protected int CBM_iSlpLineSpacing = 0;
	protected int CBM_iSlpLineWidth = 0;
	protected int CBM_iSlpMaxLines = 0;
	protected boolean CBM_bSlpNearEnd = false;
	protected int CBM_iSlpPrintSide = 0;
	protected int CBM_iSlpSidewaysMaxChars = 0;
	protected int CBM_iSlpSidewaysMaxLines = 0;
	protected boolean CBM_bCapConcurrentPageMode = false;
	protected boolean CBM_bCapRecPageMode = true;
	protected boolean CBM_bCapSlpPageMode = false;
	protected int[] CBM_iPageModeArea = new int[2];
	protected int CBM_iPageModeDescriptor = 0;
	protected int CBM_iPageModeHorizontalPosition = 0;
	protected int[] CBM_iPageModePrintArea = new int[4];
	protected int CBM_iPageModePrintDirection = 0;
	protected int CBM_iPageModeStation = 0;
	protected int CBM_iPageModeVerticalPosition = 0;
	//--- Original Property --------------------------------------------
	protected boolean _bOnlineState;
	private boolean _bPaperState = false;
	private JposLogger _jposlogger = new JposLogger("jpos.services.BasePrinterService");
	protected List<HashMap<String, Object>> _PageModePrintData = new ArrayList<HashMap<String, Object>>();
	public boolean _RotatePrinted = false;
	private int CBM_iPageModePrintState = 3;
	protected Vector PageModePrintBuf = new Vector();
	protected boolean CBM_bLastDataLF = true;

	/**
	 * Sends the automatic status command to the printer; write errors are ignored.<BR>
	 */
	public void send() {
		try {
			CBM_BaseCommPort.writeData(this, printerCommands.getStatusAutoCommand(), 1);
		} catch (CommControlException e) {}
	}

	//***********************************************************************
	// Constructor
	//***********************************************************************
	/**
	 * The Constructor.<BR>
	 *
	 */
	public BasePrinterService() {
		CBM_strPhysicalDeviceDescription = "CITIZEN Thermal POSPrinter";
		CBM_strDeviceServiceDescription = "CITIZEN Service Object for Thermal Printers 1.11.2.7";
		// JavaPOS packs the version as major*1000000 + minor*1000 + build. Here that is 1*1000000
		// + 11*1000 + 207 = 1011207, which reads as 1.11.207.
		CBM_iDeviceServiceVersion = 1011207;

		CBM_bCapStatisticsReporting = false;
		CBM_bCapUpdateStatistics = false;
		CBM_iOutputID = 0;

		// 998 is also a case in setCodePage, where it maps to code page 9.
		CBM_iCapCharacterSet = 998;
		CBM_bCapConcurrentJrnRec = false;
		CBM_bCapConcurrentJrnSlp = false;
		CBM_bCapConcurrentRecSlp = false;
		CBM_bCapCoverSensor = false;
		CBM_bCapMapCharacterSet = true;
		CBM_bCapTransaction = true;
		// Journal capability
		CBM_bCapJrnPresent = false;
		CBM_bCapJrn2Color = false;
		CBM_bCapJrnBold = false;
		CBM_iCapJrnCartridgeSensor = 0;
		CBM_iCapJrnColor = 0;
		CBM_bCapJrnDhigh = false;
		CBM_bCapJrnDwide = false;
		CBM_bCapJrnDwideDhigh = false;
		CBM_bCapJrnEmptySensor = false;
		CBM_bCapJrnItalic = false;
		CBM_bCapJrnNearEndSensor = false;
		CBM_bCapJrnUnderline = false;
		// Receipt capability
		CBM_bCapRecPresent = true;
		CBM_bCapRec2Color = true;
		CBM_bCapRecBarCode = true;
		CBM_bCapRecBitmap = true;
		CBM_bCapRecBold = true;
		CBM_iCapRecCartridgeSensor = 0;
		CBM_iCapRecColor = 3;
		CBM_bCapRecDhigh = true;
		CBM_bCapRecDwide = true;
		CBM_bCapRecDwideDhigh = true;
		CBM_bCapRecEmptySensor = true;
		CBM_bCapRecItalic = false;
		CBM_bCapRecLeft90 = true;
		CBM_iCapRecMarkFeed = 0;
		CBM_bCapRecNearEndSensor = true;
		CBM_bCapRecPapercut = true;
		CBM_bCapRecRight90 = true;
		CBM_bCapRecRotate180 = true;
		CBM_bCapRecStamp = true;
		CBM_bCapRecUnderline = true;
		// Slip capability
		CBM_bCapSlpPresent = false;
		CBM_bCapSlpFullslip = false;
		CBM_bCapSlp2Color = false;
		CBM_bCapSlpBarCode = false;
		CBM_bCapSlpBitmap = false;
		CBM_bCapSlpBothSidesPrint = false;
		CBM_iCapSlpCartridgeSensor = 0;
		CBM_iCapSlpColor = 0;
		CBM_bCapSlpBold = false;
		CBM_bCapSlpDhigh = false;
		CBM_bCapSlpDwide = false;
		CBM_bCapSlpDwideDhigh = false;
		CBM_bCapSlpEmptySensor = false;
		CBM_bCapSlpItalic = false;
		CBM_bCapSlpLeft90 = false;
		CBM_bCapSlpNearEndSensor = false;
		CBM_bCapSlpRight90 = false;
		CBM_bCapSlpRotate180 = false;
		CBM_bCapSlpUnderline = false;

		// init all Properties
		//	Receipt Properties
		CBM_bRecEmpty = false;
		CBM_bRecNearEnd = false;
		CBM_iRecLinesToPaperCut = 0;
		// Comma-separated rotation names. The same four entries are used for barcodes and bitmaps.
		CBM_strRecBarCodeRotationList = "0,R90,L90,180";
		CBM_strRecBitmapRotationList = "0,R90,L90,180";
		CBM_iRecCartridgeState = 268435456;
		CBM_iRecCurrentCartridge = 1;
		//

		//Printer Properties
		CBM_bAsyncMode = false;
		CBM_iCartridgeNotify = 0;
		CBM_iCharacterSet = 0;
		// setCharacterSet accepts only values in this comma-separated list. Changing it changes
		// which numbers the setter will take.
		CBM_strCharacterSetList = "437,850,852,857,860,863,865,900,952";
		CBM_bCoverOpen = false;
		CBM_iErrorLevel = 1;
		// With no error yet, the error station already holds 2 rather than 0.
		CBM_iErrorStation = 2;
		CBM_strErrorString = "";
		CBM_strFontTypefaceList = "";
		// Starting true arms the idle event in setState, so the first move to idle after
		// construction queues one StatusUpdateEvent.
		CBM_bFlagWhenIdle = true;
		CBM_bMapCharacterSet = true;
		CBM_iMapMode = 1;
		CBM_iRotateSpecial = 1;
		//
		CBM_strJrnLineCharsList = "";
		CBM_iJrnLineChars = 0;
		CBM_iJrnLineWidth = 0;
		CBM_iJrnLineHeight = 0;
		CBM_iJrnLineSpacing = 0;
		CBM_bJrnEmpty = false;
		CBM_bJrnLetterQuality = false;
		CBM_bJrnNearEnd = false;
		CBM_iJrnCartridgeState = 268435456;
		CBM_iJrnCurrentCartridge = 0;
		//
		CBM_strSlpLineCharsList = "";
		CBM_iSlpLineChars = 0;
		CBM_iSlpLineHeight = 0;
		CBM_iSlpLineWidth = 0;
		CBM_bSlpEmpty = false;
		CBM_bSlpLetterQuality = false;
		CBM_bSlpNearEnd = false;
		CBM_iSlpSidewaysMaxLines = 0;
		CBM_iSlpSidewaysMaxChars = 0;
		CBM_iSlpMaxLines = 0;
		CBM_iSlpLinesNearEndToEnd = 0;
		CBM_iSlpLineSpacing = 0;
		CBM_iSlpPrintSide = 0;
		CBM_iSlpCartridgeState = 268435456;
		CBM_iSlpCurrentCartridge = 0;
		//
		CBM_bCapConcurrentPageMode = true;
		CBM_bCapRecPageMode = true;
		CBM_bCapSlpPageMode = false;
		// PageModeArea holds two values and PageModePrintArea holds four. All of them start at
		// zero.
		CBM_iPageModeArea[0] = 0;
		CBM_iPageModeArea[1] = 0;
		CBM_iPageModeDescriptor = 0;
		CBM_iPageModeHorizontalPosition = 0;
		CBM_iPageModePrintArea[0] = 0;
		CBM_iPageModePrintArea[1] = 0;
		CBM_iPageModePrintArea[2] = 0;
		CBM_iPageModePrintArea[3] = 0;
		CBM_iPageModePrintDirection = 0;
		CBM_iPageModeStation = 0;
		CBM_iPageModeVerticalPosition = 0;

		CBM_strPaperModel = "";
		// Custom Original Properties

		CBM_strColumns = "";

		CBM_iPrinterLanguage = 0;
		CBM_iPingCheck = 0;
		CBM_iSkipVenderCheck = 0;
		CBM_iUseNVRAM = 0;
		CBM_iMapResolution = 0;

		CBM_strRecLineSpacingList = "";
		CBM_strRecLineHeightList = "";
		CBM_strPaperModel = "";
		CBM_strDefaultPaperModel = "";
		CBM_strPaperModelList = "";
		CBM_strCharWidthList = "";
		CBM_strDefaultColumns = "";
		CBM_strColumnsList = "";
		// Three font types are listed, and CharSpaceList below also holds three entries.
		CBM_strFontTypeList = "0,1,2";
		CBM_strCharSpaceList = "0,0,0";

		// This clears the shared static table, so building a second service discards status
		// already stored by the first. Only the first 14 entries of each row are touched.
		for(int n=0; n<3; n++){
			for(int i=0; i<14; i++){
				   	RetStat[n][i] = 0;
	   		}
		}
	}

	/**
	 * Empty in this class; a subclass can override it.
	 */
	protected void setJposSetting() {}

	public synchronized void setCharacterSet(int characterSet) throws JposException{
		_jposlogger.writeTraceTop(2,"CharacterSet","characterSet=" + characterSet);

		// Open, claim and enable are checked first, so a state error is reported before any
		// complaint about the value.
		checkOpenClaimEnable();

		// A token matches only if its trimmed text equals the decimal form of the argument. With
		// the default list, 437 is accepted, but 0437 or a value padded with other characters is
		// not. An empty list rejects every value.
		StringTokenizer stk = new StringTokenizer(CBM_strCharacterSetList, ",");
		boolean included = false;
		while (stk.hasMoreTokens()) {
			if (stk.nextToken().trim().equals(Integer.toString(characterSet))) {
				included = true;
				break;
			}
		}

		if (!included) {//Any value not in the CharacterSetList
			// Nothing has been changed at this point, so a rejected value leaves the current
			// character set and code page as they were.
			throw new JposException(7004,"Can not set the specified Character set");
		}

		//Set Code Page
		setCodePage(characterSet);
		CBM_iCharacterSet = characterSet;
		_jposlogger.writeTraceMsg("Success. -- CharacterSet=" + CBM_iCharacterSet + ",CodePage=" + CBM_iCodePage);
	}
	/**
	 * This maps a character set number to the printer's code page number. Several inputs share one
	 * result: 952, 998, 999 and 1252 all give 9, while 874, 918 and 18 all give 26. Values not
	 * listed fall to 0, the same as 437. Cases outside CharacterSetList are reached only if that
	 * list is changed from its default.
	 */
	private void setCodePage(int characterSet) {
	  	switch (characterSet) {
		case 255:
			CBM_iCodePage = 255;
			break;
		case 437:
			CBM_iCodePage = 0;
			break;
		case 952:
		case 998:
		case 999:
			CBM_iCodePage = 9;
			break;
		case 850:
			CBM_iCodePage = 2;
			break;
		case 852:
			CBM_iCodePage = 6;
			break;
		case 857:
			CBM_iCodePage = 8;
			break;
		case 860:
			CBM_iCodePage = 3;
			break;
		case 863:
			CBM_iCodePage = 4;
			break;
		case 864:
			CBM_iCodePage = 40;
			break;
		case 865:
			CBM_iCodePage = 5;
			break;
		case 866:
			CBM_iCodePage = 7;
			break;
		case 874:
		case 918:
			CBM_iCodePage = 26;
			break;
		case 900:
		case 932:
			CBM_iCodePage = 1;
			break;
		case 1252:
			CBM_iCodePage = 9;
			break;
		case 858:
			CBM_iCodePage = 19;
			break;
		case 18:
			CBM_iCodePage = 26;
			break;
		default:
			CBM_iCodePage = 0;
		}
	}
	/**
	 * Unlike the setter, reading the list requires only that the device is open, not claimed or
	 * enabled.
	 */
	public String getCharacterSetList() throws JposException{
		_jposlogger.writeTraceTop(1,"CharacterSetList","");
		checkOpened();
		_jposlogger.writeTraceData(CBM_strCharacterSetList);
		return CBM_strCharacterSetList;
	}

	/**
	 * Returns the object that delivers status or error events.<BR>
	 */
	protected BaseControl getEventSource(){
		return(CBM_EventSource);
	}

	/**
	 * Synchronized so the state change and the one-time idle event cannot interleave with another
	 * caller doing the same.
	 */
	protected synchronized void setState(int state) {
		CBM_iState = state;
		// a busy state is reported as idle
		if (CBM_iState == 3) CBM_iState = 2;
		// The idle event fires at most once per arming. It needs FlagWhenIdle true and IdleEvent
		// false, and both flags are flipped here. They must be reset elsewhere before another idle
		// event can be queued.
		if ( CBM_bFlagWhenIdle&&CBM_iState == 2 && !CBM_bIdleEvent ) {
			CBM_bFlagWhenIdle = false;
			CBM_bIdleEvent = true;
			// 1001 is the JavaPOS POS printer idle status code. The event is queued through
			// addEventObject rather than delivered directly.
			addEventObject(new StatusUpdateEvent(CBM_EventSource,
					1001));
		}
	}

}
