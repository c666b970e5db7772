/*
 * Lets the user set one AR sequence item's stimulation side, stimulus type, start intensity and
 * pressure, either editing the template item whose index arrives in the intent or building a new
 * one. initData derives starting values from the checkup template and from a tymp probe record for
 * the selected patient and ear. initInterface then binds the controls, and onStimulSettingsChanged
 * re-clamps intensity whenever side or type changes. apply returns the choice as an
 * ARSequenceSettingsItem under "SEQUENCE_SETTINGS" with RESULT_OK, and the back button returns
 * RESULT_CANCELED.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.controls.ExSeekBar;
import ru.caltano.nascreen.db.ARExam;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.db.TYMPExam;
import ru.caltano.nascreen.prefs.AR_Sequances_PreferenceActivity;

public class ARSequenceParamsActivity extends Activity {
	private final static String LOG_TAG = "ARSequenceParamsActivity";
	// Fields
	final Handler mHandler = new Handler(); 

	/**
	 * Sentinel -1000 means no peak pressure is known; hasPressureAtPeak compares against it, and
	 * the peak radio button is disabled while it holds.
	 */
	int pressureAtPeakValue = -1000;
	/**
	 * -1 means a new item is being added; any other value indexes checkupTemplate.AR_sequenceItems
	 * for editing.
	 */
	int currentARSequenceIndex = -1; 
	private int minIntensity = 5;
	private int currentIntensity = 100;
	private int stimSideIndex = 0; //0-- IPSI , 1-- CONTRA	
	/**
	 * Copied from the template's AR_maxIntensity in initData and used as an upper cap on
	 * intensity.
	 */
	private int userMaxIntensity = 100;
	private int currentPressure = 0;
	private ARExam.ARStimType stimType = ARExam.ARStimType._1000Hz;
	
	/**
	 * Preference key under which saveData stores a JSON string; the four keys below are that
	 * JSON's field names.
	 */
	private static final String LAST_AR_SEQUENCE_SETTINGS_KEY = "LAST_AR_SEQUENCE_SETTINGS";
	private static final String LAST_AR_INTENSITY_KEY = "INTENSITY";
	private static final String LAST_AR_STIM_SIDE_KEY = "STIM_SIDE";
	private static final String LAST_AR_STIM_TYPE_KEY = "STIM_TYPE";
	private static final String LAST_AR_PRESSURE_KEY = "PRESSURE";
	
	// Controls
	private TextView intensityTextView; 
	private ExSeekBar intensitySeekBar;
	private TextView pressureTextView;
	private ExSeekBar pressureSeekBar;
	private RadioButton pressureAtPeakRB;
	private RadioButton pressure0DbRB;
	private RadioButton pressureManualRB;
	
	private CheckupTemplate checkupTemplate; 

	public CheckupTemplate getCheckupTemplate() {
		return checkupTemplate;
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ConfigurationUtils.setScreenOrientation(this);
		
	    // The template extra must be present, because initData reads its fields straight away.
	    Object obj = getIntent().getSerializableExtra("NASCREEN_CHECKUP_TEMPLATE");
	    checkupTemplate = (CheckupTemplate) obj;
	    currentARSequenceIndex = getIntent().getIntExtra("currentARSequenceIndex", -1);   
		
		// initData must run first, since initInterface feeds currentIntensity, currentPressure,
		// stimSideIndex and stimType into the controls.
		initData();				
		initInterface();		
		
	    // The keep-screen-on flag is set in a posted runnable, so it runs on the main looper after
	    // onCreate returns.
	    this.mHandler.post(new Runnable(){

	        public void run() {	        	
	            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        }
	        });
	      

	}
	
	private boolean hasPressureAtPeak(){
		 return pressureAtPeakValue != -1000;
	 }
	
	private void initData(){
		userMaxIntensity = checkupTemplate.AR_maxIntensity;
		
		 PreferenceManager.getDefaultSharedPreferences(this);
		 long patientId = Patient.getSelectedPatientId();		
			
		 // When no probe record is returned, pressureAtPeakValue keeps its -1000 sentinel.
		 TYMPExam.TYMPProbeData tympProbe = TYMP_Activity.getProbeForAR(patientId, checkupTemplate.ear, 226);

		 if (tympProbe != null){
			 pressureAtPeakValue = TYMP_Activity.getCompliancePoint(tympProbe.getTympPoints()).Pressure;
		 }
		
		 // Editing copies side, type and start intensity from the item, capping intensity at the
		 // template maximum, e.g. item 90 with maximum 80 gives 80; the item's own pressure is not
		 // read here.
		 if(currentARSequenceIndex != -1){
			 	//by edit ARSequence
			 	stimSideIndex = checkupTemplate.AR_sequenceItems[currentARSequenceIndex].isIpsi() ? 0: 1;
			 	stimType = checkupTemplate.AR_sequenceItems[currentARSequenceIndex].getStimType();
			 	currentIntensity = checkupTemplate.AR_sequenceItems[currentARSequenceIndex].getStartIntensity();
			 	if(currentIntensity > userMaxIntensity)
			 		currentIntensity = userMaxIntensity;
			}else{
				//by add ARSequence
			
				setIpsi(true);			
				// New items default to ipsi, 500 Hz and 70, still capped, e.g. a template maximum
				// of 60 gives 60.
				stimType = ARExam.ARStimType._500Hz;			
				currentIntensity =70;
				if(currentIntensity > userMaxIntensity)
			    		currentIntensity = userMaxIntensity;			
			}
		 
		 // Start pressure is the peak pressure when known, otherwise 0.
		 if(hasPressureAtPeak())
			 currentPressure = pressureAtPeakValue;
		 else
			 currentPressure = 0;
	}
	
	/**
	 * Serialises the current settings; the stimulus type is stored by enum ordinal, so its meaning
	 * depends on ARStimType's declaration order.
	 */
	private void saveData(){
		 JSONObject json = new JSONObject();
		 
		 try{
			 json.put(ARSequenceParamsActivity.LAST_AR_INTENSITY_KEY, currentIntensity);
			 json.put(ARSequenceParamsActivity.LAST_AR_STIM_SIDE_KEY, stimSideIndex);
			 json.put(ARSequenceParamsActivity.LAST_AR_STIM_TYPE_KEY, stimType.ordinal());
			 json.put(ARSequenceParamsActivity.LAST_AR_PRESSURE_KEY, currentPressure);
				 
			 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);				 		
			 // commit writes synchronously and its boolean result is ignored.
			 sp.edit().putString(ARSequenceParamsActivity.LAST_AR_SEQUENCE_SETTINGS_KEY, json.toString()).commit();
		 }catch(JSONException e)
		 {
			e.printStackTrace();		
		 }
		 
		 
	}
	
	private void initInterface() {		
		setContentView(R.layout.ar_sequence_params);
		
	    intensityTextView = (TextView)findViewById(R.id.intensityTextView);	    
	    intensitySeekBar = (ExSeekBar)findViewById(R.id.intensitySeekBar);
	    // Range runs from minIntensity up to the lower of the template and preference maxima.
	    intensitySeekBar.setMinValue(minIntensity);
	    intensitySeekBar.setMaxValue(ARSequenceParamsActivity.this.getMaxIntensity());
	    intensitySeekBar.setValue(currentIntensity);
	    intensitySeekBar.setValueChangedListener(new ExSeekBar.ValueChangedListener() {
			public void OnValueChanged(int prevValue, int newValue, boolean fromUser) {				
				currentIntensity = newValue;				
				updateIntensity();
			}
		});

		pressureTextView = (TextView)findViewById(R.id.pressureTextView);
		pressureSeekBar = (ExSeekBar)findViewById(R.id.pressureSeekBar);
		pressureAtPeakRB = (RadioButton)findViewById(R.id.pressureAtPeakRB);
		pressure0DbRB = (RadioButton)findViewById(R.id.pressure0DbRB);
		pressureManualRB = (RadioButton)findViewById(R.id.pressureManualRB);
			
		// Pressure range is fixed at -600..400, shown with the R.string.daPa format.
		pressureSeekBar.setMinValue(-600);
		pressureSeekBar.setMaxValue(400);
		pressureSeekBar.setValue(currentPressure);
		pressureSeekBar.setValueChangedListener(new ExSeekBar.ValueChangedListener() {			
			public void OnValueChanged(int prevValue, int newValue, boolean fromUser) {
				currentPressure = newValue;
				updatePressure();
				
				// Only user drags switch the radio choice to manual; changes not flagged fromUser
				// leave the selected radio as it is.
				if(fromUser)
					pressureManualRB.setChecked(true);
			}
		});
		
		// Called once before the spinner listeners exist to clamp intensity to the side/type
		// maximum and fill both labels.
		onStimulSettingsChanged();
		

		// The radio checks run in order: no peak selects 0, pressure 0 selects 0, and a match with
		// the peak selects the peak; e.g. a peak of -50 gives currentPressure -50, so the peak
		// button ends up checked.
		if(!hasPressureAtPeak())
		{
			pressureAtPeakRB.setEnabled(false);
			pressureAtPeakRB.setChecked(false);
			pressure0DbRB.setChecked(true);
		}
		if(currentPressure == 0)
			pressure0DbRB.setChecked(true);
		
		if(currentPressure == pressureAtPeakValue)
			pressureAtPeakRB.setChecked(true);
		
		// These listeners are attached after the initial checks, so those checks do not move the
		// seek bar; later checks move it, and its own listener updates currentPressure and the
		// label.
		pressureAtPeakRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					pressureSeekBar.setValue(pressureAtPeakValue);				
			}
		});
		
		pressure0DbRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					pressureSeekBar.setValue(0);				
			}
		});
		
		final Spinner sideSpinner = (Spinner)findViewById(R.id.stimSideSpinner);
		// Selection is set before the listener; a callback for the initial selection only re-runs
		// onStimulSettingsChanged with unchanged values.
		sideSpinner.setSelection(stimSideIndex);
		sideSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				stimSideIndex = sideSpinner.getSelectedItemPosition();
				onStimulSettingsChanged();
			}
		});
		
		final Spinner typeSpinner = (Spinner)findViewById(R.id.stimTypeSpinner);
		// Spinner positions are taken to follow ARStimType ordinal order in both directions.
		typeSpinner.setSelection(stimType.ordinal());
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {			
			public void onNothingSelected(AdapterView<?> arg0) {				
			}
			
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// A position beyond the enum's length would throw ArrayIndexOutOfBoundsException.
				stimType = ARExam.ARStimType.values()[typeSpinner.getSelectedItemPosition()];
				onStimulSettingsChanged();
			}
		});	
	}
	
	/**
	 * Lower of the template maximum and the preference maximum for the current side and type,
	 * truncated by the cast, e.g. 100 and 95.5 give 95.
	 */
	private int getMaxIntensity(){
		double maxIntensity = Math.min(userMaxIntensity, 
				AR_Sequances_PreferenceActivity.getMaxScreeningIntensity(isIpsi(), stimType));
		return (int)maxIntensity;
	}
	
	private void setIpsi(boolean ipsi){		
		stimSideIndex = ipsi ? 0 : 1;
	}
	
	private boolean isIpsi(){
		return stimSideIndex == 0;
	}	
	
	/**
	 * A lower maximum pulls intensity down, e.g. 100 with a new maximum of 90 becomes 90; a later
	 * higher maximum does not raise it back.
	 */
	private void onStimulSettingsChanged(){
		int maxIntensity = getMaxIntensity();
		
		if(currentIntensity > maxIntensity){
			currentIntensity = maxIntensity; 			
		}
		
		intensitySeekBar.setMaxValue(maxIntensity);
		intensitySeekBar.setValue(currentIntensity);
		
		updateIntensity();
		
		// Re-applies the unchanged pressure so its seek bar and label stay in sync.
		pressureSeekBar.setValue(currentPressure);
		updatePressure();
	}
	
	private void updateIntensity(){		
		intensityTextView.setText(getResources().getString(R.string.dB, currentIntensity));
	}
	
	/**
	 * Updates pressure UI element
	 */
	private void updatePressure(){
		pressureTextView.setText(getResources().getString(R.string.daPa, currentPressure));
	}

	public void onBackBtnClick(View view) {
		setResult(RESULT_CANCELED);
		finish();

	}
	

	/**
	 * Builds the result only from the current fields; no preferences are written on this path.
	 */
	public void apply(View v){
		 ARExam.ARSequenceSettingsItem sequenceSettings = new ARExam.ARSequenceSettingsItem(isIpsi(), currentIntensity, stimType, currentPressure);
		 Intent i = new Intent();
		 i.putExtra("SEQUENCE_SETTINGS", sequenceSettings);
		 setResult(RESULT_OK, i);
		 finish();		
	}
}
