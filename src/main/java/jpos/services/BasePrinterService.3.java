package jpos.services;
import jpos.JposException;
import jpos.PortComm.events.DataUpdateListener;
import jpos.PortComm.events.InputErrorListener;
import jpos.PortComm.events.LineStatusListener;
import jpos.PortComm.events.OutputEmptyListener;
import jpos.PortComm.events.OutputErrorListener;
import jpos.PortComm.events.PowerStatusListener;
import jpos.events.StatusUpdateEvent;
import jpos.util.JposLogger;

/**
 * The base class of POS Printer service. support 
* <UL>
* 
* <LI>property get/set method 
* <LI>device override for normal support 
* </UL>
 */
public abstract class BasePrinterService extends CommonService implements POSPrinterService111,
                LineStatusListener,
                PowerStatusListener,
                OutputEmptyListener,
                OutputErrorListener,
                DataUpdateListener,
                InputErrorListener
{
    // CapXXX : R - Read only
    protected boolean   CBM_bIdleEvent          = false;            // For IdleEvent
    /**
     * Capability and property values are plain protected fields with fixed defaults, and every
     * getter returns them unchanged. Any feature a device supports must be written into these
     * fields by a subclass, or clients see false or 0.
     */
    protected boolean   CBM_bAsyncMode          = false;            // AsyncMode [rw]
    protected boolean   CBM_bCapJrnItalic       = false;            // CapJrnItalic [r]
    protected boolean   CBM_bCapJrnNearEndSensor=false;             // CapJrnNearEndSensor [r]
    protected boolean   CBM_bCapJrnUnderline    = false;            // CapJrnUnderline [r]
    protected boolean   CBM_bCapMapCharacterSet = false;            // CapMapCharacterSet [r]
    protected boolean   CBM_bCapRec2Color       = false;            // CapRec2Color
    protected boolean   CBM_bCapRecPresent      = false;            // CapRecPresent [r]
    protected boolean   CBM_bCapRecBarCode      = false;            // CapRecBarCode
    protected boolean   CBM_bCapRecBitmap       = false;            // CapRecBitmap
    protected boolean   CBM_bCapRecBold         = false;            // CapRecBold
    protected int       CBM_iCapRecCartridgeSensor=0;               // CapRecCartridgeSensor [r]
    protected int       CBM_iCapRecColor        = 0;                // CapRecColor
    protected boolean   CBM_bCapRecDhigh        = false;            // CapRecDhigh
    protected boolean   CBM_bCapRecDwide        = false;            // CapRecDwide
    protected boolean   CBM_bCapRecDwideDhigh   = false;            // CapRecDwideDhigh
    protected boolean   CBM_bCapRecEmptySensor  = false;            // CapRecEmptySensor
    protected boolean   CBM_bCapRecItalic       = false;            // CapRecItalic
    protected boolean   CBM_bCapRecLeft90       = false;            // CapRecLeft90
    protected int       CBM_iCapRecMarkFeed     = 0;                // CapRecMarkFeed
    protected boolean   CBM_bCapRecNearEndSensor=false;             // CapRecNearEndSensor
    protected boolean   CBM_bCapRecPapercut     = false;            // CapRecPapercut
    protected boolean   CBM_bCapRecRight90      = false;            // CapRecRight90
    protected boolean   CBM_bCapRecRotate180    = false;            // CapRecRotate180
    protected boolean   CBM_bCapRecStamp        = false;            // CapRecStamp
    protected boolean   CBM_bCapRecUnderline    = false;            // CapRecUnderline
    protected boolean   CBM_bCapSlpPresent      = false;            // CapSlpPresent
    protected boolean   CBM_bCapSlpFullslip     = false;            // CapSlpFullslip
    protected boolean   CBM_bCapSlp2Color       = false;            // CapSlp2Color
    protected boolean   CBM_bCapSlpBarCode      = false;            // CapSlpBarCode
    protected boolean   CBM_bCapSlpBitmap       = false;            // CapSlpBitmap
    protected boolean   CBM_bCapSlpBold         = false;            // CapSlpBold
    protected boolean   CBM_bCapSlpBothSidesPrint=false;            // CapSlpBothSidesPrint
    protected int       CBM_iCapSlpCartridgeSensor=0;               // CapSlpCartridgeSensor
    protected int       CBM_iCapSlpColor        = 0;                // CapSlpColor
    protected boolean   CBM_bCapSlpDhigh        = false;            // CapSlpDhigh
    protected boolean   CBM_bCapSlpDwide        = false;            // CapSlpDwide
    protected boolean   CBM_bCapSlpDwideDhigh   = false;            // CapSlpDwideDhigh
    protected boolean   CBM_bCapSlpEmptySensor  = false;            // CapSlpEmptySensor
    protected boolean   CBM_bCapSlpItalic       = false;            // CapSlpItalic
    protected boolean   CBM_bCapSlpLeft90       = false;            // CapSlpLeft90
    protected boolean   CBM_bCapSlpNearEndSensor= false;            // CapSlpNearEndSensor
    protected boolean   CBM_bCapSlpRight90      = false;            // CapSlpRight90
    protected boolean   CBM_bCapSlpRotate180    = false;            // CapSlpRotate180
    protected boolean   CBM_bCapSlpUnderline    = false;            // CapSlpUnderline

    // Property
    protected int       CBM_iCartridgeNotify    = 0;                // CartridgeNotify
    protected int       CBM_iCharacterSet       = 0;                // CharacterSet [rw]
    protected boolean   CBM_bCoverOpen          = false;            // CoverOpen [r]
    /**
     * ErrorLevel starts at 1, unlike the other int properties, which start at 0. Nothing in this
     * class changes it, ErrorStation or ErrorString.
     */
    protected int       CBM_iErrorLevel         = 1;                // ErrorLevel [r]
    protected int       CBM_iErrorStation       = 0;                // ErrorStation [r]
    /**
     * Null until assigned elsewhere, so getErrorString can hand null to clients.
     */
    protected String    CBM_strErrorString      = null;             // ErrorString [r]
    protected boolean   CBM_bFlagWhenIdle       = false;            // FlagWhenIdle [rw]
    /**
     * Also null by default, so getFontTypefaceList can return null rather than an empty list.
     */
    protected String    CBM_strFontTypefaceList = null;             // FontTypefaceList [r]
    protected boolean   CBM_bMapCharacterSet    = false;            // MapCharacterSet [rw]
    protected int       CBM_iMapMode            = 0;                // MapMode [r]
    /**
     * The only capability that defaults to true. Receipt page mode is reported as supported even
     * if a subclass never sets it, while slip page mode defaults to false.
     */
    protected boolean   CBM_bCapRecPageMode     = true;             // Support recPageMode
    protected boolean   CBM_bCapSlpPageMode     = false;            // Support slpPageMode

    /**
     * One logger per service instance, always created with this base class name, so traces from
     * every subclass appear under that one name.
     */
    private JposLogger _jposlogger = new JposLogger("jpos.services.BasePrinterService");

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
}
