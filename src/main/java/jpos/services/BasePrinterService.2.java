package jpos.services;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.PortComm.CommControlException;
import jpos.PortComm.events.DataUpdateListener;
import jpos.PortComm.events.InputErrorListener;
import jpos.PortComm.events.LineStatusListener;
import jpos.PortComm.events.OutputEmptyListener;
import jpos.PortComm.events.OutputErrorListener;
import jpos.PortComm.events.PowerStatusListener;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.util.JposLogger;

/**
 * Base for receipt printer services. It implements the port listener interfaces so the service
 * itself can be passed as the listener to CBM_BaseCommPort.writeData.
 */
public abstract class BasePrinterService extends CommonService implements POSPrinterService111, LineStatusListener, PowerStatusListener, OutputEmptyListener, OutputErrorListener, DataUpdateListener, InputErrorListener
{
    /**
     * Static, so it applies to every instance. When false, enabling a device assumes it is online,
     * not empty and has its cover closed, whatever the ping sees.
     */
    public static boolean SupportStat = true;
    protected volatile boolean CBM_bFireEvent = false;//it is used to control firing events
    protected boolean CBM_bIdleEvent = false;
    protected String CBM_strSupportSymbology = null;

    //define parameter of current printer setting
    protected CurrentPrinterSetting CBM_CurrentPrinterSetting;
    /**
     * Stays null until set elsewhere. setDeviceEnabled calls getStatusAutoCommand on it whenever
     * it pings.
     */
    protected IPrinterEquivalentCommands printerCommands = null;

    protected int CBM_iOutputID = 0;    //Common
    protected int CBM_iCapCharacterSet = 0;    //Common
    protected boolean CBM_bCapConcurrentJrnRec = false;    //Common
    protected boolean CBM_bCapConcurrentJrnSlp = false;    //Common
    protected boolean CBM_bCapConcurrentRecSlp = false;    //Common
    protected boolean CBM_bCapCoverSensor = false;    //Common
    protected boolean CBM_bCapJrn2Color = false;    //Common
    protected boolean CBM_bCapJrnBold = false;    //Common
    protected int CBM_iCapJrnCartridgeSensor = 0;    //Common
    protected int CBM_iCapJrnColor = 0;    //Common
    protected boolean CBM_bCapJrnDhigh = false;    //Common
    protected boolean CBM_bCapJrnDwide = false;    //Common
    protected boolean CBM_bCapJrnDwideDhigh = false;    //Common
    protected boolean CBM_bCapJrnEmptySensor = false;    //Common
    protected boolean CBM_bCapJrnPresent = false;    //Common
    protected boolean CBM_bCapMapCharacterSet = false;    //Common
    protected boolean CBM_bCapRec2Color = false;    //Common
    protected boolean CBM_bCapRecBarCode = false;    //Common
    protected boolean CBM_bCapRecBitmap = false;    //Common
    protected boolean CBM_bCapRecBold = false;    //Common
    protected boolean CBM_bCapRecItalic = false;    //Common
    protected boolean CBM_bCapRecPapercut = false;    //Common
    protected boolean CBM_bCapRecStamp = false;    //Common
    protected boolean CBM_bCapRecUnderline = false;    //Common
    protected boolean CBM_bCapTransaction = false;    //Common
    protected boolean CBM_bCoverOpen = false;    //Common
    protected boolean CBM_bFlagWhenIdle = false;    //Common
    protected int CBM_iMapMode = 0;    //Common
    protected boolean CBM_bRecEmpty = false;    //Common
    protected boolean CBM_bCapConcurrentPageMode = false;

    /**
     * setDeviceEnabled polls this after sending a status request, and stops early once it is true.
     */
    protected boolean _bOnlineState;

    private JposLogger _jposlogger = new JposLogger("jpos.services.BasePrinterService");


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
        int l = 1;
        int currentWidth = length[0];

        // A prefix at the very end of the text consumes only itself and is accepted.
        if (index > escString.length() - 1) {//nothing follows the escape prefix
            length[0] = l;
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
            l += i - index;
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
        int l = 1;
        // The consumed length is rebuilt from the parsed value's digits. The count kept in
        // checkESC is not passed on.
        if (value != -1)
            l += Integer.toString(value).length();
        int currentWidth = length[0];
        boolean bFlag = true;

        //check tL, bL, sL, bC, !bC,iC, !iC, rvC, !rvC, tbC, !tbC, tpC, !tpC,cA,rA,N,P,fP,sP,B,lF,uF,rF
        if (value == -1) {
            // This group is tried only when there is no numeric parameter. A matched code clears
            // bFlag so the later groups are skipped.
            if (escString.startsWith("tL", index)) {
                l += 2;
                if (CBM_CurrentPrinterSetting.getTopLogo() == null)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Top logo does not exist");
                bFlag = false;
            } else if (escString.startsWith("bL", index)) {
                l += 2;
                if (CBM_CurrentPrinterSetting.getBottomLogo() == null)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Bottom logo does not exist");
                bFlag = false;
            } else if (escString.startsWith("sL", index)) {
                l += 2;
                if (!CBM_bCapRecStamp)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Stamp is not supported.");
                bFlag = false;
            } else if (escString.startsWith("bC", index)) {
                l += 2;
                if (CBM_bCapRecBold == false)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Bold is not supported.");
                bFlag = false;
            } else if (escString.startsWith("!bC", index)) {
                l += 3;
                if (CBM_bCapRecBold == false)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Bold is not supported.");
                bFlag = false;
            } else if (escString.startsWith("iC", index)) {
                l += 2;
                if (CBM_bCapRecItalic == false)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Italic is not supported.");
                bFlag = false;
            } else if (escString.startsWith("!iC", index)) {
                l += 3;
                if (CBM_bCapRecItalic == false)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Italic is not supported.");
                bFlag = false;
            } else if (escString.startsWith("rvC", index)) {
                l += 3;
                bFlag = false;
            } else if (escString.startsWith("!rvC", index)) {
                l += 4;
                bFlag = false;
            } else if (escString.startsWith("tbC", index)) {
                l += 3;
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Subscript is not supported.");
            } else if (escString.startsWith("!tbC", index)) {
                l += 4;
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Subscript is not supported.");
            } else if (escString.startsWith("tpC", index)) {
                l += 3;
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Superscript video is not supported.");
            } else if (escString.startsWith("!tpC", index)) {
                l += 4;
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Superscript video is not supported.");
            } else if (escString.startsWith("cA", index)) {
                l++;
                bFlag = false;
            } else if (escString.startsWith("rA", index)) {
                l++;
                bFlag = false;
            } else if (escString.startsWith("N", index)) {
                l++;
                bFlag = false;
            }
        }

        // These codes are accepted with or without a numeric parameter. Cut and bitmap sequences
        // start a new line, so the width goes back to 0.
        if (bFlag) {
            if (escString.startsWith("P", index)) {
                l++;
                if (CBM_bCapRecPapercut == false)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Paper cut is not supported.");
                // A missing parameter is -1, so it passes this limit.
                if (value > 100)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Paper cut value is not supported.");
                currentWidth = 0;
                bFlag = false;
            } else if (escString.startsWith("fP", index)) {
                l += 2;
                if (CBM_bCapRecPapercut == false)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Feed and cut is not supported.");
                if (value > 100)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Paper cut value is not supported.");
                currentWidth = 0;
                bFlag = false;
            } else if (escString.startsWith("sP", index)) {
                l += 2;
                if (!CBM_bCapRecPapercut || !CBM_bCapRecStamp)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Feed, cut and stamp is not supported.");
                if (value > 100)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Feed, cut and stamp is not supported.");
                currentWidth = 0;
                bFlag = false;
            } else if (escString.startsWith("B", index)) {
                l++;
                // A bitmap number is required. With no parameter, value is -1 and the sequence is
                // rejected.
                if (value < 1 || value > CBM_CurrentPrinterSetting.CBM_iTempBmpInfoNum || !CBM_bCapRecBitmap)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Bitmap number is not supported.");
                currentWidth = 0;
                bFlag = false;
            } else if (escString.startsWith("lF", index)) {
                l += 2;
                // Only a parameter of 0 keeps the width. No parameter (-1) counts as a feed and
                // resets it.
                if (value != 0)
                    currentWidth = 0;
                bFlag = false;
            } else if (escString.startsWith("uF", index)) {
                l += 2;
                if (value != 0)
                    currentWidth = 0;
                bFlag = false;
            } else if (escString.startsWith("rF", index)) {
                l += 2;
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Reverse feed is not supported.");
            }
        }

        // Codes not matched above end up here. Anything this chain does not match throws.
        if (bFlag) {
            if (escString.startsWith("E", index)) {
                l++;
                // With no parameter, one data byte is embedded. Larger counts are capped at 999.
                if (value == -1)
                    value = 1;
                else if (value > 999)
                    value = 999;

                if (escString.length() > index + value)
                    l += value;
                else
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Embedded data length is shorter than specified length.");
            } else if (escString.startsWith("R", index)) {
                //check barcode data
                l++;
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
                l += value;
            } else if (escString.startsWith("fT", index)) {
                l += 2;
            } else if (escString.startsWith("uC", index)) {//underline
                l += 2;
                // Without a parameter value is -1, so underline always needs 0, 1 or 2.
                if (CBM_bCapRecUnderline == false)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Underline is not supported.");
                else if (value < 0 || value > 2)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Underline is not supported.");
            } else if (escString.startsWith("rC", index)) {//color
                l += 2;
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
                l++;
                // No parameter (-1) is rejected for font size and both scaling codes below.
                if (value < 1 || value > 4)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "fontsize is not supported.");
            } else if (escString.startsWith("hC", index)) {//font horizontal scaling
                l += 2;
                if (value < 1 || value > 8)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Horizontal scaling of " + value + " is not supported.");
            } else if (escString.startsWith("vC", index)) {//font vertical scaling
                l += 2;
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

        length[0] = l;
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
            // JPOS_E_ILLEGAL.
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
}
