/*
 * Runs a daily calibration of the tympanometry device and shows its progress and results. The
 * order is fixed: a pressure-zero calibration is polled to an end, then seal control runs through
 * ARSealControlHelper, then a volume loop calibrates one microphone coefficient per test frequency
 * (226, 678, 800, 1000 Hz). The volume loop is fed by buffers from the callback given to
 * startInThread. It rescales each coefficient until the averaged measured value is within 1% of a
 * reference. The result is saved to the template and AR correction is then opened. A separate pump
 * calibration can run in place of the volume loop or after it. The phases share calibrationStatus,
 * freqsCount, receivedVolume and a set of flags, and they post UI and device steps to mHandler.
 */
package ru.caltano.nascreen.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import caltano.nas.api.inThreadCallback;

import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.ARCorrector;
import ru.caltano.nascreen.ARSealControlHelper;
import ru.caltano.nascreen.ARSealControlHelper.SealControlEvent;
import ru.caltano.nascreen.ARSealControlHelper.SealControlEventHandler;
import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.TYMP_Activity;

public class TYMPDailyCalibrationActivity extends Activity 
{
	private static final String TAG = "DailyCalibration";
	
	/**
	 * Phases of the run, in order; calibrationStatus holds the current one. Most branches check
	 * it: buffers are used only in Calibration, and the start button is enabled only in NotStarted
	 * or Finished.
	 */
	private enum DailyCalibrationStatus  
	{
		NotStarted,
		SealControl,
		Calibration,
		Finished
	}
	
	/**
	 * NotFinished leaves the pressure icon image unchanged; every other value sets it to the
	 * success or failed image.
	 */
	private enum PressureCalibrationResult
	{
		NotFinished,
		Success,
		WrongPressureChangeSpeed,
		CalibrationError,
		Leak
	}
	
    protected Button exitBtn;
    
    /**
     * Makes stopDevice run once, whichever of the exit button or onDestroy comes first.
     */
    private boolean exiting = false;
    
	RelativeLayout statusLayout;
	TextView statusTextView;
	TextView realVolumeTextView;
	TextView currentVolumeTextView;
	ImageView pressureCalibrationResultView;
	ImageView volumeCalibrationResultView_226;
	ImageView volumeCalibrationResultView_678;
	ImageView volumeCalibrationResultView_800;
	ImageView volumeCalibrationResultView_1000;
	LinearLayout calibrationResultLayout;
	Button startCalibrationBtn;
	Button arCorrectionButton;
	TYMPCalibrationTemplate calibrationTemplate;
	TextView calibrationVolumeError;
	Button pumpCalibrationBtn;
	TextView pumpCalibrationResult;
	/**
	 * Set when the pump button is pressed before the run is Finished; the next SealControlFinished
	 * event then runs pump calibration instead of the volume loop.
	 */
	boolean pumpCalibrationPressed = false;
	/**
	 * Keeps onStart from showing the start dialog again; the exit button clears it.
	 */
	boolean isStarted = false;
	
	/**
	 * All UI updates and delayed device steps go through this one handler, so posted runnables run
	 * in the order they were posted.
	 */
	final Handler mHandler = new Handler();
	
	private Callback cb = new Callback();
	
	boolean needToUpdateStimul = false;
	// Объемы кавити

	double[] realVolume = {2, 6.09, 7.18, 9.1};
	/**
	 * A value of -1 (or anything not positive) means no averaged measurement yet, and the display
	 * then shows "---".
	 */
	double receivedVolume = -1;
	
	/**
	 * Sum of per-buffer volume estimates; it is divided by averages once averageN estimates are
	 * collected, then reset.
	 */
	double receivedVolumeAvr = 0;
	/**
	 * Coefficient of the frequency being calibrated; it is seeded from the template and rescaled
	 * after each averaged estimate.
	 */
	int calibrationCoeff = 0; //amplitude of calibration signal
	/**
	 * Counts every buffer seen in Calibration; the first 19 are discarded so the signal can
	 * settle, and it is reset only in startCalibration.
	 */
	private int samplesCount = 0;
	private PressureCalibrationResult pressureCalibrationResult = PressureCalibrationResult.NotFinished;
	/**
	 * True once the current frequency is within tolerance; it is cleared again when freqsCount
	 * advances.
	 */
	private boolean volumeCalibrationFinished = false;
	/**
	 * Set when the 226 Hz estimate falls outside 0.6 to 1.5 times its reference; every volume
	 * result icon then shows failed.
	 */
	private boolean testCavityError= false;	
	private int averages = 0;
	/**
	 * Number of buffers averaged into one volume estimate before the coefficient is adjusted.
	 */
	private int averageN = 16;
	
	/**
	 * Index 0..3 into the frequency list and realVolume; it selects which setKoeff slot is being
	 * tuned.
	 */
	int freqsCount = 0;
	
	private boolean isPumpCalibrationSuccessfull = false;

	/**
	 * Coalesces refresh requests: while a refresh is queued, further calls to
	 * updateCalibrationInfo post nothing.
	 */
	private boolean updatingCalibrationInfo = false;
		
	DailyCalibrationStatus calibrationStatus = DailyCalibrationStatus.NotStarted;
	
	ARSealControlHelper sealControlHelper;
 
    /**
     * Builds the screen and wires the buttons; no device work starts here, since the run begins
     * from the dialog shown in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Log.i(TAG, "onCreate");
    	
        // A window feature must be requested before content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);

        ConfigurationUtils.setScreenOrientation(this);

        setContentView(R.layout.tymp_daily_calibration);

        
        exitBtn = (Button)findViewById(R.id.exitPrefsBtn);

        exitBtn.setOnClickListener(new OnClickListener()
        {
            public void onClick(View arg0)
            {
            	isStarted = false;
            	
            	// A second tap while finishing does nothing, so the device is not stopped twice.
            	if (!exiting)
            	{
            		exiting = true;
            		stopDevice();
            		finish();
            	}
            }
        });
        
        statusLayout = (RelativeLayout)findViewById(R.id.statusLayout);
        statusTextView = (TextView)findViewById(R.id.statusTextView);
        realVolumeTextView = (TextView)findViewById(R.id.realVolumeTextView);
        // Shows the 226 Hz reference in ml before any run.
        realVolumeTextView.setText(getResources().getString(R.string.ml, String.format("%.1f",realVolume[0])));
        currentVolumeTextView = (TextView)findViewById(R.id.currentVolumeTextView);
        pressureCalibrationResultView = (ImageView)findViewById(R.id.pressureCalibrationResult);        
        volumeCalibrationResultView_226 = (ImageView)findViewById(R.id.volumeCalibrationResult_226);
        volumeCalibrationResultView_678 = (ImageView)findViewById(R.id.volumeCalibrationResult_678);
        volumeCalibrationResultView_800 = (ImageView)findViewById(R.id.volumeCalibrationResult_800);
        volumeCalibrationResultView_1000 = (ImageView)findViewById(R.id.volumeCalibrationResult_1000);
        calibrationResultLayout = (LinearLayout)findViewById(R.id.calibrationResultLayout);
        startCalibrationBtn = (Button)findViewById(R.id.startCalibrationBtn);
        startCalibrationBtn.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
            	onStartCalibrationClick();
            }
        });
        
        arCorrectionButton = (Button)findViewById(R.id.arCorrectionButton);
        arCorrectionButton.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View view) 
			{
				doARCorrection();				
			}
        });
        
        calibrationTemplate = new TYMPCalibrationTemplate();
        
        calibrationVolumeError = (TextView)findViewById(R.id.calibrationVolumeError);
        
        pumpCalibrationBtn = (Button)findViewById(R.id.pumpCalibrationButton);
        pumpCalibrationBtn.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View view) 
			{
				// After a finished run the pump calibration starts at once. Otherwise the button
				// only arms it: seal control is told to ignore its checks, and the
				// SealControlFinished handler then calls doPumpCalibration.
				if (calibrationStatus == DailyCalibrationStatus.Finished)
				{
					// пользователь сам нажал кнопку калибровки
					doPumpCalibration();
				}
				else
				{
					// пользователь установил стартовое состояние калибровки нажатием этой кнопки
					// дальше будет контроль герметичности и автоматический запуск основной
					// калибровки
					if (sealControlHelper != null)
						sealControlHelper.setIgnoreSealControl(true);
					pumpCalibrationPressed = true;
				}				
			}
        });
        
        pumpCalibrationResult = (TextView)findViewById(R.id.pumpCalibrationResult);        
    }
    
    private void stopDevice()
	{
    	// The status field is reset directly, with no posted UI update, because this runs while
    	// the activity is exiting.
    	calibrationStatus = DailyCalibrationStatus.NotStarted;
    	
		Log.i(TAG, "stopDevice()");
		
		// Shuts down in reverse order of start-up: LED off, input thread stopped, microphone input
		// stopped, valve closed, and only then the device closed.
		NasAdapter.getNasCommonInterface().setLED(0);
		NasAdapter.getNasCommonInterface().stopInThread();
		NasAdapter.getNasOAEInterface().stopIN();
		NasAdapter.getNasTympInterface().valveControl(false);
		NasAdapter.getNasCommonInterface().closeDevice();
	}
    
    /**
     * Starts the pressure-zero phase. The device setup runs synchronously, and three steps are
     * queued on mHandler. Because the posts run in order, the UI reset runs before the first
     * response poll, which waits 400 ms.
     */
    private void onStartCalibrationClick()
    {    	
    	// Clears results from a previous run so that doUpdateCalibrationInfo shows "---" and the
    	// 226 Hz labels.
    	freqsCount = 0;
    	receivedVolume = -1;
    	Log.i(TAG, "starting pressure calibration");    
        NasAdapter.getNasCommonInterface().openDevice();
        NasAdapter.getNasCommonInterface().microPowerON();
    	try {
    		// Blocks the calling thread for 1 s after powering the microphone, before the valve
    		// and frequency are set.
    		Thread.sleep(1000);
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
        NasAdapter.getNasTympInterface().valveControl(true);
        NasAdapter.getNasTympInterface().setTympFreq(226);
        
        NasAdapter.getNasOAEInterface().startMicroIN();

        NasAdapter.getNasCommonInterface().setLED(2);
        
        mHandler.post(new Runnable() 
	    {
	    	@Override
	    	public void run() 
	    	{
	    		NasAdapter.getNasTympInterface().calibratePressureZero();
	    	}
	    });
        
        // The first poll comes 400 ms after the zero command; waitRespond then retries every 100
        // ms.
        mHandler.postDelayed(new Runnable()
	    {
			@Override
			public void run() {
				waitRespond(10);
			}
        }, 400);  
        
	    mHandler.post(new Runnable() 
	    {
	    	@Override
	    	public void run() 
	    	{		    		
			    currentVolumeTextView.setText("---");
	    		realVolumeTextView.setText(getResources().getString(R.string.ml, String.format("%.1f",realVolume[0])));
	    		
	    		pressureCalibrationResultView.setVisibility(View.INVISIBLE);
	    		volumeCalibrationResultView_226.setVisibility(View.INVISIBLE);
	    		volumeCalibrationResultView_678.setVisibility(View.INVISIBLE);
	    		volumeCalibrationResultView_800.setVisibility(View.INVISIBLE);
	    		volumeCalibrationResultView_1000.setVisibility(View.INVISIBLE);
	    		setCalibrationStatus(DailyCalibrationStatus.NotStarted);
	    		calibrationResultLayout.setVisibility(View.GONE);
	    	}
	    });
    }
    
    /**
     * Polls the device response until it is 8 or 7, or the retry budget runs out. For example, a
     * timeout of 10 gives polls at counts 10, 9, …, 0, which is 11 polls over about 1 s. At count
     * 0 any response ends the loop.
     */
    private void waitRespond(final int timeout)
    {
    	int response = NasAdapter.getNasTympInterface().getTympRespond();
    	
    	Log.i(TAG, "Pressure calibration response: " + response);
    	
    	if (response == 8 || response == 7 || timeout <= 0)
    	{  
    		if (response == 8)
    		{
    			pressureCalibrationResult  = PressureCalibrationResult.Success;
    		}
    		else if (response == 6)
    		{
    			pressureCalibrationResult = PressureCalibrationResult.WrongPressureChangeSpeed;    		
    		}
    		else
    		{
    			pressureCalibrationResult = PressureCalibrationResult.CalibrationError;
    		}
    		
    		// Microphone input is stopped before seal control. Seal control is then started
    		// whatever the pressure result was; the result is only shown as an icon.
    		NasAdapter.getNasOAEInterface().stopIN();
    		
    		Log.d(TAG, "Pressure calibration finished");
    		
    		updateCalibrationInfo();

    		mHandler.post(new Runnable() 
    	    {
    	        @Override
    	        public void run() 
    	        {
    	        	StartSealControl();
    	        }
    	    });
    	}
    	else
    	{
    		mHandler.postDelayed(new Runnable()
    	    {
    			@Override
    			public void run() 
    			{
    				waitRespond(timeout - 1);
    			}
            }, 100);    
    	}
    }
    
    /**
     * Creates the seal control helper on first use and reuses it on later runs, so the event
     * handler is attached once. Its SealControlFinished event leads either to pump calibration or
     * to the volume loop.
     */
    private void StartSealControl()
    {        
		if (sealControlHelper == null)
		{
	        sealControlHelper = new ARSealControlHelper(this, 0);
	        sealControlHelper.setShowMessageOnError(false);
	        // The helper object persists across runs, so these settings apply to every later run
	        // too.
	        sealControlHelper.setStartPressure(400);
	        
	        sealControlHelper.setOnSealControlEventHandler (new SealControlEventHandler()
	        {
				@Override
				public void receiveEvent(SealControlEvent event) 
				{
					if (event == SealControlEvent.SealControlFinished)
					{
						Log.d(TAG, "Seal control finished.");
						
						// Pump calibration takes the place of the volume loop for this pass; the
						// ignore flag and the arming flag are both cleared so the next pass does
						// normal seal control.
						if (pumpCalibrationPressed)
						{
							doPumpCalibration();
							sealControlHelper.setIgnoreSealControl(false);
							pumpCalibrationPressed = false;
						}
						else
						{					
							startCalibration();
						}
					}
					else if (event == SealControlEvent.SealControlStarted)
					{
						setCalibrationStatus(DailyCalibrationStatus.SealControl);
					}
					else if (event == SealControlEvent.LeakDetected)
					{
						// Leak and blocking only change the status text; they do not stop the run.
						updateStatusLayout(true, getResources().getString(R.string.tymp_leak));
					}
					else if (event == SealControlEvent.BlockingDetected)
					{
						updateStatusLayout(true, getResources().getString(R.string.tymp_blocked));
					}
				} 
	        });
		}
		
		// Cleared here so a restart after a cavity error shows fresh icons.
		testCavityError = false;
				
		// Keeps the ignore setting on when the pump button was pressed before seal control
		// started.
		if (pumpCalibrationPressed)
			sealControlHelper.setIgnoreSealControl(true);
		
		Log.d(TAG, "Starting seal control");
		sealControlHelper.startSealControl();
    }
    
    /**
     * Runs for each incoming buffer and does nothing outside the Calibration phase. After 19
     * warm-up buffers it averages 16 volume estimates and compares the mean with
     * realVolume[freqsCount]. Within 1% the coefficient is stored and the next frequency starts.
     * Otherwise the coefficient is scaled by the clamped ratio and sent to the device.
     */
    private void doCalibrationAll(int[] buffer, long nBytes, int nstim, int StimType)
	{
    	final int[] freqs = {226,678,800,1000};
    	if (calibrationStatus == DailyCalibrationStatus.Calibration)
		{
		
			samplesCount++;
			
			if (samplesCount >= 20)
			{
				
				if (!volumeCalibrationFinished)
				{
					 
					// nBytes is used as a count of int elements, not bytes, when copying the
					// buffer.
					int epochLen = (int)nBytes;
					int[] epochData = new int[epochLen];
	
					System.arraycopy(buffer, 0, epochData, 0, epochLen);
				
					double receivedVolumeTmp = 0;
					// If calcVolume throws, the estimate stays 0 but is still counted, which
					// lowers that average.
					int point = NasAdapter.getNasTympInterface().getTestFreqIndex();
					try {
						receivedVolumeTmp = TYMP_Activity.calcVolume(epochData,point);
					} catch (Exception e){}
					
					averages++;
					receivedVolumeAvr += receivedVolumeTmp;
					
					// Returns until 16 estimates are collected, so each adjustment uses 16
					// buffers.
					if (averages < averageN)
						return;
					
					receivedVolume = receivedVolumeAvr/averages;
					
					averages = 0;
					receivedVolumeAvr = 0;
					
					double volumeDiff = realVolume[freqsCount] - receivedVolume;
	
					Log.d(TAG, "calibrationCoeff: " + calibrationCoeff + "; receivedVolume: " + receivedVolume);
					
					// Tolerance is 1% of the reference: for 2 at 226 Hz, a mean of 2.015 differs
					// by 0.015, which is under 0.02, so that frequency is done.
					if (Math.abs(volumeDiff) < Math.abs(0.010*realVolume[freqsCount]))
					{
						volumeCalibrationFinished = true;									
						updateCalibrationInfo();										
					}
					else 
					{
						// The plausible window is 0.6 to 1.5 times the reference, e.g. 1.2 to 3.0
						// for 2. Outside it at index 0 the run ends with a cavity error; at the
						// other indexes correction continues.
						if (receivedVolume < 0.6*realVolume[freqsCount] || 
						      receivedVolume > 1.5*realVolume[freqsCount])
						{
							if (freqsCount == 0)
							{
								//мы не можем откалиброваться. значит, кавити не та - для 226 это явно ошибка в определении этого объема.
								calibrationStatus = DailyCalibrationStatus.Finished;
	
								Log.d(TAG, "DailyCalibrationStatus Finished");
	
								testCavityError = true;
	
								mHandler.post(new Runnable() 
								{	
									@Override
									public void run() 
									{
										// Stops input on the handler; the return below then leaves
										// later buffers ignored, because the status is Finished.
										NasAdapter.getNasCommonInterface().setLED(0);
								        NasAdapter.getNasCommonInterface().stopInThread();
									    NasAdapter.getNasOAEInterface().stopIN();	    
		
									    setCalibrationStatus(DailyCalibrationStatus.Finished);
										
										updateCalibrationInfo();										
									}
								});
									
								return;
							}
							else
							{
								// Это не 226 Гц, продолжаем корректировать амплитуду.
							}
						}
												
						// The ratio reference/measured is clamped to 0.5..2. For example, with
						// reference 2 and a mean of 2.5 the ratio is 0.8; with a mean of 0.5 the
						// ratio of 4 is clamped to 2.
						double correction = realVolume[freqsCount]/receivedVolume;
	
						//коэффициент корректировки не должен быть больше 2 или меньше 0.5
						if (correction > 2)
							correction = 2;
						
						if (correction < 0.5)
							correction = 0.5;
						
						// The compound assignment casts back to int and truncates: 1000 × 0.8
						// gives 800, and 999 × 0.8 = 799.2 gives 799.
						calibrationCoeff *= correction;
	
						
						// Only the microphone slot of the current frequency receives the working
						// coefficient; the other three microphone slots and all tymp slots come
						// from the template.
						switch (freqsCount)
						{
							case 0: 
								NasAdapter.getNasTympInterface().setKoeff(calibrationTemplate.getTympCoeff226(),
										calibrationTemplate.getTympCoeff678(),
										calibrationTemplate.getTympCoeff800(),
										calibrationTemplate.getTympCoeff1000(),
										calibrationCoeff,
										calibrationTemplate.getMicKoeff(678),
										calibrationTemplate.getMicKoeff(800),
										calibrationTemplate.getMicKoeff(1000));
								break;
							case 1: 
								NasAdapter.getNasTympInterface().setKoeff(calibrationTemplate.getTympCoeff226(),
										calibrationTemplate.getTympCoeff678(),
										calibrationTemplate.getTympCoeff800(),
										calibrationTemplate.getTympCoeff1000(),
										calibrationTemplate.getMicKoeff(226),
										calibrationCoeff,
										calibrationTemplate.getMicKoeff(800),
										calibrationTemplate.getMicKoeff(1000));
								break;
							case 2: 
								NasAdapter.getNasTympInterface().setKoeff(calibrationTemplate.getTympCoeff226(),
										calibrationTemplate.getTympCoeff678(),
										calibrationTemplate.getTympCoeff800(),
										calibrationTemplate.getTympCoeff1000(),
										calibrationTemplate.getMicKoeff(226),
										calibrationTemplate.getMicKoeff(678),
										calibrationCoeff,
										calibrationTemplate.getMicKoeff(1000));
								break;
							case 3: 
								NasAdapter.getNasTympInterface().setKoeff(calibrationTemplate.getTympCoeff226(),
										calibrationTemplate.getTympCoeff678(),
										calibrationTemplate.getTympCoeff800(),
										calibrationTemplate.getTympCoeff1000(),
										calibrationTemplate.getMicKoeff(226),
										calibrationTemplate.getMicKoeff(678),
										calibrationTemplate.getMicKoeff(800),
										calibrationCoeff);
								break;
						}				
						
						updateCalibrationInfo();
					}					
				}
								
				if (volumeCalibrationFinished)
				{
					//ставим коэффициент для калибруемой частоты
					//в шаблон
					calibrationTemplate.setMicKoeff(calibrationCoeff, freqs[freqsCount]);
					Log.d(TAG, "Calibration coeff for " + freqs[freqsCount] + " Hz = " + calibrationCoeff);
					
					// freqsCount stays an index of the four frequencies: the info update that the
					// main thread runs meanwhile reads realVolume[freqsCount].
					if (freqsCount < 3)
					{
						freqsCount++;
						volumeCalibrationFinished = false;
						// The next frequency starts from its template coefficient, and the device
						// is switched to that frequency through the handler.
						calibrationCoeff = calibrationTemplate.getMicKoeff(freqs[freqsCount]);
						Log.d(TAG, "Calibrating " + freqs[freqsCount] + " Hz");
						mHandler.post(new Runnable() 
					    {
					        @Override
					        public void run() 
					        {     
					        	NasAdapter.getNasTympInterface().setTympFreq(freqs[freqsCount]);				
					    	}
					    });										
					}
					else
					{
						Log.i(TAG, "Calibration finished");
					
						// The status field is set at once so later buffers are ignored; stopping
						// input and saving happen on the handler.
						calibrationStatus = DailyCalibrationStatus.Finished;
	
						mHandler.post(new Runnable() 
						{	
							@Override
							public void run() 
							{
								NasAdapter.getNasCommonInterface().setLED(0);
						        NasAdapter.getNasCommonInterface().stopInThread();
							    NasAdapter.getNasOAEInterface().stopIN();
								
							    setCalibrationStatus(DailyCalibrationStatus.Finished);
							    calibrationTemplate.saveTemplate();
								updateCalibrationInfo();
								
						        // AR correction opens automatically only when
						        // ARCorrector.alreadyDone is false; the button can open it at any
						        // time.
						        if (!ARCorrector.alreadyDone)
								{
						        	//если автоматическая коррекция не проводилась на предыдущей стадии
									doARCorrection();		
								}
							}
						});
					}
				}	        
			}		
		}
		
	}
    
    /**
	 * Проведение автоматической коррекции калибровочного сигнала
	 */	    
    private void doARCorrection()
	{
    	// Opens ARCorrectionActivity on top of this screen; this activity stays in place.
    	Intent i = new Intent(this,ARCorrectionActivity.class);
		startActivity(i);
	}
    
    /**
     * Shows the progress status at once. The device sequence runs in a posted runnable, and a
     * second runnable runs after it and restarts the daily run if pump calibration passed while
     * seal control was active.
     */
    private void doPumpCalibration() 
	{
		calibrationResultLayout.setVisibility(View.GONE);
		calibrationVolumeError.setVisibility(View.GONE);
		statusLayout.setVisibility(View.VISIBLE);
		statusTextView.setText(getResources().getString(R.string.tymp_daily_calibration_process));
		
		isPumpCalibrationSuccessfull = false;
				
		mHandler.post(new Runnable() {
    		@Override
    		public void run() 
    		{
    			// Create buffer.
    			int[] negCoefBuf = {0, 0, 0, 0, 0};
    			int[] posCoefBuf = {0, 0, 0, 0, 0};
    			
    			NasAdapter.getNasCommonInterface().openDevice();
    	        NasAdapter.getNasCommonInterface().microPowerON();
    	        NasAdapter.getNasCommonInterface().setLED(3);
    	        
    	        // Wait for 500 ms.
    	    	try {
    	    		Thread.sleep(500);
    	    	} catch (InterruptedException e) {
    	    		e.printStackTrace();
    	    	}
    	        
    	        NasAdapter.getNasTympInterface().valveControl(true);
    	        
    	        // Pump calibration command in ttymp with pNum = 1.
    	        NasAdapter.getNasTympInterface().testSetMaxPressure(1);
    	        
    	        // Wait for 4 seconds for end of calibration 
    	        // and sending pressure data.
    	        NasAdapter.getNasCommonInterface().sleep(4000);

    	        // Reading pressure data from ttymp.
    	        int pressureData = NasAdapter.getNasTympInterface().tympPressureRequest();
    	        
    	        // Stopping pump calibration.
    	        NasAdapter.getNasTympInterface().testSetMaxPressure(0);
    	        
    	        // A value of -1 from the pressure request marks a read failure; the rest of this
    	        // path then sets the fail text and closes the device below.
    	        if (-1 == pressureData)
    	        {
    	        	Log.e(TAG, "doTympPumpCalibration(): Can't read pressure data!");
    	        	pumpCalibrationResult.setText(R.string.pumpCalibrationFail);
    	        	isPumpCalibrationSuccessfull = false;
    	        }
    	        else
    	        {
    	        	// Converting data. The lower 16 bits contain pressure data. 
    	        	double pressureVal = ((pressureData & 0x0000ffff) - 2047) * 689.5 / 2048;
    	        	// For example, low 16 bits of 3071 give (3071 − 2047) × 689.5 / 2048 = 344.75;
    	        	// the upper 16 bits are masked off.
    	        	Log.d(TAG, "doTympPumpCalibration() P = " + pressureVal);
    	        	
    	        	// Read calibration coefficients.
    	        	if (NasAdapter.getNasTympInterface().readTympPumpCalibrationCoefs(negCoefBuf, posCoefBuf))
    	        	{
    	        		NasAdapter.getNasCommonInterface().setLED(2);
    	        		
    	        		// Calculate and apply correction coefficient.
    	        		double Kcorr = 22 / (posCoefBuf[2] * pressureVal / 10000 + posCoefBuf[3] / 1000.0);
    	        		Log.d(TAG, "doTympPumpCalibration() Kcorr = " + Kcorr);
    	        		// Only a factor between 0.7 and 1.4 is applied; outside that range nothing
    	        		// is written to the device.
    	        		if ((Kcorr < 0.7) | (Kcorr > 1.4))
    	        		{
    	        			Log.e(TAG, "doTympPumpCalibration(): Correction coefficient is wrong!");
    	        			pumpCalibrationResult.setText(R.string.pumpCalibrationFail);
    	        			isPumpCalibrationSuccessfull = false;
    	        		}
    	        		else
    	        		{
    	        			// Scales indexes 0..3 of both buffers and truncates to int, e.g. 500 ×
    	        			// 1.036 → 518; index 4, the intersect, is written back unchanged.
    	        			for (int i = 0; i < posCoefBuf.length - 1; i++)
    	            		{
    	            			posCoefBuf[i] = (int) (posCoefBuf[i] * Kcorr);
    	            			negCoefBuf[i] = (int) (negCoefBuf[i] * Kcorr);
    	            		}
    	            		
    	            		Log.d(TAG, "doTympPumpCalibration(): corrected K1p = " + String.valueOf(posCoefBuf[0]));
    	            		Log.d(TAG, "doTympPumpCalibration(): corrected B1p = " + String.valueOf(posCoefBuf[1]));
    	            		Log.d(TAG, "doTympPumpCalibration(): corrected K2p = " + String.valueOf(posCoefBuf[2]));
    	            		Log.d(TAG, "doTympPumpCalibration(): corrected B2p = " + String.valueOf(posCoefBuf[3]));
    	            		Log.d(TAG, "doTympPumpCalibration(): intersect_p = " + String.valueOf(posCoefBuf[4]));
    	            		
    	            		Log.d(TAG, "doTympPumpCalibration(): corrected K1n = " + String.valueOf(negCoefBuf[0]));
    	            		Log.d(TAG, "doTympPumpCalibration(): corrected B1n = " + String.valueOf(negCoefBuf[1]));
    	            		Log.d(TAG, "doTympPumpCalibration(): corrected K2n = " + String.valueOf(negCoefBuf[2]));
    	            		Log.d(TAG, "doTympPumpCalibration(): corrected B2n = " + String.valueOf(negCoefBuf[3]));
    	            		Log.d(TAG, "doTympPumpCalibration(): intersect_n = " + String.valueOf(negCoefBuf[4]));
    	            		
    	            		// Write calibration coefficients.
    	        			if (NasAdapter.getNasTympInterface().writeTympPumpCalibrationCoefs(negCoefBuf, posCoefBuf))
        	            	{	
    	        				// Calibration finished. Close device.
            	            	NasAdapter.getNasTympInterface().valveControl(false);    	            	
            	            	// On success the device is closed here, so the cleanup below is
            	            	// skipped.
            	            	NasAdapter.getNasCommonInterface().closeDevice();
			    					       
			    		        pumpCalibrationResult.setText(R.string.pumpCalibrationSuccess);
			    		        isPumpCalibrationSuccessfull = true;
        	            	}
            	            else
    	    				{
    	            			Log.e(TAG, "doTympPumpCalibration(): Can't write pumps calibration coefficients to tymp memory!");
    	            			pumpCalibrationResult.setText(R.string.pumpCalibrationFail);
    	            			isPumpCalibrationSuccessfull = false;
    	    				}    	            	 
    	        		}
    	        	}
    	        	else
    	        	{
    	    			// Pump calibration failed.
    	    			Log.e(TAG, "doTympPumpCalibration(): Can't read pumps calibration coefficients from tymp memory!");
    	    			pumpCalibrationResult.setText(R.string.pumpCalibrationFail);
    	    			isPumpCalibrationSuccessfull = false;
    	    		}    
    	        	
    	        	// The LED is turned off once the read-coefficients branch ends, pass or fail.
    	        	NasAdapter.getNasCommonInterface().setLED(0);
    	        	
    	        }
    	        
    	        // Every failure path reaches this point, and it closes the valve and the device.
    	        if (!isPumpCalibrationSuccessfull)
    	        {
    	        	NasAdapter.getNasCommonInterface().setLED(0);
    	        	NasAdapter.getNasTympInterface().valveControl(false);
    	        	NasAdapter.getNasCommonInterface().closeDevice();
    	        }
    	        
    	        calibrationVolumeError.setVisibility(View.GONE);
				pumpCalibrationResult.setVisibility(View.VISIBLE);
				statusLayout.setVisibility(View.GONE);
				calibrationResultLayout.setVisibility(View.VISIBLE);
    		}
    	});// mHandler.post
		
		mHandler.post(new Runnable() 
		{
		    @Override
		    public void run() 
		    {
		    	// This runs after the pump runnable because it was posted later to the same
		    	// handler, so isPumpCalibrationSuccessfull already holds the result.
		    	Log.d(TAG, "doTympPumpCalibration(): Calibration status: " + calibrationStatus);
		    	// A pass during seal control restarts the whole daily run from pressure-zero; the
		    	// flag is cleared first so it is used only once.
		    	if (isPumpCalibrationSuccessfull && calibrationStatus == DailyCalibrationStatus.SealControl)
		    	{
		    		Log.d(TAG, "doTympPumpCalibration(): Restart calibration...");
		    		isPumpCalibrationSuccessfull = false;
		    		onStartCalibrationClick();	
		    	}
		    }
		});
	}
    
    /**
     * May be called from the buffer callback; it posts at most one refresh at a time to the
     * handler.
     */
    private void updateCalibrationInfo()
	{
		if (!updatingCalibrationInfo)
		{
			updatingCalibrationInfo = true;
			
			mHandler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					doUpdateCalibrationInfo();
				}
			});
		}
	}
	
	private void doUpdateCalibrationInfo()
	{
		// Cleared first so a request made during this refresh queues a new one.
		updatingCalibrationInfo = false;
		
		double[] real = new double[4];
		real[0] = 226;
		real[1] = 678;
		real[2] = 800;
		real[3] = 1000;
		
    	if (receivedVolume > 0)
    	{
    		// At index 0 the value is shown in ml and the reference label keeps its 226 Hz text;
    		// later indexes use the mmho string for both labels.
    		if (freqsCount == 0)
    		{
    			currentVolumeTextView.setText(getResources().getString(R.string.ml, String.format("%.1f",receivedVolume)));
    		}
    		else
    		{
    			currentVolumeTextView.setText(getResources().getString(R.string.mmho, String.format("%.1f",receivedVolume)));
    			realVolumeTextView.setText(getResources().getString(R.string.mmho, String.format("%.1f",realVolume[freqsCount])));
    		}
    	}
    	else
    	{
    		currentVolumeTextView.setText("---");
    	}
    		
    	if (pressureCalibrationResult == PressureCalibrationResult.Success)
		{
    		pressureCalibrationResultView.setImageResource(R.drawable.success);
		}
		else if (pressureCalibrationResult != PressureCalibrationResult.NotFinished)
		{
			pressureCalibrationResultView.setImageResource(R.drawable.failed);
		}

		// The pressure icon is made visible on every refresh, including before any result has been
		// set.
		pressureCalibrationResultView.setVisibility(View.VISIBLE);
	
		// Отделяем иконкой итоговый результат калибровки
		if (calibrationStatus == DailyCalibrationStatus.Finished)
		{			
			// All four icons share testCavityError, because a cavity error can only arise at 226
			// Hz and then ends the run.
			volumeCalibrationResultView_226.setImageResource(testCavityError ? R.drawable.failed : R.drawable.success);
    		volumeCalibrationResultView_678.setImageResource(testCavityError ? R.drawable.failed : R.drawable.success);
    		volumeCalibrationResultView_800.setImageResource(testCavityError ? R.drawable.failed : R.drawable.success);
    		volumeCalibrationResultView_1000.setImageResource(testCavityError ? R.drawable.failed : R.drawable.success);
	    	
			volumeCalibrationResultView_226.setVisibility(View.VISIBLE);
	    	volumeCalibrationResultView_678.setVisibility(View.VISIBLE);
	    	volumeCalibrationResultView_800.setVisibility(View.VISIBLE);
	    	volumeCalibrationResultView_1000.setVisibility(View.VISIBLE);
		
			calibrationResultLayout.setVisibility(View.VISIBLE);
			// The pump result text is hidden whenever the volume results are shown as finished.
			pumpCalibrationResult.setVisibility(View.GONE);
		
		}
		else
		{
			// While running, freqsCount n means the frequency before n is done; for example, n = 2
			// shows the 678 Hz icon. The 1000 Hz icon appears only in the Finished branch.
			if (freqsCount == 1)
			{
				volumeCalibrationResultView_226.setImageResource(testCavityError ? R.drawable.failed : R.drawable.success);
				calibrationResultLayout.setVisibility(View.VISIBLE);
				volumeCalibrationResultView_226.setVisibility(View.VISIBLE);
			}	
			if (freqsCount == 2)		
			{
				volumeCalibrationResultView_678.setImageResource(testCavityError ? R.drawable.failed : R.drawable.success);
				volumeCalibrationResultView_678.setVisibility(View.VISIBLE);
			}
			if (freqsCount == 3)
			{
				volumeCalibrationResultView_800.setImageResource(testCavityError ? R.drawable.failed : R.drawable.success);
				volumeCalibrationResultView_800.setVisibility(View.VISIBLE);
			}
		
		}

		// The volume error text follows testCavityError on every refresh.
		calibrationVolumeError.setVisibility(testCavityError ? View.VISIBLE : View.GONE);
		
		
	}
	
	/**
	 * Enters the volume loop only from SealControl. It resets the loop counters and then queues
	 * the device start-up: the coefficients are loaded with the working 226 Hz value, the
	 * microphone is powered with a 300 ms wait, and pressure and frequency are set before the
	 * input thread and microphone input start.
	 */
	private void startCalibration()
	{
		if (calibrationStatus != DailyCalibrationStatus.Calibration && calibrationStatus == DailyCalibrationStatus.SealControl)
		{
			setCalibrationStatus(DailyCalibrationStatus.Calibration);		
			
			// The 226 Hz coefficient is seeded from the template; samplesCount is cleared so the
			// 19-buffer warm-up applies again.
			calibrationCoeff = calibrationTemplate.getMicKoeff226();
			
			samplesCount = 0;
			volumeCalibrationFinished = false;
			receivedVolume = -1;
			freqsCount = 0;
			
			updateCalibrationInfo();
			
	        mHandler.post(new Runnable() 
	        {
	        	@Override
	        	public void run() 
	        	{
			
	        		Log.i (TAG, "starting calibration");
	        		//start OAE device			    
	        		NasAdapter.getNasCommonInterface().openDevice();
			    
	        		// The 226 Hz microphone slot receives the working coefficient and the other
	        		// slots come from the template, matching case 0 in doCalibrationAll.
	        		NasAdapter.getNasTympInterface().setKoeff(calibrationTemplate.getTympCoeff226(),
					    	calibrationTemplate.getTympCoeff678(),
					    	calibrationTemplate.getTympCoeff800(),
					    	calibrationTemplate.getTympCoeff1000(),
					    	calibrationCoeff, //начало калибровки по 226 Гц
							calibrationTemplate.getMicKoeff(678),
							calibrationTemplate.getMicKoeff(800),
							calibrationTemplate.getMicKoeff(1000));
			    	
			        NasAdapter.getNasCommonInterface().microPowerON();
			    
			        //wait micro
			        try 
			        {
			        	Thread.sleep(300);
			        } catch (InterruptedException e) {
			        	e.printStackTrace();
			        }
			        
			        //reset tymp pressure
				    NasAdapter.getNasTympInterface().resetTympPressure();
				    
				    // SET Tymp Frequency
			        NasAdapter.getNasTympInterface().setTympFreq(226);
		
			        NasAdapter.getNasTympInterface().setSideStim(false);
				            
			        //start inThread
			        NasAdapter.getNasCommonInterface().startInThread(cb);

				    //start IN
		            NasAdapter.getNasOAEInterface().startMicroIN();
	        	}
			 });		
		}
	}
	
	/**
	 * Keeps the current status text and changes only visibility.
	 */
	private void updateStatusLayout(boolean visible)
	{
		updateStatusLayout(visible, statusTextView.getText());
	}
	
	/**
	 * Refreshes the calibration info directly, not through the coalescing flag, so it must run on
	 * the handler's thread.
	 */
	private void updateStatusLayout(boolean visible, CharSequence text)
	{
		if (visible)
		{
			statusLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			statusLayout.setVisibility(View.GONE);				
		}
		
		statusTextView.setText(text);
		
		doUpdateCalibrationInfo();
	}

	/**
	 * The field is updated at once so buffer handling sees the new phase. The UI update is posted
	 * and uses the parameter, which shadows the field, so a later status change cannot alter what
	 * this post shows.
	 */
	private void setCalibrationStatus(final DailyCalibrationStatus calibrationStatus)
	{
		this.calibrationStatus = calibrationStatus;
		
		mHandler.post(new Runnable() 
		{	
			@Override
			public void run() 
			{
				switch (calibrationStatus)
				{
				case SealControl:
					updateStatusLayout(true, getResources().getString(R.string.tymp_seal_control));
					break;						
				case Calibration:
					updateStatusLayout(true, getResources().getString(R.string.tymp_daily_calibration_process));
					break;						
				default:
					updateStatusLayout(false);
					break;						
				}
				
		    	// Starting is allowed only when idle or done, so a run cannot be started twice.
		    	startCalibrationBtn.setEnabled(calibrationStatus == DailyCalibrationStatus.NotStarted || calibrationStatus == DailyCalibrationStatus.Finished ? true : false);
		    	
		    	Log.d(TAG, "Calibration status: " + String.valueOf(calibrationStatus));
			}
		});
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The dialog is shown once per visible session; after cancel the activity finishes, and
		// after Start the pressure-zero phase begins.
		if (!isStarted)
		{
			isStarted = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(getResources().getString(R.string.tymp_daily_calibration_dialog_title));
		    builder.setMessage(getResources().getString(R.string.tymp_daily_calibration_dialog_message));
		    
		    builder.setPositiveButton(R.string.tymp_daily_calibration_dialog_start, new DialogInterface.OnClickListener() 
		    {
				public void onClick(DialogInterface dialog, int which) 
				{
					onStartCalibrationClick();
				}
			});
		    
		    builder.setCancelable(true);

		    builder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() 
		    {
		    	public void onClick(DialogInterface dialog, int id) 
		    	{
		    		dialog.cancel();
		    		finish();
				}
			});
		    
		    AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Pending device and UI posts are dropped first so none run after teardown; the device is
		// then stopped if the exit button has not already done so.
		mHandler.removeCallbacksAndMessages(null);
		if (!exiting)
		{
			exiting = true;
			stopDevice();
		}
		super.onDestroy();
	}
	
    /**
     * Receives input buffers from the thread started with startInThread and passes each one to the
     * volume loop.
     */
    class Callback implements inThreadCallback
	{
		
		public void receiveBuffer(int[] buffer, long nBytes, int nstim, int StimType) 
		{
			doCalibrationAll(buffer, nBytes, nstim, StimType);		
		}
		
		/**
		 * Left empty; nothing is done after the input thread ends.
		 */
		public void postFunction() {}
		
	}
}
