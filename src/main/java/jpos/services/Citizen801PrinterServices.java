/*
 * Configures the CT-S801 receipt printer service on top of BasePrinterService by filling in
 * model-specific fields and mapping direct IO command numbers. setSpecificProperties builds one
 * S300PrinterCommand object. It shares that object as printerCommands and with a new
 * CurrentPrinterSetting that points back at it, then picks the receipt line width, character count
 * and list strings from the configured paper model and column strings. setJposSetting fills the
 * capability and state fields and pushes character and line data into the shared setting object.
 * It finishes by computing paper-cut and sideways limits from the line values that
 * setSpecificProperties chose, so it expects that method to have run first. performDirectIO only
 * looks up prebuilt byte sequences on the same command object.
 */
package jpos.services;

import jpos.JposException;

public class Citizen801PrinterServices extends BasePrinterService implements CBMS300_DirectIOConst
{

    /**
     * Null until setSpecificProperties assigns it; that one object is also stored in
     * printerCommands and wrapped by CBM_CurrentPrinterSetting, so all three refer to the same
     * command builder.
     */
    IPrinterDirectIOCommands CBMS801Command = null;

    /**
     * Only the device name is set here; the model's layout and capability values are assigned in
     * the setSpecificProperties and setJposSetting overrides below.
     */
    public Citizen801PrinterServices()
    {
        CBM_strPhysicalDeviceName = "CITIZEN CT-S801 POS printer";
    }

    @Override
    protected void setSpecificProperties()
    {
        // The command object and the setting object reference each other: the setting is built
        // around the command, and the command is then handed the setting. The setting has to exist
        // before setCurrentPrinterSettings is called, so these four statements keep this order.
        CBMS801Command  = new S300PrinterCommand(this);
        printerCommands = CBMS801Command;
        CBM_CurrentPrinterSetting = new CurrentPrinterSetting(CBMS801Command);
        CBMS801Command.setCurrentPrinterSettings(CBM_CurrentPrinterSetting);

        CBM_iMapMode = 1;
        CBM_iRecLineHeight = 24;
        CBM_iRecLineSpacing = 34;
        CBM_strDefaultPaperModel = "80mm";
        CBM_strDefaultColumns = "48";
        CBM_strDefaultCharWidth = 12;
        CBM_strPaperModelList = "58mm,60mm,80mm,83mm";
        CBM_strCharWidthList = "12,9,8";
        CBM_strRecLineHeightList = "24,17,16";
        CBM_strRecLineSpacingList = "34,19,18";
        // CBM_strPaperModel and CBM_strColumns must be non-null, since equals is called on them.
        // Inside a known paper model, an unrecognised column string gets that model's default
        // column values. An unknown paper model gets the 80mm, 48-column values. Neither string is
        // changed by these fallbacks.
        if(CBM_strPaperModel.equals("58mm"))
        {
            CBM_strDefaultColumns = "32";
            CBM_strColumnsList = "30,32,35";
            if(CBM_strColumns.equals("30"))
            {
                CBM_iRecLineWidth = 360;
                CBM_iRecLineChars = 30;
                // Each list entry is the line width divided by the matching entry of
                // CBM_strCharWidthList "12,9,8", rounded down: 360/12=30, 360/9=40, 360/8=45.
                CBM_strRecLineCharsList = "30,40,45";
            } else
            if(CBM_strColumns.equals("32"))
            {
                CBM_iRecLineWidth = 384;
                CBM_iRecLineChars = 32;
                CBM_strRecLineCharsList = "32,42,48";
            } else
            if(CBM_strColumns.equals("35"))
            {
                CBM_iRecLineWidth = 420;
                CBM_iRecLineChars = 35;
                CBM_strRecLineCharsList = "35,46,52";
            } else
            {
                CBM_iRecLineWidth = 384;
                CBM_iRecLineChars = 32;
                CBM_strRecLineCharsList = "32,42,48";
            }
        } else
        if(CBM_strPaperModel.equals("60mm"))
        {
            // Only one column count exists for 60mm, so CBM_strColumns is not consulted; the list
            // follows the same division, 436/12=36, 436/9=48, 436/8=54 after truncation.
            CBM_strDefaultColumns = "36";
            CBM_strColumnsList = "36";
            CBM_iRecLineWidth = 436;
            CBM_iRecLineChars = 36;
            CBM_strRecLineCharsList = "36,48,54";
        } else
        if(CBM_strPaperModel.equals("80mm"))
        {
            CBM_strDefaultColumns = "48";
            CBM_strColumnsList = "42,48";
            if(CBM_strColumns.equals("42"))
            {
                CBM_iRecLineWidth = 512;
                CBM_iRecLineChars = 42;
                CBM_strRecLineCharsList = "42,56,64";
            } else
            if(CBM_strColumns.equals("48"))
            {
                CBM_iRecLineWidth = 576;
                CBM_iRecLineChars = 48;
                CBM_strRecLineCharsList = "48,64,72";
            } else
            {
                CBM_iRecLineWidth = 576;
                CBM_iRecLineChars = 48;
                CBM_strRecLineCharsList = "48,64,72";
            }
        } else
        if(CBM_strPaperModel.equals("83mm"))
        {
            CBM_strDefaultColumns = "53";
            CBM_strColumnsList = "53";
            CBM_iRecLineWidth = 640;
            CBM_iRecLineChars = 53;
            // Same rule as the other lists: 640/12=53.3, 640/9=71.1 and 640/8=80 truncate to 53,
            // 71 and 80.
            CBM_strRecLineCharsList = "53,71,80";
        } else
        {
            // Unknown paper model: repeats the 80mm, 48-column values but leaves CBM_strPaperModel
            // as it was.
            CBM_iRecLineWidth = 576;
            CBM_strDefaultColumns = "48";
            CBM_strColumnsList = "42,48";
            CBM_iRecLineChars = 48;
            CBM_strRecLineCharsList = "48,64,72";
        }
    }

    /**
     * Journal and slip fields are all zero, false or empty, in line with CBM_bCapJrnPresent and
     * CBM_bCapSlpPresent being false, while the receipt capabilities are switched on.
     */
    @Override
    protected void setJposSetting()
    {
        // Fixed here and returned as is by getCapUpdateStatistics and getCapStatisticsReporting
        // below.
        CBM_bCapUpdateStatistics = false;
        CBM_bCapStatisticsReporting = true;
        CBM_iOutputID = 0;
        CBM_iCapCharacterSet = 998;
        CBM_bCapConcurrentJrnRec = false;
        CBM_bCapConcurrentJrnSlp = false;
        CBM_bCapConcurrentRecSlp = false;
        CBM_bCapCoverSensor = true;
        CBM_bCapMapCharacterSet = true;
        CBM_bCapTransaction = true;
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
        CBM_iJrnCartridgeState = 0x10000000;
        CBM_iJrnCurrentCartridge = 0;
        CBM_bCapRecPresent = true;
        CBM_bCapRec2Color = true;
        // Bar codes are enabled, so CBM_strRecBarCodeRotationList further down lists all four
        // rotations.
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
        CBM_iCapRecMarkFeed = 2;
        CBM_bCapRecNearEndSensor = true;
        CBM_bCapRecPapercut = true;
        CBM_bCapRecRight90 = true;
        CBM_bCapRecRotate180 = true;
        CBM_bCapRecStamp = false;
        CBM_bCapRecUnderline = true;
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
        CBM_bRecNearEnd = false;
        // Overwritten at the end of this method with the result of calcRecLinesToPaperCut.
        CBM_iRecLinesToPaperCut = 3;
        CBM_strRecBarCodeRotationList = "0,R90,L90,180";
        // CBM_iUseNVRAM must already hold its configured value: with 1, only 0 and 180 are listed;
        // any other value also lists R90 and L90.
        if(CBM_iUseNVRAM == 1)
            CBM_strRecBitmapRotationList = "0,180";
        else
            CBM_strRecBitmapRotationList = "0,R90,L90,180";
        CBM_iRecCartridgeState = 0x10000000;
        CBM_iRecCurrentCartridge = 1;
        CBM_bAsyncMode = false;
        CBM_iCartridgeNotify = 0;
        CBM_strCharacterSetList = "255,437,850,860,863,865,852,866,857,858,864,874,932,998,999,1252";
        CBM_bCoverOpen = true;
        CBM_iErrorLevel = 1;
        CBM_iErrorStation = 2;
        CBM_strErrorString = "";
        CBM_strFontTypefaceList = "0,1,2";
        CBM_bFlagWhenIdle = false;
        CBM_bMapCharacterSet = true;
        CBM_iRotateSpecial = 1;
        CBM_strSlpLineCharsList = "";
        CBM_iSlpLineWidth = 0;
        CBM_bSlpEmpty = false;
        CBM_bSlpNearEnd = false;
        CBM_iSlpSidewaysMaxLines = 0;
        CBM_iSlpSidewaysMaxChars = 0;
        CBM_iSlpMaxLines = 0;
        CBM_iSlpLinesNearEndToEnd = 0;
        CBM_strSlpBarCodeRotationList = "";
        CBM_strSlpBitmapRotationList = "";
        CBM_iSlpPrintSide = 0;
        CBM_iSlpCartridgeState = 0x10000000;
        CBM_iSlpCurrentCartridge = 0;

        // These calls go to the setting object that setSpecificProperties created and linked to
        // CBMS801Command.
        CBM_CurrentPrinterSetting.set2Color(false);
        CBM_CurrentPrinterSetting.setDPIInfomation(203, 203, 1, 1);
        CBM_CurrentPrinterSetting.setCharacterInfomation(12, 24, 21);
        CBM_CurrentPrinterSetting.setLetterQuality(false);
        CBM_CurrentPrinterSetting.setLineChars(0);
        // The third argument uses the default character width, 12, together with the line width
        // chosen for the current paper model.
        CBM_CurrentPrinterSetting.setLineInfomation(CBM_iRecLineWidth, CBM_iRecLineSpacing, calcRecSidewaysMaxChars(CBM_strDefaultCharWidth));
        CBM_CurrentPrinterSetting.setRotate180Infomation(true, true, true);
        CBM_CurrentPrinterSetting.setSidewayInfomation(true, true, true);
        CBM_CurrentPrinterSetting.setDoubleCharcterInfomation(0, 0, 0);
        CBM_CurrentPrinterSetting.setCanCR(true);

        // These run last because they read the final line width, height and spacing. The line
        // spacing, 34 here, is what goes in as the paper-cut argument, and the line height is
        // passed twice to calcRecSidewaysMaxLines.
        CBM_iRecLinesToPaperCut = calcRecLinesToPaperCut(CBM_iRecLineSpacing);
        CBM_iRecSidewaysMaxChars = calcRecSidewaysMaxChars(CBM_strDefaultCharWidth);
        CBM_iRecSidewaysMaxLines = calcRecSidewaysMaxLines(CBM_iRecLineWidth, CBM_iRecLineHeight, CBM_iRecLineHeight, CBM_iRecLineSpacing);
    }

    /**
     * Maps a direct IO command number to this printer's byte sequence. Any other number returns
     * null, and data and object are never read.
     */
    @Override
    protected CBM_PrintDataByteArray performDirectIO(int command, int data[], Object object) throws JposException
    {
        CBM_PrintDataByteArray printDataByteArray = null;

        // Case order has no effect; each number just selects a getter on CBMS801Command, which is
        // non-null only after setSpecificProperties has run.
        switch(command)
        {
            case 1027:
                printDataByteArray = CBMS801Command.getAbsolutePositionCommand();
            break;

            case 1028:
                printDataByteArray = CBMS801Command.getHorizontalTabPositionCommand();
            break;

            case 1026:
                printDataByteArray = CBMS801Command.getHorizontalTabCommand();
            break;

            case 1033:
                printDataByteArray = CBMS801Command.getAbsVerPositionCommand();
            break;
            
            case 1036:
                printDataByteArray = CBMS801Command.getRelVerPosition_PG_Command();
            break;

            case 1029:
                printDataByteArray = CBMS801Command.getCharacterPrintingDirection_PM_Command();
            break;
            
            case 1030:
                printDataByteArray = CBMS801Command.getPrintArea_PG_Command();
            break;
            
            case 1031:
                printDataByteArray = CBMS801Command.getRelPositionCommand();
            break;
            
            case 1034:
                printDataByteArray = CBMS801Command.getLeftMarginCommand();
            break;
        }

        return printDataByteArray;
    }

    /**
     * Returns the value fixed in setJposSetting, true for this model.
     */
    public boolean getCapStatisticsReporting()
        throws JposException
    {
        return CBM_bCapStatisticsReporting;
    }

    /**
     * Returns the value fixed in setJposSetting, false for this model.
     */
    public boolean getCapUpdateStatistics()
        throws JposException
    {
        return CBM_bCapUpdateStatistics;
    }

	/**
	 * 393216 is 384 × 1024 bytes.
	 */
	@Override
	protected int getNVmaxSize() {
		// 384KB;
		return 393216;
	}
	
	/**
	 * Counts exactly the transmit buffer's used size, with nothing added.
	 */
	@Override
	protected int getNVusedSize(int iTransBufferUsedSize) {
		return iTransBufferUsedSize;
	}
}
