/*
 * Screen for creating or editing one patient record, with the mother's contact details and, when
 * present, risk factors, spread across tabs. onCreate decides between new and edit mode from the
 * EDITED_PATIENT extra, loads every other patient's PID from the patients table, and for a new
 * patient assigns the smallest free numeric PID. Each input copies its text into the shared
 * patient object on every change, so that object holds the current form state. The PID field also
 * checks uniqueness and turns the apply button on or off. apply writes the object to the database
 * and finishes with RESULT_OK; the back button finishes with RESULT_CANCELED.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.db.PatientSqlAdapter;
import ru.caltano.nascreen.db.RiskFactor;
import ru.caltano.nascreen.db.RiskListAdapter;
import ru.caltano.nascreen.persiandatepicker.Listener;
import ru.caltano.nascreen.persiandatepicker.PersianDatePickerDialog;
import ru.caltano.nascreen.persiandatepicker.util.PersianCalendar;
import ru.caltano.nascreen.persiandatepicker.util.PersianHelper;

public class PatientEditActivity extends Activity {

	/**
	 * Request code passed to showDialog by the birthday field and matched in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 1;
	/**
	 * Result extra key, set only when a new patient was saved; it carries the saved Patient back
	 * to the caller.
	 */
	public static final String NEW_PATIENT = "NEW_PATIENT";
	/**
	 * Intent extra key for the Patient to edit; its presence alone selects edit mode, and its
	 * absence creates a new patient.
	 */
	public static final String EDITED_PATIENT = "EDITED_PATIENT";

	PatientSqlAdapter patientAdapter;
	SQLiteDatabase database;
	Button applyBtn;
	EditText idEditText;
	EditText birthdayEditText;
	EditText patientNameEditText;
	EditText patientLastNameEditText;
	EditText commentEditText;
	Spinner sexSpinner;
	EditText motherNameEditText;
	EditText motherLastNameEditText;
	EditText motherZipEditText;
	EditText motherStateEditText;
	EditText motherCityEditText;
	EditText motherAddressEditText;
	EditText motherPhoneEditText;
	EditText motherEmailEditText;
	/**
	 * PIDs of every other patient in the table, filled once by readPidsFromDb. PIDExists and
	 * createNextPID check against this list, so when editing, the current patient's own PID never
	 * counts as a clash.
	 */
	ArrayList<String> pids = new ArrayList<String>();
	LinearLayout editPatientLayout;
	LinearLayout editPatientFooter;
	TabHost mTabHost;
	ListView risksListView;

    /**
     * Working copy that every field listener edits in place; apply persists whatever it holds at
     * that moment.
     */
    Patient patient;
    boolean isNewPatient;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ConfigurationUtils.setScreenOrientation(this);
		setContentView(R.layout.patient_edit_new);

		editPatientLayout = (LinearLayout) findViewById(R.id.editPatientLayout);
		editPatientFooter = (LinearLayout) findViewById(R.id.editPatientFooter);
		patientNameEditText = (EditText) findViewById(R.id.patientNameEditText);
		patientLastNameEditText = (EditText) findViewById(R.id.patientLastNameEditText);
		idEditText = (EditText) findViewById(R.id.idEditText);
		sexSpinner = (Spinner) findViewById(R.id.sexSpinner);
		birthdayEditText = (EditText) findViewById(R.id.birthdayEditText);
		commentEditText = (EditText) findViewById(R.id.commentEditText);
		applyBtn = (Button) findViewById(R.id.applyBtn);

		motherNameEditText = (EditText) findViewById(R.id.motherNameEditText);
		motherLastNameEditText = (EditText) findViewById(R.id.motherLastNameEditText);
		motherZipEditText = (EditText) findViewById(R.id.zipEditText);
		motherStateEditText = (EditText) findViewById(R.id.stateEditText);
		motherCityEditText = (EditText) findViewById(R.id.cityEditText);
		motherAddressEditText = (EditText) findViewById(R.id.addressEditText);
		motherPhoneEditText = (EditText) findViewById(R.id.motherPhoneEditText);
		motherEmailEditText = (EditText) findViewById(R.id.motherEmailEditText);
		risksListView = (ListView) findViewById(R.id.risksListView);

		isNewPatient = !getIntent().hasExtra(EDITED_PATIENT);
		if (!isNewPatient) {
			patient = (Patient) getIntent().getSerializableExtra(EDITED_PATIENT);
		} else {
			patient = createDefaultPatient();
		}


		// Order matters here: readPidsFromDb reads isNewPatient and patient.getId(), so both must
		// be set first, and createNextPID needs the filled PID list.
		initDb();
		readPidsFromDb();
		if (isNewPatient) {
			// For example, with PIDs "1", "2" and "4" already stored, the new patient gets "3".
			String newPid = createNextPID();
			patient.setPid(newPid);
		}

		// initTabs reads patient.getRisks(), so it must run after patient is assigned.
		initTabs();

		// Focusing a tab's container, as the final requestFocus and the birthday click do, hides
		// the keyboard and brings the footer back.
		class ViewFocusListener implements View.OnFocusChangeListener {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showKeyboardlessLayout(v);
				}
			}
		}
		editPatientLayout.setOnFocusChangeListener(new ViewFocusListener());
		LinearLayout patientMotherLayout = (LinearLayout) findViewById(R.id.patientMotherLayout);
		patientMotherLayout.setOnFocusChangeListener(new ViewFocusListener());
		LinearLayout risksLayout = (LinearLayout) findViewById(R.id.risksLayout);
		risksLayout.setOnFocusChangeListener(new ViewFocusListener());

		// The text is set before the watcher is attached, so loading the stored value does not
		// write back into patient; every field below follows the same order.
		patientNameEditText.setText(patient.getFirstName());
		patientNameEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){
				patient.setFirstName(s.toString());
			}
		});
		prepareEditText(patientNameEditText);

		patientLastNameEditText.setText(patient.getLastName());
		patientLastNameEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){
				patient.setLastName(s.toString());
			}
		});
		prepareEditText(patientLastNameEditText);

		idEditText.setText(patient.getPid());
		idEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){
				// Empty text gives the empty-PID error, and a PID held by another patient gives
				// the exists error. In both cases patient keeps its last valid PID and the apply
				// button stays disabled until the text is valid again.
				boolean isEmpty = s == null || "".equals(s.toString());
				boolean isValid = !isEmpty && !PIDExists(s.toString());

				idEditText.setError(null);
				if (isValid) {
					patient.setPid(s.toString());
				} else {
					String errorText = PatientEditActivity.this.getResources().getString(R.string.pid_exists_error);
					if (isEmpty) {
						errorText = PatientEditActivity.this.getResources().getString(R.string.pid_empty_error);
					}
					// The error message is wrapped in a black font tag and rendered through
					// Html.fromHtml, so it shows in black.
					idEditText.setError(Html.fromHtml("<font color='black'>" + errorText + "</font>"));
				}
				applyBtn.setEnabled(isValid);
			}
		});
		prepareEditText(idEditText);

		// The birthday field cannot take focus from touch, so tapping it opens the date dialog
		// instead of the keyboard. Focus moves to the main layout first, which hides any open
		// keyboard.
		birthdayEditText.setFocusableInTouchMode(false);
		birthdayEditText.setClickable(true);
		birthdayEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editPatientLayout.requestFocus();

				PatientEditActivity.this.showDialog(DATE_DIALOG_ID);
			}
		});
		updateBirthdayText();


		// Sex is stored as the spinner position, so 0 selects the first entry; each selection
		// writes the position straight back.
		sexSpinner.setSelection(patient.getSex());
		sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				patient.setSex(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		commentEditText.setText(patient.getComment());
		commentEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){
				patient.setComment(s.toString());
			}
		});
		prepareEditText(commentEditText);



		motherNameEditText.setText(patient.getMohterInfo().getFirstName());
		motherNameEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){
				patient.getMohterInfo().setFirstName(s.toString());
			}
		});
		prepareEditText(motherNameEditText);

		motherLastNameEditText.setText(patient.getMohterInfo().getLastName());
		motherLastNameEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){
				patient.getMohterInfo().setLastName(s.toString());
			}
		});
		prepareEditText(motherLastNameEditText);

		motherZipEditText.setText(patient.getMohterInfo().getAddress().getZip());
		// Under a Persian-language default locale, the zip field uses a font loaded from the app's
		// assets.
		if(Locale.getDefault().getLanguage().equals(new Locale("fa").getLanguage())) {
			Typeface typeface = Typeface.createFromAsset(getAssets(), "Shabnam-Light-FD.ttf");
			motherZipEditText.setTypeface(typeface);
		}

		motherZipEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count){
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){
				patient.getMohterInfo().getAddress().setZip(s.toString());
			}
		});

		// An inserted chunk passes only if it is all ASCII digits. A chunk made only of Persian
		// digits is converted to ASCII digits, and anything else is replaced by empty text and
		// dropped. For example, "۱۲" is stored as "12", while a pasted "12a" is dropped whole. A
		// deletion has empty source text and still goes through.
		motherZipEditText.setFilters(new InputFilter[] { new InputFilter() {
			public CharSequence filter(CharSequence src, int start, int end,
									   Spanned dst, int dstart, int dend) {
				if (!src.toString().matches("[0-9]+")) {
					if (src.toString().matches("[۰-۹]+")) {
						src = PersianHelper.toEnglishNumber(src.toString());
					}
					else src = "";
				}
					return src;
			}
		} });

		prepareEditText(motherZipEditText);


		motherStateEditText.setText(patient.getMohterInfo().getAddress().getState());
		motherStateEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){
				patient.getMohterInfo().getAddress().setState(s.toString());
			}
		});
		prepareEditText(motherStateEditText);

		motherCityEditText.setText(patient.getMohterInfo().getAddress().getCity());
		motherCityEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){
				patient.getMohterInfo().getAddress().setCity(s.toString());
			}
		});
		prepareEditText(motherCityEditText);

		motherAddressEditText.setText(patient.getMohterInfo().getAddress().getAddress());
		motherAddressEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){
				patient.getMohterInfo().getAddress().setAddress(s.toString());
			}
		});
		prepareEditText(motherAddressEditText);

		motherPhoneEditText.setText(patient.getMohterInfo().getPhone());
		if(Locale.getDefault().getLanguage().equals(new Locale("fa").getLanguage())) {
			Typeface typeface = Typeface.createFromAsset(getAssets(), "Shabnam-Light-FD.ttf");
			motherPhoneEditText.setTypeface(typeface);
		}
		motherPhoneEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){
				patient.getMohterInfo().setPhone(s.toString());
			}
		});


		// Here a single inserted character passes if it is a digit, "+", "(", ")" or "-". A run of
		// Persian digits is converted to ASCII, and other input is dropped. The class "[(-)]" is a
		// range from "(" to ")", which covers just those two characters.
		motherPhoneEditText.setFilters(new InputFilter[] { new InputFilter() {
			public CharSequence filter(CharSequence src, int start, int end,
									   Spanned dst, int dstart, int dend) {
				if (!src.toString().matches("[0-9]|[+]|[(-)]|[-]")) {
					if (src.toString().matches("[۰-۹]+")) {
						src = PersianHelper.toEnglishNumber(src.toString());
					}
					else src = "";
				}
				return src;
			}
		} });

		prepareEditText(motherPhoneEditText);

		motherEmailEditText.setText(patient.getMohterInfo().getEmail());
		motherEmailEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){
				patient.getMohterInfo().setEmail(s.toString());
			}
		});
		prepareEditText(motherEmailEditText);

		// не открываем сразу клавиатуру и курсор
		editPatientLayout.requestFocus();
    }

	/**
	 * Hides the soft keyboard for v's window, then shows the footer again 300 ms later through a
	 * runnable posted on the footer. prepareEditText hides the same footer while a text field has
	 * focus.
	 */
	private void showKeyboardlessLayout(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		editPatientFooter.postDelayed(new Runnable() {
			@Override
			public void run() {
				editPatientFooter.setVisibility(View.VISIBLE);
			}
		}, 300);
	}

	/**
	 * Gives a text field the shared focus behaviour: on gaining focus, the footer is hidden and
	 * the cursor moves to the end of the text. The keyboard's Done action clears focus, and
	 * returning false lets the default Done handling still run.
	 */
	private void prepareEditText(final EditText editText) {
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					editPatientFooter.setVisibility(View.GONE);
					editText.setSelection(editText.getText().length());
				}
			}
		});
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) v.clearFocus();
				return false;
			}
		});
	}


	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
        	long birthday = patient.getBirthday();
        	// The picker fields are read in the device's time zone, as the birthday field is
        	// formatted, so both show the same day.
        	Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(birthday);

			// Under a Persian-language locale, a Persian-calendar picker opens on the stored
			// birthday. It is limited to 100 years either side of that year and uses Persian
			// button labels and the asset font.
			if(Locale.getDefault().getLanguage().equals(new Locale("fa").getLanguage())) {
				Typeface typeface = Typeface.createFromAsset(getAssets(), "Shabnam-Light-FD.ttf");
				PersianCalendar initDate = new PersianCalendar();
				initDate.setTimeInMillis(patient.getBirthday());
				PersianDatePickerDialog picker = new PersianDatePickerDialog(this)
						.setPositiveButtonString("باشه")
						.setNegativeButton("بیخیال")
						.setTodayButton("امروز")
						.setTodayButtonVisible(true)
						.setInitDate(initDate)
						.setMaxYear(initDate.getPersianYear()+100)
						.setMinYear(initDate.getPersianYear()-100)
						.setActionTextColor(Color.WHITE)
						.setTypeFace(typeface)
						.setListener(new Listener() {
							@Override
							public void onDateSelected(PersianCalendar persianCalendar) {
								// Picking a date writes it into patient, refreshes the field, and
								// shows the chosen Persian year, month and day in a toast.
								patient.setBirthday(persianCalendar.getTimeInMillis());
								updateBirthdayText();
								Toast.makeText(PatientEditActivity.this, persianCalendar.getPersianYear() + "/" + persianCalendar.getPersianMonth() + "/" + persianCalendar.getPersianDay(), Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onDisimised() {

							}
						});
				picker.show();
			}
			else {
				// For other locales, a custom dialog holds a DatePicker. It cannot be cancelled by
				// back or by touching outside, so only the Set and Cancel buttons close it.
				final Dialog dialog = new Dialog(this);
				// The new date is built in a separate calendar, so the patient's birthday changes
				// only when Set is pressed; Cancel leaves it as it was.
				final Calendar newBirthdate = Calendar.getInstance();
				newBirthdate.setTimeInMillis(birthday);

				dialog.setContentView(R.layout.custom_date_picker);
				dialog.setCancelable(false);
				dialog.setTitle(R.string.enter_date);

				final Button set = (Button) dialog.findViewById(R.id.dialogSet);
				Button cancel = (Button) dialog.findViewById(R.id.dialogCancel);

				final DatePicker dtp = (DatePicker) dialog.findViewById(R.id.datePickerCustom);

				dtp.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Only year, month and day change here, so the time of day from the stored
						// birthday is kept, in the device's time zone.
						newBirthdate.set(year, monthOfYear, dayOfMonth);
					}
				});
				// Blocks focus for the picker's own child views, so none of its inner fields take
				// focus.
				dtp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

				set.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						dtp.clearFocus();
						dialog.dismiss();

						patient.setBirthday(newBirthdate.getTimeInMillis());
						updateBirthdayText();

						// v is the Set button inside the dialog; its window token is used to hide
						// the keyboard, and then the footer is shown again.
						showKeyboardlessLayout(v);
					}
				});
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						dialog.dismiss();
						showKeyboardlessLayout(v);
					}
				});
				dialog.show();
			}
		}
        return null;
    }

	/**
	 * Redisplays patient's birthday through getDateString; it is called once at start and again
	 * after each date choice.
	 */
	private void updateBirthdayText() {
		long birthday = patient.getBirthday();
		this.birthdayEditText.setText(getDateString(birthday));

	}

	public static String getDateString(long millisec) {
		return getDateString(new Date(millisec));
	}
	/**
	 * Under a Persian-language locale, the date is converted to the Persian calendar's short form
	 * and its digits to Persian digits. Any other locale uses the platform's short date style for
	 * the default locale, so the output depends on the device setting.
	 */
	public static String getDateString(Date date) {
		String s;
		if (Locale.getDefault().getLanguage().equals(new Locale("fa").getLanguage())) {
			PersianCalendar pers_calend = new PersianCalendar(date);
			s = pers_calend.getPersianShortDate();
			s = PersianHelper.toPersianNumber(s);
		}
		else {
			s = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT,
					Locale.getDefault()).format(date);

		}
		return s;
	}

	/**
	 * Builds the tabs once, guarded by mTabHost. The patient and primary-contact tabs are always
	 * added; the risks tab and its list are added only when the patient has at least one risk
	 * factor. Tab 0 is selected at the end.
	 */
	private void initTabs() {
		if (mTabHost == null) {
			mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			mTabHost.setup();

			TabHost.TabSpec spec = mTabHost.newTabSpec("mainTab");
			spec.setContent(R.id.editPatientLayout);
			spec.setIndicator(createTabView(this, getResources().getString(R.string.patient_title)));
			mTabHost.addTab(spec);

			spec = mTabHost.newTabSpec("motherTab");
			spec.setContent(R.id.patientMotherLayout);
			spec.setIndicator(createTabView(this, getResources().getString(R.string.primary_contact_title)));
			mTabHost.addTab(spec);

			ArrayList<RiskFactor> risks = patient.getRisks();
			if (risks.size() > 0) {
				spec = mTabHost.newTabSpec("risksTab");
				spec.setContent(R.id.risksLayout);
				spec.setIndicator(createTabView(this, getResources().getString(R.string.risks_title)));
				mTabHost.addTab(spec);

				RiskListAdapter adapter = new RiskListAdapter(this, risks);
				risksListView.setAdapter(adapter);
			}
			mTabHost.setCurrentTab(0);
		}
	}

	/**
	 * Inflates the custom tab indicator layout and puts the title into its text view.
	 */
	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabwidget_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * Gets the shared database from the helper, using the application context rather than this
	 * activity.
	 */
	private void initDb() {
		database = NAScreenSQLiteOpenHelper
				.getCurrentDatabase(App.getContext());
	}

	/**
	 * Reads _id and pid of every row in patients. A new patient has no row yet, so all PIDs are
	 * kept; when editing, the row whose _id equals the patient's own id is skipped. The cursor is
	 * closed in finally even if reading fails.
	 */
	private void readPidsFromDb() {
		Cursor cursor = database.query("patients", new String[] {"_id", "pid"}, null, null, null, null, null);

		final int pidColumnIndex = cursor.getColumnIndex("pid");
		final int idColumnIndex = cursor.getColumnIndex("_id");

		try {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(idColumnIndex);
				if (isNewPatient || id != patient.getId()) {
					String pid = cursor.getString(pidColumnIndex);
					pids.add(pid);
				}
			}
		} finally {
			cursor.close();
		}
	}

	private boolean PIDExists(String pid) {
		return pids.contains(pid);
	}

	/**
	 * Counts up from 1 and returns the first decimal string not in pids, so gaps are reused. The
	 * loop ends because pids is finite.
	 */
	private String createNextPID() {
		int i = 1;
		while (true) {
			String newPID = Long.toString(i);
			if (!PIDExists(newPID)) {
				return newPID;
			}
			i++;
		}
	}

	/**
	 * Blank record for a new patient: onCreate replaces the empty PID via createNextPID, the
	 * birthday is the current time, sex 0 matches the first spinner entry, and the risk list
	 * starts from the default risk factors.
	 */
	private Patient createDefaultPatient() {
		String pid = "", firstName = "", lastName = "";
		long birthday = new Date().getTime();
		int sex = 0;
		String comment = "";
		return new Patient(pid, firstName, lastName, birthday,
				sex, comment, null, RiskFactor.getDefaultRiskFactors());
	}

	/**
	 * Leaves without writing anything to the database.
	 */
	public void onBackBtnClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}


	/**
	 * A new patient is saved through its own save method and returned in the NEW_PATIENT extra. An
	 * existing patient is updated in place by its _id with the content values it produces, and
	 * that result carries no data. Either way the activity finishes with RESULT_OK.
	 */
	public void apply(View view) {
		if (isNewPatient) {
			patient.save(database);
			Intent data = new Intent();
			data.putExtra(NEW_PATIENT, patient);
			setResult(RESULT_OK, data);
		}
		else {
			database.update("patients",
					patient.getContentValues(true),
					"_id=?", new String[] { Long.toString(patient.getId()) });
			setResult(RESULT_OK);
		}
		finish();
	}



}
