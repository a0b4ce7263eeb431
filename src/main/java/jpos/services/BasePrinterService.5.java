package jpos.services;
import jpos.JposConst;
import jpos.JposException;
import jpos.PortComm.events.DataUpdateListener;
import jpos.PortComm.events.InputErrorListener;
import jpos.PortComm.events.LineStatusListener;
import jpos.PortComm.events.OutputEmptyListener;
import jpos.PortComm.events.OutputErrorListener;
import jpos.PortComm.events.PowerStatusListener;
import jpos.util.JposLogger;

/**
 * Abstract base for a POS printer service that keeps cached property values for the receipt,
 * journal and slip stations. Receipt accessors reject calls when CBM_bCapRecPresent is false;
 * journal and slip accessors only check device state.
 */
public abstract class BasePrinterService
    extends CommonService
    implements POSPrinterService111, LineStatusListener, PowerStatusListener, OutputEmptyListener,
    OutputErrorListener,
    DataUpdateListener, InputErrorListener {
  /**
   * Must be set before setRecLineSpacing or setRecLetterQuality runs, since both call it without a
   * null check.
   */
  protected CurrentPrinterSetting CBM_CurrentPrinterSetting;
  /**
   * Parsed into an int array by setRecLineSpacing, which reads its first element as a line height
   * input.
   */
  protected String CBM_strRecLineHeightList = null;
  protected boolean CBM_bCapRecPresent = false;

  /**
   * Bitmask of cartridges that setRecCurrentCartridge accepts.
   */
  protected int CBM_iCapRecColor = 0;
  protected boolean CBM_bCapRecLeft90 = false;

  /**
   * Map mode handed to ConvertMapModeV when the 255-dot spacing ceiling is converted back to
   * caller units.
   */
  protected int CBM_iMapMode = 0;

  protected int CBM_iJrnCartridgeState = 0;
  protected int CBM_iJrnCurrentCartridge = 0;
  protected boolean CBM_bJrnEmpty = false;
  protected boolean CBM_bJrnLetterQuality = false;
  protected int CBM_iJrnLineChars = 0;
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

  protected boolean CBM_bSlpEmpty = false;
  protected boolean CBM_bSlpLetterQuality = false;
  protected int CBM_iSlpLineChars = 0;
  protected int CBM_iSlpLineHeight = 0;
  protected int CBM_iSlpLinesNearEndToEnd = 0;
  protected int CBM_iSlpLineSpacing = 0;
  protected int CBM_iSlpLineWidth = 0;
  protected int CBM_iSlpMaxLines = 0;
  protected boolean CBM_bSlpNearEnd = false;
  protected int CBM_iSlpSidewaysMaxChars = 0;
  protected int CBM_iSlpSidewaysMaxLines = 0;

  private JposLogger _jposlogger = new JposLogger("jpos.services.BasePrinterService");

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
    int tlmWdh = changeDotModeH(CBM_iRecLineWidth);
    int tmpFontHRatio = changeDotModeV(CBM_iRecLineHeight);

    // Only element 0 of the parsed list is used below.
    int[] tmpLineHeight = super.convertStrListToIntArray(CBM_strRecLineHeightList);

    // Both derived properties are recomputed on every spacing change, so their getters return
    // values that match the latest spacing.
    CBM_iRecLinesToPaperCut = calcRecLinesToPaperCut(tmpLineSpc);
    CBM_iRecSidewaysMaxLines = calcRecSidewaysMaxLines(tlmWdh, tmpLineHeight[0], tmpFontHRatio, tmpLineSpc);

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

}
