/*
 * Drives the patient screens from the main screen, with each result carried back by hand as
 * Android would. Before each test, openMainScreen opens an empty main screen and takes the app's
 * current database, which the tests also read and write directly. open peeks at the intent a
 * screen started for a result, pauses the main screen if that screen is the parent, and builds the
 * child. returnResult then takes that same intent off the queue and delivers the child's result
 * code and intent. If the parent is the main screen it resumes it, and then it idles the looper.
 * Each open therefore needs a matching returnResult, child before parent. The tests cover PID
 * checks, three birthday dialogs, edits, filtering, selection and removal together with exams.
 */
package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.caltano.nascreen.Screens.clickText;
import static ru.caltano.nascreen.Screens.tapRow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.db.RiskFactor;
import ru.caltano.nascreen.persiandatepicker.PersianDatePicker;
import ru.caltano.nascreen.persiandatepicker.util.PersianHelper;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * Patients from the main screen: a new patient, an edited patient and the patient list, each on
 * two patients, on the app's own database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatientsTest {

	// Set again before each test by openMainScreen; open and returnResult pause and resume the
	// main screen through it.
	private ActivityController<NAScreen2012Activity> mainController;
	private NAScreen2012Activity main;
	private SQLiteDatabase db;

	@Before
	public void openMainScreen() {
		mainController = Screens.openEmptyMainScreen();
		main = mainController.get();
		// The same database the screens use, so rows saved here appear in the patient list and
		// rows the screens save can be read back here.
		db = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
	}

	@Test
	public void newPatientIsInsertedAndSelected() {
		// A default risk factor makes the Risks tab show one row, which addPatient taps.
		ArrayList<RiskFactor> risks = new ArrayList<>();
		risks.add(new RiskFactor("r1", "Hearing loss in the family"));
		RiskFactor.saveDefaultRiskFactors(risks);

		// The expected PIDs are "1" and then "2", because the smallest free number is offered. On
		// the second call "1" is already taken, so the duplicate check runs too.
		long first = addPatient("1", "Anna", "Ivanova", 2020, Calendar.MAY, 17);
		long second = addPatient("2", "Boris", "Petrov", 2021, Calendar.JANUARY, 3);

		Patient anna = Patient.readFromDb(db, first);
		assertEquals("1", anna.getPid());
		assertEquals("Ivanova", anna.getLastName());
		// Index 2 set on the sex spinner in addPatient is stored as sex 2.
		assertEquals(2, anna.getSex());
		assertEquals("+7(495)", anna.getMohterInfo().getPhone());
		assertEquals("Anna's mother", anna.getMohterInfo().getFirstName());
		assertEquals("101000", anna.getMohterInfo().getAddress().getZip());
		assertEquals(RiskFactor.RiskFactorValue.Yes, anna.getRisks().get(0).getValue());
		// localDate formats in the default time zone, so the birthday is compared as a calendar
		// day and the time of day does not matter.
		assertEquals("2021-01-03", localDate(Patient.readFromDb(db, second).getBirthday()));
		assertEquals("2020-05-17", localDate(anna.getBirthday()));
		// The patient added last is the one selected.
		assertEquals(second, Patient.getSelectedPatientId());
	}

	/**
	 * Opens a new patient from the main screen through the patient list, fills the three tabs and
	 * the birthday, tries an empty and a taken PID, and saves.
	 */
	private long addPatient(String expectedPid, String name, String lastName, int year, int month, int day) {
		clickText(main, "Patients");
		PatientListActivity list = open(main, PatientListActivity.class);
		clickText(list, list.getString(R.string.add_patient));
		PatientEditActivity edit = open(list, PatientEditActivity.class);

		// The PID is the smallest free number.
		assertEquals(expectedPid, edit.idEditText.getText().toString());
		// Each setText runs the field's check at once, so the error and the Apply button's state
		// can be read right away.
		edit.idEditText.setText("");
		assertEquals(edit.getString(R.string.pid_empty_error), edit.idEditText.getError().toString());
		assertFalse(edit.applyBtn.isEnabled());
		// Only when a patient already holds "1" can that PID be tried as taken.
		if (!"1".equals(expectedPid)) {
			edit.idEditText.setText("1");
			assertEquals(edit.getString(R.string.pid_exists_error), edit.idEditText.getError().toString());
			assertFalse(edit.applyBtn.isEnabled());
		}
		edit.idEditText.setText(expectedPid);
		assertNull(edit.idEditText.getError());
		assertTrue(edit.applyBtn.isEnabled());

		// Patient tab.
		edit.patientNameEditText.setText(name);
		edit.patientLastNameEditText.setText(lastName);
		edit.sexSpinner.setSelection(2);
		// The spinner passes its selection through a posted callback, so the looper is idled
		// before going on.
		ShadowLooper.idleMainLooper();

		// The birthday through the date dialog.
		edit.birthdayEditText.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		DatePicker picker = dialog.findViewById(R.id.datePickerCustom);
		picker.updateDate(year, month, day);
		dialog.findViewById(R.id.dialogSet).performClick();
		assertFalse(dialog.isShowing());
		// The calendar keeps the current time of day and gets only the chosen date, which is all
		// getDateString needs to build the expected text.
		Calendar shown = Calendar.getInstance();
		shown.set(year, month, day);
		assertEquals(PatientEditActivity.getDateString(shown.getTime()), edit.birthdayEditText.getText().toString());

		// Mother tab: the phone takes one typed character at a time.
		edit.motherNameEditText.setText(name + "'s mother");
		for (char c : "+7(495)".toCharArray())
			edit.motherPhoneEditText.getText().append(c);
		edit.motherZipEditText.setText("101000");

		// Risks tab, present because default risk factors exist: one tap gives Yes.
		View riskRow = edit.risksListView.getAdapter().getView(0, null, edit.risksListView);
		riskRow.findViewById(R.id.editBtn).performClick();

		edit.applyBtn.performClick();
		// The new patient comes back in the result intent, so it is read there before the result
		// is handed on.
		Patient created = (Patient) shadowOf(edit).getResultIntent()
				.getSerializableExtra(PatientEditActivity.NEW_PATIENT);
		// The result is handed back child first: the edit screen's result goes to the list, then
		// the list's result goes to the main screen. Each call takes its parent's queued intent.
		returnResult(list, edit);
		returnResult(main, list);

		assertEquals(created.getId(), Patient.getSelectedPatientId());
		String shownName = main.selectedPatientName.getText().toString();
		assertTrue(shownName, shownName.contains(name) && shownName.contains(lastName));
		return created.getId();
	}

	@Test
	@Config(qualifiers = "fa-w1280dp-h800dp-land")
	public void persianBirthdayGoesThroughThePersianPicker() {
		clickText(main, "Patients");
		PatientListActivity list = open(main, PatientListActivity.class);
		clickText(list, list.getString(R.string.add_patient));
		PatientEditActivity edit = open(list, PatientEditActivity.class);
		edit.patientNameEditText.setText("Sara");

		edit.birthdayEditText.performClick();
		// Unlike the other tests' date dialog, the Persian picker is an AlertDialog, so the
		// positive button is found by its id.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		PersianDatePicker picker = dialog.findViewById(R.id.datePicker);
		// 28 Ordibehesht 1399 is 17 May 2020.
		typeNumber(picker.findViewById(R.id.yearNumberPicker), "1399");
		typeNumber(picker.findViewById(R.id.monthNumberPicker), "2");
		typeNumber(picker.findViewById(R.id.dayNumberPicker), "28");
		dialog.findViewById(R.id.positive_button).performClick();
		assertFalse(dialog.isShowing());
		// The field shows the date as year/month/day with leading zeros, written in Persian
		// digits.
		assertEquals(PersianHelper.toPersianNumber("1399/02/28"), edit.birthdayEditText.getText().toString());

		edit.applyBtn.performClick();
		long id = ((Patient) shadowOf(edit).getResultIntent()
				.getSerializableExtra(PatientEditActivity.NEW_PATIENT)).getId();
		returnResult(list, edit);
		returnResult(main, list);

		assertEquals(id, Patient.getSelectedPatientId());
		Calendar birthday = Calendar.getInstance();
		// The stored millis are read back in the default time zone and compared field by field
		// with the Gregorian date.
		birthday.setTimeInMillis(Patient.readFromDb(db, id).getBirthday());
		assertEquals(2020, birthday.get(Calendar.YEAR));
		assertEquals(Calendar.MAY, birthday.get(Calendar.MONTH));
		assertEquals(17, birthday.get(Calendar.DAY_OF_MONTH));
		// With no last name, the label is exactly the first name.
		assertEquals("Sara", main.selectedPatientName.getText().toString());
	}

	/**
	 * Far east of GMT, early in the morning: the date dialog opens on the day that the birthday
	 * field shows, and the day set in it is the day the field then shows.
	 */
	@Test
	public void birthdayDialogKeepsTheFieldsDayFarFromGmt() {
		TimeZone zone = TimeZone.getDefault();
		// At GMT+14, 05:00 on 17 May is 15:00 on 16 May in GMT, so the day shifts if the date is
		// handled in GMT anywhere.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+14"));
		try {
			Calendar morning = Calendar.getInstance();
			morning.set(2020, Calendar.MAY, 17, 5, 0);
			Patient patient = new Patient("1", "Anna", "Ivanova", morning.getTimeInMillis(), 0, "", null, null);
			patient.save(db);
			clickText(main, "Patients");
			PatientListActivity list = open(main, PatientListActivity.class);
			// The patient is opened through its row's edit button, whose index rowOf finds.
			list.patientListView.getAdapter().getView(rowOf(list, patient.getId()), null, list.patientListView)
					.findViewById(R.id.editBtn).performClick();
			PatientEditActivity edit = open(list, PatientEditActivity.class);

			edit.birthdayEditText.performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			DatePicker picker = dialog.findViewById(R.id.datePickerCustom);
			assertEquals(17, picker.getDayOfMonth());
			picker.updateDate(2020, Calendar.MAY, 20);
			dialog.findViewById(R.id.dialogSet).performClick();
			// The expected text keeps the 05:00 time and changes only the day to 20.
			morning.set(Calendar.DAY_OF_MONTH, 20);
			assertEquals(PatientEditActivity.getDateString(morning.getTime()), edit.birthdayEditText.getText().toString());
		} finally {
			// The default zone is restored even when an assertion fails, so later tests do not run
			// at GMT+14.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void editedPatientUpdatesItsRow() {
		long anna = savePatient("1", "Anna", "Ivanova");
		long boris = savePatient("2", "Boris", "Petrov");
		// The main screen reads the selected patient on resume, so it is paused and resumed to
		// show Anna.
		Patient.select(anna);
		mainController.pause().resume();

		// Each patient's other PID is the one the other patient holds, so the duplicate check sees
		// a real conflict.
		editPatient(anna, "1", "2", "Ivanova-Smirnova");
		editPatient(boris, "2", "1", "Petrov-Vodkin");

		// Still two rows: saving an edited patient updates its row and adds none.
		assertEquals(2, DatabaseUtils.queryNumEntries(db, Patient.TABLE_NAME));
		assertEquals("Ivanova-Smirnova", Patient.readFromDb(db, anna).getLastName());
		assertEquals("Petrov-Vodkin", Patient.readFromDb(db, boris).getLastName());
		assertEquals("mother@example.org", Patient.readFromDb(db, boris).getMohterInfo().getEmail());
		// Anna stays selected, so the main screen's label shows her new last name once the edits
		// are back.
		assertTrue(main.selectedPatientName.getText().toString().contains("Ivanova-Smirnova"));
	}

	private void editPatient(long id, String pid, String otherPid, String newLastName) {
		clickText(main, "Patients");
		PatientListActivity list = open(main, PatientListActivity.class);
		// rowOf finds the row by id, because the row index does not follow from the order the
		// patients were saved in.
		int row = rowOf(list, id);
		list.patientListView.getAdapter().getView(row, null, list.patientListView)
				.findViewById(R.id.editBtn).performClick();
		PatientEditActivity edit = open(list, PatientEditActivity.class);

		// The patient's own PID is no duplicate; another patient's is.
		assertEquals(pid, edit.idEditText.getText().toString());
		edit.idEditText.setText(otherPid);
		assertFalse(edit.applyBtn.isEnabled());
		edit.idEditText.setText(pid);
		assertTrue(edit.applyBtn.isEnabled());

		edit.patientLastNameEditText.setText(newLastName);
		edit.motherEmailEditText.setText("mother@example.org");
		edit.applyBtn.performClick();
		// Only the edit screen's result is handed back here; the list stays open so its row can be
		// checked.
		returnResult(list, edit);

		// The row is looked up by id again, because the new last name can move the patient in a
		// list ordered by last name.
		Patient shown = list.patientAdapter.getItem(rowOf(list, id));
		assertEquals(newLastName, shown.getLastName());
		assertTrue(shown.getLastEditDate() > 0);
		// The back button finishes the list, which returnResult checks before handing its result
		// to the main screen.
		clickText(list, list.getString(R.string.back_button));
		returnResult(main, list);
	}

	@Test
	public void patientListFiltersSelectsAndRemoves() {
		savePatient("1", "Anna", "Ivanova");
		long boris = savePatient("2", "Boris", "Petrov");
		// An exam is inserted straight into the table for Boris, so the removal can be checked to
		// delete exams too.
		ContentValues exam = new ContentValues();
		exam.put(Exam.PATIENT_ID_COLUMN, boris);
		exam.put(Exam.TEST_ID_COLUMN, Exam.TestType.TEOAE.ordinal());
		db.insert(Exam.TABLE_NAME, null, exam);

		// Lists by last name and filters by either name, whatever the case.
		clickText(main, "Patients");
		PatientListActivity list = open(main, PatientListActivity.class);
		assertEquals(2, list.patientAdapter.getCount());
		assertEquals("Ivanova", list.patientAdapter.getItem(0).getLastName());
		// "pET" in mixed case matches Petrov and not Ivanova, so one row is left.
		list.filterEditText.setText("pET");
		assertEquals(1, list.patientAdapter.getCount());
		assertEquals(boris, list.patientAdapter.getItem(0).getId());

		// A tap selects the patient for the main screen.
		tapRow(list.patientListView, 0);
		returnResult(main, list);
		assertEquals(boris, Patient.getSelectedPatientId());
		assertTrue(main.selectedPatientName.getText().toString().contains("Petrov"));
		assertTrue(main.historyBtn.isEnabled());

		// Remove mode: the checked patient goes with its exams after the question.
		clickText(main, "Patients");
		list = open(main, PatientListActivity.class);
		// In remove mode the remove button stays disabled until a patient is checked.
		clickText(list, list.getString(R.string.remove_patient_mode));
		assertFalse(list.removePatientsBtn.isEnabled());
		tapRow(list.patientListView, rowOf(list, boris));
		assertTrue(list.removePatientsBtn.isEnabled());
		list.removePatientsBtn.performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		// The positive answer confirms the removal, and the looper is idled so the deletion and
		// list refresh run.
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.patientAdapter.getCount());
		assertNull(Patient.readFromDb(db, boris));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, Exam.TABLE_NAME, "patientId=?",
				new String[]{Long.toString(boris)}));
		clickText(list, list.getString(R.string.back_button));
		returnResult(main, list);
		// The selected patient was removed, so the name label is empty and history is off.
		assertEquals("", main.selectedPatientName.getText().toString());
		assertFalse(main.historyBtn.isEnabled());
	}

	private long savePatient(String pid, String name, String lastName) {
		// The birthday is now and the sex is 0. The id exists only after save.
		Patient patient = new Patient(pid, name, lastName, System.currentTimeMillis(), 0, "", null, null);
		patient.save(db);
		return patient.getId();
	}

	// Searches the list's rows by patient id and returns the first match. It throws an
	// AssertionError naming the id if none matches, so a missing patient fails the test at once.
	private static int rowOf(PatientListActivity list, long id) {
		for (int i = 0; i < list.patientAdapter.getCount(); i++) {
			if (list.patientAdapter.getItem(i).getId() == id)
				return i;
		}
		throw new AssertionError("patient " + id + " is not listed");
	}

	// Sets the value on each EditText child of the number picker and leaves its other children as
	// they are. The view must be a ViewGroup, or the cast fails.
	private static void typeNumber(View numberPicker, String value) {
		ViewGroup group = (ViewGroup) numberPicker;
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof EditText)
				((EditText) group.getChildAt(i)).setText(value);
		}
	}

	private static String localDate(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		// Calendar months count from 0, hence the +1: a birthday on 17 May 2020 gives
		// "2020-05-17".
		return String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH));
	}

	/** Builds the screen that the parent has just started for a result. */
	private <T extends Activity> T open(Activity parent, Class<T> screen) {
		// Peek leaves the intent in the queue, so the matching returnResult can take it later.
		ShadowActivity.IntentForResult started = shadowOf(parent).peekNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		// Only the main screen has a controller here. The other parent, the list, is left as it
		// is, like a screen that stays under the new one.
		if (parent == main)
			mainController.pause();
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/** Hands a finished screen's result back to the screen that started it. */
	private void returnResult(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		// receiveResult needs the intent the parent started, and it delivers the child's code and
		// data to the parent's onActivityResult.
		shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		if (parent == main)
			mainController.resume();
		ShadowLooper.idleMainLooper();
	}
}
