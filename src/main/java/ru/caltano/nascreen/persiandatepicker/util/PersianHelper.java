/*
 * Maps each digit by its offset from the other set's zero, so '7' becomes U+06F7 and back. The
 * output has the same length as the input.
 */
package ru.caltano.nascreen.persiandatepicker.util;

/**
 * Converts digits between ASCII and Persian (U+06F0..U+06F9). Other characters stay as they are.
 */
public class PersianHelper {
	private static final char PERSIAN_ZERO = '\u06F0';

	public static String toPersianNumber(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				c = (char) (PERSIAN_ZERO + (c - '0'));
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static String toEnglishNumber(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Arabic-Indic digits U+0660..U+0669 lie outside this range and are kept as they are.
			if (c >= PERSIAN_ZERO && c <= PERSIAN_ZERO + 9) {
				c = (char) ('0' + (c - PERSIAN_ZERO));
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
