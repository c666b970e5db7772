/*
 * Sends a bitmap to a Bluetooth ESC/POS printer as GS v 0 raster images, packing eight pixels per
 * byte and splitting the image into strips of at most LIMIT_HEIGHT rows. getPrinter writes the
 * address and type into static fields and sets LIMIT_HEIGHT on one shared instance, so print uses
 * whatever the latest call configured. print connects through NSPrinterAdapter.connectBT, sends
 * ESC @, waits, sets zero line spacing and writes the strips, then feeds, flushes and closes. It
 * returns 0, -1 when connecting fails, or -2 when the stream cannot be opened or a strip write
 * fails.
 */
package ru.caltano.print;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class NSPrintPOS58 implements NSPrinter {
    private static NSPrintPOS58 printer = null;
    private static String address;
    private static NSPrinterAdapter.PrinterType type;
    /**
     * Set from the type passed to each getPrinter call: 80 for MYPrinterNew, otherwise 1023.
     */
    private int LIMIT_HEIGHT = (type == NSPrinterAdapter.PrinterType.MYPrinterNew) ? 80 : 1023;

    @Override
    public printerParam getPrinterParam() {
      return new printerParam(192, 1.0f, 48);
    }

    public static NSPrintPOS58 getPrinter(String address_, NSPrinterAdapter.PrinterType type_) {
      address = address_;
      type = type_;
      if (printer == null)
            printer = new NSPrintPOS58();
        // Reassigned on each call because the instance is reused while the type may change between
        // calls.
        printer.LIMIT_HEIGHT = (type == NSPrinterAdapter.PrinterType.MYPrinterNew) ? 80 : 1023;
        return printer;
    }

    @Override
    public int print(Bitmap bmp_in) {
      int ret = 0;

      Bitmap bmp = bmp_in.extractAlpha();

      final int rowLength = bmp.getRowBytes();
        int height = bmp.getHeight();
        ByteBuffer buf = ByteBuffer.allocate(height * rowLength);
        bmp.copyPixelsToBuffer(buf);

        byte[] data = buf.array();

        BluetoothSocket socket;

        OutputStream mmOutputStream;

        if ((socket = NSPrinterAdapter.connectBT(address)) == null)
            return -1;

        try {
            mmOutputStream = socket.getOutputStream();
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
            mmOutputStream.write(new byte[] { 0x1B, 0x40}); // init printer
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // Set line height before writing
        byte[] setbuf1 = new byte[3];
        setbuf1[0] = 0x1B;
        setbuf1[1] = 0x33;
        setbuf1[2] = 0x00;
        try {
            mmOutputStream.write(setbuf1);
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        // Print the data in blocks of up to LIMIT_HEIGHT lines;
        // lineCounter is the index of the next pixel in data
        int lineCounter, countInByte, ByteCnt;
        lineCounter = 0;
        int limited_height;
        // Strips continue until every pixel of data is consumed, and height counts the rows not
        // yet sent. With rowLength 384, height 200 and a limit of 80, the strips hold 80, 80 and
        // 40 rows, and the first is 80 * 384 / 8 + 8 = 3848 bytes long.
        while (lineCounter < data.length) {
            if (height < LIMIT_HEIGHT) {
                limited_height = height;
            } else
                limited_height = LIMIT_HEIGHT; // write at most LIMIT_HEIGHT lines

            final byte[] out_data = new byte[(limited_height * rowLength)
                                             / 8 + 8];
            out_data[0] = 29; // GS (ESC/POS) command
            out_data[1] = 118; // v (ESC/POS) command
            out_data[2] = 48;
            // GS v 0 with m = 3 prints at double width and double height.
            out_data[3] = 3; // mode
            // Bytes per row is rowLength / 8 with xH zero. Pixels are packed straight through
            // without row breaks, so rowLength must be a multiple of 8 for rows to stay aligned.
            out_data[4] = (byte) (rowLength / 8);
            out_data[5] = 0; // xL|xH:
            // number of bytes in
            // horizontal direction
            out_data[6] = (byte) (limited_height & 0x00ff); // yL
            out_data[7] = (byte) ((limited_height >> 8) & 0x00ff); // yH
            ByteCnt = 8; // 8 byte header

            // Fills the strip until its byte count is reached or data runs out. out_data is
            // freshly allocated and zeroed, so OR-ing bits needs no clearing, and the first of
            // each eight pixels goes to bit 7.
            while ((ByteCnt < limited_height * rowLength / 8 + 8)
                   && (lineCounter < data.length)) {
                countInByte = 0;
                while (countInByte < 8) {
                    out_data[ByteCnt] |= (data[lineCounter++] > 0 ? 1
                                                                  : 0) << (7 - countInByte);
                    countInByte++;
                }
                ByteCnt++;
            }
            try {
                mmOutputStream.write(out_data);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write stops with -2, but the feed, flush and close below still run.
                ret = -2;
                break;
            }
            // height goes negative after the last strip; the loop ends on lineCounter, not on
            // height.
            height = height - LIMIT_HEIGHT;
        }

        try {
            mmOutputStream.write((byte) 0x0A); // print buffer
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            mmOutputStream.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            mmOutputStream.close();
            socket.close();
        } catch (IOException ee) {
            ee.printStackTrace();
        }
        return ret;
    }


}
