package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.caltano.nascreen.db.DPOAEExam;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.prefs.DPOAE_PreferencesActivity;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * DPOAE from the main screen's button through the seal check (and its tone check) and the probe
 * calibration to the exam the main screen saves, on the stand-in unit's ear.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DPOAETest {

	@After
	public void clear() {
		System.clearProperty("unit.pid");
		System.clearProperty("unit.ear.oaeLevel");
	}

	/** One DPOAE from the button to the exam the main screen saves. */
	static void run(NAScreen2012Activity main, int ear) throws Exception {
		TEOAETest.click(main, Exam.TestType.DPOAE, ear);
		final DPOAE_Activity dp = TEOAETest.started(main, DPOAE_Activity.class);
		final SealControlActivity seal = TEOAETest.started(dp, SealControlActivity.class);
		TEOAETest.waitFor("tone check", 20000, () -> shadowOf(seal).peekNextStartedActivityForResult() != null);
		DPCalibrationActivity tone = TEOAETest.started(seal, DPCalibrationActivity.class);
		TEOAETest.finished(seal, tone, 20000);
		TEOAETest.finished(dp, seal, 10000);
		DPCalibrationActivity calibration = TEOAETest.started(dp, DPCalibrationActivity.class);
		TEOAETest.finished(dp, calibration, 20000);
		// Each point switch waits for the unit to play the point's new stimulus.
		TEOAETest.waitFor("verdict", 60000, () -> dp.findViewById(R.id.buttonDPprint).isEnabled());
		dp.findViewById(R.id.buttonSave).performClick();
		TEOAETest.finished(main, dp, 5000);
	}

	@Test
	public void bothEarsPassAndReopen() throws Exception {
		NAScreen2012Activity main = TEOAETest.mainScreen("10");
		run(main, CheckupTemplate.EAR_RIGHT);
		run(main, CheckupTemplate.EAR_LEFT);
		assertTrue(TEOAETest.saved(Exam.TestType.DPOAE, CheckupTemplate.EAR_RIGHT, 1) instanceof DPOAEExam);
		DPOAEExam left = (DPOAEExam) TEOAETest.saved(Exam.TestType.DPOAE, CheckupTemplate.EAR_LEFT, 1);
		// One DP and curve per point of the template's scheme.
		assertEquals(4, left.getTestData().getSignalValues().length);
		assertEquals(4, left.getTestData().getDpcMap().size());

		TEOAETest.click(main, Exam.TestType.DPOAE, CheckupTemplate.EAR_LEFT);
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.viewTestBtn).performClick();
		DPOAE_Activity view = TEOAETest.started(main, DPOAE_Activity.class);
		assertEquals(view.getString(R.string.dp_test_title_passed),
				((TextView) view.findViewById(R.id.textView_dp_pass)).getText().toString());
		assertTrue(view.findViewById(R.id.buttonDPprint).isEnabled());
	}

	/**
	 * In a reopened exam a tap at the right edge of the points bar selects the last point, also
	 * where the bar's width is not a multiple of the point count.
	 */
	@Test
	public void tapAtTheRightEdgeOfThePointsSelectsTheLastPoint() throws Exception {
		NAScreen2012Activity main = TEOAETest.mainScreen("10");
		run(main, CheckupTemplate.EAR_RIGHT);
		TEOAETest.click(main, Exam.TestType.DPOAE, CheckupTemplate.EAR_RIGHT);
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.viewTestBtn).performClick();
		DPOAE_Activity view = TEOAETest.started(main, DPOAE_Activity.class);
		DPFreqsPassView points = view.findViewById(R.id.dPFreqsPassView);
		// The bar is 758 px wide here: slots of 189.5 px for the 4 points.
		points.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, points.getWidth() - 1, 10, 0));
		assertEquals(3, points.getSelectedIndex());
	}

	/** With no DP over the noise every point runs to its time limit, and the run refers. */
	@Test
	public void earWithoutDPRefers() throws Exception {
		NAScreen2012Activity main = TEOAETest.mainScreen("-20");
		TEOAETest.template(DPOAE_PreferencesActivity.class, TEOAETest.key(R.string.dpoae_max_point_time_key), "2.0");
		run(main, CheckupTemplate.EAR_RIGHT);
		assertTrue(TEOAETest.saved(Exam.TestType.DPOAE, CheckupTemplate.EAR_RIGHT, 0) instanceof DPOAEExam);
	}
}
