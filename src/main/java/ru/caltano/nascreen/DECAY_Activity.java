/*
 * Runs a reflex decay measurement on the connected device, or shows a stored decay exam, and draws
 * the recorded volume curve with a computed decay percentage. Without a stored exam, onCreate
 * starts a preparation screen; its result builds the test settings, opens the device and starts
 * seal control, whose finish event leads through startTest and startDecayTest to the streaming
 * callback. decayCallback turns each received buffer into one volume value, runs an ipsi
 * calibration pass first when needed, collects a base volume during the pause and feeds filtered
 * values into the exam's data, finishing once the pause after the stimulus ends. Device and UI
 * calls from the callback and the AsyncTask are posted to mHandler. On save the exam leaves
 * through the activity result; for printing it is rendered to a bitmap once Bluetooth is on.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import caltano.nas.api.NasAPI;
import caltano.nas.api.inThreadCallback;

import ru.caltano.charts.BaseChart;
import ru.caltano.charts.ChartAxis;
import ru.caltano.charts.ChartPoint;
import ru.caltano.charts.ChartSeries;
import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.db.ARExam;
import ru.caltano.nascreen.db.DecayExam;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.prefs.HeadphonesCalibrationSettings;
import ru.caltano.nsmath.NSKIHFilters;
import ru.caltano.print.NSPrinter;

public class DECAY_Activity extends Activity {
	
	private static final String TAG = "DECAY";
	
	/**
	 * Request codes that onActivityResult uses to tell the preparation screen's result apart from
	 * the answer to the Bluetooth enable request.
	 */
	private static final int DECAY_PREPARATION = 1001;
	private static final int BT_ENABLE = 1002;
	
	/**
	 * Test parameters; replaced by the copy the preparation screen returns, and its intensity may
	 * be lowered to 100 in startTest.
	 */
	private CheckupTemplate checkupTemplate;
	private ARSealControlHelper sealControlHelper;
	
	/**
	 * Set from the intent in view mode, otherwise created anew in startDecayTest; saveNewValues
	 * fills its data while the test runs and onSaveBtnClick hands it back to the caller.
	 */
	DecayExam examData;
	/**
	 * Comes from the stored exam in view mode or from the template after preparation;
	 * initInterface and the chart code read it, so it must be set before initInterface runs.
	 */
	DecayExam.DecayTestSettings testSettings;
	
	/**
	 * isViewMode is true only when an exam arrived in the intent, and then no device is opened or
	 * closed; testFinished is set by finishTest, after which decayCallback drops every buffer and
	 * the decay value is shown.
	 */
	boolean isViewMode = false;
	boolean testFinished = false;
	private boolean bluetoothWasEnabled;
	/**
	 * Set right after openDevice and cleared by closeDevice, so onDestroy closes the device only
	 * if it is still open.
	 */
	private boolean deviceOpened = false;
	
	/**
	 * Stays -1 until the template or stored exam supplies it; 0 is shown as the right ear, any
	 * other non-negative value as the left, and a negative value hides the description line.
	 */
	int ear = -1;
	int signalFreq = -1;
	
	/**
	 * Created with the activity, so posted runnables run on the thread that owns the views; the
	 * input callback and the AsyncTask reach the UI and device through it.
	 */
	final Handler mHandler = new Handler();
	private BaseChart chartDecay;
	private Button saveBtn;
	private Button printBtn;
	private TextView patientTextView;
	private TextView descriptionTextView;
	private TextView resultTextView;
	private LinearLayout resultLayout;
	private Date startTestDate;
	private boolean viewModeUIInited = false;
	private int BlackColor = Color.BLACK; //при печати временно подменяется цветом принтера
	
	/**
	 * True at the start of an ipsi test, while decayCallback measures the real stimulus level;
	 * cleared when that first stimulation ends.
	 */
	boolean isCalibration = false;
	HeadphonesCalibrationSettings decayCalibrationSettings = null;
	/**
	 * Nominal calibration level minus the measured mean amplitude; coerceIntensity adds it to
	 * every ipsi intensity.
	 */
	private int calibrationShift = 0;
	/**
	 * Amplitude of each stimulation buffer during calibration, averaged when that stimulation
	 * ends.
	 */
	private ArrayList<Double> calibrationAmplitudes = new ArrayList<Double>();
	
	/**
	 * Loaded with ARTest.kih_array in startDecayTest and applied to the raw volumes by
	 * sourceData.getNewFilteredData.
	 */
	NSKIHFilters arKIHFilter = new NSKIHFilters ();
	/**
	 * Volumes from pause buffers received after half of startRegistrationSample; once more than 20
	 * are held they give the base volume.
	 */
	private ArrayList<Double> baseVolumeSamples = new ArrayList<Double>();
	/**
	 * Stimulator state of the previous buffer; comparing it with the current one detects where
	 * stimulation and pause start and end. The initial -1 makes the first buffer count as a
	 * change.
	 */
	private int prevStimType = -1;
	private boolean stabilizationMode = false;
	/**
	 * lastBaseVolume is computed once per test, guarded by baseVolumeInited, and copied into the
	 * exam's test data; finishAfterPause is set when stimulation ends so that the end of the
	 * following pause finishes the test.
	 */
	private double lastBaseVolume = 0.0;
	private boolean baseVolumeInited = false;
	private boolean finishAfterPause = false;
	
	/**
	 * Buffer count before which volumes only prime the filter history instead of being recorded;
	 * samplesReceived counts the buffers outside calibration and is reset when the test starts.
	 */
	private int startRegistrationSample = 0;
	private int samplesReceived = 0;
	
	public CheckupTemplate getCheckupTemplate() {
		return checkupTemplate;
	}
	
	public DecayExam getExamData() {
		return examData;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        ConfigurationUtils.setScreenOrientation(this);
        
        checkupTemplate = (CheckupTemplate)getIntent().getSerializableExtra("NASCREEN_CHECKUP_TEMPLATE");
        if(checkupTemplate != null)
        	ear = checkupTemplate.ear;
        
    	if(getIntent().hasExtra("RESULT_EXAM_DATA")){
    		examData = (DecayExam) getIntent().getSerializableExtra("RESULT_EXAM_DATA");
    		ear = examData.getEar();
        	isViewMode = true;
        	testSettings = examData.getTestSettings();
        	initInterface();
    	}
    	if (!isViewMode) {
    		Intent intent = new Intent(this, DecayPreparationActivity.class);
    		intent.putExtra("NASCREEN_CHECKUP_TEMPLATE", checkupTemplate);
    		startActivityForResult(intent, DECAY_PREPARATION);    	
    	}
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    	if(!viewModeUIInited) {
    		if(isViewMode) {
    			fillUIFromExamData();
    		}
    		viewModeUIInited = true;
    	}
    }
	
	/**
	 * Rate is recorded samples per second of total test time: 300 samples over 2 + 10 + 3 = 15 s
	 * gives 20 per second. The durations are whole seconds, and a total of 0 would give an
	 * infinite or NaN rate.
	 */
	private static float getSampleRate(DecayExam examData) {
		ArrayList<Double> data = examData.getTestData().getData();
		DecayExam.DecayTestSettings testSettings = examData.getTestSettings();
		int fullDuration = testSettings.getBeforeStimDuration() + testSettings.getStimDuration() + testSettings.getAfterStimDuration(); 
		
		return ((float)data.size()/fullDuration);
	}
	
	/**
	 * Rounds rate times seconds to an index: at 20 per second, 12 s maps to 240.
	 */
	private static int getSampleIndexByTime(DecayExam examData, double time) {
		return (int) Math.round(getSampleRate(examData) * time);
	}
	
	/**
	 * Averages, through ARTest.calcBaseVolume, the samples from one second after the stimulus end
	 * to the end of the recording. With 20 per second, a stimulus ending at 12 s and 300 samples,
	 * that is indices 260 to 299; the list is empty when the recording stops within a second of
	 * the stimulus end.
	 */
	private static double getEndBaseVolume(DecayExam examData) {
		ArrayList<Double> baseVolumeSamples = new ArrayList<Double>();
		float sampleRate = getSampleRate(examData);
    	
    	int samplesInSecond = Math.round(sampleRate);
    	int stimDataEnd = getSampleIndexByTime(examData, examData.getTestSettings().getBeforeStimDuration() + examData.getTestSettings().getStimDuration());
    	ArrayList<Double> data = examData.getTestData().getData();
    	
    	for(int i=stimDataEnd + samplesInSecond; i<data.size(); i++)
    		baseVolumeSamples.add(data.get(i));
		double endBaseVolume = ARTest.calcBaseVolume(baseVolumeSamples);
		return endBaseVolume;
	}
	
	/**
	 * Returns how much of the initial response has faded by the end of the stimulus, in percent,
	 * taking the end level against the base volume measured after the stimulus. The data must
	 * cover the whole stimulus window, or get throws.
	 */
	public static double calcReflexDecay(DecayExam examData) {
		ArrayList<Double> data = examData.getTestData().getData();
		DecayExam.DecayTestSettings testSettings = examData.getTestSettings();
		float sampleRate = getSampleRate(examData);
    	// Window indices use the rate derived from stored data, so this works without the device
    	// in view mode.
    	int stimDataStart = Math.round(testSettings.getBeforeStimDuration() * sampleRate);
    	int stimDataEnd = stimDataStart + Math.round(testSettings.getStimDuration() * sampleRate);

		ArrayList<Double> stimlulData = new ArrayList<Double>();
		for (int i = stimDataStart; i<stimDataEnd; i++)
			stimlulData.add(data.get(i));
		
		// Smallest value in the first tenth of the stimulus window; with fewer than 10 samples the
		// loop is skipped and the first value stands.
		double minStart = stimlulData.get(0);
		for(int i=0; i<stimlulData.size()/10; i++)
			if(minStart > stimlulData.get(i))
				minStart = stimlulData.get(i);
		
		// Initial response size: stored base volume minus that minimum.
		double maxStart = examData.getTestData().getBaseVolume() - minStart;
		
		double averageEnd = 0.0;
		int endCount = 0;
		// Mean over the last tenth of the window, starting at index size*9/10.
		for(int i=stimlulData.size()*9/10; i<stimlulData.size(); i++) {
			averageEnd += stimlulData.get(i);
			endCount++;
		}
		averageEnd /= endCount;

		double endBaseVolume = getEndBaseVolume(examData);

		// Example: base 1.00 and minStart 0.80 give maxStart 0.20; endBase 0.98 and averageEnd
		// 0.93 give 0.05/0.20*100 = 25, which the callers show as 100 - 25 = 75.
		double result = ((endBaseVolume - averageEnd)/maxStart)*100;
		return result;
	}

	/**
	 * Rebuilds all series of the given chart, the screen chart or a print chart, from examData;
	 * the stimulus bar is drawn in stimulColor and the curve in BlackColor.
	 */
	private void drawDecayChart(BaseChart chartDecay, int stimulColor) {
		if(testSettings != null) {
			String testString = getResources().getString(testSettings.isIpsi()?R.string.ipsi:R.string.contra).toUpperCase(Locale.getDefault()) +
					" - " + testSettings.getStimType().getString(getResources()) + ", " +
					getResources().getString(R.string.dB, testSettings.getIntensity());
			chartDecay.setTitle(testString);
		}

		// Removed from the last index down so the remaining indices stay valid while removing.
		for(int i = chartDecay.getSeriesCount()-1; i>=0; i--)
			chartDecay.removeSeries(i);
		
		ChartSeries dataSeries = null;
		if(examData != null) {
			// The x step uses the device-reported rate, while the stimulus window below uses the
			// rate derived from stored data.
			float dataFreq = getSampleRate();

			ChartSeries stimulSeries = new ChartSeries();
			stimulSeries.setColor(stimulColor);
			stimulSeries.setStrokeWidth(4);
			
			// Stimulus bar is a line at y = 0 spanning the stimulus, in seconds.
			float stimulStart = (float) testSettings.getBeforeStimDuration();
			float stimulEnd = stimulStart + (float) testSettings.getStimDuration();
			float yPos = 0;
			
			stimulSeries.addPoint(new ChartPoint(stimulStart, yPos));
			stimulSeries.addPoint(new ChartPoint(stimulEnd, yPos));
			
			chartDecay.addSeries(stimulSeries);
			dataSeries = new ChartSeries();
			dataSeries.setColor(BlackColor);
			dataSeries.setStrokeWidth(2);
			// The curve is drawn only once a base volume has been stored; until then only the
			// stimulus bar and zero line appear.
			if(examData.getTestData().getBaseVolume() != -1) {
				float maxVolume = 0;
	
				float stepX = 1f/dataFreq;
				
				ArrayList<Double> data = examData.getTestData().getData();
				double baseVolume = examData.getTestData().getBaseVolume();
				// Lock held while iterating, matching the lock saveNewValues holds while appending
				// from the input thread.
				synchronized (data) {
	
				int stimDataStart = 0;
				int stimDataEnd = 0;
				int stimLength = 0;
				double baseVolumeChange = 0;
	
				// Drift correction applies only to a complete recording, since it needs the base
				// volume measured after the stimulus.
				if (isViewMode || testFinished) {
					float sampleRate = getSampleRate(examData);
					stimDataStart = Math.round(testSettings.getBeforeStimDuration() * sampleRate);
					stimDataEnd = stimDataStart + Math.round(testSettings.getStimDuration() * sampleRate);
					stimLength = stimDataEnd - stimDataStart;
					double endBaseVolume = getEndBaseVolume(examData);
					baseVolumeChange = baseVolume - endBaseVolume;
				}
				
				for(int i=0; i<data.size(); i++) {
					// Plotted value is the deviation from the base volume, drawn negated so a drop
					// appears below zero.
					float volume = (float) (baseVolume - data.get(i));
					// Drift is removed gradually over the stimulus and fully after it: with a
					// drift of 0.02 and a 200-sample stimulus, 50 samples in subtracts 0.005, and
					// any sample past the end subtracts 0.02.
					if ((isViewMode || testFinished) && i > stimDataStart) {
						if (i > stimDataEnd) {
							volume -= baseVolumeChange;
						} else {
							volume -= ((i - stimDataStart)*baseVolumeChange)/stimLength;
						}
					}
				
					if(maxVolume < volume)
						maxVolume = volume;
					
					dataSeries.addPoint(new ChartPoint(stepX*i, -volume));
				}
				}
				
				// при печати минимальный масштаб графика 0.1
				boolean isPrinting = (chartDecay != this.chartDecay);	// значит что chartDecay это печатный график
				if (isPrinting && maxVolume < 0.1f) {
					maxVolume = 0.1f; //минимальное значение для масштабирования на печатном графике - 0.1
				} else if(!isPrinting && maxVolume < 0.15f) {
					maxVolume = 0.15f; //минимальное значение для масштабирования на графике - 0.15
				}
			
				if(maxVolume > 0.8f)
					maxVolume = 0.8f; //максимальное значение для масштабирования на графике - 0.8
	
				// Axis runs from -maxVolume to 0.05; a screen peak of 0.05 is raised to 0.15,
				// giving -0.15 to 0.05, and a peak of 1.2 is capped at 0.8.
				chartDecay.getLeftAxis().setMinMax(-maxVolume, 0.05f);
			}
		}
		
		// The zero line goes in before the curve, and the curve series is appended last.
		drawZeroAxises(chartDecay, chartDecay.getBottomAxis().getMinimum());

		if(dataSeries != null)
			chartDecay.addSeries(dataSeries);
	}

	/**
	 * Posted so the input thread can call it through saveNewValues; the decay value is computed
	 * only for view mode or a finished test, and hidden when it falls outside 0..100.
	 */
	private void fillUIFromExamData() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				drawDecayChart(chartDecay, TYMP_Activity.LEFT_EAR_COLOR);
				chartDecay.redraw();
				
				if(isViewMode || testFinished) {
					// Shown figure is 100 minus the rounded decay: a decay of 25 % shows 75.
					int decay = 100 - (int)Math.round(calcReflexDecay(examData));
					resultTextView.setText(Integer.toString(decay));
					
					if(decay < 0 || decay > 100)
						resultLayout.setVisibility(View.GONE);
					else 
						resultLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
    /**
     * Подготовка строку для отображения обследуемого (с учетом ориентации).
     */
    private String preparePatientName(Patient patient) {
    	// Choice depends on device type, not on the current orientation: tablets get the landscape
    	// form.
    	boolean isTablet = ConfigurationUtils.isTablet();
		String name = (!isTablet) ? patient.getDisplayValue() : patient.getLandscapeDisplayValue();
		return name;
	}
    
    /**
     * Builds the views for both modes; it needs testSettings whenever ear is non-negative, since
     * the description shows the pressure.
     */
    private void initInterface() {
        setContentView(R.layout.decay_activity_layout);
        
        Button back = (Button) findViewById(R.id.buttonBack);
        back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// A finished test that has not been saved asks whether to save: yes returns the
				// exam through onSaveBtnClick, no closes and releases the device; otherwise back
				// closes directly.
				if(testFinished && !isViewMode) {
					AlertDialog.Builder builder = new AlertDialog.Builder(DECAY_Activity.this);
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
					
					AlertDialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				} else {
					close(true);
				}
			}
		});
        
        saveBtn = (Button)findViewById(R.id.buttonSave);
        // Both buttons start disabled, and updateSavePrintBtn at the end enables them as the state
        // allows.
        saveBtn.setEnabled(false);
        printBtn = (Button)findViewById(R.id.buttonPrint);
        printBtn.setEnabled(false);
        patientTextView = (TextView)findViewById(R.id.patientTextView);
        descriptionTextView = (TextView)findViewById(R.id.descriptionTextView);
        resultTextView = (TextView)findViewById(R.id.resultTextView);
        resultLayout = (LinearLayout)findViewById(R.id.resultLayout);
        
        long patientId;
        
        // A stored exam names its own patient; a new test uses the patient currently selected.
        if(examData != null) {
        	patientId = examData.getPatientId();
        }
        else {
        	patientId = Patient.getSelectedPatientId();
        }
        
        patientTextView.setVisibility(View.GONE);
        // The name line stays hidden when there is no id or no matching database row.
        if (patientId > -1) {
        	Patient patient = Patient.readFromDb(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()), patientId);
    		if(patient != null) {
    			String patientName = preparePatientName(patient);
    			patientTextView.setText(patientName);
    			patientTextView.setVisibility(View.VISIBLE);
	        }
        }
        
        Date date = null;
        if(examData != null) {
        	date = new Date(examData.getDate());
        }
        
        if (ear < 0) {
        	descriptionTextView.setVisibility(View.GONE);
        }
        else{
        	String decayString = getResources().getString(ear == 0 ? R.string.decay_r : R.string.decay_l);
        	String dateString = "";
        	// The date part appears only for a stored exam, since examData is still null when a
        	// new test builds the UI.
        	if(date != null)
        		dateString += " (" + DateFormat.getDateFormat(this).format(date) + " " + DateFormat.getTimeFormat(this).format(date) + ")"; 
        	descriptionTextView.setText(
        			decayString + " - " + getResources().getString(R.string.Hz, 226) + "\n" +
        			dateString + "\n" + getString(R.string.tymp_pressure) + ": " + getResources().getString(R.string.daPa, testSettings.getPressure()));

           	descriptionTextView.setVisibility(View.VISIBLE);
        }
        
        initDecayChart();
        fillUIFromExamData();
        updateSavePrintBtn();
    }

	/**
	 * Sets default axes, 0..10 s and -0.05..0.15 in 0.05 steps, and widens the time axis to the
	 * full test length when settings are known; the unit labels are painted after each draw.
	 */
	private void initDecayChart() {
		chartDecay = (BaseChart) findViewById(R.id.chartDecay);
		
		chartDecay.getLeftAxis().setLabelFormat("%.2f");
		chartDecay.getLeftAxis().setMinMax(-0.05f, 0.15f);
		chartDecay.getLeftAxis().setForcedStep(0.05f);
		
		chartDecay.getBottomAxis().setLabelFormat("%.0f");
		chartDecay.getBottomAxis().setMinMax(0, 10);
		if (testSettings != null) {
			chartDecay.getBottomAxis().setMinMax(0, testSettings.getBeforeStimDuration()+ testSettings.getStimDuration() + testSettings.getAfterStimDuration());
		}
		chartDecay.getBottomAxis().setForcedStep(2f);
		
		chartDecay.setRightMargin(7);
		chartDecay.setBackColor(getResources().getColor(R.color.chartBackgroundColor));
		
		DashPathEffect effect = new DashPathEffect(new float[] { 1, 5 }, 0);
		chartDecay.getGridPen().setPathEffect(effect);

		chartDecay.setDrawAxisTicks(false);
		
		drawZeroAxises(chartDecay, chartDecay.getBottomAxis().getMinimum());
		
		final String leftAxisLabel = getResources().getString(R.string.ml_str);
		final String bottomAxisLabel = getResources().getString(R.string.sec_str).toUpperCase(Locale.getDefault());
		chartDecay.setDrawAxesLabelFilter(new BaseChart.DrawAxesLabelFilter() {
			@Override
			public boolean doFilter(ChartAxis axis, float value) {
				// Hides the top tick label when it is the last one below the maximum and lies
				// within two text heights of the top, where the unit label is painted.
				if(axis == chartDecay.getLeftAxis() && ((chartDecay.getLeftAxis().getForcedStep()+value) > chartDecay.getLeftAxis().getMaximum())) {
        			Rect textSize = new Rect();
        			chartDecay.getTextPen().getTextBounds(leftAxisLabel, 0, leftAxisLabel.length(), textSize);

        			PointF pt1 = new PointF();
        			chartDecay.getPixelCoords(chartDecay.getBottomAxis().getMinimum(), value, pt1);

        			PointF pt2 = new PointF();
        			chartDecay.getPixelCoords(chartDecay.getBottomAxis().getMinimum(), chartDecay.getLeftAxis().getMaximum(), pt2);
        			
					if (Math.abs(pt2.y - pt1.y) < textSize.height()*2) 
						return false;
        		}
				else if(axis == chartDecay.getBottomAxis() && ((chartDecay.getBottomAxis().getForcedStep()+value) > chartDecay.getBottomAxis().getMaximum())) {
        			// Same for the time axis: the last tick label is hidden when closer than the
        			// unit label's width plus 5 pixels to the right end.
        			Rect textSize = new Rect();
        			chartDecay.getTextPen().getTextBounds(bottomAxisLabel, 0, bottomAxisLabel.length(), textSize);

        			PointF pt1 = new PointF();
        			chartDecay.getPixelCoords(value, chartDecay.getBottomAxis().getMinimum(), pt1);

        			PointF pt2 = new PointF();
        			chartDecay.getPixelCoords(chartDecay.getBottomAxis().getMaximum(), chartDecay.getLeftAxis().getMinimum(), pt2);
        			
					if (Math.abs(pt2.x - pt1.x) < textSize.width() + 5) 
						return false;
        		}
					
				return true;
			}
		});
		
		// Paints the volume unit at the top-left corner and the time unit at the bottom-right,
		// outside the regular tick labels.
		chartDecay.setAfterDraw(new BaseChart.OnDrawHandler() {
			@Override
			public void draw(Canvas canvas, Rect drawingRect) {        		
        		PointF pt = new PointF();
        		chartDecay.getPixelCoords(chartDecay.getBottomAxis().getMinimum(), chartDecay.getLeftAxis().getMaximum(), pt);
        		
        		Rect textSize = new Rect();
        	    chartDecay.getTextPen().getTextBounds(leftAxisLabel, 0, leftAxisLabel.length(), textSize);
				canvas.drawText(leftAxisLabel, pt.x - textSize.width()/2 - chartDecay.getAxisTickSize(), pt.y + textSize.height(), chartDecay.getTextPen());
				
				chartDecay.getPixelCoords(chartDecay.getBottomAxis().getMaximum(), chartDecay.getLeftAxis().getMinimum(), pt);
        		chartDecay.getTextPen().getTextBounds(bottomAxisLabel, 0, bottomAxisLabel.length(), textSize);
				canvas.drawText(bottomAxisLabel, pt.x, pt.y + textSize.height() + chartDecay.getAxisTickSize(), chartDecay.getTextPen());
			}
		});
	}
		
	/**
	 * Draws the y = 0 line across the whole time axis in BlackColor, so prints use the printer's
	 * black.
	 */
	public void drawZeroAxises(BaseChart chart, float xZero){
		ChartSeries yZeroAxis = new ChartSeries();
        yZeroAxis.setColor(BlackColor);
        yZeroAxis.setStrokeWidth(0.6f);
        
        yZeroAxis.addPoint(new ChartPoint(chart.getBottomAxis().getMinimum(), 0));
        yZeroAxis.addPoint(new ChartPoint(chart.getBottomAxis().getMaximum(), 0));
       
        chart.addSeries(yZeroAxis);
	}
		
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case DECAY_PREPARATION:
			if (resultCode == Activity.RESULT_OK) {
		        // The returned template supersedes the one passed in, so any change made on the
		        // preparation screen takes effect.
		        checkupTemplate = (CheckupTemplate)data.getSerializableExtra("NASCREEN_CHECKUP_TEMPLATE");
		        testSettings = new DecayExam.DecayTestSettings(checkupTemplate);
		        
		        // Context is set before initInterface and any device call; for contra tests the
		        // microphone is powered here, before seal control starts.
		        NasAdapter.setContext(App.getContext());
				initInterface();
				
				NasAdapter.getNasCommonInterface().openDevice();
				deviceOpened = true;
		        if(!testSettings.isIpsi())
			        NasAdapter.getNasCommonInterface().microPowerON();

				startSealControl();
			} else {
				// Cancelling preparation returns a cancelled result and closes without device
				// calls, as no device was opened yet.
				this.setResult(Activity.RESULT_CANCELED);
				close(false);
			}
			break;
			
			case BT_ENABLE: {
				// Printing continues only if Bluetooth was actually enabled.
				BluetoothAdapter ada = BluetoothAdapter.getDefaultAdapter();
				if(ada != null && ada.isEnabled())
					doPrint();
				break;
			}
		}
	}
    
	/**
	 * Proceeds only when checkContraHeadphones passes, which ipsi tests always do; the helper is
	 * created once and reused on retry, and its finished event hides the seal-control layout and
	 * starts the test.
	 */
	private void startSealControl() {
		if (checkContraHeadphones()) {
			if(sealControlHelper == null) {
				sealControlHelper = new ARSealControlHelper(this, checkupTemplate.DECAY_pressure);
				sealControlHelper.setOnCloseBtnClicked(new Runnable() {
					@Override
					public void run() {
						close(true);
					}
				});
				
				sealControlHelper.setOnSealControlEventHandler(new ARSealControlHelper.SealControlEventHandler() {
					@Override
					public void receiveEvent(ARSealControlHelper.SealControlEvent event) {
						if (event == ARSealControlHelper.SealControlEvent.SealControlFinished) {
							setSealControlLayoutVisible(false);
							Log.d(TAG, "Seal control finished.");
							startTest();
						} else if (event == ARSealControlHelper.SealControlEvent.SealControlStarted) {
							setSealControlLayoutVisible(true);
						}
					}
				});
			}
			sealControlHelper.startSealControl();
		}
	}
	
	private void setSealControlLayoutVisible(boolean visible) {
		LinearLayout sealControlLayout = (LinearLayout)findViewById(R.id.decaySealControlLayout);
		sealControlLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
        
	/**
	 * Cached after the first lookup; a stimulator without its own calibration template uses the
	 * one with id 0, and null is returned when there is no template.
	 */
	private HeadphonesCalibrationSettings getContraStimulatorSettings() {
        if(checkupTemplate == null)
            return null;
        if(decayCalibrationSettings == null) {
            if(HeadphonesCalibrationSettings.isCalibrationTemplateExists(checkupTemplate.AR_contraStimulatorId))
                decayCalibrationSettings = HeadphonesCalibrationSettings.GetCalibrationTemplate(checkupTemplate.AR_contraStimulatorId);
            else //default
                decayCalibrationSettings = HeadphonesCalibrationSettings.GetCalibrationTemplate(0L);
        }

        return decayCalibrationSettings;
    }
	
    /**
     * Posted because decayCallback calls it from the input thread.
     */
    private void setReflexStimulGain(final int intensity, final double stimulDuration, final double pauseDuration) {
        mHandler.post(new Runnable() {
            public void run() {
                doSetReflexStimulGain(intensity, stimulDuration, pauseDuration);
            }
        });
    }
    
    
    /**
     * Sends the corrected intensity with the 226 Hz probe, the stimulus type's value and the
     * stimulus and pause durations to the device.
     */
    private void doSetReflexStimulGain(int intensity, double stimulDuration, double pauseDuration) {  	
    	int intensitySPL = intensity;
    	int correctedIntensity = coerceIntensity(intensitySPL);
    	Log.d(TAG, "Setting intensity to " + intensity + "(" + correctedIntensity + ")");
    	
    	int decayFreq = checkupTemplate.DECAY_stimType.getValue();
    	NasAdapter.getNasTympInterface().setReflexStimulTone(226, decayFreq, correctedIntensity, stimulDuration, pauseDuration);    	
    }
    
    /**
     * Ipsi: intensity + ipsi HL-to-SPL coefficient + measured calibrationShift, e.g. 90 + 5 + (-3)
     * = 92. Contra: both added terms come from the headphone calibration settings instead.
     */
    private int coerceIntensity(int intensity) {
    	ARExam.ARStimType stimType = checkupTemplate.DECAY_stimType;
		int HLToSPLCoeff = ARTest.getIpsiHLToSPLCoeff(stimType);
		int calibrationSPL = calibrationShift;
		
		if(!checkupTemplate.DECAY_ipsi) {
			HeadphonesCalibrationSettings calibrationSettings = getContraStimulatorSettings();
			calibrationSPL = calibrationSettings.getContraCalibrationCoeff(stimType);
			HLToSPLCoeff = calibrationSettings.getCalibrationCoeffHL(stimType);
		}
		
		return intensity + HLToSPLCoeff + calibrationSPL;
    }
	
	private void startTest() {
		// Above 100 the user chooses to continue with the set value, or to limit it to 100,
		// rebuild the settings and retitle the chart before starting. Dismissing the dialog
		// without a choice starts nothing.
		if(checkupTemplate.DECAY_intensity > 100){
			AlertDialog.Builder builder = new AlertDialog.Builder(DECAY_Activity.this);
			builder.setTitle(getBaseContext().getResources().getString(R.string.ar_max_intensity_is_too_large, checkupTemplate.DECAY_intensity));
			
			CharSequence items[] = new CharSequence[] {
					getBaseContext().getResources().getString(R.string.ar_continue), 
					getBaseContext().getResources().getString(R.string.ar_limit_intensity)
			};
			
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if(item == 0){
						new startTestAsyncTask().execute();
					}
					if(item == 1){
						checkupTemplate.DECAY_intensity = 100;

						testSettings = new DecayExam.DecayTestSettings(checkupTemplate);
						
						String testString = getResources().getString(testSettings.isIpsi()?R.string.ipsi:R.string.contra).toUpperCase(Locale.getDefault()) +
								" - " + testSettings.getStimType().getString(getResources()) + ", " +
								getResources().getString(R.string.dB, testSettings.getIntensity());
						chartDecay.setTitle(testString);
						chartDecay.redraw();
						
						new startTestAsyncTask().execute();
					}
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}else{
			new startTestAsyncTask().execute();
		}
	}
	
	/**
	 * Calls startDecayTest off the UI thread; most of that method is posted back to mHandler.
	 */
	private class startTestAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			startDecayTest();
			return null;
		}
	}
	
	/**
	 * Resets the base-volume state here, then posts the device setup, which waits 500 ms after
	 * resetting the pressure before setting the test pressure.
	 */
	private void startDecayTest() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
		
		Log.d(TAG, "Starting decay test...");
		
		baseVolumeInited = false;
		baseVolumeSamples.clear();
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				samplesReceived = 0;
				startTestDate = new Date();
		        DecayExam.DecayTestData testData = new DecayExam.DecayTestData();
		        // saveNewValues appends filtered values to this list, taken from the test data
		        // held by the new exam.
		        savedData = testData.getData();
		        if(testSettings == null)
		        	testSettings = new DecayExam.DecayTestSettings(checkupTemplate);
		        
		        examData = new DecayExam(Patient.getSelectedPatientId(), Exam.TestType.Decay, checkupTemplate.ear, 0, startTestDate.getTime(), testSettings, testData);
		        resultTextView.setVisibility(View.VISIBLE);
		        
		        NasAdapter.getNasCommonInterface().microPowerON();
		        NasAdapter.getNasTympInterface().resetTympPressure();
		        try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		        Log.d(TAG, "Pressure: " + checkupTemplate.DECAY_pressure + " dB");
				NasAdapter.getNasTympInterface().setTympPressure(checkupTemplate.DECAY_pressure);
				
			    arKIHFilter.SetKIHArray(ARTest.kih_array);
			    NasAdapter.getNasTympInterface().setMicAttenuation(true);
			    
				NasAdapter.getNasTympInterface().setSideStim(checkupTemplate.DECAY_ipsi);
			    	
			    int decayFreq = checkupTemplate.DECAY_stimType.getValue();
			    int intensity = checkupTemplate.DECAY_intensity;
			    // Ipsi tests begin with a calibration tone at the nominal calibration level for
			    // the stimulus type, 1 s on and 1 s off, which decayCallback measures before
			    // setting the real stimulus.
			    if(checkupTemplate.DECAY_ipsi) {
			    	int calibrationIntensity = ARTest.calibrationValues[checkupTemplate.DECAY_stimType.ordinal()];
			    	Log.d(TAG, "calibrationIntensity = " + calibrationIntensity);
			    	intensity = calibrationIntensity;
			    }

			    isCalibration = checkupTemplate.DECAY_ipsi;
			    if (isCalibration) {
			    	NasAdapter.getNasTympInterface().setReflexStimulTone(226, decayFreq, intensity, 1.0, 1.0);
			    } else {
			    	// Contra tests skip calibration: recording starts after half a second's worth
			    	// of buffers, 10 at a rate of 20, and the first pause is beforeStimDuration
			    	// plus 0.5 s.
			    	startRegistrationSample = Math.round(getSampleRate()/2);
					doSetReflexStimulGain(intensity, checkupTemplate.DECAY_stimDuration, checkupTemplate.DECAY_beforeStimDuration+0.5);
				}
				
				NasAdapter.getNasCommonInterface().startInThread(decayCallback);
				NasAdapter.getNasOAEInterface().startMicroIN();
				
		        Log.d(TAG, "DECAY test started");
				updateLED();
			}
		});		 
	}
	
	private boolean isSealControl() {
		return ((sealControlHelper != null) && sealControlHelper.isSealControlStarted());
	}

	/**
	 * Not touched in view mode; LED 3 during seal control, 2 while the test runs, 0 after it
	 * finishes.
	 */
	private void updateLED() {
		if (!isViewMode) {
			if(isSealControl()) {
				NasAdapter.getNasCommonInterface().setLED(3);
			}
			else if(!testFinished) {
				NasAdapter.getNasCommonInterface().setLED(2);
			}
			else {
				NasAdapter.getNasCommonInterface().setLED(0);
			}
		}
	}
	
	/**
	 * Device-reported rate at the 226 Hz probe, used for live buffer counts and the chart's time
	 * step; the static overload derives a rate from stored data instead.
	 */
	private float getSampleRate() {
		return (float) NasAPI.getNasAPI().getTympSampleFreq(226);
	}
    
	/**
	 * Posted because it is called from the input thread.
	 */
	private void setPause(final int pauseDuration) {
    	mHandler.post(new Runnable() {
            @Override
            public void run() {
            	NasAdapter.getNasTympInterface().setReflexStimulPause(pauseDuration);
            	Log.d(TAG, "Pause setted to " + pauseDuration);
            }
        });
	}
	
	/**
	 * Ipsi tests need no contra headphones; if they are missing, a dialog offering retry or exit
	 * is shown and false is returned.
	 */
	private boolean checkContraHeadphones() {
		if(testSettings.isIpsi())
			return true;
		
		Log.d(TAG, "checkContraHeadphones()");
		boolean contraPhoneConnected = NasAdapter.getNasTympInterface().isContraPhoneConnected();
		if(!contraPhoneConnected)
			onContraHeadphonesNotFound();
		return contraPhoneConnected;
	}
	
	/**
	 * The dialog cannot be dismissed: retry reruns startSealControl and with it the headphone
	 * check, exit closes and releases the device.
	 */
	private void onContraHeadphonesNotFound() {
		Log.e(TAG, "headphones not found");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.e(TAG, "headphones not found");
			}
		});
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(DECAY_Activity.this);
				Resources resources = getResources();
				builder.setMessage(resources.getString(R.string.ar_headphones_not_found));
				builder.setPositiveButton(resources.getString(R.string.retry), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startSealControl();
					}
				});
				builder.setCancelable(false);
				builder.setNegativeButton(resources.getString(R.string.exit), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						close(true);
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});
	}
	
    inThreadCallback decayCallback = new inThreadCallback()
    {//Обработчик принятых данных
		// Called once per received buffer, and each buffer yields one volume value. So
		// samplesReceived and startRegistrationSample count buffers. The low four bits of
		// stimTypeEx give the stimulator state: 3 is treated as stimulation and 1 as pause. Once
		// testFinished is set, every further buffer is ignored.
		public void receiveBuffer(int[] buffer, long sampleCount, int nstim, int stimTypeEx) {
			
			if(testFinished)
				return;
			
			int StimType = stimTypeEx & 0x0F;
			boolean stimulation = false;
			if(StimType == 3) {
				stimulation = true;
			}

			boolean pause = false;
			if(StimType == 1) {
				pause = true;
			}

            if(prevStimType != StimType) {
            	Log.d(TAG, "Current StimType: " + stimTypeEx);
            	if(stimulation) {
            		Log.d(TAG, "Stimulation...");
            	}
            	if(pause) {
            		Log.d(TAG, "Pause...");
            	}
            }

			double volume = -1;
			// Only the first sampleCount values form the epoch, so buffer must be at least
			// that long.
			int epochLen = (int) sampleCount;
            int[] epochData = new int[epochLen];
            System.arraycopy(buffer, 0, epochData, 0, epochLen);
            
            // Index of the test frequency that calcVolume reads from the epoch.
            int point = NasAdapter.getNasTympInterface().getTestFreqIndex();
            
            // If calcVolume throws, volume stays -1 and is still used below.
            try {
            	volume = TYMP_Activity.calcVolume(epochData, point);
            } catch (Exception e) {
            	;
            }

            // Calibration branch: at stimulation start, recording is set to begin after one
            // second's worth of buffers and the coming pause to beforeStimDuration + 1 s.
            if(isCalibration) {
            	if(prevStimType != StimType) {
            		if(stimulation) {
            			startRegistrationSample = Math.round(getSampleRate());
            			setPause(checkupTemplate.DECAY_beforeStimDuration+1);
            		}
            	}
            	
            	if(stimulation){
            		double amplitude = ARTest.calcAmplitude(epochData, checkupTemplate.DECAY_stimType);
            		calibrationAmplitudes.add(amplitude);
            	} else if(prevStimType == 3) {
            		// When the calibration stimulation ends, the mean measured amplitude sets
            		// calibrationShift, e.g. nominal 80 and mean 77 give 3, and the real stimulus
            		// is set with that correction.
            		baseVolumeSamples.clear();

            		int realIntensity = 0;
                    // The int accumulator truncates on each addition: 77.6 + 77.6 gives 77, then
                    // 154.
                    for (Double ampl : calibrationAmplitudes) {
                        realIntensity += ampl;
                    }
                    realIntensity /= calibrationAmplitudes.size();

                    int calibrationIntensity = ARTest.calibrationValues[checkupTemplate.DECAY_stimType.ordinal()];
                    calibrationShift = calibrationIntensity - realIntensity;

                    Log.d(TAG, "Calibration finished. Setted intensity: " + calibrationIntensity + " Real intensity: " + realIntensity);
                    
            		setReflexStimulGain(checkupTemplate.DECAY_intensity, checkupTemplate.DECAY_stimDuration, checkupTemplate.DECAY_afterStimDuration);
            		
            		// From the next buffer on, the measurement branch below handles the data.
            		isCalibration = false;
            	}
            	prevStimType = StimType;
            } else {
            	// Measurement branch. With startRegistrationSample 20, pause buffers from the 11th
            	// on feed baseVolumeSamples, and from the 20th on values are recorded.
            	samplesReceived++;
            	if(pause && (samplesReceived > startRegistrationSample/2)) {
            		baseVolumeSamples.add(volume);	
            	}
            	
            	if(samplesReceived >= startRegistrationSample) {
            		// Base volume is fixed once, from more than 20 samples, and stored in the exam
            		// so the chart can draw the curve.
            		if(!baseVolumeInited && baseVolumeSamples.size() > 20) {
            			lastBaseVolume = ARTest.calcBaseVolume(baseVolumeSamples);
            			baseVolumeInited = true;
            			Log.i(TAG, "base volume: " + lastBaseVolume);
            			
            			examData.getTestData().setBaseVolume(lastBaseVolume);
            		}

            		if(prevStimType != StimType) {
            			// End of stimulation: the tone is set to intensity 0 and the end of the
            			// next pause finishes the test; that finishing buffer is not recorded.
            			if(prevStimType == 3){
                        	mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                	int decayFreq = checkupTemplate.DECAY_stimType.getValue();
                                	NasAdapter.getNasTympInterface().setReflexStimulTone(226, decayFreq, 0, 1.0);
                                	Log.w(TAG, "Setting low intensity");
                                }
                            });
                        	
                        	finishAfterPause = true;
                        } else if(prevStimType == 1 && finishAfterPause == true) {
                        	finishTest();
                        	return;
                        }
            			
            			// At stimulation start the following pause is set to afterStimDuration.
            			if(stimulation) {
            				Log.w(TAG, "Setting pause " + checkupTemplate.DECAY_afterStimDuration);
            				setPause(checkupTemplate.DECAY_afterStimDuration);
            			}
            		}        	

            		addSample(volume);

            	} else {
            		// Before recording starts, volumes only fill the filter's history.
            		sourceData.addPrevDataValue(volume);
            	}

            	prevStimType = StimType;
            }
        }
        public void postFunction() {
        }
    };

	/**
	 * Target of the filtered values; appends happen under its lock from the input thread.
	 */
	private ArrayList<Double> savedData = new ArrayList<Double>();
	/**
	 * Raw volumes awaiting filtering: prevData holds the history, data the recorded values.
	 */
	ARTest.ARSourceData sourceData = new ARTest.ARSourceData(7, 7);
	
	/**
	 * If recording began with no history, the history is filled from the first value so the filter
	 * has input from the start.
	 */
	private void addSample(double volume) {
		if(sourceData.prevData.size() == 0)
			sourceData.fillPrevData(volume);
		
		sourceData.addValue(volume);

		saveNewValues();
	}
	
	/**
	 * getNewFilteredData returns null when nothing new is ready. The UI refresh runs only when the
	 * saved count lands exactly on a multiple of 10, or once the test is finished.
	 */
	private void saveNewValues() {
		double[] filteredData = sourceData.getNewFilteredData(arKIHFilter);
		if(filteredData != null) {
			synchronized (savedData) {
				for(double d : filteredData)
					savedData.add(d);
			}

			if(savedData.size() % 10 == 0 || testFinished)
				fillUIFromExamData();
		}
	}
	
	/**
	 * testFinished is set first so decayCallback drops later buffers; targetDataSize is pinned to
	 * the values collected so far before padding and a final flush, which also refreshes the UI.
	 * Device stop and the button update are then posted.
	 */
	private void finishTest() {
		testFinished = true;
		sourceData.targetDataSize = sourceData.data.size();
		sourceData.fillDataByLastValue();
		saveNewValues();
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "stopIn()");
				updateLED();
				
				NasAdapter.getNasTympInterface().resetTympPressure();
				NasAdapter.getNasCommonInterface().stopInThread();
				NasAdapter.getNasOAEInterface().stopIN();
				
				updateSavePrintBtn();
			}
		});
	}

	/**
	 * Key matches the one onCreate reads for view mode, so the caller can reopen the saved exam.
	 */
	public void onSaveBtnClick(View view) {
		Intent data = new Intent();
		data.putExtra("RESULT_EXAM_DATA", examData);
		this.setResult(RESULT_OK, data);
		close(true);
	}
	
	/**
	 * Device shutdown is posted and finish is called at once; view mode opened no device, so it
	 * skips the shutdown.
	 */
	private void close(boolean closeDevice) {
		if(closeDevice && !isViewMode) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "closeDevice()");
					closeDevice();
				}
			});
		}
		Log.d(TAG, "finish()");
		finish();
	}
	
	/**
	 * Stops the input thread and tympanometry, waits 10 ms, then stops input and closes the
	 * device; deviceOpened is cleared so onDestroy won't close again.
	 */
	private void closeDevice() {
		NasAdapter.getNasCommonInterface().stopInThread();
		NasAdapter.getNasTympInterface().stopTymp();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		NasAdapter.getNasOAEInterface().stopIN();
		NasAdapter.getNasCommonInterface().closeDevice();
		deviceOpened = false;
	}
	
	@Override
	protected void onDestroy() {
		if(deviceOpened) {
			closeDevice();
		}
		super.onDestroy();
	}
	
	/**
	 * Save only for a finished live test; print for a finished test or a stored exam. The null
	 * checks cover calls before initInterface has found the buttons.
	 */
	public void updateSavePrintBtn() {
		if(saveBtn != null)
			saveBtn.setEnabled(testFinished && !isViewMode);
		if(printBtn != null)
    		printBtn.setEnabled(testFinished || isViewMode);
	}

	/**
	 * Without a Bluetooth adapter nothing happens; when it is off, an enable request is sent and
	 * onActivityResult prints if it was granted.
	 */
	public void onPrintBtnClick(View view) {
		BluetoothAdapter ada = BluetoothAdapter.getDefaultAdapter();
		if (ada == null)
			return;
		if (!ada.isEnabled()) {
			bluetoothWasEnabled = false;
			Intent enableBt = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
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
			public Bitmap doPrint(NSPrinter printerModel, int _PictureType) {
				return internalPrint(printerModel, _PictureType);
			}
			
			@Override
			public Exam[] getPrintExams() {
				return new Exam[] { examData };
			}

			@Override
			public Activity getParentActivity() {
				return DECAY_Activity.this;
			}
		});
	}
	
	/**
	 * Renders the print page: title, a five-row info table, a chart and the decay result, then
	 * crops the 2000-pixel canvas to the height used. BlackColor is swapped to the printer's black
	 * so drawDecayChart and drawZeroAxises use it, and restored before returning.
	 */
	public Bitmap internalPrint(final NSPrinter printer, int _PictureType) {
		final NSPrinter.printerParam firstPageParam = printer.getPrinterParam();
		final int pictureHeight = 2000;
		final int pictureWidth = firstPageParam.maxWide;
		final int lineInterval = 5;
		String s = "";

		Bitmap bmp = Bitmap.createBitmap(pictureWidth, pictureHeight, Bitmap.Config.ARGB_8888);
		
		int blackColor = PrinterHelper.BlackColor;
		int whiteColor = PrinterHelper.WhiteColor;
		int savedBlackColor = BlackColor;
		BlackColor = blackColor;
		
		Canvas canvas = new Canvas(bmp);
		Paint backPaint = new Paint();
		backPaint.setColor(whiteColor);
		backPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, (float)pictureWidth,(float)pictureHeight, backPaint);
		
		Paint textPaint = new Paint();
		textPaint.setColor(blackColor);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(12.0f);
		textPaint.setSubpixelText(false);
		textPaint.setTypeface(Typeface.SANS_SERIF);

		int currentY = (int) textPaint.getTextSize();
		
		s = getString(R.string.decay_print_title);
		float width = textPaint.measureText(s);
		canvas.drawText(s, (pictureWidth - width)/2, (float) currentY, textPaint);
		
		currentY += textPaint.getTextSize() + lineInterval + 0;

		String[][] table = new String[5][];
		
		Patient patient = Patient.readFromDb(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()), examData.getPatientId());
		// Missing patient shows "-" for name and age.
		s = (patient!=null)?patient.getDisplayValue():"-";
		table[0] = new String[]{getString(R.string.print_title_fio), s};
		long birthDay = (patient!=null)?patient.getBirthday():-1;
		s = (patient!=null)?(TEOAE_Activity.getAgeString(birthDay, this)):"-";
		table[1] = new String[]{getString(R.string.print_title_age), s};
		s = DateFormat.getDateFormat(this).format(new Date(examData.getDate()));
		table[2] = new String[]{getString(R.string.print_title_checkup_date), s};
		if (examData.getEar() == 0) s = getString(R.string.print_title_ear_right);
		else s = getString(R.string.print_title_ear_left); 
		table[3] = new String[]{getString(R.string.print_title_ear), s };
		table[4] = new String[]{getString(R.string.ar_pressure), getString(R.string.daPa, testSettings.getPressure())};
		
		currentY += lineInterval + TEOAE_Activity.drawTable(canvas, table, textPaint, currentY, 0, pictureWidth);
		
        final BaseChart decayChart = new BaseChart(this);
    	// Print chart keeps the screen chart's height-to-width ratio scaled by the printer's
    	// XtoYratio: a screen chart of 800x400 with ratio 1.0 and width 384 gives 192 pixels.
    	float heightCoeff = (float)chartDecay.getHeight() / (float)chartDecay.getWidth() * firstPageParam.XtoYratio;
        // Labels at or past either axis maximum are hidden on the print.
        decayChart.setDrawAxesLabelFilter(new BaseChart.DrawAxesLabelFilter() {
			@Override
			public boolean doFilter(ChartAxis axis, float value) {
				if((axis == decayChart.getBottomAxis() && value >= decayChart.getBottomAxis().getMaximum()) ||
						(axis == decayChart.getLeftAxis() && value >= decayChart.getLeftAxis().getMaximum()))
					return false;
				return true;
			}
		});
        decayChart.layout(0, currentY, pictureWidth, currentY + (int)(pictureWidth*heightCoeff));
        decayChart.getLeftAxis().setLabel(getResources().getString(R.string.ml_str));
        decayChart.getBottomAxis().setLabel(getResources().getString(R.string.sec_str));
        decayChart.getBottomAxis().setLabelFormat("%.0f");
        decayChart.getLeftAxis().setLabelFormat("%.2f");
        decayChart.getLeftAxis().setForcedStep(0.05f);
        int fullDuration = testSettings.getBeforeStimDuration() + testSettings.getStimDuration() + testSettings.getAfterStimDuration();
        decayChart.getBottomAxis().setForcedStep(2f);
        decayChart.getBottomAxis().setMinMax(0, fullDuration);
        decayChart.setMaxChartWidthMode(true);
        decayChart.setBackColor(whiteColor);
        decayChart.setAxesColor(blackColor);
        decayChart.setGridColor(blackColor);
        decayChart.setDrawGrid(true);
        // Passing the print chart, not the field, makes drawDecayChart use the print minimum scale
        // of 0.1.
        drawDecayChart(decayChart, BlackColor);
        Bitmap chartBitmap = Bitmap.createBitmap(decayChart.getWidth(), decayChart.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas chartCanvas = new Canvas(chartBitmap);
		chartCanvas.drawRect(0, 0, (float)decayChart.getWidth(), (float)decayChart.getHeight(), backPaint);
		decayChart.draw(chartCanvas);
		canvas.drawBitmap(chartBitmap, 0, currentY, null);
		
		currentY += decayChart.getHeight() + 10;
		
		int decay = 100 - (int)Math.round(calcReflexDecay(examData));
		s = getResources().getString(R.string.decay_result, decay);
		// As on screen, the result line is omitted when outside 0..100.
		if(decay < 0 || decay > 100) {}
		else {
			canvas.drawText(s, 0, (float) currentY, textPaint);
			currentY += textPaint.getTextSize() + lineInterval + 0;
		}
		
		// Cropped to currentY, the height actually drawn.
		Bitmap toPrint = Bitmap.createBitmap(bmp, 0, 0, pictureWidth, currentY);
		BlackColor = savedBlackColor;
		
		return toPrint;
	}
}
