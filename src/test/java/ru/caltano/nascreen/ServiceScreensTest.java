/*
 * These tests open the system or calibration settings through the CalibrationScreens helpers, pick
 * a service entry and drive the screen it starts. They wait with sweepUntil or idle while the unit
 * streams data, then compare the texts, visibilities or chart points the screen shows. Most tests
 * end by pressing the screen's exit or back button and checking that the activity is finishing.
 * The unit model comes from the unit.pid system property, which holds across tests until cleared.
 */
package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.caltano.nascreen.CalibrationScreens.behindCheck;
import static ru.caltano.nascreen.CalibrationScreens.click;
import static ru.caltano.nascreen.CalibrationScreens.idle;
import static ru.caltano.nascreen.CalibrationScreens.next;
import static ru.caltano.nascreen.CalibrationScreens.ok;
import static ru.caltano.nascreen.CalibrationScreens.openCalibrationSettings;
import static ru.caltano.nascreen.CalibrationScreens.openSystemSettings;
import static ru.caltano.nascreen.CalibrationScreens.shows;
import static ru.caltano.nascreen.TYMPTest.sweepUntil;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.caltano.charts.BaseChart;
import ru.caltano.charts.ChartSeries;
import ru.caltano.nascreen.controls.ExSeekBar;
import ru.caltano.nascreen.prefs.CalibrationPreferencesActivity;
import ru.caltano.nascreen.prefs.CheckProbeActivity;
import ru.caltano.nascreen.prefs.SystemPreferencesActivity;
import ru.caltano.nascreen.test.ETF2VerificationActivity;
import ru.caltano.nascreen.test.TestABRChannel;
import ru.caltano.nascreen.test.TestMaxPressure;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * The service screens run on the stand-in unit from the settings that open them: the probe check,
 * the ABR channel of a SMART unit, the pump's maximum pressures and the ETF-2 pressure check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceScreensTest {

	// Runs after every test, so a unit.pid set by one test does not reach the next one.
	@After
	public void clearUnit() {
		System.clearProperty("unit.pid");
		CalibrationScreens.forgetUnit();
	}

	/**
	 * Checked against no saved probe the check fails; a new probe's DP levels are saved, and the
	 * same probe then passes.
	 */
	@Test
	public void checkProbeSavesAndMatchesTheProbe() throws Exception {
		SystemPreferencesActivity system = openSystemSettings();
		click(system, R.string.prefs_check_probe_key);
		final CheckProbeActivity check = next(system, CheckProbeActivity.class);
		final TextView status = check.findViewById(R.id.statusTextViewCP);
		check.findViewById(R.id.checkExistingProbeButton).performClick();
		// No probe has been saved yet at this point, so the first check has to end with the failed
		// status.
		sweepUntil("a failed check", () -> status.getText().toString().equals(check.getString(R.string.check_probe_result_failed)));
		check.findViewById(R.id.newProbeCheckButton).performClick();
		ok();
		// Checking the same probe again must now pass, because this step saved its DP levels.
		sweepUntil("a saved probe", () -> status.getText().toString().equals(check.getString(R.string.check_probe_data_saved)));
		check.findViewById(R.id.checkExistingProbeButton).performClick();
		sweepUntil("a passed check", () -> status.getText().toString().equals(check.getString(R.string.check_probe_result_success)));
		check.findViewById(R.id.exitPrefsBtn).performClick();
		assertTrue(check.isFinishing());
	}

	/** A SMART unit offers its ABR channel, which shows the electrodes' noise. */
	@Test
	public void abrChannelShowsTheElectrodes() throws Exception {
		// Both the property and forgetUnit come before openSystemSettings, so the settings are
		// built for the unit that 0x7000 names; that unit is the one whose settings list the ABR
		// entry.
		System.setProperty("unit.pid", "0x7000");
		CalibrationScreens.forgetUnit();
		SystemPreferencesActivity system = openSystemSettings();
		click(system, R.string.prefs_testabr_key);
		TestABRChannel channel = next(system, TestABRChannel.class);
		final TextView rms = channel.findViewById(R.id.RMS_val);
		sweepUntil("an RMS", () -> rms.getText().length() > 0);
		// The first non-empty RMS only shows that data has arrived; idle(500) lets later updates
		// land before the values are read.
		idle(500);
		// 1 uV of noise, as the unit's electrodes give it.
		assertEquals(1.0, Double.parseDouble(rms.getText().toString()), 0.1);
		double peakToPeak = Double.parseDouble(((TextView) channel.findViewById(R.id.Ampl_val)).getText().toString());
		// For noise at 1 uV RMS, the peak-to-peak span over many samples usually falls several
		// times higher, so 4 to 12 leaves room on both sides.
		assertTrue(peakToPeak > 4 && peakToPeak < 12);
		channel.findViewById(R.id.buttonTestABRcannelback).performClick();
		assertTrue(channel.isFinishing());
	}

	// The pressure test is not listed among the calibration entries, so behindCheck reaches it.
	// Each direction gets 1200 ms of idle before its reading is compared with the value formatted
	// by maxPressureReadValue.
	@Test
	public void maxPressureShowsThePumpLimits() throws Exception {
		CalibrationPreferencesActivity calibration = openCalibrationSettings();
		assertFalse(shows(calibration, R.string.prefs_tymp_pressure_test_key));
		TestMaxPressure test = behindCheck(calibration, TestMaxPressure.class);
		TextView positive = test.findViewById(R.id.maxPosPressureView);
		TextView negative = test.findViewById(R.id.maxNegPressureView);
		((RadioButton) test.findViewById(R.id.pressurePlusButton)).setChecked(true);
		idle(1200);
		assertEquals(test.getString(R.string.maxPressureReadValue, 600.0), positive.getText().toString());
		((RadioButton) test.findViewById(R.id.pressureMinusButton)).setChecked(true);
		idle(1200);
		// Choosing minus hides the positive reading, so only one direction's value is ever
		// visible.
		assertEquals(View.GONE, positive.getVisibility());
		assertEquals(test.getString(R.string.maxPressureReadValue, -600.0), negative.getText().toString());
		((RadioButton) test.findViewById(R.id.resetPressureButton)).setChecked(true);
		// Reset hides the negative reading at once, with no idle first.
		assertEquals(View.GONE, negative.getVisibility());
		test.findViewById(R.id.exitTestPressureBtn).performClick();
		assertTrue(test.isFinishing());
	}

	/**
	 * From 100 daPa the pressure falls to 0 at 50 daPa/s; the stop button marks a point on the
	 * way, and the finished chart holds the fall.
	 */
	@Test
	public void etf2VerificationDrawsThePressureFall() throws Exception {
		CalibrationPreferencesActivity calibration = openCalibrationSettings();
		ETF2VerificationActivity etf = behindCheck(calibration, ETF2VerificationActivity.class);
		// The settings dialog is already up when the screen opens; its start pressure must be set
		// before ok() starts the test.
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		((ExSeekBar) settings.findViewById(R.id.startPressureSeekBar)).setValue(100);
		ok();
		final View stop = etf.findViewById(R.id.buttonStopTest);
		sweepUntil("the test", () -> stop.getVisibility() == View.VISIBLE);
		idle(1000);
		// Only an ACTION_DOWN is sent, stamped with the current uptime, so the mark is taken on
		// touch-down. The idle(1000) before it puts the mark about 1 s into the fall: 100 - 50 × 1
		// = 50, inside the asserted 20 to 90.
		long t = SystemClock.uptimeMillis();
		stop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		final TextView pressure = etf.findViewById(R.id.currentPressureTextView);
		// The pressure text ends with "-" once the test has stopped reading.
		sweepUntil("the test's end", () -> pressure.getText().toString().endsWith("-"));
		TextView stopPoint = etf.findViewById(R.id.leapDiffTextView);
		assertEquals(View.VISIBLE, stopPoint.getVisibility());
		// Everything up to the last ": " is removed, leaving only the marked value.
		int marked = Integer.parseInt(stopPoint.getText().toString().replaceAll(".*: ", ""));
		assertTrue(marked > 20 && marked < 90);

		BaseChart chart = etf.findViewById(R.id.chartETF2);
		ChartSeries fall = chart.getSeries(0);
		// The first point sits near the start pressure of 100, within 10, and the last near 0,
		// within 5.
		assertEquals(100, fall.getPoint(0).getY(), 10);
		assertEquals(0, fall.getPoint(fall.getCount() - 1).getY(), 5);
		// 2 s of fall and 3 s at 0, a point an epoch.
		assertEquals(5, fall.getPoint(fall.getCount() - 1).getX(), 0.2);
	}
}
