package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.caltano.nascreen.controls.ExSeekBar;
import ru.caltano.nascreen.db.DecayExam;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * The reflex decay test behind the access check, started as the main screen starts its tests,
 * run on the stand-in unit's probe tone and saved by the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecayTest {

	@After
	public void clear() {
		System.clearProperty("unit.pid");
		System.clearProperty("unit.ear.oaeLevel");
	}

	/**
	 * Preparation (a 5 s stimulus), seal check, calibration, baseline, stimulus and the pause
	 * after it in each ear; each exam is saved, and reopened it gives its decay.
	 */
	@Test
	public void decayRunsInBothEarsAndReopensWithItsPercentage() throws Exception {
		NAScreen2012Activity main = TEOAETest.mainScreen("10");
		for (int ear = CheckupTemplate.EAR_RIGHT; ear <= CheckupTemplate.EAR_LEFT; ear++) {
			ReflexTest.open(main, Exam.TestType.Decay, ear);
			final DECAY_Activity decay = TEOAETest.started(main, DECAY_Activity.class);
			DecayPreparationActivity preparation = TEOAETest.started(decay, DecayPreparationActivity.class);
			((ExSeekBar) preparation.findViewById(R.id.durationSeekBar)).setValue(5);
			Screens.clickText(preparation, preparation.getString(R.string.ok_button));
			TEOAETest.finished(decay, preparation, 5000);
			TEOAETest.waitFor("the decay test", 60000, () -> decay.findViewById(R.id.buttonSave).isEnabled());
			decay.findViewById(R.id.buttonSave).performClick();
			TEOAETest.finished(main, decay, 5000);
			assertTrue(TEOAETest.saved(Exam.TestType.Decay, ear, 0) instanceof DecayExam);
		}

		// Reopened from the database, the exam has its decay computed, as the screen shows it.
		ReflexTest.open(main, Exam.TestType.Decay, CheckupTemplate.EAR_LEFT);
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.viewTestBtn).performClick();
		DECAY_Activity view = TEOAETest.started(main, DECAY_Activity.class);
		ShadowLooper.idleMainLooper();
		int percent = view.getExamData().getTestData().getDecayPercents();
		assertTrue("decay " + percent, percent > 5 && percent < 50);
		assertEquals(Integer.toString(percent), ((TextView) view.findViewById(R.id.resultTextView)).getText().toString());
		Host.screenshot(view, "decay_view");
	}
}
