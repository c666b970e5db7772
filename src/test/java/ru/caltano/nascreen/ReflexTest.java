package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Map;

import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.controls.ExSeekBar;
import ru.caltano.nascreen.db.ARExam;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.prefs.TYMP_AR_PreferencesActivity;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;
import ru.caltano.usbunit.UnitModel;

/**
 * The acoustic reflex test behind the access check, started as the main screen starts its tests,
 * run on the stand-in unit's probe tone and saved by the main screen. open serves DecayTest and
 * ETF2Test too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReflexTest {

	@After
	public void clear() {
		System.clearProperty("unit.pid");
		System.clearProperty("unit.ear.oaeLevel");
		System.clearProperty("unit.ear.reflexDb");
	}

	/**
	 * What the main screen does on a test button, for a test its access check keeps off the
	 * screen: starts it, or with an exam on record asks to start it or view the exam.
	 */
	static void open(NAScreen2012Activity main, Exam.TestType type, int ear) {
		ReflectionHelpers.callInstanceMethod(main, "onTestClicked",
				ClassParameter.from(Exam.TestType.class, type), ClassParameter.from(int.class, ear));
		ShadowLooper.idleMainLooper();
	}

	/** Runs the AR screen to the end of its sequences. */
	private static AR_Activity run(NAScreen2012Activity main, int ear) throws Exception {
		open(main, Exam.TestType.AR, ear);
		final AR_Activity ar = TEOAETest.started(main, AR_Activity.class);
		TEOAETest.waitFor("the AR sequences", 60000, () -> ar.testMode == TYMP_Activity.TestMode.ARFinished);
		return ar;
	}

	private static void save(NAScreen2012Activity main, AR_Activity ar) throws Exception {
		ar.findViewById(R.id.finishTestBtn).performClick();
		ar.findViewById(R.id.buttonSave).performClick();
		TEOAETest.finished(main, ar, 5000);
	}

	private static ARExam.ARSequenceDataItem[] savedSequences(int ear) {
		return ((ARExam) TEOAETest.saved(Exam.TestType.AR, ear, 1)).getTestData().getArTestData().getData();
	}

	/**
	 * Seal check, then the template's two screening sequences (500 Hz from 80 dB, 1000 Hz from
	 * 85 dB) in each ear; in the left one the second is run again at 95 dB from
	 * ARSequenceParamsActivity. The reflex ends each at its first level. The last exam reopens.
	 */
	@Test
	public void screeningFindsTheReflexInBothEarsAndSavesThem() throws Exception {
		NAScreen2012Activity main = TEOAETest.mainScreen("10");
		save(main, run(main, CheckupTemplate.EAR_RIGHT));
		ARExam.ARSequenceDataItem[] right = savedSequences(CheckupTemplate.EAR_RIGHT);
		assertEquals(80, right[0].getStartIntensity(), 0);
		assertEquals(85, right[1].getStartIntensity(), 0);

		final AR_Activity ar = run(main, CheckupTemplate.EAR_LEFT);
		ar.findViewById(R.id.buttonRetest).performClick();
		TEOAETest.waitFor("the sequence settings", 5000, () -> shadowOf(ar).peekNextStartedActivityForResult() != null);
		ARSequenceParamsActivity params = TEOAETest.started(ar, ARSequenceParamsActivity.class);
		((ExSeekBar) params.findViewById(R.id.intensitySeekBar)).setValue(95);
		Screens.clickText(params, params.getString(R.string.ok_button));
		TEOAETest.finished(ar, params, 5000);
		TEOAETest.waitFor("the sequence again", 60000, () -> ar.testMode == TYMP_Activity.TestMode.ARFinished);
		save(main, ar);
		ARExam.ARSequenceDataItem[] left = savedSequences(CheckupTemplate.EAR_LEFT);
		assertEquals(80, left[0].getStartIntensity(), 0);
		assertEquals(95, left[1].getStartIntensity(), 0);

		open(main, Exam.TestType.AR, CheckupTemplate.EAR_LEFT);
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.viewTestBtn).performClick();
		AR_Activity view = Robolectric.buildActivity(AR_Activity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().windowFocusChanged(true).get();
		ShadowLooper.idleMainLooper();
		assertTrue(view.isViewMode);
		assertEquals(2, ((ARExam.ARTestData) view.getARTestData()).getData().length);
		assertTrue(view.findViewById(R.id.buttonPrint).isEnabled());
		Host.screenshot(view, "ar_view");
	}

	/**
	 * A sequence run again as an ipsilateral 2000 Hz tone at the loudest level its settings offer:
	 * the unit gets the tone at full scale at most, with no sample past its 24 bits (such a
	 * sample comes back with its sign flipped, a jump of more than full scale).
	 */
	@Test
	public void loudestIpsi2000HzToneStaysWithinTheUnitsRange() throws Exception {
		NAScreen2012Activity main = TEOAETest.mainScreen("10");
		final AR_Activity ar = run(main, CheckupTemplate.EAR_RIGHT);
		ar.findViewById(R.id.buttonRetest).performClick();
		TEOAETest.waitFor("the sequence settings", 5000, () -> shadowOf(ar).peekNextStartedActivityForResult() != null);
		ARSequenceParamsActivity params = TEOAETest.started(ar, ARSequenceParamsActivity.class);
		((Spinner) params.findViewById(R.id.stimTypeSpinner)).setSelection(ARExam.ARStimType._2000Hz.ordinal());
		ShadowLooper.idleMainLooper();
		((ExSeekBar) params.findViewById(R.id.intensitySeekBar)).setValue(100);
		Screens.clickText(params, params.getString(R.string.ok_button));
		TEOAETest.finished(ar, params, 5000);
		final int[] step = {0};
		TEOAETest.waitFor("the sequence again", 60000, () -> {
			step[0] = Math.max(step[0], largestStep());
			return ar.testMode == TYMP_Activity.TestMode.ARFinished;
		});
		// A 2000 Hz tone at full scale moves at most 2.24e6 from one sample to the next.
		assertTrue("largest step " + step[0], step[0] > 2000000 && step[0] <= 8388607);
	}

	/** The largest step between neighbouring samples of the reflex tone in the unit's buffers. */
	private static int largestStep() {
		Object unit = ReflectionHelpers.callStaticMethod(UnitModel.class, "current");
		int step = 0;
		synchronized (unit) {
			for (Object stim : ReflectionHelpers.<Map<Integer, Object>>getField(unit, "buffers").values()) {
				int[] tone = ReflectionHelpers.getField(stim, "ch1");
				for (int i = 1; i < tone.length; i++)
					step = Math.max(step, Math.abs(tone[i] - tone[i - 1]));
			}
		}
		return step;
	}

	/** Below the ear's reflex threshold each sequence goes on to its loudest screening level. */
	@Test
	public void screeningWithoutReflexGoesToTheLoudestLevel() throws Exception {
		System.setProperty("unit.ear.reflexDb", "150");
		NAScreen2012Activity main = TEOAETest.mainScreen("10");
		save(main, run(main, CheckupTemplate.EAR_RIGHT));
		ARExam.ARSequenceDataItem[] sequences = savedSequences(CheckupTemplate.EAR_RIGHT);
		assertEquals(100, sequences[0].getStartIntensity(), 0);
		assertEquals(95, sequences[1].getStartIntensity(), 0);
	}

	/** With an external stimulator (ARTestES) the screen records the probe volume until stopped. */
	@Test
	public void externalStimulatorModeRecordsAndSaves() throws Exception {
		NAScreen2012Activity main = TEOAETest.mainScreen("10");
		TEOAETest.template(TYMP_AR_PreferencesActivity.class, TEOAETest.key(R.string.ar_mode_key),
				Integer.toString(ARExam.ARMode.ExternalStimulator.ordinal()));
		open(main, Exam.TestType.AR, CheckupTemplate.EAR_LEFT);
		final AR_Activity ar = TEOAETest.started(main, AR_Activity.class);
		assertTrue(ar.arTest instanceof ARTestES);
		// The screen draws before the monitoring starts, with its Record button.
		Host.screenshot(ar, "ar_es");
		TEOAETest.waitFor("monitoring", 30000, () -> ar.findViewById(R.id.arESRecord).isEnabled());
		ar.findViewById(R.id.arESRecord).performClick();
		TEOAETest.waitFor("a record", 30000, () -> ((ARExam.ARESTestData) ar.getARTestData()).getData().size() > 100);
		ar.findViewById(R.id.finishTestBtn).performClick();
		TEOAETest.waitFor("the stop", 5000, () -> ar.findViewById(R.id.buttonSave).isEnabled());
		ar.findViewById(R.id.buttonSave).performClick();
		TEOAETest.finished(main, ar, 5000);

		ARExam.ARExamTestData saved = ((ARExam) TEOAETest.saved(Exam.TestType.AR, CheckupTemplate.EAR_LEFT, 1)).getTestData();
		assertNull(saved.getArTestData());
		assertTrue(saved.getArESTestData().getData().size() > 100);
	}

	/** An external stimulator record stored without its data frequency is read at 50 Hz and saved again whole. */
	@Test
	public void externalStimulatorRecordWithoutItsFrequencyIsKept() throws Exception {
		ARExam.ARExamTestData stored = new ARExam.ARExamTestData("{\"PRESSURE\":-20,\"AR_ES_DATA\":\"{\\\"DATA\\\":[0.5,0.25]}\"}");
		assertEquals(50, stored.getArESTestData().getDataFrequency());
		assertEquals(2, new ARExam.ARExamTestData(stored.serialize()).getArESTestData().getData().size());
	}

	/**
	 * Skip after a leak: the next frame ends the seal check once, even when it is also the frame
	 * that ends the settling, so the test behind it (AR or decay) starts once.
	 */
	@Test
	public void skippingTheSealCheckFinishesItOnce() throws Exception {
		NAScreen2012Activity main = TEOAETest.mainScreen("10");
		NasAdapter.getNasTympInterface().setTympFreq(226);
		ARSealControlHelper helper = new ARSealControlHelper(main, 0);
		final ArrayList<ARSealControlHelper.SealControlEvent> events = new ArrayList<>();
		helper.setOnSealControlEventHandler(events::add);
		helper.start();

		helper.sealControlCallback.receiveBuffer(frame(13), 1035, 0, 0);
		for (int i = 0; i < 30; i++)
			helper.sealControlCallback.receiveBuffer(frame(1), 1035, 0, 0);
		helper.setIgnoreSealControl(true);
		helper.sealControlCallback.receiveBuffer(frame(1), 1035, 0, 0);
		ShadowLooper.idleMainLooper();

		assertEquals(1, events.stream().filter(e -> e == ARSealControlHelper.SealControlEvent.SealControlFinished).count());
	}

	/** A 226 Hz probe frame at 0 daPa in the given unit state (13: leak), for about 1 ml. */
	private static int[] frame(int state) {
		int[] frame = new int[1035];
		frame[0] = state << 16 | 2047;
		for (int i = 1; i < frame.length; i++)
			frame[i] = (int) (1350000 * Math.sin(2 * Math.PI * 5 * (i - 1) / 1034.0));
		return frame;
	}
}
