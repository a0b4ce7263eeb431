package jpos.services;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import jpos.JposException;
import jpos.PortComm.events.DataUpdateListener;
import jpos.PortComm.events.InputErrorListener;
import jpos.PortComm.events.LineStatusListener;
import jpos.PortComm.events.OutputEmptyListener;
import jpos.PortComm.events.OutputErrorListener;
import jpos.PortComm.events.PowerStatusListener;
import jpos.util.JposLogger;

abstract public class BasePrinterService extends CommonService implements POSPrinterService111, LineStatusListener, PowerStatusListener, OutputEmptyListener, OutputErrorListener, DataUpdateListener, InputErrorListener {

    protected int CBM_iCodePage = 0;//code page

    protected int CBM_iRotateMode = 1;//旋转模式
    protected int CBM_iBarcodeRotateMode = 1;//条形码旋转模式
    protected int CBM_iBitmapRotateMode = 1;//bitmap旋转模式
    protected int CBM_iCharFontType = 0;//字体类型

    protected String CBM_strSupportSymbology;//支持条形码类型

    protected int CBM_iCode128Type = 110;//code sets

    protected CurrentPrinterSetting CBM_CurrentPrinterSetting;

    protected IPrinterEquivalentCommands printerCommands = null;

    protected Vector transactionPrint = new Vector();
    protected boolean bTransactionPrint = false;

    protected int CBM_iMapResolution = 0;
    protected String CBM_strCharWidthList = null;

    protected int CBM_iOutputID = 0;
    protected boolean CBM_bAsyncMode = false;
    protected boolean CBM_bCapRecBarCode = false;//是否支持条形码打印
    protected int CBM_iMapMode = 0;

    protected int CBM_iRecLineHeight = 0;
    protected int CBM_iRecLineSpacing = 0;
    protected int CBM_iRecLinesToPaperCut = 0;
    protected int CBM_iRecLineWidth = 0;
    protected int CBM_iRotateSpecial = 0;

    private JposLogger _jposlogger = new JposLogger("jpos.services.BasePrinterService");

    //PageModePrint use's variables
    protected List<HashMap<String, Object>> _PageModePrintData = new ArrayList<>();//打印的内容

    /**
     * Starts at 3, so page mode is off until the state is set to 1.
     */
    private int CBM_iPageModePrintState = 3;//页模式状态，1表示处于页模式

    //存pagemode打印的数据
    protected Vector PageModePrintBuf = new Vector();
    /**
     * Starts true, so the first bitmap needs no flush.
     */
    protected boolean CBM_bLastDataLF = true;//false:最后是字符输出 ，true：最后是控制输出

    /**
     * 返回转换成二进制流数装对象
     *
     * @param strPath bitmap路径
     * @param width   bitmap的宽度
     * @param level   bitmap的位置
     */
    public CBM_BitMapHandler getBitmapImageData(String strPath, int width, int level) throws JposException {
        File file = null;
        boolean isURL = false;

        //1. check input data
        if (strPath != null)
        {
            try
            {
                URL url = new URL(strPath);
                isURL = true;
            }
            catch (Exception e)
            {
            }

            if (isURL)
            {
                if (!g_bWindows)
                {
                    strPath = strPath.replaceAll("file://", "file:///");
                }

                // URI parsing rejects raw spaces, so they are percent-encoded first.
                strPath = strPath.replaceAll(" ", "%20");
                URI uri = null;
                try
                {
                    uri = new URI(strPath);
                    // Throws when the authority is not a valid host and port. That case is
                    // reported as file not found.
                    uri = uri.parseServerAuthority();
                    _jposlogger.writeLog("DEBUG", "getBitmapData", "url" + uri);
                }
                catch (Exception e)
                {
                    throw new JposException(109, "File name not found.");
                }
                // new File(URI) accepts only an absolute file URI with no authority.
                file = new File(uri);
            }
            else
            {
                file = new File(strPath);
            }

            if (!file.exists()) {
                throw new JposException(109, "File name not found.");
            } else {
                String sFileName = file.getName();
                // When the name has no dot, lastIndexOf returns -1, so the whole name is compared
                // as the extension.
                String temp = sFileName.substring(sFileName.lastIndexOf('.') + 1, sFileName.length());
                String sFileType = temp.toLowerCase();

                if (sFileType.equalsIgnoreCase("bmp") || sFileType.equalsIgnoreCase("jpg") || sFileType.equalsIgnoreCase("jpeg") || sFileType.equalsIgnoreCase("png") || sFileType.equalsIgnoreCase("gif")) {
                    ;
                } else {
                    throw new JposException(114,
                            207,
                            "The specifed file is either not a bitmap file, or it is an unsupported format.");
                }
            }
        }
        else
            throw new JposException(106, "File name not found.");

        CBM_BitMapHandler bitMapHandler = new CBM_BitMapHandler();

        int bmpwidth=-1;
        int align = -2;
        // A non-negative width is converted to dots and divided by the bitmap pitch. A negative
        // width goes to the loader unchanged.
        if(width >= 0)
            bmpwidth =changeDotModeH(width)/CBM_CurrentPrinterSetting.getBitmapPich();
        else
            bmpwidth=width;

        // Negative levels are alignment codes (-1..-3 are handled in getBitmapCommand).
        // Non-negative levels are offsets converted to dots.
        if(level < 0)
            align=level;
        else
            align =changeDotModeH(level);

        try{
            bitMapHandler.loadBMPData(file.getPath(), bmpwidth, this.CBM_iMapResolution,align);
        }
        catch (JposException e)
        {
           throw e;
        }
        catch (Exception e)
        {
            throw new JposException(114,207,"The specifed file is either not a bitmap file, or it is an unsupported format.");
        }

        return bitMapHandler;
    }

    /**
     * 获取bitmap数据的打印命令
     *
     * @param bitMapHandler
     * @param tempCodesAvailable
     * @return
     * @throws JposException
     */
    public byte[] getBitmapCommand(final CBM_BitMapHandler bitMapHandler, final boolean tempCodesAvailable)
            throws JposException {

        CBM_PrintDataByteArray printDataByteArray = new CBM_PrintDataByteArray();

        try {

            // Character data still pending is flushed before bitmap commands, so text and image
            // are not mixed on one line. The flag starts true, so the first bitmap sends no flush.
            if (!CBM_bLastDataLF) {
                printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getPrintDataOutputCommand());
                CBM_bLastDataLF = true;
            }

            printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getResetTurn180Command());

            byte[] bBMPBuffer = bitMapHandler.getBMPBytes();
            int istart = bitMapHandler.alignment;
            int pich = CBM_CurrentPrinterSetting.getBitmapPich();

            // Upside-down output applies when the bitmap rotate mode is 259, or when the caller
            // allows the general rotate mode and that is 259. Because the image is turned, the
            // left (-3) and right (-1) codes swap meaning compared with the branch below.
            if (this.CBM_iBitmapRotateMode == 259 || (tempCodesAvailable && this.CBM_iRotateMode == 259)) {

                bBMPBuffer = ShiftRightSpaceBitmapBytes(bBMPBuffer, bitMapHandler.rawWidth, bitMapHandler.width);
                bBMPBuffer = RotateBitmapBytes180(bBMPBuffer);

                if (istart == -2) {
                    printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getCenterAllignCommand());
                } else if (istart == -1) {
                    printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getRightAllignCommand());
                } else if (istart == -3) {
                    printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getLeftAllignCommand());
                } else if (istart < 0) {
                    throw new JposException(106, "Alignment is invalid or too long");
                } else {
                    // An explicit offset is measured from the left edge, but the turned image
                    // needs a right-side gap. The gap is line width in dots minus image width
                    // minus the offset, floored at 0. Example: 576 - 200*1 - 100 = 276.
                    int right = changeDotModeH(CBM_iRecLineWidth) - bitMapHandler.rawWidth * pich;
                    right = right - istart;
                    if (right < 0) {
                        right = 0;
                    }
                    printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getAlignmentSetCommand(right));
                }

            } else {
                if (istart == -2) {
                    printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getCenterAllignCommand());
                } else if (istart == -1) {
                    printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getLeftAllignCommand());
                } else if (istart == -3) {
                    printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getRightAllignCommand());
                } else if (istart < 0) {
                    throw new JposException(106, "Alignment is invalid or too long");
                } else {
                    printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getAlignmentSetCommand(istart));
                }
            }

           printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getFeedUnitCommand(0));

            printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getPrintBitmapCommand(
                    bBMPBuffer, bitMapHandler.rawWidth, bitMapHandler.rawHeight));

            // Resets alignment and offset so that later text is not printed at the bitmap's
            // position.
            printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getLeftAllignCommand());
            printDataByteArray.append(CBM_CurrentPrinterSetting.printerCommand.getAlignmentSetCommand(0));

        } catch(JposException e){
            throw e;

        }catch (Exception e){
            throw new JposException(114,
                    207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.");
        }

        return printDataByteArray.getBytes();
    }

    /**
     * Moves each row's padding bits from the end of the row to its start, so that after
     * RotateBitmapBytes180 the padding lands at the row end again and the image stays flush left.
     * width is bytes per row and must be positive, because rows are counted as bTemp.length /
     * width. Only whole rows are filled, and any trailing bytes stay 0.
     */
    byte [] ShiftRightSpaceBitmapBytes(byte bTemp[], int rawWidth, int width)
    {
        // width:字节数  rawWidth：实际bit位数
        int mov_len    = (8 * width - rawWidth) % 8;
        int mov_shift  = (8 * width - rawWidth) / 8;

        int bit_len = bTemp.length;
        byte[] bBufferOut = new byte[bit_len];

        int   bit_mask = 0;
        // Sets bit_mask to the low mov_len bits, (1 << mov_len) - 1. When mov_len is 0 the mask
        // stays 0, so each byte is copied unshifted.
        switch(mov_len)
        {
            case 1:
                bit_mask = 1;
                break;
            case 2:
                bit_mask = 3;
                break;
            case 3:
                bit_mask = 7;
                break;
            case 4:
                bit_mask = 15;
                break;
            case 5:
                bit_mask = 31;
                break;
            case 6:
                bit_mask = 63;
                break;
            case 7:
                bit_mask = 127;
                break;

        }
        int   bit_mask_low = 0xff-bit_mask;
        int   num = 0;

        for(int int_i=0; int_i < bit_len /width; int_i++) {
            for (int int_ii = 0; int_ii < width; int_ii++) {
                if(int_ii<mov_shift)
                    bBufferOut[num] = 0;
                else
                {
                    byte bCurPix = 0;
                    byte bPriPix = 0;
                    if (int_ii - mov_shift >= 0)
                        bPriPix = (byte)bTemp[num - mov_shift];
                    if (int_ii - mov_shift - 1 >= 0)
                        bCurPix = (byte)bTemp[num - mov_shift - 1];

                    // Each output byte is the source byte's high bits shifted right by mov_len,
                    // joined with the preceding source byte's low mov_len bits moved to the top.
                    // The mask on bPriPix also clears the sign extension from the byte.
                    bBufferOut[num] = (byte) ((bPriPix & bit_mask_low) >> (mov_len ) |
                            (bCurPix & bit_mask) << (8 - mov_len ));
                }
                num++;
            }
        }
        return bBufferOut;
    }

    /**
     * Reversing the byte order and mirroring the bits inside each byte together turn a packed
     * one-bit-per-pixel buffer by 180 degrees. Both the rows and the columns end up reversed.
     */
    byte [] RotateBitmapBytes180(byte bmpBuf[])
    {
        int bit_len = bmpBuf.length;
        byte [] bmpBufRet = new byte [bit_len];

        int last_byte_idx = bit_len-1;
        for(int i=0;i<bit_len;i++)
        {
            byte tmp = (byte)bmpBuf[last_byte_idx-i];
            int TmpRet = 0;

            if((tmp& 0x80) !=0 ) TmpRet |= 0x1;
            if((tmp &0x40) != 0) TmpRet |= 0x2;
            if((tmp&0x20) != 0) TmpRet |= 0x4;
            if((tmp&0x10) != 0) TmpRet |= 0x8;
            if((tmp&0x8) != 0) TmpRet |= 0x10;
            if((tmp&0x4) != 0) TmpRet |= 0x20;
            if((tmp&0x2) != 0) TmpRet |= 0x40;
            if((tmp&0x1) != 0) TmpRet |= 0x80;

            bmpBufRet[i] = (byte)TmpRet;
        }

        return bmpBufRet;
    }

    /**
     * 打印Memory Bitmap
     *
     */
    public void printMemoryBitmap(int station, byte[] pbData,
                                  int type, int width, int mhAlignment) throws JposException {
        _jposlogger.writeTraceTop(0, "printMemoryBitmap", "*data, type=" + type + ", width=" + width + ", alignment" + mhAlignment);
        checkOpenClaimEnable();

        byte[] data = null;
        CBM_PrintDataByteArray printDataByteArray = null;

        try {
            printDataByteArray = getMemoryBitmapData(station, pbData, type,
                    width, mhAlignment);
            data = printDataByteArray.getBytes();
            // Same routing as barcodes: the transaction buffer first, then the async queue with a
            // new output ID, then a direct write.
            if (bTransactionPrint) {
                transactionPrint.add(data);
            } else {
                if (CBM_bAsyncMode) {
                    CBM_iOutputID++;
                    AsyncDataStructure adStructure = new AsyncDataStructure(data, CBM_iOutputID);//value, oid
                    super.addAsyncObject(adStructure);
                    super.notifyJposAsync();
                } else {
                    WriteDataWithStatusCheck(this, data, 1);
                }
            }
        } catch (JposException je) {
            throw je;
        }
        catch (Exception e) {
            throw new JposException(111,"The device can not perform the requested operation");
        }
        _jposlogger.writeTraceMsg("PrintMemoryBitmap success.");
    }

    /**
     * 获取Memory Bitmap的打印数据
     *
     * @param station          打印介质
     * @param pbData
     * @param type
     * @param width
     * @param mhAlignment
     * @return
     * @throws JposException
     */
    public CBM_PrintDataByteArray getMemoryBitmapData(int station, byte[] pbData,
                                  int type, int width, int mhAlignment) throws JposException {
        if (station != 2) {
            throw new JposException(106,
                    "The specified station does not exist.");
        }

        if (pbData == null || pbData.length <= 0) {
            throw new JposException(106,
                    "Bitmap data is null.");
        }

        if (type != 1) {
            throw new JposException(106,
                    "Bitmap type[" + type + "] is unsupported.");
        }
        CBM_PrintDataByteArray printDataByteArray = new CBM_PrintDataByteArray();

        int pwidth=-1;
        int align = -2;
        // A non-negative width is converted to dots and divided by the bitmap pitch. A negative
        // width is passed through unchanged, as in getBitmapImageData.
        if(width >= 0)
            pwidth =changeDotModeH(width)/CBM_CurrentPrinterSetting.getBitmapPich();
        else
            pwidth=width;

        if(mhAlignment < 0)
            align=mhAlignment;
        else
            align =changeDotModeH(mhAlignment);

        CBM_BitMapHandler bitMapHandler = new CBM_BitMapHandler();
        try{
           bitMapHandler.loadBMPData(pbData, pwidth,  this.CBM_iMapResolution,align);
       }
       catch (JposException e)
       {
           throw e;
       }
       catch (Exception e)
       {
           throw new JposException(114,207,"The specifed file is either not a bitmap file, or it is an unsupported format.");
       }
        // Passes false so that only the bitmap rotate mode, not the general rotate mode, decides
        // whether memory bitmaps are turned.
        printDataByteArray.append(getBitmapCommand(bitMapHandler, false));

        return printDataByteArray;
    }

    public synchronized void printBarCode(int station, String data, int symbology,
                             int height, int width, int alignment, int textPosition)
            throws JposException {
        _jposlogger.writeTraceTop(0, "printBarCode", "station=" + station + ", data=" + data
                + ", symbology=" + symbology + ", height=" + height + ", width=" + width
                + ", alignment=" + alignment + ", textPosition=" + textPosition);
        checkOpenClaimEnable();

        if (!CBM_bCapRecBarCode) {
            JposException e = new JposException(106,
                    "An attempt was made to perform an illegal or unsupported operation with the Device, " +
                            "or an invalid parameter value is used.");
            _jposlogger.writeTraceErr(e);
            throw e;
        }

        if (data == null) {
            throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation " +
                    "with the Device, or an invalid parameter value is used.");
        }
        if (station != 2) {
            throw new JposException(106, "The specified station does not exist");
        }

        checkSymbology(symbology);

        if (height <= 0) {
            throw new JposException(106, "Barcode Height is Invalid");
        }

        if (width <= 0) {
            throw new JposException(106, "Barcode Width is Invalid");
        }

        // Accepts offsets of 0 or more and the codes -1..-3. Every other negative value is
        // rejected.
        if (alignment >= 0 || (alignment <= -1 && alignment >= -3)) {

        } else {
            throw new JposException(106, "Barcode Alignment is Invalid");
        }

        // Trimming happens after validation, so the empty check is left to actualPrintBarcode.
        data = data.trim();
        //ok, all check had been made, then commit print barcode
        actualPrintBarcode(station, data, symbology, height, width, alignment, textPosition);
        _jposlogger.writeTraceMsg("printBarCode success.");
    }

    /**
     * 打印Barcode
     *
     * @param station      打印介质
     * @param data
     * @param symbology
     * @param height
     * @param width
     * @param alignment
     * @param textPosition
     * @throws JposException
     */
    public synchronized void actualPrintBarcode(int station, String data,
                                                int symbology, int height, int width, int alignment,
                                                int textPosition) throws JposException {

        CreateBarCode createbarcode = null;
        CBM_PrintDataByteArray printDataByteArray = null;

        byte[] cmdAr = null;

        //根据DotsDots转换
        int heightDots = changeDotModeV(height);
        int widthDots = changeDotModeH(width);
        int alignmentDots;
        if (alignment < 0)
            alignmentDots = alignment;
        else
            alignmentDots = changeDotModeH(alignment);
        int recLineWidth = changeDotModeH( CBM_iRecLineWidth);
        int recLineHeight = changeDotModeV( CBM_iRecLineHeight);

        if (symbology == 110) {
            if(data.length() == 0)
            {
                throw new JposException(106,"Not all characters in data are supported by symbology.");
            }

            // A Code 128 string without its own {A, {B or {C prefix gets one from
            // CBM_iCode128Type. Values 0..2 select A, B or C. Any other value, including the
            // default 110, leaves the data unprefixed.
            if (!data.startsWith("{A") && !data.startsWith("{B")
                    && !data.startsWith("{C")) {
                String strtmp = new String("");
                switch (CBM_iCode128Type) {
                    case 0:
                        strtmp = "{A";
                        break;
                    case 1:
                        strtmp = "{B";
                        break;
                    case 2:
                        strtmp = "{C";
                        break;
                }

                data = strtmp + data;
            }
        }

        byte[] creComm ;

        createbarcode = new CreateBarCode(2, CBM_CurrentPrinterSetting);

        //创建一个JavaPOS驱动需要的数据
        printDataByteArray = new CBM_PrintDataByteArray();

        createbarcode.setFont((byte) (CBM_iCharFontType));

        // Repeated for symbologies other than 110, which skip the check above. printBarCode trims
        // data, so input that was all whitespace fails here.
        if (data.length() == 0){
            throw new JposException(106,"Not all characters in data are supported by symbology.");
        }

        byte[] buf = {0x1b, (byte) 0x4a, 0};
        printDataByteArray.append(buf);
        printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getResetBold_DoubleStrikeCommand());

        //取消带下划线的字符
        printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getResetUnderlineCommand());

        // Text position -12 maps to 1 and -13 maps to 2; anything else means 0. Because the value
        // is 0..2, the % 48 tests below leave it unchanged.
        int iTextPosition = 0;
        if (textPosition == -12)
            iTextPosition = 1;
        else if (textPosition == -13)
            iTextPosition = 2;

        if (alignment == -1) {
            printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getLeftAllignCommand());
        } else if (alignment == -2) {
            printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getCenterAllignCommand());
        } else if (alignment == -3) {
            printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getRightAllignCommand());
        } else if (alignment >= 0) {
            printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getAlignmentSetCommand(alignmentDots));
        }

        cmdAr = createbarcode.create(data,symbology, heightDots,widthDots,iTextPosition,CBM_iCharFontType,recLineWidth);

        // pagemode下打印
        if (CBM_iPageModePrintState == 1) {
            byte[] pagecmd;
            PrintData printDataCreate = new PrintData(this.CBM_CurrentPrinterSetting.printerCommand);
            printDataCreate.setProperties(CBM_iCodePage, CBM_iMapMode, CBM_iRecLinesToPaperCut, 1, CBM_iCharFontType, CBM_strSupportSymbology, CBM_CurrentPrinterSetting);
            printDataCreate.set_baseprintservice(this);
            pagecmd = printDataCreate.createPageModePrintBarCode(cmdAr, height, createbarcode.getWidth(), alignment, textPosition);
            PageModePrintBuf.add(pagecmd);
            return;//如果是pagemode,不在将数据写到printer
        }

        // Barcode rotate modes 258 and 257 skip this inline path. They are recorded at the end of
        // the method as an escape string instead of being sent.
        if (this.CBM_iBarcodeRotateMode != 258 &&
                this.CBM_iBarcodeRotateMode != 257) {

            // This branch runs unless both the special rotation and the barcode rotation are 1 or
            // 259. It sets up an explicit print area sized to the line width and the barcode
            // width.
            if ((this.CBM_iRotateSpecial != 1 &&
                    this.CBM_iRotateSpecial != 259) ||
                    (this.CBM_iBarcodeRotateMode != 1 &&
                            this.CBM_iBarcodeRotateMode != 259)) {

                printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getRotateCommand(1));

                creComm = new byte[]{0x1b, 0x4c};
                printDataByteArray.append(creComm);

                creComm = new byte[]{(byte) 0x1d, 0x50, (byte) 0xcb, (byte) 0xcb};
                printDataByteArray.append(creComm);

                // Widths are sent as low byte then high byte. Example: 576 dots gives 64 and 2.
                // Values above 65535 do not fit.
                int param1 = recLineWidth % 256;
                int param2 = recLineWidth / 256;
                int param3 = createbarcode.getWidth() % 256;
                int param4 = createbarcode.getWidth() / 256;

                creComm = new byte[]{0x1b, 0x57, 0, 0, 0, 0, (byte) param1, (byte) param2,
                        (byte) param3, (byte) param4};
                printDataByteArray.append(creComm);

                if (this.CBM_iRotateSpecial == 258) {
                    creComm = new byte[]{0x1b, 0x54, 0x1};
                    printDataByteArray.append(creComm);
                }

                if (this.CBM_iRotateSpecial == 257) {
                    creComm = new byte[]{0x1b, 0x54, 0x3};
                    printDataByteArray.append(creComm);
                }

                // The byte cast keeps only the low 8 bits, so this feed is correct only for 1..255
                // dots. The same limit applies to linespacing and recLineHeight below.
                int realprintheight = heightDots - recLineHeight - 3;
                if (realprintheight > 0) {
                    creComm = new byte[]{0x1b, 0x4a, (byte) realprintheight};
                    printDataByteArray.append(creComm);
                }
            } else {
                int realreatategmodel = 1;

                if ((this.CBM_iRotateSpecial == 259) ||
                        (this.CBM_iBarcodeRotateMode == 259))
                    realreatategmodel = 259;

                // Rotate the barcode
                printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getRotateCommand(realreatategmodel));
            }

            //在条码前加换行，换行的高度跟现在设定的字体有关
            if ((this.CBM_iRotateSpecial == 257 ||
                    this.CBM_iRotateSpecial == 258) && (iTextPosition % 48 == 1)) {

                // CBM_strCharWidthList needs an entry at index CBM_iCharFontType.
                int[] vtCharFontHeightList = super.convertStrListToIntArray(CBM_strCharWidthList);
                int heightDots1 = vtCharFontHeightList[CBM_iCharFontType];
                int linespacing = recLineHeight + heightDots1;
                byte[] bytes = new byte[]{0x1b, 0x4a, (byte) linespacing};   //换行,高度跟字体有关
                printDataByteArray.append(bytes);
            }

            // Print the sub-barcode
            printDataByteArray.append(cmdAr);

            // Resume the rotate
            if (this.CBM_iRotateSpecial == 257 ||
                    this.CBM_iRotateSpecial == 258) {
                if (iTextPosition % 48 > 0) {
                    byte[] bytes = new byte[]{0x1b, 0x4a, (byte) recLineHeight}; //rRecLineHeight: DOTS
                    printDataByteArray.append(bytes);
                }

                byte[] bytes = new byte[]{0x1b, 0x4a, 0};
                printDataByteArray.append(bytes);

                bytes = new byte[]{0x0a};
                printDataByteArray.append(bytes);

                bytes = new byte[]{0x0c};
                printDataByteArray.append(bytes);
            }

            //恢复正确的打印位置
            printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getLeftAllignCommand());
            printDataByteArray.append(this.CBM_CurrentPrinterSetting.printerCommand.getAlignmentSetCommand(0));

            // printerCommands starts null and must be assigned before a barcode is printed inline.
            byte[] statusCmd = printerCommands.getStatusAutoCommand();
            printDataByteArray.append(statusCmd);

            // Output goes to the transaction buffer when a transaction is open. Otherwise it is
            // queued with the next output ID in async mode, or written and status-checked right
            // away.
            if (bTransactionPrint) {
                transactionPrint.add(printDataByteArray.getBytes());
            } else {
                if (CBM_bAsyncMode) {
                    CBM_iOutputID++;
                    AsyncDataStructure adStructure = new AsyncDataStructure(printDataByteArray.getBytes(),
                            CBM_iOutputID);
                    super.addAsyncObject(adStructure);
                    super.notifyJposAsync();
                } else {
                    WriteDataWithStatusCheck(this, printDataByteArray.getBytes(), 1);
                }
            }
            return;
        }

        //其他旋转模式：把条码转成ESC序列存入_PageModePrintData
        String strBarcode = String.format("Rs%dh%dw%da-1t%dd", symbology, height, width, textPosition) + data;
        HashMap<String, Object> printMap = new HashMap<>();
        printMap.put("PrintData", String.format("\u001b|%d", strBarcode.length()) + strBarcode + "e");
        printMap.put("RecLineSpacing", CBM_iRecLineSpacing);
        _PageModePrintData.add(printMap);
    }

    /**
     * Matching ignores case. Unknown names return 0, the same value as rs232. data must not be
     * null.
     */
    protected int getPortValue(String data) {
        String tempData = data.toLowerCase();
        if (tempData.equals("rs232")) {
            return 0;
        } else if (tempData.equals("parallel")) {
            return 1;
        } else if (tempData.equals("usb")) {
            return 2;
        } else if (tempData.equals("ethernet")) {
            return 3;
        }
        return 0;
    }
}
