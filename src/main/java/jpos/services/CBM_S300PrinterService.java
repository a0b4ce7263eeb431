/*
 * Configures a receipt-only POS printer service on top of BasePrinterService for a model with 58mm
 * and 80mm paper. setSpecificProperties creates the command builder, links it both ways with a
 * CurrentPrinterSetting, and selects line width and characters per line from CBM_strPaperModel and
 * CBM_strColumns. setJposSetting then fills JavaPOS capability and status fields and copies that
 * line geometry into the settings object. performDirectIO converts vendor command codes into
 * printer byte sequences, and getNVmaxSize reports the NV graphic limit.
 */
package jpos.services;

import jpos.JposException;

/**
 * @see BasePrinterService
 * @see CBMS300_DirectIOConst
 */
public class CBM_S300PrinterService extends BasePrinterService implements
		CBMS300_DirectIOConst, jpos.POSPrinterConst
{
	/**
	 * Command builder assigned in setSpecificProperties. performDirectIO dereferences it, so
	 * setSpecificProperties must run before any DirectIO call reaches this class.
	 */
	IPrinterDirectIOCommands s300Command = null;

	public CBM_S300PrinterService()
	{
		super();
		// Set after super(), and a subclass constructor can overwrite it afterwards, as the S2000
		// service does.
		CBM_strPhysicalDeviceName = "CITIZEN CT-S300 POS printer";
	}

	/**
	 * Set Specific Properties
	 * 
	 */
	protected void setSpecificProperties()
	{
		s300Command = new S300PrinterCommand(this);
		printerCommands = s300Command;
		// The settings object is built around the command object and then given back to it, so
		// each holds a reference to the other.
		CBM_CurrentPrinterSetting = new CurrentPrinterSetting(s300Command);
		s300Command.setCurrentPrinterSettings(CBM_CurrentPrinterSetting);
		CBM_iMapMode = PTR_MM_DOTS;
		CBM_iRecLineHeight = 24;
		CBM_iRecLineSpacing = 34;

		CBM_strDefaultPaperModel = "80mm";
		CBM_strDefaultColumns = "48";
		CBM_strDefaultCharWidth = 12;

		CBM_strPaperModelList = "58mm,80mm";
		// Receipt line-chars lists below come from dividing the line width by these character
		// widths and truncating. For example, 504 dots gives 504/12=42, 504/9=56 and 504/8=63.
		CBM_strCharWidthList = "12,9,8";
		CBM_strRecLineHeightList = "24,17,16";
		CBM_strRecLineSpacingList = "34,19,18";
		// CBM_strPaperModel must be non-null, and so must CBM_strColumns in the 58mm and 80mm
		// branches, because equals is called on them directly.
		if (CBM_strPaperModel.equals("58mm"))
		{
			CBM_strDefaultColumns = "32";
			CBM_strColumnsList = "30,32";
			if (CBM_strColumns.equals("30"))
			{
				CBM_iRecLineWidth = 360;
				CBM_iRecLineChars = 30;
				CBM_strRecLineCharsList = "30,40,45";
			} else if (CBM_strColumns.equals("32"))
			{
				CBM_iRecLineWidth = 384;
				CBM_iRecLineChars = 32;
				CBM_strRecLineCharsList = "32,42,48";
			} else
			{
				// A column value other than 30 or 32 on 58mm falls back to the 32-column layout.
				CBM_iRecLineWidth = 384;
				CBM_iRecLineChars = 32;
				CBM_strRecLineCharsList = "32,42,48";
			}
		} else if (CBM_strPaperModel.equals("80mm"))
		{
			CBM_strDefaultColumns = "48";
			CBM_strColumnsList = "42,48";
			if (CBM_strColumns.equals("42"))
			{
				// Forty-two columns of 12-dot characters need 42*12=504 dots.
				CBM_iRecLineWidth = 504;
				CBM_iRecLineChars = 42;
				CBM_strRecLineCharsList = "42,56,63";
			} else if (CBM_strColumns.equals("48"))
			{
				CBM_iRecLineWidth = 576;
				CBM_iRecLineChars = 48;
				CBM_strRecLineCharsList = "48,64,72";
			} else
			{
				// A column value other than 42 or 48 on 80mm falls back to the 48-column layout.
				CBM_iRecLineWidth = 576;
				CBM_iRecLineChars = 48;
				CBM_strRecLineCharsList = "48,64,72";
			}
		} else
		{
			// A paper model other than 58mm or 80mm falls back to the 80mm, 48-column values.
			// CBM_strColumnsList keeps whatever value it already had.
			CBM_iRecLineWidth = 576;
			CBM_strDefaultColumns = "48";
			CBM_iRecLineChars = 48;
			CBM_strRecLineCharsList = "48,64,72";
		}

		// Computed only after the branch above, since these read the width and spacing it
		// selected.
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
		// Starts with the near-end flag set, whereas the S2000 subclass starts it clear.
		CBM_bRecNearEnd = true;
		// A fixed 3 here replaces whatever calcRecLinesToPaperCut produced if
		// setSpecificProperties ran earlier.
		CBM_iRecLinesToPaperCut = 3;
		CBM_strRecBarCodeRotationList = "0,R90,L90,180";
		// When NVRAM use equals 1, bitmap rotation is limited to 0 and 180. Any other value also
		// allows R90 and L90.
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
		CBM_strCharacterSetList = "255,437,850,860,863,865,852,866,857,858,864,874,932,998,999";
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

		// Uses the settings object and the line width, spacing and sideways count set by
		// setSpecificProperties. That method has to run first for these calls to carry the chosen
		// paper layout.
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
		// Codes 1026 to 1036, except 1032 and 1035, each select one command-builder getter. Every
		// other code leaves ret null.
		CBM_PrintDataByteArray ret = null;
		switch (command)
		{
		case 1026:
			ret = s300Command.getHorizontalTabCommand();
			break;
		case 1027:
			ret = s300Command.getAbsolutePositionCommand();
			break;
		case 1028:
			ret = s300Command.getHorizontalTabPositionCommand();
			break;
		case 1029:
			ret = s300Command.getCharacterPrintingDirection_PM_Command();
			break;
		case 1030:
			ret = s300Command.getPrintArea_PG_Command();
			break;
		case 1031:
			ret = s300Command.getRelPositionCommand();
			break;
		case 1033:
			ret = s300Command.getAbsVerPositionCommand();
			break;
		case 1034:
			ret = s300Command.getLeftMarginCommand();
			break;
		case 1036:
			ret = s300Command.getRelVerPosition_PG_Command();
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
		// Two blocks of 131072, giving 262144. The S2000 subclass overrides this with three
		// blocks.
		return 2 * 131072;
	}
}
