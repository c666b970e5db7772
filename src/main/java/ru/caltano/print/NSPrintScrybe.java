/*
 * Sends a bitmap to a Bluetooth printer as raster blocks. getPrinter hands out one shared instance
 * and stores the target in static fields. print connects through NSPrinterAdapter.connectBT, packs
 * the image one bit per pixel, and writes it in blocks that each start with a six-byte command
 * header, with fixed sleeps pacing the link. The socket is closed at the end, and the result is 0,
 * -1 or -2.
 */
package ru.caltano.print;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;

public class NSPrintScrybe implements NSPrinter {

	private static final String TAG = "NSPrintScrybe";

	private static NSPrintScrybe printer = null;
	private static String address = null;
	private static NSPrinterAdapter.PrinterType type;

	/**
	 * Each call overwrites the static address, so print always goes to the address of the latest
	 * call, whoever holds the instance.
	 */
	public static NSPrintScrybe getPrinter(String address_,
			NSPrinterAdapter.PrinterType type_) {
		address = address_;
		type = type_;
		if (printer == null)
			printer = new NSPrintScrybe();
		return printer;
	}

	@Override
	public printerParam getPrinterParam() {
		return new printerParam(192, 1, 48);
	}

	// Prints the bitmap as bit image blocks of up to 255 rows
	@Override
	public int print(Bitmap imagePrint) {	
		// extractAlpha yields an 8-bit alpha-only bitmap, so imgData holds one byte per pixel,
		// with getRowBytes bytes per row.
		Bitmap tmp = imagePrint.extractAlpha(); // преобразование изображение из
												// ARGB в gray
		byte[] imgData; // образ изображения в byte массиве

		ByteBuffer byteBuffer = ByteBuffer.allocate(tmp.getRowBytes()
				* tmp.getHeight());
		tmp.copyPixelsToBuffer(byteBuffer);
		imgData = byteBuffer.array();

		OutputStream printer_out_stream;
		byte[] out_data;

		Log.d(TAG, "Try connectBT(address)");
		// On a failed connect, the last 200 logcat lines are dumped to external storage and -1 is
		// returned. -2 means the output stream could not be opened or a write failed.
		BluetoothSocket socket = NSPrinterAdapter.connectBT(address);
		if (socket == null) {
			Log.e(TAG, "connectBT(address) == null");
			try {
				// Spaces, colons and commas are removed from the date so the file name keeps none
				// of them, which leaves it one token when Runtime.exec splits the command on
				// whitespace.
				String timeLog = DateFormat.getDateTimeInstance()
						.format(new Date()).replace(" ", "_").replace(":", "-")
						.replace(",", "");
				String outFile = "logcat_" + timeLog + ".txt";
				Runtime.getRuntime().exec(
						"logcat -t 200 -v time -f"
								+ Environment.getExternalStorageDirectory()
								+ "/" + outFile);
			} catch (IOException e) {
			}
			return -1;
		}

		try {
			Thread.sleep(500);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}

		Log.d(TAG, "Try getOutputStream()");
		try {
			printer_out_stream = socket.getOutputStream();
		} catch (IOException e) {
			try {
				Log.e(TAG, "Exeption getOutputStream()" + e);
				String timeLog = DateFormat.getDateTimeInstance()
						.format(new Date()).replace(" ", "_").replace(":", "-")
						.replace(",", "");
				String outFile = "logcat_" + timeLog + ".txt";
				Runtime.getRuntime().exec(
						"logcat -t 200 -v time -f"
								+ Environment.getExternalStorageDirectory()
								+ "/" + outFile);
			} catch (IOException e1) {
			}
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException e3) {
				e3.printStackTrace();
			}
			return -2;
		}

		try {
			Thread.sleep(500);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}

		// i carries over between blocks, so each block resumes in imgData where the previous one
		// stopped.
		int i = 0;
		int ByteCnt;
		int hBit;
		int remainHeight = tmp.getHeight();
		int ret = 0;

		// Blocks hold at most 255 rows because the height is sent in one byte; a height of 300
		// becomes a 255-row block and then a 45-row block.
		while (remainHeight > 0) {
			if (remainHeight < 255)
				hBit = remainHeight;
			else
				hBit = 255;

			// The block is six header bytes plus one bit per pixel: 192 row bytes pack into 24, so
			// a 255-row block is 6120 + 6 = 6126 bytes.
			out_data = new byte[hBit * tmp.getRowBytes() / 8 + 6];

			out_data[0] = (byte) 0x1b;
			out_data[1] = 0x2a;
			out_data[2] = 0x69;
			out_data[3] = 0x6c;
			out_data[4] = (byte) (tmp.getRowBytes() / 8);
			out_data[5] = (byte) hBit;

			for (ByteCnt = 6; (ByteCnt < ((hBit * tmp.getRowBytes() / 8) + 6))
					&& (i < imgData.length); ByteCnt++) {
				byte countInByte = 0;
				// Eight consecutive pixels fill one byte, with the first pixel in the top bit; a
				// pixel sets its bit when its byte, read as signed, is above zero.
				for (countInByte = 0; countInByte < 8; countInByte++) {
					out_data[ByteCnt] |= ((imgData[i] > 0 ? (byte) 1
							: (byte) 0)) << (7 - countInByte);
					imgData[i] = (imgData[i] > 0 ? (byte) 1 : (byte) 0);
					i++;
				}
			}

			Log.d(TAG, "Try write(out_data) " + out_data.length + "bytes");
			try {
				// A failed write is logged, and print stops sending and returns -2.
				printer_out_stream.write(out_data);
			} catch (IOException e) {
				Log.e(TAG, "Exeption write(out_data)" + e);
				try {
					String timeLog = DateFormat.getDateTimeInstance()
							.format(new Date()).replace(" ", "_")
							.replace(":", "-").replace(",", "");
					String outFile = "logcat_" + timeLog + ".txt";
					Runtime.getRuntime().exec(
							"logcat -t 200 -v time -f"
									+ Environment
											.getExternalStorageDirectory()
									+ "/" + outFile);
				} catch (IOException e1) {
				}
				e.printStackTrace();
				ret = -2;
				break;
			}
			remainHeight -= 255;

			try {
				// Each block is followed by 6 s, so a 300-row image waits 12 s here alone.
				Thread.sleep(6000);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}

		}

		// After the loop, and also after a failed write since break lands here, 2 s pass, then a
		// flush, 1 s more, and then the stream and socket are closed.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}

		try {
			printer_out_stream.flush();
		} catch (IOException e) {
			Log.e(TAG, "flush()" + e);
			e.printStackTrace();
		}

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}

		try {
			printer_out_stream.close();
			socket.close();
		} catch (IOException e) {
			Log.e(TAG, "socket.close();" + e);
			e.printStackTrace();
		}
		Log.d(TAG, "End printing");
		return ret;
	}

}
