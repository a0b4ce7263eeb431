/*
 * Drives a USB printer through four native methods: it opens the device, keeps a background thread
 * reading from it, and turns received bytes into events for DataUpdateListeners. The constructor
 * finds a device id and model name from the PhysicalDevice entry, opens the device and starts the
 * read thread. The read thread reopens the device after a failed read and, when
 * BasePrinterService.NeedStat is set, runs the version, manufacturer and model queries. The
 * replies are stored in BasePrinterService.RetStat. CBM_shouldContinue and CBM_usbWinDeviceHandle
 * are shared by the caller's thread and the read thread.
 */
package jpos.PortComm;

import java.util.Enumeration;
import java.util.Vector;

import jpos.PortComm.events.DataUpdateEvent;
import jpos.PortComm.events.DataUpdateListener;
import jpos.PortComm.events.LineStatusListener;
import jpos.PortComm.events.PowerStatusListener;
import jpos.config.JposEntry;
import jpos.services.BasePrinterService;

public class USBWinComm extends Comm {
	/**
	 * Zero means no open device: after a failed open, after closeCommPort, and after the read
	 * thread detects a disconnect.
	 */
	protected long CBM_usbWinDeviceHandle = 0;
	/**
	 * Set by startInputThread and cleared by closeCommPort; the read thread and the output loop
	 * poll it from other threads, so it is volatile.
	 */
	protected volatile boolean CBM_shouldContinue = false;
	protected Vector CBM_vDataAvailableListener = null;
	/**
	 * Upper bound on bytes per native write; 0xff is 255 bytes.
	 */
	protected int CBM_iOutMaxLen = 0xff;
	/**
	 * Kept after the constructor so the read thread can reopen the same device after a disconnect.
	 */
	protected String CBM_usbOpenDeviceName = "";// Vid_ Pid_

	public USBWinComm(String portName, JposEntry entry)
			throws CommControlException {
		super(portName, entry);
		String deviceId = "";
		String modelName = "";

		String physicalDevice = String.valueOf(
				entry.getPropertyValue("PhysicalDevice"));

		CBM_usbOpenDeviceName = "";

		// The first matching substring wins, so "S310II" is tested before "S310"; a value
		// containing S310II would otherwise take the S310 branch. S300, S500 and 1000II share one
		// device id and differ only in model name.
		if (physicalDevice.indexOf("S801") >= 0) {
			deviceId = "Vid_1d90&Pid_201f";
			modelName = "CITIZENCT-S801";
		} else if (physicalDevice.indexOf("S851") >= 0) {
			deviceId = "Vid_1d90&Pid_2026";
			modelName = "CITIZENCT-S851";
		} else if (physicalDevice.indexOf("S601") >= 0) {
			deviceId = "Vid_1d90&Pid_2027";
			modelName = "CITIZENCT-S601";
		} else if (physicalDevice.indexOf("S651") >= 0) {
			deviceId = "Vid_1d90&Pid_2028";
			modelName = "CITIZENCT-S651";
		} else if (physicalDevice.indexOf("S401") >= 0) {
			deviceId = "Vid_1d90&Pid_205f";
			modelName = "CITIZENCT-S401";
		} else if (physicalDevice.indexOf("S310II") >= 0) {
			deviceId = "Vid_1d90&Pid_2060";
			modelName = "CITIZENCT-S310II";
		} else if (physicalDevice.indexOf("S310") >= 0) {
			deviceId = "Vid_2730&Pid_200f";
			modelName = "CITIZENCT-S310";
		} else if (physicalDevice.indexOf("S281") >= 0) {
			deviceId = "Vid_1d90&Pid_201a";
			modelName = "CITIZENCT-S281";
		} else if (physicalDevice.indexOf("S2000") >= 0) {
			deviceId = "Vid_2730&Pid_2002";
			modelName = "CITIZENCT-S2000";
		} else if (physicalDevice.indexOf("S4000") >= 0) {
			deviceId = "Vid_2730&Pid_2008";
			modelName = "CITIZENCT-S4000";
		} else if (physicalDevice.indexOf("PMU2xxx") >= 0) {
			deviceId = "Vid_2730&Pid_2019";
			modelName = "CITIZENPMU2XXX";
		} else if (physicalDevice.indexOf("S300") >= 0) {
			deviceId = "Vid_2730&Pid_1004";
			modelName = "CBMCT-S300";
		} else if (physicalDevice.indexOf("S500") >= 0) {
			deviceId = "Vid_2730&Pid_1004";
			modelName = "CBMCD-S500";
		} else if (physicalDevice.indexOf("1000II") >= 0) {
			deviceId = "Vid_2730&Pid_1004";
			modelName = "CBMCBM1000";

		} else {
			// No listed model matched; code 1001 is raised before any device is opened.
			throw new CommControlException(1001);
		}
		// The three parts are joined by slashes, e.g. "USB/Vid_2730&Pid_2002/" followed by the
		// model name.
		CBM_usbOpenDeviceName = (portName + "/" + deviceId + "/" + modelName);

		openDevice(CBM_usbOpenDeviceName);
		CBM_strPortName = portName;
		CBM_iPortType = USB;
	}

	public void openDevice(String deviceName) throws CommControlException {
		// The read thread starts only after a nonzero handle, so a failed open leaves no thread
		// running.
		if (openUSBWin(deviceName) == 0L)
			throw new CommControlException("Can not open the device");
		startInputThread();
		// Drops any pending status so that checkConnected reports nothing left over from before
		// this open.
		lastStatus = 0;
	}

	public void startInputThread() {
		// The flag is set before start() so that the thread's loop condition holds on its first
		// check.
		CBM_shouldContinue = true;
		new USBReadThread().start();
	}

	public void addDataUpdateListener(DataUpdateListener listener) {
		if (CBM_vDataAvailableListener == null)
			CBM_vDataAvailableListener = new Vector();
		// A listener added twice is kept once, so it gets each event once.
		if (!CBM_vDataAvailableListener.contains(listener))
			CBM_vDataAvailableListener.addElement(listener);
	}

	public void removeDataUpdateListener(
			DataUpdateListener listener) {
		if ((CBM_vDataAvailableListener != null)
				&& (CBM_vDataAvailableListener.contains(listener))) {
			CBM_vDataAvailableListener.removeElement(listener);
			CBM_vDataAvailableListener.trimToSize();
		}
	}

	public void removePowerStatusListener(PowerStatusListener listener) {
	}

	public void addPowerStatusListener(PowerStatusListener listener) {
	}

	public void removeLineStatusListener(LineStatusListener listener,
			int lineType) {
	}

	public void addLineStatusListener(LineStatusListener listener,
			int lineType) {
	}

	/**
	 * No baud rate applies to this port; -1 is returned.
	 */
	public int getBaudRate() {
		return -1;
	}

	public boolean getLineStatus(int lineType) throws CommControlException {
		return true;
	}

	public void clearPortBuffer() {
	}

	/**
	 * Clearing the flag first stops the read thread loop and any chunked output loop; a read that
	 * fails because of this close is not taken as a disconnect. The closed handle is zeroed.
	 */
	public void closeCommPort() {
		try {
			CBM_shouldContinue = false;
			closeUSBWin();
			CBM_usbWinDeviceHandle = 0;
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	/**
	 * Takes one queued item and writes it in chunks of at most CBM_iOutMaxLen bytes; 600 bytes go
	 * out as 255, 255 and 90. CBM_bOutputData is true while writing and is cleared on every exit,
	 * including errors. If closeCommPort clears CBM_shouldContinue, the loop ends quietly and the
	 * rest goes unsent.
	 */
	void outputData() throws CommControlException {
		int offset = 0;
		long writeTimeout = 9000L;
		OutputDataStructure outputData = null;

		outputData = CBM_outputInfo.getData();

		if (outputData != null) {
			Comm.CBM_bOutputData = true;
			PortData portData = (PortData) outputData.CBM_PortData;
			byte[] byteData = portData.getByteData();
			int remaining = byteData.length;
			int chunkSize, written;
			long startTime;
			while ((remaining > 0) && (CBM_shouldContinue == true)) {

				try {
					// A 5 ms pause before each chunk; an interrupt is ignored.
					Thread.sleep(5L);

				} catch (Exception localException) {

				}
				if (remaining >= CBM_iOutMaxLen) {

					chunkSize = CBM_iOutMaxLen;

				} else {

					chunkSize = remaining;
				}

				// The native write takes a whole array, so each chunk is copied into a new array
				// of exactly chunkSize bytes.
				byte[] data = new byte[chunkSize];
				for (int j = 0; j < chunkSize; j++){
					data[j] = byteData[(offset + j)];
				}

				startTime = System.currentTimeMillis();
				written = writeUSBWin(data);
				// Any count other than chunkSize ends the whole transfer with an exception; chunks
				// already sent are not resent.
				if (written == chunkSize) {
					offset += chunkSize;
					remaining -= chunkSize;
				} else {
					Comm.CBM_bOutputData = false;
					// a write that took longer than the limit is reported as a timeout
					if (writeTimeout < System.currentTimeMillis() - startTime) {
						throw new CommControlException(COMM_E_TIMEOUT);
					}
					// A short write within the time limit is reported as offline.
					throw new CommControlException(COMM_E_OFFLINE);
				}
			}

			Comm.CBM_bOutputData = false;

		}
		// Also reached when the queue gave no data.
		Comm.CBM_bOutputData = false;

	}

	boolean checkFlowControl(int flowControl) {
		return true;
	}

	int getFlowControl() {
		return -1;
	}

	/**
	 * Each native call takes the handle explicitly; the private wrappers below pass the current
	 * field value.
	 */
	native long openUSBDevice(String deviceName);

	native void closeUSBDevice(long handle);

	native int readUSBData(Boolean wait, long handle);

	native int writeUSBData(byte[] data, long handle);

	private long openUSBWin(String deviceName) {
		// The field is overwritten even with zero, so a failed open leaves no stale handle.
		CBM_usbWinDeviceHandle = openUSBDevice(deviceName);
		return CBM_usbWinDeviceHandle;
	}

	private void closeUSBWin() {
		closeUSBDevice(CBM_usbWinDeviceHandle);
	}

	private int readUSBWin(Boolean wait) {
		return readUSBData(wait, CBM_usbWinDeviceHandle);

	}

	private int writeUSBWin(byte[] data) {
		return writeUSBData(data, CBM_usbWinDeviceHandle);
	}

	/**
	 * Size and copy of the last array passed to sendArrayResults.
	 */
	int arraySize = -1;
	byte[] arrayResults;

	/**
	 * When a query flag is set and the array has at least 5 bytes, the reply is stored in a
	 * RetStat row and no status event is sent. Otherwise the bytes are scanned for status and
	 * listeners get one 4-byte block.
	 */
	public void sendArrayResults(byte[] arrayData) {

		int statusFound = 0;
		arraySize = arrayData.length;

		arrayResults = new byte[arrayData.length];

		System.arraycopy(arrayData, 0, arrayResults, 0, arraySize);

		if (arrayResults.length >= 5) {
			int position = 0;
			int arrayLength = arrayResults.length;

			for (int i1 = 0; i1 < arrayLength; i1++) {

				// Replies are copied from the first 0x5F byte; without one, position stays 0 and
				// copying starts at the first byte.
				if (arrayResults[i1] == 0X5F) {

					position = i1;

					break;
				}
			}
			if (b_versionCommandFired) {
				// Copies at most 14 bytes, stopping at a zero byte or the array end, into row 0;
				// the manufacturer and model branches fill rows 1 and 2 the same way.
				for (int i1 = 0; i1 + position < arrayLength
						&& arrayResults[i1 + position] != (byte) 0x00 && i1 < 14; i1++) {
					BasePrinterService.RetStat[0][i1] = arrayResults[i1
							+ position];
				}
				b_versionCommandFired = false;
				return;

			} else if (b_ManufacturerCommandFired) {
				for (int i1 = 0; i1 + position < arrayLength
						&& arrayResults[i1 + position] != (byte) 0x00 && i1 < 14; i1++) {
					BasePrinterService.RetStat[1][i1] = arrayResults[i1
							+ position];
				}
				b_ManufacturerCommandFired = false;
				return;

			} else if (b_ModelCommandFired) {
				for (int i1 = 0; i1 + position < arrayLength
						&& arrayResults[i1 + position] != (byte) 0x00 && i1 < 14; i1++) {
					BasePrinterService.RetStat[2][i1] = arrayResults[i1
							+ position];
				}
				b_ModelCommandFired = false;
				return;

			}
		}

		// status bytes are collected into a 4-byte block for the listeners
		byte[] statusBlock = new byte[4];
		// Defaults used when only single status bytes are found.
		statusBlock[0] = 0x12;
		statusBlock[3] = 0x0F;

		for (int j = 0; j < arrayResults.length; j++) {

			// A byte with (b & 0x93) == 0x10 starts a 4-byte block if at least 4 bytes remain. In
			// a 6-byte array it qualifies at index 2 but not at 3. j skips the copied bytes, and a
			// later block replaces an earlier one.
			if (((arrayResults[j] & 0x93) == 0x10)
					&& arrayResults.length - j >= 4) {

				statusBlock[0] = arrayResults[j];
				j++;
				statusBlock[1] = arrayResults[j];
				j++;
				statusBlock[2] = arrayResults[j];
				j++;
				statusBlock[3] = arrayResults[j];

				statusFound = 1;
			} else if ((arrayResults[j] & 0x93) == 0x12) {
				lastStatus = arrayResults[j];
				statusBlock[0] = (byte) ((statusBlock[0] & 0xB3) | (arrayResults[j] & 0x4C));
				statusFound = 1;
			}
		}
		// One event object is shared by all listeners and is sent only when some status byte was
		// found.
		if ((statusFound != 0) && (CBM_vDataAvailableListener != null)
				&& (!CBM_vDataAvailableListener.isEmpty())) {
			Enumeration localEnumeration = CBM_vDataAvailableListener.elements();

			DataUpdateEvent localDataUpdateEvent = new DataUpdateEvent(this,
					statusBlock, CBM_lockObject);
			while (localEnumeration.hasMoreElements())
				((DataUpdateListener) localEnumeration.nextElement())
						.dataUpdateAvailable(localDataUpdateEvent);

		}

	}

	/**
	 * At most one is true after a retrieve call; it picks which RetStat row the next qualifying
	 * array fills.
	 */
	boolean b_versionCommandFired, b_ManufacturerCommandFired,
			b_ModelCommandFired;

	void retrieveVersion() {

		// Clears all three 14-byte rows, so a query without a stored reply leaves zeros.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 14; j++) {
				BasePrinterService.RetStat[i][j] = 0;
			}
		}
		byte[] databuffer = new byte[] { 0X1D, (byte) 0x49, 0x41 };

		try {
			writeUSBWin(databuffer);

			b_versionCommandFired = true;
			b_ManufacturerCommandFired = b_ModelCommandFired = false;
			// The flag is set before the 500 ms wait and the blocking read that follows.
			Thread.sleep(500);

		} catch (Exception e) {
			// Unlike the manufacturer and model queries, which ignore errors, a failure here
			// propagates as a RuntimeException.
			throw new RuntimeException("Error : " + e.getMessage());
		}
		readUSBWin(new Boolean(true));
	}

	/**
	 * Does not clear RetStat; it relies on retrieveVersion having cleared every row first.
	 */
	void retrieveManufacturer() {
		byte[] databuffer = new byte[] { 0X1D, (byte) 0x49, 0x42 };

		try {
			writeUSBWin(databuffer);

			b_versionCommandFired = false;
			b_ManufacturerCommandFired = true;
			b_ModelCommandFired = false;
			Thread.sleep(500);

		} catch (Exception e) {

		}
		readUSBWin(new Boolean(true));
	}

	void retrieveModel() {
		byte[] databuffer = new byte[] { 0X1D, (byte) 0x49, 0x43 };

		try {
			writeUSBWin(databuffer);

			b_versionCommandFired = false;
			b_ManufacturerCommandFired = false;
			b_ModelCommandFired = true;
			Thread.sleep(500);

		} catch (Exception e) {

		}
		readUSBWin(new Boolean(true));
	}

	int lastStatus = 0;

	/**
	 * Returns the last single status byte once and then resets it; 0 means none arrived since the
	 * last call or the open.
	 */
	public int checkConnected() throws CommControlException {
		int iStatus = 0;
		try {
			if(lastStatus!=0)
			{
				iStatus=lastStatus;
				lastStatus=0;
			}
				
		} catch (Exception e) {
		}
		return iStatus;
	}

	/**
	 * A fixed array, returned whatever device is open.
	 */
	public byte[] getVendorName() throws CommControlException {
		byte[] descStr = { 0X5F, 0X43, 0x49, 0x54, 0x49, 0x5A, 0X45, 0X4E };

		return descStr;
	}

	/**
	 * Sends a one-byte event: 1 for status 1, 0 for any other value. Returns silently if no
	 * listener was ever added.
	 */
	public void sendOnlineOfflineEvent(int status) {
		if (CBM_vDataAvailableListener == null) {
			return;
		}
		if (status == 1) {
			Enumeration localEnumeration = CBM_vDataAvailableListener.elements();
			byte[] s = new byte[1];
			s[0] = 0x01;
			DataUpdateEvent localDataUpdateEvent = new DataUpdateEvent(this, s,
					CBM_lockObject);

			while (localEnumeration.hasMoreElements())
				((DataUpdateListener) localEnumeration.nextElement())
						.dataUpdateAvailable(localDataUpdateEvent);

		} else {

			Enumeration localEnumeration = CBM_vDataAvailableListener.elements();
			byte[] s = new byte[1];
			s[0] = 0x00;
			DataUpdateEvent localDataUpdateEvent = new DataUpdateEvent(this, s,
					CBM_lockObject);

			while (localEnumeration.hasMoreElements())
				((DataUpdateListener) localEnumeration.nextElement())
						.dataUpdateAvailable(localDataUpdateEvent);

		}
	}

	class USBReadThread extends Thread {
		public void run() {

			long handle = 0;
			Boolean rev = new Boolean(true);
			boolean connected = true;
			// connected tracks the link. While it is true each pass reads, and a nonzero read result is
			// taken as a disconnect, unless the port was closed meanwhile: listeners get the
			// offline event and the handle is closed and zeroed.
			while (USBWinComm.this.CBM_shouldContinue) {
				if (connected) {
					if (USBWinComm.this.readUSBWin(rev) != 0 && USBWinComm.this.CBM_shouldContinue) {
						connected = false;
						USBWinComm.this.sendOnlineOfflineEvent(0);
						USBWinComm.this.closeUSBWin();
						USBWinComm.this.CBM_usbWinDeviceHandle = 0;
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
					}
				} else {

					// Reopening is retried on every pass; a failed attempt waits 500 ms plus the
					// 200 ms loop pause.
					handle = USBWinComm.this
							.openUSBWin(USBWinComm.this.CBM_usbOpenDeviceName);
					if (handle == 0) {
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
					} else {
						// After a successful reopen two fixed commands are written 500 ms apart;
						// their write results are not checked.
						byte[] command = new byte[3];
						command[0] = 0X1D;
						command[1] = 0x61;
						command[2] = 15;

						USBWinComm.this.writeUSBWin(command);
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}

						command=new byte[3];
						command[0] = 0x10;
						command[1] = 0x04;
						command[2] = 0x01;
						USBWinComm.this.writeUSBWin(command);
						
						connected = true;
					}
				}

				try {
					// Bounds the polling rate to roughly one pass per 200 ms plus read time.
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// One read is followed by the three queries in order; the version query must come
				// first because it clears every RetStat row.
				if (BasePrinterService.NeedStat == true) {
					Boolean rev1 = new Boolean(true);
					USBWinComm.this.readUSBWin(rev1);
					USBWinComm.this.retrieveVersion();
					USBWinComm.this.retrieveManufacturer();
					USBWinComm.this.retrieveModel();

					BasePrinterService.NeedStat = false;
				}
			}
		}
	}
}
