/*
 * Configures the CD-S500 printer service on top of BasePrinterService in the same pattern as the
 * CT-S801 service, but with an S500PrinterCommand object and its own values. setSpecificProperties
 * links the command object with a new CurrentPrinterSetting and picks line width, character count
 * and list strings from the paper model and column strings. setJposSetting fills the capability
 * and state fields and the two description strings. It then computes paper-cut and sideways limits
 * from those line values, which needs setSpecificProperties to have run before it. This class also
 * overrides calcRecLinesToPaperCut, deriving the count from getVDPI on the setting object.
 */
package jpos.services;

import jpos.JposException;

public class CitizenCDS500PrinterServices extends BasePrinterService implements CBMS300_DirectIOConst
{

    /**
     * Null until setSpecificProperties assigns it; the same object then also serves as
     * printerCommands and backs CBM_CurrentPrinterSetting.
     */
    IPrinterDirectIOCommands CDS500Command = null;

    public CitizenCDS500PrinterServices()
    {
        CBM_strPhysicalDeviceName = "CITIZEN CD-S500 POS printer";
    }

    @Override
    protected void setSpecificProperties()
    {
        // The setting is built around the command and then handed back to it;
        // setCurrentPrinterSettings needs the setting to exist, so these four statements keep this
        // order.
        CDS500Command  = new S500PrinterCommand(this);
        printerCommands = CDS500Command;
        CBM_CurrentPrinterSetting = new CurrentPrinterSetting(CDS500Command);
        CDS500Command.setCurrentPrinterSettings(CBM_CurrentPrinterSetting);

        CBM_iMapMode = 1;
        CBM_iRecLineHeight = 18;
        CBM_iRecLineSpacing = 24;
        CBM_strDefaultPaperModel = "76.2mm";
        CBM_strDefaultColumns = "33";
        CBM_strDefaultCharWidth = 9;
        CBM_strPaperModelList = "57.5mm,69.5mm,76.2mm";
        CBM_strCharWidthList = "9,7";
        CBM_strRecLineHeightList = "18,18";
        CBM_strRecLineSpacingList = "24,24";
        // CBM_strPaperModel and CBM_strColumns must be non-null for equals. Within each known
        // model, any column string other than the one tested selects the model's other column
        // count, so for 57.5mm both "25" and "30" give 25 columns. An unknown paper model gets the
        // 76.2mm, 33-column values.
        if(CBM_strPaperModel.equals("57.5mm"))
        {
            CBM_strDefaultColumns = "27";
            CBM_strColumnsList = "27,25";
            if(CBM_strColumns.equals("27"))
            {
                CBM_iRecLineWidth = 298;
                CBM_iRecLineChars = 27;
                // In every branch the first entry of the list equals CBM_iRecLineChars.
                CBM_strRecLineCharsList = "27,33";
            } else
            {
                CBM_iRecLineWidth = 300;
                CBM_iRecLineChars = 25;
                CBM_strRecLineCharsList = "25,30";
            }
        } else
        if(CBM_strPaperModel.equals("69.5mm"))
        {
            CBM_strDefaultColumns = "32";
            CBM_strColumnsList = "32,30";
            if(CBM_strColumns.equals("32"))
            {
                CBM_iRecLineWidth = 360;
                CBM_iRecLineChars = 32;
                CBM_strRecLineCharsList = "32,40";
            } else
            {
                CBM_iRecLineWidth = 360;
                CBM_iRecLineChars = 30;
                CBM_strRecLineCharsList = "30,36";
            }
        } else
        if(CBM_strPaperModel.equals("76.2mm"))
        {
            CBM_strDefaultColumns = "33";
            CBM_strColumnsList = "35,33";
            if(CBM_strColumns.equals("35"))
            {
                CBM_iRecLineWidth = 386;
                CBM_iRecLineChars = 35;
                CBM_strRecLineCharsList = "35,42";
            } else
            {
                CBM_iRecLineWidth = 400;
                CBM_iRecLineChars = 33;
                CBM_strRecLineCharsList = "33,40";
            }
        } else
        {
            CBM_strDefaultColumns = "33";
            CBM_strColumnsList = "35,33";
            CBM_iRecLineWidth = 400;
            CBM_iRecLineChars = 33;
            CBM_strRecLineCharsList = "33,40";
        }
    }

    /**
     * Unlike the CT-S801 version, this also sets CBM_bCapConcurrentPageMode, CBM_bCapRecPageMode
     * and the two description strings.
     */
    @Override
    protected void setJposSetting()
    {
        CBM_bCapUpdateStatistics = false;
        CBM_bCapStatisticsReporting = true;
        CBM_iOutputID = 0;
        CBM_iCapCharacterSet = 998;
        CBM_bCapConcurrentJrnRec = false;
        CBM_bCapConcurrentJrnSlp = false;
        CBM_bCapConcurrentRecSlp = false;
        CBM_bCapConcurrentPageMode = false;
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
        // Bar codes are off, so CBM_strRecBarCodeRotationList stays empty. With CBM_bCapRecLeft90
        // and CBM_bCapRecRight90 false, the bitmap rotation list holds only 0 and 180, whatever
        // CBM_iUseNVRAM holds.
        CBM_bCapRecBarCode = false;
        CBM_bCapRecBitmap = true;
        CBM_bCapRecBold = true;
        CBM_iCapRecCartridgeSensor = 0;
        CBM_iCapRecColor = 3;
        CBM_bCapRecDhigh = true;
        CBM_bCapRecDwide = true;
        CBM_bCapRecDwideDhigh = false;
        CBM_bCapRecEmptySensor = true;
        CBM_bCapRecItalic = false;
        CBM_bCapRecLeft90 = false;
        CBM_iCapRecMarkFeed = 2;
        CBM_bCapRecNearEndSensor = true;
        CBM_bCapRecPapercut = true;
        CBM_bCapRecRight90 = false;
        CBM_bCapRecRotate180 = true;
        CBM_bCapRecStamp = false;
        CBM_bCapRecUnderline = true;
        CBM_bCapRecPageMode = false;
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
        CBM_iRecLinesToPaperCut = 7;
        CBM_strRecBarCodeRotationList = "";
        CBM_strRecBitmapRotationList = "0,180";
        CBM_iRecCartridgeState = 0x10000000;
        CBM_iRecCurrentCartridge = 1;
        CBM_bAsyncMode = false;
        CBM_iCartridgeNotify = 0;
        CBM_strCharacterSetList = "255,437,850,852,857,858,860,863,865,866,932,998,999,1252";
        CBM_bCoverOpen = true;
        CBM_iErrorLevel = 1;
        CBM_iErrorStation = 2;
        CBM_strErrorString = "";
        CBM_strFontTypefaceList = "0,1";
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
        CBM_CurrentPrinterSetting.set2Color(false);
        // This call takes five arguments here, against four in the CT-S801 service. The
        // calcRecLinesToPaperCut override below reads getVDPI from this object, so this call must
        // come before it.
        CBM_CurrentPrinterSetting.setDPIInfomation(144, 160, 1, 1, 2);
        CBM_CurrentPrinterSetting.setCharacterInfomation(9, 18, 15);
        CBM_CurrentPrinterSetting.setLetterQuality(false);
        CBM_CurrentPrinterSetting.setLineChars(0);
        // The third argument uses the default character width, 9, and the line width chosen in
        // setSpecificProperties.
        CBM_CurrentPrinterSetting.setLineInfomation(CBM_iRecLineWidth, CBM_iRecLineSpacing, calcRecSidewaysMaxChars(CBM_strDefaultCharWidth));
        CBM_CurrentPrinterSetting.setRotate180Infomation(true, true, true);
        CBM_CurrentPrinterSetting.setSidewayInfomation(true, true, true);
        CBM_CurrentPrinterSetting.setDoubleCharcterInfomation(0, 0, 0);
        CBM_CurrentPrinterSetting.setCanCR(true);
        CBM_strPhysicalDeviceDescription = "CITIZEN Dot Matrix POSPrinter";
        CBM_strDeviceServiceDescription = "CITIZEN Service Object for Dot Matrix Printers 1.11.2.7";
        // Calls the override below with the line spacing, 24, as its recLineHeight argument.
        CBM_iRecLinesToPaperCut = calcRecLinesToPaperCut(CBM_iRecLineSpacing);
        CBM_iRecSidewaysMaxChars = calcRecSidewaysMaxChars(CBM_strDefaultCharWidth);
        CBM_iRecSidewaysMaxLines = calcRecSidewaysMaxLines(CBM_iRecLineWidth, CBM_iRecLineHeight, CBM_iRecLineHeight, CBM_iRecLineSpacing);
    }

    /**
     * Same command numbers and mapping as the CT-S801 service. Any other number returns null, and
     * data and object are never read.
     */
    @Override
    protected CBM_PrintDataByteArray performDirectIO(int command, int data[], Object object)
        throws JposException
    {
        CBM_PrintDataByteArray printDataByteArray = null;
        // Each number only selects a getter on CDS500Command, which is non-null only after
        // setSpecificProperties has run.
        switch(command)
        {
            case 1026:
                printDataByteArray = CDS500Command.getHorizontalTabCommand();
                break;

            case 1027:
                printDataByteArray = CDS500Command.getAbsolutePositionCommand();
                break;
                
            case 1028:
                printDataByteArray = CDS500Command.getHorizontalTabPositionCommand();
            break;

            case 1033:
                printDataByteArray = CDS500Command.getAbsVerPositionCommand();
            break;
                
            case 1036:
                printDataByteArray = CDS500Command.getRelVerPosition_PG_Command();
            break;

            case 1029:
                printDataByteArray = CDS500Command.getCharacterPrintingDirection_PM_Command();
            break;
            
            case 1030:
                printDataByteArray = CDS500Command.getPrintArea_PG_Command();
            break;
            
            case 1031:
                printDataByteArray = CDS500Command.getRelPositionCommand();
            break;
            
            case 1034:
                printDataByteArray = CDS500Command.getLeftMarginCommand();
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
	 * 131072 is 128 × 1024 bytes.
	 */
	@Override
	protected int getNVmaxSize() {
		// 128KB;
		return 131072;
	}
	
	/**
	 * Divides a base count by recLineHeight and rounds to the nearest whole line, with halves
	 * rounding up. With getVDPI 160 and recLineHeight 24: 160*7/6=186, doubled to 372, divided by
	 * 24 gives 15, then 15/2+1=8, the nearest whole value of 186/24=7.75.
	 */
	@Override
	public int calcRecLinesToPaperCut(int recLineHeight) {

		// Keeps the division below from dividing by zero; zero gives 0.
		if (recLineHeight == 0) {
			return 0;
		}

		int nRecLinesToPaperCut = ((CBM_CurrentPrinterSetting.getVDPI() * 7) / 6);
		// With CBM_bAutoCut set, the base count is replaced. For getVDPI 160: 200*160/254=125;
		// with recLineHeight 24, 250/24=10, and 10/2+0=5.
		if (CBM_bAutoCut) {
			nRecLinesToPaperCut = (200 * (CBM_CurrentPrinterSetting.getVDPI())) / 254;
		}

		// doubled line count, halved again with the odd remainder rounded up
		nRecLinesToPaperCut *= 2;
		nRecLinesToPaperCut /= recLineHeight;
		
		// The low bit of the doubled quotient is 1 exactly when the remainder was at least half of
		// recLineHeight, so adding it rounds such cases up.
		return nRecLinesToPaperCut / 2 + (nRecLinesToPaperCut & 0x1);
	}

}
