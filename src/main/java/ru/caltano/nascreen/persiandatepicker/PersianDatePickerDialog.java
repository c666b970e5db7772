/*
 * Takes its options through chained setters, then show() inflates dialog_picker and applies them
 * to the PersianDatePicker, the date label and the three buttons. The date flows from initDate
 * into the picker. From there it reaches the label through OnDateChangedListener and reaches the
 * Listener when the positive button is pressed. Each show() builds a new view and dialog from the
 * stored fields, so one instance can be shown again with changed options.
 */
package ru.caltano.nascreen.persiandatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.caltano.nascreen.R;
import ru.caltano.nascreen.persiandatepicker.util.PersianCalendar;
import ru.caltano.nascreen.persiandatepicker.util.PersianHelper;

/**
 * Dialog around PersianDatePicker. The setters only store their values, which are applied when
 * show() builds the dialog. The positive button reports the picked date; the negative button and
 * cancelling report a dismissal.
 */
public class PersianDatePickerDialog {
	private final Context context;
	private String positiveButtonString;
	private String negativeButtonString;
	private String todayButtonString;
	private boolean todayButtonVisible = false;
	/**
	 * The picker copies its time in setDisplayPersianDate, so the calendar passed in is not
	 * changed by the dialog.
	 */
	private PersianCalendar initDate = new PersianCalendar();
	/**
	 * -1 means the picker keeps its own year range, by default ten years either side of the
	 * selected year. So -1 itself cannot be set as a bound.
	 */
	private int minYear = -1;
	private int maxYear = -1;
	/**
	 * Boxed so that null leaves the buttons in their theme colour.
	 */
	private Integer actionTextColor;
	private Typeface typeFace;
	private Listener listener;

	public PersianDatePickerDialog(Context context) {
		this.context = context;
		positiveButtonString = context.getString(android.R.string.ok);
		negativeButtonString = context.getString(android.R.string.cancel);
		// The empty label goes unseen as long as the today button stays hidden, which is the
		// default.
		todayButtonString = "";
	}

	public PersianDatePickerDialog setPositiveButtonString(String positiveButtonString) {
		this.positiveButtonString = positiveButtonString;
		return this;
	}

	public PersianDatePickerDialog setNegativeButton(String negativeButtonString) {
		this.negativeButtonString = negativeButtonString;
		return this;
	}

	public PersianDatePickerDialog setTodayButton(String todayButtonString) {
		this.todayButtonString = todayButtonString;
		return this;
	}

	public PersianDatePickerDialog setTodayButtonVisible(boolean todayButtonVisible) {
		this.todayButtonVisible = todayButtonVisible;
		return this;
	}

	public PersianDatePickerDialog setInitDate(PersianCalendar initDate) {
		this.initDate = initDate;
		return this;
	}

	public PersianDatePickerDialog setMaxYear(int maxYear) {
		this.maxYear = maxYear;
		return this;
	}

	public PersianDatePickerDialog setMinYear(int minYear) {
		this.minYear = minYear;
		return this;
	}

	public PersianDatePickerDialog setActionTextColor(int actionTextColor) {
		this.actionTextColor = actionTextColor;
		return this;
	}

	public PersianDatePickerDialog setTypeFace(Typeface typeFace) {
		this.typeFace = typeFace;
		return this;
	}

	public PersianDatePickerDialog setListener(Listener listener) {
		this.listener = listener;
		return this;
	}

	public void show() {
		View view = View.inflate(context, R.layout.dialog_picker, null);
		final PersianDatePicker datePicker = (PersianDatePicker) view.findViewById(R.id.datePicker);
		final TextView dateText = (TextView) view.findViewById(R.id.dateText);
		Button positiveButton = (Button) view.findViewById(R.id.positive_button);
		Button negativeButton = (Button) view.findViewById(R.id.negative_button);
		Button todayButton = (Button) view.findViewById(R.id.today_button);

		// The bounds are set before the date because setDisplayPersianDate moves the year into
		// them: with minYear 1390, an initDate in 1385 shows 1390.
		if (minYear != -1) {
			datePicker.setMinYear(minYear);
		}
		if (maxYear != -1) {
			datePicker.setMaxYear(maxYear);
		}
		datePicker.setDisplayPersianDate(initDate);

		positiveButton.setText(positiveButtonString);
		negativeButton.setText(negativeButtonString);
		todayButton.setText(todayButtonString);
		todayButton.setVisibility(todayButtonVisible ? View.VISIBLE : View.GONE);
		if (actionTextColor != null) {
			positiveButton.setTextColor(actionTextColor);
			negativeButton.setTextColor(actionTextColor);
			todayButton.setTextColor(actionTextColor);
		}
		if (typeFace != null) {
			datePicker.setTypeFace(typeFace);
			dateText.setTypeface(typeFace);
			positiveButton.setTypeface(typeFace);
			negativeButton.setTypeface(typeFace);
			todayButton.setTypeface(typeFace);
		}

		// The picker's first change report fired in setDisplayPersianDate, before this listener
		// was set, so the label is filled here once.
		updateDateText(dateText, datePicker.getDisplayPersianDate());
		datePicker.setOnDateChangedListener(new PersianDatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(int newYear, int newMonth, int newDay) {
				updateDateText(dateText, datePicker.getDisplayPersianDate());
			}
		});

		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setView(view)
				.setCancelable(true)
				.create();
		// Reached by the back key and by the negative button, but not by dismiss(). So each
		// showing reports either a selection or a dismissal, never both.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (listener != null) {
					listener.onDisimised();
				}
			}
		});

		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onDateSelected(datePicker.getDisplayPersianDate());
				}
				// dismiss() rather than cancel(), so that onDisimised does not follow the
				// selection.
				dialog.dismiss();
			}
		});
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() runs the cancel listener, which reports the dismissal.
				dialog.cancel();
			}
		});
		todayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Today is the current moment; its year is moved into the picker's bounds, and the
				// picker's change listener then updates the label.
				datePicker.setDisplayPersianDate(new PersianCalendar());
			}
		});

		dialog.show();
	}

	private static void updateDateText(TextView dateText, PersianCalendar date) {
		// Day, month name and year, with the ASCII digits turned into Persian ones.
		dateText.setText(PersianHelper.toPersianNumber(date.getPersianLongDate()));
	}
}
