/*
 * Drives the app's data transfer service over Bluetooth through a Pc peer. connect builds the main
 * screen, takes the service intent that screen started, starts that service and has the peer
 * connect. ask then sends one JSON command at a time, tagged with a fresh commandGuid, and pumps
 * the main looper until the matching reply arrives. The first test walks the user, facility, risk,
 * table, exam-making, clearing and licence commands, checking each answer against the replies and
 * the app's database, preferences and screen. The second checks multi-byte text that straddles a
 * read boundary.
 */
package ru.caltano.nascreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import ru.caltano.btpeer.Pc;
import ru.caltano.btpeer.ShadowPeerAdapter;
import ru.caltano.btpeer.ShadowPeerDevice;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.prefs.PreferenceTemplate;
import ru.caltano.nascreen.prefs.PreferenceTemplateManager;
import ru.caltano.nascreen.transdata.NAScreenDataTransferService;
import ru.caltano.usbunit.ShadowUnitConnection;
import ru.caltano.usbunit.ShadowUnitRequest;

/**
 * Job 17: the stand-in PC connects to the data transfer service the main screen starts and sends
 * its JSON commands; the replies it reads and the app's state answer them. GDT_MAKE_EXAM selects
 * the patient and the test's template on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUnitConnection.class, ShadowUnitRequest.class, ShadowPeerAdapter.class,
		ShadowPeerDevice.class}, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataTransferTest {

	// The peer that plays the PC, set by connect. Each test must call connect before any ask and
	// disconnect the peer at its end.
	private Pc pc;
	// Counter behind each command's commandGuid ("g1", "g2", ...). JUnit makes a new instance for
	// each test, so numbering restarts at g1 in each test, and ask checks that every reply echoes
	// the guid it was sent.
	private int guid;

	// Each command is checked for result 0, with two exceptions: the SELECT after DELETE expects
	// 2, and the licence change with a wrong password expects 1. Each SET is checked by reading it
	// back through its GET.
	@Test
	public void pcCommandsAreAnsweredFromTheApp() throws Exception {
		Application app = Host.prepare();
		NAScreen2012Activity main = connect(app);

		ask("{command:'SET_USER', UserData:{Id:'u1', FirstName:'Olga', LastName:'Sokolova', Post:'nurse'}}", 0);
		assertEquals("Olga", ask("{command:'GET_USER'}", 0).getJSONObject("UserData").getString("FirstName"));
		ask("{command:'SET_FACILITY', facility:{Id:'f1', Description:'Clinic 5'}}", 0);
		assertEquals("Clinic 5",
				ask("{command:'GET_FACILITY'}", 0).getJSONObject("facility").getString("Description"));
		ask("{command:'SET_DEFAULT_RISKS', risks:[{Id:'r1', Description:'Family history', Value:1}]}", 0);
		assertEquals("r1",
				ask("{command:'GET_DEFAULT_RISKS'}", 0).getJSONArray("risks").getJSONObject(0).getString("Id"));

		// Both values are epoch milliseconds, sent as bare JSON numbers into the patient's
		// birthday and last_edit_date.
		long now = System.currentTimeMillis();
		long birthday = new SimpleDateFormat("yyyy-MM-dd").parse("2010-01-01").getTime();
		ask("{command:'INSERT', table:'patients', removePatientWithSamePid:false, values:{name:'Ivan', "
				+ "lastname:'Orlov', pid:'P-7', birthday:" + birthday + ", sex:1, last_edit_date:" + now + "}}", 0);
		// SELECT replies with rows as arrays whose cells follow the requested columns. Row 0
		// therefore holds _id at index 0 and name at index 1.
		JSONArray rows = ask("{command:'SELECT', table:'patients', columns:['_id','name'], where:'pid=?', "
				+ "args:['P-7']}", 0).getJSONArray("rows");
		long patientId = rows.getJSONArray(0).getLong(0);
		assertEquals("Ivan", rows.getJSONArray(0).getString(1));
		// The exam row's settings and testData carry the serialized strings of a TEOAE exam built
		// by PrintTest. testId carries the enum ordinal, while GDT_MAKE_EXAM below names the type
		// by its code.
		JSONObject exam = new JSONObject().put("patientId", patientId)
				.put("testId", Exam.TestType.TEOAE.ordinal()).put("ear", 0).put("testResult", 1)
				.put("date", now).put("lastEditDate", now)
				.put("settings", PrintTest.teoaeExam(patientId).getSettingsString())
				.put("testData", PrintTest.teoaeExam(patientId).getTestDataString());
		ask("{command:'INSERT', table:'exams', values:" + exam + "}", 0);
		rows = ask("{command:'SELECT', table:'exams', where:'patientId=?', args:['" + patientId + "']}", 0)
				.getJSONArray("rows");
		assertEquals(1, rows.length());
		ask("{command:'DELETE', table:'exams', where:'patientId=?', args:['" + patientId + "']}", 0);
		// After DELETE, the same SELECT is expected to answer with result 2 rather than 0.
		ask("{command:'SELECT', table:'exams', where:'patientId=?', args:['" + patientId + "']}", 2);

		// Index 1 takes the second TEOAE template in the stored list.
		PreferenceTemplate template = PreferenceTemplateManager.getPreferenceTemplates("TEOAE",
				PreferenceManager.getDefaultSharedPreferences(app)).get(1);
		// The patient is described by the same pid, names and birth date as the inserted row. The
		// asserts that follow check three things: the selected id is that row's _id, the main
		// screen shows the name, and the TEOAE current-template preference holds this template's
		// id.
		ask("{command:'GDT_MAKE_EXAM', patient:{firstname:'Ivan', lastname:'Orlov', dateOfBirth:'2010-01-01', "
				+ "pid:'P-7'}, exam:{type:" + Exam.TestType.TEOAE.getCode() + ", template:'" + template.GetName()
				+ "'}}", 0);
		assertEquals(patientId, Patient.getSelectedPatientId());
		assertTrue(((TextView) main.findViewById(R.id.selectedPatientName)).getText().toString().contains("Ivan"));
		assertEquals(template.templateId, PreferenceManager.getDefaultSharedPreferences(app)
				.getString("TEOAE_CURRENT_TEMPLATE", null));

		// Checked here on the patients table, which held the inserted patient.
		ask("{command:'CLEAR_DATABASE'}", 0);
		assertTrue(NAScreenSQLiteOpenHelper.isTableEmpty("patients"));

		// The tests' licence: it is read out, and a change needs the factory password.
		JSONObject info = ask("{command:'GET_AVAILABLE_TESTS_INFO'}", 0);
		assertNotNull(info.opt("TEOAE"));
		// A change with a wrong password must answer 1 and leave TYMP as the earlier read gave it.
		// String.valueOf turns a missing key into "null" on both sides, so the comparison still
		// works when TYMP is absent.
		ask("{command:'SET_AVAILABLE_TESTS_INFO', password:'guess', TYMP:true}", 1);
		assertEquals(String.valueOf(info.opt("TYMP")),
				String.valueOf(ask("{command:'GET_AVAILABLE_TESTS_INFO'}", 0).opt("TYMP")));
		pc.disconnect();
	}

	/**
	 * A patient the PC inserts with a Russian name after a long comment, so that the name's second
	 * letter is split between the app's 1024-byte reads, reads back with the name as sent.
	 */
	@Test
	public void russianNameSplitBetweenReadsArrivesWhole() throws Exception {
		connect(Host.prepare());
		String insert = "{command:'INSERT', table:'patients', removePatientWithSamePid:false, "
				+ "values:{comment:'%s', name:'Иван', lastname:'Орлов', pid:'P-8'}}";
		String sent = new JSONObject(String.format(insert, "")).toString();
		// With a comment of 1021 - at ASCII characters, the name starts at byte 1021. Its first
		// letter then fills bytes 1021–1022 and its second 1023–1024, straddling the first
		// 1024-byte read and the next. The 32-character sentence repeated 40 times gives 1280
		// characters, enough while at is at most 1021.
		int at = sent.substring(0, sent.indexOf("Иван")).getBytes(StandardCharsets.UTF_8).length;
		// The comment puts the two bytes of 'в' at 1023 and 1024.
		ask(String.format(insert, "Called back for a second check. ".repeat(40).substring(0, 1021 - at)), 0);
		JSONArray rows = ask("{command:'SELECT', table:'patients', columns:['name'], where:'pid=?', args:['P-8']}", 0)
				.getJSONArray("rows");
		// This fails if each read's bytes are decoded separately, since the split two-byte letter
		// would not survive.
		assertEquals("Иван", rows.getJSONArray(0).getString(0));
		pc.disconnect();
	}

	/** Starts the main screen and the data transfer service it starts, and connects the PC to it. */
	private NAScreen2012Activity connect(Application app) throws Exception {
		// Bluetooth is turned on first, ahead of the peer, the main screen and the service.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		pc = new Pc("00:11:22:33:44:AA", "OFFICE-PC");
		// Every call starts from an empty database, so the patient inserted later is the only one
		// with its pid.
		NAScreenSQLiteOpenHelper.ClearDB();
		NAScreen2012Activity main = Robolectric.buildActivity(NAScreen2012Activity.class).setup().get();
		// The main screen starts the service itself. The test takes that intent rather than
		// building its own, and fails if the first started service is anything else.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(NAScreenDataTransferService.class.getName(), service.getComponent().getClassName());
		// Robolectric does not run a started service by itself, so the service is built from the
		// intent and given one start command (flags 0, start id 1) before the peer connects.
		Robolectric.buildService(NAScreenDataTransferService.class, service).create().startCommand(0, 1);
		pc.connectToService();
		return main;
	}

	/** Sends a command and runs the app until its reply comes; checks the reply's result. */
	private JSONObject ask(String command, int result) throws Exception {
		JSONObject json = new JSONObject(command).put("commandGuid", "g" + (++guid));
		pc.send(json);
		JSONObject reply = null;
		// Polls for up to 10 s of wall time. Each pass runs the queued main-looper work, then
		// takes a reply if the peer has one, and sleeps 5 ms after an empty poll.
		for (long end = System.currentTimeMillis() + 10000; reply == null && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			reply = pc.reply();
			if (reply == null)
				Thread.sleep(5);
		}
		// One more idle, so main-thread work that follows the reply has run before the caller
		// checks the screen or preferences.
		ShadowLooper.idleMainLooper();
		assertNotNull(command, reply);
		// A reply belonging to another command, such as one left over from an earlier ask, fails
		// here.
		assertEquals(json.getString("commandGuid"), reply.getString("commandGuid"));
		// The command text is the failure message, so a wrong result names the command that got
		// it.
		assertEquals(command, result, reply.getInt("result"));
		return reply;
	}
}
