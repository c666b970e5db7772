/*
 * Holds the summary fields of one exam row without its settings or test data. A static query on
 * the app's current database builds lists of these, and getExam loads the full Exam for one entry
 * by id when needed.
 */
package ru.caltano.nascreen.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ru.caltano.nascreen.App;

public class ExamInfo {
	protected long id;
	protected long patientId;
	protected Exam.TestType testType;
	protected int ear;
	protected int testResult;
	protected long date;
	
	public ExamInfo(long id, long patientId, Exam.TestType testType, int ear,
			int testResult, long date) {
		super();
		this.id = id;
		this.patientId = patientId;
		this.testType = testType;
		this.ear = ear;
		this.testResult = testResult;
		this.date = date;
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
	public Exam.TestType getTestType() {
		return testType;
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
	
	/**
	 * Returns null when the id matches no row or when the row's JSON fails to parse.
	 */
	public Exam getExam(SQLiteDatabase sqLiteDatabase) {
		return Exam.getExam(id, sqLiteDatabase);
	}

	/**
	 * Runs the same query as ExamGroup.getExamList, except that patientId comes from the argument
	 * rather than the row. Results are in ascending date order, and an empty list means nothing
	 * matched.
	 */
	public static ArrayList<ExamInfo> getExamList(long patientId, int ear, Exam.TestType testType) {
		SQLiteDatabase sqLiteDatabase = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());

		ArrayList<ExamInfo> examInfoList = new ArrayList<ExamInfo>();

		String selectionString = Exam.PATIENT_ID_COLUMN + "=? AND " + Exam.TEST_ID_COLUMN + "=? AND " + Exam.EAR_COLUMN + "=?";
		String[] selectionParams = { Long.toString(patientId), Integer.toString(testType.ordinal()), Integer.toString(ear) };
		String[] columns = {Exam.ID_COLUMN, Exam.DATE_COLUMN, Exam.PATIENT_ID_COLUMN, Exam.TEST_RESULT_COLUMN};
		Cursor cursor = sqLiteDatabase.query(Exam.TABLE_NAME, columns, selectionString, selectionParams, null, null, Exam.DATE_COLUMN);

		try {
			for (int i=0; i<cursor.getCount(); i++) {
				cursor.moveToPosition(i);
	        	long id = cursor.getLong(cursor.getColumnIndex(Exam.ID_COLUMN));
	        	int testResult = cursor.getInt(cursor.getColumnIndex(Exam.TEST_RESULT_COLUMN));
	        	long date = cursor.getLong(cursor.getColumnIndex(Exam.DATE_COLUMN));
					
				ExamInfo examInfo = new ExamInfo(id, patientId, testType, ear, testResult, date);
				
				examInfoList.add(examInfo);
	    	}
		} finally {
			cursor.close();
		}
		
		return examInfoList;
	}


	
	
	
}
