package ru.caltano.nascreen.persiandatepicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.caltano.nascreen.R;
import ru.caltano.nascreen.persiandatepicker.util.PersianCalendar;
import ru.caltano.nascreen.persiandatepicker.util.PersianHelper;
import ru.caltano.nascreen.persiandatepicker.view.PersianNumberPicker;

/**
 * Year, month and day pickers for a Persian date. Without minYear and maxYear the years run
 * yearRange years either side of the selected one. With displayDescription a line below the
 * pickers shows the date, with the month name when displayMonthNames is set.
 */
public class PersianDatePicker extends LinearLayout {

	public interface OnDateChangedListener {
		void onDateChanged(int newYear, int newMonth, int newDay);
	}

	private final PersianNumberPicker yearNumberPicker;
	private final PersianNumberPicker monthNumberPicker;
	private final PersianNumberPicker dayNumberPicker;
	private TextView descriptionTextView;
	private boolean displayMonthNames;
	private int minYear;
	private int maxYear;
	/** Holds the time of day given with the display date. */
	private PersianCalendar displayDate = new PersianCalendar();
	private OnDateChangedListener onDateChangedListener;
	private int lastYear, lastMonth, lastDay;

	public PersianDatePicker(Context context) {
		this(context, null);
	}

	public PersianDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.sl_persian_date_picker, this);
		yearNumberPicker = (PersianNumberPicker) findViewById(R.id.yearNumberPicker);
		monthNumberPicker = (PersianNumberPicker) findViewById(R.id.monthNumberPicker);
		dayNumberPicker = (PersianNumberPicker) findViewById(R.id.dayNumberPicker);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PersianDatePicker, 0, 0);
		int yearRange = a.getInteger(R.styleable.PersianDatePicker_yearRange, 10);
		int selectedYear = a.getInteger(R.styleable.PersianDatePicker_selectedYear, displayDate.getPersianYear());
		int selectedMonth = a.getInteger(R.styleable.PersianDatePicker_selectedMonth, displayDate.getPersianMonth());
		int selectedDay = a.getInteger(R.styleable.PersianDatePicker_selectedDay, displayDate.getPersianDay());
		minYear = a.getInteger(R.styleable.PersianDatePicker_minYear, selectedYear - yearRange);
		maxYear = a.getInteger(R.styleable.PersianDatePicker_maxYear, selectedYear + yearRange);
		displayMonthNames = a.getBoolean(R.styleable.PersianDatePicker_displayMonthNames, false);
		boolean displayDescription = a.getBoolean(R.styleable.PersianDatePicker_displayDescription, false);
		a.recycle();

		if (displayDescription) {
			descriptionTextView = new TextView(context);
			descriptionTextView.setGravity(android.view.Gravity.CENTER);
			addView(descriptionTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		yearNumberPicker.setMinValue(minYear);
		yearNumberPicker.setMaxValue(maxYear);
		monthNumberPicker.setMinValue(1);
		monthNumberPicker.setMaxValue(12);
		dayNumberPicker.setMinValue(1);
		displayDate.setPersianDate(selectedYear, selectedMonth, selectedDay);
		setDisplayPersianDate(displayDate);
	}

	public void setMinYear(int minYear) {
		this.minYear = minYear;
		yearNumberPicker.setMinValue(minYear);
	}

	public void setMaxYear(int maxYear) {
		this.maxYear = maxYear;
		yearNumberPicker.setMaxValue(maxYear);
	}

	public void setTypeFace(Typeface typeFace) {
		yearNumberPicker.setTypeFace(typeFace);
		monthNumberPicker.setTypeFace(typeFace);
		dayNumberPicker.setTypeFace(typeFace);
		if (descriptionTextView != null) {
			descriptionTextView.setTypeface(typeFace);
		}
	}

	public void setOnDateChangedListener(OnDateChangedListener listener) {
		onDateChangedListener = listener;
	}

	/**
	 * A year outside minYear..maxYear is moved to the nearest bound.
	 */
	public void setDisplayPersianDate(PersianCalendar date) {
		displayDate = new PersianCalendar();
		displayDate.setTimeInMillis(date.getTimeInMillis());
		displayDate.setPersianDate(Math.max(minYear, Math.min(maxYear, date.getPersianYear())),
				date.getPersianMonth(), date.getPersianDay());
		yearNumberPicker.setValue(displayDate.getPersianYear());
		monthNumberPicker.setValue(displayDate.getPersianMonth());
		dayNumberPicker.setMaxValue(displayDate.getPersianMonthLength());
		dayNumberPicker.setValue(displayDate.getPersianDay());
		onValuesChanged();
	}

	/**
	 * The picked date with the time of day of the display date. A day past the end of the picked
	 * month becomes its last day.
	 */
	public PersianCalendar getDisplayPersianDate() {
		PersianCalendar result = new PersianCalendar();
		result.setTimeInMillis(displayDate.getTimeInMillis());
		result.setPersianDate(yearNumberPicker.getValue(), monthNumberPicker.getValue(), dayNumberPicker.getValue());
		return result;
	}

	/**
	 * The number pickers report no changes, so the values are checked after each touch. The check
	 * is posted so that it runs after the click the touch produced.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			post(new Runnable() {
				@Override
				public void run() {
					onValuesChanged();
				}
			});
		}
		return handled;
	}

	/**
	 * Limits the day picker to the length of the picked month, then updates the description and
	 * tells the listener when the date differs from the last one.
	 */
	private void onValuesChanged() {
		PersianCalendar date = getDisplayPersianDate();
		dayNumberPicker.setMaxValue(date.getPersianMonthLength());
		if (dayNumberPicker.getValue() != date.getPersianDay()) {
			dayNumberPicker.setValue(date.getPersianDay());
		}
		if (descriptionTextView != null) {
			descriptionTextView.setText(PersianHelper.toPersianNumber(
					displayMonthNames ? date.getPersianLongDate() : date.getPersianShortDate()));
		}
		if (date.getPersianYear() != lastYear || date.getPersianMonth() != lastMonth || date.getPersianDay() != lastDay) {
			lastYear = date.getPersianYear();
			lastMonth = date.getPersianMonth();
			lastDay = date.getPersianDay();
			if (onDateChangedListener != null) {
				onDateChangedListener.onDateChanged(lastYear, lastMonth, lastDay);
			}
		}
	}
}
