/*
 * Main screen that lists the available tests as buttons per ear across tabs, keeps track of the
 * selected patient, starts test activities and saves the exams they return to the SQLite database.
 * Nothing is set up until both the location and storage permissions are granted. StartActivity
 * then fills in default templates and registers three broadcast receivers. Each onResume reloads
 * the test list when it is outdated, redraws the tabs if needed and recolours the buttons for the
 * selected patient, and onPostResume runs any pending GDT command. A click builds a
 * CheckupTemplate from the current preference templates and starts the test through
 * startNewTestActivity. onActivityResult closes the device and passes the returned exam to
 * saveExam, which may first ask the user to pick or create a patient.
 */
package ru.caltano.nascreen;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import caltano.nas.api.NasAPI;
import caltano.nas.api.NasCommon;
import caltano.nas.api.NasOAE;
import caltano.nas.api.ProbeAPI;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.CheckupTemplate.TEOAEPassCount;
import ru.caltano.nascreen.db.ARExam.ARESTestData;
import ru.caltano.nascreen.db.ARExam.ARMode;
import ru.caltano.nascreen.db.ARExam.ARSequenceSettingsItem;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.Exam.TestType;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.db.TYMPExam;
import ru.caltano.nascreen.prefs.AABR_PreferencesActivity;
import ru.caltano.nascreen.prefs.ABRCalibrationTemplateManager;
import ru.caltano.nascreen.prefs.ABR_PreferencesActivity;
import ru.caltano.nascreen.prefs.AR_Sequances_PreferenceActivity;
import ru.caltano.nascreen.prefs.AR_Sequances_PreferenceActivity.SequenceItem;
import ru.caltano.nascreen.prefs.DPOAE_PreferencesActivity;
import ru.caltano.nascreen.prefs.ETF_2_PreferencesActivity;
import ru.caltano.nascreen.prefs.HeadphonesCalibrationSettings;
import ru.caltano.nascreen.prefs.PreferenceTemplate;
import ru.caltano.nascreen.prefs.PreferenceTemplateManager;
import ru.caltano.nascreen.prefs.PreferencesActivity;
import ru.caltano.nascreen.prefs.TEOAE_PreferencesActivity;
import ru.caltano.nascreen.prefs.TYMP_AR_PreferencesActivity;
import ru.caltano.nascreen.prefs.TYMP_PreferencesActivity;
import ru.caltano.nascreen.prefs.TestAccessHelper;
import ru.caltano.nascreen.transdata.Exporter;
import ru.caltano.nascreen.transdata.NAScreenDataTransferService;

public class NAScreen2012Activity extends FragmentActivity
{
	private static final String TAG = "NAScreen2012Activity";

	/**
	 * The database is fetched from the helper on every call rather than kept in a field, so every
	 * query here uses whatever database the helper currently holds.
	 */
	SQLiteDatabase getDatabase()
	{
		return NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
	}

	/**
	 * Таблица возможных тестов
	 */
	final ArrayList<TestInfo> Tests = new ArrayList<>(
			TestAccessHelper.TestDescriptors.length * 2);
	/**
	 * Set when the Tests list changes, when StartActivity runs or when the ear order preference
	 * changes; InitTests rebuilds the tabs from Tests and then clears it.
	 */
	boolean isTabsRedrawNeeded = false;

	/**
	 * Each row is a DPOAE point scheme. createCheckupTemplate picks a row by the DPOAE template's
	 * mode value, so that value must be a row index 0 to 5; for example mode "3" selects {10, 11,
	 * 12, 13}.
	 */
	private static final int[][] pointSets =
			new int[][]{
					/*0*/{4, 5, 7, 8},
					/*1*/{4, 5, 6, 7, 8, 9, 10, 11},
					/*2*/{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
					/*3*/{10, 11, 12, 13},
					/*4*/{4, 5, 6, 7, 8, 9},
					/*5*/{5, 7, 8, 9}
			};
	public static final double STIMUL_COEFF = 0.67;

	public static final String EXTRA_CALIBRATION_DATA = "NASCREEN_CALIBRATION_DATA";
	/**
	 * Intent extra under which the CheckupTemplate built by createCheckupTemplate is passed to the
	 * test activity.
	 */
	public static final String EXTRA_CHECKUP_TEMPLATE = "NASCREEN_CHECKUP_TEMPLATE";

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, and any request
	 * code it has no case for is ignored.
	 */
	public static final int PATIENT_LIST = 1000;
	public static final int HISTORY_LIST = 1001;
	public static final int CREATE_PATIENT_FOR_EXAM_LIST = 1002;
	public static final int PREFERENCES = 1003;

	private final int REQUEST_CODE_PERMISSION = 3000;
	public static final int DP_CALIBRATION = 1100;
	/**
	 * One request code per test kind, chosen in onTestClicked. All of them share the device
	 * cleanup and exam saving branch in onActivityResult.
	 */
	public static final int DP_TEST = 1101;
	public static final int TEOAE_TEST = 1102;
	public static final int TYMP_TEST = 1103;
	public static final int DECAY_TEST = 1104;
	public static final int ETF_TEST = 1105;
	public static final int AR_TEST = 1106;
	public static final int ETF_2_TEST = 1107;

	public static final int AABR_TEST = 2101;
	public static final int ABR_TEST = 2102;


	/**
	 * Static handler used to post the delayed re-enable of test buttons after a click.
	 */
	static final Handler mHandler = new Handler();
	/**
	 * Static, so the value outlives a recreated activity. StartActivity, onNewIntent and the daily
	 * timeout set it; InitTests clears it once it has reloaded the list.
	 */
	public static boolean isTestsOutdated = false;
	/**
	 * -1 means the list has never been loaded in this process, so InitTests skips the timeout
	 * check until the first load.
	 */
	static long lastTimeTestsUpdated = -1;
	/**
	 * One day in milliseconds: a list loaded at time T is reloaded by any InitTests call at T +
	 * 86,400,000 ms or later.
	 */
	static final long testsCheckTimeout = TimeUnit.DAYS.toMillis(1);

	// флаг вызова ensureDefaultSettings: шаблоны по умолчанию создаются один раз за время жизни процесса
	private static boolean ensureDefaultSettingsWasCalled = false;

	/*
	 * Заместо глобальной переменной для хранения параметров теста
	 */
	CheckupTemplate checkupTemplate;


	/**
	 * Re-read by updateSelectedPatient and null when no patient is selected; with null, exam
	 * lookups return -1, button states fall back to "none" and the history button is disabled.
	 */
	Patient selectedPatient;
	/**
	 * One tab entry: a test type, an ear and the button that starts that test. The button is
	 * inflated through the activity when the entry is built, and its click runs onTestClicked with
	 * this type and ear.
	 */
	public static class TestInfo
	{
		public final TestType TestType;
		public final int Ear;
		public final Button TestButton;

		public TestInfo(NAScreen2012Activity tabsActivity,
						TestType testType, int ear, int testTitle)
		{
			TestType = testType;
			Ear = ear;
			TestButton = tabsActivity.createTestButton(testType, ear, testTitle);
		}

		/**
		 * Detaches the button from its current layout so the tab adapter can add it to a new one;
		 * a view that still has a parent cannot be added again. An unattached button is left
		 * alone.
		 */
		public void RemoveTestButton()
		{
			if (TestButton.getParent() != null)
			{
				((ViewGroup) TestButton.getParent()).removeView(TestButton);
			}
		}

		@Override
		public boolean equals(Object o)
		{
			// Equality uses only the test type and the ear, not the button. This lets InitTests
			// compare a freshly built list with the current one: if the same type/ear pairs come
			// back in the same order, no redraw happens.
			return o == this ||
					o instanceof TestInfo && TestType == ((TestInfo)o).TestType && Ear == ((TestInfo)o).Ear;
		}
	}

	TabHost mTabHost;
	TabsAdapter mTabsAdapter;
	ViewPager mViewPager;
	TextView selectedPatientName;
	Button historyBtn;
	SharedPreferences prefs;

	boolean isResumed = false;
	private boolean isWriteExternalStorageGranted = true;
	private boolean isAccessFineLocationGranted = true;

	/**
	 * On a USB detach it closes and resets the device connection. If the activity is in the
	 * foreground it also recreates it, so the tabs and state are rebuilt without the device.
	 */
	private final BroadcastReceiver usbDetachedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(USB_DETACHED))
			{
				final Parcelable device = intent.getParcelableExtra("device");
				// A detach reported for a device with product id 0x7000 returns here, with no
				// close, reset or recreate.
				if (device != null && device instanceof UsbDevice && (((UsbDevice) device).getProductId() == 0x7000))
				{
					return;
				}
				Log.i(TAG, "usbDetachedReceiver received USB_DETACHED");
				// The device is closed and reset only if the API object was created, so a detach
				// before any test touches nothing.
				if (NasAPI.isCreated())
				{
					NasCommon n = NasAdapter.getNasCommonInterface();
					if (n != null)
					{
						n.closeDevice();
					}
					NasAdapter.resetDevice();
				}
				// When the activity is paused, no recreate is needed: the next onResume refreshes
				// tests and patient state through checkAndUpdateTests.
				if (isResumed)
				{
					Log.i(TAG, "recreating activity from usbDetachedReceiver");
					recreate();
				}
			}
		}
	};
	public static final String USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";

	/**
	 * The command itself is kept in preferences, so a broadcast that arrives while paused is not
	 * lost: onPostResume runs checkGDTCommand later.
	 */
	private final BroadcastReceiver mGDTCommandReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (isResumed)
			{
				checkGDTCommand();
			}
		}
	};
	/**
	 * Refreshes the patient and button colours after database records are removed. While paused,
	 * onResume does the same refresh.
	 */
	private final BroadcastReceiver mRefreshUIReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (isResumed)
			{
				updateSelectedPatient();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The saved state is not passed to the framework, so no fragments or views are restored
		// from a previous instance; the tabs are always rebuilt from Tests.
		super.onCreate(null);
		Log.i(TAG, "onCreate called");

		ConfigurationUtils.setScreenOrientation(this);
		setContentView(R.layout.main);

		// Both permissions must be granted before any setup runs. Otherwise the request is made
		// and StartActivity waits for onRequestPermissionsResult.
		isAccessFineLocationGranted = isPermissionGranted(ACCESS_FINE_LOCATION);
		isWriteExternalStorageGranted = isPermissionGranted(WRITE_EXTERNAL_STORAGE);

		if (isAccessFineLocationGranted && isWriteExternalStorageGranted)
		{
			StartActivity();
		}
		else
		{
			RequestPermissions();
		}
	}
	/**
	 * Clears Tests and raises both flags, so the next InitTests reloads the list and redraws the
	 * tabs. The three receivers registered here are unregistered in onDestroy under the same
	 * permission condition.
	 */
	private void StartActivity()
	{
		selectedPatientName = (TextView) findViewById(R.id.selectedPatientName);
		historyBtn = ((Button) findViewById(R.id.historyBtn));
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Tests.clear();
		isTestsOutdated = true;
		isTabsRedrawNeeded = true;

		// Must run before any test is started, because createCheckupTemplate reads values from the
		// templates this creates.
		ensureDefaultSettings();

		startService(new Intent(NAScreen2012Activity.this,
				NAScreenDataTransferService.class));

		IntentFilter i = new IntentFilter(getString(R.string.new_gdt_command_intent_key));
		registerReceiver(mGDTCommandReceiver, i);

		i = new IntentFilter(USB_DETACHED);
		registerReceiver(usbDetachedReceiver, i);

		i = new IntentFilter(getString(R.string.db_records_removed_key));
		registerReceiver(mRefreshUIReceiver, i);
	}
	/**
	 * Before API 23, permissions are granted at install time, so the check simply returns true.
	 */
	public boolean isPermissionGranted(String permissionString)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return (App.getContext().checkSelfPermission(permissionString)
					== PackageManager.PERMISSION_GRANTED);
		}
		return true;
	}
	/**
	 * On older versions nothing is requested. This path is not reached there, because
	 * isPermissionGranted returned true for both permissions.
	 */
	private void RequestPermissions()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			requestPermissions(
					new String[]{ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE},
					REQUEST_CODE_PERMISSION);
		}
	}
	/**
	 * grantResults follow the order of the requested array: index 0 is location, index 1 is
	 * storage. The flags only change from false to true here. If either is still missing, a dialog
	 * offers to ask again or exit; otherwise setup starts.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults)
	{
		if (grantResults.length > 0)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				isAccessFineLocationGranted = true;
			}
		}
		if (grantResults.length > 0)
		{
			if (grantResults[1] == PackageManager.PERMISSION_GRANTED)
			{
				isWriteExternalStorageGranted = true;
			}
		}
		if (!isAccessFineLocationGranted || !isWriteExternalStorageGranted)
		{
			showPermissionExplainDialog();
		}
		else
		{
			StartActivity();
		}
	}
	/**
	 * Offers a retry, which requests the permissions again and comes back to
	 * onRequestPermissionsResult, or exit, which finishes the activity; a touch outside the dialog
	 * does not close it.
	 */
	private void showPermissionExplainDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.permission_explain_dialog));
		builder.setPositiveButton(getResources().getString(R.string.repeat_button),
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which)
			{
				RequestPermissions();
			}
		});
		builder.setCancelable(true);
		builder.setNegativeButton(getResources().getString(R.string.exit),
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	/**
	 * Order matters: InitTests creates mTabsAdapter on the first pass, and updateSelectedPatient
	 * then calls notifyDataSetChanged on it through updateTestStates.
	 */
	private void checkAndUpdateTests()
	{
		TestAccessHelper.CheckCurrentDate();
		InitTests();
		updateSelectedPatient();
	}
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Log.i(TAG, "onNewIntent called");

		// Marks the list stale only; the reload happens in the onResume that follows.
		isTestsOutdated = true;
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i(TAG, "onResume called");

		// isResumed gates the receivers, so they only act on the UI while the activity is in the
		// foreground.
		isResumed = true;
		if(isAccessFineLocationGranted && isWriteExternalStorageGranted)
		{
			checkAndUpdateTests();
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.i(TAG, "onPause called");

		isResumed = false;
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.i(TAG, "onDestroy called");

		// Receivers are registered only by StartActivity, which runs only after both permissions
		// are granted. The same condition here avoids unregistering receivers that were never
		// registered, which would throw IllegalArgumentException.
		if(isAccessFineLocationGranted && isWriteExternalStorageGranted)
		{
			unregisterReceiver(mGDTCommandReceiver);
			unregisterReceiver(usbDetachedReceiver);
			unregisterReceiver(mRefreshUIReceiver);
		}
	}
	/**
	 * A pending GDT command is a JSON string in preferences under gdt_make_exam_key; an empty
	 * string means there is none. The key is removed with a synchronous commit before the command
	 * is run, so each command runs once.
	 */
	private void checkGDTCommand()
	{
		final String gdt_command_key = App.getContext()
				.getResources().getString(R.string.gdt_make_exam_key);
		String gdt_command = prefs.getString(gdt_command_key, "");
		if (!gdt_command.equals(""))
		{
			prefs.edit().remove(gdt_command_key).commit();
			gdtMakeExam(gdt_command);
		}
	}
	@Override
	protected void onPostResume()
	{
		super.onPostResume();

		Log.i(TAG, "onPostResume called");

		if(isWriteExternalStorageGranted && isAccessFineLocationGranted)
		{
			checkGDTCommand();
		}
	}

	/**
	 * Expects JSON of the form
	 * {"patient":{"firstname","lastname","dateOfBirth":"yyyy-MM-dd","pid"},"exam":{"type":int,"template":name}};
	 * a missing field raises JSONException, which is logged and ends processing. The patient is
	 * looked up, created if absent and selected. When the type maps to a test, the named template
	 * is made current and the pager moves to that test's page.
	 */
	private void gdtMakeExam(String command)
	{
		final SQLiteDatabase db = getDatabase();
		try
		{
			JSONObject jsCommand = new JSONObject(command);
			if (jsCommand.has("patient") && jsCommand.has("exam"))
			{
				JSONObject patientJs = jsCommand.getJSONObject("patient");
				String firstname = patientJs.getString("firstname");
				String lastname = patientJs.getString("lastname");

				String sBirthday = patientJs.getString("dateOfBirth");
				String examPatientId = patientJs.getString("pid");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date birthday;
				try
				{
					birthday = sdf.parse(sBirthday);
				}
				catch (ParseException e)
				{
					Log.e("gdtMakeExam", "error while parsing birthday: "
							+ e.getMessage());
					// A birthday that cannot be parsed falls back to the current date, so the
					// lookup and any new patient record use today's date.
					birthday = new Date();
				}

				JSONObject examJs = jsCommand.getJSONObject("exam");
				int type = examJs.getInt("type");
				String templateName = examJs.getString("template");

				// May return null for an unknown code. In that case the patient is still selected,
				// but no template or page change happens.
				final TestType testInstance = TestType.getTestTypeByCode(type);

				/*
				 * ищем пациента по имени, фамилии и дате рождения
				 */
				Patient patient = Patient.searchInDb(db, firstname, lastname,
						birthday.getTime());
				/*
				Если не нашли, создаём пациента
				 */
				if (patient == null)
				{
					// Stores the GDT "pid" as the patient's own identifier; the remaining fields
					// get empty or null values.
					patient = new Patient(examPatientId, firstname, lastname,
							birthday.getTime(), 0, "", null, null);
					patient.save(db);
				}
				// выбираем пациента
				Patient.select(patient.getId());
				updateSelectedPatient();

				if (testInstance != null)
				{

					PreferenceTemplate selectedTemplate = PreferenceTemplateManager
							.getTemplateByName(templateName,
									testInstance.getTypeString(), prefs);
					if (selectedTemplate != null)
					{
						// The template id is written under "<TestType>_CURRENT_TEMPLATE", which
						// makes that template current for the test type; a template name that is
						// not found leaves the current one unchanged.
						prefs.edit()
								.putString(
										testInstance.toString()
												+ "_CURRENT_TEMPLATE",
										selectedTemplate.templateId).commit();
					}
					/*
					 * Переключаемся на страницу с найденным тестом
					 */
					int ti = -1;
					// The first entry with this test type wins, whatever its ear.
					for (int i = 0; i < Tests.size(); i++)
					{
						if (Tests.get(i).TestType == testInstance)
						{
							ti = i;
							break;
						}
					}
					if (ti != -1)
					{
						// Integer division by six turns the list index into a page number, for
						// example index 7 goes to page 1 and index 5 to page 0.
						mTabsAdapter.onPageSelected(ti / 6);
					}
				}
			}
		}
		catch (JSONException e)
		{
			Log.e("gdtMakeExam",
					"error while parsing GDT command: " + e.getMessage());
		}
	}

	/**
	 * Runs only when auto export is enabled and both an exam and a patient exist. lastSavedExam is
	 * cleared once the export has been started, so the same call does not start it twice.
	 */
	private void tryRunAutoExport()
	{
		if (prefs.getBoolean(getString(R.string.prefs_auto_export_key), false))
		{
			if (lastSavedExam != null && selectedPatient != null)
			{
				new Exporter(this, selectedPatient, lastSavedExam).execute();
				lastSavedExam = null;
			}
		}
	}
	/**
	 * обновляет список доступных тестов
	 *
	 */
	private void InitTests()
	{
		// Once the list has been loaded, a day after the last load forces a reload even without
		// any other trigger.
		if (lastTimeTestsUpdated != -1)
		{
			if (System.currentTimeMillis() >= (lastTimeTestsUpdated + testsCheckTimeout))
				isTestsOutdated = true;
		}

		if (isTestsOutdated)
		{
			// A new list, with new buttons, is built on every reload. It replaces Tests only when
			// its type/ear pairs differ; otherwise it is thrown away and the current buttons stay.
			final ArrayList<NAScreen2012Activity.TestInfo> newTests = TestAccessHelper
					.GetAvailableTests(this, null);
			lastTimeTestsUpdated = System.currentTimeMillis();

			if (!Tests.equals(newTests))
			{
				Tests.clear();
				Tests.addAll(newTests);
				isTabsRedrawNeeded = true;
			}
			isTestsOutdated = false;
		}

		// The views and the adapter are looked up or created lazily, once per activity instance,
		// and then reused on every resume.
		if (mTabHost == null)
		{
			mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		}

		if (mViewPager == null)
		{
			mViewPager = (ViewPager) findViewById(R.id.pager);
		}

		if (mTabsAdapter == null)
		{
			mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
		}

		// The ear order flag is consumed here: it forces a tab redraw and is reset with apply, so
		// it takes effect only once.
		if (prefs.getBoolean(getString(R.string.prefs_is_changed_ears_order_key), false))
		{
			isTabsRedrawNeeded = true;
			prefs.edit()
					.putBoolean(getString(R.string.prefs_is_changed_ears_order_key), false)
					.apply();
		}
		if (isTabsRedrawNeeded)
		{
			mTabsAdapter.initTabs(Tests);
			isTabsRedrawNeeded = false;
		}

		// The saved tab index is applied only if that tab exists; for example, a saved index of 3
		// with two tabs leaves the current tab unchanged.
		int selectedTabIndex = prefs.getInt("SELECTED_TAB_INDEX", 0);
		if (selectedTabIndex < mTabHost.getTabWidget().getTabCount())
		{
			mTabHost.setCurrentTab(selectedTabIndex);
		}
	}

	/**
	 * Inflates a button with no parent, so the tab adapter can place it. A click starts the test
	 * for this type and ear, and the button is disabled for 1000 ms so a fast second tap does not
	 * start it again.
	 */
	private Button createTestButton(final TestType testType, final int ear,
									int testTitleId)
	{
		final Button b = (Button) getLayoutInflater().inflate(
				R.layout.test_button, null);
		b.setText(testTitleId);

		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onTestClicked(testType, ear);
				b.setEnabled(false);
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						b.setEnabled(true);
					}
				}, 1000);
			}
		});

		return b;
	}

	/**
	 * Test types without an activity class are ignored. A fresh CheckupTemplate is built on each
	 * click and kept in a field, because startNewTestActivity reads the ABR and AABR stimulator
	 * types from it and the dialog handlers attach it to the intent.
	 */
	private void onTestClicked(final TestType testType, final int ear)
	{
		final Class<?> activityClass = Exam.getTestActivityClass(testType);

		if (activityClass != null)
		{
			checkupTemplate = createCheckupTemplate(testType);
			checkupTemplate.ear = ear;

			int _requestCode;
			switch (testType)
			{
				case DPOAE:
					_requestCode = DP_TEST;
					break;
				case TEOAE:
					_requestCode = TEOAE_TEST;
					break;
				case AABR:
					_requestCode = AABR_TEST;
					break;
				case ABR:
					_requestCode = ABR_TEST;
					break;
				case TYMP:
					_requestCode = TYMP_TEST;
					break;
				case AR:
					_requestCode = AR_TEST;
					break;
				case Decay:
					_requestCode = DECAY_TEST;
					break;
				case ETF_1:
					_requestCode = ETF_TEST;
					break;
				case ETF_2:
					_requestCode = ETF_2_TEST;
					break;
				// Types not listed get request code 0, which has no case in onActivityResult, so
				// nothing is done when such a test returns.
				default:
					_requestCode = 0;
			}
			final int requestCode = _requestCode;

			final Intent i = new Intent(NAScreen2012Activity.this, activityClass);

			// результаты теста: 1 - успешный, 0 - неуспешный, 2 - прерванный
			long lastSuccessExamId = getLastExamId(testType, ear, 1);
			// Result values are 1 for successful, 0 for unsuccessful and 2 for interrupted. The
			// latest successful exam is preferred. Otherwise the larger row id among the failed
			// and interrupted exams is taken: for example, with no success, failed id 12 and
			// interrupted id 15, exam 15 is chosen.
			long lastUnsuccessfullExamId = Math.max(getLastExamId(testType, ear, 0),
					getLastExamId(testType, ear, 2));
			final long lastExamId = lastSuccessExamId > -1 ? lastSuccessExamId : lastUnsuccessfullExamId;

			// When an earlier exam exists, a dialog asks whether to start a new test or view the
			// old one. Viewing sends the stored exam under RESULT_EXAM_DATA and starts the
			// activity directly, without the airplane mode and probe checks.
			if (lastExamId > -1)
			{
				/*
				 * Если есть экзамен, показываем окно, предлагающее начать новый
				 * или посмотреть старый
				 */
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				final AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				// The custom layout is set after show(), and the buttons are looked up only after
				// that, so findViewById finds them in the dialog.
				dialog.setContentView(R.layout.test_click_dialog_layout);

				final Button startTestBtn = (Button) dialog
						.findViewById(R.id.startTestBtn);
				startTestBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						i.putExtra(EXTRA_CHECKUP_TEMPLATE, checkupTemplate);
						startNewTestActivity(i, requestCode);
					}
				});
				final Button viewTestBtn = (Button) dialog
						.findViewById(R.id.viewTestBtn);
				viewTestBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Exam selectedExam = Exam.getExam(lastExamId, getDatabase());
						i.putExtra("RESULT_EXAM_DATA", selectedExam);
						startActivityForResult(i, requestCode);
						dialog.dismiss();
					}
				});
			}
			else
			{
				/*
				 * Если результата нет, обычной кнопкой старуем интент
				 */
				i.putExtra(EXTRA_CHECKUP_TEMPLATE, checkupTemplate);
				startNewTestActivity(i, requestCode);
			}
		}
	}

	/**
	 * Airplane mode state read before a test, so onActivityResult can restore it afterwards.
	 */
	private boolean savedAirplaneModeEnabled = false;

	/**
	 * For a known device that is not SMART, airplane mode is required. From API 17 on it cannot be
	 * switched by the app, so if it is off a warning is shown and no test starts; on older
	 * versions it is switched on. The device adapter is then reset and bound to the application
	 * context before the probe is checked.
	 */
	private void startNewTestActivity(Intent intent, int requestCode)
	{
		if (ProbeAPI.isDeviceKnown() && !ProbeAPI.isDeviceSMART())
		{
			savedAirplaneModeEnabled = android.provider.Settings.System.getInt(
					getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
			if (!savedAirplaneModeEnabled && Build.VERSION.SDK_INT >= 17)
			{
				final AlertDialog.Builder builder
						= new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.warning));
				builder.setMessage(getResources().getString(
						R.string.enable_airplanemode));
				builder.setCancelable(true);
				builder.setPositiveButton(getResources()
								.getString(R.string.ok_button),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
				final AlertDialog dialog = builder.create();
				dialog.show();
				return;
			}
			else
			{
				switchAirplaneMode(true);
			}
		}
		NasAdapter.resetDevice();
		NasAdapter.setContext(App.getContext());
		NasOAE nasOAE = NasAdapter.getNasOAEInterface();
		boolean isProbeConnected;
		// A SMART device also needs the probe API to report a connection; any other device only
		// needs an OAE interface.
		if (ProbeAPI.isDeviceKnown() && ProbeAPI.isDeviceSMART())
		{
			isProbeConnected = nasOAE != null && ProbeAPI.getProbeAPI().isConnected();
		}
		else
		{
			isProbeConnected = nasOAE != null;
		}
		// ABR and AABR tests whose stimulator template is anything other than
		// "ABRCalibration_template0" start without a probe; every other case needs a connected
		// probe, or a warning is shown instead.
		if ((requestCode == ABR_TEST
								&& !checkupTemplate.ABR_stimulator_type.equals("ABRCalibration_template0"))
				|| (requestCode == AABR_TEST
						&& !checkupTemplate.AABR_stimulator_type.equals("ABRCalibration_template0"))
				|| isProbeConnected)
		{
			startActivityForResult(intent, requestCode);
		}
		else
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.warning));
			builder.setMessage(getResources().getString(R.string.probe_not_connected));
			builder.setCancelable(true);
			builder.setPositiveButton(getResources().getString(R.string.ok_button),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
			AlertDialog dialog1 = builder.create();
			dialog1.show();
		}
	}

	/**
	 * Only below API 17 does this write the setting and broadcast the change. From API 17 on, apps
	 * other than system apps cannot write global settings, so the call does nothing.
	 */
	private void switchAirplaneMode(boolean state)
	{
		/** * sets the AirplaneMode to 'state' (only before API 17) */
		if (Build.VERSION.SDK_INT < 17)
		{
			android.provider.Settings.System.putInt(this.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, state ? 1 : 0);
			Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
			intent.putExtra("state", state);
			sendBroadcast(intent);
		}
	}

	public void onPrefsClick(View v)
	{
		final Intent prefsIntent = new Intent(this, PreferencesActivity.class);
		startActivityForResult(prefsIntent, PREFERENCES);
	}

	/**
	 * Opens the history only when a patient is selected; the history button is also disabled
	 * otherwise.
	 */
	public void onHistoryClick(View v)
	{
		if (selectedPatient != null)
		{
			final Intent prefsIntent = new Intent(this, HistoryActivity.class);
			startActivityForResult(prefsIntent, HISTORY_LIST);
		}
	}

	private boolean convertArES(TYMPExam tympExam)
	{
		final ARESTestData arEsTestData = tympExam.getTestData()
				.getArESTestData();
		return arEsTestData != null;
	}

	/**
	 * For test request codes, closes the device if the test left it open. On RESULT_OK it
	 * refreshes the patient and saves the returned exam; it then restores the airplane mode saved
	 * before the test. When a patient was created for a pending exam, the exam is saved to that
	 * patient, or otherwise sent back through saveExam.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG, "onActivityResult called");
		switch (requestCode)
		{
			case ABR_TEST:
			case AABR_TEST:
			case DP_TEST:
			case TEOAE_TEST:
			case TYMP_TEST:
			case DECAY_TEST:
			case ETF_TEST:
			case AR_TEST:
			case ETF_2_TEST:
				if (NasAPI.isCreated())
				{
					Log.w(TAG, "closing device after test (" + requestCode + ") that forgot to do it");
					NasCommon n = NasAdapter.getNasCommonInterface();
					if (n != null)
					{
						n.closeDevice();
					}
					NasAdapter.resetDevice();
				}

				if (resultCode == Activity.RESULT_OK)
				{
					updateSelectedPatient();
					// With RESULT_OK, the intent is expected to carry the exam under
					// RESULT_EXAM_DATA; saveExam ignores a null exam.
					Exam exam = (Exam) data
							.getSerializableExtra("RESULT_EXAM_DATA");
					saveExam(exam);
				}
				if (ProbeAPI.isDeviceKnown() && !ProbeAPI.isDeviceSMART())
				{
					switchAirplaneMode(savedAirplaneModeEnabled);
				}
				break;
			case CREATE_PATIENT_FOR_EXAM_LIST:
				if (examToSave != null)
				{
					if (resultCode == Activity.RESULT_OK)
					{
						Patient newPatient = (Patient) data
								.getSerializableExtra("NEW_PATIENT");
						selectPatientAndSaveExam(newPatient, examToSave);
						lastSavedExam = examToSave;
					}
					else
						saveExam(examToSave);

				}
				// Cleared on every path, so a later result for this request code with no pending
				// exam does nothing.
				examToSave = null;
				break;
		}
	}

	/**
	 * lastSavedExam is set first, so tryRunAutoExport can find it once the exam is saved. The exam
	 * is saved straight away only when its patient id equals the selected patient's id; for
	 * example, with patient 5 selected, an exam for patient 5 is saved, while one for 7 or -1
	 * opens the dialog. Cancelling the dialog saves nothing.
	 */
	private void saveExam(Exam exam)
	{
		if (exam != null)
		{
			lastSavedExam = exam;
			long selectedPatientId = selectedPatient != null ? selectedPatient
					.getId() : -1;
			if (exam.getPatientId() == selectedPatientId
					&& selectedPatientId != -1)
			{
				try
				{
					exam.save(getDatabase());
					tryRunAutoExport();
				} catch (JSONException e) {
					showSaveExamFailedMessage(e);
				}
			}
			else
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						this);
				builder.setTitle(getResources().getString(
						R.string.examPatientIsEmpty));
				// When patients exist, the dialog offers to select one or create one; otherwise it
				// only asks to confirm creating one.
				if (patientsExists())
				{
					CharSequence items[] = new CharSequence[] {
							getResources().getString(R.string.selectPatient),
							getResources().getString(R.string.createPatient)};
					builder.setItems(items,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
													int item)
								{
									if (item == 0)
									{
										selectPatientAndSaveExam(exam);
									}
									else if (item == 1)
									{
										createNewPatientAndSaveExam(exam);
									}
								}
							});
				}
				else
				{
					builder.setMessage(getResources().getString(
							R.string.confirmCreateNewPatientForExam));
					builder.setPositiveButton(R.string.yes_button,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
													int which)
								{
									createNewPatientAndSaveExam(exam);
								}
							});
				}
				builder.setCancelable(true);
				builder.setNegativeButton(
						getResources().getString(R.string.cancel_button),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
				final AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}

	/**
	 * Lists all patients by display name; choosing one saves the exam to that patient. Cancelling
	 * goes back to saveExam, which shows the first choice dialog again.
	 */
	private void selectPatientAndSaveExam(Exam exam)
	{
		final Patient[] patients = Patient.getAllPatients(getDatabase());
		final CharSequence[] patientNames = new CharSequence[patients.length];
		for (int i = 0; i < patientNames.length; i++)
		{
			patientNames[i] = patients[i].getDisplayValue();
		}
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getResources().getString(R.string.patientSelection));
		b.setItems(patientNames, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				selectPatientAndSaveExam(patients[item], exam);
			}
		});
		b.setCancelable(true);
		b.setNegativeButton(
				getResources().getString(R.string.cancel_button),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
						saveExam(exam);
					}
				});
		AlertDialog selectPatient = b.create();
		selectPatient.show();
	}

	/**
	 * Assigns the exam to the patient before saving. On a save failure it shows the error and
	 * stops before changing the selection; on success the patient becomes selected, the UI
	 * refreshes and auto export is tried.
	 */
	private void selectPatientAndSaveExam(Patient patient, Exam exam)
	{
		exam.setPatientId(patient.getId());
		try
		{
			exam.save(getDatabase());
		}
		catch (JSONException e)
		{
			showSaveExamFailedMessage(e);
			return;
		}
		Patient.select(patient.getId());
		updateSelectedPatient();
		tryRunAutoExport();
	}

	private void showSaveExamFailedMessage(JSONException e)
	{
		Log.e(TAG, e.getMessage(), e);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.error);
		// The error text is filled in with the exception's localized message.
		b.setMessage(getResources().getString(
				R.string.saveExamFailed, e.getLocalizedMessage()));
		b.setPositiveButton(R.string.ok_button,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				}
		);
		b.setCancelable(true);
		b.create().show();
	}

	/**
	 * Exam waiting while PatientEditActivity is open; onActivityResult for
	 * CREATE_PATIENT_FOR_EXAM_LIST uses it and clears it.
	 */
	private Exam examToSave;

	/**
	 * The edit activity is expected to return the created patient under NEW_PATIENT.
	 */
	private void createNewPatientAndSaveExam(Exam exam)
	{
		examToSave = exam;
		Intent editPatient = new Intent(this, PatientEditActivity.class);
		startActivityForResult(editPatient, CREATE_PATIENT_FOR_EXAM_LIST);
	}

	/**
	 * Set by saveExam and cleared by tryRunAutoExport once an export has started.
	 */
	Exam lastSavedExam = null;

	/**
	 * Counts the rows in the patients table; the cursor is closed in finally, even when getCount
	 * throws.
	 */
	private boolean patientsExists()
	{
		Cursor c = getDatabase().query("patients",
				new String[]{"_id"}, null, null, null, null, null);
		try
		{
			return c.getCount() > 0;
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * Reads the current template of each test kind, not just the one being started. Values are
	 * stored as strings and parsed here; a missing key or non-numeric text throws
	 * (NumberFormatException, or NullPointerException when unboxing a missing Boolean). Only the
	 * AR contra stimulator and AR max intensity have fallbacks.
	 */
	private CheckupTemplate createCheckupTemplate(TestType testType)
	{
		final Resources r = getResources();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		HashMap<String, Object> dpoaeTemplateData = PreferenceTemplate
				.readCurrentTemplateData(this,
						getResources().getString(
								R.string.dpoae_current_template_key));

		final CheckupTemplate checkupTemplate = new CheckupTemplate();

		// Falls back to "22.0" when the preference is absent; ensureDefaultSettings normally
		// writes "22" earlier.
		checkupTemplate.probeSensitivity = Double
				.parseDouble(prefs.getString(
						r.getString(R.string.prefs_probe_sensitivity_key), "22.0"));

		//DPOAE
		checkupTemplate.DPOAE_scheme = pointSets[Integer
				.parseInt((String) dpoaeTemplateData.get(r
						.getString(R.string.dpoae_mode_key)))];
		checkupTemplate.DPOAE_schemeType = Integer
				.parseInt((String) dpoaeTemplateData.get(r
						.getString(R.string.dpoae_mode_key)));

		checkupTemplate.DPOAE_gain_1 = Integer
				.parseInt((String) dpoaeTemplateData.get(r
						.getString(R.string.dpoae_intensity_1_key)));

		checkupTemplate.DPOAE_gain_2 = Integer
				.parseInt((String) dpoaeTemplateData.get(r
						.getString(R.string.dpoae_intensity_2_key)));

		checkupTemplate.DPOAE_snr = Integer.parseInt((String) dpoaeTemplateData
				.get(r.getString(R.string.dpoae_snr_key)));

		checkupTemplate.DPOAE_noise_level = Integer
				.parseInt((String) dpoaeTemplateData.get(r
						.getString(R.string.dpoae_noise_level_key)));

		checkupTemplate.DPOAE_pass_percent = Integer
				.parseInt((String) dpoaeTemplateData.get(r
						.getString(R.string.dpoae_pass_percent_key)));

		checkupTemplate.DPOAE_max_point_time = Double
				.parseDouble((String) dpoaeTemplateData.get(r
						.getString(R.string.dpoae_max_point_time_key)));

		//TEOAE

		HashMap<String, Object> teoaeTemplateData = PreferenceTemplate
				.readCurrentTemplateData(this,
						getResources().getString(
								R.string.teoae_current_template_key));

		checkupTemplate.TEOAE_noise_level = Integer
				.parseInt((String) teoaeTemplateData.get(r
						.getString(R.string.teoae_noise_level_key)));
		// The stored intensity is lowered by 10, for example "80" gives a gain of 70.
		checkupTemplate.TEOAE_gain = Integer
				.parseInt((String) teoaeTemplateData.get(r
						.getString(R.string.teoae_intensity_key))) - 10;

		// The scale comes from the global preferences rather than the TEOAE template, and defaults
		// to "0".
		checkupTemplate.TEOAE_gain_scale = Integer.parseInt(prefs.getString(
				r.getString(R.string.teoae_intensity_scale_key), "0"));

		checkupTemplate.TEOAE_stimuli_count = Integer
				.parseInt((String) teoaeTemplateData.get(r
						.getString(R.string.teoae_stimuli_count_key)));


		checkupTemplate.TEOAE_snr = Integer
				.parseInt((String) teoaeTemplateData.get(r
						.getString(R.string.teoae_snr_key)));

		checkupTemplate.TEOAE_reproducibility = Integer
				.parseInt((String) teoaeTemplateData.get(r
						.getString(R.string.teoae_reproducibility_key)));

		// The stored value is an index into TEOAEPassCount.values(), so it must be below the
		// number of constants.
		checkupTemplate.TEOAE_pass_count = TEOAEPassCount.values()[Integer
				.parseInt((String) teoaeTemplateData.get(r
						.getString(R.string.teoae_pass_count_index_key)))];
		checkupTemplate.TEOAE_stim_rate = Integer
				.parseInt((String) teoaeTemplateData.get(r
						.getString(R.string.teoae_stim_rate_key)));
		checkupTemplate.TEOAE_smart_mode = (Boolean) teoaeTemplateData.get(r
				.getString(R.string.teoae_smart_key));
		checkupTemplate.TEOAE_statistic_mode = (Boolean) teoaeTemplateData
				.get(r.getString(R.string.teoae_statistic_key));

		checkupTemplate.TEOAE_freq_count_index = Integer
				.parseInt((String) teoaeTemplateData.get(r
						.getString(R.string.teoae_freq_count_index_key)));

		HashMap<String, Object> aabrTemplateData = PreferenceTemplate
				.readCurrentTemplateData(this,
						getResources().getString(
								R.string.aabr_current_template_key));

		checkupTemplate.AABR_gain = Integer
				.parseInt((String) aabrTemplateData.get(r
						.getString(R.string.aabr_volume_key)));
		checkupTemplate.AABR_electrode_scheme = Integer
				.parseInt((String) aabrTemplateData.get(r
						.getString(R.string.aabr_electrode_scheme_key)));
		checkupTemplate.AABR_stimulator_type = ((String) aabrTemplateData
				.get(r.getString(R.string.aabr_stimulator_type_key)));
		checkupTemplate.AABR_stimulus_type = Integer
				.parseInt((String) aabrTemplateData.get(r
						.getString(R.string.aabr_stimulus_type_key)));


		HashMap<String, Object> abrTemplateData = PreferenceTemplate
				.readCurrentTemplateData(this,
						getResources().getString(
								R.string.abr_current_template_key));

		checkupTemplate.ABR_weighted_averaging = (Boolean) abrTemplateData
				.get(r.getString(R.string.abr_weighted_averaging_key));
		checkupTemplate.ABR_stimulator_type = ((String) abrTemplateData
				.get(r.getString(R.string.abr_stimulator_type_key)));
		checkupTemplate.ABR_stimulus_type = Integer
				.parseInt((String) abrTemplateData.get(r
						.getString(R.string.abr_stimulus_type_key)));
		checkupTemplate.ABR_stimulus_count = Integer
				.parseInt((String) abrTemplateData.get(r
						.getString(R.string.abr_stimulus_count_key)));
		checkupTemplate.ABR_filter_type = Integer
				.parseInt((String) abrTemplateData.get(r
						.getString(R.string.abr_filter_type_key)));
		checkupTemplate.ABR_electrode_scheme = Integer
				.parseInt((String) abrTemplateData.get(r
						.getString(R.string.abr_electrode_scheme_key)));
		checkupTemplate.ABR_frequency_value = Integer
				.parseInt((String) abrTemplateData.get(r
						.getString(R.string.abr_frequency_key)));

		HashMap<String, Object> tympTemplateData = PreferenceTemplate
				.readCurrentTemplateData(this,
						getResources().getString(
								R.string.tymp_current_template_key));

		checkupTemplate.TYMP_pressure_speed = Integer
				.parseInt((String) tympTemplateData.get(r
						.getString(R.string.tymp_pressure_speed_key)));
		checkupTemplate.TYMP_signal_freq = Integer
				.parseInt((String) tympTemplateData.get(r
						.getString(R.string.tymp_signal_freq_key)));

		checkupTemplate.TYMP_start_pressure = Integer
				.parseInt((String) tympTemplateData.get(r
						.getString(R.string.tymp_start_pressure_key)));
		checkupTemplate.TYMP_stop_pressure = Integer
				.parseInt((String) tympTemplateData.get(r
						.getString(R.string.tymp_end_pressure_key)));
		checkupTemplate.TYMP_evaluate_pass_refer = (Boolean) tympTemplateData
				.get(r.getString(R.string.tymp_eval_pass_key));

		checkupTemplate.TYMP_min_pass_pressure = Integer
				.parseInt((String) tympTemplateData.get(r
						.getString(R.string.tymp_pass_min_pressure_key)));
		checkupTemplate.TYMP_max_pass_pressure = Integer
				.parseInt((String) tympTemplateData.get(r
						.getString(R.string.tymp_pass_max_pressure_key)));
		checkupTemplate.TYMP_min_pass_compliance = Float
				.parseFloat((String) tympTemplateData.get(r
						.getString(R.string.tymp_pass_min_compliance_key)));
		checkupTemplate.TYMP_max_pass_compliance = Float
				.parseFloat((String) tympTemplateData.get(r
						.getString(R.string.tymp_pass_max_compliance_key)));

		// Auto stop is set only when the template has the key; otherwise the CheckupTemplate keeps
		// its own default.
		if (tympTemplateData.containsKey(r
				.getString(R.string.tymp_auto_stop_key)))
		{
			checkupTemplate.TYMP_auto_stop = (Boolean) tympTemplateData.get(r
					.getString(R.string.tymp_auto_stop_key));
		}
		// AR is enabled only when an AR test is among the available tests and the tymp template
		// turns it on; automatic AR start also requires AR to be enabled.
		boolean isARAvailable = false;
		for (TestInfo t : Tests)
		{
			if (t.TestType == TestType.AR)
			{
				isARAvailable = true;
				break;
			}
		}
		checkupTemplate.AR_enabled = isARAvailable
								&& (Boolean) tympTemplateData.get(r
										.getString(R.string.tymp_ar_enable_key));

		checkupTemplate.TYMP_auto_ar_start = (Boolean) tympTemplateData.get(r
				.getString(R.string.tymp_auto_ar_start_key))
				&& checkupTemplate.AR_enabled;
		// A tympanometry test reads the AR template linked to the tymp settings; every other test
		// reads the current AR template.
		String arTempNameKey = getResources().getString(testType == TestType.TYMP ? R.string.tymp_ar_template_key : R.string.ar_current_template_key);
		HashMap<String, Object> arTemplate = PreferenceTemplate.readCurrentTemplateData(this, arTempNameKey);

		// With no AR template yet, the defaults are created and the read is repeated.
		if (arTemplate == null)
		{
			TYMP_AR_PreferencesActivity.initDefaultTemplates(this);
			arTemplate = PreferenceTemplate.readCurrentTemplateData(this, arTempNameKey);
		}
		// Параметры контралатерального стимулятора для обоих тестов одни
		String id = r.getString(R.string.ar_contra_stimulator_key);
		// если значение в шаблоне отсутствует или некорректно, используем стимулятор 0
		try
		{
			checkupTemplate.AR_contraStimulatorId = Long.parseLong((String) arTemplate.get(id));
		}
		catch (Exception e)
		{
			checkupTemplate.AR_contraStimulatorId = 0;
		}

		// если значение в шаблоне отсутствует или некорректно, используем интенсивность 100
		try
		{
			checkupTemplate.AR_maxIntensity = Integer.parseInt((String) arTemplate.get(r.getString(R.string.ar_max_intensity_key)));
		}
		catch (Exception e)
		{
			checkupTemplate.AR_maxIntensity = 100;
		}

		// The mode value indexes ARMode.values(), and the threshold and step are read for every
		// mode.
		checkupTemplate.AR_mode = ARMode.values()[Integer.parseInt((String) arTemplate.get(r.getString(R.string.ar_mode_key)))];
		checkupTemplate.AR_threshold = Float.parseFloat((String) arTemplate.get(r.getString(R.string.ar_volume_threshold_key)));
		checkupTemplate.AR_step = Integer.parseInt((String) arTemplate.get(r.getString(R.string.ar_step_key)));

		// Screening mode reads the threshold again; every other mode reads the manual step counts
		// for before and after.
		if (checkupTemplate.AR_mode == ARMode.Screening)
		{
			checkupTemplate.AR_threshold = Float.parseFloat((String) arTemplate.get(r.getString(R.string.ar_volume_threshold_key)));
		}
		else
		{
			checkupTemplate.AR_manualStepBeforeCount = Integer.parseInt((String) arTemplate.get(r.getString(R.string.ar_step_before_count_key)));
			checkupTemplate.AR_manualStepAfterCount = Integer.parseInt((String) arTemplate.get(r.getString(R.string.ar_step_after_count_key)));
		}

		// The sequences are stored as one string and parsed into items. Only active items are
		// copied, in their stored order, with side index 0 mapped to true; for example, three
		// items with the second inactive give an array of two.
		String itemsStr = (String) arTemplate.get(TYMP_AR_PreferencesActivity.SEQUENCES_KEY);
		SequenceItem[] seqs = AR_Sequances_PreferenceActivity.GetSequencesFromString(itemsStr);

		ArrayList<ARSequenceSettingsItem> activeSeqs = new ArrayList<>();
		for (int i = 0; i < seqs.length; i++)
		{
			if (seqs[i].IsActive)
				activeSeqs.add(new ARSequenceSettingsItem(seqs[i].StimulSideIndex == 0, seqs[i].StartIntensity,
						seqs[i].StimulType, 0));
		}
		checkupTemplate.AR_sequenceItems = new ARSequenceSettingsItem[activeSeqs.size()];
		for (int i = 0; i < activeSeqs.size(); i++)
			checkupTemplate.AR_sequenceItems[i] = activeSeqs.get(i);

		checkupTemplate.isShowSyncPeriod = (Boolean) arTemplate.get(r.getString(R.string.ar_show_sync_period_key));

		// ETF 2 speed and leap size come from their own current template and are parsed as
		// integers.
		HashMap<String, Object> etf2TemplateData = PreferenceTemplate.
				readCurrentTemplateData(this, getString(R.string.etf_2_current_template_key));
		checkupTemplate.ETF2_leapSpeed = Integer.parseInt((String) etf2TemplateData.get(getString(R.string.etf_2_speed_key)));
		checkupTemplate.ETF2_leapSize = Integer.parseInt((String) etf2TemplateData.get(getString(R.string.etf_2_leap_size_key)));

		return checkupTemplate;
	}

	/*
	 * Устанавливает значения по умолчанию для всех используемых шаблонов.
	 * Служебная функция.
	 */
	private void ensureDefaultSettings()
	{
		if (!ensureDefaultSettingsWasCalled)
		{
			ensureDefaultSettingsWasCalled = true;
			final Resources r = getResources();
			SharedPreferences prefs
					= PreferenceManager.getDefaultSharedPreferences(this);

			final String probeSensitivityKey = r
					.getString(R.string.prefs_probe_sensitivity_key);
			if (!prefs.contains(probeSensitivityKey))
			{
				prefs.edit().putString(probeSensitivityKey, "22").commit();
			}
			DPOAE_PreferencesActivity.initDefaultTemplates(this);

			TEOAE_PreferencesActivity.initDefaultTemplates(this);

			AABR_PreferencesActivity.initDefaultTemplates(this);

			ABR_PreferencesActivity.initDefaultTemplates(this);

			TYMP_PreferencesActivity.initDefaultTemplates(this);

			TYMP_AR_PreferencesActivity.initDefaultTemplates(this);

			ETF_2_PreferencesActivity.initDefaultTemplates(this);
			HeadphonesCalibrationSettings.EnsureDefaultTemplate();

			ARCorrector.loadFromPrefs();
			Log.d(TAG, "[ensureDefaultSettings] ARCorrector coeffs: " + ARCorrector.getCoeffsString());

			ABRCalibrationTemplateManager.EnsureDefaultTemplate();
		}
	}

	/**
	 * The selected id comes from Patient's own selection state; the record read for it may be
	 * null, which onSelectedPatientChanged shows as an empty name.
	 */
	private void updateSelectedPatient()
	{
		final long selectedPatientId = Patient.getSelectedPatientId();
		selectedPatient = Patient
				.readFromDb(getDatabase(), selectedPatientId);
		onSelectedPatientChanged(selectedPatient);
	}

	private String preparePatientName(final Patient pat)
	{
		// Tablets show the landscape form of the patient's name; other devices show the normal
		// display value.
		final boolean isTablet = ConfigurationUtils.isTablet();
		return !isTablet ? pat.getDisplayValue() : pat.getLandscapeDisplayValue();
	}

	/**
	 * The history button is enabled only for a selected patient who already has exams; the test
	 * buttons are then recoloured for that patient.
	 */
	private void onSelectedPatientChanged(final Patient pat)
	{
		selectedPatientName = (TextView) findViewById(R.id.selectedPatientName);
		selectedPatientName.setText(pat != null ? preparePatientName(pat) : "");
		historyBtn.setEnabled(selectedPatient != null
				&& selectedPatient.hasExams());

		updateTestStates();
	}

	/*
	 * Обновление состояний тестов (пройден/не пройден) по выбранному пациенту
	 */
	private void updateTestStates()
	{
		for (TestInfo test : Tests)
		{
			updateBackground(test);
		}
		mTabsAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns -1 when no patient is selected, so onTestClicked starts a new test without the
	 * choice dialog.
	 */
	private long getLastExamId(TestType testType, int ear, int testResult)
	{
		return selectedPatient == null ? -1 : getLastExamId(getDatabase(),
				selectedPatient.getId(), testType, ear,
				testResult);
	}

	/**
	 * Rows are matched on the test type's ordinal, so stored testId values depend on the order of
	 * TestType's constants. Results are sorted by date ascending, so the last row is the newest;
	 * -1 means no match.
	 */
	public static long getLastExamId(SQLiteDatabase database, long patientId,
			TestType testType, int ear, int testResult)
	{
		final String where = "patientId=? AND testId=? AND testResult=? AND ear=?";
		final String[] params = new String[]{Long.toString(patientId),
				Integer.toString(testType.ordinal()),
				Integer.toString(testResult), Integer.toString(ear)};
		final Cursor exams = database.query("exams",
				new String[]{"_id", "testResult"}, where, params,
				null, null, "date");

		try
		{
			if (exams.getCount() == 0) return -1;
			exams.moveToLast();
			return exams.getLong(exams.getColumnIndex("_id"));
		}
		finally
		{
			exams.close();
		}
	}

	/**
	 * Returns 1 if any exam for this test and ear succeeded, -1 if there are exams but none
	 * succeeded, and 0 if there are none or no patient is selected. For example, results 0, 2, 1
	 * give 1, while 0, 2 give -1.
	 */
	private int hasSelectedPatientSuccessResults(TestType testType, int ear)
	{
		int result = 1;
		if (selectedPatient == null)
		{
			result = 0;
		}
		else
		{
			final String where = "patientId=? AND testId=? AND ear=?";
			final String[] params = new String[]{
					Long.toString(selectedPatient.getId()),
					Integer.toString(testType.ordinal()),
					Integer.toString(ear)};
			final Cursor exams = getDatabase().query("exams",
					new String[]{"testResult"}, where, params,
					null, null, null);

			try
			{
				if (exams.getCount() == 0) return 0;
				final int testResultIndex = exams
						.getColumnIndex("testResult");

				boolean hasNonSuccessResult = false;
				while (exams.moveToNext())
				{
					final int testResultValue = exams
							.getInt(testResultIndex);
					// 1 - успешный результат
					if (testResultValue == 1)
					{
						return 1;
					}
					hasNonSuccessResult = true;
				}
				result = hasNonSuccessResult ? -1 : 1;
			}
			finally
			{
				exams.close();
			}
		}
		return result;
	}

	/**
	 * A test type without a pass/fail result gets the "view" style as soon as any exam exists;
	 * otherwise the style shows success, failure or no exam.
	 */
	private void updateBackground(TestInfo test)
	{
		final Button testButton = test.TestButton;
		final TestType testType = test.TestType;

		int testState = hasSelectedPatientSuccessResults(testType, test.Ear);

		if (testState != 0 && !Exam.hasResult(test.TestType))
		{
			testButton.setBackgroundResource(R.drawable.test_view_button);
		}
		else if (testState > 0)
		{
			testButton.setBackgroundResource(R.drawable.test_button_ok_drawable);
		}
		else if (testState < 0)
		{
			testButton.setBackgroundResource(R.drawable.test_button_no_drawable);
		}
		else
		{
			testButton.setBackgroundResource(R.drawable.test_button_none_drawable);
		}
	}

	/**
	 * Clears the stored selection, then refreshes the name, the history button and the button
	 * colours.
	 */
	public void unselectPatient(View v)
	{
		Patient.unselect();
		updateSelectedPatient();
	}

	/**
	 * The list's result has no case in onActivityResult; any new selection is picked up by
	 * updateSelectedPatient in the next onResume.
	 */
	public void onPatientListBtnClick(View view)
	{
		Intent intent = new Intent(this, PatientListActivity.class);
		startActivityForResult(intent, NAScreen2012Activity.PATIENT_LIST);
	}
}
