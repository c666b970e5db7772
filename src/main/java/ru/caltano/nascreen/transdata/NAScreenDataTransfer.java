package ru.caltano.nascreen.transdata;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import ru.caltano.nascreen.App;
import ru.caltano.nascreen.R;

/**
 * One RFCOMM connection. As a server it listens for a device to connect and listens again when the
 * connection ends; as a client it connects to the given device. Events go to the handler with the
 * NAScreenDataTransferService message codes and bundle keys.
 */
public class NAScreenDataTransfer {
	private static final String TAG = "NAScreenDataTransfer";

	/** Service record name and UUID the server listens on. */
	private static final String SERVICE_NAME = "NAScreenDataTransfer";
	private static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fe");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private final boolean isServer;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public NAScreenDataTransfer(Handler handler, boolean server) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
		isServer = server;
		mState = STATE_NONE;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(NAScreenDataTransferService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Drops any connection. A server then listens for the next one.
	 */
	public synchronized void start() {
		cancelThreads(false);
		if (isServer) {
			if (mAcceptThread == null) {
				mAcceptThread = new AcceptThread();
				mAcceptThread.start();
			}
			setState(STATE_LISTEN);
		} else {
			setState(STATE_NONE);
		}
	}

	public synchronized void connect(BluetoothDevice device, UUID uuid) {
		if (mState == STATE_CONNECTING && mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mConnectThread = new ConnectThread(device, uuid);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * The thread that is connecting, or null once it has finished. Joining it waits for the end of
	 * the connection attempt.
	 */
	public synchronized Thread getConnectThread() {
		return mConnectThread;
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// Only one connection at a time, so the server stops listening while connected.
		cancelThreads(true);
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		sendString(NAScreenDataTransferService.MESSAGE_DEVICE_NAME,
				NAScreenDataTransferService.DEVICE_NAME, device.getName());
		sendString(NAScreenDataTransferService.MESSAGE_DEVICE_ADDRESS,
				NAScreenDataTransferService.DEVICE_ADDRESS, device.getAddress());

		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelThreads(true);
		setState(STATE_NONE);
	}

	/**
	 * Does nothing unless connected.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void connectionFailed() {
		mHandler.obtainMessage(NAScreenDataTransferService.MESSAGE_CONNECT_FAILED).sendToTarget();
		restart();
	}

	private void connectionLost() {
		sendString(NAScreenDataTransferService.MESSAGE_TOAST, NAScreenDataTransferService.TOAST,
				App.getContext().getString(R.string.bluetooth_disconnected));
		restart();
	}

	/**
	 * Cancels the connecting and the connected thread, and with listening also the listening one.
	 */
	private void cancelThreads(boolean listening) {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (listening && mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
	}

	private void sendString(int what, String key, String value) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * After a failed or lost connection a server listens again and a client stays idle.
	 */
	private synchronized void restart() {
		if (mState == STATE_NONE) return; // stopped meanwhile
		start();
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		public AcceptThread() {
			BluetoothServerSocket tmp = null;
			try {
				tmp = mAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
			} catch (IOException e) {
				Log.e(TAG, "listen() failed", e);
			}
			mmServerSocket = tmp;
		}

		public void run() {
			setName("AcceptThread");
			if (mmServerSocket == null) return;
			BluetoothSocket socket;
			while (true) {
				try {
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					// cancel() closes the server socket, which ends the wait here
					break;
				}
				synchronized (NAScreenDataTransfer.this) {
					if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
						connected(socket, socket.getRemoteDevice());
						return;
					}
					try {
						socket.close();
					} catch (IOException e) {
						Log.e(TAG, "Could not close unwanted socket", e);
					}
				}
			}
		}

		public void cancel() {
			try {
				if (mmServerSocket != null) mmServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of server failed", e);
			}
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device, UUID uuid) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			try {
				tmp = device.createRfcommSocketToServiceRecord(uuid);
			} catch (IOException e) {
				Log.e(TAG, "create() failed", e);
			}
			mmSocket = tmp;
		}

		public void run() {
			setName("ConnectThread");
			// Discovery slows a connection down.
			mAdapter.cancelDiscovery();
			try {
				if (mmSocket == null) throw new IOException("no socket");
				mmSocket.connect();
			} catch (IOException e) {
				cancel();
				synchronized (NAScreenDataTransfer.this) {
					if (mConnectThread != this) return;
					mConnectThread = null;
				}
				connectionFailed();
				return;
			}
			synchronized (NAScreenDataTransfer.this) {
				if (mConnectThread != this) {
					cancel();
					return;
				}
				mConnectThread = null;
				connected(mmSocket, mmDevice);
			}
		}

		public void cancel() {
			try {
				if (mmSocket != null) mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private volatile boolean canceled;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			setName("ConnectedThread");
			while (true) {
				try {
					// A new buffer for every read, because the handler reads it later.
					byte[] buffer = new byte[1024];
					int bytes = mmInStream.read(buffer);
					if (bytes < 0) throw new IOException("end of stream");
					mHandler.obtainMessage(NAScreenDataTransferService.MESSAGE_READ, bytes, -1, buffer).sendToTarget();
				} catch (IOException e) {
					// A connection closed by stop() or start() is not reported as lost.
					if (!canceled) connectionLost();
					break;
				}
			}
		}

		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mHandler.obtainMessage(NAScreenDataTransferService.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		public void cancel() {
			canceled = true;
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}
}
