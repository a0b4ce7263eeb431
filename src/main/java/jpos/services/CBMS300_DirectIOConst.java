/*
 * Numeric codes for direct I/O commands, which an implementing service such as
 * CBM_1000PrinterService uses as case labels when it picks the printer command bytes for a
 * request. Values run from the base 1000 up to 1082, each distinct, so the order of cases in a
 * switch over them does not matter. The names cover tabs and positioning, page mode, character
 * attributes, bit images, status, macros, black-mark paper, numbering counters and printer setup.
 */
package jpos.services;

/**
 * CBMS300_DirectIOConst
 * Direct I/O commands
 * command in DirectIO
 */
public interface CBMS300_DirectIOConst {
    /**
     * Base value of the range; the command codes below start one above it.
     */
    public static final int DIRECT_IO_COMMANDS                        = 1000;
    public static final int PRINTING_PAPERFEED                        = 1001;
    public static final int BACK_TO_PRINTING                          = 1002;
    public static final int PAGEMODE_TO_STANDARDMODE                  = 1003;
    public static final int PRINT_IN_PAGEMODE                         = 1004;
    public static final int PRINT_FEED_PAPER                          = 1005;
    public static final int PRINT_FEED_PAPER_N_LINES                  = 1006;
    public static final int CANCEL_PAGEMODE_PRINTING                  = 1007;
    public static final int SET_RIGHTSPACING                          = 1008;
    public static final int SPECIFY_PRINTINGMODE                      = 1009;
    public static final int SPECIFY_CANCEL_DOWNLOAD_CHARACTERSET      = 1010;
    public static final int DEFINE_DOWNLOADCHARACTERS                 = 1011;
    public static final int SPECIFY_CANCEL_UNDERLINE                  = 1012;
    public static final int DELETE_DOWNLOADCHARACTERS                 = 1013;
    public static final int SPECIFY_CANCEL_EMPHASIS                   = 1014;
    public static final int SPECIFY_CANCEL_DOUBLESTRIKE               = 1015;
    public static final int SELECT_CHARACTERFONT                      = 1016;
    public static final int SELECT_INTERNATIONAL_CHARACTERSET         = 1017;
    public static final int SPECIFY_CANCEL_90DEG_RIGHTTURN            = 1018;
    public static final int SELECT_CHARACTERCODE                      = 1019;
    public static final int SPECIFY_CANCEL_INVERTEDCHARACTERS         = 1020;
    public static final int SPECIFY_CANCEL_REDPRINTING_ESCJ           = 1021;
    public static final int SPECIFY_CANCEL_REDPRINTING_DC3            = 1022;
    public static final int SPECIFY_CHARACTERSIZE                     = 1023;
    public static final int SPECIFY_CANCEL_BLACKWHITE                 = 1024;
    public static final int SPECIFY_CANCEL_SMOOTHING                  = 1025;
    /**
     * Codes 1026 to 1036 cover tab, position, margin and page-mode area settings.
     * CBM_1000PrinterService handles nine of them and sends 1032 and 1035 to its default branch,
     * where the result is null.
     */
    public static final int HORIZONTAL_TAB                            = 1026;
    public static final int SPECIFY_ABSOLUTE_POSITION                 = 1027;
    public static final int SET_HORIZONTAL_TAB_POSITION               = 1028;
    public static final int SELECT_CHARACTERPRINTING_DIRECTION_PAGEMODE = 1029;
    public static final int DEFINE_PRINTAREA_PAGEMODE                 = 1030;
    public static final int SPECIFY_RELATIVEPOSITION                  = 1031;
    public static final int ALIGN_CHARACTERS                          = 1032;
    public static final int SPECIFY_ABSOLUTE_VERTICALPOSITION_PAGEMODE = 1033;
    public static final int SETTING_LEFTMARGIN                        = 1034;
    public static final int SET_PRINTAREAWIDTH                        = 1035;
    public static final int SPECIFY_RELATIVE_VERTICALPOSITION_PAGEMODE = 1036;
    public static final int SPECIFY_1BY6_LINEFEED_RATE                = 1037;
    public static final int SET_LINEFEED_MINIMUMPITCH                 = 1038;
    public static final int SPECIFY_BITMAP_MODE                       = 1039;
    public static final int DEFINE_DOWNLOADBIT_IMAGE                  = 1040;
    public static final int PRINT_DOWNLOADEDBIT_IMAGE                 = 1041;
    public static final int PRINT_RATEERBIT_IMAGE                     = 1042;
    public static final int SENDING_STATUS_REALTIME                   = 1043;
    public static final int ENABLE_DISABLE_ASB                        = 1044;
    public static final int SENDING_STATUS                            = 1045;
    public static final int SELECT_PAPER_SENSOR_PAPER_END             = 1046;
    public static final int SELECT_PAPER_NEAR_END                     = 1047;
    public static final int ENABLE_DISABLE_PANELSWITCH                = 1048;
    public static final int START_END_MACRO                           = 1049;
    public static final int EXECUTE_MACRO                             = 1050;
    /**
     * The sequence jumps from 1051 to 1059, and no constant here holds 1052 through 1058, so such
     * values match no case label built from this interface.
     */
    public static final int PAPER_CUT                                 = 1051;
    public static final int PRINTING_EJECTING_BLACKMARK_PAPER         = 1059;
    /**
     * INTIALIGING_PRINTER (1060) and INTIALIZING_PRINTER (1075) differ by one letter but are
     * separate codes, so a case label must use the one whose value the caller actually sends.
     */
    public static final int INTIALIGING_PRINTER                       = 1060;
    public static final int CORRECT_LEADER_POSITION_BLACKMARK         = 1061;
    public static final int SETTING_NUMBERING_PRINTMODE               = 1062;
    public static final int SETTING_NUMBERING_COUNTERMODE             = 1063;
    public static final int SETTING_NUMBERING_COUNTER                 = 1064;
    public static final int SETTING_NUMBER_COUNTER_MODE               = 1065;
    public static final int PRINT_COUNTER                             = 1066;
    public static final int SET_LENGTH_BLACKMARK                      = 1067;

    /**
     * From 1068 the codes continue without gaps up to 1082, grouped by blank lines into real-time
     * and setup commands, mode selection, pulse, test and ID output, and pitch and buzzer
     * commands.
     */
    public static final int ENABLE_DISABLE_REALTIME_COMMAND           = 1068;
    public static final int PRINTER_FUNCTION_SETTING                  = 1069;
    public static final int CUSTOMIZE_PRINTER                         = 1070;
    public static final int DESIGNATING_FONTATTR                      = 1071;
    public static final int REALTIME_REQUEST                          = 1072;
    public static final int OUTPUTPULSE_REALTIME                      = 1073;
    public static final int DATA_INPUTCONTROL                         = 1074;
    public static final int INTIALIZING_PRINTER                       = 1075;

    /**
     * SELECT_PAGEMODE and SELECT_STANDARDMODE are codes distinct from PAGEMODE_TO_STANDARDMODE
     * (1003), so each needs its own case.
     */
    public static final int SELECT_PAGEMODE                           = 1076;
    public static final int SELECT_STANDARDMODE                       = 1077;

    public static final int GENERATE_SPECIFIEDPULSE                   = 1078;
    public static final int EXECUTE_TEST_PRINT                        = 1079;
    public static final int SENDING_PRINTERID                         = 1080;

    public static final int SPECIFY_BASIC_CALCULATION_PITCH           = 1081;
    public static final int SOUND_BUZZER                              = 1082;
};
