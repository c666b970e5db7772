package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import ru.caltano.nascreen.db.ETFExam;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.TYMPExam;
import ru.caltano.host.ShadowTextToast;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * Eustachian tube function (ETF_Activity): up to three tympanograms on the unit's pressure sweep,
 * plain, after Valsalva and after Toynbee, started from the main screen behind TestAccessHelper's
 * check. The stand-in ear's peak follows the middle ear's pressure set for each sweep.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class, ShadowTextToast.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ETFTest {

	@After
	public void clear() {
		System.clearProperty("unit.pid");
		System.clearProperty("unit.ear.oaeLevel");
		System.clearProperty("unit.ear.peakDaPa");
	}

	/** Waits for the sweep under way: the status shows while it runs. */
	private static void sweep(ETF_Activity etf) throws Exception {
		final View status = etf.findViewById(R.id.etfStatusLayout);
		TYMPTest.sweepUntil("sweep", () -> status.getVisibility() == View.VISIBLE);
		TYMPTest.sweepUntil("tympanogram", () -> status.getVisibility() == View.GONE);
	}

	/** Next, the manoeuvre's dialog, and the sweep after it with the middle ear at this pressure. */
	private static void next(ETF_Activity etf, int manoeuvre, String daPa) throws Exception {
		etf.findViewById(R.id.buttonNext).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(etf.getString(manoeuvre), shadowOf(dialog).getTitle().toString());
		System.setProperty("unit.ear.peakDaPa", daPa);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		sweep(etf);
	}

	private static void save(NAScreen2012Activity main, ETF_Activity etf) throws Exception {
		etf.findViewById(R.id.buttonFinish).performClick();
		etf.findViewById(R.id.buttonSave).performClick();
		TEOAETest.finished(main, etf, 5000);
	}

	/** The peak pressures, then their deltas, as the screen shows them; the rest stay hidden. */
	private static void assertPeaks(ETF_Activity etf, String... peaksAndDeltas) {
		int[] ids = {R.id.pressureTextView1, R.id.pressureTextView2, R.id.pressureTextView3,
				R.id.pressureDelta12TextView, R.id.pressureDelta23TextView};
		for (int i = 0; i < ids.length; i++) {
			TextView view = etf.findViewById(ids[i]);
			if (i < peaksAndDeltas.length || i == 0) assertEquals(peaksAndDeltas[i], view.getText().toString());
			else assertEquals(View.INVISIBLE, view.getVisibility());
		}
	}

	private static ETF_Activity view(NAScreen2012Activity main, int ear) {
		ShadowActivity.IntentForResult started = TYMPTest.start(main, Exam.TestType.ETF_1, ear, true);
		ActivityController<ETF_Activity> view = Robolectric.buildActivity(ETF_Activity.class, started.intent).setup();
		view.windowFocusChanged(true);
		return view.get();
	}

	@Test
	public void bothEarsAreSavedAndReopen() throws Exception {
		NAScreen2012Activity main = TYMPTest.mainScreen();

		// Left ear: plain; Valsalva, the middle ear at +40 daPa; Toynbee, at -80 daPa.
		ShadowActivity.IntentForResult left = TYMPTest.start(main, Exam.TestType.ETF_1, CheckupTemplate.EAR_LEFT, false);
		assertEquals(NAScreen2012Activity.ETF_TEST, left.requestCode);
		ETF_Activity etf = Robolectric.buildActivity(ETF_Activity.class, left.intent).setup().get();
		sweep(etf);
		assertPeaks(etf, "-20");
		next(etf, R.string.etf_valsalva_title, "40");
		next(etf, R.string.etf_toynbee_title, "-80");
		assertPeaks(etf, "-20", "40", "-80", "60", "-120");
		// The plain sweep stopped by itself once the curve was back below the ear volume after its
		// peak, short of the template's stop pressure (-400 daPa).
		ArrayList<TYMPExam.TympPoint> plain = etf.getExamData().getTestData().getTymp1().getTympPoints();
		assertEquals(-260, plain.get(plain.size() - 1).Pressure, 30);
		save(main, etf);
		assertTrue(TEOAETest.saved(Exam.TestType.ETF_1, CheckupTemplate.EAR_LEFT, 0) instanceof ETFExam);

		// Right ear: the plain tympanogram alone.
		System.clearProperty("unit.ear.peakDaPa");
		ETF_Activity right = Robolectric.buildActivity(ETF_Activity.class,
				TYMPTest.start(main, Exam.TestType.ETF_1, CheckupTemplate.EAR_RIGHT, false).intent).setup().get();
		sweep(right);
		save(main, right);
		assertTrue(TEOAETest.saved(Exam.TestType.ETF_1, CheckupTemplate.EAR_RIGHT, 0) instanceof ETFExam);

		// Both reopen from the main screen in view mode.
		ETF_Activity view = view(main, CheckupTemplate.EAR_LEFT);
		assertPeaks(view, "-20", "40", "-80", "60", "-120");
		Host.screenshot(view, "etf");
		assertPeaks(view(main, CheckupTemplate.EAR_RIGHT), "-20");
	}
}
