/*
 * Robolectric tests that drive the settings screens as a user would, through the SettingsScreens
 * helpers. Every test first calls openMain, which resets the per-process state and opens the main
 * screen, and then reaches the settings through the main screen's settings button or by building a
 * screen directly. Most taps are checked only by the intent they start; screens that hold the
 * behaviour under test are built from that intent. Bluetooth scans and pairing are played by
 * broadcasting the framework's found, pairing and bond intents and setting the shadow device and
 * adapter states. Background work is awaited by idling the main looper between short sleeps until
 * the expected toast appears.
 */
package ru.caltano.nascreen.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Collections;

import ru.caltano.nascreen.AABRTestActivity;
import ru.caltano.nascreen.AABR_Activity;
import ru.caltano.nascreen.App;
import ru.caltano.nascreen.CheckupTemplate;
import ru.caltano.nascreen.NAScreen2012Activity;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.transdata.Exporter;
import ru.caltano.print.NSPrinterAdapter;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * The settings root and the system, printer, database, data export and factory screens, reached
 * from the main screen's settings button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	// The null view argument stands for the button press. SettingsScreens.next checks that the
	// last started intent is for PreferencesActivity before building it, so this fails if the
	// click opened anything else.
	private static PreferencesActivity openRoot(NAScreen2012Activity main) {
		main.onPrefsClick(null);
		return SettingsScreens.next(main, PreferencesActivity.class).get();
	}

	// Goes through a freshly built root each time, tapping its system entry, so every call opens a
	// new root screen as well.
	private static SystemPreferencesActivity openSystem(NAScreen2012Activity main) {
		PreferencesActivity root = openRoot(main);
		SettingsScreens.tap(root, root.getString(R.string.prefs_system_key));
		return SettingsScreens.next(root, SystemPreferencesActivity.class).get();
	}

	// Preference keys are string resources, resolved through the app context so they match what
	// the screens were inflated with.
	private static String key(int id) {
		return App.getContext().getString(id);
	}

	@Test
	public void rootOpensItsScreensAndItsValuesReachTheMainScreen() throws Exception {
		NAScreen2012Activity main = SettingsScreens.openMain();
		PreferencesActivity root = openRoot(main);

		// Each started call consumes the next started intent, so it checks the screen opened by
		// the tap just before it; these screens aren't built.
		SettingsScreens.tap(root, key(R.string.prefs_system_key));
		SettingsScreens.started(root, SystemPreferencesActivity.class);
		SettingsScreens.tap(root, key(R.string.prefs_key_tests_settings));
		SettingsScreens.started(root, TestsPreferencesActivity.class);
		SettingsScreens.tap(root, key(R.string.prefs_printer_key));
		SettingsScreens.started(root, PrinterPreferencesActivity.class);

		// The probe sensitivity takes a number only; the next test is measured with it.
		EditTextPreference sensitivity = (EditTextPreference) root.findPreference(key(R.string.prefs_probe_sensitivity_key));
		// A non-number is refused: the entry's text is 22 after "high" is typed, and 30.5 then
		// shows as the summary.
		SettingsScreens.type(root, sensitivity, "high");
		assertEquals("22", sensitivity.getText());
		SettingsScreens.type(root, sensitivity, "30.5");
		assertEquals("30.5", sensitivity.getSummary());

		// A new order of the ears tells the main screen to rebuild its tabs.
		ListPreference ears = (ListPreference) root.findPreference(key(R.string.prefs_ears_displayed_order_key));
		// Choosing a new order stores a flag in the default shared preferences rather than
		// touching the main screen directly.
		SettingsScreens.choose(root, ears, "1");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(root)
				.getBoolean(key(R.string.prefs_is_changed_ears_order_key), false));

		// Export of all data asks first; with no PC paired it says so.
		SettingsScreens.tap(root, key(R.string.prefs_export_data_key));
		// The export's confirmation dialog; on OK the fresh app, with no PC paired, answers with
		// the not-selected toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SettingsScreens.idle();
		assertEquals(root.getString(R.string.prefs_device_not_selected), ShadowToast.getTextOfLatestToast());

		// nextTest taps the main screen's first test button and reads the template of the started
		// TEOAE screen; the zero delta requires exactly 30.5.
		assertEquals(30.5, SettingsScreens.nextTest(main).probeSensitivity, 0);
	}

	@Test
	public void systemSettingsOpenTheirScreensBehindTheirPasswords() throws Exception {
		NAScreen2012Activity main = SettingsScreens.openMain();
		SystemPreferencesActivity system = openSystem(main);

		// The framework's own settings pages.
		String[] pages = {Settings.ACTION_DATE_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS,
				Settings.ACTION_LOCALE_SETTINGS, Settings.ACTION_INPUT_METHOD_SETTINGS};
		// Parallel to pages by index: the i-th entry must start the i-th framework action.
		int[] entries = {R.string.prefs_datetime_key, R.string.prefs_screen_key, R.string.prefs_language_key,
				R.string.prefs_input_language_key};
		for (int i = 0; i < pages.length; i++) {
			SettingsScreens.tap(system, key(entries[i]));
			assertEquals(pages[i], shadowOf(system).getNextStartedActivity().getAction());
		}

		// Some entries are found by literal keys, as no string resource is used for them here.
		SettingsScreens.tap(system, "db_prefs_key");
		SettingsScreens.started(system, DBPreferencesActivity.class);
		SettingsScreens.tap(system, key(R.string.prefs_export_settings_key));
		SettingsScreens.started(system, DataExportPreferencesActivity.class);
		SettingsScreens.tap(system, "about_key");
		SettingsScreens.started(system, AboutActivity.class);
		SettingsScreens.tap(system, key(R.string.prefs_check_probe_key));
		SettingsScreens.started(system, CheckProbeActivity.class);
		// This unit has no tympanometry and isn't a SMART one: no daily calibration, no ABR
		// channel test, and its key file is imported here.
		assertFalse(SettingsScreens.shows(system, key(R.string.tymp_daily_calibration_key)));
		// Checked with shows, which only reads the screen's adapter and taps nothing.
		assertFalse(SettingsScreens.shows(system, key(R.string.prefs_testabr_key)));
		assertTrue(SettingsScreens.shows(system, "import_key"));

		// Factory settings: a wrong password is refused.
		SettingsScreens.tap(system, key(R.string.prefs_factory_key));
		// answerLatest writes into the first EditText found under the dialog's decor view and
		// presses OK.
		SettingsScreens.answerLatest("factory");
		assertEquals(system.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
		// After a refused password no screen has been started.
		assertNull(shadowOf(system).getNextStartedActivity());

		// Calibration: its entries open nothing until the password is given; a wrong one asks again.
		SettingsScreens.tap(system, key(R.string.prefs_calibration_key));
		// The calibration screen is built first; its password dialog appears as it opens, and that
		// dialog is kept to tell it from the next one.
		CalibrationPreferencesActivity calibration = SettingsScreens.next(system, CalibrationPreferencesActivity.class).get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		SettingsScreens.answerLatest("calibration");
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// A wrong password shows a new dialog with the error message, not the first one again.
		assertTrue(again != ask && again.isShowing());
		assertEquals(system.getString(R.string.calibration_password_dialog_error_message),
				shadowOf(again).getMessage().toString());
		// With the password not yet given, tapping an entry starts nothing.
		SettingsScreens.tap(calibration, key(R.string.prefs_abrcalibration_key));
		assertNull(shadowOf(calibration).getNextStartedActivity());
		SettingsScreens.answerLatest("PASSWORD");
		// Past the password the screen keeps the tools of the tests this unit runs: none of
		// ABR, tympanometry, reflex or ETF-2 here.
		assertEquals(0, calibration.getPreferenceScreen().getPreferenceCount());
	}

	/** A Bluetooth device in range under this name, found by a scan the screen started. */
	private static BluetoothDevice found(Activity screen, String address, String name) {
		// The device comes from the default adapter by address, and the shadow gives it the name
		// the screen filters on.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		// The found broadcast then the discovery-finished one, as a scan ends; idling lets the
		// screen's receivers run before the caller checks the list.
		screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		screen.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		SettingsScreens.idle();
		return device;
	}

	/** The device asks for the PIN, takes it and reports the bond. */
	private static void bond(Activity screen, BluetoothDevice device) {
		// The pairing request goes first so the screen can set the PIN, which the tests read back
		// from the shadow device afterwards.
		screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		SettingsScreens.idle();
		// Device and adapter are both marked bonded before the state-change broadcast, so a screen
		// reading either on that broadcast sees the bond.
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		SettingsScreens.idle();
	}

	@Test
	public void printerIsChosenAndPairedWithItsPin() throws Exception {
		NAScreen2012Activity main = SettingsScreens.openMain();
		// Bluetooth is enabled before the printer screen opens.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		PreferencesActivity root = openRoot(main);
		SettingsScreens.tap(root, key(R.string.prefs_printer_key));
		ActivityController<PrinterPreferencesActivity> controller = SettingsScreens.next(root, PrinterPreferencesActivity.class);
		PrinterPreferencesActivity printer = controller.get();

		// Printing through the print app: it isn't installed, so the screen offers it and keeps
		// the Bluetooth printers on a refusal.
		SettingsScreens.tap(printer, key(R.string.use_wifi_printer_key));
		// The negative button refuses the install offer; the scan entry must stay enabled after
		// it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		SettingsScreens.idle();
		assertTrue(printer.findPreference("scanPrintersKey").isEnabled());

		// A scan lists the printers of known types, each with the PIN it pairs with.
		SettingsScreens.tap(printer, "scanPrintersKey");
		found(printer, "00:11:22:33:44:66", "Headset");
		BluetoothDevice citizen = found(printer, "00:11:22:33:44:55", "CITIZEN SYSTEMS");
		// The headset found first isn't listed; only the printer of a known type makes an entry.
		assertEquals(1, printer.printersListCategory.getPreferenceCount());
		// The expected PIN, 4455, matches the last two octets of the address 00:11:22:33:44:55.
		assertEquals(printer.getString(R.string.printer_citizen_cmp10) + " (PIN: 4455)",
				printer.printersListCategory.getPreference(0).getTitle().toString());

		// Printer entries are keyed by their Bluetooth address.
		SettingsScreens.tap(printer, "00:11:22:33:44:55");
		bond(printer, citizen);
		assertArrayEquals("4455".getBytes(), shadowOf(citizen).getPin());
		assertEquals(printer.getString(R.string.printer_citizen_cmp10), printer.currentPrinterPrefs.getSummary());
		// The screen is left as a user leaves it before the printing side reads the choice through
		// the static getCurrentPrinterInfo.
		controller.pause().stop().destroy();

		// Printing reads the printer chosen here.
		assertEquals(NSPrinterAdapter.PrinterType.CitizenCMP10, PrinterPreferencesActivity.getCurrentPrinterInfo().second);

		// A paired printer whose name now matches no type is shown under that name.
		shadowOf(citizen).setName("Office");
		// A new screen reads the saved printer and shows its current name, "Office".
		printer = Robolectric.buildActivity(PrinterPreferencesActivity.class).setup().get();
		assertEquals("Office", printer.currentPrinterPrefs.getSummary());
		SettingsScreens.tap(printer, "scanPrintersKey");
		found(printer, "00:11:22:33:44:77", "MTP-II");
		// After a scan that doesn't find the saved printer, the summary names it as not found.
		assertEquals(printer.getString(R.string.current_printer_not_found, "Office"), printer.currentPrinterPrefs.getSummary());
	}

	/** Runs posted and background work until the latest toast says text. */
	private static void waitForToast(String text) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about ten seconds; sleeping before idling gives background
		// threads time to post their work to the main looper.
		for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			SettingsScreens.idle();
		}
		// Repeated after the loop so a timeout fails with the last toast in the message.
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	// Taps an entry that asks first and presses OK on its dialog.
	private static void confirm(PreferenceActivity screen, String entry) {
		SettingsScreens.tap(screen, entry);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SettingsScreens.idle();
	}

	@Test
	public void databaseIsPresetCopiedClearedAndCopiedBack() throws Exception {
		// External storage is mounted before the app starts; the database screen's SD entry is
		// then expected to be enabled.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NAScreen2012Activity main = SettingsScreens.openMain();
		// The database starts from the one the app ships: the app's schema at version 3, empty.
		SQLiteDatabase db = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
		assertEquals(NAScreenSQLiteOpenHelper.DB_VERSION, db.getVersion());
		assertTrue(NAScreenSQLiteOpenHelper.isTableEmpty("patients"));
		assertTrue(NAScreenSQLiteOpenHelper.isTableEmpty("exams"));
		// One patient, "Ada", marks the data that must survive the export, the removal and the
		// import.
		ContentValues patient = new ContentValues();
		patient.put("name", "Ada");
		db.insert("patients", null, patient);

		SystemPreferencesActivity system = openSystem(main);
		SettingsScreens.tap(system, "db_prefs_key");
		DBPreferencesActivity database = SettingsScreens.next(system, DBPreferencesActivity.class).get();
		assertTrue(database.useSDPref.isEnabled());

		SettingsScreens.tap(database, key(R.string.db_export_key));
		waitForToast(database.getString(R.string.db_copying_completed));
		// The export writes a non-empty database file under the external path.
		assertTrue(new File(NAScreenSQLiteOpenHelper.EXTERNAL_PATH, NAScreenSQLiteOpenHelper.DB_NAME).length() > 0);

		confirm(database, key(R.string.db_remove_data_key));
		waitForToast(database.getString(R.string.db_removing_data_completed));
		assertTrue(NAScreenSQLiteOpenHelper.isTableEmpty("patients"));

		// The import ends with the same toast text as the export; without the reset, waitForToast
		// would return at once on the export's old toast.
		ShadowToast.reset();
		confirm(database, key(R.string.db_import_key));
		waitForToast(database.getString(R.string.db_copying_completed));
		Cursor names = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext())
				.query("patients", new String[] {"name"}, null, null, null, null, null);
		assertTrue(names.moveToFirst());
		// The patient removed before the import is back, so the import restored the exported copy.
		assertEquals("Ada", names.getString(0));
		names.close();
	}

	@Test
	public void dataExportPairsThePcThatTheExportUses() throws Exception {
		NAScreen2012Activity main = SettingsScreens.openMain();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		SystemPreferencesActivity system = openSystem(main);
		SettingsScreens.tap(system, key(R.string.prefs_export_settings_key));
		ActivityController<DataExportPreferencesActivity> controller = SettingsScreens.next(system, DataExportPreferencesActivity.class);
		DataExportPreferencesActivity export = controller.get();
		// With nothing paired, the summary uses the same empty text as the printer screen.
		assertEquals(export.getString(R.string.current_printer_empty), export.currentDevicePrefs.getSummary());

		SettingsScreens.tap(export, key(R.string.prefs_export_scan_devices_key));
		BluetoothDevice pc = found(export, "00:1A:7D:DA:71:13", "Surgery PC");
		SettingsScreens.tap(export, "00:1A:7D:DA:71:13");
		bond(export, pc);
		// This PC pairs with the PIN 0000, unlike the printer's address-based one.
		assertArrayEquals("0000".getBytes(), shadowOf(pc).getPin());
		assertEquals("Surgery PC", export.currentDevicePrefs.getSummary());
		controller.pause().stop().destroy();

		// The export of all data now goes to that PC rather than saying none is chosen.
		int toasts = ShadowToast.shownToastCount();
		new Exporter(system);
		SettingsScreens.idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		// A newly built screen still shows the PC, so the choice was saved and not only held by
		// the closed screen.
		export = Robolectric.buildActivity(DataExportPreferencesActivity.class).setup().get();
		assertEquals("Surgery PC", export.currentDevicePrefs.getSummary());
	}

	@Test
	public void factorySettingsRunTheAabrBatchTest() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File card = Environment.getExternalStorageDirectory();
		// Two recordings, one per folder, are written before the app starts; their content is
		// arbitrary.
		for (String name : new String[] {"Deaf/quiet.aabr", "Normal/calm.aabr"}) {
			File file = new File(card, name);
			file.getParentFile().mkdirs();
			new FileWriter(file).append("recording").close();
		}
		NAScreen2012Activity main = SettingsScreens.openMain();
		SystemPreferencesActivity system = openSystem(main);
		// Past its password the system settings open the factory screen.
		FactoryPreferencesActivity factory = Robolectric.buildActivity(FactoryPreferencesActivity.class,
				new Intent(system, FactoryPreferencesActivity.class)).setup().get();
		// One box per test, ticked as the test access has it.
		assertEquals(TestAccessHelper.TestDescriptors.length, factory.availableTestsCategory.getPreferenceCount());
		for (int i = 0; i < TestAccessHelper.TestDescriptors.length; i++)
			assertEquals(TestAccessHelper.IsTestAvailable(TestAccessHelper.TestDescriptors[i].Type),
					((CheckBoxPreference) factory.availableTestsCategory.getPreference(i)).isChecked());

		SettingsScreens.tap(factory, key(R.string.prefs_aabrtest_key));
		AABRTestActivity batch = SettingsScreens.next(factory, AABRTestActivity.class).get();
		// Each file is run by the AABR screen in its debug mode, with the current AABR template.
		Intent run = SettingsScreens.started(batch, AABR_Activity.class);
		// The run names the file by its folder and base name, without the extension, and the Deaf
		// file comes first.
		assertEquals("Deaf/quiet", run.getStringExtra("FILE_NAME"));
		assertTrue(run.getBooleanExtra("DEBUG_TEST", false));
		assertEquals(35, ((CheckupTemplate) run.getSerializableExtra(AABRTestActivity.EXTRA_CHECKUP_TEMPLATE)).AABR_gain);
		// The first run returns a failed result with two artifacts; the second gives no artifact
		// count, and the log shows 0 for it.
		shadowOf(batch).receiveResult(run, Activity.RESULT_OK,
				new Intent().putExtra("PASS_RESULT", 0).putExtra("ARTIFACT_COUNT", 2));
		SettingsScreens.idle();
		run = SettingsScreens.started(batch, AABR_Activity.class);
		assertEquals("Normal/calm", run.getStringExtra("FILE_NAME"));
		shadowOf(batch).receiveResult(run, Activity.RESULT_OK, new Intent().putExtra("PASS_RESULT", 1));
		SettingsScreens.idle();
		// After the two files no third run starts.
		assertNull(shadowOf(batch).getNextStartedActivity());

		// Each count covers one run: 0 of 1 with the failed result, 1 of 1 with the passed one.
		assertEquals("0 of 1", ((TextView) batch.findViewById(R.id.textView_results1)).getText().toString());
		assertEquals("1 of 1", ((TextView) batch.findViewById(R.id.textView_results2)).getText().toString());
		// The batch writes its log to the top of external storage, one line per file with its
		// result and artifact count.
		String log = new String(Files.readAllBytes(new File(card, "AABR_testing_log.txt").toPath()));
		assertTrue(log, log.contains("quiet.aabr', result: failed, artifact: 2"));
		assertTrue(log, log.contains("calm.aabr', result: passed, artifact: 0"));
	}

	@Test
	public void factorySerialNumberBelowItsRangeIsKeptAsTheLimit() throws Exception {
		NAScreen2012Activity main = SettingsScreens.openMain();
		// The system screen serves only as the context of the intent that builds the factory
		// screen.
		FactoryPreferencesActivity factory = Robolectric.buildActivity(FactoryPreferencesActivity.class,
				new Intent(openSystem(main), FactoryPreferencesActivity.class)).setup().get();
		EditTextPreference serial = (EditTextPreference) factory.findPreference(key(R.string.prefs_serial_number_key));
		// A serial number of 0 is below the range; the text, summary, stored preference and serial
		// file all hold 1.
		SettingsScreens.type(factory, serial, "0");
		assertEquals("1", serial.getText());
		assertEquals("1", serial.getSummary());
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(factory).getString(serial.getKey(), null));
		assertEquals("1", TestAccessHelper.ReadSerialNumberFromFile());
		// The serial file is removed so other tests don't read this number.
		new File(TestAccessHelper.SN_FILE_NAME).delete();
	}
}
