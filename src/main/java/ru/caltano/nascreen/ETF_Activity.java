/*
 * Runs and displays a series of up to three tympanometry sweeps on one ear, reading pressure and
 * volume samples from the NasAdapter device and storing them in an ETFExam. It also charts the
 * sweeps and shows each sweep's peak pressure and the differences between sweeps, then returns the
 * exam to the caller or prints it on a Bluetooth printer. onCreate either loads an existing exam
 * for viewing or starts startTYMPtest through an AsyncTask. That method configures the device on
 * the UI handler, after which callback.receiveBuffer turns each incoming buffer into points via
 * addTympPoint and ends the sweep through checkForAutoStop and tympTestFinished. The volatile
 * testMode, currentTestDataItem and several per-sweep flags are shared between the device callback
 * and UI-thread code, so most UI work is posted to mHandler.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import caltano.nas.api.inThreadCallback;

import ru.caltano.charts.BaseChart;
import ru.caltano.charts.ChartAxis;
import ru.caltano.charts.ChartPoint;
import ru.caltano.charts.ChartSeries;
import ru.caltano.charts.PointStyle;
import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.controls.NSScrollView;
import ru.caltano.nascreen.db.ETFExam;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.db.TYMPExam;
import ru.caltano.nascreen.prefs.TYMPCalibrationTemplate;
import ru.caltano.nsmath.Smoothing;
import ru.caltano.print.NSPrinter;

/**
 * Each recorded sweep becomes one data item in examData.getTestData(). The Next button appends
 * another item, and button visibility depends on whether a third sweep already exists.
 */
public class ETF_Activity extends Activity {

    /**
     * State of the current sweep. Restarting differs from the others because startTYMPtest then
     * clears and reuses currentTestDataItem instead of creating a new one. Every value except
     * Testing and SealControl makes isTympStopped true outside view mode, so the device callback
     * ignores further buffers.
     */
    private enum ETFStatus {
        NotStarted, SealControl, Restarting, Testing, Pause, Finished;
    }

    /**
     * Runs startTYMPtest off the UI thread. That method still posts all device calls back to
     * mHandler. The flag is true only when restarting after stabilization, which skips reopening
     * the device.
     */
    private class startTYMPAsyncTask extends AsyncTask<Void, Void, Void> {

        private boolean restartingAfterStabilization = false;

        private startTYMPAsyncTask() {
        }

        private startTYMPAsyncTask(boolean restartingAfterStabilization) {
            this.restartingAfterStabilization = restartingAfterStabilization;
        }

        @Override
        protected Void doInBackground(Void... params) {
            startTYMPtest(restartingAfterStabilization);
            return null;
        }
    }

    /**
     * Snapshot of one sweep used for drawing and statistics: raw points, a baseline ear volume,
     * and every volume shifted down by that baseline.
     */
    private static class TympStatistics {

        /**
         * Filled under the source list's lock, which addTympPoint also takes while appending, so a
         * sweep still in progress can be copied while the device keeps adding points.
         */
        private final ArrayList<TYMPExam.TympPoint> SourcePoints = new ArrayList<TYMPExam.TympPoint>();

        /**
         * Baseline subtracted from every volume. It is either passed in or taken as the volume of
         * the point whose pressure is closest to the start pressure.
         */
        private final double EarVolume;

        private final double MinVolume;

        /**
         * Point with the largest raw volume, with its volume reduced by EarVolume. On ties the
         * first such point wins because the comparison is strict.
         */
        private final TYMPExam.TympPoint CompliancePoint;

        private final ArrayList<TYMPExam.TympPoint> CompensatedPoints;

        /**
         * The value -1 means no ear volume was supplied, so the constructor derives it from the
         * points themselves.
         */
        private TympStatistics(ArrayList<TYMPExam.TympPoint> sourcePoints, double tympStartPressure) {
            this(sourcePoints, tympStartPressure, -1);
        }

        /**
         * Needs a non-empty list, since the compliance point is read from it afterwards. Worked
         * example: points (200, 1.0), (0, 1.6), (-200, 1.1) with start pressure 200 give EarVolume
         * 1.0, MinVolume 0.0, CompliancePoint (0, 0.6) and compensated volumes 0.0, 0.6 and 0.1.
         */
        private TympStatistics(ArrayList<TYMPExam.TympPoint> sourcePoints, double tympStartPressure, double earVolume) {

            synchronized (sourcePoints) {
                for (TYMPExam.TympPoint tympPoint : sourcePoints) {
                    SourcePoints.add(new TYMPExam.TympPoint(tympPoint.Pressure, tympPoint.Volume));
                }
            }

            // One pass finds three things: the maximum-volume point, the minimum volume, and the
            // volume nearest the start pressure. The strict "<" keeps the first point when two are
            // equally close.
            double nearestVolume = 0, minVolume = Double.MAX_VALUE, startPressureLastDelta = Double.MAX_VALUE;
            TYMPExam.TympPoint compliancePoint = null;
            for (TYMPExam.TympPoint point : SourcePoints) {

                if (compliancePoint == null || compliancePoint.Volume < point.Volume) {
                    compliancePoint = point;
                }

                if (minVolume > point.Volume) {
                    minVolume = point.Volume;
                }

                double startPressureDelta = Math.abs(point.Pressure - tympStartPressure);
                if (startPressureDelta < startPressureLastDelta) {
                    startPressureLastDelta = startPressureDelta;
                    nearestVolume = point.Volume;
                }
            }

            // Any negative argument selects the derived value. drawTympChart passes the first
            // sweep's EarVolume for sweeps two and three, so all curves share one baseline.
            if (earVolume < 0) {
                this.EarVolume = nearestVolume;
            } else {
                this.EarVolume = earVolume;
            }

            // When EarVolume comes from the same points, it is one of the volumes, so MinVolume is
            // zero or negative. With a baseline borrowed from another sweep it can be positive.
            MinVolume = minVolume - EarVolume;
            CompliancePoint = new TYMPExam.TympPoint(compliancePoint.Pressure, compliancePoint.Volume - EarVolume);
            CompensatedPoints = new ArrayList<TYMPExam.TympPoint>();
            for (TYMPExam.TympPoint tympPoint : SourcePoints) {
                CompensatedPoints.add(new TYMPExam.TympPoint(tympPoint.Pressure, tympPoint.Volume - EarVolume));
            }
        }
    }

    /**
     * Request codes matched in onActivityResult.
     */
    private static final int SEAL_CONTROL = 1002;

    private static final int BT_ENABLE = 1003;

    private static final String TAG = "ETF-1";

    private static final double probeVolume = 0.2;

    /**
     * True when the activity was opened with a stored exam. In that case no sweep is started,
     * close leaves the device alone, and isTympStopped always returns false.
     */
    boolean isViewMode = false;

    /**
     * Created lazily by initExamData on the first sweep, or read from the intent in view mode.
     */
    ETFExam examData;

    /**
     * Stays -1 unless a template or stored exam supplies it. In that case the description line is
     * hidden. Chart colours use the left-ear colour only for 1, while the description text treats
     * 0 as right and anything else as left.
     */
    int ear = -1;

    /**
     * Created during activity construction on the main thread, so every Runnable posted here runs
     * on the UI thread in posting order.
     */
    final Handler mHandler = new Handler();

    private boolean useSmoothing;

    TYMPExam.TYMPTestSettings testSettings;
    private TYMPExam.TYMPProbeSettings probeSettings;

    /**
     * Lazily caches probe 0 of testSettings. Returns null while there are no test settings;
     * otherwise, once a probe has been cached, it keeps returning that probe.
     */
    private TYMPExam.TYMPProbeSettings getProbeSettings() {
        if (testSettings == null) {
            return null;
        } else if (probeSettings == null) {
            probeSettings = testSettings.getProbe(0);
        }
        return probeSettings;
    }

    /**
     * Lowest pressure seen in the current sweep, used only when the firmware major number is 2 or
     * more. It is reset to 1000 at each sweep start and after a rise triggers a retest.
     */
    private int minAchivedPressure = 1000;

    /**
     * Index 1 is compared with 2 and logged first, index 0 second. The default {0, 1} therefore
     * logs as "1.0" and selects the software pressure correction path.
     */
    private char[] fwVersionData = new char[]{0, 1};

    /**
     * onWindowFocusChanged can fire many times. This flag limits the initial fill or axis fitting
     * to the first call, when the views have been laid out.
     */
    private boolean viewModeUIInited = false;

    /**
     * Static so a new error message cancels the toast that is still showing before its own is
     * shown.
     */
    private static Toast errorMessageToast;

    /**
     * Replaced by the printer's black during internalPrint so that drawZeroAxises draws in print
     * colours, then restored.
     */
    private int BlackColor = Color.BLACK;

    /**
     * Becomes true once the first point of a sweep is recorded. Before that, a leak or blocked
     * reading switches to stabilization instead of ending the sweep.
     */
    boolean wasInWorkMode = false;

    /**
     * While true, buffers are used only to measure volume until it has stayed steady long enough;
     * no points are recorded.
     */
    private boolean stabilizationMode = false;

    /**
     * Number of consecutive stabilization buffers whose volume stays within 0.1 of
     * stabilizationBaseVolume and is not blocking. Resetting it to 0 also makes the next buffer
     * the new base.
     */
    private int goodVolumeCount = 0;

    private double stabilizationBaseVolume = 0.0;

    int count = 0;

    private BaseChart chartTYMP;
    NSScrollView tympScrollView;
    TableLayout statisticsLayout;
    LinearLayout etfStatusLayout;
    TextView eftStatusTextView;
    private TextView etfDescriptionTextView;
    private TextView patientTextView;
    private TextView pressureTextView1;
    private TextView pressureTextView2;
    private TextView pressureTextView3;
    private TextView pressureDelta12TextView;
    private TextView pressureDelta23TextView;
    private Button retestBtn;
    private Button nextBtn;
    private Button finishBtn;
    private Button saveBtn;
    private Button printBtn;

    public ETFExam getExamData() {
        return examData;
    }

    /**
     * The template supplies test settings and the ear for a new test. If the intent also carries a
     * stored exam, its settings and ear replace the template's, and the activity only displays it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        android.util.Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        ConfigurationUtils.setScreenOrientation(this);

        CheckupTemplate checkupTemplate = (CheckupTemplate) getIntent().getSerializableExtra("NASCREEN_CHECKUP_TEMPLATE");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once here; it only affects whether drawTympData smooths the plotted volumes.
        useSmoothing = prefs.getBoolean(getResources().getString(R.string.tymp_use_smoothing_key), false);

        if (checkupTemplate != null) {
            ear = checkupTemplate.ear;
            testSettings = new TYMPExam.TYMPTestSettings(checkupTemplate.TYMP_start_pressure, checkupTemplate.TYMP_stop_pressure, checkupTemplate.TYMP_pressure_speed,
                    checkupTemplate.TYMP_signal_freq, checkupTemplate.TYMP_auto_stop,
                    checkupTemplate.TYMP_evaluate_pass_refer,
                    checkupTemplate.TYMP_min_pass_pressure, checkupTemplate.TYMP_max_pass_pressure,
                    checkupTemplate.TYMP_min_pass_compliance, checkupTemplate.TYMP_max_pass_compliance, null
            );
        }

        if (getIntent().hasExtra("RESULT_EXAM_DATA")) {
            examData = (ETFExam) getIntent().getSerializableExtra("RESULT_EXAM_DATA");
            this.testSettings = examData.getTestSettings();
            ear = examData.getEar();
            isViewMode = true;
            initInterface();
        } else {
            initInterface();
            // A new test starts immediately after the views exist, because startTYMPtest's posted
            // work writes into them.
            new startTYMPAsyncTask().execute();
        }
    }

    /**
     * Runs the chart fill for view mode or the left-axis fitting for a live test once, after the
     * first focus change, when the chart views have their sizes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!viewModeUIInited) {
            if (isViewMode) {
                fillUIFromExamData();
            } else {
                // recalc left axis min and max
                coerceLeftAxisMinMax();
            }
            viewModeUIInited = true;
        }
    }

    /**
     * Both branches test the same frequency, so the result depends only on whether the probe
     * frequency is 226. It selects the ml unit instead of mmho, adds 0.1 to the axis maximum and
     * triggers axis coercion.
     */
    private boolean isLowFreq() {
        return (examData != null && getProbeSettings().getSignalFreq() == 226) || (examData == null && getProbeSettings().getSignalFreq() == 226);
    }

    private void coerceLeftAxisMinMax() {
        TYMP_Activity.coerceLeftAxisMinMax(chartTYMP, tympScrollView, testMode == ETFStatus.Testing, false, isLowFreq());
    }

    /**
     * Tells the shared helper that a chart other than the on-screen one is a print chart.
     */
    private void coerceLeftAxisMinMax(BaseChart chartTYMP) {
        TYMP_Activity.coerceLeftAxisMinMax(chartTYMP, tympScrollView, testMode == ETFStatus.Testing, chartTYMP != this.chartTYMP, isLowFreq());
    }

    /**
     * Uses the current BlackColor, so zero axes drawn during printing use the printer's black.
     */
    public void drawZeroAxises(BaseChart chart, float xZero) {
        TYMP_Activity.drawZeroAxises(chart, xZero, BlackColor);
    }

    /**
     * Plots one sweep's baseline-shifted points in the colour for the current ear. Smoothing
     * replaces only the volumes and keeps the pressures; the loop indexes the result by
     * xPoints.length, so it must be at least that long.
     */
    private void drawTympData(TympStatistics tympStatistics, BaseChart chartTYMP, int earLeftColor, int earRightColor) {
        ChartSeries tympSeries = new ChartSeries();
        tympSeries.setColor(ear != 1 ? earRightColor : earLeftColor);
        tympSeries.setStrokeWidth(2);
        if (useSmoothing) {
            float[] xPoints = new float[tympStatistics.CompensatedPoints.size()];
            float[] yPoints = new float[tympStatistics.CompensatedPoints.size()];
            for (int i = 0; i < xPoints.length; i++) {
                xPoints[i] = tympStatistics.CompensatedPoints.get(i).Pressure;
                yPoints[i] = (float) tympStatistics.CompensatedPoints.get(i).Volume;
            }

            yPoints = Smoothing.SmoothTympanogram(xPoints, yPoints);

            for (int i = 0; i < xPoints.length; i++) {
                tympSeries.addPoint(new ChartPoint(xPoints[i], yPoints[i]));
            }
        } else {
            for (TYMPExam.TympPoint tympPoint : tympStatistics.CompensatedPoints) {
                tympSeries.addPoint(new ChartPoint(tympPoint.Pressure, (float) tympPoint.Volume));
            }
        }
        chartTYMP.addSeries(tympSeries);
    }

    /**
     * Scales each RGB channel and returns an opaque colour. For example, rgb(200, 100, 50) with
     * 0.9 becomes rgb(180, 90, 45); a factor of exactly 1 returns the input unchanged.
     */
    private int correctColor(int color, float coeff) {
        return coeff != 1 ? Color.rgb((int) (Color.red(color) * coeff), (int) (Color.green(color) * coeff), (int) (Color.blue(color) * coeff)) : color;
    }

    /**
     * Clears the chart, then builds statistics for the first sweep and for the second and third
     * when present, all on the first sweep's baseline. It fits the left axis to their volumes,
     * draws the curves and an ear-volume marker, and returns the statistics, or null when the
     * first sweep has no data.
     */
    private TympStatistics[] drawTympChart(BaseChart chartTYMP, TYMPExam.TYMPTestSettings testSettings, ETFExam.ETFTestData testData,
                                           int earLeftColor, int earRightColor, float volumeIndicatorWeight, PointStyle volumeIndicatorPointStyle) {

        boolean isPrinting = (chartTYMP != this.chartTYMP);

        // Removing from the end keeps the remaining indexes valid while series are deleted.
        for (int i = chartTYMP.getSeriesCount() - 1; i >= 0; i--) {
            chartTYMP.removeSeries(i);
        }

        TympStatistics[] tympStatistics = null;
        if (testData.hasTympData(0)) {

            tympStatistics = new TympStatistics[3];

            tympStatistics[0] = new TympStatistics(testData.getTymp1().getTympPoints(), getProbeSettings().getStartPressure());
            double minVolume = tympStatistics[0].MinVolume, maxVolume = tympStatistics[0].CompliancePoint.Volume;

            if (testData.hasTympData(1)) {
                tympStatistics[1] = new TympStatistics(testData.getTymp2().getTympPoints(), getProbeSettings().getStartPressure(), tympStatistics[0].EarVolume);
                minVolume = Math.min(minVolume, tympStatistics[1].MinVolume);
                maxVolume = Math.max(maxVolume, tympStatistics[1].CompliancePoint.Volume);
            }

            if (testData.hasTympData(2)) {
                tympStatistics[2] = new TympStatistics(testData.getTymp3().getTympPoints(), getProbeSettings().getStartPressure(), tympStatistics[0].EarVolume);
                minVolume = Math.min(minVolume, tympStatistics[2].MinVolume);
                maxVolume = Math.max(maxVolume, tympStatistics[2].CompliancePoint.Volume);
            }

            // Headroom above the highest peak. For example, a peak of 1.0 becomes 1.5, then 1.6
            // for a 226 Hz probe; anything above 8 is capped at 8.
            maxVolume = maxVolume * 1.5;
            if (isLowFreq()) {
                maxVolume += 0.1f;
            }

            if (maxVolume > 8) {
                maxVolume = 8;
            }

            chartTYMP.getLeftAxis().setMinMax((float) minVolume, (float) maxVolume);
            chartTYMP.getLeftAxis().setStartLabelValue(0);

            if (isLowFreq()) {
                coerceLeftAxisMinMax(chartTYMP);
            }

            // On screen, the second and third sweeps are drawn at 90% and 80% brightness so they
            // can be told apart. Printed charts keep every curve at full strength.
            float color1Coeff = 1f, color2Coeff = 0.9f, color3Coeff = 0.8f;
            if (isPrinting) {
                color2Coeff = color3Coeff = 1f;
            }

            drawTympData(tympStatistics[0], chartTYMP, correctColor(earLeftColor, color1Coeff), correctColor(earRightColor, color1Coeff));

            if (tympStatistics[1] != null) {
                drawTympData(tympStatistics[1], chartTYMP, correctColor(earLeftColor, color2Coeff), correctColor(earRightColor, color2Coeff));
            }

            if (tympStatistics[2] != null) {
                drawTympData(tympStatistics[2], chartTYMP, correctColor(earLeftColor, color3Coeff), correctColor(earRightColor, color3Coeff));
            }

            // Vertical segment at the right end of the pressure axis, from 0 up to the first
            // sweep's raw ear volume, drawn over the baseline-shifted curves.
            ChartSeries earVolumeIndicator = new ChartSeries();
            earVolumeIndicator.setColor(ear != 1 ? earRightColor : earLeftColor);
            earVolumeIndicator.setStrokeWidth(volumeIndicatorWeight);
            earVolumeIndicator.setPointStyle(volumeIndicatorPointStyle);
            earVolumeIndicator.addPoint(new ChartPoint(chartTYMP.getBottomAxis().getMaximum(), 0f));
            earVolumeIndicator.addPoint(new ChartPoint(chartTYMP.getBottomAxis().getMaximum(), (float) tympStatistics[0].EarVolume));
            chartTYMP.addSeries(earVolumeIndicator);
        }

        return tympStatistics;
    }

    private TympStatistics[] drawTympChart(BaseChart chartTYMP, int earLeftColor, int earRightColor, float volumeIndicatorWeight, PointStyle volumeIndicatorPointStyle) {
        return drawTympChart(chartTYMP, examData.getTestSettings(), examData.getTestData(), earLeftColor, earRightColor, volumeIndicatorWeight, volumeIndicatorPointStyle);
    }

    /**
     * Draws all recorded sweeps and writes each sweep's peak pressure and the difference from the
     * previous sweep. For example, peaks of -20 and 15 show 35. Fields for absent sweeps are
     * hidden.
     */
    private void fillUIFromExamData() {

        // The statistics table replaces the status banner only once a sweep has stopped or when
        // viewing a stored exam.
        if (isTympStopped() || isViewMode) {
            statisticsLayout.setVisibility(View.VISIBLE);
            etfStatusLayout.setVisibility(View.INVISIBLE);
        }

        TympStatistics[] tympStatistics = drawTympChart(chartTYMP, TYMP_Activity.LEFT_EAR_COLOR, TYMP_Activity.RIGHT_EAR_COLOR, 4f, PointStyle.Square);
        updateButtonStates();

        if (tympStatistics != null && tympStatistics[0].CompliancePoint != null) {

            pressureTextView1.setText(Integer.toString(tympStatistics[0].CompliancePoint.Pressure));

            if (tympStatistics[1] != null) {
                pressureTextView2.setText(Integer.toString(tympStatistics[1].CompliancePoint.Pressure));
                pressureDelta12TextView.setText(Integer.toString(tympStatistics[1].CompliancePoint.Pressure - tympStatistics[0].CompliancePoint.Pressure));
                pressureTextView2.setVisibility(View.VISIBLE);
                pressureDelta12TextView.setVisibility(View.VISIBLE);
            } else {
                pressureTextView2.setVisibility(View.INVISIBLE);
                pressureDelta12TextView.setVisibility(View.INVISIBLE);
            }

            if (tympStatistics[2] != null) {
                pressureTextView3.setText(Integer.toString(tympStatistics[2].CompliancePoint.Pressure));
                pressureDelta23TextView.setText(Integer.toString(tympStatistics[2].CompliancePoint.Pressure - tympStatistics[1].CompliancePoint.Pressure));
                pressureTextView3.setVisibility(View.VISIBLE);
                pressureDelta23TextView.setVisibility(View.VISIBLE);
            } else {
                pressureTextView3.setVisibility(View.INVISIBLE);
                pressureDelta23TextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Integer division truncates toward zero. For a positive start and a negative stop this widens
     * the range to whole hundreds: start 250 becomes 300 and stop -350 becomes -400. Values
     * already on a hundred are kept. Stop becomes the axis minimum and start the maximum.
     */
    private void setTympPressureMinMax(BaseChart tympChart) {
        int start = getProbeSettings().getStartPressure();
        int stop = getProbeSettings().getStopPressure();

        if (start % 100 != 0) {
            start = ((start / 100) + 1) * 100;
        }

        if (stop % 100 != 0) {
            stop = ((stop / 100) - 1) * 100;
        }

        tympChart.getBottomAxis().setMinMax(stop, start);
    }

    /**
     * The left-axis unit string follows isLowFreq, and the rest of the setup comes from the probe
     * settings.
     */
    private void initTympChart() {
        TYMP_Activity.initTympChart(chartTYMP, getResources().getString(isLowFreq() ? R.string.ml_str : R.string.mmho_str), getProbeSettings());
    }

    private String preparePatientName(Patient patient) {
        boolean isTablet = ConfigurationUtils.isTablet();
        if (!isTablet) {
            return patient.getDisplayValue();
        } else {
            return patient.getLandscapeDisplayValue();
        }
    }

    /**
     * Looks up the chart and result views, refits the left axis whenever the scroll view changes
     * size, and fills the patient and description lines. The patient line stays hidden unless the
     * id is above -1 and the record exists. The date is added only for a stored exam.
     */
    private void initTympView() {
        chartTYMP = (BaseChart) findViewById(R.id.chartETF);
        tympScrollView = (NSScrollView) findViewById(R.id.etfScrollView);
        tympScrollView.setSizeChangedListener(new Runnable() {

            @Override
            public void run() {
                coerceLeftAxisMinMax();
            }
        });
        initTympChart();

        pressureTextView1 = (TextView) findViewById(R.id.pressureTextView1);
        pressureTextView2 = (TextView) findViewById(R.id.pressureTextView2);
        pressureTextView3 = (TextView) findViewById(R.id.pressureTextView3);

        pressureDelta12TextView = (TextView) findViewById(R.id.pressureDelta12TextView);
        pressureDelta23TextView = (TextView) findViewById(R.id.pressureDelta23TextView);

        statisticsLayout = (TableLayout) findViewById(R.id.statisticsLayoutETF);
        etfStatusLayout = (LinearLayout) findViewById(R.id.etfStatusLayout);
        eftStatusTextView = (TextView) findViewById(R.id.etfStatusTextView);
        etfDescriptionTextView = (TextView) findViewById(R.id.etfDescriptionTextView);

        patientTextView = (TextView) findViewById(R.id.patientTextView);

        long patientId = (examData != null ? examData.getPatientId() : Patient.getSelectedPatientId());

        patientTextView.setVisibility(View.GONE);
        if (patientId > -1) {
            Patient patient = Patient.readFromDb(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()), patientId);
            if (patient != null) {
                String patientName = preparePatientName(patient);
                patientTextView.setText(patientName);
                patientTextView.setVisibility(View.VISIBLE);
            }
        }

        Date date = null;
        if (examData != null) {
            date = new Date(examData.getDate());
        }

        if (ear < 0) {
            etfDescriptionTextView.setVisibility(View.GONE);
        } else {
            // Ear 0 selects the etf_r text; any other non-negative value selects etf_l.
            String etfString = getResources().getString(ear == 0 ? R.string.etf_r : R.string.etf_l);

            String dateString = "";
            if (date != null) {
                dateString = dateString + " (" + DateFormat.getDateFormat(this).format(date) + " " + DateFormat.getTimeFormat(this).format(date) + ")";
            }
            etfDescriptionTextView.setText(etfString + " - " + getResources().getString(R.string.Hz, getProbeSettings().getSignalFreq()) + dateString);
            etfDescriptionTextView.setVisibility(View.VISIBLE);
        }
    }

    private TYMPExam.TYMPProbeData currentTestDataItem;

    /**
     * Runs at every sweep start but builds the exam only once. Later sweeps add data items to the
     * same ETFTestData.
     */
    private void initExamData() {
        if (examData == null) {
            ETFExam.ETFTestData testData = new ETFExam.ETFTestData();

            examData = new ETFExam(Patient.getSelectedPatientId(),
                    Exam.TestType.ETF_1, ear, 0, new Date().getTime(),
                    testSettings,
                    testData
            );
        }
    }

    /**
     * Replaces the whole content view. After a second call every view field must be looked up
     * again, which initTympView does. Save and Print start disabled until updateButtonStates runs.
     */
    private void initInterface() {
        setContentView(R.layout.etf_activity_layout);

        Button back = (Button) findViewById(R.id.buttonBack);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // A finished live test asks whether to save. Yes goes through onSaveBtnClick, and
                // No or any other state closes without a result.
                if (testMode == ETFStatus.Finished && !isViewMode) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ETF_Activity.this);
                    builder.setMessage(getResources().getString(R.string.save_exam));
                    builder.setPositiveButton(getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onSaveBtnClick(saveBtn);
                        }
                    });
                    builder.setCancelable(true);
                    builder.setNegativeButton(getResources().getString(R.string.no_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            close(true);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(true);
                    alert.show();
                } else {
                    close(true);
                }
            }
        });

        saveBtn = (Button) findViewById(R.id.buttonSave);
        saveBtn.setEnabled(false);
        printBtn = (Button) findViewById(R.id.buttonPrint);
        printBtn.setEnabled(false);

        retestBtn = (Button) findViewById(R.id.buttonRetest);

        nextBtn = (Button) findViewById(R.id.buttonNext);

        finishBtn = (Button) findViewById(R.id.buttonFinish);

        initTympView();
    }

    /**
     * SEAL_CONTROL reads the extra directly from data, so it expects a non-null intent. A failed
     * seal cancels and closes; a passed one rebuilds the UI and starts a sweep. BT_ENABLE prints
     * only if the adapter is on after the request.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SEAL_CONTROL:
                boolean seal_ok = data.getBooleanExtra("SEAL_ACTIVITY_SEAL_PASSED", false);
                if (seal_ok == false) {
                    setResult(RESULT_CANCELED);
                    close(true);
                    break;
                } else {
                    initInterface();

                    new startTYMPAsyncTask().execute();
                    break;
                }
            case BT_ENABLE:
                BluetoothAdapter ada = BluetoothAdapter.getDefaultAdapter();

                if (ada != null && ada.isEnabled()) {
                    doPrint();
                }
                break;
        }
    }

    /**
     * Set when a leak is reported after recording began. Copied to the data item in
     * tympTestFinished and cleared at each sweep start.
     */
    private boolean leakDetected = false;

    /**
     * Runs on the AsyncTask thread. Per-sweep state is reset here before any device work is
     * posted, so the callback starts each sweep from clean values. The device sequence then runs
     * on the UI thread: open (skipped on stabilization restart), coefficients, microphone power, a
     * 300 ms wait, pressures, frequency, reader thread, firmware query, sweep start and status
     * update.
     */
    private void startTYMPtest(final boolean restartingAfterStabilization) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        final TYMPCalibrationTemplate calibrTemplate = new TYMPCalibrationTemplate();
        leakDetected = false;

        initExamData();

        // A retest or stabilization restart reuses the same data item after clearing it, so the
        // sweep count does not grow.
        if (testMode != ETFStatus.Restarting) {
            currentTestDataItem = examData.getTestData().createNewDataItem();
        } else {
            currentTestDataItem.getTympPoints().clear();
        }

        wasInWorkMode = false;
        stabilizationMode = false;
        goodVolumeCount = 0;
        autoStopCounter = 0;
        // The first corrected sample seeds prevPressure.
        prevPressure = UNREAL_PRESSURE;
        minAchivedPressure = 1000;

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Skips all device setup if close() ran before this posted work, so a closed
                // activity does not reopen the device.
                if (!testClosed) {
                    updateButtonStates();
                    NasAdapter.setContext(App.getContext());
                    if (!restartingAfterStabilization) {
                        NasAdapter.getNasCommonInterface().openDevice();
                    }

                    //ставим КОЭФ, порядок: частота 226, 678, 800, 1000, микрофон 226,678,800,1000
                    NasAdapter.getNasTympInterface().setKoeff(calibrTemplate.getTympCoeff226(), calibrTemplate.getTympCoeff678(),
                            calibrTemplate.getTympCoeff800(), calibrTemplate.getTympCoeff1000(),
                            calibrTemplate.getMicKoeff226(), calibrTemplate.getMicKoeff(678),
                            calibrTemplate.getMicKoeff(800), calibrTemplate.getMicKoeff(1000));

                    //ставим  питание микрофона
                    NasAdapter.getNasCommonInterface().microPowerON();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    TYMPExam.TYMPProbeSettings currentProbeSettings = getProbeSettings();

                    int stopPressure = currentProbeSettings.getStopPressure();
                    // The stop pressure is pushed outward by a fifth of the speed and the start
                    // pressure by 50. For example, speed 200, stop -400 and start 200 send -440
                    // and 250 to the device.
                    int correction = currentProbeSettings.getPressureSpeed() / 5;
                    stopPressure = stopPressure > 0 ? stopPressure + correction : stopPressure - correction;

                    int startPressure = currentProbeSettings.getStartPressure();
                    startPressure = startPressure > 0 ? startPressure + 50 : startPressure - 50;

                    // устанавливаем давление
                    NasAdapter.getNasTympInterface().setTympPressure(startPressure, stopPressure, currentProbeSettings.getPressureSpeed());

                    //и частоту сигнала
                    NasAdapter.getNasTympInterface().setTympFreq(getProbeSettings().getSignalFreq());


                    // The reader thread is started before the firmware query and startTymp, so
                    // receiveBuffer is already registered when data arrives.
                    NasAdapter.getNasCommonInterface().startInThread(callback);

                    fwVersionData = NasAdapter.getNasTympInterface().getTympFirmwareVersion();
                    if (fwVersionData == null) {
                        Log.e(TAG, "FW version reading error! Set default");
                        fwVersionData = new char[]{0, 1};
                    }

                    Log.i(TAG, String.format("FW version is %d.%d", (int) fwVersionData[1], (int) fwVersionData[0]));

                    // запускаем импедансометр
                    NasAdapter.getNasTympInterface().startTymp();

                    // Seal control lasts until the first accepted work-mode buffer.
                    // fillUIFromExamData then redraws any earlier sweeps under the status banner.
                    setTympStatus(ETFStatus.SealControl);

                    statisticsLayout.setVisibility(View.INVISIBLE);
                    etfStatusLayout.setVisibility(View.VISIBLE);
                    fillUIFromExamData();
                }
            }
        });

        Log.d(TAG, "ETF-1 test started");
    }

    /**
     * Written from the UI thread and the AsyncTask thread and read in receiveBuffer, hence
     * volatile.
     */
    private volatile ETFStatus testMode = ETFStatus.NotStarted;

    /**
     * The mode changes at once so the callback sees it immediately; the device LED code and status
     * banner are updated later on the UI thread. The banner shows for SealControl and Testing and
     * is removed for every other status.
     */
    private void setTympStatus(final ETFStatus tympStatus) {
        testMode = tympStatus;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (tympStatus == ETFStatus.SealControl) {
                    NasAdapter.getNasCommonInterface().setLED(3);
                    eftStatusTextView.setText(R.string.tymp_seal_control);
                    etfStatusLayout.setVisibility(View.VISIBLE);
                } else if (tympStatus == ETFStatus.Testing) {
                    NasAdapter.getNasCommonInterface().setLED(2);
                    eftStatusTextView.setText(R.string.tymp_testing);
                    etfStatusLayout.setVisibility(View.VISIBLE);
                } else {
                    NasAdapter.getNasCommonInterface().setLED(0);
                    etfStatusLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Volumes below 0.1 or above 21.0 count as blocking; both limits themselves pass. For example,
     * 0.05 blocks and 21.0 does not.
     */
    public static boolean isBlocking(double earVolume) {
        return earVolume < 0.1 || earVolume > 21.0;
    }

    /**
     * Handles each buffer from the device reader. buffer[0] packs the pressure in its low 16 bits
     * and a state code in bits 16 to 23, and the remaining nBytes - 1 ints are the epoch samples.
     * Work that touches views or restarts the device is posted to mHandler.
     */
    inThreadCallback callback = new inThreadCallback() {

        // Kept across buffers: the last volume measured during stabilization or at the first
        // work-mode buffer, later passed to correctPressure.
        double earVolume = 1;

        @Override
        public void postFunction() {
        }

        @Override
        public void receiveBuffer(int[] buffer, long nBytes, int nstim, int StimType) {
            // Also stops processing right after Restarting or Pause is set, because those states
            // make isTympStopped true.
            if (isTympStopped()) {
                return;
            }

            // Integer truncation toward zero. For example, low bits 2047 give 0, 3071 give 344
            // (from 344.75) and 1023 give -344.
            int sourcePressure = (int) (((buffer[0] & 0xffff) - 2047) * 689.5 / 2048);
            int pressure = sourcePressure;
            int stateCode = (buffer[0] >> 16) & 0xff;
            TYMP_Activity.TympState state = TYMP_Activity.codeToState(stateCode);

            // Measures volume on every buffer until 31 consecutive buffers are non-blocking and
            // within 0.1 of the base. It then stops the device and restarts the sweep without
            // reopening the device, reusing the cleared data item because the mode is Restarting.
            if (stabilizationMode) {
                int[] epochdata = new int[(int) nBytes - 1];
                System.arraycopy(buffer, 1, epochdata, 0, epochdata.length);

                int p = NasAdapter.getNasTympInterface().getTestFreqIndex();
                earVolume = TYMP_Activity.calcVolume(epochdata, p);

                if (goodVolumeCount == 0) {
                    stabilizationBaseVolume = earVolume;
                    Log.d(TAG, "stabilizationBaseVolume: " + stabilizationBaseVolume);
                }
                boolean blocked = isBlocking(earVolume);
                if (!blocked && Math.abs(earVolume - stabilizationBaseVolume) < 0.1) {
                    goodVolumeCount++;
                } else {
                    goodVolumeCount = 0;
                }

                Log.d(TAG, "goodVolumeCount: " + goodVolumeCount);

                if (goodVolumeCount > 30) {
                    Log.d(TAG, "Stabilization finished. Restarting test...");
                    setTympStatus(ETFStatus.Restarting);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            NasAdapter.getNasCommonInterface().stopInThread();
                            NasAdapter.getNasTympInterface().stopTymp();
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            NasAdapter.getNasOAEInterface().stopIN();
                        }
                    });

                    // Both Runnables go to the same handler, so the device is fully stopped before
                    // the new task is created.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new startTYMPAsyncTask(true).execute();
                        }
                    });
                }
            } else if (state == TYMP_Activity.TympState.Leak) {

                showErrorMessage(state);

                if (!wasInWorkMode) {
                    stabilizationMode = true;
                    Log.d(TAG, "Leak! Stabilization mode enabled");
                } else {
                    leakDetected = true;
                    checkForAutoStop(state);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            NasAdapter.getNasCommonInterface().setLED(3);
                        }
                    });
                }
            } else {
                // Points are recorded only in work mode at or below the start pressure. The first
                // such buffer of a sweep decides between stabilization (blocking volume, buffer
                // dropped) and switching to Testing.
                if (state == TYMP_Activity.TympState.WorkMode && (pressure <= getProbeSettings().getStartPressure())) {
                    int[] epochdata = new int[(int) nBytes - 1];
                    System.arraycopy(buffer, 1, epochdata, 0, epochdata.length);

                    if (!wasInWorkMode) {
                        int p = NasAdapter.getNasTympInterface().getTestFreqIndex();
                        earVolume = TYMP_Activity.calcVolume(epochdata, p);
                        if (isBlocking(earVolume)) {
                            showErrorMessage(TYMP_Activity.TympState.Blocked);
                            stabilizationMode = true;
                            return;
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setTympStatus(ETFStatus.Testing);
                                }
                            });
                        }
                    }

                    // Firmware major 2 or higher records raw pressure and triggers a retest on a
                    // rise of more than 5 above the lowest value. For example, with a minimum of
                    // -120, a reading of -114 retests and -115 does not. Older firmware records a
                    // corrected pressure instead.
                    if (fwVersionData[1] >= 2) {
                        // pressure rose more than 5 above the lowest one reached: restart the test
                        if (pressure > minAchivedPressure + 5) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onRetestBtnClick(null);
                                }
                            });
                            minAchivedPressure = 1000;
                            return;
                        } else if (pressure < minAchivedPressure) {
                            minAchivedPressure = pressure;
                        }
                    } else {
                        pressure = correctPressure(sourcePressure, earVolume);
                        Log.d(TAG, "state = " + state + "; correctedPressure = " + pressure + "; sourcePressure = " + sourcePressure);
                    }

                    // The flag is set only after the first point, so the ear-volume check above
                    // runs once per sweep.
                    addTympPoint(new TYMP_Activity.TympEpoch(pressure, epochdata));
                    wasInWorkMode = true;
                }

                // The auto-stop check starts only once a point has been recorded.
                if (wasInWorkMode) {
                    checkForAutoStop(state);
                }
            }
        }
    };

    /**
     * Never true in view mode. In a live test only Testing and SealControl count as running.
     */
    private boolean isTympStopped() {
        return !isViewMode && testMode != ETFStatus.Testing && testMode != ETFStatus.SealControl;
    }

    /**
     * Sentinel for "no previous pressure yet"; it is stored as prevPressure at each sweep start.
     */
    private final int UNREAL_PRESSURE = -1000;

    private double prevPressure = UNREAL_PRESSURE;

    /**
     * The first call of a sweep seeds the previous value with the raw reading. Each corrected
     * result then becomes the previous value for the next call, so the correction carries from
     * sample to sample.
     */
    private int correctPressure(int pressure, double volume) {
        if (prevPressure <= UNREAL_PRESSURE) {
            prevPressure = pressure;
        }

        double correctedPressure = TYMP_Activity.correctPressure(pressure, prevPressure, getProbeSettings().getSignalFreq(), volume);

        prevPressure = correctedPressure;
        return (int) correctedPressure;
    }

    /**
     * Converts the epoch to a volume and appends the point under the list's lock. The on-screen
     * chart is redrawn on the UI thread after every tenth point. Any exception during conversion
     * or storing drops this epoch silently.
     */
    private void addTympPoint(final TYMP_Activity.TympEpoch tympEpoch) {
        int p = NasAdapter.getNasTympInterface().getTestFreqIndex();

        double volume;
        try {
            volume = TYMP_Activity.calcVolume(tympEpoch.Data, p);

            ArrayList<TYMPExam.TympPoint> currentTympPoints = currentTestDataItem.getTympPoints();
            synchronized (currentTympPoints) {
                currentTympPoints.add(new TYMPExam.TympPoint(tympEpoch.Pressure, volume));
            }
            if (currentTympPoints.size() % 10 == 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        drawTympChart(chartTYMP, testSettings, examData.getTestData(), TYMP_Activity.LEFT_EAR_COLOR, TYMP_Activity.RIGHT_EAR_COLOR, 3.0F, PointStyle.Square);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Consecutive work-mode checks, once more than 50 points exist, where the newest volume is
     * below the ear volume at the start pressure.
     */
    private int autoStopCounter = 0;

    /**
     * Set by close. Posted start-up work and onDestroy check it so the device is not restarted or
     * closed twice.
     */
    private boolean testClosed = false;

    /**
     * Ends a sweep in two cases. One is auto-stop: work mode, auto-stop enabled, more than 50
     * points, at least 5 consecutive newest volumes below the ear volume, and a last extremum
     * flagged true. The other is any state other than None or WorkMode. The stop sequence runs
     * only if the sweep is still running.
     */
    protected void checkForAutoStop(final TYMP_Activity.TympState state) {
        ArrayList<TYMPExam.TympPoint> currentTympPoints = currentTestDataItem.getTympPoints();
        if (state == TYMP_Activity.TympState.WorkMode && getProbeSettings().isAutoStop() && currentTympPoints.size() > 50) {
            final double earVolume = TYMP_Activity.getEarVolume(currentTympPoints, getProbeSettings().getStartPressure());

            if (currentTympPoints.get(currentTympPoints.size() - 1).Volume < earVolume) {
                autoStopCounter++;
            } else {
                autoStopCounter = 0;
            }

            if (autoStopCounter < 5) {
                return;
            }

            ArrayList<Pair<Boolean, TYMPExam.TympPoint>> extremums = TYMP_Activity.getExtremums(currentTympPoints);
            if (extremums.size() == 0 || !extremums.get(extremums.size() - 1).first) {
                return;
            }

            Log.i(TAG, "Auto stop");
        } else if (state == TYMP_Activity.TympState.None || state == TYMP_Activity.TympState.WorkMode) {
            return;
        }
        // Pause is set before the stop is posted, so buffers arriving in between are ignored.
        if (!isTympStopped()) {
            setTympStatus(ETFStatus.Pause);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    NasAdapter.getNasCommonInterface().stopInThread();
                    NasAdapter.getNasTympInterface().stopTymp();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    NasAdapter.getNasOAEInterface().stopIN();
                }
            });
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    tympTestFinished(state);
                }
            });
        }
    }

    private void showErrorMessage(TYMP_Activity.TympState tympState) {
        showErrorMessage(TYMP_Activity.tympStateToString(tympState));
    }

    /**
     * Always posted, since it is called from the device callback. Cancelling the previous toast
     * keeps repeated errors from queueing. The text styling reads the first child of the toast's
     * default view.
     */
    private void showErrorMessage(final String message) {
        mHandler.post(new Runnable() {
            public void run() {
                String errorMessage = getApplicationContext().getResources().getString(R.string.error) + ": " + message;

                if (errorMessageToast != null) {
                    errorMessageToast.cancel();
                }

                errorMessageToast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
                TextView messageTextView = (TextView) ((ViewGroup) errorMessageToast.getView()).getChildAt(0);
                messageTextView.setTextSize(20);
                messageTextView.setTextColor(Color.YELLOW);
                errorMessageToast.show();
            }
        });
    }

    /**
     * Runs on the UI thread after the device stop. It records the leak flag on the current item,
     * redraws with the statistics table and re-enables the buttons for Pause.
     */
    private void tympTestFinished(TYMP_Activity.TympState state) {
        setTympStatus(ETFStatus.Pause);

        currentTestDataItem.setLeakDetected(leakDetected);

        fillUIFromExamData();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                updateButtonStates();
            }
        });

        Log.i(TAG, "tympTestFinished()");
    }

    /**
     * Also called from receiveBuffer with a null view. The stop and the restart are posted
     * separately so they run in that order. Restarting makes startTYMPtest clear the current sweep
     * instead of adding a new one.
     */
    public void onRetestBtnClick(View view) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                NasAdapter.getNasCommonInterface().stopInThread();
                NasAdapter.getNasTympInterface().stopTymp();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                NasAdapter.getNasOAEInterface().stopIN();
            }
        });
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                testMode = ETFStatus.Restarting;
                new startTYMPAsyncTask().execute();
            }
        });
    }

    /**
     * After the first sweep, shows the etf_valsalva instructions before the second sweep and the
     * etf_toynbee ones before the third. Only OK starts the sweep, and Cancel stays in Pause.
     * Because the mode is Pause rather than Restarting, the new sweep gets a new data item.
     */
    public void onNextBtnClick(View view) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                testMode = ETFStatus.Pause;
                if (examData.getTestData().getTymp1() != null) {
                    String title = getString(R.string.etf_valsalva_title);
                    String message = getString(R.string.etf_valsalva_message);
                    if (examData.getTestData().getTymp2() != null) {
                        title = getString(R.string.etf_toynbee_title);
                        message = getString(R.string.etf_toynbee_message);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ETF_Activity.this);

                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new startTYMPAsyncTask().execute();
                        }
                    });
                    builder.setCancelable(true);
                    builder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    new startTYMPAsyncTask().execute();
                }
            }
        });
    }

    /**
     * Finished hides Next and Finish and shows Save and Print on the next button update.
     */
    public void onFinishBtnClick(View view) {
        testMode = ETFStatus.Finished;
        updateButtonStates();
    }

    /**
     * Uses the same extra key onCreate reads, so the returned exam can be reopened in view mode.
     */
    public void onSaveBtnClick(View view) {
        Intent data = new Intent();
        data.putExtra("RESULT_EXAM_DATA", examData);
        setResult(Activity.RESULT_OK, data);
        close(true);
    }

    /**
     * testClosed is set first so pending start-up work skips device calls. In view mode the device
     * is never touched. Otherwise the same stop sequence runs as between sweeps, followed by
     * closeDevice.
     */
    private void close(boolean closeDevice) {
        testClosed = true;

        if (closeDevice && !isViewMode) {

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

        Log.d(TAG, "finish()");


        finish();
    }

    /**
     * Covers leaving the activity without the Back or Save path.
     */
    @Override
    protected void onDestroy() {
        if (!testClosed) {
            close(true);
        }
        super.onDestroy();
    }

    public void updateButtonStates() {
        updateButtonStates(testMode);
    }

    /**
     * Next is allowed while no third sweep exists and is enabled only in Pause. Finish replaces
     * Next once the third sweep exists. For example, two recorded sweeps in Pause show an enabled
     * Next and a hidden Finish. Save and Print replace all three buttons when finished or viewing.
     */
    public void updateButtonStates(ETFStatus testMode) {

        saveBtn.setEnabled((testMode == ETFStatus.Finished && !isViewMode));
        printBtn.setEnabled((testMode == ETFStatus.Finished || isViewMode));

        boolean nextClicksAllowed = examData.getTestData().getTymp3() == null;

        nextBtn.setEnabled((testMode == ETFStatus.Pause && nextClicksAllowed));
        finishBtn.setEnabled(testMode == ETFStatus.Pause);

        if ((testMode == ETFStatus.Finished && !isViewMode) || isViewMode) {
            saveBtn.setVisibility(View.VISIBLE);
            printBtn.setVisibility(View.VISIBLE);
            retestBtn.setVisibility(View.INVISIBLE);
            nextBtn.setVisibility(View.INVISIBLE);
            finishBtn.setVisibility(View.INVISIBLE);
        } else {
            saveBtn.setVisibility(View.INVISIBLE);
            printBtn.setVisibility(View.INVISIBLE);
            retestBtn.setVisibility(View.VISIBLE);
            if (nextClicksAllowed) {
                finishBtn.setVisibility(View.INVISIBLE);
                nextBtn.setVisibility(View.VISIBLE);
            } else {
                nextBtn.setVisibility(View.INVISIBLE);
                finishBtn.setVisibility(View.VISIBLE);
            }
        }
    }


    private boolean bluetoothWasEnabled;

    /**
     * Does nothing without a Bluetooth adapter. If Bluetooth is off, printing continues from
     * onActivityResult only after the user enables it.
     */
    public void onPrintBtnClick(View view) {
        if (BluetoothAdapter.getDefaultAdapter() == null) return;
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            bluetoothWasEnabled = false;
            Intent enableBt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBt, BT_ENABLE);
        } else {
            bluetoothWasEnabled = true;
            doPrint();
        }
    }

    private void doPrint() {

        PrinterHelper printHelper = new PrinterHelper(this);

        printHelper.startPrint(new PrinterHelper.PrintAction() {
            @Override
            public Bitmap doPrint(NSPrinter printer, int reportType) {
                return internalPrint(printer, reportType);
            }

            @Override
            public Exam[] getPrintExams() {
                return new Exam[]{examData};
            }

            @Override
            public Activity getParentActivity() {
                return ETF_Activity.this;
            }
        });
    }

    /**
     * Draws the report onto a white bitmap as wide as the printer allows and 2000 rows tall:
     * title, frequency, patient table, chart and pressure table. It then returns the part from the
     * top down to the last used row. The pos variable tracks the next free row and must stay
     * within 2000, because createBitmap rejects a region outside the source.
     */
    public Bitmap internalPrint(final NSPrinter printer, final int reportType) {
        NSPrinter.printerParam prnparams = printer.getPrinterParam();

        final int axisRelativeWidth = prnparams.maxWide;

        final int axisRelativeHeight = 2000;
        int lineInterval = 5;

        Bitmap bmp = Bitmap.createBitmap(axisRelativeWidth, axisRelativeHeight, Bitmap.Config.ARGB_8888);

        int blackColor = PrinterHelper.BlackColor;
        int whiteColor = PrinterHelper.WhiteColor;

        int prevColor = this.BlackColor;
        // Swapped so the chart code draws zero axes in the printer's black; restored before
        // returning.
        this.BlackColor = blackColor;

        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint();
        paint.setColor(whiteColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, axisRelativeWidth, axisRelativeHeight, paint);

        Paint textPaint = new Paint();
        textPaint.setColor(blackColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(12);
        textPaint.setSubpixelText(false);
        textPaint.setTypeface(Typeface.SANS_SERIF);

        int maxWidth = axisRelativeWidth;
        float test = 0;

        // drawText places text by its baseline, so the first line starts one text height down.
        int pos = (int) textPaint.getTextSize();

        final String etfTitle = getString(R.string.etf_print_title);
        test = textPaint.measureText(etfTitle);
        canvas.drawText(etfTitle,
                (maxWidth - test) / 2, pos, textPaint);

        pos += textPaint.getTextSize() + lineInterval;

        final String etfHz = getString(R.string.Hz, getProbeSettings().getSignalFreq());
        test = textPaint.measureText(etfHz);
        canvas.drawText(etfHz,
                (maxWidth - test) / 2, pos, textPaint);
        pos += textPaint.getTextSize() + lineInterval;

        String[][] table = new String[4][];
        String patientName = "-";

        Patient patient = Patient.readFromDb(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()), examData.getPatientId());
        Date checkupDate = new Date(examData.getDate());
        long patientBirthday = -1;
        if (patient != null) {
            patientBirthday = patient.getBirthday();
            patientName = patient.getDisplayValue();
        }

        //таблица 1 ячейка -Имя 2 ячейка - фио
        table[0] = new String[]{getString(R.string.print_title_fio), patientName};

        String patientAgeStr = "-";
        if (patient != null) {
            patientAgeStr = TEOAE_Activity.getAgeString(patientBirthday, this);
        }

        table[1] = new String[]{getString(R.string.print_title_age), patientAgeStr};

        //дата в таблицу записываем
        final String checkupDateStr = DateFormat.getDateFormat(this).format(checkupDate);
        table[2] = new String[]{getString(R.string.print_title_checkup_date), checkupDateStr};

        // A non-zero ear prints as left and zero as right.
        String earStrings = examData.getEar() != 0 ? getString(R.string.print_title_ear_left) : getString(R.string.print_title_ear_right);
        table[3] = new String[]{getString(R.string.print_title_ear), earStrings};


        pos += TEOAE_Activity.drawTable(canvas, table, textPaint, pos, 0, maxWidth) + lineInterval;


        final BaseChart tympChart = new BaseChart(this);

        // Keeps the on-screen chart's height-to-width ratio, enlarged by 1.45, then adjusts it for
        // the printer. For example, a 800x400 screen chart gives 0.5 * 1.45 = 0.725, and a
        // 384-pixel-wide print with ratio 1 is 278 pixels tall.
        float chartKoeff = ((float) chartTYMP.getHeight() / chartTYMP.getWidth()) * 1.45f;

        chartKoeff *= prnparams.XtoYratio;

        tympChart.layout(0, pos, axisRelativeWidth, (int) (axisRelativeWidth * chartKoeff) + pos);

        String volumeUmString = isLowFreq() ? getResources().getString(R.string.ml_str) : getResources().getString(R.string.mmho_str);
        String daPaUmString = getResources().getString(R.string.daPa_str);

        tympChart.getBottomAxis().setLabel(daPaUmString);
        setTympPressureMinMax(tympChart);
        tympChart.getBottomAxis().setLabelFormat("%.0f");
        tympChart.getLeftAxis().setLabelFormat("%.1f");
        tympChart.getBottomAxis().setForcedStep(100f);

        tympChart.setMaxChartWidthMode(true);
        // Left-axis labels are all kept; bottom-axis labels are drawn only at the minimum, zero
        // and the maximum.
        tympChart.setDrawAxesLabelFilter(new BaseChart.DrawAxesLabelFilter() {
            @Override
            public boolean doFilter(ChartAxis axis, float value) {
                return (axis != tympChart.getBottomAxis() || value == tympChart.getBottomAxis().getMinimum() || value == 0f || value == tympChart.getBottomAxis().getMaximum());
            }
        });

        tympChart.setBackColor(whiteColor);
        tympChart.setAxesColor(blackColor);
        tympChart.setGridColor(blackColor);
        tympChart.setDrawGrid(true);

        // The print chart is not the screen chart, so every sweep is drawn at full strength in
        // black without point markers.
        TympStatistics[] tympStatistics = drawTympChart(tympChart, blackColor, blackColor, 4f, PointStyle.None);

        // Adds a line along the left edge of the plot, from the bottom to the top of the volume
        // axis.
        ChartSeries vertAxis = new ChartSeries();
        vertAxis.setColor(blackColor);
        vertAxis.setStrokeWidth(0.5f);
        vertAxis.addPoint(new ChartPoint(tympChart.getBottomAxis().getMinimum(), tympChart.getLeftAxis().getMinimum()));
        vertAxis.addPoint(new ChartPoint(tympChart.getBottomAxis().getMinimum(), tympChart.getLeftAxis().getMaximum()));
        tympChart.addSeries(vertAxis);

        // The chart is rendered into its own white-filled bitmap, using the fill paint from above,
        // and copied into the report at the current row.
        Bitmap chartBitmap = Bitmap.createBitmap(tympChart.getWidth(), tympChart.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas chartCanvas = new Canvas(chartBitmap);

        chartCanvas.drawRect(0, 0, tympChart.getWidth(), tympChart.getHeight(), paint);

        tympChart.draw(chartCanvas);
        canvas.drawBitmap(chartBitmap, 0, pos, null);

        pos += tympChart.getHeight() + 10;

        final String daPaStr = getResources().getString(R.string.daPa);

        // Reads the first sweep's statistics directly, so it expects at least one recorded sweep.
        // Missing later sweeps print "-", and differences are later minus earlier.
        table = new String[][]{
                {getString(R.string.etf_pressure_1), String.format(daPaStr, tympStatistics[0].CompliancePoint.Pressure)},
                {getString(R.string.etf_pressure_2), tympStatistics[1] != null ? String.format(daPaStr, tympStatistics[1].CompliancePoint.Pressure) : "-"},
                {getString(R.string.etf_pressure_3), tympStatistics[2] != null ? String.format(daPaStr, tympStatistics[2].CompliancePoint.Pressure) : "-"},
                {getString(R.string.etf_pressure_delta_2_1), tympStatistics[1] != null ? String.format(daPaStr, tympStatistics[1].CompliancePoint.Pressure - tympStatistics[0].CompliancePoint.Pressure) : "-"},
                {getString(R.string.etf_pressure_delta_3_2), (tympStatistics[1] != null && tympStatistics[2] != null) ? String.format(daPaStr, tympStatistics[2].CompliancePoint.Pressure - tympStatistics[1].CompliancePoint.Pressure) : "-"}
        };

        pos += TEOAE_Activity.drawTable(canvas, table, textPaint, pos, 0, maxWidth) + lineInterval;


        Bitmap bmpn = Bitmap.createBitmap(bmp,
                0,
                0,
                maxWidth,
                pos
        );

        // Restored only after all drawing has finished.
        this.BlackColor = prevColor;

        return bmpn;
    }
}
