package ru.caltano.nascreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Locale;

import ru.caltano.charts.BaseChart;
import ru.caltano.charts.ChartSeries;
import ru.caltano.nascreen.controls.NumberPicker;
import ru.caltano.nascreen.db.ABRExam;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.prefs.HeadphonesCalibrationSettings;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * ABR on the stand-in unit, started behind TestAccessHelper's check as the main screen starts it:
 * the right ear through the probe (the electrode check, then the seal check, as the probe has no
 * ABR calibration template), the left ear through the contra earphones (their check, then the
 * electrode check); curves at two intensities, peaks I, III and V, the latency tab, the exam the
 * main screen saves and its view. The helpers serve AABRTest too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ABRTest {

	@After
	public void clear() {
		System.clearProperty("unit.pid");
		System.clearProperty("unit.ear.oaeLevel");
		System.clearProperty("unit.pace");
	}

	/**
	 * What a tap on the test's button does on the main screen (onTestClicked), where the check
	 * hides the button for this unit: a new test, or the last exam's view when one is on record and
	 * view is true.
	 */
	static void open(NAScreen2012Activity main, Exam.TestType type, int ear, boolean view) throws Exception {
		Method onTestClicked = NAScreen2012Activity.class.getDeclaredMethod("onTestClicked",
				Exam.TestType.class, int.class);
		onTestClicked.setAccessible(true);
		Dialog before = ShadowDialog.getLatestDialog();
		onTestClicked.invoke(main, type, ear);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != before && dialog.isShowing())
			dialog.findViewById(view ? R.id.viewTestBtn : R.id.startTestBtn).performClick();
		else
			assertTrue(!view);
	}

	/** Runs posted work, layout and drawing included, which wait for the next frame. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/**
	 * The stimulator of the current ABR template, as the ABR settings store it (they offer the
	 * contra earphones where AR or Decay is open).
	 */
	static void useStimulator(String stimulator) throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		String template = prefs.getString(TEOAETest.key(R.string.abr_current_template_key), null);
		JSONObject data = new JSONObject(prefs.getString(template, ""));
		data.put(TEOAETest.key(R.string.abr_stimulator_type_key), stimulator);
		prefs.edit().putString(template, data.toString()).commit();
	}

	/** The probe's seal check and its tone check, for parent. */
	static void sealCheck(Activity parent) throws Exception {
		final SealControlActivity seal = TEOAETest.started(parent, SealControlActivity.class);
		TEOAETest.waitFor("tone check", 20000, () -> shadowOf(seal).peekNextStartedActivityForResult() != null);
		DPCalibrationActivity tone = TEOAETest.started(seal, DPCalibrationActivity.class);
		TEOAETest.finished(seal, tone, 20000);
		TEOAETest.finished(parent, seal, 10000);
	}

	/** Records a curve at the intensity until 1 % of the stimuli are averaged, then keeps or drops it. */
	static void record(final ABR_Activity abr, int intensity, boolean keep) throws Exception {
		abr.findViewById(R.id.buttonNewProbe).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		findPicker(dialog.getWindow().getDecorView()).setValue(intensity);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ColouredProgress progress = abr.findViewById(R.id.progressBarABRRecorder);
		TEOAETest.waitFor("curve", 10000, () -> {
			idle();
			return progress.getProgress() >= 1;
		});
		// The live curve is a recorded one, not the empty average.
		ChartSeries live = ((BaseChart) abr.findViewById(R.id.baseChartABR)).getSeries(0);
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (int i = 0; i < live.getCount(); i++) {
			min = Math.min(min, live.getPoint(i).getY());
			max = Math.max(max, live.getPoint(i).getY());
		}
		assertTrue("flat curve", max - min > 1);
		abr.findViewById(keep ? R.id.buttonSaveSeries : R.id.buttonDeleteSeries).performClick();
		idle();
	}

	static NumberPicker findPicker(View view) {
		if (view instanceof NumberPicker)
			return (NumberPicker) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				NumberPicker found = findPicker(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Peaks V, I and III on the curve at the intensity, placed with the finger. */
	static void markPeaks(ABR_Activity abr, int intensity) throws Exception {
		// Drawing the chart places the curves' labels.
		Host.screenshot(abr, "abr_marking");
		BaseChart chart = abr.findViewById(R.id.baseChartABR);
		ScrollView scroll = abr.findViewById(R.id.scrollViewChart);
		PointF label = new PointF();
		for (int i = 0; i < chart.getSeriesCount(); i++) {
			if (chart.getSeries(i).getLabelText().equals(String.valueOf(intensity)))
				chart.getPixelCoords(0, chart.getSeries(i).getBaselineYPos(), label);
		}
		tap(scroll, 25, label.y + 5 - scroll.getScrollY());
		tapAt(scroll, chart, 5.7f);
		abr.findViewById(R.id.buttonPeak1).performClick();
		tapAt(scroll, chart, 1.6f);
		abr.findViewById(R.id.buttonPeak3).performClick();
		tapAt(scroll, chart, 3.8f);
		abr.findViewById(R.id.buttonSaveTip).performClick();
		idle();
	}

	static void tapAt(ScrollView scroll, BaseChart chart, float ms) {
		PointF p = new PointF();
		chart.getPixelCoords(ms, 0, p);
		tap(scroll, p.x, chart.getHeight() / 2f - scroll.getScrollY());
	}

	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** A row of the latency tab (highest intensity first), latencies to 0.1 ms. */
	static String[] latencyRow(ABR_Activity abr, int row) {
		TabHost tabs = abr.findViewById(R.id.tabHost);
		tabs.setCurrentTabByTag("tag1");
		tabs.setCurrentTabByTag("tag2");
		LinearLayout line = (LinearLayout) ((LinearLayout) abr.findViewById(R.id.latencyTable)).getChildAt(row);
		String[] cells = new String[line.getChildCount()];
		for (int i = 0; i < cells.length; i++) {
			String text = ((TextView) line.getChildAt(i)).getText().toString();
			cells[i] = i == 0 || text.isEmpty() ? text : String.format(Locale.ROOT, "%.1f", Double.parseDouble(text));
		}
		return cells;
	}

	@Test
	public void bothEarsRecordMarkSaveAndReopen() throws Exception {
		System.setProperty("unit.pace", "4");
		NAScreen2012Activity main = TEOAETest.mainScreen("10");
		for (int ear : new int[] {CheckupTemplate.EAR_RIGHT, CheckupTemplate.EAR_LEFT}) {
			boolean contra = ear == CheckupTemplate.EAR_LEFT;
			if (contra)
				useStimulator(HeadphonesCalibrationSettings.TYMP_HEADPHONES_CALIBRATION_SETTINGS_PREFIX + 0);
			open(main, Exam.TestType.ABR, ear, false);
			ABR_Activity abr = TEOAETest.started(main, ABR_Activity.class);
			if (contra)
				TEOAETest.finished(abr, TEOAETest.started(abr, TestContraEarphones.class), 5000);
			// The electrode check ends by itself once the three impedances are low.
			TEOAETest.finished(abr, TEOAETest.started(abr, TestImpedance.class), 10000);
			if (!contra)
				sealCheck(abr);

			// The contra earphones start at 40 dB, the probe's range ends below 50.
			int high = contra ? 60 : 40, low = high - 20;
			record(abr, high, true);
			record(abr, low, false);
			record(abr, low, true);
			markPeaks(abr, high);
			String[] peaks = {String.valueOf(high), "1.7", "3.9", "5.8"};
			assertArrayEquals(peaks, latencyRow(abr, 0));
			assertArrayEquals(new String[] {String.valueOf(low), "", "", ""}, latencyRow(abr, 1));
			Host.screenshot(abr, "abr_" + ear);

			abr.findViewById(R.id.buttonStopExaming).performClick();
			abr.findViewById(R.id.buttonSaveResults).performClick();
			TEOAETest.finished(main, abr, 5000);
			ABRExam exam = (ABRExam) TEOAETest.saved(Exam.TestType.ABR, ear, 0);
			assertNotNull(exam);
			assertArrayEquals(new int[] {high, low}, exam.getTestSettings().getIntensities());
			assertEquals(2, exam.getTestData().getTraces().size());

			open(main, Exam.TestType.ABR, ear, true);
			ABR_Activity view = TEOAETest.started(main, ABR_Activity.class);
			assertEquals(exam.getId(), ((Exam) view.getIntent().getSerializableExtra("RESULT_EXAM_DATA")).getId());
			assertArrayEquals(peaks, latencyRow(view, 0));
			view.findViewById(R.id.buttonBack).performClick();
			assertTrue(view.isFinishing());
		}
	}
}
