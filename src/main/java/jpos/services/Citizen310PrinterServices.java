package jpos.services;

import jpos.JposException;

/**
 * Service for the device named in the constructor. Printer commands come from S300PrinterCommand,
 * and only the receipt station is reported present.
 */
public class Citizen310PrinterServices extends BasePrinterService implements CBMS300_DirectIOConst
{
    /**
     * Assigned only in setSpecificProperties. performDirectIO dereferences it, so that method must
     * run before any DirectIO request is served.
     */
    IPrinterDirectIOCommands      s300Command = null;

    /**
     * Constructor
     */
    public Citizen310PrinterServices()
    {
        super();

        // Name of the physical device of this service.
        CBM_strPhysicalDeviceName = "CITIZEN CT-S310 POS printer";
    }

    ////////////////////////////////////////////////////////////////////////////
    // Method to initialize the specifics of the model.
    ////////////////////////////////////////////////////////////////////////////
    /**
     * This method to initialise the member of the inherit class. The member of a specific
     * model must initialise the function that there is now an inherit class.
     */
    protected void setSpecificProperties()
    {
        // The command object is built first because CurrentPrinterSetting is constructed from it.
        // The setting is then handed back to the command object, so each holds the other.
        // setJposSetting relies on the setting created here.
        s300Command = new S300PrinterCommand( this );
        // Object for a  command management is generated.
        printerCommands = s300Command;
        // The class which are in charge of management status is generated.
        CBM_CurrentPrinterSetting = new CurrentPrinterSetting( s300Command );
        s300Command.setCurrentPrinterSettings( CBM_CurrentPrinterSetting );

        // Height of drawing line
        CBM_iRecLineHeight = 24;
        // Line space
        CBM_iRecLineSpacing = 34;

        // The character width (pitch) of the default font is set up.
        CBM_strDefaultCharWidth  = 12;

        // List of the character width (pitch) which can be set up is set up.
        CBM_strCharWidthList = "12,9,8";


        // List of the recording line height to be able to set up is set up.
        CBM_strRecLineHeightList = "24,17,16";


        // List of the recording line space to be able to set up is set up.
        CBM_strRecLineSpacingList = "34,19,18";


        // The paper size of the default is set up.
        CBM_strDefaultPaperModel = "80mm";
        // Default number of character
        CBM_strDefaultColumns = "48";

        // List of the paper size to be able to set up is set up.
        CBM_strPaperModelList = "58mm,80mm";


        // CBM_strPaperModel and CBM_strColumns must already hold values, since equals is called on
        // them. An unknown column count falls back to the paper's default column count. An unknown
        // paper model falls back to 80mm with 48 columns.
        if (CBM_strPaperModel.equals( "58mm" ))
        {
            CBM_strDefaultColumns = "32";
            CBM_strColumnsList = "30,32";
            // The line width in dots is the column count times the 12-dot default pitch, e.g. 30 x
            // 12 = 360. The chars list is that width divided by each pitch in
            // CBM_strCharWidthList, rounded down: 360/12 = 30, 360/9 = 40, 360/8 = 45.
            if( CBM_strColumns.equals( "30" ))
            {
                CBM_iRecLineWidth = 360;
                CBM_iRecLineChars = 30;
                CBM_strRecLineCharsList = "30,40,45";
            }
            else if( CBM_strColumns.equals( "32" ))
            {
                // 32 x 12 = 384 dots, and 384/9 = 42, 384/8 = 48.
                CBM_iRecLineWidth = 384;
                CBM_iRecLineChars = 32;
                CBM_strRecLineCharsList = "32,42,48";
            }
            // Default
            else
            {
                CBM_iRecLineWidth = 384;
                CBM_iRecLineChars = 32;
                CBM_strRecLineCharsList = "32,42,48";
            }
        }
        else if (CBM_strPaperModel.equals( "80mm" ))
        {
            CBM_strDefaultColumns = "48";
            CBM_strColumnsList = "42,48";
            // 42 x 12 = 504 dots gives 504/9 = 56 and 504/8 = 63. For 48 columns, 576/9 = 64 and
            // 576/8 = 72.
            if( CBM_strColumns.equals( "42" ))
            {
                CBM_iRecLineWidth = 504;
                CBM_iRecLineChars = 42;
                CBM_strRecLineCharsList = "42,56,63";
            }
            else if( CBM_strColumns.equals( "48" ))
            {
                CBM_iRecLineWidth = 576;
                CBM_iRecLineChars = 48;
                CBM_strRecLineCharsList = "48,64,72";
            }
            // Default
            else
            {
                CBM_iRecLineWidth = 576;
                CBM_iRecLineChars = 48;
                CBM_strRecLineCharsList = "48,64,72";
            }
        }
        // Default
        else
        {
            // These are the same values as 80mm with 48 columns, so an unknown paper model prints
            // at the full 576-dot width.
            CBM_iRecLineWidth = 576;
            CBM_strDefaultColumns = "48";
            CBM_iRecLineChars = 48;
            CBM_strRecLineCharsList = "48,64,72";
            CBM_strColumnsList = "42,48";
        }


        // Mapping mode of the default.
        CBM_iMapMode = 1;
    }

    ////////////////////////////////////////////////////////////////////////////
    // The method to initialize the settings of a JPOS setting value etc.
    ////////////////////////////////////////////////////////////////////////////
    /**
     * The method to initialise the family of the value of JPOS which mustn't be inherited.
     */
    protected void setJposSetting()
    {
        // Statistics can be reported but not updated. The two getters below return these fields
        // unchanged.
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

        // There is no journal station, so every journal capability is off and the journal line
        // values below are empty or zero.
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
        CBM_iJrnCartridgeState = 268435456;
        CBM_iJrnCurrentCartridge = 0;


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
        CBM_iCapRecMarkFeed = 2;
        CBM_bCapRecNearEndSensor = true;
        CBM_bCapRecPapercut = true;
        CBM_bCapRecRight90 = true;
        CBM_bCapRecRotate180 = true;
        CBM_bCapRecStamp = false;
        CBM_bCapRecUnderline = true;


        // There is no slip station, so every slip capability is off. The slip status fields
        // further down are set to empty or zero to match.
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
        CBM_iRecLinesToPaperCut = 3;
        CBM_strRecBarCodeRotationList = "0,R90,L90,180";

        // With NVRAM in use, bitmaps may only be rotated by 0 or 180. Without it, all four
        // rotations are offered.
        if(CBM_iUseNVRAM == 1)
        {
            CBM_strRecBitmapRotationList = "0,180";
        }
        else
        {
            CBM_strRecBitmapRotationList = "0,R90,L90,180";
        }

        CBM_iRecCartridgeState = 268435456;
        CBM_iRecCurrentCartridge = 1;

        CBM_bAsyncMode = false;
        CBM_iCartridgeNotify = 0;
        CBM_strCharacterSetList  = "255,437,850,860,863,865,852,866,857,858,864,874,932,998,999,1252";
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
        CBM_iSlpSidewaysMaxChars = 0;
        CBM_iSlpSidewaysMaxLines = 0;
        CBM_iSlpMaxLines = 0;
        CBM_iSlpLinesNearEndToEnd = 0;
        CBM_strSlpBarCodeRotationList = "";
        CBM_strSlpBitmapRotationList = "";
        CBM_iSlpPrintSide = 0;
        CBM_iSlpCartridgeState = 268435456;
        CBM_iSlpCurrentCartridge = 0;


        CBM_CurrentPrinterSetting.set2Color( false );
        // 203 dots per inch on both axes.
        CBM_CurrentPrinterSetting.setDPIInfomation( 203, 203, 1, 1 );
        // The first two values match the default pitch of 12 and the line height of 24 set in
        // setSpecificProperties.
        CBM_CurrentPrinterSetting.setCharacterInfomation( 12,
                                                          24,
                                                          21 );
        CBM_CurrentPrinterSetting.setLetterQuality( false );
        CBM_CurrentPrinterSetting.setLineChars( 0 );
        CBM_CurrentPrinterSetting.setLineInfomation( CBM_iRecLineWidth,
                                                     CBM_iRecLineSpacing,
                                                     calcRecSidewaysMaxChars( CBM_strDefaultCharWidth ) );
        CBM_CurrentPrinterSetting.setRotate180Infomation( true, true, true );
        CBM_CurrentPrinterSetting.setSidewayInfomation( true, true, true );
        CBM_CurrentPrinterSetting.setDoubleCharcterInfomation( 0, 0, 0 );
        CBM_CurrentPrinterSetting.setCanCR(true);





        // Initialization when values are set up not to depend on JPOS from the
        // setting file to read
        CBM_iRecLinesToPaperCut = calcRecLinesToPaperCut( CBM_iRecLineSpacing );
        // These values derive from the line spacing, default pitch and line width that
        // setSpecificProperties set, so that method must have run first. The lines-to-cut result
        // replaces the 3 assigned earlier in this method.
        CBM_iRecSidewaysMaxChars = calcRecSidewaysMaxChars( CBM_strDefaultCharWidth );

        CBM_iRecSidewaysMaxLines = calcRecSidewaysMaxLines( CBM_iRecLineWidth,
                                                            CBM_iRecLineHeight,
                                                            CBM_iRecLineHeight,
                                                            CBM_iRecLineSpacing );
    }

   /**
    * The method to execute printer's command binarily of specific function.
    * @throws jpos.JposException 
    * @param command The value of argument DirectIO's method
    * @param data The value of argument DirectIO's method
    * @param object the value of argument DirectIO's method
    * @return array of the byte of the command containing a character string
    */
    protected CBM_PrintDataByteArray performDirectIO( int command, int[] data, Object object )
                                     throws JposException
    {
        // Only command selects what is returned. Codes other than the nine listed, including 1032 and
        // 1035, return null.
        CBM_PrintDataByteArray printData = null;
        switch( command )
        {
            case 1026:
                printData = s300Command.getHorizontalTabCommand();
                break;

            case 1027:
                printData = s300Command.getAbsolutePositionCommand();
                break;

            case 1028:
                printData = s300Command.getHorizontalTabPositionCommand();
                break;

            case 1029:
                printData = s300Command.getCharacterPrintingDirection_PM_Command();
                break;

            case 1030:
                printData = s300Command.getPrintArea_PG_Command();
                break;

            case 1031:
                printData = s300Command.getRelPositionCommand();
                break;

            case 1033:
                printData = s300Command.getAbsVerPositionCommand();
                break;

            case 1034:
                printData = s300Command.getLeftMarginCommand();
                break;

            case 1036:
                printData = s300Command.getRelVerPosition_PG_Command();
                break;

            default:
                ;
        }
        return printData;
    }

    ////////////////////////////////////////////////////////////////////////////
    // CapStatisticsReporting property
    ////////////////////////////////////////////////////////////////////////////
    /**
     * It is a method to acquire a CapStatisticsReporting property.
     * Statistics information can be acquired to use the function of Statistics Report.
     * @return For true It can be replied if there is a question of declaring it.
     * It can be replied if a case of is false doesn't declare it.
     * @throws jpos.JposException 
     */
    public boolean getCapStatisticsReporting() throws JposException
    {
        return CBM_bCapStatisticsReporting;
    }

    ////////////////////////////////////////////////////////////////////////////
    // CapUpdateStatistics property
    ////////////////////////////////////////////////////////////////////////////
    /**
     * It is a method to acquire a CapUpdateStatistics property.
     * This printer doesn't support updating statistics, so false is returned.
     * @return For true It can be replied if there is a question of declaring it.
     * It can be replied if a case of is false doesn't declare it.
     * @throws jpos.JposException 
     */
    public boolean getCapUpdateStatistics() throws JposException
    {
        // Service doesn't support updating the statistics.
        return CBM_bCapUpdateStatistics;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Method to acquire the maximum size of NVRAM
    ////////////////////////////////////////////////////////////////////////////
    /**
     * This method is for limitation of the bitmap size.
     * This paper will be able to acquire the capacity of NVRAM loading Non-Volatile memory in. 
     * @return The total name of bytes of NVRAM 
     */
    protected int getNVmaxSize()
    {
        // 262144 bytes is 256 x 1024. Bitmap sizes are limited by this figure.
        return 262144;
    }
}
