/*
 * Prints a bitmap over Bluetooth as one dot row per 26-byte line. After a reset sequence, each row
 * is packed six pixels per byte into 24 data bytes framed by 0x11 and 0x0d and written with a 10
 * ms pause. A line feed, flush and close end the job. getPrinter shares one instance whose static
 * address the latest call sets, and print returns 0, or -1 when connecting fails, or -2 when the
 * stream cannot be opened or a row write fails.
 */
package ru.caltano.print;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class NSPrintSprint implements NSPrinter {
	private static NSPrintSprint printer = null;
	private static String address = null;

	public static NSPrintSprint getPrinter(String address_) {
		address = address_;
		if (printer == null)
			printer = new NSPrintSprint();
		return printer;
	}

	@Override
	public printerParam getPrinterParam() {
		// maxWide 144 equals the 24 data bytes × 6 dots that each line can carry.
		return new printerParam(144, 1, 48);
	}

	// Prints the bitmap line by line, 6 dots per data byte
	@Override
	public int print(Bitmap imagePrint) {
		Bitmap tmp = imagePrint.extractAlpha(); // преобразование изображение из
												// ARGB в gray
		byte[] imgData; // образ изображения в byte массиве

		ByteBuffer byteBuffer = ByteBuffer.allocate(tmp.getRowBytes()
				* tmp.getHeight());
		tmp.copyPixelsToBuffer(byteBuffer);
		imgData = byteBuffer.array();

		OutputStream printer_out_stream;
		byte[] out_data;

		BluetoothSocket socket = NSPrinterAdapter.connectBT(address);
		if (socket == null)
			return -1;

		try {
			printer_out_stream = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException e3) {
				e3.printStackTrace();
			}
			return -2;
		}

		int row;
		int bitc = 0; // счётчик битов
		int bc = 1; // позиция в out_data
		short tempByte = 0;

		int BytesInLine = 26;
		out_data = new byte[BytesInLine]; // образ строки для отправки на
											// принтер, 24*6бит=144 точки+символы
											// управления в начале и в конце

		byte[] init = { 0x1b, 0x40 }; // байт 0x1b сброс принтера
		// Failures of the reset and of the following zero byte are only logged, and printing goes
		// on.
		try {
			printer_out_stream.write(init);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			printer_out_stream.write(0x00);
		} catch (IOException e) {
			e.printStackTrace();
		}

		for (row = 0; row < tmp.getHeight(); row++) {

			// Counters and the line buffer restart for every row, so pixels left in tempByte at a
			// row's end (width not a multiple of 6) are dropped.
			bitc = 0; // счётчик битов
			bc = 1; // позиция в out_data
			tempByte = 0;

			for (int j = 0; j < BytesInLine; j++) {
				out_data[j] = 0;
			}

			for (int j = 0; j < tmp.getRowBytes(); j++) {

				tempByte = (short) (tempByte << 1);
				if (imgData[j + row * tmp.getRowBytes()] > 0) {
					tempByte++;
				}

				// Every sixth pixel closes a byte: the six bits sit low, first pixel highest, with
				// 0x40 added, so pixels 101100 give 0x6C and data bytes stay within 0x40–0x7F.
				if (++bitc == 6) { // 6 бит данных на байт
					bitc = 0;
					out_data[bc] = (byte) (((tempByte | 0b1000000)));
					tempByte = 0;
					bc++;

					// bc stops at 25, so a line carries at most 24 data bytes and pixels past 144
					// are ignored.
					if (bc >= (BytesInLine - 1)) // (24+1)
						break;
				}
			}
			// Unfilled data bytes get 64 (0x40, no dots); a width of 100 gives 16 bytes and pads
			// positions 17–24.
			for (int j = bc; j < BytesInLine - 1; j++)
				out_data[j] = 64;

			out_data[0] = (byte) 0x11;
			out_data[BytesInLine - 1] = 0x0d;

			try {
				printer_out_stream.write(out_data);
			} catch (IOException e) {
				e.printStackTrace();
				try {
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return -2;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		try {
			printer_out_stream.write(0x0a);// перевод строки
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}

		try {
			printer_out_stream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}

		try {
			printer_out_stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}

}
