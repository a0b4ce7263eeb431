package jpos.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import jpos.JposException;
import jpos.PortComm.Comm;
import jpos.PortComm.events.DataUpdateListener;
import jpos.PortComm.events.InputErrorListener;
import jpos.PortComm.events.LineStatusListener;
import jpos.PortComm.events.OutputEmptyListener;
import jpos.PortComm.events.OutputErrorListener;
import jpos.PortComm.events.PowerStatusListener;
import jpos.util.JposLogger;

/**
 * Printer service for the receipt station only: every print method accepts station 2 alone. It
 * routes output three ways, in this order: into the open transaction buffer, onto the async queue,
 * or straight to the device with a status check.
 */
public abstract class BasePrinterService extends CommonService implements POSPrinterService111,LineStatusListener,PowerStatusListener,OutputEmptyListener,OutputErrorListener,DataUpdateListener,InputErrorListener
{
	protected int CBM_iCodePage = 0;
	

	protected int CBM_iRotateMode = 1;
	protected int CBM_iOrgRotateMode = 1;
	protected int CBM_iBarcodeRotateMode = 1;
	protected int CBM_iBitmapRotateMode = 1;
	protected int CBM_iCharFontType = 0;
	
	protected String CBM_strSupportSymbology = null;

	protected CurrentPrinterSetting CBM_CurrentPrinterSetting;

	protected IPrinterEquivalentCommands printerCommands = null; //CBM Printer Object 
	
	/**
	 * Byte blocks collected between transactionPrint control 11 and 12. They are sent as one write
	 * when control 12 arrives.
	 */
	protected Vector transactionPrint = new Vector();
	protected boolean bTransactionPrint = false;
	
	protected boolean CBM_bPrintNormalFlag = false;
	protected int CBM_iUseNVRAM = 0;
	protected int CBM_iOutputID = 0;
	
	protected boolean CBM_bAsyncMode = false;

	protected boolean CBM_bCapRecLeft90 = false;
	protected boolean CBM_bCapRecRight90 = false;
	protected int CBM_iMapMode = 0;
	protected int CBM_iRecLineSpacing = 0;
	protected int CBM_iRecLinesToPaperCut = 0;
	
	protected boolean CBM_bCapRecPageMode = true;
	
	protected int CBM_iPageModeStation = 0;
	
	private JposLogger _jposlogger = new JposLogger(
			"jpos.services.BasePrinterService");

	/**
	 * Text and bitmap placeholders collected while a 90-degree rotation is active. They are
	 * flushed by rotatePrint when the rotation changes.
	 */
	protected List<HashMap<String, Object>> _PageModePrintData = new ArrayList<HashMap<String, Object>>();	

	public boolean _RotatePrinted = false;
	
	/**
	 * Only 1 or 3 are ever stored here. 1 means page-mode data is being buffered; 3 means it is
	 * not.
	 */
	private int CBM_iPageModePrintState = 3;
	protected Vector PageModePrintBuf = new Vector();

	/**
	 * Tells the next generated block whether the previous output ended with a line feed.
	 */
	protected boolean CBM_bLastDataLF = true;

	/**
	 * Send command to Printer for Page Mode.
	 * @param control Specifies the Page Mode command to be executed. 
	 * @exception JposException
	 */
	public synchronized void pageModePrint(int control) throws JposException 
	{
		_jposlogger.writeTraceTop(0, "pageModePrint", "control=" + control);
		this.checkOpenClaimEnable();
		
		if (! this.CBM_bCapRecPageMode)
		{
			JposException exception = new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
			_jposlogger.writeTraceErr(exception);
			throw (exception);
		}
		
		// Page mode works only on station 2 and only while no rotation is active.
		if (this.CBM_iPageModeStation != 2 || this.CBM_iRotateMode != 1){
			throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}else{
			// Repeating the current state is a no-op. Unknown control values fall through to the
			// default case and are ignored.
			if (control != this.CBM_iPageModePrintState){
				switch(control){
				case 1:
					this.CBM_iPageModePrintState = control;
					this.PageModePrintBuf = new Vector();
					break;
				case 2:
					// Printing the page is allowed only while buffering, and it leaves the state
					// at 1 so more data can follow.
					if (this.CBM_iPageModePrintState != 1){
						throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
					}else{
						this.PrintPageModeData();
					}
					break;
				case 3:
					this.PrintPageModeData();
					// falls through: leaving page mode also discards the buffer
				case 4:
					// Because state 3 equals control 3 and is skipped above, this throw is reached
					// only by control 4 outside page mode.
					if (this.CBM_iPageModePrintState != 3){
						this.PageModePrintBuf.removeAllElements();
						this.CBM_iPageModePrintState = 3;					
					}else{
						throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
					}
					break;
				default:
					break;
				}
			}
		}
		_jposlogger.writeTraceMsg("pageModePrint success.");
	}

	public synchronized void printTwoNormal(int station, String data1, String data2) throws JposException {
		_jposlogger.writeTraceTop(0,"printTwoNormal (No support)", "station=" + station + ", data1=" + data1 + ", data2=" + data2);
		this.checkOpenClaimEnable();
		throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
	}

	/** Set Image String for Logo. */
	public synchronized void setLogo(int location, String data) throws JposException 
	{
		
		_jposlogger.writeTraceTop(0, "setLogo", "location=" + location + ", data=" + data);
		this.checkOpenClaimEnable();
		
		if (data == null)
		{
			throw new JposException(106, "String data was not specified");
		}

		int datalen = data.length();
		// Each sequence is four characters long, so the last start index checked is datalen-4. A
		// four-character string is checked at index 0 only.
		for (int i = 0; i < (datalen-3); i++){
			// A logo may not contain the top or bottom logo sequences themselves.
			if (data.startsWith("\u001b|tL", i) || data.startsWith("\u001b|bL", i)){
				throw new JposException(106, "An invalid string was specified");
			}
		}
		switch (location){
		case 1: 
			this.CBM_CurrentPrinterSetting.setTopLogo(data);
			break;
		case 2:
			this.CBM_CurrentPrinterSetting.setBottomLogo(data);
			break;
		default:
			throw new JposException(106, "An invalid location was specified");
		}
		_jposlogger.writeTraceMsg("setLogo success.");
	}
	
	public synchronized void transactionPrint(int station, int control) throws JposException
	{
		_jposlogger.writeTraceTop(0, "transactionPrint", "station=" + station + ", control=" + control);
		this.checkOpenClaimEnable();
		if (station != 2)
		{
			throw new JposException(106);
		}

		if (control != 11 && control != 12)
		{
			throw new JposException(106);
		}
		try
		{
			if (control == 11)
			{
				// A second control 11 keeps what is already collected. Control 12 without 11 sends
				// whatever the vector holds, possibly nothing.
				if (!bTransactionPrint)
				{
					bTransactionPrint = true;
					transactionPrint = new Vector();
				}
			}
			else if (control == 12)
			{
				int i, size = this.transactionPrint.size();
				byte[] output;
				CBM_PrintDataByteArray data = new CBM_PrintDataByteArray();
				for (i=0; i<size; i++)
				{
					output = (byte[]) this.transactionPrint.elementAt(i);
					data.append(output);
				}
				byte[] temp = data.getBytes();
				if (CBM_bAsyncMode)
				{
					CBM_iOutputID++;
					super.addAsyncObject(new AsyncDataStructure(temp,CBM_iOutputID));
					super.notifyJposAsync();
				}
				else {
					this.WriteDataWithStatusCheck(this, temp, 1);
				}
				// Transaction mode ends only after a successful send. On failure the collected
				// blocks and the flag are kept.
				bTransactionPrint = false;
				transactionPrint.removeAllElements();
			}
		}
		catch (JposException ex)
		{
			_jposlogger.writeTraceErr(ex);
			throw (ex);
		}
		catch (Exception ex) 
		{
			JposException exception = new JposException(111, "The device can not perform the requested operation");
			_jposlogger.writeTraceErr(exception);
			throw (exception);
		}
		_jposlogger.writeTraceMsg("transactionPrint success.");
	}

	
	
	public synchronized void setBitmap(int bitmapNumber, int station,
			String fileName, int width, int alignment) throws JposException {
		_jposlogger.writeTraceTop(
				0,
				"setBitmap",
				"bitmapNumber=" + bitmapNumber + ", "
						+ "station=" + station + ", "
						+ "fileName=" + fileName + ", "
						+ ", width=" + width + ", "
						+ "alignment=" + alignment +", UseNVRAM="+this.CBM_iUseNVRAM
						);
		
		CBM_BitMapHandler bInfo = null;

		this.checkOpenClaimEnable();

		// Bitmap numbers run from 1 to 20.
		if (bitmapNumber < 1 || bitmapNumber > 20)
		{
			JposException exception = new JposException(106, "Bitmap number is invalid");
			_jposlogger.writeTraceErr(exception);
			throw (exception);
		}
		try
		{
			bInfo = this.getBitmapImageData(fileName, width, alignment);
			
			if( this.CBM_iUseNVRAM != 0 ) {
				
				int		iImageW = bInfo.rawWidth;
				int		iImageH = bInfo.rawHeight;

				int		iMaxW = 0x1ff8;
				int		iMaxH = 0x900;
				
				
				// The NV path allows heights up to 0x900 (2304). The RAM path below stops at 0x8ff
				// (2303).
				if( iImageW > iMaxW || iImageH > iMaxH ) {
					JposException exception = new JposException( 114, 206, "Bitmap size is too big." );
					_jposlogger.writeTraceErr( exception );
					throw ( exception );
				}
				
				bInfo.getBMPFSImage();
				
				/*	Set Bitmap data to Printer.
				 */
				Comm.CBM_bOutputData = true;
				// The output flag is raised before the NV write. The finally block below always
				// lowers it, on failure too.
				Thread.sleep( 500 );
				
				this.CBM_CurrentPrinterSetting.addBMPImage( bitmapNumber, bInfo );
				CBM_PrintDataByteArray printData = new CBM_PrintDataByteArray();
				byte[] temp = {(byte)0x1b, (byte)0x7b, (byte)0x00};
				printData.append(temp);
				
				printData.append(new byte[]{(byte)0x1c, (byte)0x71, (byte)bitmapNumber});

				int iSize = 0;
				
				// Every bitmap up to bitmapNumber is written again: size bytes, then the image
				for(int i = 0;i < bitmapNumber;i++){
					int		widthLow = 0;
					int		widthHigh = 0;
					int		heightLow = 0;
					int		heightHigh = 0;
					
					byte[] temp2 = new byte[1];
					
					try {
						CBM_BitMapHandler		bmpTemp = ( CBM_BitMapHandler ) this.CBM_CurrentPrinterSetting.CBM_BmpData.get(i + 1);
						// Sizes are sent in units of 8 dots, rounded up. Width 300 gives 38, so
						// low 38 and high 0. Height 2100 gives 263, so low 7 and high 1.
						int Width = ( bmpTemp.rawWidth + 7 ) / 8;
						int Height = ( bmpTemp.rawHeight + 7 ) / 8;

						widthLow = Width % 0x100;
						widthHigh = Width / 0x100;
						heightLow = Height % 0x100;
						heightHigh = Height / 0x100;
							
						temp2 = bmpTemp.getBMPFSImage();
						iSize += this.getNVusedSize(temp2.length);
					} catch ( Exception ex ) {
						// a bitmap that can not be read is sent with the values gathered so far
					}
					
					printData.append((byte)widthLow);
					printData.append((byte)widthHigh);
					printData.append((byte)heightLow);
					printData.append((byte)heightHigh);
					
					printData.append(temp2);
				}
					
				// The total is checked after all images are assembled but before anything is
				// written.
				if (iSize >= this.getNVmaxSize()){
					JposException exception = new JposException( 114, 206, "Bitmap size is too big." );
					_jposlogger.writeTraceErr( exception );
					throw ( exception );
				}
				
				printData.append(printerCommands.getStatusAutoCommand());
				
				this.WriteDataWithStatusCheck(this, printData.getBytes(), 1);
		
				// Wait for the printer to finish writing the NV memory
				int iSec = 0;
				if( this.CBM_strPhysicalDeviceName.indexOf("S500") >= 0) {
					// Integer division is used here. iSize 102400 gives 50 s, while 40960 gives
					// 20, which is raised to the 30 s minimum.
					iSec = 50*iSize/102400;
					if(iSec < 30){
						iSec = 30;
					}
				}else{
					// For example, iSize 204800 gives 5+30 = 35 s. Anything below 10 s is raised
					// to 10.
					iSec = 5+15*iSize/102400;
					if(iSec < 10){
						iSec = 10;
					}
				}
				Comm.CBM_bOutputData = true;
				Thread.sleep(iSec * 1000);
				Comm.CBM_bOutputData = false;
				Thread.sleep( 500 );
					
			}else{
				
				int		iImageW = bInfo.rawWidth;
				int		iImageH = bInfo.rawHeight;
				
				int		iMaxW = 0x1ff8;
				int		iMaxH = 0x8ff;
				
				if( iImageW > iMaxW || iImageH > iMaxH ) {
					JposException exception = new JposException( 114, 206, "Bitmap size is too big." );
					_jposlogger.writeTraceErr( exception );
					throw ( exception );
				}

				this.CBM_CurrentPrinterSetting.addBMPImage(bitmapNumber, bInfo);
			}
		}
		catch (JposException ex)
		{
			_jposlogger.writeTraceErr(ex);
			throw (ex);
		}
		catch (Exception ex)
		{
			JposException exception = new JposException(111, "The device can not perform the requested operation");
			_jposlogger.writeTraceErr(exception);
			throw (exception);
		}
		finally
		{
			Comm.CBM_bOutputData = false;
		}
		
		_jposlogger.writeTraceMsg("setBitmap success.");
	}
	
	public synchronized void rotatePrint(int station, int rotation) throws JposException
	{
		_jposlogger.writeTraceTop(0, "printNormal", "station=" + station + ", rotation=" + rotation);
		this.checkOpenClaimEnable();
		
		if ( station!=2 )
		{
			JposException exception = new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
			_jposlogger.writeTraceErr(exception);
			throw (exception);
		}

		int pOldRotateMode = this.CBM_iRotateMode;
		// Only the low 12 bits select the rotation. 257 needs right-90 capability and 258 needs
		// left-90; 1 and 259 are always accepted. Any invalid value throws before state changes.
		switch (rotation & 0xfff){
		case 1:
		case 259:
			break;
		case 257:
			if (!this.CBM_bCapRecRight90){
				JposException exception = new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
				_jposlogger.writeTraceErr(exception);
				throw (exception);
			}
			break;
		case 258:
			if (!this.CBM_bCapRecLeft90){
				JposException exception = new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
				_jposlogger.writeTraceErr(exception);
				throw (exception);
			}
			break;
		default:
			throw new JposException(106, "Invalid value specified for rotation");
		}
		int pOrgRotateMode = rotation;
		rotation = rotation & 0xfff;

		int	CBM_iBarcodeRotateMode;
		int CBM_iBitmapRotateMode;
		// Bit 0x1000 applies the rotation to barcodes and bit 0x2000 to bitmaps. For example,
		// 0x2000|258 (8450) rotates text and bitmaps but leaves barcodes at 1.
		if ((pOrgRotateMode & 0x1000) != 0){
			CBM_iBarcodeRotateMode = rotation;
		}else{
			CBM_iBarcodeRotateMode = 1;
		}
		if ((pOrgRotateMode & 0x2000) != 0){
			CBM_iBitmapRotateMode = rotation;
		}else{
			CBM_iBitmapRotateMode = 1;
		}
		
		// Leaving a rotation for 1 or 259 while the last output did not end in a line feed marks
		// the rotated output as printed. It also treats the line as ended.
		if ((rotation == 1 || rotation == 259) && rotation != this.CBM_iRotateMode && ! this.CBM_bLastDataLF)
		{
			this._RotatePrinted = true;
			this.CBM_bLastDataLF = true;
		}
		// Flush the data collected under the previous rotation
		if (this._PageModePrintData.size() > 0)
		{
			PrintData createData = new PrintData(CBM_CurrentPrinterSetting.printerCommand);
			createData.setProperties(this.CBM_iCodePage,this.CBM_iMapMode,this.CBM_iRecLinesToPaperCut,rotation,this.CBM_iCharFontType,this.CBM_strSupportSymbology,CBM_CurrentPrinterSetting);
			createData.set_baseprintservice(this);
			byte[] data = createData.createPageMode(this._PageModePrintData,pOldRotateMode);
			if (bTransactionPrint){
				transactionPrint.add(data);
			}else if (this.CBM_bAsyncMode && this.CBM_bPrintNormalFlag){
				this.CBM_iOutputID++;
				AsyncDataStructure addData = new AsyncDataStructure(data,CBM_iOutputID);
				this.CBM_bPrintNormalFlag = false;
				super.addAsyncObject(addData);
				super.notifyJposAsync();
			}else{
				this.WriteDataWithStatusCheck(this, data, 1);
			}
			this._PageModePrintData.clear();
			this._PageModePrintData = new ArrayList<HashMap<String,Object>>();
			// Temporary bitmap numbers restart at 900 after each flush. printBitmap counts up from
			// here.
			this.CBM_CurrentPrinterSetting.CBM_iTempRotateBmpInfoNum = 900;
		}
		
		this.CBM_iOrgRotateMode = pOrgRotateMode;
		this.CBM_iRotateMode = rotation;
		this.CBM_iBarcodeRotateMode = CBM_iBarcodeRotateMode;
		this.CBM_iBitmapRotateMode = CBM_iBitmapRotateMode;
		_jposlogger.writeTraceMsg("rotatePrint success.");
	}

	
	public synchronized void printNormal(int station, String data) throws JposException {
		_jposlogger.writeTraceTop(0, "printNormal", "station=" + station + ", data=" + data);
		this.checkOpenClaimEnable();
		
		if (data == null){
			throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}
		if (station != 2)
		{
			throw new JposException(106, "The specified station does not exist");
		}
		// This flag makes ExecPrintImmediate2 use the current rotation and allows transaction or
		// async routing. printImmediate clears it, so its output is always written directly with
		// rotation 1.
		this.CBM_bPrintNormalFlag = true;
		
		// While buffering in page mode, text is kept in PageModePrintBuf and not sent.
		if (this.CBM_iPageModePrintState == 1){
			PrintData createData = new PrintData(CBM_CurrentPrinterSetting.printerCommand);
			createData.setProperties(this.CBM_iCodePage,this.CBM_iMapMode,this.CBM_iRecLinesToPaperCut,1,this.CBM_iCharFontType,this.CBM_strSupportSymbology,CBM_CurrentPrinterSetting);
			createData.set_baseprintservice(this);
			byte[] buf = createData.createPageModePrint(data);
			this.PageModePrintBuf.add(buf);
		}else{
			// An empty string is rejected only on the direct path. The page-mode and rotated paths
			// store it as given.
			if (this.CBM_iRotateMode == 258 || this.CBM_iRotateMode == 257){
				// Rotated text is collected and printed when the rotation changes
				byte[] temp = new byte[3];
				temp[0] = 0x1b;
				temp[1] = 0x7c;
				temp[2] = 0x4E;
				String pdata = new String(temp);
				pdata = pdata.concat(data);
				HashMap<String, Object> addData = new HashMap<String, Object>();
				addData.put("PrintData",pdata);
				addData.put("RecLineSpacing",this.CBM_iRecLineSpacing);
				this._PageModePrintData.add(addData);
				
			}else {
				this.ExecPrintImmediate2(station, data);
			}
		}
		_jposlogger.writeTraceMsg("printNormal success.");
	}
	
	public synchronized void printImmediate(int station, String data) throws JposException
	{
		_jposlogger.writeTraceTop(0, "printImmediate", "station=" + station + ", data=" + data);
		this.CBM_bPrintNormalFlag = false;
		this.ExecPrintImmediate2(station, data);
		_jposlogger.writeTraceMsg("printImmediate success.");
	}
	
	private synchronized void ExecPrintImmediate2(int station, String data) throws JposException{
		this.checkOpenClaimEnable();
		if (data == null)
		{
			throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		if (data.length() <= 0)
		{
			throw new JposException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		if (station != 2)
		{
			throw new JposException(106, "The specified station does not exist.");
		}

		PrintData createData = new PrintData(CBM_CurrentPrinterSetting.printerCommand);
		int sendRotate = 1;
		if (this.CBM_bPrintNormalFlag)
		{
			sendRotate = this.CBM_iRotateMode;
		}
		
		createData.setProperties(this.CBM_iCodePage,this.CBM_iMapMode,this.CBM_iRecLinesToPaperCut,sendRotate,this.CBM_iCharFontType,this.CBM_strSupportSymbology,CBM_CurrentPrinterSetting);
		createData.set_baseprintservice(this);
		byte[] outBuf = createData.create(data,this.CBM_bLastDataLF);

		// Transaction mode takes precedence over async mode. Both branches consume the flag, while
		// the direct write leaves it set.
		if (bTransactionPrint && this.CBM_bPrintNormalFlag)
		{
			this.CBM_bPrintNormalFlag = false;
			transactionPrint.add(outBuf);
		}
		else if (CBM_bAsyncMode && this.CBM_bPrintNormalFlag)
		{
			this.CBM_iOutputID++;
			AsyncDataStructure asyncAdd = new AsyncDataStructure(outBuf,CBM_iOutputID);
			this.CBM_bPrintNormalFlag = false;
			super.addAsyncObject(asyncAdd);
			super.notifyJposAsync();
		}
		else
		{
			WriteDataWithStatusCheck(this, outBuf, 1);
		}
		
		// This must follow create, since the next block depends on how this one ended.
		CBM_bLastDataLF = createData.getLastLF();
	}


	public synchronized void printBitmap( int station, String fileName, int width, int alignment ) throws JposException {
		_jposlogger.writeTraceTop( 0, "printBitmap", "station=" + station + ", fileName=" + fileName + ", width=" + width + ", alignment=" + alignment );
		this.checkOpenClaimEnable();

		if (station != 2){
			throw new JposException(106, "The specified station does not exist.");
		}
		try{
			CBM_BitMapHandler bInfo = this.getBitmapImageData(fileName, width, alignment);
			
			if (this.CBM_iPageModePrintState == 1){
				PrintData createData = new PrintData(CBM_CurrentPrinterSetting.printerCommand);
				createData.setProperties(this.CBM_iCodePage,this.CBM_iMapMode,this.CBM_iRecLinesToPaperCut,1,this.CBM_iCharFontType,this.CBM_strSupportSymbology,CBM_CurrentPrinterSetting);
				createData.set_baseprintservice(this);
				byte[] buf = createData.createPageModePrintBitmap(bInfo);
				this.PageModePrintBuf.add(buf);
			}else{
				// Unlike printNormal, bitmaps go to the async queue without requiring
				// CBM_bPrintNormalFlag.
				if (this.CBM_iBitmapRotateMode != 258 && this.CBM_iBitmapRotateMode != 257){
					
					byte[] bmpBuff = this.getBitmapCommand(bInfo, false);
					if (bTransactionPrint){
						transactionPrint.add(bmpBuff);
					}else if (CBM_bAsyncMode){
						this.CBM_iOutputID++;
						AsyncDataStructure asyncAdd = new AsyncDataStructure(bmpBuff,CBM_iOutputID);
						super.addAsyncObject(asyncAdd);
						super.notifyJposAsync();
					}else {
						_jposlogger.writeByteDataLog("DEBUG", "printBitmap", "writeData", bmpBuff);
						WriteDataWithStatusCheck(this, bmpBuff, 1);
					}
				}
				else { // rotated bitmaps are stored under a temporary number and printed with the rotated data
					// The image is stored under the next temporary number, and a bitmap escape
					// naming that number is collected with the rotated text.
					int TmpBmpNum = this.CBM_CurrentPrinterSetting.CBM_iTempRotateBmpInfoNum;
					this.CBM_CurrentPrinterSetting.addBMPImage(TmpBmpNum,bInfo);
					HashMap<String,Object> addData = new HashMap<String,Object>();
					addData.put("PrintData",String.format("\u001b|%dB", Integer.valueOf(TmpBmpNum)));
					addData.put("RecLineSpacing",this.CBM_iRecLineSpacing);
					this._PageModePrintData.add(addData);
					this.CBM_CurrentPrinterSetting.CBM_iTempRotateBmpInfoNum++;
				}
			}
		}catch (JposException ex) {
				_jposlogger.writeTraceErr(ex);
				throw(ex);
		}catch(Exception ex) {
				JposException exception = new JposException(111, "The device can not perform the requested operation");
				_jposlogger.writeTraceErr(exception);
				throw(exception);
		}
		finally {_jposlogger.writeLog("DEBUG", "printBitmap", "end");}
		_jposlogger.writeTraceMsg("printBitmap success.");
	}
}
