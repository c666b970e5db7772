package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.caltano.nascreen.CalibrationScreens.behindCheck;
import static ru.caltano.nascreen.CalibrationScreens.click;
import static ru.caltano.nascreen.CalibrationScreens.enter;
import static ru.caltano.nascreen.CalibrationScreens.idle;
import static ru.caltano.nascreen.CalibrationScreens.next;
import static ru.caltano.nascreen.CalibrationScreens.ok;
import static ru.caltano.nascreen.CalibrationScreens.openCalibrationSettings;
import static ru.caltano.nascreen.CalibrationScreens.openSystemSettings;
import static ru.caltano.nascreen.CalibrationScreens.shows;
import static ru.caltano.nascreen.TYMPTest.sweepUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import caltano.nas.api.NasCommon;

import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.controls.NumberPicker;
import ru.caltano.nascreen.db.ARExam.ARStimType;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.prefs.ABRCalibrationTemplate;
import ru.caltano.nascreen.prefs.ABRCalibrationTemplateManager;
import ru.caltano.nascreen.prefs.ABR_PreferencesActivity;
import ru.caltano.nascreen.prefs.ARCorrectionActivity;
import ru.caltano.nascreen.prefs.CalibrationPreferencesActivity;
import ru.caltano.nascreen.prefs.HeadphonesCalibrationSettings;
import ru.caltano.nascreen.prefs.SystemPreferencesActivity;
import ru.caltano.nascreen.prefs.TYMPCalibrationTemplate;
import ru.caltano.nascreen.prefs.TYMPDailyCalibrationActivity;
import ru.caltano.nascreen.prefs.TYMPHeadphonesCalibrationActivity;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * The calibration screens, reached from the settings behind the calibration password, run on the
 * stand-in unit: ABR headphones, probe tone and microphone, contralateral headphones, the daily
 * calibration with the pump and the reflex correction. With the screening unit and no key the
 * access check hides their entries, so they start as those entries would start them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalibrationTest {

	@After
	public void clearEar() {
		System.clearProperty("unit.ear.volume");
		System.clearProperty("unit.ear.compliance");
		System.clearProperty("unit.pace");
	}

	/**
	 * A wrong password is refused; then the probe tone goes up to its bound and the microphone
	 * coefficient to both ends of its bar, and the template keeps what the screen shows.
	 */
	@Test
	public void tympCalibrationKeepsWhatTheScreenSets() throws Exception {
		SystemPreferencesActivity system = openSystemSettings();
		click(system, R.string.prefs_calibration_key);
		CalibrationPreferencesActivity calibration = next(system, CalibrationPreferencesActivity.class);
		AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
		enter(password, "password");
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != password && again.isShowing());
		click(calibration, R.string.prefs_tympcalibration_key);
		assertNull(shadowOf(calibration).getNextStartedActivity());
		enter(again, "PASSWORD");
		assertFalse(shows(calibration, R.string.prefs_tympcalibration_key));

		TYMPCalibrationActivity tymp = behindCheck(calibration, TYMPCalibrationActivity.class);
		tymp.f226RadioBtn.setChecked(true);
		idle(300);
		double shown = 0;
		for (int i = 0; i < 20; i++) {
			tymp.plusBtn.performClick();
			double next = Double.parseDouble(tymp.calibrationCoeffTextView.getText().toString());
			assertTrue(next + " after " + shown, next >= shown);
			shown = next;
		}
		double saved = new TYMPCalibrationTemplate().getTympCoeff226();
		assertEquals(shown, saved, 0.005);
		assertTrue(saved > 0.9 && saved < 0.94);

		SeekBar bar = tymp.findViewById(R.id.seekBar);
		TextView mic = tymp.findViewById(R.id.textViewMICCoeff);
		drag(bar, 0);
		assertEquals("200", mic.getText().toString());
		TYMPCalibrationTemplate template = new TYMPCalibrationTemplate();
		assertEquals(200000, template.getMicKoeff226());
		assertEquals(600000, template.getMicKoeff(678));
		assertEquals(707964, template.getMicKoeff(800));
		assertEquals(884955, template.getMicKoeff(1000));
		drag(bar, bar.getWidth());
		assertEquals("2000", mic.getText().toString());
		template = new TYMPCalibrationTemplate();
		assertEquals(2000000, template.getMicKoeff226());
		assertEquals(6000000, template.getMicKoeff(678));
		assertEquals(8849557, template.getMicKoeff(1000));
		tymp.findViewById(R.id.exitPrefsBtn).performClick();
		assertTrue(tymp.isFinishing());
	}

	/**
	 * A new ABR headphone template is chosen once created, takes serial numbers and coefficients
	 * nudged while the unit plays, is saved to its own file and sets the ABR intensity limit;
	 * removing it removes that file only.
	 */
	@Test
	public void abrCalibrationTemplatesReachAbr() throws Exception {
		CalibrationPreferencesActivity calibration = openCalibrationSettings();
		assertFalse(shows(calibration, R.string.prefs_abrcalibration_key));
		ABRCalibrationActivity screen = behindCheck(calibration, ABRCalibrationActivity.class);
		assertEquals(3, ABRCalibrationTemplateManager.getInstance().getCalibrationTemplates().size());

		create(screen, "Insert");
		ABRCalibrationTemplate insert = (ABRCalibrationTemplate) screen.currentTemplateSpinner.getSelectedItem();
		assertEquals("Insert", insert.getName());
		assertEquals(4, insert.getId());
		done((EditText) screen.findViewById(R.id.headphoneLeftSerialNumber), "L17");
		done((EditText) screen.findViewById(R.id.headphoneRightSerialNumber), "R18");
		screen.leftRadioBtn.setChecked(true);
		((Spinner) screen.findViewById(R.id.ABRStimulTypeSpinner)).setSelection(1);
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 3; i++)
			screen.SPL_plusBtn.performClick();
		screen.HL_minusBtn.performClick();
		idle(300);
		screen.rightRadioBtn.setChecked(true);
		screen.SPL_minusBtn.performClick();
		idle(300);
		assertEquals("-1", screen.calibrationCoeffSPLTextView.getText().toString());
		screen.findViewById(R.id.exitPrefsBtn).performClick();
		ok();
		assertTrue(screen.isFinishing());

		ABRCalibrationTemplate saved = ABRCalibrationTemplateManager.getInstance().getTemplate(insert.templateId);
		assertEquals("Insert", saved.getName());
		assertEquals("[L17, R18]", saved.getSerialNumbers().toString());
		assertEquals(3, saved.getLeftWBChirpSPL());
		assertEquals(-1, saved.getRightWBChirpSPL());

		screen = behindCheck(calibration, ABRCalibrationActivity.class);
		create(screen, "Sennheiser");
		ABRCalibrationTemplate second = (ABRCalibrationTemplate) screen.currentTemplateSpinner.getSelectedItem();
		assertEquals("Sennheiser", second.getName());
		assertEquals(5, second.getId());
		assertTrue(screen.removeTemplateBtn.isEnabled());
		screen.removeTemplateBtn.performClick();
		ok();
		assertEquals("Insert", ABRCalibrationTemplateManager.getInstance().getTemplate(insert.templateId).getName());
		assertEquals(4, ABRCalibrationTemplateManager.getInstance().getCalibrationTemplates().size());
		screen.currentTemplateSpinner.setSelection(0);
		ShadowLooper.idleMainLooper();
		assertFalse(screen.removeTemplateBtn.isEnabled());
		// Left ear, chirp: the device's 90 dB less SPL 3 and HL -1.
		assertEquals(88, abrIntensityLimit(insert.templateId, 1));
	}

	/**
	 * Contralateral headphone templates: a new one is chosen and keeps its id and file when saved
	 * and when another is created and removed, and ABR takes its click coefficients from the file.
	 */
	@Test
	public void headphoneTemplatesKeepTheirFilesAndReachAbr() throws Exception {
		CalibrationPreferencesActivity calibration = openCalibrationSettings();
		TYMPHeadphonesCalibrationActivity screen = behindCheck(calibration, TYMPHeadphonesCalibrationActivity.class);
		Spinner templates = screen.findViewById(R.id.currentTemplateSpinner);
		create(screen, "Insert");
		assertEquals("Insert", templates.getSelectedItem().toString());
		done((EditText) screen.findViewById(R.id.headphoneSerialNumber), "4711");
		Spinner stimulus = screen.findViewById(R.id.stimulTypeSpinner);
		stimulus.setSelection(ARStimType.values().length + 1);
		ShadowLooper.idleMainLooper();
		screen.findViewById(R.id.buttonPlus).performClick();
		screen.findViewById(R.id.buttonPlus).performClick();
		screen.findViewById(R.id.buttonPlusHL).performClick();
		idle(300);
		stimulus.setSelection(1 + ARStimType._1000Hz.ordinal());
		ShadowLooper.idleMainLooper();
		idle(1500);
		screen.findViewById(R.id.buttonMinus).performClick();
		idle(1500);
		screen.findViewById(R.id.exitPrefsBtn).performClick();
		ok();
		assertTrue(screen.isFinishing());

		HeadphonesCalibrationSettings insert = HeadphonesCalibrationSettings.GetCalibrationTemplate(1L);
		assertEquals("Insert", insert.getName());
		assertEquals("4711", insert.getSerialNumber());
		assertEquals(-18, insert.calibrationCoeffClick);
		assertEquals(32, insert.calibrationCoeffHLClick);
		assertEquals(-23, insert.getContraCalibrationCoeff(ARStimType._1000Hz));

		screen = behindCheck(calibration, TYMPHeadphonesCalibrationActivity.class);
		templates = screen.findViewById(R.id.currentTemplateSpinner);
		create(screen, "Zulu");
		assertEquals("Zulu", templates.getSelectedItem().toString());
		assertEquals("Insert", HeadphonesCalibrationSettings.GetCalibrationTemplate(1L).getName());
		screen.findViewById(R.id.removeTemplateBtn).performClick();
		ok();
		assertEquals(2, HeadphonesCalibrationSettings.GetCalibrationTemplates(1).size());
		assertEquals("4711", HeadphonesCalibrationSettings.GetCalibrationTemplate(1L).getSerialNumber());

		// Click through the headphones: the unit's 108 dB less SPL -18 and HL 32.
		assertEquals(94, abrIntensityLimit(insert.GetTemplateKey(), 0));
	}

	/**
	 * In the 2 ml cavity the daily calibration zeroes the pressure, checks the seal, fits the
	 * microphone coefficients at all four probe tones, saves them and goes on to the reflex
	 * correction; the pump calibration then corrects the unit's pump coefficients by the pressure
	 * the pump reaches.
	 */
	@Test
	public void dailyCalibrationFitsMicrophoneAndPump() throws Exception {
		System.setProperty("unit.ear.volume", "2");
		System.setProperty("unit.ear.compliance", "0");
		SystemPreferencesActivity system = openSystemSettings();
		assertFalse(shows(system, R.string.tymp_daily_calibration_key));
		TYMPDailyCalibrationActivity daily = behindCheck(system, TYMPDailyCalibrationActivity.class);
		ok();
		sweepUntil("the reflex correction", () -> shadowOf(daily).peekNextStartedActivity() != null);
		assertEquals(ARCorrectionActivity.class.getName(),
				shadowOf(daily).getNextStartedActivity().getComponent().getClassName());
		for (int id : new int[] {R.id.pressureCalibrationResult, R.id.volumeCalibrationResult_226,
				R.id.volumeCalibrationResult_678, R.id.volumeCalibrationResult_800, R.id.volumeCalibrationResult_1000})
			assertEquals(R.drawable.success, shadowOf(((ImageView) daily.findViewById(id)).getDrawable()).getCreatedFromResId());
		TYMPCalibrationTemplate template = new TYMPCalibrationTemplate();
		assertTrue(template.getMicKoeff226() != 820000 && template.getMicKoeff(1000) != 3628318);

		daily.findViewById(R.id.pumpCalibrationButton).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(daily.getString(R.string.pumpCalibrationSuccess),
				((TextView) daily.findViewById(R.id.pumpCalibrationResult)).getText().toString());
		NasCommon common = NasAdapter.getNasCommonInterface();
		common.openDevice();
		int[] negative = new int[5], positive = new int[5];
		assertTrue(NasAdapter.getNasTympInterface().readTympPumpCalibrationCoefs(negative, positive));
		common.closeDevice();
		// 22 / (300 * 600 / 10000 + 2000 / 1000) = 1.1 on the first four coefficients.
		assertEquals("[275, 1650, 330, 2200, 150]", java.util.Arrays.toString(positive));
		assertEquals("[275, 1650, 330, 2200, 150]", java.util.Arrays.toString(negative));
	}

	/**
	 * The reflex correction from the daily calibration screen runs its ten sequences on the unit
	 * (six times real time), fits each tone and saves the fits, which the next start loads for
	 * the reflex tests.
	 */
	@Test
	public void reflexCorrectionFitIsSavedForTheTests() throws Exception {
		System.setProperty("unit.ear.volume", "2");
		System.setProperty("unit.ear.compliance", "0");
		System.setProperty("unit.pace", "6");
		SystemPreferencesActivity system = openSystemSettings();
		TYMPDailyCalibrationActivity daily = behindCheck(system, TYMPDailyCalibrationActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		daily.findViewById(R.id.arCorrectionButton).performClick();
		ARCorrectionActivity correction = next(daily, ARCorrectionActivity.class);
		ok();
		ok();
		sweepUntil("the correction's end", () -> correction.getString(R.string.prefs_ar_correction_complete).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ok();
		assertTrue(correction.isFinishing());
		assertTrue(ARCorrector.alreadyDone);

		ARCorrector.resetCoeffs();
		ARCorrector.loadFromPrefs();
		for (ARStimType tone : new ARStimType[] {ARStimType._500Hz, ARStimType._1000Hz, ARStimType._4000Hz}) {
			assertTrue(tone.name(), ARCorrector.getCoeffsString().contains(tone.name()));
			// The cavity has no eardrum: the stimulus leaves the probe tone's volume as it is.
			assertEquals(1, ARCorrector.getVolumeCorrection(90, tone), 0.02);
		}
	}

	private static void create(Activity screen, String name) {
		screen.findViewById(R.id.createTemplateBtn).performClick();
		enter(ShadowAlertDialog.getLatestAlertDialog(), name);
	}

	private static void done(EditText field, String text) {
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private static void drag(View view, float x) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Chooses the stimulator and stimulus on the ABR settings, opens ABR for the left ear as the
	 * main screen does once its access check lets the user through, passes its headphone and
	 * electrode checks and reads the top of the intensity it offers: the device's limit less the
	 * calibration.
	 */
	private static int abrIntensityLimit(String stimulator, int stimulus) throws Exception {
		TEOAETest.template(ABR_PreferencesActivity.class, TEOAETest.key(R.string.abr_stimulator_type_key), stimulator,
				TEOAETest.key(R.string.abr_stimulus_type_key), Integer.toString(stimulus));
		ABR_Activity abr = Robolectric.buildActivity(ABR_Activity.class,
				TYMPTest.start(CalibrationScreens.main, Exam.TestType.ABR, 1, false).intent).setup().get();
		ShadowLooper.idleMainLooper();
		Intent check = shadowOf(abr).getNextStartedActivity();
		if (check.getComponent().getClassName().equals(TestContraEarphones.class.getName())) {
			shadowOf(abr).receiveResult(check, Activity.RESULT_OK, null);
			ShadowLooper.idleMainLooper();
			check = shadowOf(abr).getNextStartedActivity();
		}
		assertEquals(TestImpedance.class.getName(), check.getComponent().getClassName());
		shadowOf(abr).receiveResult(check, Activity.RESULT_OK, new Intent().putExtra("ZP_VALUE", 4.0)
				.putExtra("ZM_VALUE", 6.0).putExtra("ZG_VALUE", 3.0));
		ShadowLooper.idleMainLooper();
		AlertDialog intensity = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker picker = (NumberPicker) shadowOf(intensity).getView();
		picker.setValue(1000);
		int max = picker.getValue();
		intensity.dismiss();
		abr.findViewById(R.id.buttonBack).performClick();
		ShadowLooper.idleMainLooper();
		return max;
	}
}
