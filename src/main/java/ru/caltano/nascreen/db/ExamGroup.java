/*
 * Holds one patient, test type and ear with a header string, and lists that combination's exams as
 * ExamInfo summaries, re-querying the database it was given on each call.
 */
package ru.caltano.nascreen.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ExamGroup {
	public final long patientId;
	public final Exam.TestType testType;
	public final int ear;
	private SQLiteDatabase database;
	public final String groupHeader;
	public ExamGroup(SQLiteDatabase database, long patientId, Exam.TestType testType, int ear, String groupHeader) {
		this.database = database;
		this.testType = testType;
		this.ear = ear;
		this.patientId = patientId;
		this.groupHeader = groupHeader;
	}
	/**
	 * Matches testId against the type's ordinal, as Exam stores it, and sorts by ascending date.
	 * Only four columns are fetched, so no settings or test data are parsed, and the list is empty
	 * when nothing matches.
	 */
	public ArrayList<ExamInfo> getExamList() {
		ArrayList<ExamInfo> examInfoList = new ArrayList<ExamInfo>();

		String selectionString = Exam.PATIENT_ID_COLUMN + "=? AND " + Exam.TEST_ID_COLUMN + "=? AND " + Exam.EAR_COLUMN + "=?";
		String[] selectionParams = { Long.toString(patientId), Integer.toString(testType.ordinal()), Integer.toString(ear) };
		String[] columns = {Exam.ID_COLUMN, Exam.DATE_COLUMN, Exam.PATIENT_ID_COLUMN, Exam.TEST_RESULT_COLUMN};
		Cursor cursor = database.query(Exam.TABLE_NAME, columns, selectionString, selectionParams, null, null, Exam.DATE_COLUMN);

		try {
			for (int i=0; i<cursor.getCount(); i++) {
				cursor.moveToPosition(i);
	        	long id = cursor.getLong(cursor.getColumnIndex(Exam.ID_COLUMN));
	        	long patientId = cursor.getLong(cursor.getColumnIndex(Exam.PATIENT_ID_COLUMN));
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
