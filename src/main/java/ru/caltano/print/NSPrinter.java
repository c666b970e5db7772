/*
 * Driver contract: getPrinterParam reports maxWide, XtoYratio and paperWide, and print sends a
 * bitmap and returns an int status.
 */
package ru.caltano.print;

import android.graphics.Bitmap;

public interface NSPrinter {
	static class printerParam {
		public int maxWide;
		public float XtoYratio;
		public int paperWide;

		printerParam(int maxWideParam, float XtoYratioParam, int paperWideParam) {
			maxWide = maxWideParam;
			XtoYratio = XtoYratioParam;
			paperWide = paperWideParam;
		}
	}

	public printerParam getPrinterParam();

	public int print(Bitmap imagePrint);
}
