package ru.caltano.nascreen.persiandatepicker.util;

import android.icu.text.DateFormatSymbols;
import android.icu.util.Calendar;
import android.icu.util.ULocale;

import java.util.Date;
import java.util.Locale;

/**
 * A moment in time read and set as a Solar Hijri (Persian) date, in the default time zone. Months
 * are numbered from 1.
 */
public class PersianCalendar {
	private static final ULocale PERSIAN_LOCALE = new ULocale("fa_IR@calendar=persian");

	private final Calendar calendar = Calendar.getInstance(PERSIAN_LOCALE);

	public PersianCalendar() {
	}

	public PersianCalendar(Date date) {
		setTimeInMillis(date.getTime());
	}

	public void setTimeInMillis(long millis) {
		calendar.setTimeInMillis(millis);
	}

	public long getTimeInMillis() {
		return calendar.getTimeInMillis();
	}

	public int getPersianYear() {
		return calendar.get(Calendar.YEAR);
	}

	public int getPersianMonth() {
		return calendar.get(Calendar.MONTH) + 1;
	}

	public int getPersianDay() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Sets the date and keeps the time of day. A day past the end of the month is set to its last
	 * day.
	 */
	public void setPersianDate(int year, int month, int day) {
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, getPersianMonthLength()));
	}

	/**
	 * Number of days in the current month: 31 for months 1-6, 30 for 7-11, 29 or 30 for 12.
	 */
	public int getPersianMonthLength() {
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public String getPersianMonthName() {
		return new DateFormatSymbols(calendar, new ULocale("fa")).getMonths()[calendar.get(Calendar.MONTH)];
	}

	/**
	 * For example "1402/05/09", with ASCII digits.
	 */
	public String getPersianShortDate() {
		return String.format(Locale.US, "%04d/%02d/%02d", getPersianYear(), getPersianMonth(), getPersianDay());
	}

	/**
	 * Day, month name and year, for example "9 مرداد 1402", with ASCII digits.
	 */
	public String getPersianLongDate() {
		return getPersianDay() + " " + getPersianMonthName() + " " + getPersianYear();
	}
}
