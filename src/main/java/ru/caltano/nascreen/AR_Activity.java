/*
 * Runs one acoustic reflex test for one ear with a 226 Hz probe, either live against the device or
 * by replaying a saved exam. onCreate reads a checkup template and/or a saved exam from the
 * intent, picks ARTestES or ARTest by mode, then builds the layout; in live mode it opens the
 * device and starts seal control, whose finished event creates the ARExam record and starts the
 * test. The test object calls back through the IARParent methods to read settings, pressure and
 * data and to change testMode, which drives the buttons and the LED. Saving hands the exam back
 * through setResult, and exits go through close, which onDestroy also calls if nothing else did.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Date;

import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.db.ARExam;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.db.TYMPExam;
import ru.caltano.nascreen.persiandatepicker.util.PrintResourceStrings;
import ru.caltano.print.NSPrinter;

public class AR_Activity extends Activity implements ARTestBase.IARParent {

    /**
     * Null when the intent carried no template extra, which can happen when a saved exam is only
     * being viewed.
     */
    @Override
    public CheckupTemplate getCheckupTemplate () {
        return checkupTemplate;
    }

    public ARExam getExamData() {
        return examData;
    }

    /**
     * True only when the intent carries RESULT_EXAM_DATA; it is fixed once onCreate returns and
     * selects replay instead of live measurement throughout.
     */
    boolean isViewMode = false;
    /**
     * Stays -1 until set from the template or the saved exam; 0 shows and prints the right-ear
     * label, any other non-negative value the left-ear one, and a negative value hides the
     * description line.
     */
    int ear = -1;

    private static final String TAG = "AR";

    private Button backButton;

    RelativeLayout arExternalStimulatorLayout;
    LinearLayout arScreeningStandartLayout;

    private Button saveBtn;
    private Button printBtn;
    private Button finishTestBtn;
    private Button retestBtn;
    private Button nextBtn;
    private TextView arDescriptionTextView;
    private TextView arPatientTextView;
    private TextView pressureValTextView;
    private CheckupTemplate checkupTemplate;

    /**
     * Built by createARTestInstance in onCreate; every later call into the test goes through this
     * reference.
     */
    ARTestBase arTest;
    /**
     * In live mode this stays null until seal control reports it has finished; in view mode it is
     * the exam passed in.
     */
    ARExam examData;

    ARExam.ARTestSettings testSettings;
    /**
     * Probe pressure in daPa shown on screen, passed to seal control and stored in the new exam's
     * test data.
     */
    private int pressure;

    private ARSealControlHelper sealControlHelper;
    private AlertDialog exitNoSaveDialog;

    /**
     * Created while the activity is constructed, so posted work runs on the main thread; the test
     * object reaches it through getHandler.
     */
    final Handler mHandler = new Handler();

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        ConfigurationUtils.setScreenOrientation(this);

        // The template is read first; if a saved exam is also present, its ear and settings
        // overwrite the template's and the test object is created again from the exam's mode.
        checkupTemplate = (CheckupTemplate) getIntent().getSerializableExtra("NASCREEN_CHECKUP_TEMPLATE");
        if (checkupTemplate != null) {
            ear = checkupTemplate.ear;

            testSettings = new ARExam.ARTestSettings(checkupTemplate);
            createARTestInstance();
        }
        if (getIntent().hasExtra("RESULT_EXAM_DATA")) {
            isViewMode = true;
            examData = (ARExam) getIntent().getSerializableExtra("RESULT_EXAM_DATA");
            ear = examData.getEar();
            testSettings = examData.getTestSettings();
            createARTestInstance();
            initInterface();
        } else {
            // In live mode the layout must exist before seal control starts, because initPressure
            // inside initInterface computes the pressure that ARSealControlHelper is constructed
            // with.
            initInterface();
            if (!isViewMode) {
                NasAdapter.getNasCommonInterface().openDevice();
                startSealControl();
            }
        }
    }

    /**
     * View mode takes the pressure of the first sequence if it has one, else the saved test data's
     * pressure. Live mode starts at 0 and looks for a stored tymp probe of this patient and ear at
     * 226 Hz; if one exists, the pressure of its compliance point is used and copied into every
     * sequence of the template, so a point at -50 daPa makes all sequences run at -50.
     */
    private void initPressure () {
        if (isViewMode) {
            ARExam.ARSequenceSettingsItem[] items = examData.getTestSettings().getSequences();
            ARExam.ARSequenceSettingsItem item = null;
            if (items != null && items.length > 0) {
                item = items[0];
            }
            if (item != null && item.hasPressure()) {
                pressure = item.getPressure();
            } else {
                pressure = examData.getTestData().getPressure();
            }
        } else {
            pressure = 0;
            int frq = 226;
            TYMPExam.TYMPProbeData data = TYMP_Activity.getProbeForAR(getPatientId(), this.ear, frq);
            if (data != null) {
                pressure = TYMP_Activity.getCompliancePoint(data.getTympPoints()).Pressure;
                for (int sequenceIndex = 0; sequenceIndex < checkupTemplate.AR_sequenceItems.length; sequenceIndex++) {
                    checkupTemplate.AR_sequenceItems[sequenceIndex].setPressure(pressure);
                }
            }
        }
    }

    /**
     * Shows the pressure label, a colon and the value formatted through the daPa resource.
     */
    public void updatePressureString(int press) {

        pressureValTextView.setText(getString(R.string.tymp_pressure) + ": "
                + getString(R.string.daPa, Integer.toString(press)));
    }

    /**
     * ExternalStimulator mode gets ARTestES; every other mode gets ARTest.
     */
    private void createARTestInstance() {
        if (getARMode() == ARExam.ARMode.ExternalStimulator) {
            arTest = new ARTestES(this);
        } else {
            arTest = new ARTest(this);
        }
    }

    /**
     * Makes the view-mode fill happen once, on the first window focus change after onCreate has
     * set the layout.
     */
    private boolean viewModeUIInited = false;

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!viewModeUIInited) {
            if (isViewMode) {
                fillUIFromExamData();
            }
            viewModeUIInited = true;
        }

    }

    private void fillUIFromExamData() {


        updateButtonStates();
        // обновление и отображение данных для текущей последовательности, если тест в процессе
        if (arTest != null) {
            arTest.fillUIARFromExamData();
        }
    }

    /**
     * A saved exam's mode wins over the template's.
     */
    private ARExam.ARMode getARMode() {
        return examData == null ? checkupTemplate.AR_mode : examData.getTestSettings().getMode();
    }

    /**
     * A saved exam keeps its own patient; otherwise the currently selected patient is used.
     */
    private long getPatientId() {
        return examData != null ? examData.getPatientId() : Patient.getSelectedPatientId();
    }

    /**
     * Shared with the test object through setTestMode and getTestMode; it decides what back, save,
     * print and finish do.
     */
    public TYMP_Activity.TestMode testMode = TYMP_Activity.TestMode.NotStarted;
    private void initInterface() {

        setContentView(R.layout.ar_activity_layout);

        // Runs after setContentView and before pressureValTextView is looked up;
        // updatePressureString at the end of this method shows the result.
        initPressure();

        backButton = (Button) findViewById(R.id.buttonBack);
        // In live mode back stays disabled until the seal-control finished event enables it.
        if (!isViewMode) {
            backButton.setEnabled(false);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Сохранение результатов
                if ((testMode == TYMP_Activity.TestMode.TestFinished || testMode == TYMP_Activity.TestMode.ARFinished) && !isViewMode) {

                    android.app.AlertDialog dialog = HistoryActivity.setAlertDialog(AR_Activity.this, getString(R.string.confirm),
                            getString(R.string.save_exam), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (testMode == TYMP_Activity.TestMode.TympFinished) {
                                        examData.setTestSettings(testSettings);
                                        examData.getTestData().setArTestData(null);
                                        examData.getTestData().setArESTestData(null);
                                    }
                                    onSaveBtnClick(saveBtn);

                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    close(true);
                                }
                            });
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                } else {

                    // Before the test is finished in live mode, back offers to leave without
                    // saving; in view mode it just closes.
                    if (!isViewMode) {
                        // Wait until the test is initialized before offering to exit
                        while (!arTest.initialized) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }

                        // The dialog is built once and reused; the isShowing check keeps repeated
                        // taps from stacking a second copy.
                        if (exitNoSaveDialog == null) {
                            String message = getString(R.string.exit_without_saving);
                            SpannableString coloredMessage = new SpannableString(message);
                            ForegroundColorSpan textColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.abrElectrodeYellow));
                            // The colour span covers the whole message, from 0 to its length.
                            coloredMessage.setSpan(textColorSpan, 0, message.length(), 0);

                            exitNoSaveDialog = new AlertDialog.Builder(AR_Activity.this)
                                    .setTitle(getString(R.string.confirm))
                                    .setMessage(coloredMessage)
                                    .setCancelable(true)
                                    .setPositiveButton(getString(R.string.yes_button),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    close(true);
                                                }
                                            }).setNegativeButton(getString(R.string.cancel_button), null)
                                    .create();
                            exitNoSaveDialog.setCanceledOnTouchOutside(true);
                        }
                        if (!exitNoSaveDialog.isShowing()) {
                            exitNoSaveDialog.show();
                        }
                    } else {
                        // In view mode close skips every device call because isViewMode is true.
                        close(true);
                    }

                }
            }
        });

        arScreeningStandartLayout = (LinearLayout) findViewById(R.id.arScreeningStandartLayout);
        arExternalStimulatorLayout = (RelativeLayout) findViewById(R.id.arExternalStimulatorLayout);

        // Only one of the two result layouts is made visible, chosen by the same mode that chose
        // the test class.
        if (getARMode() == ARExam.ARMode.ExternalStimulator) {
            arExternalStimulatorLayout.setVisibility(View.VISIBLE);
        } else
        {
            arScreeningStandartLayout.setVisibility(View.VISIBLE);
        }

        saveBtn = (Button) findViewById(R.id.buttonSave);
        // Save and print start disabled; updateButtonStates enables them once the test mode allows
        // it.
        saveBtn.setEnabled(false);

        printBtn = (Button) findViewById(R.id.buttonPrint);
        printBtn.setEnabled(false);

        finishTestBtn = (Button) findViewById(R.id.finishTestBtn);
        finishTestBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Marking the whole test finished makes updateButtonStates enable save and print
                // and switch the LED off.
                testMode = TYMP_Activity.TestMode.TestFinished;
                updateButtonStates();
            }
        });

        retestBtn = (Button) findViewById(R.id.buttonRetest);
        nextBtn = (Button)findViewById(R.id.buttonNext);

        // The test object sets up its own views inside the layout that was just inflated.
        arTest.initView();


        arDescriptionTextView = (TextView) findViewById(R.id.arDescriptionTextView);
        arPatientTextView = (TextView) findViewById(R.id.arPatientTextView);
        pressureValTextView = (TextView) findViewById(R.id.pressureValTextView);
        long patientId = getPatientId();
        arPatientTextView.setVisibility(View.GONE);
        // The patient line is shown only for a non-negative id that is found in the database.
        if (patientId > -1) {
            Patient patient = Patient.readFromDb(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()), patientId);
            if(patient != null) {
                arPatientTextView.setText(patient.getDisplayValue());
                arPatientTextView.setVisibility(View.VISIBLE);
            }
        }

        // Only a saved exam has a date, so a live description has no date and time part.
        Date date = null;
        if (examData != null) {
            date = new Date(examData.getDate());
        }

        if (ear < 0) {
            arDescriptionTextView.setVisibility(View.GONE);
        } else {
            String dateString = "";
            if (date != null) {
                dateString = dateString + " (" + PatientEditActivity.getDateString(date) + " " + DateFormat.getTimeFormat(AR_Activity.this).format(date) + ")";
            }
            String arString = getResources().getString(ear == 0 ? R.string.ar_r : R.string.ar_l);
            // The Unicode left-to-right mark and pop-directional-formatting characters keep the
            // label, dash and frequency in order in right-to-left locales, giving for example the
            // right-ear label, then " - ", then the 226 Hz text, then the date in brackets.
            arDescriptionTextView.setText(arString + "\u200E" + " - "
                    + "\u202C" + getString(R.string.Hz, Integer.toString(226)) + " " + dateString);
            arDescriptionTextView.setVisibility(View.VISIBLE);

        }
        updatePressureString(pressure);
    }

    /**
     * Request code for the system Bluetooth-enable screen started by onPrintBtnClick.
     */
    private static final int BT_ENABLE = 1003;
    private boolean bluetoothWasEnabled;

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Printing resumes only if the adapter is enabled now, whatever result code the enable
            // screen returned.
            case BT_ENABLE:
                BluetoothAdapter ada = BluetoothAdapter.getDefaultAdapter();
                if (ada != null) {
                    if (ada.isEnabled()) doPrint();
                }
                break;
            // Codes 2001 and 2002 return sequence settings: both first take over the returned
            // pressure and show it, then 2001 starts a new sequence and 2002 restarts the current
            // one on the ARTest object.
            case 2001: {
                if (resultCode == RESULT_OK) {
                    ARExam.ARSequenceSettingsItem sequenceSettings
                            = (ARExam.ARSequenceSettingsItem)data.getSerializableExtra("SEQUENCE_SETTINGS");
                    pressure = sequenceSettings.getPressure();
                    updatePressureString(pressure);

                    ((ARTest)this.arTest).startNewSequence(sequenceSettings);
                }
                break;
            }
            case 2002: {
                if (resultCode == RESULT_OK) {
                    ARExam.ARSequenceSettingsItem sequenceSettings
                            = (ARExam.ARSequenceSettingsItem)data.getSerializableExtra("SEQUENCE_SETTINGS");
                    pressure = sequenceSettings.getPressure();
                    updatePressureString(pressure);

                    ((ARTest)this.arTest).restartCurrentSequence(sequenceSettings);
                }
                break;
            }
        }
    }

    /**
     * The helper and both handlers are created only on the first call, with the pressure known at
     * that moment; later calls only restart seal control and show its layout.
     */
    private void startSealControl() {
        if (sealControlHelper == null) {
            sealControlHelper = new ARSealControlHelper(this, pressure);
            sealControlHelper.setOnCloseBtnClicked(new Runnable() {
                @Override
                public void run() {
                    close(true);
                }
            });
            sealControlHelper.setOnSealControlEventHandler(new ARSealControlHelper.SealControlEventHandler() {
                @Override
                public void receiveEvent(ARSealControlHelper.SealControlEvent event) {
                    // A finished seal enables back, creates the exam record stamped with the
                    // current time and holding the template's mode and the pressure, swaps the
                    // seal layout for the sequence table and starts the test.
                    if (event == ARSealControlHelper.SealControlEvent.SealControlFinished) {
                        backButton.setEnabled(true);
                        Log.d(TAG, "Seal control finished.");

                        ARExam.ARExamTestData testData = new ARExam.ARExamTestData(checkupTemplate.AR_mode, pressure);
                        examData = new ARExam(getPatientId(), Exam.TestType.AR, ear, 1, (new Date()).getTime(), testSettings, testData);
                        setSealControlLayoutVisible(false);
                        startARTask();
                    } else if (event == ARSealControlHelper.SealControlEvent.SealControlStarted) {
                        setSealControlLayoutVisible(true);
                    }
                }
            });
        }
        sealControlHelper.startSealControl();
        setSealControlLayoutVisible(true);

    }

    /**
     * The seal-control layout and the sequences table swap visibility; INVISIBLE keeps their space
     * in the layout.
     */
    private void setSealControlLayoutVisible(boolean visible) {
        LinearLayout sealControlLayout = (LinearLayout) this.findViewById(R.id.arSealControlLayout);
        TableLayout arPreviewSequencesTable = (TableLayout) this.findViewById(R.id.arPreviewSequencesTable);

        if (visible) {
            arPreviewSequencesTable.setVisibility(View.INVISIBLE);
            sealControlLayout.setVisibility(View.VISIBLE);

        } else {
            arPreviewSequencesTable.setVisibility(View.VISIBLE);
            sealControlLayout.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Retest is passed on only while AR is running or finished and only when arTest's runtime
     * class is ARTest or a supertype of it.
     */
    public void onRetestBtnClick(View v) {
        if ((testMode == TYMP_Activity.TestMode.ARTest || testMode == TYMP_Activity.TestMode.ARFinished) &&
                arTest.getClass().isAssignableFrom(ARTest.class)) {
            ((ARTest)arTest).onRetestBtnClicked();
        }
    }

    /**
     * Set by close so that onDestroy does not run the device shutdown a second time.
     */
    private boolean testClosed = false;

    /**
     * Returns the current exam to the caller with RESULT_OK and closes, stopping the device.
     */
    public void onSaveBtnClick(View view) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("RESULT_EXAM_DATA", examData);
        setResult(RESULT_OK, resultIntent);
        close(true);
    }

    /**
     * The shutdown is posted to the handler, so it runs after this call and after finish has been
     * requested; its order is stop the common interface, stop tymp, wait 10 ms, stop OAE input,
     * then close the device.
     */
    private void close(boolean closeDevice) {

        testClosed = true;
        if (closeDevice && !isViewMode) {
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
        this.finish();
    }

    /**
     * Registers the finish callback before starting, so the end of the test cannot be missed.
     */
    private void startARTask() {

        if (arTest != null) {
            arTest.setOnTestFinished(new Runnable() {
                @Override
                public void run() {
                    // Button states are refreshed in the calling thread; the window flag and
                    // dialog work are posted to the handler.
                    updateButtonStates();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            // If the test ends while the leave-without-saving dialog is open, it
                            // is dismissed, since back now offers to save instead.
                            if ((testMode == TYMP_Activity.TestMode.TestFinished || testMode == TYMP_Activity.TestMode.ARFinished)
                                    && exitNoSaveDialog != null && exitNoSaveDialog.isShowing()) {
                                exitNoSaveDialog.dismiss();
                            }

                        }
                    });
                }
            });

            // Shows the running-test buttons and sets the LED to 2 without changing testMode
            // itself.
            updateButtonStates(TYMP_Activity.TestMode.ARTest);
            arTest.startTest();

        }

    }


    @Override
    public void updateButtonStates() {
        updateButtonStates(testMode);
    }

    /**
     * Save is enabled only for TestFinished in live mode and print for TestFinished or view mode;
     * next is always hidden, and the LED becomes 0 in finished states and 2 while AR runs. Live
     * standard mode before TestFinished shows retest and finish instead of save and print, with
     * finish enabled only at ARFinished; for example ARFinished hides save and print and enables
     * finish. View mode, no template, ExternalStimulator mode or TestFinished show save and print.
     */
    public void updateButtonStates(TYMP_Activity.TestMode newMode) {
        saveBtn.setEnabled(newMode == TYMP_Activity.TestMode.TestFinished && !isViewMode);
        printBtn.setEnabled(newMode == TYMP_Activity.TestMode.TestFinished || isViewMode);
        nextBtn.setVisibility(View.INVISIBLE);
        if (newMode == TYMP_Activity.TestMode.TestFinished || newMode == TYMP_Activity.TestMode.ARFinished) {
            NasAdapter.getNasCommonInterface().setLED(0);
        } else if (newMode == TYMP_Activity.TestMode.ARTest) {
            NasAdapter.getNasCommonInterface().setLED(2);

        }
        if (isViewMode || checkupTemplate == null) {
            saveBtn.setVisibility(View.VISIBLE);
            printBtn.setVisibility(View.VISIBLE);
            retestBtn.setVisibility(View.INVISIBLE);
            finishTestBtn.setVisibility(View.INVISIBLE);
        } else {
            if (newMode != TYMP_Activity.TestMode.TestFinished && checkupTemplate.AR_mode != ARExam.ARMode.ExternalStimulator) {
                saveBtn.setVisibility(View.INVISIBLE);
                printBtn.setVisibility(View.INVISIBLE);
                retestBtn.setVisibility(View.VISIBLE);
                finishTestBtn.setVisibility(View.VISIBLE);
                finishTestBtn.setEnabled(newMode == TYMP_Activity.TestMode.ARFinished);
            } else {
                saveBtn.setVisibility(View.VISIBLE);
                printBtn.setVisibility(View.VISIBLE);
                retestBtn.setVisibility(View.INVISIBLE);
                finishTestBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Without a Bluetooth adapter nothing happens; when it is off, the system enable screen is
     * shown and printing continues in onActivityResult.
     */
    public void onPrintBtnClick(View v) {
        if (BluetoothAdapter.getDefaultAdapter() == null) return;
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            bluetoothWasEnabled = false;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, BT_ENABLE);
        } else {
            bluetoothWasEnabled = true;
            doPrint();
        }
    }

    /**
     * PrinterHelper receives a callback that draws the page, the single exam to print and this
     * activity.
     */
    private void doPrint() {
        PrinterHelper printHelper = new PrinterHelper(this);

        printHelper.startPrint(new PrinterHelper.PrintAction() {
            @Override
            public Bitmap doPrint(NSPrinter nsPrinter, int fontSize) {
                return internalPrint(nsPrinter, fontSize);
            }

            @Override
            public ru.caltano.nascreen.db.Exam[] getPrintExams() {
                return new ru.caltano.nascreen.db.Exam[] {examData};
            }

            @Override
            public Activity getParentActivity() {
                return AR_Activity.this;
            }
        });
    }

    /**
     * Draws the printout on a white bitmap as wide as the printer and 2000 px tall, in 12 px
     * sans-serif text. Each centred line advances ypos by text size plus 5: the title baseline is
     * at 12, the frequency at 29, and the patient table starts at 46; the bitmap is finally cut to
     * the height used.
     */
    public Bitmap internalPrint(NSPrinter print, int fontSize) {
        NSPrinter.printerParam pp = print.getPrinterParam();
        int ypos = 0;
        int maxLineWidth = pp.maxWide;
        int lineInterval = 5;

        Bitmap bmp = Bitmap.createBitmap(maxLineWidth, 2000, Bitmap.Config.ARGB_8888);
        int bright = PrinterHelper.BlackColor;
        int back = PrinterHelper.WhiteColor;
        Canvas c = new Canvas(bmp);
        Paint pb = new Paint();

        pb.setColor(back);
        pb.setStyle(Paint.Style.FILL);
        // A new ARGB_8888 bitmap starts transparent, so the whole area is filled with the
        // background colour first.
        c.drawRect(0, 0, maxLineWidth, bmp.getHeight(), pb);

        Paint pp0 = new Paint();
        pp0.setColor(bright);
        pp0.setStyle(Paint.Style.FILL);
        pp0.setTextAlign(Paint.Align.LEFT);
        pp0.setTextSize(12);
        pp0.setSubpixelText(false);
        pp0.setTypeface(Typeface.SANS_SERIF);

        String str;
        float L;

        ypos = (int) pp0.getTextSize();

        PrintResourceStrings rs = new PrintResourceStrings(getApplicationContext());

        str = rs.getStringFromRes(R.string.ar_print_title);
        L = pp0.measureText(str);
        // Centring subtracts the measured width: with a width of 384 and a text 100 wide the text
        // starts at x = 142.
        c.drawText(str, (maxLineWidth - L) / 2, ypos, pp0);
        ypos += pp0.getTextSize() + lineInterval;

        str = rs.getStringFromRes(R.string.Hz, Integer.valueOf(226));
        L = pp0.measureText(str);
        c.drawText(str, (maxLineWidth - L) / 2, ypos, pp0);
        ypos += pp0.getTextSize() + lineInterval;

        // Four label and value rows: name, age, checkup date and ear.
        String[][] pnameTable = new String[4][];
        long patientBirthday;
        Patient patient = Patient.readFromDb(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()), examData.getPatientId());
        if(patient != null){
            str = patient.getDisplayValue();
        }else{
            str = "-";
        }

        pnameTable[0] = new String[] {rs.getStringFromRes(R.string.print_title_fio), str};
        // Without a patient the name and age cells show "-".
        patientBirthday = patient != null ? patient.getBirthday() : -1;
        str = patient != null ? TEOAE_Activity.getAgeString(patientBirthday, AR_Activity.this) : "-";
        pnameTable[1] = new String[]{rs.getStringFromRes(R.string.print_title_age), str};

        str = PatientEditActivity.getDateString(new Date(examData.getDate()));
        pnameTable[2] = new String[] {rs.getStringFromRes(R.string.print_title_checkup_date), str};

        // Ear 0 prints the right-ear label; any other value prints the left-ear one.
        if (examData.getEar() == 0) str = rs.getStringFromRes(R.string.print_title_ear_right);
        else str = rs.getStringFromRes(R.string.print_title_ear_left);
        pnameTable[3] = new String[] {rs.getStringFromRes(R.string.print_title_ear), str};

        // ypos moves down by the amount drawTable returns plus the line interval.
        ypos += TEOAE_Activity.drawTable(c, pnameTable, pp0, ypos, 0, maxLineWidth) + lineInterval;

        // The test object draws its own results below the table and returns the height it used.
        ypos += arTest.print(c, ypos, maxLineWidth, pp0, pb, false) + 10;
        bmp = Bitmap.createBitmap(bmp, 0, 0, maxLineWidth, ypos);
        return bmp;
    }

    @Override
    protected void onDestroy() {
        // Makes sure the device is shut down when the activity is destroyed without going through
        // close.
        if (!testClosed) {
            close(true);
        }
        super.onDestroy();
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
        return isViewMode;
    }

    @Override
    public ARExam.ARTestSettings getARSettings() {
        return testSettings;
    }

    @Override
    public Object getARTestData() {
        // Prefers the standard test data, falls back to the external-stimulator data, and returns
        // null when there is no exam or no test data.
        return examData != null && examData.getTestData() != null ?
            examData.getTestData().getArTestData() != null ?
                    examData.getTestData().getArTestData() : examData.getTestData().getArESTestData() :
                null;
    }

    @Override
    public void setTestMode(TYMP_Activity.TestMode newMode) {
        testMode = newMode;
    }

    @Override
    public TYMP_Activity.TestMode getTestMode() {
        return testMode;
    }

    /**
     * Needs examData to exist; the settings go into both the exam and the field, so getARSettings
     * and the saved exam agree.
     */
    @Override
    public void setARSettings(ARExam.ARTestSettings settings) {
        examData.setTestSettings(settings);
        testSettings = settings;
    }


    @Override
    public int getPressure() {
        return pressure;
    }

}
