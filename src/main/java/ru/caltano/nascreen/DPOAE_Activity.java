/*
 * Runs a DPOAE test point by point over the scheme of a CheckupTemplate, or, when the intent
 * carries a stored DPOAEExam, shows that exam without starting the device. A new test first goes
 * through seal-control and calibration activities; on their results an AsyncTask opens the device,
 * sets the stimulus for the first point and registers a callback that receives buffers on a device
 * thread, each handled as one epoch. The callback rejects artifact epochs by noise and phase
 * stability and sums the rest into summaryCurve, while a watcher thread polls every 50 ms,
 * computes DP and noise levels from the averaged curve, posts chart updates to the main thread
 * through a Handler and decides when to move to the next point. pointIndex, the per-point counters
 * and the waitForNextStimulus/waitingNext handshake are shared by these threads; after the last
 * point testFinished judges pass or refer and builds the exam that the save button returns, and
 * internalPrint renders an exam to a bitmap.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import caltano.nas.api.NasAPI;
import caltano.nas.api.inThreadCallback;

import ru.caltano.charts.BaseChart;
import ru.caltano.charts.ChartPoint;
import ru.caltano.charts.ChartSeries;
import ru.caltano.charts.DiagramSeries;
import ru.caltano.charts.PointStyle;
import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.db.DPOAEExam;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nsmath.NSDFT;
import ru.caltano.nsmath.NSMath;
import ru.caltano.print.NSPrinter;

public class DPOAE_Activity extends Activity {

	private static final String TAG = "DPOAE";
	/**
	 * Request codes for the seal-control, calibration and Bluetooth-enable activities;
	 * onActivityResult dispatches on them to chain seal control, calibration and the test start,
	 * or to print.
	 */
	private static final int SEAL_CONTROL = 7001;
	private static final int CALIBRATION = 7002;
	private static final int BT_ENABLE = 7003;

	static final double DPOAENoiseTreshold=10;
	/**
	 * Per-point noise allowance indexed by the scheme value CurrentPointToTest, so scheme values
	 * used here must stay below 16. For scheme value 2 an epoch passes the noise test with noise
	 * up to DPOAE_noise_level + 7, and the meter shows the noise minus 7.
	 */
	static final double[] DPOAENoiseTresholdCorrection=new double[]{15,10,7,5,3,2,0,0,0,0,0,0,0,0,0,0};
	/**
	 * Static, so it keeps the last template's DPOAE_max_point_time across instances;
	 * prepareInterface overwrites it. A positive value makes the watcher advance once epochCount *
	 * epochaDuration exceeds it, and zero disables that and turns the save button into a manual
	 * next-point button.
	 */
	static double DPOAE_time_per_point_limit = 1.0;

	/**
	 * Epochs whose Stability is below this are artifacts for scheme values under 14, and the
	 * stability image shows red at or below it. Stability 0.8 corresponds to roughly 35 degrees of
	 * phase difference from calibration, as traced in doCalculations.
	 */
	private final double stabilityTreshold = 0.8;

	private CalibrationData calibrationData;

	/**
	 * Zero means no epoch has been summed for the current point: addToAveragedCurve then starts a
	 * new sum and calculateAveragedCurve returns zero levels.
	 */
	private int averagedCurveLen = 0;
	/**
	 * Running sums of accepted epochs for the current point, held as long so many int samples can
	 * be added; proceedToNextPoint copies it into dpcMap.
	 */
	private long[] summaryCurve;
	/**
	 * Bit value 8 of the StimType of the last processed buffer; the next-point handshake compares
	 * new buffers against it.
	 */
	private boolean currentStimulusState;

	private Button saveBtn;
	/**
	 * True in manual mode (no per-point time limit) while the test runs: the save button then
	 * finishes the current point instead of returning the exam.
	 */
	private boolean saveButtonDoesNextPoint = false;
	private DPOAEExam examData;
	
	/**
	 * Set by the callback once it has seen a stimulus-carrying buffer while waiting;
	 * proceedToNextPoint spins until it is true before switching the stimulus.
	 */
	private boolean waitingNext=false;
	
	/**
	 * Accepted epochs summed for the current point; reset per point and used by CopyArray to pick
	 * its divisor.
	 */
	private int averagesCount;
	/**
	 * Every epoch processed for the current point, accepted or not; drives the per-point time
	 * limit in the watcher.
	 */
	private int epochCount;
	/**
	 * Scheme value of the point being measured, used as index into the NasAPI.DPIndexes tables and
	 * the correction array; pointIndex is its position in the scheme.
	 */
	private int CurrentPointToTest;
	/**
	 * Floor applied to noise values; prepareInterface derives it from the stimulus gains, and it
	 * is stored as an int in the exam.
	 */
	private double noise_threshold=-20;
	
	private DPFreqsPassView dpFreqsView;
	private BaseChart chart;
	private ChartSeries dpSeries;
	private ChartSeries noiseSeries;
	
	/**
	 * Per-point counters indexed by pointIndex: epochs seen, epochs summed, epochs rejected, and
	 * summed then averaged Stability of summed epochs. Seen minus rejected equals the number
	 * summed, which displayCurrentPointVicinity relies on.
	 */
	private int[] impulsesByPoints;
	private int[] curvesByPoints;
	private int[] artifactsByPoints;
	private double[] avgStabByPoints;
	private long startDPTime;
	private long dp_start_time;

	/**
	 * Latest epoch's stability and corrected noise, written by the device thread and read by the
	 * UI thread, hence the synchronized accessors.
	 */
	private double instant_stability=0.5;
	private double instant_noise=20;
	private boolean isViewMode;
	public synchronized double getInstant_stability() {
		return instant_stability;
	}
	public synchronized void setInstant_stability(double instant_stability) {
		this.instant_stability = instant_stability;
	}
	public synchronized double getInstant_noise() {
		return instant_noise;
	}
	public synchronized void setInstant_noise(double instant_noise) {
		this.instant_noise = instant_noise;
	}

	/**
	 * Records whether Bluetooth was already on when printing was requested.
	 */
	private boolean bluetoothWasEnabled;
	
	/**
	 * The first 20 buffers after the device starts are discarded while powerOnCounter counts up;
	 * startDPtest resets the counter.
	 */
	protected static final int powerOnDelay=20;
	protected int powerOnCounter=0;
	
	/**
	 * LED codes passed to setLED: green while the corrected noise is within the template level,
	 * yellow above it.
	 */
	protected static final int LED_GREEN=2;
	protected static final int LED_YELLOW=3;
	
	
	/**
	 * Device callback that the device interface calls on its own input thread; each buffer it
	 * delivers is handled as one epoch.
	 */
	inThreadCallback callback = new inThreadCallback() {
        
		@Override
		public void postFunction() {
			
		}
		@Override
		public void receiveBuffer(int[] buffer, long nBytes, int nstim,
		                          int StimType) {
			
			// Buffers before the power-on delay has elapsed are dropped without counting as
			// epochs.
			if (powerOnCounter < powerOnDelay) { //Wait for device to powerOn
				powerOnCounter++;
			} else {
				// Bit value 8 of StimType is compared against currentStimulusState to detect when
				// the stimulus has changed.
				boolean checkUpStimul = (StimType & 8) == 8;
				// Next-point handshake: while proceedToNextPoint waits, no buffer is processed and
				// buffers with StimType 0 are ignored. A buffer whose bit matches the last
				// processed one sets waitingNext so the watcher may switch stimulus; the first
				// buffer whose bit differs clears both flags, and processing resumes with the
				// buffer after it.
				if (waitForNextStimulus) {
					if (StimType != 0) {
						if (currentStimulusState == checkUpStimul) {
							waitingNext = true;
						} else {
							waitingNext = false;
							waitForNextStimulus = false;
						}
					}
				}
				else {
					// Stored for every processed buffer so the handshake always has the latest bit
					// to compare.
					currentStimulusState = checkUpStimul;
					epochCount++;
					doCalculations(buffer, (int) nBytes);
				}
			}
		}
	};
	private boolean waitForNextStimulus;
	
	private CheckupTemplate checkupTemplate;
	
	private final int selectedPointColor=Color.parseColor("#FF9815");
	private final int ptVicinity=5;
    /**
     * True between a completed device start and the next stop, so repeated stops skip the device
     * calls.
     */
    private boolean deviceThreadsStarted = false;

    /**
     * Stops device input and the watcher under deviceLock, so it cannot interleave with
     * startDPtest. The device part runs only when deviceThreadsStarted is set, in the order input
     * thread, microphone input, device close; the watcher is signalled through stopWatcherFlag and
     * given up to 200 ms to end. Called from back, close, onDestroy, the startup task and after
     * the last point.
     */
    private void stopDeviceAndWatcher()
    {
        deviceLock.lock();

        try {
            if (deviceThreadsStarted) {
                Log.v("stopDevice", "Before stop");
                NasAdapter.getNasCommonInterface().stopInThread();
                Log.v("stopDevice", "after stopInThread");
                NasAdapter.getNasOAEInterface().stopIN();
                Log.v("stopDevice", "after stopIN");
                NasAdapter.getNasCommonInterface().closeDevice();
                Log.v("stopDevice", "after closeDevice");
                deviceThreadsStarted = false;
            }
            if (watcherIsRunning) {
                Log.v("stopDevice", "Before stooping watcher");
                Log.v("stopDevice", watcherThread.getState().toString());
                stopWatcherFlag = true;
                setStopWatcher(true);
                try {
                    // Bounded wait, so a watcher that is sleeping or computing cannot hold the
                    // caller for more than 200 ms.
                    watcherThread.join(200);
                    Log.v("stopDevice", "Watcher stopped");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            deviceLock.unlock();
        }
    }

    /**
     * Factor applied to magnitudes together with division by the curve length before they are
     * turned into levels.
     */
    final double ampScale  = 2.0;
    /**
     * Held by startDPtest and stopDeviceAndWatcher so start and stop of the device never overlap.
     */
    private ReentrantLock deviceLock = new ReentrantLock();
    /**
     * Set by CopyArray to divider / averagesCount; multiplying values computed from the divided
     * sum by it yields the values of the mean epoch.
     */
    private double averagesK = 1.0;

    /**
     * Runs on the AsyncTask thread. Resets the per-point arrays, dpcMap and counters for a fresh
     * test at scheme position 0, starts the watcher, then under deviceLock opens the device, sets
     * the stimulus from calibration item 0 and registers the callback. Until epochs are accepted
     * the watcher sees averagedCurveLen 0 and reports zero levels.
     */
    private void startDPtest() {
        examData = null;
		pointIndex = 0;
		int numberOfPoints = checkupTemplate.DPOAE_scheme.length;
		impulsesByPoints = new int[numberOfPoints];
		Arrays.fill(impulsesByPoints, 0);
		curvesByPoints = new int[numberOfPoints];
		Arrays.fill(curvesByPoints, 0);
		artifactsByPoints = new int[numberOfPoints];
		Arrays.fill(artifactsByPoints, 0);
		avgStabByPoints = new double[numberOfPoints];

		// Calibration items are looked up by the same position as the scheme entry, here position
		// 0.
		CurrentPointToTest = checkupTemplate.DPOAE_scheme[pointIndex];
        averagedCurveLen = 0;
		dpcMap = new HashMap<Integer, long[]>();
        deviceLock.lock();
        powerOnCounter=0;
        startDPTime = new Date().getTime();
        dp_start_time = SystemClock.elapsedRealtime();
        watcherThread = new Thread(watcher);
        watcherThread.start();

        // Both flags are cleared so buffers after the power-on delay go straight to
        // doCalculations.
        waitForNextStimulus = false; //start Work
		waitingNext = false;
		try {
			NasAdapter.getNasCommonInterface().openDevice();
			NasAdapter.getNasOAEInterface().setDPOAEStimul(CurrentPointToTest, (int)calibrationData.getItem(pointIndex).gainF1, (int)calibrationData.getItem(pointIndex).gainF2);
			NasAdapter.getNasOAEInterface().startMicroIN();
			// The callback is registered last, after stimulus and microphone input are set, and
			// only then is the device marked started.
			NasAdapter.getNasCommonInterface().startInThread(callback);
			deviceThreadsStarted = true;
        }
        finally {
            deviceLock.unlock();
        }
        Log.d("PSMOB", "DPOAE test started");
    }
	
	/**
	 * Processes one epoch on the device thread: measures noise around the DP index and a stability
	 * value for the F1 component against calibration, then decides whether the epoch is an
	 * artifact; accepted epochs are summed. The early return keeps late buffers from indexing past
	 * the per-point arrays once all points are done.
	 */
	private void doCalculations(int[] signalCurve, int count) {
		if (pointIndex >= checkupTemplate.DPOAE_scheme.length) return;
		impulsesByPoints[pointIndex]++;
		int currentPointIndex = NasAPI.DPIndexes.indexOfPoint[CurrentPointToTest];
		// Noise indexes run from 3 below the DP index to 3 above it, but stop one below the F1
		// index so F1 is never counted. Example: DP index 100 and F1 index 102 give indexes 97 to
		// 101; skipping 100 leaves 4, which is numberOfPoints below.
		int startIndex = currentPointIndex - 3;
		int finishIndex = Math.min(currentPointIndex + 3,NasAPI.DPIndexes.indexOfPointF1[CurrentPointToTest]-1);
		
		NSDFT.NSDFT_result res;
		double rawNoise = 0.0;
		for(int i=startIndex;i<=finishIndex;i++) {
			if(i==currentPointIndex) {
				continue;
			} 
			else {
				res=NSDFT.dft(signalCurve, count, i);		
				rawNoise += (double)((long)res.sinus*res.sinus+(long)res.cosinus*res.cosinus);
			}
		}
		
		// The root of the summed power is scaled by ampScale / count and the microphone scale,
		// then divided by the number of noise indexes.
		rawNoise = Math.sqrt(rawNoise);
		rawNoise=rawNoise*ampScale/count*NasAdapter.getNasOAEInterface().getScaleMicrophone();
		int numberOfPoints = (finishIndex-startIndex+1)-1;
        double currentNoise = (rawNoise / numberOfPoints);
		currentNoise = NSMath.Logarithmic(currentNoise);
		currentNoise -= NasAPI.GetMicrophonCorrection(NasAPI.DPIndexes.freqOfDP[CurrentPointToTest]);
		// Clamping to noise_threshold keeps the reported noise at or above the floor set in
		// prepareInterface.
		if (currentNoise < noise_threshold) currentNoise = noise_threshold;
		// The instant value has the per-point correction subtracted, while the artifact test below
		// compares the uncorrected noise against DPOAE_noise_level plus the same correction, so
		// the LED check in updateInterface and the artifact test agree.
		setInstant_noise(currentNoise-DPOAENoiseTresholdCorrection[CurrentPointToTest]);
		
		// Stability compares the phase of the F1 component with the phase stored at calibration:
		// each is turned into a unit vector, and 1 - |difference|² equals 2cos(angle) - 1. Equal
		// phases give 1; 60 degrees gives 0, and larger angles are clamped to 0. The threshold 0.8
		// is passed only when 2cos(angle) - 1 exceeds 0.64, below about 35 degrees.
		res = NSDFT.dft(signalCurve, count, NasAPI.DPIndexes.indexOfPointF1[CurrentPointToTest]);
		double R = Math.hypot(res.sinus, res.cosinus);
        CalibrationDataItem calibration = calibrationData.findItemByIndex(pointIndex);
        int fSinus, fCosinus;
        if (calibration == null)
        {
            fSinus = 0;
            fCosinus = 0;
        }
        else {
            fSinus = calibration.sinus;
            fCosinus = calibration.cosinus;
        }
        double R1 = Math.hypot(fSinus, fCosinus);
		double S = res.sinus/R - fSinus/R1;
		double C = res.cosinus/R - fCosinus/R1;
		double stab = 1 - S * S - C * C;
		if (stab < 0) stab = 0;
		double Stability = Math.sqrt(stab);
        Log.d(TAG, "Stability = " + Double.toString(Stability));

		// Delta is the F1 level in dB relative to calibration; a change beyond ±5 dB, or ±10 dB
		// for scheme values above 12, zeroes Stability. Example: R twice R1 gives about 6 dB,
		// rejected for the lower points.
		double Delta = 20*Math.log10(R/R1);
		double maxDelta=5;
		if (CurrentPointToTest > 12) maxDelta=10;
		if (Delta > maxDelta || Delta < -maxDelta)
        {
            Stability = 0;
        }
		setInstant_stability(Stability);

        // Scheme values 14 and above are never treated as artifacts. Below that, an epoch is
        // rejected when Stability is under the threshold or noise exceeds DPOAE_noise_level plus
        // the correction; with level 10 and scheme value 0 the noise limit is 25.
        boolean isArtifact = true;
        if (CurrentPointToTest < 14) {
            isArtifact = (Stability < stabilityTreshold) || (currentNoise > (checkupTemplate.DPOAE_noise_level +
                    DPOAENoiseTresholdCorrection[CurrentPointToTest]));
        }
		if (!isArtifact) {
			addToAveragedCurve(signalCurve,count);
			// Stability is summed only for accepted epochs; proceedToNextPoint divides the sum by
			// averagesCount.
			if (pointIndex < checkupTemplate.DPOAE_scheme.length)
				avgStabByPoints[pointIndex] = avgStabByPoints[pointIndex] + Stability;
		} else
		{
			if (pointIndex < checkupTemplate.DPOAE_scheme.length) artifactsByPoints[pointIndex]++;
		}		
	}
	
	
	/**
	 * Synchronized with CopyArray so the watcher never scales a sum that is half updated. The
	 * first accepted epoch copies the samples and fixes averagedCurveLen; later epochs are added
	 * element by element over that length. A different count is only logged, and the stored length
	 * is kept.
	 */
	private synchronized void addToAveragedCurve(int[] signal, int count) {
		if (averagedCurveLen == 0) {
			Log.d(TAG, "Begin new average, averagedCurveLen = " + Integer.toString(count));
			summaryCurve = new long[count];
			averagedCurveLen = count;
			for (int i=0; i<averagedCurveLen;i++) 
				summaryCurve[i]= signal[i];
		} else {
            if (averagedCurveLen != count)
            {
                Log.w(TAG, "averagedCurveLen = " + Integer.toString(averagedCurveLen) + " != count = " + Integer.toString(count) + ", avarages = " + Integer.toString(averagesCount));
            }
			for (int i=0; i<averagedCurveLen;i++)
				summaryCurve[i]= summaryCurve[i] + signal[i];
		}
		averagesCount++;
		if (pointIndex < checkupTemplate.DPOAE_scheme.length) curvesByPoints[pointIndex]++;
	}
	
	/**
	 * Also sets averagesK so callers can turn results computed on the divided sums into mean-epoch
	 * values. The divisor grows by one for every 128 epochs: 100 epochs give divider 1 and
	 * averagesK 0.01, 300 epochs give divider 3 and averagesK 0.01.
	 */
	private synchronized int[] CopyArray(int[] averagedInt) //Copy the scaled-down sum into averagedInt
	{
		int divider = averagesCount / 128 + 1; //keeps the values within int range
		for (int i = 0; i < averagedCurveLen; i++) {
            averagedInt[i] = (int) (summaryCurve[i] / divider);
		}
        averagesK = ((double)divider) / averagesCount;
		return averagedInt;
	}
	
	/**
	 * Turns the current sum into levels: noise around the DP index, the DP level itself, whether
	 * DP exceeds noise by DPOAE_snr, and the F1 and F2 levels. Called by the watcher every poll
	 * and by the save button in manual mode; with nothing summed it returns zeros and no presence.
	 */
	private CalculationResult calculateAveragedCurve() {
        CalculationResult result;
		if (averagedCurveLen == 0) {
            result = new CalculationResult(0, 0, false,0,0);
		} else {
		    int[] averagedInt = new int[averagedCurveLen];
			averagedInt = CopyArray(averagedInt);

            int currentPointIndex = NasAPI.DPIndexes.indexOfPoint[CurrentPointToTest];
            int startIndex = currentPointIndex - 3;
            // Here the noise range may include the F1 index itself: for DP index 100 and F1 index
            // 102 the indexes are 97 to 102 without 100, five in all, and their mean power is
            // taken before the root.
            int finishIndex = Math.min(currentPointIndex + 3, NasAPI.DPIndexes.indexOfPointF1[CurrentPointToTest]);

            //Calculate Noise
            NSDFT.NSDFT_result res;
            double rawNoise = 0.0;
            for (int i = startIndex; i <= finishIndex; i++) {
                if (i == currentPointIndex) {
                    continue;
                } else {
                    res = NSDFT.dft(averagedInt, averagedInt.length, i);
                    rawNoise += (double) ((long) res.sinus * res.sinus + (long) res.cosinus * res.cosinus);
                }
            }
            int numberOfPoints = (finishIndex - startIndex + 1) - 1;
            double currentNoise = Math.sqrt(rawNoise / numberOfPoints);
            // averagesK turns the magnitude of the divided sum into that of the mean epoch before
            // the same ampScale, length and microphone scaling used per epoch.
            currentNoise = currentNoise * averagesK * ampScale / averagedInt.length * NasAdapter.getNasOAEInterface().getScaleMicrophone();
            currentNoise = NSMath.Logarithmic(currentNoise);
            currentNoise -= NasAPI.GetMicrophonCorrection(NasAPI.DPIndexes.freqOfDP[CurrentPointToTest]);
            if (currentNoise < noise_threshold) {
                currentNoise = noise_threshold;
            }
            res = NSDFT.dft(averagedInt, averagedInt.length, currentPointIndex);
            double dp = averagesK * ampScale * Math.sqrt((long) res.sinus * res.sinus + (long) res.cosinus * res.cosinus) / averagedInt.length * NasAdapter.getNasOAEInterface().getScaleMicrophone();
            dp = NSMath.Logarithmic(dp);
            dp -= NasAPI.GetMicrophonCorrection(NasAPI.DPIndexes.freqOfDP[CurrentPointToTest]);
            Log.d(TAG, "dp[" + Integer.toString(CurrentPointToTest) + "] = " + Double.toString(dp) + ", Noise = " + Double.toString(currentNoise));

            // Presence needs DP above noise by more than DPOAE_snr: DP 12 and noise 4 with snr 6
            // gives 8 > 6, so present.
            boolean dpPresent = (dp - currentNoise) > checkupTemplate.DPOAE_snr;
            // F1 and F2 levels come from NSDFT.dftDR at their own indexes, scaled by averagesK and
            // the microphone scale, each corrected at its own frequency.
            NSDFT.NSDFT_result_double fres = NSDFT.dftDR(averagedInt, averagedInt.length, NasAPI.DPIndexes.indexOfPointF1[CurrentPointToTest]);
            double af1 = NSMath.Logarithmic(averagesK * Math.hypot(fres.sinus, fres.cosinus)*NasAdapter.getNasOAEInterface().getScaleMicrophone());
            af1 -= NasAPI.GetMicrophonCorrection(NasAPI.DPIndexes.freqOfF1[CurrentPointToTest]);
            fres = NSDFT.dftDR(averagedInt, averagedInt.length, NasAPI.DPIndexes.indexOfPointF2[CurrentPointToTest]);
            double af2 = NSMath.Logarithmic(averagesK * Math.hypot(fres.sinus, fres.cosinus)*NasAdapter.getNasOAEInterface().getScaleMicrophone());
            af2 -= NasAPI.GetMicrophonCorrection(NasAPI.DPIndexes.freqOfF2[CurrentPointToTest]);
            result = new CalculationResult(dp,currentNoise, dpPresent,af1,af2);
        }
		return result;
	}
	
	/**
	 * Latest watcher results handed to updateInterface on the main thread.
	 */
	private int point_to_display;
	private double dp_to_display;
	private double noise_to_display;
	/**
	 * One result per finished point, in scheme order; testFinished builds the pass decision and
	 * the saved arrays from it.
	 */
	private ArrayList<CalculationResult> dp_results;
	/**
	 * Set to end the watcher loop; the watcher reads it through getStopWatcher, and
	 * updateInterface reads it to stop driving the LED.
	 */
	private boolean stopWatcherFlag = false;
	private boolean watcherIsRunning = false;

    private Thread watcherThread;

    /**
     * Synchronized accessors so the watcher thread sees a stop requested from another thread.
     */
    private synchronized boolean getStopWatcher()
    {
        return stopWatcherFlag;
    }

    private synchronized void setStopWatcher(boolean value)
    {
        stopWatcherFlag = value;
    }

    /**
     * Watcher loop: every 50 ms it computes levels from the averaged curve, hands them to the UI,
     * and moves to the next point on DP presence or on the time limit. It ends when the stop flag
     * is set or when proceedToNextPoint reports that the last point is done.
     */
    private Runnable watcher = new Runnable() {

        @Override
        public void run() {
            watcherIsRunning=true;
            int dpPresenceCount = 0;
            Log.d("PSMOB", "DPOAE watcher thread started");
            while (!getStopWatcher()) {
                CalculationResult res = calculateAveragedCurve();
                noise_to_display = res.noise;
                dp_to_display = res.dp;
                point_to_display = pointIndex;
                // Posts only if the previous update has run, since updateInterface clears the flag
                // at its end; this keeps the main queue from filling with updates.
                if (!updatingInterface) {
                    updatingInterface = true;
                    mHandler.post(updateInterface);
                }
                // Duration of one epoch from the interface's epoch length and sample frequency;
                // multiplied by counts it gives the accumulated time compared with 1.0 and with
                // the point time limit.
                double epochaDuration = NasAdapter.getNasOAEInterface().getEpocha() / NasAdapter.getNasOAEInterface().getSampleFreq();
                // Presence only counts once the summed epochs cover more than 1.0 and must then
                // hold for 12 consecutive polls: the counter climbs from 0 to 11, and the poll
                // that finds it above 10 advances. Any poll without presence resets it.
                if ((averagesCount * epochaDuration > 1.0)&&(res.dp_presence)) {
                    if (dpPresenceCount > 10) {
                        dpPresenceCount = 0;
                        if (!proceedToNextPoint(res))
                            return;
                    } else {
                        dpPresenceCount ++;
                    }
                } else {
                    dpPresenceCount = 0;
                }
                // The time limit counts every processed epoch, accepted or not; after the last
                // point the UI is refreshed once more before the watcher exits.
                if ((DPOAE_time_per_point_limit > 0.0) && (epochCount * epochaDuration > DPOAE_time_per_point_limit)) {
                    if (!proceedToNextPoint(res)) {
                        mHandler.post(updateInterface);
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
            Log.d("PSMOB", "DPOAE watcher thread stopped");
            watcherIsRunning=false;
        }
    };
	
	/**
	 * Created with the activity, so posted runnables run on the main thread.
	 */
	final Handler mHandler = new Handler();
	
	private boolean updatingInterface = false;
	
	/**
	 * Runs on the main thread. Writes the latest DP and noise into the chart point for the current
	 * position, adding the point on first use, and refreshes the noise meter, stability image, LED
	 * and elapsed seconds.
	 */
	private Runnable updateInterface = new Runnable() {
		public void run() {
			if (point_to_display < checkupTemplate.DPOAE_scheme.length) {
                if (point_to_display >= dpSeries.getCount()) {
                    ChartPoint pt1 = new ChartPoint(point_to_display, (float) dp_to_display);
                    dpSeries.addPoint(pt1);
                } else {
					dpSeries.getPoint(point_to_display).setXY(point_to_display,(float)dp_to_display);
				}
                if (point_to_display >= noiseSeries.getCount()) {
                    ChartPoint pt1 = new ChartPoint(point_to_display, (float) noise_to_display);
                    noiseSeries.addPoint(pt1);
                } else {
                    noiseSeries.getPoint(point_to_display).setXY(point_to_display, (float) noise_to_display);
                }
                chart.redraw();
			}
			ColouredProgress pb=(ColouredProgress)findViewById(R.id.progressBar_dp_noise);
			// Noise is shifted by 20 onto the bar range 0 to 50, matching the chart axis -20 to
			// 30: noise 5 shows as 25.
			pb.setProgress((int) (getInstant_noise() + 20));
			ImageView stabView=(ImageView) findViewById(R.id.imageViewDPStability);
			if (getInstant_stability() > stabilityTreshold) stabView.setImageResource(R.drawable.green);
			else stabView.setImageResource(R.drawable.red);
            int ledColor=LED_GREEN;
			if (getInstant_noise() > checkupTemplate.DPOAE_noise_level)
                ledColor=LED_YELLOW;
            // The LED is driven only once an epoch has been summed and while no stop has been
            // requested.
            if ((averagesCount > 0)&&(!stopWatcherFlag))
			    NasAdapter.getNasCommonInterface().setLED(ledColor);
			
			TextView tv = (TextView) findViewById(R.id.textView_dp_time_val);
			tv.setText(String.format("%d",(SystemClock.elapsedRealtime()-dp_start_time)/1000));
			updatingInterface = false;
		}
	};
	
	private Runnable addPoint = new Runnable() {
		public void run() {
			
		}
	};
	
	/**
	 * Runs on the main thread after the last point. Waits for the watcher, counts points with
	 * presence, shows pass or refer, and builds the DPOAEExam from template settings and per-point
	 * data; save and print are then enabled.
	 */
	private Runnable testFinished = new Runnable() {
		public void run() {
            setStopWatcher(true);
			try {
				// Unbounded wait, so the watcher has finished before its results are read.
				watcherThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			TextView pass_text = (TextView) findViewById(R.id.textView_dp_pass);
            int dp_count = 0;
            for (int i = 0; i < dp_results.size(); i++) {
                if (dp_results.get(i).dp_presence) {
                    dp_count++;
                }
            }
            // Pass needs at least one result and a share of present points above
            // DPOAE_pass_percent: 4 of 6 points is 66.7%, which passes against 60.
            boolean passed = ((dp_results.size() > 0) && (((float) dp_count / dp_results.size() * 100) > checkupTemplate.DPOAE_pass_percent));
			if (passed) {
				pass_text.setText(R.string.dp_test_title_passed);
				pass_text.setTextColor(getResources().getColor(R.color.passTextColor));
			} else {
				pass_text.setText(R.string.dp_test_title_refer);
				pass_text.setTextColor(getResources().getColor(R.color.referTextColor));
			}
			pass_text.setVisibility(View.VISIBLE);

            //save Exam
            int numberOfPoints = checkupTemplate.DPOAE_scheme.length;
            // F1 and F2 indexes are looked up for each scheme value so the exam carries them with
            // its settings.
            int[] indexesOfF1 = new int[numberOfPoints];
            int[] indexesOfF2 = new int[numberOfPoints];
            for (int i = 0; i < numberOfPoints; i++)
            {
                indexesOfF1[i] = NasAPI.DPIndexes.indexOfPointF1[checkupTemplate.DPOAE_scheme[i]];
                indexesOfF2[i] = NasAPI.DPIndexes.indexOfPointF2[checkupTemplate.DPOAE_scheme[i]];
            }
            DPOAEExam.DPOAETestSettings testSettings = new DPOAEExam.DPOAETestSettings(46875.0,
                                                checkupTemplate.DPOAE_schemeType,
                                                checkupTemplate.DPOAE_scheme,
                                                numberOfPoints,
                                                indexesOfF1,
                                                indexesOfF2,
                                                NasAdapter.getNasOAEInterface().getScaleMicrophone(),
                                                checkupTemplate.DPOAE_snr,
                                                checkupTemplate.DPOAE_pass_percent,
                                                checkupTemplate.probeSensitivity,
                                                checkupTemplate.DPOAE_noise_level);

            // Parallel arrays, one entry per finished point in test order, taken from dp_results.
            boolean[] pass_flags = new boolean[dp_results.size()];
            double[] signal_values = new double[dp_results.size()];
            double[] noise_values = new double[dp_results.size()];
			double[] ampF1_values=new double[dp_results.size()];
			double[] ampF2_values=new double[dp_results.size()];
            for(int i=0;i<dp_results.size();i++) {
                pass_flags[i]=dp_results.get(i).dp_presence;
                signal_values[i]=dp_results.get(i).dp;
                noise_values[i]=dp_results.get(i).noise;
				ampF1_values[i]=dp_results.get(i).AmpF1;
				ampF2_values[i]=dp_results.get(i).AmpF2;
            }


			DPOAEExam.DPOAETestData testData = new DPOAEExam.DPOAETestData((int)noise_threshold,
                                            impulsesByPoints,
                                            curvesByPoints,
                                            artifactsByPoints,
                                            avgStabByPoints,
                                            dpcMap,
                                            pass_flags,
                                            signal_values,
                                            noise_values,
											ampF1_values,
											ampF2_values);
            // Stored as 1 for pass and 0 for refer; view mode and print compare getTestResult()
            // with 1.
            int passedValue = 0;
            if (passed) {
                passedValue = 1;
            } else {
                passedValue = 0;
            }

            examData = new DPOAEExam(Patient.getSelectedPatientId(),
                    Exam.TestType.DPOAE,
                    checkupTemplate.ear,
					passedValue,
                    startDPTime,
                    testSettings,
                    testData);
			// In manual mode the save button switches back from next-point to saving the exam.
			if (DPOAE_time_per_point_limit == 0.0) {
				saveButtonDoesNextPoint = false;
				saveBtn.setBackgroundResource(R.drawable.save_button);
			}
            saveBtn.setEnabled(true);
			Button printButton=((Button) findViewById(R.id.buttonDPprint));
			printButton.setEnabled(true);
        }
    };
	
	/**
	 * Position in the scheme of the point being measured, shared by the device thread, watcher and
	 * UI; it equals the scheme length once the test ends, which the guards in doCalculations and
	 * addToAveragedCurve check.
	 */
	private int pointIndex;

	/**
	 * True while startDPTestAsyncTask runs; a back press then only sets backWasPressed and
	 * onPostExecute finishes the activity.
	 */
	private boolean isDeviceStarting = true;

	private boolean backWasPressed=false;
	/**
	 * Sum of accepted epochs per point, keyed by scheme value; displayCurrentPointVicinity divides
	 * it back to a mean.
	 */
	HashMap<Integer, long[]> dpcMap;

	/**
	 * Two modes: with RESULT_EXAM_DATA in the intent it shows that exam read-only; otherwise it
	 * starts seal control, whose result in onActivityResult starts calibration and then the test.
	 * Seal control gets a noise threshold 40 above the template noise level.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NasAdapter.setContext(App.getContext());
		ConfigurationUtils.setScreenOrientation(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		checkupTemplate = (CheckupTemplate) getIntent().getSerializableExtra("NASCREEN_CHECKUP_TEMPLATE");
        if (getIntent().hasExtra("RESULT_EXAM_DATA")) {
            examData = (DPOAEExam) getIntent().getSerializableExtra("RESULT_EXAM_DATA");
            isViewMode = true;
            prepareInterface();
            fillExamData();
        } else {
            Intent i = new Intent(this, SealControlActivity.class);
            i.putExtra("NASCREEN_CHECKUP_TEMPLATE", checkupTemplate);
            i.putExtra("NOISE_THRESHOLD", checkupTemplate.DPOAE_noise_level + 40);

            startActivityForResult(i, SEAL_CONTROL);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
	}
	
	/**
	 * Tablets show the landscape full-name form, phones the first name only.
	 */
	private String preparePatientName(Patient patient) {
		boolean isTablet = ConfigurationUtils.isTablet();
		return !isTablet ? patient.getFirstName() : patient.GetLandscapeFIO();
	}
	
	/**
	 * Builds the layout for both modes and must run before fillExamData or the test, since it
	 * creates the chart series, dp_results and the save button reference. With a template it also
	 * takes the noise floor and time limit from it.
	 */
	private void prepareInterface() {
		setContentView(R.layout.dpoae_activity_layout);
		TextView patientTextView = ((TextView)findViewById(R.id.patientTextViewDP));

		long patientId;
		if (examData != null)
			patientId = examData.getPatientId();
		else
			patientId = Patient.getSelectedPatientId();

		patientTextView.setVisibility(View.GONE);
		if (patientId > -1) {
			Patient patient = Patient.readFromDb(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()), patientId);
			if (patient != null) {
				String patientName = preparePatientName(patient);
				patientTextView.setText(patientName);
				patientTextView.setVisibility(View.VISIBLE);
			}
		}

		Button back = (Button)findViewById(R.id.buttonDPback);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
                // examData is null while a test runs: during device startup onPostExecute stops
                // and finishes, otherwise the device stops now. After a test the user is asked
                // whether to save; yes goes through onSaveBtnClick, no finishes without the exam.
                backWasPressed = true;
                setResult(RESULT_CANCELED);
                if (examData == null) {
                    if (isDeviceStarting) {
                        backWasPressed = true; //then callback will finish activity
                    } else {
                        stopDeviceAndWatcher();
                        finish();
                    }
                } else {
                    if (!isViewMode) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DPOAE_Activity.this);
                        builder.setMessage(getResources().getString(R.string.save_exam));
                        builder.setPositiveButton(getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onSaveBtnClick(saveBtn);
                            }
                        });
                        builder.setCancelable(true);
                        builder.setNegativeButton(getResources().getString(R.string.no_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    } else {
                        finish();
                    }
                }
            }
		});
		
		((Button)findViewById(R.id.buttonDPprint)).setEnabled(false);
		
		saveBtn = (Button)findViewById(R.id.buttonSave);
	    saveBtn.setEnabled(false);
		
		if (checkupTemplate != null) {
			// The floor is 80 below the louder stimulus gain but never below -20: gains 65 and 55
			// give -15, gains 50 and 50 give -20.
			noise_threshold=Math.max(Math.max(checkupTemplate.DPOAE_gain_1, checkupTemplate.DPOAE_gain_2)-80.0,-20.0);
			// A template value of zero here selects manual mode in onActivityResult.
			DPOAE_time_per_point_limit = checkupTemplate.DPOAE_max_point_time;
		}
		dp_results = new ArrayList<CalculationResult>();
		dpFreqsView=(DPFreqsPassView) findViewById(R.id.dPFreqsPassView);
		if (checkupTemplate != null) {
			dpFreqsView.setBackgroundColor(getResources().getColor(R.color.chartBackgroundColor));
			dpFreqsView.setTextColor(Color.BLACK);
			dpFreqsView.setNumberOfFrequencies(checkupTemplate.DPOAE_scheme.length);
			
			int[] scheme = checkupTemplate.DPOAE_scheme;
            DecimalFormat df;
            // A four-point scheme starting at scheme value 5 labels F2 in whole kHz; any other
            // scheme uses one decimal.
            if (scheme.length == 4 && scheme[0] == 5) {
                df = new DecimalFormat("0");
            } else {
                df = new DecimalFormat("0.0");
            }

			for(int i=0;i<checkupTemplate.DPOAE_scheme.length;i++) {
				dpFreqsView.setFreqData(i,df.format(NasAPI.DPIndexes.freqOfF2[scheme[i]]/1000.0),0);
			}
		}
		
		//init Chart
		chart=(BaseChart)findViewById(R.id.baseChartDPgram);
		// Level axis from -20 to 30 in steps of 10, the same span as the noise meter.
		chart.getLeftAxis().setMinMax(-20, 30);
		chart.getLeftAxis().setForcedStep(10);
		chart.getLeftAxis().setCentered(true);
		chart.setDrawAxisTicks(false);
		if (checkupTemplate != null) {
			chart.getBottomAxis().setMinMax(0, checkupTemplate.DPOAE_scheme.length - 1);
		}
		chart.getBottomAxis().setForcedStep(1);
		chart.getBottomAxis().setVisible(false);
		chart.setRightMargin(20);
		chart.setAxesLabelFormat("%2.0f");
	    chart.setBackColor(getResources().getColor(R.color.chartBackgroundColor));
		chart.setAxesColor(Color.parseColor("#7E7E80"));
		
		dpSeries=new ChartSeries();
		dpSeries.setPointStyle(PointStyle.Triangle);
        if (checkupTemplate != null) {
            // Ear 0 uses the right-ear colour, any other value the left-ear colour.
            if (checkupTemplate.ear==0)
		        dpSeries.setColor(getResources().getColor(R.color.rightEarCurvesColor));
            else
                dpSeries.setColor(getResources().getColor(R.color.leftEarCurvesColor));
        }
		dpSeries.setAntiAlias(true);
		chart.addSeries(dpSeries);
		
		noiseSeries=new ChartSeries();
		noiseSeries.setPointStyle(PointStyle.Circle);
		noiseSeries.setColor(Color.GRAY);
		noiseSeries.setAntiAlias(true);
		chart.addSeries(noiseSeries);
		
		ColouredProgress pb=(ColouredProgress)findViewById(R.id.progressBar_dp_noise);
		// Bar range 0 to 50 for noise shifted by 20 in updateInterface.
		pb.setMax(50);
		pb.setProgress(25); //maxNoise/2
		if (checkupTemplate != null) {
			pb.setSplitter(checkupTemplate.DPOAE_noise_level);
		} else {
			pb.setSplitter(20);
		}
		
		pb.setSplitterColor(getResources().getColor(R.color.splitterColor));
		pb.setLeftColor(getResources().getColor(R.color.chartGreen));
		pb.setRightColor(Color.RED);
	}
	
	/**
	 * Recolours the axes and every series with one colour, including each point of series that use
	 * individual point colours, then redraws.
	 */
	private void makeChartGray(BaseChart chart,int grayColor) {
		chart.setAxesColor(grayColor);
		for(int i=0;i<chart.getSeriesCount();i++) {
			ChartSeries series=chart.getSeries(i);
			series.setColor(grayColor);
			if(series.isIndividualPointColor()) {
				for(int j=0;j<series.getCount();j++) {
					series.getPoint(j).setColor(grayColor);
				}
			}
		}
		chart.invalidate();
	}
	
	/**
	 * View-mode setup: fills the chart from the saved noise and signal arrays, marks each
	 * frequency by its pass flag, and wires selection to the vicinity chart, the value fields and
	 * point highlighting. Starts with position 0 selected, so the exam needs at least one point.
	 */
	private void fillExamData() {
		chart=(BaseChart)findViewById(R.id.baseChartDPgram);
		chart.getBottomAxis().setMinMax(0, examData.getTestData().getNoiseValues().length-1);
		noiseSeries.setIndividualPointColor(true);
		double[] data = examData.getTestData().getNoiseValues();
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				// Points carry their own colour so highlightSeriesPoints can recolour single
				// points.
				ChartPoint pt = new ChartPoint(i, (float) data[i], noiseSeries.getColor());
				noiseSeries.addPoint(pt);
			}
		}
        if (examData.getEar() == 0)
		    dpSeries.setColor(getResources().getColor(R.color.rightEarCurvesColor));
        else
            dpSeries.setColor(getResources().getColor(R.color.leftEarCurvesColor));
		dpSeries.setIndividualPointColor(true);
		data = examData.getTestData().getSignalValues();
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				ChartPoint pt = new ChartPoint(i, (float) data[i], dpSeries.getColor());
				dpSeries.addPoint(pt);
			}
		}
		dpFreqsView.setNumberOfFrequencies(examData.getTestData().getPass_flags().length);
		int[] scheme = examData.getTestSettings().getScheme();
        DecimalFormat df;
        if (scheme.length == 4 && scheme[0] == 5) {
            df = new DecimalFormat("#");
        } else {
            df = new DecimalFormat("#.#");
        }
		for (int i = 0; i < examData.getTestData().getPass_flags().length; i++) {
            // Flag value 1 marks a present DP and 2 an absent one, as in proceedToNextPoint.
            dpFreqsView.setFreqData(i, df.format(NasAPI.DPIndexes.freqOfF2[scheme[i]] / 1000.0), examData.getTestData().getPass_flags()[i] ? 1 : 2);
        }
		dpFreqsView.setSelectable(true);
		dpFreqsView.setSelectionColor(selectedPointColor);
		
		dpFreqsView.setChangeListener(new DPFreqsPassView.SelectedIndexChangeListener() {
			@Override
			public void OnSelectedIndexChanged(View source, int index) {
				displayCurrentPointVicinity(index);
				showCurrentPointData(index);
				highlightSeriesPoints(index);
			}
		});
		
		boolean isTablet = ConfigurationUtils.isTablet(); 
		if (isTablet) {
			dpFreqsView.setBackgroundColor(getResources().getColor(R.color.chartBackgroundColor));
			dpFreqsView.setTextColor(Color.BLACK);
		}
		
		((Button)findViewById(R.id.buttonDPprint)).setEnabled(true);
		findViewById(R.id.layoutDPNoiseStab).setVisibility(View.INVISIBLE);
		findViewById(R.id.layoutDPViewCurrentPoint).setVisibility(View.VISIBLE);

        boolean passed = examData.getTestResult() == 1;
		TextView pass_text = (TextView) findViewById(R.id.textView_dp_pass);
		if (passed) {
			pass_text.setText(R.string.dp_test_title_passed);
			pass_text.setTextColor(getResources().getColor(R.color.passTextColor));
		} else {
			pass_text.setText(R.string.dp_test_title_refer);
			pass_text.setTextColor(getResources().getColor(R.color.referTextColor));
		}
		pass_text.setVisibility(View.VISIBLE);
		
		displayCurrentPointVicinity(0);
		showCurrentPointData(0);
		highlightSeriesPoints(0);
		dpFreqsView.setSelectedIndex(0);
		
		chart.invalidate();

	}
	
	/**
	 * Resets every point to its series colour, then marks the selected position in both series;
	 * index must be valid for both.
	 */
	private void highlightSeriesPoints(int index) {
		for(int i=0;i<dpSeries.getCount();i++) dpSeries.getPoint(i).setColor(dpSeries.getColor());
		dpSeries.getPoint(index).setColor(selectedPointColor);
		for(int i=0;i<noiseSeries.getCount();i++) noiseSeries.getPoint(i).setColor(noiseSeries.getColor());
		noiseSeries.getPoint(index).setColor(selectedPointColor);
		chart.invalidate();
	}
	
	/**
	 * Rebuilds the mean epoch of one point from its stored sum and charts 11 magnitudes centred on
	 * the DP index, leaving out the F1 and F2 positions. Does nothing when the exam has no stored
	 * sum for that scheme value.
	 */
	private void displayCurrentPointVicinity(int ptNumber) {
		BaseChart chart = (BaseChart) findViewById(R.id.chartDPCurrentPt);		
		int ptIndex = examData.getTestSettings().getScheme()[ptNumber];
        long[] longcurve = examData.getTestData().getDpcMap().get(ptIndex);
        if (longcurve != null) {
            int[] intcurve = new int[longcurve.length];
            // Impulses minus artifacts is the number of epochs summed for the point; zero is
            // replaced by 1 to avoid dividing by zero.
            int divider = examData.getTestData().getImpulsesByPoints()[ptNumber] - examData.getTestData().getArtifactsByPoints()[ptNumber];
            if (divider == 0)
                divider = 1;
            for (int i = 0; i < intcurve.length; i++)
                intcurve[i] = (int) (longcurve[i] / divider);

            int center = NasAPI.DPIndexes.indexOfPoint[ptIndex];
            // Window positions of F1 and F2: with DP index 100, F1 index 102 and vicinity 5, F1
            // falls at position 7.
            int indexF1 = NasAPI.DPIndexes.indexOfPointF1[ptIndex] - center + ptVicinity;
            int indexF2 = NasAPI.DPIndexes.indexOfPointF2[ptIndex] - center + ptVicinity;
            double[] spectrum = new double[2 * ptVicinity + 1];
            for (int i = 0; i < spectrum.length; i++) {
                NSDFT.NSDFT_result res = NSDFT.dft(intcurve, intcurve.length, i + center - ptVicinity);
                if ((i != indexF1) && (i != indexF2)) {
                    // Each bar is the square root of the magnitude divided by the curve length; F1
                    // and F2 positions get 0 so they neither set the axis maximum nor appear as
                    // bars.
                    spectrum[i] = Math.sqrt(Math.hypot(res.sinus, res.cosinus)) / intcurve.length;
                } else {
                    spectrum[i] = 0;
                }
            }

            while (chart.getSeriesCount() > 0) chart.removeSeries(0);

            chart.setBackColor(getResources().getColor(R.color.chartBackgroundColor));
            // Bars sit at positions 1 to 11 on an axis up to 13, leaving space at both ends.
            chart.getBottomAxis().setMinMax(0, spectrum.length + 2);
            chart.getBottomAxis().setVisible(false);
            chart.setDrawGrid(false);
            chart.getLeftAxis().setMinMax(0, (float) NSMath.MaxArray(spectrum));
            chart.getLeftAxis().setVisible(false);

            int spectrumColorBase = Color.parseColor("#23AAE2");
            int spectrumColorCenter = Color.parseColor("#FB2525");
            DiagramSeries series = new DiagramSeries();
            series.setBarWidth(4);
            series.setColor(spectrumColorBase);
            series.setIndividualPointColor(true);
            for (int i = 0; i < spectrum.length; i++) {
                if ((i == indexF1) || (i == indexF2))
                    continue;
                ChartPoint point;
                // The centre bar, position 5, is the DP index and gets the distinct colour.
                series.addPoint(point = new ChartPoint(i + 1, (float) spectrum[i], (i == ptVicinity) ? spectrumColorCenter : spectrumColorBase));
            }

            chart.addSeries(series);
        }
    }
	
	/**
	 * Fills the value fields for one point from the saved arrays: F1/F2 levels, signal-to-noise as
	 * signal minus noise, and a DP value with noise removed.
	 */
	private void showCurrentPointData(int index) {
	    double f1 = examData.getTestData().getAmpF1Values()[index];
        double f2 = examData.getTestData().getAmpF2Values()[index];

        double snr = examData.getTestData().getSignalValues()[index] - examData.getTestData().getNoiseValues()[index];
        double dp = NSMath.SPLToRms(examData.getTestData().getSignalValues()[index]);
        double noise = NSMath.SPLToRms(examData.getTestData().getNoiseValues()[index]);

		TextView tv = (TextView)findViewById(R.id.textViewDPCurrentPointF1F2);
		
		tv.setText(getString(R.string.dpoae_f1_f2));
		
		tv=(TextView)findViewById(R.id.textViewDPCurrentPointF1F2val);
		
		tv.setText(String.format(getString(R.string.dpoae_f1_f2_val), f1, f2));
		
		tv = (TextView)findViewById(R.id.textViewDPCurrentPointSNR);
		tv.setText(String.format(getString(R.string.dpoae_snr_currentpt), snr));
		
		tv=(TextView)findViewById(R.id.textViewDPCurrentPointSNRval);
		tv.setText(String.format("%2.1f", snr));
		
		tv=(TextView)findViewById(R.id.textViewDPCurrentPointDPval);
        // Noise power is subtracted from DP power in linear units and the rest converted back:
        // with RMS values 2 and 1 the result is the level of √3 ≈ 1.73; when noise is the larger,
        // "-" is shown.
        if (Math.pow(dp, 2) >= Math.pow(noise,2)) {
            tv.setText(String.format("%2.1f", NSMath.rmsToSPL(Math.sqrt(Math.pow(dp, 2) - Math.pow(noise, 2)))));
        } else {
            tv.setText("-");
        }
	}
	
	/**
	 * Hands PrinterHelper a callback that renders this exam through internalPrint.
	 */
	private void doPrint() {
		PrinterHelper printHelper = new PrinterHelper(this);
		printHelper.startPrint(new PrinterHelper.PrintAction() {
			@Override
			public Activity getParentActivity() {
				return DPOAE_Activity.this;
			}
			
			@Override
			public Bitmap doPrint(NSPrinter printer, int reportType) {
				return internalPrint(printer, reportType);
			}
			
			@Override
			public Exam[] getPrintExams() {
				return new Exam[] {examData};
			}
		});
	}
	
	/**
	 * Draws the report onto a white bitmap 2000 pixels high and as wide as the printer allows,
	 * advancing currentY line by line, then crops to the used height. Order: title, patient and
	 * settings table, result, per-point table and, for reportType 1, a square chart.
	 */
	public Bitmap internalPrint(NSPrinter printer, int reportType) {
		NSPrinter.printerParam param = printer.getPrinterParam();
		
		int pictureHeight = 2000;
		int pictureWidth = param.maxWide;
		int lineInterval = 5;
		int currentY;
		
		Bitmap bmp=Bitmap.createBitmap(pictureWidth, pictureHeight, Bitmap.Config.ARGB_8888);
		int blackColor = PrinterHelper.BlackColor;
		int whiteColor = PrinterHelper.WhiteColor;
		
		Canvas canvas = new Canvas(bmp);
		Paint backPaint = new Paint();
		backPaint.setColor(whiteColor);
		backPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, pictureWidth, pictureHeight, backPaint);
		
		Paint textPaint=new Paint();
		textPaint.setColor(blackColor);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(12);
		textPaint.setSubpixelText(false);
		textPaint.setTypeface(Typeface.SANS_SERIF);
		currentY=(int) textPaint.getTextSize();

		canvas.drawRect(0, 0, pictureWidth, pictureHeight, backPaint);
		String s;
		float w;
		s=getString(R.string.dp_print_title);
		w=textPaint.measureText(s);
		canvas.drawText(s, (pictureWidth-w)/2, currentY, textPaint);
		// Each line moves down by text size plus interval: with size 12 and interval 5, 17 pixels.
		currentY+=textPaint.getTextSize()+lineInterval;
		
		final int stroke = 0;
		
		String[][] table=new String[6][];
		Patient patient=Patient.readFromDb(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()), examData.getPatientId());
		if (patient != null) {
			s = patient.getDisplayValue();
		} else {
			s = "-";
		}
		table[0]=new String[] {getString(R.string.print_title_fio),s};
		long birthDay;
		// Without a patient record, name and age show "-".
		if (patient != null) birthDay = patient.getBirthday(); else birthDay = -1;
		if (patient != null) s = TEOAE_Activity.getAgeString(birthDay, this); else s = "-";
		table[1]=new String[] {getString(R.string.print_title_age),s};
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
		s=dateFormat.format(new Date(examData.getDate()));
		table[2]=new String[] {getString(R.string.print_title_checkup_date),s};
		
		if (examData.getEar() == 0) {
			s = getString(R.string.print_title_ear_right);
		} else {
			s = getString(R.string.print_title_ear_left);
		}
		table[3]=new String[] {getString(R.string.print_title_ear),s};
		int noiseLevel = examData.getTestSettings().getNoiseLevel();
		// A noise level of 0 prints as "-".
		if (noiseLevel != 0) {
			s = String.valueOf(noiseLevel);
		} else {
			s = "-";
		}
		table[4]=new String[] {getString(R.string.teoae_print_noise_level),s};
		// Mean stability per point, as stored by proceedToNextPoint, printed with one decimal and
		// separated by two spaces.
		double[] stabForAllPoints = examData.getTestData().getAvgStabByPoints();
		if (stabForAllPoints != null) {
			ArrayList<String> stabValues = new ArrayList<String>(stabForAllPoints.length);
			for (double pointStability : stabForAllPoints) {
				String stabValue = String.format(Locale.getDefault(), "%2.1f", pointStability);
				stabValues.add(stabValue);
			}
			s = TextUtils.join("  ", stabValues);
		} else {
			s = "-";
		}
		table[5]=new String[] {getString(R.string.print_title_stability),s};
		currentY+=TEOAE_Activity.drawTable(canvas, table, textPaint, currentY, stroke, pictureWidth)+lineInterval;
		
		s = getString(R.string.print_result_title);
		w=textPaint.measureText(s);
		canvas.drawText(s, (pictureWidth-w)/2, currentY, textPaint);
		currentY+=textPaint.getTextSize()+lineInterval;
		
		boolean passed = examData.getTestResult() == 1;
		if (passed) {
			s = getString(R.string.dp_test_title_passed);
		} else {
			s = getString(R.string.dp_test_title_refer);
		}
		w=textPaint.measureText(s);
		canvas.drawText(s, (pictureWidth-w)/2, currentY, textPaint);
		currentY+=textPaint.getTextSize()+lineInterval;
		
		// Header row plus one row per point: F2 in kHz, F1/F2 levels, signal minus noise, and "*"
		// for a present DP.
		table=new String[examData.getTestSettings().getNumberOfPoints() + 1][];
		table[0] = new String[4];
		table[0][0] = getString(R.string.print_title_th_freq_khz);
		table[0][1] = getString(R.string.print_title_th_a1toa2);
		table[0][2] = getString(R.string.print_title_th_signal_to_noise);
		table[0][3] = getString(R.string.print_title_th_dpoae);
		for (int i=0; i < examData.getTestSettings().getNumberOfPoints(); i++) {
			table[i+1] = new String[4];
			if (examData.getTestSettings().getScheme().length == 4 && examData.getTestSettings().getScheme()[0] == 5) {
				table[i+1][0]=String.format("%2.0f",NasAPI.DPIndexes.freqOfF2[examData.getTestSettings().getScheme()[i]]/1000.0);
			} else {
				table[i+1][0]=String.format("%2.1f",NasAPI.DPIndexes.freqOfF2[examData.getTestSettings().getScheme()[i]]/1000.0);
			}
			table[i+1][1]=String.format("%2.1f/%2.1f", examData.getTestData().getAmpF1Values()[i], examData.getTestData().getAmpF2Values()[i]);
			table[i+1][2] = String.format("%2.1f", examData.getTestData().getSignalValues()[i] - examData.getTestData().getNoiseValues()[i]);
		
			table[i+1][3] = String.format("%s", examData.getTestData().getPass_flags()[i] ? "*" : " ");
		}
		currentY+=TEOAE_Activity.drawTable(canvas, table, textPaint, currentY, stroke, pictureWidth)+lineInterval;
		
		//Diagram
		if (reportType == 1) {
		s=getString(R.string.print_title_dp_diagram);
		w=textPaint.measureText(s);
		canvas.drawText(s, (pictureWidth-w)/2, currentY, textPaint);
		currentY+=textPaint.getTextSize()+lineInterval;
		//Draw diagram

		double[] noisedata = examData.getTestData().getNoiseValues();
		double[] signaldata = examData.getTestData().getSignalValues();
		BaseChart chart = new BaseChart(this);
		chart.setDensityScale(0.7f);
		
		double min=-20,max=30;
		
		// Laying out the chart as a square of printer width at currentY gives it the size used for
		// its own bitmap below.
		chart.layout(0, currentY, pictureWidth, pictureWidth+currentY);		
		chart.getBottomAxis().setMinMax(0, examData.getTestData().getNoiseValues().length-1);
		chart.getBottomAxis().setForcedStep(1);
		chart.getBottomAxis().setVisible(false);
		chart.getLeftAxis().setMinMax((float)min,(float)max);
		chart.getLeftAxis().setForcedStep(10);
		chart.getLeftAxis().setVisible(true);
		chart.setBackColor(whiteColor);
		chart.setAxesColor(blackColor);	
		chart.setDrawGrid(true);
		chart.setGridColor(blackColor);
		chart.setRightMargin(0);
		
		
		
		ChartSeries seriesNoise = new ChartSeries();
		seriesNoise.setColor(blackColor);
		seriesNoise.setStrokeWidth(2);
		seriesNoise.setPointStyle(PointStyle.Circle);
		if (noisedata != null) {
			for(int i=0;i<noisedata.length;i++) {
        		ChartPoint pt = new ChartPoint(i, (float)noisedata[i]);
    			seriesNoise.addPoint(pt);
        	}
		}
		chart.addSeries(seriesNoise);
		ChartSeries seriesSignal = new ChartSeries();
		seriesSignal.setColor(blackColor);
		seriesSignal.setStrokeWidth(2);
		seriesSignal.setPointStyle(PointStyle.Triangle);
		if (signaldata != null) {
			for(int i=0;i<signaldata.length;i++) {
        		ChartPoint pt = new ChartPoint(i, (float)signaldata[i]);
        		seriesSignal.addPoint(pt);
        	}
		}
		chart.addSeries(seriesSignal);
		
		Bitmap chartBitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas chartCanvas = new Canvas(chartBitmap);
		chartCanvas.drawRect(0, 0, chart.getWidth(), chart.getHeight(), backPaint);
		chart.draw(chartCanvas);
		canvas.drawBitmap(chartBitmap, 0, currentY, null);
		
		// The chart takes pictureWidth pixels of height.
		currentY+=pictureWidth+lineInterval;
		}
		// Three blank lines are left below the content.
		currentY+=3*(textPaint.getTextSize()+lineInterval);
		
		// Crops to the used height; currentY must stay within the 2000-pixel canvas.
		bmp = Bitmap.createBitmap(bmp, 0, 0, pictureWidth, currentY);
		
		return bmp;
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Continues the chains started in onCreate and onPrintBtnClick.
		switch(requestCode) {
			// Prints only if Bluetooth is on after the enable request; a refusal does nothing.
			case BT_ENABLE :
				BluetoothAdapter ada=BluetoothAdapter.getDefaultAdapter();
				if (ada == null || !ada.isEnabled()) {
					//do nothing
				} else {
					doPrint();
				}
				break;
			case SEAL_CONTROL:
				// A missing result intent counts as a failed seal; the device is then shut
				// directly and the activity closed with RESULT_CANCELED.
				boolean seal_ok = data != null && data.getBooleanExtra("SEAL_ACTIVITY_SEAL_PASSED", false);
				if (seal_ok) {
					Intent i = new Intent(DPOAE_Activity.this, DPCalibrationActivity.class);
					i.putExtra("NASCREEN_CHECKUP_TEMPLATE", checkupTemplate);
					DPOAE_Activity.this.startActivityForResult(i, CALIBRATION);
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_right_out);
				} else {
					setResult(RESULT_CANCELED);
					NasAdapter.getNasCommonInterface().stopInThread();
					NasAdapter.getNasOAEInterface().stopIN();
					NasAdapter.getNasCommonInterface().closeDevice();
					close();
				}
				break;
			case CALIBRATION:
				if (resultCode == RESULT_CANCELED) {
					setResult(RESULT_CANCELED);
					close();
					break;
				}

				// Order matters: calibration data must be set before the task starts, since
				// startDPtest reads its gains, and prepareInterface must run first so saveBtn
				// exists.
				calibrationData = (CalibrationData) data.getSerializableExtra("NASCREEN_CALIBRATION_DATA");
		        			
				prepareInterface();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				// With no time limit the save button first serves as the manual next-point button.
				if (DPOAE_time_per_point_limit == 0) {
					saveBtn.setBackgroundResource(R.drawable.start_test_btn);
					saveBtn.setEnabled(true);
					saveButtonDoesNextPoint= true;
				}

                // Flags are reset before the task starts so a back press during startup is handled
                // by onPostExecute.
                isDeviceStarting = true;
                backWasPressed = false;
                new startDPTestAsyncTask().execute();
				break;
		}		
	}
	
	private void close() {
		stopDeviceAndWatcher();
		finish();
	}

    /**
     * Stops any device input and watcher still running when the activity goes away; repeated calls
     * skip the device calls because deviceThreadsStarted was cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopDeviceAndWatcher();
    }
	
	/**
	 * Without a Bluetooth adapter nothing happens; with Bluetooth off, the enable request is sent
	 * and printing waits for its result.
	 */
	public void onPrintBtnClick(View view) {
    	if (BluetoothAdapter.getDefaultAdapter() == null) return;
    	if (BluetoothAdapter.getDefaultAdapter().isEnabled() == false) {
    		bluetoothWasEnabled = false;
    		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, BT_ENABLE);    	
            
        	
    	} else {
    		bluetoothWasEnabled = true;
    		doPrint();
    	} 	
	}
	
	/**
	 * In manual mode, unless back was pressed, it finishes the current point from the averaged
	 * curve, which holds the main thread in 20 ms steps until the callback completes the
	 * handshake. Otherwise it returns the exam with RESULT_OK and closes.
	 */
	public void onSaveBtnClick(View view) {
		if (saveButtonDoesNextPoint) {
			if (!backWasPressed) {
				CalculationResult res = calculateAveragedCurve();
				proceedToNextPoint(res);
			}
		} else {
			Intent data = new Intent();
			data.putExtra("RESULT_EXAM_DATA", examData);
			
			setResult(RESULT_OK, data);
			close();
		}
	}

	
	/**
	 * Finishes the current point: marks it present or absent, stores its result and a copy of its
	 * sum, and turns summed stability into a mean. After the last point it stops the device, posts
	 * testFinished and returns false; otherwise it waits for the handshake, resets the per-point
	 * counters, sets the next stimulus and returns true. Runs on the watcher thread or, in manual
	 * mode, the main thread.
	 */
	private boolean proceedToNextPoint(CalculationResult res) {
		boolean result = false;

        if (res.dp_presence) {
            dpFreqsView.setFreqData(pointIndex,1);
        } else {
            dpFreqsView.setFreqData(pointIndex,2);
        }

		dp_results.add(res);
		Log.i(TAG, "AF1 = " + Integer.toString((int)res.AmpF1) + ", AF2 = " + Integer.toString((int)res.AmpF2));
        Log.i(TAG, "Noise = " + Integer.toString((int) res.noise) + ", DP = " + Integer.toString((int)res.dp));
		long[] integerCurve;
		// A point with no accepted epoch stores an empty array.
		if (summaryCurve == null)
			integerCurve = new long[0];
		else {
			integerCurve = new long[summaryCurve.length];
			for (int i=0; i < summaryCurve.length; i++) {
				integerCurve[i]=summaryCurve[i];
			}
		}
		dpcMap.put(checkupTemplate.DPOAE_scheme[pointIndex], integerCurve);
		// Mean stability over accepted epochs: 0.9, 0.85 and 0.95 over 3 epochs give 0.9.
		if (averagesCount > 0) avgStabByPoints[pointIndex] /= averagesCount;
			
		mHandler.post(addPoint);
		pointIndex ++;
		if (pointIndex == checkupTemplate.DPOAE_scheme.length) {
			stopDeviceAndWatcher();
			Log.d("PSMOB", "DPOAE test stopped");
			mHandler.post(testFinished);
		} else {
			// Counters are reset only after waitingNext is set: by then the callback has stopped
			// processing, so no epoch of the old point is summed into the new one. After the new
			// stimulus is set, processing resumes once a buffer's bit differs from the last
			// processed one.
			waitForNextStimulus = true;
			while(!waitingNext) {
				waitForNextStimulus = true;
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			}
			
			averagesCount = 0;
			averagedCurveLen = 0;
			epochCount=0;
			CurrentPointToTest = checkupTemplate.DPOAE_scheme[pointIndex];
			Log.d(TAG, "Set new stimul");
	        NasAdapter.getNasOAEInterface().setDPOAEStimul(CurrentPointToTest,(int)calibrationData.getItem(pointIndex).gainF1,(int)calibrationData.getItem(pointIndex).gainF2);
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Levels of one point after microphone correction, whether DP exceeds noise by DPOAE_snr, and
	 * the F1 and F2 levels.
	 */
	public class CalculationResult {
		public double dp;
		public double noise;
		public boolean dp_presence;
		public double AmpF1;
		public double AmpF2;
		
		public CalculationResult(double dp, double noise, boolean dp_presence,double ampf1, double ampf2) {
			this.dp = dp;
			this.noise = noise;
			this.dp_presence = dp_presence;
			this.AmpF1=ampf1;
			this.AmpF2=ampf2;
		}
	}

	/**
	 * Starts the test off the main thread; onPostExecute runs on the main thread.
	 */
	private class startDPTestAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			startDPtest();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A back press during startup is honoured here: after a 100 ms pause the device and
			// watcher are stopped and the activity finishes.
			if (backWasPressed) {
				setResult(RESULT_CANCELED);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                stopDeviceAndWatcher();
                finish();
            }
            isDeviceStarting = false;
		}
	}


}
