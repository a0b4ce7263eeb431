/*
 * Extends the equivalent-command contract with getters for positioning, tab, margin and page-mode
 * layout commands, each returning a CBM_PrintDataByteArray instead of raw bytes.
 */
package jpos.services;

public interface IPrinterDirectIOCommands extends IPrinterEquivalentCommands {
    CBM_PrintDataByteArray getHorizontalTabCommand();

    CBM_PrintDataByteArray getAbsolutePositionCommand();

    CBM_PrintDataByteArray getHorizontalTabPositionCommand();

    CBM_PrintDataByteArray getCharacterPrintingDirection_PM_Command();

    CBM_PrintDataByteArray getPrintArea_PG_Command();

    //  相対水平移動処理コマンド取得
    CBM_PrintDataByteArray getRelPositionCommand();

    CBM_PrintDataByteArray getAbsVerPositionCommand();

    CBM_PrintDataByteArray getLeftMarginCommand();

    CBM_PrintDataByteArray getPrintAreaWidthCommand();

    /*
     * 相対垂直移動処理コマンド（ページモード時のみ）
     */
    CBM_PrintDataByteArray getRelVerPosition_PG_Command();
}
