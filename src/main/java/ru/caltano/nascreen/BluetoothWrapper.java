/*
 * Wraps a BluetoothAdapter to find, bond with and connect to one remote device over an RFCOMM
 * socket, then hand its incoming bytes to a DataListener. Discovery: findDevices registers
 * mReceiver, which tests each found device's name against the registered BaseBluetoothDevice
 * filters, falls back to scanning the error log when nothing matched, and reports the list through
 * discoveryReceiver. Bonding: beginBond registers mBondReceiver, which answers pairing requests
 * with the stored pin and reports the outcome through bondCompleteListener. Connecting: setAddress
 * and setConnectedReceiver come first; connect either reports ERROR_NOT_BONDED or runs
 * ConnectSocketTask, which on success starts a DataWatcher thread that disconnect later stops
 * before closing the socket.
 */
package ru.caltano.nascreen;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.IBluetooth;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothWrapper {

	private static final int REQUEST_ENABLE_BT = 111;
	/**
	 * Codes passed as errorCode to ConnectedReceiver.onConnected: ERROR_NOERROR on success,
	 * ERROR_NOT_BONDED from connect, ERROR_CANNOT_CONNECT when every socket attempt failed.
	 */
	public  static final int ERROR_NOERROR = 0;
	public  static final int ERROR_CANNOT_CONNECT = 1;
	public  static final int ERROR_NOT_BONDED = 2;
	public  static final int ERROR_BLUETOOTH_DISABLED = 3;
	public static final UUID
			BluetoothSerialUuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");



	private BluetoothAdapter mAdapter;
	private BluetoothSocket socket;
	private BluetoothDevice device;
	private DataWatcher dataWatcher;
	private String address;
	private Thread listenerThread;
	/**
	 * Becomes true only in ConnectSocketTask.onPostExecute after a successful connection, and
	 * false only in setActive(false).
	 */
	private boolean active;
	private String pin;
	private BondCompleteListener bondCompleteListener;
	/**
	 * Set when discovery starts; SearchZeroClassDevices ignores log entries older than this and
	 * takes the year from it, because the log timestamps carry no year.
	 */
	private Calendar _discoveryStartTime;

	public BluetoothDevice getDevice() {
		return device;
	}

	/**
	 * Keeps the existing device object when the address is unchanged, otherwise asks the adapter
	 * for a new one; connect and beginBond use device, so this must run before them.
	 */
	public void setAddress(String value) {
		address = value;
		if (device == null || !device.getAddress().equals(address))
			device = mAdapter.getRemoteDevice(address);
	}

	public String getAddress() {
		return address;
	}

	public synchronized DataListener getDataListener() {
		return dataListener;
	}

	/**
	 * Synchronized with getDataListener, which ConnectSocketTask reads on the main thread; a
	 * running watcher is switched too, so a new listener takes effect without reconnecting.
	 */
	public synchronized void setDataListener(DataListener value) {
		dataListener = value;
		// The watcher exists only after a successful connection
		if (dataWatcher != null)
			dataWatcher.listener = value;
	}

	private DataListener dataListener;

	public BluetoothWrapper(BluetoothAdapter adapter) {
		mAdapter = adapter;
	}

	public interface DataListener {
		public void onDataReceived(byte[] data);

	}

	/**
	 * Polls the socket's input stream on its own thread and passes each chunk read to listener;
	 * the listening flag is synchronized because disconnect clears it from another thread.
	 */
	private class DataWatcher implements Runnable {
		private boolean listening;

		public synchronized void setListening(boolean value) {
			listening = value;
		}

		/**
		 * Both are assigned by ConnectSocketTask before the thread starts; listener can later be
		 * replaced by setDataListener.
		 */
		public InputStream stream;
		public DataListener listener;
		
		public synchronized boolean getListening() {
			return listening;
		}

		@Override
		public void run() {
			// Sampled once before the loop, so the flag must already be true when the thread
			// starts, or run returns at once.
			boolean process = getListening();
			while (process) {
				try {
					// When bytes are waiting, reads chunks of up to 1024 bytes until none remain
					// or listening is cleared; otherwise sleeps 10 ms so the loop does not spin.
					// With 1500 bytes waiting the listener may get a 1024-byte chunk and then a
					// 476-byte one.
					if (stream.available() > 0) {
						byte[] myReadBuffer = new byte[1024];
						int numberOfBytesRead = 0;
						do {
							try {
								numberOfBytesRead = stream.read(myReadBuffer, 0,
										myReadBuffer.length);
						} catch (IOException e) {
								e.printStackTrace();
						}
							// The exact byte count is copied into a fresh array because
							// myReadBuffer is overwritten by the next read of this inner loop.
							byte[] data = new byte[numberOfBytesRead];
							System.arraycopy(myReadBuffer, 0, data, 0, numberOfBytesRead);
							if (listener != null)
								listener.onDataReceived(data);
							// Rechecked after each chunk so that disconnect stops delivery between
							// chunks rather than after the whole backlog.
							process = getListening();
						}
						while (stream.available() > 0 && process);
					} else {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					}
				process = getListening();
				if (!process)
					Thread.yield();
			}
		}

	}

	/**
	 * Registers mBondReceiver on the application context so a pairing request raised while
	 * connecting gets the stored pin. Throws when setAddress was never called. A device that is
	 * not bonded is reported synchronously through connectedReceiver, which must already be set,
	 * and no connection is tried; otherwise the result arrives later from ConnectSocketTask.
	 */
	public void connect() {
		
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		App.getContext().registerReceiver(mBondReceiver, filter);
		
		if (device == null)
			throw new NullPointerException("Device is not set");
		
		if (device.getBondState() != BluetoothDevice.BOND_BONDED)
			connectedReceiver.onConnected(device, false, ERROR_NOT_BONDED);
		else 
			innerConnect();
	}

	private void innerConnect() {
		new ConnectSocketTask().execute(connectedReceiver);
	}

	/**
	 * Steps run in this order: clear the flag, wait for the watcher thread to leave its loop so no
	 * callback follows this call, then close the socket. It relies on dataWatcher, listenerThread
	 * and socket, which exist only after a successful connection.
	 */
	public void disconnect() {
		dataWatcher.setListening(false);
		try {
			listenerThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setBondCompleteListener(BondCompleteListener value) {
		bondCompleteListener = value;
	}

	/**
	 * Stores the pin for mBondReceiver, then starts bonding: the public createBond from KitKat on,
	 * otherwise createBond(String) looked up by reflection on the hidden IBluetooth service and
	 * called with the device address. Failures are only printed; the outcome arrives through
	 * bondCompleteListener.
	 */
	public void beginBond(Context context, String pin) {
		this.pin = pin;

		// Register for pairing request and bond state broadcasts
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		context.registerReceiver(mBondReceiver, filter);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				device.createBond();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else{
			IBluetooth bt = getIBluetooth();
			try {
				
				IBluetooth.class.getMethod("createBond", String.class).invoke(bt, device.getAddress());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Pairing requests are answered with the pin as UTF-8 bytes, using the same API split as
	 * beginBond. On a bond state change for this wrapper's device, BOND_BONDED unregisters the
	 * receiver and reports true, and BOND_NONE reports false but leaves it registered; other
	 * states are ignored.
	 */
	private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("DeviceOperation", action);
			if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
				Log.v("DeviceOperation", "setPin " + pin);
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						device.setPin(pin.getBytes("UTF-8"));
					} else {
						IBluetooth bt = getIBluetooth();
						IBluetooth.class.getMethod("setPin", String.class, byte[].class).invoke(bt, device.getAddress(), pin.getBytes("UTF-8"));
					}
				} catch (NoSuchMethodException | IllegalAccessException | java.lang.reflect.InvocationTargetException e1) {
					e1.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (d.equals(device)) {
					if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
						Log.v("DeviceOperation", "bonded, connectsocket");
						context.unregisterReceiver(this);
						if (bondCompleteListener != null)
							bondCompleteListener.onBondComplete(BluetoothWrapper.this, true);
					}					
					if (device.getBondState() == BluetoothDevice.BOND_NONE)
						if (bondCompleteListener != null)
						bondCompleteListener.onBondComplete(BluetoothWrapper.this, false);
				}
				}
			}
		};
		
	/**
	 * Turning on only starts connect; active becomes true once ConnectSocketTask succeeds, so
	 * getActive stays false until then. Turning off disconnects and then clears the flag.
	 */
	public void setActive(boolean value) {
		if (active != value) {
			if (value)
				connect();
			else {
				disconnect();
				active = false;
			}
		}
	}

	public boolean getActive() {
		return active;
	}
	
	/**
	 * Runs on the AsyncTask worker thread, because socket.connect blocks. Each attempt builds a
	 * socket on channel 1 through the reflected createRfcommSocket(int) and connects it. Any
	 * exception yields, sleeps 100 ms and retries. The post-increment check allows six attempts:
	 * failures with tries 0 to 4 retry, and the failure with tries 5 ends the loop. The bond state
	 * is only logged.
	 */
	private boolean connectSocket()
	{
		int tries = 0;
		
		if(device.getBondState() == BluetoothDevice.BOND_BONDED)
			Log.v("PSMOB","bonded, connectsocket");
		
		if(device.getBondState() == BluetoothDevice.BOND_NONE)
			Log.v("PSMOB","not bonded, connectsocket");
		
		boolean error;
				
		do
		{
			
			error = true;
				
			try {
				Log.d("PSMOB", "connectSocket() - before connect");
				if (device == null)
					device = mAdapter.getRemoteDevice(address);
				@SuppressWarnings("rawtypes")
					Method m = device.getClass().getMethod("createRfcommSocket",	int.class);
					socket = (BluetoothSocket) m.invoke(device, 1);
					socket.connect();
					Log.d("PSMOB", "connectSocket() - after connect");
					error = false;
			
			} catch (Exception e ) {
			try {
				Thread.yield();
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		
		} while (error && tries++<5);
		return !error;
	}

	public interface ConnectedReceiver {
		void onConnected(BluetoothDevice device, boolean isConnected, int errorCode);
	}

	private ConnectedReceiver connectedReceiver; 
	
	/**
	 * doInBackground runs connectSocket off the main thread, and onPostExecute runs on the main
	 * thread, where the fields and callbacks are handled. Failure reports ERROR_CANNOT_CONNECT.
	 * Success builds a watcher with the current listener and the socket stream, starts it on
	 * listenerThread, sets active and reports ERROR_NOERROR.
	 */
	private class ConnectSocketTask extends AsyncTask<ConnectedReceiver, Void, Void> {
		boolean result;
		ConnectedReceiver connectedListener;

		@Override
		protected Void doInBackground(ConnectedReceiver... args) {
			Log.d("PSMOB","ConnectSocketTask.doInBackground");
			connectedListener = args[0];
			result = connectSocket();
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			Log.d("PSMOB","ConnectSocketTask.onPostExecute");
			if (!result) {
				if (connectedListener != null)
					connectedListener.onConnected(device, false, ERROR_CANNOT_CONNECT);
			}
			else {
				dataWatcher = new DataWatcher();
				dataWatcher.listener = getDataListener();
				// Set before the thread starts, because DataWatcher.run checks the flag once
				// before entering its loop.
				dataWatcher.setListening(true);
				try {
					dataWatcher.stream = socket.getInputStream();
					} catch (IOException e) {
					e.printStackTrace();
				}
				listenerThread = new Thread(dataWatcher);
				listenerThread.start();
				active = true;
				if (connectedListener != null)
					connectedListener.onConnected(device, true, ERROR_NOERROR);
				Log.d("PSMOB","ConnectSocketTask.onPostExecute returns");
			}
		}

	}

	public interface BondCompleteListener {
		void onBondComplete(BluetoothWrapper sender, boolean isBonded);
			
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String value) {
		pin = value;
	}
	
	public boolean getConnected() throws Exception {
		throw new Exception("Not implemented");
	}

		
	
	public void setDiscoveryReceiver(BluetoothDiscoveryFinishedReceiver value) {
		discoveryReceiver = value;

	}
	
	public void setConnectedReceiver(ConnectedReceiver receiver) {
		connectedReceiver = receiver;
	}

	/**
	 * Uses reflection to get the binder of the "bluetooth" service from the hidden
	 * ServiceManager.getService. It then calls asInterface on the first class that
	 * IBluetooth.getDeclaredClasses returns, to turn that binder into an IBluetooth. Any exception
	 * is logged and null is returned. Used only on the pre-KitKat paths.
	 */
	public static IBluetooth getIBluetooth() {
		IBluetooth ibt = null;
		try {

		    Class<?> c2 = Class.forName("android.os.ServiceManager");         
		    Method m2 = c2.getDeclaredMethod("getService", String.class);     
		    IBinder b = (IBinder)m2.invoke(null, "bluetooth"); 

		    Class<?> c3 = Class.forName("android.bluetooth.IBluetooth");

		    Class<?>[] s = c3.getDeclaredClasses();
		    Class<?> c = s[0];
		    Method m = c.getDeclaredMethod("asInterface",IBinder.class);
		    m.setAccessible(true);
		    ibt = (IBluetooth)m.invoke(null,b);    
		} catch (Exception e) {
		    Log.e("flowlab","Erroraco!!! " + e.getMessage());
		}
		return ibt;
	}
	
	private BluetoothDiscoveryFinishedReceiver discoveryReceiver;

	public interface BluetoothDiscoveryFinishedReceiver {
		void onDiscoveryFinished(BluetoothWrapper sender, ArrayList<BaseBluetoothDevice> devices);
	}

	/**
	 * Filters and factories passed to findDevices; each one is tested separately, so a device
	 * accepted by two of them is added twice.
	 */
	private BaseBluetoothDevice[] mRegisteredDevices;

	// Create a BroadcastReceiver for ACTION_FOUND
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Found devices are matched by name, and the name may be null here. Each accepting filter
		// adds the object its createDevice builds from the address.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				Log.v("BroadcastReceiver", "ACTION_FOUND");
				// Discovery has found a device. Get the BluetoothDevice
				// object and its info from the Intent.
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);				
				
				for (BaseBluetoothDevice regd : mRegisteredDevices)
				{
					String devName = device.getName();
					if (regd.filterDiscoveredDevice(devName))
						mArrayDevices.add(regd.createDevice(device.getAddress()));
				}

			}

			// When discovery ends, unregisters itself and cancels discovery. An empty result
			// triggers the log scan synchronously inside this callback, and the list is then
			// reported even if still empty.
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log.v("BroadcastReceiver", "ACTION_DISCOVERY_FINISHED");
				context.unregisterReceiver(mReceiver);
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				if (mArrayDevices.size()==0)
					SearchZeroClassDevices();
				if (discoveryReceiver != null)
					discoveryReceiver.onDiscoveryFinished(BluetoothWrapper.this, mArrayDevices);
			}

		}
	};

	private ArrayList<BaseBluetoothDevice> mArrayDevices;
	/**
	 * Parses the discovery year plus a dash, followed by the 18-character time prefix that logcat
	 * writes with -v time.
	 */
	private SimpleDateFormat _logDateFormat = new SimpleDateFormat ("yyyy-MM-dd hh:mm:ss.SSS");


	/**
	 * The start time, filters, receiver and a fresh list are all set up before startDiscovery, so
	 * every ACTION_FOUND finds them ready; results go to the receiver given by
	 * setDiscoveryReceiver.
	 */
	public void findDevices(Context applCtx, BaseBluetoothDevice[] registeredDevices) {
		// Register the BroadcastReceiver
		_discoveryStartTime = Calendar.getInstance();
		mRegisteredDevices = registeredDevices;

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		applCtx.registerReceiver(mReceiver, filter);

		mArrayDevices = new ArrayList<BaseBluetoothDevice>();
		mAdapter.startDiscovery();
	}

	// Looks in the error log for devices skipped by discovery because of a zero device class
	private void SearchZeroClassDevices()
	{
		try {
			// Sleeps 500 ms, then dumps the error-level log once with logcat -d, waits for that
			// process to exit and reads its output line by line.
			Thread.sleep(500);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}

		Process process;
		try
		{
			process = Runtime.getRuntime().exec("logcat -d -v time *:E");
		} catch (IOException e1)
		{
			e1.printStackTrace();
			return;
		}
		try {
			process.waitFor();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(process.getInputStream()));

		// Group 1 is the first 18 characters of a matching line, its timestamp, and group 2 is the
		// bracketed address from the skip message.
		Pattern pattern = 
				Pattern.compile("(.{18}).*\\[(.+)\\] class is 0x00 - skip it.");
		try {
			for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
			      
			      Matcher matcher = pattern.matcher(line);
			      if (matcher.find()) {

			    	  String logTimeStamp = Integer.toString(_discoveryStartTime.get(Calendar.YEAR)) + "-" + matcher.group(1);
			    	  
			    	  Date logTime = null;
			    	  _logDateFormat.setTimeZone(TimeZone.getDefault());
			    	  try
			    	  {
			    		  logTime = _logDateFormat.parse(logTimeStamp); 
			    	  }
			    	  catch(ParseException px){}
			    	  // Unparseable timestamps leave logTime null, and such lines are dropped
			    	  // along with entries from before discovery started.
			    	  if(logTime != null && logTime.after(_discoveryStartTime.getTime()))
			    	  {  	  	 
			    		  String deviceAddress = matcher.group(2);
			    		  BluetoothDevice device =  mAdapter.getRemoteDevice( deviceAddress );
			    		  
			    		  String devName;
			    		  Log.v("Caltano", deviceAddress);
			    		  try
			    		  {


			    			  // Names are resolved from the adapter by address; null names are
			    			  // skipped, and any exception silently abandons the remaining filters
			    			  // for that address.
			    			  for (BaseBluetoothDevice regd : mRegisteredDevices)
			    			  {
			    				  devName = device.getName();
			    				  Log.v("Caltano", devName);
			    				  if (devName != null)
			    					  if (regd.filterDiscoveredDevice(devName))
			    						  mArrayDevices .add(regd.createDevice(device.getAddress()));

				    	      }
				    	      } catch (Exception e)
				    	      {
				    	      }
			    	  }
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
