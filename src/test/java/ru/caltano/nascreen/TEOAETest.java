package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.db.RiskFactor;
import ru.caltano.nascreen.db.TEOAEExam;
import ru.caltano.nascreen.prefs.TEOAE_PreferencesActivity;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;
import ru.caltano.usbunit.UsbUnit;

/**
 * TEOAE from the main screen's button through the seal check (and its tone check) to the exam the
 * main screen saves, on the stand-in unit's ear. The helpers serve DPOAETest too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TEOAETest {

	@After
	public void clear() {
		System.clearProperty("unit.pid");
		System.clearProperty("unit.ear.oaeLevel");
		System.clearProperty("unit.ear.noise");
	}

	/** Runs posted work until done holds, for at most ms: the unit streams in real time. */
	static void waitFor(String what, long ms, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (done.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("no " + what);
			Thread.sleep(20);
		}
	}

	/** Creates the screen that parent started for a result, with parent's intent. */
	static <T extends Activity> T started(Activity parent, Class<T> type) {
		ShadowActivity.IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
		assertNotNull(type.getSimpleName(), next);
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, next.intent).setup().get();
	}

	/** Waits for child to finish and hands its result to parent, as Android does. */
	static void finished(Activity parent, final Activity child, long ms) throws Exception {
		waitFor(child.getClass().getSimpleName() + " finishing", ms, () -> child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** The host with the unit and this echo level, a selected patient, and the main screen. */
	static NAScreen2012Activity mainScreen(String oaeLevel) {
		System.setProperty("unit.ear.oaeLevel", oaeLevel);
		Application app = Host.prepare();
		Patient patient = new Patient("1", "Ann", "Lee", 0, 0, "", null, new ArrayList<RiskFactor>());
		patient.save(NAScreenSQLiteOpenHelper.getCurrentDatabase(app));
		Patient.select(patient.getId());
		NAScreen2012Activity main = Robolectric.buildActivity(NAScreen2012Activity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** Makes a new current template on a test's settings screen with these key, value pairs. */
	static void template(Class<? extends PreferenceActivity> screen, String... keyValues) {
		ActivityController<? extends PreferenceActivity> settings = Robolectric.buildActivity(screen).setup();
		settings.get().findViewById(R.id.createTemplateBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < keyValues.length; i += 2) {
			String value = keyValues[i + 1];
			Preference p = settings.get().findPreference(keyValues[i]);
			// As the preference's dialog does when closed with OK.
			Preference.OnPreferenceChangeListener listener = p.getOnPreferenceChangeListener();
			assertTrue(keyValues[i], listener == null || listener.onPreferenceChange(p, value));
			if (p instanceof EditTextPreference) ((EditTextPreference) p).setText(value);
			else ((ListPreference) p).setValue(value);
		}
		settings.pause().stop().destroy();
	}

	static String key(int id) {
		return App.getContext().getString(id);
	}

	static void click(NAScreen2012Activity main, Exam.TestType type, int ear) {
		for (NAScreen2012Activity.TestInfo t : main.Tests) {
			if (t.TestType == type && t.Ear == ear) t.TestButton.performClick();
		}
		ShadowLooper.idleMainLooper();
	}

	/** The selected patient's last exam of this type, ear and result, or null. */
	static Exam saved(Exam.TestType type, int ear, int result) {
		long id = NAScreen2012Activity.getLastExamId(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()),
				Patient.getSelectedPatientId(), type, ear, result);
		return id < 0 ? null : Exam.getExam(id, NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()));
	}

	/** One TEOAE from the button to the exam the main screen saves. */
	static void run(NAScreen2012Activity main, int ear) throws Exception {
		click(main, Exam.TestType.TEOAE, ear);
		final TEOAE_Activity te = started(main, TEOAE_Activity.class);
		final SealControlActivity seal = started(te, SealControlActivity.class);
		waitFor("tone check", 20000, () -> shadowOf(seal).peekNextStartedActivityForResult() != null);
		DPCalibrationActivity tone = started(seal, DPCalibrationActivity.class);
		finished(seal, tone, 20000);
		finished(te, seal, 10000);
		waitFor("verdict", 60000, () -> te.findViewById(R.id.buttonTEprint).isEnabled());
		te.findViewById(R.id.buttonTEsave).performClick();
		finished(main, te, 5000);
	}

	@Test
	public void bothEarsPassAndReopen() throws Exception {
		NAScreen2012Activity main = mainScreen("20");
		run(main, CheckupTemplate.EAR_RIGHT);
		run(main, CheckupTemplate.EAR_LEFT);
		assertTrue(saved(Exam.TestType.TEOAE, CheckupTemplate.EAR_RIGHT, 1) instanceof TEOAEExam);
		assertTrue(saved(Exam.TestType.TEOAE, CheckupTemplate.EAR_LEFT, 1) instanceof TEOAEExam);

		click(main, Exam.TestType.TEOAE, CheckupTemplate.EAR_RIGHT);
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.viewTestBtn).performClick();
		TEOAE_Activity view = started(main, TEOAE_Activity.class);
		assertEquals(view.getString(R.string.te_test_title_passed),
				((TextView) view.findViewById(R.id.textView_te_pass)).getText().toString());
		assertTrue(view.findViewById(R.id.buttonTEprint).isEnabled());
	}

	/** Below the echo the SNR fails: refer; in loud room noise A-B is over 20 dB: too much noise. */
	@Test
	public void weakEarRefersNoisyRoomIsTooNoisy() throws Exception {
		NAScreen2012Activity main = mainScreen("0");
		template(TEOAE_PreferencesActivity.class, key(R.string.teoae_stimuli_count_key), "30");
		run(main, CheckupTemplate.EAR_RIGHT);
		assertTrue(saved(Exam.TestType.TEOAE, CheckupTemplate.EAR_RIGHT, 0) instanceof TEOAEExam);

		System.setProperty("unit.ear.oaeLevel", "20");
		System.setProperty("unit.ear.noise", "40");
		UsbUnit.attach(App.getContext());
		run(main, CheckupTemplate.EAR_LEFT);
		assertTrue(saved(Exam.TestType.TEOAE, CheckupTemplate.EAR_LEFT, 2) instanceof TEOAEExam);
	}

	/** Back on the seal check returns no result: the test closes, cancelled. */
	@Test
	public void backOnTheSealCheckCancels() throws Exception {
		NAScreen2012Activity main = mainScreen("20");
		click(main, Exam.TestType.TEOAE, CheckupTemplate.EAR_RIGHT);
		TEOAE_Activity te = started(main, TEOAE_Activity.class);
		SealControlActivity seal = started(te, SealControlActivity.class);
		seal.onBackPressed();
		finished(te, seal, 5000);
		assertTrue(te.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(te).getResultCode());
	}
}
