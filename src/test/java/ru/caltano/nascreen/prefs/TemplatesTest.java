package ru.caltano.nascreen.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.caltano.nascreen.App;
import ru.caltano.nascreen.CheckupTemplate;
import ru.caltano.nascreen.NAScreen2012Activity;
import ru.caltano.nascreen.R;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * The template screens of the tests: a template is made, changed, chosen and removed, and the
 * main screen's next test starts with the current one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplatesTest {

	/** Makes a user template named name on the screen, which makes it the current one. */
	private static void newTemplate(TestPreferencesActivity screen, String name) {
		screen.createTemplateBtn.performClick();
		SettingsScreens.answerLatest(name);
	}

	@Test
	public void teoaeTemplateIsMadeChangedChosenAndRemoved() throws Exception {
		NAScreen2012Activity main = SettingsScreens.openMain();
		main.onPrefsClick(null);
		PreferencesActivity root = SettingsScreens.next(main, PreferencesActivity.class).get();
		SettingsScreens.tap(root, root.getString(R.string.prefs_key_tests_settings));
		TestsPreferencesActivity tests = SettingsScreens.next(root, TestsPreferencesActivity.class).get();
		TestsPreferencesActivity.TestsSettingsFragment list = SettingsScreens.testsList(tests);
		SettingsScreens.tap(list.getPreferenceScreen(), list.getListView(), root.getString(R.string.prefs_key_teoae));
		ActivityController<TEOAE_PreferencesActivity> controller = SettingsScreens.next(tests, TEOAE_PreferencesActivity.class);
		TEOAE_PreferencesActivity teoae = controller.get();
		ListPreference current = (ListPreference) teoae.findPreference(teoae.getCurrentTemplateKey());
		EditTextPreference noise = (EditTextPreference) teoae.findPreference(teoae.getString(R.string.teoae_noise_level_key));
		EditTextPreference count = (EditTextPreference) teoae.findPreference(teoae.getString(R.string.teoae_stimuli_count_key));

		// A built-in template is shown read-only and can't be removed.
		assertFalse(noise.isEnabled());
		assertFalse(teoae.removeTemplateBtn.isEnabled());

		newTemplate(teoae, "Ward");
		assertEquals("Ward", current.getSummary());
		assertTrue(noise.isEnabled());
		assertTrue(teoae.removeTemplateBtn.isEnabled());

		// The field opens on the stored number; a new one within 20..70 is kept.
		assertEquals("60", SettingsScreens.type(teoae, noise, "45"));
		assertEquals("45", noise.getText());
		// 75 can't be typed into 20..70: the value stays.
		SettingsScreens.type(teoae, noise, "75");
		assertEquals("45", noise.getText());
		// A pasted number within 30..1000 is taken whole.
		assertEquals("1000", SettingsScreens.type(teoae, count, "500"));
		assertEquals("500", count.getText());

		// Choosing a built-in template shows its values; choosing ours again brings ours back.
		String normal = PreferenceTemplateManager.generateDefaultTemplateId(TEOAE_PreferencesActivity.TYPE_STRING, 2);
		SettingsScreens.choose(teoae, current, normal);
		assertEquals("60", noise.getText());
		assertFalse(noise.isEnabled());
		SettingsScreens.choose(teoae, current, TEOAE_PreferencesActivity.TYPE_STRING + "_TEMPLATE_1");
		assertEquals("45", noise.getText());

		// Leaving the screen keeps the template, and the next test starts with it.
		controller.pause().stop().destroy();
		CheckupTemplate template = SettingsScreens.nextTest(main);
		assertEquals(45, template.TEOAE_noise_level);
		assertEquals(500, template.TEOAE_stimuli_count);

		// Removing it makes the first built-in template current again.
		controller = Robolectric.buildActivity(TEOAE_PreferencesActivity.class).setup();
		teoae = controller.get();
		teoae.removeTemplateBtn.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SettingsScreens.idle();
		current = (ListPreference) teoae.findPreference(teoae.getCurrentTemplateKey());
		assertEquals(1, current.findIndexOfValue(normal));
		assertEquals(PreferenceTemplateManager.generateDefaultTemplateId(TEOAE_PreferencesActivity.TYPE_STRING, 1),
				current.getValue());
		assertNull(teoae.preferenceTemplateManager.getTemplate(TEOAE_PreferencesActivity.TYPE_STRING + "_TEMPLATE_1"));
		controller.pause().stop().destroy();
		assertEquals(60, SettingsScreens.nextTest(main).TEOAE_noise_level);
	}

	/** Opens the screen as the tests settings list does, makes a template and sets one number. */
	private static <T extends TestPreferencesActivity> ActivityController<T> change(Class<T> cls, int keyId,
			String stored, String value) {
		ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
		SettingsScreens.idle();
		T screen = controller.get();
		newTemplate(screen, "Mine");
		EditTextPreference p = (EditTextPreference) screen.findPreference(screen.getString(keyId));
		assertEquals(stored, SettingsScreens.type(screen, p, value));
		assertEquals(value, p.getText());
		return controller;
	}

	@Test
	public void everyTestsCurrentTemplateReachesTheNextTest() throws Exception {
		NAScreen2012Activity main = SettingsScreens.openMain();
		change(DPOAE_PreferencesActivity.class, R.string.dpoae_snr_key, "6", "8").pause().stop().destroy();
		change(ABR_PreferencesActivity.class, R.string.abr_stimulus_count_key, "2000", "3000").pause().stop().destroy();
		change(AABR_PreferencesActivity.class, R.string.aabr_volume_key, "35", "40").pause().stop().destroy();
		change(TYMP_PreferencesActivity.class, R.string.tymp_start_pressure_key, "200", "150").pause().stop().destroy();
		change(ETF_2_PreferencesActivity.class, R.string.etf_2_leap_size_key, "30", "20").pause().stop().destroy();

		// TYMP AR: its sequences are edited on their own screen, which hands them back.
		ActivityController<TYMP_AR_PreferencesActivity> ar =
				change(TYMP_AR_PreferencesActivity.class, R.string.ar_step_key, "10", "5");
		SettingsScreens.tap(ar.get(), ar.get().getString(R.string.ar_edit_sequences_key));
		Intent edit = SettingsScreens.started(ar.get(), AR_Sequances_PreferenceActivity.class);
		assertTrue(edit.getBooleanExtra(TYMP_AR_PreferencesActivity.CAN_EDIT_SEQUENCES_KEY, false));
		AR_Sequances_PreferenceActivity sequences = Robolectric.buildActivity(AR_Sequances_PreferenceActivity.class, edit)
				.setup().get();
		TableLayout table = sequences.findViewById(R.id.sequencesTable);
		((CheckBox) ((TableRow) table.getChildAt(2)).getChildAt(3)).setChecked(true);
		sequences.findViewById(R.id.exitPrefsBtn).performClick();
		shadowOf(ar.get()).receiveResult(edit, shadowOf(sequences).getResultCode(), shadowOf(sequences).getResultIntent());
		ar.pause().stop().destroy();

		CheckupTemplate template = SettingsScreens.nextTest(main);
		assertEquals(8, template.DPOAE_snr);
		assertEquals(3000, template.ABR_stimulus_count);
		assertEquals(40, template.AABR_gain);
		assertEquals(150, template.TYMP_start_pressure);
		assertEquals(20, template.ETF2_leapSize);
		assertEquals(5, template.AR_step);
		// The built-in AR template runs two sequences; the third one is ticked now.
		assertEquals(3, template.AR_sequenceItems.length);
	}

	@Test
	public void screensOpenOnWhatIsStored() throws Exception {
		SettingsScreens.openMain();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());

		// A template keeps "" for a value it didn't have; such a number opens as an empty field.
		ActivityController<ETF_2_PreferencesActivity> etf = Robolectric.buildActivity(ETF_2_PreferencesActivity.class).setup();
		newTemplate(etf.get(), "Old");
		prefs.edit().putString(App.getContext().getString(R.string.etf_2_speed_key), "").commit();
		etf.pause().stop().destroy();
		etf = Robolectric.buildActivity(ETF_2_PreferencesActivity.class).setup();
		assertEquals("", ((EditTextPreference) etf.get().findPreference(etf.get().getString(R.string.etf_2_speed_key))).getText());
		etf.pause().stop().destroy();

		// No contra stimulator stored yet: the AR screen opens on the first one.
		prefs.edit().remove(App.getContext().getString(R.string.ar_contra_stimulator_key)).commit();
		ActivityController<TYMP_AR_PreferencesActivity> ar = Robolectric.buildActivity(TYMP_AR_PreferencesActivity.class).setup();
		assertEquals("0", ar.get().contraStimulatorPrefs.getValue());
		ar.pause().stop().destroy();

		// A user template that doesn't judge pass/refer opens with its pass conditions locked, as
		// it shows them once chosen.
		ActivityController<TYMP_PreferencesActivity> tymp = Robolectric.buildActivity(TYMP_PreferencesActivity.class).setup();
		newTemplate(tymp.get(), "No judging");
		assertFalse(((CheckBoxPreference) tymp.get().findPreference(tymp.get().getString(R.string.tymp_eval_pass_key))).isChecked());
		assertFalse(tymp.get().passConditionsCategory.isEnabled());
		tymp.pause().stop().destroy();
		tymp = Robolectric.buildActivity(TYMP_PreferencesActivity.class).setup();
		assertFalse(tymp.get().passConditionsCategory.isEnabled());
		tymp.pause().stop().destroy();
	}
}
