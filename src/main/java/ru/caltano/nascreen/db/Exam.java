/*
 * Maps screening exams to and from the SQLite exams table and to a JSON export form. Rows are read
 * through getExam, getExamsByPatient or createFromCursor, which pass the columns to createExam.
 * createExam picks a subclass by testId, and that subclass's constructor runs init, which parses
 * settings and, unless deferred, test data through the abstract parsers. Writing goes the other
 * way: save builds ContentValues from the fields and from the subclass's settings and test-data
 * strings, then updates the row if the id exists or inserts a new one. The testId column holds the
 * TestType ordinal, while the JSON export uses the TestType code.
 */
package ru.caltano.nascreen.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.AABR_Activity;
import ru.caltano.nascreen.ABR_Activity;
import ru.caltano.nascreen.AR_Activity;
import ru.caltano.nascreen.App;
import ru.caltano.nascreen.DECAY_Activity;
import ru.caltano.nascreen.DPOAE_Activity;
import ru.caltano.nascreen.ETF2_Activity;
import ru.caltano.nascreen.ETF_Activity;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.TEOAE_Activity;
import ru.caltano.nascreen.TYMP_Activity;

/**
 * Subclasses supply the four abstract methods that parse and produce the settings and test-data
 * text; those two strings are the only per-type parts of a row.
 */
public abstract class Exam implements Serializable {

	
	
	private static final long serialVersionUID = -7249704306295062516L;
	protected long id;
	protected long patientId;
	/**
	 * TestType ordinal in declaration order, not its code: AABR is stored as 2 but exported as
	 * type 1.
	 */
	protected int testId;
	/**
	 * Stored as given; getJSONObject exports 0 as 1 and every other value, not just 1, as 0.
	 */
	protected int ear;
	protected int testResult;
	protected long date;
	/**
	 * Milliseconds since the epoch; stays 0 on objects from the short constructor, is restored
	 * from the row by createExam, and is restamped by save when it updates an existing row.
	 */
	protected long lastEditDate;
	/**
	 * Written to the stage column by getContentValues; in this file it is set only through
	 * setStage.
	 */
	protected int stage;
	/**
	 * The full init sets this to User.getCurrentUser(); createExam replaces it with the screener
	 * stored in the row when that column is not NULL.
	 */
	protected User screener;
	
	// Table name
	public static final String TABLE_NAME = "exams";
	
	// Columns
	public static final String ID_COLUMN = "_id";
	public static final String PATIENT_ID_COLUMN = "patientId";
	public static final String TEST_ID_COLUMN = "testId";
	public static final String EAR_COLUMN = "ear";
	public static final String DATE_COLUMN = "date";
	public static final String LAST_EDIT_DATE_COLUMN = "lastEditDate";
	public static final String TEST_DATA_COLUMN = "testData";
	public static final String SETTINGS_COLUMN = "settings";
	public static final String TEST_RESULT_COLUMN = "testResult";
	public static final String SCREENER_COLUMN = "screener";
	public static final String STAGE_COLUMN = "stage";
	
	public static final String RESULT_EXAM_DATA_KEY = "RESULT_EXAM_DATA";
	
	/**
	 * The codes do not follow declaration order, so the ordinal stored in testId and the export
	 * code must not be mixed; Decay and both ETF types have empty type strings.
	 */
	public enum TestType {
		DPOAE(3, "DPOAE"), TEOAE(2, "TEOAE"), AABR(1, "ABR"), TYMP(5, "TYMP"), ABR(7, "AEP"), AR(8, "TYMP_AR"), Decay(6,""), ETF_1(9,""), ETF_2(10,"");
		private int code;
		private String typeString;
		private TestType(int code, String typeString) {
			this.code = code;
			this.typeString = typeString;
		}
		/**
		 * The nine codes are distinct, so no map entry is overwritten.
		 */
		private static Map<Integer, String> initializeMapping() {
			Map<Integer, String> map = new HashMap<Integer, String>();
			for (TestType s : TestType.values()) {
				map.put(s.code, s.typeString);
			}
			return map;
		}
		private static Map<Integer, String> mMap = java.util.Collections.unmodifiableMap(initializeMapping());
		public int getCode() {
			return this.code;
		}
		public String getTypeString() {
			return this.typeString;
		}
		/**
		 * Searches by export code, not ordinal, and returns null for a code no constant has, such
		 * as 4.
		 */
		public static TestType getTestTypeByCode(int code) {
			for (TestType tt : TestType.values())
				if (tt.code == code)
					return tt;
			return null;
		}
	}
	
	
	/**
	 * Builds an unsaved exam: id stays 0, screener stays null, and neither parser runs.
	 */
	public Exam(long patientId, TestType testType, int ear,
			int testResult, long date) {
		this.init(patientId, testType.ordinal(), ear, testResult, date);
	}
	
	/**
	 * initTestData false keeps the raw test-data text unparsed (see init).
	 */
	public Exam(long id, long patientId, int testId, int ear, int testResult,
			long date, String settingsString,
			String testDataString, boolean initTestData) throws JSONException {
		this.init(id, patientId, testId, ear, testResult, date, settingsString, testDataString, initTestData);
	}
	/**
	 * init never touches lastEditDate, so it is assigned after init returns.
	 */
	public Exam(long id, long patientId, int testId, int ear, int testResult,
			long date, long lastEditDate, String settingsString,
			String testDataString, boolean initTestData) throws JSONException {
		this.init(id, patientId, testId, ear, testResult, date, settingsString, testDataString, initTestData);	
		this.lastEditDate = lastEditDate;
		}
	
	protected void init(long patientId, int testId, int ear, int testResult,
			long date) {
		this.patientId = patientId;
		this.testId = testId;
		this.ear = ear;
		this.testResult = testResult;
		this.date = date;
	}
	protected void init(long id,long patientId, int testId, int ear, int testResult,
			long date, String settingsString,
			String testDataString) throws JSONException {
		this.init(id, patientId, testId, ear, testResult,
				date, settingsString, testDataString, true);
	}
	/**
	 * The basic fields are set before settings are parsed, and settings before test data. When
	 * initTestData is false, parseTestData never runs and the raw text is kept in testDataString_,
	 * which getJSONObject exports directly.
	 */
	protected void init(long id,long patientId, int testId, int ear, int testResult,
			long date, String settingsString,
			String testDataString, boolean initTestData) throws JSONException {
		
		this.init(patientId, testId, ear, testResult, date);
		this.id = id;				
		this.parseSettings(settingsString);
		if (initTestData)
			this.parseTestData(testDataString);
		else
			testDataString_ = testDataString;
		this.screener = User.getCurrentUser();
	}

	
	public long getId() {
		return id;
	}
	
	public long getPatientId() {
		return patientId;
	}
	public void setPatientId(long patientId) {
		this.patientId = patientId;
	}
	public int getTestId() {
		return testId;
	}
	public TestType getTestType() {
		// Indexes values() by the stored ordinal; any testId above 8 or below 0 throws
		// ArrayIndexOutOfBoundsException.
		return TestType.values()[testId];
	}
	public int getEar() {
		return ear;
	}
	public int getTestResult() {
		return testResult;
	}
	public long getDate() {
		return date;
	}
	public int getStage(){
		return stage;
	}
	public void setStage(int s){
		stage = s;
	}
	public User getScreener(){
		return screener;
	}
	private String getScreenerString() {
		// Returns null when there is no screener, so the column is written as NULL and
		// createFromCursor skips User.Parse on reload.
		return screener==null?null:screener.getJSON().toString();
	}
	public void setScreener(User screener){
		this.screener = screener;
	}
	/**
	 * Has no _id entry, so insert lets SQLite assign the autoincrement key and update leaves the
	 * key unchanged; the subclass getters may throw JSONException.
	 */
	public ContentValues getContentValues() throws JSONException {
		ContentValues contentValues = new ContentValues();
		contentValues.put(PATIENT_ID_COLUMN, getPatientId());
		contentValues.put(TEST_ID_COLUMN, getTestId());
		contentValues.put(EAR_COLUMN, getEar());
		contentValues.put(TEST_RESULT_COLUMN, getTestResult());
		contentValues.put(DATE_COLUMN, getDate());
		contentValues.put(LAST_EDIT_DATE_COLUMN, lastEditDate);
		contentValues.put(SETTINGS_COLUMN, getSettingsString());
		contentValues.put(TEST_DATA_COLUMN,getTestDataString());
		contentValues.put(SCREENER_COLUMN, getScreenerString());
		contentValues.put(STAGE_COLUMN, getStage());
		return contentValues;
	}
	
	public JSONObject getJSONObject() throws JSONException{
		JSONObject result = new JSONObject();
		
		// The trailing Z gives a numeric zone offset such as +0300, taken from the device's
		// default time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		String dateString = df.format(new Date(date));
		
		result.put("datetime", dateString);
		dateString = df.format(new Date(lastEditDate));
		result.put("lastEditDate", dateString);
		Context context = App.getContext();
		SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads the device serial from the default shared preferences; the result is null when
		// that preference was never set.
		String deviceId = pr.getString(context.getResources().getString(R.string.prefs_serial_number_key), null);
		
		result.put("device", deviceId);
		
		// The exported ear code is the inverse of the stored one
		result.put("ear", (ear==0)?1:0);
		result.put("result", getTestResult());
				
		
		// Exports the code rather than the stored ordinal.
		result.put("type", getTestType().getCode());
		JSONObject data = new JSONObject();
		// An exam loaded with initTestData false keeps its raw text here, so its data is exported
		// without calling the subclass serializer.
		if (testDataString_ != null) {
			data.put("data",new JSONObject(testDataString_));
		} else {
			data.put("data",new JSONObject(getTestDataString()));
		}
		// The settings text must parse as a JSON object; otherwise JSONException propagates to the
		// caller.
		data.put("settings", new JSONObject(getSettingsString()));
		
		result.put("data", data);
		return result;
	}
	
	public abstract String getSettingsString() throws JSONException;
	protected abstract void parseSettings(String settingsString) throws JSONException;
	
	public abstract String getTestDataString() throws JSONException;
	protected abstract void parseTestData(String testDataString) throws JSONException;
	
	/**
	 * True only for DPOAE, TEOAE and AABR; a null type also yields true, since it differs from
	 * every excluded constant.
	 */
	public static boolean hasResult(TestType testType) {
		return (testType!=TestType.TYMP) && (testType!=TestType.AR) && (testType!=TestType.ETF_1) && (testType!=TestType.ETF_2) && (testType!=TestType.Decay) && (testType!=TestType.ABR);
	}
	
	/**
	 * Switches on the ordinal in testId, and the switch names all nine constants. TYMP and Decay
	 * always parse test data whatever initTestData says. Only the ABR call passes lastEditDate to
	 * its constructor, but lastEditDate is set on every result afterward. A testId outside the
	 * enum throws instead of returning null.
	 */
	public static Exam createExam(long id,long patientId, int testId, int ear,
			int testResult, long date, long lastEditDate, String settingsString,
			String testDataString, User screener, boolean initTestData) throws JSONException {
		Exam result = null;
		TestType testType = TestType.values()[testId]; 
		switch (testType) {
			case DPOAE:
				result = new DPOAEExam(id, patientId, testId, ear, testResult,
						date, settingsString, testDataString, initTestData);
				break;
			case TEOAE:
				result = new TEOAEExam(id, patientId, testId, ear, testResult,
						date, settingsString, testDataString, initTestData);
				break;
			case AABR:
				result = new AABRExam(id, patientId, testId, ear, testResult,
						date, settingsString, testDataString, initTestData);
				break;
			case ABR:
				result = new ABRExam(id, patientId, testId, ear, testResult,
						date, lastEditDate, settingsString, testDataString, initTestData);
				break;
			case TYMP:
				result = new TYMPExam(id, patientId, testId, ear, testResult,
						date, settingsString, testDataString, true);
				break;
			case Decay:
				result = new DecayExam(id, patientId, testId, ear, testResult,
						date, settingsString, testDataString, true);
				break;
			case ETF_1:
				result = new ETFExam(id, patientId, testId, ear, testResult,
						date, settingsString, testDataString, initTestData);
				break;
			case ETF_2:
				result = new ETF2Exam(id, patientId, testId, ear, testResult,
						date, settingsString, testDataString, initTestData);
				break;
			case AR:
				result = new ARExam(id, patientId, testId, ear, testResult,
						date, settingsString, testDataString, initTestData);
				break;
		}
		if (result!=null)
			result.lastEditDate = lastEditDate;
		// A null screener keeps the current-user default set in init.
		if ((result!=null)&&(screener!=null))
			result.setScreener(screener);
		return result;
	}
	/**
	 * Returns null unless exactly one row has this _id; the finally block closes the cursor only
	 * after the exam has been built from it.
	 */
	public static Exam getExam(long id, SQLiteDatabase sqLiteDatabase){
		Exam exam = null;
		
		String selectionString = "_id=?";
		String[] selectionParams = { Long.toString(id) };
		
		Cursor cursor = sqLiteDatabase.query("exams", null, selectionString, selectionParams, null, null, "date");
		
		try {
			if (cursor.getCount() != 1) {
				return null;
			} else {
				
				return createFromCursor(cursor, 0); 
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Parses test data fully.
	 */
	public static Exam createFromCursor(Cursor cursor, int recordNo) {	
		return createFromCursor(cursor, recordNo, true);
	}
	/**
	 * Moves to recordNo and reads the columns by name; a JSON parse failure is logged and yields
	 * null instead of propagating.
	 */
	public static Exam createFromCursor(Cursor cursor, int recordNo, boolean initTestData) {	
		Exam result = null;
		cursor.moveToPosition(recordNo);
		long patientId = cursor.getLong(cursor.getColumnIndex(Exam.PATIENT_ID_COLUMN));
		int ear = cursor.getInt(cursor.getColumnIndex(Exam.EAR_COLUMN));
		int testId = cursor.getInt(cursor.getColumnIndex(Exam.TEST_ID_COLUMN));
		int testResult = cursor.getInt(cursor.getColumnIndex(Exam.TEST_RESULT_COLUMN));
		long date = cursor.getLong(cursor.getColumnIndex(Exam.DATE_COLUMN));
		long lastEditDate = cursor.getLong(cursor.getColumnIndex(Exam.LAST_EDIT_DATE_COLUMN));
		long id = cursor.getLong(cursor.getColumnIndex(Exam.ID_COLUMN));
		String settingsString = cursor.getString(cursor.getColumnIndex(Exam.SETTINGS_COLUMN));
		String testDataString = cursor.getString(cursor.getColumnIndex(Exam.TEST_DATA_COLUMN));
		String screenerString = cursor.getString(cursor.getColumnIndex(Exam.SCREENER_COLUMN));
		User screener = null;
		if (screenerString!=null)
			screener = User.Parse(screenerString);
		try {
			result = Exam.createExam(id, patientId, testId, ear, testResult,
					date, lastEditDate, settingsString, testDataString, screener, initTestData);
		} catch (JSONException e) {
			Log.e("Exam.createExam()", e.getMessage(),e);
		}
		return result;
	}
	/**
	 * Returns null, not an empty array, when the patient has no exams, and row order is SQLite's
	 * because no ORDER BY is given. Test data stays unparsed, and any entry whose JSON fails to
	 * parse is null.
	 */
	public static Exam[] getExamsByPatient(SQLiteDatabase db, long patientId) {
		Exam[] result = null;
		
		String selectionString = "patientId=?";
		String[] selectionParams = { Long.toString(patientId) };
		
		Cursor cursor = db.query(Exam.TABLE_NAME, null, selectionString, selectionParams, null, null, null);
		
		try {
			result = new Exam[cursor.getCount()];
			if (cursor.getCount() == 0) return null;
			for (int i=0; i<result.length; i++) {
				result[i] = Exam.createFromCursor(cursor, i, false);
			}
			return result;
		} finally {
			cursor.close();
		}
	}
	/**
	 * Maps each of the nine types to the activity class that runs that test.
	 */
	public static Class getTestActivityClass(TestType testType){
		Class result = null;
		switch (testType) {
			case DPOAE:
				result = DPOAE_Activity.class;
				break;
			case TEOAE:
				result = TEOAE_Activity.class;
				break;
			case AABR:
				result = AABR_Activity.class;
				break;
			case ABR:
				result = ABR_Activity.class;
				break;
			case TYMP:
				result = TYMP_Activity.class;
				break;
			case Decay:
				result = DECAY_Activity.class;
				break;
			case ETF_1:
				result = ETF_Activity.class;
				break;
			case ETF_2:
				result = ETF2_Activity.class;
				break;	
			case AR:
				result = AR_Activity.class;
				break;
		}
		return result;
	}
	/**
	 * lastEditDate is stamped before getContentValues so the update writes the new time; an insert
	 * keeps whatever lastEditDate the object already has.
	 */
	public void save(SQLiteDatabase db) throws JSONException {
		String[] selectionArgs = { Long.toString(id) };	
		
		if (isExamExist(db, id)) {
			lastEditDate = new Date().getTime();
			db.update(TABLE_NAME, this.getContentValues(), ID_COLUMN + "=?", selectionArgs);
			
		} else {
			db.insert(TABLE_NAME, null, this.getContentValues());
		}
		
	}
	private boolean isExamExist(SQLiteDatabase sqLiteDatabase, long id){
		String selectionString = "_id=?";
		String[] selectionParams = { Long.toString(id) };
		
		// Selects only _id, since the caller needs nothing beyond whether a row exists.
		Cursor cursor = sqLiteDatabase.query("exams", new String[] {"_id"}, selectionString, selectionParams, null, null, "date");
		
		try {
			return cursor.getCount()>0;
		} finally {
			cursor.close();
		}
		
	}
	/**
	 * Set only when the exam was loaded with initTestData false; otherwise it stays null.
	 */
	private String testDataString_;
	public static final String CREATE_QUERY;
	/**
	 * Add the screener and stage columns to an exams table created without them; CREATE_QUERY
	 * already includes both.
	 */
	public static final String[] UPGRATE_QUERIES_V2 = {"ALTER TABLE exams ADD COLUMN screener TEXT",
		"ALTER TABLE exams ADD COLUMN stage INTEGER"}; 
	/**
	 * Adds lastEditDate to an older table in the same way.
	 */
	public static final String[] UPGRATE_QUERIES_V3 = {"ALTER TABLE exams ADD COLUMN lastEditDate INTEGER"};
	static{
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE exams (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
		// Deleting a patient also deletes that patient's exams, provided SQLite foreign key
		// enforcement is on.
		sb.append("patientId INTEGER REFERENCES patients ON DELETE CASCADE, ");
		sb.append("testId INTEGER, ");
		sb.append("ear INTEGER, ");
		sb.append("testResult INTEGER, ");
		sb.append("date INTEGER, ");
		sb.append("settings TEXT, ");
		sb.append("testData TEXT, ");
		sb.append("screener TEXT, ");
		sb.append("stage INTEGER, ");
		sb.append("lastEditDate INTEGER");
		
		sb.append(");");
		CREATE_QUERY = sb.toString();
	}
	/**
	 * Matches case-insensitively: "testresult" becomes "TESTRESULT", matches TEST_RESULT_COLUMN
	 * and gives Integer. Unknown names, like settings, testData and screener, fall through to
	 * String.
	 */
	public static Class getColumnType(String key){
		String columnName = key.toUpperCase();
		if (columnName.equals(ID_COLUMN.toUpperCase()) || columnName.equals(PATIENT_ID_COLUMN.toUpperCase()) ||columnName.equals(DATE_COLUMN.toUpperCase())
				|| columnName.equals(LAST_EDIT_DATE_COLUMN.toUpperCase()))
			return Long.class;
		if (columnName.equals(TEST_ID_COLUMN.toUpperCase()) || columnName.equals(EAR_COLUMN.toUpperCase()) ||
				columnName.equals(TEST_RESULT_COLUMN.toUpperCase()) || columnName.equals(STAGE_COLUMN.toUpperCase()))
				return Integer.class;
		return String.class;
	}
	
}
