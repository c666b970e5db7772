package ru.caltano.nascreen.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import ru.caltano.nascreen.NAScreen2012Activity;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.db.Exam.TestType;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * Without a key the screening unit allows its own tests only; a file that isn't a key and tests
 * info without the factory key change nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestAccessTest {

	@Test
	public void withoutAKeyTheScreensShowTheUnitsOwnTests() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File notAKey = new File(Environment.getExternalStorageDirectory(), "clinic.nskey");
		new FileWriter(notAKey).append("{\"ABR\":true}").close();
		NAScreen2012Activity main = SettingsScreens.openMain();
		main.onPrefsClick(null);
		PreferencesActivity root = SettingsScreens.next(main, PreferencesActivity.class).get();
		SettingsScreens.tap(root, root.getString(R.string.prefs_system_key));
		SystemPreferencesActivity system = SettingsScreens.next(root, SystemPreferencesActivity.class).get();

		// About reads the card for key files too, and shows the version, the unit's serial and
		// the tests the unit is made for, each as allowed or not.
		SettingsScreens.tap(system, "about_key");
		AboutActivity about = SettingsScreens.next(system, AboutActivity.class).get();
		assertEquals("1.0", about.findPreference("version_key").getSummary());
		assertEquals("U0417", about.findPreference(about.getString(R.string.prefs_serial_number_key)).getSummary());
		PreferenceCategory tests = (PreferenceCategory) about.findPreference("available_tests_category");
		assertEquals(2, tests.getPreferenceCount());
		for (int i = 0; i < 2; i++) {
			Preference test = tests.getPreference(i);
			assertEquals(about.getString(R.string.test_available), test.getSummary());
		}
		assertEquals(about.getString(R.string.teoae_title), tests.getPreference(0).getTitle());
		assertEquals(about.getString(R.string.dpoae_title), tests.getPreference(1).getTitle());

		// Importing a key: the file chooser hands back a file; only a .nskey one is read.
		SettingsScreens.tap(system, "import_key");
		Intent chooser = shadowOf(system).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(system).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(notAKey.getParent(), "clinic.txt"))));
		assertEquals(system.getString(R.string.wrong_file_selected), ShadowToast.getTextOfLatestToast());
		shadowOf(system).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAKey)));
		assertTrue(NAScreen2012Activity.isTestsOutdated);

		// Tests info sent from a PC takes the factory key; a guess is refused.
		assertFalse(TestAccessHelper.SetTestsAvailableInfo("guess", new JSONObject().put(TestType.ABR.name(), true)));

		// What the tests settings list and the main screen offer: TEOAE and DPOAE.
		TestAccessHelper.InvalidateCurrentAvailableTestsInfo();
		assertEquals(Arrays.asList(TestType.TEOAE, TestType.DPOAE), TestAccessHelper.GetAvailableTestsTypes());
		SettingsScreens.tap(root, root.getString(R.string.prefs_key_tests_settings));
		TestsPreferencesActivity testsSettings = SettingsScreens.next(root, TestsPreferencesActivity.class).get();
		TestsPreferencesActivity.TestsSettingsFragment list = SettingsScreens.testsList(testsSettings);
		assertEquals(2, list.getPreferenceScreen().getPreferenceCount());
		assertEquals(root.getString(R.string.prefs_key_teoae), list.getPreferenceScreen().getPreference(0).getKey());
		assertEquals(root.getString(R.string.prefs_key_dpoae), list.getPreferenceScreen().getPreference(1).getKey());
	}
}
