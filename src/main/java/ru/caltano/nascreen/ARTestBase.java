/*
 * Abstract base for AR test implementations hosted by an IARParent, which supplies the activity,
 * handler, template, test mode and AR settings. init must run before the shared fields are used.
 * Subclasses supply view setup, start, finish, UI filling and printing, and call onARTestFinished
 * when a test ends. The static calcBaseVolume averages the last third of a sample list after
 * dropping outliers.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import ru.caltano.nascreen.db.ARExam;
import ru.caltano.nsmath.NSMath;

public abstract class ARTestBase {
	
	
	protected static final String TAG = "AR";
	protected IARParent parent;
	protected CheckupTemplate checkupTemplate;
	protected Handler mHandler;
	protected Runnable onTestFinished;
	/**
	 * Not set anywhere in this class; subclasses manage it.
	 */
	public boolean initialized = false;
	protected boolean isViewMode;
	
	/**
	 * Copies the parent's values once, so a later change of view mode in the parent is not seen
	 * here.
	 */
	protected void init(IARParent parent){
		this.parent = parent;
		checkupTemplate = parent.getCheckupTemplate();
		mHandler = parent.getHandler(); 
		isViewMode = parent.isViewMode();
	}
	
	public interface IARParent {
		Activity getContext();
		Handler getHandler();
		boolean isViewMode();		
		CheckupTemplate getCheckupTemplate();
		TYMP_Activity.TestMode getTestMode();
		void setTestMode(TYMP_Activity.TestMode testMode);
		int getPressure();
		ARExam.ARTestSettings getARSettings();
		void setARSettings(ARExam.ARTestSettings arSettings);
		Object getARTestData();
		
		/** update button states and availability */
		void updateButtonStates();
	}
	
	public ARTestBase() {
	}
	
	public void setOnTestFinished(Runnable onTestFinished){
		this.onTestFinished = onTestFinished;
	}
	
	public abstract void initView();	
	public abstract void startTest();	
	public abstract void finishTest();
	public abstract void fillUIARFromExamData();
	
	
	protected void onARTestFinished(){
		
		Log.d(TAG, "onARTestFinished()");		
		// The mode is set before fillUIARFromExamData, so the UI fill sees ARFinished; the
		// external callback runs last.
		parent.setTestMode(TYMP_Activity.TestMode.ARFinished);
		fillUIARFromExamData();
		if(onTestFinished != null)
			onTestFinished.run();
	}

	/**
	 * Calculates base volume accordingly to supplied samples
	 */
	public static double calcBaseVolume(ArrayList<Double> baseVolumeSamples){
		
		double volumeSum = 0;
	
		// Only the last third is used, rounded down, e.g. 10 samples give 3 values at indexes 7, 8
		// and 9; fewer than 3 samples leave it empty and the result is NaN.
		double[] arrayToAverage = new double[baseVolumeSamples.size()/3];
				
		for (int i = 0; i < arrayToAverage.length; i++) {
			arrayToAverage[i] = baseVolumeSamples.get(baseVolumeSamples.size() -  arrayToAverage.length + i);
		}
		
		// Score 3 Sigma
		double M = NSMath.AverageOfArray(arrayToAverage);
		double sigma = Math.sqrt(NSMath.Dispersion(arrayToAverage));
		
		int valuesAccounted = 0;
		for (int i = 0; i < arrayToAverage.length; i++) {
			// Drops values more than three standard deviations from the mean; with identical
			// values sigma is 0 and all of them are kept.
			if(Math.abs(arrayToAverage[i] - M) > 3 * sigma)
				continue;
			else{
				// Reads the same sample as arrayToAverage[i].
				volumeSum += baseVolumeSamples.get(baseVolumeSamples.size() -  arrayToAverage.length + i);
				valuesAccounted++;
			}
		}
			
		return volumeSum/valuesAccounted;		
	}
	
	public abstract int print(Canvas canvas, int x, int y, Paint mPrintTitlePaint, Paint mPrintPaint, boolean mPrintDataArCharts);	
}
