package ru.caltano.nascreen;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

/**
 * Keeps the number typed into an EditText within min..max. Typing that can no longer lead to a
 * value in range is refused, and the field shows the range as its error; text below the range
 * that more digits can still bring into it is let through. Deletions are always allowed.
 */
public class InputFilterMinMax implements InputFilter {
	private final double min;
	private final double max;
	private final boolean isFloat;
	private final EditText editText;

	public InputFilterMinMax(int min, int max, EditText editText) {
		this.min = min;
		this.max = max;
		this.isFloat = false;
		this.editText = editText;
	}

	public InputFilterMinMax(float min, float max, EditText editText) {
		this.min = min;
		this.max = max;
		this.isFloat = true;
		this.editText = editText;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		if (end <= start)
			return null;
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		if (canReachRange(result))
			return null;
		editText.setError(isFloat ? min + " … " + max : (long) min + " … " + (long) max);
		return "";
	}

	/**
	 * True when text is a number within min..max.
	 */
	public boolean test(String text) {
		Double value = parse(text);
		return value != null && value >= min && value <= max;
	}

	private boolean canReachRange(String text) {
		if (text.equals("-") || text.equals("") || (isFloat && (text.equals(".") || text.equals("-."))))
			return !text.startsWith("-") || min < 0;
		Double value = parse(text);
		if (value == null)
			return false;
		if (value >= min && value <= max)
			return true;
		// More digits only move the value away from zero.
		return text.startsWith("-") ? value > max : value < min;
	}

	private Double parse(String text) {
		try {
			return isFloat ? Double.valueOf(Float.parseFloat(text)) : Double.valueOf(Long.parseLong(text));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
