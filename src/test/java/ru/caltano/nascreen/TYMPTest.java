package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import ru.caltano.nascreen.TYMP_Activity.TestMode;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.TYMPExam;
import ru.caltano.nascreen.prefs.TYMP_PreferencesActivity;
import ru.caltano.host.ShadowTextToast;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * Tympanometry (TYMP_Activity) on the tympanometry unit's pressure sweep, started from the main
 * screen behind TestAccessHelper's check. The stand-in ear: 1.0 ml of canal and a 0.7 ml eardrum
 * peak at -20 daPa, 80 daPa wide at half its height. The helpers serve ETFTest too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class, ShadowTextToast.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TYMPTest {

	@After
	public void clear() {
		System.clearProperty("unit.pid");
		System.clearProperty("unit.ear.oaeLevel");
		System.clearProperty("unit.ear.peakDaPa");
		System.clearProperty("unit.ear.peak2DaPa");
		System.clearProperty("unit.ear.leak");
	}

	/** The host with the tympanometry unit, a selected patient, and the main screen. */
	static NAScreen2012Activity mainScreen() {
		System.setProperty("unit.pid", "0xA013");
		return TEOAETest.mainScreen("10");
	}

	/**
	 * What the main screen starts for the test's button, which the access check keeps off the
	 * screen without a key: its onTestClicked with the test and the ear. With an exam saved it asks
	 * first; view opens the exam.
	 */
	static ShadowActivity.IntentForResult start(NAScreen2012Activity main, Exam.TestType type, int ear,
			boolean view) {
		ReflectionHelpers.callInstanceMethod(main, "onTestClicked",
				ReflectionHelpers.ClassParameter.from(Exam.TestType.class, type),
				ReflectionHelpers.ClassParameter.from(int.class, ear));
		ShadowLooper.idleMainLooper();
		if (view) {
			((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.viewTestBtn).performClick();
			ShadowLooper.idleMainLooper();
		}
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull(started);
		return started;
	}

	/** Runs the main looper's clock along while the unit sweeps in real time, until done holds. */
	static void sweepUntil(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** A new current TYMP template, made on its settings screen, that evaluates pass/refer. */
	private static void evaluatePassRefer() {
		ActivityController<TYMP_PreferencesActivity> settings = Robolectric.buildActivity(
				TYMP_PreferencesActivity.class).setup();
		settings.get().findViewById(R.id.createTemplateBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		CheckBoxPreference p = (CheckBoxPreference) settings.get().findPreference(
				TEOAETest.key(R.string.tymp_eval_pass_key));
		assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, true));
		p.setChecked(true);
		settings.pause().stop().destroy();
	}

	/** The test with AR in the template, as the main screen gives it once the key opens AR. */
	private static TYMP_Activity withAR(ShadowActivity.IntentForResult started) {
		CheckupTemplate template = (CheckupTemplate) started.intent
				.getSerializableExtra("NASCREEN_CHECKUP_TEMPLATE");
		template.AR_enabled = true;
		started.intent.putExtra("NASCREEN_CHECKUP_TEMPLATE", template);
		return Robolectric.buildActivity(TYMP_Activity.class, started.intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Ear volume, compliance, peak pressure and gradient as the screen shows them. */
	private static void assertCurve(TYMP_Activity tymp, String volume, String compliance, String peak) {
		assertEquals(volume, text(tymp, R.id.earVolumeTextView));
		assertEquals(compliance, text(tymp, R.id.complianceTextView));
		assertEquals(peak, text(tymp, R.id.pressureTextView));
		assertEquals(80, Double.parseDouble(text(tymp, R.id.gradientTextView)), 8);
	}

	private static void assertVerdict(TYMP_Activity tymp, int verdict) {
		assertEquals(tymp.getString(verdict), text(tymp, R.id.textViewPass));
	}

	/** Waits for the sweep the screen has started (the first, a retest, a new probe). */
	private static void sweep(final TYMP_Activity tymp) throws Exception {
		sweepUntil("sweep", () -> tymp.testMode == TestMode.TympTest);
		sweepUntil("tympanogram", () -> tymp.testMode == TestMode.TympFinished);
	}

	private static void save(NAScreen2012Activity main, TYMP_Activity tymp) throws Exception {
		tymp.findViewById(R.id.finishTestBtn).performClick();
		tymp.findViewById(R.id.buttonSave).performClick();
		TEOAETest.finished(main, tymp, 5000);
	}

	@Test
	public void bothEarsAreSavedAndReopen() throws Exception {
		NAScreen2012Activity main = mainScreen();
		evaluatePassRefer();

		// Right ear: the sweep, evaluated.
		ShadowActivity.IntentForResult right = start(main, Exam.TestType.TYMP, CheckupTemplate.EAR_RIGHT, false);
		assertEquals(NAScreen2012Activity.TYMP_TEST, right.requestCode);
		TYMP_Activity tymp = Robolectric.buildActivity(TYMP_Activity.class, right.intent).setup().get();
		sweep(tymp);
		assertCurve(tymp, "1.0", "0.7", "-20");
		assertVerdict(tymp, R.string.tymp_test_title_passed);
		save(main, tymp);
		assertTrue(TEOAETest.saved(Exam.TestType.TYMP, CheckupTemplate.EAR_RIGHT, 1) instanceof TYMPExam);

		// Left ear: the sweep, a second probe at 1000 Hz, then the AR tab. AR comes last: the
		// stand-in keeps its microphone attenuation after the app closes the unit.
		final TYMP_Activity left = withAR(start(main, Exam.TestType.TYMP, CheckupTemplate.EAR_LEFT, false));
		sweep(left);
		assertCurve(left, "1.0", "0.7", "-20");
		LinearLayout previews = left.findViewById(R.id.tympProbesPreviewTable);
		((TableRow) previews.getChildAt(0)).getChildAt(1).performClick();
		TympProbeSettingsActivity probe = TEOAETest.started(left, TympProbeSettingsActivity.class);
		((Spinner) probe.findViewById(R.id.signalFreqSpinner)).setSelection(3);
		ShadowLooper.idleMainLooper();
		probe.apply(null);
		TEOAETest.finished(left, probe, 1000);
		sweep(left);
		// The unit's calibration reads the same ear in mmho at 1000 Hz.
		assertEquals(left.getString(R.string.tymp_compliance_full, left.getString(R.string.mmho_str)),
				text(left, R.id.complianceLabel));
		assertCurve(left, "6.0", "3.8", "-20");
		left.findViewById(R.id.buttonNext).performClick();
		sweepUntil("AR", () -> left.testMode == TestMode.ARFinished);
		save(main, left);

		// Both reopen from the main screen in view mode, with what was measured.
		TYMP_Activity view = Robolectric.buildActivity(TYMP_Activity.class,
				start(main, Exam.TestType.TYMP, CheckupTemplate.EAR_LEFT, true).intent).setup().get();
		assertTrue(view.isViewMode());
		assertCurve(view, "1.0", "0.7", "-20");
		TYMPExam exam = view.getExamData();
		assertEquals(1000, exam.getTestSettings().getProbe(1).getSignalFreq());
		assertEquals(View.VISIBLE, view.findViewById(R.id.tympProbesPreviewTable).getVisibility());
		// The AR tab: the AR template's two sequences, at the tympanogram's peak pressure.
		assertEquals(View.VISIBLE, view.findViewById(R.id.popupTabs).getVisibility());
		assertEquals(2, exam.getTestData().getArTestData().getData().length);
		assertEquals(view.getString(R.string.tymp_pressure) + ": " + view.getString(R.string.daPa, "-20"),
				text(view, R.id.pressureValTextView));
		view = Robolectric.buildActivity(TYMP_Activity.class,
				start(main, Exam.TestType.TYMP, CheckupTemplate.EAR_RIGHT, true).intent).setup().get();
		assertCurve(view, "1.0", "0.7", "-20");
		assertVerdict(view, R.string.tymp_test_title_passed);
		Host.screenshot(view, "tymp");
	}

	/**
	 * Pass needs the peak inside the pass area (-180..50 daPa, 0.3..1.25 ml) and no second peak
	 * more than 0.1 ml over the dip beside it; each retest gives its own verdict.
	 */
	@Test
	public void passAndReferFollowTheCurve() throws Exception {
		NAScreen2012Activity main = mainScreen();
		evaluatePassRefer();
		TYMP_Activity tymp = Robolectric.buildActivity(TYMP_Activity.class,
				start(main, Exam.TestType.TYMP, CheckupTemplate.EAR_RIGHT, false).intent).setup().get();
		sweep(tymp);
		assertVerdict(tymp, R.string.tymp_test_title_passed);
		assertEquals(1, tymp.getExamData().getTestResult());

		System.setProperty("unit.ear.peakDaPa", "-300");
		tymp.findViewById(R.id.buttonRetest).performClick();
		sweep(tymp);
		assertEquals(-300, Integer.parseInt(text(tymp, R.id.pressureTextView)), 5);
		assertVerdict(tymp, R.string.tymp_test_title_refer);
		assertEquals(0, tymp.getExamData().getTestResult());

		// The peak back at -20 daPa, and a second one of half its height at -160 daPa.
		System.setProperty("unit.ear.peakDaPa", "-20");
		System.setProperty("unit.ear.peak2DaPa", "-160");
		tymp.findViewById(R.id.buttonRetest).performClick();
		sweep(tymp);
		assertEquals("-20", text(tymp, R.id.pressureTextView));
		assertVerdict(tymp, R.string.tymp_test_title_refer);
		assertEquals(0, tymp.getExamData().getTestResult());
	}

	/** A probe that doesn't seal: the screen shows the leak in its yellow message and stays open. */
	@Test
	public void aLeakIsShownAndTheScreenStaysOpen() throws Exception {
		System.setProperty("unit.ear.leak", "true");
		NAScreen2012Activity main = mainScreen();
		TYMP_Activity tymp = Robolectric.buildActivity(TYMP_Activity.class,
				start(main, Exam.TestType.TYMP, CheckupTemplate.EAR_RIGHT, false).intent).setup().get();
		String leak = tymp.getString(R.string.error) + ": " + tymp.getString(R.string.tymp_leak);
		sweepUntil("leak message", () -> leak.equals(ShadowToast.getTextOfLatestToast()));
		TextView message = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
		assertEquals(leak, message.getText().toString());
		assertEquals(Color.YELLOW, message.getCurrentTextColor());
		assertFalse(tymp.isFinishing());
	}
}
