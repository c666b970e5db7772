/*
 * Runs a correction pass for ARCorrector using a fixed ten-stimulus screening template, and guides
 * the user through dialogs before and after the run. Startup builds the template and settings,
 * creates the ARTest, sets up the layout, and shows the cavity prompt. That prompt leads to the
 * reset question, which leads to doCorrection; doCorrection opens the device, builds examData and
 * starts the test. When the test finishes, its callback shows the completion prompt, whose OK
 * saves the coefficients and closes. ARTest reads the template, settings, handler and exam data
 * back through the IARParent methods, and close posts the device shutdown to mHandler.
 */
package ru.caltano.nascreen.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.ARCorrector;
import ru.caltano.nascreen.ARTest;
import ru.caltano.nascreen.ARTestBase;
import ru.caltano.nascreen.CheckupTemplate;
import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.TYMP_Activity;
import ru.caltano.nascreen.db.ARExam;
import ru.caltano.nascreen.db.Exam;

public class ARCorrectionActivity extends Activity implements ARTestBase.IARParent {
    private static final String TAG = "ARCorrectionActivity";

    private ARTest arTest;
    private ARExam.ARSequenceSettingsItem[] correctionSequence;
    private CheckupTemplate checkupTemplate;
    private final Handler mHandler = new Handler();
    /**
     * Starts as NotStarted and changes only through setTestMode; updateButtonStates() reads it to
     * choose the LED state.
     */
    private TYMP_Activity.TestMode testMode = TYMP_Activity.TestMode.NotStarted;
    private ARExam examData;
    private ARExam.ARTestSettings testSettings;
    /**
     * Set by close, so onDestroy does not post the device shutdown a second time after a normal
     * exit.
     */
    private boolean testClosed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConfigurationUtils.setScreenOrientation(this);

        // Ten items, one per stimulus type, all built with the same flag, level 80 and trailing 0;
        // the template then caps intensity at 106 with step 1 in Screening mode.
        correctionSequence = new ARExam.ARSequenceSettingsItem[10];
        correctionSequence[0] = new ARExam.ARSequenceSettingsItem(true, 80, ARExam.ARStimType._500Hz, 0);
        correctionSequence[1] = new ARExam.ARSequenceSettingsItem(true, 80, ARExam.ARStimType._1000Hz, 0);
        correctionSequence[2] = new ARExam.ARSequenceSettingsItem(true, 80, ARExam.ARStimType._2000Hz, 0);
        correctionSequence[3] = new ARExam.ARSequenceSettingsItem(true, 80, ARExam.ARStimType._3000Hz, 0);
        correctionSequence[4] = new ARExam.ARSequenceSettingsItem(true, 80, ARExam.ARStimType._4000Hz, 0);
        correctionSequence[5] = new ARExam.ARSequenceSettingsItem(true, 80, ARExam.ARStimType._6000Hz, 0);
        correctionSequence[6] = new ARExam.ARSequenceSettingsItem(true, 80, ARExam.ARStimType._8000Hz, 0);

        correctionSequence[7] = new ARExam.ARSequenceSettingsItem(true, 80, ARExam.ARStimType._whiteNoise, 0);
        correctionSequence[8] = new ARExam.ARSequenceSettingsItem(true, 80, ARExam.ARStimType._whiteNoiseHP, 0);
        correctionSequence[9] = new ARExam.ARSequenceSettingsItem(true, 80, ARExam.ARStimType._whiteNoiseLP, 0);

        checkupTemplate = new CheckupTemplate();
        checkupTemplate.AR_sequenceItems = correctionSequence;
        checkupTemplate.AR_maxIntensity = 106;
        checkupTemplate.AR_step = 1;
        checkupTemplate.AR_mode = ARExam.ARMode.Screening;

        // Built only after every template field above is filled, because the settings are
        // constructed from the template.
        testSettings = new ARExam.ARTestSettings(checkupTemplate);

        // Order matters: the ARTest must exist before initInterface calls arTest.initView, and
        // initView must run after setContentView has installed the layout.
        createARTestInstance();
        initInterface();
        showCavityMessage();

    }

    private void createARTestInstance() {
        arTest = new ARTest(this);
        arTest.isARCorrection = true;
        arTest.setOnTestFinished(new Runnable() {
            @Override
            public void run() {

                updateButtonStates();

                showFinishMessage();

                // Posted to mHandler, which is created with the activity on the main thread, so
                // the window flag is cleared on the UI thread whatever thread calls this callback.
                mHandler.post(new Runnable() {
                    public void run() {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });

            }
        });
    }

    private void initInterface() {
        setContentView(R.layout.ar_correction_activity_layout);

        arTest.initView();

        // Reuses the test layout for correction: patient, description and preview are hidden and
        // the screening layout is shown. Save and print are made INVISIBLE rather than GONE, so
        // the space they take is kept.
        TextView arDescriptionTextView = (TextView) findViewById(R.id.arDescriptionTextView);
        arDescriptionTextView.setVisibility(View.GONE);

        TextView arPatientTextView = (TextView) findViewById(R.id.arPatientTextView);
        arPatientTextView.setVisibility(View.GONE);

        LinearLayout arScreeningStandartLayout = (LinearLayout) findViewById(R.id.arScreeningStandartLayout);
        arScreeningStandartLayout.setVisibility(View.VISIBLE);

        RelativeLayout arPreviewContentLayout = (RelativeLayout) findViewById(R.id.arPreviewContentLayout);
        arPreviewContentLayout.setVisibility(View.GONE);

        Button saveButton = (Button) findViewById(R.id.buttonSave);
        saveButton.setVisibility(View.INVISIBLE);

        Button printButton = (Button) findViewById(R.id.buttonPrint);
        printButton.setVisibility(View.INVISIBLE);

        Button backButton = (Button) findViewById(R.id.buttonBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close(true);
            }
        });
    }

    private void showCavityMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getResources().getString(R.string.prefs_ar_correction_cavity_message));
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showResetQuestion();
            }
        });

        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                close(true);
            }
        });

        // Cancelable: dismissing with Back starts no correction and does not close the activity.
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showResetQuestion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getResources().getString(R.string.prefs_ar_correction_reset));
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes resets ARCorrector's coefficients before the run and No keeps them; both
                // paths then run doCorrection.
                ARCorrector.resetCoeffs();
                doCorrection();
            }
        });

        builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doCorrection();
            }
        });

        // Not cancelable, so the user must pick one of the two buttons before anything continues.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showFinishMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getResources().getString(R.string.prefs_ar_correction_complete));
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The coefficients are saved only through this OK; leaving the cancelable dialog
                // with Back skips both the save and the close.
                ARCorrector.saveToPrefs();
                close(true);
            }
        });

        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void doCorrection() {
        // The device is opened first, and the 100 ms pause runs on the calling thread before the
        // stimulus memory is cleared.
        NasAdapter.getNasCommonInterface().openDevice();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        NasAdapter.getNasCommonInterface().clearStimMemory();

        // Zero matches what getPressure reports to ARTest.
        int pressure = 0;
        ARExam.ARExamTestData testData = new ARExam.ARExamTestData(checkupTemplate.AR_mode, pressure);
        examData = new ARExam(0L, Exam.TestType.AR, 0, 1, (new Date()).getTime(), testSettings, testData);

        // Earlier correction points are cleared so that only this run's points are collected.
        ARCorrector.clearCorrPoints();

        startARTask();
    }

    private void startARTask() {
        if (arTest != null) {
            // Turns the LED to state 2 before the test starts; the testMode field itself is not
            // changed here.
            updateButtonStates(TYMP_Activity.TestMode.ARTest);
            arTest.startTest();
        }
    }

    private void close(boolean closeDevice) {
        testClosed = true;
        if (closeDevice) {
            // The shutdown is queued on mHandler while finish() is called right away, so the stops
            // run after this method returns. The order is: stop the common channel, stop tymp,
            // wait 10 ms, stop IN, then close the device.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "closeDevice()");
                    NasAdapter.getNasCommonInterface().stopInThread();
                    NasAdapter.getNasTympInterface().stopTymp();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    NasAdapter.getNasOAEInterface().stopIN();
                    NasAdapter.getNasCommonInterface().closeDevice();
                }
            });
        }

        Log.d(TAG, "finish()");
        finish();
    }

    /**
     * examData is set only after doCorrection has opened the device.
     */
    @Override
    protected void onDestroy() {
        // testClosed stops the shutdown from running a second time after close has already queued
        // it.
        if (!testClosed && examData != null) {
            close(true);
        }
        super.onDestroy();
    }

    //region IARParent

    @Override
    public CheckupTemplate getCheckupTemplate() {
        return checkupTemplate;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public Activity getContext() {
        return this;
    }

    @Override
    public boolean isViewMode() {
        return false;
    }

    @Override
    public ARExam.ARTestSettings getARSettings() {
        return testSettings;
    }

    @Override
    public Object getARTestData() {
        // Returns null when there is no exam or no test data yet. Otherwise it returns the AR data
        // if present, and the ES data if not.
        return examData == null || examData.getTestData() == null
                ? null
                : examData.getTestData().getArTestData() != null
                ? examData.getTestData().getArTestData()
                : examData.getTestData().getArESTestData();
    }

    @Override
    public void setTestMode(TYMP_Activity.TestMode testMode) {
        this.testMode = testMode;
    }

    @Override
    public TYMP_Activity.TestMode getTestMode() {
        return testMode;
    }

    @Override
    public void setARSettings(ARExam.ARTestSettings settings) {
        // Precondition: doCorrection must already have created examData, because the settings are
        // written into it before the field is replaced.
        examData.setTestSettings(settings);
        testSettings = settings;
    }

    @Override
    public int getPressure() {
        return 0;
    }

    @Override
    public void updateButtonStates() {
        updateButtonStates(testMode);
    }

    //endregion

    public void updateButtonStates(TYMP_Activity.TestMode testMode) {

        // Finished states turn the LED to 0 and the running AR test turns it to 2; any other mode
        // leaves the LED as it is.
        if (testMode == TYMP_Activity.TestMode.TestFinished || testMode == TYMP_Activity.TestMode.ARFinished) {
            NasAdapter.getNasCommonInterface().setLED(0);
        } else if (testMode == TYMP_Activity.TestMode.ARTest) {
            NasAdapter.getNasCommonInterface().setLED(2);
        }
    }

}
