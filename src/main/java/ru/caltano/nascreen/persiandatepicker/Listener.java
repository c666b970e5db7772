package ru.caltano.nascreen.persiandatepicker;

import ru.caltano.nascreen.persiandatepicker.util.PersianCalendar;

/**
 * Result of PersianDatePickerDialog: the picked date, or the dialog closed without one.
 */
public interface Listener {
	void onDateSelected(PersianCalendar persianCalendar);

	void onDisimised();
}
