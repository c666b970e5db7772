/*
 * Exercises the exam history screen against the app's database. Each test saves patients and exams
 * directly, selects a patient, and pauses and resumes the main screen so it takes up the selection
 * before history is opened through its button. The first test, run for two patients in turn,
 * checks grouping and order, opening an exam in view mode, a confirmed delete, and the print data
 * for checked exams. The second saves one exam of each other test type, hands each back edited as
 * its screen would, and checks the edit reaches the database. openHistory peeks at the started
 * intent; returnToMain consumes it and delivers the screen's result.
 */
package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.caltano.nascreen.Screens.clickText;
import static ru.caltano.nascreen.Screens.tapRow;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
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

import ru.caltano.nascreen.db.ARExam;
import ru.caltano.nascreen.db.DecayExam;
import ru.caltano.nascreen.db.ETF2Exam;
import ru.caltano.nascreen.db.ETFExam;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.ExamSqlAdapter;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.db.TEOAEExam;
import ru.caltano.nascreen.db.TYMPExam;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * The selected patient's exam history, opened from the main screen's history button, on two
 * patients and the app's own database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {

	// The L makes the product long, so multiples such as 300 * DAY (25,920,000,000) stay exact.
	private static final long DAY = 24 * 3600 * 1000L;

	// Set anew before each test by openMainScreen. The controller is kept so tests can pause and
	// resume the main screen around the screens it starts.
	private ActivityController<NAScreen2012Activity> mainController;
	private NAScreen2012Activity main;
	// The app's current database, where the helpers below save patients and exams directly.
	private SQLiteDatabase db;

	@Before
	public void openMainScreen() {
		mainController = Screens.openEmptyMainScreen();
		main = mainController.get();
		db = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
	}

	@Test
	public void historyListsOpensDeletesAndPrintsExams() throws Exception {
		// Wi-Fi printing is turned on before any history screen opens and stays on for both
		// patients.
		PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
				.putBoolean(App.getContext().getString(R.string.use_wifi_printer_key), true).commit();
		for (String name : new String[]{"Anna", "Boris"}) {
			long patient = savePatient(name);
			// Exam dates of ten, nine and eight days back hold, in order, a left pass, a right
			// refer and a right pass.
			long start = System.currentTimeMillis() - 10 * DAY;
			saveExam(teoae(patient, CheckupTemplate.EAR_LEFT, 1, start));
			saveExam(teoae(patient, CheckupTemplate.EAR_RIGHT, 0, start + DAY));
			saveExam(teoae(patient, CheckupTemplate.EAR_RIGHT, 1, start + 2 * DAY));
			Patient.select(patient);
			// Pause and resume make the main screen take up the new selection, which openHistory
			// needs when it checks that the history button is enabled.
			mainController.pause().resume();

			HistoryActivity history = openHistory(name);
			// Groups by test and ear, each exam under its group, oldest first.
			ExamSqlAdapter exams = history.examsAdapter;
			// Five rows: the left TEOAE header, its one exam, the right TEOAE header, then the
			// right refer (one day older) and the right pass.
			assertEquals(5, exams.getCount());
			assertEquals(main.getString(R.string.teoae_l), exams.getItem(0).getDisplayValue());
			assertEquals(main.getString(R.string.teoae_r), exams.getItem(2).getDisplayValue());
			assertEquals(0, exams.getItem(3).examInfo.getTestResult());

			// A tap opens the exam in its own screen, in view mode.
			tapRow(history.examListView, 1);
			// Row 1 is the left exam. History starts the TEOAE screen for a result, using the main
			// screen's TEOAE request code.
			ShadowActivity.IntentForResult opened = shadowOf(history).getNextStartedActivityForResult();
			assertEquals(TEOAE_Activity.class.getName(), opened.intent.getComponent().getClassName());
			assertEquals(NAScreen2012Activity.TEOAE_TEST, opened.requestCode);
			// Built from that intent so its view state can be checked: the passed title shows,
			// save is off, print is on, and back finishes.
			TEOAE_Activity screen = Robolectric.buildActivity(TEOAE_Activity.class, opened.intent)
					.setup().get();
			assertEquals(main.getString(R.string.te_test_title_passed),
					((TextView) screen.findViewById(R.id.textView_te_pass)).getText().toString());
			assertFalse(screen.findViewById(R.id.buttonTEsave).isEnabled());
			assertTrue(screen.findViewById(R.id.buttonTEprint).isEnabled());
			screen.findViewById(R.id.buttonTEback).performClick();
			assertTrue(screen.isFinishing());

			// A long press deletes the refer exam after the question.
			long referId = exams.getItem(3).examInfo.getId();
			// Row 3 is the right refer exam. The long-click listener is called directly with the
			// row's position and the exam's id.
			history.examListView.getOnItemLongClickListener().onItemLongClick(history.examListView,
					null, 3, referId);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idle so the deletion has been carried out before the count and the database are
			// checked.
			ShadowLooper.idleMainLooper();
			assertEquals(4, exams.getCount());
			assertEquals(null, Exam.getExam(referId, db));

			// Print mode hands the checked exams to the print app; a check taken back and a
			// tapped group header are left out.
			clickText(history, main.getString(R.string.button_print));
			// No exam is checked yet, so the print button starts disabled.
			assertFalse(history.printExamsBtn.isEnabled());
			assertTrue(exams.getItem(0).isGroupHeader);
			// After the deletion the rows are: left header, left exam, right header, right pass.
			// Tapping 0 hits a header, tapping 1 checks the left exam, and the two taps on 3 check
			// and then uncheck the right exam. That leaves one left-ear exam to print.
			tapRow(history.examListView, 0);
			tapRow(history.examListView, 1);
			tapRow(history.examListView, 3);
			tapRow(history.examListView, 3);
			assertTrue(history.printExamsBtn.isEnabled());
			history.printExamsBtn.performClick();
			Intent print = shadowOf(history).getNextStartedActivity();
			// The print data is handed to the print app's activity as JSON in PRINT_DATA, grouped
			// by patient, each with its EXAMS.
			assertEquals("com.caltano.aprint.PrintActivity", print.getComponent().getClassName());
			JSONArray printed = new JSONObject(print.getStringExtra("PRINT_DATA")).getJSONArray("PATIENTS");
			assertEquals(1, printed.length());
			assertEquals(name, printed.getJSONObject(0).getJSONObject("PATIENT").getString("NAME"));
			JSONArray printedExams = printed.getJSONObject(0).getJSONArray("EXAMS");
			assertEquals(1, printedExams.length());
			assertEquals(CheckupTemplate.EAR_LEFT, printedExams.getJSONObject(0).getInt("EAR"));

			// Back finishes history, and returnToMain hands its result to the main screen so the
			// next pass of the loop starts with the main screen resumed.
			clickText(history, main.getString(R.string.back_button));
			returnToMain(history);
		}
	}

	@Test
	public void historyKeepsEditsOfEveryTestType() throws Exception {
		long patient = savePatient("Anna");
		long date = System.currentTimeMillis() - DAY;
		// A bare template supplies what the AR and decay settings are built from: screening mode,
		// an empty sequence and a 1000 Hz stimulus.
		CheckupTemplate template = new CheckupTemplate();
		template.AR_mode = ARExam.ARMode.Screening;
		template.AR_sequenceItems = new ARExam.ARSequenceSettingsItem[0];
		template.DECAY_stimType = ARExam.ARStimType._1000Hz;
		ARExam.ARTestSettings arSettings = new ARExam.ARTestSettings(template);
		saveExam(new ARExam(patient, Exam.TestType.AR, 0, 2, date, arSettings,
				new ARExam.ARExamTestData(ARExam.ARMode.Screening, 0)));
		DecayExam.DecayTestData decay = new DecayExam.DecayTestData();
		decay.setDecayPercents(50);
		saveExam(new DecayExam(patient, Exam.TestType.Decay, 0, 2, date,
				new DecayExam.DecayTestSettings(template), decay));
		saveExam(new ETFExam(patient, Exam.TestType.ETF_1, 0, 2, date,
				new TYMPExam.TYMPTestSettings(200, -400, 200, 226, true, false, -100, 50, 0.3, 1.5, arSettings),
				new ETFExam.ETFTestData()));
		saveExam(new ETF2Exam(patient, Exam.TestType.ETF_2, 0, 2, date,
				new ETF2Exam.ETF2TestSettings(50, 100), new ETF2Exam.ETF2TestData()));
		Patient.select(patient);
		mainController.pause().resume();

		HistoryActivity history = openHistory("Anna");
		// Eight rows: a header and one exam for each of the four test types, so the exams sit at
		// the odd rows 1, 3, 5 and 7.
		assertEquals(8, history.examsAdapter.getCount());
		for (int row = 1; row < 8; row += 2) {
			// The screen hands back the exam it shows, edited, as its save button does.
			tapRow(history.examListView, row);
			ShadowActivity.IntentForResult opened = shadowOf(history).getNextStartedActivityForResult();
			// The started intent carries the exam to show, and the target class must be the screen
			// Exam maps that test type to.
			Exam exam = (Exam) opened.intent.getSerializableExtra("RESULT_EXAM_DATA");
			assertEquals(Exam.getTestActivityClass(exam.getTestType()).getName(),
					opened.intent.getComponent().getClassName());
			// The returned copy's stage is set to 3, and the query reads the stage of the row with
			// the same id. The check therefore passes only once history has written the returned
			// exam back under that id.
			exam.setStage(3);
			// Delivered as RESULT_OK, with the exam under RESULT_EXAM_DATA, the same extra the
			// started intent carried.
			shadowOf(history).receiveResult(opened.intent, Activity.RESULT_OK,
					new Intent().putExtra("RESULT_EXAM_DATA", exam));
			assertEquals(exam.getTestType().toString(), 3, DatabaseUtils.longForQuery(db,
					"SELECT stage FROM exams WHERE _id=?", new String[]{Long.toString(exam.getId())}));
		}
	}

	private HistoryActivity openHistory(String name) {
		assertTrue(main.historyBtn.isEnabled());
		main.historyBtn.performClick();
		// Peeking leaves the started intent queued. returnToMain later takes it with
		// getNextStartedActivityForResult and delivers the history's result against it.
		ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(HistoryActivity.class.getName(), started.intent.getComponent().getClassName());
		// The main screen is paused while history is on top; returnToMain resumes it.
		mainController.pause();
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, started.intent)
				.setup().get();
		// The name shown must be the selected patient's, which savePatient stored from the same
		// string.
		assertEquals(name, history.patientNameTextView.getText().toString());
		return history;
	}

	private void returnToMain(Activity screen) {
		// Only a finished screen has a result to return.
		assertTrue(screen.isFinishing());
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The screen's result code and intent reach the main screen under the intent that started
		// the screen.
		shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		// Resumed, then idled so work the main screen queues on its return has run before the next
		// step.
		mainController.resume();
		ShadowLooper.idleMainLooper();
	}

	private long savePatient(String name) {
		// The name fills the first two text fields, the third is empty, and the birthday is 300
		// days back.
		Patient patient = new Patient(name, name, "", System.currentTimeMillis() - 300 * DAY, 0, "",
				null, null);
		patient.save(db);
		return patient.getId();
	}

	/** Saves the exam as the main screen saves a test's result. */
	private void saveExam(Exam exam) throws Exception {
		exam.save(db);
	}

	/** A TEOAE result as the TEOAE screen builds it: 46875 Hz, 20 ms epochs, six bands. */
	private static TEOAEExam teoae(long patient, int ear, int result, long date) {
		// A 937-sample epoch at 46875 Hz lasts about 20 ms (937 / 46875 ≈ 0.01999 s).
		double fs = 46875;
		int epoch = 937;
		// 4 ms of stimulus: 46875 × 0.004 = 187.5, truncated to 187 samples, which leaves 750
		// samples of response in a and b.
		int stim = (int) (fs * 0.004);
		double[] a = new double[epoch - stim];
		double[] b = new double[epoch - stim];
		double[] stimulus = new double[stim];
		for (int i = 0; i < a.length; i++) {
			// a is a 2 kHz sine of amplitude 1e-4 that falls by a factor of e every 200 samples
			// (about 4.3 ms); b is 0.9 of it.
			a[i] = 1e-4 * Math.sin(i * 2 * Math.PI * 2000 / fs) * Math.exp(-i / 200.0);
			b[i] = 0.9 * a[i];
		}
		for (int i = 0; i < stim; i++)
			stimulus[i] = 0.05 * Math.sin(i * 2 * Math.PI * 2000 / fs) * Math.exp(-i / 20.0);
		double[] snr = {8, 9, 10, 7, 6, 5};
		// There are six bands. The first four always pass and the last two pass only for result 1,
		// so a result-0 exam has two failing bands.
		boolean[] passed = {true, true, true, true, result == 1, result == 1};
		TEOAEExam.TEOAETestSettings settings = new TEOAEExam.TEOAETestSettings(fs, 6, 0.5, 0.5, 0,
				epoch, 6, 22, false, 0, 0, 30);
		TEOAEExam.TEOAETestData data = new TEOAEExam.TEOAETestData(400, 3, 97, new double[]{0.9, 0.8},
				1e-6, 1e-5, snr, stimulus, a, b, 90, 95, passed);
		return new TEOAEExam(patient, Exam.TestType.TEOAE, ear, result, date, settings, data);
	}
}
