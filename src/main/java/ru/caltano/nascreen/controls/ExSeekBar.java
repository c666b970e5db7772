package ru.caltano.nascreen.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.caltano.nascreen.R;

/**
 * Seek bar over an integer range minValue..maxValue, with - and + buttons that step by one and
 * repeat while held.
 */
public class ExSeekBar extends LinearLayout {

	public interface ValueChangedListener {
		/**
		 * fromUser is true for a drag or a button press, false for setValue and range changes.
		 */
		void OnValueChanged(int prev, int value, boolean fromUser);
	}

	private static final int REPEAT_DELAY_MS = 400;
	private static final int REPEAT_INTERVAL_MS = 100;

	private final SeekBar seekBar;
	private int minValue = 0;
	private int maxValue = 100;
	private int value = 0;
	private ValueChangedListener valueChangedListener;

	public ExSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.ex_seekbar_layout, this, true);

		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setMax(maxValue - minValue);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser)
					changeValue(minValue + progress, true);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		initStepButton(findViewById(R.id.decreaseBtn), -1);
		initStepButton(findViewById(R.id.increaseBtn), 1);
	}

	private void initStepButton(View button, final int step) {
		final Runnable action = new Runnable() {
			@Override
			public void run() {
				changeValue(value + step, true);
			}
		};
		button.setOnTouchListener(getBtnOnTouchListener(action));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				action.run();
			}
		});
	}

	/**
	 * The current value is clamped into the new range.
	 */
	public void setMinValue(int minValue) {
		this.minValue = minValue;
		updateRange();
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		updateRange();
	}

	private void updateRange() {
		seekBar.setMax(Math.max(0, maxValue - minValue));
		changeValue(value, false);
	}

	/**
	 * Clamps value into minValue..maxValue; the listener is called, with fromUser false, only
	 * when the value changes.
	 */
	public void setValue(int value) {
		changeValue(value, false);
	}

	public void setValueChangedListener(ValueChangedListener listener) {
		valueChangedListener = listener;
	}

	private void changeValue(int newValue, boolean fromUser) {
		newValue = Math.max(minValue, Math.min(maxValue, newValue));
		int prev = value;
		value = newValue;
		seekBar.setProgress(value - minValue);
		if (prev != value && valueChangedListener != null)
			valueChangedListener.OnValueChanged(prev, value, fromUser);
	}

	/**
	 * Runs action again and again while the button is held, starting after a short delay. The
	 * listener does not consume the touch, so the button's own click still gives the first step;
	 * when repeats have run, the release cancels the touch instead, so no click adds one more.
	 */
	public static View.OnTouchListener getBtnOnTouchListener(final Runnable action) {
		return new View.OnTouchListener() {
			private final Handler handler = new Handler(Looper.getMainLooper());
			private View pressedView;
			private boolean repeated;

			private final Runnable repeater = new Runnable() {
				@Override
				public void run() {
					if (pressedView == null || !pressedView.isPressed())
						return;
					repeated = true;
					action.run();
					handler.postDelayed(this, REPEAT_INTERVAL_MS);
				}
			};

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					pressedView = v;
					repeated = false;
					handler.removeCallbacks(repeater);
					handler.postDelayed(repeater, REPEAT_DELAY_MS);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					handler.removeCallbacks(repeater);
					pressedView = null;
					if (repeated && event.getActionMasked() == MotionEvent.ACTION_UP) {
						MotionEvent cancel = MotionEvent.obtain(event);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						v.onTouchEvent(cancel);
						cancel.recycle();
						return true;
					}
					break;
				}
				return false;
			}
		};
	}
}
