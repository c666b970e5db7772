/*
 * Measures the in-ear level at each distortion-product stimulus point of a checkup template and
 * turns the levels into per-point gains for a DPOAE test, which are returned as the activity
 * result. onCreate builds either the chart or the volume view. An AsyncTask then opens the device,
 * sets the first stimulus and starts the input thread with the callback. Each buffer passes
 * through receiveBuffer into doCalculations, which runs DFTs at the F1 and F2 bins and posts
 * nextPoint once the F1 phasor is stable. proceedToNextPoint stores the gains, waits on a flag
 * handshake with the callback and sets the next stimulus, or on the last point closes the device
 * and finishes.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import caltano.nas.api.NasAPI;
import caltano.nas.api.inThreadCallback;

import ru.caltano.charts.BaseChart;
import ru.caltano.charts.ChartPoint;
import ru.caltano.charts.ChartSeries;
import ru.caltano.charts.PointStyle;
import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nsmath.NSDFT;
import ru.caltano.nsmath.NSMath;

public class DPCalibrationActivity extends Activity {
	/**
	 * Raw DFT components and dB levels for one scheme entry; once ready is set, doCalculations
	 * ignores further buffers for that entry.
	 */
	private class CalibrationPointData 	{
		public int F1_cosinus=0;
		public int F1_sinus=0;
		public int F2_cosinus=0;
		public int F2_sinus=0;
		public double AF1=0;
		public double AF2=0;
		public boolean ready=false;
	}
	private final static int LED_BLINKING_YELLOW = 7;
	private final static double CalibrationIntensity = 50;
	/**
	 * Starting stimulus gains for F1 and F2, indexed by the scheme's point number
	 * (CurrentPointToTest), not by position in the scheme, so point numbers must stay within the
	 * 14 entries.
	 */
	private final int DPOAE_gain_1[] = { 45, 45, 40, 40, 40, 40, 35, 35, 40, 45, 50, 65, 65, 65 };
	private final int DPOAE_gain_2[] = { 45, 45, 40, 40, 40, 40, 35, 35, 40, 45, 55, 65, 65, 65 };
	/**
	 * If a measured level is at least maxGainInc dB below CalibrationIntensity, the point fails
	 * the tone check and its gain is limited to the starting gain plus maxGain.
	 */
	private double maxGainInc=5;
	private int maxGain = 20;
	
	CalibrationPointData[] calibrationData;
	private int CurrentPointToTest;
	private int epochCount;
	private double AF1_old;
	private int F1_cosinus_old;
	private int F1_sinus_old;
	/**
	 * Handshake between proceedToNextPoint and the input callback, which run on different threads.
	 */
	private volatile boolean waitForNextStimulus;
	private volatile boolean waitingNext=false;
	private boolean currentStimulusState;
	private BaseChart chart;
	private ChartSeries f1Series;
	private ChartSeries f2Series;
	private int pointIndex;
	CalibrationData finalCalibrationData;
	protected static final int powerOnDelay = 20;
	protected int powerOnCounter =0;
	
	inThreadCallback callback = new inThreadCallback()
	{
		public void receiveBuffer(int[] inBuffer, long len,int nstim,int StimType)
		{
			// Drops the first powerOnDelay buffers after start; the counter is never reset, so
			// this happens only once per activity.
			if (powerOnCounter < powerOnDelay) {
				powerOnCounter ++;
				return;
			}
			
			// Bit 8 of StimType carries the stimulus state; comparing it with the state of the
			// last analysed buffer shows when a new stimulus takes effect.
			boolean stimulusNow = ((StimType & 8) == 8);
			if (waitForNextStimulus) {
				// While waiting, buffers with StimType 0 are ignored. An unchanged flag tells
				// proceedToNextPoint that the old stimulus is still running; a changed flag ends
				// the wait so the following buffers are analysed.
				if (StimType != 0)
				{
					if (currentStimulusState == stimulusNow) {
						waitingNext = true;
						
					}
					else {
						waitingNext = false;
						waitForNextStimulus = false;
					}
				}
			}
			else {
				currentStimulusState = stimulusNow;
				epochCount++;
			    doCalculations(inBuffer,(int) len);
			}
		}
		
		public void postFunction()
		{			
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConfigurationUtils.setScreenOrientation(this);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		
		// The template must be present unless toneCheckMode is set; in that mode it is replaced by
		// a one-point scheme using point 1.
		checkupTemplate = (CheckupTemplate)getIntent().getSerializableExtra("NASCREEN_CHECKUP_TEMPLATE");
		toneCheckMode = getIntent().getBooleanExtra(EXTRA_TONE_CHECK_MODE, false);
		if (toneCheckMode) {
			setContentView(R.layout.volume_control_layout);
			checkupTemplate = new CheckupTemplate();
			int [] scheme = {1};
			checkupTemplate.DPOAE_scheme = scheme;
			((TextView)findViewById(R.id.textView1)).setVisibility(View.GONE);
			volumeIndicator = (VolumeIndicator)findViewById(R.id.volumeIndicator1);
		}
		else {
			setContentView(R.layout.dpcalibration_layout);
			int maxPoint = NSMath.MaxArray(checkupTemplate.DPOAE_scheme);
			int minPoint = NSMath.MinArray(checkupTemplate.DPOAE_scheme);
			chart=(BaseChart)findViewById(R.id.calibrationChart);
			
			chart.getLeftAxis().setMinMax(0, 80);
			chart.getLeftAxis().setForcedStep(10);
			
			// Bottom axis in kHz, running from F1 of the lowest point number to F2 of the highest.
			chart.getBottomAxis().setMinMax((float)NasAPI.DPIndexes.freqOfF1[minPoint]/1000f,(float)NasAPI.DPIndexes.freqOfF2[maxPoint]/1000f);
			if (chart.getBottomAxis().getMaximum() > 8)
				chart.getBottomAxis().setForcedStep(2);
			else
				chart.getBottomAxis().setForcedStep(1);
			chart.setAxesLabelFormat("%3.1f");
			int labelsHeight = (int)(16*getResources().getDisplayMetrics().scaledDensity);//16(sp)
			chart.getTextPen().setTextSize(labelsHeight);
			chart.setBackColor(getResources().getColor(R.color.chartBackgroundColor));
			f1Series = new ChartSeries();
			f1Series.setPointStyle(PointStyle.Circle);
			f1Series.setColor(Color.GREEN);
			chart.addSeries(f1Series);
			f2Series = new ChartSeries();
			f2Series.setPointStyle(PointStyle.Circle);
			f2Series.setColor(Color.MAGENTA);
			chart.addSeries(f2Series);
		}
		
		Button back = (Button)findViewById(R.id.buttonDPCalibrBack);
		// Enabled only in onPostExecute, after the device is started; alreadyPressed is shared
		// with onDestroy, so input is stopped once.
		back.setEnabled(false);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if (!alreadyPressed) {
					alreadyPressed = true;
					NasAdapter.getNasCommonInterface().stopInThread();
					NasAdapter.getNasOAEInterface().stopIN();
					mHandler.post(cancelCalibration);	
				}
			}
			
		});
		
		pointIndex = 0;
		CurrentPointToTest = checkupTemplate.DPOAE_scheme[pointIndex];
		// Slots stay null until the first analysed buffer for that scheme position.
		calibrationData = new CalibrationPointData[checkupTemplate.DPOAE_scheme.length];
		finalCalibrationData = new CalibrationData(); 
		waitForNextStimulus = false;
		waitingNext = false;
		
		new	startCalibrationAsyncTask().execute();
	}
	
	private void doCalculations(int[] signalCurve, int len) {
		NSDFT.NSDFT_result res;
		// Keeps a ready point from posting nextPoint again while proceedToNextPoint is still
		// waiting to advance pointIndex.
		if ( calibrationData[pointIndex] != null && calibrationData[pointIndex].ready ) return;
		// Расчет первой частоты
		res = NSDFT.dft(signalCurve, len,NasAPI.DPIndexes.indexOfPointF1[CurrentPointToTest]);
		
		calibrationData[pointIndex] = new CalibrationPointData();
		calibrationData[pointIndex].F1_cosinus= res.cosinus;
		calibrationData[pointIndex].F1_sinus =res.sinus;
		// Level in dB from the amplitude 2·|X|/len times a scale; without per-point DP scales, the
		// microphone scale is used and a frequency correction is subtracted.
		double AF1 = Math.hypot(res.sinus,res.cosinus); 
		if (NasAPI.hasScaleDP()) {
			calibrationData[pointIndex].AF1= NSMath.Logarithmic(AF1*2./(double)len*NasAPI.scaleDP1[CurrentPointToTest]);				
		}	
		else {
			calibrationData[pointIndex].AF1= NSMath.Logarithmic(2.*Math.hypot(res.sinus,res.cosinus)/(double)len * NasAdapter.getNasOAEInterface().getScaleMicrophone() ) ;
			calibrationData[pointIndex].AF1 -= NasAPI.GetMicrophonCorrection(NasAPI.DPIndexes.freqOfF1[CurrentPointToTest]);
		}
		
		if (toneCheckMode) {
			// Shows AF1 − 50 + 5 and updateVolume adds 10, so a level of 50 dB sets the indicator
			// to 15.
			volumeToDisplay= (int)(calibrationData[pointIndex].AF1-CalibrationIntensity+maxGainInc);
			mHandler.post(updateVolume);
		}
		
		// Расчет второй частоты
		res = NSDFT.dft(signalCurve, len,NasAPI.DPIndexes.indexOfPointF2[CurrentPointToTest]);
		
		calibrationData[pointIndex].F2_cosinus= res.cosinus;
		calibrationData[pointIndex].F2_sinus =res.sinus;
		if (NasAPI.hasScaleDP()) {
			calibrationData[pointIndex].AF2= NSMath.Logarithmic(2.*Math.hypot(res.sinus,res.cosinus)/(double)len*NasAPI.scaleDP2[CurrentPointToTest]);				
		}	
		else {
			calibrationData[pointIndex].AF2= NSMath.Logarithmic(2.*Math.hypot(res.sinus,res.cosinus)/(double)len * NasAdapter.getNasOAEInterface().getScaleMicrophone() ) ;
			calibrationData[pointIndex].AF2 -= NasAPI.GetMicrophonCorrection(NasAPI.DPIndexes.freqOfF2[CurrentPointToTest]);
		}
		
		// Stability test on the F1 phasor between consecutive epochs, normalised by the previous
		// raw amplitude. For example, old (sin 300, cos 400) gives AF1_old 500; new (310, 420)
		// gives S 0.0004 and C 0.0016, so 0.998 > 0.8 and the point is ready.
		if (epochCount > 2) {
			double S = (calibrationData[pointIndex].F1_sinus - F1_sinus_old)/AF1_old;
			S = Math.pow(S, 2);
			double C = (calibrationData[pointIndex].F1_cosinus - F1_cosinus_old)/AF1_old;
			C = Math.pow(C, 2);
			if (1. - S - C  > 0.8) { 
				calibrationData[pointIndex].ready = true;
				
				mHandler.post(nextPoint);	
			}
		}
		
		
		// AF1_old holds the raw amplitude, not dB, because the next epoch's differences are
		// divided by it.
		F1_sinus_old = calibrationData[pointIndex].F1_sinus;
		F1_cosinus_old = calibrationData[pointIndex].F1_cosinus;
		AF1_old = AF1;
	}
	
	/**
	 * Runs on the handler's thread. Returns false past the end or after finishing on the last
	 * point; otherwise it advances to the next scheme entry and returns true.
	 */
	private boolean proceedToNextPoint() {
		CalibrationDataItem item;
		if (pointIndex>=checkupTemplate.DPOAE_scheme.length) {
			return false;
		}
		
		int currentPointIndex = NasAPI.DPIndexes.indexOfPoint[CurrentPointToTest];
		double delta1;
		double gain1;
		double gain2;
		toneCheckResult = true;
		
		// Fail branch: the gain starts at table gain plus maxGain, capped at 80, and is lowered to
		// the template-derived gain if that is smaller.
		if(!( (CalibrationIntensity - calibrationData[pointIndex].AF1) < maxGainInc) ) {
			gain1 = DPOAE_gain_1[CurrentPointToTest]+maxGain;
			if (gain1 > 80) gain1=80;
			delta1 = gain1 - DPOAE_gain_1[CurrentPointToTest];
			if ( (checkupTemplate.DPOAE_gain_1 + DPOAE_gain_1[CurrentPointToTest] - calibrationData[pointIndex].AF1 ) < gain1) {
				gain1 = (checkupTemplate.DPOAE_gain_1 + DPOAE_gain_1[CurrentPointToTest] - calibrationData[pointIndex].AF1 );
				delta1 = gain1 - DPOAE_gain_1[CurrentPointToTest];
			} 			
			toneCheckResult = false;
			Log.d("ToneCheck","AF1 checkResult false");
		} else {
			// Pass branch, e.g. template 60, table 40, AF1 48: gain1 = 52 and delta1 = 12. The cap
			// at 80 applies before delta1 is taken.
			gain1 = checkupTemplate.DPOAE_gain_1 + DPOAE_gain_1[CurrentPointToTest] - calibrationData[pointIndex].AF1;
			if (gain1 > 80) gain1=80;
			delta1 = gain1 - DPOAE_gain_1[CurrentPointToTest];
			
		}
		
		if(!( (CalibrationIntensity - calibrationData[pointIndex].AF2) < maxGainInc) ) {
			gain2 = DPOAE_gain_2[CurrentPointToTest]+maxGain;
			if (gain2 > 80) gain2=80;
		 	if ( (checkupTemplate.DPOAE_gain_2 + DPOAE_gain_2[CurrentPointToTest] - calibrationData[pointIndex].AF2 ) < gain2) {
		 		gain2 = (checkupTemplate.DPOAE_gain_2 + DPOAE_gain_2[CurrentPointToTest] - calibrationData[pointIndex].AF2);
		 	}
		 	toneCheckResult = false;
		 	Log.d("ToneCheck","AF2 checkResult false");
		} else {
			gain2 = checkupTemplate.DPOAE_gain_2 + DPOAE_gain_2[CurrentPointToTest] - calibrationData[pointIndex].AF2;		
			if (gain2 > 80) gain2=80;
		}		
		// The stored F1 sin/cos components are scaled by delta1 dB, so a delta1 of 20 multiplies
		// them by 10.
		item = new CalibrationDataItem(currentPointIndex, 
					gain1,					 
					gain2, 
					(int)(calibrationData[pointIndex].F1_sinus*Math.pow(10, delta1/20.0) ), 
					(int)(calibrationData[pointIndex].F1_cosinus*Math.pow(10, delta1/20.0) ) );
		finalCalibrationData.addItem(item);
		
		if (!toneCheckMode) {
			ChartPoint pt1 = new ChartPoint((float)NasAPI.DPIndexes.freqOfF1[CurrentPointToTest]/1000f,(float)item.gainF1);					
			f1Series.addPoint(pt1);
			ChartPoint pt2 = new ChartPoint((float)NasAPI.DPIndexes.freqOfF2[CurrentPointToTest]/1000f,(float)item.gainF2);
			f2Series.addPoint(pt2);
			chart.redraw();
		}
		
		Log.d("DPOAE","sinus["+pointIndex+"]="+item.sinus+" cosinus="+item.cosinus);		
		// Last point: input and device are shut down before the result is posted, so no further
		// buffers arrive.
		if (pointIndex==checkupTemplate.DPOAE_scheme.length-1) {
			NasAdapter.getNasCommonInterface().stopInThread();
			NasAdapter.getNasOAEInterface().stopIN();
			NasAdapter.getNasCommonInterface().closeDevice();
			
			Log.d("PSMOB","DP Calibration stopped");
			mHandler.post(finishCalibration);
			return false;
		}
		
		waitForNextStimulus = true;
		
		
		// Polls every 20 ms until the callback reports an unchanged stimulus flag.
		// waitForNextStimulus is set on every pass because the callback clears it when the flag
		// changes.
		while (!waitingNext) {
			waitForNextStimulus = true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {}
		}
		
		// Resetting epochCount means the stability test for the new point waits for its third
		// analysed epoch.
		epochCount = 0;
		pointIndex++;
		
		CurrentPointToTest = checkupTemplate.DPOAE_scheme[pointIndex];
		Log.d("DPOAE_Calibration","Set new stimul");
		// The new stimulus uses the table's starting gains, not the computed ones.
		NasAdapter.getNasOAEInterface().setDPOAEStimul(CurrentPointToTest,DPOAE_gain_1[CurrentPointToTest],DPOAE_gain_2[CurrentPointToTest]);
		
		return true;		
	}
	private void createOutputIntent(){
		// Result carries the collected gains and whether every processed point passed the tone
		// check.
		Intent i = new Intent(this,DPOAE_Activity.class);
		i.putExtra("NASCREEN_CALIBRATION_DATA", finalCalibrationData);
		i.putExtra(EXTRA_TONE_CHECK_RESULT, toneCheckResult);
		setResult(RESULT_OK,i);
	}
	@Override
	protected void onDestroy() {
		// The system back key or a destroy stops input as the Back button does.
		if (!alreadyPressed) {
			alreadyPressed = true;
			NasAdapter.getNasCommonInterface().stopInThread();
			NasAdapter.getNasOAEInterface().stopIN();
		}
		super.onDestroy();
	}
	private boolean alreadyPressed = false;
	private CheckupTemplate checkupTemplate;
	private boolean toneCheckMode = false;
	public static final String EXTRA_TONE_CHECK_MODE = "tone_check_mode";
	private boolean toneCheckResult = false;
	public static final String EXTRA_TONE_CHECK_RESULT = "tone_check_result";
	private int volumeToDisplay;
	private VolumeIndicator volumeIndicator;
	final Handler mHandler = new Handler();	
	private Runnable finishCalibration = new Runnable() {
		@Override
		public void run() {
			createOutputIntent();
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	};
private Runnable cancelCalibration = new Runnable() {
		@Override
		public void run() {
			setResult(RESULT_CANCELED);
			finish();
		}
	};
private Runnable nextPoint = new Runnable() {
		@Override
		public void run() {
			proceedToNextPoint();
		}
	};
private Runnable updateVolume = new Runnable() {
	@Override
	public void run() {
		// Clamps the indicator position to 0–100.
		int v=volumeToDisplay+10;
		if (v<0) v=0;
		if (v>100) v=100;
		volumeIndicator.setPosition(v);
	}
};
	private class startCalibrationAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			Log.d("PSMOB","DP Calibration starting");			
			NasAdapter.getNasCommonInterface().openDevice();
			Log.d("PSMOB","DP Calibration - device opened");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {e.printStackTrace();}
			NasAdapter.getNasOAEInterface().setDPOAEStimul(CurrentPointToTest,DPOAE_gain_1[CurrentPointToTest],DPOAE_gain_2[CurrentPointToTest]);
			Log.d("PSMOB","DP Calibration - stimulus set");
			NasAdapter.getNasOAEInterface().startMicroIN();
			Log.d("PSMOB","DP Calibration - microin started");			
			NasAdapter.getNasCommonInterface().startInThread(callback);
			Log.d("PSMOB","DP Calibration started");
			NasAdapter.getNasCommonInterface().setLED(LED_BLINKING_YELLOW);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			((Button)findViewById(R.id.buttonDPCalibrBack)).setEnabled(true);}
	}
	
	
}
