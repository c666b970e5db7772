/*
 * Builds a row of a minus button, a number field and a plus button around one int held in value.
 * The buttons go through increment or decrement to setValue, which clamps and writes the text
 * back. Typing goes through the text watcher, which clamps into value but leaves the typed text as
 * it is, so with maximum 100 a typed "150" shows 150 while value is 100. The range setters clamp
 * the current value again at once.
 */
package ru.caltano.nascreen.controls;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Integer picker: a - button, an EditText with the value and a + button. The value stays within
 * minimum..maximum; the buttons step by one and repeat while held.
 */
public class NumberPicker extends LinearLayout {
	/**
	 * Written only through clamp, by setValue and by the text watcher, so it stays in range unless
	 * a subclass writes it directly.
	 */
	protected int value;
	private int minimum = 0;
	private int maximum = 100;
	private final EditText valueText;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);

		Button decButton = new Button(context);
		decButton.setText("-");
		valueText = new EditText(context);
		valueText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		valueText.setGravity(Gravity.CENTER);
		valueText.setMinEms(3);
		Button incButton = new Button(context);
		incButton.setText("+");

		addView(decButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(valueText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(incButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		final Runnable decAction = new Runnable() {
			@Override
			public void run() {
				decrement();
			}
		};
		final Runnable incAction = new Runnable() {
			@Override
			public void run() {
				increment();
			}
		};
		// A click also runs the same action, so a plain tap changes the value as well as a held
		// press.
		decButton.setOnTouchListener(ExSeekBar.getBtnOnTouchListener(decAction));
		decButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decAction.run();
			}
		});
		incButton.setOnTouchListener(ExSeekBar.getBtnOnTouchListener(incAction));
		incButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				incAction.run();
			}
		});

		// Typed numbers are taken clamped; text that is no number keeps the last value.
		valueText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// An empty field, a lone "-" or a number too large for an int throws here and
					// leaves value unchanged.
					value = clamp(Integer.parseInt(s.toString()));
				} catch (NumberFormatException e) {
				}
			}
		});

		// Gives the field its first text; with the defaults the value starts at 0.
		setValue(minimum);
	}

	private int clamp(int v) {
		// When maximum is below minimum, minimum wins: with minimum 10 and maximum 5, any input
		// gives 10.
		return Math.max(minimum, Math.min(maximum, v));
	}

	/**
	 * The value is clamped into the new range.
	 */
	public void setMaximum(int maximum) {
		this.maximum = maximum;
		setValue(value);
	}

	public void setMinimum(int minimum) {
		this.minimum = minimum;
		setValue(value);
	}

	public void setValue(int value) {
		this.value = clamp(value);
		// Setting the text fires afterTextChanged, which parses the clamped number back into
		// value.
		valueText.setText(Integer.toString(this.value));
	}

	public int getValue() {
		return value;
	}

	/**
	 * Leaves the buttons as the only way to change the value.
	 */
	public void DisableTextEdit() {
		// Without a key listener the field takes no typing, and without focus no keyboard opens
		// for it.
		valueText.setKeyListener(null);
		valueText.setFocusable(false);
	}

	public void increment() {
		setValue(value + 1);
	}

	public void decrement() {
		setValue(value - 1);
	}
}
