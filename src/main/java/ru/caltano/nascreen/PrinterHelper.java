/*
 * Prints a set of exams either on the printer chosen in the app's preferences or by handing them
 * as JSON to a separate printing app, depending on a boolean preference. On the local path,
 * startPrint stores the PrintAction, shows a progress dialog, keeps the screen on and starts
 * PrintTask. Its background doPrint reads the report type and printer info, lets the action render
 * a Bitmap and sends that Bitmap to the printer. onPostExecute then dismisses the dialog and
 * clears the screen flag. Errors found in the background are shown as dialogs posted to the UI
 * thread.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.prefs.PrinterPreferencesActivity;
import ru.caltano.print.NSPrinter;
import ru.caltano.print.NSPrinterAdapter;

public class PrinterHelper {
    /**
     * While false, doPrint sends the rendered bitmap to the printer; when true it saves the bitmap
     * as a JPEG through storeImage instead.
     */
    private static final boolean PrintToFile = false;
    private static String TAG = "Print";
    private ProgressDialog printProgressDialog;

    public static int getBlackColor() {
        return Color.argb(2, 0, 0, 0);
    }

    public static int getWhiteColor() {
        return Color.argb(0, 100, 100, 100);
    }

    /**
     * Computed once, when the class loads, from the two getters above.
     */
    public static final int BlackColor = getBlackColor();
    public static final int WhiteColor = getWhiteColor();

    /**
     * Set by startPrint only on the local-printer path and read later by doPrint on the background
     * thread; the external path leaves the previous value in place.
     */
    private PrintAction printAction;

    /**
     * Supplies the exams, the host activity and the bitmap rendering for one print job; the
     * constants are the JSON keys written by getExamsJson.
     */
    public static abstract class PrintAction {
        public static final String JSON_PATIENTS = "PATIENTS";
        public static final String JSON_PATIENT = "PATIENT";
        public static final String JSON_PATIENT_NAME = "NAME";
        public static final String JSON_PATIENT_DATE = "DATE";
        public static final String JSON_EXAMS = "EXAMS";
        public static final String JSON_EXAM_TYPE = "TYPE";
        public static final String JSON_EXAM_DATE = "DATE";
        public static final String JSON_EXAM_EAR = "EAR";
        public static final String JSON_EXAM_RESULT = "RESULT";
        public static final String JSON_EXAM_DATA = "DATA";
        public static final String JSON_EXAM_SETTINGS = "SETTINGS";

        /**
         * Patient birthdays get only a date, while exam dates get date and time.
         */
        private static SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd");
        private static SimpleDateFormat DateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        /**
         * Called on the background thread with the printer built from preferences and the parsed
         * report type; the returned Bitmap goes as is to printer.print or storeImage.
         */
        public abstract Bitmap doPrint(final NSPrinter printer, int reportType);

        /**
         * Builds {PATIENTS:[{PATIENT:{NAME,DATE},EXAMS:[...]}]} with one entry per distinct
         * patient; if getPrintExams returns null or an empty array, the result is an empty object
         * with no PATIENTS key.
         */
        public JSONObject getExamsJson() throws JSONException {
            JSONObject json = new JSONObject();
            Exam[] exams = getPrintExams();
            if (exams != null && exams.length != 0) {
                // Keeps patients in the order they first appear and drops repeats, e.g. exams for
                // patients 5, 3, 5 give the list [5, 3].
                ArrayList<Long> patientIdList = new ArrayList<>();
                for(Exam exam : exams) {
                    if (!patientIdList.contains(exam.getPatientId()))
                        patientIdList.add(exam.getPatientId());
                }
                SQLiteDatabase database = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
                JSONArray patientsArray = new JSONArray();
                for(Long patientId : patientIdList) {
                    Patient patient = Patient.readFromDb(database, patientId);
                    JSONObject patientJSON = new JSONObject();
                    patientJSON.put(JSON_PATIENT_NAME, patient.getFirstName());
                    patientJSON.put(JSON_PATIENT_DATE, DateFormat.format(new Date(patient.getBirthday())));

                    JSONArray examsJSON = new JSONArray();
                    // For each patient the full exams array is scanned again, so each exam lands
                    // under its own patient and keeps its order from the array.
                    for(Exam exam : exams) {
                        if (exam.getPatientId() != patientId)
                            continue;
                        JSONObject examJSON = new JSONObject();
                        // The test type is written as its enum ordinal, so reordering that enum
                        // changes the numbers a reader of this JSON receives.
                        examJSON.put(JSON_EXAM_TYPE, exam.getTestType().ordinal());
                        examJSON.put(JSON_EXAM_DATE, DateTimeFormat.format(new Date(exam.getDate())));
                        examJSON.put(JSON_EXAM_EAR, exam.getEar());
                        examJSON.put(JSON_EXAM_RESULT, exam.getTestResult());
                        examJSON.put(JSON_EXAM_DATA, exam.getTestDataString());
                        examJSON.put(JSON_EXAM_SETTINGS, exam.getSettingsString());

                        examsJSON.put(examJSON);
                    }

                    JSONObject patientExamsObject = new JSONObject();
                    patientExamsObject.put(JSON_PATIENT, patientJSON);
                    patientExamsObject.put(JSON_EXAMS, examsJSON);

                    patientsArray.put(patientExamsObject);
                }

                json.put(JSON_PATIENTS, patientsArray);
            }
            return json;
        }

        public abstract Activity getParentActivity();

        /**
         * Может возвращать нал, если вместо печати действие подготавливает данные для передачи другому приложению,
         * печатающему их на каком-то другом принтере.
         */
        public abstract Exam[] getPrintExams();
    }

    /**
     * Host activity used for dialogs, the screen-on flag, and preference and resource lookups.
     */
    Activity parent;
    public PrinterHelper(Activity parent){
        this.parent = parent;
    }

    /**
     * Chooses between printing here in the background and passing JSON to another app; when it
     * returns, local printing is still running.
     */
    public void startPrint(PrintAction printAction) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // When the preference is false or unset, printing happens in this app; when true, the data
        // is handed to the external app.
        boolean extPrinterEnabled = preferences.getBoolean(App.getContext().getResources().getString(R.string.use_wifi_printer_key), false);
        if (!extPrinterEnabled) {
            this.printAction = printAction;

            // A null action does nothing: no dialog is shown and no task is started.
            if (this.printAction != null) {
                // Indeterminate and not cancelable, so the user waits until onPostExecute
                // dismisses it.
                printProgressDialog = ProgressDialog.show(this.parent, null, this.parent.getString(R.string.print_wait), true, false);
                // Stops the screen from sleeping during a slow print; PrintTask.onPostExecute
                // clears the flag again.
                this.parent.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                new PrintTask().execute();
            }
        } else {
            try {
                // This path does not store printAction, and a JSONException ends it without
                // starting any activity.
                JSONObject exams = printAction.getExamsJson();
                String json = exams.toString();
                Intent printIntent = new Intent();
                // Targets an explicit component of another app; the JSON text travels in the
                // PRINT_DATA extra.
                printIntent.setComponent(new ComponentName("com.caltano.aprint", "com.caltano.aprint.PrintActivity"));
                printIntent.putExtra("PRINT_DATA", json);
                printAction.getParentActivity().startActivity(printIntent);
            } catch (JSONException e) {}
        }
    }

    /**
     * Runs doPrint off the UI thread and afterwards undoes the UI changes made by startPrint,
     * including when an error dialog was posted.
     */
    private class PrintTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg) {
            doPrint();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            printProgressDialog.dismiss();
            parent.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Runs on the background thread, so every dialog it builds is shown through runOnUiThread.
     */
    private void doPrint() {
        if (printAction != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(parent);
            // The report type is stored as a string preference and parsed here; when unset it
            // defaults to 0.
            String reportTypeString = preferences.getString(parent.getResources().getString(R.string.prefs_report_type_key), "0");
            int reportType = Integer.parseInt(reportTypeString);

            Pair<String, NSPrinterAdapter.PrinterType> printerData = PrinterPreferencesActivity.getCurrentPrinterInfo();
            // A missing pair, a null first value or an Unknown type all count as no printer
            // configured.
            if (printerData == null || printerData.first == null || printerData.second == NSPrinterAdapter.PrinterType.Unknown) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                builder.setMessage(parent.getString(R.string.printer_not_set));
                builder.setPositiveButton(R.string.ok_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Runs on a background thread, so the dialog is shown on the UI thread
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                });
            } else {
                // Builds the printer from the stored type and string, then has the action render
                // the page for it.
                NSPrinter printer = NSPrinterAdapter.getPrinter(printerData.second, printerData.first);
                Bitmap toPrint = printAction.doPrint(printer, reportType);

                if (PrintToFile)
                    storeImage(toPrint);
                else {
                    // Only a negative result is reported, as the printer not responding; zero or
                    // positive results show nothing.
                    int result = printer.print(toPrint);

                    if (result < 0) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                        builder.setMessage(parent.getString(R.string.printer_not_responding));
                        builder.setPositiveButton(R.string.ok_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        parent.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                builder.show();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to a new timestamped file; any failure is only
     * logged.
     */
    private void storeImage(Bitmap image) {
        File pictureFile = getOutputMediaFile();
        if (pictureFile == null) {
            Log.d(TAG, "Error creating media file, check storage permissions: ");
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            image.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
    }

    /** Create a File for saving an image */
    private File getOutputMediaFile() {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/Print");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // If the directory cannot be created, returning null makes storeImage log and skip
            // writing.
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
        // The timestamp runs day, month, year, then hour, minute, second, so two images saved
        // within the same second get the same name.
        String mImageName="MI_"+ timeStamp +".jpg";
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
        return mediaFile;
    }
}
