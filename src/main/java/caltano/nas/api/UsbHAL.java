/*
 * Finds the instrument among attached USB devices by vendor and product ID, opens it, claims
 * interface 0 and wraps its control and bulk transfers. Control transfers use vendor request 0xB0
 * with a command code in wValue. Memory writes send a header by control transfer, then push the
 * payload over bulk endpoint 1, looping until all bytes are out. Probe memory reads pair a header,
 * a bulk read on endpoint 2 and a cancel request. Continuous input uses three queued UsbRequests,
 * started by startTransfer, collected by requestWait and each requeued by queueRequest, in that
 * order.
 */
package caltano.nas.api;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

public class UsbHAL {
	public static final int NAS_PID = 0x7000;
	static final int ASCREEN_PID = 0xA001;
	static final int ATYMP_PID = 0xA013;
	private static final String TAG = "UsbHAL";
	private static final int NSFT_VID = 0xACCA;
	/**
	 * Endpoint positions within interface 0, used with getEndpoint. Index 2 serves probe memory
	 * reads, index 1 serves bulk writes and index 0 feeds the continuous input.
	 */
	private static final int EP1_IN = 0;
	private static final int EP3_IN = 2;
	private static final int EP2_OUT = 1;
	/**
	 * ORed into the command codes sent as wValue, so READ_FROM_PROBE | COMMAND gives 0x2204.
	 */
	private static final int COMMAND = 4;
	/**
	 * Static, so shared by all instances. isDeviceKnown becomes true after the first scan in
	 * open_dev whether or not a device was found, and isSMART can become true only during that
	 * first scan.
	 */
	private static boolean isDeviceKnown = false;
	private static boolean isSMART = false;

	private UsbManager manager;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface intf;
	/**
	 * The request and buffer index of the last completion from requestWait; queueRequest resubmits
	 * exactly this pair.
	 */
	private UsbRequest request;
	private int numberOfTransfer;

	
	/**
	 * Holds one buffer per queued request, matched by the index stored as that request's client
	 * data.
	 */
	ByteBuffer byteBuffers[] = new ByteBuffer[NUM_BUFS];
	UsbRequest requests[] = new UsbRequest[NUM_BUFS];
	static final int NUM_BUFS = 3;
	private Context context;
	
	private static final int VENDOR_REQUEST_NAS = 0xB0;

	// const for writing, reading, and so on from probe memory
	private static final int WRITE_TO_MEMORY = 0x0100;
	private static final int READ_FROM_PROBE =  0x2200;
	private static final int WRITE_TO_PROBE = 0x2300;
	private static final int ERASE_FLASH = 0x2400;
	private static final int CANCEL_READ_FROM_PROBE = 0x2500;

	public void setContext(Context con) {
		context = con;		
	}

	static boolean isDeviceKnown(){
		return isDeviceKnown;
	}
	
	static boolean isSMART(){
		return isSMART;
	}
	
	public int open_dev(Context con) {

		// An already open device is reused and reported as success.
		if (device != null)
			return 0;
		if (con != null) {
			
			manager = (UsbManager) con.getSystemService(Context.USB_SERVICE);
			
			HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			
			// Takes the first device, in map iteration order, whose vendor ID matches and whose
			// product ID is one of the three known ones.
			while (deviceIterator.hasNext()) {
				UsbDevice dev = deviceIterator.next();
				if ((dev.getVendorId() == NSFT_VID)
						&& dev.getProductId() == ASCREEN_PID) {
					device = dev;
					break;
				}
				if ((dev.getVendorId() == NSFT_VID)
						&& dev.getProductId() == ATYMP_PID) {
					device = dev;
					break;
				}
				if ((dev.getVendorId() == NSFT_VID)
						&& dev.getProductId() == NAS_PID) {
					if (!isDeviceKnown)
						isSMART = true;
					device = dev;
					break;
				}
			}
			isDeviceKnown = true;
			if (device == null) {
				Log.w(TAG, "device wasn't found in open_dev, returning -1");
				return -1;
			}

			// On any failure below, device is reset to null so the next call scans again; a failed
			// claim also closes the connection.
			try {
				connection = manager.openDevice(device);
			} catch (Exception E) {
				Log.w(TAG, "failed to open device in open_dev, returning -1");
				device = null;
				return -1;
			}
			if (connection == null) {
				Log.w(TAG, "connection == null in open_dev, returning -1");
				device = null;
				return -1;
			}
			
			// Interface 0 is claimed with force, which detaches a kernel driver bound to it.
			intf = device.getInterface(0);
			if (!connection.claimInterface(intf, true)) {
				Log.w(TAG, "failed to claim an interface in open_dev, returning -1");
				connection.close();
				device = null;
				return -1;
			}
		} else {
			Log.w(TAG, "context == null in open_dev, returning -1");
			return -1;
		}
		return 0;
	}

	public void closedev() {
		if (device != null) {
			// Releases the interface before closing. Clearing device lets open_dev open afresh,
			// while the static flags are kept.
			connection.releaseInterface(intf);
			connection.close();
			device = null;
		}
	}

	/**
	 * Size of the probe memory block, depending on the device model.
	 * 
	 * @return transfer size in bytes
	 */
	int defineTransferSize() {
		// Needs an open device. Only ASCREEN_PID gets 512 bytes; every other product ID, and any
		// other vendor, gets 1024.
		int size = 1024;
		if (device.getVendorId() != NSFT_VID){
			return size;
		}
		switch(device.getProductId()){
		case ASCREEN_PID:
			size = 512;
			break;
		default:
			size = 1024;
		}
		return size;
	}
	
	int getDevicePID(){
		// -1 is the no-device value that callers test for.
		if (device == null) {
			Log.e(TAG, "device is null, can't get PID");
			return -1;
		}
		return device.getProductId();
	}

	public byte[] read_probe_buffer(int adress, int length) {
		if (device == null) {
			Log.e(TAG, "device is null on read_probe");
			return null;
		}
		
		// The header is the low byte of adress only, a zero byte, then length little-endian.
		// Length 512 gives {adress, 0, 0x00, 0x02}, and adress 0x1E0 would be sent as 0xE0.
		byte[] contrdata = new byte[]{
				(byte) adress,
				0,
				(byte) ((length) & 0x000000FF),
				(byte) ((length >> 8) & 0x000000FF)};
		
		// A host-to-device vendor request that counts as accepted only if all 4 header bytes go
		// out.
		int transfered = connection.controlTransfer(0x40, VENDOR_REQUEST_NAS,
				READ_FROM_PROBE | COMMAND, 0, contrdata, 4, 1000);

		if (transfered != 4) {
			Log.e(TAG, "controlTransfer 4 return " + transfered);
			return null;
		}

		UsbEndpoint ep = intf.getEndpoint(2);
		byte[] buffer = new byte[length];

		// A short read is allowed, and the result below is trimmed to the bytes received, so 300
		// of 512 returns 300 bytes.
		transfered = connection.bulkTransfer(ep, buffer, length, 2000);

		if (transfered < 0) {
			Log.e(TAG, "bulktransfer (reading) failed, transfered = " + transfered);
			return null;
		}
		
		byte[] res = new byte[Math.min(transfered, length)];
		System.arraycopy(buffer, 0, res, 0, res.length);
		
		// Ends the read with a cancel request that carries no data. If it does not return 0, the
		// data already read is dropped and null is returned.
		transfered = connection.controlTransfer(0x40, VENDOR_REQUEST_NAS,
				CANCEL_READ_FROM_PROBE | COMMAND, 0, null, 0, 1000);

		if (transfered != 0){
			Log.e(TAG, "transfered control(2) = " + transfered);
			return null;
		}
		return res;
	}

	public int transferBuffer(byte[] contrdata, int dataLenght, byte[] data,
			int lenght) {

		byte[] data2 = new byte[1300];

		// The header goes out with WRITE_TO_MEMORY. A short result gets one retry after 20 ms
		// before the method fails with -1.
		int transfered = connection.controlTransfer((byte) 0x40,
				VENDOR_REQUEST_NAS, WRITE_TO_MEMORY | COMMAND, 0, contrdata,
				dataLenght, 1000);

		if (transfered != dataLenght) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}

			transfered = connection.controlTransfer((byte) 0x40,
					VENDOR_REQUEST_NAS, WRITE_TO_MEMORY | COMMAND, 0, contrdata,
					dataLenght, 1000);
			if (transfered != dataLenght) {
				Log.e(TAG,"controlTransfer 4 return " + transfered);
				return -1;
			}
		}

		UsbEndpoint ep = intf.getEndpoint(EP2_OUT);
		// bulkTransfer may send fewer bytes than asked. The loop copies the unsent tail to the
		// front of data2 and sends it, adding each count to i until lenght is reached. The method
		// returns the total bytes sent, or -1.
		transfered = connection.bulkTransfer(ep, data, lenght, 1000);
		int i = transfered;

		if (i >= 0) {
			while (i < lenght) {
				System.arraycopy(data, i, data2, 0, lenght - i);
				transfered = connection.bulkTransfer(ep, data2, lenght - i,
						1000);
				if (transfered < 0) {
					Log.e(TAG, "bulktransfer (transferBuffer to device) #2 failed");
					return -1;
				}
				i += transfered;
			}
		} else {
			Log.e(TAG, "bulktransfer (transferBuffer to device) failed");
			return -1;
		}
		return i;
	}

	/**
	 * Writing to probe's memory. 
	 * Which data wil be written and adress of writing are in the method's parameters.
	 * The method waits for the probe itself after writing.
	 * 
	 * @param contrdata [0] and [1] - adress in probe memory to which data will be written. [2] and [3] - length of data
	 * @param dataLenght length of contrdata
	 * @param data data to write
	 * @param length length of data
	 * 
	 * @return number of sent bytes
	 */
	public int transferBufferToProbe(byte[] contrdata, int dataLenght, byte[] data, int length) {
		// On success the fixed pauses add up to 4.3 s on the calling thread: 100 ms before the
		// erase, 100 after it, 100 after the header and 4000 after the data.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {}
		
		byte[] data2 = new byte[1300];
		
		// erase probe flash before writing
		int transfered = connection.controlTransfer((byte) 0x40,
				VENDOR_REQUEST_NAS, ERASE_FLASH | COMMAND, 0, null,
				0, 1000);
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {}

		// Its result replaces the erase request's, so only the header write is checked, with the
		// same single retry as transferBuffer.
		transfered = connection.controlTransfer((byte) 0x40,
				VENDOR_REQUEST_NAS, WRITE_TO_PROBE | COMMAND, 0, contrdata,
				dataLenght, 1000);

		if (transfered != dataLenght) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}

			transfered = connection.controlTransfer((byte) 0x40,
					VENDOR_REQUEST_NAS, WRITE_TO_PROBE | COMMAND, 0, contrdata,
					dataLenght, 1000);
			if (transfered != dataLenght) {
				Log.e(TAG,"controlTransfer 4 return " + transfered);
				return -1;
			}
		}
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {}

		UsbEndpoint ep = intf.getEndpoint(EP2_OUT);
		transfered = connection.bulkTransfer(ep, data, length, 2000);
		int i = transfered;

		if (i >= 0) {
			while (i < length) {
				System.arraycopy(data, i, data2, 0, length - i);
				transfered = connection.bulkTransfer(ep, data2, length - i,
						2000);
				if (transfered < 0) {
					Log.e(TAG, "transferBufferToProbe transferred < 0, returning ");
					return -1;
				}
				i += transfered;
			}
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {}
		} else {
			Log.e(TAG, "bulktransfer (transferBufferToProbe) failed");
			return -1;
		}
		return i;
	}
	
	/**
	 * Uses the same chunking loop as transferBuffer but sends no control header; lenght bytes are
	 * taken from data.
	 */
	public int nas_bulk_transfer(int lenght, byte[] data) {

		byte[] data2 = new byte[1300];

		UsbEndpoint ep = intf.getEndpoint(EP2_OUT);
		int transfered = connection.bulkTransfer(ep, data, lenght, 1000);
		int i = transfered;

		if (i >= 0) {
			while (i < lenght) {
				System.arraycopy(data, i, data2, 0, lenght - i);
				transfered = connection.bulkTransfer(ep, data2, lenght - i,
						1000);
				if (transfered < 0) {
					Log.e(TAG, "bulktransfer (transferBuffer to device) #2 failed");
					return -1;
				}
				i += transfered;
			}
		} else {
			Log.e(TAG, "bulktransfer (transferBuffer to device) failed");
			return -1;
		}
		return i;
	}

	public int nas_control(int id, int val, int lenght, byte[] data,
			int direction) {

		// direction 0 gives 0x40 (vendor, host to device). Any other value gives 0xC0 (vendor,
		// device to host), so the buffer is filled from the device.
		int dir = 0x40;
		if (direction==0)
			dir=0x40;
		else
			dir=0xc0;
		try {
			// id becomes wValue and val becomes wIndex, with a 1 s timeout. The result is the byte
			// count or a negative error. Any exception, including one from a null connection
			// before open, is caught and turned into -1.
			int res = connection.controlTransfer(dir,
				VENDOR_REQUEST_NAS, id, val, data, lenght, 1000);
			return res;
		} catch (Exception e) {
			Log.e(TAG, "connection.controlTransfer exception" + e);
			e.printStackTrace();
		}
		return -1;
		
	}

	
		public int startTransfer() {// for constant IN transfer
		
		int res = 0;
		// Uses endpoint index 0. Each of the three requests gets its index as client data and an
		// 8192-byte buffer. The return counts the requests that queued, so 3 means all are in
		// flight.
		UsbEndpoint ep = intf.getEndpoint(0);
		for (int i = 0; i < requests.length; i++) {
			requests[i] = new UsbRequest();
			requests[i].setClientData(Integer.valueOf(i));
			requests[i].initialize(connection, ep);
			byteBuffers[i] = ByteBuffer.allocate(8192);
			boolean ok = requests[i].queue(byteBuffers[i],
					byteBuffers[i].capacity());
			if (ok) {
				res++;
			}

		}
		return res;
	}

	public byte[] requestWait() {// for constant IN transfer
		// Blocks until any queued request on the connection finishes, and returns null when the
		// wait fails.
		request = connection.requestWait();
		if (request == null) {
			return null;
		}
		numberOfTransfer = ((Integer) request.getClientData()).intValue();
		ByteBuffer buffer = byteBuffers[numberOfTransfer];
		// Returns the whole backing array, not just the bytes received. The same array is refilled
		// once queueRequest resubmits it, so its contents can then change.
		return buffer.array();

	}

	public int queueRequest() {// for constant IN trasfer
		// Must follow a requestWait that returned non-null, since it resubmits that request with
		// its own buffer.
		boolean ok = request.queue(byteBuffers[numberOfTransfer],
				byteBuffers[numberOfTransfer].capacity());
		if (!ok) {
			return -1;
		}
		return 0;

	}

	public void closeRequests() {
		// Expects startTransfer to have filled the array; an empty slot would throw.
		for (int i = 0; i < requests.length; i++) {
			requests[i].close();
		}

	}

	public String getSerial() {
		return connection.getSerial();
	}
}
