/*
 * Renders a bitmap on a Bluetooth receipt printer as a series of ESC * 24-dot bit-image lines,
 * each covering 12 pixel rows doubled vertically. getPrinter writes address and type into static
 * fields and returns one shared instance, so the latest call decides where print connects, whether
 * ESC 3 line spacing is sent, which terminator ends each block and which getPrinterParam values
 * apply. print turns the bitmap into alpha bytes and connects through NSPrinterAdapter.connectBT.
 * It then sends ESC @, the optional spacing, the image blocks and a final feed before flushing and
 * closing the socket.
 */
package ru.caltano.print;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NSPrintCitizen implements NSPrinter {
    private static NSPrintCitizen printer = null;
    private static String address;
    private static NSPrinterAdapter.PrinterType type;

    @Override
    public printerParam getPrinterParam() {
      // Only the middle value depends on type: 0.85 for MYprinter and 1.0 for every other type.
      if(type == NSPrinterAdapter.PrinterType.MYprinter)
        return new printerParam(192, 0.85f, 48);
      else
        return new printerParam(192, 1.0f, 48);
    }

    /**
     * The static address and type are overwritten on every call, including calls that return the
     * existing instance.
     */
    public static NSPrintCitizen getPrinter(String address_, NSPrinterAdapter.PrinterType type_) {
      address = address_;
      type = type_;
      if (printer == null)
            printer = new NSPrintCitizen();
        return printer;
    }

    /**
     * Returns -1 if the Bluetooth connection fails and -2 if its stream cannot be opened or a
     * write fails. Otherwise it returns 0. The sleeps block the caller for
     * over 2 s plus 100 ms per block.
     */
    @Override
    public int print(Bitmap bmp_in) {
      int ret = 0;

      // extractAlpha yields one byte per pixel, so getRowBytes serves as the column count and a
      // pixel counts as set when its byte is above zero.
      Bitmap bmp = bmp_in.extractAlpha();

      final int rowLength = bmp.getRowBytes();
        final int height = bmp.getHeight();
        ByteBuffer buf = ByteBuffer.allocate(height * rowLength);
        bmp.copyPixelsToBuffer(buf);

        byte[] data = buf.array();

        BluetoothSocket socket;

        OutputStream printer;

        if ((socket = NSPrinterAdapter.connectBT(address)) == null)
            return -1;

        try {
            printer = socket.getOutputStream();
        } catch (IOException e1) {
            e1.printStackTrace();
            try {
                socket.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
            return -2;
        }

        try {
            printer.write(new byte[] { 0x1B, 0x40}); // init printer
        } catch (IOException e2) {
            e2.printStackTrace();
        }

        if(type == NSPrinterAdapter.PrinterType.CitizenCMP20 || type == NSPrinterAdapter.PrinterType.Xinye_XP58) {
        // Set line height before writing
            byte[] setbuf1 = new byte[3];
            setbuf1[0] = 0x1B;
            setbuf1[1] = 0x33;
            setbuf1[2] = 0x22;
            try {
                printer.write(setbuf1);
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        // Print the data in blocks of 12 lines
        ByteBuffer byteBuf = ByteBuffer.allocate(NSPrintCitizen.lineCapacity);
        byteBuf.order(ByteOrder.LITTLE_ENDIAN);
        byte[] buf1 = new byte[NSPrintCitizen.lineCapacity];
        int heightCounter;
        int tempInt;
        // (height + 11) / 12 rounds up: height 30 gives 3 blocks, and block i = 30 / 12 = 2 takes
        // 30 % 12 = 6 rows. When height is a multiple of 12 that index is never reached, so every
        // block takes 12 rows.
        for (int i = 0; i < ((height + 11) / 12); i++) // loop on lines x12
        {
            if (i == (height / 12))
                heightCounter = height % 12;
            else
                heightCounter = 12;
            ((Buffer) byteBuf).clear();
            for (int j = 0; j < NSPrintCitizen.lineCapacity; j++)
                buf1[j] = 0;
            for (int j = 0; j < rowLength; j++) // loop on columns
            {
                tempInt = 0;
                // Row k of the block sets bit pair (12 - k) * 2, so row 1 lands in bits 22-23 and
                // row 12 in bits 0-1, filling one 24-dot column with each pixel row printed twice.
                for (int k = heightCounter; k > 0; k--)
                    if (data[j + rowLength * (i * 12 + k - 1)] > 0)
                        tempInt |= 3 << ((12 - k) * 2);
                // Absolute little-endian putInt writes four bytes into each three-byte column
                // slot; the fourth is always zero and is overwritten by the next column or the
                // terminator. rowLength must not exceed lineLength or the write would pass
                // lineCapacity.
                byteBuf.putInt(lineHeader + j * 3, tempInt);
            }

            buf1 = byteBuf.array();
            // swap bytes
            for (int j = 0; j < lineLength; j++) {
                byte temp = buf1[j * 3 + lineHeader];
                buf1[j * 3 + lineHeader] = buf1[j * 3 + 2 + lineHeader];
                buf1[j * 3 + 2 + lineHeader] = temp;
            }
            // ESC * header: mode 0x20 selects 24-dot columns to match the three bytes per column,
            // and the column count goes in nL with nH zero.
            buf1[0] = 0x1B;
            buf1[1] = 0x2A;
            buf1[2] = 0x20; // single density
            buf1[3] = (byte) rowLength;
            buf1[4] = 0;

            // The terminator sits right after the last column at index rowLength * 3 + 5, and the
            // whole lineCapacity-byte buffer is written.
            if(type == NSPrinterAdapter.PrinterType.MYprinter)
              buf1[rowLength * 3 + lineHeader] = 0x0D; // carriage return
            else
              buf1[rowLength * 3 + lineHeader] = 0x0A; // line feed

            try {
                printer.write(buf1);
            } catch (IOException e) {
            e.printStackTrace();
                // A failed block stops the loop with -2, but the final feed, flush and close below
                // still run.
                ret = -2;
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            e.printStackTrace();
            }

        }
        try {
            printer.write((byte) 0x0A); // print buffer
        } catch (IOException e) {
        e.printStackTrace();
    }

    try {
        Thread.sleep(1000);
    } catch (InterruptedException e) {
    e.printStackTrace();
    }
    try {
        printer.flush();
    } catch (IOException ex) {
        ex.printStackTrace();
    }
    try {
        Thread.sleep(1000);
    } catch (InterruptedException e) {
    e.printStackTrace();
    }
    try {
        printer.close();
        socket.close();
    } catch(IOException ee) {
        ee.printStackTrace();
    }
      return ret;
    }

    /**
     * lineCapacity = 5 header bytes + 3 * 192 column bytes + 1 terminator = 582.
     */
    private static final int lineHeader = 5;
    private static final int lineLength = 192; // in bytes
  private static final int lineCapacity = lineHeader + 3 * lineLength + 1; // in bytes
}
