/*
 * Runs a maximum-pressure test. Three radio buttons choose negative pressure, positive pressure or
 * reset, and the chosen mode is sent to the tympanometry interface while a once-a-second reading
 * shows the current pressure. The first pressure choice opens the device, and reset, the exit
 * button or onDestroy closes it. deviceStarted records whether the device is open, and it turns
 * repeated startDevice and stopDevice calls into no-ops. The timer thread only posts work to
 * uiHandler, so the device request and the text updates run on the main thread.
 */
package ru.caltano.nascreen.test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import caltano.nas.api.inThreadCallback;

import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.R;

public class TestMaxPressure extends Activity {
	
	private RadioButton resetPressureRadioBtn;
	private RadioButton minusPressureRadioBtn;
	private RadioButton plusPressureRadioBtn;
	private Button exitBtn;
	private TextView maxPosPressureTextView;
	private TextView maxNegPressureTextView;
	
	/**
	 * One Timer and one TimerTask serve the whole screen; isTimerStarted records whether the task
	 * has been scheduled.
	 */
	private Timer timer;
	private TimerTask timerTask;
	
	private boolean isTimerStarted = false;
	/**
	 * Last converted reading; it is set back to 0 when a pressure mode is chosen, so the label
	 * starts at zero.
	 */
	private double pressure = 0;
	
	private Callback cb = new Callback();
	
	/**
	 * Created with the activity on the main thread, so the runnables posted to it run there.
	 */
	private final Handler uiHandler = new Handler();		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("TestMaxPressure", "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		ConfigurationUtils.setScreenOrientation(this);
		setContentView(R.layout.test_max_pressure);
		
        resetPressureRadioBtn = (RadioButton) findViewById(R.id.resetPressureButton);
        minusPressureRadioBtn = (RadioButton) findViewById(R.id.pressureMinusButton);
        plusPressureRadioBtn = (RadioButton) findViewById(R.id.pressurePlusButton);
        
        maxPosPressureTextView = (TextView) findViewById(R.id.maxPosPressureView);
        maxNegPressureTextView = (TextView) findViewById(R.id.maxNegPressureView);
        
        timer = new Timer();
        
        timerTask = new TimerTask() {
			
			@Override
			public void run() {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// Readings are skipped while the device is closed, e.g. after reset, even
						// though the timer keeps firing.
						if(!deviceStarted) {
							return;
						}
						int pressureData = NasAdapter.getNasTympInterface().tympPressureRequest();
						// Only the low 16 bits of the response are used.
						pressure = (double)(0xffff & pressureData);
						// Converts the raw count: 2047 gives 0, 4095 gives 689.5, and 0 gives
						// about -689.16.
						pressure = (pressure - 2047) * 689.5 / 2048;
						// Both labels get the value; only the one for the active mode is visible.
						maxPosPressureTextView.setText(getString(R.string.maxPressureReadValue, pressure));
						maxNegPressureTextView.setText(getString(R.string.maxPressureReadValue, pressure));
					}
				});		
			}
		};
		
        minusPressureRadioBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking one mode unchecks the other two, which keeps the three buttons
				// exclusive; the resulting uncheck events are ignored by the isChecked test.
				if(isChecked) {
						resetPressureRadioBtn.setChecked(false);
						plusPressureRadioBtn.setChecked(false);
						
						TestMaxPressure.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						
						pressure = 0;
						// The device is opened before the mode command is sent; later selections
						// reuse the already open device.
						startDevice();
						NasAdapter.getNasTympInterface().testSetMaxPressure(2);
						
						// A TimerTask cannot be scheduled twice, so later mode changes leave the
						// running timer alone.
						if(!isTimerStarted) {
							isTimerStarted = true;
							timer.schedule(timerTask, 0, 1000);
						}
						
						maxPosPressureTextView.setVisibility(View.GONE);
						maxNegPressureTextView.setText(getString(R.string.maxPressureReadValue, pressure));
						maxNegPressureTextView.setVisibility(View.VISIBLE);
				}
			}
		});
        
        plusPressureRadioBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
						resetPressureRadioBtn.setChecked(false);
						minusPressureRadioBtn.setChecked(false);
						
						TestMaxPressure.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						pressure = 0;
						startDevice();
						// Sends 1 here, where the negative button sends 2 and reset sends 0.
						NasAdapter.getNasTympInterface().testSetMaxPressure(1);
						
						if(!isTimerStarted) {
							isTimerStarted = true;
							timer.schedule(timerTask, 0, 1000);
						}
						
						maxNegPressureTextView.setVisibility(View.GONE);
						maxPosPressureTextView.setText(getString(R.string.maxPressureReadValue, pressure));
						maxPosPressureTextView.setVisibility(View.VISIBLE);
				}
				
			}
		});
        
        resetPressureRadioBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					plusPressureRadioBtn.setChecked(false);
					minusPressureRadioBtn.setChecked(false);
					maxPosPressureTextView.setVisibility(View.GONE);
					maxNegPressureTextView.setVisibility(View.GONE);
					
					TestMaxPressure.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					
					// Only an open device gets the 0 command and is closed; a reset before any
					// mode choice just hides the labels.
					if(deviceStarted) {
						NasAdapter.getNasTympInterface().testSetMaxPressure(0);
						stopDevice();
					}
				}
			}
		});
        
        exitBtn = (Button) findViewById(R.id.exitTestPressureBtn);
        exitBtn.setOnClickListener(new View.OnClickListener() {          
            // Per-listener flag, so a repeated tap does not run the shutdown and finish twice.
            private boolean alreadyPressed;

        	@Override
            public void onClick(View v) {
            	
            	if(!alreadyPressed){
            		alreadyPressed = true;
                    stopTimerAndDevice();
                    TestMaxPressure.this.finish();
            	}
            }
        });
	}
	
	private boolean deviceStarted;
	
	/** Stops the pressure readings, sets the pump back to no pressure and closes the device. */
	private void stopTimerAndDevice() {
		if(timer != null) {
			isTimerStarted = false;
			timer.cancel();
		}
		if(deviceStarted) {
			NasAdapter.getNasTympInterface().testSetMaxPressure(0);
		}
		stopDevice();
	}
	
	@Override
	protected void onDestroy() {
		stopTimerAndDevice();
		super.onDestroy();
	}
	
	/**
	 * Opens and powers the device, waits 300 ms on the calling thread, which is the main thread
	 * for the radio listeners, and then opens the valve.
	 */
	private void startDevice() {
		if(!deviceStarted) {
			NasAdapter.getNasCommonInterface().openDevice();
			NasAdapter.getNasCommonInterface().microPowerON();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			NasAdapter.getNasTympInterface().valveControl(true);
			deviceStarted = true;
		}
	}
	
	/**
	 * Undoes startDevice in reverse: the valve is closed, ABR input stopped and the device closed,
	 * then the flag is cleared so a later mode choice reopens it.
	 */
	private void stopDevice() {
		if(deviceStarted) {
			NasAdapter.getNasTympInterface().valveControl(false);
	        NasAdapter.getNasABRInterface().stopIN();
	        NasAdapter.getNasCommonInterface().closeDevice();
	        deviceStarted = false;
		}
	}
	
	class Callback implements inThreadCallback {
		
		@Override      
		public void receiveBuffer(int[] buffer, //buffer with received samples
		  					      long nBytes, //length of data
		                          int nstim,   //number of stimul
		                          int StimType //type of stim
		                          ) {
		}
		
		public void postFunction() {
		}
	}
}
