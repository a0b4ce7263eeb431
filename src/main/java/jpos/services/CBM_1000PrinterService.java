/*
 * Configures the base printer service for a receipt-only thermal model and answers a subset of
 * direct I/O codes. setSpecificProperties builds one S300PrinterCommand, shares it as
 * printerCommands and inside a CurrentPrinterSetting, and derives the receipt width and character
 * counts from the configured paper model and columns. setJposSetting then fixes the capability
 * flags and pushes line and character data into that CurrentPrinterSetting. It reads values that
 * setSpecificProperties creates, so setSpecificProperties has to run first. performDirectIO maps
 * nine positioning and page-mode codes to command bytes from the same command object.
 */
package jpos.services;

import jpos.JposException;

public class CBM_1000PrinterService extends CBM_S300PrinterService implements CBMS300_DirectIOConst {
    /**
     * Sets just the descriptions and the service version 1011207; CBM1000Command stays null until
     * setSpecificProperties runs.
     */
    public CBM_1000PrinterService() {
        CBM_strPhysicalDeviceDescription = "CITIZEN Thermal POSPrinter";
        CBM_strDeviceServiceDescription = "CITIZEN Service Object for Thermal Printers 1.11.2.7";
        CBM_iDeviceServiceVersion = 1011207;
    }

    /**
     * CBM1000PrinterCommand
     */
    IPrinterDirectIOCommands CBM1000Command = null;

    /**
     * setSpecificProperties
     */
    @Override
    protected void setSpecificProperties() {
        // The command object is created first because CurrentPrinterSetting takes it in its
        // constructor. The command is then given that same setting back, so the two reference each
        // other, and the base class reaches the command through printerCommands.
        CBM1000Command = new S300PrinterCommand(this);
        printerCommands = CBM1000Command;
        CBM_CurrentPrinterSetting = new CurrentPrinterSetting(CBM1000Command);
        CBM1000Command.setCurrentPrinterSettings(CBM_CurrentPrinterSetting);
        // In dot map mode the widths and heights below are in printer dots: 24-dot lines spaced 34
        // dots apart.
        CBM_iMapMode = PTR_MM_DOTS;
        CBM_iRecLineHeight = 24;
        CBM_iRecLineSpacing = 34;
        CBM_strDefaultPaperModel = "80mm";
        CBM_strDefaultColumns = "48";
        CBM_strDefaultCharWidth = 12;

        CBM_strPaperModelList = "58mm,80mm";
        CBM_strCharWidthList = "12,9";
        CBM_strRecLineHeightList = "24,24";
        CBM_strRecLineSpacingList = "34,34";

        // equals is called on CBM_strPaperModel and CBM_strColumns, so both must be non-null here.
        // A 58mm model offers 30 or 36 columns; any other column string falls back to the wider
        // choice, e.g. 58mm with "40" gives 432 dots and 36 chars.
        if (CBM_strPaperModel.equals("58mm")) {
            CBM_strDefaultColumns = "36";
            CBM_strColumnsList = "30,36";
            if (CBM_strColumns.equals("30")) {
                CBM_iRecLineWidth = 360;
                CBM_iRecLineChars = 30;
                CBM_strRecLineCharsList = "30,40";
            } else if (CBM_strColumns.equals("36")) {
                CBM_iRecLineWidth = 432;
                CBM_iRecLineChars = 36;
                CBM_strRecLineCharsList = "36,48";
            } else {
                CBM_iRecLineWidth = 432;
                CBM_iRecLineChars = 36;
                CBM_strRecLineCharsList = "36,48";
            }
        } else if (CBM_strPaperModel.equals("80mm")) {
            CBM_strDefaultColumns = "48";
            CBM_strColumnsList = "42,48";
            // For 80mm, "42" gives a 512-dot line of 42 chars with "42,56" as the line-chars list,
            // while "48" or any other string gives 576 dots and 48 chars.
            if (CBM_strColumns.equals("42")) {
                CBM_iRecLineWidth = 512;
                CBM_iRecLineChars = 42;
                CBM_strRecLineCharsList = "42,56";
            } else if (CBM_strColumns.equals("48")) {
                CBM_iRecLineWidth = 576;
                CBM_iRecLineChars = 48;
                CBM_strRecLineCharsList = "48,64";
            } else {
                CBM_iRecLineWidth = 576;
                CBM_iRecLineChars = 48;
                CBM_strRecLineCharsList = "48,64";
            }
        } else {
            // An unknown paper model gets the 80mm, 48-column values, but CBM_strPaperModel itself
            // keeps the unknown string.
            CBM_iRecLineWidth = 576;
            CBM_strDefaultColumns = "48";
            CBM_strColumnsList = "42,48";
            CBM_iRecLineChars = 48;
            CBM_strRecLineCharsList = "48,64";
        }

        // These derived values are computed after the branch so they see the chosen
        // CBM_iRecLineWidth. The sideways character count uses the default width of 12 rather than
        // a per-column value, and the line height is passed for two of the arguments.
        CBM_iRecLinesToPaperCut = calcRecLinesToPaperCut(CBM_iRecLineSpacing);
        CBM_iRecSidewaysMaxChars = calcRecSidewaysMaxChars(CBM_strDefaultCharWidth);
        CBM_iRecSidewaysMaxLines = calcRecSidewaysMaxLines(CBM_iRecLineWidth, CBM_iRecLineHeight, CBM_iRecLineHeight, CBM_iRecLineSpacing);
    }

    /**
     * setJposSetting
     */
    @Override
    protected void setJposSetting() {
        // These two statistics flags are what the capability getters at the end of this class
        // return.
        CBM_bCapUpdateStatistics = false;
        CBM_bCapStatisticsReporting = true;
        CBM_iOutputID = 0;
        CBM_iCapCharacterSet = PTR_CCS_ASCII;

        CBM_bCapConcurrentJrnRec = false;
        CBM_bCapConcurrentJrnSlp = false;
        CBM_bCapConcurrentRecSlp = false;
        CBM_bCapCoverSensor = true;
        CBM_bCapMapCharacterSet = true;
        CBM_bCapTransaction = true;

        // No journal station: each journal capability is false or zero and its line list is empty.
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
        CBM_strJrnLineCharsList = "";
        CBM_iJrnLineWidth = 0;
        CBM_bJrnEmpty = false;
        CBM_bJrnNearEnd = false;
        // The same cartridge state value 0x10000000 is assigned to journal, receipt and slip.
        CBM_iJrnCartridgeState = 0x10000000;
        CBM_iJrnCurrentCartridge = 0;

        /* Rec */
        CBM_bCapRecPresent = true;
        CBM_bCapRec2Color = true;
        CBM_bCapRecBarCode = true;
        CBM_bCapRecBitmap = true;
        CBM_bCapRecBold = true;
        CBM_iCapRecCartridgeSensor = 0x00;
        CBM_iCapRecColor = PTR_COLOR_PRIMARY | PTR_COLOR_CUSTOM1;
        CBM_bCapRecDhigh = true;
        CBM_bCapRecDwide = true;
        CBM_bCapRecDwideDhigh = true;
        CBM_bCapRecEmptySensor = true;
        CBM_bCapRecItalic = false;
        CBM_bCapRecLeft90 = true;
        CBM_iCapRecMarkFeed = PTR_MF_TO_CUTTER;
        CBM_bCapRecNearEndSensor = true;
        CBM_bCapRecPapercut = true;
        CBM_bCapRecRight90 = true;
        CBM_bCapRecRotate180 = true;
        CBM_bCapRecStamp = false;
        CBM_bCapRecUnderline = true;

        /* Slp */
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

        CBM_bRecEmpty = true;
        CBM_bRecNearEnd = true;
        // Both this method and setSpecificProperties assign CBM_iRecLinesToPaperCut, so whichever
        // runs last decides between 3 and the computed value.
        CBM_iRecLinesToPaperCut = 3;
        CBM_strRecBarCodeRotationList = "0,R90,L90,180";

        // When CBM_iUseNVRAM equals 1, bitmaps may only be printed upright or turned 180 degrees,
        // while barcodes keep all four rotations.
        if (CBM_iUseNVRAM == 1) {
            CBM_strRecBitmapRotationList = "0,180";
        } else {
            CBM_strRecBitmapRotationList = "0,R90,L90,180";
        }

        CBM_iRecCartridgeState = 0x10000000;
        CBM_iRecCurrentCartridge =  PTR_COLOR_PRIMARY;

        CBM_bAsyncMode = false;
        CBM_iCartridgeNotify = PTR_CN_DISABLED;
        CBM_strCharacterSetList = "437,850,860,863,865,852,866,857,932,998,999";

        // Cover open, receipt empty and receipt near-end all start as true here.
        CBM_bCoverOpen = true;
        CBM_iErrorLevel = PTR_EL_NONE;
        CBM_iErrorStation = PTR_S_RECEIPT;
        CBM_strErrorString = "";

        CBM_strFontTypefaceList = "0,1";
        CBM_bFlagWhenIdle = false;
        CBM_bMapCharacterSet = true;
        CBM_iRotateSpecial = PTR_RP_NORMAL;
        CBM_strSlpLineCharsList = "";
        CBM_iSlpLineWidth = 0;
        CBM_bSlpEmpty = false;
        CBM_bSlpNearEnd = false;
        CBM_iSlpSidewaysMaxLines = 0;
        CBM_iSlpSidewaysMaxChars = 0;
        CBM_iSlpMaxLines = 0;
        CBM_iSlpLinesNearEndToEnd = 0;
        CBM_strSlpBarCodeRotationList = "";
        CBM_strSlpBitmapRotationList  = "";
        CBM_iSlpPrintSide = 0;
        CBM_iSlpCartridgeState = 0x10000000;
        CBM_iSlpCurrentCartridge = 0;

        // CBM_CurrentPrinterSetting is created in setSpecificProperties and must already exist
        // here, or these calls throw NullPointerException.
        CBM_CurrentPrinterSetting.set2Color(false);
        CBM_CurrentPrinterSetting.setDPIInfomation(203, 203, 1, 1);
        CBM_CurrentPrinterSetting.setCharacterInfomation(12, 24, 0x15);
        CBM_CurrentPrinterSetting.setLetterQuality(false);
        CBM_CurrentPrinterSetting.setLineChars(0);
        // Line width, spacing and sideways max chars come from setSpecificProperties, so the
        // setting reflects the chosen paper model and columns.
        CBM_CurrentPrinterSetting.setLineInfomation(CBM_iRecLineWidth, CBM_iRecLineSpacing, CBM_iRecSidewaysMaxChars);
        CBM_CurrentPrinterSetting.setRotate180Infomation(true, true, true);
        CBM_CurrentPrinterSetting.setSidewayInfomation(true, true, true);
        CBM_CurrentPrinterSetting.setDoubleCharcterInfomation(0, 0, 0);
        CBM_CurrentPrinterSetting.setCanCR(true);
    }

    /**
     * performDirectIO 返回指定命令的打印数据，不支持的命令返回null。
     */
    @Override
    protected CBM_PrintDataByteArray performDirectIO(int command, int[] data, Object object) throws JposException {
        // Only command chooses the case; data and object are not read. Each handled case asks
        // CBM1000Command, so setSpecificProperties must have run. ALIGN_CHARACTERS (1032) and
        // SET_PRINTAREAWIDTH (1035) fall to default even though their values sit between handled
        // codes.
        CBM_PrintDataByteArray resultData = null;
        switch (command) {
        case HORIZONTAL_TAB:
            resultData = CBM1000Command.getHorizontalTabCommand();
            break;
        case SPECIFY_ABSOLUTE_POSITION:
            resultData = CBM1000Command.getAbsolutePositionCommand();
            break;
        case SET_HORIZONTAL_TAB_POSITION:
            resultData = CBM1000Command.getHorizontalTabPositionCommand();
            break;
        case SELECT_CHARACTERPRINTING_DIRECTION_PAGEMODE:
            resultData = CBM1000Command.getCharacterPrintingDirection_PM_Command();
            break;
        case DEFINE_PRINTAREA_PAGEMODE:
            resultData = CBM1000Command.getPrintArea_PG_Command();
            break;
        case SPECIFY_RELATIVEPOSITION:
            resultData = CBM1000Command.getRelPositionCommand();
            break;
        case SPECIFY_ABSOLUTE_VERTICALPOSITION_PAGEMODE:
            resultData = CBM1000Command.getAbsVerPositionCommand();
            break;
        case SETTING_LEFTMARGIN:
            resultData = CBM1000Command.getLeftMarginCommand();
            break;
        case SPECIFY_RELATIVE_VERTICALPOSITION_PAGEMODE:
            resultData = CBM1000Command.getRelVerPosition_PG_Command();
            break;
        default:
            break;
        }
        return resultData;
    };

    /**
     * Returns the true set in setJposSetting.
     */
    @Override
    public boolean getCapStatisticsReporting() throws JposException {
        return CBM_bCapStatisticsReporting;
    }

    /**
     * Returns the false set in setJposSetting.
     */
    @Override
    public boolean getCapUpdateStatistics() throws JposException {
        return CBM_bCapUpdateStatistics;
    }
};
