/*
 * Runs an automated auditory brainstem response screening test on an attached device, shows its
 * progress, and shows, saves or prints the result. A device callback thread filters and decimates
 * each raw buffer into one epoch and queues it. A watcher thread takes queued epochs, rejects
 * those with out-of-range samples, and lays the rest end to end into sweeps of about one second.
 * After each sweep it recomputes a test statistic, and every third sweep it turns that statistic
 * into a pass probability. The watcher posts UI updates to the main thread and stops the device
 * when the test passes, runs out of epochs or collects too many rejections, and the result is then
 * packaged as an exam. The activity can also open a stored exam for viewing, and before a live
 * test it runs an impedance check and, when no calibration template exists, a seal check.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import caltano.nas.api.inThreadCallback;

import ru.caltano.charts.BaseChart;
import ru.caltano.charts.ChartPoint;
import ru.caltano.charts.ChartSeries;
import ru.caltano.charts.PointStyle;
import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.db.AABRExam;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.persiandatepicker.util.PersianCalendar;
import ru.caltano.nascreen.persiandatepicker.util.PersianHelper;
import ru.caltano.nascreen.persiandatepicker.util.PrintResourceStrings;
import ru.caltano.nascreen.prefs.ABRCalibrationTemplate;
import ru.caltano.nascreen.prefs.ABRCalibrationTemplateManager;
import ru.caltano.nsmath.DecimateFIRFilter;
import ru.caltano.nsmath.QSampleTestCalc;
import ru.caltano.nsmath.WDistribution;
import ru.caltano.print.NSPrinter;

/**
 * Its state is shared by the UI thread, the device callback thread and the watcher thread. The
 * queue, the chart list and the harmonic arrays are touched under this activity's monitor in the
 * shown methods, device start and stop go through deviceLock, and the epoch counters are atomic.
 */
@SuppressWarnings({"CanBeFinal"})
public class AABR_Activity extends Activity {

    private final boolean DEBUG_MODE = false;
    private final boolean SAVE_EPOCHS_TO_FILE = DEBUG_MODE & false;
    private final boolean DEBUG_SHOULD_AUTOSTOP = true;

    private static final boolean showWholeSpectrum = false;
    private static final boolean useTargetSinusoidInstead = false;
    private static final double sweepLengthWantedSec = 1.0;


    // Probability is computed only when the accepted epoch count is a multiple of epochsInSweep
    // times this value. With 93 epochs per sweep that is every 279 epochs, about every 3 s of
    // signal.
    private static final int recalcEveryNSweeps = 3;

    private static final double MIN_ACCEPTABLE_AMPLITUDE = 0.00000001;

    // These defaults feed maxEpochs, which is 93 * 180 = 16740 epochs with them. A stored exam
    // replaces both values from its settings in initParams.
    private int stimRate = 93;
    private int maxTime = 180;

    private static final float spectrumMinFreq = 40.0f;
    private static final float spectrumMaxFreq = 500.0f;

    // Request codes passed to startActivityForResult and dispatched in onActivityResult.
    private static final int BT_ENABLE = 7003;
    private static final int IMPEDANCE_CHECK = 7001;
    private static final int SEAL_CONTROL = 7002;

    // Electrode impedances returned by the impedance check. The value 999 stays when the check
    // returns none, and the printout shows any value of 500 or more as an electrode break.
    private double zpValue = 999.0;
    private double zmValue = 999.0;
    private double zgValue = 999.0;

    // Do code between lock() and unlock() only one per call of pair lock(), unlock()
    private ReentrantLock deviceLock = new ReentrantLock();

    private boolean bluetoothWasEnabled;

    // Set when the back button has been handled, and also by onDestroy. It blocks a second
    // handling of the button, and it tells a start task that is still running to close the device
    // when it finishes.
    private boolean backButtonPressed = false;
    private CheckupTemplate checkupTemplate;

    // True from a successful start in startABRtest until the first stop. It is volatile because
    // the watcher thread clears it in checkForAutoStop while the UI thread reads and clears it in
    // stopDeviceAndWatcher.
    private volatile boolean deviceThreadsStarted = false;

    // Written by the watcher and read by updateInterface: true after a rejected epoch, and false
    // again once a full sweep completes.
    private boolean showArtifact = false;

    // Bit flags sent to the device through setABRStimul, built in initParams.
    private int stimType = 0;

    // Stimulus type as stored with the exam and shown in the labels: 0 is shown as click and 1 as
    // chirp.
    private int stimTypeExam = 0;

    // Each of the three decimation stages divides by 2, so decimate is 8 and samplingFreq starts
    // at 46875 / 8 = 5859.375. initParams replaces samplingFreq with the value stored in an exam.
    private int decimate1 = 2;
    private int decimate2 = decimate1;
    private int decimate3 = decimate1;

    private int decimate = decimate1*decimate2*decimate3;
    private double samplingFreq = (46875.0/decimate);
    // Decimated epochs waiting for the watcher. They are added on the device callback thread and
    // removed on the watcher thread through the synchronized add and get methods, and initBuffers
    // replaces the list.
    private LinkedList<int[]> calcQueue = new LinkedList<int[]>();

    // Created on the first device buffer and kept for the rest of the test; each stage halves the
    // length of its input.
    DecimateFIRFilter decimateFilter1;
    DecimateFIRFilter decimateFilter2;
    DecimateFIRFilter decimateFilter3;

    // Level passed to the device as an int. It is computed from calibration coefficients in
    // initParams or taken from the seal check result.
    private double hardwareGain;
    // initParams derives these four values. With samplingFreq at 5859.375, an epoch is 504 / 8 =
    // 63 samples and actualStimRate is 5859.375 / 63 ≈ 93.006 Hz. A sweep then holds 93 epochs,
    // which is 93 * 63 = 5859 samples.
    private double actualStimRate;
    private int stimPeriodSamples;
    private int epochsInSweep;
    private int sweepSamples;
    // One sweep of scaled epochs laid end to end. Each epoch overwrites its own slot, so after a
    // rejection the next sweep is rebuilt from slot 0.
    private double[] sweepTrace;
    // Scratch buffer reused by the watcher for each epoch's scaled samples, before they are copied
    // into sweepTrace.
    private double[] epochTemp;
    private double[] epochTempFiltered;

    int spectrumBegin;
    int spectrumEnd;
    int targetFreqSampleNumber;
    int bins;
    int targetNeighborhoodBegin = 0;
    int targetNeighborhoodEnd = 0;
    // Limit on both accepted and rejected epochs; reaching either one stops the test.
    private int maxEpochs = stimRate * maxTime;
    // A is the sum over the harmonics of hypot(Ck, Sk) / Pk, refreshed at each probability
    // evaluation and shown rounded. RN is only displayed and saved.
    double A = 0;
    double RN = 0;

    private Button saveBtn;
    private Button printBtn;
    private AABRExam examData;

    // One entry per probability evaluation, starting from the (0, 0) entry that initBuffers adds.
    // It becomes the time and probability arrays of the saved exam.
    private ArrayList<CalculationResult> timeProbabilityChart;
    private ChartSeries spectrumSeries;
    private ChartSeries probabilitySeries;
    // 0 means refer, 1 means pass and 2 means too much noise. checkForAutoStop sets it during a
    // test, and onCreate takes it from a stored exam.
    int passed = 0;
    // One point of the probability curve: the damped probability and the elapsed signal time, in
    // seconds, at which it was computed.
    public class CalculationResult {
        public CalculationResult(double prob, double timesec) {
            Probability = prob;
            TimeSec = timesec;
        }
        public double Probability = 0;
        public double TimeSec = 0;
    }
    private BaseChart chartSpectrum, chartProb;
    double currentProbability = 0.0;
    // Wall-clock milliseconds taken when startABRtest runs; stored as the exam date.
    private long startABRTime;

    private OutputStream fs = null;

    // Per-harmonic values copied from qSample at each evaluation. The waveform graph is drawn from
    // Ck and Sk, and A is computed from all three arrays.
    private double[] Ck = new double[AABR_NUMBER_OF_HARMONICS];
    private double[] Sk = new double[AABR_NUMBER_OF_HARMONICS];
    private double[] Pk = new double[AABR_NUMBER_OF_HARMONICS];
    Random r = new Random();

    QSampleTestCalc qSample = null;
    double maxProb = 0.0;
    double maxW = 0.0;

    // epochsRecorded counts accepted epochs and is rewound to the start of the sweep on a
    // rejection. epochsRejected counts discarded epochs. hasEpochsForAnalysis follows whether
    // calcQueue holds anything, so the watcher can check it without taking the monitor.
    private AtomicInteger epochsRecorded = new AtomicInteger(0);
    private AtomicInteger epochsRejected = new AtomicInteger(0);
    private AtomicInteger sweepsRecorded = new AtomicInteger(0);
    private AtomicBoolean hasEpochsForAnalysis = new AtomicBoolean(false);

    final Handler mHandler = new Handler();
    // Loop condition of the watcher; clearing it ends the loop after the current pass.
    private volatile boolean watcherIsRunning=false;
    private Thread watcherThread;
    // A probability of at least 0.995 in 2 consecutive evaluations passes the test.
    private final static double probabilityPassThreshold = 0.995;
    private final static int PASS_CONSECUTIVE_SWEEPS_COUNT = 2;


    // Runs on the device callback thread. The flag is set under the same monitor as the add, so it
    // changes in step with the queue contents.
    private synchronized void addToCalcQueue(int[] buffer) {
        calcQueue.add(buffer);
        hasEpochsForAnalysis.set(true);
    }

    // Removes the oldest epoch and clears the flag when that was the last one, so the watcher
    // stops taking epochs until the callback adds another. LinkedList.poll returns null on an
    // empty list.
    private synchronized int[] getFromCalcQueue() {
        int[] result = calcQueue.poll();
        if (calcQueue.isEmpty())
            hasEpochsForAnalysis.set(false);
        return result;
    }

    // Both accessors go through the monitor, so a value written on the UI thread or the watcher
    // thread is seen by the other.
    private synchronized boolean getWatcherRunning() {
        return watcherIsRunning;
    }

    private synchronized void setWatcherRunning(boolean value) {
        watcherIsRunning = value;
    }

    // Each pass handles at most one queued epoch, posts updateInterface to the UI thread and
    // sleeps 1 ms, so a backlog drains one epoch per pass.
    private Runnable watcher = new Runnable() {
        @Override
        public void run() {
            setWatcherRunning(true);
            while (getWatcherRunning()) {
                if (hasEpochsForAnalysis.get()) { // in list something to analyze
                    int[] epoch;
                    epoch = getFromCalcQueue();
                    boolean isOverflow = false;
                    // The comparisons are strict, so a sample equal to either limit, such as
                    // 8388352, also marks the epoch as overflowing. The whole epoch is still
                    // scaled and handed on, and updateSweep does the rejecting.
                    int len = stimPeriodSamples;
                    for (int j = 0; j < len; j++) {
                        if (!( (limitNegative < epoch[j]) && (epoch[j] < limitPositive))) {
                            isOverflow = true;
                        }
                        // Each raw count is multiplied by the device interface's scale into the
                        // shared epochTemp buffer.
                        epochTemp[j] = epoch[j] * NasAdapter.getNasABRInterface().getScale();
                    }
                    updateSweep(epochTemp, isOverflow);
                }
                // Posted on every pass, even when nothing was taken from the queue.
                mHandler.post(updateInterface);
                try {
                    Thread.sleep(1);
                } catch (InterruptedException s) {
                }
            }
        }
    };

    // Called from updateSweep on the watcher thread once sweepTrace holds a full sweep. W is
    // recomputed after every sweep, but the probability, the chart point and the auto-stop check
    // only run every third sweep.
    private void analyzeData() {
        Log.d("AABR", "analyzeData()");
        int current = epochsRecorded.get();
        long startAnalysisTime = SystemClock.elapsedRealtime(), endAnalysisTime;
        // qSample is created in startABRtest before the watcher starts, and stopDeviceAndWatcher
        // sets it to null.
        double w = qSample.ReCalcW(sweepTrace);
        Log.d("AABR", String.format("W (test criteria): %.2f", w));
        endAnalysisTime = SystemClock.elapsedRealtime();
        Log.d("AABR", String.format("ReCalcW() time: %d ms", endAnalysisTime - startAnalysisTime));
        // current already includes the last epoch of this sweep, so with 93 epochs per sweep this
        // is true at 279, 558, 837 and so on.
        if ((current % (epochsInSweep * recalcEveryNSweeps)) == 0) {
            startAnalysisTime = SystemClock.elapsedRealtime();
            double prob = WDistribution.CalcProbability(w);
            endAnalysisTime = SystemClock.elapsedRealtime();
            Log.d("AABR", String.format("CalcProbability() time: %d ms", endAnalysisTime - startAnalysisTime));
            final double Inertion = 30;// secs
            final double StableTime = 15;// secs after start test
            // Elapsed time of accepted epochs only; rejected epochs add none. At the first
            // evaluation: 63 * 279 / 5859.375 ≈ 2.9998 s.
            double timesec = ((float) stimPeriodSamples * current / (float) samplingFreq);
            if (prob > maxProb)
                maxProb = prob;
            if (w > maxW)
                maxW = w;
            double g = 0.4547284088339867;
            // damp the probability during the first seconds of the test
            if (timesec < Inertion) {
                // Worked factors: at 3 s the multiplier is 0.5 + g * atan(-1.5) ≈ 0.053, at 15 s
                // it is exactly 0.5, and at 29.998 s it is about 0.9915. So even a raw probability
                // of 1 stays below 0.995 before 30 s, and from 30 s on the raw value is used.
                prob = prob * (0.5 + g * Math.atan((timesec - StableTime) / 8.0f));
            }
            currentProbability = prob;
            synchronized(this) {
                double[] tmpSk = qSample.getSkValues();
                double[] tmpCk = qSample.getCkValues();
                double[] tmpPk = qSample.getPkValues();
                // examData is null until testFinished builds it. After that, evaluations still in
                // progress neither add chart points nor redraw the waveform.
                if (examData == null) {
                    timeProbabilityChart.add(new CalculationResult(prob, timesec));
                    // Ck and Sk still hold the previous evaluation's coefficients here, because
                    // the copy below happens after they are taken for the graph.
                    final double[] graphCk = Ck.clone();
                    final double[] graphSk = Sk.clone();
                    final double graphProbability = currentProbability;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fillABRGraph(graphCk, graphSk, graphProbability);
                        }
                    });
                }
                // A is rebuilt from scratch from the new coefficients of all 6 harmonics.
                A = 0;
                for (int i = 0; i < Sk.length; i++) {
                    Ck[i] = tmpCk[i];
                    Sk[i] = tmpSk[i];
                    Pk[i] = tmpPk[i];
                    A += Math.hypot(Ck[i], Sk[i]) / Pk[i];
                }
            }
            checkForAutoStop(true);
        }
        Log.d("AABR", String.format("calcQueue size after analyzeData(): %d [estimated delay: %.2f sec]", calcQueue.size(), ((double)calcQueue.size() / (double)epochsInSweep)));
    }

    // Called by the watcher for each epoch taken from the queue, and getAndIncrement counts the
    // epoch first. On overflow the partial sweep is discarded. For example, with 93 epochs per
    // sweep and current at 100, the recorded count drops to 93 and the rejected count grows by 100
    // % 93 + 1 = 8: the seven accepted epochs 93 to 99 of this sweep, plus this one.
    protected void updateSweep(double[] epochTemp, boolean isOverflow) {
        int current = epochsRecorded.getAndIncrement();
        if (isOverflow) {
            epochsRecorded.set(current - (current % epochsInSweep));
            epochsRejected.set(epochsRejected.get() + current % epochsInSweep + 1);
            showArtifact = true;
             // This is also called on rejection so the noise limit can end the test without
             // waiting for the next evaluation. A rejection is no evaluation.
             checkForAutoStop(false);
        } else {
            // Epoch i of a sweep fills samples i*63 to i*63+62 of sweepTrace.
            int epochInSweepIndex = current % epochsInSweep;
            int startIndex = epochInSweepIndex * stimPeriodSamples;
            System.arraycopy(epochTemp, 0, sweepTrace, startIndex, epochTemp.length);
            // True for the last epoch of a sweep: current 92 makes 93 epochs, and current 185
            // makes 186.
            if ((current + 1) % epochsInSweep == 0) {
                sweepsRecorded.incrementAndGet();
                showArtifact = false;
                analyzeData();
            }
        }
    }

    private int passCount = 0;
    // Runs on the watcher thread. The rejection check comes after the pass check, so if both are
    // met in one call, passed ends as 2. The stop block clears deviceThreadsStarted, so it runs
    // once, and later calls only update passCount. It also ends the watcher loop and hands the
    // rest to testFinished on the UI thread.
    protected void checkForAutoStop(boolean evaluated) {
        boolean shouldStop = false;
        // passCount counts consecutive evaluations at or above 0.995, and any lower value resets
        // it; calls for rejected epochs leave it. Evaluations below 30 s are damped under the
        // threshold, and they fall about every 3.0 s (the tenth at about 29.998 s). So with no
        // rejections in between, the earliest pass comes at the twelfth evaluation, about 36 s.
        if (evaluated && currentProbability >= probabilityPassThreshold) {
            passCount++;
            if (passCount >= PASS_CONSECUTIVE_SWEEPS_COUNT) {
                shouldStop = true;
                passed = 1;
            }
        } else if (evaluated) {
            passCount = 0;
        }
        // Reaching the epoch limit leaves passed at 0, shown as refer. 16740 accepted epochs of 63
        // samples each last about 180 s of signal.
        if (epochsRecorded.get() >= maxEpochs)
            shouldStop = true;
        if (epochsRejected.get() >= maxEpochs) {
            shouldStop = true;
            passed = 2;
        }
        if (shouldStop && deviceThreadsStarted){
            NasAdapter.getNasCommonInterface().stopInThread();
            NasAdapter.getNasABRInterface().stopIN();
            NasAdapter.getNasCommonInterface().closeDevice();
            deviceThreadsStarted = false;

            setWatcherRunning(false);
            mHandler.post(testFinished);
        }
    }

    // Runs on the UI thread after an automatic stop. testData reads qSample's coefficients before
    // stopDeviceAndWatcher sets qSample to null, so this order must stay. By the time it runs,
    // checkForAutoStop has already stopped the device and cleared watcherIsRunning, so
    // stopDeviceAndWatcher does not join the watcher here.
    private Runnable testFinished = new Runnable() {
        @Override
        public void run() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showPassLabel();
            Log.d("AABR", "Creating AABRTestSettings; stimTypeExam = " + Integer.toString(stimTypeExam));
            AABRExam.AABRTestSettings testSettings = new AABRExam.AABRTestSettings(samplingFreq, stimRate, maxTime,
                    checkupTemplate.AABR_gain, checkupTemplate.AABR_electrode_scheme, stimTypeExam);
            // Turns the chart list into parallel arrays for the exam; entry 0 is the (0, 0) seed.
            int size = timeProbabilityChart.size();
            double[] timeSecValues = new double[size];
            double[] probabilityValues = new double[size];
            int i = 0;
            for (CalculationResult c : timeProbabilityChart) {
                timeSecValues[i] = c.TimeSec;
                probabilityValues[i] = c.Probability;
                i++;
            }
            AABRExam.AABRTestData testData = new AABRExam.AABRTestData(timeSecValues, probabilityValues,
                    new double[0], zpValue, zmValue, zgValue, A, RN, epochsRejected.get(),
                    qSample.getCkValues(), qSample.getSkValues());
            // The stored result uses the same codes as passed: 0, 1 or 2.
            int testResult = passed;
            examData = new AABRExam(Patient.getSelectedPatientId(), Exam.TestType.AABR, checkupTemplate.ear,
                    testResult, startABRTime, testSettings, testData);
            if (saveBtn != null)
                saveBtn.setEnabled(true);
            if (printBtn != null)
                printBtn.setEnabled(true);
            stopDeviceAndWatcher();
            // A DEBUG_TEST run hands the result back to its caller and closes at once, instead of
            // waiting for the user to save.
            if (getIntent().getBooleanExtra("DEBUG_TEST", false)) {
                Log.d("AABR", "Finished AABR examination");
                Intent data = new Intent();
                data.putExtra("PASS_RESULT", passed);
                data.putExtra("RESULT_EXAM_DATA", examData);
                data.putExtra("ARTIFACT_COUNT", epochsRejected.get());
                setResult(RESULT_OK, data);
                close();
            }
        }
    };

    private double lastTimeSecPoint = -1;
    // Posted by the watcher about every millisecond. It refreshes the counters, the artifact lamp,
    // A and RN, and plots the newest probability point.
    private Runnable updateInterface = new Runnable() {
        @Override
        public void run() {
            TextView tv = (TextView) findViewById(R.id.textViewRecorded);
            tv.setText(String.format("%d", epochsRecorded.get()));
            tv = (TextView)findViewById(R.id.textViewRejected);
            tv.setText(String.format("%d", epochsRejected.get()));

            ImageView stabView = (ImageView) findViewById(R.id.imageViewAABRArtifact);
            if (!showArtifact)
                stabView.setImageResource(R.drawable.green);
            else
                stabView.setImageResource(R.drawable.red);

            CalculationResult lastRes;
            // Reads the last entry and A under the same monitor that analyzeData holds while it
            // appends an entry and recomputes A.
            synchronized (AABR_Activity.this){
                lastRes = timeProbabilityChart.get(timeProbabilityChart.size()-1);
                tv = (TextView)findViewById(R.id.textViewAmp);
                tv.setText(String.format("%.0f", A));
                tv = (TextView)findViewById(R.id.textViewRN);
                tv.setText(String.format("%.0f", RN));
            }

            // Comparing against the last plotted time means each evaluation is plotted once, even
            // though this runs on every watcher pass.
            if (lastRes.TimeSec != lastTimeSecPoint) {
                lastTimeSecPoint = lastRes.TimeSec;
                if (examData == null)
                    probabilitySeries.addPoint(new ChartPoint((float) lastRes.TimeSec, (float) lastRes.Probability * 100.0F));
                chartProb.redraw();
            }



            }
    };

    // powerOnDelay is the number of device buffers filtered and dropped at the start (one in
    // DEBUG_TEST). maxEpochsBuffered caps the queue at 7000 epochs, about 7000 * 63 / 5859.375 ≈
    // 75 s of signal. The two limits bound the raw samples accepted by the watcher.
    protected static final int powerOnDelay = 20;
    protected static final int maxEpochsBuffered = 7000;
    protected static final int limitPositive = 8388352;
    protected static final int limitNegative = -8388352;

    int sinusoid_x = 0;

    double[] debugNoise = new double[]{0.00009281, 0.000008750, 0.000004980, 0.00008742, 0.00005727, 0.00006361, 0.00007477, 0.00001021, 0.00005523, 0.00005236};

    protected int powerOnCounter = 0;

    // Added to AABR_gain to get the gain the seal check must reach, and to get the default
    // hardware gain when the seal check returns none.
    private static final int dB_nHL_to_SPL = 35;

    private static final int defaultStimRate = 93;
    private static final int defaultMaxTime = 180;

    private static final int AABR_NUMBER_OF_HARMONICS = 6;

    // Runs on the device input thread started by startInThread. Each call reads the first 504 raw
    // samples of buffer, and the three stages reduce them to 252, 126 and then 63 samples, which
    // is one epoch.
    inThreadCallback deviceCallback = new inThreadCallback() {
        @Override
        public void receiveBuffer(int[] buffer, long nBytes, int nstim, int StimType) {
            if (decimateFilter1 == null) {

                double[] mFilterCoefs = {
                        3.310969875018533e-05,
                        0.0004296270209472204,
                        -0.0006601493875422121,
                        -0.007576327118201917,
                        0.017922650070218947,
                        0.15551539293387254,
                        0.3343356967819551,
                        0.3343356967819551,
                        0.15551539293387254,
                        0.017922650070218947,
                        -0.007576327118201917,
                        -0.0006601493875422121,
                        0.0004296270209472204,
                        3.310969875018533e-05
                };
                // The stage input sizes are 504, 252 and 126 samples, each decimated by 2.
                decimateFilter1 = new DecimateFIRFilter(mFilterCoefs, stimPeriodSamples*decimate, decimate1);
                decimateFilter2 = new DecimateFIRFilter(mFilterCoefs, stimPeriodSamples*decimate/ decimate1, decimate2);
                decimateFilter3 = new DecimateFIRFilter(mFilterCoefs, stimPeriodSamples*decimate/ decimate1/ decimate2, decimate3);
            }

            // The first 20 buffers go through the full filter chain, but their epochs are not
            // queued.
            if (powerOnCounter < powerOnDelay) {
                int[] decBuffer1 = new int[stimPeriodSamples * decimate / decimate1];
                int[] decBuffer2 = new int[stimPeriodSamples * decimate / decimate1/ decimate2];
                int[] epoch = new int[stimPeriodSamples];

                decimateFilter1.doFilterToBuffer(buffer, 0, decBuffer1, 0, stimPeriodSamples*decimate);
                decimateFilter2.doFilterToBuffer(decBuffer1, 0, decBuffer2, 0, decBuffer1.length);
                decimateFilter3.doFilterToBuffer(decBuffer2, 0, epoch, 0, decBuffer2.length);

                if (getIntent().getBooleanExtra("DEBUG_TEST", false)) {
                    powerOnCounter = powerOnDelay;
                } else
                    powerOnCounter++;
            } else {
                // While 7000 epochs are waiting, a new buffer is dropped unfiltered and counts as
                // neither recorded nor rejected.
                if (calcQueue.size() >= maxEpochsBuffered) {
                    Log.w("AABR", "Queue overflow");
                } else {
                    int[] decBuffer1 = new int[stimPeriodSamples * decimate / decimate1];
                    int[] decBuffer2 = new int[stimPeriodSamples * decimate / decimate1/ decimate2];
                    int[] epoch = new int[stimPeriodSamples];

                    decimateFilter1.doFilterToBuffer(buffer, 0, decBuffer1, 0, stimPeriodSamples*decimate);
                    decimateFilter2.doFilterToBuffer(decBuffer1, 0, decBuffer2, 0, decBuffer1.length);
                    decimateFilter3.doFilterToBuffer(decBuffer2, 0, epoch, 0, decBuffer2.length);
                    addToCalcQueue(epoch);
                }
            }
            }

        @Override
        public void postFunction() {

        }
    };

    private boolean isViewMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("AABR", "onCreate()");
        super.onCreate(savedInstanceState);
        backButtonPressed = false;
        deviceThreadsStarted = false;
        checkupTemplate = (CheckupTemplate) getIntent().getSerializableExtra("NASCREEN_CHECKUP_TEMPLATE");

        if (getIntent().hasExtra("RESULT_EXAM_DATA")) {
            examData = (AABRExam) getIntent().getSerializableExtra("RESULT_EXAM_DATA");
            // The extra is present but cannot be read as an exam, so the activity reports
            // corrupted results and closes.
            if (examData == null) {
                Toast.makeText(App.getContext(), R.string.corrupted_exam_results, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                close();
            } else {
                isViewMode = true;
                initParams();
                initInterface();
                initBuffers();
                fillUIFromExamData();
                if (examData != null) {
                    passed = examData.getTestResult();
                }
                showPassLabel();
            }
        } else if (getIntent().getBooleanExtra("DEBUG_TEST", false)) {
            Log.d("AABR", "Launched AABR exam in debug mode");
            initParams();
            initInterface();
            initBuffers();

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // A DEBUG_TEST run skips the impedance and seal checks and reads its signal from the
            // file named in FILE_NAME.
            new startABRAsyncTask().execute();
        } else {
            Log.i("AABR", "startImpedance()");
            startImpedance();
        }
    }

    // Needs initInterface to have created the series and views first. It plots the stored curve
    // and scales the waveform graph by the last stored probability, so it needs at least one
    // stored point; exams built by testFinished always carry at least the (0, 0) seed.
    private void fillUIFromExamData() {
        if (examData != null) {
            AABRExam.AABRTestData data = examData.getTestData();
            int ear = examData.getEar();
            double[] probabilityValues = data.getProbabilityValues();
            double[] timeSecValues = data.getTimeSecValues();
            int size = timeSecValues.length;

            for (int i=0; i<size; i++) {
                probabilitySeries.addPoint(new ChartPoint((float)timeSecValues[i], 100.0F * (float) probabilityValues[i]));
            }

            fillABRGraph(data.getValuesCk(), data.getValuesSk(), (float) probabilityValues[size - 1]);
            TextView tv = (TextView) findViewById(R.id.textViewAmp);
            tv.setText(String.format("%.0f", examData.getTestData().getAmpValue()));
            tv = (TextView) findViewById(R.id.textViewRN);
            tv.setText(String.format("%.0f", examData.getTestData().getRnlValue()));
            probabilitySeries.setColor(ear == 1 ? Color.BLUE : Color.RED);
            if (printBtn != null)
                printBtn.setEnabled(true);
        }
    }

    private TextView patientTextView;
    private TextView aabrDescriptionTextView;

    // Builds the views and wires the back button. Ear 1 is drawn blue and any other ear red. When
    // an exam is shown, the recorded counter and the artifact lamp are hidden.
    private void initInterface() {
        setContentView(R.layout.aabr_activity_layout);

        final Button back = (Button) findViewById(R.id.buttonBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag stops a second tap from being handled. Cancelling the save dialog
                // clears it, so the back button works again.
                if (!backButtonPressed) {
                    backButtonPressed = true;
                    setResult(RESULT_CANCELED);
                    // examData is still null while the test runs. If the device has started, close
                    // stops it first. Otherwise finish is enough, because a start task still
                    // running sees backButtonPressed in onPostExecute and closes what it opened.
                    if (examData==null) {
                        if (deviceThreadsStarted) {
                            close();
                        } else {
                            finish();

                        }
                    } else if (!isViewMode) {
                        // A finished result that has not been saved prompts the user: yes returns
                        // the exam through onSaveBtnClick, and no finishes with the
                        // RESULT_CANCELED already set.
                        final AlertDialog dialog = HistoryActivity.setAlertDialog(AABR_Activity.this,
                                getString(R.string.confirm), getString(R.string.save_exam),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onSaveBtnClick(saveBtn);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                backButtonPressed = false;
                            }
                        });
                        dialog.show();
                    } else {
                        finish();
                    }
                }
            }
        });

        saveBtn = (Button) findViewById(R.id.buttonSave);
        saveBtn.setEnabled(false);

        printBtn = (Button) findViewById(R.id.buttonPrint);
        printBtn.setEnabled(false);
        chartProb = (BaseChart) findViewById(R.id.chartProbability);
        chartProb.getLeftAxis().setMinMax(0.0F, 100.0F);
        chartProb.getLeftAxis().setForcedStep(25.0F);
        chartProb.getLeftAxis().setLabelFormat("%.0f%%");
        chartProb.getBottomAxis().setForcedStep(30.0F);
        chartProb.getBottomAxis().setLabelFormat("%-7.0f");
        chartProb.getBottomAxis().setMinMax(0.0f, (float) maxTime);
        chartProb.setBackColor(Color.rgb(250, 250, 250));

        probabilitySeries = new ChartSeries();
        probabilitySeries.setPointStyle(PointStyle.None);
        if (examData != null) {
            probabilitySeries.setColor(examData.getEar() == 1 ? Color.BLUE : Color.RED);
        } else {
            probabilitySeries.setColor(checkupTemplate.ear == 1 ? Color.BLUE : Color.RED);
        }
        probabilitySeries.setStrokeWidth(2.0f);
        // Seed point, so the curve starts at the origin.
        probabilitySeries.addPoint(new ChartPoint(0f, 0f));
        chartProb.addSeries(probabilitySeries);

        chartSpectrum = (BaseChart) findViewById(R.id.chartSpectrum);

        chartSpectrum.setVisibility(View.VISIBLE);
        if (examData != null) {
            ((TextView) findViewById(R.id.textViewRecordedLabel)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textViewRecorded)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.imageViewAABRArtifact)).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.textViewRecordedLabel)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textViewRecorded)).setVisibility(View.VISIBLE);
        }
        if (examData != null) {
            TextView tv = (TextView)findViewById(R.id.textViewRejected);
            tv.setText(String.format("%d", examData.getTestData().getEpochsRejected()));
        }
        chartSpectrum.setBackColor(Color.rgb(250, 250, 250));
        spectrumSeries = new ChartSeries();
        spectrumSeries.setPointStyle(PointStyle.None);
        spectrumSeries.setStrokeWidth(2.0f);
        if (examData != null) {
            spectrumSeries.setColor(examData.getEar() == 1 ? Color.BLUE : Color.RED);
        } else {
            spectrumSeries.setColor(checkupTemplate.ear == 1 ? Color.BLUE : Color.RED);
        }
        chartSpectrum.addSeries(spectrumSeries);
        // The x range is one stimulus period in milliseconds: 1000 / 93.006 ≈ 10.75 ms.
        chartSpectrum.getBottomAxis().setMinMax(0,  (float) ((1.0/actualStimRate) * 1000));
        chartSpectrum.getBottomAxis().setForcedStep(2.0F);
        chartSpectrum.getBottomAxis().setLabelFormat("%.0f");
        chartSpectrum.getLeftAxis().setVisible(false);

        aabrDescriptionTextView = (TextView) findViewById(R.id.abrDescriptionTextView);
        patientTextView = (TextView) findViewById(R.id.patientTextView);

        long patientId;
        if (examData != null) {
            patientId = examData.getPatientId();
        } else {
            patientId = Patient.getSelectedPatientId();
        }
        patientTextView.setVisibility(View.GONE);
        // An id of -1 means no patient, and the patient line stays hidden.
        if (patientId > -1) {
            Patient patient = Patient.readFromDb(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()), patientId);
            if (patient != null) {
                patientTextView.setText(patient.getDisplayValue());
                patientTextView.setVisibility(View.VISIBLE);
            }
        }

        int ear = -1;
        int soundLevel = -1;
        int stimType = -1;

        if (examData != null) {
            ear = examData.getEar();
            soundLevel = examData.getTestSettings().getIntensityLevel();
            stimType = examData.getTestSettings().getStimType();
        } else if (checkupTemplate != null) {
            ear = checkupTemplate.ear;
            soundLevel = checkupTemplate.AABR_gain;
            stimType = checkupTemplate.AABR_stimulus_type;
        }

        // The description appears only when ear, level and stimulus type are all known. Ear 0 uses
        // the right-ear label and any other ear the left, and a stimulus type other than 0 or 1
        // adds no stimulus word.
        if ((ear >= 0) && (soundLevel >= 0) && (stimType >= 0)) {
            String testString = getResources().getString(ear == 0 ? R.string.aabr_r : R.string.aabr_l);
            testString = testString + " - " + getResources().getString(R.string.dB_nHL, soundLevel);

            String stimTypeString = "";

            if (stimType == 0) {
                stimTypeString =  getResources().getString(R.string.aabr_stim_click);
            } else if (stimType == 1) {
                stimTypeString =  getResources().getString(R.string.aabr_stim_chirp);
            }

            if (stimTypeString.length() > 0) {
                testString = testString + " " + stimTypeString;
            }

            aabrDescriptionTextView.setText(testString);
            aabrDescriptionTextView.setVisibility(View.VISIBLE);
        } else {
            aabrDescriptionTextView.setVisibility(View.GONE);
        }
    }


    // Its result comes back to onActivityResult under IMPEDANCE_CHECK.
    protected void startImpedance() {
        Intent i = new Intent(this, TestImpedance.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("NASCREEN_CHECKUP_TEMPLATE", checkupTemplate);
        i.putExtra("testType", Exam.TestType.AABR);
        startActivityForResult(i, IMPEDANCE_CHECK);
    }

    // The seal check must reach AABR_gain + 35; its result comes back under SEAL_CONTROL.
    protected void startSealControl() {
        Intent i = new Intent(this, SealControlActivity.class);
        i.putExtra("NASCREEN_CHECKUP_TEMPLATE", checkupTemplate);
        i.putExtra("REQUIRED_GAIN", (double) (checkupTemplate.AABR_gain + dB_nHL_to_SPL));
        startActivityForResult(i, SEAL_CONTROL);
    }

    // Opens the impedance screen without a template under the same request code, so its result
    // goes through the IMPEDANCE_CHECK branch.
    protected void startCalibration() {
        Intent i = new Intent(this, TestImpedance.class);
        startActivityForResult(i, IMPEDANCE_CHECK);
    }

    // 1 shows passed, 0 shows refer, and any other value shows the too-much-noise title.
    private void showPassLabel() {
        final TextView pass_text = (TextView) findViewById(R.id.textView_abr_pass);
        if(passed == 1){
            pass_text.setText(R.string.abr_test_title_passed);
            pass_text.setTextColor(getResources().getColor(R.color.passTextColor));
        }else if(passed == 0){
            pass_text.setText(R.string.abr_test_title_refer);
            pass_text.setTextColor(getResources().getColor(R.color.referTextColor));
        }else{
            pass_text.setText(R.string.te_test_title_too_much_noise);
            pass_text.setTextColor(getResources().getColor(R.color.referTextColor));
        }
        pass_text.setVisibility(View.VISIBLE);
    }


    // Can be called repeatedly, because each step checks its flag first. Holding deviceLock makes
    // a stop requested during startABRtest wait until the start is complete, then close the
    // device. The join waits for the watcher to finish its current pass, and qSample is dropped
    // afterwards.
    private void stopDeviceAndWatcher() {
        deviceLock.lock();
        try {
            if (deviceThreadsStarted) {
                Log.d("AABR", "closeDevice()");
                NasAdapter.getNasCommonInterface().stopInThread();
                NasAdapter.getNasABRInterface().stopIN();
                NasAdapter.getNasCommonInterface().closeDevice();
                deviceThreadsStarted = false;
            }
            if (watcherIsRunning) {
                setWatcherRunning(false);
                if (watcherThread!=null) {
                    try {
                        watcherThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (qSample!=null) {
                qSample = null;
            }
        } finally {
            deviceLock.unlock();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case IMPEDANCE_CHECK:
                if (resultCode == RESULT_CANCELED) {
                    close();
                } else {
                    // 999 is used when the impedance screen returns no value.
                    zpValue = data.getDoubleExtra("ZP_VALUE", 999);
                    zmValue = data.getDoubleExtra("ZM_VALUE", 999);
                    zgValue = data.getDoubleExtra("ZG_VALUE", 999);

                    ABRCalibrationTemplate calibrTemplate = ABRCalibrationTemplateManager.getInstance().getTemplate(checkupTemplate.AABR_stimulator_type);

                    // With a calibration template and no exam, the test starts right away.
                    // Otherwise the seal check runs first, and its result sets hardwareGain before
                    // initParams runs.
                    if ((examData == null) && (calibrTemplate != null)) {
                        initParams();
                        initInterface();
                        initBuffers();

                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        new startABRAsyncTask().execute();
                    } else {
                        startSealControl();
                    }
                }
                break;

            case SEAL_CONTROL:
                // A missing result counts as a failed seal check.
                boolean seal_ok = data != null && data.getBooleanExtra("SEAL_ACTIVITY_SEAL_PASSED", false);
                if (!seal_ok) {
                    setResult(RESULT_CANCELED);
                    close();
                } else {
                    // Set before initParams, because the branch without a template subtracts 14
                    // from this value for a chirp.
                    hardwareGain = data.getDoubleExtra("HARDWARE_GAIN", checkupTemplate.AABR_gain + dB_nHL_to_SPL);
                    initParams();
                    initInterface();
                    initBuffers();

                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    new startABRAsyncTask().execute();
                }
                break;

            case BT_ENABLE:
                if (resultCode == RESULT_OK) {
                    doPrint();
                }
                break;

            default:
                break;
        }
    }

    // Opens and configures the device off the UI thread. If back was pressed or the activity was
    // destroyed meanwhile, onPostExecute waits 100 ms and then closes, stopping whatever the task
    // started.
    private class startABRAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            startABRtest();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (backButtonPressed) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                close();
            }
        }
    }

    // qSample is created before the watcher, and the watcher starts before the device, so epochs
    // are consumed as they arrive. deviceThreadsStarted becomes true only after startInThread
    // returns, and inside the lock.
    private void startABRtest() {
        Log.d("AABR", "Test thread started");
        examData = null;
        powerOnCounter = 0;
        // 5859 / 5859.375 ≈ 0.99994 s.
        double sweepLengthSec =((double) sweepTrace.length /samplingFreq);
        qSample = new QSampleTestCalc(samplingFreq, actualStimRate, AABR_NUMBER_OF_HARMONICS, sweepLengthSec, MIN_ACCEPTABLE_AMPLITUDE);

        startABRTime = new Date().getTime();
        watcherThread = new Thread(watcher);
        watcherThread.start();



        deviceLock.lock();
        try {
            if (getIntent().getBooleanExtra("DEBUG_TEST", false)) {
                Log.d("AABR", "Opening '" + getIntent().getStringExtra("FILE_NAME") + "' file in emulator");
                NasAdapter.getDebugDevice(getIntent().getStringExtra("FILE_NAME"));
            }

            NasAdapter.getNasCommonInterface().openDevice();
            NasAdapter.getNasABRInterface().setABRStimul((int) hardwareGain, stimType, 3);
            // The device epoch and period are given in raw samples: 63 * 8 = 504. receiveBuffer
            // turns each 504 raw samples into one 63-sample epoch.
            NasAdapter.getNasABRInterface().setEpocha(stimPeriodSamples*decimate);
            NasAdapter.getNasABRInterface().setPeriod(stimPeriodSamples*decimate);
            // Only the right ear (ear 0) with electrode scheme 1 calls switchInput(false).
            if ((checkupTemplate != null) && (checkupTemplate.ear == 0) && (checkupTemplate.AABR_electrode_scheme == 1)) {
                NasAdapter.getNasABRInterface().switchInput(false);
            } else {
                NasAdapter.getNasABRInterface().switchInput(true);
            }
            NasAdapter.getNasABRInterface().startElectroIN();

            NasAdapter.getNasCommonInterface().startInThread(deviceCallback);
            deviceThreadsStarted = true;
        } finally {
            deviceLock.unlock();
        }
        Log.d("AABR", "AABR test started");
    }

    // Sizes come from initParams. Counters are reset, and the chart list is seeded with (0, 0) so
    // updateInterface always finds a last entry.
    private void initBuffers() {
        sweepTrace = new double[sweepSamples];
        Arrays.fill(sweepTrace, 0.0);
        epochTemp = new double[stimPeriodSamples];
        Arrays.fill(epochTemp, 0.0);
        epochTempFiltered = new double[stimPeriodSamples];
        Arrays.fill(epochTempFiltered, 0.0);
        calcQueue = new LinkedList<int[]>();

        timeProbabilityChart = new ArrayList<CalculationResult>(maxTime + 1);
        timeProbabilityChart.add(new CalculationResult(0.0, 0.0));

        epochsRecorded.set(0);
        epochsRejected.set(0);
        sweepsRecorded.set(0);
    }

    // For a stored exam it restores rate, sampling frequency, duration and stimulus type. For a
    // live test it derives the device flags and gain from the checkup template and the calibration
    // template. It then computes the epoch and sweep sizes in both cases.
    private void initParams() {
        if (examData != null) {
            AABRExam.AABRTestSettings settings = examData.getTestSettings();

            stimRate = settings.getStimRate();
            samplingFreq = settings.getSamplingFreq();
            maxTime = settings.getMaxTime();
            stimTypeExam = settings.getStimType();
        } else {
            ABRCalibrationTemplate calibrTemplate = ABRCalibrationTemplateManager.getInstance().getTemplate(checkupTemplate.AABR_stimulator_type);

            stimTypeExam = checkupTemplate.AABR_stimulus_type;

            if (calibrTemplate != null) {
                // Ear 0 gives 1, any other ear gives 3, and a chirp adds 0x04. For example, a
                // left-ear chirp gives 3 | 4 = 7.
                stimType = (checkupTemplate.ear == 0) ? 1 : 3;
                stimType = stimType | ((checkupTemplate.AABR_stimulus_type == 1) ? 0x04: 0x0);
                if( checkupTemplate.AABR_stimulus_type == 1) {
                    if (checkupTemplate.ear == 0) {
                        // hardwareGain is the SPL coefficient plus the HL coefficient for this
                        // stimulus and ear, plus the requested AABR_gain.
                        hardwareGain = calibrTemplate.getCoefficient(ABRCalibrationTemplate.CoeffType.SPL, ABRCalibrationTemplate.StimulusType.Chirp, ABRCalibrationTemplate.EarSide.Right)
                                + calibrTemplate.getCoefficient(ABRCalibrationTemplate.CoeffType.HL, ABRCalibrationTemplate.StimulusType.Chirp, ABRCalibrationTemplate.EarSide.Right)
                                + checkupTemplate.AABR_gain;
                    } else {
                        hardwareGain = calibrTemplate.getCoefficient(ABRCalibrationTemplate.CoeffType.SPL, ABRCalibrationTemplate.StimulusType.Chirp, ABRCalibrationTemplate.EarSide.Left)
                                + calibrTemplate.getCoefficient(ABRCalibrationTemplate.CoeffType.HL, ABRCalibrationTemplate.StimulusType.Chirp, ABRCalibrationTemplate.EarSide.Left)
                                + checkupTemplate.AABR_gain;
                    }
                } else {
                    if (checkupTemplate.ear == 0) {
                        hardwareGain = calibrTemplate.getCoefficient(ABRCalibrationTemplate.CoeffType.SPL, ABRCalibrationTemplate.StimulusType.Click, ABRCalibrationTemplate.EarSide.Right)
                                + calibrTemplate.getCoefficient(ABRCalibrationTemplate.CoeffType.HL, ABRCalibrationTemplate.StimulusType.Click, ABRCalibrationTemplate.EarSide.Right)
                                + checkupTemplate.AABR_gain;
                    } else {
                        hardwareGain = calibrTemplate.getCoefficient(ABRCalibrationTemplate.CoeffType.SPL, ABRCalibrationTemplate.StimulusType.Click, ABRCalibrationTemplate.EarSide.Left)
                                + calibrTemplate.getCoefficient(ABRCalibrationTemplate.CoeffType.HL, ABRCalibrationTemplate.StimulusType.Click, ABRCalibrationTemplate.EarSide.Left)
                                + checkupTemplate.AABR_gain;
                    }
                }
            } else {
                // Without a template the flags carry no ear bits, and the gain comes from the seal
                // check result set earlier.
                stimType = 0x0;
                if( checkupTemplate.AABR_stimulus_type == 1) {
                    stimType = stimType | 0x4;
                    hardwareGain -= 14.0;
                }
            }
        }

        // stimPeriodSamples always comes from 504 / decimate, even for a stored exam, while
        // samplingFreq may come from the exam.
        stimPeriodSamples = 504/decimate;
        actualStimRate = (samplingFreq / (double) stimPeriodSamples);
        // The cast happens before the division: (int) 5859.375 = 5859, and 5859 / 63 = 93.
        epochsInSweep = (int) (1.0 * samplingFreq) / stimPeriodSamples;
        sweepSamples = epochsInSweep * stimPeriodSamples;

        maxEpochs = stimRate * maxTime;
        targetNeighborhoodBegin = targetFreqSampleNumber - bins;
        if (targetNeighborhoodBegin < 0)
            targetNeighborhoodBegin = 0;
        targetNeighborhoodEnd = targetFreqSampleNumber + bins;
        if (targetNeighborhoodEnd > spectrumEnd - 1)
            targetNeighborhoodEnd = spectrumEnd - 1;
        Log.d("AABR", String.format("Sampling rate = %.3f [decimation: %.0f / %d]", samplingFreq, 46875.0, decimate));
        Log.d("AABR", String.format("Stimulation period / epoch (samples) = %d", stimPeriodSamples));
        Log.d("AABR", String.format("Actual stim rate (samples) ~ %.6f", actualStimRate));
        Log.d("AABR", String.format("Epochs in sweep (samples) = %d", epochsInSweep));
        Log.d("AABR", String.format("Sweep (samples) = %d", sweepSamples));
        Log.d("AABR", "---");

    }

    // Returns the finished exam to the caller; testFinished is the only place that enables the
    // save button.
    public void onSaveBtnClick(View view) {
        Intent data = new Intent();
        data.putExtra("RESULT_EXAM_DATA", examData);
        setResult(RESULT_OK, data);
        close();
    }

    // Stops the device and the watcher before closing the output stream, if one is open, and
    // finishing.
    private void close() {
        stopDeviceAndWatcher();

        if (fs != null) {
            try {

                fs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        Log.d("AABR", "finish()");
        finish();
    }

    @Override
    protected void onDestroy() {
        // A start task still running closes what it opens in onPostExecute.
        backButtonPressed = true;
        stopDeviceAndWatcher();
        super.onDestroy();
    }

    // With no Bluetooth adapter nothing happens. If Bluetooth is off, the system is asked to
    // enable it, and printing starts only when BT_ENABLE returns RESULT_OK.
    public void onPrintBtnClick(View view) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) return;
        if (!mBluetoothAdapter.isEnabled())
        {
            bluetoothWasEnabled = false;
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, BT_ENABLE);
        } else {
            bluetoothWasEnabled = true;
            doPrint();
        }
    }

    // PrinterHelper calls back into this activity to render the report and to get the exam being
    // printed.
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
                return AABR_Activity.this;
            }

        });
    }

    // Draws the report for examData onto a 2500-pixel-tall bitmap at the printer's width, then
    // crops it to the height used. Each text line advances currentY by 12 + 5 = 17 pixels.
    public Bitmap internalPrint(NSPrinter printer, int reportType) {
        NSPrinter.printerParam param = printer.getPrinterParam();
        int pictureHeight = 2500;
        int pictureWidth = param.maxWide;

        Bitmap bmp = Bitmap.createBitmap(pictureWidth, pictureHeight, Bitmap.Config.ARGB_8888);
        int blackColor = PrinterHelper.BlackColor, whiteColor = PrinterHelper.WhiteColor;
        Canvas canvas = new Canvas(bmp);
        Paint backPaint = new Paint();
        backPaint.setColor(whiteColor);
        backPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0.0f, 0.0f, pictureWidth, pictureHeight, backPaint);

        Paint textPaint = new Paint();
        textPaint.setColor(blackColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(12.0f);
        textPaint.setSubpixelText(false);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        final int pixelSpace = 5;

        int currentY = (int) textPaint.getTextSize();
        PrintResourceStrings printResStr = new PrintResourceStrings(this.getApplicationContext());

        canvas.drawRect(0.0f, 0.0f, pictureWidth, pictureHeight, backPaint);
        String s;
        float width;
        s = printResStr.getStringFromRes(R.string.aabr_print_title);
        width = textPaint.measureText(s);
        canvas.drawText(s, (pictureWidth-width)/2.0f, currentY, textPaint);
        currentY += textPaint.getTextSize() + pixelSpace;
        String[][] table = new String[4][];
        Patient patient = Patient.readFromDb(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()), examData.getPatientId());
        s = patient != null?patient.getFirstName():"-";
        table[0] = new String[]{printResStr.getStringFromRes(R.string.print_title_fio), s};
        long birthDay = -1;
        if (patient != null)
                birthDay = patient.getBirthday();
        s = patient != null?TEOAE_Activity.getAgeString(birthDay, this):"-";
        table[1] = new String[] {printResStr.getStringFromRes(R.string.print_title_age), s};
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        if (Locale.getDefault().getLanguage().equals(new Locale("fa").getLanguage())) {
            s = PersianHelper.toPersianNumber(new PersianCalendar(new Date(examData.getDate())).getPersianShortDate());
        }  else {
            s = dateFormat.format(new Date(examData.getDate()));

        }
        table[2] = new String[]{printResStr.getStringFromRes(R.string.print_title_checkup_date), s};
        s = (examData.getEar() == 0) ? printResStr.getStringFromRes(R.string.print_title_ear_right) : printResStr.getStringFromRes(R.string.print_title_ear_left);
        table[3] = new String[] {printResStr.getStringFromRes(R.string.print_title_ear), s};
        currentY += (TEOAE_Activity.drawTable(canvas, table, textPaint, currentY, 0, pictureWidth) + pixelSpace);
        s = printResStr.getStringFromRes(R.string.print_result_title);
        width = textPaint.measureText(s);
        canvas.drawText(s, (pictureWidth-width)/2.0f, currentY, textPaint);
        currentY += textPaint.getTextSize() + pixelSpace;
        // Only result 1 prints as passed; results 0 and 2 both print as refer.
        boolean passed = examData.getTestResult() == 1;
        if (passed)
            s = printResStr.getStringFromRes(R.string.abr_test_title_passed);
        else
            s = printResStr.getStringFromRes(R.string.abr_test_title_refer);
        width = textPaint.measureText(s);
        canvas.drawText(s, (pictureWidth-width)/2.0f, currentY, textPaint);
        currentY += textPaint.getTextSize() + pixelSpace;
        table = new String[7][];
        s = String.format(printResStr.getStringFromRes(R.string.dB_nHL), examData.getTestSettings().getIntensityLevel());
        table[0] = new String[] {printResStr.getStringFromRes(R.string.print_title_aabr_stim_volume), s};
        int stimType = examData.getTestSettings().getStimType();
        if (stimType == 0)
            s = printResStr.getStringFromRes(R.string.aabr_stim_click);
        else if (stimType == 1)
            s = printResStr.getStringFromRes(R.string.aabr_stim_chirp);
        table[1] = new String[]{printResStr.getStringFromRes(R.string.print_title_aabr_stim_type), s};
        table[2] = new String[]{printResStr.getStringFromRes(R.string.print_title_aabr_impedance), printResStr.getStringFromRes(R.string.print_title_aabr_impedance_units)};
        double zp = examData.getTestData().getZpValue();
        double zm = examData.getTestData().getZmValue();
        double zg = examData.getTestData().getZgValue();
        // The default impedance of 999 prints as an electrode break, as does any value of 500 or
        // more.
        if (zp < 500)
            s = String.format("%.1f", zp);
        else
            s = printResStr.getStringFromRes(R.string.aabr_electrode_break);
        table[3] = new String[]{printResStr.getStringFromRes(R.string.print_title_aabr_impedance_plus), s};
        if (zm < 500)
            s = String.format("%.1f", zm);
        else
            s = printResStr.getStringFromRes(R.string.aabr_electrode_break);
        table[4] = new String[]{printResStr.getStringFromRes(R.string.print_title_aabr_impedance_minus), s};
        if (zg < 500)
            s = String.format("%.1f", zg);
        else
            s = printResStr.getStringFromRes(R.string.aabr_electrode_break);
        table[5] = new String[]{printResStr.getStringFromRes(R.string.print_title_aabr_impedance_ground), s};
        double[] timeVals = examData.getTestData().getTimeSecValues();
        // The duration is the time of the last probability evaluation, not the time the test
        // stopped.
        table[6] = new String[]{getString(R.string.decay_stim_duration), getString(R.string.sec, String.format("%.0f", timeVals[timeVals.length-1]))};
        currentY += TEOAE_Activity.drawTable(canvas, table, textPaint, currentY, 0, pictureWidth) + 10;
        // Report type 1 adds the probability chart. The chart is a square as wide as the page, and
        // its x axis uses this activity's maxTime.
        if (reportType == 1) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            s = printResStr.getStringFromRes(R.string.print_title_aabr_probability);
            width = textPaint.measureText(s);
            canvas.drawText(s, (pictureWidth-width)/2.0f, currentY, textPaint);
            currentY += textPaint.getTextSize() + pixelSpace;
            BaseChart chart = new BaseChart(this);
            chart.setDensityScale(0.7f);
            chart.layout(0, currentY, pictureWidth, currentY + (int) (1.0f * pictureWidth));

            chart.getLeftAxis().setMinMax(0.0F, 100.0F);
            chart.getLeftAxis().setForcedStep(25.0F);
            chart.getLeftAxis().setLabelFormat("%.0f%%");
            chart.getBottomAxis().setForcedStep(30.0F);
            chart.getBottomAxis().setLabelFormat("%-7.0f");
            chart.getBottomAxis().setMinMax(0.0f, (float) maxTime);
            chart.setBackColor(Color.rgb(250, 250, 250));
            chart.setBackColor(whiteColor);
            chart.setAxesColor(blackColor);
            chart.setDrawGrid(true);
            chart.setRightMargin(0);
            ChartSeries series = new ChartSeries();
            series.setColor(blackColor);
            series.setStrokeWidth(2.0f);
            AABRExam.AABRTestData data = examData.getTestData();
            double[] probabilityValues = data.getProbabilityValues();
            double[] timeSecValues = data.getTimeSecValues();
            int size = timeSecValues.length;
            for (int i = 0; i < size; i++) {
                series.addPoint(new ChartPoint((float) timeSecValues[i], 100.0F * (float) probabilityValues[i]));
            }
            chart.addSeries(series);
            Bitmap chartBitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas chartCanvas = new Canvas(chartBitmap);
            chartCanvas.drawRect(0.0f, 0.0f, chart.getWidth(), chart.getHeight(), backPaint);
            chart.draw(chartCanvas);
            canvas.drawBitmap(chartBitmap, 0.0f, currentY, null);
            currentY += (int) (1.0f * pictureWidth) + pixelSpace;

        }
        // Leaves three blank lines below the content, then crops the bitmap to currentY.
        currentY += 3 * (textPaint.getTextSize() + pixelSpace);

        Bitmap resultBitmap = Bitmap.createBitmap(bmp, 0, 0, pictureWidth, currentY);

        return resultBitmap;
    }

    // Rebuilds one stimulus period from the harmonic coefficients in N = 6 * 10 = 60 points. Point
    // j is placed at 1000 * j / (actualStimRate * 60) ms; for example, j = 30 falls near 5.38 ms.
    void fillABRGraph(double[] valuesCk, double[] valuesSk, double probability) {

        spectrumSeries.clear();
        int N = valuesCk.length*10;
        double min = 0, max = 0;
        for (int j=0; j<N; j++) {
            double sum = 0;
            for (int k=1; k<=valuesCk.length;k++) {
                sum += valuesCk[k-1] * Math.cos(2.0 * Math.PI * k * j / N) + valuesSk[k-1] * Math.sin(2.0 * Math.PI * k * j / N);
            }

            if (sum > max)
                max = sum;
            if (sum < min)
                min = sum;
            spectrumSeries.addPoint(new ChartPoint((float) (1000.0 * j * ( 1.0 / (actualStimRate * N))), (float)(sum)));
        }
        // The y range is ±max / (0.1 + p²). At p = 0 that is ±10 * max, so the waveform fills a
        // tenth of the axis; at p = 1 it is ±max / 1.1. A low probability therefore draws the
        // waveform small.
        max = Math.max(Math.abs(min), Math.abs(max));
        chartSpectrum.getLeftAxis().setMinMax((float)(-max/(0.1+probability*probability)), (float)(max/(0.1+probability*probability)));
    }


}
