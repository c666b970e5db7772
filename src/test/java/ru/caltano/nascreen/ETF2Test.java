package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.caltano.nascreen.controls.ExSeekBar;
import ru.caltano.nascreen.db.ETF2Exam;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * The ETF-2 test, which the main screen never offers, started behind its access check as the
 * main screen starts its tests, run on the stand-in unit's pressure and saved by the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ETF2Test {

	@After
	public void clear() {
		System.clearProperty("unit.pid");
		System.clearProperty("unit.ear.oaeLevel");
	}

	/**
	 * Sets the shortest duration in the settings dialog and starts the record; stops it once its
	 * leap is listed if asked to, else it runs to its end.
	 */
	private static void record(final ETF2_Activity etf, final ListView leaps, boolean stop) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((ExSeekBar) dialog.findViewById(R.id.durationSeekBar)).setValue(10);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TEOAETest.waitFor("the record", 30000, () -> etf.findViewById(R.id.finishTestBtn).getVisibility() == View.VISIBLE);
		if (stop) {
			TEOAETest.waitFor("the leap", 30000, () -> leaps.getAdapter().getCount() > 1);
			etf.findViewById(R.id.finishTestBtn).performClick();
		}
	}

	/**
	 * Settings, seal check, pumping and the record with its leap, positive then negative, in each
	 * ear (the left one stopped once its leaps are in); each exam is saved and the last reopens.
	 */
	@Test
	public void positiveThenNegativeInBothEarsAreSaved() throws Exception {
		NAScreen2012Activity main = TEOAETest.mainScreen("10");
		for (int ear = CheckupTemplate.EAR_RIGHT; ear <= CheckupTemplate.EAR_LEFT; ear++) {
			ReflexTest.open(main, Exam.TestType.ETF_2, ear);
			final ETF2_Activity etf = TEOAETest.started(main, ETF2_Activity.class);
			ShadowLooper.idleMainLooper();
			record(etf, etf.pressuresListView, ear == CheckupTemplate.EAR_LEFT);
			TEOAETest.waitFor("the positive test", 30000, () -> etf.findViewById(R.id.buttonNext).getVisibility() == View.VISIBLE);
			etf.findViewById(R.id.buttonNext).performClick();
			record(etf, etf.pressuresListView_neg, ear == CheckupTemplate.EAR_LEFT);
			TEOAETest.waitFor("the negative test", 30000, () -> etf.findViewById(R.id.buttonSave).getVisibility() == View.VISIBLE);
			etf.findViewById(R.id.buttonSave).performClick();
			etf.findViewById(R.id.buttonBack).performClick();
			TEOAETest.finished(main, etf, 5000);

			// Each record holds the pressure let go from its pumped start in one leap.
			ETF2Exam.ETF2TestData data = ((ETF2Exam) TEOAETest.saved(Exam.TestType.ETF_2, ear, 0)).getTestData();
			ETF2Exam.ETF2PressurePair positive = data.getEtf2Leaps(ETF2_Model.ETF2_TestType.Positive).get(0);
			ETF2Exam.ETF2PressurePair negative = data.getEtf2Leaps(ETF2_Model.ETF2_TestType.Negative).get(0);
			assertTrue(positive.StartPressure > 200 && Math.abs(positive.EndPressure) < 10);
			assertTrue(negative.StartPressure < -200 && Math.abs(negative.EndPressure) < 10);
		}

		ReflexTest.open(main, Exam.TestType.ETF_2, CheckupTemplate.EAR_LEFT);
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.viewTestBtn).performClick();
		ETF2_Activity view = TEOAETest.started(main, ETF2_Activity.class);
		ShadowLooper.idleMainLooper();
		assertFalse(view.findViewById(R.id.buttonSave).isEnabled());
		assertTrue(view.findViewById(R.id.buttonPrint).isEnabled());
		assertEquals(2, view.pressuresListView_neg.getAdapter().getCount());
		Host.screenshot(view, "etf2_view");
	}
}
