/*
 * Drives a USB probe through UsbHAL as one shared NasAPI object. openDevice powers the USB port
 * through a GPIO file, opens the device and runs a link check. Each later call becomes a vendor
 * control or bulk transfer on the held UsbHAL, and most are guarded by a null check of usbHAL.
 * closeDevice sends a stop request, releases the device and cuts power, so openDevice must run
 * again before further transfers. Streaming input goes to the static InThreadUsb object.
 */
package caltano.nas.api;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class ProbeAPI extends NasAPI {

	/**
	 * Cap on samples per stimulus transfer. At 3 bytes each, 10922 samples fill 32766 bytes, the
	 * size of the packed buffer in transferBuffer_Native.
	 */
	private static final int MAX_STIMUL_LENGTH_SAMPLES = 10922;
	private final static String TAG = "probeAPI.java"; // for debugging

	/**
	 * Input-thread object shared by all callers. startInThread sets its callback and stopInThread
	 * stops it.
	 */
	static InThreadUsb in = InThreadUsb.getInThread();
	private static ProbeAPI ProbeAPI;
	/**
	 * Stored and returned as is; nothing here sends it to the device.
	 */
	private int epocha;
	/**
	 * Replaced on each openDevice that finds isCreated false, and set to null by closeDevice.
	 */
	private UsbHAL usbHAL;
	Context context;
/***
 * Singleton, obtained through getProbeAPI(). Constructor is private.
 */
	private ProbeAPI() {

	}
	
	public void setContext(Context con) {
		context = con;
	}
	
	/**
	 * Created on the first call and returned on every later one.
	 */
	public static ProbeAPI getProbeAPI() {
		if (ProbeAPI == null) {
			ProbeAPI = new ProbeAPI();
	
		}
		return ProbeAPI;
	}

	/**
	 * power on/off USB device
	 * @param onOff 1 -- power on, otherwise we turn off usb power
	 * @return <code>true</code> if everything went well
	 */
	private static boolean powerOnOff(int onOff){
		// Writes "1\n" for onOff 1 and "0\n" for any other value into the sysfs GPIO value file.
		// The finally closes the stream even when the write throws, and any IOException gives
		// false.
		try {
			String path = "/sys/class/gpio/gpio174/value";
			FileOutputStream fos = new FileOutputStream(path);
			byte[] dataToWrite = new byte[2];
			dataToWrite[0] = (byte) ((onOff == 1) ? '1' : '0');
			dataToWrite[1] = '\n';
			try {
				fos.write(dataToWrite);
			} finally {
				fos.close();
			}
		} catch(IOException ex) {
			Log.w("ProbeAPI", "failed turning on/off usb power: " + ex.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public int openDevice() {
		int res = 0;
		// A call while already open only logs and returns 0.
		if (isCreated)
			Log.i("ProbeAPI", "opened device returned");
		else {
			Log.i("ProbeAPI", "opening device");
			// Waits one second after power-on so the device can appear before the device list is
			// scanned. If the GPIO write fails, the open is still tried, without the wait.
			if (powerOnOff(1)){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.e("ProbeAPI", "InterruptedException on waiting for USB device to power up", e);
				}
			}
			usbHAL = new UsbHAL();
			res = usbHAL.open_dev(context);
			if (res == 0){
				isCreated = true;
				// For a product ID other than NAS_PID, request 0x101 is sent and its result
				// replaces res. The method then returns that transfer's byte count or error rather
				// than 0.
				if (usbHAL.getDevicePID() != UsbHAL.NAS_PID){
					res = usbHAL.nas_control(0x101, 0,0, null, 0);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (isConnected()){
					getMicAFC();
				}
			}
			else{
				// On a failed open the port is powered down again and isCreated stays false.
				Log.e("ProbeAPI", "failed to open USB device, res = " + res);
				powerOnOff(0);
			}
		}
		return res;
	}  

	@Override
	boolean isRunning() {
		return in.isRunning();
	}
	
	
	/**
	 * Realization of abstract method
	 */
	@Override
	protected int transferBuffer_Native(int adress, int lenght, int[] data,
			int bufnum, int stiminf, int overcount, int gapsize) {
		Log.i(TAG, "transferBuufer_Native() from ProbeAPI");
		if (usbHAL == null)
			return -1;
		
		// don't allow to send more than maximum length
		// it can cause an arrayindexoutofbound exception
		if (lenght > MAX_STIMUL_LENGTH_SAMPLES)
			lenght = MAX_STIMUL_LENGTH_SAMPLES;
		
		// each sample is packed into 3 little-endian bytes
		byte[] data0 = new byte[MAX_STIMUL_LENGTH_SAMPLES * 3];
		// Packs the low 24 bits of each sample little-endian, so 0x123456 becomes 56 34 12 and any
		// higher byte is dropped. Slots past lenght stay zero.
		for (int i = 0; i < lenght; i++) {
			data0[i*3] = (byte)(data[i]);
			data0[i * 3 + 1] = (byte)(data[i] >> 8);
			data0[i * 3 + 2] = (byte)(data[i] >> 16);
		}
		// From here lenght counts bytes, both in the header and as the bulk length.
		lenght*=3;
		int[] contrdata=new int[5];
	
		contrdata[0] = adress;
		contrdata[1] = lenght;
		contrdata[2] = bufnum;
		contrdata[3] = stiminf;
		// skip is how many header bytes go out. With overcount 1 it is 13: address, byte length
		// and bufnum as 4 little-endian bytes each, then the low byte of stiminf. Otherwise it is
		// 17, and overcount rides in bytes 13 to 16. For example, stiminf 5 with overcount
		// 0x01020304 gives contrdata[3] 0x02030405 and contrdata[4] 1, sent as 05 04 03 02 01.
		int skip = 17;
		if (overcount == 1)
			skip = 13;
		else {
			contrdata[3] = (stiminf & 0xFF) | (overcount << 8);
			contrdata[4] = overcount >> 24;
		}
		usbHAL.setContext(context);
		return usbHAL.transferBuffer(intToByteArray(contrdata), skip, data0, lenght);
	}

	@Override
	public char[] read_Probe(int adress, int lenght) {
		if (usbHAL==null)
			return null;
		else {
			byte data[] = usbHAL.read_probe_buffer(adress, lenght);
			if (data == null) {
				return null;
			}
			char[] res = new char[data.length];
			for (int i = 0; i < data.length; i++) {
				// Masks to an unsigned value, so byte 0xFF becomes char 255 rather than a
				// sign-extended 0xFFFF.
				res[i] = (char) (data[i] & 0xFF);
			}
			return res;
		}
	}
	
	public static boolean isDeviceKnown(){
		return UsbHAL.isDeviceKnown();
	}
	
	public static boolean isDeviceSMART(){
		return UsbHAL.isSMART();
	}

	@Override
	public int getAllPossibleTests() {	
		if (usbHAL == null) {
			Log.e("ProbeAPI", "usbHAL == null");
			return -1;
		}
		int deviceID =  usbHAL.getDevicePID();
		if (deviceID == -1)
			return -1;
		else {
			// bit mask of tests supported by the device
			int availableTest = 0;
			// ASCREEN_PID yields 0x03, ATYMP_PID yields 0xF3, and any other ID, NAS_PID included,
			// yields 0.
			switch (deviceID) {
			case UsbHAL.ASCREEN_PID:
				availableTest |= 0x01 | 0x02;
				break;
			case UsbHAL.ATYMP_PID:
				availableTest |= 0x01 | 0x02 |
				0x10 | 0x20 | 0x40 | 0x80;
			}
			return availableTest;
		}
	}
	
	@Override
	public void writeTestsAvailability(int newTests){
		if (usbHAL == null) {
			Log.e("ProbeAPI", "usbHAL == null");
			return;
		}
		// Reads the whole memory block (512 bytes for ASCREEN_PID, 1024 otherwise), patches two
		// bytes and writes the block back, since transferBufferToProbe erases flash before it
		// writes.
		int size = usbHAL.defineTransferSize();
		byte dataFromProbe[] = usbHAL.read_probe_buffer(0, size);
		if (dataFromProbe == null){
			Log.w("ProbeAPI", "Can't read probe memory!");
			return;
		}
		Log.w("ProbeAPI", "read probe memory successfully");
		if (dataFromProbe.length < size){
			Log.w("ProbeAPI", "probeMemory.length < " + size);
			return;
		}
		// The length check above keeps index 0xE1 inside the block. Byte 0xE0 gets the marker 0xE0
		// and byte 0xE1 gets the low byte of newTests.
		dataFromProbe[0xE0] = (byte) 0xE0;
		dataFromProbe[0xE1] = (byte) newTests;
		// The header is the write address (0, little-endian) followed by the byte count, so for
		// size 512 it is {0, 0, 0x00, 0x02}.
		int mask = 0;
		byte controlData[] = new byte[]{
			(byte) ((mask) & 0x000000FF),
			(byte) ((mask >> 8) & 0x000000FF),
			(byte) ((size) & 0x000000FF),
			(byte) ((size >> 8) & 0x000000FF)};
		usbHAL.transferBufferToProbe(controlData, controlData.length, dataFromProbe, size);
	}

	@Override
	protected int setSequence(byte[] seq, byte lenght) {
		if (usbHAL == null)
			return -1;
		// lenght goes both as the request value and as the data length, so the device receives
		// that many bytes of seq.
		return usbHAL.nas_control(0x0304, lenght, lenght, seq, 0);
	}

	@Override
	public void setEpocha(int epocha) {
		this.epocha=epocha;
	}

	@Override
	public int getEpocha() {
		return epocha;
	}

	@Override
	public void setPeriod(int period) {
		Log.i("ProbeAPI", "setPeriod(int)");
		// Sends period as 4 little-endian bytes, so 1000 goes out as E8 03 00 00.
		if (usbHAL != null)
			usbHAL.nas_control(0x0204, 0, 4, intToByteArray(period),0);
	}
	
	@Override
	protected int isControl_Complete() {
		// Control requests here run synchronously, so completion is reported at once.
		return 1;
	}

	@Override
	protected int control_Short(int id, int val) {
		if (usbHAL == null)
			return -1;
		Log.d("ProbeAPI", "control_Short( " + id + ", " + val + " )");
		// Length 0 is passed, so the one-byte buffer carries no data stage and only id and val
		// reach the device.
		byte[] buff = new byte[1];
		return usbHAL.nas_control(id, val, 0, buff,0);
	}

	@Override
	protected int control_ShortAsync(int id, int val) {
		// There is no separate asynchronous path; this blocks like control_Short.
		return control_Short(id, val);
	}

	@Override
	public int controlTransfer(int id, int val, int index, byte[] buff,
			int direction, int led) {
		if (usbHAL == null)
			return -1;
		// index is passed as the data length to nas_control, and any nonzero direction reads from
		// the device into buff.
		return usbHAL.nas_control(id, val, index, buff, direction);
	}

	@Override
	public int bulkTransfer(int id, byte[] buff, int size) {
		if (usbHAL == null)
			return -1;
		// nas_bulk_transfer takes its first argument as the byte count, and here that is id.
		return usbHAL.nas_bulk_transfer(id, buff);
	}

	@Override
	public void startDebugIN() {
		if (usbHAL != null) 
			usbHAL.nas_control(0x1004, 0, 0, null,0);
	}
	
	@Override
	public void stopIN() {
		if (usbHAL != null) {
			// Sends two stop requests in order, only logging each result, then sets stimParam back
			// to 8.
			int res = usbHAL.nas_control(0x1104, 0, 0, null,0);
			Log.i("ProbeApi","stopIn " + res);
			res=usbHAL.nas_control(0x0302, 0, 0, null,0);
			Log.w("ProbeApi","stopIn " + res);
			ReflexStimParam.stimParam=8;
		} 
	}
	
	@Override 					
	public void closeDevice() {
		// Stimulus settings are reset even when no device is open.
		ReflexStimParam.stimParam = 8;
		ReflexStimParam.probeFreq = 0;

		if (usbHAL != null) {
			// Sends the same 0x0302 request as stopIN before releasing the interface. Clearing
			// isCreated and usbHAL makes the next openDevice start again from power-on.
			usbHAL.nas_control(0x0302, 0, 0, null,0);
			usbHAL.closedev();
			Log.i("ProbeAPI", "closing device");
			isCreated = false;
			usbHAL = null;
			powerOnOff(0);
		}
	}
	
	@Override 					
	public void startMicroIN() {
		if (usbHAL != null) {
			
			// Sends 0x0101 then 0x1304; failures are only logged.
			int res = usbHAL.nas_control(0x0101, 0, 0, null, 0);
			Log.i("ProbeApi", "startMicroIn return value is " + res);
			res = usbHAL.nas_control(0x1304, 0, 0, null, 0);
			Log.i("startMicroIn", "return value is " + res);
		}
	}
	
	@Override
	public void startElectroIN() {
		if (usbHAL != null){
			// Same pattern as startMicroIN, with 0x0201 and 0x1204.
			int res = usbHAL.nas_control(0x0201, 0, 0, null, 0);
			Log.i("startElectroIn", "return value is " + res);
			res = usbHAL.nas_control(0x1204, 0, 0, null, 0);
			Log.i("startElectroIn", "return value is " + res);
		}
	}
		
	
	@Override
	public void startInThread(inThreadCallback callback) {
		// Does nothing unless a device is open. Each call starts a new Thread on the same shared
		// runnable.
		if (isCreated) {
			Log.i(TAG, "In thread started");
			
			in.callback = callback;

			Thread inThread = new Thread(in);
			inThread.start();
		}
	}
	
	@Override
	public void stopInThread() {
		Log.i(TAG, "In thread stopped");
		if (in != null)
			in.stop();
	}

	/**
	 * Takes int array, returns byte array (little-endian).
	 * Note: the values of the passed array are byte-reversed in place.
	 */
	private byte[] intToByteArray(int [] a)
	{
		// Reversing the bytes and then writing through the big-endian ByteBuffer gives
		// little-endian output. For example, 0x00000102 becomes 0x02010000 and is stored as 02 01
		// 00 00.
		for(int i = 0; i<a.length ; i++){
			a[i]= Integer.reverseBytes(a[i]);
		}

		ByteBuffer bb = ByteBuffer.allocate(a.length * 4);
	    IntBuffer ib = bb.asIntBuffer();
	    ib.put(a);

	    return bb.array();
	}

	private byte[] intToByteArray(int b)
	{
		// Wraps the value in a fresh array, so the in-place reversal touches no caller data.
		int[] a = {b};
		return intToByteArray(a);
	}

	public UsbHAL getUsbHAL() {
		return usbHAL;
	}

	@Override
	public int getLastError(){
		byte data[] = new byte[4];
		// Returned unchanged when there is no device or the reply is not exactly 4 bytes.
		int ret = 0xCCCCCCCC;
		data[0] =0;
		if (usbHAL == null)
			return ret;
		// Device-to-host read of 4 bytes, assembled little-endian, so 01 00 00 00 gives 1.
		int res = usbHAL.nas_control(0x3004, 0, 4, data, 1);
		if (res == 4)
			ret =  (data[0] & 0xFF) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 24);
		return ret;
	}
	
	@Override
	public String getVersionName(){
		byte data[] = new byte[64];
		data[0] =0;
		if (usbHAL == null)
			return null;
		// Reads up to 64 bytes and builds the string from only the bytes returned, using the
		// platform default charset.
		int res = usbHAL.nas_control(0x3304, 0, 64, data, 1);
		if (res > 0)
			return (new String(data, 0, res));
		return null;
	}
	
	@Override
	public String getSerialNumber(){
		if (usbHAL == null)
			return "";
		return usbHAL.getSerial();
	}
	
	public boolean isConnected(){
		boolean connected = false;
		// Runs up to two rounds. Each round sends request 0x2104 with value 22, waits 100 ms, then
		// reads one status byte with 0x3404; 14 or 15 means connected. Any negative transfer
		// result returns false at once, and two rounds with other bytes also give false.
		int attempts = 2;
		int right_answers[] = {14, 15};
		byte data[] = new byte[]{0};
		if (usbHAL != null){
			for (int i = 0; i < attempts; i++){
				int res = usbHAL.nas_control(0x2104, 22, 0, data, 0);
				if (res < 0)
					return false;
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				res = usbHAL.nas_control(0x3404, 0, 1, data, 1);
				if (res < 0)
					return false;
				for (int answer: right_answers){
					if (data[0] == answer){
						return true; 
					}
				}
			}
		}
		return connected;
	}

}
