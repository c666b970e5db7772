package ru.caltano.nascreen;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;

/**
 * Clicks and taps on a screen as a user makes them.
 */
final class Screens {

	private Screens() {
	}

	/** The host prepared, the app's database emptied, and the main screen opened on it. */
	static ActivityController<NAScreen2012Activity> openEmptyMainScreen() {
		Host.prepare();
		NAScreenSQLiteOpenHelper.ClearDB();
		ActivityController<NAScreen2012Activity> controller =
				Robolectric.buildActivity(NAScreen2012Activity.class).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** Clicks the button on the screen that shows this text. */
	static void clickText(Activity activity, String text) {
		Button button = findButton(activity.getWindow().getDecorView(), text);
		assertNotNull(text, button);
		button.performClick();
	}

	private static Button findButton(View view, String text) {
		if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText()))
			return (Button) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				Button found = findButton(group.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Taps a row of the list. */
	static void tapRow(ListView listView, int position) {
		listView.performItemClick(listView.getAdapter().getView(position, null, listView), position,
				listView.getAdapter().getItemId(position));
	}
}
