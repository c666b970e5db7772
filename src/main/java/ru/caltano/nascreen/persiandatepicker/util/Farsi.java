package ru.caltano.nascreen.persiandatepicker.util;

import android.icu.lang.UCharacter;
import android.icu.lang.UProperty;
import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;

/**
 * Replaces Persian and Arabic letters with their contextual presentation forms, for output that
 * does no shaping of its own, such as the printers. The text stays in logical order.
 */
public class Farsi {
	/**
	 * Letters that ArabicShaping joins to their neighbours but leaves unshaped themselves.
	 */
	private static final String PERSIAN_LETTERS = "\u067E\u0686\u0698\u06A9\u06AF\u06CC";
	/**
	 * Isolated, final, initial and medial forms of each letter above. Jeh joins only to the right,
	 * so it has two forms.
	 */
	private static final char[][] PERSIAN_FORMS = {
			{'\uFB56', '\uFB57', '\uFB58', '\uFB59'},
			{'\uFB7A', '\uFB7B', '\uFB7C', '\uFB7D'},
			{'\uFB8A', '\uFB8B', '\uFB8A', '\uFB8B'},
			{'\uFB8E', '\uFB8F', '\uFB90', '\uFB91'},
			{'\uFB92', '\uFB93', '\uFB94', '\uFB95'},
			{'\uFBFC', '\uFBFD', '\uFBFE', '\uFBFF'}
	};

	public static String Convert(String text) {
		String shaped;
		try {
			shaped = new ArabicShaping(ArabicShaping.LETTERS_SHAPE).shape(text);
		} catch (ArabicShapingException e) {
			return text;
		}
		// The shaped text is one character shorter for each lam-alef ligature, so both strings
		// are walked side by side.
		StringBuilder sb = new StringBuilder(shaped);
		for (int i = 0, j = 0; i < text.length() && j < sb.length(); i++, j++) {
			char c = sb.charAt(j);
			if (c >= '\uFEF5' && c <= '\uFEFC' && text.charAt(i) == '\u0644') {
				i++;
				continue;
			}
			int letter = PERSIAN_LETTERS.indexOf(text.charAt(i));
			if (letter >= 0) {
				boolean joinsBefore = joinsForward(neighbour(text, i, -1));
				boolean joinsAfter = letter != 2 && joinsBackward(neighbour(text, i, 1));
				int form = joinsBefore ? (joinsAfter ? 3 : 1) : (joinsAfter ? 2 : 0);
				sb.setCharAt(j, PERSIAN_FORMS[letter][form]);
			}
		}
		return sb.toString();
	}

	/**
	 * The nearest character in the given direction that is not a transparent mark, or -1.
	 */
	private static int neighbour(String text, int index, int step) {
		for (int k = index + step; k >= 0 && k < text.length(); k += step) {
			char c = text.charAt(k);
			if (joiningType(c) != UCharacter.JoiningType.TRANSPARENT) {
				return c;
			}
		}
		return -1;
	}

	private static int joiningType(int c) {
		return UCharacter.getIntPropertyValue(c, UProperty.JOINING_TYPE);
	}

	private static boolean joinsForward(int c) {
		if (c < 0) return false;
		int type = joiningType(c);
		return type == UCharacter.JoiningType.DUAL_JOINING || type == UCharacter.JoiningType.JOIN_CAUSING
				|| type == UCharacter.JoiningType.LEFT_JOINING;
	}

	private static boolean joinsBackward(int c) {
		if (c < 0) return false;
		int type = joiningType(c);
		return type == UCharacter.JoiningType.DUAL_JOINING || type == UCharacter.JoiningType.JOIN_CAUSING
				|| type == UCharacter.JoiningType.RIGHT_JOINING;
	}
}
