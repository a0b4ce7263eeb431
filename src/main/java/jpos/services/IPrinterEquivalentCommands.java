/*
 * Contract for building printer command bytes for paper cutting, feeding, bitmaps and logos, text
 * styling, alignment and printer control. An implementation is given the shared
 * CurrentPrinterSetting through setCurrentPrinterSettings, and CurrentPrinterSetting keeps a
 * reference to the command object it was constructed with. Most methods return a byte array and
 * declare JposException. A group that includes alternate colour, rotation, code page, calculation
 * pitch and buffer clearing declares no checked exception. Many commands come as a pair: one form
 * with no argument and one that takes an amount such as a percent, a line count or a dot count.
 */
package jpos.services;

import jpos.JposException;

public interface IPrinterEquivalentCommands {
    //（印刷機の能力設定の準備と現在状態値を保存する）
    void setCurrentPrinterSettings(CurrentPrinterSetting currentPrinterSetting);

    // 印刷命令関連 描画
    byte[] getPaperCutCommand() throws JposException;

    /**
     * The int overloads pass the amount through as given; ranges, and any rejection by
     * JposException, are left to implementations.
     */
    byte[] getPaperCutCommand(int percent) throws JposException;

    byte[] getFeed_PaperCutCommand() throws JposException;

    byte[] getFeed_PaperCutCommand(int percent) throws JposException;

    byte[] getFeed_PaperCut_StampCommand() throws JposException;

    byte[] getFeed_PaperCut_StampCommand(int percent) throws JposException;

    byte[] getFireSolenoid() throws JposException;

    // 印刷命令関連 描画 BitMap関連
    byte[] getPrintBitmapCommand(byte[] imageBytes, int width, int height) throws JposException;

    byte[] getPrintLogoCommand() throws JposException;

    byte[] getPrintTopLogoCommand() throws JposException;

    byte[] getPrintBottomLogoCommand() throws JposException;

    // 印刷命令関連 描画 FeedCommands
    byte[] getFeedLineCommand() throws JposException;

    byte[] getFeedLineCommand(int line) throws JposException;

    byte[] getFeedUnitCommand() throws JposException;

    byte[] getFeedUnitCommand(int unit) throws JposException;

    byte[] getFeedReverseCommand() throws JposException;
    byte[] getFeedReverseCommand(int lines) throws JposException;

    // 命令関連 パススルー
    byte[] getPassThroughDirectly(byte[] data) throws JposException;

    // 書体選択 直接設定
    byte[] getFontTypefaceSelectionCommand(int typeface) throws JposException;

    // 文字関連 描画
    byte[] getBold_DoubleStrikeCommand() throws JposException;



    byte[] getResetBold_DoubleStrikeCommand() throws JposException;


    byte[] getUnderlineCommand() throws JposException;

    byte[] getResetUnderlineCommand() throws JposException;

    byte[] getUnderlineCommand(int nDot) throws JposException;

    byte[] getItalicCommand() throws JposException;

    byte[] getAlternateColorCommand();

    byte[] getResetAlternateColorCommand();

    byte[] getReverseCommand() throws JposException;

    byte[] getResetReverseCommand() throws JposException;

    byte[] getShadingCommand() throws JposException;

    byte[] getShadingCommand(int percent) throws JposException;

    byte[] getWideHeightCommand() throws JposException;

    byte[] getWideHeightCommand(int width, int height) throws JposException;

    byte[] getScaleResetCommand();

    // 文字関連 描画 Text Modifier commands
    byte[] getRotateCommand(int mode);

    byte[] getScaleHorizontalVerticalCommand(int h, int v) throws JposException;

    byte[] getRGBColorCommand() throws JposException;

    byte[] getRGBColorCommand(long color) throws JposException;

    byte[] getSubScriptCommand() throws JposException;

    byte[] getSuperScriptCommand() throws JposException;

    byte[] getLeftAlignCommand() throws JposException;

    byte[] getRightAlignCommand() throws JposException;

    byte[] getCenterAlignCommand() throws JposException;

    byte[] getPrinterResetCommand() throws JposException;

    byte[] getPageCodeCommand(int pageCode);

    byte[] getPrinterSensorCommand();

    byte[] getBasicCalculationPitchCommand(int h, int v);

    byte[] getSpecifyLineFeedRate(int lineSpacing);

    byte[] getSpecifyInternationalCharacterSet(int charSet);

    byte[] getSpecifyKanjiCharactersCode(int kanjiCode);

    byte[] getCancelKanjiCharacterMode();

    /**
     * Unlike its neighbours this name has no get prefix, though it also returns a byte array and
     * may throw JposException.
     */
    byte[] rightSpacingCommand(int rightSpacing) throws JposException;

    byte[] getFlashMemoryBitImagePrintCommand(int imageIndex) throws JposException;

    byte[] getTurn180Command();

    byte[] getResetTurn180Command();

    byte[] getPrinterBufferClearCommand();

    byte[] getStatusAutoCommand();

    byte[] getAlignmentSetCommand(int position);

    byte[] getPrintDataOutputCommand() throws JposException;
}
