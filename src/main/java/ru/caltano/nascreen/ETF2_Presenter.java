/*
 * Runs the ETF-2 pressure test screen. It sits between ETF2_Activity, ETF2_Model and the device
 * interfaces obtained from NasAdapter. The settings dialog leads to a device reset and seal
 * control through ETF2_SealControlHelper. When seal control finishes, a background thread powers
 * the device, pumps the start pressure and starts streaming into the callback. The callback turns
 * each buffer into a time/pressure point, detects pressure leaps and posts chart redraws to the UI
 * thread until the stimulus duration passes, then stops the test and closes the device. The status
 * stored in the model drives the device LED and every visibility and enabled decision in renderUI.
 */
package ru.caltano.nascreen;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import caltano.nas.api.NasCommon;
import caltano.nas.api.NasOAE;
import caltano.nas.api.NasTymp;
import caltano.nas.api.inThreadCallback;

import ru.caltano.charts.ChartPoint;
import ru.caltano.charts.ChartSeries;
import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.ETF2_Model.ETF2Status;
import ru.caltano.nascreen.ETF2_Model.ETF2_TestType;
import ru.caltano.nascreen.db.ETF2Exam;
import ru.caltano.nascreen.db.ETF2Exam.ETF2Point;
import ru.caltano.nascreen.db.ETF2Exam.ETF2PressurePair;
import ru.caltano.nascreen.db.ETF2Exam.ETF2TestData;
import ru.caltano.nascreen.db.ETF2Exam.ETF2TestSettings;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;

class ETF2_Presenter {
	
	
	/**
	 * Log tag shared by every message from this presenter.
	 */
	private static final String TAG = "ETF-2";
	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class.
	 * Device-thread code uses it to run model, adapter and view work on that thread.
	 */
	private static final Handler handler = new Handler();
	
	/**
	 * Null between detachView and the next attachView. Posted runnables and device callbacks check
	 * it before touching the UI.
	 */
	private ETF2_Activity view;
	
	/**
	 * Adapters for the positive and negative leap lists. They are created only for a new activity
	 * in onCreateActivity and are notified when a leap pair is added.
	 */
	private ETF2_PressureDataAdapter pressureAdapter_pos;
	private ETF2_PressureDataAdapter pressureAdapter_neg;
	
	/**
	 * Selects which half of the exam (the positive or the negative tab) the running test, the
	 * settings dialog and the retest button act on.
	 */
	private ETF2_TestType testType;
	/**
	 * Set on the first back press and not cleared here, so later back presses are ignored.
	 */
	private boolean isBackButtonPressed = false;
	/**
	 * Marks that Next switched the type to Negative, so cancelling the settings dialog can return
	 * to the positive tab.
	 */
	private boolean isNextButtonClicked = false;
	/**
	 * Set when the stimulus duration has passed. Further buffers are then ignored until runTest
	 * resets the flag.
	 */
	private boolean isReceivingStopped = false;
	/**
	 * True until the first buffer after the draw delay arrives. That buffer only fixes the spacing
	 * between points and is not recorded.
	 */
	private boolean isBeforeValidData = true;
	/**
	 * Seconds between successive recorded points. Every point time and every leap speed are
	 * derived from it.
	 */
	private double timeBetweenPoints;
	/**
	 * Buffers recorded since the first valid one. It is multiplied by timeBetweenPoints to give
	 * each point's time.
	 */
	private long   pointsCount  = 0;
	
	/**
	 * Stretch of incoming data, in the same units as samples divided by sample frequency, that is
	 * dropped at the start of each run before anything is recorded.
	 */
	private static final double DELAY_DATA_DRAW = 1.25; 
	private double delayDataDraw;
	/**
	 * Thread running runTest. safeFinish joins it for up to four seconds before stopping the test.
	 */
	private Thread testStarter; 
	
	/**
	 * Updated from each buffer's state code. A confirmed leap during pumping triggers
	 * valveControl(false).
	 */
	private boolean isPumping = false;
	
	private ETF2_SealControlHelper sealControlHelper;

	/**
	 * Last point before the current run of fast pressure change, or null when no leap is in
	 * progress. Reset at the start of every run.
	 */
	private ETF2Point potentialFirstPoint;

    /**
     * Ranges of the settings dialog seek bars: pressure 0..400 for the positive test, -400..0 for
     * the negative test, duration 10..100.
     */
    private static final int MIN_PRESSURE_POS = 0;
    private static final int MAX_PRESSURE_POS = 400;
    private static final int MIN_PRESSURE_NEG = -400;
    private static final int MAX_PRESSURE_NEG = 0;
    private static final int MIN_DURATION = 10;
    private static final int MAX_DURATION = 100;
    
    /**
     * Request code for the Bluetooth enable request, checked again in onActivityResult.
     */
    private static final int BT_ENABLE = 1003;
    
    /**
     * LED codes passed to setLED by setTestStatus.
     */
    private static final int LED_OFF = 0;    
    private static final int LED_GREEN = 2;
    private static final int LED_YELLOW = 3;
    
    /**
     * Fetched by getDeviceInterfaces after a device reset. They are null until the settings dialog
     * is confirmed.
     */
    NasCommon nasCommon;
    NasOAE nasOAE;
    NasTymp nasTymp;
    
    /**
     * Minimum grid steps per axis for the on-screen charts. The print charts use three per axis.
     */
    private static final int MIN_VERTICAL_STEPS = 5;
    private static final int MIN_HORIZONTAL_STEPS = 6;

    private static final int MIN_VERTICAL_STEPS_PRINT = 3;
    private static final int MIN_HORIZONTAL_STEPS_PRINT = 3;

    /**
     * Keeps the pressure axis at least 5 units tall when the start pressure is near zero.
     */
    private static final int MIN_CHART_HEIGHT = 5;

    private ETF2_Model model = new ETF2_Model();
	
	/**
	 * Receives device buffers on a thread other than the UI one. Model lists are appended here,
	 * while chart redraws, leap list updates and test shutdown are posted to handler. Only the
	 * first sample of each buffer is read.
	 */
	inThreadCallback callback = new inThreadCallback() {
        @Override
        public void receiveBuffer(int buffer[], long nBytes, int nstim, int StimType) {
        	
            // Ignores late buffers once the test has ended, until runTest clears the flag.
            if (!isReceivingStopped) {
            	
                // During the start-up delay, whole buffers are discarded and only consume delay
                // time.
                if (delayDataDraw > 0.0) {
                	
                    // Each buffer consumes (nBytes - 1) / sampleFreq. With a 1.25 delay and
                    // buffers spanning 0.1, thirteen buffers are dropped.
                    delayDataDraw = delayDataDraw - ((double) (nBytes - 1L)) / nasOAE.getSampleFreq();
                } else {
                	
                    // pressure
                    int pressure = (int) (((double) ((buffer[0] & 0xFFFF) - 2047) * 689.5D) / 2048D);                        
                    
                    // The low 16 bits, decoded above, map to pressure as (raw - 2047) * 689.5 /
                    // 2048, truncated: raw 2047 gives 0 and raw 4095 gives 689. Bits 16 to 23
                    // carry a state code, and only code 0 counts as pumping.
                    int stateCode = (buffer[0] >> 16 & 0xFF);
                    isPumping = (stateCode == 0);        
                    
                    // The first post-delay buffer sets the point spacing from its own span and is
                    // not stored as a point.
                    if (isBeforeValidData) {    
                                                
                        timeBetweenPoints = ((double) (nBytes - 1L)) / nasOAE.getSampleFreq();
                        isBeforeValidData = false;
                    }                                 
                    else  {
                    	                                           	
                    	// Time is taken before incrementing, so the first recorded point lies at 0
                    	// and the next at one spacing later.
                    	float time = (float) (pointsCount*timeBetweenPoints);
                    	pointsCount++;     
                         
                    	// A point whose time equals the duration is still recorded. The first
                    	// point beyond it ends the test.
                    	if (!hasTimeEnded(time)) {     
                    	
                    		//set data
                			final ETF2Point point = new ETF2Point(time, pressure);
                			// addETF2Point must run first: the leap detector reads the updated
                			// point count to find the previous point.
                			addETF2Point(point);
                			detectAndAddPressureLeap(point, timeBetweenPoints, testType);
                	
        					// Redraws the running chart on the UI thread. Each call rebuilds the
        					// series from the recorded points.
        					handler.post(new Runnable() {
        						@Override
        						public void run() {
        							if (view != null) {
        								
        								drawUnfinishedChart(); 
        							}
        						}
        					});
                        }
                    	else {
                    		// Set here on the device thread so buffers still arriving are dropped
                    		// before the posted shutdown runs.
                    		isReceivingStopped = true;
                        	
                			handler.post(new Runnable() {
        						@Override
        						public void run() {
        							Log.i(TAG, "ETF-2 test finished successfully");
        							
        							if (view != null) {
										tryGetView().clearFlagScreenOn();
        							}
        							
        							// Stops streaming and tymp before the device is closed, then
        							// marks the test Finished, which turns the LED off.
        							stopTest();
        							Log.i(TAG, "close device");
        							
        							// close device in UI At the end of test.
        							nasCommon.closeDevice();	
        							setTestStatus(ETF2Status.Finished);
        							
        							if (view != null) {        								
        								renderUI();
        							}        							
        						}
        					});                  		
                    	}
                    }	
                }                        
            }
        }

        @Override
        public void postFunction() {
        }
    };
	
	/**
	 * testType is changed by onNextButtonClicked and by cancelling the settings dialog after Next.
	 */
	public ETF2_TestType getTestType() { return testType; }
	public void setTestType(ETF2_TestType tt) { testType = tt; }	
	public ETF2_Presenter(ETF2_TestType tt) {
		testType = tt;
	}	
	/**
	 * Attaching runs onAttachView, which can print a pending report and re-renders the whole UI
	 * for the new view.
	 */
	public void attachView(ETF2_Activity view) {
		this.view = view;
		onAttachView();			
	}	
	/**
	 * A lost device marks the model and finishes the activity unless the test is already finished
	 * or only being viewed.
	 */
	void onUsbDetached() {				
		Log.i(TAG, "usb device disconnected");	
		handleDeviceNotFound();
	}	
	/**
	 * onDetachView runs while the old view is still set, so it can dismiss that view's dialogs.
	 */
	public void detachView() {
		onDetachView();
		view = null;
	}	
	/**
	 * Logs an error with a stack trace when no view is attached. It returns the field either way,
	 * so callers get null in that case.
	 */
	private ETF2_Activity tryGetView() {
		if (view == null) {
			try {
				throw new IllegalStateException();
			} catch (IllegalStateException e) {
				Log.e(TAG, "view (ETF2_Activity) not attached", e);
			}
		}
		return view;
	}	
	/*
	 *	call on activity onCreate
	 */
	public void onCreateActivity(Boolean isActivityNew, Intent startIntent) {
		
		//new activity
		if (isActivityNew) {
			
			// A checkup template means a new test: its leap speed and size become the exam
			// settings and its ear becomes the model ear.
			CheckupTemplate checkupTemplate =
					(CheckupTemplate) startIntent.getSerializableExtra("NASCREEN_CHECKUP_TEMPLATE");
			
			if (checkupTemplate != null) {
				
				ETF2Exam.ETF2TestSettings etf2TestSettings =new ETF2Exam.ETF2TestSettings(
															checkupTemplate.ETF2_leapSpeed,
															checkupTemplate.ETF2_leapSize);
				
				model.setEar(checkupTemplate.ear);				
								
				ETF2Exam exam = getNewExamData(etf2TestSettings);
				model.setExamData(exam);
				
			} else {
     				// Without a template, an exam passed as RESULT_EXAM_DATA is opened read-only
     				// in ViewMode and the settings dialog is suppressed.
     				if(startIntent.hasExtra("RESULT_EXAM_DATA")) {
     					
     					model.setExamData((ETF2Exam)startIntent.getSerializableExtra("RESULT_EXAM_DATA"));
     					model.setEar(model.getExamData().getEar());
     					
     					model.setStatus(ETF2Status.ViewMode);	
         				
     					// do not show dialog init settings
         				model.setShowInitDialog(false);
     				} else {
     					Log.e(TAG, "not a new test and not a view mode? then what is it?");     					
     				}
			}
			
			// Both texts depend on the exam set above: its patient id, its date and the model ear.
			model.setPatientName(getPatientNameFromDb());
			model.setTestDescription(getDescriptionFromDb());
			
			// Adapters read leap pairs through onGetPairsCount and onGetPressuresPair on this
			// presenter.
			pressureAdapter_pos = new ETF2_PressureDataAdapter(this, ETF2_TestType.Positive);
			pressureAdapter_neg = new ETF2_PressureDataAdapter(this, ETF2_TestType.Negative);
			
		} else {  // == activity recreated
			// On recreation the existing model and adapters are kept, and attachView re-renders
			// them.
			Log.i(TAG, "activity recreated");			
		}		
	}

	/**
	 * Keeps the screen on while sealing. The helper is created once and reused on every later seal
	 * attempt.
	 */
	private void startSealControl() {
		
		tryGetView().setFlagScreenOn();
		
		if (sealControlHelper == null) {
			sealControlHelper = new ETF2_SealControlHelper(this, model);
		}
		sealControlHelper.startSealControl();
	}
	
	/**
	 * When the seal error dialog is already open, a restart switches it from the error message to
	 * the status view.
	 */
	public void onSealControlStarted() {

		if (model.isShowSealErrorDialog()) {
			model.setVisibleStatusInSealErrorDialog(true);			
		}
    		
		if (view != null) {
			renderUI();
		}
	}
	
	/**
	 * Testing is set before the thread starts, so runTest sees that status. If no view is
	 * attached, no test thread is started.
	 */
	public void onSealControlFinished() {
		Log.i(TAG, "Seal control finished successfully");
		
		model.setShowSealErrorDialog(false);
		setTestStatus(ETF2Status.Testing);
		
		if (view != null) {
			
			renderUI();
			
			testStarter = new Thread(new Runnable() {
				@Override
				public void run() {
					runTest();
				}
			});
			testStarter.start();
			Log.d(TAG, "testStarter thread is started");
		}
	}	
	
	/**
	 * Shows the seal error dialog with the text for the reported tymp state and hides its status
	 * part.
	 */
	public void onSealControlError(TYMP_Activity.TympState tympState) {
    	
    	String message = TYMP_Activity.tympStateToString(tympState);
    	
    	model.setSealErrorStateMessage(message);
		model.setVisibleStatusInSealErrorDialog(false);
		model.setShowSealErrorDialog(true);
		
		if (view != null) {
			renderUI();			
		}		
	}
	
	/**
	 * Derives every layout, button and dialog state from the model status, testType and the saved
	 * flag. It needs an attached view.
	 */
	private void renderUI() {
    	
		ETF2Status status = model.getStatus();		
    	
		// BeforeTest and SealControl hide the chart area. SealControl shows the seal layout
		// instead, with every action button hidden.
		boolean visibleMainLayout = status != ETF2Status.BeforeTest && status != ETF2Status.SealControl;
    	boolean visibleSealLayout = status == ETF2Status.SealControl;  	
    
    	tryGetView().setVisibleMainLayout(visibleMainLayout);
    	tryGetView().setVisibleSealLayout(visibleSealLayout);
    	
    	if (visibleSealLayout) {
    		
    		// The seal progress bar is hidden while the seal error dialog is showing.
    		boolean visibleSealProgressBar = !model.isShowSealErrorDialog();
    		
    		tryGetView().setVisibleSealProgressBar(visibleSealProgressBar);
    		
    		tryGetView().setVisiblePrintButton(false);
            tryGetView().setVisibleSaveButton(false);
            tryGetView().setVisibleRetestButton(false);
            tryGetView().setVisibleFinishTestButton(false);
            tryGetView().setVisibleNextButton(false);
    	}
    	else {
    		if (visibleMainLayout) {

    			// Charts, lists and header texts are set up once per view. UIInited is cleared on
    			// detach and on confirming new settings, so new axes are computed then.
    			if (!model.isUIInited()) {
	    			initChart(ETF2_TestType.Positive);
	            	initChart(ETF2_TestType.Negative);
	            	initPressuresView();
	            	
	            	tryGetView().setTextPatientView(model.getPatientName());
	            	tryGetView().setTextDescriptionView(model.getTestDescription());
	            	
	            	model.setUIInited(true);
    			}
    				            	
            	// Finished and viewed exams are redrawn from all stored points of both tabs.
            	if (status == ETF2Status.Finished || status == ETF2Status.ViewMode) {            		
					drawFinishedChart();
        		}

            	boolean visiblePumpInListView = status == ETF2Status.BeforeTest; 
            	tryGetView().setVisiblePressuresListView(!visiblePumpInListView);
            	
            	// Print is allowed after a finished negative test, after a stopped negative test
            	// that has been saved, or in ViewMode.
            	boolean visiblePrintButton = ((status == ETF2Status.Finished || (status == ETF2Status.Stopped && model.isExamSaved())) && testType == ETF2_TestType.Negative) 
    					|| status == ETF2Status.ViewMode;
    	    	tryGetView().setVisiblePrintButton(visiblePrintButton);
    	    	
    	    	boolean enabledPrintButton = ((status == ETF2Status.Finished || (status == ETF2Status.Stopped && model.isExamSaved())) && testType == ETF2_TestType.Negative) 
    					|| status == ETF2Status.ViewMode;
            	tryGetView().setEnabledPrintButton(enabledPrintButton);            	
            	
            	// Save is shown for finished or stopped negative tests and in ViewMode. It is
            	// enabled only for an unsaved finished or stopped negative test, so it is visible
            	// but disabled in ViewMode.
            	boolean visibleSaveButton = ((status == ETF2Status.Finished || status == ETF2Status.Stopped) && testType == ETF2_TestType.Negative)
    					|| status == ETF2Status.ViewMode;
            	tryGetView().setVisibleSaveButton(visibleSaveButton);
            	
            	boolean enabledSaveButton = ((status == ETF2Status.Finished || status == ETF2Status.Stopped) && testType == ETF2_TestType.Negative)
            			&& !model.isExamSaved();
            	tryGetView().setEnabledSaveButton(enabledSaveButton);
            	
            	// Retest is offered while testing, after stopping, or after a finished positive
            	// test, and disappears once the exam is saved.
            	boolean visibleRetestButton = (status == ETF2Status.Testing
            								|| (status == ETF2Status.Finished  && testType == ETF2_TestType.Positive)
            								|| status == ETF2Status.Stopped
            						  		) 
            			&& !model.isExamSaved();
            	tryGetView().setVisibleRetestButton(visibleRetestButton);
            	
            	
            	boolean enabledRetestButton = (status == ETF2Status.Testing
										|| (status == ETF2Status.Finished && testType == ETF2_TestType.Positive)
										|| status == ETF2Status.Stopped
	            				  		) 
	            		&& !model.isExamSaved();            			                							
    			tryGetView().setEnabledRetestButton(enabledRetestButton);
                
    			boolean visibleFinishTestButton = status == ETF2Status.Testing;
                tryGetView().setVisibleFinishTestButton(visibleFinishTestButton);   			            
        		
                boolean enabledFinishTestButton = status == ETF2Status.Testing;                
        		tryGetView().setEnabledFinishTestButton(enabledFinishTestButton);
                
            	// Next leads from a finished or stopped positive test to the negative test.
            	boolean visibleNextButton = (status == ETF2Status.Finished || status == ETF2Status.Stopped) && testType == ETF2_TestType.Positive;
                tryGetView().setVisibleNextButton(visibleNextButton);
                
                boolean enabledNextButton = (status == ETF2Status.Finished || status == ETF2Status.Stopped) && testType == ETF2_TestType.Positive;
                tryGetView().setEnabledNextButton(enabledNextButton);                
    		}    		    		
    	}    	
		
		//Dialogs in UI
    	if (model.isShowInitSettingsDialog()) {
			tryGetView().showInitSettingsDialog(testType);
		} else {
			tryGetView().dismissInitSettingsDialog();
		}		
		// The seal dialog shows either the error message or the status view, never both.
		if (model.isShowSealErrorDialog()) {
			tryGetView().showSealErrorDialog();
			
			String message = model.getSealErrorStateMessage();
			tryGetView().setMessageSealErrorDialog(message);
			
			boolean visibleMessage = model.isVisibleStatusInSealErrorDialog();
			
			tryGetView().setVisibleMessageInSealDialog(!visibleMessage);
			tryGetView().setVisibleStatusInSealDialog(visibleMessage);						
		} else {
			tryGetView().dismissSealErrorDialog();
		}		
		// The back dialog is only shown here. It is dismissed in onDetachView.
		if (model.isShowBackBtnDialog()) {
			tryGetView().showBackBtnDialog();
		}
	}

	/**
	 * A print requested before the view returned (see onActivityResult) is performed here and then
	 * cleared.
	 */
	private void onAttachView() {
		Log.d(TAG, "onAttachView");
		
		setFlagScreenOnIfNeeded();
		
		if (model.isPrintingRequired()) {
			tryGetView().doPrint();
			model.setPrintingRequired(false);						
		}	
		
		renderUI();
	}	
	/**
	 * Clearing UIInited makes the next attached view build its charts and lists again.
	 */
	private void onDetachView() {
		Log.d(TAG, "onDetachView");
		
		model.setUIInited(false);
		
		tryGetView().clearFlagScreenOn();	
		tryGetView().dismissInitSettingsDialog();
		tryGetView().dismissSealErrorDialog();
		tryGetView().dismissBackBtnDialog();
	}	
	/**
	 * The screen stays on only while the device is in use: seal control, before the test and
	 * during testing.
	 */
	private void setFlagScreenOnIfNeeded() {
		
    	ETF2Status status = model.getStatus();
    	
		if (status == ETF2Status.SealControl || status == ETF2Status.BeforeTest || status == ETF2Status.Testing) {
			tryGetView().setFlagScreenOn();	
		}
	}	
    /**
     * Picks the largest candidate step that still gives at least fullStepsCount steps over
     * fullSize. For 30 and 6, step 5 gives 6 steps, so 5 is returned. For sizes below
     * fullStepsCount, no candidate fits and the result is 1.
     */
    private float calcStepSize(float fullSize, int fullStepsCount) {
		float tempSize = fullSize;
		float[] candidateStepsizes = new float[] { 1f, 2f, 5f, 10f, 20f, 50f, 100f};
		float optimalStepSize = candidateStepsizes[0];
		
		for (int stepsizesInd = candidateStepsizes.length - 1; stepsizesInd >= 0; stepsizesInd--) {
			if (tempSize / candidateStepsizes[stepsizesInd] >= fullStepsCount) {
				optimalStepSize = candidateStepsizes[stepsizesInd];
				break;
			}
		}
		return optimalStepSize;
	}
    /**
     * Outside ViewMode the X axis spans the configured duration. In ViewMode it ends one unit
     * after the last stored point, or at the duration when there are no points.
     */
    private void initChart(ETF2_TestType tType){
    	ETF2TestSettings settings = model.getExamData().getTestSettings();
        ArrayList<ETF2Point> testData = model.getExamData().getTestData().getETF2Points(tType);   
        
        boolean gotAllPoints = model.getStatus() != ETF2Status.ViewMode;
        float Xmax;
    	
    	if (gotAllPoints) {
    		Xmax = settings.getStimDuration(tType);
    	}
    	else {
    		if (hasTestData(tType)) {
    			Xmax = testData.get(testData.size()-1).Time + 1;
    		}
    		else {
    			Xmax = settings.getStimDuration(tType);
    		}    		
    	}  
    	
    	if (tType == ETF2_TestType.Positive){
    		
    		// Y axis is 1.2 times the start pressure, at least 5. A start of 100 gives 120, and
    		// calcStepSize(120, 5) gives 20.
    		float Ymax = Math.max(MIN_CHART_HEIGHT, (float)settings.getStartPositivePressure()*1.2f);
    		float chartStepSizeHor = calcStepSize(Xmax, MIN_HORIZONTAL_STEPS);
    		float chartStepSizeVert = calcStepSize(Ymax, MIN_VERTICAL_STEPS);
    		
    		tryGetView().initChartPos(Xmax, Ymax, chartStepSizeHor, chartStepSizeVert);
    		Log.d(TAG, "Positive: Xmax = " + Xmax + "; Ymax = " + Ymax);
    	}
    	if (tType == ETF2_TestType.Negative) {
    		// Start -100 gives Ymax -120 and step 20. The rounding below gives (-6 - 1) * 20 =
    		// -140.
    		float Ymax = Math.min(-MIN_CHART_HEIGHT, (float)settings.getStartNegativePressure()*1.2f);
    		float chartStepSizeHor = calcStepSize(Xmax, MIN_HORIZONTAL_STEPS);
    		float chartStepSizeVert = calcStepSize(-Ymax, MIN_VERTICAL_STEPS);
    		// make Ymax a multiple of chartStepSizeVert, with one extra step below
    		Ymax = ((int)(Ymax/chartStepSizeVert) - 1)*chartStepSizeVert;
    		
    		tryGetView().initChartNeg(Xmax, Ymax, chartStepSizeHor, chartStepSizeVert);
    		Log.d(TAG, "Negative: Xmax = " + Xmax + "; Ymax = " + Ymax);
    	}    	
    }    
	
	/**
	 * Leap-pair count and lookup for the list adapters. position must lie below the count for that
	 * test type.
	 */
	int onGetPairsCount(ETF2_TestType tType) {
		
		return model.getExamData().getTestData().getEtf2Leaps(tType).size();
	}
	
	ETF2Exam.ETF2PressurePair onGetPressuresPair(int position, ETF2_TestType tType) {
		
		return model.getExamData().getTestData().getEtf2Leaps(tType).get(position);
	}
	
	/**
	 * Binds the positive and negative leap lists to their adapters.
	 */
	private void initPressuresView() {		
		
		tryGetView().pressuresListView.setAdapter(pressureAdapter_pos);
		tryGetView().pressuresListView_neg.setAdapter(pressureAdapter_neg);
	}	
	
	/**
	 * Tablets get the patient's landscape display text, other devices the normal display text.
	 */
	private String preparePatientName(Patient selectedPatient) {
		String patientName;
		boolean isTablet = ConfigurationUtils.isTablet();
		if (!isTablet) {
			 patientName =  selectedPatient.getDisplayValue();
		} else {
			patientName = selectedPatient.getLandscapeDisplayValue();
		}
		
		return patientName;
    }
    
	/**
	 * Uses the exam's patient when an exam exists, otherwise the selected patient. Ids below 0, or
	 * a patient missing from the database, give an empty name.
	 */
	private String getPatientNameFromDb(){
		
		long patientID;
		if (model.getExamData() != null) {
			patientID = model.getExamData().getPatientId();
		} else {
			patientID = Patient.getSelectedPatientId();
		}
        
		String name = "";
		if (patientID > -1L) {
    		Patient selPatient = Patient.readFromDb(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()), patientID);
			if (selPatient != null) {
				name = preparePatientName(selPatient);
			}
    	}
		
		return name;		
	}
		
	/**
	 * Ear 0 selects the right-ear title, any other value the left-ear title. The date and time
	 * follow in parentheses, or nothing follows the dash when no exam is set.
	 */
	private String getDescriptionFromDb(){

		Date date = null; 
		if (model.getExamData() != null) {
			date = new Date(model.getExamData().getDate());
		}		
		
		String testName = App.getContext().getResources().getString(
								((model.getEar() == 0) ? R.string.etf_2_r : R.string.etf_2_l) );		
			
		String dateTimeString = "";
		if (date != null) {			
			dateTimeString += "(" + 
		            		  DateFormat.getDateFormat(App.getContext()).format(date) + 
		            		  " " + 
		            		  DateFormat.getTimeFormat(App.getContext()).format(date) +
		            		  ")";
		}
		
		return testName + " - " + dateTimeString;
	}
	
	/**
	 * Same patient lookup as the name, but it returns the age text, with "-" when no patient is
	 * found.
	 */
	private String getPatientAgeFromDb(){
		
		long patientID;
		if (model.getExamData() != null) {
			patientID = model.getExamData().getPatientId();
		} else {
			patientID = Patient.getSelectedPatientId();
		}
		        
		String age = "-";
		if (patientID > -1L) {
    		Patient selPatient = Patient.readFromDb(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()), patientID);
			if (selPatient != null) {
				age = TEOAE_Activity.getAgeString(selPatient.getBirthday(), App.getContext());
			}
    	}
		
		return age;		
	}	
	
	/**
	 * The seek bar value goes to the start pressure of the current test type, and the dialog label
	 * is refreshed.
	 */
	public void onPressureValueChanged(int progressValue){			
		
		if (testType == ETF2_TestType.Positive) {
			
			model.getExamData().getTestSettings().setStartPositivePressure(progressValue);
		}		
		if (testType == ETF2_TestType.Negative) {
			
			model.getExamData().getTestSettings().setStartNegativePressure(progressValue);
		} 
		
		tryGetView().updateDisplayedPressure(getPressureString());
	}
	
	/**
	 * The duration is stored per test type, so the positive and negative tests keep separate
	 * durations.
	 */
	public void onStimDurationValueChanged(int progressValue){
		
		model.getExamData().getTestSettings().setStimDuration(progressValue, testType);		
		tryGetView().updateDisplayedDuration(getDurationString());
	}
	
	/**
	 * Initialises the dialog labels and seek bars from the stored settings of the current test
	 * type.
	 */
	public void onInitDialogViews() {
		
		tryGetView().initPressureTextView(getPressureString());
		tryGetView().initDurationTextView(getDurationString());	
		
		ETF2TestSettings testSettings = model.getExamData().getTestSettings();
		
		if (testType == ETF2_TestType.Positive) {
			tryGetView().initPressureSeekBar(MIN_PRESSURE_POS, MAX_PRESSURE_POS, testSettings.getStartPositivePressure());
		}
		else {
			tryGetView().initPressureSeekBar(MIN_PRESSURE_NEG, MAX_PRESSURE_NEG, testSettings.getStartNegativePressure());
		}
		tryGetView().initDurationSeekBar(MIN_DURATION, MAX_DURATION, testSettings.getStimDuration(testType));		
	}
	
	/**
	 * Formats the start pressure of the current test type with the daPa resource string.
	 */
	private String getPressureString() {	
		
		ETF2TestSettings testSettings = model.getExamData().getTestSettings();		
		String pressureProgress = "";
		
		if (testType == ETF2_TestType.Positive) {
			pressureProgress = Integer.toString(testSettings.getStartPositivePressure()); 
		}
		
		if (testType == ETF2_TestType.Negative) {
			pressureProgress = Integer.toString(testSettings.getStartNegativePressure()); 
		}
		
		return App.getContext().getResources().getString(R.string.daPa, pressureProgress);
	}	
	
	/**
	 * Formats the current test type's duration with the sec resource string.
	 */
	private String getDurationString() {
		
		ETF2TestSettings testSettings = model.getExamData().getTestSettings();		
		String durationProgress = Integer.toString(testSettings.getStimDuration(testType));
		
		return App.getContext().getResources().getString(R.string.sec, durationProgress);
	}
	
	/**
	 * The order matters: the dialog is hidden and the UI reset first, then the device is reset and
	 * its interfaces fetched, and only then does seal control use them.
	 */
	public void onInitDialogYesClicked() {	
		
		isNextButtonClicked = false;
		model.setShowInitDialog(false);
		model.setUIInited(false);
		renderUI();
        
        getDeviceInterfaces();
        
    	startSealControl();  								
	}
	
	/**
	 * Resetting the adapter replaces the device, so all three interfaces are fetched again
	 * together.
	 */
	private void getDeviceInterfaces() {
		NasAdapter.resetDevice();
		nasCommon = NasAdapter.getNasCommonInterface();
		nasTymp = NasAdapter.getNasTympInterface();
		nasOAE = NasAdapter.getNasOAEInterface();
	}
	
	/**
	 * Cancelling before any test leaves the activity. After Next, cancelling returns to the
	 * positive tab and test type before the open dialog is cancelled.
	 */
	public void onInitDialogCancelClicked() {
		
		if (model.getStatus() == ETF2Status.NotStarted) {
			tryGetView().finish();
		}
		else {
			
			if (isNextButtonClicked) {
					isNextButtonClicked = false;
					tryGetView().setCurrentTab(0);
					setTestType(ETF2_TestType.Positive);
			}
			
			if (testType == ETF2_TestType.Positive) {
				tryGetView().initSettingsDialogPos.cancel();
			}
			if (testType == ETF2_TestType.Negative) {
				tryGetView().initSettingsDialogNeg.cancel();
			}				
		}
	}
	
	/**
	 * True when the given test type has at least one recorded point.
	 */
	public boolean hasTestData(ETF2_TestType tt) {
		
		ArrayList<ETF2Point> testData = model.getExamData().getTestData().getETF2Points(tt);
		return !testData.isEmpty();
	}
	
	/**
	 * Outside ViewMode every tab is shown. A viewed exam shows only tabs that hold data.
	 */
	public boolean isTabVisibleInViewMode(ETF2_TestType tType) {
		
		if (model.getStatus() != ETF2Status.ViewMode) {
			return true;
		}
		else {
			return hasTestData(tType);
		}
	}
	
	/**
	 * Unsaved finished or stopped results ask first through the back dialog. ViewMode just closes.
	 * Other states stop the device and close.
	 */
	public void onBackBtnClicked() {
		
		if (!isBackButtonPressed) {
        	
			isBackButtonPressed = true;
			
	        if ((model.getStatus() == ETF2Status.Finished || model.getStatus() == ETF2Status.Stopped)
	        		&& !model.isExamSaved()) {
	        	
	        	model.setShowBackBtnDialog(true);
				renderUI();
			} 
			else {        		
				if (model.getStatus() == ETF2Status.ViewMode) {
					tryGetView().finish();
				}
				else {
					safeFinish(true);
				}							
			}    
        }		
	}
	
	/**
	 * Does nothing without a Bluetooth adapter. A disabled adapter triggers an enable request, and
	 * printing resumes through onActivityResult.
	 */
	public void onPrintBtnClicked() {
	   		 	
	 	 if (BluetoothAdapter.getDefaultAdapter() == null) return;
	 	 if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				Intent enableBt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				tryGetView().startActivityForResult(enableBt, BT_ENABLE);
	 	 } else {
	 		 tryGetView().doPrint();
	 	 }
	}
	
	/**
	 * Only a BT_ENABLE result with the adapter now on marks printing as required. onAttachView
	 * performs the print.
	 */
	void onActivityResult(int requestCode) {
		if (requestCode == BT_ENABLE) {
            BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mAdapter != null && mAdapter.isEnabled()) {
                model.setPrintingRequired(true);
            } else {
            	Log.e(TAG, "adapter not enabled!");
            }
            
        } else {
        	Log.e(TAG, "unexpected requestCode(" + requestCode + ") in onActivityResult");
        }		
	}
	
	/**
	 * The report covers just the current exam.
	 */
	public Exam[] onGetPrintExams() {
		
        return new Exam[] { model.getExamData() };
    }
	
	/**
	 * Axis limits, grid steps and leap table for one printed chart. isNeedToPrint is cleared when
	 * that test type has no points.
	 */
	public class PrintChartData {
		
		public boolean isNeedToPrint = true;
		public float xMax;
		public float yMax;
		public float stepSizeX;
		public float stepSizeY;
		public String[][] leapsTable;
		
		public PrintChartData(float xmax, float ymax, float stepX, float stepY, String[][] table) {
			xMax = xmax;
			yMax = ymax;
			stepSizeX = stepX;
			stepSizeY = stepY;
			leapsTable = table;
		}
	}
	
	/**
	 * Builds print data for both tests, with at least three grid steps per axis, and hands it to
	 * the view with the patient name ("-" if empty), age and exam date.
	 */
	public void onPrint() {
		
		String PatientName = model.getPatientName();
        if (PatientName.equals("")) PatientName = "-";
        String PatientAge = getPatientAgeFromDb();
      
        Date date= new Date(model.getExamData().getDate());  
        String TestDate = DateFormat.getDateFormat(App.getContext()).format(date);
        
        int startEar = model.getEar();
        
        // Draw Positive
        ArrayList<ETF2Point> testDataPos = model.getExamData().getTestData().getETF2Points(ETF2_TestType.Positive);     
		float Xmax;
		if (testDataPos.size() != 0) {
			Xmax = testDataPos.get(testDataPos.size() - 1).Time + 1;
		}
		else {
			Xmax = model.getExamData().getTestSettings().getStimDuration(ETF2_TestType.Positive);
		}
    	
    	float Ymax = Math.max(MIN_CHART_HEIGHT, 1.2f*(float)model.getExamData().getTestSettings().getStartPositivePressure());
		float chartStepSizeHor = calcStepSize(Xmax, MIN_HORIZONTAL_STEPS_PRINT);
		float chartStepSizeVert = calcStepSize(Ymax, MIN_VERTICAL_STEPS_PRINT);	
		
    	String BIGtab = "   ";
	    String daPa = App.getContext().getString(R.string.daPa);
	  		   
		ArrayList<ETF2PressurePair> leaps = model.getExamData().getTestData().getEtf2Leaps(ETF2_TestType.Positive);
		// Two header rows, then one numbered row per leap. Two leaps give four rows. With no
		// leaps, a single dash row gives three.
		int rows = leaps.size() > 0? leaps.size()+2 : 3;
		String[][] table = new String[rows][];
		table[0] = new String[] {BIGtab, BIGtab + App.getContext().getString(R.string.etf_2_print_start), BIGtab + App.getContext().getString(R.string.etf_2_print_end)};
		table[1] = new String[] {BIGtab, BIGtab + App.getContext().getString(R.string.etf_2_print_pressure), BIGtab + App.getContext().getString(R.string.etf_2_print_pressure)};
		if (leaps.size() > 0) {
			int i = 1;		
			for(ETF2PressurePair pair : leaps) {
				table[i+1] =  new String[] { BIGtab+ i, BIGtab + String.format(daPa, String.valueOf(pair.StartPressure)), BIGtab + String.format(daPa, String.valueOf(pair.EndPressure)) };
				i++;
			}
		}
		else {
			table[2] = new String[] { BIGtab, BIGtab + BIGtab + "-", BIGtab +BIGtab +"-" };
		}			
		
		PrintChartData printChartDataPos = new PrintChartData(Xmax, Ymax, chartStepSizeHor, chartStepSizeVert, table);
		printChartDataPos.isNeedToPrint = hasTestData(ETF2_TestType.Positive);
		
		
        // Draw Negative
        ArrayList<ETF2Point> testDataNeg = model.getExamData().getTestData().getETF2Points(ETF2_TestType.Negative);     
		float Xmax_neg;	
		if (testDataNeg.size() != 0) {
			Xmax_neg = testDataNeg.get(testDataNeg.size() - 1).Time + 1;
		}
		else {
			Xmax_neg = model.getExamData().getTestSettings().getStimDuration(ETF2_TestType.Negative);
		}
    	
		// Same rounding as on screen, with three steps: start -100 gives -120, step 20 and Ymax
		// -140.
		float Ymax_neg = Math.min(-MIN_CHART_HEIGHT, 1.2f*(float)model.getExamData().getTestSettings().getStartNegativePressure());
		float chartStepSizeHor_neg = calcStepSize(Xmax_neg, MIN_HORIZONTAL_STEPS_PRINT);
		float chartStepSizeVert_neg = calcStepSize(-Ymax_neg, MIN_VERTICAL_STEPS_PRINT);
		// make Ymax a multiple of chartStepSizeVert, with one extra step below
		Ymax_neg = chartStepSizeVert_neg*(((int)(Ymax_neg/chartStepSizeVert_neg) - 1));
		
		ArrayList<ETF2PressurePair> leaps_neg = model.getExamData().getTestData().getEtf2Leaps(ETF2_TestType.Negative);
		int rows_neg = leaps_neg.size() > 0? leaps_neg.size()+2 : 3;
		String[][] table_neg = new String[rows_neg][];
		table_neg[0] = new String[] {BIGtab, BIGtab + App.getContext().getString(R.string.etf_2_print_start), BIGtab + App.getContext().getString(R.string.etf_2_print_end)};
		table_neg[1] = new String[] {BIGtab, BIGtab + App.getContext().getString(R.string.etf_2_print_pressure), BIGtab + App.getContext().getString(R.string.etf_2_print_pressure)};
		if (leaps_neg.size() > 0) {
			int i = 1;		
			for(ETF2PressurePair pair : leaps_neg) {
				table_neg[i+1] =  new String[] { BIGtab + i, BIGtab + String.format(daPa, String.valueOf(pair.StartPressure)), BIGtab + String.format(daPa, String.valueOf(pair.EndPressure)) };
				i++;
			}
		}
		else {
			table_neg[2] = new String[] { BIGtab, BIGtab + BIGtab + "-", BIGtab +BIGtab +"-" };
		}		
		
		PrintChartData printChartDataNeg = new PrintChartData(Xmax_neg, Ymax_neg, chartStepSizeHor_neg, chartStepSizeVert_neg, table_neg);
		printChartDataNeg.isNeedToPrint = hasTestData(ETF2_TestType.Negative);
        	
        tryGetView().internalPrint(PatientName, PatientAge, TestDate, startEar, printChartDataPos, printChartDataNeg);
	}
	
	
	/**
	 * Saving only goes through the view. Marking it saved hides Retest, disables Save and allows
	 * printing a stopped negative test.
	 */
	public void onSaveBtnClicked() {
    	if (model.getExamData() == null) {Log.e(TAG, "model.getExamData() is null!");}
    	tryGetView().saveExamData(model.getExamData());
    	model.setExamSaved(true);
    	renderUI();
	}

	public void onStopTestButtonClicked() {
		// safeFinish() stops the test only while status == Testing,
		// thus call it before setting Stopped.
		safeFinish(false);
		setTestStatus(ETF2Status.Stopped);
		renderUI();
	}
	
	/*
	 *  Returns: True if button could be clicked on
	 */
	public boolean onRetestButtonClicked() {
		
		boolean retValue = true;
		if (model.getStatus() == ETF2Status.Testing || model.getStatus() == ETF2Status.SealControl) {

			retValue  = false;
		}
		else {

			model.getExamData().getTestData().getETF2Points(testType).clear();
			model.getExamData().getTestData().getEtf2Leaps(testType).clear();

			model.setShowInitDialog(true);
		}

		return retValue;
	}
	
	/**
	 * Only switches the type and marks the switch. The settings dialog for the negative test is
	 * shown elsewhere.
	 */
	public void onNextButtonClicked() {

		setTestType(ETF2_TestType.Negative);
		isNextButtonClicked = true;
	}
	
	/**
	 * Saves through the view before stopping the device and closing.
	 */
	public void onBackDialogYesClicked() {
		tryGetView().saveExamData(model.getExamData());
		safeFinish(true);
	}
	
	public void onBackDialogNoClicked() {
		safeFinish(true);
	}
	
	public void onSealErrorDialogCancelClicked() {
		safeFinish(true);
	}
	
	/**
	 * After a device loss, nothing is stopped or closed; a toast is shown unless the test finished
	 * or is only viewed. Otherwise the running seal or test thread is awaited for up to four
	 * seconds before the device is stopped and closed. The view is finished only when isKillView
	 * is true.
	 */
	void safeFinish(boolean isKillView) {
		
		ETF2Status status = model.getStatus();
		
		if (model.isDeviceNotFound()) {
			
			if (status != ETF2Status.Finished && status != ETF2Status.ViewMode && view != null) {
				tryGetView().showDeviceDisconnectedToast();
			}			
		}
		else {
			switch (status) {
	        	
				case SealControl: {
					try {
						sealControlHelper.sealStarter.join(4000);						
					} catch (InterruptedException e) {
						Log.e(TAG, "waiting for joining (seal) testStarter interrupted");
					}
					// sealStarter is joined so stopping does not overlap the seal start-up.
					sealControlHelper.stopSeal();
					break;	
				}
				
				case Testing: {
					try {
						// testStarter is null if no test thread was started.
						if (testStarter != null) {
							testStarter.join(4000);
						}
					} catch (InterruptedException e) {
						Log.e(TAG, "waiting for joining (test) testStarter interrupted");
					}
					stopTest();
					break;
				}
				default: break;
			}

			Log.i(TAG, "close device");
			nasCommon.closeDevice();	
		}
		
		if (view != null && isKillView) {
			
			Log.i(TAG, "finish activity");
			tryGetView().finish();
		}
	}
	
	/**
	 * Reuses the model's exam when one exists, ignoring the given settings. Otherwise it builds an
	 * exam for the selected patient and ear, dated now, with empty test data.
	 */
	private ETF2Exam getNewExamData(ETF2TestSettings testSettings) {
		ETF2Exam exam;
		
		if (model.getExamData() != null) {
			exam = model.getExamData();
		} else {		
			long patient = Patient.getSelectedPatientId();
	        long date = new Date().getTime();
	        ETF2TestData testData = new ETF2TestData();

	        exam = new ETF2Exam(patient, Exam.TestType.ETF_2, model.getEar(), 0, date, testSettings, testData);
		}
        
        return exam;
	}

	
    /*
     * Sets the new test status and switches the device LED accordingly.
     */    
    void setTestStatus(ETF2Status status) {
    	
    	model.setStatus(status);
    	
		switch (model.getStatus()) {
			case SealControl:
	    		nasCommon.setLED(LED_YELLOW);
				break;
			case Testing:
				nasCommon.setLED(LED_GREEN);
	    		break;
			default:
				nasCommon.setLED(LED_OFF);
				break;
			}		
	}	
    
    /**
     * Runs on testStarter. The per-run callback state is reset before streaming begins, so a
     * retest starts at time 0 with the draw delay again.
     */
    private void runTest() {
		
		isReceivingStopped = false;
		isBeforeValidData = true;
		potentialFirstPoint = null;
		pointsCount = 0;	
		delayDataDraw = DELAY_DATA_DRAW;    	
    	int startPressure = 0;
    	
    	if (testType == ETF2_TestType.Positive) {
    		startPressure = model.getExamData().getTestSettings().getStartPositivePressure();
    	}
    	if (testType == ETF2_TestType.Negative) {
    		startPressure = model.getExamData().getTestSettings().getStartNegativePressure();
    	}			
		        			        						
        NasAdapter.setContext(App.getContext());
        
		// The device flag is checked again after each slow step, because a USB detach can set it
		// meanwhile.
		boolean isDeviceNotFound = model.isDeviceNotFound();
 		
    	if (!isDeviceNotFound) {			
			
    		// after onSealControlFinished() call, device may fails
    		nasCommon.microPowerON();
    		
			// wait for microPowerON()
			try {Thread.sleep(300);} catch (InterruptedException e) {Log.e(TAG, "waiting for microPowerON() interrupted", e);}
			
			// The 300 ms sleep above gives microPowerON time before the next check.
			isDeviceNotFound = model.isDeviceNotFound();					
					
			if (!isDeviceNotFound) {				
				pumpPressure(startPressure);								
				
				isDeviceNotFound = model.isDeviceNotFound();
				
				// Pumping can take long; if the user stopped the test meanwhile, the status is no
				// longer Testing and streaming is not started.
				if (!isDeviceNotFound && model.getStatus() == ETF2Status.Testing) {

					nasCommon.startInThread(callback);
					nasTymp.startTymp();
				
					//starts if device was connected and not blocked
					handler.post(new Runnable() {
						@Override
						public void run() {				
							// Setting Testing again refreshes the LED and the UI, unless the
							// status changed before this ran.
							if (model.getStatus() != ETF2Status.Testing) {
								return;
							}
							setTestStatus(ETF2Status.Testing);
					    	Log.i(TAG, "ETF-2 test started");	
					    	
					    	if (view != null) {
								renderUI();      		
					    	}					    						
						}
					});					
				} 								
			}			
		}
    }
    
    /**
     * Rebuilds both charts from every stored point, replacing their old series.
     */
    private void drawFinishedChart() {
		ChartSeries series_pos = new ChartSeries();
		fillSeriesWithData(series_pos, true, ETF2_TestType.Positive);
		tryGetView().removeAllSeries(ETF2_TestType.Positive);  		
		drawSeries(series_pos, ETF2_TestType.Positive);
		
		ChartSeries series_neg = new ChartSeries();
		fillSeriesWithData(series_neg, true, ETF2_TestType.Negative);
		tryGetView().removeAllSeries(ETF2_TestType.Negative);
		drawSeries(series_neg, ETF2_TestType.Negative);	
    }
    
    /**
     * Draws the running test type up to the point count stored in the model.
     */
    private void drawUnfinishedChart() {
    	ChartSeries series = new ChartSeries();
    	fillSeriesWithData(series, false, testType);
		tryGetView().removeAllSeries(testType);
		drawSeries(series, testType);	
    }
    
    /**
     * Draws the print chart for the given type from all stored points.
     */
    void onDrawPrintChart(ETF2_TestType tType) {
    	    	
    	drawPrintChart(tType);
    }
    
    void drawPrintChart(ETF2_TestType tType) {
    	    	    	
    	ChartSeries series = new ChartSeries();
    	fillSeriesWithData(series, true, tType);
    	
		tryGetView().removeAllPrintSeries(tType);

		float line_width_print = 2f;
		tryGetView().initPrintSeries(series, line_width_print);
		
		tryGetView().drawPrintSeries(series, tType);
    }    
    
    /**
     * With gotAllPoints the whole list is used. Otherwise the count comes from
     * model.getPointsCount for the presenter's testType, whatever tType is.
     */
    private void fillSeriesWithData(ChartSeries series, boolean gotAllPoints, ETF2_TestType tType) {
    	
    	ArrayList<ETF2Point> etf2Points = model.getExamData().getTestData().getETF2Points(tType);
		int compareValue;
    	
    	if (gotAllPoints) {
    		compareValue = etf2Points.size();
    	}
    	else {
    		compareValue = model.getPointsCount(testType);
    	}
    	
    	for (int i=0; i<compareValue; i++) {
			ETF2Point p = etf2Points.get(i);
			series.addPoint(new ChartPoint(p.Time, p.Pressure));
		}
    }      
    
    /**
     * Series colour follows the ear, and the line width is 2.
     */
    private void drawSeries(ChartSeries series, ETF2_TestType tType) {

		// ear 1 is the left ear
		int serieColor= model.getEar() == 1 ? TYMP_Activity.LEFT_EAR_COLOR : TYMP_Activity.RIGHT_EAR_COLOR;
		float line_width = 2f;
		tryGetView().initSeries(series, serieColor, line_width);
				
		tryGetView().drawSeries(series, tType);
    }
		
    /**
     * Stores the point on the device thread and records the new count for the drawing code and the
     * leap detector.
     */
    private void addETF2Point(ETF2Point point) {

    	ArrayList<ETF2Point> etf2Points = model.getExamData().getTestData().getETF2Points(testType);
		etf2Points.add(point);
		model.setPointsCount(etf2Points.size(), testType);
	}
    
	/**
	 * A leap starts when pressure moves against the test direction at least at leap speed, and the
	 * point before that move is kept. It ends at the first slower step; the pair is recorded if
	 * the total change reaches leap size. Example: speed 50, spacing 0.1, points 200, 190, 180,
	 * 178, leap size 20 give pair (200, 178).
	 */
	private void detectAndAddPressureLeap(ETF2Point point, double timeBetweenPoints, final ETF2_TestType tType) {
		
		ArrayList<ETF2Point> etf2Points = model.getExamData().getTestData().getETF2Points(tType);
		int pointsCount = model.getPointsCount(tType);
		
		if (pointsCount > 1) {
			
			boolean isLeaping = false;
			final ETF2PressurePair pair;
			
			ETF2Point prevPoint = etf2Points.get(pointsCount-2);
			
			// Change per second between the previous and the current point. From 200 to 190 over
			// 0.1, the speed is -100.
			float pressureSpeed = (float)((point.Pressure - prevPoint.Pressure)/timeBetweenPoints);
		
			int leapPressureSpeed = model.getExamData().getTestSettings().getLeapPressureSpeed(); 
			
			if (tType == ETF2_TestType.Positive) {
				if (pressureSpeed <= -leapPressureSpeed) {
					isLeaping = true;
				}
			}		
			if (tType == ETF2_TestType.Negative) {
				if (pressureSpeed >= leapPressureSpeed) {
					isLeaping = true;
				}
			}
			
			if(potentialFirstPoint == null){
				if (isLeaping) {
					potentialFirstPoint = prevPoint;
				}
			}
			else{
				// Whether or not the change reached leap size, the pending start is dropped once
				// the fast change stops.
				if (!isLeaping){					
					
					int leapPressureSize = model.getExamData().getTestSettings().getLeapSize();
					if ((point.Pressure - potentialFirstPoint.Pressure <= -leapPressureSize && tType == ETF2_TestType.Positive)
							|| (point.Pressure - potentialFirstPoint.Pressure >= leapPressureSize && tType == ETF2_TestType.Negative)
						){
							pair = new ETF2PressurePair(potentialFirstPoint.Pressure, point.Pressure);
	    					
		    				// During pumping, valveControl(false) is sent and the thread sleeps
		    				// 100 ms before the pair is posted.
		    				if (isPumping) {	    					
		    					nasTymp.valveControl(false);
		    					// time required to open valves
		            			try {Thread.sleep(100);} 
		            			catch (InterruptedException e) {Log.e(TAG, "waiting for stopTymp interrupted", e);}
		    				
		    					Log.d(TAG, "Open during pumping");	    						
		    				}        		    					
		    				
		    				// The pair is added on the UI thread, together with the adapter
		    				// notify, so the list and its adapter stay in step.
		    				handler.post(new Runnable() {
								@Override
								public void run() {
									model.getExamData().getTestData().getEtf2Leaps(tType).add(pair);
									if (tType == ETF2_TestType.Positive) {
										pressureAdapter_pos.notifyDataSetChanged();
									}
									if (tType == ETF2_TestType.Negative) {
										pressureAdapter_neg.notifyDataSetChanged();
									}
								}
							});
			    		}			
						potentialFirstPoint = null;			
				}			
			}
		}		
	}
	
	/**
	 * Compares against the current test type's configured duration.
	 */
	private boolean hasTimeEnded(float time) {
		
		int stimDuration = model.getExamData().getTestSettings().getStimDuration(testType);
		return time > stimDuration;
	}	
	
	/**
	 * Order: stop streaming and tymp, pause 10 ms, then leave pressure request mode and stop
	 * input.
	 */
	private void stopTest() {
    	
    	Log.i(TAG, "stop tymp");
    	
    	nasCommon.stopInThread();
    	nasTymp.stopTymp();
    	
    	// short pause after stopTymp()
    	try {Thread.sleep(10);} catch (InterruptedException e) {Log.e(TAG, "waiting for stopTymp interrupted", e); }
    	
    	nasTymp.disablePressureRequestMode();
    	nasOAE.stopIN();
    }	
	
	/**
	 * Marks the device lost so runTest and safeFinish skip device calls, then closes the screen
	 * unless the test finished or is being viewed.
	 */
	private void handleDeviceNotFound() {
		
		model.setDeviceNotFound(true);
		ETF2Status status = model.getStatus();
		
		if (status != ETF2Status.Finished && status != ETF2Status.ViewMode) {
			safeFinish(true);
		}
	}
	
	/**
	 * Runs on the test thread and blocks runTest while the device reaches the start pressure.
	 */
	private void pumpPressure(int startPressure) {
		nasTymp.etf2PumpPressure(startPressure);
	}
}
