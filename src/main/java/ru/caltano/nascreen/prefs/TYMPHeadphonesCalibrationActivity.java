/*
 * Lets the user tune per-stimulus calibration offsets for a stored headphone template while the
 * device plays that stimulus at the resulting level. Two spinners drive the state: the template
 * spinner sets selectedSettings, and the stimulus spinner sets selectedStimTypeIndex, which is the
 * position minus one (-1 means no stimulus, and 10 and 11 are handled as click and chirp). The
 * offsets can be edited only when both are set. Choosing a stimulus opens and starts the device.
 * Each offset change then either reprograms the device at once (click, chirp) or raises flags that
 * the acquisition callback uses to reprogram it at the first stimulus buffer after a pause. Edits
 * set isUpdated, and exiting stops the device and offers to save the template before finishing.
 */
package ru.caltano.nascreen.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import caltano.nas.api.inThreadCallback;

import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.controls.ExSeekBar;
import ru.caltano.nascreen.db.ARExam.ARStimType;

public class TYMPHeadphonesCalibrationActivity extends Activity {
	
	private static final String LOG_TAG = "TYMPHeadphonesCalibr";
	
	/**
	 * Offset added to the current calibration coefficient to get the level sent to the device; it
	 * is also shown in the stimulus title. For example, a coefficient of -3 gives 77.
	 */
	private static final int CALIBRATION_INTENSITY = 80;
	
	/**
	 * True between startDevice and stopDevice; both check it, so repeated calls are no-ops.
	 */
	private boolean deviceStarted = false;
	
	/**
	 * Set by the first press on the exit button, so further presses do not stop the device and
	 * prompt again.
	 */
	private boolean exiting = false;
	
	/**
	 * Marks unsaved edits; saveCurrentTemplate asks to save only when it is true. It is set by
	 * coefficient changes, by a serial number entered with Done or Enter, and by creating a new
	 * template.
	 */
	private boolean isUpdated = false;

	protected Button exitBtn;
	
	protected Button createTemplateBtn;
	
	protected Button removeTemplateBtn;
	
    TextView stimTypeTextView;
    
    protected Button coeffMinusBtn;
    protected Button coeffPlusBtn;
    TextView calibrationCoeffTextView;
    	
    protected Button coeffHLMinusBtn;
    protected Button coeffHLPlusBtn;
    TextView calibrationCoeffHLTextView;

	private Spinner templateSpinner;

	private ArrayAdapter<HeadphonesCalibrationSettings> templateAdapter;

	private EditText headphoneSerialNumber;
	
	private HeadphonesCalibrationSettings selectedSettings;

	private Spinner stimTypeSpinner;
	
	/**
	 * Stimulus spinner position minus one: -1 for no stimulus, 0 and up index ARStimType values,
	 * and 10 and 11 are treated as click and chirp throughout. It holds 0 until the spinner
	 * reports a selection.
	 */
	private int selectedStimTypeIndex;
	
	/**
	 * Created with the activity, so runnables posted to it from the acquisition thread run on the
	 * UI thread.
	 */
	final Handler mHandler = new Handler();
	
	private Callback cb = new Callback();
	
	/**
	 * Receives device buffers on the acquisition thread started in startDevice and uses them only
	 * to time stimulus changes. StimType 1 marks a stimulus buffer; any other value marks a pause.
	 */
	class Callback implements inThreadCallback {
		@Override
		public void receiveBuffer(int[] buffer, long nBytes, int nstim,
				int StimType) {
			
			//StimType != 1 - stimulus pause
			if(skipCurrentPause && (StimType == 1)) {
				return;
			}
			
			// While skipCurrentPause is set, stimulus buffers return early, and only a pause
			// buffer clears the flag here, so a pending update waits until a pause has passed.
			// Example: after updateStimulus, buffers typed 1,1,0,1 skip the first two, the 0
			// clears the flag, and the last 1 triggers the update.
			if(StimType != 1) {
				skipCurrentPause = false;
			}
			
			// The flags are reset before posting, so later stimulus buffers do not post the update
			// again; doUpdateStimulus then runs on the UI thread through mHandler.
			if (StimType == 1 && needToUpdateStimul) {
				needToUpdateStimul = false;
				skipCurrentPause = true;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						doUpdateStimulus();
					}
				});
			}	
			
		}

		@Override
		public void postFunction() {
		}
	};
	
	/**
	 * Shared between the UI thread (updateStimulus, doUpdateStimulus) and the acquisition
	 * callback. skipCurrentPause holds updates off until a pause buffer arrives, and
	 * needToUpdateStimul asks for an update.
	 */
	boolean skipCurrentPause = false;
	boolean needToUpdateStimul = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "onCreate");
		// requestWindowFeature has to run before setContentView adds content, or the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		ConfigurationUtils.setScreenOrientation(this);
		setContentView(R.layout.tymp_headphones_calibration);

        exitBtn = (Button) findViewById(R.id.exitPrefsBtn); 
        exitBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The device is stopped before the save dialog appears; saveCurrentTemplate then
				// finishes the activity on every path.
				if(!exiting) {
					exiting = true;
					stopDevice();
					saveCurrentTemplate();
				}
			}
		});

        createTemplateBtn = (Button) findViewById(R.id.createTemplateBtn); 
        createTemplateBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createTemplate();
			}
		});
        
        removeTemplateBtn = (Button) findViewById(R.id.removeTemplateBtn); 
        removeTemplateBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCurrentTemplate();
			}
		});
        
        stimTypeTextView = (TextView) findViewById(R.id.stimulTypeTextView);
        stimTypeTextView.setText(getResources().getString(R.string.tymp_stim_type_title, CALIBRATION_INTENSITY));
                    
        templateSpinner = (Spinner) findViewById(R.id.currentTemplateSpinner);
        updateTemplatesSpinner();
        
        templateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Each template change refreshes the coefficient fields and the serial number from
				// the new template. The running stimulus is not reprogrammed here.
				selectedSettings = templateAdapter.getItem(position);
				updateCurrentSettingsView();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				selectedSettings = null;
				updateCurrentSettingsView();
			}
		});

        headphoneSerialNumber = (EditText) findViewById(R.id.headphoneSerialNumber);
        headphoneSerialNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        headphoneSerialNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				
				boolean handled = false;
                // Handles both the IME Done action and a hardware Enter key-down; only this path
                // sets isUpdated for the serial number.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                	
                    if (selectedSettings != null) {
                        selectedSettings.setSerialNumber(v.getText().toString());
                    }
                    
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                    		Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                    isUpdated = true;
                }
               
                return handled;
			}
		});
        
        headphoneSerialNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus also copies the text into the template but leaves isUpdated
				// unchanged, so on its own it does not make exit ask to save.
				if(!hasFocus && selectedSettings != null) {
                    selectedSettings.setSerialNumber(((EditText)v).getText().toString());
				}
			}
		});
        
        stimTypeSpinner = (Spinner) findViewById(R.id.stimulTypeSpinner);
        // List order is item 0 for no stimulus, then each ARStimType, then click and chirp; this
        // order defines selectedStimTypeIndex as position minus one.
        List<String> spinnerList = new ArrayList<String>();
        //start index at 0 - -1 for null item
    	spinnerList.add(getResources().getString(R.string.tymp_calibration_no_stimulus));
        for (ARStimType stimType : ARStimType.values()) {
        	spinnerList.add(stimType.getString(getResources()));
        }
        
        //Add click and chirp
        spinnerList.add(getResources().getString(R.string.aabr_stim_click));
        spinnerList.add(getResources().getString(R.string.aabr_stim_chirp));
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stimTypeSpinner.setAdapter(adapter);
        stimTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				int prevSelectedTypeIndex = selectedStimTypeIndex;
				selectedStimTypeIndex = position-1;
				
				updateCurrentSettingsView();
								
				if(selectedStimTypeIndex < 0) {
					//Stimulator is OFF
					stopDevice();
				} else {
					//Stimulus is enabled
					if(deviceStarted) {
						//Device already started
						//but we have switch to OAE mode from ABR and need to restart.
						if ((prevSelectedTypeIndex == 10) || (prevSelectedTypeIndex == 11) )
						{
							// Leaving click or chirp while running forces a full stop, so
							// startDevice below reopens the device. Other switches keep it running
							// and only request a stimulus update.
							stopDevice();
						}
					}
					//if device was stopped then start it
					startDevice();
					// startDevice does nothing when the device is already running; updateStimulus
					// then schedules the new stimulus for the next stimulus onset after a pause.
					updateStimulus();
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				selectedStimTypeIndex = -1;
				updateCurrentSettingsView();
				
				stopDevice();
			}
		});

        coeffMinusBtn = (Button) findViewById(R.id.buttonMinus);
        // Each button steps the coefficient by one through both a touch listener from
        // ExSeekBar.getBtnOnTouchListener and a plain click listener.
        coeffMinusBtn.setOnTouchListener(ExSeekBar.getBtnOnTouchListener(new Runnable() {
        	
			@Override
			public void run() {
				setCoeff(getCoeff()-1);
			}
		}));
        
        coeffMinusBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setCoeff(getCoeff()-1);
			}
		});
        
        coeffPlusBtn = (Button) findViewById(R.id.buttonPlus);
        coeffPlusBtn.setOnTouchListener(ExSeekBar.getBtnOnTouchListener(new Runnable() {
        	
			@Override
			public void run() {
				setCoeff(getCoeff()+1);
			}
		}));
        coeffPlusBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setCoeff(getCoeff()+1);
			}
		});
        
        calibrationCoeffTextView = (TextView) findViewById(R.id.calibrationCoeffTextView);
        // Typed text is parsed and applied through setCoeff. setCoeff writes this view itself and
        // returns early when the value is unchanged, so the second callback does nothing instead
        // of looping. Text that does not parse, such as "" or "-", is ignored.
        calibrationCoeffTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				try {
					int coeff = Integer.parseInt(s.toString());
					setCoeff(coeff);				
				} catch(Exception ee) {
					// just skip
				}
			}
		});
        
        coeffHLMinusBtn = (Button) findViewById(R.id.buttonMinusHL);
        coeffHLMinusBtn.setOnTouchListener(ExSeekBar.getBtnOnTouchListener(new Runnable() {
        	
			@Override
			public void run() {
				setCoeffHL(getCoeffHL()-1);
			}
		}));
        
        coeffHLMinusBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setCoeffHL(getCoeffHL()-1);
			}
		});
        
        coeffHLPlusBtn = (Button) findViewById(R.id.buttonPlusHL);
        coeffHLPlusBtn.setOnTouchListener(ExSeekBar.getBtnOnTouchListener(new Runnable() {
        	
			@Override
			public void run() {
				setCoeffHL(getCoeffHL()+1);
			}
		}));
        coeffHLPlusBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setCoeffHL(getCoeffHL()+1);
			}
		});
        
        calibrationCoeffHLTextView = (TextView) findViewById(R.id.calibrationCoeffHLTextView);
        // Same parse-and-apply round trip as the main coefficient, but through setCoeffHL.
        calibrationCoeffHLTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				try {
					int coeff = Integer.parseInt(s.toString());
					setCoeffHL(coeff);					
				} catch(Exception ee) {
					// just skip
				}
			}
		});        
                
        // Sets the initial enabled state; no template is selected yet, so every coefficient
        // control is disabled and shows 0.
        updateCurrentSettingsView();
	}
	
	/**
	 * Click and chirp are reprogrammed at once. Tone stimuli are only flagged, so the change takes
	 * effect through the callback at the next stimulus onset after a pause.
	 */
	private void onCalibrationCoeffChanged(int prevValue, int newValue) {
		
		if (selectedStimTypeIndex == 10 || selectedStimTypeIndex == 11) {
			//ABR mode
			// Immediately update stimulus
			doUpdateStimulus();
		} else {
			            		
    		updateStimulus();
		}
		
	}

	@Override
	protected void onPause() {
        super.onPause();
        
        stopDevice();
	}
	
	private ARStimType getStimType() {
		// Valid only for indices inside the enum's values, and a negative index throws; the
		// coefficient methods send 10 and 11 elsewhere before calling it.
		return ARStimType.values()[selectedStimTypeIndex];
	}
	
	/**
	 * Returns 0 when no template or no stimulus is selected. Otherwise it returns the click or
	 * chirp field for 10 or 11, or the per-type contra coefficient.
	 */
	private int getCoeff() {
		int calibrationCoeff = 0;
		if(selectedSettings != null && selectedStimTypeIndex >= 0) {
			//ABR mode
			if (selectedStimTypeIndex == 10) {
				calibrationCoeff = selectedSettings.calibrationCoeffClick;
			} else if (selectedStimTypeIndex == 11) {
				calibrationCoeff = selectedSettings.calibrationCoeffChirp;
			} else {
				ARStimType stimType = getStimType();
				calibrationCoeff = selectedSettings.getContraCalibrationCoeff(stimType);

			}
		}
		return calibrationCoeff;
	}
	
	private void setCoeff(int value) {
		int prevValue = getCoeff();
		// Nothing happens when the value is unchanged or the controls are disabled; this early
		// return also ends the text-watcher round trip started by the setText below.
		if(prevValue != value && selectedSettings != null && selectedStimTypeIndex >= 0) {

			if (selectedStimTypeIndex == 10) {
				//ABR mode
				selectedSettings.calibrationCoeffClick = value;
				isUpdated = true;
			} else if (selectedStimTypeIndex == 11) {
				selectedSettings.calibrationCoeffChirp = value;
				isUpdated = true;
			} else {
	    		ARStimType stimType = getStimType();
				selectedSettings.setContraCalibrationCoeff(stimType, value);
				isUpdated = true;
			}
			calibrationCoeffTextView.setText(Integer.toString(value));
			onCalibrationCoeffChanged(prevValue, value);
		}
	}

	
	/**
	 * Mirrors getCoeff for the HL coefficient, but reads the enum entry directly instead of
	 * through getStimType.
	 */
	private int getCoeffHL() {
		int calibrationCoeffHL = 0;
		if(selectedSettings != null && selectedStimTypeIndex >= 0) {
			
			if (selectedStimTypeIndex == 10) {
				calibrationCoeffHL = selectedSettings.calibrationCoeffHLClick;
			} else if (selectedStimTypeIndex == 11) {
				calibrationCoeffHL = selectedSettings.calibrationCoeffHLChirp;
			} else {
				ARStimType stimType = ARStimType.values()[selectedStimTypeIndex];
				calibrationCoeffHL = selectedSettings.getCalibrationCoeffHL(stimType);
			}
		}
		return calibrationCoeffHL;
	}
	
	/**
	 * Unlike setCoeff, it does not call onCalibrationCoeffChanged; the level in doUpdateStimulus
	 * depends only on getCoeff.
	 */
	private void setCoeffHL(int value) {
		int prevValue = getCoeffHL();
		if(prevValue != value && selectedSettings != null && selectedStimTypeIndex >= 0) {
			if (selectedStimTypeIndex == 10) {
				selectedSettings.calibrationCoeffHLClick = value;
				isUpdated = true;
			} else if (selectedStimTypeIndex == 11) {
				selectedSettings.calibrationCoeffHLChirp = value;
				isUpdated = true;
			} else {
	    		ARStimType stimType = ARStimType.values()[selectedStimTypeIndex];
				selectedSettings.setCalibrationCoeffHL(stimType, value);
				isUpdated = true;
			}
			calibrationCoeffHLTextView.setText(Integer.toString(value));
		}
	}
	
	private void updateTemplatesSpinner() {
		// The adapter is created and attached on the first call only; later calls refill it in
		// place.
		if(templateAdapter == null) {
			templateAdapter = new ArrayAdapter<HeadphonesCalibrationSettings>(this, android.R.layout.simple_spinner_item);
			templateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			templateSpinner.setAdapter(templateAdapter);
	        
		}
		
		ArrayList<HeadphonesCalibrationSettings> templates = HeadphonesCalibrationSettings.GetCalibrationTemplates(1);
		templateAdapter.clear();
		for (HeadphonesCalibrationSettings template : templates) {
			templateAdapter.add(template);
		}
		// Orders templates by ascending id, so ids 3, 0, 2 become 0, 2, 3. createTemplate selects
		// the last position.
		templateAdapter.sort(new Comparator<HeadphonesCalibrationSettings>() {
			@Override
			public int compare(HeadphonesCalibrationSettings lhs,
					HeadphonesCalibrationSettings rhs) {
				return lhs.getId()==rhs.getId()?0:(lhs.getId()>rhs.getId()?1:-1);
			}
		});
	}

	private void updateCurrentSettingsView() {
		// Coefficient controls are enabled only when both a template and a stimulus are selected.
		// The setText calls below also pass through the text watchers, which find the value
		// unchanged or the controls disabled and do nothing.
		boolean stimulationEnabled = selectedSettings != null && selectedStimTypeIndex > -1;
		
		coeffMinusBtn.setEnabled(stimulationEnabled);
		coeffPlusBtn.setEnabled(stimulationEnabled);
		calibrationCoeffTextView.setEnabled(stimulationEnabled);
		
		coeffHLMinusBtn.setEnabled(stimulationEnabled);
		coeffHLPlusBtn.setEnabled(stimulationEnabled);
		calibrationCoeffHLTextView.setEnabled(stimulationEnabled);
		
		if(stimulationEnabled) {
			calibrationCoeffTextView.setText(Integer.toString(getCoeff()));
			calibrationCoeffHLTextView.setText(Integer.toString(getCoeffHL()));
		} else {
			calibrationCoeffTextView.setText("0");
			calibrationCoeffHLTextView.setText("0");
		}
		
		if(selectedSettings != null) {
			// With no template selected, the serial field keeps its previous text.
			headphoneSerialNumber.setText(selectedSettings.getSerialNumber());
		}
		
		// The template with id 0 can never be removed; removeCurrentTemplate applies the same
		// check.
		removeTemplateBtn.setEnabled(selectedSettings != null && selectedSettings.getId() != 0);
	}
	
	/**
	 * Programs the device for the selected stimulus at CALIBRATION_INTENSITY plus the current
	 * coefficient, so a coefficient of 5 gives 85. It is called on the UI thread directly, from
	 * startDevice, and from the callback via mHandler.
	 */
	private void doUpdateStimulus() {
		//ABR mode
		if (selectedStimTypeIndex == 10) {
			// Click
			NasAdapter.getNasABRInterface().setABRStimul(getCoeff() + CALIBRATION_INTENSITY, 8);
		} else if (selectedStimTypeIndex == 11) {
			// Chirp
			NasAdapter.getNasABRInterface().setABRStimul(getCoeff() + CALIBRATION_INTENSITY, 12, 3);
		} else {
			//------------ OAE mode -----------
			Log.i(LOG_TAG, "setReflexStimulTone(226б " + 
					getStimType() + ", " + (getCoeff()+CALIBRATION_INTENSITY) + ", 1)");
			NasAdapter.getNasTympInterface().setReflexStimulTone(
					226, getStimType().getValue(), getCoeff()+CALIBRATION_INTENSITY, 1.00);

		}
		// Marks the request done. Setting skipCurrentPause means any request made after this still
		// waits for a pause before it is applied.
		needToUpdateStimul = false;
		skipCurrentPause = true;
    }
	
	private void startDevice() {
		if(!deviceStarted) {
			Log.i(LOG_TAG, "startDevice()");
			// Keeps the screen on while the device runs.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			NasAdapter.getNasCommonInterface().openDevice();
			NasAdapter.getNasCommonInterface().microPowerON();
			
		    try {
		    	// Waits 300 ms after powering the microphone before configuring the stimulus; this
		    	// blocks the calling UI thread for that time.
		    	Thread.sleep(300);
		    } catch (InterruptedException e) {
		    	e.printStackTrace();
		    }
		    
		    NasAdapter.getNasTympInterface().setSideStim(false);		    	
		    
		    // The stimulus is programmed before input and the acquisition thread start, so it is
		    // set before any buffer reaches the callback.
		    doUpdateStimulus();
		    
		    NasAdapter.getNasOAEInterface().startMicroIN();
			NasAdapter.getNasCommonInterface().startInThread(cb);
		
			// Set only after the whole start sequence has run.
			deviceStarted = true;
		}
	}
	
	/**
	 * Only flags the change; the callback applies it on the UI thread at the next stimulus buffer
	 * after a pause. It does nothing when no stimulus is selected.
	 */
	private void updateStimulus() {
		if(selectedStimTypeIndex >= 0) {
			needToUpdateStimul = true;
			skipCurrentPause = true;
		}
	}
	
	private void stopDevice() {
		if(deviceStarted) {
			Log.i(LOG_TAG, "stopDevice()");
	    	// Stops the acquisition thread first, then input, then closes the device, the reverse
	    	// of startDevice.
	    	NasAdapter.getNasCommonInterface().stopInThread();
			NasAdapter.getNasOAEInterface().stopIN();
			NasAdapter.getNasCommonInterface().closeDevice();
			
			deviceStarted = false;
		}
	}
	
	private void removeCurrentTemplate() {
		if(selectedSettings != null && selectedSettings.getId() != 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle(R.string.remove_stimulator);
			alert.setMessage(getResources().getString(R.string.confirm_remove_stimulator, selectedSettings.getName()));
			
			alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			  @Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Keeps the same position, stepping back one when the removed template was last.
				// With 3 templates and position 2 removed, 2 > 1 gives 1; an empty list yields 0.
				int currIndex = templateSpinner.getSelectedItemPosition();
				selectedSettings.removeTemplate();
				selectedSettings = null;
				updateTemplatesSpinner();
				
				if(currIndex > (templateAdapter.getCount()-1)) {
					currIndex--;
				}
				if(currIndex < 0) {
					currIndex = 0;
				}
				// setSelection makes the template spinner listener set selectedSettings and
				// refresh the view.
				templateSpinner.setSelection(currIndex);
			  }
			});

			alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			  @Override
			public void onClick(DialogInterface dialog, int which) {
			    // Canceled.
			  }
			});

			alert.show();
		}
	}
	private void saveCurrentTemplate() {
		if(selectedSettings != null && isUpdated) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle(R.string.save_stimulator);
			alert.setMessage(getResources().getString(R.string.confirm_save_stimulator, selectedSettings.getName()));
			
			alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			  @Override
			public void onClick(DialogInterface dialog, int which) {
				
				templateSpinner.getSelectedItemPosition();
				// Removing before saving replaces the stored copy with the edited one.
				selectedSettings.removeTemplate();
				selectedSettings.saveTemplate();
				selectedSettings = null;
				
				// Both buttons finish the activity, but only OK writes the template.
				finish();
			  }
			});

			alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			  @Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			  }
			});

			alert.show();
		} else {
			// With no template or no edits, it finishes without asking.
			finish();
		}
	}
	
	private void createTemplate() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.new_template);
		
		LinearLayout layout = new LinearLayout(this);
		// Name field for the new template; an empty name is ignored when OK is pressed.
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(5, 5, 5, 5);
		input.setLayoutParams(params);
		layout.addView(input);
		
		alert.setView(layout);

		alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
		  @Override
		public void onClick(DialogInterface dialog, int which) {

			String templateName = input.getText().toString(); 
			// A new template is saved at once with only its name. Selecting the last entry after
			// the id sort picks the highest id. isUpdated makes exit offer to save coefficients
			// edited afterwards.
			if(!"".equals(templateName)) {
				HeadphonesCalibrationSettings newTemplate = new HeadphonesCalibrationSettings(templateName);
				newTemplate.saveTemplate();
				updateTemplatesSpinner();
				templateSpinner.setSelection(templateAdapter.getCount()-1);
				
				isUpdated = true;	
			}
			
		  }
		});

		alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
		  @Override
		public void onClick(DialogInterface dialog, int which) {
		    // Canceled.
		  }
		});

		// show() returns the AlertDialog, which is kept so the listeners below can reach its
		// window and positive button.
		final Dialog dialog = alert.show();
		
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					// Forces the soft keyboard open while the name field has focus.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		
		input.setOnKeyListener(new View.OnKeyListener()
		{
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event)
		    {
		        boolean handled = false;            
		        // An Enter key-down presses the dialog's OK button, running the same create path
		        // as a tap.
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
		            Button btn = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
		            btn.performClick();
		            handled = true;
		        }
		        return handled;
		    }
		});
		
	}
	
}
