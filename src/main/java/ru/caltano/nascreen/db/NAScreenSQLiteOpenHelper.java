/*
 * Opens the app's single SQLite database through one cached helper. The database sits either in
 * the app's database folder or in a folder on external storage; the choice comes from a preference
 * read once at class load and is ignored while external storage is unmounted. getCurrentDatabase
 * first seeds the internal file from a bundled asset when it is absent, then returns the writable
 * database. The schema is at version 3, and onUpgrade applies the version steps in order. Foreign
 * keys are switched on at open, so deleting a patient cascades to its exams. Changing the storage
 * choice closes the cached helper, so the next call reopens at the new location.
 */
package ru.caltano.nascreen.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.caltano.nascreen.App;
import ru.caltano.nascreen.R;

public class NAScreenSQLiteOpenHelper extends SQLiteOpenHelper
{
	public static final String DB_NAME = "nascreen.sqlite3";
	public static final String EXTERNAL_PATH = Environment.getExternalStorageDirectory() + File.separator + "NAScreenData";
	public static final int DB_VERSION = 3;
	/**
	 * Cached helper shared by all callers; it is reset by CloseCurrentDB.
	 */
	private static NAScreenSQLiteOpenHelper current;
	private static boolean isExternal = false;

	static {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		isExternal = prefs.getBoolean(App.getContext().getResources().getString(R.string.db_use_sd_key), false);
	}

	/**
	 * When external storage is in use, the wrapper overrides openOrCreateDatabase so that a
	 * database opened through it is created under EXTERNAL_PATH. The directory is made first if it
	 * does not exist.
	 */
	private static Context GetDBContext(final Context baseContext){
		if( GetIsExternalDBStore() ) {
			return new ContextWrapper(baseContext) {
				@Override
				public SQLiteDatabase openOrCreateDatabase(String name,
						int mode, SQLiteDatabase.CursorFactory factory) {
					File dir = new File(EXTERNAL_PATH);
					if( !dir.exists() ){
						dir.mkdirs();
					}
					return SQLiteDatabase.openDatabase(EXTERNAL_PATH + "/" + DB_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY);
				}
			};
		} else {
			return baseContext;
		}
	}

	private NAScreenSQLiteOpenHelper(Context context)
	{
		super(GetDBContext(context), DB_NAME, null, DB_VERSION);
	}

	/**
	 * A new helper is made when none exists or the cached one's database has been closed, so
	 * callers get an open database again after CloseCurrentDB.
	 */
	private static NAScreenSQLiteOpenHelper getDBOpenHelper(final Context context)
	{
		if (current == null
				|| (current != null && !current.getWritableDatabase().isOpen()))
		{
			current = new NAScreenSQLiteOpenHelper(context);
		}
		return current;
	}

	public static SQLiteDatabase getCurrentDatabase(final Context context)
	{
		// Seeding runs before the open so that the helper finds the bundled file rather than
		// creating an empty one.
		copyDefaultDataBase(context);
		return getDBOpenHelper(context).getWritableDatabase();
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		if (!db.isReadOnly())
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE patients (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "name TEXT, lastname TEXT, pid TEXT, birthday INTEGER, last_edit_date INTEGER, "
				+ "sex INTEGER, comment TEXT, risks TEXT, "
				+ "facility_id TEXT, mother TEXT);");
		db.execSQL("CREATE TABLE exams ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "patientId INTEGER REFERENCES patients ON DELETE CASCADE, "
				+ "testId INTEGER, ear INTEGER, testResult INTEGER, date INTEGER, "
				+ "settings TEXT, testData TEXT, screener TEXT, stage INTEGER, lastEditDate INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Steps are cumulative: a version 1 database runs the V2 queries and then the V3 ones,
		// while a version 2 database runs only V3.
		if( newVersion > oldVersion ) {
			if( oldVersion < 2 ){
				for( String query : Exam.UPGRATE_QUERIES_V2 )
					db.execSQL(query);
				for( String query : Patient.UPGRATE_QUERIES_V2 )
					db.execSQL(query);
			}
			if( oldVersion < 3 ){
				for( String query : Exam.UPGRATE_QUERIES_V3 )
					db.execSQL(query);
			}
		}
	}

	/**
	 * Reports false while external storage is not mounted, whatever the preference says.
	 */
	public static boolean GetIsExternalDBStore(){
		return IsExternalStorageMounted() ? isExternal : false;
	}

	public static boolean IsExternalStorageMounted(){
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * The change is ignored while external storage is unmounted. Only the in-memory flag changes;
	 * the preference itself is not written here.
	 */
	public static void SetIsExternalStore(boolean value){
		if( !IsExternalStorageMounted() )
			return;
		if( isExternal != value ){
			isExternal = value;
			CloseCurrentDB();
		}
	}

	public static void CloseCurrentDB(){
		if(current != null && current.getWritableDatabase().isOpen())
		{
			current.getWritableDatabase().close();
		}
		current = null;
	}

	/**
	 * Copies the database file in 1 KB chunks between the internal path and EXTERNAL_PATH,
	 * creating the external folder only when copying out. The media scan afterwards makes the
	 * copied file visible to other apps. The streams are closed in finally blocks even when the
	 * copy fails.
	 */
	public static void CopyDB(boolean toExternal) throws IOException {
		if( toExternal ) {
			File externalDirectory = new File(EXTERNAL_PATH);
			if( !externalDirectory.exists() ){
				externalDirectory.mkdirs();
			}
		}

		String dbPath = App.getContext().getDatabasePath(DB_NAME).toString();
		String externalDBPath = EXTERNAL_PATH + "/" + DB_NAME;

		String from = dbPath;
		String to = externalDBPath;

		if(!toExternal){
			from = externalDBPath;
			to = dbPath;
		}

		InputStream myInput = new FileInputStream(from);
		try {
			OutputStream myOutput = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}

				myOutput.flush();
			} finally {
				myOutput.close();
			}
		} finally {
			myInput.close();
		}
		MediaScannerConnection.scanFile( App.getContext(), new String[] { to }, null, null);
	}

	/**
	 * Checks only the internal database path, even when external storage is selected. If copying
	 * from the asset fails, the partial file is deleted so the next call tries again. The media
	 * scan runs on every call, whether or not a copy happened.
	 */
	private static void copyDefaultDataBase(final Context context) {
		String dbPath = App.getContext().getDatabasePath(DB_NAME).toString();
		File dbFile = new File(dbPath);
		if (!dbFile.exists()) {
			try {

				InputStream myInput = context.getAssets().open(DB_NAME);
				try {
					File parent = dbFile.getParentFile();
					parent.mkdirs();
					FileOutputStream fos = new FileOutputStream(dbFile);
					try {
						byte[] buffer = new byte[1024 * 4];
						int length;
						while ((length = myInput.read(buffer)) > 0) {
							fos.write(buffer, 0, length);
						}
						fos.flush();
					} finally {
						fos.close();
					}
				} finally {
					myInput.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				dbFile.delete();
			}
		}
		MediaScannerConnection.scanFile(App.getContext(),new String[] { dbPath }, null, null);
	}

	public static void ClearDB()
	{
		SQLiteDatabase db = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
		// Exams are removed before patients, so the cascade has nothing left to delete when
		// patients go.
		db.delete("exams", null, null);
		db.delete("patients", null, null);
	}

	public static boolean isTableEmpty(String tableName){
		SQLiteDatabase db = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
		return DatabaseUtils.queryNumEntries(db, tableName) == 0;
	}
}
