/*
 * Holds the printer's current state for code that builds print commands. This covers resolution
 * and pitch, normal and double character cell sizes, line geometry, paper size, colour and
 * carriage-return flags, and sideways or 180-degree rotation support. Values are written through
 * setters and read back through plain getters. setLineInfomation also records the default line
 * space that resetAll restores. Bitmap handlers are kept in a map keyed by Integer, with a running
 * maximum of keys below 900, and the logo strings are held in reusable buffers. ConvertMapMode
 * rescales a value between map-mode units using either the horizontal or the vertical DPI.
 */
package jpos.services;

import java.util.Properties;

public class CurrentPrinterSetting {
    // 印刷関連
    private int CBM_iLineChars;
    private boolean CBM_bLetterQuality;

    // 共通
    private int CBM_iVerticalDPI = 0;
    private int CBM_iHorizonDPI = 0;
    private int CBM_iVerticalPICH = 1;
    private int CBM_iHorizonPICH = 1;
    private int CBM_iBitmapPICH = 1;
    private int CBM_iCurrentCharWidth = 0;
    private int CBM_iCurrentCharHeight = 0;
    private int CBM_iLineWidth = 0;
    private int CBM_iLineSpace = 0;
    private int CBM_iDefaultLineSpace = 0;
    private int CBM_iPageModeWidth = 0;
    private int CBM_iBaseLine = 0;
    private int CBM_iDoubleCurrentCharWidth = 0;
    private int CBM_iDoubleCurrentCharHeight = 0;
    private int CBM_iDoubleBaseLine = 0;

    private int CBM_iPaperSize;
    private boolean CBM_bSupport2Color;
    private boolean CBM_bCapSidewayCharPrint = false;
    private boolean CBM_bCapSidewayBarCodePrint = false;
    private boolean CBM_bCapSidewayImagePrint = false;
    private boolean CBM_bCapRotate180CharPrint = false;
    private boolean CBM_bCapRotate180BarCodePrint = false;
    private boolean CBM_bCapRotate180ImagePrint = false;

    private boolean CBM_bCanCR;

    /**
     * Set from the constructor argument and public, so callers can read or replace it directly; it
     * may be null if the constructor was given null.
     */
    public IPrinterEquivalentCommands printerCommand = null;

    /**
     * Highest key below 900 passed to addBMPImage; it starts at 0, so keys of 0 or less never
     * raise it.
     */
    public int CBM_iTempBmpInfoNum = 0;
    /**
     * Starts at 900, the same bound addBMPImage uses to keep keys out of CBM_iTempBmpInfoNum; this
     * class only assigns it here and in the constructor.
     */
    public int CBM_iTempRotateBmpInfoNum = 900;
    /**
     * Used as a Hashtable with Integer keys and bitmap-handler values, so the String-based
     * getProperty lookups do not return these entries.
     */
    public Properties CBM_BmpData = new Properties();
    public StringBuffer CBM_buffTopLogo = new StringBuffer();
    public StringBuffer CBM_buffBottomLogo = new StringBuffer();

    /**
     * DPI, character and line sizes stay 0 and the pitches stay 1 until the matching setters are
     * called.
     */
    public CurrentPrinterSetting(IPrinterEquivalentCommands command) {
        CBM_iLineChars = 0;
        CBM_bLetterQuality = false;
        CBM_iPaperSize = 0;
        CBM_bSupport2Color = false;
        CBM_bCapSidewayCharPrint = false;
        CBM_bCapSidewayBarCodePrint = false;
        CBM_bCapSidewayImagePrint = false;
        CBM_bCapRotate180CharPrint = false;
        CBM_bCapRotate180BarCodePrint = false;
        CBM_bCapRotate180ImagePrint = false;
        CBM_bCanCR = false;

        printerCommand = command;
        CBM_iTempBmpInfoNum = 0;
        CBM_iTempRotateBmpInfoNum = 900;	// 回転方向画像キー初期化
    }

    public void setSidewayInfomation(boolean charPrint, boolean barCodePrint, boolean imagePrint) {
        CBM_bCapSidewayCharPrint = charPrint;
        CBM_bCapSidewayBarCodePrint = barCodePrint;
        CBM_bCapSidewayImagePrint = imagePrint;
    }

    public void setRotate180Infomation(boolean charPrint, boolean barCodePrint, boolean imagePrint) {
        CBM_bCapRotate180CharPrint = charPrint;
        CBM_bCapRotate180BarCodePrint = barCodePrint;
        CBM_bCapRotate180ImagePrint = imagePrint;
    }

    /**
     * Resets the bitmap pitch to 1, so a value left by an earlier five-argument call does not
     * carry over.
     */
    public void setDPIInfomation(int nVertivalDPI, int nHorizonDPI, int nVerticalPICH, int nHorizonPICH) {
        CBM_iVerticalDPI = nVertivalDPI;
        CBM_iHorizonDPI = nHorizonDPI;
        CBM_iVerticalPICH = nVerticalPICH;
        CBM_iHorizonPICH = nHorizonPICH;
        CBM_iBitmapPICH = 1;
    }

    public void setDPIInfomation(int nVertivalDPI, int nHorizonDPI, int nVerticalPICH, int nHorizonPICH, int nBitmapPICH) {
        CBM_iVerticalDPI = nVertivalDPI;
        CBM_iHorizonDPI = nHorizonDPI;
        CBM_iVerticalPICH = nVerticalPICH;
        CBM_iHorizonPICH = nHorizonPICH;
        CBM_iBitmapPICH = nBitmapPICH;
    }

    public void setCharacterInfomation(int nWidth, int nHeight, int nBaseLine) {
        CBM_iCurrentCharWidth = nWidth;
        CBM_iCurrentCharHeight = nHeight;
        CBM_iBaseLine = nBaseLine;
    }
    public void setDoubleCharcterInfomation(int nWidth, int nHeight, int nBaseLine) {
        CBM_iDoubleCurrentCharWidth = nWidth;
        CBM_iDoubleCurrentCharHeight = nHeight;
        CBM_iDoubleBaseLine = nBaseLine;
    }

    /**
     * Stores nLineSpace as both the current and the default line space. A later setLineSpace
     * changes only the current one, and resetAll copies the default back.
     */
    public void setLineInfomation(int nLineWidth, int nLineSpace, int nModeWidth) {
        CBM_iLineWidth = nLineWidth;
        CBM_iLineSpace = nLineSpace;
        CBM_iDefaultLineSpace = nLineSpace;
        CBM_iPageModeWidth = nModeWidth;
    }

    public void setLineSpace(int nLineSpace) {
        CBM_iLineSpace = nLineSpace;
    }

    public void setLineChars(int nLineChars) {
        CBM_iLineChars = nLineChars;
    }

    /**
     * Changes only the normal height; the width and baseline keep what setCharacterInfomation
     * stored.
     */
    public void setCharHeight(int nCharHeight) {
        CBM_iCurrentCharHeight = nCharHeight;
    }

    public void setLetterQuality(boolean bQuality) {
        CBM_bLetterQuality = bQuality;
    }

    public void setPaperSize(int nSize) {
        CBM_iPaperSize = nSize;
    }

    public void set2Color(boolean bColor) {
        CBM_bSupport2Color = bColor;
    }

    public void setCanCR(boolean isCan) {
        CBM_bCanCR = isCan;
    }

    public int getVDPI() {
        return CBM_iVerticalDPI;
    }

    public int getHDPI() {
        return CBM_iHorizonDPI;
    }

    public int getVPich() {
        return CBM_iVerticalPICH;
    }

    public int getHPich() {
        return CBM_iHorizonPICH;
    }

    public int getBitmapPich() {
        return CBM_iBitmapPICH;
    }

    public int getCharWidth() {
        return CBM_iCurrentCharWidth;
    }

    public int getCharHeight() {
        return CBM_iCurrentCharHeight;
    }

    public void setLineWidth(int nLineWidth)
    {
        CBM_iLineWidth = nLineWidth;
    }

    public int getLineWidth() {
        return CBM_iLineWidth;
    }

    public int getLineSpace() {
        return CBM_iLineSpace;
    }

    public int getPageModeWidth() {
        return CBM_iPageModeWidth;
    }

    public int getBaseLineDot() {
        return CBM_iBaseLine;
    }

    public int getDoubleCharWidth() {
        return CBM_iDoubleCurrentCharWidth;
    }
    public int getDoubleCharHeight() {
        return CBM_iDoubleCurrentCharHeight;
    }
    public int getDoubleBaseLineDot() {
        return CBM_iDoubleBaseLine;
    }

    public boolean getCapSidewayCharPrint() {
        return CBM_bCapSidewayCharPrint;
    }

    public boolean getCapSidewayBarCodePrint() {
        return CBM_bCapSidewayBarCodePrint;
    }

    public boolean getCapSidewayImagePrint() {
        return CBM_bCapSidewayImagePrint;
    }

    public boolean getCapRotate180CharPrint() {
        return CBM_bCapRotate180CharPrint;
    }

    public boolean getRotate180BarCodePrint() {
        return CBM_bCapRotate180BarCodePrint;
    }

    public boolean getRotate180ImagePrint() {
        return CBM_bCapRotate180ImagePrint;
    }

    public int getPaperSize() {
        return CBM_iPaperSize;
    }

    public boolean get2Color() {
        return CBM_bSupport2Color;
    }

    public boolean getCanCR() {
        return CBM_bCanCR;
    }

    // 改行の言語情報のリセットなどリセットする値を指定する。
    public void resetAll() {
        // Only these three values revert; DPI, character sizes, capabilities, bitmaps and logos
        // are kept. The line space returns to the value last given to setLineInfomation, or 0 if
        // it was never called.
        CBM_iLineChars = 0;
        CBM_iLineSpace = CBM_iDefaultLineSpace;
        CBM_bLetterQuality = false;
    }

    public boolean getLetterQuality() {
        return CBM_bLetterQuality;
    }

    public int getLineChars() {
        return CBM_iLineChars;
    }

    /**
     * Stores the handler under iKey, replacing any entry with that key; a null handler makes the
     * map's put throw NullPointerException.
     */
    public void addBMPImage(int iKey,CBM_BitMapHandler BMPHandler) {
        // すでに同じキーを持つイメージが有れば削除してから、加える。
        if (CBM_BmpData.containsKey(new Integer(iKey)) == true) {
            CBM_BmpData.remove(new Integer(iKey));
        }

        CBM_BmpData.put(new Integer(iKey), BMPHandler);
        // 格納した番号の最大を更新する。
        if ((CBM_iTempBmpInfoNum < iKey) && (iKey < 900)) {
            CBM_iTempBmpInfoNum = iKey;
        }
    }

    public void setTopLogo(String strLogo) {
        // Clearing first makes the buffer hold exactly the new string; a null argument is appended
        // as the text "null".
        CBM_buffTopLogo.setLength(0);
        CBM_buffTopLogo.append(strLogo);
    }

    public void setBottomLogo(String strLogo) {
        CBM_buffBottomLogo.setLength(0);
        CBM_buffBottomLogo.append(strLogo);
    }

    public String getTopLogo() {
        return CBM_buffTopLogo.toString();
    }

    public String getBottomLogo() {
        return CBM_buffBottomLogo.toString();
    }

    /**
     * Modes 1 to 4 map to indexes 0 to 3: index 0 is dots at the given DPI, and the others are
     * fixed units per inch. The value comes back unchanged when both modes are equal or either is
     * above 4. Both modes must be at least 1, or the array lookup throws.
     */
    protected int ConvertMapMode(int iFromMapMode, int iToMapMode, int iNumFrom, int iHDPI)
    {
        int iConvDPI[] = new int[] {
                iHDPI,
                1440,
                1000,
                2540,
        };

        int iFrom = iFromMapMode - 1;
        int iTo = iToMapMode - 1;
        int iNumTo = iNumFrom;

        if (iFrom != iTo &&
                iFrom < iConvDPI.length &&
                iTo < iConvDPI.length) {
            // 2倍で計算して最下位ビットで四捨五入する
            int iNumDouble = iNumTo * (iConvDPI[iTo] << 1) / iConvDPI[iFrom];
            iNumTo = (iNumDouble >> 1) + (iNumDouble & 1);
        }
        return iNumTo;
    }
    /**
     * Uses the horizontal DPI as the dot scale for mode 1.
     */
    protected int ConvertMapModeH(int iFromMapMode, int iToMapMode, int iNumFrom) {
        int iHDPI = getHDPI();
        return ConvertMapMode(iFromMapMode, iToMapMode, iNumFrom, iHDPI);
    }
    /**
     * Same conversion, but mode 1 is scaled by the vertical DPI.
     */
    protected int ConvertMapModeV(int iFromMapMode, int iToMapMode, int iNumFrom) {
        int iVDPI = getVDPI();
        return ConvertMapMode(iFromMapMode, iToMapMode, iNumFrom, iVDPI);
    }

}
