/*
 * Checks Bluetooth export to a Pc peer through the real settings screens. The test seeds two
 * patients, only the first with a saved TEOAE exam, and selects the second. It then picks the peer
 * in the export settings and turns on automatic export. Handing the main screen a TEOAE result
 * sends a file holding only the selected patient with that one exam. The export-all action on the
 * settings root then sends a second file with both patients. exported polls the peer until it has
 * rebuilt the next file and returns that file's patient array.
 */
package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.CheckBoxPreference;
import android.support.v4.view.ViewPager;
import android.widget.TableRow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.caltano.btpeer.Pc;
import ru.caltano.btpeer.ShadowPeerAdapter;
import ru.caltano.btpeer.ShadowPeerDevice;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.prefs.DataExportPreferencesActivity;
import ru.caltano.nascreen.prefs.PreferencesActivity;
import ru.caltano.nascreen.prefs.SystemPreferencesActivity;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * Job 16: with the PC chosen in the export settings and automatic export on, an exam the main
 * screen saves goes to the stand-in PC at once; the settings root exports all patients. The PC
 * rebuilds each gzipped file (target/pc/).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class, ShadowPeerAdapter.class,
		ShadowPeerDevice.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

	@Test
	public void savedExamAndAllPatientsReachThePc() throws Exception {
		Host.prepare();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Pc pc = new Pc("00:11:22:33:44:AA", "OFFICE-PC");
		NAScreenSQLiteOpenHelper.ClearDB();
		SQLiteDatabase db = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
		// Saved straight to the database with one exam, so the first file, holding one patient,
		// shows that automatic export covered the selected patient only.
		Patient earlier = new Patient("P-0", "Boris", "Petrov", 1230768000000L, 0, "", null, null);
		earlier.save(db);
		PrintTest.teoaeExam(earlier.getId()).save(db);
		Patient patient = new Patient("P-1", "Anna", "Ivanova", 1262304000000L, 1, "", null, null);
		patient.save(db);
		// Selected before the main screen is built, so the screen opens on this patient and the
		// saved result belongs to it.
		Patient.select(patient.getId());

		NAScreen2012Activity main = Robolectric.buildActivity(NAScreen2012Activity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// Walks from the root settings screen through the system settings into the export
		// settings, each reached by clicking its preference key.
		main.onPrefsClick(null);
		PreferencesActivity root = PrintTest.next(main, PreferencesActivity.class);
		SystemPreferencesActivity system = PrintTest.next(
				PrintTest.click(root, R.string.prefs_system_key), SystemPreferencesActivity.class);
		DataExportPreferencesActivity export = PrintTest.next(
				PrintTest.click(system, R.string.prefs_export_settings_key), DataExportPreferencesActivity.class);
		PrintTest.click(export, R.string.prefs_export_scan_devices_key);
		// The scanned peer is listed under its address, and clicking that entry picks it as the
		// export target.
		PrintTest.click(export, pc.device.getAddress());
		((CheckBoxPreference) export.findPreference(export.getString(R.string.prefs_auto_export_key)))
				.setChecked(true);

		// A TEOAE test started from the main screen hands its exam back; the main screen saves it.
		ViewPager pager = main.findViewById(R.id.pager);
		((TableRow) pager.findViewById(R.id.row_1)).getChildAt(0).performClick();
		// Only the started intent is needed; the test screen itself is never built. Its result is
		// fed back with RESULT_OK and a TEOAE exam, as that screen would return it.
		Intent test = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(test, Activity.RESULT_OK,
				new Intent().putExtra("RESULT_EXAM_DATA", PrintTest.teoaeExam(patient.getId())));
		// The first file carries just the selected patient with the one exam just handed back; the
		// earlier patient's exam is not in it.
		JSONArray patients = exported(pc);
		assertEquals(1, patients.length());
		assertEquals("Anna", patients.getJSONObject(0).getString("firstname"));
		assertEquals(1, patients.getJSONObject(0).getJSONArray("examinations").length());

		// The root screen built above is still alive, so its export-all preference can be clicked,
		// and its confirmation dialog is accepted.
		PrintTest.click(root, R.string.prefs_export_data_key);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		patients = exported(pc);
		assertEquals(2, patients.length());
		// The assert expects the earlier-saved patient first.
		assertEquals("Boris", patients.getJSONObject(0).getString("firstname"));
		assertEquals("Anna", patients.getJSONObject(1).getString("firstname"));
	}

	/** Runs the app until the PC has rebuilt the next file; its patients. */
	private static JSONArray exported(Pc pc) throws Exception {
		String file = null;
		// Polls for up to 30 s, running main-looper work between calls to the peer's file, and
		// stops at the first non-null file.
		for (long end = System.currentTimeMillis() + 30000; file == null && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			file = pc.file(20);
		}
		// A final idle lets main-thread work that follows the transfer run before the caller goes
		// on.
		ShadowLooper.idleMainLooper();
		assertNotNull(file);
		return new JSONObject(file).getJSONArray("patients");
	}
}
