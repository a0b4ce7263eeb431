package jpos.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jpos.JposException;
import jpos.util.JposLogger;

/**
 * PrintDataPrint動作に必要なデータを生成する。<br>
 */
public class PrintData
{
	//	 メンバー変数
	///< ＣＢＭプリンタ制御データ(1)
	CBM_PrintDataByteArray CBM_Data = null;
	///< ＣＢＭプリンタ装置コードページ
	protected int CBM_iCodePage;
	///< ＣＢＭプリンタ座標モード
	protected int CBM_iMapMode;
	///< ＣＢＭプリンタカットまでの送り行数
	protected int CBM_iRecLinesToPaperCut;
	///< ＣＢＭプリンタ回転指定
	protected int CBM_iRotateMode;
	/**
	 * Supplies every device-specific command byte sequence; this class only orders and combines
	 * them.
	 */
	protected IPrinterEquivalentCommands printerCommands;
	/**
	 * Stays null until setProperties runs, and changeDOTModeH, changeDOTModeV and the logo, bitmap
	 * and barcode paths dereference it, so no create method may run before setProperties.
	 */
	protected CurrentPrinterSetting CBM_CurrentPrinterSetting;

	/**
	 * Cursor, line-feed and alignment state shared between create and checkESC while one string is
	 * parsed; create resets several of these at its start.
	 */
	protected boolean CBM_NowRotate180;
	protected int CBM_iLineToPaperCut;
	/**
	 * Chooses whether a mid-line '\r' or an alignment change emits a carriage return or a line
	 * feed; the constructor sets it false and nothing in this class changes it.
	 */
	protected boolean CBM_bCanCR;
	/**
	 * Count of characters emitted on the current line; it is zero at line start, which lets '\r',
	 * cA and P skip their line-break output.
	 */
	protected int CBM_iCursor;
	protected boolean CBM_bNeedFeed;
	protected boolean CBM_bWordChar;
	/**
	 * True when the output sits at the start of a line; checkESC uses it to decide whether a
	 * print-output command must flush the partial line before a bitmap, barcode or feed-and-cut.
	 */
	protected boolean CBM_bLastLF;
	protected int CBM_iCharFontType;
	protected String CBM_strSupportSymbology;
	protected int CBM_iAlignment;
	/**
	 * Current horizontal and vertical character scale; hC and vC each resend both values, so the
	 * stored other axis must stay current, and getRestoreDefaultCommand zeroes both.
	 */
	protected int hScale;
	protected int vScale;
	private JposLogger _jposlogger=new JposLogger("jpos.services.PrintData");

	/**
	 * Source of the mode, spacing, font, page-area and capability values read on nearly every
	 * path; it must be set through set_baseprintservice before any create call.
	 */
	private BasePrinterService _baseprintservice;
	/**
	 * Page-mode prefix buffer that gathers the defaults, page code and font properties written by
	 * create, followed by the direction, spacing and area commands, and that is emitted ahead of
	 * all line buffers.
	 */
	CBM_PrintDataByteArray CBM_PageModeDataInite;
	/**
	 * Page-mode line buffers in output order; setPageModeESCJCommand adds a fresh buffer each time
	 * it closes a line.
	 */
	List<CBM_PrintDataByteArray> _lstPrintDataByteArray;
	/**
	 * Line buffer currently being filled in page mode; its element 0 is an ESC J 0 that is blanked
	 * once the line is closed.
	 */
	CBM_PrintDataByteArray CBM_PageModeData;
	/**
	 * Selects where create writes: 0 writes to CBM_Data, 1 writes to the page-mode buffers. Every
	 * page-mode method sets it back to 0 in its finally block.
	 */
	private int _iPageMode	=0;	//	0:OFF	1:ON
	/**
	 * When 1, each line buffer reserves a horizontal position element that
	 * getPageModeAlignmentCommand fills, and barcodes and bitmaps compute their own x offset.
	 */
	private int _iPageModePrintFlag	=0;	//	0:OFF	1:ON
	/**
	 * Index within the first line buffer of the position element that alignment overwrites; it
	 * counts the ESC J pieces appended before it and becomes 1 for every later line.
	 */
	private int _iPageModeAlignmentPos = 0;

	//	pageModeで使用するサイズ
	private int _iPageModeHeightSize;
	/**
	 * Dot width of the current page-mode line, used for wrapping and alignment;
	 * _iPageModeMaxWidthSize keeps the widest line and becomes part of the print-area command
	 * built by createPageMode.
	 */
	private int _iPageModeWidthSize;
	private int _iPageModeMaxWidthSize;

	/**
	 * Dot width of the current standard-mode line; it is reset on each '\n' and it drives the tab
	 * stops and the mid-line right alignment.
	 */
	private int _iLineWidthSize;	// 1ライン構成の横幅サイズ
	/**
	 * Dot position at which a mid-line rA began, or 0 when no right alignment is pending;
	 * _iRightAlignWidth sums the dot width printed since then.
	 */
	private int _iRightAlignStartPos;	//	0:未使用
	private int _iRightAlignWidth;

	/**
	 * Per-line character counts keyed in order by font type, character set, byte count (1 or 2),
	 * vertical scale and horizontal scale; an empty map means the current page-mode line has no
	 * text yet.
	 */
	private HashMap<Integer, HashMap<Integer, HashMap<Integer, HashMap<Integer, HashMap<Integer, Integer>>>>> _mapPageModeLineChrCnt;
	//	文字フォント 文字セット 文字サイズ 縦幅倍率 横幅倍率 文字数
	private int _iPageModeCharacterSet;
	private int _iPageModeVertical;
	private int _iPageModeHorizontal;
	private int _iPageModeRecLineSpacing;
	/**
	 * True only while an R barcode sequence is processed; it lets setPageModeESCJCommand close a
	 * line that holds a barcode but no counted characters.
	 */
	private boolean _bBarcodeFlg = false;
	private int _iBeforRotateMode;
	int _iCharFontType = 0;
	/**
	 * Byte count (1 or 2) of the last MS932-encoded character, passed to setPageChrCnt as the
	 * third map key.
	 */
	private int iCharByteCount;

	/**
	 * Page print-area width in dots, used for wrapping and alignment; every page-mode entry point
	 * except createPageMode overwrites this initial value from CBM_iPageModePrintArea.
	 */
	private int _iPageModePrintAreaWidth=936;
	//**************
	//	コンストラクタ
	//**************
	/**
	 *	Constructor
	 */
	public PrintData(IPrinterEquivalentCommands printerCommands)
	{
		this.CBM_NowRotate180=false;
		this.CBM_iLineToPaperCut=0;
		this.CBM_bCanCR=false;
		this.CBM_iCursor=0;
		this.CBM_bNeedFeed=false;
		this.CBM_bWordChar=false;
		this.CBM_bLastLF=false;
		this.CBM_iCharFontType=0;
		this.CBM_iAlignment=0;
		this.hScale=0;
		this.vScale=0;
		// Keeps the command source; CBM_Data is created only here, so output from successive
		// create calls accumulates in it because nothing in this class clears it.
		this.printerCommands=printerCommands;
		this.CBM_Data = new CBM_PrintDataByteArray();
		this.CBM_CurrentPrinterSetting=null;
	}

	/**
	 *	メンバー変数設定
	 */
	public void setProperties(
				int iCodePage,
				int iMapMode,
				int iRecLinesToPaperCut,
				int iRotateMode,
				int iCharFontType,
				String strSupportSymbology,
				CurrentPrinterSetting CBM_CurrentPrinterSetting
			)
	{
		// Copies the code page, coordinate mode, cut feed lines, rotation, font and setting; the
		// map mode and setting feed every unit conversion, so this must precede any create method.
		this.CBM_iCodePage				= iCodePage;
		this.CBM_iMapMode				= iMapMode;
		this.CBM_iRecLinesToPaperCut	= iRecLinesToPaperCut;
		this.CBM_iRotateMode			= iRotateMode;
		this.CBM_iCharFontType = iCharFontType;
		this.CBM_strSupportSymbology = strSupportSymbology;
		this.CBM_CurrentPrinterSetting = CBM_CurrentPrinterSetting;
	}

	/**
	 * Builds one page-mode text job. It converts data through create, patches the first line's
	 * alignment slot, and then appends the prefix, all line buffers and a closing ESC J 0 to
	 * CBM_Data. Failures become JposException 106, and the finally block always restores standard
	 * mode.
	 */
	public byte[] createPageModePrint(String data) throws JposException{
		_iPageMode=1;
		_iPageModePrintFlag=1;
		_iPageModeVertical=1;
		_iPageModeHorizontal=1;
		_iPageModeCharacterSet = _baseprintservice.CBM_iCharacterSet;
		_iCharFontType = _baseprintservice.CBM_iCharFontType;
		_iPageModeAlignmentPos = 0;
		// For directions 1 and 3 the wrapping width is the horizontal third area value; for any
		// other direction it is the vertical fourth value, because the page is printed rotated.
		if(_baseprintservice.CBM_iPageModePrintDirection== 1 ||
				_baseprintservice.CBM_iPageModePrintDirection== 3)
			_iPageModePrintAreaWidth = changeDOTModeH(_baseprintservice.CBM_iPageModePrintArea[2]);
		else
			_iPageModePrintAreaWidth = changeDOTModeV(_baseprintservice.CBM_iPageModePrintArea[3]);

		//	バッファの開始
		CBM_PageModeDataInite = new CBM_PrintDataByteArray();
		CBM_PageModeData = new CBM_PrintDataByteArray();
		//	先頭要素は後で置き換える
		CBM_PageModeData.append(new byte[]{0x1b,0x4a,0x00});
		_iPageModeAlignmentPos++;

		if(_baseprintservice.CBM_iPageModeVerticalPosition>0) {
			int iVerticalPosition = changeDOTModeV(_baseprintservice.CBM_iPageModeVerticalPosition);

			// Splits the vertical offset into 255-dot ESC J steps plus a remainder. For example,
			// 600 dots gives two 255 feeds and a 90 feed, and _iPageModeAlignmentPos ends at 4.
			int iTemp = iVerticalPosition/0x0ff;
			for(int i=0;i<iTemp;i++) {
				CBM_PageModeData.append(new byte[]{0x1b,0x4a,(byte)0xff});
				_iPageModeAlignmentPos++;
			}
			CBM_PageModeData.append(new byte[]{0x1b,0x4a,(byte)(iVerticalPosition-0xff*iTemp)});
			_iPageModeAlignmentPos++;
		}
		// Horizontal start as a low and high byte pair; for example, 300 dots gives 44 and 1. This
		// element sits at _iPageModeAlignmentPos, so a center or right alignment replaces it.
		int iHorizontalPosition = changeDOTModeH(_baseprintservice.CBM_iPageModeHorizontalPosition);
		int iLow=iHorizontalPosition%0x100;
		int iHigh=iHorizontalPosition/0x100;
		CBM_PageModeData.append(new byte[]{0x1b,0x24,0x00,0x00,0x1b,0x5c,(byte)iLow,(byte)iHigh});


		//	Bufferを保持する。
		_lstPrintDataByteArray = new ArrayList<CBM_PrintDataByteArray>();
		_lstPrintDataByteArray.add(CBM_PageModeData);
		try {
			// A fresh count map is needed so that character counts from an earlier job do not
			// affect line heights or closing decisions here.
			_mapPageModeLineChrCnt = new HashMap<Integer, HashMap<Integer, HashMap<Integer, HashMap<Integer, HashMap<Integer, Integer>>>>>();		//	PageMode Lineサイズ算出のみ
			_iPageModeRecLineSpacing = changeDOTModeV(_baseprintservice.CBM_iRecLineSpacing);
			// Passes true as the last-line-feed flag, so the text starts as if at the beginning of
			// a line; page-mode output then goes to the line buffers and the prefix buffer.
			create(data, true);
			//LineHeightの最大値を算出する
			int iRecLineSpacingDot = changeDOTModeV(_baseprintservice.CBM_iRecLineSpacing);
			int iPageModeHeightSizeMax=1;
			int iPageMode_str_charHeight_multiple=1;
			int iPageMode_str_charHeight=24;

			int[] iLineHeight = _baseprintservice.convertStrListToIntArray(_baseprintservice.CBM_strRecLineHeightList);
			int[] iLineSpacing = _baseprintservice.convertStrListToIntArray(_baseprintservice.CBM_strRecLineSpacingList);
			// Scans the counts still open for the last line and keeps the largest character height
			// times vertical scale; the fourth key level holds the vertical scale.
			Iterator<Integer> KeyIt = _mapPageModeLineChrCnt.keySet().iterator();
			while (KeyIt.hasNext()) {
				Integer keyFontType = KeyIt.next();
				HashMap<Integer,HashMap<Integer,HashMap<Integer,HashMap<Integer,Integer>>>> tmpMap = _mapPageModeLineChrCnt.get(keyFontType);
				Iterator<Integer> KeyIt2 = tmpMap.keySet().iterator();
				while (KeyIt2.hasNext()) {
					Integer keyCharacterSet = KeyIt2.next();
					HashMap<Integer,HashMap<Integer,HashMap<Integer,Integer>>> tmpMap2 = tmpMap.get(keyCharacterSet);
					Iterator<Integer> KeyIt3 = tmpMap2.keySet().iterator();
					while (KeyIt3.hasNext()) {
						HashMap<Integer,HashMap<Integer,Integer>> tmpMap3 = tmpMap2.get(KeyIt3.next());
						Iterator<Integer> KeyIt4 = tmpMap3.keySet().iterator();
						while(KeyIt4.hasNext()) {
							Integer keyV = KeyIt4.next();
							int iCharHeight = iLineHeight[keyFontType];	//	文字高さ
							int iCharSpacing = iLineSpacing[keyFontType];

							if (iPageModeHeightSizeMax < iCharHeight * keyV) {
								iPageModeHeightSizeMax = iCharHeight * keyV;
								iPageMode_str_charHeight_multiple = keyV;
								iPageMode_str_charHeight = iCharHeight;
							}
						}
					}
				}
			}

			// Blanks the ESC J 0 of the line buffer still open, which by now is the last one if
			// create closed any lines.
			CBM_PageModeData.byteArray.set(0, new byte[]{});
			//	Page幅位置設定を行う
			byte[] tmp = getPageModeAlignmentCommand(_iPageModeWidthSize);
			if(tmp!=null) {
				CBM_PageModeData.byteArray.set(_iPageModeAlignmentPos, tmp);
			}

			// Print directions 1 to 4 map to parameter bytes 0 to 3; any other direction emits no
			// direction command.
			if (_baseprintservice.CBM_iPageModePrintDirection == 1) {
				CBM_PageModeDataInite.append(new byte[]{0x1b,0x54,0x00});
			} else if (_baseprintservice.CBM_iPageModePrintDirection == 2) {
				CBM_PageModeDataInite.append(new byte[]{0x1b,0x54,0x01});
			} else if (_baseprintservice.CBM_iPageModePrintDirection == 3) {
				CBM_PageModeDataInite.append(new byte[]{0x1b,0x54,0x02});
			} else if (_baseprintservice.CBM_iPageModePrintDirection == 4) {
				CBM_PageModeDataInite.append(new byte[]{0x1b,0x54,0x03});
			}

			//	行間隔設定
			CBM_PageModeDataInite.append(new byte[]{0x1b,0x33,(byte)iRecLineSpacingDot});
			//	印字領域設定 (ESC W)
			int _iPageModePrintAreaLX = changeDOTModeH(_baseprintservice.CBM_iPageModePrintArea[0]);
			int _iPageModePrintAreaLY = changeDOTModeV(_baseprintservice.CBM_iPageModePrintArea[1]);
			int _iPageModePrintAreaRX = changeDOTModeH(_baseprintservice.CBM_iPageModePrintArea[2]);
			int _iPageModePrintAreaRY = changeDOTModeV(_baseprintservice.CBM_iPageModePrintArea[3]);

			int _iPageModePrintAreaLXL=_iPageModePrintAreaLX%0x100;
			int _iPageModePrintAreaLXH=_iPageModePrintAreaLX/0x100;
			int _iPageModePrintAreaLYL=_iPageModePrintAreaLY%0x100;
			int _iPageModePrintAreaLYH=_iPageModePrintAreaLY/0x100;

			int _iPageModePrintAreaRXL=_iPageModePrintAreaRX%0x100;
			int _iPageModePrintAreaRXH=_iPageModePrintAreaRX/0x100;
			int _iPageModePrintAreaRYL=_iPageModePrintAreaRY%0x100;
			int _iPageModePrintAreaRYH=_iPageModePrintAreaRY/0x100;

			CBM_PageModeDataInite.append(new byte[]{0x1b,0x57,(byte)_iPageModePrintAreaLXL,(byte)_iPageModePrintAreaLXH,(byte)_iPageModePrintAreaLYL,(byte)_iPageModePrintAreaLYH,(byte)_iPageModePrintAreaRXL,(byte)_iPageModePrintAreaRXH,(byte)_iPageModePrintAreaRYL,(byte)_iPageModePrintAreaRYH});

			// The prefix must come first, because it holds the defaults, page code, font,
			// direction and area that the line buffers rely on.
			CBM_Data.append(CBM_PageModeDataInite.getBytes());

			for(int i=0;i<_lstPrintDataByteArray.size();i++)
			{
				CBM_PageModeData = _lstPrintDataByteArray.get(i);
				if(CBM_PageModeData != null)
					CBM_Data.append(CBM_PageModeData.getBytes());
			}
			CBM_Data.append(new byte[]{0x1b,0x4a,0x00});

		}catch (Exception e) {
			// Any failure is logged and rethrown as JposException 106 with the cause's message;
			// whatever was already appended to CBM_Data stays there.
			_jposlogger.writeErrorLog("DEBUG","createPageModePrint","Exception",e);
			throw new JposException(106, e.getMessage());
		} finally {
			// Resetting both flags here means a later create call writes standard-mode output even
			// after an exception.
			_iPageMode=0;
			_iPageModePrintFlag=0;
		}
		return CBM_Data.getBytes();
	}
	/**
	 * Prints one bitmap in page mode by writing directly to CBM_Data: the direction, the print
	 * area, the vertical offset feeds, the download-and-print image sequence positioned at the
	 * page horizontal position, and a closing ESC J 0. It sets only _iPageModePrintFlag, so
	 * getDownloadImageCommand applies the alignment offset. When the image yields no download
	 * command, only the framing commands are written.
	 */
	public byte[] createPageModePrintBitmap(CBM_BitMapHandler bmpdata) throws JposException {
		_iPageModePrintFlag = 1;
		if (_baseprintservice.CBM_iPageModePrintDirection == 1 ||
				_baseprintservice.CBM_iPageModePrintDirection == 3)
			_iPageModePrintAreaWidth = changeDOTModeH(_baseprintservice.CBM_iPageModePrintArea[2]);
		else
			_iPageModePrintAreaWidth = changeDOTModeV(_baseprintservice.CBM_iPageModePrintArea[3]);
		try {
			if (_baseprintservice.CBM_iPageModePrintDirection == 1) {
				CBM_Data.append(new byte[]{0x1b, 0x54, 0x00});
			} else if (_baseprintservice.CBM_iPageModePrintDirection == 2) {
				CBM_Data.append(new byte[]{0x1b, 0x54, 0x01});
			} else if (_baseprintservice.CBM_iPageModePrintDirection == 3) {
				CBM_Data.append(new byte[]{0x1b, 0x54, 0x02});
			} else if (_baseprintservice.CBM_iPageModePrintDirection == 4) {
				CBM_Data.append(new byte[]{0x1b, 0x54, 0x03});
			}
			int _iPageModePrintAreaLX = changeDOTModeH(_baseprintservice.CBM_iPageModePrintArea[0]);
			int _iPageModePrintAreaLY = changeDOTModeV(_baseprintservice.CBM_iPageModePrintArea[1]);
			int _iPageModePrintAreaRX = changeDOTModeH(_baseprintservice.CBM_iPageModePrintArea[2]);
			int _iPageModePrintAreaRY = changeDOTModeV(_baseprintservice.CBM_iPageModePrintArea[3]);

			int _iPageModePrintAreaLXL = _iPageModePrintAreaLX % 0x100;
			int _iPageModePrintAreaLXH = _iPageModePrintAreaLX / 0x100;
			int _iPageModePrintAreaLYL = _iPageModePrintAreaLY % 0x100;
			int _iPageModePrintAreaLYH = _iPageModePrintAreaLY / 0x100;
			int _iPageModePrintAreaRXL = _iPageModePrintAreaRX % 0x100;
			int _iPageModePrintAreaRXH = _iPageModePrintAreaRX / 0x100;
			int _iPageModePrintAreaRYL = _iPageModePrintAreaRY % 0x100;
			int _iPageModePrintAreaRYH = _iPageModePrintAreaRY / 0x100;

			CBM_Data.append(new byte[]{0x1b, 0x57, (byte) _iPageModePrintAreaLXL, (byte) _iPageModePrintAreaLXH, (byte) _iPageModePrintAreaLYL, (byte) _iPageModePrintAreaLYH, (byte) _iPageModePrintAreaRXL, (byte) _iPageModePrintAreaRXH, (byte) _iPageModePrintAreaRYL, (byte) _iPageModePrintAreaRYH});

			if (_baseprintservice.CBM_iPageModeVerticalPosition > 0) {
				int iVerticalPosition = changeDOTModeV(_baseprintservice.CBM_iPageModeVerticalPosition);

				// Uses the same 255-dot chunking as the text path; for example, 300 dots gives one
				// 255 feed and one 45 feed.
				int iTemp = iVerticalPosition / 0x0ff;
				for (int i = 0; i < iTemp; i++) {
					CBM_Data.append(new byte[]{0x1b, 0x4a, (byte) 0xff});
				}
				CBM_Data.append(new byte[]{0x1b, 0x4a, (byte) (iVerticalPosition - 0xff * iTemp)});
			}
			byte[] downloadCommand = getDownloadImageCommand(bmpdata, changeDOTModeH(_baseprintservice.CBM_iPageModeHorizontalPosition));
			if (downloadCommand != null) {
				CBM_Data.append(downloadCommand);
			}
			CBM_Data.append(new byte[]{0x1b, 0x4a, 0x00});
		} catch (Exception e) {
			_jposlogger.writeErrorLog("DEBUG","createPageModePrintBitmap","Exception",e);
			throw new JposException(106, e.getMessage());
		} finally {
			_iPageMode=0;
			_iPageModePrintFlag=0;
		}
		return CBM_Data.getBytes();
	}

	/**
	 * Prints prebuilt barcode bytes in page mode with the same direction, area and vertical-offset
	 * framing. It then feeds any extra height and positions the symbol horizontally before the
	 * bytes.
	 */
	public byte[] createPageModePrintBarCode(byte[] barcodeData,int iHeight,int iWidth,int xpos, int iPrintType) throws JposException {
		_iPageModePrintFlag=1;
		if(_baseprintservice.CBM_iPageModePrintDirection== 1 ||
				_baseprintservice.CBM_iPageModePrintDirection== 3)
			_iPageModePrintAreaWidth = changeDOTModeH(_baseprintservice.CBM_iPageModePrintArea[2]);
		else
			_iPageModePrintAreaWidth = changeDOTModeV(_baseprintservice.CBM_iPageModePrintArea[3]);
		try {
			if(_baseprintservice.CBM_iPageModePrintDirection== 1) {
				CBM_Data.append(new byte[]{0x1b,0x54,0x00});
			} else if(_baseprintservice.CBM_iPageModePrintDirection== 2) {
				CBM_Data.append(new byte[]{0x1b,0x54,0x01});
			} else if(_baseprintservice.CBM_iPageModePrintDirection== 3) {
				CBM_Data.append(new byte[]{0x1b,0x54,0x02});
			} else if(_baseprintservice.CBM_iPageModePrintDirection== 4) {
				CBM_Data.append(new byte[]{0x1b,0x54,0x03});
			}
			int _iPageModePrintAreaLX = changeDOTModeH(_baseprintservice.CBM_iPageModePrintArea[0]);
			int _iPageModePrintAreaLY = changeDOTModeV(_baseprintservice.CBM_iPageModePrintArea[1]);
			int _iPageModePrintAreaRX = changeDOTModeH(_baseprintservice.CBM_iPageModePrintArea[2]);
			int _iPageModePrintAreaRY = changeDOTModeV(_baseprintservice.CBM_iPageModePrintArea[3]);

			int _iPageModePrintAreaLXL=_iPageModePrintAreaLX%0x100;
			int _iPageModePrintAreaLXH=_iPageModePrintAreaLX/0x100;
			int _iPageModePrintAreaLYL=_iPageModePrintAreaLY%0x100;
			int _iPageModePrintAreaLYH=_iPageModePrintAreaLY/0x100;
			int _iPageModePrintAreaRXL=_iPageModePrintAreaRX%0x100;
			int _iPageModePrintAreaRXH=_iPageModePrintAreaRX/0x100;
			int _iPageModePrintAreaRYL=_iPageModePrintAreaRY%0x100;
			int _iPageModePrintAreaRYH=_iPageModePrintAreaRY/0x100;

			CBM_Data.append(new byte[]{0x1b,0x57,(byte)_iPageModePrintAreaLXL,(byte)_iPageModePrintAreaLXH,(byte)_iPageModePrintAreaLYL,(byte)_iPageModePrintAreaLYH,(byte)_iPageModePrintAreaRXL,(byte)_iPageModePrintAreaRXH,(byte)_iPageModePrintAreaRYL,(byte)_iPageModePrintAreaRYH});

			if(_baseprintservice.CBM_iPageModeVerticalPosition>0) {
				int iVerticalPosition = changeDOTModeV(_baseprintservice.CBM_iPageModeVerticalPosition);

				int iTemp = iVerticalPosition/0x0ff;
				for(int i=0;i<iTemp;i++) {
					CBM_Data.append(new byte[]{0x1b,0x4a,(byte)0xff});
				}
				CBM_Data.append(new byte[]{0x1b,0x4a,(byte)(iVerticalPosition-0xff*iTemp)});
			}
			int xposition = 0;
			// When the requested barcode height exceeds the line height, the difference in dots is
			// fed first; for example, 80 against 24 feeds 56.
			int iGapPrintArea = changeDOTModeV(iHeight)-changeDOTModeV(_baseprintservice.CBM_iRecLineHeight);
			if(iGapPrintArea>0)
			{
				CBM_Data.append(new byte[]{0x1b,0x4a,(byte)iGapPrintArea});
			}
			// Print type -12 adds a further feed of the line height plus 6 dots.
			if(iPrintType==-12)
			{
				int iDocumentGap = changeDOTModeV(_baseprintservice.CBM_iRecLineHeight)+6;
				CBM_Data.append(new byte[]{0x1b,0x4a,(byte)iDocumentGap});
			}

			// An xpos of -3 aligns right and -2 centers, both against the area width using iWidth
			// as dots. For example, width 576 and iWidth 200 centered gives 188. A positive xpos
			// is converted from map units, and anything else falls back to the page horizontal
			// position.
			if(xpos == -3)
			{
				xposition = _iPageModePrintAreaWidth-iWidth;
			} else if(xpos == -2)
			{
				xposition = (_iPageModePrintAreaWidth-iWidth)/2;
			} else if(xpos>0)
			{
				xposition = changeDOTModeH(xpos);
			} else
			{
				xposition = changeDOTModeH(_baseprintservice.CBM_iPageModeHorizontalPosition);
			}
			// A zero offset emits no position command, so the barcode starts wherever the previous
			// command left the head.
			if(xposition!=0)
			{
				int iXpos = xposition%0x100;
				int iXpos_next = xposition/0x100;
				CBM_Data.append(new byte[]{0x1b,0x24,0x00,0x00, 0x1b,0x5c,(byte)iXpos,(byte)iXpos_next});
			}

			CBM_Data.append(barcodeData);

			CBM_Data.append(new byte[]{0x1b,0x4a,0x00});

		}catch (Exception e) {
			_jposlogger.writeErrorLog("DEBUG","createPageModePrintBitmap","Exception",e);
			throw new JposException(106, e.getMessage());
		} finally {
			_iPageMode=0;
			_iPageModePrintFlag=0;
		}
		return CBM_Data.getBytes();
	}
	/**
	 * Page-mode job built from several entries, each a map with a String "PrintData" and an
	 * Integer "RecLineSpacing". A missing spacing fails on unboxing and surfaces as JposException
	 * 106. Output is written only when at least one entry held non-empty text; otherwise CBM_Data
	 * is returned unchanged.
	 */
	public byte[] createPageMode(List<HashMap<String, Object>> data,int iRotateMode) throws JposException {
		_iPageMode=1;
		_iPageModeVertical=1;
		_iPageModeHorizontal=1;
		_iPageModeCharacterSet = _baseprintservice.CBM_iCharacterSet;
		_iCharFontType = _baseprintservice.CBM_iCharFontType;
		_iBeforRotateMode = iRotateMode;
		//	バッファの開始
		CBM_PageModeDataInite = new CBM_PrintDataByteArray();
		CBM_PageModeData = new CBM_PrintDataByteArray();
		//	先頭要素は後で置き換える
		CBM_PageModeData.append(new byte[]{0x1b,0x4a,0x00});
		_lstPrintDataByteArray = new ArrayList<CBM_PrintDataByteArray>();
		_lstPrintDataByteArray.add(CBM_PageModeData);

		String strSingleData = "";
		String strFlg = "1";
		try {
			_mapPageModeLineChrCnt = new HashMap<Integer, HashMap<Integer, HashMap<Integer, HashMap<Integer, HashMap<Integer, Integer>>>>>();		//	PageMode Lineサイズ算出のみ
			for(int i=0;i<data.size();i++){
				Map<String, Object> printEntry = data.get(i);
				String strData = (String)printEntry.get("PrintData");
				// Keeps the text of a lone entry so that the check at 432 can skip output for a
				// single empty string.
				if(i==0 && data.size()==1)
					strSingleData=strData;
				// Each entry's own line spacing sets the ESC J size used when its lines close,
				// even though the prefix at 482 uses the service's spacing.
				_iPageModeRecLineSpacing = changeDOTModeV((Integer)printEntry.get("RecLineSpacing"));
				if(strData!=null && strData.equals("")==false) {
					create(strData, true);
					strFlg="0";
				}
			}
			//LineHeightの最大値を算出する
			if(_lstPrintDataByteArray.size()>0 && strFlg.equals("0") && !(data.size()==1 && strSingleData.length()<1)) {
				int iRecLineSpacingDot = changeDOTModeV(_baseprintservice.CBM_iRecLineSpacing);
				int iPageModeHeightSizeMax=1;
				int iPageMode_str_charHeight_multiple=1;
				int iPageMode_str_charHeight=24;
				int[] iLineHeight = _baseprintservice.convertStrListToIntArray(_baseprintservice.CBM_strRecLineHeightList);
				int[] iLineSpacing = _baseprintservice.convertStrListToIntArray(_baseprintservice.CBM_strRecLineSpacingList);
				Iterator<Integer> KeyIt = _mapPageModeLineChrCnt.keySet().iterator();
				while (KeyIt.hasNext()) {
					Integer keyFontType = KeyIt.next();
					HashMap<Integer,HashMap<Integer,HashMap<Integer,HashMap<Integer,Integer>>>> tmpMap = _mapPageModeLineChrCnt.get(keyFontType);
					Iterator<Integer> KeyIt2 = tmpMap.keySet().iterator();
					while (KeyIt2.hasNext()) {
						Integer keyCharacterSet = KeyIt2.next();
						HashMap<Integer,HashMap<Integer,HashMap<Integer,Integer>>> tmpMap2 = tmpMap.get(keyCharacterSet);
						Iterator<Integer> KeyIt3 = tmpMap2.keySet().iterator();
						while (KeyIt3.hasNext()) {
							HashMap<Integer,HashMap<Integer,Integer>> tmpMap3 = tmpMap2.get(KeyIt3.next());
							Iterator<Integer> KeyIt4 = tmpMap3.keySet().iterator();
							while(KeyIt4.hasNext()) {
								Integer keyV = KeyIt4.next();
								int iCharHeight = iLineHeight[keyFontType];	//	文字高さ
								int iCharSpacing = iLineSpacing[keyFontType];
								if (iPageModeHeightSizeMax < iCharHeight * keyV) {
									iPageModeHeightSizeMax = iCharHeight * keyV;
									iPageMode_str_charHeight_multiple = keyV;
									iPageMode_str_charHeight = iCharHeight;
								}
							}
						}
					}
				}
				_iPageModeHeightSize+=iPageModeHeightSizeMax;
				if(_iPageModeMaxWidthSize<_iPageModeWidthSize) {
					_iPageModeMaxWidthSize=_iPageModeWidthSize;
				}
				// If the last line still holds counted characters, its ESC J 0 is blanked and the
				// buffer is kept at its index. If the text ended on a line break, the empty
				// trailing line instead loses element 0.
				if(_mapPageModeLineChrCnt.size()>0) {
					CBM_PageModeData.byteArray.set(0, new byte[]{});
				} else
					CBM_PageModeData.byteArray.remove(0);
				CBM_PageModeDataInite.append(new byte[]{0x1b,0x4c});
				CBM_PageModeDataInite.append(new byte[]{0x1d,0x50,(byte)0xcb,(byte)0xcb});

				// Rotate mode 258 selects direction parameter 1; every other mode selects 3.
				if (_iBeforRotateMode == 258) {
					CBM_PageModeDataInite.append(new byte[]{0x1b,0x54,0x01});
				} else {
					CBM_PageModeDataInite.append(new byte[]{0x1b,0x54,0x03});
				}

				//	行間隔設定
				CBM_PageModeDataInite.append(new byte[]{0x1b, 0x33, (byte)iRecLineSpacingDot});
				//	印字領域設定 (ESC W)
				int iRecLineWidthDot = changeDOTModeH(_baseprintservice.CBM_iRecLineWidth);
				int iRecLineWidthDotL = iRecLineWidthDot%0x100;
				int iRecLineWidthDotH = iRecLineWidthDot/0x100;

				int _iPageModeWidthSizeMaxL=_iPageModeMaxWidthSize%0x100;
				int _iPageModeWidthSizeMaxH=_iPageModeMaxWidthSize/0x100;

				// The area starts at 0,0; the receipt line width in dots goes in the third pair
				// and the widest page line in the fourth, each as a low and high byte.
				CBM_PageModeDataInite.append(new byte[]{0x1b, 0x57, 0x00, 0x00, 0x00, 0x00,
						(byte) iRecLineWidthDotL, (byte) iRecLineWidthDotH, (byte) _iPageModeWidthSizeMaxL, (byte) _iPageModeWidthSizeMaxH});

				CBM_Data.append(CBM_PageModeDataInite.getBytes());

				for(int i=0;i<_lstPrintDataByteArray.size();i++)
				{
					CBM_PageModeData = _lstPrintDataByteArray.get(i);
					if(CBM_PageModeData != null)
						CBM_Data.append(CBM_PageModeData.getBytes());
				}
				// After the lines, the job ends with a zero feed, the single byte 0x0c and the
				// device's status-auto command.
				CBM_Data.append(new byte[]{0x1b,0x4a,0x00});
				CBM_Data.append(new byte[]{0x0c});
				CBM_Data.append(printerCommands.getStatusAutoCommand());
			}
		}catch (Exception e) {
			_jposlogger.writeErrorLog("DEBUG","createPageMode","Exception",e);
			throw new JposException(106, e.getMessage());
		} finally {
			// Only _iPageMode is reset here, because this method never sets _iPageModePrintFlag.
			_iPageMode=0;
		}
		return CBM_Data.getBytes();
	}

	/**
	 *	 ＣＢＭプリンタ制御データ(1)作成。<br>
	 *   印字データを変換し、含まれる制御コードも解析する。<br>
	 *
	 */
	public byte[] create(String strData, boolean bLastLF)
			throws JposException {

		int iCnt;
		int iPosStrStartIndex;

		// 処理
		iPosStrStartIndex  = -1;

		// Alignment always restarts at left for each string, matching the restore-default command
		// emitted below.
		CBM_bWordChar = false;
		CBM_bNeedFeed = false;
		CBM_iAlignment = 0;
		CBM_bLastLF = bLastLF;

		StringBuffer sbtStr = new StringBuffer(strData);

		// データ変換。
		if(_baseprintservice._RotatePrinted) {
			_baseprintservice._RotatePrinted = false;
			if(_iPageMode == 0)
				CBM_Data.append(printerCommands.getPrintDataOutputCommand());
		}
		if(_iPageMode == 0)
			_iCharFontType = _baseprintservice.CBM_iCharFontType;

		// The rotation and the defaults are resent at the start of every standard-mode string. In
		// page mode the rotation is skipped, and the defaults, page code and font go to the prefix
		// buffer instead of the line.
		if(_iPageMode == 0)
			CBM_Data.append(printerCommands.getRotateCommand(CBM_iRotateMode));

		if(_iPageMode == 0)
			CBM_Data.append(this.getRestoreDefaultCommand());
		else
			CBM_PageModeDataInite.append(this.getRestoreDefaultCommand());


		// ページコード作成。
		if(_iPageMode == 0)
			CBM_Data.append(this.getPageCodeSelectionCommand());
		else
			CBM_PageModeDataInite.append(getPageCodeSelectionCommand());
		// フォントに関するプロパティの作成。
		if(_iPageMode == 0)
			CBM_Data.append(getPropertyRelatedToFont());
		else
			CBM_PageModeDataInite.append(getPropertyRelatedToFont());
		// 行末文字判断。

		int length = sbtStr.length();
		// Each string starts at scale 1 on both axes for width and height measurement, whatever
		// scale the previous string ended with.
		_iPageModeHorizontal=1;
		_iPageModeVertical=1;

		for (iCnt = 0; iCnt < length; iCnt++) {
			char c = sbtStr.charAt(iCnt);
			if (c == '\n') {

				// Flushes a pending run starting at iPosStrStartIndex through setData; nothing in
				// this method sets the index to any value but -1.
				if (iPosStrStartIndex != -1) {
					// ＣＢＭプリンタ制御データ印字文字列追加。
					if(_iPageMode == 0)
						CBM_Data.append(setData(sbtStr.toString(),
								iPosStrStartIndex,
								iCnt));
					else
						CBM_PageModeData.append(setData(sbtStr.toString(),
								iPosStrStartIndex,
								iCnt));

					iPosStrStartIndex = -1;
				}

				// ＣＢＭプリンタ制御データ改行追加。
				if (_iPageMode == 1) {
					// In page mode a '\n' that directly follows another '\n' also writes a raw
					// newline byte into the line buffer before the line is closed.
					if(iCnt > 0) {
						if(sbtStr.charAt(iCnt-1) == c) {
							CBM_PageModeData.append(c);
						}
					}
				}
				// Standard mode first patches any pending mid-line right-alignment offset and then
				// ends the line; page mode closes the line buffer through setPageModeESCJCommand.
				if(_iPageMode == 0) {
					setRightAlignMiddlePosition();
					CBM_Data.append("\n");
				} else
					setPageModeESCJCommand();

				CBM_iCursor = 0;
				this._iLineWidthSize = 0;
				// A '\r' right after '\n' is consumed here, so "\n\r" counts as a single line
				// break.
				if (iCnt < length - 1 &&
						sbtStr.charAt(iCnt + 1) == '\r')
					iCnt++;
				CBM_bLastLF = true;
			} else if (c == '\r') {
				if (iPosStrStartIndex != -1) {
					// ＣＢＭプリンタ制御データ印字文字列追加。
					if(_iPageMode == 0)
						CBM_Data.append(setData(sbtStr.toString(),
								iPosStrStartIndex,
								iCnt));
					else
						CBM_PageModeData.append(setData(sbtStr.toString(),
								iPosStrStartIndex,
								iCnt));

					iPosStrStartIndex = -1;
				}
				// A '\r' at the start of a line, or one directly before '\n', emits nothing; only
				// a mid-line lone '\r' breaks the line and restores the defaults.
				if (CBM_iCursor == 0) {	//	カーソル位置が0にある時
					/* NOP */
				} else {
					if (iCnt < length - 1 &&
							sbtStr.charAt(iCnt + 1) == '\n') {
						/* NOP */
					} else {
						// ＣＢＭプリンタ制御データ改行追加。
						if (CBM_bCanCR){
							if(_iPageMode == 0)
								CBM_Data.append("\r");
							else
								CBM_PageModeData.append("\r");
						} else if(_iPageMode == 0)
							CBM_Data.append("\n");
						else
							CBM_PageModeData.append("\n");

						// Restore default
						if(_iPageMode == 0)
							CBM_Data.append(this.getRestoreDefaultCommand());
						else
							CBM_PageModeData.append(this.getRestoreDefaultCommand());

						CBM_iCursor = 0;
						this._iLineWidthSize = 0;
					}
				}
				CBM_bLastLF = true;
			} else if (c == '\t') {
				// Tabs advance to the next multiple of eight character widths. For example, with
				// 12-dot characters and a width of 100, the width becomes (100/96+1)*96 = 192, and
				// from 0 it becomes 96.
				int iCharWidth = _baseprintservice.convertStrListToIntArray(_baseprintservice.CBM_strCharWidthList)[_iCharFontType];
				if(_iPageMode == 0) {
					_iLineWidthSize = ((_iLineWidthSize / (iCharWidth * 8)) + 1) * (iCharWidth * 8);
					CBM_Data.append("\t");
				} else {
					_iPageModeWidthSize = ((_iPageModeWidthSize/ (iCharWidth * 8)) + 1) * (iCharWidth * 8);
					CBM_PageModeData.append("\t");
				}
			}
			else if (sbtStr.toString().startsWith("\u001b|tL", iCnt)) {
				// LOGO文字列処理。
				sbtStr.insert(iCnt + 4, CBM_CurrentPrinterSetting.getTopLogo());

				length=sbtStr.length();
				iCnt=iCnt + 3;
			} else if (sbtStr.toString().startsWith("\u001b|bL", iCnt)) {
				// LOGO文字列処理。
				sbtStr.insert(iCnt + 4, CBM_CurrentPrinterSetting.getBottomLogo());
				length=sbtStr.length();
				iCnt=iCnt + 3;
			} else if (sbtStr.toString().startsWith("\u001b|", iCnt)) {
				// 制御コード処理。
				if (iPosStrStartIndex != -1) {
					// ＣＢＭプリンタ制御データ印字文字列追加。
					if(_iPageMode == 0)
						CBM_Data.append(setData(sbtStr.toString(),
								iPosStrStartIndex,
								iCnt));
					else
						CBM_PageModeData.append(setData(sbtStr.toString(),
								iPosStrStartIndex,
								iCnt));

					iPosStrStartIndex = -1;
				}
				int[] processedCount = new int[1];
				if(_iPageMode == 0)
					CBM_Data.append(this.checkESC(sbtStr.toString(), (iCnt + 2),
							processedCount));
				else
					CBM_PageModeData.append(this.checkESC(sbtStr.toString(), (iCnt + 2),
							processedCount));

				iCnt = iCnt + processedCount[0];
			} else {
				// 印字文字列設定。
				int iCharWidth = _baseprintservice.convertStrListToIntArray(_baseprintservice.CBM_strCharWidthList)[_iCharFontType];
				// For code page 932, the character is encoded as MS932 and each byte is carried as
				// an ISO-8859-1 char. A lead byte in 0x80–0xFC outside 0xA0–0xDF with a trail byte
				// in 0x40–0xFC other than 0x7F counts as double width and 2 bytes.
				if(_baseprintservice.CBM_iCharacterSet == 932){
					try{
						char[] charBytes = (new String(String.valueOf(c).getBytes("MS932"),"8859_1")).toCharArray();
						if(charBytes.length>=1 &&(charBytes[0]>=0x80 &&charBytes[0]<=0xfc)){
							if(!(charBytes[0]>=0xa0 &&charBytes[0]<=0xdf) && (charBytes[1]>=0x40 && charBytes[1]<0xfd && charBytes[1]!=0x7f)) {
								iCharWidth *=2;
								iCharByteCount = 2;
							}
							else
								iCharByteCount = 1;
						}else
							iCharByteCount=1;
						// In page mode a character that would pass the area width first closes the
						// current line, and its own width then starts the new one; setPageChrCnt
						// then records it under the current font, set, byte count and scales.
						if(_iPageMode == 1) {
							if(_iPageModeWidthSize + (iCharWidth*_iPageModeHorizontal)>_iPageModePrintAreaWidth) {
								setPageModeESCJCommand();
										_iPageModeWidthSize=iCharWidth*_iPageModeHorizontal;
							} else {
								_iPageModeWidthSize+=iCharWidth*_iPageModeHorizontal;
							}
							setPageChrCnt(iCharByteCount);
						} else {
							// In standard mode the width grows by the scaled character width;
							// after a mid-line rA the same amount also adds to the right-aligned
							// width that setRightAlignMiddlePosition later subtracts.
							_iLineWidthSize += iCharWidth*_iPageModeHorizontal;
							if(this._iLineWidthSize<this._iRightAlignStartPos) {
								_iRightAlignWidth=0;
								_iRightAlignStartPos=0;
							}
							if(_iRightAlignStartPos>0) {
								_iRightAlignWidth+=iCharWidth*_iPageModeHorizontal;
							}
						}

						for(int i=0;charBytes.length>i;i++){
							if(_iPageMode == 0)
								CBM_Data.append((byte)charBytes[i]);
							else
								CBM_PageModeData.append((byte)charBytes[i]);
						}
					} catch (Exception e){}

					CBM_iCursor++;
					CBM_bLastLF = false;
				} else {//	SBCS
					// Single-byte path for other character sets: it does the same measuring and
					// wrapping with a byte count of 1 and emits the char's low 8 bits.
					if(_iPageMode == 1) {
						if(_iPageModeWidthSize + (iCharWidth*_iPageModeHorizontal)>_iPageModePrintAreaWidth) {
							setPageModeESCJCommand();
								_iPageModeWidthSize=iCharWidth*_iPageModeHorizontal;
						} else {
							_iPageModeWidthSize+=iCharWidth*_iPageModeHorizontal;
						}
						setPageChrCnt(1);
					} else {
						_iLineWidthSize+=iCharWidth*_iPageModeHorizontal;
						if(this._iLineWidthSize<this._iRightAlignStartPos) {
							_iRightAlignWidth=0;
							_iRightAlignStartPos=0;
						}
						if(_iRightAlignStartPos>0) {
							_iRightAlignWidth+=iCharWidth*_iPageModeHorizontal;
						}
					}
					if(_iPageMode == 0)
						CBM_Data.append((byte)c);
					else
						CBM_PageModeData.append((byte)c);
					CBM_iCursor++;
					CBM_bLastLF = false;
				}
			}
		}

		if(iPosStrStartIndex != -1) {
			// ＣＢＭプリンタ制御データ印字文字列追加。
			if(_iPageMode == 0)
				CBM_Data.append(setData(sbtStr.toString(),
						iPosStrStartIndex,
						sbtStr.length()));
			else
				CBM_PageModeData.append(setData(sbtStr.toString(),
						iPosStrStartIndex,
						sbtStr.length()));

			iPosStrStartIndex = -1;
		}

		// The cursor is cleared when the string ends, so the next create call starts at the
		// beginning of a line.
		if (CBM_iCursor != 0) {
			CBM_iCursor = 0;
		}
		// ＣＢＭプリンタ制御データ(1)を返す。
		return CBM_Data.getBytes();		}

	// メンバー関数

	/**
	 *   制御コードを解析し、対応するＣＢＭプリンタ制御データ(1)を作成する。<br>
	 */
	protected byte[] checkESC(String strPrintData,
			int iPos,         // 制御コードの位置。
			int processedCount[])         // 処理した文字数の返却先。
			throws JposException
	{
		CBM_PrintDataByteArray commandData;
		int iTemp;
		boolean bNumberFlg;
		boolean bEscBackSlashFlg;
		int iCntSearch = 0;
		int iCntAll;

		// メンバと引数の初期化。
		iTemp = 0;
		bNumberFlg = false;
		bEscBackSlashFlg = true;
		iCntAll = 1;
		commandData = new CBM_PrintDataByteArray();

		if (iPos <= strPrintData.length() - 1) {
			if (strPrintData.charAt(iPos) >= '0' &&  strPrintData.charAt(iPos) <= '9') {
				// ESC直後に数値が来た場合

				char ctmp;
				// ESC直後に数値の連続判定。
				int istartpos = iPos;
				try {
					// Reads at most ten digits into iTemp; a further digit stays unread and fails
					// every suffix check. For example, "25lF" gives iTemp 25 and iCntAll 3 before
					// the suffix is added.
					for (iCntSearch = iPos; iCntSearch < istartpos + 10 && iCntSearch < strPrintData.length() ; iCntSearch ++) {
						ctmp = strPrintData.charAt(iCntSearch);
						if ( !(ctmp >= '0' &&  ctmp <= '9')) {
							// 数値以外の場合。
							break;
						}
						// ASCコードから実数値に変換。
						iTemp = iTemp * 10 + (ctmp - '0');
					}
					// 処理文字数を、計算した分、繰り上げる。
					iCntAll = iCntAll + (iCntSearch - istartpos);
					iPos = iCntSearch;
					bNumberFlg = true;
				} catch (Throwable th) {
					// 取り出すことができなかった場合はエラーとして処理。
					processedCount[0] = 1;
					return commandData.getBytes();
				}
			} else if (strPrintData.startsWith("sL", iPos)) {
				iCntAll += 2;
				bEscBackSlashFlg = false;
			} else if (strPrintData.startsWith("bC", iPos)) {                // 強調印刷の設定。
				iCntAll += 2;
				commandData.append(printerCommands.getBold_DoubleStrikeCommand());
				bEscBackSlashFlg = false;
			} else if (strPrintData.startsWith("!bC", iPos)) {                // 強調印刷の解除。
				iCntAll += 3;
				commandData.append(printerCommands.getResetBold_DoubleStrikeCommand());
				bEscBackSlashFlg = false;
			} else if (strPrintData.startsWith("iC", iPos)) {
				iCntAll += 2;
				bEscBackSlashFlg = false;
			} else if (strPrintData.startsWith("!iC", iPos)) {
				iCntAll += 3;
				bEscBackSlashFlg = false;
			} else if (strPrintData.startsWith("rvC", iPos)) {        // 白黒反転印刷の設定。
				iCntAll += 3;
				commandData.append(printerCommands.getReverseCommand());
				bEscBackSlashFlg = false;
			} else if (strPrintData.startsWith("!rvC", iPos)) {        // 白黒反転印刷の解除。
				iCntAll += 4;
				commandData.append(printerCommands.getResetReverseCommand());
				bEscBackSlashFlg = false;
			} else if (strPrintData.startsWith("tbC", iPos)) {
				iCntAll += 3;
				bEscBackSlashFlg = false;
			} else if (strPrintData.startsWith("!tbC", iPos)) {
				iCntAll += 4;
				bEscBackSlashFlg = false;
			} else if (strPrintData.startsWith("tpC", iPos)) {
				iCntAll += 3;
				bEscBackSlashFlg = false;
			} else if (strPrintData.startsWith("!tpC", iPos)) {
				iCntAll += 4;
				bEscBackSlashFlg = false;
			} else if (strPrintData.startsWith("cA", iPos)) {                // 中央配置設定。
				iCntAll += 2;
				// カーソルが0以外でCRが有効の場合。
				if (CBM_iCursor != 0 && CBM_bCanCR) {
					commandData.append("\r");
				}
				commandData.append(printerCommands.getCenterAlignCommand());
				CBM_iAlignment = 1;
				bEscBackSlashFlg = false;
			} else if (strPrintData.startsWith("rA", iPos)) {                // 右配置設定。
				iCntAll += 2;
				// In standard mode a mid-line rA emits a zero horizontal position element and
				// records the current width; setRightAlignMiddlePosition fills in the offset at
				// the next '\n'. At line start, or in page mode, the right-align command is used
				// instead.
				if (CBM_iCursor != 0 && _iPageMode != 1) {
					// 行の途中の場合は位置を後で調整する
					byte[] rightAlignPosition = {0x1b,0x5c,0x00,0x00};
					commandData.append(rightAlignPosition);
					_iRightAlignStartPos=_iLineWidthSize;
					_iRightAlignWidth=0;
				} else
					commandData.append(printerCommands.getRightAlignCommand());
				CBM_iAlignment = 2;
				bEscBackSlashFlg = false;
			} else if (strPrintData.startsWith("N", iPos)) {                    // 配置解除。
				iCntAll++;
				// N restores the defaults and resets the alignment and both measuring scales; a
				// carriage return comes first only when aligned mid-line text exists and
				// CBM_bCanCR is set.
				if (CBM_iAlignment != 0 && CBM_iCursor != 0 && CBM_bCanCR) {
					commandData.append("\r");
					commandData.append(this.getRestoreDefaultCommand());
					CBM_iCursor = 0;
					CBM_bLastLF = true;
				} else
					commandData.append(this.getRestoreDefaultCommand());

				CBM_iAlignment = 0;
				_iPageModeHorizontal = 1;
				_iPageModeVertical = 1;
				bEscBackSlashFlg = false;
			}
		}
		// This second group runs when the first group matched nothing, including when a number
		// came first.
		if (bEscBackSlashFlg){
			if (strPrintData.startsWith("P", iPos)) {
				// Cutting is ignored in page mode: the P is consumed and no bytes are produced.
				if (_iPageMode != 0) {
					processedCount[0] = iCntAll + 1;
					return commandData.getBytes();
				}
				// The cut percentage defaults to 100 and values over 100 are clamped; for example,
				// "50P" cuts at 50 and "150P" cuts at 100.
				if (!bNumberFlg || iTemp > 100) {
					// 数値情報が存在しない場合、または100より大きい場合、100を代入する。
					iTemp = 100;
				}
				iCntAll++;
				// A mid-line cut ends the line first; at line start with no bytes yet,
				// CBM_bNeedFeed is set instead.
				if (CBM_iCursor != 0) {
					commandData.append("\n");
					CBM_iCursor = 0;
				} else if (commandData.length() == 0) {
					CBM_bNeedFeed = true;
				}
				commandData.append(printerCommands.getPaperCutCommand(iTemp));
				CBM_bLastLF = true;
			} else if (strPrintData.startsWith("fP", iPos)) {
				if (_iPageMode != 0) {
					processedCount[0] = iCntAll + 2;
					return commandData.getBytes();
				}
				if (!bNumberFlg || iTemp > 100) {
					// 数値情報が存在しない場合、または100より大きい場合、100を代入する。
					iTemp = 100;
				}
				iCntAll += 2;
				// Feed-and-cut flushes a partial line with a print-output command before cutting;
				// in page mode it is consumed with no output.
				if (!CBM_bLastLF) {
					commandData.append(printerCommands.getPrintDataOutputCommand());
				}
				commandData.append(printerCommands.getFeed_PaperCutCommand(iTemp));
				CBM_bLastLF = true;
			} else if (strPrintData.startsWith("sP", iPos)) {
				if (!bNumberFlg || iTemp > 100) {                // 数値情報が存在しない場合、または100より大きい場合、100を代入する。
					iTemp = 100;
				}
				iCntAll += 2;
				// sP feeds CBM_iRecLinesToPaperCut times the vertical pitch in units and then
				// cuts; unlike P and fP it also runs in page mode.
				commandData.append(printerCommands.getFeedUnitCommand(CBM_iRecLinesToPaperCut *
						CBM_CurrentPrinterSetting.getVPich()));
				commandData.append(printerCommands.getPaperCutCommand(iTemp));
				CBM_bLastLF = true;
			} else if (strPrintData.startsWith("B", iPos)) {
				// ビットマップの印刷。
				iCntAll++;
				// iTemp is the bitmap number. The NVRAM path is used when CBM_iUseNVRAM is 1,
				// unless this is page mode with number 21. Within that path, page mode or rotate
				// modes 257 and 258 skip the bitmap and report 3 characters.
				if (_baseprintservice.CBM_iUseNVRAM == 1 && (_iPageMode != 1 || iTemp != 21)) {
					// NVRAMを使用したビットマップの印刷。
					if (_iPageMode == 1 || _baseprintservice.CBM_iRotateMode == 258 || _baseprintservice.CBM_iRotateMode == 257){
						processedCount[0] = 3;
						return commandData.getBytes();
					}
					if (!CBM_bLastLF) {
						// カレントカーソルが行頭でない場合
						commandData.append(printerCommands.getPrintDataOutputCommand());
					}
					// FlashMemmory画像アドレス印刷。
					commandData.append(printerCommands.getFlashMemoryBitImagePrintCommand(iTemp));
				} else {
					// RAMを使用したビットマップの印刷。
					if(iTemp < 1 || iTemp > CBM_CurrentPrinterSetting.CBM_iTempBmpInfoNum) {
						if(iTemp<900) {
							processedCount[0] = 3;
							return commandData.getBytes();
						}
					}
					if (CBM_CurrentPrinterSetting.CBM_BmpData.containsKey(new Integer(iTemp))) {

						CBM_BitMapHandler bmpdata = (CBM_BitMapHandler) CBM_CurrentPrinterSetting.CBM_BmpData.get(new Integer(iTemp));
						commandData.append(CBM_CurrentPrinterSetting.printerCommand.getFeedUnitCommand(0));

						if(_iPageMode == 1) {
							// In page mode the current line is closed first. The image is placed
							// at the page horizontal position only when that line held no
							// characters, and the position is reset after it. The page height
							// grows by rawHeight+1, and the width by the bitmap's dot width.
							setPageModeESCJCommand();
							int iXpos= 0;

							if(_mapPageModeLineChrCnt.size()==0)
								iXpos = changeDOTModeH(_baseprintservice.CBM_iPageModeHorizontalPosition);
							byte[] downloadCommand = getDownloadImageCommand(bmpdata, iXpos);
							commandData.append(downloadCommand);
							byte resetPosition[] = {0x1b, 0x24, 0x00, 0x00, 0x1b, 0x5c, 0x00, 0x00};
							commandData.append(resetPosition);
							_iPageModeHeightSize += bmpdata.rawHeight+1;
							int iDots = bmpdata.rawWidth*CBM_CurrentPrinterSetting.getBitmapPich();
							if(_iPageModeMaxWidthSize<iDots)
								_iPageModeMaxWidthSize=iDots+1;
						} else {
							// 設定されているビットマップを印刷する。
							if (!CBM_bLastLF) {
								commandData.append(printerCommands.getPrintDataOutputCommand());
							}
							commandData.append(this._baseprintservice.getBitmapCommand(bmpdata, true));
						}
						commandData.append(CBM_CurrentPrinterSetting.printerCommand.getFeedUnitCommand(0));
					}
				}
				CBM_iCursor = 0;
				CBM_bLastLF = true;
			} else if (strPrintData.startsWith("lF", iPos)) {                    // 標準行送り。
				iCntAll += 2;
				if (!bNumberFlg) {
					// 数値情報が存在しない場合。
					iTemp = 1;
				}
				// The line count defaults to 1, and values over 10000 become 9999.
				if (iTemp > 10000) {
					// 10000より大きい場合、9999を代入する。
					iTemp = 9999;
				}
				if(_iPageMode == 0) {
					commandData.append(printerCommands.getFeedLineCommand(iTemp));
				} else {
					// In page mode n lines become n-1 device line feeds written straight into the
					// line buffer, plus the ESC J that closes the line; for example, 3lF gives 2
					// feeds and one line close.
					if(iTemp -1 > 0)
						CBM_PageModeData.append(printerCommands.getFeedLineCommand(iTemp - 1));
					setPageModeESCJCommand();
				}
				CBM_iCursor = 0;
				CBM_bLastLF = true;
			} else if (strPrintData.startsWith("uF", iPos)) {                    // 単位行送り。
				iCntAll += 2;
				if (!bNumberFlg) {
					// 数値情報が存在しない場合の設定。
					iTemp = 1;
				}
				if (iTemp > 10000) {
					// 10000より大きい場合、9999を代入する。
					iTemp = 9999;
				}
				// Unit feed: the converted dots times the vertical pitch are sent in 255-unit
				// steps plus a remainder. For example, 600 gives 255, 255 and 90.
				int iDotLine = this.changeDOTModeV(iTemp) * CBM_CurrentPrinterSetting.getVPich();
				int iTmp = iDotLine/255;
				for(int i=0;i<iTmp;i++) {
					commandData.append(printerCommands.getFeedUnitCommand(255));
				}
				commandData.append(printerCommands.getFeedUnitCommand(iDotLine-(255*iTmp)));
				// 現在のカーソルを 0にする。
				CBM_iCursor = 0;
				CBM_bLastLF = true;
			} else if (strPrintData.startsWith("rF", iPos)) {                // 逆行送り。
				iCntAll += 2;
				if (!bNumberFlg) {                // 数値情報が存在しない場合の設定。
					iTemp = 1;
				}
				commandData.append(printerCommands.getFeedReverseCommand(iTemp));
				// 現在のカーソルを 0にする。
				CBM_iCursor = 0;
				CBM_bLastLF = true;
			} else if (strPrintData.startsWith("E", iPos)) {                // 後続の文字列をそのまま出力。
				// E copies the next n characters (default 1, at most 999) as raw bytes in the
				// platform default charset. n is cut to what remains after the E; for example,
				// with only 2 characters after E, "5E" copies those 2.
				if (!bNumberFlg) {
					iTemp = 1;
				} else {
					// 999を超えた場合は999とする。
					if (iTemp > 999) {
						iTemp = 999;
					}
				}
				if ((strPrintData.length()) <=
						(iPos + iTemp)) {
					iTemp = (strPrintData.length() - 1) - iPos;
				}
				iCntAll += iTemp + 1;
				if (iTemp > 0) {
					commandData.append(strPrintData.substring(iPos + 1, iPos + 1 + iTemp).getBytes());
				}
			} else if (strPrintData.startsWith("R", iPos)) {                // バーコード印刷。
				// R treats the next n characters as barcode parameters checked by
				// CurrentBarCodeSetting. Any failure, including a printer without barcode
				// capability, drops the whole barcode silently but still consumes n+1 characters.
				_bBarcodeFlg = true;
				if (!bNumberFlg) {
					iTemp = 1;
				} else {
					// 999を超えた場合は999とする。
					if (iTemp > 999) {
						iTemp = 999;
					}
				}
				boolean bProcessSwitch = false;
				CBM_PrintDataByteArray printerCommand = new CBM_PrintDataByteArray();
				try {
					if(!_baseprintservice.CBM_bCapRecBarCode)
						throw new JposException(106, "Barcode is not supported.");
					CurrentBarCodeSetting CBM_CurrentBarCodeSetting = new CurrentBarCodeSetting(CBM_strSupportSymbology,CBM_iMapMode,CBM_CurrentPrinterSetting);
					CBM_CurrentBarCodeSetting.checkSettings(strPrintData.substring(iPos + 1, iPos + 1 + iTemp));

					// In standard mode a partial line is flushed and the setting's alignment (-1
					// left, -2 center, -3 right) is applied before the symbol; afterwards the
					// alignment in CBM_iAlignment is restored.
					if (!CBM_bLastLF && _iPageMode==0) {
						commandData.append(printerCommands.getPrintDataOutputCommand());
					}
					if(_iPageMode==0) {
						if (CBM_CurrentBarCodeSetting.iAlignment == -1) {
							printerCommand.append(CBM_CurrentPrinterSetting.printerCommand.getLeftAlignCommand());
						} else if (CBM_CurrentBarCodeSetting.iAlignment == -2) {
							printerCommand.append(CBM_CurrentPrinterSetting.printerCommand.getCenterAlignCommand());
						} else if (CBM_CurrentBarCodeSetting.iAlignment == -3) {
							printerCommand.append(CBM_CurrentPrinterSetting.printerCommand.getRightAlignCommand());
						}
					}
					int defaultLineHeight = _baseprintservice.convertStrListToIntArray(_baseprintservice.CBM_strRecLineHeightList)[_iCharFontType];
					// In page mode, height beyond the font's line height is fed in dots before the
					// symbol, and a text position whose remainder modulo 48 is 1 adds the line
					// height plus 6 dots.
					if(_iPageMode == 1) {
						int iXpos= 0;
						int iGapPrintArea = CBM_CurrentBarCodeSetting.iHeight-defaultLineHeight;
						if(iGapPrintArea>0)
							printerCommand.append(new byte[]{0x1b,0x4a,(byte)iGapPrintArea});
					}
					if(_iPageMode == 1 && CBM_CurrentBarCodeSetting.iTextPosition % 48 == 1) {
						printerCommand.append(new byte[]{0x1b,0x4a,(byte)(defaultLineHeight+6)});
					}
					CreateBarCode barcode = new CreateBarCode(2,CBM_CurrentPrinterSetting);
					// ＣＢＭプリンタ制御データをバッファに設定。
					byte[] tmpb = barcode.create(CBM_CurrentBarCodeSetting.strBarCodeData,
										 CBM_CurrentBarCodeSetting.iSymbology,
										 CBM_CurrentBarCodeSetting.iHeight,
										 CBM_CurrentBarCodeSetting.iWidth,
										 CBM_CurrentBarCodeSetting.iTextPosition,
										 _iCharFontType,
										 changeDOTModeH(_baseprintservice.CBM_iRecLineWidth));
					// With the page print flag set, the symbol is shifted to center (-2), right
					// (-3) or a positive map-unit position, based on the width CreateBarCode
					// reports; zero emits no position.
					if (_iPageModePrintFlag == 1){
						int iXpos= 0;
						if(CBM_CurrentBarCodeSetting.iAlignment == -2) {
							iXpos = (_iPageModePrintAreaWidth - barcode.getWidth())/2;
						} else if(CBM_CurrentBarCodeSetting.iAlignment == -3) {
							iXpos = _iPageModePrintAreaWidth - barcode.getWidth();
						} else if(CBM_CurrentBarCodeSetting.iAlignment  > 0) {
							iXpos = changeDOTModeH(CBM_CurrentBarCodeSetting.iAlignment);
						}
						if(iXpos!=0)
						{
							int iXpos_tmp = iXpos%0x100;
							int iXpos_next = iXpos/0x100;
							printerCommand.append(new byte[]{0x1b,0x24,0x00,0x00, 0x1b,0x5c,(byte)iXpos_tmp,(byte)iXpos_next});
						}
					}
					printerCommand.append(tmpb);


					// In page mode the symbol is followed by a line-height feed, adds its height+1
					// to the page height and the width of the symbol+1 to the max width when
					// wider, and closes the line. Because create evaluated CBM_PageModeData before
					// calling checkESC, these bytes land in the buffer that was current when the
					// sequence began.
					if(_iPageMode == 1){
						printerCommand.append(new byte[]{0x1b,0x4a,(byte)defaultLineHeight});
						this._iPageModeHeightSize += CBM_CurrentBarCodeSetting.iHeight+1;
						if(this._iPageModeMaxWidthSize<barcode.getWidth()) {
							_iPageModeMaxWidthSize=barcode.getWidth()+1;
						}
						setPageModeESCJCommand();
					}
					if(_iPageMode == 1 && CBM_CurrentBarCodeSetting.iTextPosition % 48 == 2)
						printerCommand.append(new byte[]{0x1b,0x4a,(byte)defaultLineHeight});

					if(CBM_iAlignment == 0) {
						printerCommand.append(CBM_CurrentPrinterSetting.printerCommand.getLeftAlignCommand());
					} else if(CBM_iAlignment == 1) {
						printerCommand.append(CBM_CurrentPrinterSetting.printerCommand.getCenterAlignCommand());
					} else if(CBM_iAlignment == 2) {
						printerCommand.append(CBM_CurrentPrinterSetting.printerCommand.getRightAlignCommand());
					}
					printerCommand.append(printerCommands.getStatusAutoCommand());

				} catch (Exception e) {
					bProcessSwitch = true;
					_bBarcodeFlg = false;
				}
				if (!bProcessSwitch) {
					commandData.append(printerCommand.getBytes());
				}
				iCntAll += iTemp + 1;
				_bBarcodeFlg = false;
				CBM_bLastLF = true;
			} else if (strPrintData.startsWith("fT", iPos)) {            // フォントの指定。
				// fT without a number is consumed as a bare prefix. Values 0 and 1 select font 0,
				// 2 selects 1 and 3 selects 2; any other value throws JposException 106 out of
				// create.
				if (!bNumberFlg) {                // 数値情報が存在しない場合。
					processedCount[0] = 1;
					return commandData.getBytes();
				}
				int iFontType = iTemp;
				if (iFontType == 0) {
					iFontType = 0;
				} else if (iFontType == 1) {
					iFontType = 0;
				} else if (iFontType == 2) {
					iFontType = 1;
				} else if (iFontType == 3) {
					iFontType = 2;
				} else {
					throw new JposException(106, "The input value is wrong.");
				}
				_iCharFontType = iFontType;
				iCntAll += 2;
				commandData.append(printerCommands.getFontTypefaceSelectionCommand(iFontType));
				this._baseprintservice.setRecLineCharsMacro(iFontType);
			} else if (strPrintData.startsWith("uC", iPos)) {                    // 下線の設定。
				iCntAll += 2;
				if (!bNumberFlg) {
					iTemp = 1;
				}
				commandData.append(printerCommands.getUnderlineCommand(iTemp));
			} else if (strPrintData.startsWith("rC", iPos)) {            // 印字色の設定。
				iCntAll += 2;
				// rC with no number or with 2 selects the alternate color; any other number resets
				// it.
				if (!bNumberFlg) {
					commandData.append(printerCommands.getAlternateColorCommand());
				} else {
					if (iTemp == 2) {
						commandData.append(printerCommands.getAlternateColorCommand());
					} else {
						commandData.append(printerCommands.getResetAlternateColorCommand());
					}
				}
			} else if (strPrintData.startsWith("sC", iPos)) {
				iCntAll += 2;
			} else if (strPrintData.startsWith("C", iPos)) {        // 文字拡大の設定。
				// 倍角設定の初期化。
				iCntAll++;
				int iHmulti = 1;
				int iVmulti = 1;
				// C sets both measuring scales and the device's double width and height: 1 is
				// normal, 2 double width, 3 double height and 4 both. Any other value, including a
				// missing number (iTemp 0), is consumed as a bare prefix.
				switch (iTemp) {
				case 1:
					_iPageModeHorizontal=1;
					_iPageModeVertical=1;
					break;
				case 2:
					iHmulti = 2;
					_iPageModeHorizontal=2;
					_iPageModeVertical=1;
					break;
				case 3:
					iVmulti = 2;
					_iPageModeVertical=2;
					_iPageModeHorizontal=1;
					break;
				case 4:
					iHmulti = 2;
					iVmulti = 2;
					_iPageModeHorizontal=2;
					_iPageModeVertical=2;
					break;
				default:
					processedCount[0] = 1;
					return commandData.getBytes();

				}
				commandData.append(printerCommands.getWideHeightCommand(iHmulti, iVmulti));
			} else if (strPrintData.startsWith("hC", iPos)) {        // 横方向の倍率設定。
				iCntAll += 2;
				if (!bNumberFlg) {
					iTemp = 1;
				}
				// hC and vC resend both axes, using the stored value of the other axis, and also
				// set the page-mode measuring scale for that axis.
				commandData.append(printerCommands.getScaleHorizontalVerticalCommand(iTemp, vScale));
				// 設定値を格納する。
				hScale = iTemp;
				_iPageModeHorizontal=iTemp;
			} else if (strPrintData.startsWith("vC", iPos)) {        // 縦方向の倍率設定。
				iCntAll += 2;
				if (!bNumberFlg) {
					iTemp = 1;
				}
				commandData.append(printerCommands.getScaleHorizontalVerticalCommand(hScale, iTemp));
				// 設定値を格納する。
				vScale = iTemp;
				_iPageModeVertical=iTemp;

			} else if (strPrintData.startsWith("fC", iPos)) {
				iCntAll += 2;
			}
		}

		// 処理した文字数を返す。
		processedCount[0] = iCntAll;
		return commandData.getBytes();
	}

	// Methods

	/**
	 *   ＣＢＭプリンタ制御データを作成する。<br>
	 *
	 */
	protected String setData(String strPrintData,int iStartPosition, int iEndPosition) {
		// Returns the text between the two indexes, or an empty string if the substring call
		// throws for out-of-range indexes.
		String strReturn = "";
		try {
			strReturn=strPrintData.substring(iStartPosition, iEndPosition);
		} catch (Exception e) {
		}
		return strReturn;
	}

	// Methods

	/**
	 *   変換前座標をドット単位の座標に変換する。<br>
	 *
	 */
	protected int changeDOTModeH(int iValue) {
		// Converts a value in the current map mode to mode 1, which the callers here treat as
		// printer dots.
		return CBM_CurrentPrinterSetting.ConvertMapModeH(CBM_iMapMode, 1,   // 変換後座標モード。
                iValue);             // 変換前座標。
	}

	/**
	 *   変換前座標をドット単位の座標に変換する。<br>
	 *
	 */
	protected int changeDOTModeV(int iValue) {
		return CBM_CurrentPrinterSetting.ConvertMapModeV(CBM_iMapMode, 1,
				iValue); 			     // 変換前座標。
	}

	/**
	 *   初期値設定ＣＢＭプリンタ制御データ(1)を作成する。<br>
	 *
	 */
	protected byte[] getRestoreDefaultCommand()
			throws JposException {
		CBM_PrintDataByteArray commandData = new CBM_PrintDataByteArray();
		// 水平・垂直倍率設定(サイズ)
		hScale = 0;
		vScale = 0;
		// Default reset order: scale 0, left alignment, and bold, underline, alternate color and
		// reverse all off. checkESC emits this on N, create emits it at each string start, and
		// '\r' emits it when it breaks a line.
		commandData.append(printerCommands.getScaleHorizontalVerticalCommand(hScale, vScale));
		// 左寄せの設定。
		commandData.append(printerCommands.getLeftAlignCommand());
		// 強調の解除。
		commandData.append(printerCommands.getResetBold_DoubleStrikeCommand());
		// 下線の解除。
		commandData.append(printerCommands.getResetUnderlineCommand());
		// 印字色の解除。
		commandData.append(printerCommands.getResetAlternateColorCommand());
		// 反転の解除。
		commandData.append(printerCommands.getResetReverseCommand());
		return commandData.getBytes();
	}

	/**
	 *   ページコードを作成する。<br>
	 *
	 */
	protected byte[] getPageCodeSelectionCommand() {
		CBM_PrintDataByteArray commandData = new CBM_PrintDataByteArray();
		commandData.append(printerCommands.getPageCodeCommand(CBM_iCodePage));
		return commandData.getBytes();
	}

	public void set_baseprintservice(BasePrinterService printservice) {
		this._baseprintservice = printservice;
	}

	/**
	 *   フォントに関するプロパティを作成する。<br>
	 *
	 */
	protected byte[]  getPropertyRelatedToFont() {
		CBM_PrintDataByteArray commandData = new CBM_PrintDataByteArray();

		// 基本ピッチの指定。
		commandData.append(printerCommands.getBasicCalculationPitchCommand(CBM_CurrentPrinterSetting.getHDPI(),
				CBM_CurrentPrinterSetting.getVDPI()));
		// 行間隔設定。
		int iRecLineSpacingDot =  changeDOTModeV(_baseprintservice.CBM_iRecLineSpacing);
		commandData.append(printerCommands.getSpecifyLineFeedRate(iRecLineSpacingDot));

		// カレントのフォントを設定する。
		try{
			commandData.append(printerCommands.getFontTypefaceSelectionCommand(_baseprintservice.CBM_iCharFontType));
		}catch(JposException ps){}
		// カレントの文字間隔を設定する。
		try{
			commandData.append(printerCommands.rightSpacingCommand(_baseprintservice.CBM_iCharSpace));
		}catch(JposException ps){}
		// 180度回転指定。
		if (_baseprintservice.CBM_iRotateMode == 259 && _baseprintservice._PageModePrintData.size()==0) {
			commandData.append(printerCommands.getTurn180Command());
		} else {
			commandData.append(printerCommands.getResetTurn180Command());
		}
		// 国際文字セットの設定。
		commandData.append(printerCommands.getSpecifyInternationalCharacterSet(_baseprintservice.CBM_iPrinterLanguage));

		// 漢字モード設定
		if(_baseprintservice.CBM_iCharacterSet == 932) {
			commandData.append(printerCommands.getSpecifyKanjiCharactersCode(1));
		} else {
			commandData.append(printerCommands.getSpecifyKanjiCharactersCode(0));
			commandData.append(printerCommands.getCancelKanjiCharacterMode());
		}
		if(_baseprintservice.CBM_iRecCurrentCartridge == 2)
			commandData.append(printerCommands.getAlternateColorCommand());

		return commandData.getBytes();
	}
	/**
	 * Closes the current page-mode line. It appends an ESC J sized from the line spacing and the
	 * largest vertical scale, fills in the line's alignment slot, adds the tallest character
	 * height to the page height, and opens a new line buffer with fresh counts. Nothing happens
	 * when the line has no counted characters, unless a barcode is being processed at line end.
	 */
	private void setPageModeESCJCommand() {
		// The width is captured before it is reset below, because the alignment command must use
		// the width of the closing line.
		int iLineWidth=_iPageModeWidthSize;
		if (_mapPageModeLineChrCnt.size() > 0 || (CBM_bLastLF && _bBarcodeFlg)) {
			if (_iPageModeMaxWidthSize < _iPageModeWidthSize) {
				_iPageModeMaxWidthSize = _iPageModeWidthSize;
			}
			int iCharHeight;

			//	縦倍率の最大値を求める
			int iMaxVerticalScale=1;
			Iterator<Integer> KeyIt = _mapPageModeLineChrCnt.keySet().iterator();
			while(KeyIt.hasNext()) {
				Integer keyFontType = KeyIt.next();
				HashMap<Integer,HashMap<Integer,HashMap<Integer,HashMap<Integer,Integer>>>> tmpMap = _mapPageModeLineChrCnt.get(keyFontType);
				Iterator<Integer> KeyIt2 = tmpMap.keySet().iterator();
				while(KeyIt2.hasNext()) {
					Integer keyCharacterSet = KeyIt2.next();
					HashMap<Integer,HashMap<Integer,HashMap<Integer,Integer>>> tmpMap2 = tmpMap.get(keyCharacterSet);
					Iterator<Integer> KeyIt3 = tmpMap2.keySet().iterator();
					while(KeyIt3.hasNext()) {
						HashMap<Integer,HashMap<Integer,Integer>> tmpMap3 = tmpMap2.get(KeyIt3.next());
						Iterator<Integer> KeyIt4 = tmpMap3.keySet().iterator();
						while(KeyIt4.hasNext()) {
							Integer keyV = KeyIt4.next();
							if(iMaxVerticalScale<keyV)
								iMaxVerticalScale=keyV;
						}
					}
				}
			}
			// Each extra level of vertical scale adds 3 dots. For example, 30-dot spacing with a
			// largest scale of 2 feeds 33 dots, and a barcode ending the line feeds 30 dots less.
			int iFeedDots = _iPageModeRecLineSpacing+(iMaxVerticalScale*3-3);
			if (CBM_bLastLF && _bBarcodeFlg){	//	バーコードが末尾にある場合は行間隔分を差し引く
				iFeedDots-=_iPageModeRecLineSpacing;
			}
			CBM_PageModeData.append(new byte[]{0x1b,0x4a,(byte)iFeedDots}); 	//ESC J n
			// Writes the current buffer back into the last list slot, which already holds the same
			// buffer.
			_lstPrintDataByteArray.set(_lstPrintDataByteArray.size()-1, CBM_PageModeData);
			this._iPageModeWidthSize= 0;
			//	総当たりで最大の文字高さを算出する。

			KeyIt = _mapPageModeLineChrCnt.keySet().iterator();

			int iPageMode_str_charHeight_multiple=1;
			int iPageModeHeightSizeMax=1;
			int iPageMode_str_charHeight=24;

			int[] iLineHeight = _baseprintservice.convertStrListToIntArray(_baseprintservice.CBM_strRecLineHeightList);
			while (KeyIt.hasNext()) {
				Integer keyFontType = KeyIt.next();
				HashMap<Integer,HashMap<Integer,HashMap<Integer,HashMap<Integer,Integer>>>> tmpMap = _mapPageModeLineChrCnt.get(keyFontType);
				Iterator<Integer> KeyIt2 = tmpMap.keySet().iterator();
				while (KeyIt2.hasNext()) {
					Integer keyCharacterSet = KeyIt2.next();
					HashMap<Integer,HashMap<Integer,HashMap<Integer,Integer>>> tmpMap2 = tmpMap.get(keyCharacterSet);
					Iterator<Integer> KeyIt3 = tmpMap2.keySet().iterator();
					while (KeyIt3.hasNext()) {
						HashMap<Integer,HashMap<Integer,Integer>> tmpMap3 = tmpMap2.get(KeyIt3.next());
						Iterator<Integer> KeyIt4 = tmpMap3.keySet().iterator();
						while(KeyIt4.hasNext()) {
							Integer keyV = KeyIt4.next();
							// Keeps the largest line height of the font times the vertical scale;
							// for example, 24-dot characters at scale 2 give 48, which is added to
							// the page height.
							iCharHeight = iLineHeight[keyFontType];	//	文字高さ
							if(iPageModeHeightSizeMax<iCharHeight*keyV) {
								iPageMode_str_charHeight_multiple=keyV;
								iPageMode_str_charHeight = iCharHeight;
								iPageModeHeightSizeMax = iCharHeight*keyV;
							}
						}
					}
				}

			}
			// The ESC J 0 at element 0 is blanked, so the line starts only with its positioning
			// elements.
			CBM_PageModeData.byteArray.set(0, new byte[] {});
			//	Page幅位置設定を行う
			if(_iPageModePrintFlag == 1){
				byte[] tmpb = getPageModeAlignmentCommand(iLineWidth);
				if(tmpb!=null) {
					CBM_PageModeData.byteArray.set(_iPageModeAlignmentPos, tmpb);
				}
			}
			int iPageMode_character_multiple = 1;
			_mapPageModeLineChrCnt = new HashMap<Integer, HashMap<Integer, HashMap<Integer, HashMap<Integer, HashMap<Integer, Integer>>>>>();		//	PageMode Lineサイズ算出のみ
			_iPageModeHeightSize += iPageModeHeightSizeMax;
			//	次の行のバッファを開始する
			this.CBM_PageModeData = new CBM_PrintDataByteArray();
			_lstPrintDataByteArray.add(this.CBM_PageModeData);
			// The new line starts with the same ESC J 0 placeholder at element 0; with the print
			// flag set it also gets a zero position element at index 1 for its alignment.
			this.CBM_PageModeData.append(new byte[]{0x1b,0x4a,0x00}); 	//ESC J n
			if(_iPageModePrintFlag == 1) {
				CBM_PageModeData.append(new byte[]{0x1b,0x24,0x00,0x00, 0x1b,0x5c,0x00,0x00});
				_iPageModeAlignmentPos = 1;	//	次の行の位置設定は要素1
			}
		}
	}

	/**
	 * Adds one to the count for the current font, character set, given byte count, vertical scale
	 * and horizontal scale, creating any missing map level with a count of 1. Only the map's
	 * non-emptiness and its vertical-scale keys are read elsewhere; failures are rethrown as
	 * JposException 106.
	 */
	private void setPageChrCnt(int iSbcCheck)
		throws JposException {
		try {
			HashMap<Integer,HashMap<Integer,HashMap<Integer,Integer>>> tmpMap = new HashMap<Integer, HashMap<Integer, HashMap<Integer, Integer>>>();		//	文字サイズ 縦幅倍率 横幅倍率 文字数
			HashMap<Integer,HashMap<Integer,Integer>> tmpMap2 = new HashMap<Integer, HashMap<Integer, Integer>>();		//	縦幅倍率 横幅倍率 文字数
			HashMap<Integer,Integer> tmpMap3 = new HashMap<Integer, Integer>();		//	横幅倍率 文字数
			HashMap<Integer,HashMap<Integer,HashMap<Integer,HashMap<Integer,Integer>>>> keyFontType = _mapPageModeLineChrCnt.get(_iCharFontType);		//	文字セット 文字サイズ 縦幅倍率 横幅倍率 文字数
			if(keyFontType==null) {
				//未登録の場合
				tmpMap3.put(_iPageModeHorizontal, 1);
				tmpMap2.put(_iPageModeVertical, tmpMap3);
				tmpMap.put(iSbcCheck, tmpMap2);
				HashMap<Integer,HashMap<Integer,HashMap<Integer,HashMap<Integer,Integer>>>> tmpMap01 = new HashMap<Integer, HashMap<Integer, HashMap<Integer, HashMap<Integer, Integer>>>>();
				tmpMap01.put(_iPageModeCharacterSet, tmpMap);
				_mapPageModeLineChrCnt.put(_iCharFontType, tmpMap01);
			}
			else {
				HashMap<Integer,HashMap<Integer,HashMap<Integer,Integer>>> keyCharacterSet = keyFontType.get(_iPageModeCharacterSet);
				if(keyCharacterSet==null) {
					tmpMap3.put(_iPageModeHorizontal, 1);
					tmpMap2.put(_iPageModeVertical, tmpMap3);
					HashMap<Integer,HashMap<Integer,HashMap<Integer,Integer>>> tmpMap01 = new HashMap<Integer, HashMap<Integer, HashMap<Integer, Integer>>>();
					tmpMap01.put(iSbcCheck, tmpMap2);
					keyFontType.put(_iPageModeCharacterSet, tmpMap01);
					_mapPageModeLineChrCnt.put(_iCharFontType, keyFontType);
				}
				else {
					HashMap<Integer,HashMap<Integer,Integer>> keySetChrSize = keyCharacterSet.get(iSbcCheck);
					if(keySetChrSize==null) {
						tmpMap3.put(_iPageModeHorizontal, 1);
						HashMap<Integer,HashMap<Integer,Integer>> tmpMap01 = new HashMap<Integer, HashMap<Integer, Integer>>();
						tmpMap01.put(_iPageModeVertical, tmpMap3);
						keyCharacterSet.put(iSbcCheck, tmpMap01);
						keyFontType.put(_iPageModeCharacterSet, keyCharacterSet);
						_mapPageModeLineChrCnt.put(_iCharFontType, keyFontType);
					}
					else {
						HashMap<Integer,Integer> keyVertical = keySetChrSize.get(_iPageModeVertical);		//	縦幅倍率が未登録の場合
						if(keyVertical==null) {
							HashMap<Integer,Integer> tmpMap01 = new HashMap<Integer, Integer>();
							tmpMap01.put(_iPageModeHorizontal, 1);
							keySetChrSize.put(_iPageModeVertical, tmpMap01);
							keyCharacterSet.put(iSbcCheck, keySetChrSize);
							keyFontType.put(_iPageModeCharacterSet, keyCharacterSet);
							_mapPageModeLineChrCnt.put(_iCharFontType, keyFontType);
						}
						else {
							Integer keyV = keyVertical.get(_iPageModeHorizontal);		//	横幅倍率が未登録の場合。
							if(keyV==null) {
								keyVertical.put(_iPageModeHorizontal, 1);
								keySetChrSize.put(_iPageModeVertical, keyVertical);
								keyCharacterSet.put(iSbcCheck, keySetChrSize);
								keyFontType.put(_iPageModeCharacterSet, keyCharacterSet);
								_mapPageModeLineChrCnt.put(_iCharFontType, keyFontType);
							}
							else {
								Integer iValue = keyV + 1;
								keyVertical.put(_iPageModeHorizontal, iValue);
								keySetChrSize.put(_iPageModeVertical, keyVertical);
								keyCharacterSet.put(iSbcCheck, keySetChrSize);
								keyFontType.put(_iPageModeCharacterSet, keyCharacterSet);
								_mapPageModeLineChrCnt.put(_iCharFontType, keyFontType);

							}
						}
					}
				}
			}
		} catch (Exception e) {
			_jposlogger.writeErrorLog("DEBUG","setPageChrCnt","Exception",e);
			throw new JposException(106, e.getMessage());
		}
	}

	/**
	 * Fills in the zero position element left by a mid-line rA once the line ends. The offset is
	 * the line width in dots minus the start position minus the right-aligned width. When that
	 * offset is not positive, the element stays zero and the pending state is kept.
	 */
	private void setRightAlignMiddlePosition() {
		if(_iRightAlignStartPos==0)
			return;
		//	右寄せ開始位置を調整する。
		int iLineWidth = changeDOTModeH(_baseprintservice.CBM_iRecLineWidth);
		// For example, a 576-dot line with rA at 120 and 96 dots of right-aligned text gives 360,
		// written as the bytes 104 and 1.
		int iAlignTmp = iLineWidth-_iRightAlignStartPos-_iRightAlignWidth;
		if(iAlignTmp<=0)
			return;
		// Searches CBM_Data backward so that the most recent 4-byte zero position element is the
		// one patched.
		for(int i=CBM_Data.byteArray.size()-1;i>=0;i--)
		{
			byte[] tmpb = (byte[]) CBM_Data.byteArray.elementAt(i);
			if(tmpb.length==4 &&
			tmpb[0]==0x1b && tmpb[1]==0x5c && tmpb[2]==0x00&& tmpb[3]==0x00) {
				int iLower = iAlignTmp%0x100;
				int iHigher = iAlignTmp/0x100;
				this.CBM_Data.byteArray.set(i, new byte[] {0x1b, 0x5c, (byte)iLower, (byte)iHigher} );

				break;
			}
		}
		_iRightAlignWidth=0;
		_iRightAlignStartPos=0;
	}
	/**
	 * Returns a position command that centers (CBM_iAlignment 1) or right-aligns (2) a line of the
	 * given width within the page area. For example, area 576 and width 200 centered gives 188. It
	 * returns null for left alignment or a zero width, leaving the existing element unchanged.
	 */
	private byte[] getPageModeAlignmentCommand(int iLineWidth) {
		byte[] tmpb = null;
		if(iLineWidth>0) {
			if(CBM_iAlignment==1) {
				int iTmp = (_iPageModePrintAreaWidth - iLineWidth)/2;
				int iLower = iTmp%0x100;
				int iHigher = iTmp/0x100;
				tmpb = new byte[]{0x1b, 0x24, 0x00, 0x00, 0x1b, 0x5c, (byte)iLower, (byte)iHigher};
			} else if(CBM_iAlignment==2) {
				int iTmp = _iPageModePrintAreaWidth - iLineWidth;
				int iLower = iTmp%0x100;
				int iHigher = iTmp/0x100;
				tmpb = new byte[]{0x1b, 0x24, 0x00, 0x00, 0x1b, 0x5c, (byte)iLower, (byte)iHigher};
			}
		}
		return tmpb;
	}
	/**
	 * Builds the page-mode image sequence: the image dimensions and data, a feed that moves past
	 * the image, an optional horizontal position, and two fixed closing commands. It returns null
	 * if the bitmap yields no download data or throws.
	 */
	private byte[] getDownloadImageCommand(CBM_BitMapHandler bmpdata, int xpos) {
		byte[] tmpb = null;

		int iRawWidth = bmpdata.rawWidth;
		int iRawHeight = bmpdata.rawHeight;
		// The dimensions are written in byte units: the width is the pixels rounded up to 8, and
		// the height is the pixels rounded up to 32 and then given as four per 32. For example,
		// 100×50 pixels gives 13 and 8.
		int iWidth = (iRawWidth + 7) / 8;
		int iHeight = ((iRawHeight + 31) / 32) * 4;

		int iGap = 0;
		int iDots = bmpdata.rawWidth*CBM_CurrentPrinterSetting.getBitmapPich();

		try {
			tmpb = bmpdata.getBMPDownloadBitImage();
		} catch (JposException e) {
	        return null;
		}
        if(tmpb!=null){
        	CBM_PrintDataByteArray CBM_DL_BMP_Data1 = new CBM_PrintDataByteArray();
	        CBM_DL_BMP_Data1.append(new byte[]{0x1d, 0x2a, (byte)iWidth, (byte)iHeight});	//	GS * x y
	        CBM_DL_BMP_Data1.append(tmpb);

	        // Feeds the image height in dots minus the line height less 3, in 255-dot steps. For
	        // example, a height value of 8 is 64 dots, and with a 24-dot line that feeds 43.
	        int iTmpTmp = iHeight*8-(changeDOTModeV(_baseprintservice.CBM_iRecLineHeight)-3);
	        int iTmp = iTmpTmp/255;
			for(int i=0;i<iTmp;i++) {
				CBM_DL_BMP_Data1.append(new byte[]{0x1b,0x4a,(byte)0xff});
			}
			CBM_DL_BMP_Data1.append(new byte[]{0x1b,0x4a,(byte)(iTmpTmp-255*iTmp)});

			// The current text alignment (center or right) takes precedence over the bitmap's own
			// alignment of -2, -3 or a positive value, which is used as given. When none applies,
			// the caller's xpos is used, and a zero offset emits no position.
			if(_iPageModePrintFlag == 1){
				int iXpos= 0;
				if(CBM_iAlignment == 1) {
					iXpos = (_iPageModePrintAreaWidth - iDots)/2;
				} else if(CBM_iAlignment == 2) {
					iXpos = _iPageModePrintAreaWidth - iDots;
				} else if(bmpdata.alignment == -2) {
					iXpos = (_iPageModePrintAreaWidth - iDots)/2;
				} else if(bmpdata.alignment == -3) {
					iXpos = _iPageModePrintAreaWidth - iDots;
				}else if(bmpdata.alignment > 0) {
					iXpos = bmpdata.alignment;
				} else {
					iXpos = xpos;
				}
				if(iXpos!=0)
				{
					int iXpos_tmp = iXpos%0x100;
					int iXpos_next = iXpos/0x100;
					CBM_DL_BMP_Data1.append(new byte[]{0x1b,0x24,0x00,0x00,0x1b,0x5c,(byte)iXpos_tmp,(byte)iXpos_next});
				}
			}
			CBM_DL_BMP_Data1.append(new byte[]{0x1d,0x2f,0x00});
			CBM_DL_BMP_Data1.append(new byte[]{0x1d, 0x4c, 0x00, 0x00});
           return CBM_DL_BMP_Data1.getBytes();
        }
        return null;
	}
	/**
	 * Reports whether the last parsed output ended at the start of a line; callers can use it to
	 * decide whether a flush is needed.
	 */
	public boolean getLastLF() {
		return CBM_bLastLF;
	}
}
