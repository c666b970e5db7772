package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Random;

import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.db.AABRExam;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * AABR on the stand-in unit, started behind TestAccessHelper's check as the main screen starts it:
 * the electrode check, the probe's seal check, the run to a pass on the unit's wave, the exam the
 * main screen saves and its view; and the pass, refer and noise rule on epochs the test hands on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AABRTest {

	@After
	public void clear() {
		System.clearProperty("unit.pid");
		System.clearProperty("unit.ear.oaeLevel");
		System.clearProperty("unit.pace");
		// A debug run puts the recording's stand-in in the unit's place.
		NasAdapter.resetDevice();
	}

	@Test
	public void bothEarsPassSaveAndReopen() throws Exception {
		// No pass comes before 36 s of recording: the unit streams four times as fast.
		System.setProperty("unit.pace", "4");
		NAScreen2012Activity main = TEOAETest.mainScreen("10");
		for (int ear : new int[] {CheckupTemplate.EAR_RIGHT, CheckupTemplate.EAR_LEFT}) {
			ABRTest.open(main, Exam.TestType.AABR, ear, false);
			final AABR_Activity aabr = TEOAETest.started(main, AABR_Activity.class);
			TEOAETest.finished(aabr, TEOAETest.started(aabr, TestImpedance.class), 10000);
			ABRTest.sealCheck(aabr);
			TEOAETest.waitFor("verdict", 30000, () -> aabr.findViewById(R.id.buttonSave).isEnabled());
			assertEquals(aabr.getString(R.string.abr_test_title_passed),
					((TextView) aabr.findViewById(R.id.textView_abr_pass)).getText().toString());
			aabr.findViewById(R.id.buttonSave).performClick();
			TEOAETest.finished(main, aabr, 5000);
			assertTrue(TEOAETest.saved(Exam.TestType.AABR, ear, 1) instanceof AABRExam);
		}
		Host.screenshot(main, "aabr_main");

		ABRTest.open(main, Exam.TestType.AABR, CheckupTemplate.EAR_LEFT, true);
		AABR_Activity view = TEOAETest.started(main, AABR_Activity.class);
		assertEquals(view.getString(R.string.abr_test_title_passed),
				((TextView) view.findViewById(R.id.textView_abr_pass)).getText().toString());
		assertTrue(view.findViewById(R.id.buttonPrint).isEnabled());
		Host.screenshot(view, "aabr_view");
	}

	/**
	 * One epoch as the watcher hands it on (63 samples at 5859 Hz, in volts): electrode noise, with
	 * a wave after each stimulus when response is set.
	 */
	static double[] epoch(Random random, boolean response) {
		double[] e = new double[63];
		for (int j = 0; j < e.length; j++) {
			double ms = j / 5.859375;
			e[j] = 0.35e-6 * random.nextGaussian() + (response ? 0.5e-6 * Math.exp(-Math.pow((ms - 5.7) / 0.6, 2)) : 0);
		}
		return e;
	}

	/**
	 * AABR_Activity as AABRTestActivity starts it for a recording (debug mode, its template), on a
	 * recording that is not there: the test hands the epochs on as the watcher does, at its own
	 * pace, in place of 180 s of stream.
	 */
	static AABR_Activity debugRun() throws Exception {
		AABRTestActivity harness = Robolectric.buildActivity(AABRTestActivity.class).setup().get();
		Method template = AABRTestActivity.class.getDeclaredMethod("createCheckupTemplate");
		template.setAccessible(true);
		Intent intent = new Intent(harness, AABR_Activity.class);
		intent.putExtra(AABRTestActivity.EXTRA_CHECKUP_TEMPLATE, (Serializable) template.invoke(harness));
		intent.putExtra("DEBUG_TEST", true);
		intent.putExtra("FILE_NAME", "Normal/none");
		final AABR_Activity aabr = Robolectric.buildActivity(AABR_Activity.class, intent).setup().get();
		TEOAETest.waitFor("start", 5000, () -> running(aabr));
		return aabr;
	}

	static boolean running(AABR_Activity aabr) {
		return ReflectionHelpers.<Boolean>getField(aabr, "deviceThreadsStarted");
	}

	/** The result the debug run gives back: 1 pass, 0 refer, 2 too much noise. */
	static int result(final AABR_Activity aabr) throws Exception {
		TEOAETest.waitFor("result", 5000, () -> aabr.isFinishing());
		return shadowOf(aabr).getResultIntent().getIntExtra("PASS_RESULT", -1);
	}

	/**
	 * A pass takes two evaluations in a row at 99.5 %, and a rejected epoch after the first is no
	 * second one. With no wave the time limit refers; with rejected epochs only, the noise limit
	 * stops the test.
	 */
	@Test
	public void passNeedsTwoEvaluationsReferAtTimeLimitNoiseAtRejectLimit() throws Exception {
		TEOAETest.mainScreen("10");
		Random random = new Random(3);
		AABR_Activity aabr = debugRun();
		boolean rejected = false;
		// 16740 epochs are the 180 s limit.
		for (int i = 0; running(aabr) && i < 20000; i++) {
			aabr.updateSweep(epoch(random, true), false);
			if (!rejected && aabr.currentProbability >= 0.995) {
				aabr.updateSweep(epoch(random, true), true);
				rejected = true;
			}
		}
		assertEquals(1, result(aabr));
		double[] p = ((AABRExam) shadowOf(aabr).getResultIntent().getSerializableExtra("RESULT_EXAM_DATA"))
				.getTestData().getProbabilityValues();
		assertTrue(p[p.length - 2] >= 0.995 && p[p.length - 1] >= 0.995);

		aabr = debugRun();
		for (int i = 0; running(aabr) && i < 20000; i++)
			aabr.updateSweep(epoch(random, false), false);
		assertEquals(0, result(aabr));

		aabr = debugRun();
		for (int i = 0; running(aabr) && i < 20000; i++)
			aabr.updateSweep(epoch(random, true), true);
		assertEquals(2, result(aabr));
	}
}
