/*
 * Lists the stored exams of the selected patient and lets the user open, delete or print them.
 * onCreate loads the patient and binds an ExamSqlAdapter to the list. A tap opens the exam in the
 * activity for its test type, and the exam that activity returns is saved back. A long tap asks to
 * delete the exam. switchMode flips between normal mode and a print mode with multiple selection,
 * and onPrintBtnClick hands the checked exams to PrinterHelper. While the activity is started, a
 * broadcast saying database records were removed closes it.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.ExamInfo;
import ru.caltano.nascreen.db.ExamSqlAdapter;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.print.NSPrinter;

public class HistoryActivity extends Activity {
    //region fields
    ListView examListView;
    TextView patientNameTextView;
    ExamSqlAdapter examsAdapter;
    Patient patient;
    ExamInfo selectedExam;
    View normalModeBtnsLayout;
    View printModeBtnsLayout;
    Button printExamsBtn;
    Button printBtn;
    /**
     * When true, taps toggle checks for printing instead of opening exams. switchMode flips it.
     */
    private boolean printMode;
    boolean useWiFiPrinter;
    //endregion
    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigurationUtils.setScreenOrientation(this);
        setContentView(R.layout.exam_list);
        examListView = (ListView) findViewById(R.id.examListView);
        patientNameTextView = (TextView) findViewById(R.id.patientNameTextView);
        normalModeBtnsLayout = findViewById(R.id.footerLayout);
        printModeBtnsLayout = findViewById(R.id.printModeBtnsLayout);
        printExamsBtn = (Button) findViewById(R.id.printExamsBtn);
        printBtn = (Button) findViewById(R.id.printBtn);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // The Wi-Fi printer setting is read once at creation. If it is off, the print button stays
        // disabled for this instance.
        useWiFiPrinter = prefs.getBoolean(App.getContext().getResources().getString(R.string.use_wifi_printer_key), false);
        if (!useWiFiPrinter)
            printBtn.setEnabled(false);

        SQLiteDatabase db = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
        patient = Patient.readFromDb(db, Patient.getSelectedPatientId());
        // With no selected patient in the database the activity closes at once, and no adapter or
        // listeners are set up.
        if (patient == null) {
            finish();
        } else {
            patientNameTextView.setText(patient.getDisplayValue());

            examsAdapter = new ExamSqlAdapter(this, db, patient.getId());
            examListView.setAdapter(examsAdapter);

            // In print mode the list's multiple-choice mode toggles the check by itself. The
            // handler then only refreshes the print button and the rows. Taps on group headers
            // never open anything.
            examListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    ExamSqlAdapter.ExamListItem item = examsAdapter.getItem(position);
                    if (!printMode) {
                        if (!item.isGroupHeader)
                            onExamClick(item.examInfo);
                    } else {
                        updateRemoveBtnState();
                        examsAdapter.refresh();
                    }
                }
            });

            // Returning true consumes the long press so no click follows. Headers return false and
            // get no dialog.
            examListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ExamSqlAdapter.ExamListItem item = examsAdapter.getItem(position);
                    boolean isSelected = false;
                    if (!item.isGroupHeader) {
                        onExamLongClick(item);
                        isSelected = true;
                    }
                    return isSelected;
                }
            });

        }
    }

            /**
             * The receiver is registered here and unregistered in onStop, so it only fires while
             * the activity is started.
             */
            @Override
            protected void onStart() {
              super.onStart();
              // Register mFinishActivityReceiver to receive messages.
              IntentFilter removedFromDbFilter = new IntentFilter(
                      getString(R.string.db_records_removed_key));
          registerReceiver(mFinishActivityReceiver, removedFromDbFilter);
            }

            @Override
            protected void onStop() {
            super.onStop();
            // Unregister since the activity is not visible
            unregisterReceiver(mFinishActivityReceiver);
            }

  /**
   * Any broadcast with the records-removed action closes the list. The intent's contents are not
   * read.
   */
  private final BroadcastReceiver mFinishActivityReceiver = new  BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                finish();
        }
    };
    //endregion
    //region method
public static AlertDialog setAlertDialog(final Context context, String heading, String msg,
                                         DialogInterface.OnClickListener onyes)
{
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout =  inflater.inflate(R.layout.alert_dialog, null);
    builder.setView(layout);

    TextView titleTxt = (TextView)layout.findViewById(R.id.alertTitle);
            if( heading != null )
            {
                titleTxt.setText( heading );
            }
        else
            {
                ImageView image = (ImageView) layout.findViewById(R.id.icon);
                image.setImageDrawable(null);
            }
    TextView messageTxt = (TextView)layout.findViewById(R.id.alertText);
    messageTxt.setText(msg);

    builder.setPositiveButton(context.getResources().getString(R.string.yes_button), onyes);

    AlertDialog alertDialog = builder.create();

    return alertDialog;
}


/**
 * Two-button form, with Yes and No and cancellable. Unlike the one-button form, a null heading
 * leaves both title and icon as they are in the layout.
 */
public static AlertDialog setAlertDialog(final Context context, String heading, String msg,
                                             DialogInterface.OnClickListener onyes, DialogInterface.OnClickListener onno)
    {
            AlertDialog.Builder builder = new AlertDialog.Builder(context );
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            View layout =  inflater.inflate(R.layout.alert_dialog, null);
            builder.setView(layout);

            TextView titleTxt = (TextView)layout.findViewById(R.id.alertTitle);
            if( heading != null )
            {
                titleTxt.setText( heading );
            }

            TextView messageTxt = (TextView)layout.findViewById(R.id.alertText);
            messageTxt.setText( msg );

            builder.setPositiveButton(context.getResources().getString(R.string.yes_button), onyes);

            builder.setCancelable(true);

            builder.setNegativeButton(context.getResources().getString(R.string.no_button),
                    onno);

            AlertDialog alertDialog = builder.create();

            return alertDialog;
        }




    /**
     * Asks for confirmation and deletes the exam on Yes. The message names the exam as "group
     * (date time)", using the device's date and time formats, together with the patient's name.
     */
    private void onExamLongClick(ExamSqlAdapter.ExamListItem examItem){
        final ExamInfo examInfo = examItem.examInfo;
        final String groupName = examItem.groupHeaderText;
        final CharSequence[] items = {getResources().getString(R.string.open),
               getResources().getString(R.string.delete)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        // The stored date is passed to Date(long), so it is read as milliseconds since the epoch.
        Date date = new Date(examInfo.getDate());
        final String examDisplayValue =groupName +" (" + DateFormat.getDateFormat(this).format(date) + " " +
                DateFormat.getTimeFormat(this).format(date) + ")";
        builder.setMessage(
                getResources().getString(R.string.confirmDeleteExam, examDisplayValue, patient.getDisplayValue()));
        builder.setPositiveButton( getResources().getString(R.string.yes_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteExam(examInfo); // deletes the selected item
                        }
               });
        builder.setCancelable(true);
        builder.setNegativeButton(
                getResources().getString(R.string.cancel_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id){
                        // User cancelled the dialog
                        dialog.cancel();
                    }
                });
        AlertDialog alertDlg= builder.create();
        alertDlg.show();
       }

    /**
     * Removes only the exams row whose _id matches, then reloads the list. If that was the
     * patient's last exam, there is nothing left to show, so the activity closes.
     */
    private void deleteExam(ExamInfo exam) {
        SQLiteDatabase db = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
        db.delete("exams", "_id=?", new String[]{Long.toString(exam.getId())});
        examsAdapter.refresh();
        if (examsAdapter.getCount() == 0) {
            finish(); // exams list is empty for this patient
        }
    }

    public void onBackBtnClick(View view) {
        finish();
    }

    /**
     * The exam is passed under RESULT_EXAM_DATA, and onActivityResult reads the result back under
     * the same key.
     */
    private void onExamClick(ExamInfo exam) {
        Class activityClass = Exam.getTestActivityClass(exam.getTestType());
        SQLiteDatabase db = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("RESULT_EXAM_DATA", exam.getExam(db));
        selectedExam = exam;
        // Each test type gets its own request code, and onActivityResult handles exactly these
        // codes.
        int requestCode = 0;
        switch(exam.getTestType()) {
            case DPOAE:
                requestCode = 1101;
                break;
            case TEOAE:
                requestCode = 1102;
                break;
            case AABR:
                requestCode = 2101;
                break;
            case ABR:
                requestCode = 2102;
                break;
            case TYMP:
                requestCode = 1103;
                break;
            case Decay:
                requestCode = 1104;
                break;
            case ETF_1:
                requestCode = 1105;
                break;
            case AR:
                requestCode = 1106;
                break;
            case ETF_2:
                requestCode = 1107;
                break;
        }
        startActivityForResult(intent,requestCode);
    }

    /**
     * On RESULT_OK, the exam returned by the viewer is saved back to the database. A failed JSON
     * save is logged and reported in a dialog. Other result codes and request codes do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode) {
            case 2102:
            case 2101:
            case 1101:
            case 1102:
            case 1103:
            case 1104:
            case 1105:
            case 1106:
            case 1107: {
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK this assumes data is non-null and carries an Exam.
                    Exam examData = (Exam) data.getSerializableExtra("RESULT_EXAM_DATA");
                    try {
                        examData.save(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()));
                    } catch (JSONException e) {
                        Log.e("HistoryActivity", e.getMessage(), e);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.error);
                        builder.setMessage(getResources().getString(R.string.saveExamFailed, e.getLocalizedMessage()));
                        builder.setPositiveButton(R.string.ok_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        builder.setCancelable(true);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                break;
            }
        }
    }

/**
 * Entering print mode enables multiple selection and swaps the footer buttons. Leaving it clears
 * every check. The button state is recomputed both ways so it matches the selection.
 */
public void switchMode(View view){
    printMode = !printMode;

    if (printMode) {
        examListView.setItemsCanFocus(false);
        examListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        examListView.setClickable(false);

        normalModeBtnsLayout.setVisibility(View.GONE);
        printModeBtnsLayout.setVisibility(View.VISIBLE);
    } else {
        examListView.setItemsCanFocus(true);
        examListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        examListView.clearChoices();

        printModeBtnsLayout.setVisibility(View.GONE);
        normalModeBtnsLayout.setVisibility(View.VISIBLE);
    }
    examsAdapter.setPrintMode(printMode);
    updateRemoveBtnState();
}

/**
 * SparseBooleanArray can hold false entries for positions that were unchecked, so a position only
 * counts if its value is true. A null array, as with no choice mode, leaves the button disabled.
 */
private void updateRemoveBtnState() {
    SparseBooleanArray checkedItems = examListView.getCheckedItemPositions();
    boolean hasSelectedItems = false;
    if (checkedItems != null) {
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                hasSelectedItems = true;
                break;
            }
        }
    }
    printExamsBtn.setEnabled(hasSelectedItems);
}

    /**
     * Hands PrinterHelper an action that reads the checked exams, then leaves print mode with
     * switchMode. switchMode clears the list's checked positions.
     */
    public void onPrintBtnClick(View view) {
        PrinterHelper printHelper = new PrinterHelper(this);
        printHelper.startPrint(new PrinterHelper.PrintAction(){
            @Override
            public Bitmap doPrint(NSPrinter printer, int reportType) {
                return null;
            }

            @Override
            public Exam[] getPrintExams() {
                Exam[] r = null;
                SparseBooleanArray checkedItems = examListView.getCheckedItemPositions();
                SQLiteDatabase db = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
                if (checkedItems != null) {
                    // Positions whose check was taken back are tracked with false, and group
                    // headers hold no exam: both are left out. r stays null when nothing is
                    // tracked.
                    ArrayList<Exam> checked = new ArrayList<Exam>();
                    for (int i = 0; i < checkedItems.size(); i++) {
                        // keyAt gives the list position, which indexes the adapter directly.
                        ExamSqlAdapter.ExamListItem item = examsAdapter.getItem(checkedItems.keyAt(i));
                        if (checkedItems.valueAt(i) && !item.isGroupHeader) {
                            checked.add(item.examInfo.getExam(db));
                        }
                    }
                    // An empty array results when every tracked position is unchecked or is a
                    // header.
                    r = checked.toArray(new Exam[checked.size()]);
                }
                return r;
            }
            @Override
            public Activity getParentActivity() {
                return HistoryActivity.this;
            }
        });

        switchMode(view);
    }
}
