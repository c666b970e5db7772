package ru.caltano.nascreen.persiandatepicker.util;

import android.content.Context;

import java.util.Locale;

/**
 * Strings for the printed reports. Under the Persian locale they are shaped with Farsi.Convert.
 */
public class PrintResourceStrings {
	private final Context context;

	public PrintResourceStrings(Context context) {
		this.context = context;
	}

	public String getStringFromRes(int resId) {
		return prepare(context.getString(resId));
	}

	public String getStringFromRes(int resId, Object... formatArgs) {
		return prepare(context.getString(resId, formatArgs));
	}

	private static String prepare(String s) {
		if (Locale.getDefault().getLanguage().equals(new Locale("fa").getLanguage())) {
			s = Farsi.Convert(s);
		}
		return s;
	}
}
