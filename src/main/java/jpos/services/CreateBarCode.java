package jpos.services;

import com.sun.jna.Library;
import com.sun.jna.Native;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

/**
 * This class generates the printer command bytes for a barcode from the value
 * and attributes set.
 */
public class CreateBarCode implements JposConst, POSPrinterConst {
    CurrentPrinterSetting printerSetting = null;

	/**
	 * Barcode print command (GS k). Byte 2 holds the barcode type and byte 3
	 * the data length; the data follows the sequence.
	 */
	byte[] BarCodeSequence = { 0x1D, 0x6B, 0, 0 };

	/**
	 * The string which shows the position of the character in a barcode which
	 * is printed.But does not have a print function.
	 */
	static byte TextPosValue[] = { 0x2, 0x1, 0x0 };

	/**
	 * The array for the barcode of Interleaved Two-of-Five. It shows a
	 * width from the length read from BarCode.
	 */
	static int ITF_PROP_CONST[] = { 17, 26, 34, 43, 52 };

	/**
	 * The array for the barcode of Interleaved Two-of-Five. The array which is
	 * an ratio array of a width of the barcode.
	 */
	static int ITF_PROP_WIDTH[] = { 16, 25, 32, 41, 50 };

	static int ITF_PROP_CONST_360DPI[] = { 34, 43, 52, 60, 69, 77, 86,
			95, 103 };
	static int ITF_PROP_WIDTH_360DPI[] = { 32, 41, 50, 57, 66, 73, 82,
			91, 98 };

	/**
	 * The array for the barcode of Interleaved Two-of-Five.It shows a width
	 * from the length which read from BarCode.
	 */
	static int ITF_PROP_CONST_DOT[] = { 9, 17, 26, 34, 43, 52 };

	/**
	 * The array for the barcode of Interleaved Two-of-Five. The array which is
	 * an ratio array of a width of the barcode.
	 */
	static int ITF_PROP_WIDTH_DOT[] = { 9, 16, 25, 32, 41, 50 };

	/** The array for the barcode of Codabar.It shows a Mwide size. */
    static int CODABAR_PROP_MWIDE[] = { 25, 39, 50, 64, 78 };

	/** The array for the barcode of Codabar.It shows a Nwide size. */
    static int CODABAR_PROP_NWIDE[] = { 22, 34, 44, 56, 68 };

	static int CODABAR_PROP_MWIDE_360DPI[] = { 50, 64, 78, 89, 103,
			114, 128, 142, 153 };
	static int CODABAR_PROP_NWIDE_360DPI[] = { 44, 56, 68, 78, 90, 100,
			112, 124, 134 };

	/** The array for the barcode of Codabar.It shows a Mwide size. */
    static int CODABAR_PROP_MWIDE_DOT[] = { 14, 25, 39, 50, 64, 78 };

	/** The array for the barcode of Codabar.It shows a Nwide size. */
	static int CODABAR_PROP_NWIDE_DOT[] = { 12, 22, 34, 44, 56, 68 };

	/** The array for the barcode of Code39.It shows a Mwide size. */
	static int CODE39_PROP[] = { 29, 45, 58, 74, 90 };

	static int CODE39_PROP_360DPI[] = { 58, 74, 90, 103, 119, 132, 148,
			164, 177 };

	/** The array for the barcode of Code39.It shows a Mwide size. */
	static int CODE39_PROP_DOT[] = { 16, 29, 45, 58, 74, 90 };

	/**
	 * These are the Code 128 character-set states tracked by checkDataCode128. A state of 0 means
	 * no set is selected yet, so no set-specific byte checks apply.
	 */
	static int CODE_A = 1;
	static int CODE_B = 2;
	static int CODE_C = 3;
	static int CODE_A_SHIFT = 4;
	static int CODE_B_SHIFT = 5;

	/** The width of a barcode. */
	private int CBM_iBarCodeWidth = 0;

	/** The height of a barcode. */
	private int CBM_iBarCodeHeight = 0;

	/** Barcode width maximum. */
	private int CBM_iMaxWidth = 0;

	/** The character font set with setFont. */
	private byte CBM_byteChars = 0;

	/** Left margin. */
	private int CBM_iLeftMargin = 0;

	/** Right margin. */
	private int CBM_iRightMargin = 0;

    /**
     * This counts the characters that checkDataCodaber and checkDataCode93 treat as wide.
     * getBarCodeWidth weights them apart from the other characters.
     */
    private int CBM_iWide = 0;
	/**
	 * This counts the Code 128 symbol characters found by checkDataCode128. It is reset at the
	 * start of each check and drives the Code 128 width.
	 */
	private int CBM_iCode128Length = 0;

    private int CBM_iStationType = 2;

	/**
	 * The constructor.
	 * 
	 * @param station
	 *            The printer station.
	 * @param printerSetting
	 *            The current printer setting.
	 */
	public CreateBarCode(int station, CurrentPrinterSetting printerSetting) {

		CBM_iStationType = station;
		this.printerSetting = printerSetting;
	}

	/**
	 * This method outputs the barcode command bytes. The data is checked
	 * against the symbology, the element width is chosen so that the barcode
	 * fits into the given widths, and the height, width, text position, font
	 * and print commands are generated.
	 * 
	 * @param data
	 *            The barcode data.
	 * @param symbology
	 *            Barcode symbology.
	 * @param height
	 *            Barcode height.
	 * @param width
	 *            Barcode width.
	 * @param textPosition
	 *            The place where a character is printed by a barcode .
	 * @param kindFont
	 *            Barcode character type.
	 * @param maxWidth
	 *            Barcode width maximum.
	 * @exception <code>JposException</code>
	 *                NotSupportedData error occurred, if not all characters in
	 *                data are supported by symbology.
	 * @return The command bytes.
	 */
	public byte[] create(String data, int symbology, int height, int width,
			int textPosition, int kindFont, int maxWidth) throws JposException {
		// Commands are appended in this order: height, element width, text position, font, then
		// the barcode command followed by its data.
		CBM_PrintDataByteArray pdba = new CBM_PrintDataByteArray();

		// GS h takes the height as one byte, so only 1-255 is accepted.
		if (1 <= height && height <= 255) {
			byte[] barHeight = { 0x1D, 0x68, new Integer(height).byteValue() };
			pdba.append(barHeight);
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Invalid Barcode Height specified");
		}

		// Only the remainder modulo 48 is checked, so 0-3 and 48-51 both pass. A negative value
		// leaves a negative remainder and is rejected.
		if ((textPosition % 48) >= 0 && (textPosition % 48) <= 3) {
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Invalid Barcode text position specified");
		}

		if ((kindFont % 48) >= 0 && (kindFont % 48) <= 3) {
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Invalid Font type specified");
		}

		byte dataByte[] = null;
		// The type byte runs from 0x41 for UPC-A to 0x49 for Code 128. Later, type - 0x41 gives
		// the width library a zero-based index from 0 to 8.
		int type = 0x41;
		switch (symbology) {
		case PTR_BCS_UPCA: // UPC-A
			dataByte = checkDataNum(data);
			if ((dataByte.length >= 11) && (dataByte.length <= 12)) {
				type = 0x41;
			} else {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Not all characters in data are supported by symbology");
			}
			break;

		case PTR_BCS_UPCE: // UPC-E
			// UPC-E data must start with '0' and hold 11 or 12 digits.
			if (data.startsWith("0")) {
				dataByte = checkDataNum(data);
				if ((dataByte.length >= 11) && (dataByte.length <= 12)) {
					type = 0x42;
				} else {
					throw new JposException(
							JposConst.JPOS_E_ILLEGAL,
							"Not all characters in data are supported by symbology");
				}
			} else {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Not all characters in data are supported by symbology");
			}
			break;

		case PTR_BCS_JAN13: // JAN13
			dataByte = checkDataNum(data);
			if ((dataByte.length >= 12) && (dataByte.length <= 13)) {
				type = 0x43;
			} else {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Not all characters in data are supported by symbology");
			}
			break;

		case PTR_BCS_JAN8: // JAN8
			dataByte = checkDataNum(data);
			if ((dataByte.length >= 7) && (dataByte.length <= 8)) {
				type = 0x44;
			} else {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Not all characters in data are supported by symbology");
			}
			break;

		case PTR_BCS_ITF: // INTERLEAVED 2OF5
			dataByte = checkDataNum(data);
			// ITF needs an even digit count, which narrows 1-255 to 2-254. For example, "12345" is
			// rejected.
			if ((dataByte.length >= 1) && (dataByte.length <= 255)
					&& (dataByte.length % 2 != 1)) {
				type = 0x46;
			} else {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Not all characters in data are supported by symbology");
			}
			break;

		case PTR_BCS_Codabar: // CODABAR(Ncode)
			dataByte = checkDataCodaber(data);
			type = 0x47;
			break;

		case PTR_BCS_Code39: // CODE39
			dataByte = checkDataCode39(data);
			type = 0x45;
			break;

		case PTR_BCS_Code93: // CODE93
			dataByte = checkDataCode93(data);
			type = 0x48;
			break;

		case PTR_BCS_Code128: // CODE128
			dataByte = checkDataCode128(data);
			type = 0x49;
			break;
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Symbology not supported");
		}
		
        // Largest element width that keeps the barcode within both widths
        width = getBarCodeElemWidth(data,dataByte.length,type-0x41,width,textPosition,0,0,maxWidth);


		// width now holds the element width of 2-6 from getBarCodeElemWidth, so it fits the single
		// GS w byte.
		byte[] barWidth = { 0x1D, 0x77, new Integer(width).byteValue() };
		pdba.append(barWidth);

		byte[] barPos = { 0x1D, 0x48, new Integer(textPosition).byteValue() };
		pdba.append(barPos);

		byte[] charFont = { 0x1D, 0x66, new Integer(kindFont).byteValue() };
		pdba.append(charFont);

		// バーコードの幅を取得
		getBarCodeWidth(symbology, width, dataByte.length);


		// The template is a field, so every call overwrites its type and length bytes. The length
		// fits one byte because each symbology limits its data to 255 bytes.
		BarCodeSequence[2] = (byte) type;
		BarCodeSequence[3] = (byte) dataByte.length;

		pdba.append(BarCodeSequence);
		pdba.append(dataByte);

		return pdba.getBytes();
	}

	/**
	 * This method is inspected whether there is a character which cannot be
	 * used about UPC-A,UPC-E and JAN8,JAN13. It is checked whether there is a
	 * character except (0x30-0x39) from the string of returning. And Data
     * returns as bytes.
	 * 
	 * @param data
	 *            Barcode Data
     * @return The checked data.
	 */
    private byte[] checkDataNum(String data) throws JposException {
		CBM_PrintDataByteArray pdba = new CBM_PrintDataByteArray();
		CBM_PrintDataByteArray pdba2 = new CBM_PrintDataByteArray();
		pdba2.append(data);

		byte[] buf = pdba2.getBytes();

		// Java bytes are signed, so bytes of 0x80 and above are negative and also fail the digit
		// test. Empty data gives an empty array, which the length checks in create then reject.
		for (int i = 0; i < buf.length; i++) {
			if (buf[i] < 0x30 || buf[i] > 0x39) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Not all characters in data are supported by symbology");
			} else {
				pdba.append(buf[i]);
			}
		}

		return pdba.getBytes();
	}

	/**
	 * This method is inspected whether there is a character which cannot be
	 * used about Codabar It is checked whether there is a character except
     * (0x24,0x2B,0x2D-0x3A,0x41-0x44) from the string of returning. And Data
     * returns as bytes.
	 * 
	 * @param data
	 *            Barcode Data
     * @return The checked data.
	 */
    private byte[] checkDataCodaber(String data) throws JposException {
		CBM_PrintDataByteArray pdba = new CBM_PrintDataByteArray();
		CBM_PrintDataByteArray pdba2 = new CBM_PrintDataByteArray();
		pdba2.append(data);

		byte[] buf = pdba2.getBytes();

		CBM_iWide = 0;
		for (int i = 0; i < buf.length; i++) {
            if (buf[i] >= 0x30 && buf[i] <= 0x39) {
				pdba.append(buf[i]);
            } else if (buf[i] >= 0x41 && buf[i] <= 0x44) {
				pdba.append(buf[i]);
                // A-D and ':', '/', '.', '+' raise the wide count. Digits, '$' and '-' do not.
                CBM_iWide++;
            } else if (buf[i] == 0x3A || buf[i] == 0x2F || buf[i] == 0x2E
                    || buf[i] == 0x2B) {
				pdba.append(buf[i]);
                CBM_iWide++;
            } else if (buf[i] == 0x24 || buf[i] == 0x2D) {
				pdba.append(buf[i]);
            } else {
                    throw new JposException(
							JposConst.JPOS_E_ILLEGAL,
							"Not all characters in data are supported by symbology");
			}
		}
		// The 255 limit keeps the length within the one-byte length field of the barcode command.
		if (pdba.length() > 255) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Not all characters in data are supported by symbology");
		}

		return pdba.getBytes();
	}

	/**
	 * This method is inspected whether there is a character which cannot be
	 * used about Code39 It is checked whether there is a character except
     * (0x20,0x24,0x25,0x2B,0x2D-0x39,0x41-0x5A) from the string of returning.
     * And Data returns as bytes.
	 * 
	 * @param data
	 *            Barcode Data
     * @return The checked data.
	 */
    private byte[] checkDataCode39(String data) throws JposException {
		CBM_PrintDataByteArray pdba = new CBM_PrintDataByteArray();
		CBM_PrintDataByteArray pdba2 = new CBM_PrintDataByteArray();
		pdba2.append(data);

		byte[] buf = pdba2.getBytes();

		for (int i = 0; i < buf.length; i++) {
            if (buf[i] >= 0x2D && buf[i] <= 0x39) {
				pdba.append(buf[i]);
            } else if (buf[i] >= 0x41 && buf[i] <= 0x5A) {
				pdba.append(buf[i]);
            } else if (buf[i] == 0x20 || buf[i] == 0x24 || buf[i] == 0x25
                    || buf[i] == 0x2B) {
				pdba.append(buf[i]);
            } else {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        "Not all characters in data are supported by symbology");
			}
		}
		if (pdba.length() > 255) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Not all characters in data are supported by symbology");
		}
		return pdba.getBytes();
	}

	/**
	 * This method is inspected whether there is a character which cannot be
	 * used about Code93 It is checked whether there is a character except
	 * (0x00-0x7F) from the string of returning. And Data returns as bytes.
	 * 
	 * @param data
	 *            Barcode Data
     * @return The checked data.
	 */
    private byte[] checkDataCode93(String data) throws JposException {
		CBM_PrintDataByteArray pdba = new CBM_PrintDataByteArray();
		CBM_PrintDataByteArray pdba2 = new CBM_PrintDataByteArray();
		pdba2.append(data);
		byte[] buf = pdba2.getBytes();

		CBM_iWide = 0;
		for (int i = 0; i < buf.length; i++) {
            // Bytes of 0x80 and above are negative and fail this test. Every byte except digits,
            // upper-case letters, space, '$', '%', '+', '-', '.' and '/' raises the wide count.
            if (buf[i] >= 0x00 && buf[i] <= 0x7F) {
				pdba.append(buf[i]);
                if (buf[i] >= 0x00 && buf[i] <= 0x1F) {
                    CBM_iWide++;
                } else if (buf[i] >= 0x21 && buf[i] <= 0x23) {
                    CBM_iWide++;
                } else if (buf[i] >= 0x26 && buf[i] <= 0x2A) {
                    CBM_iWide++;
                } else if (buf[i] == 0x2C) {
                    CBM_iWide++;
                } else if (buf[i] >= 0x3A && buf[i] <= 0x40) {
                    CBM_iWide++;
                } else if (buf[i] >= 0x5B && buf[i] <= 0x7F) {
                    CBM_iWide++;
				}
			} else {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Not all characters in data are supported by symbology");
			}
		}
		if (pdba.length() > 255) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Not all characters in data are supported by symbology");
		}
		return pdba.getBytes();
	}

	/**
	 * This method is inspected whether there is a character which cannot be
	 * used about Code128 It is checked whether there is a character except
	 * (0x00-0x7F) from the string of returning. And Data returns as bytes.
	 * 
	 * @param data
	 *            Barcode Data
     * @return The checked data.
	 */
    private byte[] checkDataCode128(String data) throws JposException {
		CBM_PrintDataByteArray pdba = new CBM_PrintDataByteArray();
		CBM_PrintDataByteArray pdba2 = new CBM_PrintDataByteArray();
		pdba2.append(data);
		byte[] buf = pdba2.getBytes();

		int code = 0;
		boolean secondByte = false;
        // At least two bytes are needed. A leading '{' must be followed by A, B or C, which picks
        // the starting set.
        if (buf.length < 2) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Not all characters in data are supported by symbology");
        }

        if (buf[0] == 0x7B
                && (buf[1] != 0x41 && buf[1] != 0x42 && buf[1] != 0x43)) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Not all characters in data are supported by symbology");
        }

        // Each set switch, shift, function character and plain data byte counts as one symbol. For
        // example, "{A123" counts 4, which getBarCodeWidth turns into 24 + 12 * 4 = 72.
        CBM_iCode128Length = 0;
		for (int i = 0; i < buf.length; i++) {
            if (buf[i] < 0x00 || buf[i] > 0x7F) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Not all characters in data are supported by symbology");
			}
			pdba.append(buf[i]);

			// A '{' only sets secondByte and is not counted itself; the byte after it is handled
			// in this branch.
			if (secondByte) {
				/* Byte following '{' */
				secondByte = false;
				// Selecting the set that is already active is rejected.
				if (buf[i] == 0x41) {
					/* Explicit character code switching to Code A */
					if (code == CODE_A) {
						throw new JposException(JposConst.JPOS_E_ILLEGAL,
								"Not all characters in data are supported by symbology");
					} else {
						code = CODE_A;
                        CBM_iCode128Length++;
					}
				} else if (buf[i] == 0x42) {
					/* Explicit character code switching to Code B */
					if (code == CODE_B) {
						throw new JposException(JposConst.JPOS_E_ILLEGAL,
								"Not all characters in data are supported by symbology");
					} else {
						code = CODE_B;
                        CBM_iCode128Length++;
					}
				} else if (buf[i] == 0x43) {
					/* Explicit character code switching to Code C */
					if (code == CODE_C) {
						throw new JposException(JposConst.JPOS_E_ILLEGAL,
								"Not all characters in data are supported by symbology");
					} else {
						code = CODE_C;
                        CBM_iCode128Length++;
					}
				} else {
					// '{S' switches A to B or B to A for the next data byte only. It is rejected
					// in code C, with no set selected, or while a shift is pending.
					if (buf[i] == 0x53) {
						/* Shift to the other of code A and B for one character */
						if (code == CODE_A) {
							code = CODE_A_SHIFT;
						} else if (code == CODE_B) {
							code = CODE_B_SHIFT;
						} else {
							throw new JposException(JposConst.JPOS_E_ILLEGAL,
									"Not all characters in data are supported by symbology");
						}
					}

					if (buf[i] == 0x31) {
						/* Function symbol FNC1 */
                        CBM_iCode128Length++;
					} else if (buf[i] >= 0x32 && buf[i] <= 0x34) {
						/*
						 * Function character FNC2-FNC4 only in code A and B modes
						 */
						if (code == CODE_C) {
							throw new JposException(JposConst.JPOS_E_ILLEGAL,
									"Not all characters in data are supported by symbology");
						} else {
                            CBM_iCode128Length++;
						}
					} else if (buf[i] == 0x53) {
						/* Shift characters */
						if (code == CODE_C) {
							throw new JposException(JposConst.JPOS_E_ILLEGAL,
									"Not all characters in data are supported by symbology");
						} else {
                            CBM_iCode128Length++;
						}
					} else if (buf[i] == 0x7B) {
						if (code != CODE_B) {
							throw new JposException(JposConst.JPOS_E_ILLEGAL,
									"Not all characters in data are supported by symbology");
						}
					}

					else {
						// Any other byte after '{' is rejected.
						throw new JposException(JposConst.JPOS_E_ILLEGAL,
								"Not all characters in data are supported by symbology");
					}
				}
			} else {
				/* Not following '{' */
				if (buf[i] == 0x7B) {
					secondByte = true;
				} else {
					/* No 0x60-0x7F in code A mode and shift B */
					if (code == CODE_A || code == CODE_B_SHIFT) {
						if ((buf[i] >= 0x60) && (buf[i] <= 0x7F)) {
							throw new JposException(
									JposConst.JPOS_E_ILLEGAL,
									"Not all characters in data are supported by symbology");
						}
					}

					/* No control characters in code B mode and shift A */
					if (code == CODE_B || code == CODE_A_SHIFT) {
						if ((buf[i] >= 0x00) && (buf[i] <= 0x1F)) {
							throw new JposException(
									JposConst.JPOS_E_ILLEGAL,
									"Not all characters in data are supported by symbology");
						}
					}

					/* No 0x64-0x7F in code C mode */
					if (code == CODE_C) {
						if ((buf[i] >= 0x64) && (buf[i] <= 0x7F)) {
							throw new JposException(
									JposConst.JPOS_E_ILLEGAL,
									"Not all characters in data are supported by symbology");
						}
					}

					secondByte = false;

                    // コードの総数にカウント
                    CBM_iCode128Length++;

					/* Exit shift mode */
					if (code == CODE_A_SHIFT) {
						code = CODE_A;
					} else if (code == CODE_B_SHIFT) {
						code = CODE_B;
					}
				}
			}
		}
		if (pdba.length() > 255) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Not all characters in data are supported by symbology");
		}
		return pdba.getBytes();
	}

	/**
	 * This sets the width and margins read back through getWidth, getLeftMargin and
	 * getRightMargin; create ignores the return value. The width is a module count multiplied by
	 * the element width.
	 */
	private int getBarCodeWidth(int symbology, int Elewidth,
			int dataLength) {
		int width, num;
		width = num = 0;

		switch (symbology) {

		// The EAN and UPC types use a fixed module count whatever the data. num stays 0 here, so
		// both margins become 0.
		case PTR_BCS_JAN13: // JAN13
			width = 96;
            CBM_iBarCodeWidth = width * Elewidth;
			CBM_iLeftMargin = 11 * num;
			CBM_iRightMargin = 8 * num;
			break;

		case PTR_BCS_JAN8: // JAN8
			width = 68;
            CBM_iBarCodeWidth = width * Elewidth;
			CBM_iLeftMargin = 7 * num;
			CBM_iRightMargin = 7 * num;
			break;

		case PTR_BCS_UPCA: // UPC-A
			width = 96;
            CBM_iBarCodeWidth = width * Elewidth;
			CBM_iLeftMargin = 11 * num;
			CBM_iRightMargin = 8 * num;
			break;

		case PTR_BCS_UPCE: // UPC-E
			width = 54;
            CBM_iBarCodeWidth = width * Elewidth;
			CBM_iLeftMargin = 7 * num;
			CBM_iRightMargin = 7 * num;
			break;

		case PTR_BCS_Codabar: // Codabar
            // The loop stops at the first table index whose width exceeds Elewidth, or ends with
            // num at 9. The margins then become 10 * (num + 3), for example 40 when it stops at
            // index 1.
            for (num = 1; num < 9; num++) {
                width = CODABAR_PROP_MWIDE_360DPI[num] * CBM_iWide
                        + CODABAR_PROP_NWIDE_360DPI[num]
                        * (dataLength - CBM_iWide);
                if (width > Elewidth) {
                    break;
                }
            }
            num += 3;
            CBM_iBarCodeWidth = (12 * CBM_iWide + 12 * (dataLength - CBM_iWide))
                    * Elewidth;
            CBM_iLeftMargin = CBM_iRightMargin = num * 10;
			break;

		case PTR_BCS_Code39: // Code39
			// For example, "ABC" gives 15 * 5 = 75 modules, or 150 at element width 2.
			width = 15 * (dataLength + 2);
            CBM_iBarCodeWidth = width * Elewidth;
			CBM_iLeftMargin = CBM_iRightMargin = num * 10;
			break;

		case PTR_BCS_Code93: // Code93
            // For example, "AB" with no wide characters gives 20 + 9 * 4 = 56 modules.
            width = 20
                    + 9 * (dataLength - CBM_iWide + 2)
                    + 20 * CBM_iWide;
            CBM_iBarCodeWidth = width * Elewidth;
			CBM_iLeftMargin = 10 * num;
			CBM_iRightMargin = 10 * num;
			break;

		case PTR_BCS_Code128: // Code128
            width = 24 + 12 * CBM_iCode128Length;
            CBM_iBarCodeWidth = width * Elewidth;
			CBM_iLeftMargin = 10 * num;
			CBM_iRightMargin = 10 * num;
			break;

		case PTR_BCS_ITF: // Interleaved 2/5
			// For example, "1234" gives 9 * 5 = 45 modules.
			width = 9 * (dataLength + 1);
            CBM_iBarCodeWidth = width * Elewidth;
			CBM_iLeftMargin = CBM_iRightMargin = num * 10;
			break;
		}
		return num;
	}

	/**
	 * This picks the largest narrow element width from 2 to 6 whose barcode width, as measured by
	 * the native library, does not exceed iMaxWidth or iRequestedWidth. create passes its width as
	 * iRequestedWidth and maxWidth as iMaxWidth.
	 */
	private int getBarCodeElemWidth(String strBarCodeData, int iDataLength,
			int iType, int iRequestedWidth, int iTextPosition, int iRatio, int iNum,
            int iMaxWidth) throws JposException {
		int iWidth = 0;
		int iNarrowWidth = 2;
		// Catching Throwable also covers the library failing to load, because INSTANCE is created
		// on first use. Width 2 is then returned with no size check.
		try {
			iWidth = BarCodeJnaLib.INSTANCE.getBarCodeWidth(strBarCodeData,
					iDataLength, iType, iNarrowWidth, iTextPosition, iRatio,
					iNum);
		} catch (Throwable t) {
			return iNarrowWidth;
		}

		// Width 2 is the minimum: if even that exceeds iMaxWidth, the data is rejected.
		// iRequestedWidth is not checked at this step.
		if (iWidth < 0 || iMaxWidth < iWidth)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Data that cannot be printed. or Data is larger than minimum width.");

		// Widths grow until one fails. For example, if 3 and 4 fit and 5 does not, 4 is returned.
		// A failing call stops the search and keeps the last width that fit.
		for (int i = 3; i <= 6; i += 1) {
			try {
				iWidth = BarCodeJnaLib.INSTANCE.getBarCodeWidth(strBarCodeData,
						iDataLength, iType, i, iTextPosition, iRatio, iNum);
			} catch (Throwable t) {
				break;
			}

			if (iWidth < 0 || iMaxWidth < iWidth || iRequestedWidth < iWidth)
				break;

			iNarrowWidth = i;
		}

		return iNarrowWidth;
	}

	public interface BarCodeJnaLib extends Library {
		/**
		 * JNA loads the native library "BcWidth" when this interface is first used. A negative
		 * result from it is treated as data that cannot be printed.
		 */
		BarCodeJnaLib INSTANCE = (BarCodeJnaLib) Native.loadLibrary("BcWidth",
				BarCodeJnaLib.class);

		// strData;　データ
		// len;　データ長
		// type;　Barcode種類
		// nWidth;　短バー幅
		int getBarCodeWidth(String strData, int len, int type, int nWidth,
				int nDpi, int nRatio, int nNum);
	}

	/**
	 * Returns the width of a barcode.
	 * 
	 * @return Barcode width(Converged dot)
	 */
	public int getWidth() {
		return CBM_iBarCodeWidth;
	}

	/**
	 * Returns the height of a barcode.
	 * 
	 * @return Barcode height(Converged dot)
	 */
	public int getHeight() {
		return CBM_iBarCodeHeight;
	}

	/**
	 * Returns left margin.
	 * 
	 * @return left margin(Dot)
	 */
	public int getLeftMargin() {
		return CBM_iLeftMargin;
	}

	/**
	 * Set left margin.
	 * 
	 * @param margin
	 *            Margin width to set(Dot)
	 */
	public void setLeftMargin(int margin) {
		CBM_iLeftMargin = margin;
	}

	/**
	 * Returns right margin.
	 * 
	 * @return right margin(Dot)
	 */
	public int getRightMargin() {
		return CBM_iRightMargin;
	}

	/**
	 * Set Right margin.
	 * 
	 * @param margin
	 *            Margin width to set(Dot)
	 */
	public void setRightMargin(int margin) {
		CBM_iRightMargin = margin;
	}

	/**
	 * Set font.
	 * 
	 * @param kind
	 *            Font type
	 */
	public void setFont(byte kind) {
		CBM_byteChars = kind;
	}
}
