package jpos.PortComm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import jpos.PortComm.events.DataUpdateListener;
import jpos.PortComm.events.InputErrorListener;
import jpos.PortComm.events.LineStatusListener;
import jpos.PortComm.events.OutputEmptyListener;
import jpos.PortComm.events.OutputEndEvent;
import jpos.PortComm.events.OutputEndListener;
import jpos.PortComm.events.OutputErrorListener;
import jpos.PortComm.events.PowerStatusListener;
import jpos.config.JposEntry;
import jpos.services.POSPrinterService12;

/**
 * Base class for one physical port. CommControl builds one instance per name and type and shares
 * it, and CBM_openCount counts how many opens are still outstanding.
 */
public abstract class Comm implements IComm, CommConst{
	//conuntを付き、re-open出来きるclass
	public OpenCount CBM_openCount = null;
	//自分のport name
	
	protected String CBM_strPortName = null; 
	//自分のport　type、serialとかethernetとか、、
	protected int CBM_iPortType=0;
	//OutputStream
	protected OutputStream CBM_objOutstream = null; 
	//InputStream
	protected InputStream CBM_objInstream = null; 
	//データ情報を持つObject　{データ、そして、出力することのobject id、retry回数と待み時間}
	protected OutputDataInfo CBM_outputInfo = null; 
	//port controlがprotocolに対して行ないインとネク 
	protected int CBM_iFlowControl=-1;
	//データがportに更新があれば、連絡されるように、用意された listener
	// communicationにだけ使用される。
	protected Vector CBM_vDataUpdateListener = null; 
	// input errorがあれば、受けるrequestのpool
	// communicationにだけ使用される。
	protected Vector CBM_vInputErrorListener = null;	 
	// output時間が长つきて、requestのpool
	protected Vector CBM_vOutputEmptyListener = null; 
	//port controlに関するerrorがあれば、受けるrequestのpool
	protected Vector CBM_vOutputErrorListener = null;
	//　outputがendしてをかどうかの状態に関する状態をrequestを受けるpool
	protected Vector CBM_vOutputEndListener = null; 
	//ロック　ｏｂｊｅｃｔ　
	protected Object CBM_lockObject = null; 
	// 予約ロックＯｂｊｅｃｔ
	protected Object CBM_reserveObject = null;
	// ロックのとき、予約受け付けない
	protected boolean CBM_bReserveFlag = false;
	// データ出力中のようなかどうかを判断
	public static boolean CBM_bOutputData = false;
	// typeと名前で一致した出力データがflashされたかどうかの判断に使用のobject 
	protected Object CBM_objClearFlag = null;
	// open retry timeout
	protected int CBM_iTimeout = 0;
	// open retry wait 
	protected int CBM_iRetryWait = 0;
	// 出反対側のobjectの記載
	protected POSPrinterService12 CBM_pairObject=null;
	//jpos.xml に関する情報全てポインター
	protected JposEntry CBM_JposEntry = null;
	// UIBバースト信号するかどうかフラグ
	protected boolean CBM_bUIBSupportFlowControl = false;
	
	public Object CBM_writeLock = new Object(); // writeDataLock
	public boolean CBM_duringWrite = false;
	
	
	
	//　コンストラクター
	public Comm(String strPort, JposEntry objJposEntry)throws CommControlException
	{
		// Defaults are set first: open retry timeout 1000, retry wait 10, UIB flow control on, and
		// an empty output queue.
		CBM_openCount = new OpenCount();
		CBM_objOutstream = null;
		CBM_objInstream = null;
		CBM_outputInfo = new OutputDataInfo();
		CBM_vDataUpdateListener = null;
		CBM_vInputErrorListener = null;
		CBM_vOutputEmptyListener = null;
		CBM_vOutputErrorListener = null;
		CBM_vOutputEndListener = null;
		CBM_lockObject = null;
		CBM_reserveObject = null;
		CBM_bReserveFlag = false;
		CBM_bOutputData = false;
		CBM_objClearFlag = null;
		CBM_iTimeout = 1000;
		CBM_iRetryWait = 10;
		CBM_JposEntry = null;
		CBM_bUIBSupportFlowControl = true;
		
		//一回以上のリクエストがされるときは、例外を投げる。
		if(CBM_openCount.getValue() !=0){throw new CommControlException(COMM_E_REOPEN);}
		// Lock, reservation and paired printer service always start empty.
		CBM_JposEntry=objJposEntry;
		CBM_lockObject = null;
		CBM_reserveObject = null;
		CBM_bReserveFlag = false;
		CBM_pairObject=null;
	}
	
	/********************************************************************************
	/ methodName  　: isAlive
	/ discription	: portがopen中かどうかを判断するmethod
	/ return value   :  boolean
	/*********************************************************************************/
	public boolean isAlive()
	{
		// True while at least one CommControl.portOpen has not been matched by portClose.
		if(CBM_openCount.getValue() != 0){
			return true;
		}
		else {
			return false;
		}
		
	}
	
	/*****************************************************************************
	/ methodName  　: writeData
	/ discription	: 情報出力methods
	/ return value   : void.
	/	
	/	Exception				:	CommControlException
						   
	/****************************************************************************/
	/**
	 * データ出力
	 * @param owner データをpush　Object
	 * @param data byte[]
	 * @param Id int
	 * @throws CommControlException
	 */
	public void writeData(Object owner, byte[] data, int Id)throws CommControlException
	{
		// Default form: retry -1, queued at the tail, status checked.
		this.writeData(owner, data, Id, -1, false, true);
	}
	/**
	 * データ出力
	 * @param owner データをpush　Object
	 * @param data byte[]
	 * @param Id int
	 * @throws CommControlException
	 */
	public void writeData(Object owner, byte[] data, int Id, int retry)throws CommControlException
	{
		this.writeData(owner, data, Id, retry, false, true);
	}
	/**
	 * データ出力
	 * @param owner データをpush　Object
	 * @param data byte[]
	 * @param Id int
	 * @param retry リトライ
	 * @param headFlag データをheadで保存 or 最後で
	 * @throws CommControlException
	 */
	public void writeData(Object owner, byte[] data, int Id,int retry, boolean headFlag) throws CommControlException
	{
		this.writeData(owner, data, Id, retry, headFlag, true);
	}
	/**
	 * データ出力
	 * @param owner データをpush　Object
	 * @param data byte[]
	 * @param Id int
	 * @param headFlag データをheadで保存 or 最後で
	 * @param isCheckStatus インタンライトかどうかの判断 
	 * @throws CommControlException
	 */
	public void writeData(Object owner, byte[] data, int Id, boolean headFlag, boolean isCheckStatus) throws CommControlException
	{
		this.writeData(owner, data, Id, -1,
					   headFlag, isCheckStatus);
	}
	/**
	 * データ出力
	 * @param owner データをpush　Object
	 * @param data byte[]
	 * @param Id int
	 * @param headFlag データをheadで保存 or 最後で
	 * @param isCheckStatus インタンライトかどうかの判断 
	 * @throws CommControlException
	 */
	public void writeData(Object owner, byte[] data, int Id, int retry,
						  boolean headFlag, boolean isCheckStatus) throws CommControlException {
		
		CBM_duringWrite = true; // 書き込み中
		//前線のdataを出力して、初めて、そして次の連続出力を行くように ロックをかけ 
		synchronized (CBM_writeLock)
		{
			// While CBM_writeLock is held, each caller queues its block and runs outputData before
			// another writer can enter, so blocks from different threads are never queued between
			// each other's output.
			try{
				// 参加拒否(lockか、予約)
				if(CBM_lockObject		!= null && CBM_lockObject		!= owner ||
				   CBM_reserveObject	!= null && CBM_reserveObject	!= owner )
				{
					// A write is refused with COMM_E_LOCKED (1005) when the lock or the
					// reservation belongs to another owner. With neither held, any owner may
					// write.
					throw new CommControlException(COMM_E_LOCKED);
				}
				
				//この表示は、outputdatastructureの中にidと出力port データを入っている。
				PortData objPortData = new PortData(data, Id, isCheckStatus, CBM_iFlowControl);
				OutputDataStructure objOutputStructure = new OutputDataStructure( owner, objPortData);
				// With headFlag true the block goes ahead of data already queued; otherwise it
				// goes after it.
				CBM_outputInfo.setData(objOutputStructure, headFlag);
				
				//出力処理
				this.outputData();
			}finally{
				// Reset whether the write succeeds, is refused or throws.
				CBM_duringWrite = false;
			}
		}
	} 

	/*****************************************************************************
	/ methodName  	: reserveLockWriteData
	/ discription	: 出力に関する予約　method
	/ return value 	:　なし。 
	/	
	/	Exception				: 　CommControlException
	/***************************************************************************/
	public synchronized void reserveLockWriteData(Object owner) throws CommControlException
	{
		//他の予約が成功すれば、 throw COMM_E_LOCK
		if((CBM_lockObject == null && CBM_reserveObject == null)	|| CBM_reserveObject == owner )
		{
			// A reservation is granted only when nothing is locked or reserved, or when this owner
			// already holds it. Reserving again as the same owner is allowed. Refusals use
			// COMM_E_LOCK (10004), not COMM_E_LOCKED.
			CBM_reserveObject = owner;
		}
		else
		{
		  throw new CommControlException(COMM_E_LOCK);
		}
		//他のplaceから出力is　in　されないと判断　かつ　データを持っていない。
		if(CBM_bOutputData == false && CBM_outputInfo.getSize()==0)
		{
			//directly　request to　提携する　objectに enabledを保存
			if(CBM_vOutputEndListener != null)
			{
				// With no output running and an empty queue, a reserver registered as an
				// OutputEndListener is told at once. Otherwise CBM_bReserveFlag marks the
				// reservation as waiting for output to end.
				if(CBM_vOutputEndListener.contains(owner))
				{
					OutputEndEvent objOutputEndEvent = new OutputEndEvent(this);
					((OutputEndListener) owner).outputEndAvailable(objOutputEndEvent);
				}
			}
		}
		else
		{
			//他のplaceから出力is　in　
			CBM_bReserveFlag = true;
		}
	}

	/*****************************************************************************
	/ methodName  : lockWriteData
	/ discription	: データ出力をロックするmethod
	/	
	/	Exception				: CommControlException
	/ return value   :　なし。 
	/****************************************************************************/
	public synchronized void lockWriteData(Object impObject ) throws CommControlException
	{
			// Only the current reserver can take the lock, and only while it is unlocked, so
			// reserveLockWriteData must come first. A second call by the holder returns without
			// change.
			if(CBM_lockObject != impObject )
			{
				//ロック　＞要求かつ　reserveobjectが同じ同義務が名場合、haveロック権限をgivepermission
				if(CBM_lockObject == null && CBM_reserveObject ==	 impObject  )
				{
					//　ロック　＞要求が重複されず。そして・・・だから、予約初期化 true->false
					CBM_bReserveFlag = false;
					// The waiting flag is cleared. The reservation stays with the same owner, so
					// lock and reservation always name one object.
					CBM_lockObject = impObject ;
				}
				else
				{
					throw new CommControlException(COMM_E_LOCK);
				}
			}
		//lockobjectは呼び出しobjectと同義語が場合return 
	}
	/*****************************************************************************
	/ methodName  : unlockWriteData
	/ discription	: ロック　要求処理ｍｅｔｈｏｄ
	/	
	/	Exception				: CommControlException
	/ return value   :なし。 
	/*****************************************************************************/
	public synchronized void unlockWriteData(Object owner) throws CommControlException
	{
		// Either the lock holder or the reserver may release, and both the lock and the
		// reservation are dropped together.
		if(CBM_lockObject != owner && CBM_reserveObject != owner )
		{
			throw new CommControlException(COMM_E_LOCK);
		}
		
		//全ての関連object初期化
		CBM_bReserveFlag = false;
		CBM_lockObject = null;
		CBM_reserveObject = null;
	}
	
	/*****************************************************************************
	/ methodName  : clearWriteData
	/ discription	: 出力止めるmethod
	/ return value :　なし。
	/	
	/	Exception		: CommControlException
						  
	/****************************************************************************/

	public synchronized void clearWriteData(Object impObject) throws
		CommControlException {
		// Drops this owner's queued entries through the Id form with 0.
		this.clearWriteData(impObject, 0);
		// If output is in progress, the owner is recorded so the running output can see that its
		// data was cleared.
		if (CBM_bOutputData) {
			CBM_objClearFlag = impObject;
		}

		// Then discards whatever the port itself still buffers.
		this.clearPortBuffer();

	}

	public synchronized void clearWriteData(Object impObject, int Id) throws
		CommControlException {
		CBM_outputInfo.removeID(impObject, Id);

	}

	/*****************************************************************************
	/ methodName  : clearReadData()
	/ discription	: 入力済みデータを読み捨ててクリアするmethod
	/ return value   : なし。
	/	
	/	Exception			: CommControlException
	/****************************************************************************/
	public synchronized void clearReadData() throws CommControlException
	{
		// Discards only what available() reports at this moment; bytes that arrive later remain.
		// On an IOException nSize stays 0 and nothing is read.
		int nSize = 0;
	    try{
			nSize = CBM_objInstream.available();
		}catch (IOException e){
		}
	        if(nSize == 0){
        	    return ;
        	}
        	byte[] buf = new byte[nSize];

        	try{
			CBM_objInstream.read(buf);
		}catch(IOException e){	
		}
	}

	
	/**************************************************************
	/ methodName  : portclose
	/ discription	: port　closeするmethod
	/ return value   : なし。
	/	
	/	Exception				: CommControlException
					   
	/**************************************************************/
	public synchronized void portClose() throws CommControlException
	{
		// Reference counted. Each portOpen adds one. Only the last close calls closeCommPort,
		// removes the registry entry and empties the queue. Closing a port that is not open does
		// nothing. The registry's lock (the one portOpen holds) is taken first, so an open of this
		// name waits until the close is done.
		synchronized (CommControl.instance())
		{
			//openされていなければ何もしない
			if(CBM_openCount.getValue() == 0)return;
			if(CBM_openCount.getValue() > 1)
			{
				CBM_openCount.decrement();
			}
			else
			{
				try{
					closeCommPort();	// call port close method
				}
				catch(Throwable t)
				{
					// Any failure here becomes code 10000 before the decrement, so the count and
					// the registry entry are left unchanged and the port still counts as open.
					throw new CommControlException(10000);
				}
				//「CommControl」にclose()後、　openCountから　降下
				CBM_openCount.decrement();
				// Once the entry is removed, the next portOpen for this name builds a new
				// instance, with a count that starts from zero.
				CommControl.instance().portClose(CBM_iPortType, CBM_strPortName);
				//port　を止め、データ出力情報　を初期化する
				CBM_outputInfo.setData(null, false);
			}
		}
	}
	
	/**************************************************************
	/ methodName  :checkConnected
	/ discription	:port status管理　受け付け、　listener紹介 input_data_update event　
	/	activate event
	/ return value   : int
	/	
	/	Exception		: CommControlException
	/***************************************************************/
	public abstract int checkConnected() throws CommControlException;


	
	/****************************************************************************/
	/** 
	 * ベンダー名取得
	 * 
	 * @return　byte[]
	 * @throws CommControlException
	 */
	public abstract byte[] getVendorName() throws CommControlException;
	/**
	 * データが出力されたPOSに　interface　statusの更新があれば、反映するlistener
	 * @param listener
	 */
	public abstract void addPowerStatusListener(PowerStatusListener listener);
	/**
	 * データが出力されたPOSに　interface　statusの更新があれば、受け付けないようにするlistener
	 * @param listener
	 */
	public abstract void removePowerStatusListener(PowerStatusListener listener);

	/**
	 * DTR-DSR or CTS-RTS管理する
	 * @param listener
	 */
	public abstract void addLineStatusListener(LineStatusListener listener, int mode);
	
	/**
	 * DTR-DSR or CTS-RTS管理する
	 * @param listener
	 */
	public abstract void removeLineStatusListener(LineStatusListener listener, int mode);
	/**
	 * データを管理〜クラスに入力され、データが到着しすれば、notect
	 * @param listener
	 */
	public void addDataUpdateListener(DataUpdateListener listener)
	{
		// The Vector is created on the first add. A listener already present is not added again.
		// The other add methods follow the same rules.
		if(CBM_vDataUpdateListener == null)
		{
			CBM_vDataUpdateListener = new Vector();
		}
		
		if(!CBM_vDataUpdateListener.contains(listener))
		{
			CBM_vDataUpdateListener.addElement(listener);
		}
	}
	/**
	 * データを管理〜クラスに入力されるデータが到着しa場合、report　を受け付けないようにするlistener
	 * @param listener
	 */
	public void removeDataUpdateListener(DataUpdateListener listener)
	{
		// Removing a listener that was never added, or removing before any add, does nothing.
		if(CBM_vDataUpdateListener != null && CBM_vDataUpdateListener.contains(listener))
		{
			CBM_vDataUpdateListener.removeElement(listener);
			CBM_vDataUpdateListener.trimToSize();
		}
	}
	/**
	 *  inputlistener　登録、　こっちではlistenerway予備
	 * @param listener
	 */
	public void addInputErrorListener(InputErrorListener listener)
	{
		if(CBM_vInputErrorListener == null)
		{
			CBM_vInputErrorListener = new Vector();
		}
		
		if(!CBM_vInputErrorListener.contains(listener))
		{
			CBM_vInputErrorListener.addElement(listener);
		}
	}
	/**
	 *  inputlistener　排除、　こっちではlistenerway予備
	 * @param listener
	 */
	public void removeInputErrorListener(InputErrorListener listener)
	{
		if(CBM_vInputErrorListener != null && CBM_vInputErrorListener.contains(listener))
		{
			CBM_vInputErrorListener.removeElement(listener);
			CBM_vInputErrorListener.trimToSize();
		}
	}
	/**
	 *  output　errorあればnotect listener登録
	 * @param listener
	 */
	public void addOutputErrorListener(OutputErrorListener listener)
	{
		if(CBM_vOutputErrorListener == null)
		{
			CBM_vOutputErrorListener = new Vector();
		}
		
		if(!CBM_vOutputErrorListener.contains(listener))
		{
			CBM_vOutputErrorListener.addElement(listener);
		}
	}
	/**
	 *  output errorあればreport 受け付け排除
	 * @param listener
	 */
	public void removeOutputErrorListener(OutputErrorListener listener)
	{
		if(CBM_vOutputErrorListener != null && CBM_vOutputErrorListener.contains(listener))
		{
			CBM_vOutputErrorListener.removeElement(listener);
			CBM_vOutputErrorListener.trimToSize();
		}
	}
	/**
	 *   outputbufferに入っているデータが全て出力されたら、事を喚起するlistener登録
	 * @param listener
	 */
	public void addOutputEmptyListener(OutputEmptyListener listener)
	{
		if(CBM_vOutputEmptyListener == null)
		{
			CBM_vOutputEmptyListener = new Vector();
		}
		
		if(!CBM_vOutputEmptyListener.contains(listener))
		{
			CBM_vOutputEmptyListener.addElement(listener);
		}
	}
	/**
	 *   outputbufferに入っているデータが全て出力されたら、→REPORT を事受け付けない
	 * @param listener
	 */
	public void removeOutputEmptyListener(OutputEmptyListener listener)
	{
		if(CBM_vOutputEmptyListener != null && CBM_vOutputEmptyListener.contains(listener))
		{
			CBM_vOutputEmptyListener.removeElement(listener);
			CBM_vOutputEmptyListener.trimToSize();
		}
	}
	/**
	 *   出力buffer全体が出現しの状態で呼出。　通常　1byteだけ入っていても　発生
	 * @param listener
	 */
	public void addOutputEndListener(OutputEndListener listener)
	{
		// Listeners here are also called directly by reserveLockWriteData when there is no pending
		// output.
		if(CBM_vOutputEndListener == null)
		{
			CBM_vOutputEndListener = new Vector();
		}
		
		if(!CBM_vOutputEndListener.contains(listener))
		{
			CBM_vOutputEndListener.addElement(listener);
		}
	}
	/**
	 *   出力buffer全体が出現しの状態で呼出。　通常　1byteだけ入っていても　発生
	 * @param listener
	 */
	public void removeOutputEndListener(OutputEndListener listener)
	{
		if(CBM_vOutputEndListener != null && CBM_vOutputEndListener.contains(listener))
		{
			CBM_vOutputEndListener.removeElement(listener);
			CBM_vOutputEndListener.trimToSize();
		}
	}
	/**
	 * Dataを出力するdevicemethod
	 * @throws CommControlException
	 */
	abstract void outputData() throws CommControlException;
	/**
	 * flow controlを確認するmethod
	 */
	abstract boolean checkFlowControl(int Id);

	abstract int getFlowControl();
	
	public abstract int getBaudRate();

	public void setPairDevice(POSPrinterService12 objPOSPrinterService){
		CBM_pairObject = objPOSPrinterService;
	}
	public POSPrinterService12 getPairDevice(){
		return CBM_pairObject;
	}
	/**
	 * ラインステータスsearchmethod
	 * @param lineType
	 * @return
	 * @throws CommControlException
	 */
	public abstract boolean getLineStatus(int lineType) throws CommControlException;


	/**
	 * True unless a subclass changes it after the constructor.
	 */
	public boolean getUIBFlowControlInfo(){
		return CBM_bUIBSupportFlowControl;
	}


	/**
	 * port　bufferを手っ取り早く　処理するmethod
	 */
	public abstract void clearPortBuffer();

	abstract void closeCommPort();


}
