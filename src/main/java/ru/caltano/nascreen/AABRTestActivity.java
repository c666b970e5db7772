/*
 * Runs a batch of recorded AABR tests. It lists the .aabr files in the Deaf and Normal folders of
 * external storage and launches AABR_Activity once per file with a debug flag and the file name.
 * Control loops through startNextAABRTest, AABR_Activity, onActivityResult and back to
 * startNextAABRTest, running all deaf files first and then the normal ones. The launch counters
 * double as indexes into the file arrays. Each result is tallied per category, shown on screen and
 * appended to a log file. A RESULT_OK result that carries exam data is also inserted into the
 * exams table.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.prefs.PreferenceTemplate;

public class AABRTestActivity extends Activity {

    public static final String EXTRA_CHECKUP_TEMPLATE = "NASCREEN_CHECKUP_TEMPLATE";

    private static final String DEAF_DIR = "Deaf";
    private static final String NORMAL_DIR = "Normal";

    /**
     * True while deaf files are being run; startNextAABRTest switches it to false once and it is
     * never set back.
     */
    private boolean deafCategory = true;
    private File[] deafFiles;
    private File[] normalFiles;
    /**
     * Number of files launched per category, which is also the index of the next file; counter
     * minus one is the file whose result just arrived.
     */
    private int deafCounter = 0;
    private int normalCounter = 0;
    /**
     * Increased only when the returned PASS_RESULT is 1.
     */
    private int deafPassCounter = 0;
    private int normalPassCounter = 0;
    private static final int AABR_TEST = 7001;
    private BufferedWriter logWriter;

    /**
     * Stops a second tap from calling finish again.
     */
    private boolean backButtonPressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("AZ", "Started AABR testing facility");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aabr_test_layout);

        ((TextView) findViewById(R.id.textView_header1)).setText("Deaf passed:");
        ((TextView) findViewById(R.id.textView_header2)).setText("Normal passed:");
        ((TextView) findViewById(R.id.textView_results1)).setText("0 of 0");
        ((TextView) findViewById(R.id.textView_results2)).setText("0 of 0");

        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                // Matching is case-insensitive, so "SCAN.AABR" is accepted as well as "scan.aabr".
                return filename.toLowerCase().endsWith(".aabr");
            }
        };

        Button back = (Button) findViewById(R.id.buttonBack);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!backButtonPressed) {
                    backButtonPressed = true;
                    AABRTestActivity.this.finish();
                }
            }
        });

        File sdCardRoot = Environment.getExternalStorageDirectory();
        File deaf = new File(sdCardRoot.getAbsolutePath() + "/" + DEAF_DIR);
        // listFiles returns null if the folder is missing or unreadable; startNextAABRTest treats
        // a null array as an empty category.
        deafFiles = deaf.listFiles(filter);

        File normal = new File(sdCardRoot.getAbsolutePath() + "/" + NORMAL_DIR);
        normalFiles = normal.listFiles(filter);

        File logFile = new File(sdCardRoot.getAbsolutePath() + "/AABR_testing_log.txt");
        try {
            // FileWriter without the append flag truncates the previous log on each start; if
            // opening fails, logWriter stays null and all logging is skipped.
            logWriter = new BufferedWriter(new FileWriter(logFile));
        } catch (IOException e) {
            logWriter = null;
        }
        if (logWriter != null) {
            try {
                logWriter.write("Starting tests of deaf category");
                logWriter.newLine();
            } catch (IOException e) {
            }
        }

        startNextAABRTest();
    }

    @Override
    protected void onDestroy() {
        if (logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException e) {
            }
            logWriter = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no result intent, both values stay 0, so the file is counted and logged as failed.
        int resArtifact = 0;
        int resCode = 0;
        if (data != null) {
            resArtifact = data.getIntExtra("ARTIFACT_COUNT", 0);
        }
        if (data != null) {
            resCode = data.getIntExtra("PASS_RESULT", 0);
        }
        if (resCode == 1) {
            if (deafCategory) {
                deafPassCounter++;
            } else {
                normalPassCounter++;
            }
        }
        // The counter was already increased at launch, so the file is found at counter minus one:
        // after the first deaf launch deafCounter is 1 and deafFiles[0] is logged. Code 1 reads
        // passed, 0 failed, and any other value noisy.
        String logString = "File '" + (deafCategory ? deafFiles[deafCounter - 1] : normalFiles[normalCounter - 1])
                + "', result: " + (resCode == 1 ? "passed" : resCode == 0 ? "failed" : "noisy")
                + ", artifact: " + resArtifact;
        Log.d("AZ", logString);
        if (logWriter != null) {
            try {
                logWriter.write(logString);
                logWriter.newLine();
                logWriter.flush();
            } catch (IOException e) {
            }
        }
        TextView result1 = (TextView) findViewById(R.id.textView_results1);
        // Shows passes out of files launched; for example, "3 of 5" means three of five deaf files
        // passed so far.
        result1.setText(Integer.toString(deafPassCounter) + " of " + Integer.toString(deafCounter));
        TextView result2 = (TextView) findViewById(R.id.textView_results2);
        result2.setText(Integer.toString(normalPassCounter) + " of " + Integer.toString(normalCounter));

        if (resultCode == RESULT_OK) {
            // Exam data is stored only for RESULT_OK; a JSONException from building the row is
            // ignored and the batch continues.
            Exam examData = (Exam) data.getSerializableExtra("RESULT_EXAM_DATA");
            if (examData != null) {
                SQLiteDatabase database = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
                try {
                    database.insert("exams", null, examData.getContentValues());
                } catch (JSONException e) {
                }
            }
        }

        // The next file is launched whatever the outcome of this one.
        startNextAABRTest();
    }

    private void startNextAABRTest() {
        // When the deaf list is null or used up, the category switches, and the check below then
        // runs in the same call. The first normal file therefore launches at once; if both lists
        // are empty, no test runs and the log is closed immediately.
        if (deafCategory && (deafFiles == null || deafCounter == deafFiles.length)) {
            Log.d("AZ", "Finished testing deaf category");
            deafCategory = false;
            if (logWriter != null) {
                try {
                    logWriter.write("Starting tests of normal category");
                    logWriter.newLine();
                } catch (IOException e) {
                }
            }
        }
        if (!deafCategory && (normalFiles == null || normalCounter == normalFiles.length)) {
            Log.d("AZ", "Finished testing normal category");
            if (logWriter != null) {
                try {
                    // Ends the batch by closing the log; the activity stays open until Back is
                    // pressed.
                    logWriter.close();
                } catch (IOException e) {
                }
            }
        } else {
            File file;
            if (deafCategory) {
                file = deafFiles[deafCounter];
                deafCounter++;
            } else {
                file = normalFiles[normalCounter];
                normalCounter++;
            }
            Log.d("AZ", "Launched AABR test for file " + file.getName());
            Intent intent = new Intent(AABRTestActivity.this, AABR_Activity.class);
            intent.putExtra(EXTRA_CHECKUP_TEMPLATE, createCheckupTemplate());
            intent.putExtra("DEBUG_TEST", true);
            // Strips the extension and prefixes the folder, so "Deaf/baby1.AABR" becomes
            // "Deaf/baby1". The filter guarantees that ".aabr" is found in the lowercased name.
            String s = file.getName();
            if (deafCategory) {
                s = DEAF_DIR + "/" + s.substring(0, s.toLowerCase().indexOf(".aabr"));
            } else {
                s = NORMAL_DIR + "/" + s.substring(0, s.toLowerCase().indexOf(".aabr"));
            }
            intent.putExtra("FILE_NAME", s);
            startActivityForResult(intent, AABR_TEST);
        }
    }

    /**
     * Builds the test template from preferences, with probe sensitivity defaulting to "22.0". Gain
     * and electrode scheme come from the current AABR template and must be integer strings, or
     * parseInt throws.
     */
    private CheckupTemplate createCheckupTemplate() {
        Resources res = getResources();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        CheckupTemplate result = new CheckupTemplate();
        String s = prefs.getString(res.getString(R.string.prefs_probe_sensitivity_key), "22.0");
        result.probeSensitivity = Double.parseDouble(s);

        HashMap<String, Object> aabrTemp = PreferenceTemplate.readCurrentTemplateData(this,
                getResources().getString(R.string.aabr_current_template_key));

        s = (String) aabrTemp.get(res.getString(R.string.aabr_volume_key));
        result.AABR_gain = Integer.parseInt(s);

        s = (String) aabrTemp.get(res.getString(R.string.aabr_electrode_scheme_key));
        result.AABR_electrode_scheme = Integer.parseInt(s);
        s = (String) aabrTemp.get(res.getString(R.string.aabr_stimulator_type_key));
        result.AABR_stimulator_type = s;

        return result;
    }

}
