package ru.caltano.nascreen.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableRow;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import ru.caltano.nascreen.CheckupTemplate;
import ru.caltano.nascreen.Host;
import ru.caltano.nascreen.NAScreen2012Activity;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.TEOAE_Activity;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;

/**
 * What a user does on the settings screens: open the main screen, follow the screens it starts,
 * tap an entry of a preference list, type into an entry's dialog, pick from a list entry.
 */
public final class SettingsScreens {

	private SettingsScreens() {
	}

	/** The main screen of a freshly started app with the unit attached. */
	static NAScreen2012Activity openMain() throws Exception {
		// A new process: the defaults are laid once per process, the database and the test access
		// are opened anew.
		Field f = NAScreen2012Activity.class.getDeclaredField("ensureDefaultSettingsWasCalled");
		f.setAccessible(true);
		f.setBoolean(null, false);
		NAScreenSQLiteOpenHelper.CloseCurrentDB();
		Application app = Host.prepare();
		// A device answers the old System name of the setting with the Global value; Robolectric
		// keeps the two apart, and the main screen reads the System one.
		Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		TestAccessHelper.InvalidateCurrentAvailableTestsInfo();
		NAScreen2012Activity main = Robolectric.buildActivity(NAScreen2012Activity.class).setup().get();
		idle();
		return main;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent of the screen that the activity started last, after checking which one it is. */
	static Intent started(Activity from, Class<?> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Builds the screen that the activity started last; pause() and so on leave it as a user does. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		ActivityController<T> screen = Robolectric.buildActivity(cls, started(from, cls)).setup();
		idle();
		return screen;
	}

	public static void tap(PreferenceActivity activity, String key) {
		tap(activity.getPreferenceScreen(), activity.getListView(), key);
	}

	/** Taps the entry with this key in the list that shows the screen. */
	static void tap(PreferenceScreen screen, ListView list, String key) {
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		fail("no entry " + key + " on the screen");
	}

	static boolean shows(PreferenceActivity activity, String key) {
		ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey()))
				return true;
		}
		return false;
	}

	/** Opens the entry's dialog, replaces the text as a user does and presses OK. */
	static String type(PreferenceActivity activity, EditTextPreference p, String text) {
		tap(activity, p.getKey());
		EditText input = p.getEditText();
		String shown = input.getText().toString();
		input.selectAll();
		input.getText().replace(0, input.length(), text);
		((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return shown;
	}

	/** Opens the list entry's dialog and picks the entry with this value. */
	static void choose(PreferenceActivity activity, ListPreference p, String value) {
		tap(activity, p.getKey());
		int index = p.findIndexOfValue(value);
		ListView list = ((AlertDialog) p.getDialog()).getListView();
		list.performItemClick(null, index, index);
		idle();
	}

	/** The text field inside a dialog's own view, such as the name of a new template. */
	private static EditText editText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = editText(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	/** Types into the latest dialog's text field and presses its OK button. */
	static void answerLatest(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		editText(dialog.getWindow().getDecorView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Taps the main screen's first test button (TEOAE, left ear) and gives the template of that test. */
	static CheckupTemplate nextTest(NAScreen2012Activity main) {
		ViewPager pager = main.findViewById(R.id.pager);
		TableRow row = pager.findViewById(R.id.row_1);
		row.getChildAt(0).performClick();
		idle();
		Intent test = started(main, TEOAE_Activity.class);
		return (CheckupTemplate) test.getSerializableExtra(NAScreen2012Activity.EXTRA_CHECKUP_TEMPLATE);
	}

	/** The list of the tests settings screen, once the tests have been read in the background. */
	static TestsPreferencesActivity.TestsSettingsFragment testsList(TestsPreferencesActivity tests)
			throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			idle();
			if (tests.getFragmentManager().findFragmentById(R.id.fragment_place) instanceof TestsPreferencesActivity.TestsSettingsFragment)
				return (TestsPreferencesActivity.TestsSettingsFragment) tests.getFragmentManager().findFragmentById(R.id.fragment_place);
			Thread.sleep(50);
		}
		fail("the tests list didn't load");
		return null;
	}
}
