/*
 * Turns a patient's exams into a flat list for a ListView: every exam group that has exams
 * contributes one header row followed by one row per exam, in group order. updateEntries rebuilds
 * that list from examGroups, and both constructors call it, so the adapter is populated before it
 * is used. refresh re-reads the groups and then notifies the view. getView draws a header or an
 * exam row from one shared layout. In print mode it shows a checkbox tied to the ListView's
 * checked state instead of the result icon. Deletes go through the database inherited from the
 * base adapter.
 */
package ru.caltano.nascreen.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import ru.caltano.nascreen.App;
import ru.caltano.nascreen.PatientEditActivity;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.db.Exam.TestType;

public class ExamSqlAdapter extends NAScreenSqlAdapter
{
	/**
	 * Rows in display order, mixing header and exam items; cleared and refilled by updateEntries.
	 */
	ArrayList<ExamListItem> examItemList = new ArrayList<ExamListItem>();
	private final ArrayList<ExamGroup> examGroups;

	private boolean printMode;

	/**
	 * Builds the fixed group order: each test type is added twice, with ear value 1 and then 0, so
	 * headers appear in exactly this sequence.
	 */
	public ExamSqlAdapter(Context context, SQLiteDatabase db, long patientId)
	{
		super(context);
		examGroups = new ArrayList<ExamGroup>();
		Resources res = context.getResources();
		examGroups.add(new ExamGroup(db, patientId, TestType.DPOAE, 1, res.getString(R.string.dpoae_l)));
		examGroups.add(new ExamGroup(db, patientId, TestType.DPOAE, 0, res.getString(R.string.dpoae_r)));
		examGroups.add(new ExamGroup(db, patientId, TestType.TEOAE, 1, res.getString(R.string.teoae_l)));
		examGroups.add(new ExamGroup(db, patientId, TestType.TEOAE, 0, res.getString(R.string.teoae_r)));
		examGroups.add(new ExamGroup(db, patientId, TestType.AABR, 1, res.getString(R.string.aabr_l)));
		examGroups.add(new ExamGroup(db, patientId, TestType.AABR, 0, res.getString(R.string.aabr_r)));
		examGroups.add(new ExamGroup(db, patientId, TestType.ABR, 1, res.getString(R.string.abr_l)));
		examGroups.add(new ExamGroup(db, patientId, TestType.ABR, 0, res.getString(R.string.abr_r)));
		examGroups.add(new ExamGroup(db, patientId, TestType.TYMP, 1, res.getString(R.string.tymp_l)));
		examGroups.add(new ExamGroup(db, patientId, TestType.TYMP, 0, res.getString(R.string.tymp_r)));
		examGroups.add(new ExamGroup(db, patientId, TestType.AR, 1, res.getString(R.string.ar_l)));
		examGroups.add(new ExamGroup(db, patientId, TestType.AR, 0, res.getString(R.string.ar_r)));
		examGroups.add(new ExamGroup(db, patientId, TestType.Decay, 1, res.getString(R.string.decay_l)));
		examGroups.add(new ExamGroup(db, patientId, TestType.Decay, 0, res.getString(R.string.decay_r)));
		examGroups.add(new ExamGroup(db, patientId, TestType.ETF_1, 1, res.getString(R.string.etf_l)));
		examGroups.add(new ExamGroup(db, patientId, TestType.ETF_1, 0, res.getString(R.string.etf_r)));
		examGroups.add(new ExamGroup(db, patientId, TestType.ETF_2, 1, res.getString(R.string.etf_2_l)));
		examGroups.add(new ExamGroup(db, patientId, TestType.ETF_2, 0, res.getString(R.string.etf_2_r)));
		updateEntries();
	}

	/**
	 * Uses the caller's group list as is, so its order becomes the display order.
	 */
	public ExamSqlAdapter(Context context, ArrayList<ExamGroup> examList)
	{
		super(context);
		this.examGroups = examList;
		updateEntries();
	}

	public int getCount()
	{
		return examItemList.size();
	}

	public ExamListItem getItem(int position)
	{
		return examItemList.get(position);
	}

	/**
	 * Header rows have no exam behind them and report -1; exam rows report the exam's database id.
	 */
	public long getItemId(int position)
	{
		ExamListItem examItem = getItem(position);
		return examItem.isGroupHeader ? -1 : examItem.examInfo.getId();
	}

	/**
	 * Linear scan that returns the first exam row whose id matches. Headers are skipped because
	 * their examInfo is null. The result is null when nothing matches, because examItem is reset
	 * at the end of each miss.
	 */
	public ExamListItem getItemById(long examId)
	{
		ExamListItem examItem = null;
		for(int i = 0; i < getCount(); i++)
		{
			examItem = getItem(i);
			if (examItem.examInfo != null && examId == examItem.examInfo.getId())
				break;
			examItem = null;
		}
		return examItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ListView listView = (ListView)parent;
		View v = convertView;
		ExamListItem item = getItem(position);
		View examItemLayout;
		View groupItemLayout;
		TextView examText;
		TextView groupHeaderText;
		ImageView resultImage;
		CheckBox printCheckBox;
		// A fresh row caches its child views in a ViewHolder tag. A recycled row reads them back,
		// which avoids repeated findViewById calls.
		if (v == null)
		{
			v = View.inflate(context, R.layout.history_item, null);
			examItemLayout = v.findViewById(R.id.examItemLayout);
			groupItemLayout= v.findViewById(R.id.groupItemLayout);
			examText = (TextView)v.findViewById(R.id.examText);
			groupHeaderText = (TextView)v.findViewById(R.id.groupHeaderText);
			resultImage = (ImageView)v.findViewById(R.id.resultImage);
			printCheckBox = (CheckBox)v.findViewById(R.id.printCheckBox);
			v.setTag(new ViewHolder(groupHeaderText,examText,resultImage,examItemLayout,groupItemLayout, printCheckBox));
		}
		else
		{
			ViewHolder viewHolder = (ViewHolder)v.getTag();
			groupHeaderText = viewHolder.groupHeaderText;
			examText = viewHolder.examText;
			resultImage = viewHolder.resultImage;
			examItemLayout = viewHolder.examItemLayout;
			printCheckBox  = viewHolder.printCheckBox;
			groupItemLayout= viewHolder.groupItemLayout;
		}

		// The checkbox is set from the ListView on every bind, so a recycled row never shows a
		// stale selection.
		printCheckBox.setChecked(listView.isItemChecked(position));
		if(printMode){
			printCheckBox.setVisibility(View.VISIBLE);
			resultImage.setVisibility(View.GONE);
		} else {
			printCheckBox.setVisibility(View.GONE);
			resultImage.setVisibility(View.VISIBLE);
		}

		if( item.isGroupHeader ) {
			examItemLayout.setVisibility(View.GONE);
			groupItemLayout.setVisibility(View.VISIBLE);
			groupHeaderText.setText(item.getDisplayValue());
		} else {
			examItemLayout.setVisibility(View.VISIBLE);
			groupItemLayout.setVisibility(View.GONE);
			examText.setText(item.getDisplayValue());
		}

		if( !item.isGroupHeader && item.examInfo != null )
		{
			// Tests without a result show a view icon. Otherwise testResult 0 shows an error icon,
			// 1 shows a checkmark, and any other value, for example -1, shows the not-tested icon.
			if( !Exam.hasResult(item.examInfo.testType) ) {
				resultImage.setImageResource(R.drawable.view_icon);
			} else {
				if( item.examInfo.testResult == 0 ) {
					resultImage.setImageResource(R.drawable.error);
				} else if( item.examInfo.testResult == 1 ){
					resultImage.setImageResource(R.drawable.checkmark);
				} else {
					resultImage.setImageResource(R.drawable.nottested);
				}
			}
		}
		return v;
	}

	/**
	 * Returns true when at least one exams row was deleted. Passing doUpdate false lets a caller
	 * delete several exams and refresh once at the end.
	 */
	public boolean removeItem(long id, boolean doUpdate)
	{
		boolean result = database.delete("exams", "_id=?", new String[]
				{ Long.toString(id) }) > 0;
		if (doUpdate)
			refresh();
		return result;
	}

	public void refresh()
	{
		updateEntries();
		notifyDataSetChanged();
	}

	/**
	 * A group with an empty exam list adds nothing, not even its header. For example, two groups
	 * with 2 and 0 exams give three rows: one header and two exams.
	 */
	public void updateEntries()
	{
		examItemList.clear();
		for( int i = 0; i < examGroups.size(); i++ ) {
			ExamGroup group = examGroups.get(i);
			ArrayList<ExamInfo> examList = group.getExamList();
			if( examList.size() > 0 ) {
				examItemList.add(new ExamListItem(group.groupHeader));
			}
			for( int j = 0; j < examList.size(); j++ ) {
				ExamInfo exam = examList.get(j);
				examItemList.add(new ExamListItem(exam, group.groupHeader));
			}

		}
	}

	/**
	 * One row of the list: either a header carrying only text, or an exam carrying its ExamInfo
	 * and the header of its group.
	 */
	public static class ExamListItem
	{
		public final boolean isGroupHeader;
		public final String  groupHeaderText;
		public final ExamInfo examInfo;

		public ExamListItem(String header) {
			isGroupHeader = true;
			groupHeaderText = header;
			examInfo = null;
		}

		public ExamListItem(ExamInfo examInfo, String header) {
			isGroupHeader = false;
			groupHeaderText = header;
			this.examInfo = examInfo;
		}

		/**
		 * Headers show their text. Exam rows show the exam date and the time in the device's time
		 * format, with the stored date read as milliseconds since the epoch.
		 */
		public String getDisplayValue() {
			String displayValue = "";
			if( isGroupHeader )
				displayValue = groupHeaderText;
			else if( examInfo != null )
			{
				Date examDate = new Date(examInfo.date);
				displayValue = PatientEditActivity.getDateString(examDate) + " " + DateFormat.getTimeFormat(App.getContext()).format(examDate);
			}
			return displayValue;
		}
	}

	private class ViewHolder
	{
		public final TextView groupHeaderText;
		public final TextView    examText;
		public final ImageView resultImage;
		public final View      examItemLayout;
		public final View      groupItemLayout;
		public final CheckBox printCheckBox;

		public ViewHolder(TextView groupHeaderText, TextView examText, ImageView resultImage, View examItemLayout, View groupItemLayout, CheckBox printCheckBox){
			this.groupHeaderText = groupHeaderText;
			this.examText = examText;
			this.resultImage = resultImage;
			this.examItemLayout = examItemLayout;
			this.groupItemLayout = groupItemLayout;
			this.printCheckBox = printCheckBox;
		}
	}

	/**
	 * Redraws only when the mode actually changes.
	 */
	public void setPrintMode(boolean mode) {
		if(printMode!=mode){
			printMode = mode;
			notifyDataSetChanged();
		}
	}
}
