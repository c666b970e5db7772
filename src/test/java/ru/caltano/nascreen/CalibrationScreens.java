package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import caltano.nas.api.NasAPI;
import caltano.nas.api.ProbeAPI;
import caltano.nas.api.UsbHAL;

import ru.caltano.nas.adapter.NasAdapter;

import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.prefs.ABRCalibrationTemplateManager;
import ru.caltano.nascreen.prefs.CalibrationPreferencesActivity;
import ru.caltano.nascreen.prefs.PreferencesActivity;
import ru.caltano.nascreen.prefs.SettingsScreens;
import ru.caltano.nascreen.prefs.SystemPreferencesActivity;
import ru.caltano.nascreen.prefs.TestAccessHelper;

/** The way from the main screen to the calibration and service screens. */
final class CalibrationScreens {

	/** The main screen the settings were opened from. */
	static NAScreen2012Activity main;

	private CalibrationScreens() {
	}

	/**
	 * Starts the app as a new process and opens the system settings from the main screen. Each
	 * test has new storage, so what a process keeps in statics (the access, the database, the
	 * calibration templates, a correction done) starts anew.
	 */
	static SystemPreferencesActivity openSystemSettings() {
		TestAccessHelper.InvalidateCurrentAvailableTestsInfo();
		NAScreenSQLiteOpenHelper.CloseCurrentDB();
		ARCorrector.alreadyDone = false;
		ABRCalibrationTemplateManager.getInstance().invalidateTemplateList();
		Host.prepare();
		main = Robolectric.buildActivity(NAScreen2012Activity.class).setup().get();
		ShadowLooper.idleMainLooper();
		main.onPrefsClick(null);
		PreferencesActivity prefs = next(main, PreferencesActivity.class);
		click(prefs, R.string.prefs_system_key);
		return next(prefs, SystemPreferencesActivity.class);
	}

	/**
	 * The app has met no unit yet, as when it starts: the next use of the unit finds the one
	 * attached then, and whether it is a SMART unit.
	 */
	static void forgetUnit() {
		if (NasAPI.isCreated())
			ProbeAPI.getProbeAPI().closeDevice();
		NasAdapter.resetDevice();
		ReflectionHelpers.setStaticField(UsbHAL.class, "isDeviceKnown", false);
		ReflectionHelpers.setStaticField(UsbHAL.class, "isSMART", false);
		TestAccessHelper.InvalidateCurrentAvailableTestsInfo();
	}

	/** The calibration settings, with the right password. */
	static CalibrationPreferencesActivity openCalibrationSettings() {
		SystemPreferencesActivity system = openSystemSettings();
		click(system, R.string.prefs_calibration_key);
		CalibrationPreferencesActivity calibration = next(system, CalibrationPreferencesActivity.class);
		enter(ShadowAlertDialog.getLatestAlertDialog(), "PASSWORD");
		return calibration;
	}

	/** Types the text into the dialog's field and presses its OK. */
	static void enter(AlertDialog dialog, String text) {
		Object view = shadowOf(dialog).getView();
		EditText field = (EditText) (view instanceof EditText ? view : ((ViewGroup) view).getChildAt(0));
		field.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Presses OK in the dialog shown last. */
	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row of the entry with the key in the settings list. */
	static void click(PreferenceActivity activity, int keyId) {
		SettingsScreens.tap(activity, activity.getString(keyId));
	}

	static boolean shows(PreferenceActivity activity, int keyId) {
		return activity.findPreference(activity.getString(keyId)) != null;
	}

	/** Builds the screen that the activity started last, as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(type.getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/**
	 * Builds a screen whose entry the access check keeps off the settings without a key, as that
	 * entry starts it once the check lets the user through.
	 */
	static <T extends Activity> T behindCheck(Activity from, Class<T> type) {
		T activity = Robolectric.buildActivity(type, new Intent(from, type)).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Lets ms pass on the clock while the unit streams in real time. */
	static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
