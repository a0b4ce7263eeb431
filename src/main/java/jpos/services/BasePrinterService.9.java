package jpos.services;
import java.util.StringTokenizer;
import jpos.JposException;
import jpos.PortComm.CommControlException;
import jpos.PortComm.events.DataUpdateEvent;
import jpos.PortComm.events.DataUpdateListener;
import jpos.PortComm.events.InputErrorEvent;
import jpos.PortComm.events.InputErrorListener;
import jpos.PortComm.events.LineStatusEvent;
import jpos.PortComm.events.LineStatusListener;
import jpos.PortComm.events.OutputEmptyEvent;
import jpos.PortComm.events.OutputEmptyListener;
import jpos.PortComm.events.OutputErrorEvent;
import jpos.PortComm.events.OutputErrorListener;
import jpos.PortComm.events.PowerStatusEvent;
import jpos.PortComm.events.PowerStatusListener;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.util.JposLogger;

public abstract class BasePrinterService extends CommonService
		implements POSPrinterService111, LineStatusListener, PowerStatusListener, OutputEmptyListener, OutputErrorListener, DataUpdateListener, InputErrorListener {

	protected volatile boolean CBM_bPowerOn = false;
	protected volatile boolean CBM_bFireEvent = false;

	// JPOS.ini
	protected String CBM_strPortName = null;

	protected int CBM_iSkipVenderCheck = 0;
	protected int CBM_iUseNVRAM = 0;
	protected int CBM_iMapResolution = 0;
	protected int CBM_iPrinterLanguage = 0;
	protected String CBM_strColumns = null;
	protected String CBM_strPaperModel = null;
	protected String CBM_strDefaultPaperModel = null;
	protected String CBM_strPaperModelList = null;
	protected String CBM_strDefaultColumns = null;
	protected String CBM_strColumnsList = null;
	protected boolean CBM_bAutoCut = false;
	protected int CBM_iLogOutput = 0;
	protected String CBM_strLogFileName = null;

	protected int CBM_iPingCheck = 0;

	protected CurrentPrinterSetting CBM_CurrentPrinterSetting;
	protected ErrorEvent CBM_eErrorEvent = null;
	protected boolean CBM_bCutterJam = false;
	protected boolean CBM_bFeedOn = false;

	// properties
	protected int CBM_iOutputID = 0;
	protected boolean CBM_bAsyncMode = false;
	protected int CBM_iCharacterSet = 0;
	protected String CBM_strCharacterSetList = null;
	protected boolean CBM_bCoverOpen = false;
	protected int CBM_iErrorLevel = 1;
	protected int CBM_iErrorStation = 0;
	protected String CBM_strErrorString = null;
	protected boolean CBM_bFlagWhenIdle = false;
	protected int CBM_iMapMode = 0;

	protected boolean CBM_bJrnEmpty = false;
	protected String CBM_strJrnLineCharsList = null;
	protected int CBM_iJrnLineWidth = 0;
	protected boolean CBM_bJrnNearEnd = false;

	protected boolean CBM_bRecEmpty = false;
	protected boolean CBM_bRecLetterQuality = false;
	protected int CBM_iRecLineChars = 0;
	protected int CBM_iRecLineHeight = 0;
	protected int CBM_iRecLineSpacing = 0;
	protected int CBM_iRecLineWidth = 0;
	protected boolean CBM_bRecNearEnd = false;

	protected int CBM_iRotateSpecial = 0;
	protected boolean CBM_bSlpEmpty = false;
	protected int CBM_iSlpMaxLines = 0;
	protected boolean CBM_bSlpNearEnd = false;

	protected int CBM_iSlpSidewaysMaxChars = 0;
	protected int CBM_iSlpSidewaysMaxLines = 0;

	protected IPrinterEquivalentCommands printerCommands = null;

	private JposLogger _jposlogger = new JposLogger("jpos.services.BasePrinterService");

	// base properties factory
	protected void setCommonProperties() {

		CBM_strCheckHealthText = "";
		CBM_bClaimed = false;
		CBM_bDeviceEnabled = false;
		CBM_bFreezeEvents = false;
		CBM_iState = 2;

		CBM_iOutputID = 0;
		CBM_iErrorLevel = 1;
		CBM_iErrorStation = 0;
		CBM_strErrorString = "";

		CBM_bAsyncMode = false;

		CBM_bCoverOpen = false;
		CBM_bFlagWhenIdle = false;
		CBM_iMapMode = 1;

		CBM_iRotateSpecial = 1;
		CBM_bRecLetterQuality = false;
		CBM_iRecLineChars = 0;
		CBM_iRecLineHeight = 0;
		CBM_iRecLineSpacing = 0;

		CBM_bJrnEmpty = false;
		CBM_strJrnLineCharsList = "";
		CBM_iJrnLineWidth = 0;
		CBM_bJrnNearEnd = false;

		CBM_bRecEmpty = false;
		CBM_bRecNearEnd = false;

		CBM_bSlpEmpty = false;
		CBM_iSlpMaxLines = 0;
		CBM_bSlpNearEnd = false;

		CBM_iSlpSidewaysMaxChars = 0;
		CBM_iSlpSidewaysMaxLines = 0;

		// supported symbology codes as characters, separated by commas
		char[] tempSymbology = { 'e', ',', 'f', ',', 'g', ',', 'h', ',', 'l', ',', 'j', ',', 'k', ',', 'm', ',', 'n', ',', 'x', ',',
				'{' };
		CBM_strSupportSymbology = new String(tempSymbology);

		CBM_iCapPowerReporting = 1;
	}

	protected int ConvertMapModeH(int mode, int dir, int pos) {
		return CBM_CurrentPrinterSetting.ConvertMapModeH(mode, dir, pos);
	}

	protected int ConvertMapModeV(int mode, int dir, int pos) {
		return CBM_CurrentPrinterSetting.ConvertMapModeV(mode, dir, pos);
	}

	/**
	 * Converts with the current map mode and direction 1.
	 */
	protected int changeDotModeH(int xDimention) {
		return CBM_CurrentPrinterSetting.ConvertMapModeH(CBM_iMapMode, 1, xDimention);
	}

	protected int changeDotModeV(int ydimention) {
		return CBM_CurrentPrinterSetting.ConvertMapModeV(CBM_iMapMode, 1, ydimention);
	}

	protected void clearOutputEvent() throws JposException {
		CBM_JposEventQueue.clearOutput();
	}

	/**
	 * The code is cast to a char and looked up in the comma-separated support list. For example,
	 * 101 becomes 'e' and passes. 105 gets past the switch but is not in the list, so it fails
	 * with 106.
	 */
	protected void checkSymbology(int symbology) throws JposException {
		StringTokenizer tokenizer = new StringTokenizer("");
		switch (symbology) {
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 131:
			case 132:
			case 201:
			case 202:
			case 501:
				tokenizer = new StringTokenizer(CBM_strSupportSymbology, ",");
				break;
			default:
				if (symbology > 501 && symbology <= 505) {
					break;
				}
				throw new JposException(106, "Symbology not supported");
		}
		boolean isSupported = false;
		do {
			if (((String) tokenizer.nextElement()).equals(new String(new char[] { (char) symbology }))) {
				isSupported = true;
				break;
			}
		} while (tokenizer.hasMoreElements());
		if (!isSupported) {
			throw new JposException(106, "Symbology not supported");
		}
	}

	/**
	 * Until this is true, StatusCheck rejects every write with 108.
	 */
	protected boolean _bOnlineState;
	private boolean _bPaperState = false;

	/**
	 * An invalid paper model resets both model and columns to their defaults. Columns are checked
	 * against their list only when the model is valid. A character set not in the list falls back
	 * to 437. The code page is always applied. Returns true when any value was replaced.
	 */
	private boolean checkExistValue() {
		boolean isUpdate = false;
		// PaperModelList
		if (!checkExistValue(CBM_strPaperModelList, CBM_strPaperModel)) {
			CBM_strPaperModel = CBM_strDefaultPaperModel;
			CBM_strColumns = CBM_strDefaultColumns;
			isUpdate = true;
		} else {
			if (!checkExistValue(CBM_strColumnsList, CBM_strColumns)) {
				CBM_strColumns = CBM_strDefaultColumns;
				isUpdate = true;
			}
		}
		// CharacterSetList
		boolean isExist = false;
		int[] charsets = convertStrListToIntArray(CBM_strCharacterSetList);
		for (int i = 0; i < charsets.length; i++) {
			if (charsets[i] == CBM_iCharacterSet) isExist = true;
		}
		if (!isExist) {
			// set default charcterset value
			CBM_iCharacterSet = 437;
			isUpdate = true;
		}
		setCodePage(CBM_iCharacterSet);
		return isUpdate;
	}

	/**
	 * deviceBus is read first because port type 0 brings in BaudRate and lets "portName" override
	 * "PortName". Only parse failures are caught for the numeric keys. A missing key gives the
	 * default shown.
	 */
	protected void readJposEntry(String logicalName) {
		CBM_strLogicalName = logicalName;
		try {
			CBM_iPortType = getPortValue((String) CBM_JposEntry.getPropertyValue("deviceBus"));
		} catch (Exception e) {}

		try {
			CBM_strPortName = (String) CBM_JposEntry.getPropertyValue("PortName");
		} catch (Exception e) {}

		try {
			Object paperModel = CBM_JposEntry.getPropertyValue("PaperModel");
			if (paperModel == null) CBM_strPaperModel = ""; else CBM_strPaperModel = (String) paperModel;
		} catch (Exception e) {
			CBM_strPaperModel = "";
		}

		try {
			Object columns = CBM_JposEntry.getPropertyValue("Columns");
			if (columns == null) CBM_strColumns = ""; else CBM_strColumns = (String) columns;
		} catch (Exception e) {
			CBM_strColumns = "";
		}

		if (CBM_iPortType == 0) {
			try {
				CBM_iBaudRate = Integer.parseInt((String) CBM_JposEntry.getPropertyValue("BaudRate"));
			} catch (Throwable ex) {
				// -1 marks a BaudRate that is missing or not a number.
				CBM_iBaudRate = -1;
			}

			try {
				CBM_strPortName = (String) CBM_JposEntry.getPropertyValue("portName");
			} catch (Exception e) {}
		}

		try {
			Object obj = CBM_JposEntry.getPropertyValue("PhysicalDevice");
			if (obj != null) CBM_strPhysicalDeviceName = (String) obj;
		} catch (Exception e) {}

		try {
			Object endown = CBM_JposEntry.getPropertyValue("SkipVenderCheck");
			if (endown == null) CBM_iSkipVenderCheck = 0; else {
				CBM_iSkipVenderCheck = Integer.parseInt((String) endown);
			}

			// Port type 2 forces 1, but only when the entry parsed. A parse failure still leaves
			// 0.
			if (CBM_iPortType == 2) CBM_iSkipVenderCheck = 1;
		} catch (NumberFormatException e) {
			CBM_iSkipVenderCheck = 0;
		}

		try {
			Object endown = CBM_JposEntry.getPropertyValue("UseNVRAM");
			if (endown == null) CBM_iUseNVRAM = 0; else {
				CBM_iUseNVRAM = Integer.parseInt((String) endown);
				if (!(CBM_iUseNVRAM == 1 || CBM_iUseNVRAM == 0)) CBM_iUseNVRAM = 0;
			}

		} catch (NumberFormatException e) {
			CBM_iUseNVRAM = 0;
		}

		try {
			Object endown = CBM_JposEntry.getPropertyValue("MapResolution");
			if (endown == null) CBM_iMapResolution = 0; else {
				CBM_iMapResolution = Integer.parseInt((String) endown);
			}

		} catch (NumberFormatException e) {
			CBM_iMapResolution = 0;
		}

		try {
			Object endown = CBM_JposEntry.getPropertyValue("PrinterLanguage");
			if (endown == null) CBM_iPrinterLanguage = 0; else {
				CBM_iPrinterLanguage = Integer.parseInt((String) endown);
				if (CBM_iPrinterLanguage < 0 || CBM_iPrinterLanguage > 15) CBM_iPrinterLanguage = 0;
			}

		} catch (NumberFormatException e) {
			CBM_iPrinterLanguage = 0;
		}

		try {
			// set default charcterset value
			Object endown = CBM_JposEntry.getPropertyValue("CharacterSet");
			// 437 is only the fallback here. checkExistValue checks the value against the
			// character set list later.
			if (endown == null) CBM_iCharacterSet = 437; else {
				CBM_iCharacterSet = Integer.parseInt((String) endown);
			}

		} catch (NumberFormatException e) {
			CBM_iCharacterSet = 437;
		}

		try {
			Object endown = CBM_JposEntry.getPropertyValue("PingCheck");
			if (endown == null) CBM_iPingCheck = 0; else {
				CBM_iPingCheck = Integer.parseInt((String) endown);
			}

		} catch (NumberFormatException e) {
			CBM_iPingCheck = 0;
		}

		try {
			Object logOutput = CBM_JposEntry.getPropertyValue("LogOutput");
			if (logOutput != null) {
				CBM_iLogOutput = Integer.parseInt((String) logOutput);
			}
		} catch (NumberFormatException e) {}

		try {
			Object logName = CBM_JposEntry.getPropertyValue("LogFileName");
			if (logName != null) {
				CBM_strLogFileName = (String) logName;
			}
		} catch (NumberFormatException e) {}

		// Any nonzero value turns AutoCut on. A missing or zero value keeps the current setting.
		try {
			Object autoCut = CBM_JposEntry.getPropertyValue("AutoCut");
			if (autoCut != null) {
				int iAutoCut = Integer.parseInt((String) autoCut);
				if (iAutoCut != 0) {
					CBM_bAutoCut = true;
				}
			}
		} catch (NumberFormatException e) {}
	}

	protected String CBM_strSupportSymbology = null;
	protected int CBM_iBaudRate = 0;

	@Override
	public void outputEmptyAvailable(OutputEmptyEvent e) {
	}

	/**
	 * Error events are raised only in async mode, while events are fired and the device is
	 * enabled. The last one is kept in CBM_eErrorEvent.
	 */
	@Override
	public void outputErrorAvailable(OutputErrorEvent e) {
		if (!CBM_bAsyncMode) return;
		if (CBM_bFireEvent && CBM_bDeviceEnabled) {
			ErrorEvent errorEvent = new ErrorEvent(CBM_EventSource, 108, 0, 1, 11);
			CBM_eErrorEvent = errorEvent;
			addEventObject(errorEvent);
		}
	}

	@Override
	public void powerStatusAvailable(PowerStatusEvent e) {
		if (e.getValue() == 1) CBM_bPowerOn = true; else CBM_bPowerOn = false;
		if (CBM_bClaimed) {
			if (e.getValue() == 1) {
				if (CBM_bPowerOn) CBM_bPowerOn = false;
			} else {
				// A StatusUpdateEvent is posted only when the power state changes. The value is
				// 2004 for reporting level 1 and 2002 for level 2. Any other level posts nothing.
				if (CBM_bFireEvent && CBM_iPowerNotify == 1 && CBM_bDeviceEnabled) {
					int state = 2004;
					boolean statusupdate_flag = false;
					if (CBM_iCapPowerReporting == 1) {
						if (CBM_iPowerState != 2004) statusupdate_flag = true;
						CBM_iPowerState = 2004;
						state = 2004;
					} else if (CBM_iCapPowerReporting == 2) {
						if (CBM_iPowerState != 2002) statusupdate_flag = true;
						CBM_iPowerState = 2002;
						state = 2002;
					}
					if (statusupdate_flag) {
						StatusUpdateEvent suEvent = new StatusUpdateEvent(CBM_EventSource, state);
						addEventObject(suEvent);
					}
				}
				CBM_bPowerOn = false;
			}
		}
	}

	/**
	 * When the line status goes true, the printer's automatic status command is sent. Write
	 * failures are ignored.
	 */
	@Override
	public void lineStatusAvailable(LineStatusEvent e) {
		try {
			if (e.getValue()) CBM_BaseCommPort.writeData(this, printerCommands.getStatusAutoCommand(), -1);
		} catch (CommControlException ex) {}
	}

	protected void setRecCharacterFontInfo() {
		// The third value is the line height minus 3. For example, a height of 24 gives 21.
		CBM_CurrentPrinterSetting.setCharacterInfomation(CBM_iRecLineWidth, CBM_iRecLineHeight, CBM_iRecLineHeight - 3);
	}

	/**
	 * Returns true when bit 0x08 of the first byte is clear. For example, 0x10 gives true and 0x18
	 * gives false.
	 */
	public boolean checkOnOffStatus(byte[] s) {
		boolean flag = false;
		if ((s[0] & 0x08) != 0x08) flag = true; else {
			if ((s[0] & 0x08) == 0x08) flag = false;
		}
		return flag;
	}

	public byte tempstat = 0x00;
	public byte tempstat1 = 0x00;

	/**
	 * Status frames are used only while events are fired and the device is enabled. The frame must
	 * hold at least three bytes. A one-byte value of 0x00 or 0x01 only switches the online state.
	 */
	@Override
	public void dataUpdateAvailable(DataUpdateEvent e) {
		if (CBM_bFireEvent) if (CBM_bDeviceEnabled) {
			byte[] statusData = e.getData();
			if ((statusData[0] == 0x00) && (_bOnlineState)) {
				setStatusUpdateEvent(2004);
				CBM_iPowerState = 2004;
				_bOnlineState = false;
				// Setting bit 0x08 in the recorded byte means the next frame with that bit clear
				// will not match, so it is not dropped as a duplicate.
				tempstat |= 0x08;
				return;
			} else if ((statusData[0] == 0x01) && (!_bOnlineState)) {
				setStatusUpdateEvent(2001);
				CBM_iPowerState = 2001;
				_bOnlineState = true;
				return;
			} else if ((statusData[0] & 0x91) != 0x10) {
				return;
			}

			// Duplicates are detected on bytes 0 and 2 only. A change in byte 1 alone, such as the
			// cutter bit, is ignored.
			if ((tempstat == statusData[0]) && (tempstat1 == statusData[2])) {
				return;
			} else {
				tempstat = statusData[0]; // record beginning status type 1
				tempstat1 = statusData[2]; // record beginning status type 2
			}

			if (!_bOnlineState && checkOnOffStatus(statusData)) {
				setStatusUpdateEvent(2001);
				CBM_iPowerState = 2001;
				_bOnlineState = true;
			} else if (_bOnlineState && !checkOnOffStatus(statusData)) {
				setStatusUpdateEvent(2004);
				CBM_iPowerState = 2004;
				_bOnlineState = false;
			}

			if (((statusData[0] & 0x40) == 0x40) && (!CBM_bFeedOn)) {
			} else if ((statusData[0] & 0x40) != 0x40) {
			}

			// Cover, cutter and paper state are read only when bit 0x02 is also clear.
			if ((statusData[0] & 0x93) == 0x10) {
				// Cover Open
				if (((statusData[0] & 0x20) == 0x20) && (!CBM_bCoverOpen)) {
					CBM_bCoverOpen = true;
					setStatusUpdateEvent(11);
				} else if (((statusData[0] & 0x20) != 0x20) && (CBM_bCoverOpen)) {
					CBM_bCoverOpen = false;
					setStatusUpdateEvent(12);
				}
				// cutter jam
				if ((statusData[1] & 0x08) == 0x08) {
					if (checkOnOffStatus(statusData)) {
						CBM_bCutterJam = true;
						setStatusUpdateEvent(2001);
						CBM_iPowerState = 2001;
					}
				} else CBM_bCutterJam = false;
				// paper empty near end
				if ((statusData[2] & 0x0f) == 0) {
					if ((CBM_bRecNearEnd) && (!CBM_bRecEmpty)) {
						setStatusUpdateEvent(26);
						_bPaperState = true;
					}
					if ((CBM_bRecEmpty) && (!CBM_bCoverOpen)) {
						setStatusUpdateEvent(26);
						CBM_bRecEmpty = false;
						_bPaperState = true;
					}
					CBM_bRecNearEnd = false;
					return;
				}
				// paper empty
				if ((statusData[2] & 0x0c) == 0x0c) {
					if ((!CBM_bRecEmpty) && (!CBM_bCoverOpen)) {
						setStatusUpdateEvent(24);
					}
					CBM_bRecEmpty = true;
				} else {
					if (CBM_bRecEmpty) {
						CBM_bRecNearEnd = false;
					}
					CBM_bRecEmpty = false;
				}

				// paper near end
				if ((statusData[2] & 0x03) == 0x03) {
					if (!CBM_bRecNearEnd) {
						if (!CBM_bRecEmpty) setStatusUpdateEvent(25);
					}
					CBM_bRecNearEnd = true;
				} else {
					CBM_bRecNearEnd = false;
				}
				_bPaperState = false;
			}
		}
	}

	@Override
	public void inputErrorAvailable(InputErrorEvent e) {
	}

	/**
	 * Checks the cached status before writing, so nothing is sent while the cover is open, the
	 * paper is out or the printer is offline. The failure is logged and rethrown unchanged.
	 */
	protected void WriteDataWithStatusCheck(Object obj, byte[] data, int timeout) throws JposException {
		try {
			StatusCheck();
			WriteData(obj, data, timeout);
		} catch (JposException e) {
			_jposlogger.writeTraceErr(e);
			throw e;
		}
	}

	/**
	 * The order sets which error wins. With the cover open and no paper, the result is 114/201,
	 * not 114/203. ErrorLevel stays at 2 on failure and is reset to 1 only when every check
	 * passes.
	 */
	protected void StatusCheck() throws JposException {
		if (CBM_bCoverOpen) {
			CBM_iErrorLevel = 2;
			throw new JposException(114, 201);
		}
		if (CBM_bRecEmpty) {
			CBM_iErrorLevel = 2;
			throw new JposException(114, 203);
		}

		if (_bOnlineState == false) {
			CBM_iErrorLevel = 2;
			throw new JposException(108);
		}

		CBM_iErrorLevel = 1;
	}

	/**
	 * Maps port result codes to JposException codes: 1009 becomes 108, 1010 becomes 112, and any
	 * other becomes 111. ErrorLevel is 2 after a failure and 1 after a successful write.
	 */
	protected void WriteData(Object obj, byte[] data, int timeout) throws JposException {
		try {
			CBM_BaseCommPort.writeData(obj, data, timeout);
		} catch (CommControlException ce) {
			CBM_iErrorLevel = 2;
			if (ce.getResultCode() == 1009) throw new JposException(108, "The device can not perform the requested operation");

			if (ce.getResultCode() == 1010) throw new JposException(112, "The device can not perform the requested operation");

			throw new JposException(111, "The device can not perform the requested operation");
		}

		CBM_iErrorLevel = 1;
	}

	// --------------------------------------------------------------------------------------------
	protected abstract void setSpecificProperties();

	protected abstract CBM_PrintDataByteArray performDirectIO(int paramInt, int[] paramArray, Object paramObject) throws JposException;

	/*
	 * Closes the current port.
	 */
	protected void closePort() {

		if (CBM_BaseCommPort == null) return;
		CBM_BaseCommPort.removeDataUpdateListener(this);
		CBM_BaseCommPort.removeLineStatusListener(this, 4);
		CBM_BaseCommPort.removePowerStatusListener(this);
		CBM_BaseCommPort.removeOutputErrorListener(this);
		CBM_BaseCommPort.removeOutputEmptyListener(this);
		try {
			if (CBM_BaseCommPort.isAlive()) CBM_BaseCommPort.portClose();
		} catch (Exception e) {}
		CBM_BaseCommPort = null;
	}

}
