/*
 * Runs an auditory brainstem response exam on the NAS device, then lets the user review the
 * recorded curves, mark peaks on them, and save or print them. Before recording, onActivityResult
 * chains the headphone check, impedance check and seal control and then calls startExam; an exam
 * passed in RESULT_EXAM_DATA opens in browsing mode instead. For each curve at a picked intensity,
 * the device input thread (deviceCallback) queues raw epochs in calcQueue. The watcher thread
 * filters, rejects and A/B-averages those epochs under averageLock and computes Fsp and residual
 * noise, while updateInterface on the UI thread redraws the live average. Saved curves live in
 * parallel lists with matching indexes (intensities, trialsList, oldSeries), and setMode's Modes
 * state drives which buttons show and how RearrangeCurves stacks the curves.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import caltano.nas.api.inThreadCallback;

import ru.caltano.charts.BaseChart;
import ru.caltano.charts.ChartPoint;
import ru.caltano.charts.ChartSeries;
import ru.caltano.charts.ChartTip;
import ru.caltano.charts.PointStyle;
import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.controls.NumberPicker;
import ru.caltano.nascreen.db.ABRExam;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.persiandatepicker.util.PersianCalendar;
import ru.caltano.nascreen.persiandatepicker.util.PrintResourceStrings;
import ru.caltano.nascreen.prefs.ABRCalibrationTemplate;
import ru.caltano.nascreen.prefs.ABRCalibrationTemplateManager;
import ru.caltano.nascreen.prefs.HeadphonesCalibrationSettings;
import ru.caltano.nsmath.Averaging;
import ru.caltano.nsmath.FIRFilterDouble;
import ru.caltano.nsmath.IIRFilterDouble;
import ru.caltano.nsmath.NSMath;
import ru.caltano.nsmath.WeightedAveraging;
import ru.caltano.print.NSPrinter;

/**
 * Registered as the touch listener of the chart's ScrollView in initInterface, so every touch on
 * the chart area passes through onTouch before the ScrollView sees it.
 */
public class ABR_Activity extends Activity implements View.OnTouchListener {

	// this pair of parameters is used to tune scale and layout of chart
	private float gridStepY = 20f;	// in microvolts
	/**
	 * A trace value in microvolts is multiplied by viewScale to become a chart Y value, and the
	 * left axis draws a grid line every gridStepY chart units, so one grid step spans gridStepY /
	 * viewScale = scaleY microvolts (0.5 at these defaults). ScaleListener changes gridStepY and
	 * scaleY together and then recomputes viewScale.
	 */
	private float scaleY = 0.5f;
	private float viewScale = gridStepY / scaleY;   // re-calculated from a given gridStepY and scaleY - real voltage displayed on chart grid, in microvolts; used for conversion voltage to Y-screen coordinates
	
	/**
	 * Held only by startABRtest while it opens the device and programs the stimulus, epoch length
	 * and period.
	 */
	private ReentrantLock deviceLock = new ReentrantLock();
	/**
	 * Stops a second Back tap from stacking another save dialog; the dialog's cancel listener
	 * clears it again.
	 */
	private boolean backButtonPressed=false;
	/**
	 * Set once startABRtest has configured the device. close and onStopExamingClick reset it after
	 * shutting the device down, and checkForAutoStop acts only while it is true.
	 */
	private boolean deviceThreadsStarted=false;
	
	/**
	 * Request codes that onActivityResult switches on to continue the headphone, impedance, seal
	 * and Bluetooth steps.
	 */
	private static final int IMPEDANCE_CHECK  = 7001;
	private static final int SEAL_CONTROL     = 7002;
	private static final int BT_ENABLE        = 7003;
	private static final int HEADPHONES_CHECK = 7004;
	
	/**
	 * When true, a successful impedance result goes straight to startExam and seal control is
	 * never started.
	 */
	private static final boolean DEBUG_SKIP_SEAL_CONTROL = false;
	
	// PARAMETERS
	private double samplingFreq=46875d; 
	/**
	 * Chosen from the checkup template in initParams. It selects WeightedAveraging buffers in
	 * initBuffers and FspCalculationWeighted in the watcher.
	 */
	private boolean useWeightedAveraging=false;
	private int stimRate;
	/**
	 * Length in milliseconds of the analysed and displayed window after each stimulus; it is also
	 * the chart's X range and the divisor in every latency-to-point conversion.
	 */
	private int analysisEpochMs=15;
	public static final int defaultAnalysisEpochMs=15;
	/**
	 * Auto-stop threshold for accepted epochs in one curve, and the 100 % mark of the recording
	 * progress bar. For a new exam, initParams replaces it with the template's ABR_stimulus_count.
	 */
	private int maxEpochs=2000;
	/**
	 * Lowest intensity offered by the picker, and its starting value, when a headphone stimulator
	 * (stimType 8 or 12) is in use.
	 */
	private static final int contraMinIntesity=40;
	/**
	 * For stimulators other than the headphones, the picker maximum is this minus hardwareGain; a
	 * gain of 10 allows at most 80.
	 */
	private final static int deviceMaxIntesity=90;
	/**
	 * Sent to seal control as REQUIRED_GAIN, and used as the fallback when its HARDWARE_GAIN extra
	 * is missing.
	 */
	private static final int dB_nHL_to_SPL=35;
	private final static int defaultStimRate=27;
	private static final double recalcEveryNSeconds = 0.5;
	/**
	 * Compared against max minus min of the filtered window after scaling by 1e6, so it is in the
	 * same units as the displayed traces.
	 */
	private static final double MIN_ACCEPTABLE_AMPLITUDE = 0.01; // reject traces with lower p2p-amplitude
	
	/**
	 * One entry per curve, in recording order, and the same index addresses trialsList and
	 * oldSeries. An intensity may occur twice, because startRecordingAllowed refuses only a third
	 * curve.
	 */
	private ArrayList<Integer> intensities = new ArrayList<Integer>();  // mapping seriesIndex:intensity
	
	/**
	 * initInterface overwrites A and B by ear. B colours active curves, and C greys out saved
	 * curves while recording or while another intensity's peaks are edited (see resetColors).
	 */
	private int seriesColorA=0xff00ff00, seriesColorB=0xff00ffff, seriesColorC=0xff808080;  // Left (blue, light blue), Right (red, light red)
	private final int markerColor = Color.rgb(200, 160, 0);
	
	/**
	 * Comes from the intent in browsing mode, is cleared when recording starts, and is rebuilt by
	 * prepareExamData; printing reads only this object and not the live chart data.
	 */
	private ABRExam examData;
	private Button printBtn;
	
	// variables to calculate anything
	private double hardwareGain=0;
	private long startABRTime;  // to save in examData
	/**
	 * Stimulus code sent to the device, set in initParams. It is 0 or 4 for the base template, 1
	 * or 3 (right or left ear) plus bit 4 for chirp with a calibration template, and 8 (click) or
	 * 12 (chirp) for headphones. hardwareGain is added to every requested intensity.
	 */
	private int stimType=0;
	/**
	 * These initialisers run while stimRate is still 0, so initParams recomputes all three. At 27
	 * stimuli/s and 46875 Hz the period is (int)(46875 / 27) = 1736 samples.
	 */
	private int stimPeriodSamples = Math.round(  (int)( (1./stimRate) * samplingFreq ) );   // stimPeriod in Samples
	/**
	 * 15 ms at 46875 Hz is round(703.125) = 703 samples.
	 */
	private int analysisEpochSamples = (int) Math.round(   analysisEpochMs / 1000. * samplingFreq  );  // analysis epochs length in samples
	/**
	 * Number of accepted epochs between recalculations; (int)(0.5 * 46875) / 1736 = 23437 / 1736 =
	 * 13.
	 */
	private int epochsToRecalc =  (int) (recalcEveryNSeconds * samplingFreq) / stimPeriodSamples;  // average of N new epochs => do recalculation and redraw
	/**
	 * Leading samples skipped by the noise estimate, the amplitude check and the DC mean.
	 * initParams sets it to ceil(0.001 * 46875) = 47 for click and ceil(0.002 * 46875) = 94 for
	 * chirp.
	 */
	private int artifactSamplesCount;   // number of samples of stimulus artifact
	
	// Fsp and Rnt measurement - parameters
	private int beginSample = 0;		// begin of response
	/**
	 * beginSample..endSample bound the Fsp and residual-noise calculations, and middleSample is
	 * the single point sampled for Fsp from each epoch.
	 */
	private int endSample = 0;			// end of response
	private int middleSample = 0;		// middle of response block
	/**
	 * In seconds. At 46875 Hz they give beginSample round(70.31) = 70 and endSample round(468.75)
	 * = 469, hence middleSample round(269.5) = 270.
	 */
	private static final float STAT_PARAMS_REGION_BEGIN = 0.0015f;
	private static final float STAT_PARAMS_REGION_END = 0.010f;
	
	/**
	 * Holds one full stimulus period of raw samples converted to microvolts; the watcher
	 * overwrites it for every epoch.
	 */
	private double[] epochTemp; // Buffer for epoch
	/**
	 * Output of filterLP, the same length as epochTemp.
	 */
	private double[] epochTempFiltered; // Buffer for epoch filtered
	/**
	 * The analysisEpochSamples window copied out of the filtered period past the filter and
	 * stimulus delay, then DC-corrected.
	 */
	private  double[] actualEpoch; // Buffer for epoch with "analysisEpochMs" length 
	/**
	 * Rebuilt every epochsToRecalc epochs under averageLock, and read under the same lock for
	 * drawing and saving. It can be replaced by a clone of one half-average, so other code must
	 * not keep a reference to it across a recalculation.
	 */
	private double[] ABAverage; // we use it for Fsp analysis, Rnt calc and draw overall average
	
	/**
	 * One value per accepted epoch, taken at middleSample; initBuffers starts a new list for every
	 * curve.
	 */
	private ArrayList<Double> fspPoints=null;
	/**
	 * Saved averaged traces, one per curve, indexed like intensities; from a browsed exam it is
	 * the stored list itself.
	 */
	private ArrayList<double[]> trialsList=null;
	
	/**
	 * Half-averages for the A/B residual-noise estimate. close sets them to null, which
	 * updateInterface checks under averageLock before drawing.
	 */
	private Averaging bufferA = null, bufferB = null;
	
	/**
	 * Filled by deviceCallback through addToCalcQueue, and drained by the watcher and by
	 * calcUpdateNoiseValue. Every access goes through synchronized methods of this activity.
	 */
	private LinkedList<int[]> calcQueue=null;  // queue to asynchronous calculation thread (entered by device thread)
	
	/**
	 * Written into the ABRExam built by testFinished; prepareExamData passes 0 instead.
	 */
	private int passed=0;
	
	// Data for drawing		
	private BaseChart chartABR;
	private TextView abrDescriptionTextView;
	private TextView patientTextView;
	
	/**
	 * Peak being edited: 1, 3 or 5 for peaks I, III and V. Entering tipPlacing resets it to 5.
	 */
	private int currentPeakNumber = 5;
	
	// Filtering parameters
	private CheckupTemplate checkupTemplate;
	// high-pass filter
	IIRFilterDouble filterHP= null;
	/**
	 * initBuffers picks the LP_1500 coefficient set when ABR_filter_type is 0 and the LP_3000 set
	 * otherwise. Its GetDelay is skipped when cutting the analysis window.
	 */
	FIRFilterDouble filterLP = null;   // will be set depending on the filter type of the checkup template
	
	// impedance values (to save)
	private double zpValue=999, zmValue=999, zgValue=999;
	// global flags
	private volatile int epochsRecorded=0, epochsRejected=0;
	/**
	 * Set by addToCalcQueue and startRecording, cleared when the queue empties or recording stops.
	 * It is volatile because the device, watcher and UI threads all touch it.
	 */
	private volatile boolean hasEpochsForAnalysis=false; 
	/**
	 * Throttles the noise bar: a new value is computed only after updateNoiseValue has shown the
	 * previous one on the UI thread.
	 */
	private volatile boolean noiseValueUpdating=false;
	/**
	 * Set by the watcher at each recalculation and consumed by updateInterface, so redrawing
	 * happens only when the average has changed.
	 */
	private volatile boolean hasRecalcHappened=false;
	/**
	 * Results written by the watcher or device thread and read on the UI thread. currentValue is
	 * the latest epoch's amplitude shown on the noise bar.
	 */
	private volatile double fspValue=0, rnlValue=0, snrValue=0, currentValue=0;   
	
	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread,
	 * where the views may be touched.
	 */
	final Handler mHandler = new Handler();
	private ChartSeries traceABAverageSeries;
	/**
	 * Saved-curve chart series with the same indexes as intensities and trialsList. They sit in
	 * the chart after traceABAverageSeries, which is series 0.
	 */
	private LinkedList<ChartSeries> oldSeries;
	private ScaleGestureDetector scaleGestureDetector;
	/**
	 * Read and written only through the synchronized getter and setter, so the stop flag set from
	 * the UI thread is seen by the watcher.
	 */
	private boolean watcherIsRunning=false;
	
	private static final boolean useTargetSinusoidInstead = false;
	
	/**
	 * Runs on the device input thread. It shares the activity monitor with getFromCalcQueue and
	 * calcUpdateNoiseValue, so queue changes and the flag update happen together.
	 */
	private synchronized void addToCalcQueue(int[] buffer) {
		calcQueue.add(buffer);
		this.hasEpochsForAnalysis = true;
		
		// do it at device thread to sync sound and visual noise value
		calcUpdateNoiseValue();
	}
	
	private Thread watcherThread;
	private final Object averageLock = new Object();
	
	/**
	 * Gives the noise bar a value drawn from the same buffers the device is sounding. It takes the
	 * queue head through getFromCalcQueue, which removes it, scales it by the device factor and
	 * 1e6, leaves the artifact samples at 0, and takes NSMath.Amplitude. It then posts
	 * updateNoiseValue, and no new value is computed until that runnable clears
	 * noiseValueUpdating.
	 */
	private synchronized void  calcUpdateNoiseValue() {
		if(!this.noiseValueUpdating) {
			this.noiseValueUpdating=true;
			int[] epoch = getFromCalcQueue();
			int len = this.stimPeriodSamples;

			// A buffer shorter than one stimulus period cannot be scanned over the full length, so
			// it yields no value.
			if (epoch==null || epoch.length<len) return;
			
			if (NasAdapter.getNasABRInterface() == null) return;
			
			double[] tempEpoch = new double[len];
			
			final double scale = NasAdapter.getNasABRInterface().getScale() ; 			
			// Starting at artifactSamplesCount leaves the first samples at their array default of
			// 0, so the stimulus artifact does not inflate the amplitude.
			for (int j = artifactSamplesCount; j < len; j++) {
				tempEpoch[j] = epoch[j]*scale * 1e6;
			}
			
			this.currentValue = NSMath.Amplitude(tempEpoch);

			// change current value indicator
			mHandler.post(updateNoiseValue);
		}
	}
	
	// returns array from queue and removes it from queue
	private synchronized int[] getFromCalcQueue() {
		// poll gives null on an empty queue, and callers skip null.
		int[] result = calcQueue.poll();
		
		// Clearing the flag once the last epoch is taken lets the watcher idle until the device
		// thread queues more.
		if (calcQueue.isEmpty()) this.hasEpochsForAnalysis=false;
		
		return result;
	}
	
	// This is watcher thread which periodically runs itself
	private Runnable watcher = new Runnable() {
		// Loops until setWatcherRunning(false). Each pass processes at most one queued epoch:
		// scale, low-pass filter, cut the window, reject, remove DC, then add to half-average A or
		// B. Every epochsToRecalc accepted epochs it recomputes ABAverage, Rnt and Fsp. It then
		// posts updateInterface and sleeps 3 ms.
		public void run() {
			setWatcherRunning(true);
			while(getWatcherRunning()) {
				// Here we have epochs to process, so process them
				if ( hasEpochsForAnalysis ) {
					
					// Skips the pass until initBuffers has allocated the arrays; this continue
					// also skips the post and the sleep.
					if (ABAverage==null) continue;
					
					int[] epoch = getFromCalcQueue();
					if (epoch==null) continue;
					int len = stimPeriodSamples;
					
					double max=0, min=0;
					
					// Process data
					if ( NasAdapter.getNasABRInterface()!=null && epoch!=null && epochTemp!=null) {
						// Raw device counts times the interface scale times 1e6 give the microvolt
						// values that MIN_ACCEPTABLE_AMPLITUDE and the display assume.
						double scale = NasAdapter.getNasABRInterface().getScale(); 
						
						for (int j = 0; j < len; j++) {
							epochTemp[j] = epoch[j]*scale*1e6;
						}
					}
					
					// LP filter
					filterLP.doFilter(epochTemp, 0, epochTempFiltered, 0, len);
					
					// skip filter and stimulus delay
					final int filterDelay = filterLP.GetDelay() + NasAdapter.getNasABRInterface().getStimDelay();
					// The window starts after the filter's group delay plus the device's stimulus
					// delay, so sample 0 lines up with stimulus onset. filterDelay +
					// analysisEpochSamples must fit in stimPeriodSamples, or System.arraycopy
					// throws; at 27 /s, 1736 − 703 leaves 1033 samples for the delay.
					System.arraycopy(epochTempFiltered, filterDelay,   actualEpoch, 0, analysisEpochSamples);
					
					// Sums the non-artifact samples for the DC mean while max and min are tracked
					// for the rejection test.
					double shift=0;
					len = analysisEpochSamples;
					for (int j = artifactSamplesCount; j < len; j++) {
						shift+=actualEpoch[j];
						
						if (j==0) {
							max=min=actualEpoch[0];
						} else if (actualEpoch[j] > max) {
							max = actualEpoch[j];
						} else if (actualEpoch[j] < min) {
							min = actualEpoch[j];
						}
					}
					
					// Here we have epoch p2p < acceptable, so reject it
					if (max-min < MIN_ACCEPTABLE_AMPLITUDE) {
						epochsRejected++;
						continue;
					}
					
					// remove DC offset
					shift /= (len - artifactSamplesCount);   // mean(y)
					for (int j = 0; j < len; j++) actualEpoch[j] -= shift;
					
					// Fsp
					fspPoints.add(actualEpoch[middleSample]);
					
					// This lock is shared with the UI thread that draws and saves. Epoch numbering
					// starts at 1: odd epochs go to buffer A and even epochs to buffer B. This
					// keeps the two half-averages the same size, to within one, for the A/B
					// residual-noise estimate.
					synchronized (averageLock) {
						final int current = ++epochsRecorded;
						// do average A/B
						if ( (current  % 2) == 0 )
							bufferB.Recalc(actualEpoch);
						else
							bufferA.Recalc(actualEpoch);
						// if b will fill then recalc and draw
						if ( current % epochsToRecalc == 0 ) {
							hasRecalcHappened=true; 
							// calculate weighted A+B average
							final double Aaverage[] = bufferA.GetAveragedTrace();
							final double Baverage[] = bufferB.GetAveragedTrace();
							if (ABAverage==null) continue;
							if ( bufferA.GetEpochsCount() > 0 ) {
								if ( bufferB.GetEpochsCount() > 0 ) {
									for (int j = 0; j < len; j++) {
										// Each half is weighted by its share of the total weight;
										// with weight sums A = 7 and B = 6, a point becomes 7/13
										// of A plus 6/13 of B. With plain Averaging the weights
										// are presumably the epoch counts.
										double APlusB = bufferA.GetSumOfWeights()+bufferB.GetSumOfWeights();
										ABAverage[j] = 
												bufferB.GetSumOfWeights() / APlusB * bufferB.GetAveragedTrace()[j]
														+ bufferA.GetSumOfWeights() / APlusB * bufferA.GetAveragedTrace()[j];
									}
								} else {
									// When only one half has epochs, the average is a copy of that
									// half, which replaces the ABAverage array.
									ABAverage = Aaverage.clone();
								}
							} else {
								ABAverage = Baverage.clone();
							}
							
							// set Rnt
							rnlValue = NSMath.ResidualNoiseCalculation(Aaverage, Baverage, samplingFreq, beginSample, endSample); 
							
							// calc Fsp
							if (useWeightedAveraging) 
								fspValue = NSMath.FspCalculationWeighted(ABAverage, fspPoints, middleSample, bufferA.GetAllWeights(), bufferB.GetAllWeights(), bufferA.GetSumOfWeights()+bufferB.GetSumOfWeights(), beginSample, endSample);
							else 
								fspValue = NSMath.FspCalculation(ABAverage, fspPoints, beginSample, endSample);
							
							Log.w("ABR", String.format("fspValue: %g", fspValue));
							
						}
						
						// Checked after every accepted epoch and inside the lock. When maxEpochs
						// is reached, stopRecording halts device input, but the mode stays
						// curveRecording until the user saves or deletes the curve.
						checkForAutoStop();

					}
					
				}	

				// Posted on every pass that reaches here, even without new data; updateInterface
				// refreshes the progress bar and redraws only when hasRecalcHappened is set.
				mHandler.post(updateInterface); // draw overall average
				
				// give a time to another threads
				try {
					Thread.sleep(3);
				} catch (InterruptedException e) {
				}
			}
		}
	};
	
	Random r = new Random();
	
	/**
	 * Converts the latest amplitude into a percentage of noiseMaxLevel: 20 of 40 gives 50, the
	 * splitter mark set in initInterface. Clearing noiseValueUpdating afterwards allows the device
	 * thread to compute the next value.
	 */
	private Runnable updateNoiseValue = new Runnable() {
		public void run() {
			ColouredProgress pbCurrentValue = (ColouredProgress)findViewById(R.id.progressBarABRCurrentValue);
			
			pbCurrentValue.setProgress((int)(currentValue/noiseMaxLevel * 100));
			noiseValueUpdating=false;
		}
	};
	
	/**
	 * UI-thread redraw of the live curve. It updates the progress bar (500 of 2000 epochs gives
	 * 25), rebuilds traceABAverageSeries from ABAverage under averageLock, shows Fsp and Rnt,
	 * refits the chart, and scrolls to the live curve.
	 */
	private Runnable updateInterface = new Runnable() {
		public void run() {
			ColouredProgress pbProgress = (ColouredProgress)findViewById(R.id.progressBarABRRecorder);
			pbProgress.setProgress((int)(  ((float)epochsRecorded / (float)maxEpochs)*100f   ) );
			
			// check to correctly quit
			if ( chartABR==null || ABAverage==null || getMode()!=Modes.curveRecording ) return; 
			
			if (hasRecalcHappened) {
				hasRecalcHappened=false;

				// draw
				Log.i("ABR", "[GUI thread] updateInterface()");
				// This lock is shared with the watcher thread.
				synchronized (averageLock) {
					// check to correctly quit, bug protection
					if (bufferA==null || bufferB==null) return; 

					Log.i("ABR", "[GUI thread] draw traces");
					
					traceABAverageSeries.clear();
					// draw A+B average
					float yShift=0;
					if (intensities.size()>0) {
						// Same baseline formula as startRecording: one slot per distinct intensity
						// in ascending order, so the live curve is drawn where its saved copy will
						// sit.
						yShift = (sortedIntensities.lastIndexOf(intensities.get(intensities.size()-1))+1) * chartSeriesSpace;
					}
					for (int i=0; i < analysisEpochSamples; i++) {
						// Keeps every fourth sample: 703 samples give 176 points (indices 0, 4, …,
						// 700). RearrangeCurves uses the same step, so tip point indices stay
						// valid after saving.
						if (i%4==0) {
							float yValue = (float)(ABAverage[i]*viewScale  +  yShift);
							// X is in milliseconds: sample 700 / 46875 Hz × 1000 ≈ 14.93 ms.
							ChartPoint pt = new ChartPoint( (float)((float)i/samplingFreq*1000),  yValue);
							traceABAverageSeries.addPoint(pt);

							if (yValue > maxY) maxY = yValue;
							if (yValue < minY) minY = yValue;
						}
					}
					TextView tv = (TextView) findViewById(R.id.textViewFsp);
					tv.setText(String.format("%.1f",fspValue));
					Log.w("ABR", String.format("fspValue to display: %g", fspValue));
					tv = (TextView) findViewById(R.id.textViewRNL);
					// Rnt is shown multiplied by 1000 and rounded to a whole number.
					tv.setText(String.format("%.0f",rnlValue*1000));
					
					// Refits the left axis and chart height to the minY and maxY just extended,
					// and during recording sets isScrollNeeded for the step below.
					reInitChart();
				} // end of synch
				chartABR.redraw();
				
				if (isScrollNeeded) {
	                 PointF tempPoint = new PointF();
	                 chartABR.getPixelCoords(0, traceABAverageSeries.getBaselineYPos(), tempPoint);
	                 scrollToCenter(tempPoint.y);
	             }
			}
		} 

	};
	
	/**
	 * Stops and joins the watcher so its data is stable, clears the keep-screen-on flag, and packs
	 * intensities, saved traces and peak latencies into a new ABRExam. In browsing mode it keeps
	 * the stored impedances, and it finally closes the device.
	 */
	private Runnable testFinished = new Runnable() {
		public void run() {
			// double check
			setWatcherRunning(false); 
			// wait for watcher thread finished to access it's data
			try {
				watcherThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Clear the screen flags 
			getWindow().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
			
			int[] intsArray = new int[intensities.size()];
			
			int[] is = new int[]{3, intensities.size()};
			// Builds a double[3][n]: row k holds the latency of peak 2k+1 (I, III, V) for each
			// curve, or -1 when that curve's intensity has no such tip.
			double [][]   tipsArray     = (double[][]) Array.newInstance(double.class, is);
			    
			for (int k=0; k<3; k++) {
				for (int i=0; i<intsArray.length; i++) {
					final int currentIntensity = intensities.get(i);
					intsArray[i] = currentIntensity;
					final ChartTip currentTip = chartABR.getTip(currentIntensity, 2*k+1);
					if (currentTip!=null) {
						tipsArray[k][i] = currentTip.getLatency();
					} else {
						tipsArray[k][i] = -1;
					}
				}
			}
			
			ABRExam.ABRTestSettings testSettings = new ABRExam.ABRTestSettings(samplingFreq, stimRate, checkupTemplate.ABR_electrode_scheme,
					intsArray, checkupTemplate.ABR_stimulus_type, checkupTemplate.ABR_filter_type, maxEpochs);
			
			ABRExam.ABRTestData newTestData;
            if (getMode()!=Modes.browsing) { 
                newTestData = new ABRExam.ABRTestData(zpValue, zmValue, zgValue,
                                trialsList, tipsArray);
            } else {
                final ABRExam.ABRTestData newTestDataSource = examData.getTestData();
                newTestData =  new ABRExam.ABRTestData(newTestDataSource.getZpValue(), newTestDataSource.getZmValue(), newTestDataSource.getZgValue(),
                                trialsList, tipsArray);
            }
			examData = new ABRExam(Patient.getSelectedPatientId(), Exam.TestType.ABR, checkupTemplate.ear, passed, startABRTime, testSettings, newTestData);
			
			NasAdapter.getNasCommonInterface().closeDevice();
		}
	};	
	
	/**
	 * Reset by startABRtest; deviceCallback drops the first powerOnDelay (20) buffers after the
	 * device is opened.
	 */
	protected int powerOnCounter=0;  // used to ignore some first buffers after power on
	protected static final int powerOnDelay = 20;  // number of buffers ignored after power on
	private boolean waitNewStimType = false;
	private int oldStimType = -1;
	
	/**
	 * Once this many epochs wait in calcQueue, deviceCallback drops new buffers until the watcher
	 * catches up.
	 */
	protected static final int maxEpochsBuffered = 7000;
	
	/**
	 * Runs on the device input thread started by startInThread and receives one buffer per
	 * stimulus period, since the epoch and period were both set to stimPeriodSamples.
	 */
	inThreadCallback deviceCallback = new inThreadCallback() {
		@Override
		public void receiveBuffer(int[] buffer, long nBytes, int nstim, int StimType) {
			if (powerOnCounter<powerOnDelay) {
				powerOnCounter++;
			} else if(calcQueue.size() < maxEpochsBuffered && getMode() == Modes.curveRecording){ 
				// While not waiting, this only records the latest code, so the next intensity
				// change has a reference value to compare against.
				if (!waitNewStimType) {
					oldStimType = StimType;
				}
				
				// skip buffers until bit 0x8, which NasAPI toggles with each new stimulus, changes
				if (waitNewStimType) {
					if ((oldStimType & 8) == (StimType & 8)){
						return;
					}
					oldStimType = StimType;
					waitNewStimType=false;
				}
				
				// nBytes is used as a count of ints. A copy is queued so later use of the caller's
				// array cannot change an epoch waiting for analysis.
				int [] epochData = new int[(int) nBytes];
				System.arraycopy(buffer, 0, epochData, 0, (int) nBytes);     		// copy staff from receiveBuffer to epochData for later analyze
				
				addToCalcQueue(epochData);
			}
		}

		@Override
		public void postFunction() {
		}
	};	
	
	/**
	 * Called from the watcher inside averageLock; epochsRecorded counts only accepted epochs.
	 */
	private void checkForAutoStop() {
		if ( epochsRecorded >= maxEpochs && deviceThreadsStarted ) {
			stopRecording();
		}
	}
	
	/**
	 * Starts one of two flows. An intent carrying RESULT_EXAM_DATA opens that exam for browsing at
	 * once; otherwise the pre-checks run as activities, and onActivityResult ends them in
	 * startExam.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		backButtonPressed=false;
		
		checkupTemplate= (CheckupTemplate) (getIntent().getSerializableExtra("NASCREEN_CHECKUP_TEMPLATE"));
		
		// In browsing mode initParams must run first, because it fills intensities, trialsList and
		// tipsArray. initInterface must precede setMode, which looks up its views;
		// fillUIFromExamData then needs the oldSeries list and chart made there.
		if (getIntent().hasExtra("RESULT_EXAM_DATA")) {
			examData = (ABRExam)getIntent().getSerializableExtra("RESULT_EXAM_DATA");
			initParams();
			initInterface();
			setMode(Modes.browsing);
			initBuffers();
			initTabs();
			fillUIFromExamData();
		} else {
			final String stimulatorType = checkupTemplate.ABR_stimulator_type;
			// Headphone stimulators pass through TestContraEarphones first, whose result leads on
			// to the impedance check.
			if (stimulatorType.startsWith("TYMP_HEADPHONES_CALIBRATION_SETTINGS_")){
				startHeadphonesCheck();
			} else {
				startImpedance();
			}
		}
		
	}
	
	/**
	 * maxVisibleSpace is the chart height in units that curve baselines are spread over.
	 * RearrangeCurves sets chartSeriesSpace to the gap between neighbouring intensities.
	 */
	private float maxVisibleSpace=80, chartSeriesSpace=20;
	/**
	 * Baseline of the curve whose peak is being edited; tipPlacing scrolls the view to keep it
	 * centred.
	 */
	float seriesY;        
	
	/**
	 * Latencies loaded from a browsed exam, shaped [peak row][curve], with -1 for none.
	 * RearrangeCurves turns them into chart tips once.
	 */
	private double[][] tipsArray;
	
	/**
	 * Adds one empty series per stored trace, so oldSeries lines up with trialsList and
	 * intensities; RearrangeCurves then fills in the points, labels, baselines and stored tips.
	 */
	private void  fillUIFromExamData(){
		if (examData!=null) {
			for (int i=0; i<trialsList.size(); i++) {
				ChartSeries oldAverSeries = new ChartSeries();
				oldAverSeries.setVisible(true);
				oldAverSeries.setPointStyle(PointStyle.None);
				oldAverSeries.setStrokeWidth(2);
				oldAverSeries.setColor(seriesColorB);
				// Placeholder label and baseline; RearrangeCurves overwrites both from
				// intensities.
				oldAverSeries.setLabelText(traceABAverageSeries.getLabelText());
				oldAverSeries.setBaselineYPos(traceABAverageSeries.getBaselineYPos());
				oldSeries.add(oldAverSeries);
				chartABR.addSeries(oldSeries.get(oldSeries.size()-1));
			}
            RearrangeCurves();
            chartABR.redraw();
            if (printBtn!=null) {
                printBtn.setEnabled(true);
            }		
        }
	}
	
	/**
	 * Builds the screen: the Back handler, chart axes and the live series, patient and exam
	 * header, ear colours, touch and pinch handling, and both progress bars. It must run before
	 * setMode and before any code that reads chartABR or oldSeries.
	 */
	private void initInterface() {
		setContentView(R.layout.abr_activity_layout);
		
		Button back = (Button) findViewById(R.id.buttonBack);
		back.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				if (!backButtonPressed) {
					backButtonPressed=true;
					// Asks to save when a new exam has at least one saved curve, or when a browsed
					// exam has edited tips or curves; otherwise it closes at once.
					if ( (getMode()!=Modes.browsing && trialsList.size()!=0) || (getMode()==Modes.browsing && hasChanges ) )  {
						AlertDialog dialog=HistoryActivity.setAlertDialog(
								ABR_Activity.this, 
								getString(R.string.confirm), 
								getString(R.string.save_exam),
								new DialogInterface.OnClickListener() {  
									public void onClick(DialogInterface dialog, int which) {
										// Saving ends the activity through onSaveBtnClick's
										// close(true).
										onSaveBtnClick(saveBtn);}
								}, 
								new DialogInterface.OnClickListener() {  
									public void onClick(DialogInterface dialog, int id) {
										close(true);
										finish();      				  
									}
								}
								);
						dialog.setCanceledOnTouchOutside(true);
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							// Cancelling the dialog re-arms the Back button.
							public void onCancel(DialogInterface d) { backButtonPressed=false; }
						});
						dialog.show();  
					} else {
						close(true);
						finish();     
					}
				}
			}
		});
		
		chartABR = (BaseChart) findViewById(R.id.baseChartABR);
		
		// Initial X range is 0..analysisEpochMs with a 2 ms grid; reInitChart repeats this after
		// each refit.
		chartABR.getBottomAxis().setMinMax(0, analysisEpochMs);
		chartABR.getBottomAxis().setForcedStep(2f);
		chartABR.getBottomAxis().setShowAxisLabels(false);
		chartABR.getLeftAxis().setMinMax(0, maxVisibleSpace);
		chartABR.getLeftAxis().setForcedStep(gridStepY);
		chartABR.getLeftAxis().setShowAxisLabels(false);
		chartABR.showCurveLabels = true;
		chartABR.setChartScalable(true);
		chartABR.setBackColor(Color.rgb(250,  250,  250));
		
		// Kept hidden while choosing the first intensity; setMode shows it on entering any mode
		// other than examing.
		chartABR.setVisibility(View.INVISIBLE);	
		
		traceABAverageSeries = new ChartSeries();
		traceABAverageSeries.setVisible(true);
		traceABAverageSeries.setPointStyle(PointStyle.None);
		traceABAverageSeries.setStrokeWidth(2);

		// The live curve is chart series 0, so saved curves sit at chart index i + 1 for oldSeries
		// index i; deleteSeries relies on that offset.
		chartABR.addSeries(traceABAverageSeries);
		
		abrDescriptionTextView = (TextView)findViewById(R.id.abrDescriptionTextView);
		patientTextView = (TextView)findViewById(R.id.patientTextView);
		long patientId;
		if (examData!=null) {
			patientId = examData.getPatientId();
		} else {
			patientId = Patient.getSelectedPatientId();
		}
		
		patientTextView.setVisibility(View.GONE);
		// A patient id of -1 means none is selected, and the header line stays hidden.
		if (patientId>-1L) {
			Patient patient = Patient.readFromDb(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()), patientId);
			if (patient!=null) {
				patientTextView.setText(patient.getDisplayValue());
				patientTextView.setVisibility(View.VISIBLE);
			}
		}
		
		int ear = -1;
		Date date =null;
		
		if (examData!=null) {
			ear = examData.getEar();
			date = new Date(examData.getDate());
		} else if (checkupTemplate != null) {
			ear = checkupTemplate.ear;
		}
		
		
		
		if (ear<0) {
			abrDescriptionTextView.setVisibility(View.GONE);
		} else {
			// Ear 0 is titled right and any other value left, matching the print's ear row.
			String testString = getResources().getString(ear==0 ? R.string.abr_r:R.string.abr_l);
			
			if (date!=null)testString += 
					" (" + PatientEditActivity.getDateString(date) + " " + DateFormat.getTimeFormat(this).format(date) +")";
			
			abrDescriptionTextView.setText(testString);
			abrDescriptionTextView.setVisibility(View.VISIBLE);
		}
		
		// Ear 0 gets red tones and any other value blue tones; seriesColorB is the colour of
		// active curves.
		if (ear==0 ) {
			seriesColorA = Color.rgb(160, 50, 0);
			seriesColorB = Color.rgb(255, 0, 0);
		} else {
			seriesColorA = Color.rgb(50, 50, 200);
			seriesColorB = Color.rgb(0, 0, 255);
		}
			
		traceABAverageSeries.setColor(seriesColorB);
		oldSeries = new LinkedList<ChartSeries>();
		
		ScrollView sw = (ScrollView) findViewById(R.id.scrollViewChart);
		// Touches are routed to onTouch, which decides whether to pass them on to the ScrollView
		// for scrolling.
		sw.requestDisallowInterceptTouchEvent(true);
		sw.setOnTouchListener(this);
		sw.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
		scaleGestureDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleListener());

		ColouredProgress pbProgres = (ColouredProgress)findViewById(R.id.progressBarABRRecorder);
		pbProgres.setSplitter(-1);
		pbProgres.setSplitterColor(getResources().getColor(R.color.splitterColor));
		pbProgres.setRightColor(getResources().getColor(R.color.chartGreen));
		pbProgres.setProgress(0);

		ColouredProgress pbCurrentValue = (ColouredProgress)findViewById(R.id.progressBarABRCurrentValue);
		pbCurrentValue.setMax(100);
		// The splitter at 50 % of the noise bar corresponds to half of noiseMaxLevel, that is 20
		// at the default 40.
		pbCurrentValue.setSplitter(50);
		pbCurrentValue.setSplitterColor(getResources().getColor(R.color.splitterColor));
		pbCurrentValue.setLeftColor(getResources().getColor(R.color.chartGreen));
		pbCurrentValue.setRightColor(Color.RED);
		
		pbCurrentValue.setProgress(0);
		
	}
	
	private Button saveBtn;
	
	/**
	 * Sets up the curve tab and a latency table tab. The table is rebuilt each time tab 1 is
	 * opened, so it reflects the tips on the chart at that moment.
	 */
	private void initTabs(){
		TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
		if (tabHost!=null) {
			tabHost.setup();
			 
			TabHost.TabSpec tabSpec = tabHost.newTabSpec("tag1");
			tabSpec.setIndicator(createTabView(this, getString(R.string.abr_title)));
		
			tabSpec.setContent(R.id.tab1);
			tabHost.addTab(tabSpec);
			
			tabSpec = tabHost.newTabSpec("tag2");
			tabSpec.setIndicator(createTabView(this, getString(R.string.abr_table_title)));
			tabSpec.setContent(R.id.tab2);
			tabHost.addTab(tabSpec);
			
			tabHost.setCurrentTabByTag("tag1");
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

				@Override
				public void onTabChanged(String arg0) {
					if(tabHost.getCurrentTab()==1){
						LinearLayout tabLayout = (LinearLayout) findViewById(R.id.latencyTable);
						LinearLayout rowLayout;
						tabLayout.removeAllViews();

						// Rows run from the highest distinct intensity down. Each row has three
						// columns for peaks I, III and V, showing latency to two decimals, or
						// blank when there is no tip.
						for (int i=sortedIntensities.size()-1; i >= 0; i--) {

							rowLayout = new LinearLayout(getApplicationContext());
							rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							rowLayout.setOrientation(LinearLayout.HORIZONTAL);
							rowLayout.setWeightSum(4f);

							final int intensity = sortedIntensities.get(i);

							TextView textViewIntensity = new TextView(getApplicationContext());
							textViewIntensity.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f));
							textViewIntensity.setText(String.valueOf(intensity));
							rowLayout.addView(textViewIntensity);
							
							for (int j = 0; j < 3; j++) {
								TextView textViewLatency = new TextView(getApplicationContext());
								textViewLatency.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, .8f));
								textViewLatency.setText(String.valueOf(intensity));
								rowLayout.addView(textViewLatency);

								ChartTip tip = chartABR.getTip(intensity, j*2+1);
								if(tip != null){
									float latency = tip.getLatency();
									textViewLatency.setText(String.format("%.2f", latency));
								} else {
									textViewLatency.setText("");
								}
							}
							tabLayout.addView(rowLayout);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Inflates the custom tab header with the given caption.
	 */
	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabwidget_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}
	
	/**
	 * Refits the vertical axis to the current curves with a 10-unit margin and sizes the chart at
	 * 3.75 px per unit, with a floor of 295. For example, minY −5 and maxY 90 give −15..100 and
	 * 115 × 3.75 = 431 px.
	 */
	private void reInitChart() {
		chartABR = (BaseChart) findViewById(R.id.baseChartABR);
		chartABR.getBottomAxis().setMinMax(0, analysisEpochMs);
		chartABR.getBottomAxis().setForcedStep(2f);
		chartABR.getBottomAxis().setLabelFormat("%.0f");
		
		ViewGroup.LayoutParams params = chartABR.getLayoutParams();
		int chartMin = (int) (minY-10);
		int chartMax = (int) (maxY+10);
		
		chartABR.getLeftAxis().setMinMax(chartMin, chartMax);
		params.height=(int)((chartMax-chartMin)*3.75);
		
		// minimum chart height
		if (params.height < 295) {
			params.height = 295;
		}
		chartABR.setLayoutParams(params);
		chartABR.getLeftAxis().setForcedStep(gridStepY);
		chartABR.getLeftAxis().setShowAxisLabels(false);
		chartABR.showCurveLabels = true;
		chartABR.setChartScalable(true);
		chartABR.setBackColor(Color.rgb(250,  250,  250));
		
		if (getMode()==Modes.curveRecording) {
			isScrollNeeded=true; 
		}
	}
	
	private int screenHeight=225;
	/**
	 * Scrolls so that chart pixel pY sits mid-window. The arithmetic reduces to a scroll position
	 * of roughly pY − screenHeight / 2; with screenHeight 225 and pY 400 the view scrolls to 287.
	 */
	private void scrollToCenter(final float pY) {
		final ScrollView sw = (ScrollView) findViewById(R.id.scrollViewChart);
        final Rect visibleArea = new Rect();
        sw.getDrawingRect(visibleArea);
        final int trueBottom = visibleArea.top+screenHeight;
        final int newScrollY = (int) ( (trueBottom - visibleArea.top) / 2 - (trueBottom - pY) );
        
        sw.post(new Runnable() { 
        	public void run() { 
        		sw.scrollTo(0, visibleArea.top+newScrollY); 
        	} 
        });
		// Cleared so updateInterface scrolls only once for each reInitChart that requested it.
		isScrollNeeded=false;
	}

	/**
	 * Impedance check for a new ABR exam; its result returns under IMPEDANCE_CHECK.
	 */
	protected void startImpedance() {
		final Intent impedanceIntent = new Intent(ABR_Activity.this, TestImpedance.class);
        impedanceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		impedanceIntent.putExtra("NASCREEN_CHECKUP_TEMPLATE", checkupTemplate);
		impedanceIntent.putExtra("testType", Exam.TestType.ABR);
		startActivityForResult(impedanceIntent, IMPEDANCE_CHECK);
	}
	
	protected void startSealControl() {
		final Intent i = new Intent(ABR_Activity.this, SealControlActivity.class);
		i.putExtra("NASCREEN_CHECKUP_TEMPLATE", checkupTemplate);
		// The nHL-to-SPL offset is handed to seal control as the gain it should reach.
		i.putExtra("REQUIRED_GAIN", (double) dB_nHL_to_SPL);
		startActivityForResult(i, SEAL_CONTROL);
	}

	private void startHeadphonesCheck() {
	    final Intent startIntent = new Intent(ABR_Activity.this, TestContraEarphones.class);
	    startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(startIntent, HEADPHONES_CHECK);
    }
	
	/**
	 * Uses the impedance request code, so its result takes the IMPEDANCE_CHECK branch.
	 */
	protected void startCalibration() {
		final Intent impedanceIntent = new Intent(ABR_Activity.this, TestImpedance.class);
		startActivityForResult(impedanceIntent, IMPEDANCE_CHECK);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case IMPEDANCE_CHECK:
			if ( resultCode==Activity.RESULT_CANCELED ) {
				close(false);
				return;
			} else {
				// Missing values default to 999, which the printout shows as an electrode break
				// because it prints numbers only below 500.
				zpValue = data.getDoubleExtra("ZP_VALUE", 999);
				zmValue = data.getDoubleExtra("ZM_VALUE", 999);
				zgValue = data.getDoubleExtra("ZG_VALUE", 999);
			}
			ABRCalibrationTemplate abrTemplate = ABRCalibrationTemplateManager.getInstance().getTemplate(checkupTemplate.ABR_stimulator_type); 
			HeadphonesCalibrationSettings contraTemplate = checkupTemplate.ABR_stimulator_type.startsWith(
					HeadphonesCalibrationSettings.TYMP_HEADPHONES_CALIBRATION_SETTINGS_PREFIX)
					? HeadphonesCalibrationSettings.GetCalibrationTemplate(getContraTemplateId()) : null;
			// A new exam with a known ABR calibration template or headphone template skips seal
			// control and starts at once; any other stimulator goes through seal control first.
			if (DEBUG_SKIP_SEAL_CONTROL || (examData == null && (abrTemplate != null || contraTemplate != null)) ) {
				startExam();
			}else {
				startSealControl();
			}
			break;
		case SEAL_CONTROL:
			// A missing result intent counts as a failed seal, so the activity closes with
			// RESULT_CANCELED.
			final boolean seal_ok = data != null && data.getBooleanExtra("SEAL_ACTIVITY_SEAL_PASSED", false);
			if (!seal_ok){
				setResult(RESULT_CANCELED);
				close(true);
				return;
			} 
			// startExam runs initParams next. initParams overwrites hardwareGain for headphone and
			// calibration-template stimulators and subtracts 14 from it for chirp on
			// ABRCalibration_template0; otherwise this measured value stands.
			hardwareGain = data.getDoubleExtra("HARDWARE_GAIN",dB_nHL_to_SPL);
			startExam();
			break;
		case BT_ENABLE:
			if (resultCode==Activity.RESULT_OK) {
				doPrint();
			}
			break;
		case HEADPHONES_CHECK:
			if (resultCode==Activity.RESULT_CANCELED) {
				close(false);
				return;
			} else {
				startImpedance();
			}
			break;			
		}
	}
	
	/**
	 * The id in a headphone stimulator key, the template's place among the calibration files; 0,
	 * the default template, once that template is gone, as AR and Decay take it.
	 */
	private long getContraTemplateId() {
		// Parses the text after the prefix as a number, so a key ending in "3" gives id 3. A
		// non-numeric suffix throws NumberFormatException.
		long id = Long.parseLong(checkupTemplate.ABR_stimulator_type.substring(HeadphonesCalibrationSettings.TYMP_HEADPHONES_CALIBRATION_SETTINGS_PREFIX.length()));
		return HeadphonesCalibrationSettings.isCalibrationTemplateExists(id) ? id : 0;
	}

	/**
	 * initParams must run first because initInterface and initBuffers size the chart and arrays
	 * from its sample counts. Entering examing then opens the intensity dialog for the first
	 * curve.
	 */
	private void startExam() {
		initParams();
		initInterface();    
		initTabs();
		initBuffers();
		
		//we don't wish to allow the device to shut off
		getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		
		setMode(Modes.examing);
		onNewProbeButtonClick(null);
	}	
	
	/**
	 * Peak toggle buttons carry their peak number (1, 3 or 5) as a tag and are also found by the
	 * id name "buttonPeak" plus that number. Choosing one shows that peak's latency for the
	 * selected intensity.
	 */
	public void onTogglePeakClicked(View view) {
		ToggleButton button = (ToggleButton) view;
		final int prevButtonId = getResources().getIdentifier("buttonPeak"+String.valueOf(currentPeakNumber), 
				"id", 
				getApplicationContext().getPackageName());
		final ToggleButton prevButton = (ToggleButton) findViewById(prevButtonId);
		
		if (button.isChecked()) {
			currentPeakNumber = Integer.parseInt(button.getTag().toString());
			TextView label = (TextView) findViewById(R.id.textViewVPeakLatency);
			final ChartTip chartTip = chartABR.getTip(selectedLabelIntensity, currentPeakNumber);
			
			if (chartTip!=null) {
				label.setText(
						String.format(getString(R.string.abr_peak_latency_title), chartTip.getPeakSymbol()) + " " + String.format("%.2f", chartTip.getLatency())
						);
			} else {
				label.setText("");
			}
		}
		
		// Clicking the already selected peak re-checks it, so one peak button always stays on.
		if (button!=prevButton) {
			prevButton.setChecked(false);
		} else {
			prevButton.setChecked(true);
		}
	}
	
	/**
	 * Runs startABRtest off the UI thread, because opening and programming the device can block.
	 */
	private class startABRAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			startABRtest();
			return null;
		}
		
	}

	/**
	 * Starts the watcher thread first, so it is running before any epoch arrives. It then opens
	 * and programs the device under deviceLock and selects the electrode input. Finally it starts
	 * acquisition and the input thread that calls deviceCallback.
	 */
	private void startABRtest() {
		examData = null;
		powerOnCounter=0;
		final Date startDate = new Date();
		startABRTime = startDate.getTime();
		
		// start watcher thread 
		watcherThread = new Thread(watcher);
		watcherThread.start();

		deviceLock.lock();
		try {
			Log.e("ABR_activity", "startABRTest()");
			NasAdapter.getNasCommonInterface().openDevice();
			// Headphone stimulus codes turn side stimulation off on the device's tympanometry
			// interface.
			if (stimType == 8 || stimType == 12) { 
				NasAdapter.getNasTympInterface().setSideStim(false); 
			}
			// The device gets the first curve's intensity plus the calibration gain; 60 with a
			// gain of 10 is sent as 70.
			NasAdapter.getNasABRInterface().setABRStimul(intensities.get(0)+(int)hardwareGain, stimType, 3);
			// Epoch and period both equal one stimulus period, so each buffer passed to
			// deviceCallback holds exactly one epoch.
			NasAdapter.getNasABRInterface().setEpocha(stimPeriodSamples);
			NasAdapter.getNasABRInterface().setPeriod(stimPeriodSamples);
			this.deviceThreadsStarted=true;
		} finally {
			deviceLock.unlock();
		}

		// Left ear (1) with electrode scheme 1 selects the other input (switchInput(false)); every
		// other combination uses switchInput(true).
		if (checkupTemplate!=null && ( checkupTemplate.ear==1 && checkupTemplate.ABR_electrode_scheme==1)) {
			NasAdapter.getNasABRInterface().switchInput(false);
		} else {
			NasAdapter.getNasABRInterface().switchInput(true);
		}
		
		
		NasAdapter.getNasABRInterface().startElectroIN();
		
		// start device input thread 
		NasAdapter.getNasCommonInterface().startInThread(deviceCallback);
		Log.d("ABR", "ABR test started");
	}
	
	/**
	 * Called for every new curve: it allocates zeroed work arrays sized from initParams, empties
	 * calcQueue (dropping epochs still waiting) and resets the epoch count, the A/B buffers and
	 * the Fsp list.
	 */
	private void initBuffers() {
		// epochs
		epochTemp = new double[stimPeriodSamples];
		Arrays.fill(epochTemp, 0.);   
		
		
		epochTempFiltered = new double[stimPeriodSamples];
		Arrays.fill(epochTempFiltered, 0.);
		
		actualEpoch = new double[analysisEpochSamples];
		Arrays.fill(actualEpoch,0.);

		// for overall graph and Fsp, Rnt etc. calcs
		ABAverage = new double[analysisEpochSamples];
		Arrays.fill(ABAverage,0.);
		
		calcQueue = new LinkedList<int[]>();
		
		// The saved-trace list survives from curve to curve; it is created only for a new exam
		// with no list yet.
		if (examData==null && trialsList==null) {
			trialsList = new ArrayList<double[]>();
		}
		
		epochsRecorded=0;
		
		if (useWeightedAveraging) {
			bufferA = new WeightedAveraging(analysisEpochSamples);
			bufferB = new WeightedAveraging(analysisEpochSamples);
		} else {
			bufferA = new Averaging(analysisEpochSamples);
			bufferB = new Averaging(analysisEpochSamples);
		}
		
		// Initial capacity only; the list grows beyond 2000 epochs if needed.
		fspPoints = new ArrayList<Double>(2000);
		
		filterHP = new IIRFilterDouble( NasFiltersCoeff.HP_100_FS46875_A, NasFiltersCoeff.HP_100_FS46875_B );
		
		if (checkupTemplate!=null) {
			if (checkupTemplate.ABR_filter_type==0) {
				filterLP = new FIRFilterDouble(NasFiltersCoeff.LP_1500_FS46875);
			} else {
				filterLP = new FIRFilterDouble(NasFiltersCoeff.LP_3000_FS46875);
			}
		}        
	}
	
	// parameters initialization
	private void initParams() {
		// Browsing mode restores timing, intensities, traces and tips from the stored exam. A new
		// exam reads the checkup template and derives the stimulus code and calibration gain from
		// the stimulator type. Both paths then recompute the sample counts and the response region
		// from samplingFreq and stimRate.
		if (examData!=null) {
			// these parameters are needed when show an exam from ABRExam
			ABRExam.ABRTestSettings settings = examData.getTestSettings();
			// In browsing mode the start time becomes the time of opening, not the stored exam
			// date.
			final Date startDate = new Date();
			startABRTime = startDate.getTime();
			stimRate = settings.getStimRate();
			samplingFreq = settings.getSamplingFreq();
			final int[] intsArray = settings.getIntensities();
			for (int i=0; i<intsArray.length; i++) {
				intensities.add(intsArray[i]);
			}
			trialsList = examData.getTestData().getTraces();
			tipsArray = examData.getTestData().getTipsPlaces();
		} else {
			// these parameters are needed when starting new exam
			useWeightedAveraging = checkupTemplate.ABR_weighted_averaging;
			stimRate = checkupTemplate.ABR_frequency_value;
            // Headphone stimulators take their gain from the headphone template as the calibration
            // coefficient plus the HL coefficient for click or chirp.
            if (checkupTemplate.ABR_stimulator_type.startsWith("TYMP_HEADPHONES_CALIBRATION_SETTINGS_")) {
                final HeadphonesCalibrationSettings template =
                        HeadphonesCalibrationSettings.GetCalibrationTemplate(getContraTemplateId());
                if (checkupTemplate.ABR_stimulus_type==0) {
                    stimType=8;
                    hardwareGain = template.calibrationCoeffClick + template.calibrationCoeffHLClick;
                } else {
                    stimType=12;
                    hardwareGain = template.calibrationCoeffChirp + template.calibrationCoeffHLChirp;
                }
            } else if (checkupTemplate.ABR_stimulator_type.equals("ABRCalibration_template0")){
                stimType=0;
                if (checkupTemplate.ABR_stimulus_type==1) {
                    stimType |=4; // chirp
                    hardwareGain-=14;
                }
            } else {
                ABRCalibrationTemplate calibrTemplate = ABRCalibrationTemplateManager.getInstance().
                        getTemplate(checkupTemplate.ABR_stimulator_type);
    			
    			if (calibrTemplate!=null) {
    				// A calibration template uses code 1 for ear 0 and 3 otherwise; chirp adds bit
    				// 4, giving 5 or 7. The gain is the SPL plus HL coefficient for that stimulus
    				// and ear side.
    				stimType=checkupTemplate.ear==0 ? 1 : 3;
    				
    				if (checkupTemplate.ABR_stimulus_type==1) {
    					stimType |=4; // chirp
    					hardwareGain = 
    						checkupTemplate.ear==0 ? 
    								calibrTemplate.getCoefficient(ABRCalibrationTemplate.CoeffType.SPL, ABRCalibrationTemplate.StimulusType.Chirp, ABRCalibrationTemplate.EarSide.Right) + calibrTemplate.getCoefficient(ABRCalibrationTemplate.CoeffType.HL, ABRCalibrationTemplate.StimulusType.Chirp, ABRCalibrationTemplate.EarSide.Right)
    								:
    									calibrTemplate.getCoefficient(ABRCalibrationTemplate.CoeffType.SPL, ABRCalibrationTemplate.StimulusType.Chirp, ABRCalibrationTemplate.EarSide.Left) + calibrTemplate.getCoefficient(ABRCalibrationTemplate.CoeffType.HL, ABRCalibrationTemplate.StimulusType.Chirp, ABRCalibrationTemplate.EarSide.Left);
    				} else {
    					hardwareGain = 
    						checkupTemplate.ear==0 ? 
    								calibrTemplate.getCoefficient(ABRCalibrationTemplate.CoeffType.SPL, ABRCalibrationTemplate.StimulusType.Click, ABRCalibrationTemplate.EarSide.Right) + calibrTemplate.getCoefficient(ABRCalibrationTemplate.CoeffType.HL, ABRCalibrationTemplate.StimulusType.Click, ABRCalibrationTemplate.EarSide.Right)
    								:
    									calibrTemplate.getCoefficient(ABRCalibrationTemplate.CoeffType.SPL, ABRCalibrationTemplate.StimulusType.Click, ABRCalibrationTemplate.EarSide.Left) + calibrTemplate.getCoefficient(ABRCalibrationTemplate.CoeffType.HL, ABRCalibrationTemplate.StimulusType.Click, ABRCalibrationTemplate.EarSide.Left);
    				} // chirp
                }
            }
            
			maxEpochs=checkupTemplate.ABR_stimulus_count;
			
			// The artifact is taken as 1 ms for click (type 0) and 2 ms otherwise, rounded up to
			// whole samples.
			final double stimArtifactDuration = (checkupTemplate.ABR_stimulus_type==0) ? 0.001 : 0.002;
			artifactSamplesCount = (int)Math.ceil(stimArtifactDuration * samplingFreq);
		}
		
		// calc params for functions computing
		stimPeriodSamples = Math.round(  (int)( (1./stimRate) * samplingFreq ) );
		analysisEpochSamples = (int) Math.round(   analysisEpochMs / 1000. * samplingFreq  );
		epochsToRecalc =  (int) (recalcEveryNSeconds * samplingFreq) / stimPeriodSamples;
		// At high rates the window is clamped to one period; at 80 /s the period is (int)585.9 =
		// 585 samples, so the window shrinks from 703 to 585 (about 12.5 ms).
		if (analysisEpochSamples >= stimPeriodSamples) {
			analysisEpochSamples = stimPeriodSamples;
		}
		
		// start and end of response for Rnt in samples
		beginSample = Math.round(STAT_PARAMS_REGION_BEGIN * (float) samplingFreq);
		endSample = Math.round(STAT_PARAMS_REGION_END * (float) samplingFreq);
		middleSample = Math.round(0.5f * (beginSample + endSample));
		
		// check
		// correction - as it should be inside the bounds
		if (beginSample < 0) beginSample = 0;                               
		// Keeps the response region inside a clamped window; at 585 samples, endSample 469 is
		// still within it.
		if (endSample > analysisEpochSamples) endSample = analysisEpochSamples;
	}
	
	/**
	 * Intensity whose curve label was touched, or -1 when no label is selected.
	 */
	private int selectedLabelIntensity = -1;
	/**
	 * The tip that existed before editing began; onCancelTipButtonClick puts it back.
	 */
	private ChartTip prevTip=null;
	
	/**
	 * Mode before the last change. Save and cancel of a tip return to it, and RearrangeCurves
	 * loads stored tips only while it is starting.
	 */
	private Modes prevMode=null;
	/**
	 * Cycles through states when two curves share the selected intensity: 1 keeps both labelled, 2
	 * labels only the earlier curve, 3 only the later one. onDeleteTipButtonClick uses it to pick
	 * which curve to delete.
	 */
	private int tipMode=0;
	private boolean hasChanges=false;
	
	/**
	 * Outside tipPlacing, a touch on a curve label selects that intensity, enters tipPlacing and
	 * makes sure peak V has a tip. Inside tipPlacing, a touch in the plot moves the current peak
	 * to the nearest point in time. A release outside the plot, when the intensity has two curves,
	 * cycles tipMode. Pinch events go to the scale detector first.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// touch handling
		scaleGestureDetector.onTouchEvent(event);
		
		final PointF touchPoint = new PointF();
		float latency = 0;
		ScrollView sw = (ScrollView) findViewById(R.id.scrollViewChart);
		touchPoint.y-=sw.getScrollY();
		// Converts the touch to chart coordinates, adding the scroll offset because the chart is
		// taller than the ScrollView.
		chartABR.getChartPoint(event.getX(), event.getY()+sw.getScrollY(), touchPoint);
		
		if (getMode()==Modes.examing || getMode()==Modes.finishing || getMode()==Modes.browsing) {
			
			// Returns -1 when the touch is not on a curve label, and then nothing else happens in
			// this branch.
			selectedLabelIntensity = chartABR.getSelectedLabelIntensity(event.getX(), event.getY()+sw.getScrollY());
			
			if (selectedLabelIntensity!=-1) {
				setMode(Modes.tipPlacing);
				tipMode=0;
				
				prevTip = chartABR.getTip(selectedLabelIntensity, currentPeakNumber);
				
				// With no tips yet, a provisional tip is placed at about 6 ms, using the average
				// height of the curves at that intensity.
				if (!chartABR.intensityHasTip(selectedLabelIntensity)) {
					float yPos = 0;
					float xPos = 0;
					int k=0;
					int pointIndex=-1;
					int seriesIndex=-1;
					
					for (int i = 0; i < oldSeries.size(); i++) {
						ChartSeries chartSeries = oldSeries.get(i);
						if (chartSeries.getIntFromLabelText()==selectedLabelIntensity) {
							// Maps 6 ms to a decimated point: with 176 points, (int)(6 / 15 × 176
							// − 1) = (int)69.4 = 69. xPos comes from that point, though the shown
							// latency is set to exactly 6.
							pointIndex = (int) (6.0/analysisEpochMs * chartSeries.getCount()-1);
							ChartPoint p = chartSeries.getPoint(pointIndex);
							seriesIndex = i;
							xPos = p.getX(); // point at 6 ms
							yPos += p.getY();
							k++;
						}
					}
					
					latency = 6f;
					seriesY = oldSeries.get(seriesIndex).getBaselineYPos();
					// Dividing by k centres the tip between two curves of the same intensity.
					chartABR.addTip(new ChartTip(xPos, yPos/k, markerColor, 40, 2, selectedLabelIntensity, latency, pointIndex, currentPeakNumber));
				} else {
					ChartTip currentTip = chartABR.getTip(selectedLabelIntensity, currentPeakNumber);
					if (currentTip!=null) {
						latency=currentTip.getLatency();
						// Centres the view on the first curve recorded at the tip's intensity.
						seriesY = oldSeries.get(intensities.indexOf(currentTip.getIntensity())).getBaselineYPos();

					} 
				}
				final PointF tempPoint = new PointF();
				chartABR.getPixelCoords(0, seriesY, tempPoint);
				scrollToCenter(tempPoint.y);
				
				TextView label = (TextView) findViewById(R.id.textViewVPeakLatency);
				
				label.setText( String.format(getString(R.string.abr_peak_latency_title), "V") + " " + String.format("%.2f", latency) );
			}
			
		} else if (getMode()==Modes.tipPlacing) {
			
			// Only touches at a positive time are taken as placements; touches left of the axis
			// fall through to the tipMode branch.
			if (touchPoint.x > 0) {
				
				// The old position of the current peak is removed before the nearest point is
				// searched for.
				if (chartABR.intensityHasTip(selectedLabelIntensity)) {
					chartABR.deleteTip(selectedLabelIntensity, currentPeakNumber);
				}
				
				double minDistance=Double.MAX_VALUE;
				int pointIndex=-1;
				ChartPoint selectedPoint=null;
				for (int i = 0; i < oldSeries.size(); i++) {
					ChartSeries chartSeries = oldSeries.get(i);
					if (chartSeries.getIntFromLabelText()==selectedLabelIntensity) {
						for (int j = 0; j < chartSeries.getCount(); j++) {
							ChartPoint currentPoint = chartSeries.getPoint(j);
							double dist = Math.abs(touchPoint.x - currentPoint.getX());
							if (minDistance > dist) {
								minDistance = dist;
								selectedPoint = new ChartPoint(currentPoint.getX(), currentPoint.getY());
								pointIndex=j;
								// Latency counts the point as the (j + 1)-th of the curve's
								// points; point 69 of 176 gives 70 / 176 × 15 ≈ 5.97 ms.
								// RearrangeCurves inverts this formula.
								latency = (float)(j+1) / (float)chartSeries.getCount() * analysisEpochMs;
							} else if (minDistance==dist && selectedPoint!=null) {
								selectedPoint.setXY(selectedPoint.getX(), (selectedPoint.getY()+currentPoint.getY())/2f);
							}
						}
					}
				}
				if (selectedPoint!=null) {
					TextView label = (TextView) findViewById(R.id.textViewVPeakLatency);
					ChartTip chartTip=new ChartTip(selectedPoint.getX(), selectedPoint.getY(), markerColor, 40, 2, selectedLabelIntensity, latency, pointIndex, currentPeakNumber);
					// A refused placement leaves the peak removed until a later touch places it or
					// cancel restores prevTip.
					if (tipPlaceAcceptable(chartTip)) {
						chartABR.addTip(chartTip);
						label.setText( String.format(getString(R.string.abr_peak_latency_title), chartTip.getPeakSymbol()) + " " + String.format("%.2f", latency) );
					}		
				}
			} else if (selectedLabelIntensity!=-1 && event.getAction()==MotionEvent.ACTION_UP &&
					intensities.indexOf(selectedLabelIntensity)!=intensities.lastIndexOf(selectedLabelIntensity)) {
				tipMode++;
				switch (tipMode) {
				case 1:
					break;
				case 2:
					oldSeries.get(intensities.lastIndexOf(selectedLabelIntensity)).setLabelText("");
					break;
				case 3:
					oldSeries.get(intensities.lastIndexOf(selectedLabelIntensity)).setLabelText(String.valueOf(selectedLabelIntensity));
					oldSeries.get(intensities.indexOf(selectedLabelIntensity)).setLabelText("");
					break;
				case 4:
					tipMode=1;
					oldSeries.get(intensities.indexOf(selectedLabelIntensity)).setLabelText(String.valueOf(selectedLabelIntensity));
					break;
				}
				resetColors();
			}
		}
		chartABR.redraw();
		
		// In tipPlacing the ScrollView gets no events, so a drag moves the tip and not the view;
		// the view is re-centred on the edited curve instead.
		if (getMode()!=Modes.tipPlacing) {
			sw.onTouchEvent(event);
		} else {
			final PointF tempPoint = new PointF();
			chartABR.getPixelCoords(0, seriesY, tempPoint);
			scrollToCenter(tempPoint.y);
		}
		
		return true;
	}
	
	private boolean tipPlaceAcceptable(ChartTip chartTip) {
		final ChartTip tip1 = chartABR.getTip(selectedLabelIntensity, 1);
		final ChartTip tip3 = chartABR.getTip(selectedLabelIntensity, 3);
		final ChartTip tip5 = chartABR.getTip(selectedLabelIntensity, 5);
		
		if (    (chartTip.getPeakNumber()==1 && (tip3==null || chartTip.getLatency() < tip3.getLatency())) 
				||
				(chartTip.getPeakNumber()==3 && (tip1==null || chartTip.getLatency() > tip1.getLatency()) && (tip5==null || chartTip.getLatency() < tip5.getLatency()) ) 
				||
				(chartTip.getPeakNumber()==5 && (tip3==null || chartTip.getLatency() > tip3.getLatency()) ) 
				) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Bounds of all plotted Y values. RearrangeCurves resets them and rebuilds them from every
	 * saved curve, updateInterface extends them with the live curve, and reInitChart reads them.
	 */
	private float minY = Float.MAX_VALUE, maxY = Float.MIN_VALUE;
	private boolean isScrollNeeded = false;
	
	// convert ArrayList<int> to list of chart series with measured levels
	private void RearrangeCurves() {
		// Stacks the saved curves by intensity and refits the chart. Each curve's baseline is
		// (rank among distinct intensities + 1) × chartSeriesSpace, its points are rebuilt from
		// trialsList at the current viewScale, and tip heights are resynced to the redrawn points.
		final HashSet <Integer>  intensitiesSet= new HashSet <Integer> (intensities);
		sortedIntensities.clear();
		sortedIntensities.addAll(intensitiesSet);
		Collections.sort(sortedIntensities);
		// Fewer than four distinct intensities share maxVisibleSpace evenly with one spare slot,
		// for example 80 / 3 ≈ 26.7 for two. Four or more use a fixed 20 and extend past the
		// visible space.
		if (sortedIntensities.size()<4) {
			chartSeriesSpace=maxVisibleSpace/ (float)(sortedIntensities.size()+1);
		} else {
			chartSeriesSpace = maxVisibleSpace/4;
		}
		minY = Float.MAX_VALUE;maxY = Float.MIN_VALUE;
		
		for (int i=0; i<oldSeries.size(); i++) {
			ChartSeries currentSeries = oldSeries.get(i);
			currentSeries.clear();
			final double[] trace = trialsList.get(i);
			// lastIndexOf on the sorted distinct list gives the rank; for intensities [60, 40,
			// 60], both 60 curves get rank 1 and a shift of 2 × 26.7 ≈ 53.3.
			final float currentYShift = (sortedIntensities.lastIndexOf(intensities.get(i))+1) * chartSeriesSpace;
			
			currentSeries.setBaselineYPos(currentYShift);
			currentSeries.setLabelText(String.valueOf(intensities.get(i)));
			
			for (int j=0; j<analysisEpochSamples; j++) {
				// Same every-fourth-sample decimation as the live curve, so a tip's point index
				// means the same point before and after saving.
				if (j%4==0) {
					final float yValue =  (float)(trace[j]*viewScale + currentYShift);
					ChartPoint pt = new ChartPoint( (float) ((float)j/samplingFreq*1000), yValue );
					currentSeries.addPoint(pt);	
					if (yValue > maxY) maxY = yValue;
					if (yValue < minY) minY = yValue;
				}
			}
			
			for (int k=0; k<3; k++) {
				// Only the first layout after opening a stored exam loads tipsArray; once prevMode
				// is no longer starting, tips already on the chart are kept and only their heights
				// are updated.
				if (getMode()==Modes.browsing && prevMode==Modes.starting
						&& tipsArray!=null && tipsArray[k] != null){
					final double currentLatency = tipsArray[k][i];
					if( currentLatency != -1) {
						// A latency in ms maps back to the plotted point it was placed on: tip
						// placement counts point j as the (j + 1)-th, so index = latency /
						// analysisEpochMs * point count - 1, rounded against float error.
						final int pointIndex = (int) Math.round(currentLatency/analysisEpochMs * currentSeries.getCount()) - 1;
						final ChartPoint currentPoint = currentSeries.getPoint(pointIndex);
						final ChartTip currentTip = chartABR.getTip(intensities.get(i), 2*k+1);
						if (currentTip!=null) {
							currentTip.setY( (currentTip.getY() + currentPoint.getY()) / 2f);
						} else {
							chartABR.addTip(new ChartTip(currentPoint.getX(), currentPoint.getY(), markerColor, 40, 2, intensities.get(i), 
									(float)currentLatency, pointIndex, 2*k+1));
						}
					}
				} else {
					final ChartTip tip = chartABR.getTip(intensities.get(i), 2*k+1);
					if (tip!=null) {
						// The first curve of an intensity puts the tip on its own point; a second
						// curve with the same intensity then moves it halfway to its own point.
						if (intensities.indexOf(intensities.get(i))==i) {
							tip.setY((currentSeries.getPoint(tip.getPointIndex()).getY()));
						} else {
							tip.setY((tip.getY() + currentSeries.getPoint(tip.getPointIndex()).getY())/2f);
						}
					}
				}
			}
		}
		
		reInitChart();
	}
	
	/**
	 * Colours curves by mode. While recording, all saved curves are grey; in tipPlacing only
	 * curves of the selected intensity stay coloured; examing, finishing and browsing colour them
	 * all.
	 */
	private void resetColors() {
		for (int i=0; i<oldSeries.size(); i++) {
			ChartSeries currentSeries = oldSeries.get(i);
			if (getMode()==Modes.curveRecording) {
				currentSeries.setColor(seriesColorC);
			} else if (getMode()==Modes.examing || getMode()==Modes.finishing || getMode()==Modes.browsing) {
				currentSeries.setColor(seriesColorB);
			} else if (getMode()==Modes.tipPlacing) {
				if (currentSeries.getIntFromLabelText()==selectedLabelIntensity) {
					currentSeries.setColor(seriesColorB);
				} else {
					currentSeries.setColor(seriesColorC);
				}
			}

		}
	}
	
	/**
	 * Pinch zoom for the vertical scale; it rebuilds the curves at the new viewScale.
	 */
	private class ScaleListener
	extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		private final static float maxGridStep = 40;
		private final static float minGridStep = 5;
	
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			
			float scaleFactor = detector.getScaleFactor();
			
			// Ignores factors within ±2 % so slight finger jitter does not relayout. A larger
			// factor always triggers a relayout, even when the grid limit blocks the change.
			if (scaleFactor>=1.02 || scaleFactor<=0.98) {
				final float newGrid = gridStepY*scaleFactor;
				if (newGrid < maxGridStep
						&& newGrid > minGridStep) {
					// Dividing scaleY and multiplying gridStepY by the same factor changes
					// viewScale by its square; a 1.1 pinch from 20 / 0.5 gives 22 / 0.4545 = 48.4
					// (from 40).
					scaleY= scaleY / scaleFactor;
					gridStepY *= scaleFactor;
					viewScale = gridStepY/scaleY;
				}
				
				RearrangeCurves();
				chartABR.redraw();
				return true;
			} else {
				return false;
			}
		}	
	}

	/**
	 * Starts a new curve at pIntensity. The intensity is appended (its index becomes
	 * currentSeriesIndex), recording mode is entered, the layout and buffers are reset, and the
	 * live series is placed in its slot. The first call starts the device through
	 * startABRAsyncTask; later calls only reprogram the stimulus and restart input.
	 */
	private void startRecording(final int pIntensity) {
		currentSeriesIndex++;
		intensities.add(pIntensity);
		setMode(Modes.curveRecording);
		
		// abrTestStartRequested makes the asynchronous device start happen once; later curves
		// reuse the open device.
		final boolean startDevice = !abrTestStartRequested;
		if (startDevice) {
			abrTestStartRequested = true;
			new startABRAsyncTask().execute();
		}	
		RearrangeCurves();
		// Runs after entering curveRecording, so epochs queued before this reset are dropped and
		// the new curve starts from empty buffers.
		initBuffers();
		// Forces one redraw so the live series appears at its baseline before the first
		// recalculation.
		hasRecalcHappened=true;
		hasEpochsForAnalysis=true;
		epochsRecorded=0;
		traceABAverageSeries.setLabelText(String.valueOf(pIntensity));
		traceABAverageSeries.setBaselineYPos((sortedIntensities.lastIndexOf(intensities.get(intensities.size()-1))+1) * chartSeriesSpace);
		isScrollNeeded=true;

		// Placeholder at the new curve's index, kept in step with intensities by deleteLastSeries
		// and deleteSeries.
		tipsPlaces.add(currentSeriesIndex, -1); // curve without any tips
		if (!startDevice) {
			NasAdapter.getNasABRInterface().setABRStimul(((int)hardwareGain+pIntensity), stimType, 3);
			// Makes deviceCallback skip buffers until the stimulus flag bit changes, so epochs
			// still produced at the previous intensity are not averaged into this curve.
			waitNewStimType = true;
			NasAdapter.getNasABRInterface().startElectroIN();
		} 
	}
	
	/**
	 * Starts at -1, so the first startRecording makes it 0. The device is started only once, on
	 * the first curve.
	 */
	private int currentSeriesIndex = -1;
	private boolean abrTestStartRequested = false;
	private ArrayList<Integer> tipsPlaces = new ArrayList<Integer>(); 
	
	/** Stop data analysis. */
	private void stopRecording() {
		// Stops device input while leaving the device open and the input thread running, so a
		// later startRecording can resume. Epochs still in calcQueue are dropped by the next
		// initBuffers.
		hasRecalcHappened=false;
		NasAdapter.getNasABRInterface().stopIN();
		hasEpochsForAnalysis=false;
	}
	
	/**
	 * Turns the live curve into a saved one. The guard is true only when the live curve has not
	 * been saved yet, so a repeated call adds nothing. The average is copied under averageLock
	 * because the watcher may still be writing it.
	 */
	private void saveLastSeries() {
		if (currentSeriesIndex == oldSeries.size()) {
			double[] copyToSave = new double[ABAverage.length];
			synchronized (averageLock) { System.arraycopy(ABAverage, 0, copyToSave, 0, ABAverage.length); }
			
			trialsList.add(copyToSave);
			
			ChartSeries oldAverSeries = new ChartSeries();
			oldAverSeries.setVisible(true);
			oldAverSeries.setPointStyle(PointStyle.None);
			oldAverSeries.setStrokeWidth(2);
			oldAverSeries.setColor(seriesColorB);
			oldAverSeries.setPoints(traceABAverageSeries.getPoints());
			oldAverSeries.setLabelText(traceABAverageSeries.getLabelText());
			oldAverSeries.setBaselineYPos(traceABAverageSeries.getBaselineYPos());
			oldSeries.add(oldAverSeries);
			chartABR.addSeries(oldSeries.get(oldSeries.size()-1));
			// The saved series keeps the live point list, and the live series gets a new empty
			// list, so the two no longer share points.
			traceABAverageSeries.setPoints(new ArrayList<ChartPoint>());
			
			chartABR.redraw();
		}
	}
	
	/**
	 * Discards the live curve. Only intensities and tipsPlaces gained an entry for it, so only
	 * those are trimmed; trialsList and oldSeries never held it.
	 */
	private void deleteLastSeries() {
		traceABAverageSeries.clear();
		intensities.remove(intensities.size()-1);
		tipsPlaces.remove(tipsPlaces.size()-1);
		currentSeriesIndex--;
	}
	
	/**
	 * Removes saved curve pIndex from every parallel list and from the chart. Tips are keyed by
	 * intensity, so they are deleted only when no other curve has the same intensity.
	 */
	private void deleteSeries(final int pIndex) {
		if (tipsPlaces!=null && tipsPlaces.size()>0 ) {
			tipsPlaces.remove(pIndex);
		}
		
		if (intensities.lastIndexOf(intensities.get(pIndex)) == intensities.indexOf(intensities.get(pIndex))) {
			chartABR.deleteTip(intensities.get(pIndex), 1);
			chartABR.deleteTip(intensities.get(pIndex), 3);
			chartABR.deleteTip(intensities.get(pIndex), 5);
		}
		
		oldSeries.remove(pIndex);
		trialsList.remove(pIndex);
		// Chart index is one higher because the live series occupies chart index 0.
		chartABR.removeSeries(pIndex+1);
		intensities.remove(pIndex);
		currentSeriesIndex--;
	}
	
	/**
	 * True when newIntensity occurs at most once. For [40, 60, 60], 40 or 80 is allowed but 60 is
	 * not, so at most two curves share an intensity.
	 */
	private boolean startRecordingAllowed(final int newIntensity) {
		return
		intensities.indexOf(newIntensity)==intensities.lastIndexOf(newIntensity);
	}
		
	private Modes mode = Modes.starting;
	
	/**
	 * examing waits for the next intensity, curveRecording averages a curve, tipPlacing edits
	 * peaks, finishing follows Stop, browsing shows a stored exam, and starting is the initial
	 * state.
	 */
	private enum Modes {examing, curveRecording, tipPlacing, finishing, browsing, starting} 
	
	private Modes getMode(){
		return mode;
	}
	
	/**
	 * On a real change it records prevMode and sets button visibility and layout heights for the
	 * new mode. It must run after initInterface, since every view is looked up here.
	 */
	private void setMode(final Modes pMode) {
		if (pMode != getMode()) {
			
			prevMode=mode;
			mode=pMode;
			
			final Button bSaveSeries = (Button) findViewById(R.id.buttonSaveSeries);
			final Button bDeleteSeries = (Button) findViewById(R.id.buttonDeleteSeries);
			final Button bNewProbe = (Button) findViewById(R.id.buttonNewProbe);
			final Button bStopExaming = (Button) findViewById(R.id.buttonStopExaming);
			final Button bBack = (Button) findViewById(R.id.buttonBack);
			final Button bSaveTip = (Button) findViewById(R.id.buttonSaveTip);
			final Button bCancelTip = (Button) findViewById(R.id.buttonCancelTip);
			final Button bDeleteTip = (Button) findViewById(R.id.buttonDeleteTip);
			final Button bSaveResults= (Button) findViewById(R.id.buttonSaveResults);
			final Button bPrintResults= (Button) findViewById(R.id.buttonPrintResults);
			final Button bCancelRecording= (Button) findViewById(R.id.buttonCancelRecording);
			
			final TextView fsp = (TextView) findViewById(R.id.textViewFsp);
			final TextView rn = (TextView) findViewById(R.id.textViewRNL);
			final TextView fspLabel = (TextView) findViewById(R.id.textViewFspLabel);
			final TextView rnLabel = (TextView) findViewById(R.id.textViewRNLLabel);
			final LinearLayout VPeakLatency = (LinearLayout) findViewById(R.id.linLayLatency);
			final ViewGroup.LayoutParams latencyPar = VPeakLatency.getLayoutParams();
			RelativeLayout peaksLayout = (RelativeLayout) findViewById(R.id.layoutPeaks);
			ToggleButton peakIbutton = (ToggleButton) findViewById(R.id.buttonPeak1);
			ToggleButton peakIIIbutton = (ToggleButton) findViewById(R.id.buttonPeak3);
			ToggleButton peakVbutton = (ToggleButton) findViewById(R.id.buttonPeak5);
			ScrollView scrollChart = (ScrollView) findViewById(R.id.scrollViewChart);
			BaseChart baseChartABR = (BaseChart) findViewById(R.id.baseChartABR);
			ViewGroup.LayoutParams scrollPar=scrollChart.getLayoutParams();
			ViewGroup.LayoutParams chartPar=baseChartABR.getLayoutParams();
			// Default heights; recording (225) and tip placing (275) override them, and
			// screenHeight follows for scrollToCenter.
			scrollPar.height=320;
			chartPar.height=320;
			
			if (pMode==Modes.examing) {
				bNewProbe.setEnabled(true);
				bNewProbe.setVisibility(View.VISIBLE);
				bStopExaming.setVisibility(View.VISIBLE);			
			} else {
				bNewProbe.setVisibility(View.INVISIBLE);
				bStopExaming.setVisibility(View.INVISIBLE);
				if ( chartABR.getVisibility() == View.INVISIBLE ) {
					chartABR.setVisibility(View.VISIBLE);
				}
			}
			
			if (pMode==Modes.curveRecording) {
				bSaveSeries.setVisibility(View.VISIBLE);
				bDeleteSeries.setVisibility(View.VISIBLE);
				bBack.setVisibility(View.INVISIBLE);
				bCancelRecording.setVisibility(View.VISIBLE);
				scrollPar.height=225;
				chartPar.height=225;
				screenHeight=225;
			} else {
				bSaveSeries.setVisibility(View.INVISIBLE);
				bDeleteSeries.setVisibility(View.INVISIBLE);
				bCancelRecording.setVisibility(View.INVISIBLE);
				bBack.setVisibility(View.VISIBLE);
				fsp.setText("-");
				rn.setText("-");
			}
		
			if (pMode==Modes.tipPlacing) {
				bCancelTip.setVisibility(View.VISIBLE);
				bBack.setVisibility(View.INVISIBLE);
				bSaveTip.setVisibility(View.VISIBLE);
				bDeleteTip.setEnabled(true);
				bDeleteTip.setVisibility(View.VISIBLE);
				fsp.setVisibility(View.INVISIBLE);
				rn.setVisibility(View.INVISIBLE);
				fspLabel.setVisibility(View.INVISIBLE);
				rnLabel.setVisibility(View.INVISIBLE);
				VPeakLatency.setVisibility(View.VISIBLE);
				peaksLayout.setVisibility(View.VISIBLE);
				peakIbutton.setChecked(false);
				peakIIIbutton.setChecked(false);
				currentPeakNumber = 5;				
				peakVbutton.setChecked(true);
				scrollPar.height=275;
				chartPar.height=275;
				latencyPar.height=18;
				screenHeight=275;
			} else {
				bCancelTip.setVisibility(View.INVISIBLE);
				bSaveTip.setVisibility(View.INVISIBLE);
				bDeleteTip.setVisibility(View.INVISIBLE);
				bBack.setVisibility(View.VISIBLE);
				VPeakLatency.setVisibility(View.INVISIBLE);
				peaksLayout.setVisibility(View.INVISIBLE);
				fsp.setVisibility(View.VISIBLE);
				rn.setVisibility(View.VISIBLE);
				fspLabel.setVisibility(View.VISIBLE);
				rnLabel.setVisibility(View.VISIBLE);
				latencyPar.height=0;
				chartABR.resetLabelSelection();
			}
			
			if (pMode==Modes.finishing || pMode==Modes.browsing) {
				bPrintResults.setVisibility(View.VISIBLE);
				bSaveResults.setVisibility(View.VISIBLE);
				
			} else {
				bPrintResults.setVisibility(View.INVISIBLE);
				bSaveResults.setVisibility(View.INVISIBLE);
			}
			
			baseChartABR.setLayoutParams(chartPar);
			scrollChart.setLayoutParams(scrollPar);
			VPeakLatency.setLayoutParams(latencyPar);
		}
		
		// Runs even when the mode is unchanged, so calling setMode with the current mode is a way
		// to relayout and recolour the chart.
		RearrangeCurves();
		resetColors();
		chartABR.redraw();
	}

	
/******************************************************************************************************
 *************************  START PRINTING SECTION    *************************************************
 ******************************************************************************************************/
	
	private void doPrint(){
	     // PrinterHelper calls back here to render the page bitmap and to get the exam to print,
	     // which is examData as last built by prepareExamData.
	     PrinterHelper printHelper = new PrinterHelper(this);
	     printHelper.startPrint(new PrinterHelper.PrintAction(){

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
	               return ABR_Activity.this;
	          }

	     });

	}
	
	/**
	 * Draws the report top to bottom on a 2500 px tall canvas, with y as the next free row. The
	 * sections are: title, patient table, stimulus and impedance table, an off-screen chart of
	 * every trace with the screen's peak tips, and the latency table. The bitmap is cropped to the
	 * height used.
	 */
	public Bitmap internalPrint(NSPrinter printer, int reportType) 
	{
		NSPrinter.printerParam param = printer.getPrinterParam();
		int i,k;
		String[][] table;
		String s;
		float width;
		
		int yPic=2500;
		int xPicMax=param.maxWide;
		int chartHeight=chartABR.getHeight();
		int y=0; 
		final int lineInterval = 5;
		Bitmap b = Bitmap.createBitmap(xPicMax, yPic, Bitmap.Config.ARGB_8888);
		int blackColor = PrinterHelper.BlackColor;
		int whiteColor = PrinterHelper.WhiteColor;
		Canvas c = new Canvas(b);
		Paint backPaint = new Paint();
		backPaint.setColor(whiteColor);
		backPaint.setStyle(Paint.Style.FILL);
		c.drawRect(0, 0, xPicMax, yPic, backPaint); 
		Paint p = new Paint();
		p.setColor(blackColor);
		p.setStyle(Paint.Style.FILL);
		p.setTextAlign(Paint.Align.LEFT);
		p.setTextSize(12);
		p.setSubpixelText(false);
		p.setTypeface(Typeface.SANS_SERIF);

		y=(int)p.getTextSize();
		PrintResourceStrings printResStr = new PrintResourceStrings(getApplicationContext());
		
		c.drawRect(0, 0, xPicMax, yPic, backPaint); // wipe picture white
		// draw title string
		s= printResStr.getStringFromRes(R.string.abr_print_title);
		width = p.measureText(s);
		c.drawText(s, (xPicMax-width)/2, y, p);
		y += p.getTextSize() + lineInterval;
		
		// draws patient and exam table
		table = new String[4][];
		String value; long bd;
		Patient selectedPatient = Patient.readFromDb(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()),
				examData.getPatientId());
		if (selectedPatient!=null) {
			value = selectedPatient.getDisplayValue();
		} else {
			value= "-";
		}
		table[0]= new String[] {printResStr.getStringFromRes(R.string.print_title_fio),  value};
		if (selectedPatient!=null) {
			bd =  selectedPatient.getBirthday();
		} else {
			bd=-1;
		}
		if (selectedPatient!=null) {
			value = TEOAE_Activity.getAgeString(bd, this);
		} else {
			value="-";
		}
		table[1]= new String[] {printResStr.getStringFromRes(R.string.print_title_age), 
				value};
		
		final java.text.DateFormat df = DateFormat.getDateFormat(this);
		Locale  current = Locale.getDefault(); 
		Locale fa = new Locale("fa"); 
		// When the default locale's language is Persian, the exam date is printed in the Persian
		// calendar; otherwise the system short date format is used.
		boolean persianAppLocaleSet = current.getLanguage().equals(fa.getLanguage());
		if (persianAppLocaleSet) {
			value =  new PersianCalendar(new Date(examData.getDate())).getPersianShortDate();
		} else {
			value =  df.format(new Date(examData.getDate()));
		}
		
		table[2]= new String[] {printResStr.getStringFromRes(R.string.print_title_checkup_date), value};
		if (examData.getEar()==0) {
			value=printResStr.getStringFromRes(R.string.print_title_ear_right);
		} else {
			value=printResStr.getStringFromRes(R.string.print_title_ear_left);
		}
		table[3]= new String[] {printResStr.getStringFromRes(R.string.print_title_ear),  value};
	    final int rH = TEOAE_Activity.drawTable(c, table, p, y, 0, xPicMax); y += rH + lineInterval;

		// draw exam params and impedances
	    table = new String[5][]; 
	    int t=examData.getTestSettings().getStimType();
	    // Stimulus type 0 prints click and 1 prints chirp.
	    if (t==0) 
	    	value = printResStr.getStringFromRes(R.string.aabr_stim_click);
	    else if (t==1) value = printResStr.getStringFromRes(R.string.aabr_stim_chirp);
	    table[0] = new String[] {printResStr.getStringFromRes(R.string.print_title_aabr_stim_type), value }; 
	    table[1] = new String[] {printResStr.getStringFromRes(R.string.print_title_aabr_impedance),
	    		printResStr.getStringFromRes(R.string.print_title_aabr_impedance_units)
	    };
	    double zp=examData.getTestData().getZpValue();
	    double zm=examData.getTestData().getZmValue();
	    double zg=examData.getTestData().getZgValue();
	    // Values of 500 and above, including the 999 default, print the electrode-break text
	    // instead of a number.
	    if ( zp<500) {
	    	value = String.format("%.1f", zp);
	    } else {
	    	value = printResStr.getStringFromRes(R.string.aabr_electrode_break);
	    }
	    table[2] = new String[] {printResStr.getStringFromRes(R.string.print_title_aabr_impedance_plus), value};
	    if ( zm<500) {
	    	value = String.format("%.1f", zm);
	    } else {
	    	value = printResStr.getStringFromRes(R.string.aabr_electrode_break);
	    }
	    table[3] = new String[] {printResStr.getStringFromRes(R.string.print_title_aabr_impedance_minus), value};
	    if ( zg<500) {
	    	value = String.format("%.1f", zg);
	    } else {
	    	value = printResStr.getStringFromRes(R.string.aabr_electrode_break);
	    }
	    table[4] = new String[] {printResStr.getStringFromRes(R.string.print_title_aabr_impedance_ground), value};
	    
	    final int rH1 = TEOAE_Activity.drawTable(c, table, p, y, 0, xPicMax	); y += rH1 + 10;
		p.setTextAlign(Paint.Align.LEFT);
		
		// draw title str
		s= printResStr.getStringFromRes(R.string.print_title_abr_responces);
		width = p.measureText(s);
		c.drawText(s, (xPicMax-width)/2, y, p); 
		y += p.getTextSize() + lineInterval;
		
		/*************************  chart print begin   **********************************/
		final BaseChart chart = new BaseChart(this);
		chart.setDensityScale(0.7f);
		// The off-screen chart is laid out at the on-screen chart's height so the copied axis
		// range keeps the same proportions.
		chart.layout(0, y, xPicMax, (chartHeight+y));
		chart.setMaxChartWidthMode(true);
		
		ABRExam.ABRTestData data=examData.getTestData();
		int ear=examData.getEar();		
		final ArrayList<double[]> traces= data.getTraces();
		final int length=traces.get(0).length;
		final int[] savedIntensities=examData.getTestSettings().getIntensities();
		final ViewGroup.LayoutParams params = chartABR.getLayoutParams();
		
		chart.setLayoutParams(params);
		chart.getLeftAxis().setMinMax(chartABR.getLeftAxis().getMinimum(), chartABR.getLeftAxis().getMaximum());
		chart.getLeftAxis().setForcedStep(20);
		chart.getLeftAxis().setShowAxisLabels(false);

		chart.setChartScalable(true);
		chart.showCurveLabels = true;
		chart.isPrintMode=true;
		
		chart.getLeftAxis().setLabelFormat("%2.0f");
		chart.getBottomAxis().setForcedStep(analysisEpochMs/5);
		chart.getBottomAxis().setLabelFormat("%-7.0f");
		chart.getBottomAxis().setMinMax(0, analysisEpochMs);
		chart.setBackColor(Color.rgb(250,  250,  250));
		chart.setBackColor(whiteColor);
		chart.setAxesColor(blackColor);
		chart.setDrawGrid(true);
		chart.setRightMargin(0);
		
		// Per intensity, the highest Y among the first eighth of its points; the baselines are set
		// just above it so labels clear the start of the curves.
		final float[] pointsYCoord = new float[ sortedIntensities.size() ];
		Arrays.fill(pointsYCoord, Float.MIN_VALUE);
		
		for (i=0; i<traces.size(); i++) {
			double[] probabilityValues = traces.get(i);
			ChartSeries series = new ChartSeries();
			series.setColor(blackColor);
			series.setStrokeWidth(2);
					
			int intensity = this.intensities.get(i);
			series.setLabelText(String.valueOf(intensity));
			
			float currentSeriesYShift = 0;
			if (this.intensities.size()>0) {
				currentSeriesYShift = (sortedIntensities.lastIndexOf(intensity)+1) * chartSeriesSpace;
			}
			
			for (int j=0; j<probabilityValues.length; j++) {
				// The print plots every sample, not every fourth one as the screen does, so tip
				// indices must be recomputed below.
				series.addPoint( new ChartPoint( (float) ((float)j/samplingFreq*1000), (float)probabilityValues[j]*viewScale + currentSeriesYShift ) );
			}
			
			final int arrayIndex = sortedIntensities.indexOf(intensity);
			for (int j = 0; j < series.getCount()/8; j++) {
				if (series.getPoint(j).getY()>pointsYCoord[arrayIndex]) {
					pointsYCoord[arrayIndex]=series.getPoint(j).getY();
				}
			}
			
			for (int j = 0; j < 3; j++) {
				ChartTip grapthTip = chartABR.getTip(intensity, 2*j+1);
				if (grapthTip!=null) {
					final ChartTip printTip = new ChartTip(grapthTip);
					printTip.setColor(blackColor);
					printTip.setHeight(8);
					printTip.setWidth(2);
					
					// Converts latency to an index over all samples: 5.97 ms of 15 with 703 points
					// gives (int)279.8 = 279.
					final float newY = series.getPoint((int) (printTip.getLatency()/analysisEpochMs * series.getCount())).getY();
						
					printTip.setY(newY);
					
					// Two curves with one intensity share a tip; the higher of the two heights is
					// kept.
					final ChartTip anotherTip = chart.getTip(intensity, 2*j+1);
					if (anotherTip==null) {
						chart.addTip(printTip);
					} else if (anotherTip.getY() < newY) {
						anotherTip.setY(newY);
					}
				}
			}
			
			chart.addSeries(series);
		}
		for (i = 0; i < chart.getSeriesCount(); i++) {// for greater visibility of long chart
			final ChartSeries series = chart.getSeries(i);
			// Baseline is placed 3 units above the start-region maximum computed for that
			// intensity.
			series.setBaselineYPos((pointsYCoord[sortedIntensities.indexOf(this.intensities.get(i))] + 3));
		}
		
		Bitmap chartBitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas chartCanvas = new Canvas(chartBitmap);
		chartCanvas.drawRect(0, 0, chart.getWidth(), chart.getHeight(),  backPaint);
		chart.draw(chartCanvas);
		c.drawBitmap(chartBitmap, 0, y, null);
		// Advances by the screen chart's height plus a gap, matching the height the print chart
		// was laid out with.
		y +=  chartABR.getHeight() + 15;
		
		table = new String[sortedIntensities.size()+1][];
		
		k=0;
		table[k++]=new String[] {printResStr.getStringFromRes(R.string.abr_report_intensity_title),
				printResStr.getStringFromRes(R.string.abr_report_latency_title)};
		// Rows list distinct intensities from highest to lowest, each with peak I, III and V
		// latencies or a dash.
		for (i=sortedIntensities.size()-1; i >=0 ; i--) {
			int sIntensity=sortedIntensities.get(i);
			String peaksString = "";
			for (int j = 0; j < 3; j++) {
				ChartTip tip = chartABR.getTip(sIntensity, j*2+1);
				float l;
				if(tip != null){
					l = tip.getLatency();
					peaksString+=String.format("%3.2f", l)+" ";
				} else {
					peaksString+="    -    ";
				}
			}
			table[k++] = new String[] {String.valueOf(sIntensity), peaksString};
		}
		
		if(k > 1){
			for(;k<=sortedIntensities.size();k++){
				table[k] = new String[] {"",""};
			}
			
			final int rH3= TEOAE_Activity.drawTable(c, table, p, y, 0, xPicMax);
			y += rH3 + lineInterval;
		}
		
		y +=  2*(p.getTextSize() + lineInterval); 
		// Crops the page to the last used row plus two blank lines.
		b=Bitmap.createBitmap(b, 0, 0, xPicMax, y);
	    return b;
	}
	
/******************************************************************************************************
 *************************  END   PRINTING SECTION    *************************************************
 ******************************************************************************************************/
	public void onStopExamingClick(View view){
		// Shuts down the input thread, acquisition and device, then stops the watcher so the saved
		// data no longer changes. It then builds examData from the curves and tips and enters
		// finishing, where save and print appear.
		NasAdapter.getNasCommonInterface().stopInThread();
		NasAdapter.getNasABRInterface().stopIN();
		NasAdapter.getNasCommonInterface().closeDevice();
		deviceThreadsStarted=false;
		// stopping watcher thread for data access
		setWatcherRunning(false);
		prepareExamData();
		setMode(Modes.finishing); 
	}

	/**
	 * Packs the current curves into examData. A new exam gets a fresh ABRExam with the measured
	 * impedances; a browsed exam keeps its impedances and has its traces, tips and intensities
	 * replaced in place. Peak latencies come from the chart tips, with -1 where none exists.
	 */
	private void prepareExamData(){
		// saving impedances to exam object
		final int[] intsArray = new int[intensities.size()];
		
		final int[] is = new int[]{3, intensities.size()};
		double [][]   tipsArray     = (double[][]) Array.newInstance(double.class, is);
		    
		   for (int i=0; i<intsArray.length; i++) {
			   final int currentIntensity = intensities.get(i);
		       intsArray[i] = currentIntensity;
		       
		       for (int j=0; j<3; j++) {
		    	   final ChartTip currentTip = chartABR.getTip(currentIntensity, 2*j+1);
		    	   if (currentTip!=null) {
		    		   tipsArray[j][i] = currentTip.getLatency();
		    	   } else {
		    		   tipsArray[j][i] = -1;
		    	   }
		       }
		   }
		
		// Browsing keeps the original settings object and updates only its intensities; a new exam
		// takes its settings from the checkup template.
		if (getMode()!=Modes.browsing) {
			ABRExam.ABRTestSettings testSettings = new ABRExam.ABRTestSettings(samplingFreq, stimRate, checkupTemplate.ABR_electrode_scheme,
					intsArray, checkupTemplate.ABR_stimulus_type, checkupTemplate.ABR_filter_type, maxEpochs);
			
			ABRExam.ABRTestData newTestData = new ABRExam.ABRTestData(zpValue, zmValue, zgValue,
							trialsList, tipsArray);
			
			// The result field is written as 0 for every new exam.
			examData = new ABRExam(Patient.getSelectedPatientId(), Exam.TestType.ABR, checkupTemplate.ear, 0, startABRTime, testSettings, newTestData);
		} else {
			final ABRExam.ABRTestData currentData =examData.getTestData();
			final ABRExam.ABRTestData newData = new ABRExam.ABRTestData(currentData.getZpValue(),currentData.getZmValue(),currentData.getZgValue(), trialsList, tipsArray);
			examData.setTestData(newData);
			examData.getTestSettings().setIntensities(intsArray);
		}
	}
	
	
	/**
	 * Rebuilds examData so that tip edits made since Stop are included, returns it to the caller,
	 * then closes the device and finishes.
	 */
	public void onSaveBtnClick(View view) {
		prepareExamData();
		final Intent data = new Intent();
		data.putExtra("RESULT_EXAM_DATA", examData);
		setResult(Activity.RESULT_OK, data);
		close(true);
	}
	
	/**
	 * Records whether Bluetooth was already on when printing was requested.
	 */
	private boolean bluetoothWasEnabled;
	
	/**
	 * Prints directly when Bluetooth is on; otherwise it asks the system to enable it, and
	 * onActivityResult prints on RESULT_OK. Without a Bluetooth adapter nothing happens.
	 */
	public void onPrintBtnClick(View view) {
        if (BluetoothAdapter.getDefaultAdapter() == null) return;
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            bluetoothWasEnabled=false;
            final Intent enableBt=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBt, BT_ENABLE);
        } else {
            bluetoothWasEnabled=true;
            doPrint();
        }
	}
	
	/** Start recording button. */
	public void onNewProbeButtonClick(View view) {
		// The button stays disabled while the dialog is open; cancel and negative re-enable it,
		// while a successful start leaves examing, which hides it anyway.
		final Button bNewProbe = (Button) findViewById(R.id.buttonNewProbe);
		bNewProbe.setEnabled(false);
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ABR_Activity.this);
		dialogBuilder.setTitle(getString(R.string.abr_enter_intensity_title));
		final NumberPicker picker = new NumberPicker(getApplicationContext(), null);
		picker.setOrientation(LinearLayout.HORIZONTAL);
		picker.DisableTextEdit();
		// Range for ordinary stimulators is up to 90 − gain (80 for a gain of 10). Headphones run
		// from 40 up to the device's maximum minus the gain, starting at 40.
		if (stimType!=8&&stimType!=12) {
			picker.setMaximum((int)(deviceMaxIntesity-hardwareGain));
		} else {
			final int minValue=contraMinIntesity;
			picker.setMaximum((int) (NasAdapter.getNasTympInterface().getMaxStimul() - hardwareGain));
			picker.setMinimum(minValue);
			picker.setValue(minValue);
		}
		// Reopens at the last intensity that started a curve.
		if (prevIntensityValue!=0) {
			picker.setValue(prevIntensityValue);
		}
		
		dialogBuilder.setView(picker);
		
		dialogBuilder.setPositiveButton(getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(final DialogInterface dialog, final int id) { }
		});
		
		dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(final DialogInterface dialog, final int id) { bNewProbe.setEnabled(true); }
		});
		
		dialogBuilder.setCancelable(true);
		final AlertDialog dialog = dialogBuilder.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(final DialogInterface d) { bNewProbe.setEnabled(true); }
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		// The positive button's listener is replaced after show so a refused intensity keeps the
		// dialog open; getButton returns the button only once the dialog is shown.
		final Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		theButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) { 	
		        		final int newIntensity = picker.getValue();
		        	// A third curve at an existing intensity is refused; instead the user picks
		        	// which of the two existing curves to replace before recording.
		        	if ( startRecordingAllowed(newIntensity) ) {
		        		prevIntensityValue=newIntensity;
		        			dialog.dismiss();
		        			startRecording(picker.getValue());
		        	} else {
		        		final String[] data = {
		        				getResources().getString(R.string.abr_2_curves_option_1), 
		        				getResources().getString(R.string.abr_2_curves_option_2)
		        				};
		        	
		        		final AlertDialog.Builder delOptionsBuilder = new AlertDialog.Builder(ABR_Activity.this);
		        		delOptionsBuilder.setTitle(getString(R.string.abr_2_curves_error_message));
		                    // add a radio button list
		                    final DialogInterface.OnClickListener  tempClickListener = new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {	}
		                    };  
		                    delOptionsBuilder.setSingleChoiceItems(data, 0, tempClickListener);  
		                    
		                    delOptionsBuilder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface pDialog, int id) {
		                             ListView lv = ((AlertDialog)pDialog).getListView();  
		                             int selectionIndex = lv.getCheckedItemPosition();
		                             // Option 0 deletes the earlier curve and option 1 the later
		                             // one; the new curve is then recorded at the same intensity.
		                             if (selectionIndex == 0) {
		                            	 deleteSeries(intensities.indexOf(newIntensity)); 
		                             } else if (selectionIndex == 1) {
		                            	 deleteSeries(intensities.lastIndexOf(newIntensity));
		                             }
		                        	dialog.dismiss();
		                             if (selectionIndex != 2) { 
		                            	 prevIntensityValue=newIntensity;
		                            	 startRecording(picker.getValue());
		                             }
		                        }
		                   });	    
		                    delOptionsBuilder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface pDialog, int id) { } });	    
		                    
		                    final AlertDialog dialog1 = delOptionsBuilder.create();
		        		dialog1.setCanceledOnTouchOutside(true);
		        		dialog1.show();
		        	}
		        }
		    });
	}
	
	/** Save recorded trace button*/
	public void onSaveSeriesButtonClick(View view) {
		// Leaving curveRecording first makes deviceCallback stop queueing. Input is then stopped,
		// the live average is moved into the saved lists, and the chart is laid out again.
		setMode(Modes.examing);
		stopRecording();
		saveLastSeries();
		RearrangeCurves();
	}
	
	/** Cancel recording an trace*/
	public void onDeleteSeriesButtonClick(View view ) {
		// Same order as saving, but the live curve is discarded and its intensity entry removed.
		setMode(Modes.examing);
		stopRecording();
		deleteLastSeries();
		RearrangeCurves();
	}
	
	/** Save tip after it's location was changed.*/
	public void onSaveTipButtonClick(View view) {
		// Keeps the tip as placed, marks the exam as changed so Back offers to save, and returns
		// to the previous mode.
		hasChanges=true;
		setMode(prevMode);
	}
	
	/** Delete the selected curve or tip */ 
	public void onDeleteTipButtonClick(View view ) {
		// Offers deleting the selected curve or only the current peak's tip. For curve deletion,
		// tipMode 0 or 2 removes the earlier curve of the intensity, 3 the later one, and 1 both:
		// the earlier first, then the one left. Any confirmed choice marks the exam as changed.
		final Button bDeleteTip = (Button) findViewById(R.id.buttonDeleteTip);
		bDeleteTip.setEnabled(false);
		final String[] data = {
				getResources().getString(R.string.abr_delete_curves_option_1), 
				getResources().getString(R.string.abr_delete_curves_option_2)
				};
	
		final AlertDialog.Builder delOptionsBuilder = new AlertDialog.Builder(ABR_Activity.this);


        // add a radio button list
         final DialogInterface.OnClickListener  tempClickListener = new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {	}
         };  
         delOptionsBuilder.setSingleChoiceItems(data, 0, tempClickListener);  
         
         delOptionsBuilder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface pDialog, int id) {
            		hasChanges=true;
                 ListView lv = ((AlertDialog)pDialog).getListView();  
                 int selectionIndex = lv.getCheckedItemPosition();
                 if (selectionIndex == 0) {
                	 if ( tipMode==0 || tipMode==1 || tipMode==2) {
                		 if (selectedLabelIntensity!=-1) {
                			 deleteSeries(intensities.indexOf(selectedLabelIntensity)); 
                		 }
                	 }
                	 if ( tipMode==1 || tipMode==3) {
                		 if (selectedLabelIntensity!=-1) {
                			 deleteSeries(intensities.lastIndexOf(selectedLabelIntensity)); 
                		 }
                	 }
                 } else if (selectionIndex == 1) {
                     chartABR.deleteTip(selectedLabelIntensity, currentPeakNumber);
                     chartABR.redraw();
                 }
                 pDialog.dismiss();
                 chartABR.redraw();
                 setMode(prevMode);
                 
            }
       });
           
        delOptionsBuilder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface pDialog, int id) { 
            	bDeleteTip.setEnabled(true);
            }
        });	
        
        final AlertDialog dialog = delOptionsBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
	}
	
	/** Cancel the action taken on a tip (adding, moving).*/
	public void onCancelTipButtonClick(View view) {
		// Drops whatever tip now exists for the current peak and restores the one saved on
		// entering tipPlacing, if there was one.
		chartABR.deleteTip(selectedLabelIntensity, currentPeakNumber);
		if (prevTip!=null) {
			chartABR.addTip(prevTip);
			prevTip=null;
		}
		setMode(prevMode);
	}
	
	/**
	 * Last intensity that started a curve; 0 means none yet, so the picker keeps its own default.
	 */
	private int prevIntensityValue=0;
	
	/**
	 * Stops and joins the watcher before touching shared state, then shuts the device down only
	 * when asked and when it was started. It drops the averaging buffers, which updateInterface
	 * treats as a signal to stop drawing, and finishes the activity.
	 */
	private void close(final boolean closeDevice) {
		setWatcherRunning(false);
		if (watcherThread != null) {
			try {
				watcherThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		Log.d("ABR", "closeDevice()");
		if (closeDevice && deviceThreadsStarted) { 
			NasAdapter.getNasCommonInterface().stopInThread();
			NasAdapter.getNasABRInterface().stopIN();
			NasAdapter.getNasCommonInterface().closeDevice();
			deviceThreadsStarted=false;
		}
		
		if (bufferA!=null) {
			bufferA=null;
		}
		
		if (bufferB!=null) {
			bufferB=null;
		}
		Log.d("ABR", "finish()");
		finish();
	}
	
	/**
	 * Synchronized so the watcher sees the stop request made from the UI thread.
	 */
	private synchronized boolean getWatcherRunning() {
		return watcherIsRunning;
	}
	
	private synchronized void setWatcherRunning(boolean value) {
		this.watcherIsRunning=value;
	}
	
	/**
	 * Amplitude shown as a full noise bar; values above it give a percentage over 100.
	 */
	private double noiseMaxLevel = 40; 
	
	/**
	 * Distinct intensities in ascending order, rebuilt by RearrangeCurves. An intensity's index
	 * here is its vertical slot and its order in the latency tables.
	 */
	private ArrayList<Integer> sortedIntensities = new ArrayList<Integer>();

}
