/*
 * Configures a receipt-only POS printer service as a subclass of the S300 service, replacing its
 * paper-model tables, JavaPOS capability defaults, DirectIO mapping and NV graphic limit with
 * values for this model. setSpecificProperties builds a command object and a CurrentPrinterSetting
 * bound to it. It then picks line width and characters per line from CBM_strPaperModel and
 * CBM_strColumns. setJposSetting fills capability and status fields and pushes that line geometry
 * into the same settings object, so it depends on values the first method sets. performDirectIO
 * turns vendor command codes into byte sequences built by the command object.
 */
package jpos.services;

import jpos.JposException;

/**
 * @see BasePrinterService
 * @see CBMS300_DirectIOConst
 */
public class CBM_S2000PrinterService extends CBM_S300PrinterService implements
		CBMS300_DirectIOConst
{
	/**
	 * Command builder created in setSpecificProperties and shared with printerCommands and the
	 * settings object. This class's own setSpecificProperties and performDirectIO read it instead
	 * of the inherited s300Command, and it stays null until setSpecificProperties runs.
	 */
	IPrinterDirectIOCommands CBMS2000Command = null;

	public CBM_S2000PrinterService()
	{
		super();
		// The S300 constructor has already stored its own device name through super(), so this
		// assignment replaces it.
		CBM_strPhysicalDeviceName = "CITIZEN CT-S2000 POS printer";
	}

	/**
	 * Set Specific Properties
	 * 
	 */
	protected void setSpecificProperties()
	{
		// The command object is created first because the settings object takes it in its
		// constructor and is then handed back to it, so each holds a reference to the other.
		CBMS2000Command = new S300PrinterCommand(this);
		printerCommands = CBMS2000Command;
		CBM_CurrentPrinterSetting = new CurrentPrinterSetting(CBMS2000Command);
		CBMS2000Command.setCurrentPrinterSettings(CBM_CurrentPrinterSetting);
		CBM_iMapMode = PTR_MM_DOTS;
		CBM_iRecLineHeight = 24;
		CBM_iRecLineSpacing = 34;

		CBM_strDefaultPaperModel = "80mm";
		CBM_strDefaultColumns = "48";
		CBM_strDefaultCharWidth = 12;

		CBM_strPaperModelList = "58mm,60mm,80mm,83mm";
		// Each receipt line-chars list below is CBM_iRecLineWidth divided by these character
		// widths and truncated. For example, 384 dots gives 384/12=32, 384/9=42 and 384/8=48.
		CBM_strCharWidthList = "12,9,8";
		CBM_strRecLineHeightList = "24,24,16";
		CBM_strRecLineSpacingList = "34,34,18";
		// CBM_strPaperModel must be non-null, and so must CBM_strColumns in the 58mm and 80mm
		// branches, since equals is called on them directly.
		if (CBM_strPaperModel.equals("58mm"))
		{
			CBM_strDefaultColumns = "32";
			CBM_strColumnsList = "30,32,35";
			if (CBM_strColumns.equals("30"))
			{
				// Thirty columns of 12-dot characters need 30*12=360 dots.
				CBM_iRecLineWidth = 360;
				CBM_iRecLineChars = 30;
				CBM_strRecLineCharsList = "30,40,45";
			} else if (CBM_strColumns.equals("32"))
			{
				CBM_iRecLineWidth = 384;
				CBM_iRecLineChars = 32;
				CBM_strRecLineCharsList = "32,42,48";
			} else if (CBM_strColumns.equals("35"))
			{
				CBM_iRecLineWidth = 420;
				CBM_iRecLineChars = 35;
				CBM_strRecLineCharsList = "35,46,52";
			} else
			{
				// A column value other than 30, 32 or 35 on 58mm falls back to the 32-column
				// layout.
				CBM_iRecLineWidth = 384;
				CBM_iRecLineChars = 32;
				CBM_strRecLineCharsList = "32,42,48";
			}
		} else if (CBM_strPaperModel.equals("60mm"))
		{
			CBM_strDefaultColumns = "36";
			CBM_strColumnsList = "36";
			// The 60mm model offers a single column setting, so CBM_strColumns is not consulted
			// here. Dividing 436 by 12, 9 and 8 and truncating gives 36, 48 and 54.
			CBM_iRecLineWidth = 436;
			CBM_iRecLineChars = 36;
			CBM_strRecLineCharsList = "36,48,54";
		} else if (CBM_strPaperModel.equals("80mm"))
		{
			CBM_strDefaultColumns = "48";
			CBM_strColumnsList = "42,48";
			if (CBM_strColumns.equals("42"))
			{
				CBM_iRecLineWidth = 512;
				CBM_iRecLineChars = 42;
				CBM_strRecLineCharsList = "42,56,64";
			} else if (CBM_strColumns.equals("48"))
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
		} else if (CBM_strPaperModel.equals("83mm"))
		{
			CBM_strDefaultColumns = "53";
			CBM_strColumnsList = "53";
			// 83mm likewise ignores CBM_strColumns: 640 dots gives 640/12=53, 640/9=71 and
			// 640/8=80.
			CBM_iRecLineWidth = 640;
			CBM_iRecLineChars = 53;
			CBM_strRecLineCharsList = "53,71,80";
		} else
		{
			// Any paper model outside the list falls back to the 80mm, 48-column layout.
			CBM_iRecLineWidth = 576;
			CBM_strDefaultColumns = "48";
			CBM_strColumnsList = "42,48";
			CBM_iRecLineChars = 48;
			CBM_strRecLineCharsList = "48,64,72";
		}
		// These derived values are computed only after the branch above, because they read the
		// width and spacing it chose.
		CBM_iRecLinesToPaperCut = calcRecLinesToPaperCut(CBM_iRecLineSpacing);
		CBM_iRecSidewaysMaxChars = calcRecSidewaysMaxChars(CBM_strDefaultCharWidth);
		CBM_iRecSidewaysMaxLines = calcRecSidewaysMaxLines(CBM_iRecLineWidth,
				CBM_iRecLineHeight, CBM_iRecLineHeight, CBM_iRecLineSpacing);
	}

	/**
	 * Set about settings based on JavaPOS.
	 * 
	 */
	protected void setJposSetting()
	{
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

		// Journal Station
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
		CBM_iJrnCartridgeState = PTR_CART_UNKNOWN;
		CBM_iJrnCurrentCartridge = 0;

		// Receipe Station
		CBM_bCapRecPresent = true;
		CBM_bCapRec2Color = true;
		CBM_bCapRecBarCode = true;
		CBM_bCapRecBitmap = true;
		CBM_bCapRecBold = true;
		CBM_iCapRecCartridgeSensor = 0;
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

		// Slip Station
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

		// Receipe Station
		CBM_bRecEmpty = true;
		CBM_bRecNearEnd = false;
		// A fixed 3 here replaces the value calcRecLinesToPaperCut produced if
		// setSpecificProperties ran earlier.
		CBM_iRecLinesToPaperCut = 3;
		CBM_strRecBarCodeRotationList = "0,R90,L90,180";
		// With NVRAM use set to 1, bitmaps may only be rotated 0 or 180 degrees. Any other value
		// also allows the two sideways rotations.
		if (CBM_iUseNVRAM == 1)
		{
			CBM_strRecBitmapRotationList = "0,180";
		} else
		{
			CBM_strRecBitmapRotationList = "0,R90,L90,180";
		}
		CBM_iRecCartridgeState = PTR_CART_UNKNOWN;
		CBM_iRecCurrentCartridge = PTR_COLOR_PRIMARY;

		// Others
		CBM_bAsyncMode = false;
		CBM_iCartridgeNotify = PTR_CN_DISABLED;
		CBM_strCharacterSetList = "255,437,850,860,863,865,852,866,857,858,864,874,932,998,999,1252";
		CBM_bCoverOpen = true;
		CBM_iErrorLevel = PTR_EL_NONE;
		CBM_iErrorStation = PTR_S_RECEIPT;
		CBM_strErrorString = "";
		CBM_strFontTypefaceList = "0,1,2";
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
		CBM_strSlpBitmapRotationList = "";
		CBM_iSlpPrintSide = 0;
		CBM_iSlpCartridgeState = PTR_CART_UNKNOWN;
		CBM_iSlpCurrentCartridge = 0;

		// The settings object, and the line width, spacing and sideways character count passed
		// below, come from setSpecificProperties. That method therefore has to run before this one
		// for them to reflect the chosen paper model.
		CBM_CurrentPrinterSetting.set2Color(false);
		CBM_CurrentPrinterSetting.setDPIInfomation(203, 203, 1, 1);
		CBM_CurrentPrinterSetting.setCharacterInfomation(12, 24, 21);
		CBM_CurrentPrinterSetting.setLetterQuality(false);
		CBM_CurrentPrinterSetting.setLineChars(0);
		CBM_CurrentPrinterSetting.setLineInfomation(CBM_iRecLineWidth,
				CBM_iRecLineSpacing, CBM_iRecSidewaysMaxChars);
		CBM_CurrentPrinterSetting.setRotate180Infomation(true, true, true);
		CBM_CurrentPrinterSetting.setSidewayInfomation(true, true, true);
		CBM_CurrentPrinterSetting.setDoubleCharcterInfomation(0, 0, 0);
		CBM_CurrentPrinterSetting.setCanCR(true);
	}

	/**
	 * Returns the printer command bytes for a vendor DirectIO command, or
	 * null if the command is not handled here.
	 */
	protected CBM_PrintDataByteArray performDirectIO(int command, int[] data,
			Object object) throws JposException
	{
		// Codes 1026 to 1036, except 1032 and 1035, each map to one command-builder getter. Any
		// other code returns null.
		CBM_PrintDataByteArray ret = null;
		switch (command)
		{
		case 1026:
			ret = CBMS2000Command.getHorizontalTabCommand();
			break;
		case 1027:
			ret = CBMS2000Command.getAbsolutePositionCommand();
			break;
		case 1028:
			ret = CBMS2000Command.getHorizontalTabPositionCommand();
			break;
		case 1029:
			ret = CBMS2000Command.getCharacterPrintingDirection_PM_Command();
			break;
		case 1030:
			ret = CBMS2000Command.getPrintArea_PG_Command();
			break;
		case 1031:
			ret = CBMS2000Command.getRelPositionCommand();
			break;
		case 1033:
			ret = CBMS2000Command.getAbsVerPositionCommand();
			break;
		case 1034:
			ret = CBMS2000Command.getLeftMarginCommand();
			break;
		case 1036:
			ret = CBMS2000Command.getRelVerPosition_PG_Command();
			break;
		}
		return ret;
	}

	public boolean getCapStatisticsReporting() throws JposException
	{
		return CBM_bCapStatisticsReporting;
	}

	public boolean getCapUpdateStatistics() throws JposException
	{
		return CBM_bCapUpdateStatistics;
	}

	/**
	 * @return the max size of NV Graphic.
	 */
	protected int getNVmaxSize()
	{
		// Three blocks of 131072, giving 393216, where the S300 service reports two blocks.
		return 3 * 131072;
	}

}
