package jpos.services;

import java.util.StringTokenizer;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

/**
 * This class checks whether data is outputted correctly.
 * 
 * When data which cannot be printed outputs, It reports it to a calling source
 * about JPOS_E_ILLEGAL.
 */
public class CurrentBarCodeSetting {
	protected CurrentPrinterSetting CBM_CurrentPrinterSetting = null;
	/**
	 * The barcode symbology.
	 */
	public int iSymbology;

	/** The height of a barcode outputted. */
	public int iHeight;

	/** The width of a barcode outputted. */
	public int iWidth;

	/** A barcode is outputted and the place where printing begins. */
	public int iAlignment;

	/** Barcode character location. */
	public int iTextPosition;

	/** String data of the barcode data outputted. */
	public String strBarCodeData;

    /**
     * It is BarCode symbology which can be used by this printer.
     */
	protected String CBM_strSupportSymbology = null;

	/**
	 * The map mode of the given lengths.
	 */
	protected int CBM_iMapMode = 0;

	/**
	 * The constructor.
	 * 
	 * @param supportSymbology
	 *            This shows BarCode symbology which can be used by this
     *            printer, separated by commas.
	 * @param mapMode
	 *            Unit of measurement of the given lengths.
	 * @param printerSetting
	 *            The current printer setting used for unit conversion.
	 */
    public CurrentBarCodeSetting(String supportSymbology, int mapMode,
			CurrentPrinterSetting printerSetting) {

		this.CBM_strSupportSymbology = supportSymbology;
		this.CBM_iMapMode = mapMode;
		CBM_CurrentPrinterSetting = printerSetting;

	}

	/**
	 * This method splits the barcode setting string of the form
	 * s&lt;symbology&gt;h&lt;height&gt;w&lt;width&gt;a&lt;alignment&gt;t&lt;text
	 * position&gt;d&lt;data&gt;e into its values and checks them.
	 * 
	 * @param TransBarcodeData
	 *            It is a barcode setting role. This is a barcode data.
	 * @exception
	 *                JPOS_E_ILLEGAL
	 */
	public void checkSettings(String TransBarcodeData) throws JposException {
		int SymbologyIndex;
		int HeightIndex;
		int WidthIndex;
		int AligntIndex;
		int TextPosIndex;
		int DataIndex;
		int EIndex;

		SymbologyIndex = TransBarcodeData.indexOf("s");
		HeightIndex = TransBarcodeData.indexOf("h");
		WidthIndex = TransBarcodeData.indexOf("w");
		AligntIndex = TransBarcodeData.indexOf("a");
		TextPosIndex = TransBarcodeData.indexOf("t");
		DataIndex = TransBarcodeData.indexOf("d");
		EIndex = TransBarcodeData.lastIndexOf("e");

		// 's' must be the first character, the markers must appear in the order s, h, w, a, t, d,
		// and the last 'e' must end the string. The markers are found by first occurrence and 'e'
		// by last, so the data itself may contain these letters. For example,
		// "s101h10w200a-2t-11dABCe" yields the data "ABC".
		if (!(SymbologyIndex == 0 && SymbologyIndex < HeightIndex
				&& HeightIndex < WidthIndex && WidthIndex < AligntIndex
				&& AligntIndex < TextPosIndex && TextPosIndex < DataIndex
				&& DataIndex < EIndex && EIndex == TransBarcodeData.length() - 1)) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "Not all characters in data are supported by symbology.");
		}

        // A non-numeric or empty numeric field becomes JPOS_E_ILLEGAL instead of a
        // NumberFormatException.
        try {
            iSymbology = Integer.parseInt(TransBarcodeData.substring(
                    SymbologyIndex + 1, HeightIndex));
            iHeight = Integer.parseInt(TransBarcodeData.substring(
                    HeightIndex + 1, WidthIndex));
            iWidth = Integer.parseInt(TransBarcodeData.substring(
                    WidthIndex + 1, AligntIndex));
            iAlignment = Integer.parseInt(TransBarcodeData.substring(
                    AligntIndex + 1, TextPosIndex));
            iTextPosition = Integer.parseInt(TransBarcodeData.substring(
                    TextPosIndex + 1, DataIndex));
            strBarCodeData = TransBarcodeData.substring(DataIndex + 1, EIndex);
        } catch (Exception e) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "Not all characters in data are supported by symbology.");
		}

		if (!checkSymbology(iSymbology)) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Not all characters in data are supported by symbology.");
		}

		if (iHeight <= 0) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Not all characters in data are supported by symbology.");
		}

		if (iWidth <= 0) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Not all characters in data are supported by symbology.");
		}

		// The alignment must be between -3 and -1
		if (!(iAlignment >= -3 && -1 >= iAlignment)) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Not all characters in data are supported by symbology.");
		}

		// Text position as used by the printer command
		switch (iTextPosition) {
		// -11, -12 and -13 become 0, 1 and 2, the values that create writes with the text-position
		// command.
		case -11:
			iTextPosition = 0;
			break;
		case -12:
			iTextPosition = 1;
			break;
		case -13:
			iTextPosition = 2;
			break;
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Not all characters in data are supported by symbology.");
		}

		// Empty barcode data cannot be printed
		if (strBarCodeData == null || strBarCodeData.length() <= 0) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Not all characters in data are supported by symbology.");
		}

		// Conversion of the lengths into dots
		iWidth = changeDOTModeH(iWidth);
		iHeight = changeDOTModeV(iHeight);

        // Code 128 data without a leading set selector gets a "{A" prefix, so "123" becomes
        // "{A123" and starts in code A.
        if (iSymbology == POSPrinterConst.PTR_BCS_Code128 && !strBarCodeData.startsWith("{A")
                && !strBarCodeData.startsWith("{B")
                && !strBarCodeData.startsWith("{C")) {
			strBarCodeData = "{A".concat(strBarCodeData);
		}
	}

	/**
	 * It returns whether a symbol value is a symbol value which can be
	 * supported. This method is used for a setup check of Symbology.
	 * 
	 * @param iSymbol
	 *            iSymbol of a barcode.
	 * @return true : The symbol value is available. false : The symbol value is
	 *         not available.
	 */
	protected boolean checkSymbology(int iSymbol) {

		boolean supported = false;
		StringTokenizer tokenizer = new StringTokenizer("");

		// Only these values, and 502-505, go on to the list lookup. Any other symbology is
		// unsupported.
		switch (iSymbol) {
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
			if (iSymbol > 501 && iSymbol <= 505) {
				tokenizer = new StringTokenizer(CBM_strSupportSymbology, ",");
				break;
			}

			return supported;
		}

		// Each supported symbology is listed as the character with its value
		do {
			String strSymbol = tokenizer.nextElement().toString();
			// Each list entry is compared with the single character whose code equals the
			// symbology number, so the list holds characters rather than decimal numbers.
			String symbolChar = new String(new char[] { ((char) iSymbol) });
			if (strSymbol.equals(symbolChar)) {
				supported = true;
				break;
			}
		} while (tokenizer.hasMoreElements());

		return supported;

	}

	/**
	 * Converts a horizontal length given in the map mode into dots.
	 * 
	 * @param length
	 *            The length in the map mode.
	 * @return It returns the converted length.
	 */
	protected int changeDOTModeH(int length) {
		return CBM_CurrentPrinterSetting.ConvertMapModeH(CBM_iMapMode,
				POSPrinterConst.PTR_MM_DOTS, length);
	}

	/**
	 * Converts a vertical length given in the map mode into dots.
	 * 
	 * @param length
	 *            The length in the map mode.
	 * @return It returns the converted length.
	 */
	protected int changeDOTModeV(int length) {
		return CBM_CurrentPrinterSetting.ConvertMapModeV(CBM_iMapMode,
				POSPrinterConst.PTR_MM_DOTS, length);
	}
}
