/*
 * Picks a printer driver for a PrinterType and opens the RFCOMM Bluetooth socket the drivers print
 * through. connectBT tries the standard Serial Port Profile UUID under a 3 s watchdog, then falls
 * back to a channel-1 socket created by reflection. It returns a connected socket or null.
 */
package ru.caltano.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class NSPrinterAdapter {
	public final static UUID BluetoothSerialUuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public enum PrinterType {
		SPrint, CitizenCMP10, CitizenCMP20, MYprinter, MYPrinterNew, SPrin, Xinye_XP58, POS_5802LD, Scrybe, JingPu, Unknown
	}

	public static NSPrinter getPrinter(PrinterType type, String address) {
		NSPrinter printer = null;

		// Several types share one driver, with the Citizen and POS58 drivers also receiving the
		// type; Unknown falls to default and yields null, so callers must check the result.
		switch (type) {
		case SPrint:
			printer = NSPrintSprint.getPrinter(address);
			break;
		case MYprinter:
			printer = NSPrintCitizen.getPrinter(address,type);
			break;
		case CitizenCMP20:
			printer = NSPrintCitizen.getPrinter(address,type);
			break;
		case SPrin:
			printer = NSPrintSPrin.getPrinter(address);
			break;
		case CitizenCMP10:
		case Xinye_XP58:
			printer = NSPrintCitizen.getPrinter(address,type);
			break;
		case MYPrinterNew:
		case JingPu:
		case POS_5802LD:
			printer = NSPrintPOS58.getPrinter(address,type);
			break;
		case Scrybe:
			printer = NSPrintScrybe.getPrinter(address,type);// Scrybe print bitmap
			break;
		default:
			break;
		}
		return printer;
	}

	
	public static BluetoothSocket connectBT(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A malformed address makes getRemoteDevice throw IllegalArgumentException, which is not
		// caught here.
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// Discovery is cancelled first because an ongoing scan slows down connecting.
		if (adapter.isDiscovering())
			adapter.cancelDiscovery();

		BluetoothSocket socket = null;
		try {
			socket = device
					.createRfcommSocketToServiceRecord(BluetoothSerialUuid);

			// Close the socket if it is still not connected after 3 seconds
			final BluetoothSocket tmpsocket = socket;
			final Timer timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				public void run() {
					// Closing an unconnected socket makes the blocking connect below throw
					// IOException, which sends control to the fallback; the task runs once, and
					// cancel ends the timer thread either way.
					if (!tmpsocket.isConnected()) {
						try {
							tmpsocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					timer.cancel();
				}
			};
			timer.schedule(timerTask, 3000);
			
			socket.connect();
		} catch (IOException e) {
			e.printStackTrace();
			// The socket of the failed attempt is closed before the fallback replaces it.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e3) {
					e3.printStackTrace();
				}
			}
			try {
				// The fallback opens channel 1 directly through the hidden createRfcommSocket
				// method; this connect has no watchdog, and any failure, reflective ones included,
				// returns null.
				Method m = device.getClass().getMethod("createRfcommSocket",
						new Class[] { int.class });
				socket = (BluetoothSocket) m.invoke(device, 1);
				socket.connect();
			} catch (Exception e1) {
				e1.printStackTrace();
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
				socket = null;
			}
		}
		return socket;
	}
}
