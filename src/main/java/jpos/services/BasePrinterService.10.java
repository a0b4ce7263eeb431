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

public abstract class BasePrinterService extends CommonService
        implements POSPrinterService111, LineStatusListener, PowerStatusListener,
        OutputEmptyListener, OutputErrorListener, DataUpdateListener, InputErrorListener {

    public static byte[][] RetStat = new byte[3][16];
    public static volatile boolean NeedStat = false;
    protected boolean CBM_bCapStatisticsReporting = false;
    protected boolean CBM_bCapUpdateStatistics = false;
    protected boolean CBM_bCapRecLeft90 = false;
    protected boolean CBM_bCapRecRight90 = false;
    protected boolean CBM_bCoverOpen = false;
    protected boolean CBM_bRecEmpty = false;
    protected boolean _bOnlineState;

    private JposLogger _jposlogger = new JposLogger("jpos.services.BasePrinterService");

    @Override
    public void resetStatistics(String statisticName) throws JposException {
        _jposlogger.writeTraceTop(0, "resetStatistics","");
        if (CBM_bCapStatisticsReporting && CBM_bCapUpdateStatistics) {
            _jposlogger.writeTraceMsg("resetStatistics success.");
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting or CapUpdateStatistics is false, or the named statistic is not defined/resettable.");
        }
    }

    @Override
    public void updateStatistics(String statisticName) throws JposException {
        _jposlogger.writeTraceTop(0, "updateStatistics","");
        if (CBM_bCapStatisticsReporting && CBM_bCapUpdateStatistics) {
            _jposlogger.writeTraceMsg("updateStatistics success.");
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting or CapUpdateStatistics is false, or the named statistic is not defined/updatable.");
        }
    }

    @Override
    public void retrieveStatistics(String[] statistics) throws JposException {
        _jposlogger.writeTraceTop(0, "retrieveStatistics","");
        long timeCount = 0;
        if (!CBM_bCapStatisticsReporting) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "CapStatisticsReporting is false or the named statistic is not defined.");
        }
        // Interface
        String SVinterface;
        switch (CBM_iPortType) {
            case 0:
                SVinterface = "Serial";
                break;
            case 1:
                SVinterface = "Parallel";
                break;
            case 2:
                SVinterface = "USB";
                break;
            case 3:
                SVinterface = "Ethernet";
                break;
            default:
                SVinterface = "";
                break;
        }
        NeedStat = false;
        if (RetStat[0][0] != '_') {
            if (CBM_bCoverOpen) {
                throw new JposException(JposConst.JPOS_E_EXTENDED, 201);
            } else if (CBM_bRecEmpty) {
                throw new JposException(JposConst.JPOS_E_EXTENDED, 203);
            } else {
                if (_bOnlineState == false) {
                    throw new JposException(JposConst.JPOS_E_OFFLINE, "The Physical Device is off-line.");
                } else {
                    if(CBM_iPortType != 1) {
                        NeedStat = true;
                    }
                }
            }
        }
        try {
            while (NeedStat) {
                if (timeCount > 12) {
                    NeedStat = false;
                    throw new JposException(JposConst.JPOS_E_OFFLINE, "The Physical Device is off-line.");
                }
                timeCount++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception e) { // timed out waiting for the status data
            statistics[0] = "\u0000";
            return;
        }

        char[] mfrName = new char[15];
        char[] modelName = new char[15];
        char[] firmWare = new char[15];
        for (int i = 0; i < 15; i++) {
            mfrName[i] = (char) RetStat[1][i + 1];
        }
        for (int i = 0; i < 15; i++) {
            modelName[i] = (char) RetStat[2][i + 1];
        }
        for (int i = 0; i < 15; i++) {
            firmWare[i] = (char) RetStat[0][i + 1];
        }
        String SVmfrName = String.valueOf(mfrName).trim();
        String SVmodelName = String.valueOf(modelName).trim();
        String SVfirmWare = String.valueOf(firmWare).trim();
        // create structure
        String stat = "<?xml version='1.0' ?>";
        stat = stat + "<UPOSStat version=\"1.11.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.nrf-arts.org/IXRetail/namespace/\" xsi:schemaLocation=\"http://www.nrf-arts.org/IXRetail/namespace/ UPOSStat.xsd\">";
        if (statistics[0].equals("") || statistics[0].equals("U_")) {
            stat = stat + "<Event>";
            stat = stat + "<Parameter><BarcodePrintedCount><Value></Value></BarcodePrintedCount></Parameter>";
            stat = stat + "<Parameter><FormInsertionCount><Value></Value></FormInsertionCount></Parameter>";
            stat = stat + "<Parameter><HomeErrorCount><Value></Value></HomeErrorCount></Parameter>";
            stat = stat + "<Parameter><JournalCharacterPrintedCount><Value></Value></JournalCharacterPrintedCount></Parameter>";
            stat = stat + "<Parameter><JournalLinePrintedCount><Value></Value></JournalLinePrintedCount></Parameter>";
            stat = stat + "<Parameter><MaximumTempReachedCount><Value></Value></MaximumTempReachedCount></Parameter>";
            stat = stat + "<Parameter><NVRAMWriteCount><Value></Value></NVRAMWriteCount></Parameter>";
            stat = stat + "<Parameter><PaperCutCount><Value></Value></PaperCutCount></Parameter>";
            stat = stat + "<Parameter><FailedPaperCutCount><Value></Value></FailedPaperCutCount></Parameter>";
            stat = stat + "<Parameter><PrinterFaultCount><Value></Value></PrinterFaultCount></Parameter>";
            stat = stat + "<Parameter><PrintSideChangeCount><Value></Value></PrintSideChangeCount></Parameter>";
            stat = stat + "<Parameter><FailedPrintSideChangeCount><Value></Value></FailedPrintSideChangeCount></Parameter>";
            stat = stat + "<Parameter><ReceiptCharacterPrintedCount><Value></Value></ReceiptCharacterPrintedCount></Parameter>";
            stat = stat + "<Parameter><ReceiptCoverOpenCount><Value></Value></ReceiptCoverOpenCount></Parameter>";
            stat = stat + "<Parameter><ReceiptLineFeedCount><Value></Value></ReceiptLineFeedCount></Parameter>";
            stat = stat + "<Parameter><ReceiptLinePrintedCount><Value></Value></ReceiptLinePrintedCount></Parameter>";
            stat = stat + "<Parameter><SlipCharacterPrintedCount><Value></Value></SlipCharacterPrintedCount></Parameter>";
            stat = stat + "<Parameter><SlipCoverOpenCount><Value></Value></SlipCoverOpenCount></Parameter>";
            stat = stat + "<Parameter><SlipLineFeedCount><Value></Value></SlipLineFeedCount></Parameter>";
            stat = stat + "<Parameter><SlipLinePrintedCount><Value></Value></SlipLinePrintedCount></Parameter>";
            stat = stat + "<Parameter><StampFiredCount><Value></Value></StampFiredCount></Parameter>";
            stat = stat + "</Event>";
            stat = stat + "<Equipment>";
            stat = stat + "<UnifiedPOSVersion>1.11</UnifiedPOSVersion>";
            stat = stat + "<DeviceCategory>POSPrinter</DeviceCategory>";
            stat = stat + "<Manufacturer>" + SVmfrName + "</Manufacturer>";
            stat = stat + "<ModelName>" + SVmodelName + "</ModelName>";
            stat = stat + "<FirmwareRevision>" + SVfirmWare + "</FirmwareRevision>";
            stat = stat + "<Interface>" + SVinterface + "</Interface>";
            stat = stat + "</Equipment>";
            stat = stat + "</UPOSStat>";
        } else if (statistics[0].equals("M_")) {
            stat = stat + "<Event>";
            stat = stat + "<Parameter />";
            stat = stat + "</Event>";
            stat = stat + "<Equipment>";
            stat = stat + "<UnifiedPOSVersion>1.11</UnifiedPOSVersion>";
            stat = stat + "<DeviceCategory>POSPrinter</DeviceCategory>";
            stat = stat + "<Manufacturer>" + SVmfrName + "</Manufacturer>";
            stat = stat + "<ModelName>" + SVmodelName + "</ModelName>";
            stat = stat + "<FirmwareRevision>" + SVfirmWare + "</FirmwareRevision>";
            stat = stat + "<Interface>" + SVinterface + "</Interface>";
            stat = stat + "</Equipment>";
            stat = stat + "</UPOSStat>";
        } else {
            String[] paramaters = statistics[0].split(",");
            stat = stat + "<Event>";
            for (String parameter : paramaters) {
                if (parameter.equals("BarcodePrintedCount")) {
                    stat = stat + "<Parameter><BarcodePrintedCount><Value></Value></BarcodePrintedCount></Parameter>";
                } else if (parameter.equals("FormInsertionCount")) {
                    stat = stat + "<Parameter><FormInsertionCount><Value></Value></FormInsertionCount></Parameter>";
                } else if (parameter.equals("HomeErrorCount")) {
                    stat = stat + "<Parameter><HomeErrorCount><Value></Value></HomeErrorCount></Parameter>";
                } else if (parameter.equals("JournalCharacterPrintedCount")) {
                    stat = stat + "<Parameter><JournalCharacterPrintedCount><Value></Value></JournalCharacterPrintedCount></Parameter>";
                } else if (parameter.equals("JournalLinePrintedCount")) {
                    stat = stat + "<Parameter><JournalLinePrintedCount><Value></Value></JournalLinePrintedCount></Parameter>";
                } else if (parameter.equals("MaximumTempReachedCount")) {
                    stat = stat + "<Parameter><MaximumTempReachedCount><Value></Value></MaximumTempReachedCount></Parameter>";
                } else if (parameter.equals("NVRAMWriteCount")) {
                    stat = stat + "<Parameter><NVRAMWriteCount><Value></Value></NVRAMWriteCount></Parameter>";
                } else if (parameter.equals("PaperCutCount")) {
                    stat = stat + "<Parameter><PaperCutCount><Value></Value></PaperCutCount></Parameter>";
                } else if (parameter.equals("FailedPaperCutCount")) {
                    stat = stat + "<Parameter><FailedPaperCutCount><Value></Value></FailedPaperCutCount></Parameter>";
                } else if (parameter.equals("PrinterFaultCount")) {
                    stat = stat + "<Parameter><PrinterFaultCount><Value></Value></PrinterFaultCount></Parameter>";
                } else if (parameter.equals("PrintSideChangeCount")) {
                    stat = stat + "<Parameter><PrintSideChangeCount><Value></Value></PrintSideChangeCount></Parameter>";
                } else if (parameter.equals("FailedPrintSideChangeCount")) {
                    stat = stat + "<Parameter><FailedPrintSideChangeCount><Value></Value></FailedPrintSideChangeCount></Parameter>";
                } else if (parameter.equals("ReceiptCharacterPrintedCount")) {
                    stat = stat + "<Parameter><ReceiptCharacterPrintedCount><Value></Value></ReceiptCharacterPrintedCount></Parameter>";
                } else if (parameter.equals("ReceiptCoverOpenCount")) {
                    stat = stat + "<Parameter><ReceiptCoverOpenCount><Value></Value></ReceiptCoverOpenCount></Parameter>";
                } else if (parameter.equals("ReceiptLineFeedCount")) {
                    stat = stat + "<Parameter><ReceiptLineFeedCount><Value></Value></ReceiptLineFeedCount></Parameter>";
                } else if (parameter.equals("ReceiptLinePrintedCount")) {
                    stat = stat + "<Parameter><ReceiptLinePrintedCount><Value></Value></ReceiptLinePrintedCount></Parameter>";
                } else if (parameter.equals("SlipCharacterPrintedCount")) {
                    stat = stat + "<Parameter><SlipCharacterPrintedCount><Value></Value></SlipCharacterPrintedCount></Parameter>";
                } else if (parameter.equals("SlipCoverOpenCount")) {
                    stat = stat + "<Parameter><SlipCoverOpenCount><Value></Value></SlipCoverOpenCount></Parameter>";
                } else if (parameter.equals("SlipLineFeedCount")) {
                    stat = stat + "<Parameter><SlipLineFeedCount><Value></Value></SlipLineFeedCount></Parameter>";
                } else if (parameter.equals("SlipLinePrintedCount")) {
                    stat = stat + "<Parameter><SlipLinePrintedCount><Value></Value></SlipLinePrintedCount></Parameter>";
                } else if (parameter.equals("StampFiredCount")) {
                    stat = stat + "<Parameter><StampFiredCount><Value></Value></StampFiredCount></Parameter>";
                }
            }
            stat = stat + "</Event>";
            stat = stat + "<Equipment>";
            stat = stat + "<UnifiedPOSVersion>1.11</UnifiedPOSVersion>";
            stat = stat + "<DeviceCategory>POSPrinter</DeviceCategory>";
            stat = stat + "<Manufacturer>" + SVmfrName + "</Manufacturer>";
            stat = stat + "<ModelName>" + SVmodelName + "</ModelName>";
            stat = stat + "<FirmwareRevision>" + SVfirmWare + "</FirmwareRevision>";
            stat = stat + "<Interface>" + SVinterface + "</Interface>";
            stat = stat + "</Equipment>";
            stat = stat + "</UPOSStat>";
        }
        statistics[0] = stat;
        _jposlogger.writeTraceMsg("retrieveStatistics success.");
    }

    protected int getNVmaxSize() {
        return 0x40000;
    }

    protected int getNVusedSize(int a)
    {
        int usedSize = ((a+1019)/1020) * 1024;
        return usedSize;
    }

    public int calcRecSidewaysMaxChars(int brush) {
        if (CBM_bCapRecLeft90 || CBM_bCapRecRight90) {
            return (int) Math.round(936 / brush);
        } else {
            return 0;
        }
    }

    public int calcRecSidewaysMaxLines(int lineWidth, int horizontalPosition, int horizontalOffset, int brush) {
        if (CBM_bCapRecLeft90 || CBM_bCapRecRight90) {
            return (int) Math.floor((lineWidth - (horizontalPosition - horizontalOffset)) / Float.valueOf(brush));
        } else {
            return 0;
        }
    }

    public int calcRecLinesToPaperCut(int brush){
        return Math.round(102.0F / Float.valueOf(brush));
    }
}
