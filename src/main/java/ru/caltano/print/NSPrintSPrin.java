/*
 * Prints a bitmap on a Bluetooth printer through the ESC # 0 bitmap command, enlarging each pixel
 * to a 2 × 2 block of dots in 48-byte output rows. getPrinter stores the address in a static field
 * of one shared instance, so print connects to the most recently given address. print sends ESC @
 * and GS B 7 with pauses, then streams the image in chunks of up to 63 source rows before feeding,
 * flushing and closing. It returns 0, -1 on a failed connection, or -2 when the stream cannot be
 * opened or a chunk write fails.
 */
package ru.caltano.print;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class NSPrintSPrin implements NSPrinter {
    private static NSPrintSPrin printer = null;
    private static String address;

    @Override
    public printerParam getPrinterParam() {
      return new printerParam(192, 1.0f, 48);
    }

    public static NSPrintSPrin getPrinter(String address_) {
      address = address_;
      if (printer == null)
            printer = new NSPrintSPrin();
        return printer;
    }

    @Override
    public int print(Bitmap bmp_in) {
      int ret = 0;

      Bitmap bmp = bmp_in.extractAlpha();

      final int rowLength = bmp.getRowBytes();
        final int height = bmp.getHeight();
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
        // Printer mode setup (GS B 7)
        byte[] setbuf1 = new byte[3];
        setbuf1[0] = 0x1D;
        setbuf1[1] = (byte) 0x42;
        setbuf1[2] = 0x07;
        try {
            mmOutputStream.write(setbuf1);
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        // Print the data in blocks of up to 63 lines, each line sent twice
        byte[] buf_int = new byte[48];
        int linecount = 0;
        while(linecount<height)
        {
          // 63 is the cap because outBuf[3] holds the doubled row count as a signed byte: 63 * 2 =
          // 126 fits under 127.
          byte bulkcount = 63;
          if(bulkcount>(height - linecount))
            bulkcount = (byte) (height - linecount);

          // Four header bytes plus 48 bytes for each of the two copies of every row, so a full
          // chunk of 63 rows needs 6052 bytes.
          byte[] outBuf = new byte[bulkcount*2*48+4];
          outBuf[0] = 0x1B;
          outBuf[1] = 0x23; // bitmap header
          outBuf[2] = 0x30;
          outBuf[3] = (byte)(bulkcount*2);

          for(int i=0;i<bulkcount;i++)
          {
            // buf_int is reused and filled with OR, so it is cleared for each row.
            for(int j=0;j<buf_int.length;j++)
              buf_int[j] = 0;

            // Pixel j sets the bit pair at dot position 2j; for example, j = 5 lands in byte 1
            // with shift 4. A rowLength above 192 would index past the 48 bytes.
            for(int j=0;j<rowLength;j++)
              if(data[(i+linecount)*rowLength + j]>0)
                buf_int[(j*2)/8] |= 3<<(6 - (j*2)%8);

            // Offsets i * 96 + 4 and i * 96 + 52 place the same row into two consecutive output
            // rows, doubling it vertically.
            System.arraycopy(buf_int,0,outBuf,i*96+4,48);
            System.arraycopy(buf_int,0,outBuf,(i*2+1)*48+4,48);
          }

          linecount += bulkcount;

          try {
                mmOutputStream.write(outBuf); // print bitmap
            } catch (IOException e) {
                e.printStackTrace();
                // The loop stops with -2, but the feed, flush and close below still run.
                ret = -2;
                break;
            }
          try {
              Thread.sleep(8);
          } catch (InterruptedException e) {
              e.printStackTrace();
          }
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
            Thread.sleep(1000);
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
