/*
 * Prints a saved TEOAE exam, opened from the history, to each of seven Bluetooth printers in turn,
 * choosing each one in the printer settings. For each, it checks the page that comes back for its
 * width in dots, its height and its amount of black. It then switches the setting to the print app
 * and checks the intent that carries the exam as JSON. A second test turns Bluetooth support off
 * before Print on a reflex decay exam and checks that nothing happens. saveExam stores and selects
 * a patient with one exam before the main screen is built. next builds whichever screen was
 * started last, and click calls a preference's click listener directly.
 */
package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.awt.image.BufferedImage;
import java.util.function.LongFunction;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import ru.caltano.btpeer.Printer;
import ru.caltano.btpeer.ShadowPeerAdapter;
import ru.caltano.btpeer.ShadowPeerDevice;
import ru.caltano.nascreen.db.ARExam;
import ru.caltano.nascreen.db.DecayExam;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.db.TEOAEExam;
import ru.caltano.nascreen.prefs.PreferencesActivity;
import ru.caltano.nascreen.prefs.PrinterPreferencesActivity;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * Job 15: a saved exam is printed from its screen (opened from the history) to the printer
 * chosen in the printer settings, one of each kind the app drives, then to the print app. The
 * stand-in printers turn what they get back into pictures in target/printer/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class, ShadowPeerAdapter.class,
		ShadowPeerDevice.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {

	@Test
	public void examPrintsOnEachPrinterKindAndThroughThePrintApp() throws Exception {
		Host.prepare();
		// The printers can only be found and reached while the adapter is on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Names the printer settings know: S'print, Citizen CMP-20, MYprinter, SPrin, Xinye, POS-58, Scrybe.
		String[] names = {"S'print-BT", "Mobile Printer", "MYPrinter", "BT SPP", "Printer001",
				"BlueTooth Printer", "BTPrinter"};
		// Widths line up by index with names, so each page is checked against its own printer's
		// width.
		int[] dotsWide = {144, 192, 192, 384, 192, 192, 192};
		Printer[] printers = new Printer[names.length];
		for (int i = 0; i < names.length; i++)
			printers[i] = new Printer("00:11:22:33:44:0" + i, names[i]);
		// The exam is saved before the main screen is built, so the history lists it.
		saveExam(PrintTest::teoaeExam);

		NAScreen2012Activity main = Robolectric.buildActivity(NAScreen2012Activity.class).setup().get();
		ShadowLooper.idleMainLooper();
		main.onPrefsClick(null);
		PreferencesActivity root = next(main, PreferencesActivity.class);
		// click returns the settings screen so that next can read the printer settings screen it
		// started.
		PrinterPreferencesActivity printerPrefs = next(click(root, R.string.prefs_printer_key),
				PrinterPreferencesActivity.class);
		// After the scan each printer shows up as a preference keyed by its address, which the
		// loop clicks to choose it.
		click(printerPrefs, "scanPrintersKey");

		main.onHistoryClick(null);
		HistoryActivity history = next(main, HistoryActivity.class);
		// examRow skips group headers, since only an exam row opens the exam screen.
		history.examListView.performItemClick(null, examRow(history), 0);
		TEOAE_Activity exam = next(history, TEOAE_Activity.class);

		for (int i = 0; i < printers.length; i++) {
			click(printerPrefs, printers[i].device.getAddress());
			exam.findViewById(R.id.buttonTEprint).performClick();
			// Waits for what the chosen printer received and returns it as a picture, or null if
			// nothing came; the assertion that follows catches null.
			BufferedImage page = printers[i].take(60);
			ShadowLooper.idleMainLooper();
			assertNotNull(names[i], page);
			assertEquals(names[i], dotsWide[i], page.getWidth());
			// A page taller than 200 dots with over 500 black dots shows that the exam was printed
			// and the page is not blank.
			assertTrue(names[i], page.getHeight() > 200 && blackDots(page) > 500);
		}

		// With the print app (installed) as the setting, the exam goes to it as JSON.
		PackageInfo printApp = new PackageInfo();
		printApp.packageName = "com.caltano.aprint";
		// The print app option is only used when the package manager lists this package.
		shadowOf(main.getPackageManager()).installPackage(printApp);
		CheckBoxPreference usePrintApp = (CheckBoxPreference) printerPrefs.findPreference(
				printerPrefs.getString(R.string.use_wifi_printer_key));
		// The change listener is asked first, and the box is checked only if it accepts.
		if (usePrintApp.getOnPreferenceChangeListener().onPreferenceChange(usePrintApp, true))
			usePrintApp.setChecked(true);
		exam.findViewById(R.id.buttonTEprint).performClick();
		Intent print = shadowOf(exam).getNextStartedActivity();
		assertEquals("com.caltano.aprint.PrintActivity", print.getComponent().getClassName());
		// PRINT_DATA holds a PATIENTS array; its first entry has a PATIENT object and an EXAMS
		// array.
		JSONObject patient = new JSONObject(print.getStringExtra("PRINT_DATA"))
				.getJSONArray("PATIENTS").getJSONObject(0);
		assertEquals("Anna", patient.getJSONObject("PATIENT").getString("NAME"));
		// The exam type is sent as the enum's ordinal.
		assertEquals(Exam.TestType.TEOAE.ordinal(),
				patient.getJSONArray("EXAMS").getJSONObject(0).getInt("TYPE"));
	}

	/**
	 * On a device without Bluetooth, Print on a saved reflex decay exam opened from the history
	 * does nothing: the screen stays open, and nothing is started.
	 */
	@Test
	public void printWithoutBluetoothLeavesTheScreenOpen() throws Exception {
		Host.prepare();
		saveExam(PrintTest::decayExam);
		NAScreen2012Activity main = Robolectric.buildActivity(NAScreen2012Activity.class).setup().get();
		ShadowLooper.idleMainLooper();
		main.onHistoryClick(null);
		HistoryActivity history = next(main, HistoryActivity.class);
		history.examListView.performItemClick(null, examRow(history), 0);
		DECAY_Activity decay = next(history, DECAY_Activity.class);

		// Support is turned off only after the screen is open, so only the Print click meets it.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertTrue(decay.findViewById(R.id.buttonPrint).isEnabled());
		decay.findViewById(R.id.buttonPrint).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(decay.isFinishing());
		assertNull(shadowOf(decay).getNextStartedActivity());
	}

	/** A patient with an exam, saved as the main screen saves them, and selected. */
	private static void saveExam(LongFunction<Exam> exam) throws Exception {
		SQLiteDatabase db = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
		Patient patient = new Patient("P-1", "Anna", "Ivanova", 1262304000000L, 1, "", null, null);
		patient.save(db);
		Patient.select(patient.getId());
		// The exam is built for the new patient's id and saved in the same database.
		exam.apply(patient.getId()).save(db);
	}

	/** Reflex decay in the left ear: 1 s before, 10 s of stimulus, 5 s after, 20 samples a second. */
	static DecayExam decayExam(long patientId) {
		CheckupTemplate template = new CheckupTemplate();
		template.DECAY_stimType = ARExam.ARStimType._1000Hz;
		template.DECAY_stimDuration = 10;
		DecayExam.DecayTestData data = new DecayExam.DecayTestData();
		data.setBaseVolume(1);
		for (int i = 0; i < 320; i++)
			data.getData().add(i < 20 || i >= 220 ? 1 : 0.9 + 0.05 * (i - 20) / 200);
		return new DecayExam(patientId, Exam.TestType.Decay, CheckupTemplate.EAR_LEFT, 0,
				System.currentTimeMillis(), new DecayExam.DecayTestSettings(template), data);
	}

	static TEOAEExam teoaeExam(long patientId) {
		double fs = 46875;
		// At 46875 Hz, 4 ms is 187.5 samples, cut to 187, so each response buffer holds 937−187 =
		// 750 samples.
		int epoch = 937, stimulus = (int) (fs * 0.004);
		double[] a = new double[epoch - stimulus], b = new double[a.length], stim = new double[stimulus];
		for (int i = 0; i < a.length; i++) {
			a[i] = 40 * Math.sin(i * 0.3) * Math.exp(-i / 200.0);
			// b follows a at 0.9 of its size, plus a small cosine, so the two buffers are close
			// but not equal.
			b[i] = 0.9 * a[i] + Math.cos(i * 1.7);
		}
		for (int i = 0; i < stim.length; i++)
			stim[i] = 3000 * Math.sin(i * 0.5) * Math.exp(-i / 20.0);
		TEOAEExam.TEOAETestSettings settings = new TEOAEExam.TEOAETestSettings(fs, 6, 0.001, 0.001,
				0, epoch, 6, 22, false, 0, 0, 0);
		TEOAEExam.TEOAETestData data = new TEOAEExam.TEOAETestData(200, 3, 95, null, -2.5, 8.5,
				new double[] {9, 8, 7, 6, 5, 4}, stim, a, b, 0.9, 95,
				new boolean[] {true, true, true, true, true, false});
		return new TEOAEExam(patientId, Exam.TestType.TEOAE, 1, 1, System.currentTimeMillis(),
				settings, data);
	}

	/** Builds the screen the activity started last, as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// Takes the last started intent off the queue and checks that it is for the expected
		// screen. The looper is idled after setup so the screen's posted work has run.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	// Looks up the key by its resource id and returns the screen, so the call can be passed
	// straight to next.
	static Activity click(PreferenceActivity screen, int key) {
		click(screen, screen.getString(key));
		return screen;
	}

	static void click(PreferenceActivity screen, String key) {
		Preference preference = screen.findPreference(key);
		// The click listener is called directly rather than through the preference screen. The
		// looper is then idled so work it posts has run.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		ShadowLooper.idleMainLooper();
	}

	private static int examRow(HistoryActivity history) {
		int row = 0;
		// Moves past group headers until the first exam row.
		while (history.examsAdapter.getItem(row).isGroupHeader)
			row++;
		return row;
	}

	private static int blackDots(BufferedImage page) {
		int dots = 0;
		for (int y = 0; y < page.getHeight(); y++)
			for (int x = 0; x < page.getWidth(); x++)
				if ((page.getRGB(x, y) & 0xFFFFFF) == 0)
					dots++;
		return dots;
	}
}
