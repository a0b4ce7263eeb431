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
import jpos.JposConst;
import jpos.POSPrinterConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.OutputCompleteEvent;
import javax.comm.CommDriver;
import jpos.PortComm.CommControl;
import jpos.PortComm.IComm;
import jpos.PortComm.Comm;
import java.io.File;
import java.net.URI;
import java.net.URL;
import jpos.PortComm.events.DataUpdateEvent;
import jpos.PortComm.events.InputErrorEvent;
import jpos.PortComm.events.LineStatusEvent;
import jpos.PortComm.events.OutputEmptyEvent;
import jpos.PortComm.events.OutputErrorEvent;
import jpos.PortComm.events.PowerStatusEvent;

/**
 * Base for receipt printer services. It implements the port listener interfaces so the service
 * itself can be passed as the listener to CBM_BaseCommPort.writeData.
 *
 * The base class of POS Printer service. support
 * <UL>
 *
 * <LI>property get/set method
 * <LI>device override for normal support
 * </UL>
 *
 * Abstract printer service holding receipt and page-mode state. Dimensions are kept in the current
 * MapMode units, and every page-mode setter requires PageModeStation to be 2.
 *
 * Abstract base for a POS printer service that keeps cached property values for the receipt,
 * journal and slip stations. Receipt accessors reject calls when CBM_bCapRecPresent is false;
 * journal and slip accessors only check device state.
 *
 * Printer service for the receipt station only: every print method accepts station 2 alone. It
 * routes output three ways, in this order: into the open transaction buffer, onto the async queue,
 * or straight to the device with a status check.
 */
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
	/**
	 * Static, so it applies to every instance. When false, enabling a device assumes it is online,
	 * not empty and has its cover closed, whatever the ping sees.
	 */
	public static boolean SupportStat = true;
	public byte lastStatusByte0 = 0;
	public byte lastStatusByte2 = 0;
	protected int CBM_iCodePage = 0; //code page
	protected int CBM_iRotateMode = POSPrinterConst.PTR_RP_NORMAL; //旋转模式
	protected int CBM_iOrgRotateMode = POSPrinterConst.PTR_RP_NORMAL;
	protected int CBM_iBarcodeRotateMode = POSPrinterConst.PTR_RP_NORMAL; //条形码旋转模式
	protected int CBM_iBitmapRotateMode = POSPrinterConst.PTR_RP_NORMAL; //bitmap旋转模式
	/**
	 * Volatile, so a change made on one thread is visible to other threads without locking.
	 */
	protected volatile boolean CBM_bPowerOn = false;
	protected volatile boolean CBM_bFireEvent = false; //it is used to control firing events
	// CapXXX : R - Read only
	protected boolean CBM_bIdleEvent = false; // For IdleEvent
	protected int CBM_iCharFontType = 0; //字体类型
	// JPOS.ini
	protected String CBM_strPortName = null;
	protected String CBM_strSupportSymbology = null; //支持条形码类型
	protected int CBM_iBaudRate = 0;
	protected int CBM_iCode128Type = 110; //code sets
	//define parameter of current printer setting
	/**
	 * Must be set before setRecLineSpacing or setRecLetterQuality runs, since both call it without a
	 * null check.
	 */
	protected CurrentPrinterSetting CBM_CurrentPrinterSetting;

	/**
	 * Stays null until set elsewhere. setDeviceEnabled calls getStatusAutoCommand on it whenever
	 * it pings.
	 */
	protected IPrinterEquivalentCommands printerCommands = null; //CBM Printer Object 
	/**
	 * Byte blocks collected between transactionPrint control 11 and 12. They are sent as one write
	 * when control 12 arrives.
	 */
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
	/**
	 * The comma lists below are read as parallel arrays indexed by the same entry, so each must
	 * have at least as many entries as CBM_strRecLineCharsList.
	 */
	protected String CBM_strRecLineSpacingList = null;
	/**
	 * Parsed into an int array by setRecLineSpacing, which reads its first element as a line height
	 * input.
	 */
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
	// properties
	protected int CBM_iOutputID = 0; //Common
	/**
	 * Capability and property values are plain protected fields with fixed defaults, and every
	 * getter returns them unchanged. Any feature a device supports must be written into these
	 * fields by a subclass, or clients see false or 0.
	 */
	protected boolean CBM_bAsyncMode = false; // AsyncMode [rw]

	protected int CBM_iCapCharacterSet = 0; //Common
	protected boolean CBM_bCapConcurrentJrnRec = false; //Common
	protected boolean CBM_bCapConcurrentJrnSlp = false; //Common
	protected boolean CBM_bCapConcurrentRecSlp = false; //Common
	protected boolean CBM_bCapCoverSensor = false; //Common
	protected boolean CBM_bCapJrn2Color = false; //Common
	protected boolean CBM_bCapJrnBold = false; //Common
	protected int CBM_iCapJrnCartridgeSensor = 0; //Common
	protected int CBM_iCapJrnColor = 0; //Common
	protected boolean CBM_bCapJrnDhigh = false; //Common
	protected boolean CBM_bCapJrnDwide = false; //Common
	protected boolean CBM_bCapJrnDwideDhigh = false; //Common
	protected boolean CBM_bCapJrnEmptySensor = false; //Common
	protected boolean CBM_bCapJrnItalic = false; // CapJrnItalic [r]
	protected boolean CBM_bCapJrnNearEndSensor = false; // CapJrnNearEndSensor [r]
	protected boolean CBM_bCapJrnPresent = false; //Common
	protected boolean CBM_bCapJrnUnderline = false; // CapJrnUnderline [r]
	protected boolean CBM_bCapMapCharacterSet = false; //Common
	protected boolean CBM_bCapRec2Color = false; //Common
	protected boolean CBM_bCapRecPresent = false; // CapRecPresent [r]
	protected boolean CBM_bCapRecBarCode = false; //Common
	protected boolean CBM_bCapRecBitmap = false; //Common
	protected boolean CBM_bCapRecBold = false; //Common
	protected int CBM_iCapRecCartridgeSensor = 0; // CapRecCartridgeSensor [r]
	/**
	 * Bitmask of cartridges that setRecCurrentCartridge accepts.
	 */
	protected int CBM_iCapRecColor = 0; // CapRecColor
	protected boolean CBM_bCapRecDhigh = false; // CapRecDhigh
	protected boolean CBM_bCapRecDwide = false; // CapRecDwide
	protected boolean CBM_bCapRecDwideDhigh = false; // CapRecDwideDhigh
	protected boolean CBM_bCapRecEmptySensor = false; // CapRecEmptySensor
	protected boolean CBM_bCapRecItalic = false; //Common
	protected boolean CBM_bCapRecLeft90 = false; // CapRecLeft90
	protected int CBM_iCapRecMarkFeed = 0; // CapRecMarkFeed
	protected boolean CBM_bCapRecNearEndSensor = false; // CapRecNearEndSensor
	protected boolean CBM_bCapRecPapercut = false; //Common
	protected boolean CBM_bCapRecRight90 = false; // CapRecRight90
	protected boolean CBM_bCapRecRotate180 = false; // CapRecRotate180
	protected boolean CBM_bCapRecStamp = false; //Common
	protected boolean CBM_bCapRecUnderline = false; //Common
	protected boolean CBM_bCapSlpPresent = false; // CapSlpPresent
	protected boolean CBM_bCapSlpFullslip = false; // CapSlpFullslip
	protected boolean CBM_bCapSlp2Color = false; // CapSlp2Color
	protected boolean CBM_bCapSlpBarCode = false; // CapSlpBarCode
	protected boolean CBM_bCapSlpBitmap = false; // CapSlpBitmap
	protected boolean CBM_bCapSlpBold = false; // CapSlpBold
	protected boolean CBM_bCapSlpBothSidesPrint = false; // CapSlpBothSidesPrint
	protected int CBM_iCapSlpCartridgeSensor = 0; // CapSlpCartridgeSensor
	protected int CBM_iCapSlpColor = 0; // CapSlpColor
	protected boolean CBM_bCapSlpDhigh = false; // CapSlpDhigh
	protected boolean CBM_bCapSlpDwide = false; // CapSlpDwide
	protected boolean CBM_bCapSlpDwideDhigh = false; // CapSlpDwideDhigh
	protected boolean CBM_bCapSlpEmptySensor = false; // CapSlpEmptySensor
	protected boolean CBM_bCapSlpItalic = false; // CapSlpItalic
	protected boolean CBM_bCapSlpLeft90 = false; // CapSlpLeft90
	protected boolean CBM_bCapSlpNearEndSensor = false; // CapSlpNearEndSensor
	protected boolean CBM_bCapSlpRight90 = false; // CapSlpRight90
	protected boolean CBM_bCapSlpRotate180 = false; // CapSlpRotate180
	protected boolean CBM_bCapSlpUnderline = false; // CapSlpUnderline
	protected boolean CBM_bCapTransaction = false; //Common
	// Property
	protected int CBM_iCartridgeNotify = 0; // CartridgeNotify
	protected int CBM_iCharacterSet = 0; // CharacterSet [rw]
	protected String CBM_strCharacterSetList = null;
	protected boolean CBM_bCoverOpen = false; //Common
	/**
	 * ErrorLevel starts at 1, unlike the other int properties, which start at 0. Nothing in this
	 * class changes it, ErrorStation or ErrorString.
	 */
	protected int CBM_iErrorLevel = POSPrinterConst.PTR_EL_NONE; // ErrorLevel [r]
	protected int CBM_iErrorStation = 0; // ErrorStation [r]
	/**
	 * Null until assigned elsewhere, so getErrorString can hand null to clients.
	 */
	protected String CBM_strErrorString = null; // ErrorString [r]
	protected boolean CBM_bFlagWhenIdle = false; //Common
	/**
	 * Also null by default, so getFontTypefaceList can return null rather than an empty list.
	 */
	protected String CBM_strFontTypefaceList = null; // FontTypefaceList [r]
	protected boolean CBM_bMapCharacterSet = false; // MapCharacterSet [rw]
	/**
	 * Map mode handed to ConvertMapModeV when the 255-dot spacing ceiling is converted back to
	 * caller units.
	 */
	protected int CBM_iMapMode = 0; //Common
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
	protected boolean CBM_bRecEmpty = false; //Common
	protected boolean CBM_bRecLetterQuality = false;
	protected int CBM_iRecLineChars = 0;
	protected String CBM_strRecLineCharsList = null;
	protected int CBM_iRecLineHeight = 0;
	protected int CBM_iRecLineSpacing = 0;
	/**
	 * Derived value, recomputed by setRecLineSpacing from the new spacing.
	 */
	protected int CBM_iRecLinesToPaperCut = 0;
	protected int CBM_iRecLineWidth = 0;
	protected boolean CBM_bRecNearEnd = false;
	protected int CBM_iRecSidewaysMaxChars = 0;
	/**
	 * Derived value, recomputed by setRecLineSpacing from width, line height and spacing.
	 */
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
	/**
	 * The only capability that defaults to true. Receipt page mode is reported as supported even
	 * if a subclass never sets it, while slip page mode defaults to false.
	 */
	protected boolean CBM_bCapRecPageMode = true; // Support recPageMode
	protected boolean CBM_bCapSlpPageMode = false; // Support slpPageMode
	/**
	 * Holds [width, height] of the page area. Width comes from RecLineWidth, and height from 936
	 * converted out of map mode 1.
	 */
	protected int[] CBM_iPageModeArea = new int[2];
	protected int CBM_iPageModeDescriptor = 0;
	protected int CBM_iPageModeHorizontalPosition = 0;
	/**
	 * Holds [x, y, width, height]. Entries 2 and 3 are extents added to the origin, not end
	 * coordinates.
	 *
	 * x, y, width and height in that order, as clearPrintArea reads them.
	 */
	protected int[] CBM_iPageModePrintArea = new int[4];
	protected int CBM_iPageModePrintDirection = 0;
	protected int CBM_iPageModeStation = 0;
	protected int CBM_iPageModeVerticalPosition = 0;
	//--- Original Property --------------------------------------------
	/**
	 * setDeviceEnabled polls this after sending a status request, and stops early once it is true.
	 *
	 * Until this is true, StatusCheck rejects every write with 108.
	 */
	protected boolean _bOnlineState;
	private boolean _bPaperState = false;
	/**
	 * One logger per service instance, always created with this base class name, so traces from
	 * every subclass appear under that one name.
	 */
	private JposLogger _jposlogger = new JposLogger("jpos.services.BasePrinterService");
	/**
	 * Text and bitmap placeholders collected while a 90-degree rotation is active. They are
	 * flushed by rotatePrint when the rotation changes.
	 */
	//PageModePrint use's variables
	protected List<HashMap<String, Object>> _PageModePrintData = new ArrayList<HashMap<String, Object>>(); //打印的内容
	public boolean _RotatePrinted = false;
	/**
	 * 3 is the value clearOutput resets this to.
	 *
	 * Only 1 or 3 are ever stored here. 1 means page-mode data is being buffered; 3 means it is
	 * not.
	 *
	 * Starts at 3, so page mode is off until the state is set to 1.
	 */
	private int CBM_iPageModePrintState = 3; //页模式状态，1表示处于页模式
	//存pagemode打印的数据
	protected Vector PageModePrintBuf = new Vector();
	/**
	 * Tells the next generated block whether the previous output ended with a line feed.
	 *
	 * Starts true, so the first bitmap needs no flush.
	 */
	protected boolean CBM_bLastDataLF = true; //false:最后是字符输出 ，true：最后是控制输出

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
		CBM_iErrorLevel = POSPrinterConst.PTR_EL_NONE;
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
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"Can not set the specified Character set");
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


//------------------------------------------------------------------------------
//
// EventSource Method Face
//
//------------------------------------------------------------------------------


    protected void fireDataEvent(DataEvent de) {
        cb.fireDataEvent(de);
    }

    protected void fireDirectIOEvent(DirectIOEvent de) {
        cb.fireDirectIOEvent(de);
    }

    protected void fireErrorEvent(ErrorEvent ee) {
        cb.fireErrorEvent(ee);
        // Read only after delivery, because a listener may change the error response while
        // handling the event.
        this.CBM_JposEventQueue.setErrorResponse(ee.getErrorResponse());
        _jposlogger.writeTraceTop(3, "Error", "ErrCode=" + ee.getErrorCode() + ", ExCode=" + ee.getErrorCodeExtended()
        );
    }

    protected void fireOutputCompleteEvent(OutputCompleteEvent oce) {
        cb.fireOutputCompleteEvent(oce);
        _jposlogger.writeTraceTop(3, "OutputComplete", "OutputID=" + oce.getOutputID());
    }

    protected void fireStatusUpdateEvent(StatusUpdateEvent sue) {
        // The idle flags are cleared before delivery, so a listener that sets FlagWhenIdle again
        // while handling this event keeps its new value.
        if (sue.getStatus() == POSPrinterConst.PTR_SUE_IDLE) {
            CBM_bIdleEvent = false;
            CBM_bFlagWhenIdle = false;
        }
        cb.fireStatusUpdateEvent(sue);
        _jposlogger.writeTraceTop(3, "StatusUpdate", "StatusCode=" + sue.getStatus());
    }

    /**
     * Only the receipt station is accepted. Any other station is rejected before the data is
     * examined.
     */
    public synchronized void validateData(int station, String escString) throws JposException {
        _jposlogger.writeTraceTop(0, "validateData", "station=" + station + ", data=" + escString);

        checkOpenClaimEnable();
        if (station != POSPrinterConst.PTR_S_RECEIPT)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified station does not exist.");
        checkData(escString);
    }

    /**
     * Walks the text, resets the width at each newline and hands every ESC '|' sequence to
     * checkESC. The first unsupported sequence throws.
     */
    protected void checkData(String escString) throws JposException {
//check escseq
        int currentWidth = 0;
        for (int i = 0; i < escString.length(); i++) {
            if (escString.charAt(i) == '\n')
                currentWidth = 0;
            else if (escString.startsWith("\u001B|", i)) {
                // ci carries the current width in and returns the number of characters consumed
                // after the two-character prefix.
                int[] ci = new int[]{currentWidth};
                currentWidth = checkESC(escString, i + 2, ci);
                i += ci[0];
            } else
                currentWidth++;
        }
    }

    protected int checkESC(String escString, int index, int[] length) throws JposException {
        int value = 0;
        boolean bValue = false;
        int consumed = 1;
        int currentWidth = length[0];

        // A prefix at the very end of the text consumes only itself and is accepted.
        if (index > escString.length() - 1) {//nothing follows the escape prefix
            length[0] = consumed;
            return currentWidth;
        }
        //check numeric parameter
        if (escString.charAt(index) >= '0' && escString.charAt(index) <= '9') {
            int i;
            // At most 9 digits are read, so value stays below 10^9 and cannot overflow an int.
            for (i = index; i < index + 9 && i < escString.length(); i++) {
                char c = escString.charAt(i);
                if (c >= '0' && c <= '9')
                    value = value * 10 + (c - '0');
                else
                    break;
            }
            consumed += i - index;
            index = i;
            bValue = true;
        }

        if (bValue == false) {
            // -1 marks "no numeric parameter", and every check below relies on it. A literal
            // parameter can never be negative.
            value = -1;
        }

        return checkReceiptESC(escString, value, index, length);
    }

    protected int checkReceiptESC(String escString, int value, int index, int[] length) throws JposException {
        int consumed = 1;
        // The consumed length counts the parameter's digits in front of index, leading zeros
        // included. The count kept in checkESC is not passed on.
        if (value != -1)
            for (int i = index - 1; escString.charAt(i) >= '0' && escString.charAt(i) <= '9'; i--)
                consumed++;
        int currentWidth = length[0];
        boolean bFlag = true;

        //check tL, bL, sL, bC, !bC,iC, !iC, rvC, !rvC, tbC, !tbC, tpC, !tpC,cA,rA,N,P,fP,sP,B,lF,uF,rF
        if (value == -1) {
            // This group is tried only when there is no numeric parameter. A matched code clears
            // bFlag so the later groups are skipped.
            if (escString.startsWith("tL", index)) {
                consumed += 2;
                if (CBM_CurrentPrinterSetting.getTopLogo() == null)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Top logo does not exist");
                bFlag = false;
            } else if (escString.startsWith("bL", index)) {
                consumed += 2;
                if (CBM_CurrentPrinterSetting.getBottomLogo() == null)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Bottom logo does not exist");
                bFlag = false;
            } else if (escString.startsWith("sL", index)) {
                consumed += 2;
                if (!CBM_bCapRecStamp)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Stamp is not supported.");
                bFlag = false;
            } else if (escString.startsWith("bC", index)) {
                consumed += 2;
                if (CBM_bCapRecBold == false)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Bold is not supported.");
                bFlag = false;
            } else if (escString.startsWith("!bC", index)) {
                consumed += 3;
                if (CBM_bCapRecBold == false)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Bold is not supported.");
                bFlag = false;
            } else if (escString.startsWith("iC", index)) {
                consumed += 2;
                if (CBM_bCapRecItalic == false)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Italic is not supported.");
                bFlag = false;
            } else if (escString.startsWith("!iC", index)) {
                consumed += 3;
                if (CBM_bCapRecItalic == false)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Italic is not supported.");
                bFlag = false;
            } else if (escString.startsWith("rvC", index)) {
                consumed += 3;
                bFlag = false;
            } else if (escString.startsWith("!rvC", index)) {
                consumed += 4;
                bFlag = false;
            } else if (escString.startsWith("tbC", index)) {
                consumed += 3;
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Subscript is not supported.");
            } else if (escString.startsWith("!tbC", index)) {
                consumed += 4;
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Subscript is not supported.");
            } else if (escString.startsWith("tpC", index)) {
                consumed += 3;
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Superscript video is not supported.");
            } else if (escString.startsWith("!tpC", index)) {
                consumed += 4;
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Superscript video is not supported.");
            } else if (escString.startsWith("cA", index)) {
                consumed += 2;
                bFlag = false;
            } else if (escString.startsWith("rA", index)) {
                consumed += 2;
                bFlag = false;
            } else if (escString.startsWith("N", index)) {
                consumed++;
                bFlag = false;
            }
        }

        // These codes are accepted with or without a numeric parameter. Cut and bitmap sequences
        // start a new line, so the width goes back to 0.
        if (bFlag) {
            if (escString.startsWith("P", index)) {
                consumed++;
                if (CBM_bCapRecPapercut == false)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Paper cut is not supported.");
                // A missing parameter is -1, so it passes this limit.
                if (value > 100)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Paper cut value is not supported.");
                currentWidth = 0;
                bFlag = false;
            } else if (escString.startsWith("fP", index)) {
                consumed += 2;
                if (CBM_bCapRecPapercut == false)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Feed and cut is not supported.");
                if (value > 100)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Paper cut value is not supported.");
                currentWidth = 0;
                bFlag = false;
            } else if (escString.startsWith("sP", index)) {
                consumed += 2;
                if (!CBM_bCapRecPapercut || !CBM_bCapRecStamp)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Feed, cut and stamp is not supported.");
                if (value > 100)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Feed, cut and stamp is not supported.");
                currentWidth = 0;
                bFlag = false;
            } else if (escString.startsWith("B", index)) {
                consumed++;
                // A bitmap number is required. With no parameter, value is -1 and the sequence is
                // rejected.
                if (value < 1 || value > CBM_CurrentPrinterSetting.CBM_iTempBmpInfoNum || !CBM_bCapRecBitmap)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Bitmap number is not supported.");
                currentWidth = 0;
                bFlag = false;
            } else if (escString.startsWith("lF", index)) {
                consumed += 2;
                // Only a parameter of 0 keeps the width. No parameter (-1) counts as a feed and
                // resets it.
                if (value != 0)
                    currentWidth = 0;
                bFlag = false;
            } else if (escString.startsWith("uF", index)) {
                consumed += 2;
                if (value != 0)
                    currentWidth = 0;
                bFlag = false;
            } else if (escString.startsWith("rF", index)) {
                consumed += 2;
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Reverse feed is not supported.");
            }
        }

        // Codes not matched above end up here. Anything this chain does not match throws.
        if (bFlag) {
            if (escString.startsWith("E", index)) {
                consumed++;
                // With no parameter, one data byte is embedded. Larger counts are capped at 999.
                if (value == -1)
                    value = 1;
                else if (value > 999)
                    value = 999;

                if (escString.length() > index + value)
                    consumed += value;
                else
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Embedded data length is shorter than specified length.");
            } else if (escString.startsWith("R", index)) {
                //check barcode data
                consumed++;
                // The parameter is the length of the barcode data that follows. It must be at
                // least 13, so a missing parameter (-1) fails the length test.
                if (CBM_bCapRecBarCode)
                    if (escString.length() > index + value && value >= 13)
                        new CurrentBarCodeSetting(CBM_strSupportSymbology, CBM_iMapMode, CBM_CurrentPrinterSetting).checkSettings(escString.substring(index + 1, index + value + 1));
                    else
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "Barcode data length is shorter than specified length.");
                else
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Barcode is not supported.");
                // Skips the barcode data so the loop in checkData does not parse it.
                consumed += value;
            } else if (escString.startsWith("fT", index)) {
                consumed += 2;
            } else if (escString.startsWith("uC", index)) {//underline
                consumed += 2;
                // Without a parameter value is -1, so underline always needs 0, 1 or 2.
                if (CBM_bCapRecUnderline == false)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Underline is not supported.");
                else if (value < 0 || value > 2)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Underline is not supported.");
            } else if (escString.startsWith("rC", index)) {//color
                consumed += 2;
                // A one-color printer accepts only an explicit 1. A two-color printer also accepts
                // no parameter.
                if (CBM_bCapRec2Color == false) {
                    if (value != 1)
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This color is not supported.");
                } else {
                    if (value != -1 && value != 1 && value != 2)
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This color is not supported.");
                }
            } else if (escString.startsWith("sC", index)) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "shadow is not supported.");
            } else if (escString.startsWith("C", index)) {//font size
                consumed++;
                // No parameter (-1) is rejected for font size and both scaling codes below.
                if (value < 1 || value > 4)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "fontsize is not supported.");
            } else if (escString.startsWith("hC", index)) {//font horizontal scaling
                consumed += 2;
                if (value < 1 || value > 8)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Horizontal scaling of " + value + " is not supported.");
            } else if (escString.startsWith("vC", index)) {//font vertical scaling
                consumed += 2;
                if (value < 1 || value > 8)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Vertical scaling of " + value + " is not supported.");
            } else if (escString.startsWith("fC", index)) {//full color
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Full color is not supported.");
            } else {
                // A numeric parameter followed by a code that takes none, such as "5bC", also ends
                // here.
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Escape sequence is not supported.");
            }
        }

        length[0] = consumed;
        return currentWidth;
    }

    /**
     * Enabling requires open and claimed. Disabling requires the device to be enabled. Setting the
     * current value again returns before any port traffic.
     */
    public synchronized void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        _jposlogger.writeTraceTop(2, "DeviceEnabled", "deviceEnabled=" + deviceEnabled);
        try {
            if (deviceEnabled)
                checkOpenClaim();
            else
                checkOpenClaimEnable();
            if (CBM_bDeviceEnabled == deviceEnabled)
                return;
            // Event firing is held off while the enabled flag changes. It is then turned back on
            // and notifyJposEvent is called.
            CBM_bFireEvent = false;
            CBM_bDeviceEnabled = deviceEnabled;
            CBM_bFireEvent = true;
            notifyJposEvent();
            if (deviceEnabled) {
                boolean isPinging = true;
                //ping device
                try {
                    // For port types 0, 2 and 3, the status request is sent only when line status
                    // 1 or 2 reports true. Otherwise no ping is made and no retries follow.
                    if (CBM_iPortType == 0 || CBM_iPortType == 2 || CBM_iPortType == 3) {
                        if (CBM_BaseCommPort.getLineStatus(1) || CBM_BaseCommPort.getLineStatus(2))
                            CBM_BaseCommPort.writeData(BasePrinterService.this, printerCommands.getStatusAutoCommand(), 1);
                        else
                            isPinging = false;
                    } else if (CBM_iPortType == 1) {
                        // Port type 1 sends this fixed byte sequence before the status request.
                        CBM_BaseCommPort.writeData(BasePrinterService.this, new byte[]{0x1b, 'c', '3', 0xc}, 0);
                        CBM_BaseCommPort.writeData(BasePrinterService.this, printerCommands.getStatusAutoCommand(), 1);
                    }
                    // Without status support, the printer is taken as ready without waiting on any
                    // reply.
                    if (!SupportStat) {
                        CBM_bRecEmpty = false;
                        CBM_bCoverOpen = false;
                        _bOnlineState = true;
                    }
                } catch (CommControlException cce) {
                    // A port failure on the first send skips the retry loop, and the offline check
                    // below then applies.
                    isPinging = false;
                }
                if (isPinging) {
                    // Waits up to 4 × 500 ms = 2 s, re-sending the status request after each wait
                    // that is still offline. A write failure here is outside the inner try and is
                    // wrapped below.
                    for (int i = 0; i < 4; i++) {
                        sleep(500);
                        if (_bOnlineState)
                            break;
                        else
                            CBM_BaseCommPort.writeData(BasePrinterService.this, printerCommands.getStatusAutoCommand(), 1);
                    }
                }
                // Power state changes and an event is queued only when power notification is
                // enabled. Otherwise an offline device is enabled silently.
                if (_bOnlineState == false && CBM_iPowerNotify == JposConst.JPOS_PN_ENABLED) {
                    CBM_iPowerState = JposConst.JPOS_PS_OFF_OFFLINE;
                    addEventObject(new StatusUpdateEvent(CBM_EventSource, JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
                }
            } else
                CBM_iPowerState = JposConst.JPOS_PS_UNKNOWN;
        } catch (JposException je) {
            throw je;
        } catch (Exception e) {
            // Any non-JPOS failure, including a port error during the retries, becomes
            // JPOS_E_ILLEGAL, and the device is left disabled.
            CBM_bDeviceEnabled = false;
            notifyJposEvent();
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "setDeviceEnabled failed.");
        }
        _jposlogger.writeTraceMsg("setDeviceEnabled success.");
    }

    public synchronized void setFreezeEvents(boolean freezeEvents) throws JposException {
        _jposlogger.writeTraceTop(2, "FreezeEvents", "freezeEvents=" + freezeEvents);
        checkOpened();
        // notifyJposEvent is called only on a real change, so repeating the current value does
        // nothing beyond the open check.
        if (CBM_bFreezeEvents != freezeEvents) {
            CBM_bFreezeEvents = freezeEvents;
            notifyJposEvent();
        }
        _jposlogger.writeTraceMsg("Success.");
    }

    public int getOutputID() throws JposException {
        _jposlogger.writeTraceTop(1, "OutputID", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_iOutputID);
        return CBM_iOutputID;
    }

    public int getCapCharacterSet() throws JposException {
        _jposlogger.writeTraceTop(1, "CapCharacterSet", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_iCapCharacterSet);
        return CBM_iCapCharacterSet;
    }

    public boolean getCapConcurrentPageMode() throws JposException {
        _jposlogger.writeTraceTop(1, "CapConcurrentPageMode", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapConcurrentPageMode);
        return CBM_bCapConcurrentPageMode;
    }

    public boolean getCapConcurrentJrnRec() throws JposException {
        _jposlogger.writeTraceTop(1, "CapConcurrentJrnRec", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapConcurrentJrnRec);
        return CBM_bCapConcurrentJrnRec;
    }

    public boolean getCapConcurrentJrnSlp() throws JposException {
        _jposlogger.writeTraceTop(1, "CapConcurrentJrnSlp", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapConcurrentJrnSlp);
        return CBM_bCapConcurrentJrnSlp;
    }

    public boolean getCapConcurrentRecSlp() throws JposException {
        _jposlogger.writeTraceTop(1, "CapConcurrentRecSlp", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapConcurrentRecSlp);
        return CBM_bCapConcurrentRecSlp;
    }

    public boolean getCapCoverSensor() throws JposException {
        _jposlogger.writeTraceTop(1, "CapCoverSensor", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapCoverSensor);
        return CBM_bCapCoverSensor;
    }

    public boolean getCapMapCharacterSet() throws JposException {
        _jposlogger.writeTraceTop(1, "CapMapCharacterSet", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapMapCharacterSet);
        return CBM_bCapMapCharacterSet;
    }

    public boolean getCapTransaction() throws JposException {
        _jposlogger.writeTraceTop(1, "CapTransaction", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapTransaction);
        return CBM_bCapTransaction;
    }

    public boolean getCapJrnPresent() throws JposException {
        _jposlogger.writeTraceTop(1, "CapJrnPresent", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapJrnPresent);
        return CBM_bCapJrnPresent;
    }

    public boolean getCapJrn2Color() throws JposException {
        _jposlogger.writeTraceTop(1, "CapJrn2Color", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapJrn2Color);
        return CBM_bCapJrn2Color;
    }

    public boolean getCapJrnBold() throws JposException {
        _jposlogger.writeTraceTop(1, "CapJrnBold", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapJrnBold);
        return CBM_bCapJrnBold;
    }

    public int getCapJrnCartridgeSensor() throws JposException {
        _jposlogger.writeTraceTop(1, "CapJrnCartridgeSensor", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_iCapJrnCartridgeSensor);
        return CBM_iCapJrnCartridgeSensor;
    }

    public int getCapJrnColor() throws JposException {
        _jposlogger.writeTraceTop(1, "CapJrnColor", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_iCapJrnColor);
        return CBM_iCapJrnColor;
    }

    public boolean getCapJrnDhigh() throws JposException {
        _jposlogger.writeTraceTop(1, "CapJrnDhigh", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapJrnDhigh);
        return CBM_bCapJrnDhigh;
    }

    public boolean getCapJrnDwide() throws JposException {
        _jposlogger.writeTraceTop(1, "CapJrnDwide", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapJrnDwide);
        return CBM_bCapJrnDwide;
    }

    public boolean getCapJrnDwideDhigh() throws JposException {
        _jposlogger.writeTraceTop(1, "CapJrnDwideDhigh", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapJrnDwideDhigh);
        return CBM_bCapJrnDwideDhigh;
    }

    public boolean getCapJrnEmptySensor() throws JposException {
        _jposlogger.writeTraceTop(1, "CapJrnEmptySensor", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapJrnEmptySensor);
        return CBM_bCapJrnEmptySensor;
    }

    // Property get/set methods

    public boolean  getCapJrnItalic() throws JposException
    {
        // The call is traced before checkOpened, so a rejected read on a closed service still
        // shows in the log. writeTraceData runs only once the check has passed. Every getter in
        // this class keeps this same order.
        _jposlogger.writeTraceTop(1, "CapJrnItalic", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapJrnItalic);
        return CBM_bCapJrnItalic;
    }
    public boolean  getCapJrnNearEndSensor() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapJrnNearEndSensor", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapJrnNearEndSensor);
        return CBM_bCapJrnNearEndSensor;
    }
    public boolean  getCapJrnUnderline() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapJrnUnderline", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapJrnUnderline);
        return CBM_bCapJrnUnderline;
    }
    public boolean  getCapRecPresent() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecPresent", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRecPresent);
        return CBM_bCapRecPresent;
    }
    public boolean  getCapRec2Color() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRec2Color", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRec2Color);
        return CBM_bCapRec2Color;
    }
    public boolean  getCapRecBarCode() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecBarCode", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRecBarCode);
        return CBM_bCapRecBarCode;
    }
    public boolean  getCapRecBitmap() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecBitmap", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRecBitmap);
        return CBM_bCapRecBitmap;
    }
    public boolean  getCapRecBold() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecBold", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRecBold);
        return CBM_bCapRecBold;
    }
    public int      getCapRecCartridgeSensor() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecCartridgeSensor", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_iCapRecCartridgeSensor);
        return CBM_iCapRecCartridgeSensor;
    }
    public int      getCapRecColor() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecColor", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_iCapRecColor);
        return CBM_iCapRecColor;
    }
    public boolean  getCapRecDhigh() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecDhigh", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRecDhigh);
        return CBM_bCapRecDhigh;
    }
    public boolean  getCapRecDwide() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecDwide", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRecDwide);
        return CBM_bCapRecDwide;
    }
    public boolean  getCapRecDwideDhigh() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecDwideDhigh", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRecDwideDhigh);
        return CBM_bCapRecDwideDhigh;
    }
    public boolean  getCapRecEmptySensor() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecEmptySensor", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRecEmptySensor);
        return CBM_bCapRecEmptySensor;
    }
    public boolean  getCapRecItalic() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecItalic", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRecItalic);
        return CBM_bCapRecItalic;
    }
    public boolean  getCapRecLeft90() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecLeft90", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRecLeft90);
        return CBM_bCapRecLeft90;
    }
    public int      getCapRecMarkFeed() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecMarkFeed", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_iCapRecMarkFeed);
        return CBM_iCapRecMarkFeed;
    }
    public boolean  getCapRecNearEndSensor() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecNearEndSensor", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRecNearEndSensor);
        return CBM_bCapRecNearEndSensor;
    }
    public boolean  getCapRecPapercut() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecPapercut", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRecPapercut);
        return CBM_bCapRecPapercut;
    }
    public boolean  getCapRecRight90() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecRight90", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRecRight90);
        return CBM_bCapRecRight90;
    }
    public boolean  getCapRecRotate180() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecRotate180", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRecRotate180);
        return CBM_bCapRecRotate180;
    }
    public boolean  getCapRecStamp() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecStamp", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRecStamp);
        return CBM_bCapRecStamp;
    }
    public boolean  getCapRecUnderline() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecUnderline", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRecUnderline);
        return CBM_bCapRecUnderline;
    }
    public boolean  getCapRecPageMode() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapRecPageMode", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapRecPageMode);
        return CBM_bCapRecPageMode;
    }
    public boolean  getCapSlpPresent() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpPresent", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlpPresent);
        return CBM_bCapSlpPresent;
    }
    public boolean  getCapSlpFullslip() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpFullslip", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlpFullslip);
        return CBM_bCapSlpFullslip;
    }
    public boolean  getCapSlp2Color() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlp2Color", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlp2Color);
        return CBM_bCapSlp2Color;
    }
    public boolean  getCapSlpBarCode() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpBarCode", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlpBarCode);
        return CBM_bCapSlpBarCode;
    }
    public boolean  getCapSlpBitmap() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpBitmap", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlpBitmap);
        return CBM_bCapSlpBitmap;
    }
    public boolean  getCapSlpBothSidesPrint() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpBothSidesPrint", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlpBothSidesPrint);
        return CBM_bCapSlpBothSidesPrint;
    }
    public int      getCapSlpCartridgeSensor() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpCartridgeSensor", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_iCapSlpCartridgeSensor);
        return CBM_iCapSlpCartridgeSensor;
    }
    public int      getCapSlpColor() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpColor", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_iCapSlpColor);
        return CBM_iCapSlpColor;
    }
    public boolean  getCapSlpBold() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpBold", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlpBold);
        return CBM_bCapSlpBold;
    }
    public boolean  getCapSlpDhigh() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpDhigh", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlpDhigh);
        return CBM_bCapSlpDhigh;
    }
    public boolean  getCapSlpDwide() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpDwide", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlpDwide);
        return CBM_bCapSlpDwide;
    }
    public boolean  getCapSlpDwideDhigh() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpDwideDhigh", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlpDwideDhigh);
        return CBM_bCapSlpDwideDhigh;
    }
    public boolean  getCapSlpEmptySensor() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpEmptySensor", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlpEmptySensor);
        return CBM_bCapSlpEmptySensor;
    }
    public boolean  getCapSlpItalic() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpItalic", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlpItalic);
        return CBM_bCapSlpItalic;
    }
    public boolean  getCapSlpLeft90() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpLeft90", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlpLeft90);
        return CBM_bCapSlpLeft90;
    }
    public boolean  getCapSlpNearEndSensor() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpNearEndSensor", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlpNearEndSensor);
        return CBM_bCapSlpNearEndSensor;
    }
    public boolean  getCapSlpRight90() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpRight90", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlpRight90);
        return CBM_bCapSlpRight90;
    }
    public boolean  getCapSlpRotate180() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpRotate180", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlpRotate180);
        return CBM_bCapSlpRotate180;
    }
    public boolean  getCapSlpUnderline() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpUnderline", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlpUnderline);
        return CBM_bCapSlpUnderline;
    }
    public boolean  getCapSlpPageMode() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CapSlpPageMode", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bCapSlpPageMode);
        return CBM_bCapSlpPageMode;
    }

    
    /**
     * Readable once opened. No claim or enable is needed to read or change AsyncMode.
     */
    public boolean  getAsyncMode() throws JposException
    {
        _jposlogger.writeTraceTop(1, "AsyncMode", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bAsyncMode);
        return CBM_bAsyncMode;
    }
    /**
     * Setters are synchronized on the service instance, while the getters read the fields without
     * taking that lock. "Success." is logged only when no exception was thrown before it.
     */
    public synchronized void   setAsyncMode(boolean asyncMode) throws JposException
    {
        _jposlogger.writeTraceTop(2, "AsyncMode", "asyncMode=" + asyncMode);
        checkOpened();
        // Accepted in any opened state. There is no claim or enable check and no check on the
        // value.
        CBM_bAsyncMode = asyncMode;
        _jposlogger.writeTraceMsg("Success.");
    }
    /**
     * Returns 0 unless a subclass assigns CBM_iCartridgeNotify, since setCartridgeNotify below
     * never changes it.
     */
    public int      getCartridgeNotify() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CartridgeNotify", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_iCartridgeNotify);
        return CBM_iCartridgeNotify;
    }
    /**
     * The notify value is never stored. The call always throws, so CartridgeNotify keeps its field
     * default unless a subclass writes the field directly.
     */
    public synchronized void   setCartridgeNotify(int notify) throws JposException
    {
        _jposlogger.writeTraceTop(2, "CartridgeNotify (No support)", "notify=" + notify);
        checkOpened();
        // The enabled state is tested first, so a disabled device gets 105. Only an enabled one
        // gets 109, even though both paths reject the value.
        if (!CBM_bDeviceEnabled) 
        {
            throw new JposException(105, "Device not enabled"); 
        } 
        else 
        {
            throw new JposException(109, "Device does not have a cartridge sensor");
        }
    }

    public int      getCharacterSet() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CharacterSet", "");
        // Most getters here only need checkOpened, but CharacterSet and CoverOpen go through
        // checkOpenClaimEnable. These two can therefore fail in states where the other properties
        // still read.
        checkOpenClaimEnable();
        _jposlogger.writeTraceData(CBM_iCharacterSet);
        return CBM_iCharacterSet;
    }


    public boolean  getCoverOpen() throws JposException
    {
        _jposlogger.writeTraceTop(1, "CoverOpen", "");
        checkOpenClaimEnable();
        _jposlogger.writeTraceData(CBM_bCoverOpen);
        return CBM_bCoverOpen;
    }
    public int      getErrorLevel() throws JposException
    {
        _jposlogger.writeTraceTop(1, "ErrorLevel", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_iErrorLevel);
        return CBM_iErrorLevel;
    }
    public int      getErrorStation() throws JposException
    {
        _jposlogger.writeTraceTop(1, "ErrorStation", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_iErrorStation);
        return CBM_iErrorStation;
    }
    /**
     * Returns whatever string was last assigned to the field, or null if none was.
     */
    public String   getErrorString() throws JposException
    {
        _jposlogger.writeTraceTop(1, "ErrorString", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_strErrorString);
        return CBM_strErrorString;
    }

    /**
     * Like the capability getters, this only requires the service to be opened.
     */
    public String   getFontTypefaceList() throws JposException
    {
        _jposlogger.writeTraceTop(1, "FontTypefaceList", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_strFontTypefaceList);
        return CBM_strFontTypefaceList;
    }

    public boolean  getFlagWhenIdle() throws JposException
    {
        _jposlogger.writeTraceTop(1, "FlagWhenIdle", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bFlagWhenIdle);
        return CBM_bFlagWhenIdle;
    }
    /**
     * Stores the new flag. If the service is enabled and already in the idle state at the moment
     * of the call, the idle StatusUpdateEvent is queued at once instead of being left for later.
     */
    public synchronized void   setFlagWhenIdle(boolean flagWhenIdle) throws JposException
    {
        _jposlogger.writeTraceTop(2, "FlagWhenIdle", "flagWhenIdle=" + flagWhenIdle);
        checkOpened();
        // Only a change of value acts. If true was set while not idle, setting true again does
        // nothing. After an event has fired, the flag is back to false, so setting true again can
        // fire a second event.
        if (CBM_bFlagWhenIdle != flagWhenIdle) 
        {
            CBM_bFlagWhenIdle = flagWhenIdle;
            // State is Idle and Status(Idle state) has not been reported
            if (CBM_bDeviceEnabled && CBM_bFlagWhenIdle && (CBM_iState == 2)) 
            {       
                // The flag is cleared right after the event is queued, so getFlagWhenIdle reads
                // false afterwards and the caller must set it again for another idle report.
                // CBM_bIdleEvent is set to true here and nowhere else in this class.
                CBM_bIdleEvent = true;
                CBM_bFlagWhenIdle = false;
                // Report Idle state as StatusUpdate event 
                addEventObject(new StatusUpdateEvent(CBM_EventSource, 1001));
            }
        }
        _jposlogger.writeTraceMsg("Success.");
    }

    public boolean  getMapCharacterSet() throws JposException
    {
        _jposlogger.writeTraceTop(1, "MapCharacterSet", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_bMapCharacterSet);
        return CBM_bMapCharacterSet;
    }
    public synchronized void   setMapCharacterSet(boolean mapCharacterSet) throws JposException
    {
        _jposlogger.writeTraceTop(2, "MapCharacterSet", "mapCharacterSet=" + mapCharacterSet);
        checkOpened();
        // Only turning mapping on without CBM_bCapMapCharacterSet is refused with 106. Setting
        // false is always accepted. Because the capability defaults to false, a subclass must set
        // it before MapCharacterSet can ever become true.
        if ((CBM_bCapMapCharacterSet == false) && (mapCharacterSet == true))
        {
            throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        } 
        else 
        {
            CBM_bMapCharacterSet = mapCharacterSet;
        }
        _jposlogger.writeTraceMsg("Success.");
    }
    public int      getMapMode() throws JposException
    {
        _jposlogger.writeTraceTop(1, "MapMode", "");
        checkOpened();
        _jposlogger.writeTraceData(CBM_iMapMode);
        return CBM_iMapMode;
    }

	/************************************************************************/
	/*                                                                      */
	/*  setMapMode					                                        */
	/*                                                                      */
	/************************************************************************/
	public synchronized void setMapMode(int mapMode) throws JposException
	{
		_jposlogger.writeTraceTop(2, "MapMode", "mapMode=" + mapMode);
		checkOpened();

		switch (mapMode) {
			case 1:
			case 2:
			case 3:
			case 4:
				if (mapMode != CBM_iMapMode) {

					// Each conversion reads the old mode from CBM_iMapMode, so all stored sizes
					// must be converted before line 83 overwrites it.
					CBM_iRecLineWidth = ConvertMapModeH(CBM_iMapMode, mapMode, CBM_iRecLineWidth);
					CBM_iRecLineHeight = ConvertMapModeV(CBM_iMapMode, mapMode, CBM_iRecLineHeight);
					CBM_iRecLineSpacing = ConvertMapModeV(CBM_iMapMode, mapMode, CBM_iRecLineSpacing);

					CBM_iPageModeArea[0] = ConvertMapModeH(CBM_iMapMode, mapMode, CBM_iPageModeArea[0]);
					CBM_iPageModeArea[1] = ConvertMapModeV(CBM_iMapMode, mapMode, CBM_iPageModeArea[1]);
					CBM_iPageModePrintArea[0] = ConvertMapModeH(CBM_iMapMode, mapMode, CBM_iPageModePrintArea[0]);
					CBM_iPageModePrintArea[1] = ConvertMapModeV(CBM_iMapMode, mapMode, CBM_iPageModePrintArea[1]);
					CBM_iPageModePrintArea[2] = ConvertMapModeH(CBM_iMapMode, mapMode, CBM_iPageModePrintArea[2]);
					CBM_iPageModePrintArea[3] = ConvertMapModeV(CBM_iMapMode, mapMode, CBM_iPageModePrintArea[3]);
					CBM_iPageModeHorizontalPosition = ConvertMapModeH(CBM_iMapMode, mapMode, CBM_iPageModeHorizontalPosition);
					CBM_iPageModeVerticalPosition = ConvertMapModeV(CBM_iMapMode, mapMode, CBM_iPageModeVerticalPosition);

					CBM_iMapMode = mapMode;
				}
				break;
			// Values outside 1..4 leave the mode and all sizes unchanged and raise no exception.
			default:
				// unsupported modes are ignored
				break;
		}

		_jposlogger.writeTraceMsg("Success. -- " + "MapMode=" + CBM_iMapMode);
	}

	/************************************************************************/
	/*                                                                      */
	/*  PageMode																*/
	/*                                                                      */
	/************************************************************************/
	/* PageModeArea */
	public String getPageModeArea() throws JposException
	{
		_jposlogger.writeTraceTop(1, "PageModeArea", "");
		checkOpened();
		// Outside page mode this is an empty string rather than "0,0".
		String area = "";
		if (CBM_iPageModeStation == 2) {
			area = "" + CBM_iPageModeArea[0] + "," + CBM_iPageModeArea[1];
		}
		_jposlogger.writeTraceData(area);
		return area;
	}

	/* PageModeDescriptor */
	public int getPageModeDescriptor() throws JposException
	{
		_jposlogger.writeTraceTop(1, "PageModeDescriptor", "");
		checkOpened();
		_jposlogger.writeTraceData(CBM_iPageModeDescriptor);
		return CBM_iPageModeDescriptor;
	}

	/* PageModeHorizontalPosition */
	public int getPageModeHorizontalPosition() throws JposException
	{
		_jposlogger.writeTraceTop(1, "PageModeHorizontalPosition", "");
		checkOpened();
		_jposlogger.writeTraceData(CBM_iPageModeHorizontalPosition);
		return CBM_iPageModeHorizontalPosition;
	}
	public void setPageModeHorizontalPosition(int position) throws JposException
	{
		_jposlogger.writeTraceTop(2, "PageModeHorizontalPosition", "position=" + position);
		checkOpened();

		// Only the page-mode station and the sign are checked; the position is not compared with
		// PageModeArea.
		if (CBM_iPageModeStation != 2 || position < 0) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		CBM_iPageModeHorizontalPosition = position;

		_jposlogger.writeTraceMsg("Success. -- " + "PageModeHorizontalPosition=" + CBM_iPageModeHorizontalPosition);
	}

	/* PageModePrintArea */
	public String getPageModePrintArea() throws JposException
	{
		_jposlogger.writeTraceTop(1, "PageModePrintArea", "");
		checkOpened();
		String area = "";
		if (CBM_iPageModeStation == 2) {
			area = "" + CBM_iPageModePrintArea[0] + "," + CBM_iPageModePrintArea[1] + "," +
					CBM_iPageModePrintArea[2] + "," + CBM_iPageModePrintArea[3];
		}
		_jposlogger.writeTraceData(area);
		return area;
	}
	public void setPageModePrintArea(String area) throws JposException
	{
		_jposlogger.writeTraceTop(2, "PageModePrintArea", "area=" + area);
		checkOpened();
		boolean ok = false;
		int[] areaValues = new int[4];

		if (CBM_iPageModeStation == 2) {
			int idx = 0;
			// A null area throws NullPointerException, and a non-numeric token throws
			// NumberFormatException, not JposException. Tokens after the fourth are ignored.
			String[] tokens = area.split(",");
			for (int i = 0; i < tokens.length; i++) {
				areaValues[idx] = Integer.parseInt(tokens[i]);
				if (++idx >= 4) {
					break;
				}
			}
			// Fewer than four numbers leaves ok false, which raises 106.
			if (idx == 4) {
				ok = true;
				int x1 = areaValues[0];
				int y1 = areaValues[1];
				if (x1 < 0 || CBM_iPageModeArea[0] < x1 || y1 < 0 || CBM_iPageModeArea[1] < y1) {
					ok = false;
				}
				// Both the origin and origin plus extent must lie inside PageModeArea, with edges
				// inclusive. With an area of 512,936, "0,0,512,936" passes, but "10,0,512,0" fails
				// because x2 is 522.
				int x2 = x1 + areaValues[2];
				int y2 = y1 + areaValues[3];
				if (x2 < 0 || CBM_iPageModeArea[0] < x2 || y2 < 0 || CBM_iPageModeArea[1] < y2) {
					ok = false;
				}
			}
		}

		if (!ok) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		// The fields are written only after validation, so a rejected area leaves the previous
		// print area in place.
		CBM_iPageModePrintArea[0] = areaValues[0];
		CBM_iPageModePrintArea[1] = areaValues[1];
		CBM_iPageModePrintArea[2] = areaValues[2];
		CBM_iPageModePrintArea[3] = areaValues[3];

		String printArea = "" + CBM_iPageModePrintArea[0] + "," +
				CBM_iPageModePrintArea[1] + "," +
				CBM_iPageModePrintArea[2] + "," +
				CBM_iPageModePrintArea[3];

		_jposlogger.writeTraceMsg("Success. -- " + "PageModePrintArea=" + printArea);
	}

	/* PageModePrintDirection */
	public int getPageModePrintDirection() throws JposException
	{
		_jposlogger.writeTraceTop(1, "PageModePrintDirection", "");
		checkOpened();
		_jposlogger.writeTraceData(CBM_iPageModePrintDirection);
		return CBM_iPageModePrintDirection;
	}
	public void setPageModePrintDirection(int direction) throws JposException
	{
		_jposlogger.writeTraceTop(2, "PageModePrintDirection", "direction=" + direction);
		checkOpened();
		boolean ok = false;

		if (CBM_iPageModeStation == 2) {
			// Only directions 1 to 4 in page mode are stored. Anything else throws 106 and the old
			// direction stays.
			switch (direction) {
				case 1 :
				case 2 :
				case 3 :
				case 4 :
					ok = true;
					break;
				default:
					break;
			}
		}

		if (!ok) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		CBM_iPageModePrintDirection = direction;

		_jposlogger.writeTraceMsg("Success. -- " + "PageModePrintDirection=" + CBM_iPageModePrintDirection);
	}

	/* PageModeStation */
	public int getPageModeStation() throws JposException
	{
		_jposlogger.writeTraceTop(1, "PageModeStation", "");
		checkOpened();
		_jposlogger.writeTraceData(CBM_iPageModeStation);
		return CBM_iPageModeStation;
	}
	public void setPageModeStation(int station) throws JposException
	{
		_jposlogger.writeTraceTop(2, "PageModeStation", "station=" + station);
		checkOpened();

		// Only station 2 is accepted. Any other value throws 106 and keeps the current station.
		if (station != 2) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		// Defaults are reset only when entering page mode. Setting 2 again keeps the current
		// positions, direction and area.
		if (CBM_iPageModeStation != 2) {
			CBM_iPageModeStation = station;
			CBM_iPageModeDescriptor = 10;
			CBM_iPageModeVerticalPosition = 0;
			CBM_iPageModeHorizontalPosition = 0;
			CBM_iPageModePrintDirection = 1;
			CBM_iPageModeArea[0] = CBM_iRecLineWidth;
			// The area height is 936 in map mode 1 units, converted to the current mode.
			CBM_iPageModeArea[1] = ConvertMapModeV(1, CBM_iMapMode, 936);
			if (CBM_iUseNVRAM != 1) { // NVRAM not in use
				// Without NVRAM the descriptor becomes 10 | 5, which is 15.
				CBM_iPageModeDescriptor = CBM_iPageModeDescriptor | 5;
			}
		}

		_jposlogger.writeTraceMsg("Success. -- " + "CBM_iPageModeStation=" + CBM_iPageModeStation);
	}

	/* PageModeVerticalPosition */
	public int getPageModeVerticalPosition() throws JposException
	{
		_jposlogger.writeTraceTop(1, "PageModeVerticalPosition", "");
		checkOpened();
		_jposlogger.writeTraceData(CBM_iPageModeVerticalPosition);
		return CBM_iPageModeVerticalPosition;
	}
	public void setPageModeVerticalPosition(int position) throws JposException
	{
		_jposlogger.writeTraceTop(2, "PageModeVerticalPosition", "position=" + position);
		checkOpened();

		if (CBM_iPageModeStation != 2 || position < 0) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		CBM_iPageModeVerticalPosition = position;

		_jposlogger.writeTraceMsg("Success. -- " + "PageModeVerticalPosition=" + CBM_iPageModeVerticalPosition);
	}

	/************************************************************************/
	/*                                                                      */
	/*  RotateSpecial				                                        */
	/*                                                                      */
	/************************************************************************/
	public int getRotateSpecial() throws JposException {
		_jposlogger.writeTraceTop(1, "RotateSpecial", "");
		checkOpened();
		_jposlogger.writeTraceData(CBM_iRotateSpecial);
		return CBM_iRotateSpecial;
	}

	public synchronized void setRotateSpecial(int rotateSpecial) throws JposException {
		_jposlogger.writeTraceTop(2, "RotateSpecial", "rotateSpecial=" + rotateSpecial);
		checkOpened();

		// Only 1, 257, 258 and 259 are accepted. Any other value throws 106 and leaves
		// RotateSpecial unchanged.
		switch (rotateSpecial) {
			case 1:
			case 257:
			case 258:
			case 259:
				break;
			default:
				throw new JposException(106,
						"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		CBM_iRotateSpecial = rotateSpecial;

		_jposlogger.writeTraceMsg("Success. -- " + "RotateSpecial=" + CBM_iRotateSpecial);
	}

	/************************************************************************/
	/*                                                                      */
	/*  RecLine																*/
	/*                                                                      */
	/************************************************************************/
	/* RecLineChars */
	public int getRecLineChars() throws JposException
	{
		_jposlogger.writeTraceTop(1, "RecLineChars", "");
		checkOpenClaimEnable();

		if (CBM_bCapRecPresent == false) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		_jposlogger.writeTraceData(CBM_iRecLineChars);
		return CBM_iRecLineChars;
	}

	/**
	 * Snaps the request to a listed width and recomputes font, height, spacing, char space, and
	 * the paper-cut and sideways limits from that one list entry.
	 */
	public synchronized void setRecLineChars(int recLineChars) throws JposException {
		_jposlogger.writeTraceTop(2, "RecLineChars", "recLineChars=" + recLineChars);
		checkOpenClaimEnable();

		if (CBM_bCapRecPresent == false) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		if (recLineChars <= 0) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		int[] recLineChars_int = super.convertStrListToIntArray(CBM_strRecLineCharsList);
		int[] recLineHeight_int = super.convertStrListToIntArray(CBM_strRecLineHeightList);
		super.convertStrListToIntArray(CBM_strRecLineSpacingList);
		int[] charWidth_int = super.convertStrListToIntArray(CBM_strCharWidthList);
		int[] fontType_int = super.convertStrListToIntArray(CBM_strFontTypeList);
		int[] charSpace_int = super.convertStrListToIntArray(CBM_strCharSpaceList);


		// The last list entry is treated as the maximum, so the list is expected in ascending
		// order.
		if (recLineChars > recLineChars_int[recLineChars_int.length - 1]) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		// pick the smallest listed line width that fits the requested value
		int idx = 0;
		// Requests at or below the first entry keep idx 0. With the list "42,56", a request of 30
		// gives 42 and a request of 50 gives 56.
		for (int i = 0; i < recLineChars_int.length - 1; i++) {
			if (recLineChars_int[i] < recLineChars && recLineChars <= recLineChars_int[i + 1]) {
				idx = i + 1;
			}
		}

		CBM_iCharFontType = fontType_int[idx];
		CBM_iRecLineChars = recLineChars_int[idx];
		// List heights are in map mode 1 units and are converted to the current mode.
		CBM_iRecLineHeight = ConvertMapModeV(1, CBM_iMapMode, recLineHeight_int[idx]);
		// Spacing is raised to at least the new line height but never lowered here.
		if (CBM_iRecLineHeight > CBM_iRecLineSpacing) {
			CBM_iRecLineSpacing = CBM_iRecLineHeight;
		}
		CBM_iCharSpace = charSpace_int[idx];

		// The limits below are computed in dots, so sizes are converted back from map-mode units
		// first.
		int nAtPaperCutLine = changeDotModeV(CBM_iRecLineSpacing);
		int nPrintPitch = changeDotModeH(CBM_iRecLineWidth);
		int nRecsize = changeDotModeV(CBM_iRecLineHeight);

		CBM_iRecLinesToPaperCut = calcRecLinesToPaperCut(nAtPaperCutLine);
		CBM_iRecSidewaysMaxChars = calcRecSidewaysMaxChars(charWidth_int[idx]);
		// The first list entry's height is passed here, not the selected one.
		CBM_iRecSidewaysMaxLines = calcRecSidewaysMaxLines(nPrintPitch, recLineHeight_int[0], nRecsize, nAtPaperCutLine);

		// This stores the list index, not the character count.
		CBM_CurrentPrinterSetting.setLineChars(idx);

		setRecCharacterFontInfo();

		_jposlogger.writeTraceMsg("Success. -- " + "RecLineChars=" + CBM_iRecLineChars);
	}

	/**
	 * Same recomputation as setRecLineChars, but with no state checks and no tracing. idx must
	 * already be a valid index into every list, or an ArrayIndexOutOfBoundsException follows.
	 */
	public synchronized void setRecLineCharsMacro(int idx) throws JposException {

		int[] recLineChars_int = super.convertStrListToIntArray(CBM_strRecLineCharsList);
		int[] recLineHeight_int = super.convertStrListToIntArray(CBM_strRecLineHeightList);
		super.convertStrListToIntArray(CBM_strRecLineSpacingList);
		int[] charWidth_int = super.convertStrListToIntArray(CBM_strCharWidthList);
		int[] fontType_int = super.convertStrListToIntArray(CBM_strFontTypeList);
		int[] charSpace_int = super.convertStrListToIntArray(CBM_strCharSpaceList);

		CBM_iCharFontType = fontType_int[idx];
		CBM_iRecLineChars = recLineChars_int[idx];
		CBM_iRecLineHeight = ConvertMapModeV(1, CBM_iMapMode, recLineHeight_int[idx]);
		if (CBM_iRecLineHeight > CBM_iRecLineSpacing) {
			CBM_iRecLineSpacing = CBM_iRecLineHeight;
		}
		CBM_iCharSpace = charSpace_int[idx];

		int nAtPaperCutLine = changeDotModeV(CBM_iRecLineSpacing);
		int nPrintPitch = changeDotModeH(CBM_iRecLineWidth);
		int nRecsize = changeDotModeV(CBM_iRecLineHeight);

		CBM_iRecLinesToPaperCut = calcRecLinesToPaperCut(nAtPaperCutLine);
		CBM_iRecSidewaysMaxChars = calcRecSidewaysMaxChars(charWidth_int[idx]);
		CBM_iRecSidewaysMaxLines = calcRecSidewaysMaxLines(nPrintPitch, recLineHeight_int[0], nRecsize, nAtPaperCutLine);

		CBM_CurrentPrinterSetting.setLineChars(idx);

		setRecCharacterFontInfo();

	}

	/**
	 * The list can be read once the device is opened, without claim or enable, unlike RecLineChars
	 * itself.
	 */
	public String getRecLineCharsList() throws JposException
	{
		_jposlogger.writeTraceTop(1, "RecLineCharsList", "");
		checkOpened();

		if (CBM_bCapRecPresent == false) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		_jposlogger.writeTraceData(CBM_strRecLineCharsList);
		return CBM_strRecLineCharsList;
	}

	/* RecLineHeight */
	public int getRecLineHeight() throws JposException
	{
		_jposlogger.writeTraceTop(1, "RecLineHeight", "");
		checkOpenClaimEnable();

		if (CBM_bCapRecPresent == false) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		_jposlogger.writeTraceData(CBM_iRecLineHeight);
		return CBM_iRecLineHeight;
	}
	public synchronized void setRecLineHeight(int recLineHeight) throws JposException
	{
		_jposlogger.writeTraceTop(2, "RecLineHeight", "recLineHeight" + recLineHeight);
		checkOpenClaimEnable();

		if (CBM_bCapRecPresent == false) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		// Non-positive heights throw 106.
		if (recLineHeight <= 0) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		_jposlogger.writeTraceMsg("Success.");

	}

	/* RecLineSpacing */
	public int getRecLineSpacing() throws JposException
	{
		_jposlogger.writeTraceTop(1, "RecLineSpacing", "");
		checkOpenClaimEnable();

		if (CBM_bCapRecPresent == false) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		_jposlogger.writeTraceData(CBM_iRecLineSpacing);
		return CBM_iRecLineSpacing;
	}

  /***********************************************************************
   ** Description: 行間をセットします。
   ** Parameters:  recLineSpacing int
   **     recLineSpacing :行間
   ** Return:  void
   ** Exception: JposException
   ***********************************************************************/
  public synchronized void setRecLineSpacing(int recLineSpacing) throws JposException {
    _jposlogger.writeTraceTop(2, "RecLineSpacing", "recLineSpacing=" + recLineSpacing);

    // State is checked before the capability, so a closed, unclaimed or disabled device reports
    // that error even when there is no receipt station.
    checkOpenClaimEnable();

    if (!CBM_bCapRecPresent) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    // Zero is rejected along with negatives.
    if (recLineSpacing <= 0) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    int iWkLeft = 0;

    // 上限は255ドット
    if (changeDotModeV(recLineSpacing) > 255) {
      // When the request exceeds 255 dots, the stored spacing is 255 dots expressed in the current
      // map mode. The line-height floor below is not applied on this path.
      CBM_iRecLineSpacing = ConvertMapModeV(1, CBM_iMapMode, 255);
    }
    else {
      // Below the ceiling, spacing is never less than the current line height. For example, with
      // RecLineHeight 24, a request of 20 stores 24 and a request of 30 stores 30.
      if (CBM_iRecLineHeight > recLineSpacing) {
        CBM_iRecLineSpacing = CBM_iRecLineHeight;
      }
      else {
        CBM_iRecLineSpacing = recLineSpacing;
      }
    }

    // These conversions must come after CBM_iRecLineSpacing is assigned. The derived values below
    // are based on the stored, clamped spacing, not on the raw argument.
    int tmpLineSpc = changeDotModeV(CBM_iRecLineSpacing);
    int lineWidthDots = changeDotModeH(CBM_iRecLineWidth);
    int tmpFontHRatio = changeDotModeV(CBM_iRecLineHeight);

    // Only element 0 of the parsed list is used below.
    int[] tmpLineHeight = super.convertStrListToIntArray(CBM_strRecLineHeightList);

    // Both derived properties are recomputed on every spacing change, so their getters return
    // values that match the latest spacing.
    CBM_iRecLinesToPaperCut = calcRecLinesToPaperCut(tmpLineSpc);
    CBM_iRecSidewaysMaxLines = calcRecSidewaysMaxLines(lineWidthDots, tmpLineHeight[0], tmpFontHRatio, tmpLineSpc);

    // The current printer setting gets the clamped value, not the argument as passed.
    CBM_CurrentPrinterSetting.setLineSpace(CBM_iRecLineSpacing);


    _jposlogger.writeTraceMsg("Success. -- RecLineSpacin=" + CBM_iRecLineSpacing);
  }

  /***********************************************************************
   ** Description: 1行の幅を返します。
   ** Parameters:
   ** Return: int
   ** Exception: JposException
   ***********************************************************************/
  public int getRecLineWidth() throws JposException {
    _jposlogger.writeTraceTop(1, "RecLineWidth", "");

    checkOpenClaimEnable();

    if (!CBM_bCapRecPresent) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    _jposlogger.writeTraceData(CBM_iRecLineWidth);

    return CBM_iRecLineWidth;
  }

  /***********************************************************************
   ** Description: Letter quality の設定を返します。
   ** Parameters:
   ** Return: boolean
   ** Exception: JposException
   ***********************************************************************/
  public boolean getRecLetterQuality() throws JposException {
    _jposlogger.writeTraceTop(1, "RecLetterQuality", "");

    checkOpenClaimEnable();

    if (!CBM_bCapRecPresent) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    _jposlogger.writeTraceData(CBM_bRecLetterQuality);

    return CBM_bRecLetterQuality;
  }

  public synchronized void setRecLetterQuality(boolean recLetterQuality) throws JposException {
    _jposlogger.writeTraceTop(2, "RecLetterQuality", "recLetterQuality=" + recLetterQuality);

    checkOpenClaimEnable();

    if (!CBM_bCapRecPresent) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    CBM_bRecLetterQuality = recLetterQuality;

    // The local flag and the current printer setting are updated together so both hold the same
    // value.
    CBM_CurrentPrinterSetting.setLetterQuality(recLetterQuality);

    _jposlogger.writeTraceMsg("Success.");
  }

  public boolean getRecEmpty() throws JposException {
    _jposlogger.writeTraceTop(1, "RecEmpty", "");

    checkOpenClaimEnable();

    if (!CBM_bCapRecPresent) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    _jposlogger.writeTraceData(CBM_bRecEmpty);

    return (CBM_bRecEmpty);
  }

  public boolean getRecNearEnd() throws JposException {
    _jposlogger.writeTraceTop(1, "RecNearEnd", "");

    checkOpenClaimEnable();

    if (!CBM_bCapRecPresent) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    _jposlogger.writeTraceData(CBM_bRecNearEnd);

    return CBM_bRecNearEnd;
  }

  public int getRecSidewaysMaxChars() throws JposException {
    _jposlogger.writeTraceTop(1, "RecSidewaysMaxChars", "");

    checkOpenClaimEnable();

    if (!CBM_bCapRecPresent) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    // Without the left-90 rotation capability this returns 0 before tracing, so the zero result is
    // not logged.
    if (!CBM_bCapRecLeft90) {
      return 0;
    }

    _jposlogger.writeTraceData(CBM_iRecSidewaysMaxChars);

    return CBM_iRecSidewaysMaxChars;
  }

  public int getRecSidewaysMaxLines() throws JposException {
    _jposlogger.writeTraceTop(1, "RecSidewaysMaxLines", "");

    checkOpenClaimEnable();

    if (!CBM_bCapRecPresent) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    // Without the left-90 rotation capability this returns 0 before tracing, so the zero result is
    // not logged.
    if (!CBM_bCapRecLeft90) {
      return 0;
    }

    int iRet;

    if (CBM_iRecLineSpacing > CBM_CurrentPrinterSetting.getCharHeight()) {
      iRet = CBM_iRecLineSpacing;
    } else {
      iRet = CBM_CurrentPrinterSetting.getCharHeight();
    }
    iRet = CBM_iRecSidewaysMaxLines;

    _jposlogger.writeTraceData(CBM_iRecSidewaysMaxLines);

    return iRet;
  }

  public int getRecLinesToPaperCut() throws JposException {
    _jposlogger.writeTraceTop(1, "RecLinesToPaperCut", "");

    checkOpenClaimEnable();

    if (!CBM_bCapRecPresent) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    // Returns the value last computed by setRecLineSpacing. It is not recalculated here.
    int iRet = CBM_iRecLinesToPaperCut;

    _jposlogger.writeTraceData(iRet);

    return iRet;
  }

  public String getRecBarCodeRotationList() throws JposException {
    _jposlogger.writeTraceTop(1, "RecBarCodeRotationList", "");

    // Only requires the device to be open. Claim and enable are not needed to read this list.
    checkOpened();

    if (!CBM_bCapRecPresent) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    _jposlogger.writeTraceData(CBM_strRecBarCodeRotationList);

    return CBM_strRecBarCodeRotationList;
  }

  public String getRecBitmapRotationList() throws JposException {
    _jposlogger.writeTraceTop(1, "RecBitmapRotationList", "");

    // Only requires the device to be open. Claim and enable are not needed to read this list.
    checkOpened();

    if (!CBM_bCapRecPresent) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    _jposlogger.writeTraceData(CBM_strRecBitmapRotationList);

    return CBM_strRecBitmapRotationList;
  }

  public int getRecCartridgeState() throws JposException {
    _jposlogger.writeTraceTop(1, "RecCartridgeState", "");

    // Requires open and claimed, but not enabled, unlike most getters here. There is no receipt
    // capability check.
    checkOpenClaim();

    _jposlogger.writeTraceData(CBM_iRecCartridgeState);

    return CBM_iRecCartridgeState;
  }

  public int getRecCurrentCartridge() throws JposException {
    _jposlogger.writeTraceTop(1, "RecCurrentCartridge", "");

    checkOpenClaimEnable();

    if (!CBM_bCapRecPresent) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    _jposlogger.writeTraceData(CBM_iRecCurrentCartridge);

    return CBM_iRecCurrentCartridge;

  }

  /**
   * Accepts a cartridge value only if each of its bits is set in CBM_iCapRecColor. No receipt
   * capability check is made here.
   */
  public synchronized void setRecCurrentCartridge(int cartridge) throws JposException {
    _jposlogger.writeTraceTop(2, "RecCurrentCartridge (No support)", "cartridge=" + cartridge);

    checkOpenClaimEnable();

    // Subset test. With CBM_iCapRecColor 3, cartridge 2 passes (3 & 2 == 2) and cartridge 4 fails
    // (3 & 4 == 0). Cartridge 0 always passes because x & 0 == 0.
    if ((CBM_iCapRecColor & cartridge) == cartridge) {
      CBM_iRecCurrentCartridge = cartridge;

      return;
    }

    throw new JposException(JposConst.JPOS_E_ILLEGAL,
        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
  }

  public int getJrnLineChars() throws JposException {
    _jposlogger.writeTraceTop(1, "JrnLineChars", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_iJrnLineChars);

    return (CBM_iJrnLineChars);
  }

  public synchronized void setJrnLineChars(int jrnLineChars) throws JposException {
    _jposlogger.writeTraceTop(2, "JrnLineChars", "jrnLineChars=" + jrnLineChars);

    checkOpenClaimEnable();

    // Stored as given, with no range or capability check.
    CBM_iJrnLineChars = jrnLineChars;

    _jposlogger.writeTraceMsg("Success.");
  }

  public String getJrnLineCharsList() throws JposException {
    _jposlogger.writeTraceTop(1, "JrnLineCharsList (No support)", "");

    checkOpened();

    // Always throws once the device is open. No list is ever returned.
    throw new JposException(JposConst.JPOS_E_ILLEGAL,
        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
  }

  public int getJrnLineHeight() throws JposException {
    _jposlogger.writeTraceTop(1, "JrnLineHeight", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_iJrnLineHeight);

    return (CBM_iJrnLineHeight);
  }

  public synchronized void setJrnLineHeight(int jrnLineHeight) throws JposException {
    _jposlogger.writeTraceTop(2, "JrnLineHeight", "jrnLineHeight=" + jrnLineHeight);

    checkOpenClaimEnable();

    // Stored as given, with no range or capability check.
    CBM_iJrnLineHeight = jrnLineHeight;

    _jposlogger.writeTraceMsg("Success.");
  }

  public int getJrnLineSpacing() throws JposException {
    _jposlogger.writeTraceTop(1, "JrnLineSpacing", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_iJrnLineSpacing);

    return CBM_iJrnLineSpacing;
  }

  public synchronized void setJrnLineSpacing(int jrnLineSpacing) throws JposException {
    _jposlogger.writeTraceTop(2, "JrnLineSpacing", "jrnLineSpacing=" + jrnLineSpacing);

    checkOpenClaimEnable();

    // Stored as given. Unlike the receipt setter, there is no 255-dot ceiling or line-height
    // floor, and no derived values are recomputed.
    CBM_iJrnLineSpacing = jrnLineSpacing;

    _jposlogger.writeTraceMsg("Success.");
  }

  public int getJrnLineWidth() throws JposException {
    _jposlogger.writeTraceTop(1, "JrnLineWidth", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_iJrnLineWidth);

    return (CBM_iJrnLineWidth);
  }

  public boolean getJrnLetterQuality() throws JposException {
    _jposlogger.writeTraceTop(1, "JrnLetterQuality", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_bJrnLetterQuality);

    return CBM_bJrnLetterQuality;
  }

  public synchronized void setJrnLetterQuality(boolean jrnLetterQuality) throws JposException {
    _jposlogger.writeTraceTop(2, "JrnLetterQuality", "jrnLetterQuality=" + jrnLetterQuality);

    checkOpenClaimEnable();

    CBM_bJrnLetterQuality = jrnLetterQuality;

    _jposlogger.writeTraceMsg("Success.");
  }

  public boolean getJrnEmpty() throws JposException {
    _jposlogger.writeTraceTop(1, "JrnEmpty", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_bJrnEmpty);

    return (CBM_bJrnEmpty);
  }

  public boolean getJrnNearEnd() throws JposException {
    _jposlogger.writeTraceTop(1, "JrnNearEnd", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_bJrnNearEnd);

    return (CBM_bJrnNearEnd);
  }

  public int getJrnCartridgeState() throws JposException {
    _jposlogger.writeTraceTop(1, "JrnCartridgeState", "");

    // Requires open and claimed, but not enabled.
    checkOpenClaim();

    _jposlogger.writeTraceData(CBM_iJrnCartridgeState);

    return (CBM_iJrnCartridgeState);
  }

  public int getJrnCurrentCartridge() throws JposException {
    _jposlogger.writeTraceTop(1, "JrnCurrentCartridge", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_iJrnCurrentCartridge);

    return (CBM_iJrnCurrentCartridge);
  }

  public synchronized void setJrnCurrentCartridge(int cartridge) throws JposException {
    _jposlogger.writeTraceTop(2, "JrnCurrentCartridge (No support)", "cartridge=" + cartridge);

    checkOpenClaimEnable();

    // Always throws after the state check, so the journal cartridge cannot be changed through this
    // service.
    throw new JposException(JposConst.JPOS_E_ILLEGAL,
        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
  }

  public int getSlpLineChars() throws JposException {
    _jposlogger.writeTraceTop(1, "SlpLineChars", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_iSlpLineChars);

    return (CBM_iSlpLineChars);
  }

  public synchronized void setSlpLineChars(int recLineChars) throws JposException {
    _jposlogger.writeTraceTop(2, "SlpLineChars", "recLineChars=" + recLineChars);

    checkOpenClaimEnable();

    // Stored as given, with no range or capability check.
    CBM_iSlpLineChars = recLineChars;

    _jposlogger.writeTraceMsg("Success.");
  }

  public String getSlpLineCharsList() throws JposException {
    _jposlogger.writeTraceTop(1, "SlpLineCharsList (No support)", "");

    checkOpened();

    // Always throws once the device is open. No list is ever returned.
    throw new JposException(JposConst.JPOS_E_ILLEGAL,
        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
  }

  public int getSlpLineHeight() throws JposException {
    _jposlogger.writeTraceTop(1, "SlpLineHeight", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_iSlpLineHeight);

    return (CBM_iSlpLineHeight);
  }

  public synchronized void setSlpLineHeight(int recLineHeight) throws JposException {
    _jposlogger.writeTraceTop(2, "SlpLineHeight", "recLineHeight=" + recLineHeight);

    checkOpenClaimEnable();

    // Stored as given, with no range or capability check.
    CBM_iSlpLineHeight = recLineHeight;

    _jposlogger.writeTraceMsg("Success.");
  }

  public int getSlpLineSpacing() throws JposException {
    _jposlogger.writeTraceTop(1, "SlpLineSpacing", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_iSlpLineSpacing);

    return (CBM_iSlpLineSpacing);
  }

  public synchronized void setSlpLineSpacing(int recLineSpacing) throws JposException {
    _jposlogger.writeTraceTop(2, "SlpLineSpacing", "recLineSpacing=" + recLineSpacing);

    checkOpenClaimEnable();

    // Stored as given. There is no clamp, and no slip-derived values are recomputed.
    CBM_iSlpLineSpacing = recLineSpacing;

    _jposlogger.writeTraceMsg("Success.");
  }

  public int getSlpLineWidth() throws JposException {
    _jposlogger.writeTraceTop(1, "SlpLineWidth", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_iSlpLineWidth);

    return CBM_iSlpLineWidth;
  }

  public boolean getSlpLetterQuality() throws JposException {
    _jposlogger.writeTraceTop(1, "SlpLetterQuality", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_bSlpLetterQuality);

    return CBM_bSlpLetterQuality;
  }

  public synchronized void setSlpLetterQuality(boolean recLetterQuality) throws JposException {
    _jposlogger.writeTraceTop(2, "SlpLetterQuality", "recLetterQuality=" + recLetterQuality);

    checkOpenClaimEnable();

    // Only the local flag changes. The current printer setting is not updated, unlike in the
    // receipt setter.
    CBM_bSlpLetterQuality = recLetterQuality;

    _jposlogger.writeTraceMsg("Success.");
  }

  public boolean getSlpEmpty() throws JposException {
    _jposlogger.writeTraceTop(1, "SlpEmpty", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_bSlpEmpty);

    return (CBM_bSlpEmpty);
  }

  public boolean getSlpNearEnd() throws JposException {
    _jposlogger.writeTraceTop(1, "SlpNearEnd", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_bSlpNearEnd);

    return (CBM_bSlpNearEnd);
  }

  public int getSlpSidewaysMaxChars() throws JposException {
    _jposlogger.writeTraceTop(1, "SlpSidewaysMaxChars", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_iSlpSidewaysMaxChars);

    return (CBM_iSlpSidewaysMaxChars);
  }

  public int getSlpSidewaysMaxLines() throws JposException {
    _jposlogger.writeTraceTop(1, "SlpSidewaysMaxLines", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_iSlpSidewaysMaxLines);

    return (CBM_iSlpSidewaysMaxLines);
  }

  public int getSlpMaxLines() throws JposException {
    _jposlogger.writeTraceTop(1, "SlpMaxLines", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_iSlpMaxLines);

    return (CBM_iSlpMaxLines);
  }

  public int getSlpLinesNearEndToEnd() throws JposException {
    _jposlogger.writeTraceTop(1, "SlpLinesNearEndToEnd", "");

    checkOpenClaimEnable();

    _jposlogger.writeTraceData(CBM_iSlpLinesNearEndToEnd);

    return (CBM_iSlpLinesNearEndToEnd);
  }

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
		boolean 			opened = false;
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
						opened = true;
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
		if (opened == false)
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
				byte[] vendorBytes = CBM_BaseCommPort.getVendorName();
				if (vendorBytes == null)
				{	throw new JposException(JposConst.JPOS_E_ILLEGAL,60001,"VenderName is null");	}
				String vendorName = null;
				// Each byte is cast to a char on its own. An empty array leaves vendorName null,
				// and the resulting exception ends up as 60002.
				for(int i = 0;i < vendorBytes.length;i++)
				{
					if (vendorName == null)
						vendorName = String.valueOf((char)vendorBytes[i]);
					else
						vendorName += String.valueOf((char)vendorBytes[i]);
				}
				if (vendorName.indexOf("CITIZEN") == -1 && vendorName.indexOf("CBM") == -1)
				{
					if (vendorName.indexOf("EPSON") != -1)
					{	throw new JposException(JposConst.JPOS_E_ILLEGAL,60001,"VenaerName is other name");	}
					throw new JposException(JposConst.JPOS_E_ILLEGAL,60001,"VenaerName is other name");
				}
			}
			catch(JposException e)
			{	throw e;	}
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
		long startTime = System.currentTimeMillis();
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
				if (timeout < (System.currentTimeMillis() - startTime) && timeout != JposConst.JPOS_FOREVER)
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
				if (timeout < (System.currentTimeMillis() - startTime))
					throw new JposException(JposConst.JPOS_E_TIMEOUT,"The physical device can not be claimed for exclusive access.");
				// The time already spent waiting for the lock is taken off the port timeout. For
				// example, a 1000 ms timeout after 300 ms of lock polling leaves 700 ms for
				// openPort.
				openPort(timeout - (int)(System.currentTimeMillis() - startTime));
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
		boolean clearOk = true;
		CBM_iState = JposConst.JPOS_S_IDLE;
		CBM_iErrorLevel = POSPrinterConst.PTR_EL_NONE;
		CBM_strErrorString = "";
		CBM_JposAsyncQueue.clearAll();
		bAsyncRetryClear = true;
		clearOutputEvent();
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
			clearOk = false;
		}
		// Automatic status is re-enabled only if the clear command did not fail. Errors from this
		// write are ignored.
		if (clearOk == true)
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

	public synchronized void directIO(int command,int[] data,Object object)
				    throws JposException
	{
		_jposlogger.writeTraceTop(0,"directIO","command=" + command);
		checkOpenClaimEnable();
		CBM_PrintDataByteArray printdata = performDirectIO(command, data, object);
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
		int xLow = x % 256;
		int xHigh = x / 256;
		int yLow = y % 256;
		int yHigh = y / 256;
		int widthLow = width % 256;
		int widthHigh = width / 256;
		int heightLow = height % 256;
		int heightHigh = height / 256;
		//Set print area in page mode
		byte[] areaCommand = new byte[10];
		areaCommand[0] = 0x1b;
		areaCommand[1] = (byte)'W';
		areaCommand[2] = (byte)xLow;
		areaCommand[3] = (byte)xHigh;
		areaCommand[4] = (byte)yLow;
		areaCommand[5] = (byte)yHigh;
		areaCommand[6] = (byte)widthLow;
		areaCommand[7] = (byte)widthHigh;
		areaCommand[8] = (byte)heightLow;
		areaCommand[9] = (byte)heightHigh;
		printdata.append(areaCommand);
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

	/**
	 * Send command to Printer for Page Mode.
	 * @param control Specifies the Page Mode command to be executed. 
	 * @exception JposException
	 */
	public synchronized void pageModePrint(int control) throws JposException 
	{
		_jposlogger.writeTraceTop(0, "pageModePrint", "control=" + control);
		this.checkOpenClaimEnable();
		
		if (! this.CBM_bCapRecPageMode)
		{
			JposException exception = new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
			_jposlogger.writeTraceErr(exception);
			throw (exception);
		}
		
		// Page mode works only on station 2 and only while no rotation is active.
		if (this.CBM_iPageModeStation != 2 || this.CBM_iRotateMode != 1){
			throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}else{
			// Repeating the current state is a no-op. Unknown control values fall through to the
			// default case and are ignored.
			if (control != this.CBM_iPageModePrintState){
				switch(control){
				case 1:
					this.CBM_iPageModePrintState = control;
					this.PageModePrintBuf = new Vector();
					break;
				case 2:
					// Printing the page is allowed only while buffering, and it leaves the state
					// at 1 so more data can follow.
					if (this.CBM_iPageModePrintState != 1){
						throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
					}else{
						this.PrintPageModeData();
					}
					break;
				case 3:
					this.PrintPageModeData();
					// falls through: leaving page mode also discards the buffer
				case 4:
					// Because state 3 equals control 3 and is skipped above, this throw is reached
					// only by control 4 outside page mode.
					if (this.CBM_iPageModePrintState != 3){
						this.PageModePrintBuf.removeAllElements();
						this.CBM_iPageModePrintState = 3;					
					}else{
						throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
					}
					break;
				default:
					break;
				}
			}
		}
		_jposlogger.writeTraceMsg("pageModePrint success.");
	}

	public synchronized void printTwoNormal(int station, String data1, String data2) throws JposException {
		_jposlogger.writeTraceTop(0,"printTwoNormal (No support)", "station=" + station + ", data1=" + data1 + ", data2=" + data2);
		this.checkOpenClaimEnable();
		throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
	}

	/** Set Image String for Logo. */
	public synchronized void setLogo(int location, String data) throws JposException 
	{
		
		_jposlogger.writeTraceTop(0, "setLogo", "location=" + location + ", data=" + data);
		this.checkOpenClaimEnable();
		
		if (data == null)
		{
			throw new JposException(106, "String data was not specified");
		}

		int datalen = data.length();
		// Each sequence is four characters long, so the last start index checked is datalen-4. A
		// four-character string is checked at index 0 only.
		for (int i = 0; i < (datalen-3); i++){
			// A logo may not contain the top or bottom logo sequences themselves.
			if (data.startsWith("\u001b|tL", i) || data.startsWith("\u001b|bL", i)){
				throw new JposException(106, "An invalid string was specified");
			}
		}
		switch (location){
		case 1: 
			this.CBM_CurrentPrinterSetting.setTopLogo(data);
			break;
		case 2:
			this.CBM_CurrentPrinterSetting.setBottomLogo(data);
			break;
		default:
			throw new JposException(106, "An invalid location was specified");
		}
		_jposlogger.writeTraceMsg("setLogo success.");
	}
	
	public synchronized void transactionPrint(int station, int control) throws JposException
	{
		_jposlogger.writeTraceTop(0, "transactionPrint", "station=" + station + ", control=" + control);
		this.checkOpenClaimEnable();
		if (station != 2)
		{
			throw new JposException(106);
		}

		if (control != 11 && control != 12)
		{
			throw new JposException(106);
		}
		try
		{
			if (control == 11)
			{
				// A second control 11 keeps what is already collected. Control 12 without 11 sends
				// whatever the vector holds, possibly nothing.
				if (!bTransactionPrint)
				{
					bTransactionPrint = true;
					transactionPrint = new Vector();
				}
			}
			else if (control == 12)
			{
				int i, size = this.transactionPrint.size();
				byte[] output;
				CBM_PrintDataByteArray data = new CBM_PrintDataByteArray();
				for (i=0; i<size; i++)
				{
					output = (byte[]) this.transactionPrint.elementAt(i);
					data.append(output);
				}
				byte[] transactionData = data.getBytes();
				if (CBM_bAsyncMode)
				{
					CBM_iOutputID++;
					super.addAsyncObject(new AsyncDataStructure(transactionData,CBM_iOutputID));
					super.notifyJposAsync();
				}
				else {
					this.WriteDataWithStatusCheck(this, transactionData, 1);
				}
				// Transaction mode ends only after a successful send. On failure the collected
				// blocks and the flag are kept.
				bTransactionPrint = false;
				transactionPrint.removeAllElements();
			}
		}
		catch (JposException ex)
		{
			_jposlogger.writeTraceErr(ex);
			throw (ex);
		}
		catch (Exception ex) 
		{
			JposException exception = new JposException(111, "The device can not perform the requested operation");
			_jposlogger.writeTraceErr(exception);
			throw (exception);
		}
		_jposlogger.writeTraceMsg("transactionPrint success.");
	}

	
	
	public synchronized void setBitmap(int bitmapNumber, int station,
			String fileName, int width, int alignment) throws JposException {
		_jposlogger.writeTraceTop(
				0,
				"setBitmap",
				"bitmapNumber=" + bitmapNumber + ", "
						+ "station=" + station + ", "
						+ "fileName=" + fileName + ", "
						+ ", width=" + width + ", "
						+ "alignment=" + alignment +", UseNVRAM="+this.CBM_iUseNVRAM
						);
		
		CBM_BitMapHandler bInfo = null;

		this.checkOpenClaimEnable();

		// Bitmap numbers run from 1 to 20.
		if (bitmapNumber < 1 || bitmapNumber > 20)
		{
			JposException exception = new JposException(106, "Bitmap number is invalid");
			_jposlogger.writeTraceErr(exception);
			throw (exception);
		}
		try
		{
			bInfo = this.getBitmapImageData(fileName, width, alignment);
			
			if( this.CBM_iUseNVRAM != 0 ) {
				
				int		iImageW = bInfo.rawWidth;
				int		iImageH = bInfo.rawHeight;

				int		iMaxW = 0x1ff8;
				int		iMaxH = 0x900;
				
				
				// The NV path allows heights up to 0x900 (2304). The RAM path below stops at 0x8ff
				// (2303).
				if( iImageW > iMaxW || iImageH > iMaxH ) {
					JposException exception = new JposException( 114, 206, "Bitmap size is too big." );
					_jposlogger.writeTraceErr( exception );
					throw ( exception );
				}
				
				bInfo.getBMPFSImage();
				
				/*	Set Bitmap data to Printer.
				 */
				Comm.CBM_bOutputData = true;
				// The output flag is raised before the NV write. The finally block below always
				// lowers it, on failure too.
				Thread.sleep( 500 );
				
				this.CBM_CurrentPrinterSetting.addBMPImage( bitmapNumber, bInfo );
				CBM_PrintDataByteArray printData = new CBM_PrintDataByteArray();
				printData.append(new byte[]{(byte)0x1b, (byte)0x7b, (byte)0x00});
				
				printData.append(new byte[]{(byte)0x1c, (byte)0x71, (byte)bitmapNumber});

				int iSize = 0;
				
				// Every bitmap up to bitmapNumber is written again: size bytes, then the image
				for(int i = 0;i < bitmapNumber;i++){
					int		widthLow = 0;
					int		widthHigh = 0;
					int		heightLow = 0;
					int		heightHigh = 0;
					
					byte[] image = new byte[1];
					
					try {
						CBM_BitMapHandler		bitmap = ( CBM_BitMapHandler ) this.CBM_CurrentPrinterSetting.CBM_BmpData.get(i + 1);
						// Sizes are sent in units of 8 dots, rounded up. Width 300 gives 38, so
						// low 38 and high 0. Height 2100 gives 263, so low 7 and high 1.
						int widthUnits = ( bitmap.rawWidth + 7 ) / 8;
						int heightUnits = ( bitmap.rawHeight + 7 ) / 8;

						widthLow = widthUnits % 0x100;
						widthHigh = widthUnits / 0x100;
						heightLow = heightUnits % 0x100;
						heightHigh = heightUnits / 0x100;
							
						image = bitmap.getBMPFSImage();
						iSize += this.getNVusedSize(image.length);
					} catch ( Exception ex ) {
						// every bitmap up to bitmapNumber must be set and readable
						throw new JposException(111, "Bitmap " + (i + 1) + " can not be stored");
					}
					
					printData.append((byte)widthLow);
					printData.append((byte)widthHigh);
					printData.append((byte)heightLow);
					printData.append((byte)heightHigh);
					
					printData.append(image);
				}
					
				// The total is checked after all images are assembled but before anything is
				// written.
				if (iSize >= this.getNVmaxSize()){
					JposException exception = new JposException( 114, 206, "Bitmap size is too big." );
					_jposlogger.writeTraceErr( exception );
					throw ( exception );
				}
				
				printData.append(printerCommands.getStatusAutoCommand());
				
				this.WriteDataWithStatusCheck(this, printData.getBytes(), 1);
		
				// Wait for the printer to finish writing the NV memory
				int iSec = 0;
				if( this.CBM_strPhysicalDeviceName.indexOf("S500") >= 0) {
					// Integer division is used here. iSize 102400 gives 50 s, while 40960 gives
					// 20, which is raised to the 30 s minimum.
					iSec = 50*iSize/102400;
					if(iSec < 30){
						iSec = 30;
					}
				}else{
					// For example, iSize 204800 gives 5+30 = 35 s. Anything below 10 s is raised
					// to 10.
					iSec = 5+15*iSize/102400;
					if(iSec < 10){
						iSec = 10;
					}
				}
				Comm.CBM_bOutputData = true;
				Thread.sleep(iSec * 1000);
				Comm.CBM_bOutputData = false;
				Thread.sleep( 500 );
					
			}else{
				
				int		iImageW = bInfo.rawWidth;
				int		iImageH = bInfo.rawHeight;
				
				int		iMaxW = 0x1ff8;
				int		iMaxH = 0x8ff;
				
				if( iImageW > iMaxW || iImageH > iMaxH ) {
					JposException exception = new JposException( 114, 206, "Bitmap size is too big." );
					_jposlogger.writeTraceErr( exception );
					throw ( exception );
				}

				this.CBM_CurrentPrinterSetting.addBMPImage(bitmapNumber, bInfo);
			}
		}
		catch (JposException ex)
		{
			_jposlogger.writeTraceErr(ex);
			throw (ex);
		}
		catch (Exception ex)
		{
			JposException exception = new JposException(111, "The device can not perform the requested operation");
			_jposlogger.writeTraceErr(exception);
			throw (exception);
		}
		finally
		{
			Comm.CBM_bOutputData = false;
		}
		
		_jposlogger.writeTraceMsg("setBitmap success.");
	}
	
	public synchronized void rotatePrint(int station, int rotation) throws JposException
	{
		_jposlogger.writeTraceTop(0, "printNormal", "station=" + station + ", rotation=" + rotation);
		this.checkOpenClaimEnable();
		
		if ( station!=2 )
		{
			JposException exception = new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
			_jposlogger.writeTraceErr(exception);
			throw (exception);
		}

		int pOldRotateMode = this.CBM_iRotateMode;
		// Only the low 12 bits select the rotation. 257 needs right-90 capability and 258 needs
		// left-90; 1 and 259 are always accepted. Any invalid value throws before state changes.
		switch (rotation & 0xfff){
		case 1:
		case 259:
			break;
		case 257:
			if (!this.CBM_bCapRecRight90){
				JposException exception = new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
				_jposlogger.writeTraceErr(exception);
				throw (exception);
			}
			break;
		case 258:
			if (!this.CBM_bCapRecLeft90){
				JposException exception = new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
				_jposlogger.writeTraceErr(exception);
				throw (exception);
			}
			break;
		default:
			throw new JposException(106, "Invalid value specified for rotation");
		}
		int pOrgRotateMode = rotation;
		rotation = rotation & 0xfff;

		int	CBM_iBarcodeRotateMode;
		int CBM_iBitmapRotateMode;
		// Bit 0x1000 applies the rotation to barcodes and bit 0x2000 to bitmaps. For example,
		// 0x2000|258 (8450) rotates text and bitmaps but leaves barcodes at 1.
		if ((pOrgRotateMode & 0x1000) != 0){
			CBM_iBarcodeRotateMode = rotation;
		}else{
			CBM_iBarcodeRotateMode = 1;
		}
		if ((pOrgRotateMode & 0x2000) != 0){
			CBM_iBitmapRotateMode = rotation;
		}else{
			CBM_iBitmapRotateMode = 1;
		}
		
		// Leaving a rotation for 1 or 259 while the last output did not end in a line feed marks
		// the rotated output as printed. It also treats the line as ended.
		if ((rotation == 1 || rotation == 259) && rotation != this.CBM_iRotateMode && ! this.CBM_bLastDataLF)
		{
			this._RotatePrinted = true;
			this.CBM_bLastDataLF = true;
		}
		// Flush the data collected under the previous rotation
		if (this._PageModePrintData.size() > 0)
		{
			PrintData createData = new PrintData(CBM_CurrentPrinterSetting.printerCommand);
			createData.setProperties(this.CBM_iCodePage,this.CBM_iMapMode,this.CBM_iRecLinesToPaperCut,rotation,this.CBM_iCharFontType,this.CBM_strSupportSymbology,CBM_CurrentPrinterSetting);
			createData.set_baseprintservice(this);
			byte[] data = createData.createPageMode(this._PageModePrintData,pOldRotateMode);
			if (bTransactionPrint){
				transactionPrint.add(data);
			}else if (this.CBM_bAsyncMode && this.CBM_bPrintNormalFlag){
				this.CBM_iOutputID++;
				AsyncDataStructure addData = new AsyncDataStructure(data,CBM_iOutputID);
				this.CBM_bPrintNormalFlag = false;
				super.addAsyncObject(addData);
				super.notifyJposAsync();
			}else{
				this.WriteDataWithStatusCheck(this, data, 1);
			}
			this._PageModePrintData.clear();
			this._PageModePrintData = new ArrayList<HashMap<String,Object>>();
			// Temporary bitmap numbers restart at 900 after each flush. printBitmap counts up from
			// here.
			this.CBM_CurrentPrinterSetting.CBM_iTempRotateBmpInfoNum = 900;
		}
		
		this.CBM_iOrgRotateMode = pOrgRotateMode;
		this.CBM_iRotateMode = rotation;
		this.CBM_iBarcodeRotateMode = CBM_iBarcodeRotateMode;
		this.CBM_iBitmapRotateMode = CBM_iBitmapRotateMode;
		_jposlogger.writeTraceMsg("rotatePrint success.");
	}

	
	public synchronized void printNormal(int station, String data) throws JposException {
		_jposlogger.writeTraceTop(0, "printNormal", "station=" + station + ", data=" + data);
		this.checkOpenClaimEnable();
		
		if (data == null){
			throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}
		if (station != 2)
		{
			throw new JposException(106, "The specified station does not exist");
		}
		// This flag makes ExecPrintImmediate2 use the current rotation and allows transaction or
		// async routing. printImmediate clears it, so its output is always written directly with
		// rotation 1.
		this.CBM_bPrintNormalFlag = true;
		
		// While buffering in page mode, text is kept in PageModePrintBuf and not sent.
		if (this.CBM_iPageModePrintState == 1){
			PrintData createData = new PrintData(CBM_CurrentPrinterSetting.printerCommand);
			createData.setProperties(this.CBM_iCodePage,this.CBM_iMapMode,this.CBM_iRecLinesToPaperCut,1,this.CBM_iCharFontType,this.CBM_strSupportSymbology,CBM_CurrentPrinterSetting);
			createData.set_baseprintservice(this);
			byte[] buf = createData.createPageModePrint(data);
			this.PageModePrintBuf.add(buf);
		}else{
			// An empty string is rejected only on the direct path. The page-mode and rotated paths
			// store it as given.
			if (this.CBM_iRotateMode == 258 || this.CBM_iRotateMode == 257){
				// Rotated text is collected and printed when the rotation changes
				byte[] temp = new byte[3];
				temp[0] = 0x1b;
				temp[1] = 0x7c;
				temp[2] = 0x4E;
				String pdata = new String(temp);
				pdata = pdata.concat(data);
				HashMap<String, Object> addData = new HashMap<String, Object>();
				addData.put("PrintData",pdata);
				addData.put("RecLineSpacing",this.CBM_iRecLineSpacing);
				this._PageModePrintData.add(addData);
				
			}else {
				this.ExecPrintImmediate2(station, data);
			}
		}
		_jposlogger.writeTraceMsg("printNormal success.");
	}
	
	public synchronized void printImmediate(int station, String data) throws JposException
	{
		_jposlogger.writeTraceTop(0, "printImmediate", "station=" + station + ", data=" + data);
		this.CBM_bPrintNormalFlag = false;
		this.ExecPrintImmediate2(station, data);
		_jposlogger.writeTraceMsg("printImmediate success.");
	}
	
	private synchronized void ExecPrintImmediate2(int station, String data) throws JposException{
		this.checkOpenClaimEnable();
		if (data == null)
		{
			throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		if (data.length() <= 0)
		{
			throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		if (station != 2)
		{
			throw new JposException(106, "The specified station does not exist.");
		}

		PrintData createData = new PrintData(CBM_CurrentPrinterSetting.printerCommand);
		int sendRotate = 1;
		if (this.CBM_bPrintNormalFlag)
		{
			sendRotate = this.CBM_iRotateMode;
		}
		
		createData.setProperties(this.CBM_iCodePage,this.CBM_iMapMode,this.CBM_iRecLinesToPaperCut,sendRotate,this.CBM_iCharFontType,this.CBM_strSupportSymbology,CBM_CurrentPrinterSetting);
		createData.set_baseprintservice(this);
		byte[] outBuf = createData.create(data,this.CBM_bLastDataLF);

		// Transaction mode takes precedence over async mode. Both branches consume the flag, while
		// the direct write leaves it set.
		if (bTransactionPrint && this.CBM_bPrintNormalFlag)
		{
			this.CBM_bPrintNormalFlag = false;
			transactionPrint.add(outBuf);
		}
		else if (CBM_bAsyncMode && this.CBM_bPrintNormalFlag)
		{
			this.CBM_iOutputID++;
			AsyncDataStructure asyncAdd = new AsyncDataStructure(outBuf,CBM_iOutputID);
			this.CBM_bPrintNormalFlag = false;
			super.addAsyncObject(asyncAdd);
			super.notifyJposAsync();
		}
		else
		{
			WriteDataWithStatusCheck(this, outBuf, 1);
		}
		
		// This must follow create, since the next block depends on how this one ended.
		CBM_bLastDataLF = createData.getLastLF();
	}


	public synchronized void printBitmap( int station, String fileName, int width, int alignment ) throws JposException {
		_jposlogger.writeTraceTop( 0, "printBitmap", "station=" + station + ", fileName=" + fileName + ", width=" + width + ", alignment=" + alignment );
		this.checkOpenClaimEnable();

		if (station != 2){
			throw new JposException(106, "The specified station does not exist.");
		}
		try{
			CBM_BitMapHandler bInfo = this.getBitmapImageData(fileName, width, alignment);
			
			if (this.CBM_iPageModePrintState == 1){
				PrintData createData = new PrintData(CBM_CurrentPrinterSetting.printerCommand);
				createData.setProperties(this.CBM_iCodePage,this.CBM_iMapMode,this.CBM_iRecLinesToPaperCut,1,this.CBM_iCharFontType,this.CBM_strSupportSymbology,CBM_CurrentPrinterSetting);
				createData.set_baseprintservice(this);
				byte[] buf = createData.createPageModePrintBitmap(bInfo);
				this.PageModePrintBuf.add(buf);
			}else{
				// Unlike printNormal, bitmaps go to the async queue without requiring
				// CBM_bPrintNormalFlag.
				if (this.CBM_iBitmapRotateMode != 258 && this.CBM_iBitmapRotateMode != 257){
					
					byte[] bmpBuff = this.getBitmapCommand(bInfo, false);
					if (bTransactionPrint){
						transactionPrint.add(bmpBuff);
					}else if (CBM_bAsyncMode){
						this.CBM_iOutputID++;
						AsyncDataStructure asyncAdd = new AsyncDataStructure(bmpBuff,CBM_iOutputID);
						super.addAsyncObject(asyncAdd);
						super.notifyJposAsync();
					}else {
						_jposlogger.writeByteDataLog("DEBUG", "printBitmap", "writeData", bmpBuff);
						WriteDataWithStatusCheck(this, bmpBuff, 1);
					}
				}
				else { // rotated bitmaps are stored under a temporary number and printed with the rotated data
					// The image is stored under the next temporary number, and a bitmap escape
					// naming that number is collected with the rotated text.
					int TmpBmpNum = this.CBM_CurrentPrinterSetting.CBM_iTempRotateBmpInfoNum;
					this.CBM_CurrentPrinterSetting.addBMPImage(TmpBmpNum,bInfo);
					HashMap<String,Object> addData = new HashMap<String,Object>();
					addData.put("PrintData",String.format("\u001b|%dB", Integer.valueOf(TmpBmpNum)));
					addData.put("RecLineSpacing",this.CBM_iRecLineSpacing);
					this._PageModePrintData.add(addData);
					this.CBM_CurrentPrinterSetting.CBM_iTempRotateBmpInfoNum++;
				}
			}
		}catch (JposException ex) {
				_jposlogger.writeTraceErr(ex);
				throw(ex);
		}catch(Exception ex) {
				JposException exception = new JposException(111, "The device can not perform the requested operation");
				_jposlogger.writeTraceErr(exception);
				throw(exception);
		}
		finally {_jposlogger.writeLog("DEBUG", "printBitmap", "end");}
		_jposlogger.writeTraceMsg("printBitmap success.");
	}

    /**
     * 返回转换成二进制流数装对象
     *
     * @param strPath bitmap路径
     * @param width   bitmap的宽度
     * @param level   bitmap的位置
     */
    public CBM_BitMapHandler getBitmapImageData(String strPath, int width, int level) throws JposException {
        File file = null;
        boolean isURL = false;

        //1. check input data
        if (strPath != null)
        {
            try
            {
                URL url = new URL(strPath);
                isURL = true;
            }
            catch (Exception e)
            {
            }

            if (isURL)
            {
                if (!g_bWindows)
                {
                    strPath = strPath.replaceAll("file://", "file:///");
                }

                // URI parsing rejects raw spaces, so they are percent-encoded first.
                strPath = strPath.replaceAll(" ", "%20");
                URI uri = null;
                try
                {
                    uri = new URI(strPath);
                    // Throws when the authority is not a valid host and port. That case is
                    // reported as file not found.
                    uri = uri.parseServerAuthority();
                    _jposlogger.writeLog("DEBUG", "getBitmapData", "url" + uri);
                    // new File(URI) accepts only an absolute file URI with no authority; any
                    // other is reported as file not found too.
                    file = new File(uri);
                }
                catch (Exception e)
                {
                    throw new JposException(109, "File name not found.");
                }
            }
            else
            {
                file = new File(strPath);
            }

            if (!file.exists()) {
                throw new JposException(109, "File name not found.");
            } else {
                String sFileName = file.getName();
                // When the name has no dot, lastIndexOf returns -1, so the whole name is compared
                // as the extension.
                String extension = sFileName.substring(sFileName.lastIndexOf('.') + 1, sFileName.length());
                String sFileType = extension.toLowerCase();

                if (sFileType.equalsIgnoreCase("bmp") || sFileType.equalsIgnoreCase("jpg") || sFileType.equalsIgnoreCase("jpeg") || sFileType.equalsIgnoreCase("png") || sFileType.equalsIgnoreCase("gif")) {
                    ;
                } else {
                    throw new JposException(114,
                            207,
                            "The specifed file is either not a bitmap file, or it is an unsupported format.");
                }
            }
        }
        else
            throw new JposException(106, "File name not found.");

        CBM_BitMapHandler bitMapHandler = new CBM_BitMapHandler();

        int bmpwidth=-1;
        int align = -2;
        // A non-negative width is converted to dots and divided by the bitmap pitch. A negative
        // width goes to the loader unchanged.
        if(width >= 0)
            bmpwidth =changeDotModeH(width)/CBM_CurrentPrinterSetting.getBitmapPich();
        else
            bmpwidth=width;

        // Negative levels are alignment codes (-1..-3 are handled in getBitmapCommand).
        // Non-negative levels are offsets converted to dots.
        if(level < 0)
            align=level;
        else
            align =changeDotModeH(level);

        try{
            bitMapHandler.loadBMPData(file.getPath(), bmpwidth, this.CBM_iMapResolution,align);
        }
        catch (JposException e)
        {
           throw e;
        }
        catch (Exception e)
        {
            throw new JposException(114,207,"The specifed file is either not a bitmap file, or it is an unsupported format.");
        }

        return bitMapHandler;
    }

    /**
     * 获取bitmap数据的打印命令
     *
     * @param bitMapHandler
     * @param tempCodesAvailable
     * @return
     * @throws JposException
     */
    public byte[] getBitmapCommand(final CBM_BitMapHandler bitMapHandler, final boolean tempCodesAvailable)
            throws JposException {

        CBM_PrintDataByteArray printDataByteArray = new CBM_PrintDataByteArray();

        try {

            // Character data still pending is flushed before bitmap commands, so text and image
            // are not mixed on one line. The flag starts true, so the first bitmap sends no flush.
            if (!CBM_bLastDataLF) {
                printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getPrintDataOutputCommand());
                CBM_bLastDataLF = true;
            }

            printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getResetTurn180Command());

            byte[] bBMPBuffer = bitMapHandler.getBMPBytes();
            int alignment = bitMapHandler.alignment;
            int pitch = CBM_CurrentPrinterSetting.getBitmapPich();

            // Upside-down output applies when the bitmap rotate mode is 259, or when the caller
            // allows the general rotate mode and that is 259. Because the image is turned, the
            // left (-3) and right (-1) codes swap meaning compared with the branch below.
            if (this.CBM_iBitmapRotateMode == 259 || (tempCodesAvailable && this.CBM_iRotateMode == 259)) {

                bBMPBuffer = ShiftRightSpaceBitmapBytes(bBMPBuffer, bitMapHandler.rawWidth, bitMapHandler.width);
                bBMPBuffer = RotateBitmapBytes180(bBMPBuffer);

                if (alignment == -2) {
                    printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getCenterAlignCommand());
                } else if (alignment == -1) {
                    printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getRightAlignCommand());
                } else if (alignment == -3) {
                    printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getLeftAlignCommand());
                } else if (alignment < 0) {
                    throw new JposException(106, "Alignment is invalid or too long");
                } else {
                    // An explicit offset is measured from the left edge, but the turned image
                    // needs a right-side gap. The gap is line width in dots minus image width
                    // minus the offset, floored at 0. Example: 576 - 200*1 - 100 = 276.
                    int right = changeDotModeH(CBM_iRecLineWidth) - bitMapHandler.rawWidth * pitch;
                    right = right - alignment;
                    if (right < 0) {
                        right = 0;
                    }
                    printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getAlignmentSetCommand(right));
                }

            } else {
                if (alignment == -2) {
                    printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getCenterAlignCommand());
                } else if (alignment == -1) {
                    printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getLeftAlignCommand());
                } else if (alignment == -3) {
                    printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getRightAlignCommand());
                } else if (alignment < 0) {
                    throw new JposException(106, "Alignment is invalid or too long");
                } else {
                    printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getAlignmentSetCommand(alignment));
                }
            }

           printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getFeedUnitCommand(0));

            printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getPrintBitmapCommand(
                    bBMPBuffer, bitMapHandler.rawWidth, bitMapHandler.rawHeight));

            // Resets alignment and offset so that later text is not printed at the bitmap's
            // position.
            printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getLeftAlignCommand());
            printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getAlignmentSetCommand(0));

        } catch(JposException e){
            throw e;

        }catch (Exception e){
            throw new JposException(114,
                    207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.");
        }

        return printDataByteArray.getBytes();
    }

    /**
     * Moves each row's padding bits from the end of the row to its start, so that after
     * RotateBitmapBytes180 the padding lands at the row end again and the image stays flush left.
     * width is bytes per row and must be positive, because rows are counted as bTemp.length /
     * width. Only whole rows are filled, and any trailing bytes stay 0.
     */
    byte [] ShiftRightSpaceBitmapBytes(byte bTemp[], int rawWidth, int width)
    {
        // width:字节数  rawWidth：实际bit位数
        int mov_len    = (8 * width - rawWidth) % 8;
        int mov_shift  = (8 * width - rawWidth) / 8;

        int bit_len = bTemp.length;
        byte[] bBufferOut = new byte[bit_len];

        int   bit_mask = 0;
        // Sets bit_mask to the low mov_len bits, (1 << mov_len) - 1. When mov_len is 0 the mask
        // stays 0, so each byte is copied unshifted.
        switch(mov_len)
        {
            case 1:
                bit_mask = 1;
                break;
            case 2:
                bit_mask = 3;
                break;
            case 3:
                bit_mask = 7;
                break;
            case 4:
                bit_mask = 15;
                break;
            case 5:
                bit_mask = 31;
                break;
            case 6:
                bit_mask = 63;
                break;
            case 7:
                bit_mask = 127;
                break;

        }
        int   bit_mask_low = 0xff-bit_mask;
        int   num = 0;

        for(int row=0; row < bit_len /width; row++) {
            for (int column = 0; column < width; column++) {
                if(column<mov_shift)
                    bBufferOut[num] = 0;
                else
                {
                    byte bCurPix = 0;
                    byte bPriPix = 0;
                    if (column - mov_shift >= 0)
                        bPriPix = bTemp[num - mov_shift];
                    if (column - mov_shift - 1 >= 0)
                        bCurPix = bTemp[num - mov_shift - 1];

                    // Each output byte is the source byte's high bits shifted right by mov_len,
                    // joined with the preceding source byte's low mov_len bits moved to the top.
                    // The mask on bPriPix also clears the sign extension from the byte.
                    bBufferOut[num] = (byte) ((bPriPix & bit_mask_low) >> (mov_len ) |
                            (bCurPix & bit_mask) << (8 - mov_len ));
                }
                num++;
            }
        }
        return bBufferOut;
    }

    /**
     * Reversing the byte order and mirroring the bits inside each byte together turn a packed
     * one-bit-per-pixel buffer by 180 degrees. Both the rows and the columns end up reversed.
     */
    byte [] RotateBitmapBytes180(byte bmpBuf[])
    {
        int bit_len = bmpBuf.length;
        byte [] bmpBufRet = new byte [bit_len];

        int last_byte_idx = bit_len-1;
        for(int i=0;i<bit_len;i++)
        {
            byte source = bmpBuf[last_byte_idx-i];
            int mirrored = 0;

            if((source& 0x80) !=0 ) mirrored |= 0x1;
            if((source &0x40) != 0) mirrored |= 0x2;
            if((source&0x20) != 0) mirrored |= 0x4;
            if((source&0x10) != 0) mirrored |= 0x8;
            if((source&0x8) != 0) mirrored |= 0x10;
            if((source&0x4) != 0) mirrored |= 0x20;
            if((source&0x2) != 0) mirrored |= 0x40;
            if((source&0x1) != 0) mirrored |= 0x80;

            bmpBufRet[i] = (byte)mirrored;
        }

        return bmpBufRet;
    }

    /**
     * 打印Memory Bitmap
     *
     */
    public void printMemoryBitmap(int station, byte[] pbData,
                                  int type, int width, int mhAlignment) throws JposException {
        _jposlogger.writeTraceTop(0, "printMemoryBitmap", "*data, type=" + type + ", width=" + width + ", alignment" + mhAlignment);
        checkOpenClaimEnable();

        byte[] data = null;
        CBM_PrintDataByteArray printDataByteArray = null;

        try {
            printDataByteArray = getMemoryBitmapData(station, pbData, type,
                    width, mhAlignment);
            data = printDataByteArray.getBytes();
            // Same routing as barcodes: the transaction buffer first, then the async queue with a
            // new output ID, then a direct write.
            if (bTransactionPrint) {
                transactionPrint.add(data);
            } else {
                if (CBM_bAsyncMode) {
                    CBM_iOutputID++;
                    AsyncDataStructure adStructure = new AsyncDataStructure(data, CBM_iOutputID);//value, oid
                    super.addAsyncObject(adStructure);
                    super.notifyJposAsync();
                } else {
                    WriteDataWithStatusCheck(this, data, 1);
                }
            }
        } catch (JposException je) {
            throw je;
        }
        catch (Exception e) {
            throw new JposException(111,"The device can not perform the requested operation");
        }
        _jposlogger.writeTraceMsg("PrintMemoryBitmap success.");
    }

    /**
     * 获取Memory Bitmap的打印数据
     *
     * @param station          打印介质
     * @param pbData
     * @param type
     * @param width
     * @param mhAlignment
     * @return
     * @throws JposException
     */
    public CBM_PrintDataByteArray getMemoryBitmapData(int station, byte[] pbData,
                                  int type, int width, int mhAlignment) throws JposException {
        if (station != 2) {
            throw new JposException(106,
                    "The specified station does not exist.");
        }

        if (pbData == null || pbData.length <= 0) {
            throw new JposException(106,
                    "Bitmap data is null.");
        }

        if (type != 1) {
            throw new JposException(106,
                    "Bitmap type[" + type + "] is unsupported.");
        }
        CBM_PrintDataByteArray printDataByteArray = new CBM_PrintDataByteArray();

        int pwidth=-1;
        int align = -2;
        // A non-negative width is converted to dots and divided by the bitmap pitch. A negative
        // width is passed through unchanged, as in getBitmapImageData.
        if(width >= 0)
            pwidth =changeDotModeH(width)/CBM_CurrentPrinterSetting.getBitmapPich();
        else
            pwidth=width;

        if(mhAlignment < 0)
            align=mhAlignment;
        else
            align =changeDotModeH(mhAlignment);

        CBM_BitMapHandler bitMapHandler = new CBM_BitMapHandler();
        try{
           bitMapHandler.loadBMPData(pbData, pwidth,  this.CBM_iMapResolution,align);
       }
       catch (JposException e)
       {
           throw e;
       }
       catch (Exception e)
       {
           throw new JposException(114,207,"The specifed file is either not a bitmap file, or it is an unsupported format.");
       }
        // Passes false so that only the bitmap rotate mode, not the general rotate mode, decides
        // whether memory bitmaps are turned.
        printDataByteArray.append(getBitmapCommand(bitMapHandler, false));

        return printDataByteArray;
    }

    public synchronized void printBarCode(int station, String data, int symbology,
                             int height, int width, int alignment, int textPosition)
            throws JposException {
        _jposlogger.writeTraceTop(0, "printBarCode", "station=" + station + ", data=" + data
                + ", symbology=" + symbology + ", height=" + height + ", width=" + width
                + ", alignment=" + alignment + ", textPosition=" + textPosition);
        checkOpenClaimEnable();

        if (!CBM_bCapRecBarCode) {
            JposException e = new JposException(106,
                    "An attempt was made to perform an illegal or unsupported operation with the Device, " +
                            "or an invalid parameter value is used.");
            _jposlogger.writeTraceErr(e);
            throw e;
        }

        if (data == null) {
            throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation " +
                    "with the Device, or an invalid parameter value is used.");
        }
        if (station != 2) {
            throw new JposException(106, "The specified station does not exist");
        }

        checkSymbology(symbology);

        if (height <= 0) {
            throw new JposException(106, "Barcode Height is Invalid");
        }

        if (width <= 0) {
            throw new JposException(106, "Barcode Width is Invalid");
        }

        // Accepts offsets of 0 or more and the codes -1..-3. Every other negative value is
        // rejected.
        if (alignment >= 0 || (alignment <= -1 && alignment >= -3)) {

        } else {
            throw new JposException(106, "Barcode Alignment is Invalid");
        }

        // Trimming happens after validation, so the empty check is left to actualPrintBarcode.
        data = data.trim();
        //ok, all check had been made, then commit print barcode
        actualPrintBarcode(station, data, symbology, height, width, alignment, textPosition);
        _jposlogger.writeTraceMsg("printBarCode success.");
    }

    /**
     * 打印Barcode
     *
     * @param station      打印介质
     * @param data
     * @param symbology
     * @param height
     * @param width
     * @param alignment
     * @param textPosition
     * @throws JposException
     */
    public synchronized void actualPrintBarcode(int station, String data,
                                                int symbology, int height, int width, int alignment,
                                                int textPosition) throws JposException {

        CreateBarCode createbarcode = null;
        CBM_PrintDataByteArray printDataByteArray = null;

        byte[] barcodeCommand = null;

        //根据DotsDots转换
        int heightDots = changeDotModeV(height);
        int widthDots = changeDotModeH(width);
        int alignmentDots;
        if (alignment < 0)
            alignmentDots = alignment;
        else
            alignmentDots = changeDotModeH(alignment);
        int recLineWidth = changeDotModeH( CBM_iRecLineWidth);
        int recLineHeight = changeDotModeV( CBM_iRecLineHeight);

        if (symbology == 110) {
            if(data.length() == 0)
            {
                throw new JposException(106,"Not all characters in data are supported by symbology.");
            }

            // A Code 128 string without its own {A, {B or {C prefix gets one from
            // CBM_iCode128Type. Values 0..2 select A, B or C. Any other value, including the
            // default 110, leaves the data unprefixed.
            if (!data.startsWith("{A") && !data.startsWith("{B")
                    && !data.startsWith("{C")) {
                String code128Prefix = "";
                switch (CBM_iCode128Type) {
                    case 0:
                        code128Prefix = "{A";
                        break;
                    case 1:
                        code128Prefix = "{B";
                        break;
                    case 2:
                        code128Prefix = "{C";
                        break;
                }

                data = code128Prefix + data;
            }
        }

        byte[] creComm ;

        createbarcode = new CreateBarCode(2, CBM_CurrentPrinterSetting);

        //创建一个JavaPOS驱动需要的数据
        printDataByteArray = new CBM_PrintDataByteArray();

        createbarcode.setFont((byte) (CBM_iCharFontType));

        // Repeated for symbologies other than 110, which skip the check above. printBarCode trims
        // data, so input that was all whitespace fails here.
        if (data.length() == 0){
            throw new JposException(106,"Not all characters in data are supported by symbology.");
        }

        byte[] buf = {0x1b, (byte) 0x4a, 0};
        printDataByteArray.append(buf);
        printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getResetBold_DoubleStrikeCommand());

        //取消带下划线的字符
        printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getResetUnderlineCommand());

        // Text position -12 maps to 1 and -13 maps to 2; anything else means 0. Because the value
        // is 0..2, the % 48 tests below leave it unchanged.
        int iTextPosition = 0;
        if (textPosition == -12)
            iTextPosition = 1;
        else if (textPosition == -13)
            iTextPosition = 2;

        if (alignment == -1) {
            printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getLeftAlignCommand());
        } else if (alignment == -2) {
            printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getCenterAlignCommand());
        } else if (alignment == -3) {
            printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getRightAlignCommand());
        } else if (alignment >= 0) {
            printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getAlignmentSetCommand(alignmentDots));
        }

        barcodeCommand = createbarcode.create(data,symbology, heightDots,widthDots,iTextPosition,CBM_iCharFontType,recLineWidth);

        // pagemode下打印
        if (CBM_iPageModePrintState == 1) {
            byte[] pagecmd;
            PrintData printDataCreate = new PrintData(this.CBM_CurrentPrinterSetting.printerCommand);
            printDataCreate.setProperties(CBM_iCodePage, CBM_iMapMode, CBM_iRecLinesToPaperCut, 1, CBM_iCharFontType, CBM_strSupportSymbology, CBM_CurrentPrinterSetting);
            printDataCreate.set_baseprintservice(this);
            pagecmd = printDataCreate.createPageModePrintBarCode(barcodeCommand, height, createbarcode.getWidth(), alignment, textPosition);
            PageModePrintBuf.add(pagecmd);
            return;//如果是pagemode,不在将数据写到printer
        }

        // Barcode rotate modes 258 and 257 skip this inline path. They are recorded at the end of
        // the method as an escape string instead of being sent.
        if (this.CBM_iBarcodeRotateMode != 258 &&
                this.CBM_iBarcodeRotateMode != 257) {

            // This branch runs unless both the special rotation and the barcode rotation are 1 or
            // 259. It sets up an explicit print area sized to the line width and the barcode
            // width.
            if ((this.CBM_iRotateSpecial != 1 &&
                    this.CBM_iRotateSpecial != 259) ||
                    (this.CBM_iBarcodeRotateMode != 1 &&
                            this.CBM_iBarcodeRotateMode != 259)) {

                printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getRotateCommand(1));

                creComm = new byte[]{0x1b, 0x4c};
                printDataByteArray.append(creComm);

                creComm = new byte[]{(byte) 0x1d, 0x50, (byte) 0xcb, (byte) 0xcb};
                printDataByteArray.append(creComm);

                // Widths are sent as low byte then high byte. Example: 576 dots gives 64 and 2.
                // Values above 65535 do not fit.
                int lineWidthLow = recLineWidth % 256;
                int lineWidthHigh = recLineWidth / 256;
                int barcodeWidthLow = createbarcode.getWidth() % 256;
                int barcodeWidthHigh = createbarcode.getWidth() / 256;

                creComm = new byte[]{0x1b, 0x57, 0, 0, 0, 0, (byte) lineWidthLow, (byte) lineWidthHigh,
                        (byte) barcodeWidthLow, (byte) barcodeWidthHigh};
                printDataByteArray.append(creComm);

                if (this.CBM_iRotateSpecial == 258) {
                    creComm = new byte[]{0x1b, 0x54, 0x1};
                    printDataByteArray.append(creComm);
                }

                if (this.CBM_iRotateSpecial == 257) {
                    creComm = new byte[]{0x1b, 0x54, 0x3};
                    printDataByteArray.append(creComm);
                }

                // The byte cast keeps only the low 8 bits, so this feed is correct only for 1..255
                // dots. The same limit applies to linespacing and recLineHeight below.
                int realprintheight = heightDots - recLineHeight - 3;
                if (realprintheight > 0) {
                    creComm = new byte[]{0x1b, 0x4a, (byte) realprintheight};
                    printDataByteArray.append(creComm);
                }
            } else {
                int rotateMode = 1;

                if ((this.CBM_iRotateSpecial == 259) ||
                        (this.CBM_iBarcodeRotateMode == 259))
                    rotateMode = 259;

                // Rotate the barcode
                printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getRotateCommand(rotateMode));
            }

            //在条码前加换行，换行的高度跟现在设定的字体有关
            if ((this.CBM_iRotateSpecial == 257 ||
                    this.CBM_iRotateSpecial == 258) && (iTextPosition % 48 == 1)) {

                // CBM_strCharWidthList needs an entry at index CBM_iCharFontType.
                int[] vtCharFontHeightList = super.convertStrListToIntArray(CBM_strCharWidthList);
                int fontHeightDots = vtCharFontHeightList[CBM_iCharFontType];
                int linespacing = recLineHeight + fontHeightDots;
                byte[] bytes = new byte[]{0x1b, 0x4a, (byte) linespacing};   //换行,高度跟字体有关
                printDataByteArray.append(bytes);
            }

            // Print the sub-barcode
            printDataByteArray.append(barcodeCommand);

            // Resume the rotate
            if (this.CBM_iRotateSpecial == 257 ||
                    this.CBM_iRotateSpecial == 258) {
                if (iTextPosition % 48 > 0) {
                    byte[] bytes = new byte[]{0x1b, 0x4a, (byte) recLineHeight}; //rRecLineHeight: DOTS
                    printDataByteArray.append(bytes);
                }

                byte[] bytes = new byte[]{0x1b, 0x4a, 0};
                printDataByteArray.append(bytes);

                bytes = new byte[]{0x0a};
                printDataByteArray.append(bytes);

                bytes = new byte[]{0x0c};
                printDataByteArray.append(bytes);
            }

            //恢复正确的打印位置
            printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getLeftAlignCommand());
            printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getAlignmentSetCommand(0));

            // printerCommands starts null and must be assigned before a barcode is printed inline.
            byte[] statusCmd = printerCommands.getStatusAutoCommand();
            printDataByteArray.append(statusCmd);

            // Output goes to the transaction buffer when a transaction is open. Otherwise it is
            // queued with the next output ID in async mode, or written and status-checked right
            // away.
            if (bTransactionPrint) {
                transactionPrint.add(printDataByteArray.getBytes());
            } else {
                if (CBM_bAsyncMode) {
                    CBM_iOutputID++;
                    AsyncDataStructure adStructure = new AsyncDataStructure(printDataByteArray.getBytes(),
                            CBM_iOutputID);
                    super.addAsyncObject(adStructure);
                    super.notifyJposAsync();
                } else {
                    WriteDataWithStatusCheck(this, printDataByteArray.getBytes(), 1);
                }
            }
            return;
        }

        //其他旋转模式：把条码转成ESC序列存入_PageModePrintData
        String strBarcode = String.format("Rs%dh%dw%da-1t%dd", symbology, height, width, textPosition) + data;
        HashMap<String, Object> printMap = new HashMap<>();
        printMap.put("PrintData", String.format("\u001b|%d", strBarcode.length()) + strBarcode + "e");
        printMap.put("RecLineSpacing", CBM_iRecLineSpacing);
        _PageModePrintData.add(printMap);
    }

    /**
     * Matching ignores case. Unknown names return 0, the same value as rs232. data must not be
     * null.
     */
    protected int getPortValue(String data) {
        String tempData = data.toLowerCase();
        if (tempData.equals("rs232")) {
            return 0;
        } else if (tempData.equals("parallel")) {
            return 1;
        } else if (tempData.equals("usb")) {
            return 2;
        } else if (tempData.equals("ethernet")) {
            return 3;
        }
        return 0;
    }

	// base properties factory
	protected void setCommonProperties() {

		CBM_strCheckHealthText = "";
		CBM_bClaimed = false;
		CBM_bDeviceEnabled = false;
		CBM_bFreezeEvents = false;
		CBM_iState = 2;

		CBM_iOutputID = 0;
		CBM_iErrorLevel = POSPrinterConst.PTR_EL_NONE;
		CBM_iErrorStation = 0;
		CBM_strErrorString = "";

		CBM_bAsyncMode = false;

		CBM_bCoverOpen = false;
		CBM_bFlagWhenIdle = false;
		CBM_iMapMode = 1;

		CBM_iRotateSpecial = 1;
		CBM_bRecLetterQuality = false;
		CBM_iRecLineChars = 0;
		CBM_iRecLineHeight = 0;
		CBM_iRecLineSpacing = 0;

		CBM_bJrnEmpty = false;
		CBM_strJrnLineCharsList = "";
		CBM_iJrnLineWidth = 0;
		CBM_bJrnNearEnd = false;

		CBM_bRecEmpty = false;
		CBM_bRecNearEnd = false;

		CBM_bSlpEmpty = false;
		CBM_iSlpMaxLines = 0;
		CBM_bSlpNearEnd = false;

		CBM_iSlpSidewaysMaxChars = 0;
		CBM_iSlpSidewaysMaxLines = 0;

		// supported symbology codes as characters, separated by commas
		char[] tempSymbology = { 'e', ',', 'f', ',', 'g', ',', 'h', ',', 'l', ',', 'j', ',', 'k', ',', 'm', ',', 'n', ',', 'x', ',',
				'{' };
		CBM_strSupportSymbology = new String(tempSymbology);

		CBM_iCapPowerReporting = 1;
	}

	protected int ConvertMapModeH(int mode, int dir, int pos) {
		return CBM_CurrentPrinterSetting.ConvertMapModeH(mode, dir, pos);
	}

	protected int ConvertMapModeV(int mode, int dir, int pos) {
		return CBM_CurrentPrinterSetting.ConvertMapModeV(mode, dir, pos);
	}

	/**
	 * Converts with the current map mode and direction 1.
	 */
	protected int changeDotModeH(int xDimention) {
		return CBM_CurrentPrinterSetting.ConvertMapModeH(CBM_iMapMode, 1, xDimention);
	}

	protected int changeDotModeV(int ydimention) {
		return CBM_CurrentPrinterSetting.ConvertMapModeV(CBM_iMapMode, 1, ydimention);
	}

	protected void clearOutputEvent() throws JposException {
		CBM_JposEventQueue.clearOutput();
	}

	/**
	 * The code is cast to a char and looked up in the comma-separated support list. For example,
	 * 101 becomes 'e' and passes. 105 gets past the switch but is not in the list, so it fails
	 * with 106.
	 */
	protected void checkSymbology(int symbology) throws JposException {
		StringTokenizer tokenizer = new StringTokenizer("");
		switch (symbology) {
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 131:
			case 132:
			case 201:
			case 202:
			case 501:
				tokenizer = new StringTokenizer(CBM_strSupportSymbology, ",");
				break;
			default:
				if (symbology > 501 && symbology <= 505) {
					tokenizer = new StringTokenizer(CBM_strSupportSymbology, ",");
					break;
				}
				throw new JposException(106, "Symbology not supported");
		}
		boolean isSupported = false;
		do {
			if (((String) tokenizer.nextElement()).equals(new String(new char[] { (char) symbology }))) {
				isSupported = true;
				break;
			}
		} while (tokenizer.hasMoreElements());
		if (!isSupported) {
			throw new JposException(106, "Symbology not supported");
		}
	}

	/**
	 * An invalid paper model resets both model and columns to their defaults. Columns are checked
	 * against their list only when the model is valid. A character set not in the list falls back
	 * to 437. The code page is always applied. Returns true when any value was replaced.
	 */
	private boolean checkExistValue() {
		boolean isUpdate = false;
		// PaperModelList
		if (!checkExistValue(CBM_strPaperModelList, CBM_strPaperModel)) {
			CBM_strPaperModel = CBM_strDefaultPaperModel;
			CBM_strColumns = CBM_strDefaultColumns;
			isUpdate = true;
		} else {
			if (!checkExistValue(CBM_strColumnsList, CBM_strColumns)) {
				CBM_strColumns = CBM_strDefaultColumns;
				isUpdate = true;
			}
		}
		// CharacterSetList
		boolean isExist = false;
		int[] charsets = convertStrListToIntArray(CBM_strCharacterSetList);
		for (int i = 0; i < charsets.length; i++) {
			if (charsets[i] == CBM_iCharacterSet) isExist = true;
		}
		if (!isExist) {
			// set default charcterset value
			CBM_iCharacterSet = 437;
			isUpdate = true;
		}
		setCodePage(CBM_iCharacterSet);
		return isUpdate;
	}

	/**
	 * deviceBus is read first because port type 0 brings in BaudRate and lets "portName" override
	 * "PortName". Only parse failures are caught for the numeric keys. A missing key gives the
	 * default shown.
	 */
	protected void readJposEntry(String logicalName) {
		CBM_strLogicalName = logicalName;
		try {
			CBM_iPortType = getPortValue((String) CBM_JposEntry.getPropertyValue("deviceBus"));
		} catch (Exception e) {}

		try {
			CBM_strPortName = (String) CBM_JposEntry.getPropertyValue("PortName");
		} catch (Exception e) {}

		try {
			Object paperModel = CBM_JposEntry.getPropertyValue("PaperModel");
			if (paperModel == null) CBM_strPaperModel = ""; else CBM_strPaperModel = (String) paperModel;
		} catch (Exception e) {
			CBM_strPaperModel = "";
		}

		try {
			Object columns = CBM_JposEntry.getPropertyValue("Columns");
			if (columns == null) CBM_strColumns = ""; else CBM_strColumns = (String) columns;
		} catch (Exception e) {
			CBM_strColumns = "";
		}

		if (CBM_iPortType == 0) {
			try {
				CBM_iBaudRate = Integer.parseInt((String) CBM_JposEntry.getPropertyValue("BaudRate"));
			} catch (Throwable ex) {
				// -1 marks a BaudRate that is missing or not a number.
				CBM_iBaudRate = -1;
			}

			try {
				CBM_strPortName = (String) CBM_JposEntry.getPropertyValue("portName");
			} catch (Exception e) {}
		}

		try {
			Object physicalDevice = CBM_JposEntry.getPropertyValue("PhysicalDevice");
			if (physicalDevice != null) CBM_strPhysicalDeviceName = (String) physicalDevice;
		} catch (Exception e) {}

		try {
			Object value = CBM_JposEntry.getPropertyValue("SkipVenderCheck");
			if (value == null) CBM_iSkipVenderCheck = 0; else {
				CBM_iSkipVenderCheck = Integer.parseInt((String) value);
			}

			// Port type 2 forces 1, but only when the entry parsed. A parse failure still leaves
			// 0.
			if (CBM_iPortType == 2) CBM_iSkipVenderCheck = 1;
		} catch (NumberFormatException e) {
			CBM_iSkipVenderCheck = 0;
		}

		try {
			Object value = CBM_JposEntry.getPropertyValue("UseNVRAM");
			if (value == null) CBM_iUseNVRAM = 0; else {
				CBM_iUseNVRAM = Integer.parseInt((String) value);
				if (!(CBM_iUseNVRAM == 1 || CBM_iUseNVRAM == 0)) CBM_iUseNVRAM = 0;
			}

		} catch (NumberFormatException e) {
			CBM_iUseNVRAM = 0;
		}

		try {
			Object value = CBM_JposEntry.getPropertyValue("MapResolution");
			if (value == null) CBM_iMapResolution = 0; else {
				CBM_iMapResolution = Integer.parseInt((String) value);
			}

		} catch (NumberFormatException e) {
			CBM_iMapResolution = 0;
		}

		try {
			Object value = CBM_JposEntry.getPropertyValue("PrinterLanguage");
			if (value == null) CBM_iPrinterLanguage = 0; else {
				CBM_iPrinterLanguage = Integer.parseInt((String) value);
				if (CBM_iPrinterLanguage < 0 || CBM_iPrinterLanguage > 15) CBM_iPrinterLanguage = 0;
			}

		} catch (NumberFormatException e) {
			CBM_iPrinterLanguage = 0;
		}

		try {
			// set default charcterset value
			Object value = CBM_JposEntry.getPropertyValue("CharacterSet");
			// 437 is only the fallback here. checkExistValue checks the value against the
			// character set list later.
			if (value == null) CBM_iCharacterSet = 437; else {
				CBM_iCharacterSet = Integer.parseInt((String) value);
			}

		} catch (NumberFormatException e) {
			CBM_iCharacterSet = 437;
		}

		try {
			Object value = CBM_JposEntry.getPropertyValue("PingCheck");
			if (value == null) CBM_iPingCheck = 0; else {
				CBM_iPingCheck = Integer.parseInt((String) value);
			}

		} catch (NumberFormatException e) {
			CBM_iPingCheck = 0;
		}

		try {
			Object logOutput = CBM_JposEntry.getPropertyValue("LogOutput");
			if (logOutput != null) {
				CBM_iLogOutput = Integer.parseInt((String) logOutput);
			}
		} catch (NumberFormatException e) {}

		try {
			Object logName = CBM_JposEntry.getPropertyValue("LogFileName");
			if (logName != null) {
				CBM_strLogFileName = (String) logName;
			}
		} catch (NumberFormatException e) {}

		// Any nonzero value turns AutoCut on. A missing or zero value keeps the current setting.
		try {
			Object autoCut = CBM_JposEntry.getPropertyValue("AutoCut");
			if (autoCut != null) {
				int iAutoCut = Integer.parseInt((String) autoCut);
				if (iAutoCut != 0) {
					CBM_bAutoCut = true;
				}
			}
		} catch (NumberFormatException e) {}
	}

	@Override
	public void outputEmptyAvailable(OutputEmptyEvent e) {
	}

	/**
	 * Error events are raised only in async mode, while events are fired and the device is
	 * enabled. The last one is kept in CBM_eErrorEvent.
	 */
	@Override
	public void outputErrorAvailable(OutputErrorEvent e) {
		if (!CBM_bAsyncMode) return;
		if (CBM_bFireEvent && CBM_bDeviceEnabled) {
			ErrorEvent errorEvent = new ErrorEvent(CBM_EventSource, 108, 0, 1, 11);
			CBM_eErrorEvent = errorEvent;
			addEventObject(errorEvent);
		}
	}

	@Override
	public void powerStatusAvailable(PowerStatusEvent e) {
		if (e.getValue() == 1) CBM_bPowerOn = true; else CBM_bPowerOn = false;
		if (CBM_bClaimed) {
			if (e.getValue() == 1) {
				if (CBM_bPowerOn) CBM_bPowerOn = false;
			} else {
				// A StatusUpdateEvent is posted only when the power state changes. The value is
				// 2004 for reporting level 1 and 2002 for level 2. Any other level posts nothing.
				if (CBM_bFireEvent && CBM_iPowerNotify == JposConst.JPOS_PN_ENABLED && CBM_bDeviceEnabled) {
					int state = JposConst.JPOS_SUE_POWER_OFF_OFFLINE;
					boolean statusupdate_flag = false;
					if (CBM_iCapPowerReporting == JposConst.JPOS_PR_STANDARD) {
						if (CBM_iPowerState != JposConst.JPOS_PS_OFF_OFFLINE) statusupdate_flag = true;
						CBM_iPowerState = JposConst.JPOS_PS_OFF_OFFLINE;
						state = JposConst.JPOS_SUE_POWER_OFF_OFFLINE;
					} else if (CBM_iCapPowerReporting == JposConst.JPOS_PR_ADVANCED) {
						if (CBM_iPowerState != JposConst.JPOS_PS_OFF) statusupdate_flag = true;
						CBM_iPowerState = JposConst.JPOS_PS_OFF;
						state = JposConst.JPOS_SUE_POWER_OFF;
					}
					if (statusupdate_flag) {
						StatusUpdateEvent suEvent = new StatusUpdateEvent(CBM_EventSource, state);
						addEventObject(suEvent);
					}
				}
				CBM_bPowerOn = false;
			}
		}
	}

	/**
	 * When the line status goes true, the printer's automatic status command is sent. Write
	 * failures are ignored.
	 */
	@Override
	public void lineStatusAvailable(LineStatusEvent e) {
		try {
			if (e.getValue()) CBM_BaseCommPort.writeData(this, printerCommands.getStatusAutoCommand(), -1);
		} catch (CommControlException ex) {}
	}

	protected void setRecCharacterFontInfo() {
		// The third value is the line height minus 3. For example, a height of 24 gives 21.
		CBM_CurrentPrinterSetting.setCharacterInfomation(CBM_iRecLineWidth, CBM_iRecLineHeight, CBM_iRecLineHeight - 3);
	}

	/**
	 * Returns true when bit 0x08 of the first byte is clear. For example, 0x10 gives true and 0x18
	 * gives false.
	 */
	public boolean checkOnOffStatus(byte[] status) {
		boolean online = false;
		if ((status[0] & 0x08) != 0x08) online = true; else {
			if ((status[0] & 0x08) == 0x08) online = false;
		}
		return online;
	}

	/**
	 * Status frames are used only while events are fired and the device is enabled. The frame must
	 * hold at least three bytes. A one-byte value of 0x00 or 0x01 only switches the online state.
	 */
	@Override
	public void dataUpdateAvailable(DataUpdateEvent e) {
		if (CBM_bFireEvent) if (CBM_bDeviceEnabled) {
			byte[] statusData = e.getData();
			if ((statusData[0] == 0x00) && (_bOnlineState)) {
				CBM_iPowerState = JposConst.JPOS_PS_OFF_OFFLINE;
				_bOnlineState = false;
				setStatusUpdateEvent(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
				// Setting bit 0x08 in the recorded byte means the next frame with that bit clear
				// will not match, so it is not dropped as a duplicate.
				lastStatusByte0 |= 0x08;
				return;
			} else if ((statusData[0] == 0x01) && (!_bOnlineState)) {
				CBM_iPowerState = JposConst.JPOS_PS_ONLINE;
				_bOnlineState = true;
				setStatusUpdateEvent(JposConst.JPOS_SUE_POWER_ONLINE);
				return;
			} else if ((statusData[0] & 0x91) != 0x10) {
				return;
			}

			// Duplicates are detected on bytes 0 and 2 only. A change in byte 1 alone, such as the
			// cutter bit, is ignored.
			if ((lastStatusByte0 == statusData[0]) && (lastStatusByte2 == statusData[2])) {
				return;
			} else {
				lastStatusByte0 = statusData[0]; // record beginning status type 1
				lastStatusByte2 = statusData[2]; // record beginning status type 2
			}

			if (!_bOnlineState && checkOnOffStatus(statusData)) {
				CBM_iPowerState = JposConst.JPOS_PS_ONLINE;
				_bOnlineState = true;
				setStatusUpdateEvent(JposConst.JPOS_SUE_POWER_ONLINE);
			} else if (_bOnlineState && !checkOnOffStatus(statusData)) {
				CBM_iPowerState = JposConst.JPOS_PS_OFF_OFFLINE;
				_bOnlineState = false;
				setStatusUpdateEvent(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
			}

			if (((statusData[0] & 0x40) == 0x40) && (!CBM_bFeedOn)) {
			} else if ((statusData[0] & 0x40) != 0x40) {
			}

			// Cover, cutter and paper state are read only when bit 0x02 is also clear.
			if ((statusData[0] & 0x93) == 0x10) {
				// Cover Open
				if (((statusData[0] & 0x20) == 0x20) && (!CBM_bCoverOpen)) {
					CBM_bCoverOpen = true;
					setStatusUpdateEvent(POSPrinterConst.PTR_SUE_COVER_OPEN);
				} else if (((statusData[0] & 0x20) != 0x20) && (CBM_bCoverOpen)) {
					CBM_bCoverOpen = false;
					setStatusUpdateEvent(POSPrinterConst.PTR_SUE_COVER_OK);
				}
				// cutter jam
				if ((statusData[1] & 0x08) == 0x08) {
					if (checkOnOffStatus(statusData)) {
						CBM_bCutterJam = true;
						CBM_iPowerState = JposConst.JPOS_PS_ONLINE;
						setStatusUpdateEvent(JposConst.JPOS_SUE_POWER_ONLINE);
					}
				} else CBM_bCutterJam = false;
				// paper empty near end
				if ((statusData[2] & 0x0f) == 0) {
					if ((CBM_bRecNearEnd) && (!CBM_bRecEmpty)) {
						CBM_bRecNearEnd = false;
						setStatusUpdateEvent(POSPrinterConst.PTR_SUE_REC_PAPEROK);
						_bPaperState = true;
					}
					if ((CBM_bRecEmpty) && (!CBM_bCoverOpen)) {
						CBM_bRecEmpty = false;
						CBM_bRecNearEnd = false;
						setStatusUpdateEvent(POSPrinterConst.PTR_SUE_REC_PAPEROK);
						_bPaperState = true;
					}
					CBM_bRecNearEnd = false;
					return;
				}
				// paper empty
				if ((statusData[2] & 0x0c) == 0x0c) {
					if ((!CBM_bRecEmpty) && (!CBM_bCoverOpen)) {
						CBM_bRecEmpty = true;
						setStatusUpdateEvent(POSPrinterConst.PTR_SUE_REC_EMPTY);
					}
					CBM_bRecEmpty = true;
				} else {
					if (CBM_bRecEmpty) {
						CBM_bRecNearEnd = false;
					}
					CBM_bRecEmpty = false;
				}

				// paper near end
				if ((statusData[2] & 0x03) == 0x03) {
					if (!CBM_bRecNearEnd) {
						CBM_bRecNearEnd = true;
						if (!CBM_bRecEmpty) setStatusUpdateEvent(POSPrinterConst.PTR_SUE_REC_NEAREMPTY);
					}
					CBM_bRecNearEnd = true;
				} else {
					CBM_bRecNearEnd = false;
				}
				_bPaperState = false;
			}
		}
	}

	@Override
	public void inputErrorAvailable(InputErrorEvent e) {
	}

	/**
	 * Checks the cached status before writing, so nothing is sent while the cover is open, the
	 * paper is out or the printer is offline. The failure is logged and rethrown unchanged.
	 */
	protected void WriteDataWithStatusCheck(Object listener, byte[] data, int timeout) throws JposException {
		try {
			StatusCheck();
			WriteData(listener, data, timeout);
		} catch (JposException e) {
			_jposlogger.writeTraceErr(e);
			throw e;
		}
	}

	/**
	 * The order sets which error wins. With the cover open and no paper, the result is 114/201,
	 * not 114/203. ErrorLevel stays at 2 on failure and is reset to 1 only when every check
	 * passes.
	 */
	protected void StatusCheck() throws JposException {
		if (CBM_bCoverOpen) {
			CBM_iErrorLevel = POSPrinterConst.PTR_EL_RECOVERABLE;
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN);
		}
		if (CBM_bRecEmpty) {
			CBM_iErrorLevel = POSPrinterConst.PTR_EL_RECOVERABLE;
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY);
		}

		if (_bOnlineState == false) {
			CBM_iErrorLevel = POSPrinterConst.PTR_EL_RECOVERABLE;
			throw new JposException(JposConst.JPOS_E_OFFLINE);
		}

		CBM_iErrorLevel = POSPrinterConst.PTR_EL_NONE;
	}

	/**
	 * Maps port result codes to JposException codes: 1009 becomes 108, 1010 becomes 112, and any
	 * other becomes 111. ErrorLevel is 2 after a failure and 1 after a successful write.
	 */
	protected void WriteData(Object listener, byte[] data, int timeout) throws JposException {
		try {
			CBM_BaseCommPort.writeData(listener, data, timeout);
		} catch (CommControlException ce) {
			CBM_iErrorLevel = POSPrinterConst.PTR_EL_RECOVERABLE;
			if (ce.getResultCode() == 1009) throw new JposException(JposConst.JPOS_E_OFFLINE, "The device can not perform the requested operation");

			if (ce.getResultCode() == 1010) throw new JposException(JposConst.JPOS_E_TIMEOUT, "The device can not perform the requested operation");

			throw new JposException(JposConst.JPOS_E_FAILURE, "The device can not perform the requested operation");
		}

		CBM_iErrorLevel = POSPrinterConst.PTR_EL_NONE;
	}

	// --------------------------------------------------------------------------------------------
	protected abstract void setSpecificProperties();

	protected abstract CBM_PrintDataByteArray performDirectIO(int command, int[] data, Object object) throws JposException;

	/*
	 * Closes the current port.
	 */
	protected void closePort() {

		if (CBM_BaseCommPort == null) return;
		CBM_BaseCommPort.removeDataUpdateListener(this);
		CBM_BaseCommPort.removeLineStatusListener(this, 4);
		CBM_BaseCommPort.removePowerStatusListener(this);
		CBM_BaseCommPort.removeOutputErrorListener(this);
		CBM_BaseCommPort.removeOutputEmptyListener(this);
		try {
			if (CBM_BaseCommPort.isAlive()) CBM_BaseCommPort.portClose();
		} catch (Exception e) {}
		CBM_BaseCommPort = null;
	}

    @Override
    public void resetStatistics(String statisticName) throws JposException {
        _jposlogger.writeTraceTop(0, "resetStatistics","");
        if (CBM_bCapStatisticsReporting && CBM_bCapUpdateStatistics) {
            _jposlogger.writeTraceMsg("resetStatistics success.");
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting or CapUpdateStatistics is false, or the named statistic is not defined/resettable.");
        }
    }

    @Override
    public void updateStatistics(String statisticName) throws JposException {
        _jposlogger.writeTraceTop(0, "updateStatistics","");
        if (CBM_bCapStatisticsReporting && CBM_bCapUpdateStatistics) {
            _jposlogger.writeTraceMsg("updateStatistics success.");
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting or CapUpdateStatistics is false, or the named statistic is not defined/updatable.");
        }
    }

    @Override
    public void retrieveStatistics(String[] statistics) throws JposException {
        _jposlogger.writeTraceTop(0, "retrieveStatistics","");
        long timeCount = 0;
        if (!CBM_bCapStatisticsReporting) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "CapStatisticsReporting is false or the named statistic is not defined.");
        }
        // Interface
        String SVinterface;
        switch (CBM_iPortType) {
            case 0:
                SVinterface = "Serial";
                break;
            case 1:
                SVinterface = "Parallel";
                break;
            case 2:
                SVinterface = "USB";
                break;
            case 3:
                SVinterface = "Ethernet";
                break;
            default:
                SVinterface = "";
                break;
        }
        NeedStat = false;
        if (RetStat[0][0] != '_') {
            if (CBM_bCoverOpen) {
                throw new JposException(JposConst.JPOS_E_EXTENDED, 201);
            } else if (CBM_bRecEmpty) {
                throw new JposException(JposConst.JPOS_E_EXTENDED, 203);
            } else {
                if (_bOnlineState == false) {
                    throw new JposException(JposConst.JPOS_E_OFFLINE, "The Physical Device is off-line.");
                } else {
                    if(CBM_iPortType != 1) {
                        NeedStat = true;
                    }
                }
            }
        }
        try {
            while (NeedStat) {
                if (timeCount > 12) {
                    NeedStat = false;
                    throw new JposException(JposConst.JPOS_E_OFFLINE, "The Physical Device is off-line.");
                }
                timeCount++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception e) { // timed out waiting for the status data
            statistics[0] = "\u0000";
            throw e;
        }

        char[] mfrName = new char[15];
        char[] modelName = new char[15];
        char[] firmWare = new char[15];
        for (int i = 0; i < 15; i++) {
            mfrName[i] = (char) RetStat[1][i + 1];
        }
        for (int i = 0; i < 15; i++) {
            modelName[i] = (char) RetStat[2][i + 1];
        }
        for (int i = 0; i < 15; i++) {
            firmWare[i] = (char) RetStat[0][i + 1];
        }
        String SVmfrName = String.valueOf(mfrName).trim();
        String SVmodelName = String.valueOf(modelName).trim();
        String SVfirmWare = String.valueOf(firmWare).trim();
        // create structure
        String stat = "<?xml version='1.0' ?>";
        stat = stat + "<UPOSStat version=\"1.11.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.nrf-arts.org/IXRetail/namespace/\" xsi:schemaLocation=\"http://www.nrf-arts.org/IXRetail/namespace/ UPOSStat.xsd\">";
        if (statistics[0].equals("") || statistics[0].equals("U_")) {
            stat = stat + "<Event>";
            stat = stat + "<Parameter><BarcodePrintedCount><Value></Value></BarcodePrintedCount></Parameter>";
            stat = stat + "<Parameter><FormInsertionCount><Value></Value></FormInsertionCount></Parameter>";
            stat = stat + "<Parameter><HomeErrorCount><Value></Value></HomeErrorCount></Parameter>";
            stat = stat + "<Parameter><JournalCharacterPrintedCount><Value></Value></JournalCharacterPrintedCount></Parameter>";
            stat = stat + "<Parameter><JournalLinePrintedCount><Value></Value></JournalLinePrintedCount></Parameter>";
            stat = stat + "<Parameter><MaximumTempReachedCount><Value></Value></MaximumTempReachedCount></Parameter>";
            stat = stat + "<Parameter><NVRAMWriteCount><Value></Value></NVRAMWriteCount></Parameter>";
            stat = stat + "<Parameter><PaperCutCount><Value></Value></PaperCutCount></Parameter>";
            stat = stat + "<Parameter><FailedPaperCutCount><Value></Value></FailedPaperCutCount></Parameter>";
            stat = stat + "<Parameter><PrinterFaultCount><Value></Value></PrinterFaultCount></Parameter>";
            stat = stat + "<Parameter><PrintSideChangeCount><Value></Value></PrintSideChangeCount></Parameter>";
            stat = stat + "<Parameter><FailedPrintSideChangeCount><Value></Value></FailedPrintSideChangeCount></Parameter>";
            stat = stat + "<Parameter><ReceiptCharacterPrintedCount><Value></Value></ReceiptCharacterPrintedCount></Parameter>";
            stat = stat + "<Parameter><ReceiptCoverOpenCount><Value></Value></ReceiptCoverOpenCount></Parameter>";
            stat = stat + "<Parameter><ReceiptLineFeedCount><Value></Value></ReceiptLineFeedCount></Parameter>";
            stat = stat + "<Parameter><ReceiptLinePrintedCount><Value></Value></ReceiptLinePrintedCount></Parameter>";
            stat = stat + "<Parameter><SlipCharacterPrintedCount><Value></Value></SlipCharacterPrintedCount></Parameter>";
            stat = stat + "<Parameter><SlipCoverOpenCount><Value></Value></SlipCoverOpenCount></Parameter>";
            stat = stat + "<Parameter><SlipLineFeedCount><Value></Value></SlipLineFeedCount></Parameter>";
            stat = stat + "<Parameter><SlipLinePrintedCount><Value></Value></SlipLinePrintedCount></Parameter>";
            stat = stat + "<Parameter><StampFiredCount><Value></Value></StampFiredCount></Parameter>";
            stat = stat + "</Event>";
            stat = stat + "<Equipment>";
            stat = stat + "<UnifiedPOSVersion>1.11</UnifiedPOSVersion>";
            stat = stat + "<DeviceCategory>POSPrinter</DeviceCategory>";
            stat = stat + "<Manufacturer>" + SVmfrName + "</Manufacturer>";
            stat = stat + "<ModelName>" + SVmodelName + "</ModelName>";
            stat = stat + "<FirmwareRevision>" + SVfirmWare + "</FirmwareRevision>";
            stat = stat + "<Interface>" + SVinterface + "</Interface>";
            stat = stat + "</Equipment>";
            stat = stat + "</UPOSStat>";
        } else if (statistics[0].equals("M_")) {
            stat = stat + "<Event>";
            stat = stat + "<Parameter />";
            stat = stat + "</Event>";
            stat = stat + "<Equipment>";
            stat = stat + "<UnifiedPOSVersion>1.11</UnifiedPOSVersion>";
            stat = stat + "<DeviceCategory>POSPrinter</DeviceCategory>";
            stat = stat + "<Manufacturer>" + SVmfrName + "</Manufacturer>";
            stat = stat + "<ModelName>" + SVmodelName + "</ModelName>";
            stat = stat + "<FirmwareRevision>" + SVfirmWare + "</FirmwareRevision>";
            stat = stat + "<Interface>" + SVinterface + "</Interface>";
            stat = stat + "</Equipment>";
            stat = stat + "</UPOSStat>";
        } else {
            String[] paramaters = statistics[0].split(",");
            stat = stat + "<Event>";
            for (String parameter : paramaters) {
                if (parameter.equals("BarcodePrintedCount")) {
                    stat = stat + "<Parameter><BarcodePrintedCount><Value></Value></BarcodePrintedCount></Parameter>";
                } else if (parameter.equals("FormInsertionCount")) {
                    stat = stat + "<Parameter><FormInsertionCount><Value></Value></FormInsertionCount></Parameter>";
                } else if (parameter.equals("HomeErrorCount")) {
                    stat = stat + "<Parameter><HomeErrorCount><Value></Value></HomeErrorCount></Parameter>";
                } else if (parameter.equals("JournalCharacterPrintedCount")) {
                    stat = stat + "<Parameter><JournalCharacterPrintedCount><Value></Value></JournalCharacterPrintedCount></Parameter>";
                } else if (parameter.equals("JournalLinePrintedCount")) {
                    stat = stat + "<Parameter><JournalLinePrintedCount><Value></Value></JournalLinePrintedCount></Parameter>";
                } else if (parameter.equals("MaximumTempReachedCount")) {
                    stat = stat + "<Parameter><MaximumTempReachedCount><Value></Value></MaximumTempReachedCount></Parameter>";
                } else if (parameter.equals("NVRAMWriteCount")) {
                    stat = stat + "<Parameter><NVRAMWriteCount><Value></Value></NVRAMWriteCount></Parameter>";
                } else if (parameter.equals("PaperCutCount")) {
                    stat = stat + "<Parameter><PaperCutCount><Value></Value></PaperCutCount></Parameter>";
                } else if (parameter.equals("FailedPaperCutCount")) {
                    stat = stat + "<Parameter><FailedPaperCutCount><Value></Value></FailedPaperCutCount></Parameter>";
                } else if (parameter.equals("PrinterFaultCount")) {
                    stat = stat + "<Parameter><PrinterFaultCount><Value></Value></PrinterFaultCount></Parameter>";
                } else if (parameter.equals("PrintSideChangeCount")) {
                    stat = stat + "<Parameter><PrintSideChangeCount><Value></Value></PrintSideChangeCount></Parameter>";
                } else if (parameter.equals("FailedPrintSideChangeCount")) {
                    stat = stat + "<Parameter><FailedPrintSideChangeCount><Value></Value></FailedPrintSideChangeCount></Parameter>";
                } else if (parameter.equals("ReceiptCharacterPrintedCount")) {
                    stat = stat + "<Parameter><ReceiptCharacterPrintedCount><Value></Value></ReceiptCharacterPrintedCount></Parameter>";
                } else if (parameter.equals("ReceiptCoverOpenCount")) {
                    stat = stat + "<Parameter><ReceiptCoverOpenCount><Value></Value></ReceiptCoverOpenCount></Parameter>";
                } else if (parameter.equals("ReceiptLineFeedCount")) {
                    stat = stat + "<Parameter><ReceiptLineFeedCount><Value></Value></ReceiptLineFeedCount></Parameter>";
                } else if (parameter.equals("ReceiptLinePrintedCount")) {
                    stat = stat + "<Parameter><ReceiptLinePrintedCount><Value></Value></ReceiptLinePrintedCount></Parameter>";
                } else if (parameter.equals("SlipCharacterPrintedCount")) {
                    stat = stat + "<Parameter><SlipCharacterPrintedCount><Value></Value></SlipCharacterPrintedCount></Parameter>";
                } else if (parameter.equals("SlipCoverOpenCount")) {
                    stat = stat + "<Parameter><SlipCoverOpenCount><Value></Value></SlipCoverOpenCount></Parameter>";
                } else if (parameter.equals("SlipLineFeedCount")) {
                    stat = stat + "<Parameter><SlipLineFeedCount><Value></Value></SlipLineFeedCount></Parameter>";
                } else if (parameter.equals("SlipLinePrintedCount")) {
                    stat = stat + "<Parameter><SlipLinePrintedCount><Value></Value></SlipLinePrintedCount></Parameter>";
                } else if (parameter.equals("StampFiredCount")) {
                    stat = stat + "<Parameter><StampFiredCount><Value></Value></StampFiredCount></Parameter>";
                }
            }
            stat = stat + "</Event>";
            stat = stat + "<Equipment>";
            stat = stat + "<UnifiedPOSVersion>1.11</UnifiedPOSVersion>";
            stat = stat + "<DeviceCategory>POSPrinter</DeviceCategory>";
            stat = stat + "<Manufacturer>" + SVmfrName + "</Manufacturer>";
            stat = stat + "<ModelName>" + SVmodelName + "</ModelName>";
            stat = stat + "<FirmwareRevision>" + SVfirmWare + "</FirmwareRevision>";
            stat = stat + "<Interface>" + SVinterface + "</Interface>";
            stat = stat + "</Equipment>";
            stat = stat + "</UPOSStat>";
        }
        statistics[0] = stat;
        _jposlogger.writeTraceMsg("retrieveStatistics success.");
    }

    protected int getNVmaxSize() {
        return 0x40000;
    }

    protected int getNVusedSize(int dataLength)
    {
        return ((dataLength+1019)/1020) * 1024;
    }

    public int calcRecSidewaysMaxChars(int charWidth) {
        if (CBM_bCapRecLeft90 || CBM_bCapRecRight90) {
            return Math.round(936 / charWidth);
        } else {
            return 0;
        }
    }

    public int calcRecSidewaysMaxLines(int lineWidth, int maxLineHeight, int lineHeight, int lineSpacing) {
        if (CBM_bCapRecLeft90 || CBM_bCapRecRight90) {
            return (int) Math.floor((lineWidth - (maxLineHeight - lineHeight)) / Float.valueOf(lineSpacing));
        } else {
            return 0;
        }
    }

    public int calcRecLinesToPaperCut(int lineSpacing){
        return Math.round(102.0F / Float.valueOf(lineSpacing));
    }
}
