/*
 * Builds raw printer command byte sequences for a printer service, returned as byte arrays or as
 * CBM_PrintDataByteArray prefixes, and returns null for the commands it does not produce. Two mode
 * bytes hold text-style bits shared across calls. The bold, font, scaling, underline and
 * width/height methods each change only their own bits and then emit the whole byte, so every
 * style set by an earlier call is sent again until some call clears it. Bitmap printing runs
 * through getPrintBitmapCommand, which has makeBitmapImageData regroup a row-major 1-bit image
 * into 8-row slices of column bytes and then frames each slice with a header and a feed.
 */
package jpos.services;

import java.util.ArrayList;
import java.util.List;

import jpos.JposException;

public class S500PrinterCommand implements IPrinterDirectIOCommands {

    private BasePrinterService basePrinterServiceLocalRef = null;
    private CurrentPrinterSetting currentSettingsRef = null;
    /**
     * Style bits sent as the third byte of 1B 21: 0x01 font select, 0x08 bold, 0x10 double height,
     * 0x20 double width, 0x80 underline. It starts at 0 and keeps its bits between calls.
     */
    private int _MojiModeParam = 0;
    /**
     * Matching style bits sent after 1C 21: 0x04 double width, 0x08 double height, 0x80 underline.
     * It is updated together with _MojiModeParam by the scaling and underline methods.
     */
    private int _KanjiModeParam = 0;

    public S500PrinterCommand(BasePrinterService baseService) {
        basePrinterServiceLocalRef = baseService;
    }

    public void setCurrentPrinterSettings(CurrentPrinterSetting currentSettings) {
        currentSettingsRef = currentSettings;
    }

    /**
     * Both bounds are inclusive, so checkValues(256, 0, 0xFF, ...) throws error 7001 while 255
     * passes. The message names the valid range.
     */
    protected void checkValues(int input, int min, int max, String type) throws JposException {
        if (input < min || input > max) {
            throw new JposException(7001, type + " value specified is incorrect" + "\n" + "Valid values " + min + "<=n<=" + max);
        }
    }

    /**
     * Widths above 1023 are rejected before any conversion, with error 114 and extended code 206.
     */
    public byte[] getPrintBitmapCommand(byte[] imageBytes, int iWidth, int iHeight) throws JposException {
    	if (iWidth > 1023) {
    		throw new JposException(114,
                    206,
                    "Bitmap size is too big.");
    	}

    	List<byte[]> dataList = makeBitmapImageData(imageBytes, iWidth, iHeight);

        // calculate final data size
        int size = 0;
        for (int i = 0; i < dataList.size(); i++) {
        	byte[] dataArray = dataList.get(i);
        	// For example, width 200 and height 20 give 3 slices of 200 bytes each, so size = 3 *
        	// (200 + 8) = 624.
        	size += dataArray.length + 8;		// 5 bytes header + 3 bytes feed
        }

    	byte[] codeBMP = new byte[size];
        int j = 0;

        for (int i = 0; i < dataList.size(); i++) {

        	byte[] dataArray = dataList.get(i);
        	// nL + 256 * nH rebuilds the slice length. makeBitmapImageData never makes a slice
        	// longer than 255 bytes, so nH is 0 and nL carries the whole length.
        	int nL = dataArray.length % 256;
        	int nH = dataArray.length / 256;

        	// 標準LineMode 16 dot = 2 column = 1 Line
        	byte[] headCmd = {0x1B,
        			0x2A,
        			0x00,
        			(byte) nL,
        			(byte) nH};
        	// After each 8-row slice, the paper advances by 0x10 units before the next header.
        	byte[] feedCmd = {0x1B, 0x4a, 0x10};

        	for (int k = 0; k < headCmd.length; k++) {
        		codeBMP[j++] = headCmd[k];
        	}
        	for (int k = 0; k < dataArray.length; k++) {
        		codeBMP[j++] = dataArray[k];
        	}
        	for (int k = 0; k < feedCmd.length; k++) {
        		codeBMP[j++] = feedCmd[k];
        	}

        }

        return codeBMP;
    }

    /**
     * Returns null rather than bytes, as do the other methods in this class that produce no
     * command.
     */
    public byte[] getBasicCalculationPitchCommand(int horizontal, int vertical) {
        return null;
    }

    public byte[] getScaleResetCommand() {
        try {
            // Width 1 and height 1 clear only the double-width and double-height bits, so bold,
            // font and underline bits stay set. getWideHeightCommand never throws, so the catch
            // path is not reached in practice.
            return this.getWideHeightCommand(1, 1);
        } catch (JposException ignored) {
        }

        return null;
    }

    protected byte[] getAlignmentCommand(int align) throws JposException {
        byte[] cmdBytes = {0x1B, 0x61}; // Align: 1B 61 n
        // align is appended as decimal text, so 1 becomes the character '1' (0x31) and the result
        // is 1B 61 31 rather than 1B 61 01. getBytes uses the platform default charset, which
        // keeps these values as single bytes in ASCII-compatible charsets.
        String lCmd = new String(cmdBytes) + align;
        return lCmd.getBytes();
    }

    public byte[] getAlternateColorCommand() {
    	byte[] codeFONT = {0x1B, 0x72, 0x01}; //second color
        return codeFONT;
    }

    public byte[] getResetAlternateColorCommand() {
    	byte[] codeFONT = {0x1B, 0x72, 0x00}; //first color
        return codeFONT;
    }

    public byte[] getBold_DoubleStrikeCommand() {
    	// OR-ing in 0x08 keeps any font, size or underline bits already set. For example, after
    	// double width (0x20) this sends 1B 21 28.
    	_MojiModeParam |= 0x08;
        byte[] codeFONT = {
        		0x1B,
        		0x21,
        		(byte) _MojiModeParam 			// Emphasized (Bold)
        };
        return codeFONT;
    }

    public byte[] getResetBold_DoubleStrikeCommand() {
    	// Clears only the bold bit, so the bytes sent still carry the other active styles.
    	_MojiModeParam &= ~0x08;
        byte[] codeFONT = {
        		0x1B,
        		0x21,
        		(byte) _MojiModeParam			// Undo Emphasized
        };
        return codeFONT;
    }

    public byte[] getCenterAlignCommand() throws JposException {
        return getAlignmentCommand(1);
    }

    public byte[] getFeedReverseCommand() throws JposException {
        return null;
    }

    public byte[] getFeedReverseCommand(int number_of_line) throws JposException {
        return null;
    }

    public byte[] getFeedLineCommand() throws JposException {
        return getFeedLineCommand(1);
    }

    public byte[] getFeedLineCommand(int number_of_line) throws JposException {
        // Line counts from 0 to 255 fit in the single byte after 1B 64; anything outside that
        // range throws 7001.
        this.checkValues(number_of_line, 0, 0xFF, "Line feed value");
        byte[] codeFONT = {0x1B, 0x64, (byte) number_of_line};
        return codeFONT;
    }

    public byte[] getFeedUnitCommand() throws JposException {
        return getFeedUnitCommand(1);
    }

    public byte[] getFeedUnitCommand(int number_of_unit) throws JposException {
    	// There is no range check here, so the cast keeps only the low 8 bits: 300 becomes 44.
    	byte[] codeFONT = {0x1B, 0x4A, (byte) number_of_unit};
        return codeFONT;
    }

    public byte[] getFlashMemoryBitImagePrintCommand(int imageIndex) {
        // The image index is truncated to one byte in the same way.
        byte[] codeDOWNLOAD2 = { 0x1C, (byte) 'p', (byte) imageIndex, 0x01 };
        return codeDOWNLOAD2;
    }

    public byte[] getFireSolenoid() throws JposException {
        return null;
    }

    public byte[] getFontTypefaceSelectionCommand(int fontNumber) throws JposException {
        // The % 48 lets both 0/1 and their character codes 48/49 pass. Only fontNumber == 1 sets
        // bit 0x01, and every other passing value, 49 included, clears it.
        this.checkValues(fontNumber % 48, 0, 1, "Font type face values");
        if (fontNumber == 1) {
        	_MojiModeParam |= 0x01;
        } else {
        	_MojiModeParam &= ~0x01;
        }

        byte[] codeFONT = {
        		0x1B,
        		0x21,
        		(byte) _MojiModeParam			// Font select : bit 0
        		};
        return codeFONT;
    }

    public byte[] getLeftAlignCommand() throws JposException {
        return getAlignmentCommand(0);
    }

    /**
     * Passing 0 for vertical also clears any double height set earlier.
     */
    public byte[] getScaleHorizontalCommand(int scale) throws JposException {
        return getScaleHorizontalVerticalCommand(scale, 0);
    }

    public byte[] getScaleVerticalCommand(int scale) throws JposException {
        return getScaleHorizontalVerticalCommand(0, scale);
    }

    public byte[] getScaleHorizontalVerticalCommand(int scaleHorizontal, int scaleVertical) throws JposException {
        this.checkValues(scaleHorizontal, 0, 2, "Horizontal Scale");
        this.checkValues(scaleVertical, 0, 2, "Vertical Scale");

        // Only a scale of 2 sets the double bits; 0 and 1 both clear them. From an empty state,
        // (2, 0) yields 1B 21 20 1C 21 04.
        if (scaleHorizontal == 2) {
        	_MojiModeParam |= 0x20;
        	_KanjiModeParam |= 0x04;
        } else {
        	_MojiModeParam &= ~0x20;
        	_KanjiModeParam &= ~0x04;
        }
        if (scaleVertical == 2) {
        	_MojiModeParam |= 0x10;
        	_KanjiModeParam |= 0x08;
        } else {
        	_MojiModeParam &= ~0x10;
        	_KanjiModeParam &= ~0x08;
        }

        byte[] codeFONT = {
        		0x1B,
        		0x21,
        		(byte) _MojiModeParam,			// Width
        		0x1C,
        		0x21,
        		(byte) _KanjiModeParam
        };

        return codeFONT;
    }

    public byte[] getPaperCutCommand() throws JposException {
        return this.getPaperCutCommand(100);		// 0 <=> 100
    }

    /**
     * The cut mode is appended as text: 0 or 100 gives 1D 56 30, any value from 1 to 99 gives 1D
     * 56 31, and negatives or values above 100 throw 7001.
     */
    public byte[] getPaperCutCommand(int percent) throws JposException {
        String lCmd = new String(new byte[]{0x1D, 0x56});

        if ((percent == 0) || (percent == 100)) {
            lCmd += "0";
        } else if ((percent > 0) && (percent < 100)) {
            lCmd += "1";
        } else {
            throw new JposException(7001, "Cut value specified is incorrect" + "\n" + "Valid values 1% to 100%");
        }

        return lCmd.getBytes();
    }

    public byte[] getFeed_PaperCutCommand() throws JposException {
        return this.getFeed_PaperCutCommand(100);
    }

    /**
     * Same percent ranges as getPaperCutCommand, but the mode is a binary byte followed by 00: 0
     * or 100 gives 1D 56 41 00 and 1 to 99 gives 1D 56 42 00.
     */
    public byte[] getFeed_PaperCutCommand(int percent) throws JposException {
        int cutMode = 0;
        if ((percent == 0) || (percent == 100)) {
            cutMode = 0x0041;
        } else if ((percent > 0) && (percent < 100)) {
            cutMode = 0x0042;
        } else {
            throw new JposException(7001, "Cut value specified is incorrect" + "\n" + "Valid values 1% to 100%");
        }

        byte[] sendCmd = new byte[4];
        sendCmd[0] = 0x1D;
        sendCmd[1] = 0x56;
        sendCmd[2] = (byte) cutMode;
        sendCmd[3] = 0x00;
        return sendCmd;
    }

    public byte[] getFeed_PaperCut_StampCommand() throws JposException {
        return this.getFeed_PaperCut_StampCommand(100);
    }

    public byte[] getFeed_PaperCut_StampCommand(int percent) throws JposException {
        return getFeed_PaperCutCommand(percent);
    }

    public byte[] getPassThroughDirectly(byte[] data) throws JposException {
        // Returns the caller's own array object, so later changes to it show in the result.
        return data;
    }

    public byte[] getPrintLogoCommand() throws JposException {
        // Only the two-byte prefix is returned, with no index or mode bytes, unlike the top and
        // bottom logo commands.
        byte[] codeDOWNLOAD1 = {0x1C, 0x71};
        return codeDOWNLOAD1;
    }

    public byte[] getPrintTopLogoCommand() throws JposException {
        byte[] codeDOWNLOAD1 = {0x1C, 0x70, (byte) 0x01, (byte) 0x00};
        return codeDOWNLOAD1;
    }

    public byte[] getPrintBottomLogoCommand() throws JposException {
        byte[] codeDOWNLOAD1 = {0x1C, 0x70, (byte) 0x02, (byte) 0x00};
        return codeDOWNLOAD1;
    }

    public byte[] getRGBColorCommand() throws JposException {
       return null;
    }

    public byte[] getRGBColorCommand(long color) throws JposException {
        return null;
    }

    public byte[] getRightAlignCommand() throws JposException {
        return getAlignmentCommand(2);
    }

    /**
     * Angle codes map to a pair of text-form settings: 1 gives 0 and 0, 257 gives 0 and 1, 258
     * gives 1 and 1, and 259 gives 1 and 0. For example, 258 yields 1B 7B 31 1B 56 31 because the
     * values are appended as the characters '0' and '1'. Any other angle returns null.
     */
    public byte[] getRotateCommand(int angle) {
        byte[] cmdBytes1 = {0x1B, 0x7B};
        byte[] cmdBytes2 = {0x1B, 0x56};

        String lCmd = null;
        switch (angle) {
            case 1:
                lCmd = new String(cmdBytes1) + 0	// 正轉：0
                        + new String(cmdBytes2) + 0;
                break;
            case 257:
                lCmd = new String(cmdBytes1) + 0
                        + new String(cmdBytes2) + 0x01;
                break;
            case 258:
                lCmd = new String(cmdBytes1) + 0x01
                        + new String(cmdBytes2) + 0x01;
                break;
            case 259:
                lCmd = new String(cmdBytes1) + 0x01
                        + new String(cmdBytes2) + 0;
                break;
            default:
                return null;
        }

        return lCmd.getBytes();
    }

    public byte[] getShadingCommand() throws JposException {
        return null;
    }

    public byte[] getShadingCommand(int percent) throws JposException {
        return null;
    }

    public byte[] getSpecifyInternationalCharacterSet(int intcharset) {
    	byte[] codeFONT = {0x1B, 0x52, (byte) intcharset}; // 設定國際文字
        return codeFONT;
    }

    public byte[] getSpecifyKanjiCharactersCode(int kanjicharset) {
    	byte[] codeFONT = {0x1C, 0x43, (byte) kanjicharset};		// 設定中文編碼
        return codeFONT;
    }

    public byte[] getSpecifyLineFeedRate(int value) {
    	byte[] codeFONT = {0x1B, 0x33, (byte) value};			// 指定行距
        return codeFONT;
    }

    public byte[] getPrinterSensorCommand() {
        byte[] cmdBytes = {0x1B, 0x63, 0x34};
        // The 3 is appended as the character '3', so the bytes are 1B 63 34 33.
        String lCmd = new String(cmdBytes) + 3; // 設定感應器
        return lCmd.getBytes();
    }

    public byte[] getStatusAutoCommand() {
    	byte[] codeFONT = {0x1D, 0x61, 0x0F};		// 開啟自動回傳狀態
        return codeFONT;
    }

    public byte[] getSubScriptCommand() throws JposException {
        return null;
    }

    public byte[] getSuperScriptCommand() throws JposException {
       return null;
    }

    public byte[] getPrinterResetCommand() {
        byte[] cmdBytes = {0x1B, 0x40};
        // Round-tripping through String leaves 1B 40 unchanged in ASCII-compatible default
        // charsets.
        String lCmd = new String(cmdBytes);
        return lCmd.getBytes();
    }

    public byte[] getPageCodeCommand(int codeNum) {
    	// codeNum is not range-checked and keeps only its low 8 bits. getCharacterCodeTableCommand
    	// builds the same prefix but with checking and a text-form value.
    	byte[] codeFONT = {0x1B, 0x74, (byte) codeNum};
        return codeFONT;
    }

    public byte[] getUnderlineCommand() throws JposException {
        return getUnderlineCommand(1);
    }

    public byte[] getUnderlineCommand(int number_of_dot) throws JposException {
        // number_of_dot % 48 must fall in 0..2, so 48 also passes. Any positive value sets
        // underline 0x80 in both mode bytes, while 0 clears it; a negative such as -1 gives -1 and
        // throws.
        this.checkValues(number_of_dot % 48, 0, 2, "Underline thickness");
        if (number_of_dot > 0) {
        	_MojiModeParam |= 0x80;
        	_KanjiModeParam |= 0x80;
        } else {
        	_MojiModeParam &= ~0x80;
        	_KanjiModeParam &= ~0x80;
        }

        byte[] codeFONT = {
        		0x1B,
        		0x21,
        		(byte) _MojiModeParam,			// Undeline : 0x80
        		0x1C,
        		0x21,
        		(byte) _KanjiModeParam			// Undeline : 0x80
        };

        return codeFONT;
    }

    public byte[] getWideHeightCommand() throws JposException {
        return null;
    }

    /**
     * Same bit rules as getScaleHorizontalVerticalCommand but without range checks: only 2 sets a
     * double bit, and every other value, including 0 or 5, clears it. Despite the throws clause,
     * nothing here throws.
     */
    public byte[] getWideHeightCommand(int wide, int height) throws JposException {
        if (wide == 2) {
        	_MojiModeParam |= 0x20;
        	_KanjiModeParam |= 0x04;
        } else {
        	_MojiModeParam &= ~0x20;
        	_KanjiModeParam &= ~0x04;
        }
        if (height == 2) {
        	_MojiModeParam |= 0x10;
        	_KanjiModeParam |= 0x08;
        } else {
        	_MojiModeParam &= ~0x10;
        	_KanjiModeParam &= ~0x08;
        }

        byte[] codeFONT = {
        		0x1B,
        		0x21,
        		(byte) _MojiModeParam,			// Width
        		0x1C,
        		0x21,
        		(byte) _KanjiModeParam
        };

        return codeFONT;
    }

    public byte[] getCancelKanjiCharacterMode() {
    	byte[] codeFONT = {0x1C, 0x2E};		// 取消中文
        return codeFONT;
    }

    public byte[] getItalicCommand() throws JposException {

        return null;
    }

    public byte[] getReverseCommand() throws JposException {

        return null;
    }

    public byte[] getResetReverseCommand() throws JposException {

        return null;
    }

    public byte[] getResetUnderlineCommand() throws JposException {
        // 0 clears the underline bit in both mode bytes and re-emits the remaining styles.
        return getUnderlineCommand(0);
    }

    public byte[] cancelPrint_PageModeCommand() {
        byte[] cancelCmd = {(byte) 0x18};
        // A single 0x18 byte, passed through String and back.
        return new String(cancelCmd).getBytes();
    }

    public byte[] rightSpacingCommand(int number_of_column) throws JposException {
        byte[] codeDOWNLOAD1;
        this.checkValues(number_of_column, 0, 0xFF, "Right Spacing");
        codeDOWNLOAD1 = new byte[]{0x1B, 0x20, (byte) number_of_column};
        return codeDOWNLOAD1;
    }

    public byte[] getCharacterCodeTableCommand(int codeTable) throws JposException {
        String cmdStr;
        // Accepted tables are 0-9, 16-19, 22 and 255; anything else throws 7001.
        if (((codeTable >= 0x00) && (codeTable <= 0x09)) || ((codeTable >= 0x10) && (codeTable <= 0x13)) || (codeTable == 0x16) || (codeTable == 0xFF)) {
            char[] cmdBytes = {0x1B, (char) 0x74};
            // codeTable is appended as decimal text, so 16 becomes the two characters '1' '6' (31
            // 36) and 255 becomes three bytes, giving 1B 74 31 36 for 16.
            cmdStr = new String(cmdBytes) + codeTable;
        } else {
            throw new JposException(7001, "Character code value specified is incorrect" + "\n" + "Valid values 0<=n<=9" + "\n" + "16<=n<=19" + "\n" + "n=22,255");
        }
        return cmdStr.getBytes();
    }

    public byte[] getPrintDataOutputCommand() throws JposException {
        // A single line feed byte (0x0A) in the default charset.
        return "\n".getBytes();
    }

    /**
     * These CBM_PrintDataByteArray methods hold only the two-byte command prefix and no parameter
     * bytes.
     */
    public CBM_PrintDataByteArray getRelPositionCommand() {
        char[] cmdBytes = {0x1B, (char) 0x5C};
        CBM_PrintDataByteArray baBytes = new CBM_PrintDataByteArray();
        baBytes.append(new String(cmdBytes));
        return baBytes;
    }

    public CBM_PrintDataByteArray getRelVerPosition_PG_Command() {
        char[] cmdBytes = {0x1D, (char) 0x5C};
        CBM_PrintDataByteArray baBytes = new CBM_PrintDataByteArray();
        baBytes.append(new String(cmdBytes));
        return baBytes;
    }

    public CBM_PrintDataByteArray getAbsVerPositionCommand() {
        char[] cmdBytes = {0x1D, (char) 0x24};
        CBM_PrintDataByteArray baBytes = new CBM_PrintDataByteArray();
        baBytes.append(new String(cmdBytes));
        return baBytes;
    }

    public CBM_PrintDataByteArray getPrintAreaWidthCommand() {
        char[] cmdBytes = {0x1D, (char) 0x57};
        CBM_PrintDataByteArray baBytes = new CBM_PrintDataByteArray();
        baBytes.append(new String(cmdBytes));
        return baBytes;
    }

    public CBM_PrintDataByteArray getCharacterPrintingDirection_PM_Command() {
        char[] cmdBytes = {0x1B, (char) 0x54};
        CBM_PrintDataByteArray baBytes = new CBM_PrintDataByteArray();
        baBytes.append(new String(cmdBytes));
        return baBytes;
    }

    public CBM_PrintDataByteArray getPrintArea_PG_Command() {
        char[] cmdBytes = {0x1B, (char) 0x57};
        CBM_PrintDataByteArray baBytes = new CBM_PrintDataByteArray();
        baBytes.append(new String(cmdBytes));
        return baBytes;
    }

    public CBM_PrintDataByteArray getAbsolutePositionCommand() {
        char[] cmdBytes = {0x1B, (char) 0x24};
        CBM_PrintDataByteArray baBytes = new CBM_PrintDataByteArray();
        baBytes.append(new String(cmdBytes));
        return baBytes;
    }

    public CBM_PrintDataByteArray getLeftMarginCommand() {
        char[] cmdBytes = {0x1D, (char) 0x4C};
        CBM_PrintDataByteArray baBytes = new CBM_PrintDataByteArray();
        baBytes.append(new String(cmdBytes));
        return baBytes;
    }

    public CBM_PrintDataByteArray getHorizontalTabCommand() {
        // Unlike the other prefix builders, this one holds just the single tab byte 0x09.
        char[] cmdBytes = {0x09};
        CBM_PrintDataByteArray baBytes = new CBM_PrintDataByteArray();
        baBytes.append(new String(cmdBytes));
        return baBytes;
    }

    public CBM_PrintDataByteArray getHorizontalTabPositionCommand() {
        char[] cmdBytes = {0x1B, (char) 0x44};
        CBM_PrintDataByteArray baBytes = new CBM_PrintDataByteArray();
        baBytes.append(new String(cmdBytes));
        return baBytes;
    }

    public byte[] getTurn180Command() {
        // Same bytes as the first pair of getRotateCommand, but with 0x01 as a binary byte rather
        // than the character '1'.
        byte[] cmdBytes = {0x1B, 0x7B, (byte) 0x01};
        return cmdBytes;
    }

    public byte[] getResetTurn180Command() {
    	// 1B 7B 00 with a binary zero, the counterpart of getTurn180Command.
    	byte[] codeFONT = {0x1B, 0x7B, 0x00};			// 關閉翻轉指令
        return codeFONT;
    }

    public byte[] getAlignmentSetCommand(int align) {
        return null;
    }

    public byte[] getPrinterBufferClearCommand() {
        return null;
    }

    // -----------------------------------------------------------
    //							以下是自用 API
    // -----------------------------------------------------------
 
    // convert byte array to printing format, return List<byte[]> data.
    // src_width must <= 1K dots (1023)
    private List<byte[]> makeBitmapImageData(byte[] src, int src_width, int src_height) throws JposException {

    	// Capping slice length at 255 keeps it within the single nL header byte; any dot columns
    	// past 255 are dropped.
    	int PRINT_BUFFER_SIZE = 255;

    	List<byte[]> ret = new ArrayList<byte[]>();

    	try {

    		int multiple = 8;
    		// Rows are grouped eight at a time, rounding up: height 20 gives 3 slices, and the
    		// last one is padded with blank rows.
    		int slice_cnt = (src_height + (multiple - 1)) / multiple;			// 行

    		int sliceLength = (src_width > PRINT_BUFFER_SIZE) ? PRINT_BUFFER_SIZE : src_width;
    	    // Source rows are padded to whole 4-byte words: width 200 gives ((200 + 31) / 32) * 4
    	    // = 28 bytes per row, and width 10 gives 4.
    	    int bytesPerRow = ((src_width + 31) / 32) * 4;

    		int byteCount = 0;
    		byte[] mArray = new byte[sliceLength];

    		// Each slice array starts zero-filled, so columns that are never written print blank.
    		for (int i = 0; i < slice_cnt; i++) {				// 行

    			byte[] tArray = new byte[sliceLength];
    			ret.add(tArray);

    		}

    		// k walks source byte columns, each covering 8 dots; it stops once k * 8 reaches the
    		// width, so width 200 handles k = 0..24.
    		for (int k = 0; k < bytesPerRow; k++) {					// 行 (vertical Slice)

    			if ((k * multiple) >= src_width) {
    				break;
    			}
    			byteCount = 0;

    			// A fresh set of 8 bit strings per slice is built for each byte column k, with one
    			// string per dot column k*8 .. k*8+7.
    			List<String[]> imageSlice = new ArrayList<String[]>(); // 行列
    			for (int s = 0; s < slice_cnt; s++) {
    				String[] sArray = {"", "", "", "", "", "", "", ""};
    				imageSlice.add(sArray);
    			}

    			// Runs slice_cnt*8 rows so that every slice gets 8 entries. Rows at or beyond
    			// src_height use srcByte = 0, giving blank dots.
    			for (int m = 0; m < (multiple + multiple * (slice_cnt - 1)); m++) {
    				int srcByte = 0;
    				if (m < src_height) {
    					// Row m of byte column k sits at k + m * bytesPerRow in the row-major
    					// source.
    					srcByte = src[k + m * bytesPerRow] & 0xFF;

    				}

    				// m / 8 picks the slice that row m belongs to, so rows 0-7 go to slice 0 and
    				// rows 8-15 go to slice 1.
    				String[] bTmp = imageSlice.get(m / multiple);		// 取得第 m / multiple 行
    				for (int n = 0; n < multiple; n++) {
    					int bmask = 0;

    					// Bit n is tested most significant first, so n = 0 is the leftmost dot of
    					// the source byte. Each row appends one character, which makes string n
    					// list dot column k*8+n from top to bottom.
    					if (n == 0) bmask = 0x80;
    					if (n == 1) bmask = 0x40;
    					if (n == 2) bmask = 0x20;
    					if (n == 3) bmask = 0x10;
    					if (n == 4) bmask = 0x08;
    					if (n == 5) bmask = 0x04;
    					if (n == 6) bmask = 0x02;
    					if (n == 7) bmask = 0x01;

    					if ((srcByte & bmask) == bmask) {
    						bTmp[n] += "1";
    					} else {
    						bTmp[n] += "0";
    					}

    				} //for n
    				imageSlice.set(m / multiple, bTmp);		// 修改第 m / multiple 行

    			} // for m

    			for (int p = 0; p < slice_cnt; p++) {

    				String[] cArray = imageSlice.get(p); // 取得第 p 行
    				byte[] dArray = ret.get(p);			 // 取得第 p 行

    				for (int idx = 0; idx < multiple; idx++) {

    					// This keeps writes inside the 255-byte slice. Columns past sliceLength are
    					// skipped.
    					if ((byteCount + k * multiple) < dArray.length) {

    						// Each string is 8 characters with the top row first, so it parses to
    						// the column byte with the top dot as the most significant bit:
    						// "10000001" gives 129, stored as 0x81. The index byteCount + k*8
    						// equals dot column k*8+idx.
    						dArray[byteCount + k * multiple] = (byte) Integer.parseInt(cArray[idx], 2);
    						byteCount++;
    					}

    				}
    				ret.set(p, dArray);		// 修改陣列

    				mArray = new byte[sliceLength];			// init
    				// byteCount restarts for every slice because all slices share the same column
    				// positions for a given k.
    				byteCount = 0;
    			}

    		}

    	} catch (Exception e) {
    		// Any failure during conversion surfaces as error 106, including a src shorter than
    		// bytesPerRow*src_height, which causes an index out of range.
    		throw new JposException(106);
    	}

    	return ret;
    }
}
