/*
 * Runs a tympanometry screen: it drives the device through NasAdapter, turns each buffer the
 * device returns into a pressure and volume point, plots the growing curve, decides when to stop,
 * and then shows ear volume, peak compliance, gradient and an optional pass or refer result.
 * Buffers reach the inThreadCallback, which handles stabilization, leaks and blocked readings, and
 * then feeds addTympPoint and checkForAutoStop. Device calls and view updates from there are
 * posted to mHandler. The same activity reopens a saved TYMPExam read-only (view mode), can add
 * more probes with their own settings, hosts an AR test on a second tab through the IARParent
 * methods at the end, and renders a printable bitmap. currentProbeSettings, currentProbeData,
 * testMode and the stop flags are shared between the callback and the UI, and reads and writes of
 * the point lists are wrapped in synchronized(this).
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import caltano.nas.api.inThreadCallback;

import ru.caltano.charts.BaseChart;
import ru.caltano.charts.BaseChart.DrawAxesLabelFilter;
import ru.caltano.charts.BaseChart.OnDrawHandler;
import ru.caltano.charts.ChartAxis;
import ru.caltano.charts.ChartPoint;
import ru.caltano.charts.ChartSeries;
import ru.caltano.charts.PointStyle;
import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.controls.NSScrollView;
import ru.caltano.nascreen.db.ARExam;
import ru.caltano.nascreen.db.ARExam.ARTestSettings;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.Exam.TestType;
import ru.caltano.nascreen.db.ExamInfo;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.db.TYMPExam;
import ru.caltano.nascreen.db.TYMPExam.TYMPProbeData;
import ru.caltano.nascreen.db.TYMPExam.TYMPProbeSettings;
import ru.caltano.nascreen.db.TYMPExam.TympPoint;
import ru.caltano.nascreen.persiandatepicker.util.PrintResourceStrings;
import ru.caltano.nascreen.prefs.TYMPCalibrationTemplate;
import ru.caltano.nsmath.IIRFilter;
import ru.caltano.nsmath.NSDFT;
import ru.caltano.nsmath.Smoothing;
import ru.caltano.print.NSPrinter;

/**
 * Implements ARTestBase.IARParent so the AR test objects (ARTest or ARTestES) can reach the
 * handler, the settings, the AR test data, the test mode and the pressure chosen for AR through
 * the overrides at the end of the class.
 */
public class TYMP_Activity extends Activity implements ARTestBase.IARParent {

	@Override
	public CheckupTemplate getCheckupTemplate() {
		return checkupTemplate;
	}

	TabHost mTabHost;
	
	/**
	 * Read from the NASCREEN_CHECKUP_TEMPLATE intent extra in onCreate. The AR auto-start flag and
	 * AR_sequenceItems are read and written from checkForAutoStop, onNextBtnClick and
	 * onRetestBtnClick.
	 */
	private CheckupTemplate checkupTemplate;
	/**
	 * Request codes told apart in onActivityResult. NEW_PROBE_SETTINGS also starts
	 * TympProbeSettingsActivity, and PROBE_SETTINGS_KEY is the extra its result is read from.
	 */
	private static final int BT_ENABLE = 1003;
	private static final int SEAL_CONTROL = 1002;
	public static final int NEW_PROBE_SETTINGS = 1004;
	public static final String PROBE_SETTINGS_KEY = "PROBE_SETTINGS";
	private static final String TAG = "TYMP";
	TYMPExam examData;
	/**
	 * Both colours are resolved once, when the class is loaded, through App.getContext(), so that
	 * context must already exist by then. Series for ear 1 use the left colour and all other ears
	 * the right.
	 */
	public static final int LEFT_EAR_COLOR = App.getContext().getResources()
		    .getColor(R.color.leftEarCurvesColor);
	public static final int RIGHT_EAR_COLOR = App.getContext().getResources()
		    .getColor(R.color.rightEarCurvesColor);
	LinearLayout arScreeningStandartLayout;
	RelativeLayout arExternalStimulatorLayout;
	ARTestBase arTest;
	
	/**
	 * Coefficient arrays for hiPass100. The filter is one static instance that every calcVolume
	 * call uses.
	 */
	private static double[] aIIR = { -1.9810442591129032, 0.9812222402067611 };
	private static double[] bIIR = { 1.000000000000000, -2.000000000000000, 1.000000000000000 };
	
	private static IIRFilter hiPass100 = new IIRFilter(aIIR, bIIR);
	private boolean useSmoothing;
	/**
	 * Height above its nearest minimum that any secondary maximum may reach before isPassed
	 * reports a refer.
	 */
	private static double NOISE_THRESHOLD = 0.1;
	private static Toast errorMessageToast; 
	
	/**
	 * getPressure and getProbeForAR accept a 226 Hz probe for AR only when its highest volume
	 * exceeds its ear volume by more than this value.
	 */
	private static double ComplianceThresholdForAR = 0.2;
	
	/**
	 * Added into the cavity volume in the static correctPressure. getProbeVolume keeps its own
	 * table and does not read this field.
	 */
	public static final double probeVolume = 0.215;
	/**
	 * True when onCreate finds RESULT_EXAM_DATA: nothing is measured, device shutdown is skipped
	 * in close, and buttons follow the view-mode branches of updateButtonStates.
	 */
	boolean isViewMode = false;
	/**
	 * 0 selects the right-ear strings and 1 the left-ear colour and strings. It stays -1 until a
	 * template or saved exam supplies it, and initTympView hides the description texts while it is
	 * negative.
	 */
	int ear = -1;
	private BaseChart chartTYMP;
	/**
	 * Created with the activity, so everything posted to it runs on the activity's thread. The
	 * buffer callback routes device control and view changes through it, and the AR tests get it
	 * from getHandler.
	 */
	final Handler mHandler = new Handler();
	private boolean bluetoothWasEnabled;
	private TextView earVolumeTextView;
	private TextView complianceTextView;
	private TextView pressureTextView;
	private TextView pressureValTextView;
	private TextView arDescriptionTextView;
	private TextView arPatientTextView;
	private TextView tympDescriptionTextView;
	private TextView patientTextView;
	private TextView gradientTextView;	
	private TextView tympStatusTextView;
	private Button saveBtn;
	private Button printBtn;
	private Button retestBtn;
	private Button nextBtn;
	private Button finishTestBtn;
	/**
	 * Set when Retest is pressed after AR has finished. updateButtonStates then leaves the first
	 * branch and enables Finish once the repeated tymp test ends.
	 */
	private boolean retestFinishedTest = false;
	/**
	 * Replaced by getTympFirmwareVersion in startTYMPtest, with {0, 1} again when that returns
	 * null. The callback tests element 1, which the version log prints first.
	 */
	private char[] fwVersionData = {0, 1};
	/**
	 * One-shot guard so onWindowFocusChanged fills or sizes the chart only on the first focus
	 * change.
	 */
	private boolean viewModeUIInited = false;

	public TYMPExam getExamData() {
		return examData;
	}

	private int BlackColor = Color.BLACK;
	private String tympDateString = "";
	LinearLayout tympProbesPreviewTable;
	/**
	 * The preview slot that initProbePreviews turned into the add-probe button, or null when there
	 * is none, such as in view mode or with all four slots used.
	 */
	private TYMP_ProbePreview newProbeBtn = null;
	ArrayList<TYMP_ProbePreview> probePreviewList = new ArrayList<TYMP_ProbePreview>();
	LinearLayout tympStatusLayout;
	TableLayout statisticsLayout;
	NSScrollView tympScrollView;
	/**
	 * Becomes true with the first accepted WorkMode epoch. Until then a leak or a blocked volume
	 * switches to stabilization instead of ending the test, and checkForAutoStop is not called.
	 */
	boolean wasInWorkMode = false;
	/**
	 * While true, buffers only measure ear volume until it stays steady; the next four fields and
	 * the restart in the callback belong to this mode.
	 */
	private boolean stabilizationMode = false;
	private int goodVolumeCount = 0;
	private double stabilizationBaseVolume = 0;
	TYMPExam.TympPoint compliancePoint;
	
	/**
	 * codeToState maps device status codes to these values. Blocked is never produced from a code
	 * and is only used to pick the blocked-ear error text.
	 */
	public enum TympState { 
		// Idle
		None,
		// Measurement in progress
		WorkMode,
		//measurement complete
		Success,
		//leak during measurement
		Leak,
		Stopped,
		PressureLimit,
		IllegalStartStopPressure,
		IllegalPressureSpeed,
		SuccessfullyCalibrated,
		CalibrationError,
		// Ear volume is out of the valid range
		Blocked
	};
	
	/**
	 * Chooses the LED value and status text that setTympStatus shows.
	 */
	private enum TympStatus {
		SealControl,
		Testing,
		Finished
	};	
	
	/**
	 * Sentinel for prevPressure: any value at or below it means no corrected pressure has been
	 * kept yet.
	 */
	private final int UNREAL_PRESSURE = -1000;
	private double prevPressure = UNREAL_PRESSURE;
	
	/**
	 * Returned by drawTympChart. Compliance carries the volume with the ear volume already
	 * subtracted, and Gradient may be NaN, which the screen and the printout show as "-".
	 */
	public static class TympResultInfo {

		public final double EarVolume;
		public final TYMPExam.TympPoint Compliance;
		public final double Gradient;
		
		public TympResultInfo(double earVolume, TYMPExam.TympPoint compliance, double gradient) {		
			EarVolume = earVolume;
			Compliance = compliance;
			Gradient = gradient;
		}
	}

	/**
	 * One device buffer: the converted pressure plus the samples that follow the header word,
	 * which calcVolume turns into a volume.
	 */
	public static class TympEpoch {

		public final int Pressure;
		public final int[] Data;
		
		public TympEpoch(int pressure, int[] data) {		
			Pressure = pressure;
			Data = data;
		}
	}
	
	private void showErrorMessage(TympState tympState) {		
		showErrorMessage(tympStateToString(tympState));
	}	
	
	/**
	 * Posts to mHandler, so it can be called from the buffer callback. Any toast still showing is
	 * cancelled first so repeated errors do not queue, and the text is styled through the first
	 * child of the toast's view, cast to TextView.
	 */
	private void showErrorMessage(final String message) {

		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
		
				String txt =  getApplicationContext().getResources().getString(R.string.error) + ": " + message;
				
				if(errorMessageToast != null)
				{
					errorMessageToast.cancel();				
				}

				errorMessageToast = Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_LONG);
				TextView messageTextView = 
						(TextView)((ViewGroup)errorMessageToast.getView()).getChildAt(0);
				messageTextView.setTextSize(20);
				messageTextView.setTextColor(Color.YELLOW);
				errorMessageToast.show();
				
			}
		});
	}
	
	/**
	 * startTYMPtest sets TympTest, tympTestFinished sets TympFinished and the finish button sets
	 * TestFinished. The AR values come from the AR test through setTestMode.
	 */
	public enum TestMode {
		NotStarted,
		TympTest,
		ARTest,
		ARFinished,
		TympFinished,
		TestFinished
	}
	
	public TestMode testMode = TestMode.NotStarted;
	
	/**
	 * Pressure of the highest raw volume of probe 0, with no ear-volume compensation.
	 * getCompliancePoint returns null for an empty list, so probe 0 needs points.
	 */
	int getPeakPressureOfFirstTympProbe() {
		
		TYMPExam.TYMPProbeData TympProbe = examData.getTestData().getProbe(0);
		return getCompliancePoint(TympProbe.getTympPoints()).Pressure;
	}
	
	/**
	 * Codes 1, 3, 4, 5, 6, 7, 8, 10 and 13 map to WorkMode, Success, PressureLimit,
	 * IllegalStartStopPressure, IllegalPressureSpeed, CalibrationError, SuccessfullyCalibrated,
	 * Stopped and Leak. Any other code, such as 2, 9 or 12, gives None, which checkForAutoStop
	 * ignores.
	 */
	public static TympState codeToState( int stateCode){
		
		TympState state = TympState.None;
		
		if(stateCode == 3) {
			state = TympState.Success;
		}
		else if(stateCode == 1){
			state = TympState.WorkMode;
		} else if(stateCode == 13) {
			state = TympState.Leak;						
		} else if(stateCode == 10){
			state = TympState.Stopped;
		}else if(stateCode == 4){
			state = TympState.PressureLimit;
		}else if(stateCode == 5){
			state = TympState.IllegalStartStopPressure;
		}else if(stateCode == 6){
			state = TympState.IllegalPressureSpeed;
		}else if(stateCode == 7){
			state = TympState.CalibrationError;
		}else if(stateCode == 8){
			state = TympState.SuccessfullyCalibrated;
		}
		
		return state;		
	}
	
	/**
	 * Sizes the chart inside its scroll view so one left-axis unit (three units when loFreq is
	 * false) spans as many pixels as 300 units of the bottom axis. When that needs more height
	 * than the scroll view has and no measurement runs, the chart grows and scrolls to the bottom.
	 * Otherwise the left axis range is stretched or shrunk to fit. calculateWithNoise is true for
	 * any chart other than the on-screen one, such as the print chart, which is never grown and
	 * always gets step 1.
	 */
	public static void coerceLeftAxisMinMax(BaseChart tympChart, 
			final ScrollView tympScrollView,
			boolean mesuararementInProgress,
			boolean calculateWithNoise,
			boolean loFreq) {
		
		// Before layout the sizes are zero and no pixel ratio can be computed, so the call does
		// nothing. onWindowFocusChanged and the scroll view's size listener call it again later.
		if( tympScrollView.getHeight() == 0
			|| tympChart.getWidth() == 0){
			
			return;																					
		}
		
		int parentHeight = tympScrollView.getHeight();
		ViewGroup.LayoutParams chartLayoutParams = tympChart.getLayoutParams();

		// Without layout params only the stretching branch can work, and that branch returns early
		// only for calculateWithNoise charts.
		if(!calculateWithNoise && chartLayoutParams == null) {
			
			return;
		}
		
		if(chartLayoutParams != null) {
			
			chartLayoutParams.height = parentHeight;
		}
	
		Rect chartRect = tympChart.getChartDrawingRect();
		int childMargins = tympChart.getHeight() - chartRect.height();		

		float bottomAxisMax = tympChart.getBottomAxis().getMaximum();
		float bottomAxisMin = tympChart.getBottomAxis().getMinimum();
		
		float leftAxisMax = tympChart.getLeftAxis().getMaximum();
		float leftAxisMin = tympChart.getLeftAxis().getMinimum();
		
		// Example: a 600 px wide plot with the bottom axis from -400 to 200 gives 600 * 300 / 600
		// = 300 px.
		float pixelsIn300DaPa = (chartRect.width() * 300)
				/ (bottomAxisMax - bottomAxisMin);
		
		if(calculateWithNoise) {
			
			// Other charts get 1.6 times the vertical scale.
			pixelsIn300DaPa  *= 1.6f;
		}
		
		float leftAxisDelta = leftAxisMax - leftAxisMin;
		
		// At frequencies other than 226 Hz three left-axis units share the pixels of one 300 span.
		if(!loFreq) {
			
			leftAxisDelta /= 3;
		}		
		
		int deltaCalc = (int) (leftAxisDelta * pixelsIn300DaPa);
		deltaCalc += childMargins;
		
		// Example: low frequency, left axis 0 to 2, 300 px per 300, margins 40: 600 + 40 = 640
		// reaches a 400 px scroll view plus 5, so the chart becomes 640 px tall and is scrolled to
		// its bottom.
		if (deltaCalc >= tympScrollView.getHeight() + 5 && 
				!mesuararementInProgress && 
				!calculateWithNoise) {
			chartLayoutParams = tympChart
					.getLayoutParams();
			chartLayoutParams.height = deltaCalc;
			
			tympScrollView.post(new Runnable() {
				@Override
				public void run() {
					tympScrollView.fullScroll(View.FOCUS_DOWN);
				}
			});
		} else {								
			// Example: left axis 0 to 1, 300 px, scroll view 400, margins 40: koef = 300 / 360 =
			// 0.833, so the axis becomes 0 to 1.2 and one unit again covers 300 px of the 360 px
			// plot. This branch also runs during measurement, when koef can exceed 1 and the range
			// shrinks.
			float currentScrollViewHeight = leftAxisDelta * pixelsIn300DaPa;
			float koefCalc = currentScrollViewHeight
					/ (parentHeight - childMargins);
			
			tympChart.getLeftAxis().setMinMax(leftAxisMin / koefCalc,
					leftAxisMax / koefCalc);
			
			if(calculateWithNoise) {
				
				tympChart.getLeftAxis().setForcedStep(1.0f);
				return;
			}
		}
			
		float forcedStepSize;
		// The dense-grid preference picks 0.1 steps, matching the 10 daPa bottom steps that
		// initTympChart chooses for the same setting.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		String smallGridPrefKey = App.getContext().getString(R.string.tymp_dense_grid_mode_key); 
		boolean useSmallStepGrid = prefs.getBoolean(smallGridPrefKey, false);
		
		if(useSmallStepGrid) {
			
			forcedStepSize = 0.1f;
		}
		else {
			
			forcedStepSize = 1.0f;
		}
		
		tympChart.getLeftAxis().setForcedStep(forcedStepSize);
		// Applies the grown height as well. For layouts that kept their size it only reasserts the
		// same params.
		tympChart.setLayoutParams(chartLayoutParams);
	}
	
	/**
	 * Number of consecutive points that must satisfy the falling-curve test in checkForAutoStop
	 * before extremums are checked.
	 */
	private static final int autoStopExtraPointsCount = 5;
	private int autoStopCounter = 0;

	/**
	 * Shows the pressure used for AR, from getPressure, a sequence setting or
	 * getArPressureInViewMode.
	 */
	public void updatePressureString(int pressure)
	{
		pressureValTextView.setText(getString(R.string.tymp_pressure) + ": " + getString(R.string.daPa, Integer.toString(pressure)));
	}
	
	int count=0;
	
	/**
	 * Receives device buffers after startTYMPtest hands it to startInThread. data[0] packs the raw
	 * pressure and a status code, and data[1..nBytes-1] hold the samples of one epoch. Device and
	 * view work is posted to mHandler rather than done here.
	 */
	inThreadCallback callback = new inThreadCallback() {

		@Override
		public void postFunction() {
		}

		@Override
		public void receiveBuffer(int[] data, long nBytes, int nstim,
				int StimType) {

			// Set as soon as a stop or restart is scheduled, so buffers that arrive before the
			// device actually stops are dropped.
			if(tympStopped){
				
				return;
			}

			TympState state = TympState.None;
			// The low 16 bits minus 2047, scaled by 689.5 / 2048 and cut toward zero: raw 2047
			// gives 0, raw 3071 gives 344, raw 1023 gives -344.
			int sourcePressure = (int) (689.5 * ((data[0] & 0xffff) - 2047) / 2048);				

			// Bits 16 to 23 of the header word hold the status code that codeToState maps.
			int statusCode = (data[0] >> 16) & 0xff;

			state = codeToState(statusCode);

			int pressure = sourcePressure;
			double earVolume = 1;
			
			int[] tympData = {};									
			
			// Stabilization measures volume from every buffer and ignores the status and pressure,
			// including further leak codes.
			if (stabilizationMode) {
				
				tympData = new int[(int) nBytes - 1];
				System.arraycopy(data, 1, tympData, 0, tympData.length);	
				int tympTestFreqIndex = NasAdapter.getNasTympInterface().getTestFreqIndex();
				earVolume = calcVolume(tympData, tympTestFreqIndex);						
			    // A zero count means the previous reading was rejected or this is the first, so
			    // the current volume becomes the reference. It then counts itself as the first
			    // good reading.
			    if(goodVolumeCount == 0) {

			    	stabilizationBaseVolume = earVolume;
			    }
			    boolean isBlockingVolume = isBlocking(earVolume);
			    // A reading counts only if it is inside the isBlocking window and within 0.1 of
			    // the reference, for example 1.05 against a reference of 1.0. Anything else
			    // restarts the count and so takes a new reference.
			    if(!isBlockingVolume && Math.abs(earVolume -  stabilizationBaseVolume) < 0.1 
			    		) { 

			    	goodVolumeCount++;
			    }
			    else {

			    	goodVolumeCount = 0;
			    }
			    
			    // More than 30 means 31 steady readings in a row, counting the one that set the
			    // reference.
			    if(goodVolumeCount > 30) {
			    					    							    			
					Log.d(TAG, "Stabilization finished. Restarting test...");
					// The flag is raised before the posted stop runs so that buffers still
					// arriving are ignored; the second post then restarts without reopening the
					// device.
					tympStopped = true;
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
							
							new startTYMPAsyncTask(true).execute();
						}
					});
			    }	   			    
			} else if(state == TympState.Leak){
				// Before any point is accepted a leak only starts stabilization. After that it
				// marks the exam and calls checkForAutoStop with Leak, which stops and finishes
				// the test.
				showErrorMessage(state);
				if(!wasInWorkMode) {

					stabilizationMode = true;
					Log.d(TAG, "Leak! Stabilization mode enabled");
				}
				else {

					leakDetected = true;
					checkForAutoStop(state, 
							getEarVolume(currentProbeData.getTympPoints()));
					Log.e(TAG, "Leak detected!");
					mHandler.post(new Runnable() {
						@Override
						public void run() {														
											
							NasAdapter.getNasCommonInterface().setLED(3);
						}
					});	
				}						
			}
			else {
				// Only WorkMode buffers at or below the probe's start pressure become points, so
				// buffers taken while the device is still reaching the start pressure (pushed 50
				// past it in startTYMPtest) are skipped.
				if ( (state == TympState.WorkMode) 
						&& 
						pressure <= currentProbeSettings.getStartPressure()){

					// Drops the header word; the remaining nBytes - 1 words are the epoch samples.
					tympData = new int[(int) nBytes - 1];
					System.arraycopy(data, 1, tympData, 0, tympData.length);	
					// On the first accepted epoch the volume is checked against the isBlocking
					// window, and a bad one starts stabilization instead of recording a point. A
					// good one switches the LED and status text to Testing.
					if (!wasInWorkMode) {
						int tympTestFreqIndex = NasAdapter.getNasTympInterface().getTestFreqIndex();				
						earVolume = calcVolume(tympData, tympTestFreqIndex);						
						boolean isBlockingVolume = isBlocking(earVolume);
						if(isBlockingVolume){

							showErrorMessage(TympState.Blocked);
							stabilizationMode = true;
							return;
						}
						
						mHandler.post(new Runnable() {
							@Override
							public void run() {								
													
								setTympStatus(TympStatus.Testing);
							}
						});																	
					}
					else {
						
						// Later epochs use the volume of the stored point nearest the start
						// pressure, which is what the pressure correction and auto-stop need.
						earVolume = getEarVolume(currentProbeData.getTympPoints());
					}
										
					if(fwVersionData[1] >= 2) {
						// firmware 2+: restart test when pressure rises
						if(pressure > minAchivedPressure + 5){
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									onRetestBtnClick(null);
								}
							});
							minAchivedPressure = 1000;
							return;
						}
						if(pressure < minAchivedPressure) {
							
							minAchivedPressure = pressure;
						}
					}
					else {
						// Older firmware gets the software pressure correction, which keeps its
						// previous output in prevPressure between epochs.
						pressure = correctPressure(sourcePressure, earVolume);
						
						Log.d(TAG, "state = " + state + 
									"; correctedPressure = " + pressure + 
									"; sourcePressure = " + sourcePressure
						);
					}
					
					// Runs on the callback's thread. addTympPoint computes the volume, adds the
					// point under the lock and posts a redraw every tenth point.
					addTympPoint(new TympEpoch(pressure, tympData));						
					wasInWorkMode = true;
				} 			
				
				// Also reached for buffers that were not turned into points, so Success or error
				// states from the device can end the test once measuring has begun.
				if (wasInWorkMode){
					
					checkForAutoStop(state, earVolume);				
				}
			}
		}
	};
	
	/**
	 * Nearest to the current probe's start pressure. The method is synchronized on the activity,
	 * the same lock that guards point-list writes.
	 */
	private synchronized double getEarVolume(ArrayList<TYMPExam.TympPoint> tympPoints){
		
		return getEarVolume(tympPoints, currentProbeSettings.getStartPressure());
	}
	
	/**
	 * Ties keep the first point found, and an empty list gives 0.
	 */
	public static double getEarVolume(ArrayList<TYMPExam.TympPoint> tympPoints, int pressure){
		
		double earVolume = 0;
 		// Объём уха берётся в точке, ближайшей к стартовому давлению,
		// и вычитается из объёмов во всех последующих точках
		double startPressureLastDelta = Double.MAX_VALUE;
		
		for (TYMPExam.TympPoint point0 : tympPoints) {
			
			double startPressureDelta = Math.abs(point0.Pressure - pressure);
			
			if(startPressureDelta < startPressureLastDelta) {
				
				startPressureLastDelta = startPressureDelta;
				earVolume =  point0.Volume;
			}
		}
		
		return earVolume;
	}

	/**
	 * Volatile because the callback reads it while UI code sets and clears it. startTYMPtest
	 * clears it before each run.
	 */
	private volatile boolean tympStopped = false;
	/**
	 * 1000 marks "no minimum yet", since every accepted epoch is at or below the start pressure.
	 */
	private int minAchivedPressure = 1000;
	/**
	 * Decides whether a test ends. During WorkMode with auto-stop it waits for more than 50 points
	 * and for the curve to stay falling under the ear volume. Any other state except None ends the
	 * test at once. Ending posts a device stop, marks tympStopped, posts tympTestFinished and,
	 * when configured, starts the AR test after 500 ms.
	 */
	protected void checkForAutoStop(final TympState state,
            double earVolume) {
		
		ArrayList<TympPoint> tympPoints = currentProbeData
				.getTympPoints();
		if (state == TympState.WorkMode
				&& currentProbeSettings.isAutoStop()
				&& tympPoints.size() > 50) {
			TympPoint lastPoint = tympPoints
					.get(tympPoints.size() - 1);

			// Example: ear volume 1.0, pass minimum compliance 0.2, raw maximum volume so far 1.5:
			// 1.5 > 1.2 holds, so a last point of 0.9 counts toward auto-stop, and a last point of
			// 1.1 resets the count.
			if (lastPoint.Volume < earVolume
					&& maxVolume > testSettings.getPassMinCompliance()
							+ earVolume) {
				autoStopCounter++;
			} else {
				autoStopCounter = 0;
			}

			// Five consecutive qualifying points are needed before the extremum check.
			if (autoStopCounter < autoStopExtraPointsCount) {
				return;
			}

			ArrayList<Pair<Boolean, TympPoint>> extremums;
			synchronized (this) {
				extremums = getExtremums(tympPoints);
			}										

			// A curve with no turning point at all never auto-stops.
			if (extremums.size() == 0)
				return;

			Pair<Boolean, TympPoint> lastExtremum = extremums
					.get(extremums.size() - 1);

			// If the curve last turned at a minimum and has since risen more than 0.1 above it, a
			// new peak may be forming, so the count restarts.
			if (lastExtremum.first == false
					&& lastPoint.Volume - lastExtremum.second.Volume > 0.1) {

				autoStopCounter = 0;
				return;
			}
			Log.i(TAG, "Auto stop");
		} 
		else if(state == TympState.None || state == TympState.WorkMode) {
			
			// WorkMode without the auto-stop conditions and None keep the test running. Success,
			// Leak, Stopped, PressureLimit and the other states fall through to stop.
			return;
		}						

		// Guards against scheduling a second stop when several buffers reach this point.
		if (!tympStopped) 
		{ 

			mHandler.post(new Runnable() {
				public void run() 
				{ 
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
			tympStopped = true;					
			mHandler.post(new Runnable() 
			{ 
				
				@Override
				public void run() {
					tympTestFinished(state);	
					
					// Auto-start of AR can be switched off for good in the template by
					// onRetestBtnClick.
					if(checkupTemplate.TYMP_auto_ar_start && isAREnabled())
					{
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run()
							{ 								
								// Every AR sequence item gets the pressure from getPressure, which
								// is 0 when no 226 Hz probe has a clear enough peak.
								mTabHost.setCurrentTab(1); //swicth to AR tab
								int arPressure = getPressure();
								for(int i = 0; i < checkupTemplate.AR_sequenceItems.length; i++)
								{
									checkupTemplate.AR_sequenceItems[i].setPressure(arPressure);
								}
								updatePressureString(arPressure);
								
								startARTask(); //start AR test
							} 
						}, 500); 
						
					}
				}
			});

		}
	}

	/**
	 * First-order smoothing: the result is measured * k + (1 - k) * previous, where k = 1 / (0.14
	 * * fs * Vcav). Example: if getTympSampleFreq returned 100 for 226 with volume 1.0, then Vcav
	 * = 0.8 + 0.2 + 0.215 = 1.215, k is about 0.059, and a measured -100 after a previous 0 gives
	 * about -5.9. At other frequencies Vcav is (0.8 * volume + 0.7 + probeVolume) / 3.9.
	 */
	public static double correctPressure(int measuredPressure, 	double prevPressure,
			int tympTestFreq, double volume) {
		double fs = NasAdapter.getNasTympInterface().getTympSampleFreq(tympTestFreq);
		
		final float tau = 0.14f;//тау;

		double Vcav = 0;
		
		if(tympTestFreq == 226){
					
			Vcav = 0.8 * volume + 0.2 + probeVolume;
		}
		else {

			Vcav = (0.8 * volume + 0.7 + probeVolume) / 3.9; 
		}
		
		double korrectionKoeff = 1 / (tau * fs * Vcav);
		double prevKorrectionKoeff = 1 - korrectionKoeff; 
		
		return measuredPressure * korrectionKoeff + prevKorrectionKoeff * prevPressure;
	}
	
	/**
	 * Leak and Blocked get localized texts. Every other state shows its enum name.
	 */
	public static String tympStateToString(TympState tympState) {
		String status = tympState.toString();		
		
		if(tympState == TympState.Leak) {
			
			status = App.getContext().getResources().getString(R.string.tymp_leak);	
		}
		else if(tympState == TympState.Blocked) {
			
			status = App.getContext().getResources().getString(R.string.tymp_blocked);
		}
		
		return status;
	}
	
	/**
	 * Turns one epoch into a volume. The samples pass through hiPass100, are weighted by a Hann
	 * window that is zero at both ends and 1 in the middle, and go to NSDFT.dftDR at index point.
	 * The device coefficient is divided by the sine and cosine magnitude, and getProbeVolume of
	 * the device's current test frequency index is subtracted. Example: coefficient 2.0, magnitude
	 * 0.8, index 5 gives 2.5 - 0.215 = 2.285.
	 */
	public static double calcVolume(int[] dataLvl0, int point)
			throws IllegalArgumentException  {
		
		int[] dataLvl1 = new int[dataLvl0.length];											
		
		hiPass100.doFilter(dataLvl0, 0, dataLvl1, 0, dataLvl1.length);
		
		for (int n = 0; n < dataLvl1.length; n++) {
			
			dataLvl1[n] = (int) (0.5 * dataLvl1[n] * (1 - Math.cos(2 * Math.PI
					* n / (dataLvl1.length - 1))));
		}
		
		NSDFT.NSDFT_result_double dftRes = NSDFT.dftDR(dataLvl1, dataLvl1.length, point);
		
		// A non-zero DFT result code becomes an IllegalArgumentException. addTympPoint catches it
		// and drops the epoch.
		if(dftRes.result != 0) {
			
			throw new IllegalArgumentException();
		}

		double am = Math.sqrt(dftRes.sinus * dftRes.sinus + dftRes.cosinus
				* dftRes.cosinus);
		
		double koeff = NasAdapter.getNasTympInterface().getKoeff();
		
		double tympVolume = koeff / am;
		
		double earVolume = tympVolume - getProbeVolume(NasAdapter.getNasTympInterface().getTestFreqIndex());

		Log.d(TAG,"getKoeff: " + koeff + "; amplitude: " + am);
		
		return earVolume;
	}
	
	/**
	 * Indexes other than 5, 15, 16 and 20 fall back to 0.215.
	 */
	private static double getProbeVolume(int tympTestFreq){

		double probeVolume = 0.215;
		
		switch(tympTestFreq) {
		case 5: 
			probeVolume = 0.215;
			break;
		case 15: 
			probeVolume = 0.654675;
			break;
		case 16: 
			probeVolume = 0.7718499999999999;
			break;
		case 20: 
			probeVolume = 0.97825;
			break;					
		}
		
		return probeVolume;
	}

	/**
	 * Highest raw volume of the current run. startTYMPtest resets it to 0, and checkForAutoStop
	 * compares it with the ear volume.
	 */
	double maxVolume = 0;
	
	/**
	 * Any exception while computing or storing the point is caught and ignored, so that epoch
	 * simply adds nothing. The list is written under synchronized(this), matching the readers in
	 * drawTympChart, isPassed and checkForAutoStop.
	 */
	private void addTympPoint(TympEpoch tympEpoch) {
		int tympTestFreq = NasAdapter.getNasTympInterface().getTestFreqIndex();
		
		try {
			double volume = calcVolume(tympEpoch.Data, tympTestFreq);
										
			final ArrayList<TympPoint> tympPoints = currentProbeData.getTympPoints();
			
			final TympPoint currentPoint = new TympPoint(tympEpoch.Pressure, volume);			
			
			// Strictly greater, so on equal maxima the first point stays the compliance point.
			if(volume > maxVolume) {
				
				maxVolume = volume;
				compliancePoint = currentPoint;
			}

			Log.d(TAG, "add point: (" + currentPoint.Pressure + ", "
					+ currentPoint.Volume + ")");						

			synchronized (this) {
				tympPoints.add(currentPoint);
			}
			
			// Redraws are posted every tenth point, for example at sizes 10, 20 and 30, which
			// keeps the UI thread from drawing every epoch.
			if (tympPoints.size() % 10 == 0) {				
							
				mHandler.post(new Runnable() {
					
					@Override
					public void run(){								
							drawTympChart(chartTYMP,
									testSettings, tympPoints, LEFT_EAR_COLOR,
									RIGHT_EAR_COLOR, 4, PointStyle.Square);
					}
				});				
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Turning points of the volume sequence, in time order. first is true where the volume stops
	 * rising and starts falling (a local maximum) and false at a local minimum. Equal neighbours
	 * are skipped, so the point reported on a plateau is its last one. The first and last points
	 * are never reported. For example, volumes 1,2,3,2,1,2 give (true, the 3) and (false, the 1 at
	 * index 4).
	 */
	public static ArrayList<Pair<Boolean, TympPoint>> getExtremums(
			ArrayList<TympPoint> tympPoints) {

		ArrayList<Pair<Boolean, TympPoint>> extremums = new ArrayList<Pair<Boolean, TympPoint>>();
		// Zero means no direction seen yet, so the first change of direction cannot be reported
		// before a trend exists.
		double prevSign = 0.0;
		
		for (int i = 1; i < tympPoints.size(); i++) {
			// Positive when the volume falls from i-1 to i and negative when it rises, so a
			// positive previous sign means the point at i-1 is a local maximum.
			double sign = tympPoints.get(i - 1).Volume
					- tympPoints.get(i).Volume;
			if (prevSign != 0.0 && sign != 0.0 && prevSign * sign < 0.0) {

				extremums.add(
						new Pair<Boolean, TympPoint>(prevSign < 0.0, 
								tympPoints.get(i - 1))
						);
			}

			// Zero differences leave the previous sign in place, which carries a trend across a
			// plateau.
			if (sign != 0.0) {
				prevSign = sign;
			}
		}

		return extremums;

	}

	private boolean leakDetected = false;

	/**
	 * True from startTYMPtest until tympTestFinished; coerceLeftAxisMinMax will not grow the chart
	 * while it is set.
	 */
	private boolean tympRunning = false;

	TYMPExam.TYMPTestSettings testSettings;
	private TYMPExam.TYMPProbeSettings currentProbeSettings;
	/**
	 * Volatile because the callback and UI code both read it while selectProbe and startNewProbe
	 * replace it.
	 */
	private volatile TYMPExam.TYMPProbeData currentProbeData;	

	public TYMP_Activity() {							
	}	

	/**
	 * Set by close. The device setup in startTYMPtest returns early if the activity closed first,
	 * and onDestroy skips a second close.
	 */
	private boolean testClosed = false;
	
	/**
	 * Two entry paths. With a checkup template, settings are built from it, a new exam is created
	 * and a test starts after initInterface. With RESULT_EXAM_DATA the saved exam replaces those
	 * values and the screen opens in view mode without measuring. The else branch starts a test
	 * whenever no saved exam is passed, so that path relies on the template being present.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
        ConfigurationUtils.setScreenOrientation(this);
		checkupTemplate = (CheckupTemplate) getIntent().getSerializableExtra(
				"NASCREEN_CHECKUP_TEMPLATE");
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		useSmoothing = prefs.getBoolean(getResources().getString(
				R.string.tymp_use_smoothing_key), false);
		
		if (checkupTemplate != null) {
			ear = checkupTemplate.ear;
			ARExam.ARTestSettings arTestSettings = null;
			if( checkupTemplate.AR_enabled )
				arTestSettings = new ARExam.ARTestSettings(checkupTemplate);
			testSettings = new TYMPExam.TYMPTestSettings(
									checkupTemplate.TYMP_start_pressure, 
									checkupTemplate.TYMP_stop_pressure,
									checkupTemplate.TYMP_pressure_speed,
									checkupTemplate.TYMP_signal_freq,
									checkupTemplate.TYMP_auto_stop,
									checkupTemplate.TYMP_evaluate_pass_refer,
									checkupTemplate.TYMP_min_pass_pressure,
									checkupTemplate.TYMP_max_pass_pressure,
									checkupTemplate.TYMP_min_pass_compliance,
									checkupTemplate.TYMP_max_pass_compliance,
									arTestSettings);
			currentProbeSettings = testSettings.getProbe(0);
			initExamData();								
			createARTestInstance();
		}

		if(getIntent().hasExtra("RESULT_EXAM_DATA")) { 
			examData = (TYMPExam) getIntent().getSerializableExtra(
					"RESULT_EXAM_DATA");			
			ear = examData.getEar();
			testSettings = examData.getTestSettings();
			currentProbeSettings = testSettings.getProbe(0);
			currentProbeData = examData.getTestData().getProbe(0);
			isViewMode = true;		
			createARTestInstance();
			initInterface();
		}		
		else {
			initInterface();
			new startTYMPAsyncTask().execute();			
		}
	}

	/**
	 * Creates the exam only once, with probe 0 as the current probe and leakDetected as it stands
	 * at that moment.
	 */
	private void initExamData(){
		
		if(examData == null){
								
			TYMPExam.TYMPTestData testData = new TYMPExam.TYMPTestData(
					new ArrayList<TYMPExam.TympPoint>(), 
					testSettings.isAREnabled(),
					getARMode(),
					leakDetected);												
			
			examData = new TYMPExam(Patient.getSelectedPatientId(),
					TestType.TYMP,
					ear, 
					0,
					new Date().getTime(),
					testSettings,
					testData
				);
			currentProbeSettings = testSettings.getProbes().get(0);
			currentProbeData = testData.getProbe(0);
		}
	}
	
	/**
	 * Picks ARTestES for the external-stimulator AR mode and ARTest for every other mode. arTest
	 * stays null when AR is off, and the print and view code check for that.
	 */
	private void createARTestInstance()
	{
		if(isAREnabled())
		{
			if(getARMode() == ARExam.ARMode.ExternalStimulator)
				arTest = new ARTestES(this);
			else 
				arTest = new ARTest(this);
		}
	}
	
	/**
	 * Builds the tabs only once. Tab 1 holds the tymp chart and tab 2 exists only when AR is
	 * enabled, so setCurrentTab(1) elsewhere is reached only on the AR paths.
	 */
	private void initTabs()
	{
		if(mTabHost == null)
		{
			mTabHost = (TabHost) findViewById(android.R.id.tabhost);
	        mTabHost.setup();
	        TabHost.TabSpec spec;
	        spec = mTabHost.newTabSpec("tympTab");
	        spec.setContent(R.id.tab1);
	        updateTabsVisibility();
	        spec.setIndicator(createTabView(this, getResources().getString(R.string.tymp_tab_title)));
	        mTabHost.addTab(spec);
	        
	        if( isAREnabled() ){
	        	arScreeningStandartLayout = (LinearLayout) findViewById(R.id.arScreeningStandartLayout);
		        arExternalStimulatorLayout = (RelativeLayout) findViewById(R.id.arExternalStimulatorLayout);
	        	if(getARMode() == ARExam.ARMode.ExternalStimulator)
	        		arExternalStimulatorLayout.setVisibility(RelativeLayout.VISIBLE);
	        	else
	        		arScreeningStandartLayout.setVisibility(LinearLayout.VISIBLE);
	        	spec = mTabHost.newTabSpec("arTab");
	            spec.setContent(R.id.tab2);
	            spec.setIndicator(createTabView(this, getResources().getString(R.string.ar_tab_title)));
	            mTabHost.addTab(spec);
	        } else {
	            LinearLayout tab2 = (LinearLayout) findViewById(R.id.tab2);
	            tab2.setVisibility(LinearLayout.GONE);
	        }
	        mTabHost.setCurrentTab(0);
		}		
	}
	
	private static View createTabView(final Context context, final String text) {
	    View view = LayoutInflater.from(context).inflate(R.layout.tabwidget_bg, null);
	    TextView tv = (TextView) view.findViewById(R.id.tabsText);
	    tv.setText(text);
	    return view;
	}
	
	private void coerceLeftAxisMinMax(){
		
		coerceLeftAxisMinMax(chartTYMP);
	}
	
	/**
	 * Passes true for calculateWithNoise whenever the chart is not the on-screen one, for example
	 * the chart built by internalPrint.
	 */
	private void coerceLeftAxisMinMax(BaseChart chartTYMP){

		coerceLeftAxisMinMax(chartTYMP, 
				tympScrollView, 
				tympRunning, 
				chartTYMP != this.chartTYMP,
				isLowFreq());
	}
	
	/**
	 * Layout sizes are non-zero by the first focus change, which coerceLeftAxisMinMax needs. View
	 * mode fills results then, and a live test only sizes the chart.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {	
		super.onWindowFocusChanged(hasFocus);
		if (!viewModeUIInited) {
			if (isViewMode){
				fillUIFromExamData();
			}
			else {
				coerceLeftAxisMinMax();
			}
			viewModeUIInited = true;
		}
	}		
	
	private boolean isLowFreq() {
		return currentProbeSettings.getSignalFreq() == 226;
	}
	
	/**
	 * Distance in pressure between where the curve falls to half the peak volume on each side.
	 * Each search starts at the peak and stops at the first point at or below half; if either side
	 * never gets that low the result is 0. Example: pressures 0, -10, -20, -30, -40 with volumes
	 * 0.2, 0.8, 1.0, 0.6, 0.3 and peak index 2 give crossings at index 4 (-40) and index 0 (0),
	 * both at the array ends so without interpolation, and a gradient of 40.
	 */
	public static double calcGradient(TYMPExam.TympPoint[] compensatedPoints, int peakIndex){
		double gradient = 0;

		TYMPExam.TympPoint peakPoint = compensatedPoints[peakIndex];

		double halfPeakAmplitude = peakPoint.Volume / 2;
		
		int afterPeak = -1;
		
		for (int i = peakIndex; i < compensatedPoints.length; i++) {
			final TYMPExam.TympPoint p = compensatedPoints[i];
			if (p.Volume <= halfPeakAmplitude) {
				
				afterPeak = i;
				break;
			}				
		}
		
		int beforePeak = -1;
		
		for (int i = peakIndex; i >= 0; i--) {
			final TYMPExam.TympPoint p = compensatedPoints[i];
			if (p.Volume <= halfPeakAmplitude) {
				
				beforePeak = i;
				break;
			}				
		}
		
		if(afterPeak != -1 && beforePeak != -1) {
			
			double gradPressureAfterPeak = compensatedPoints[afterPeak].Pressure;
			double gradPressureBeforePeak = compensatedPoints[beforePeak].Pressure;
			
			// With a point after the crossing, the half-height pressure is interpolated along the
			// line through afterPeak and afterPeak + 1. Equal volumes there make the division 0 /
			// 0 or x / 0, giving NaN or infinity.
			if(afterPeak < compensatedPoints.length - 1) {

				TympPoint afterPeakPoint1 = compensatedPoints[afterPeak];
				TympPoint afterPeakPoint2 = compensatedPoints[afterPeak + 1];
				
				gradPressureAfterPeak = afterPeakPoint1.Pressure + (afterPeakPoint2.Pressure - afterPeakPoint1.Pressure) * 
						(halfPeakAmplitude - afterPeakPoint1.Volume)/
						(afterPeakPoint2.Volume - afterPeakPoint1.Volume);

				// An estimate farther from the first point than the spacing of the two points is
				// replaced by their midpoint. A NaN estimate fails this test and stays NaN, which
				// callers show as "-".
				if(Math.abs(gradPressureAfterPeak - afterPeakPoint1.Pressure) > 
					Math.abs(afterPeakPoint1.Pressure - afterPeakPoint2.Pressure)) {
					
					gradPressureAfterPeak =	(afterPeakPoint1.Pressure + afterPeakPoint2.Pressure) / 2;
				}
			}

			// The left side uses the segment from beforePeak - 1 to beforePeak, with the same
			// midpoint limit.
			if(beforePeak > 0) {

				TympPoint beforePeakPoint1 = compensatedPoints[beforePeak - 1];
				TympPoint beforePeakPoint2 = compensatedPoints[beforePeak];

				gradPressureBeforePeak = beforePeakPoint1.Pressure + (beforePeakPoint2.Pressure - beforePeakPoint1.Pressure) * 
						(halfPeakAmplitude - beforePeakPoint1.Volume)/
						(beforePeakPoint2.Volume - beforePeakPoint1.Volume);

				if(Math.abs(gradPressureBeforePeak - beforePeakPoint2.Pressure) > 
					Math.abs(beforePeakPoint1.Pressure - beforePeakPoint2.Pressure)) {
					
					gradPressureBeforePeak = (beforePeakPoint1.Pressure + beforePeakPoint2.Pressure) / 2;
				}
			}			
			
			gradient = Math.abs(gradPressureAfterPeak - gradPressureBeforePeak);
		}
		
		return gradient;				
	}
	
	public void drawZeroAxises(BaseChart chart, float zeroPosition){
		drawZeroAxises(chart, zeroPosition, BlackColor);
	}

	/**
	 * Adds a vertical line at zeroPosition across the whole left axis and a horizontal line at
	 * volume 0 across the whole bottom axis, each as its own series.
	 */
	public static void drawZeroAxises(BaseChart chart, float zeroPosition, int color){
		ChartSeries zeroAxis = new ChartSeries();
		zeroAxis.setColor(color);
		zeroAxis.setStrokeWidth(0.6f);
		zeroAxis.addPoint(new ChartPoint(zeroPosition, chart.getLeftAxis().getMinimum()));
		zeroAxis.addPoint(new ChartPoint(zeroPosition, chart.getLeftAxis().getMaximum()));
		chart.addSeries(zeroAxis);

		zeroAxis = new ChartSeries();
		zeroAxis.setColor(color);
		zeroAxis.setStrokeWidth(0.6f);
		zeroAxis.addPoint(new ChartPoint(chart.getBottomAxis().getMinimum(), 0));
		zeroAxis.addPoint(new ChartPoint(chart.getBottomAxis().getMaximum(), 0));
		chart.addSeries(zeroAxis);
	}
	
	/**
	 * Replaces every series with the pass box (226 Hz only), the compensated curve and an
	 * ear-volume marker, sets the left axis from the data, and returns the compensated results.
	 * tympPoints must not be empty, since the compliance point is dereferenced. The axis range is
	 * set before coerceLeftAxisMinMax because that method rescales whatever range is current.
	 */
	private TympResultInfo drawTympChart(BaseChart chartTYMP,
			TYMPExam.TYMPTestSettings testSettings,
			ArrayList<TympPoint> tympPoints, int earLeftColor,
			int earRightColor, float volumeIndicatorWeight, PointStyle volumeIndicatorStyle) {
		
		for (int i = chartTYMP.getSeriesCount() - 1; i >= 0; i--) {
			chartTYMP.removeSeries(i);
		}

		// Объём уха берётся в точке, ближайшей к стартовому давлению,
		// и вычитается из объёмов во всех последующих точках
		double earVolume = getEarVolume(tympPoints);
		
		TympPoint compliancePoint = null;
		
		// The smallest volume. After compensation it becomes the left-axis minimum.
		double minVolume = Double.MAX_VALUE;
		int i=0;
		int compliancePointIndex = 0;
		// Raw maximum and minimum are found under the lock. Ties keep the first maximum, whose
		// index later anchors calcGradient.
		synchronized (this) {
			for (TympPoint point : tympPoints) {
				
				if(compliancePoint == null ||
						compliancePoint.Volume < point.Volume){
					
					compliancePoint = point;
					compliancePointIndex = i;
				}
				
				if(minVolume > point.Volume) {
					
					minVolume = point.Volume;
				}						
				
				i++;
			}
		}

		TYMPExam.TympPoint[] compensatedPoints = new TympPoint[tympPoints.size()];
		compliancePoint = new TympPoint(compliancePoint.Pressure,
				compliancePoint.Volume - earVolume);
		
		minVolume -= earVolume;

		// Examples: at 226 Hz a compensated peak of 1.2 gives a top of 1.3, raised to 1.6 when
		// pass/refer is on with a maximum compliance of 1.5, and capped at 8. At other frequencies
		// a peak of 2.0 gives 3.0, raised to 3.5; a peak of 16 gives 24, capped at 20.
		float leftAxisMax = (float) (compliancePoint.Volume * 1.5);
		
		if(isLowFreq()) {
			
			leftAxisMax = (float) compliancePoint.Volume + 0.1f;
		}
		else {
			if (leftAxisMax < 3.5) {
				
				leftAxisMax = 3.5f;
			}
			
			// Only at frequencies other than 226 Hz is the bottom limited, to -20.
			if (minVolume < -20) {
				
				minVolume = -20;
			}			
		}
		
		if(testSettings.isEvaluatePassRefer() 
				&& testSettings.getPassMaxCompliance() > leftAxisMax) {
		
			leftAxisMax = (float) testSettings.getPassMaxCompliance() + 0.1f;
		}			
		
		if(isLowFreq()){
			
			if (leftAxisMax > 8) {
				
				leftAxisMax = 8;
			}
		}
		else {
			if (leftAxisMax > 20) {
				
				leftAxisMax = 20;
			}
		}
				
		chartTYMP.getLeftAxis().setMinMax((float) minVolume,
				leftAxisMax);
		
		float startLabelValue = 0;
		
		// Labels start at the whole number of a negative minimum and at 0 otherwise: -2.7 gives
		// -2, 0.3 gives 0.
		if( (int) minVolume < 0){
			
			startLabelValue = (int) minVolume;
		}
		
		chartTYMP.getLeftAxis().setStartLabelValue(startLabelValue);
		
		coerceLeftAxisMinMax(chartTYMP);
		
		// Closed rectangle of five points from pass pressure and compliance limits, drawn in
		// BlackColor, which internalPrint switches to printer black.
		if(isLowFreq()){
			ChartSeries passArea = new ChartSeries();
			passArea.setStrokeWidth(1f);
			passArea.addPoint(new ChartPoint(testSettings.getPassMinPressure(), (float) testSettings.getPassMaxCompliance()));
			passArea.addPoint(new ChartPoint(testSettings.getPassMaxPressure(), (float) testSettings.getPassMaxCompliance()));			
			passArea.addPoint(new ChartPoint(testSettings.getPassMaxPressure(), (float) testSettings.getPassMinCompliance()));
			passArea.addPoint(new ChartPoint(testSettings.getPassMinPressure(), (float) testSettings.getPassMinCompliance()));
			passArea.addPoint(new ChartPoint(testSettings.getPassMinPressure(), (float) testSettings.getPassMaxCompliance()));
			passArea.setColor(BlackColor);
			chartTYMP.addSeries(passArea);
		}

		ChartSeries series = new ChartSeries();
		series.setColor(ear == 1 ? earLeftColor : earRightColor);
		series.setStrokeWidth(2f);

		// With smoothing, only the plotted curve is smoothed. The compensated points used for the
		// gradient keep the unsmoothed values, cut to whole pressures.
		if (useSmoothing) {
			
			float pressures[] = new float[compensatedPoints.length];
			float voluems[] = new float[compensatedPoints.length];
			synchronized (this) {
				for (i = 0; i < compensatedPoints.length; i++) {
					pressures[i] = (float) tympPoints.get(i).Pressure;
					voluems[i] = (float) (tympPoints.get(i).Volume - earVolume);
					compensatedPoints[i] = 
							new TympPoint((int)pressures[i], voluems[i]);
				}
			}

			voluems = Smoothing
					.SmoothTympanogram(pressures, voluems);

			for (i = 0; i < pressures.length; i++) {
				series.addPoint(new ChartPoint(pressures[i], voluems[i]));
			}
		}
		else {

			synchronized (this) {
				for (i = 0; i < compensatedPoints.length; i++) {
					compensatedPoints[i] = new TympPoint(
							tympPoints.get(i).Pressure,
							tympPoints.get(i).Volume - earVolume);
				}
			}

            for (TympPoint p: compensatedPoints) {

				float volume = (float) p.Volume;
            	
                series.addPoint(new ChartPoint(p.Pressure, volume));
            }
		}
		
		// Uses the compliance index found in the raw list; the compensated array has the same
		// order, so the index still points at the peak.
		double gradient = calcGradient(compensatedPoints, compliancePointIndex);

		chartTYMP.addSeries(series);
		
		// Two points at the bottom axis maximum, from 0 up to the ear volume, drawn in the given
		// point style as a marker at the right edge.
		ChartSeries earVolumeSeries = new ChartSeries();
		earVolumeSeries.setColor(
				ear == 1 ? earLeftColor : earRightColor);
		earVolumeSeries.setStrokeWidth(volumeIndicatorWeight);
		earVolumeSeries.setPointStyle(volumeIndicatorStyle);		
		earVolumeSeries.addPoint(new ChartPoint(chartTYMP.getBottomAxis()
				.getMaximum(), 0));
		earVolumeSeries.addPoint(new ChartPoint(chartTYMP.getBottomAxis()
				.getMaximum(), (float) earVolume));
		chartTYMP.addSeries(earVolumeSeries);	
				
		return new TympResultInfo(
				earVolume,
				compliancePoint,
				gradient);
	}
	
	private TympResultInfo drawTympChart(
			BaseChart chartTYMP,
			int earLeftColor,
			int earRightColor, 
			float volumeIndicatorWeight, 
			PointStyle volumeIndicatorStyle) {
		
		return drawTympChart(chartTYMP, 
				testSettings,
				currentProbeData.getTympPoints(), 
				earLeftColor, 
				earRightColor, 
				volumeIndicatorWeight,
				volumeIndicatorStyle);
	}
	
	/**
	 * For the Persian locale the frequency is wrapped in direction marks and the date goes on a
	 * new line; other locales keep one line.
	 */
	private void updateTympDescrioption() {
		
		String tympText = getResources().getString(ear == 0 ? R.string.tymp_r : R.string.tymp_l);
		
		if(Locale.getDefault().getLanguage().equals(new Locale("fa").getLanguage())){
			tympDescriptionTextView.setText(tympText + "\u200E" + " - " + "\u202c" + 
					getResources().getString(R.string.Hz, currentProbeSettings.getSignalFreq()) + "\n" + tympDateString);
		} else {
			tympDescriptionTextView.setText(tympText + " - " + 
					getResources().getString(R.string.Hz, currentProbeSettings.getSignalFreq()) + tympDateString);
		}
		
	}
	
	/**
	 * Keeps its previous output in prevPressure. The first call after a reset seeds it with the
	 * measured value, so the first corrected pressure equals the measured one.
	 */
	private int correctPressure(int pressure, double volume) {
		
		if(prevPressure <= UNREAL_PRESSURE) {
			
			prevPressure = pressure;
		}
		
		double correctedPressureDouble = correctPressure(pressure, prevPressure,
				currentProbeSettings.getSignalFreq(), volume);

		prevPressure = correctedPressureDouble;
		 
		return (int)correctedPressureDouble;
	}

	/**
	 * Shows results for the current probe: statistics in place of the status, the axis pressure
	 * range, and, when the probe has points, the chart and values written back into
	 * currentProbeData. Pass or refer comes from the stored test result rather than being
	 * recomputed. Ends by refreshing tabs, buttons and the AR views.
	 */
	private void fillUIFromExamData() {
		
		statisticsLayout.setVisibility(TableLayout.VISIBLE);
		tympStatusLayout.setVisibility(TableLayout.INVISIBLE);
		
		updateTympDescrioption();

		setTympPressureMinMax(chartTYMP, 
				currentProbeSettings.getStartPressure(), 
				currentProbeSettings.getStopPressure());

		// An empty probe keeps the axes and the description with nothing plotted, and tabs,
		// buttons and AR views are not refreshed.
		if(currentProbeData.getTympPoints().size() == 0){
			// show empty tymp
			return;
		}
		
		TympResultInfo resultInfo = drawTympChart(
				chartTYMP,
				LEFT_EAR_COLOR, 
				RIGHT_EAR_COLOR,
				4, 
				PointStyle.Square);
		
		// Stores the compensated results back on the probe so they are saved with the exam.
		currentProbeData.setEarVolume(resultInfo.EarVolume);
		currentProbeData.setCompliance(resultInfo.Compliance);
		currentProbeData.setGradient(resultInfo.Gradient);

		earVolumeTextView.setText(String.format("%.1f", resultInfo.EarVolume));
		complianceTextView.setText(String.format("%.1f",
				resultInfo.Compliance.Volume));
		pressureTextView.setText(Integer.toString(resultInfo.Compliance.Pressure));
		gradientTextView.setText(String.format("%.1f", resultInfo.Gradient));
		
		if(Double.isNaN(resultInfo.Gradient))
			gradientTextView.setText("-");
		
		if(examData.getTestSettings().isEvaluatePassRefer()) {
			
			TextView pass_text = (TextView) findViewById(R.id.textViewPass);
			boolean passed = examData.getTestResult()==1;
			
			if(passed)	{
				pass_text.setText(R.string.tymp_test_title_passed);
				pass_text.setTextColor(getResources().getColor(R.color.passTextColor));
			}	else {
				pass_text.setText(R.string.tymp_test_title_refer);
				pass_text.setTextColor(getResources().getColor(R.color.referTextColor));
			}
			pass_text.setVisibility(TextView.VISIBLE);
		}

		updateTabsVisibility();
		updateButtonStates();
		
		if(arTest!=null) {
			arTest.fillUIARFromExamData();
		}
	}
	
	/**
	 * Only shows the tab strip. Nothing here hides it again.
	 */
	private void updateTabsVisibility() {
		
		if(testSettings.isAREnabled()) {
			LinearLayout layout2 = (LinearLayout) findViewById(R.id.popupTabs);
			layout2.setVisibility(LinearLayout.VISIBLE);
		}
	}

	/**
	 * Uses ml for 226 Hz and mmho for the other frequencies as the left-axis unit, drawn by the
	 * after-draw handler.
	 */
	private void initTympChart() {

		final PrintResourceStrings printResStr = new PrintResourceStrings(
				getApplicationContext());
		final String leftAxisLabel = printResStr
				.getStringFromRes(isLowFreq() ? R.string.ml_str
						: R.string.mmho_str);

		initTympChart(
				chartTYMP, 
				leftAxisLabel, 
				currentProbeSettings);
	}

	/**
	 * Shared set-up for any tymp chart: bottom range from the probe's start and stop pressures,
	 * label formats, a dotted grid, the dense-grid preference, a label filter and an after-draw
	 * that writes the unit at the top left of the plot. The filter and after-draw read the chart's
	 * axes when drawing, so they follow later range changes.
	 */
	public static void initTympChart(final BaseChart chartTYMP, 
			final String leftAxisLabel,
			TYMPExam.TYMPProbeSettings probeSettings) {

		setTympPressureMinMax(chartTYMP, 
				probeSettings.getStartPressure(), 
				probeSettings.getStopPressure());

		chartTYMP.getBottomAxis().setLabelFormat("%.0f");
		float forcedStepSize;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		String smallGridPrefKey = App.getContext().getString(R.string.tymp_dense_grid_mode_key); 
		final boolean useSmallStepGrid = prefs.getBoolean(smallGridPrefKey, false);
		
		// Dense grid uses 10 daPa steps, otherwise 100.
		if(useSmallStepGrid) {
			forcedStepSize = 10;
		}
		else {
			forcedStepSize = 100;
		}
		
		chartTYMP.getBottomAxis().setForcedStep(forcedStepSize);
		
		chartTYMP.getLeftAxis().setLabelFormat("%.1f");
		chartTYMP.setRightMargin(7);
		chartTYMP.setBackColor(App.getContext().getResources()
			    .getColor(R.color.chartBackgroundColor));
		DashPathEffect effect = new DashPathEffect(new float[] { 1, 5 }, 0);
	    chartTYMP.getGridPen().setPathEffect(effect);
	    
	    chartTYMP.setDrawAxisTicks(false);
	    
	    if(useSmallStepGrid){
		    
	    	int ticksGridColor = Color.argb(200, 255, 0, 0);
	    	chartTYMP.setTicksGridColor(ticksGridColor);
	    	chartTYMP.setTicksGridMode(true);
	    }

		chartTYMP.setDrawAxesLabelFilter(new DrawAxesLabelFilter() {
			@Override
			public boolean doFilter(ChartAxis axis, float value) {
				boolean res = false;
				
				float bottomAxisStepCount = (chartTYMP.getBottomAxis().getMaximum() - chartTYMP
						.getBottomAxis().getMinimum()) / chartTYMP
						.getBottomAxis().getForcedStep();
				
				// Thins bottom labels when there are more than 7 steps, always keeping 0 and both
				// ends. Example: normal grid from -600 to 400 gives 10 steps, so -400, -200, 0 and
				// 200 are shown with the ends and -500, -300, -100, 100 and 300 are dropped. From
				// -400 to 200 (6 steps) every label is shown.
				if (axis == chartTYMP.getBottomAxis()
						&& bottomAxisStepCount > 7
						&& value != 0
						&& value != chartTYMP.getBottomAxis()
								.getMaximum()
						&& value != chartTYMP.getBottomAxis()
								.getMinimum()
						) {
					if(useSmallStepGrid) {
						
						if(
							(value - chartTYMP
									.getBottomAxis().getMinimum()) % 100 == 0) {
							
							res = true;
						}
					}
					else {
						
						if(
							(value - chartTYMP.getBottomAxis().getMinimum()) % 200 == 0) {
														
							res = true;
						}
					}
				} else if (axis == chartTYMP.getLeftAxis()) {
					// Dense grid labels only whole values on the left axis.
					if(useSmallStepGrid) {
						if(value == (int)value) {
							res = true;
						}
					}
					else {

						// The last label below the top is drawn only if it is at least two text
						// heights below the top, leaving room for the unit label placed there.
						if (value
								+ chartTYMP.getLeftAxis()
										.getForcedStep() > chartTYMP.getLeftAxis()
										.getMaximum()) {
							Rect rect = new Rect();
							chartTYMP
									.getTextPen()
									.getTextBounds(leftAxisLabel, 0, leftAxisLabel.length(),
											rect);

							PointF point1 = new PointF();
							chartTYMP.getPixelCoords(chartTYMP.getBottomAxis()
									.getMinimum(), value, point1);

							PointF point2 = new PointF();
							chartTYMP.getPixelCoords(chartTYMP.getBottomAxis()
									.getMinimum(), chartTYMP.getLeftAxis()
									.getMaximum(), point2);
							
							if (Math.abs(point2.y - point1.y) >= rect.height() * 2) {
								res = true;
							}
						}
						else {
							res = true;
						}						
					}
				} else {
					res = true;
				}
				return res;
			}
		});

		final PrintResourceStrings printResStr = new PrintResourceStrings(
				App.getContext());

		chartTYMP.getBottomAxis().setLabel(
				printResStr.getStringFromRes(R.string.daPa_str));
		
		chartTYMP.setAfterDraw(new OnDrawHandler() {

			@Override
			public void draw(Canvas canvas, Rect rect) {
				
				PointF topLeftPixel = new PointF();
				chartTYMP.getPixelCoords(chartTYMP.getBottomAxis().getMinimum(),
						chartTYMP.getLeftAxis().getMaximum(), topLeftPixel);
				Rect rc = new Rect();
				chartTYMP.getTextPen()
						.getTextBounds(leftAxisLabel, 0, leftAxisLabel.length(),
								rc);
				
				int medium = rc.width() / 2;
				
				float startX = topLeftPixel.x - medium
						- chartTYMP.getAxisTickSize();
								
				// When centring the unit over the axis would push it within half its width of the
				// left edge, it starts at the axis instead.
				if(startX < medium) {
					
					startX = topLeftPixel.x;
				}
								
				canvas.drawText(leftAxisLabel, startX,
						topLeftPixel.y + rc.height(), chartTYMP.getTextPen());
			}
		});
	}
	
	/**
	 * A live test follows the settings alone. In view mode AR also needs saved AR data, so an exam
	 * saved without AR shows no AR tab.
	 */
	private boolean isAREnabled() { 
		return (!isViewMode && testSettings.isAREnabled()) ||
			(  isViewMode && testSettings.isAREnabled() && examData.getTestData()!=null && examData.getTestData().hasARData() )
		;
	}
	
	private ARExam.ARMode getARMode( ) { 
		return testSettings.getARTestSettings() == null ? 
				ARExam.ARMode.Standart : testSettings.getARTestSettings().getMode();
	}
	
	private String preparePatientName(Patient patient){
		String patientName;
		boolean isTablet = ConfigurationUtils.isTablet();
		
		if(!isTablet) {
			
			patientName = patient.getDisplayValue();
		}
		else {
			
			patientName = patient.getLandscapeDisplayValue();
		}
		
		return patientName;
	}
	
	/**
	 * Finds the chart and texts, sets up the chart, fills patient and description texts, and shows
	 * the AR pressure when AR is on. The size listener resizes the chart whenever the scroll view
	 * changes size.
	 */
	private void initTympView() {
		chartTYMP = (BaseChart) findViewById(R.id.chartTYMP);
		tympScrollView = (NSScrollView) findViewById(R.id.tympScrollView);
		tympScrollView.setSizeChangedListener(new Runnable() {
			@Override
			public void run() {
				coerceLeftAxisMinMax();
			}
		});

		initTympChart();
		if(arTest != null) {

			arTest.initView();
		}

		earVolumeTextView = (TextView) findViewById(R.id.earVolumeTextView);
		complianceTextView = (TextView) findViewById(R.id.complianceTextView);
		pressureTextView = (TextView) findViewById(R.id.pressureTextView);
		gradientTextView = (TextView) findViewById(R.id.gradientTextView);
		statisticsLayout = (TableLayout) findViewById(R.id.statisticsLayout);
		tympStatusLayout = (LinearLayout) findViewById(R.id.tympStatusLayout);
		tympStatusTextView = (TextView) findViewById(R.id.tympStatusTextView);
		pressureValTextView = (TextView) findViewById(R.id.pressureValTextView);
		tympDescriptionTextView = (TextView) findViewById(R.id.tympDescriptionTextView);
		patientTextView = (TextView) findViewById(R.id.patientTextView);
		arDescriptionTextView = (TextView) findViewById(R.id.arDescriptionTextView);
		arPatientTextView = (TextView) findViewById(R.id.arPatientTextView);
		tympProbesPreviewTable = (LinearLayout) findViewById(R.id.tympProbesPreviewTable);

		Date date = null;
		// A saved exam's patient wins over the currently selected one. The patient lines stay
		// hidden when there is no id or the patient cannot be read.
		long patientId = examData != null ? examData.getPatientId() : 
												Patient.getSelectedPatientId();
		//prepare patientId, date
		patientTextView.setVisibility(TextView.GONE);
		arPatientTextView.setVisibility(TextView.GONE);
        
		if (patientId > -1) {
			Patient patient = Patient.readFromDb(NAScreenSQLiteOpenHelper
					.getCurrentDatabase(App.getContext()), patientId);
			if (patient != null) {
				String patientName = preparePatientName(patient);
				patientTextView.setText(patientName);
				patientTextView.setVisibility(TextView.VISIBLE);
				arPatientTextView.setText(patientName);
				arPatientTextView.setVisibility(TextView.VISIBLE);
			}
		}
		
		if(examData!=null)
			date = new Date(examData.getDate());

        // set tymp description text
		if(ear >= 0 && currentProbeSettings.getSignalFreq() >= 0) {
			// A date is added only for saved exams; a live test shows no date.
			tympDateString = ""; 
			if(date!=null)
				tympDateString = tympDateString + " (" +PatientEditActivity.getDateString(date)+ " " + DateFormat.getTimeFormat(this).format(date) + ")"; 
	        updateTympDescrioption();
	        tympDescriptionTextView.setVisibility(TextView.VISIBLE);
	        
			String arText = getResources().getString(ear == 0 ? R.string.ar_r : R.string.ar_l);
			arDescriptionTextView.setText(arText + "\u200E" + " - " + "\u202c" + 
					getResources().getString(R.string.Hz, 226)+ "\u200E" + tympDateString);
			arDescriptionTextView.setVisibility(TextView.VISIBLE);
		} 
		else {
			tympDescriptionTextView.setVisibility(TextView.GONE);
			arDescriptionTextView.setVisibility(TextView.GONE);			
		}
		if(isAREnabled())
		{
			int arPressure = getArPressureInViewMode();
			updatePressureString(arPressure);	
		}
	}	
	
	/**
	 * Sets the layout and wires buttons. Save and print start disabled until updateButtonStates
	 * allows them, and selecting probe 0 at the end fills the chart and results. It also runs
	 * again after a SEAL_CONTROL result, rebuilding the whole view.
	 */
	private void initInterface() {
				
		setContentView(R.layout.tymp_activity_layout);
		
		Button back = (Button) findViewById(R.id.buttonBack);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Leaving before the test is finished asks before discarding; leaving a finished
				// live test asks whether to save. View mode closes at once.
				if( (testMode != TestMode.TestFinished && testMode != TestMode.ARFinished && testMode != TestMode.TympFinished) || isViewMode){
					if(!isViewMode){		
						if(exitNoSaveDialog == null) {
							String message = getString(R.string.exit_without_saving);
							
							SpannableString spanStr = new SpannableString(message);
							
							ForegroundColorSpan colorSpan = 
									new ForegroundColorSpan(getResources()
											.getColor(R.color.abrElectrodeYellow));
							spanStr.setSpan(colorSpan, 0, message.length(), 0);
							
							exitNoSaveDialog = new Builder(TYMP_Activity.this)
											.setTitle(getString(R.string.confirm))
											.setMessage(spanStr)
											.setCancelable(true)
											.setPositiveButton(getString(R.string.yes_button),
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															close(true);
														}
													}).setNegativeButton(getString(R.string.cancel_button), null).create();
						
							exitNoSaveDialog.setCanceledOnTouchOutside(true);
						}
						
						if(!exitNoSaveDialog.isShowing())
						{
							exitNoSaveDialog.show();
						}
					}
					else {
						
						close(true);
					}
				}
				else{					
					final AlertDialog confirmDialog = HistoryActivity.setAlertDialog(TYMP_Activity.this, 
							getString(R.string.confirm),
							getString(R.string.save_exam), 
							new DialogInterface.OnClickListener() {
				
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// When only the tymp part was finished, AR settings and both
									// AR data sets are removed, so the saved exam carries no AR
									// part.
									if(testMode == TestMode.TympFinished){
										
										//AR test was not run, drop AR data
										examData.getTestSettings().setARTestSettings(null);
										examData.getTestData().setArTestData(null);
										examData.getTestData().setArESTestData(null);
									}
									
									onSaveBtnClick(saveBtn);
								}
					
							}, 
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									close(true);
								}
							});
					
					confirmDialog.setCanceledOnTouchOutside(true);
					confirmDialog.show();				
				}
			}
		});
		
		initTabs();
		
		saveBtn = (Button) findViewById(R.id.buttonSave);
		saveBtn.setEnabled(false);

		printBtn = (Button) findViewById(R.id.buttonPrint);
		printBtn.setEnabled(false);	
		
		finishTestBtn = (Button) findViewById(R.id.finishTestBtn);		

		finishTestBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				testMode = TestMode.TestFinished;
				updateButtonStates();
			}
		});
		
		retestBtn = (Button) findViewById(R.id.buttonRetest);
		nextBtn = (Button) findViewById(R.id.buttonNext);

		initTympView();
		
		initProbePreviews();
		
	    
	    selectProbe(0);		
	}
	
	/**
	 * Takes the pressure stored on the first AR sequence when it has one, otherwise the pressure
	 * getPressure derives from the probes.
	 */
	private int getArPressureInViewMode() {

		int arPressure = 0;
		ARExam.ARSequenceSettingsItem[] seq = getARSettings().getSequences();
		if( seq != null && seq.length > 0 && seq[0].hasPressure() ){
			arPressure = seq[0].getPressure();
		} else {
			arPressure = getPressure();
		}

		return arPressure;
	}
	
	/**
	 * Fills the four preview slots in order. Slots with a probe get previews, the first slot after
	 * the last probe becomes the add-probe button in a live test, and the rest are hidden.
	 * Example: two probes use slots 0 and 1, slot 2 is the button and slot 3 is hidden.
	 */
	private void initProbePreviews(){

		TableRow probesRow = (TableRow) tympProbesPreviewTable.getChildAt(0);

		probePreviewList.clear();
		newProbeBtn = null;

		final int probeCount = 4;

		for (int i = 0; i < probeCount; i++) {

			final TYMP_ProbePreview probePreview = 
					(TYMP_ProbePreview) probesRow.getChildAt(i);			
			probePreview.setSettings(null);
			probePreview.setNewProbeButton(false, null);						
    		probePreview.setVisibility(View.VISIBLE);
			
			TYMPExam.TYMPProbeSettings settings = testSettings.getProbe(i);
			
			if(settings != null){
				
				probePreview.setSettings(settings);
				probePreview.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onPreviewClicked(v);
						
					}
				});

				probePreviewList.add(probePreview);
			}
			else if(!isViewMode && testSettings.getProbes().size() == i){
				
				// Only one slot can match, since the probe count equals exactly one index. With
				// four probes there is no button.
				probePreview.setNewProbeButton(true, new Runnable() {
					
					@Override
					public void run() {
						onNewProbeBtnClick();
						
					}
				});
				newProbeBtn = probePreview;			
			}
			else{
				
				probePreview.setVisibility(View.INVISIBLE);
				continue;				
			}						
		}
	}
	
	/**
	 * The index comes from indexOf on the probe's settings. A settings object not in the list
	 * gives -1, which selectProbe ignores.
	 */
	public void onPreviewClicked(View previewItem) {
		
		if(testMode == TestMode.TympTest){
			//during tymp not released yet
			return;
		}
		 
		TYMP_ProbePreview probePreview = (TYMP_ProbePreview)previewItem;				
		int index = testSettings.getProbes().indexOf(probePreview.getSettings());
		
		selectProbe(index);		
	}

	/**
	 * Indexes outside the probe list are ignored. Switching probes changes the units, labels,
	 * chart set-up and results, so everything is redone for the new probe.
	 */
	private void selectProbe(int index) {

		if(index < 0
				|| index > testSettings.getProbes().size() -1){
			
			return;
		}
		
		currentProbeSettings = testSettings.getProbe(index);
		currentProbeData = examData.getTestData().getProbe(index);			

		String mlStr = getResources().getString(R.string.ml_str);
		String mmhoStr = getResources().getString(R.string.mmho_str);
		String volumeMeasureText = isLowFreq() ? mlStr : mmhoStr;
		boolean isTablet = ConfigurationUtils.isTablet();
		String complianceText;
		String earVolumeText;
		
		if(!isTablet) {
			
			complianceText = getResources()
					.getString(R.string.tymp_compliance, volumeMeasureText);
			earVolumeText = getResources()
					.getString(R.string.tymp_ear_volume, volumeMeasureText);
		}
		else {
			
			complianceText = getResources()
					.getString(R.string.tymp_compliance_full, volumeMeasureText);
			earVolumeText = getResources()
					.getString(R.string.tymp_ear_volume_full, volumeMeasureText);
		}				
				
		((TextView) findViewById(R.id.complianceLabel))
			.setText(complianceText);
		((TextView) findViewById(R.id.earVolumeLabel))
			.setText(earVolumeText);


		selectProbePreview(index);
		
		initTympChart();

		fillUIFromExamData();	
	}
	
	private void selectProbePreview(int index) {
		
		if(index < 0 
				|| index > probePreviewList.size() - 1){
			
			return;
		}
		
		for(View view: probePreviewList) {
			
			view.setSelected(false);
		}
		TYMP_ProbePreview probePreview = probePreviewList.get(index);
		probePreview.setSelected(true);
		probePreview.invalidate();
		
	}

	private void onNewProbeBtnClick() {
	
		Intent intent = new Intent(this, TympProbeSettingsActivity.class);		
		intent.putExtra("NASCREEN_CHECKUP_TEMPLATE", 
				checkupTemplate);		
		startActivityForResult(intent, NEW_PROBE_SETTINGS);		
	}

	/**
	 * Request codes 2001 and 2002 both read SEQUENCE_SETTINGS, show its pressure and cast arTest
	 * to ARTest: 2001 starts a new sequence and 2002 restarts the current one. A failed seal
	 * closes the activity with RESULT_CANCELED.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case SEAL_CONTROL:
			boolean seal_ok = data.getBooleanExtra(
					"SEAL_ACTIVITY_SEAL_PASSED", false);

			if (seal_ok == false) {
				setResult(RESULT_CANCELED);
				close(true);
				break;
			}
			initInterface();
			new startTYMPAsyncTask().execute();
			break;
		case BT_ENABLE:
			BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter(); 
			
			// Printing continues only if Bluetooth ended up enabled.
			if(bluetooth == null || !bluetooth.isEnabled())
				return;
			
			doPrint();
			break;
		case NEW_PROBE_SETTINGS:
			if(resultCode  == RESULT_OK){
				
				TYMPExam.TYMPProbeSettings probeSettings = 
						(TYMPExam.TYMPProbeSettings) data.getSerializableExtra(PROBE_SETTINGS_KEY);
				
				startNewProbe(probeSettings);
			}
			break;
		case 2001:
		{
			if( resultCode == RESULT_OK )
			{
				ARExam.ARSequenceSettingsItem sequenceSettings = 
					(ARExam.ARSequenceSettingsItem) data.getSerializableExtra("SEQUENCE_SETTINGS");
				
				int ARPressure = sequenceSettings.getPressure();
				updatePressureString(ARPressure);	
				((ARTest)arTest).startNewSequence(sequenceSettings);
			}
		}break;			
		case 2002:
		{
			if( resultCode == RESULT_OK )
			{
				ARExam.ARSequenceSettingsItem sequenceSettings = 
					(ARExam.ARSequenceSettingsItem) data.getSerializableExtra("SEQUENCE_SETTINGS");
				
				int ARPressure = sequenceSettings.getPressure();
				updatePressureString(ARPressure);
				((ARTest)arTest).restartCurrentSequence(sequenceSettings);
			}
		}break;
		}
	}

	/**
	 * The new settings and an empty data object are appended to the exam at the same index, so the
	 * index pairing stays valid. The new probe is selected before measuring begins.
	 */
	private void startNewProbe(TYMPExam.TYMPProbeSettings probeSettings) {

		TYMPExam.TYMPProbeData probeData = new TYMPExam.TYMPProbeData();
		
		examData.getTestSettings().getProbes().add(probeSettings);
		examData.getTestData().getProbes().add(probeData);
		currentProbeSettings = probeSettings;
		currentProbeData = probeData;

		initProbePreviews();
		selectProbe(examData.getTestSettings().getProbes().size() - 1);

		updateTympDescrioption();

		setTympPressureMinMax(chartTYMP, 
				probeSettings.getStartPressure(), 
				probeSettings.getStopPressure());

		new startTYMPAsyncTask().execute();
	}

	/**
	 * Runs startTYMPtest off the UI thread. The true form is used only after stabilization, where
	 * the device is already open.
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
	
	private void clearTympChart() {
		
		for (int i = chartTYMP.getSeriesCount() - 1; i >= 0; i--) {
			chartTYMP.removeSeries(i);
		}
	}
	

	/**
	 * Resets all per-run fields first, on the task's thread, then posts the device set-up to
	 * mHandler in this order: open (skipped after stabilization), calibration coefficients, power,
	 * a 300 ms wait, pressure range and speed, frequency, the buffer callback, firmware version
	 * and start. Points are cleared here, so a retest replaces the probe's earlier curve.
	 */
	private void startTYMPtest(final boolean restartingAfterStabilization) {
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
		
		final TYMPCalibrationTemplate calibrTemplate = new TYMPCalibrationTemplate();

		testMode = TestMode.TympTest;
		leakDetected = false;
		tympRunning = true;
		currentProbeData.getTympPoints().clear();
		maxVolume = 0;
		compliancePoint = null;
		wasInWorkMode = false;
		tympStopped = false;
		stabilizationMode = false;
		goodVolumeCount = 0;
		prevPressure = UNREAL_PRESSURE;
		minAchivedPressure = 1000;
		autoStopCounter = 0;
		
		mHandler.post(new Runnable() {
		
			@Override
			public void run() {
		
				if(testClosed){
					
					return;
				}
		
				TextView pass_text = (TextView) findViewById(R.id.textViewPass);
				pass_text.setVisibility(TextView.GONE);

				updateButtonStates();

				// A restart after stabilization keeps the device open.
				if (!restartingAfterStabilization) { 
					NasAdapter.getNasCommonInterface().openDevice();
				}					

				NasAdapter.getNasTympInterface().setKoeff(
						calibrTemplate.getTympCoeff226(),
						calibrTemplate.getTympCoeff678(),
						calibrTemplate.getTympCoeff800(),
						calibrTemplate.getTympCoeff1000(),

				calibrTemplate.getMicKoeff226(),
						calibrTemplate.getMicKoeff(678),
						calibrTemplate.getMicKoeff(800),
						calibrTemplate.getMicKoeff(1000));

				NasAdapter.getNasCommonInterface().microPowerON();

				// The 300 ms wait blocks the handler's thread.
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				int startStopPressure = currentProbeSettings.getStopPressure();
				
				// Both ends are pushed outward. Example: start 200, stop -400, speed 100 gives a
				// jitter of 20, so the device runs from 250 to -420. A start of 0 is not positive,
				// so it becomes -50.
				int jitterValue = currentProbeSettings.getPressureSpeed() / 5;
				
				if( startStopPressure > 0 )
					startStopPressure+=jitterValue;
				else
					startStopPressure-=jitterValue;
				
				int startPressure = currentProbeSettings.getStartPressure(); 
				
				int dpp = 50;
				
				if(startPressure > 0) {
					
					startPressure += dpp;
				}
				else {
					
					startPressure -= dpp;
				}
				
				NasAdapter.getNasTympInterface().setTympPressure(
						startPressure,
						startStopPressure,
						currentProbeSettings.getPressureSpeed()
				);

				NasAdapter.getNasTympInterface().setTympFreq(
						currentProbeSettings.getSignalFreq());

				// The callback is registered before the firmware version is read, so early buffers
				// still see the previous or default value.
				NasAdapter.getNasCommonInterface().startInThread(callback);

				fwVersionData = NasAdapter.getNasTympInterface().getTympFirmwareVersion();
				
				if (fwVersionData == null) {
					
					Log.e(TAG, "FW version reading error! Set default");
					fwVersionData = new char[] {0, 1};
				}
				
				Log.i(TAG, String.format("FW version is %d.%d", (int)fwVersionData[1], (int)fwVersionData[0]));
				
				NasAdapter.getNasTympInterface().startTymp();

				setTympStatus(TympStatus.SealControl);
				statisticsLayout.setVisibility(TableLayout.INVISIBLE);
				tympStatusLayout.setVisibility(TableLayout.VISIBLE);

				clearTympChart();	
			}
		});
		
		Log.d(TAG, "TYMP test started");
	}

	/**
	 * Seal control and Testing show the status text with setLED(3) and setLED(2). Finished turns
	 * the LED to 0 and removes the status row.
	 */
	private void setTympStatus(TympStatus tympStatus) {
		if(tympStatus == TympStatus.SealControl) {
			
			NasAdapter.getNasCommonInterface().setLED(3);
			tympStatusTextView.setText(R.string.tymp_seal_control);
			tympStatusLayout.setVisibility(TableLayout.VISIBLE);
		}
		else if(tympStatus == TympStatus.Testing) {
			
			NasAdapter.getNasCommonInterface().setLED(2);
			tympStatusTextView.setText(R.string.tymp_testing);
			tympStatusLayout.setVisibility(TableLayout.VISIBLE);
		}
		else {// Finished
			
			NasAdapter.getNasCommonInterface().setLED(0);
			tympStatusLayout.setVisibility(TableLayout.GONE);
		}			
	}
	
	/**
	 * Volume windows per device test frequency index: 0.3045 to 66.99 for 15, 0.359 to 78.98 for
	 * 16, 0.449 to 98.78 for 20, and 0.1 to 22.0 for any other index. Example at the default: 0.05
	 * and 25 are blocking, 1.0 is not.
	 */
	public static boolean isBlocking(double earVolume) {

		int testFreq = NasAdapter.getNasTympInterface().getTestFreqIndex();
		
		boolean isBlocking = false;
		
		switch(testFreq) {
		
		case 15: 
			isBlocking = ( earVolume < 0.3045 ) || ( earVolume > 66.99 );
			break;
		case 16: 
			isBlocking = ( earVolume < 0.359 ) || ( earVolume > 78.97999999999999 );
			break;
		case 20: 
			isBlocking = ( earVolume < 0.44900000000000007 ) || ( earVolume > 98.78 );
			break;
		default:			
			 isBlocking = ( earVolume < 0.1 ) || ( earVolume > 22.0 );
			 break;
		}
		
		return isBlocking;
	}
	
	/**
	 * The test result defaults to 1 (pass) when pass/refer is off. Must run on the UI thread,
	 * since fillUIFromExamData updates views.
	 */
	private void tympTestFinished(TympState state) {
		
		boolean passed = true;
		
		if(testSettings.isEvaluatePassRefer()) {

			passed = isPassed(currentProbeData.getTympPoints());
		}

		examData.setTestResult(passed ? 1 : 0);
		
		tympRunning = false;
		testMode = TestMode.TympFinished;
		
		fillUIFromExamData();

		mHandler.post(new Runnable() {
		
			@Override
			public void run() {
				
		    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);			    
			}
		});

		Log.i(TAG, "tympTestFinished()");			
	}	
	
	/**
	 * Returns the first point with the highest raw volume, or null for an empty list.
	 */
	public static TympPoint getCompliancePoint(
			ArrayList<TympPoint> tympPoints) {

		TympPoint compliancePoint = null;
		
		for (TympPoint p : tympPoints) {
			if (compliancePoint == null ||
					compliancePoint.Volume < p.Volume) {

				compliancePoint = p;
			}
		}
		
		return compliancePoint;
	}
	
	/**
	 * Passes when the compensated peak lies inside the pass box and no other local maximum rises
	 * more than NOISE_THRESHOLD above the higher of its neighbouring minima. Example: a side
	 * maximum at 1.3 between minima at 1.1 and 1.15 rises 0.15, which refers; at 1.2 it rises 0.05
	 * and is ignored.
	 */
	private boolean isPassed(
			ArrayList<TympPoint> tympPoints) {

		TympPoint compliancePoint = null;
		double minVolume = Double.MAX_VALUE;

		double earVolume = getEarVolume(tympPoints);
		
		synchronized (this) {

			for (TympPoint p : tympPoints) {

				if (compliancePoint == null ||
						compliancePoint.Volume < p.Volume) {

					compliancePoint = p;
				}

				if (minVolume > p.Volume) {

					minVolume = p.Volume;
				}
			}
		}

		// compenstate maximums
		TympPoint compensatedCompliancePoint = 
				new TympPoint(
						compliancePoint.Pressure,
						compliancePoint.Volume - earVolume);
		
		// All four limits are inclusive. Example: with pressures -100 to 50 and compliance 0.2 to
		// 1.5, a compensated peak of 0.8 at -100 matches.
		boolean isPointMatched 
			= compensatedCompliancePoint.Pressure >= testSettings.getPassMinPressure() 
				&& compensatedCompliancePoint.Pressure <= testSettings.getPassMaxPressure()
			&& compensatedCompliancePoint.Volume >= testSettings.getPassMinCompliance()
				&& compensatedCompliancePoint.Volume <= testSettings.getPassMaxCompliance();				
		
		if(!isPointMatched) {

			return false;
		}
		
		ArrayList<Pair<Boolean, TympPoint>> extremums;
		
		synchronized (this) {

			extremums = getExtremums(tympPoints);
		}
		
		// The main peak is skipped by identity, since getExtremums returns the same point objects.
		for (int i = 0; i < extremums.size(); i++) {
			
			boolean maximum = extremums.get(i).first.booleanValue();
			
			final TympPoint extremum = extremums.get(i).second;
			
			if(extremum == compliancePoint) {
				
				continue;
			}			

			if(!maximum) {
				
				continue;
			}
			
			TympPoint closestMinimum = null;
			
			// The nearest minima are the neighbouring entries in the extremum list. When both
			// sides have one, the higher minimum is used, giving the smaller rise.
			if(extremums.size() > i + 1) {
				// not last maximum
				if(extremums.get(i + 1).first == false) { 
					//index after extremum is minimum 
					closestMinimum = extremums.get(i + 1).second;
				}
			}
			
			if(i > 0) {
				//index before maximum is not first
				if(extremums.get(i - 1).first.booleanValue() == false) { 
					if(closestMinimum == null) {
						//minimum is not computed before
						closestMinimum = extremums.get(i - 1).second;						
					}
					else {
						//compare with index before maximum, 
						//choice maximum volume minimum
						TYMPExam.TympPoint closestMinimumBeforeMaximum = 
								extremums.get(i - 1).second;
						
						if(closestMinimumBeforeMaximum.Volume > closestMinimum.Volume)							
							closestMinimum = closestMinimumBeforeMaximum;
					}
				}
			}
			
			//compute extremum delta (compared with closestMinimum)
			double localMaxAmplitude = extremum.Volume - closestMinimum.Volume;
			
			if(localMaxAmplitude > NOISE_THRESHOLD) {
				
				return false;
			}
		}
				
		return true;
	}

	/**
	 * On the AR tab after a tymp or AR run, only the AR part is repeated, and only when arTest's
	 * class accepts ARTest as the cast needs. Anything else repeats the tymp test from the start,
	 * which also turns off AR auto-start in the template for the rest of the session.
	 */
	public void onRetestBtnClick(View v) {
		
		if(testMode == TestMode.ARFinished)
			retestFinishedTest = true;
		
		if( (testMode == TestMode.ARTest || testMode == TestMode.ARFinished || testMode == TestMode.TympFinished) && mTabHost.getCurrentTab() == 1  ) {

			mTabHost.setCurrentTab(1); // AR tab

			if(arTest.getClass().isAssignableFrom(ARTest.class))
				((ARTest)arTest).onRetestBtnClicked();		

		} else { // start new full test

			checkupTemplate.TYMP_auto_ar_start = false; // disable auto ar start
			mTabHost.setCurrentTab(0); // Tymp tab
			
			mHandler.post(new Runnable() {
			
				public void run() 
				{ 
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

					new startTYMPAsyncTask(false).execute();
				}
			});
		}
	}

	/**
	 * Copies the AR pressure to every sequence item before the AR test starts, as the auto-start
	 * path in checkForAutoStop does.
	 */
	public void onNextBtnClick(View v) {
		
		mTabHost.setCurrentTab(1); // AR tab
		int arPressure = getPressure();
		for(int i = 0; i < checkupTemplate.AR_sequenceItems.length; i++)
			checkupTemplate.AR_sequenceItems[i].setPressure(arPressure);
		updatePressureString(arPressure);
		startARTask();
	}

	/**
	 * Returns the exam under RESULT_EXAM_DATA, the same key onCreate reads to open a saved exam in
	 * view mode.
	 */
	public void onSaveBtnClick(View v) {

		Intent i = new Intent();
		i.putExtra("RESULT_EXAM_DATA", examData);
		setResult(RESULT_OK, i);

		close(true);
	}

	/**
	 * A live test posts the device shutdown and closes the device. View mode only finishes, since
	 * it never opened the device.
	 */
	private void close(boolean closeDevice) {
		
		testClosed = true;
		
		if(closeDevice)
		{
			if(!isViewMode)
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

	@Override
	protected void onDestroy() {
		if(!testClosed) {
			close(true);
		}
		super.onDestroy();
	}

	private AlertDialog exitNoSaveDialog;
	
	/**
	 * The finish callback refreshes buttons and tabs and closes an open exit dialog once AR is
	 * finished. The buttons are first shown as for ARTest without changing testMode.
	 */
	private void startARTask() {

		if(arTest != null){			
			
			arTest.setOnTestFinished(new Runnable() {
				
				@Override
				public void run() {

					updateButtonStates();
					updateTabsVisibility();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);								
							if((testMode == TestMode.TestFinished
									|| testMode == TestMode.ARFinished)
									&& exitNoSaveDialog != null							
									&& exitNoSaveDialog.isShowing()){
								
								exitNoSaveDialog.dismiss();
							}
						}
					});
				}						
			});
			
			updateButtonStates(TestMode.ARTest);					
			arTest.startTest();
		}
	}

	@Override
	public void updateButtonStates() {
		updateButtonStates(testMode);
	}
	
	/**
	 * The testMode parameter hides the field, so callers can preview another mode's buttons. Save
	 * is enabled only for a finished live test; print for a finished test or any view. Three
	 * layouts follow: during or after the tymp run, while AR runs in the standard mode, and
	 * otherwise save and print.
	 */
	public void updateButtonStates(TestMode testMode) {

		saveBtn.setEnabled(testMode == TestMode.TestFinished && !isViewMode);
		printBtn.setEnabled(testMode == TestMode.TestFinished || isViewMode);
		if(testMode == TestMode.TestFinished)
			NasAdapter.getNasCommonInterface().setLED(0);

		// Next replaces Finish when AR follows. Both are enabled only once the tymp run has
		// finished.
		if( !isViewMode && (testMode == TestMode.TympFinished || testMode == TestMode.TympTest) && !retestFinishedTest ) {

			retestBtn.setVisibility(View.VISIBLE);

			saveBtn.setVisibility(View.INVISIBLE);
			printBtn.setVisibility(View.INVISIBLE);

			if (!isAREnabled()) {

				finishTestBtn.setVisibility(View.VISIBLE);
				nextBtn.setVisibility(View.INVISIBLE);
			} else {

				finishTestBtn.setVisibility(View.INVISIBLE);
				nextBtn.setVisibility(View.VISIBLE);
			}

			nextBtn.setEnabled(testMode == TestMode.TympFinished);
			finishTestBtn.setEnabled(testMode == TestMode.TympFinished);
		} else if( !isViewMode && isAREnabled() && testMode != TestMode.TestFinished && getARMode() != ARExam.ARMode.ExternalStimulator ) {

			// Finish waits for AR to finish, or for a tymp retest after AR.
			saveBtn.setVisibility(View.INVISIBLE);
			printBtn.setVisibility(View.INVISIBLE);
			nextBtn.setVisibility(View.INVISIBLE);
			
			retestBtn.setVisibility(View.VISIBLE);
			finishTestBtn.setVisibility(View.VISIBLE);
			finishTestBtn.setEnabled(testMode == TestMode.ARFinished || (testMode == TestMode.TympFinished && retestFinishedTest));
			
		} else {

			saveBtn.setVisibility(View.VISIBLE);
			printBtn.setVisibility(View.VISIBLE);

			retestBtn.setVisibility(View.INVISIBLE);
			nextBtn.setVisibility(View.INVISIBLE);
			finishTestBtn.setVisibility(View.INVISIBLE);
		}
		
		// Probe previews show in view mode only for more than one probe, and in a live test only
		// after a tymp run.
		if(isViewMode && testSettings.getProbes().size() > 1) {
			tympProbesPreviewTable.setVisibility(LinearLayout.VISIBLE);
		}
		else if(!isViewMode && testMode == TestMode.TympFinished){
			tympProbesPreviewTable.setVisibility(LinearLayout.VISIBLE);
		}
		else {
			tympProbesPreviewTable.setVisibility(isViewMode ? LinearLayout.GONE : LinearLayout.INVISIBLE);
		}
		
		if(newProbeBtn != null) {
			newProbeBtn.setVisibility(testMode == TestMode.TympFinished ? View.VISIBLE : View.GONE);
		}			
	}
	
	private void setTympPressureMinMax(BaseChart tympChart) {
		
		setTympPressureMinMax(
				tympChart,
				currentProbeSettings.getStartPressure(), 
				currentProbeSettings.getStopPressure());
	}
	
	/**
	 * Rounds the start up and the stop down to a multiple of 100, using Java division, which
	 * truncates toward zero. Examples: start 150 gives 200, start -50 gives 0, stop -350 gives
	 * -400, stop 50 gives -100. The stop becomes the axis minimum and the start the maximum.
	 */
	public static void setTympPressureMinMax(BaseChart tympChart, int startPressure, int stopPressure) {
		
		if(startPressure % 100 != 0){			
			startPressure = ((startPressure / 100) + 1) * 100;
		}
		
		if(stopPressure % 100 != 0){			
			stopPressure = ((stopPressure / 100) - 1) * 100;
		}
		
		tympChart.getBottomAxis().setMinMax(stopPressure, startPressure);
	}

	/**
	 * When Bluetooth is off, printing waits for the BT_ENABLE result; with no adapter nothing
	 * happens.
	 */
	public void onPrintBtnClick(View v) {
		final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter(); 
		
		if(bluetooth == null) {
			return;
		}
		
		if(! bluetooth.isEnabled()) {
			
			bluetoothWasEnabled = false;
			Intent btEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(btEnableIntent, BT_ENABLE);			
		}
		else {
			
			bluetoothWasEnabled = true;									
			doPrint();
		}						
	}

	private void doPrint() {
		final PrinterHelper printHelper = new PrinterHelper(TYMP_Activity.this);
		printHelper.startPrint(new PrinterHelper.PrintAction() {
			
	        @Override
	        public Bitmap doPrint(NSPrinter printer, int reportType) {
	        	return internalPrint(printer, reportType);
	        }
			
			@Override
			public Exam[] getPrintExams() {
				return new Exam[] {examData};
			}

			@Override
			public Activity getParentActivity() {
				return TYMP_Activity.this;
			}				
		} );
	}
	
	/**
	 * Draws the report top-down into a bitmap 2000 px tall and the printer's width, advancing
	 * currentLine after each block, then returns only the used rows. The order is title,
	 * frequency, patient table, optional result, chart, results table and the AR part.
	 */
	public Bitmap internalPrint(NSPrinter printer, int reportType) {

		final NSPrinter.printerParam param = printer.getPrinterParam();
		int W = 2000;
		final int W2 = param.maxWide;
		int currentLine = 0;
		int lineInterval = 5;
		final Bitmap bmp = Bitmap.createBitmap(W2, W, Bitmap.Config.ARGB_8888);

		int savedBlackColor = BlackColor;
		final int whiteColor = PrinterHelper.WhiteColor;
		final int blackColor = PrinterHelper.BlackColor;
		// drawTympChart draws the pass box in BlackColor, so it is swapped to printer black here
		// and restored at the end.
		BlackColor = blackColor;
		
		final Canvas canvas = new Canvas(bmp);

		Paint backGroundPaint = new Paint();

		backGroundPaint.setColor(whiteColor);
		backGroundPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, W2, W, backGroundPaint);

		Paint textPaint = new Paint();
		textPaint.setColor(blackColor);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(12);
		textPaint.setSubpixelText(false);
		textPaint.setTypeface(Typeface.SANS_SERIF);

		// The first line starts one text height down so the first row of text is not cut off.
		currentLine += (int) textPaint.getTextSize();

		final PrintResourceStrings printResStr = new PrintResourceStrings(
				getApplicationContext());

		String str = printResStr.getStringFromRes(R.string.tymp_print_title);
		float strWidth = textPaint.measureText(str);
		float startX = (W2 - strWidth) / 2;
		canvas.drawText(str, startX, currentLine, textPaint);

		currentLine += textPaint.getTextSize() + lineInterval;

		str = printResStr.getStringFromRes(R.string.Hz,
				currentProbeSettings.getSignalFreq());
		strWidth = textPaint.measureText(str);
		startX = (W2 - strWidth) / 2;
		canvas.drawText(str, startX, currentLine, textPaint);

		currentLine += textPaint.getTextSize() + lineInterval;
        
        {
            // Patient, age, date and ear rows. A missing patient shows "-" for name and age.
            String[][] table = new String[4][];
            
            final Patient dpPatient = Patient.readFromDb(NAScreenSQLiteOpenHelper
                    .getCurrentDatabase(App.getContext()), examData
                    .getPatientId());
            if (dpPatient != null)
                str = dpPatient.getDisplayValue();
            else
                str = "-";
            table[0] = new String[] {
                    printResStr.getStringFromRes(R.string.print_title_fio),
                    str
            };
    
            final long birthday = dpPatient != null ? dpPatient.getBirthday() : -1;
            str = dpPatient != null ? TEOAE_Activity.getAgeString(birthday, this) : "-";
            table[1] = new String[] {
                    printResStr.getStringFromRes(R.string.print_title_age),
                    str
            };
    
            str = PatientEditActivity.getDateString(new Date(examData.getDate()));
            table[2] = new String[] {
                    printResStr
                            .getStringFromRes(R.string.print_title_checkup_date),
                    str
            };
    
            if (examData.getEar() == 0)
                str = printResStr
                        .getStringFromRes(R.string.print_title_ear_right);
            else
                str = printResStr
                        .getStringFromRes(R.string.print_title_ear_left);
            table[3] = new String[] {
                    printResStr.getStringFromRes(R.string.print_title_ear),
                    str
            };
    
            final int tableTop = currentLine;
            final int cornerWidth = 0;
            final int tableWidth = TEOAE_Activity.drawTable(canvas, table,
                    textPaint, tableTop, cornerWidth, W2);

            currentLine += tableWidth;
            currentLine += lineInterval;
        }
        
    	if(examData.getTestSettings().isEvaluatePassRefer()) {

    		str = printResStr.getStringFromRes(R.string.print_result_title);
    		strWidth = textPaint.measureText(str);
    		startX = (W2 - strWidth) / 2;
    		canvas.drawText(str, startX, currentLine, textPaint);

    		currentLine += textPaint.getTextSize() + lineInterval;

    		boolean passed = examData.getTestResult()==1;

    		if(passed)	{
    			str = printResStr.getStringFromRes(R.string.dp_test_title_passed);
    		}	else {
    			str = printResStr.getStringFromRes(R.string.dp_test_title_refer);
    		}
    		
    		strWidth = textPaint.measureText(str);
    		startX = (W2 - strWidth) / 2;
    		canvas.drawText(str, startX, currentLine, textPaint);
    		currentLine += textPaint.getTextSize() + lineInterval;
    	}
		
		final BaseChart tympChart = new BaseChart(this);
    	// Keeps the screen chart's shape, made 1.45 times taller and scaled by the printer's
    	// ratio. Example: a 400 by 800 screen chart and ratio 1 give 0.725, so a 384 px wide print
    	// is 278 px tall.
    	float heightKoeff = (float)chartTYMP.getHeight()/ (float)chartTYMP.getWidth() * 1.45f * param.XtoYratio;
		tympChart.layout(0, currentLine, W2, (int)((float)W2 * heightKoeff) + currentLine);

    	final String leftAxisStr;
    	
    	if(isLowFreq()) {
    		
    		leftAxisStr = printResStr.getStringFromRes(R.string.ml_str);
    	}
    	else {

    		leftAxisStr = printResStr.getStringFromRes(R.string.mmho_str);
    	}
    	
    	tympChart.getBottomAxis().setLabel(printResStr.getStringFromRes(R.string.daPa_str));
    	setTympPressureMinMax(tympChart);
    	
		tympChart.getBottomAxis().setLabelFormat("%.0f");
		tympChart.getLeftAxis().setLabelFormat("%.1f");
		tympChart.getBottomAxis().setForcedStep(100);
	    DashPathEffect effect = new DashPathEffect(new float[] { 1, 5 }, 0);
	    tympChart.getGridPen().setPathEffect(effect);
	    tympChart.setAxisTickSize(1);
	    tympChart.setMaxChartWidthMode(true);
	    // The printed chart labels the bottom axis only at its two ends and at 0; the left axis
	    // keeps every label.
	    tympChart.setDrawAxesLabelFilter(new DrawAxesLabelFilter() {
			@Override
			public boolean doFilter(ChartAxis axis, float value) {
				return axis != tympChart.getBottomAxis() ||
						value == tympChart.getBottomAxis().getMinimum() ||
						value == 0 ||
						value == tympChart.getBottomAxis().getMaximum();
			}
		});
	    
	    tympChart.setBackColor(whiteColor);
	    tympChart.setAxesColor(blackColor);
	    tympChart.setGridColor(blackColor);
	    tympChart.setDrawGrid(true);
	    
	    TympResultInfo resultInfo = drawTympChart(tympChart, blackColor, blackColor, 4,
				PointStyle.None);
	    
	    // The chart is drawn into its own bitmap, 10 px taller and filled white, which is then
	    // copied onto the report at currentLine.
	    final Bitmap bmp2 = Bitmap.createBitmap(tympChart.getWidth(), tympChart.getHeight() + 10, Bitmap.Config.ARGB_8888);
	    final Canvas canvas2 = new Canvas(bmp2);
	    
	    canvas2.drawRect(0, 0, tympChart.getWidth(), tympChart.getHeight() + 10, backGroundPaint);
	    final int leftAxisMargin = 5;
		canvas.drawText(leftAxisStr, leftAxisMargin, currentLine + leftAxisMargin, textPaint);
	    tympChart.draw(canvas2);
	    
	    canvas.drawBitmap(bmp2, 0, currentLine, null);
	   
	    // Moves past the chart, its 10 px padding and a 15 px gap.
	    currentLine += tympChart.getHeight() + 10 + 3 * 5;

        {
            String[][] table = new String[4][];
            final String mlStr = getString(R.string.ml);
            final String mmhoStr = getString(R.string.mmho);
            
            table[0] = new String[] {
            		printResStr
                            .getStringFromRes(R.string.tymp_ear_volume_print),
                            printResStr
                            .getStringFromRes(
                            		isLowFreq() ? R.string.ml : R.string.mmho,
                            		String.format("%.1f", resultInfo.EarVolume))};
            
            table[1] = new String[] {
            		printResStr
                            .getStringFromRes(R.string.tymp_compliance_print),
                            printResStr
                            .getStringFromRes(
                            		isLowFreq() ? R.string.ml : R.string.mmho,
                            		String.format("%.1f", resultInfo.Compliance.Volume))};
            
            table[2] = new String[] {
            		printResStr
                            .getStringFromRes(R.string.tymp_pressure_print),
                            printResStr
                            .getStringFromRes(R.string.daPa, resultInfo.Compliance.Pressure)};
            
            str = printResStr
                    .getStringFromRes(R.string.daPa, String.format("%.1f", resultInfo.Gradient));
            
            if(Double.isNaN(resultInfo.Gradient))
            	str = "-";
            
            table[3] = new String[] {
            		printResStr
                            .getStringFromRes(R.string.tymp_gradient_print),
                            str};
    
            final int tableTop = currentLine;
            final int cornerWidth = 0;
            final int tableWidth = TEOAE_Activity.drawTable(canvas, table,
                    textPaint, tableTop, cornerWidth, W2);

            currentLine += tableWidth;
            currentLine += lineInterval;
        }
        
        if(arTest != null)
        {
            currentLine += 10 + arTest.print( canvas, currentLine, W2, textPaint, backGroundPaint, true );        	
        }

		// Crops the 2000 px canvas to the rows actually used.
		final Bitmap bmp3 = Bitmap.createBitmap(bmp, 0, 0, W2, currentLine);

		BlackColor = savedBlackColor;
		
		return bmp3;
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
	public ARTestSettings getARSettings() {
		return testSettings == null ? null : testSettings.getARTestSettings();
	}
	/**
	 * Prefers the standard AR data and falls back to the external-stimulator data; null when the
	 * exam has no test data.
	 */
	@Override
	public Object getARTestData() {
		return examData.getTestData() == null ? null : 
			examData.getTestData().getArTestData()!=null ? examData.getTestData().getArTestData() : examData.getTestData().getArESTestData(); 
	}
	@Override
	public void setTestMode(TestMode modeVal) {
		testMode = modeVal;				
	}
	@Override
	public TestMode getTestMode() { 
		return testMode; 
	}
	@Override
	public void setARSettings(ARTestSettings arTestSettings) {
		examData.getTestSettings().setARTestSettings(arTestSettings);
	}
	
	/**
	 * Pressure for AR: the peak pressure of the first 226 Hz probe whose peak exceeds its ear
	 * volume by more than 0.2. For example, ear 1.0 and peak 1.3 qualify. With no such probe the
	 * result is 0. A 226 Hz probe without points is skipped.
	 */
	@Override
	public int getPressure() {
		ArrayList<TYMPProbeSettings> probeSettingsList = examData.getTestSettings().getProbes();
		
		for( int i = 0; i < probeSettingsList.size(); i++ )
		{
			TYMPExam.TYMPProbeSettings probeSettings = probeSettingsList.get( i );
			if( probeSettings.getSignalFreq() == 226 ){
				ArrayList<TympPoint> tympPoints = examData.getTestData().getProbe( i ).getTympPoints();
				TympPoint compliancePoint = getCompliancePoint(tympPoints);
				double earVolume = getEarVolume(tympPoints, probeSettings.getStartPressure());
				if( compliancePoint != null && compliancePoint.Volume > ComplianceThresholdForAR + earVolume )
					return compliancePoint.Pressure;
			}
		}

		return 0;
	}
	
	/**
	 * Looks through the patient's tymp exams for this ear from the end of the list backward, and
	 * through each exam's probes in order. It returns the first 226 Hz probe whose highest raw
	 * volume exceeds its ear volume by more than ComplianceThresholdForAR, or null when there are
	 * no exams or none qualifies.
	 */
	public static TYMPProbeData getProbeForAR(long patientId, int ear, int complianceFreq)
	{		
		ArrayList<ExamInfo> tympExamList = ExamInfo
				.getExamList(patientId, ear, TestType.TYMP);
		
		if(tympExamList.size() == 0)
		{
			return null;
		}

		final SQLiteDatabase db = NAScreenSQLiteOpenHelper
				.getCurrentDatabase(App.getContext());
		
		for(int j = tympExamList.size() - 1; j > -1; j--)
		{
			ExamInfo examInfo = tympExamList.get(j);
			TYMPExam tympExam = (TYMPExam) examInfo.getExam(db);
			ArrayList<TYMPProbeSettings> probeSettingsList = tympExam.getTestSettings().getProbes();
			
			for( int i = 0; i < probeSettingsList.size(); i++ )
			{
				TYMPExam.TYMPProbeSettings probeSettings = probeSettingsList.get( i );
				if( probeSettings.getSignalFreq() == 226 ){
					ArrayList<TympPoint> tympPoints = tympExam.getTestData().getProbe( i ).getTympPoints();
					double earVolume = getEarVolume(tympPoints, tympExam.getTestSettings().getProbe(i).getStartPressure());
					TympPoint compliancePoint = getCompliancePoint(tympPoints);
					
					if( compliancePoint.Volume > ComplianceThresholdForAR + earVolume )
					{
						TYMPExam.TYMPProbeData probeData = tympExam.getTestData().getProbe(i);
						
						return probeData;
					}
				}
			}
		}
		
		return null;
	}	
}
