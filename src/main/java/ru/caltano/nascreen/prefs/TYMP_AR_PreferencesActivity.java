/*
 * Builds the settings screen for the TYMP AR test on top of TestPreferencesActivity, which
 * supplies the template manager and resources. initPreferences looks up each preference, fills the
 * contra stimulator list from calibration templates, wires the sequence editor and a listener on
 * the mode key, then lets the superclass initialise before reading the current template and laying
 * out the screen. updateMode alone decides which preferences are on screen for each mode, and it
 * runs again on every mode change and template switch. initDefaultTemplates seeds the built-in
 * default template with its settings map and encoded sequence list.
 */
package ru.caltano.nascreen.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.HashMap;

import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.db.ARExam;

public class TYMP_AR_PreferencesActivity extends TestPreferencesActivity{
	
	public static final int SEQUANCE_COUNT = 8;
	public static final String TYPE_STRING = "TYMP_AR";
	/**
	 * Shared-preferences key of the encoded sequence string, also used as the Intent extra name in
	 * both directions with the sequence editor.
	 */
	public static String SEQUENCES_KEY = "SEQUENCES_KEY"; 
	/**
	 * Intent extra telling the sequence editor whether it may modify the sequences.
	 */
	public static String CAN_EDIT_SEQUENCES_KEY = "CAN_EDIT_SEQUENCES"; 

	PreferenceCategory commonPrefs;
	ListPreference modePrefs;
	ListPreference contraStimulatorPrefs;
	PreferenceTemplate currentTemplate;
	String currentTemplateKey;
	EditTextPreference thresholdPrefs;
	EditTextPreference stepPrefs;
    EditTextPreference stepBeforeCountPrefs;
    EditTextPreference stepAfterCountPrefs;
	PreferenceCategory sequancePreference;
	Preference editSeqPrefs;
	EditTextPreference maxIntensityPrefs;
	private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;

    CheckBoxPreference showSyncPeriod;

	/**
	 * True while commonPrefs, the sequence category and the max intensity preference are attached
	 * to the screen; updateMode uses it so they are re-added only after mode 2 removed them.
	 */
	boolean commonPrefsVisible = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState); 

		ConfigurationUtils.setScreenOrientation(this);
	}
	
	@Override
	public void initPreferences() {
        String key;
		commonPrefs = (PreferenceCategory)findPreference("commonPrefs");

		modePrefs =(ListPreference)findPreference(resources.getString(R.string.ar_mode_key));
		prepareListPreference(modePrefs);

		contraStimulatorPrefs =(ListPreference)findPreference(resources.getString(R.string.ar_contra_stimulator_key));
        // Entries show the template names and values hold their ids as strings, in the order
        // returned for the argument 1.
        ArrayList<HeadphonesCalibrationSettings> stimulatorSettingsList = HeadphonesCalibrationSettings.GetCalibrationTemplates(1);
        CharSequence[] stimulatorEntries = new CharSequence[stimulatorSettingsList.size()];
        CharSequence[] stimulatorEntryValues = new CharSequence[stimulatorSettingsList.size()];
        for (int i = 0; i < stimulatorSettingsList.size(); i++){
            HeadphonesCalibrationSettings template = stimulatorSettingsList.get(i);
            stimulatorEntries[i] = template.getName();
            stimulatorEntryValues[i] = Long.toString(template.getId());
        }

        contraStimulatorPrefs.setEntries(stimulatorEntries);
        contraStimulatorPrefs.setEntryValues(stimulatorEntryValues);

        // The stored value must parse as a long; if it names a calibration template that no longer
        // exists, the selection resets to 0.
        long selectedStimulator = Long.parseLong(contraStimulatorPrefs.getValue());
        if(!HeadphonesCalibrationSettings.isCalibrationTemplateExists(selectedStimulator)){
            contraStimulatorPrefs.setValue("0");
        }

		prepareListPreference(contraStimulatorPrefs);
		
		thresholdPrefs = (EditTextPreference)findPreference(resources.getString(R.string.ar_volume_threshold_key));
		
		// A mode change rearranges the screen, so updateMode runs on each change of the mode key;
		// other keys are ignored.
		sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				
				if(resources.getString(R.string.ar_mode_key).equals(key)){
					updateMode();
				}
				
			}
		};
		 
		// Registered on the threshold preference's SharedPreferences; onDestroy unregisters from
		// the same object, which keeps the pair matched.
		thresholdPrefs.getSharedPreferences().registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
		
		PrepareFloatPreference(thresholdPrefs, 0.0F, 1.0F, resources.getString(R.string.ml));

		stepPrefs = (EditTextPreference)findPreference(resources.getString(R.string.ar_step_key));
		
		PrepareIntPreference(stepPrefs, 1, 100, resources.getString(R.string.dB));

        stepBeforeCountPrefs = (EditTextPreference)findPreference(resources.getString(R.string.ar_step_before_count_key));
		
		PrepareIntPreference(stepBeforeCountPrefs, 1, 100, "%s");

        stepAfterCountPrefs = (EditTextPreference)findPreference(resources.getString(R.string.ar_step_after_count_key));
		
		PrepareIntPreference(stepAfterCountPrefs, 1, 100, "%s");
		
		sequancePreference = (PreferenceCategory)findPreference("sequencesPrefs");

		editSeqPrefs = findPreference(resources.getString(R.string.ar_edit_sequences_key));

		editSeqPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
			public boolean onPreferenceClick(Preference p) {
				
    			Intent myIntent = new Intent(TYMP_AR_PreferencesActivity.this, AR_Sequances_PreferenceActivity.class);

  	            // Only a non-default template may be edited; with no current template the editor
  	            // opens read-only.
  	            boolean canEdit = currentTemplate != null && currentTemplate.isDefault == false;
  	   
  	            myIntent.putExtra(CAN_EDIT_SEQUENCES_KEY, canEdit);

			    String sequencesStr = editSeqPrefs.getSharedPreferences().getString(SEQUENCES_KEY, "");
			    myIntent.putExtra(SEQUENCES_KEY, sequencesStr);
			    
				// Request code 0 is the one onActivityResult checks before storing the returned
				// sequences.
				startActivityForResult(myIntent, 0);
				// Returning false reports the click as not handled, so default handling still
				// applies.
				return false;
			}
		});
		
		maxIntensityPrefs = (EditTextPreference)findPreference(resources.getString(R.string.ar_max_intensity_key));
		PrepareIntPreference(maxIntensityPrefs, 1, 120, resources.getString(R.string.dB));

        key = resources.getString(R.string.ar_show_sync_period_key);
        showSyncPeriod = (CheckBoxPreference)findPreference(key);
        // The checkbox is reset to unchecked every time the screen is initialised.
        showSyncPeriod.setChecked(false);

        // currentTemplate is read only after the superclass initialisation, and the two calls
        // below depend on it.
        super.initPreferences();

		if (preferenceTemplateManager != null)
            currentTemplate = preferenceTemplateManager.getCurrentTemplate();

		contraStimulatorPrefs.setEnabled(true);
        // updateSequencesPrefsView reads currentTemplate.isDefault directly, so a current template
        // must be available at this point.
        updateSequencesPrefsView();

		updateMode();
		
	}
	
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		
		// Only a result from the sequence editor (request 0) confirmed with RESULT_OK and carrying
		// a sequence string is stored; cancelling leaves the stored sequences unchanged.
		if(requestCode == 0 && resultCode == RESULT_OK){
			
			String sequencesStr = data.getStringExtra(SEQUENCES_KEY);
			
			if(sequencesStr != null){
				
				modePrefs.getSharedPreferences().edit().
					putString(SEQUENCES_KEY, sequencesStr).commit();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Both preferences are always enabled; the title says whether the editor will allow edits
     * (non-default template) or only viewing.
     */
    private void updateSequencesPrefsView(){
        editSeqPrefs.setEnabled(true);
        maxIntensityPrefs.setEnabled(true);

        if (currentTemplate.isDefault == false){
            editSeqPrefs.setTitle(R.string.prefs_ar_edit_sequences_title);
        }
        else{
            editSeqPrefs.setTitle(R.string.prefs_ar_view_sequences_title);
        }
    }

    @Override
    protected void onDestroy() {
        thresholdPrefs.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        super.onDestroy();
    }

    private void updateMode(){
		// Mode 2 hides the common settings, sequence list and max intensity and shows only the
		// sync period checkbox; any other mode restores them once and rebuilds commonPrefs from
		// scratch.
		int mode = Integer.parseInt(modePrefs.getValue());
    
		PreferenceScreen screen = getPreferenceScreen();
		if(mode == 2){

		    contraStimulatorPrefs.setEnabled(false);
			screen.removePreference(commonPrefs);
			screen.removePreference(sequancePreference); 
			screen.removePreference(maxIntensityPrefs);
			
			screen.addPreference(showSyncPeriod);
			showSyncPeriod.setEnabled(true);
			commonPrefsVisible = false;
		}
		else{
			
			contraStimulatorPrefs.setEnabled(true);
			
			if(!commonPrefsVisible){ 
				screen.addPreference(commonPrefs);
				screen.addPreference(sequancePreference); 
				screen.addPreference(maxIntensityPrefs);
				commonPrefsVisible = true;
			}
			
			screen.removePreference(showSyncPeriod);
			
			// Clearing and re-adding gives a fixed order: mode 0 shows threshold and step, mode 1
			// adds the before and after step counts, and any other value leaves the category
			// empty.
			commonPrefs.removeAll();
			
			if(mode == 0){
				commonPrefs.addPreference(thresholdPrefs);
				commonPrefs.addPreference(stepPrefs);
			}
			else
				if(mode == 1) {
					commonPrefs.addPreference(thresholdPrefs); 
					commonPrefs.addPreference(stepPrefs); 
					commonPrefs.addPreference(stepBeforeCountPrefs);
					commonPrefs.addPreference(stepAfterCountPrefs);  

                    stepBeforeCountPrefs.setEnabled(true);
                    stepAfterCountPrefs.setEnabled(true);
				}	
		}
		
		// A default template's common settings are shown but locked; this runs for every mode,
		// including 2, where commonPrefs is off the screen.
		if (currentTemplate!=null)
			commonPrefs.setEnabled(currentTemplate.isDefault == false);
	}
	
	@Override
	protected void onCurrentTemplateChanged(){
		if (preferenceTemplateManager != null)
            currentTemplate = preferenceTemplateManager.getCurrentTemplate();

		contraStimulatorPrefs.setEnabled(true);
        updateSequencesPrefsView();
		updateMode();
	}

	@Override
	public String getTestTypeString() {
		return TYPE_STRING;
	}

	@Override
	public String getCurrentTemplateKey() {
		// Looked up once, then cached.
		if (currentTemplateKey == null)
			currentTemplateKey = 
					getResources().getString(R.string.ar_current_template_key);
		return currentTemplateKey;
	}

	@Override
	public int getPreferenceResourceId() {
		return R.xml.tymp_ar_preferences;
	}

	public static void initDefaultTemplates(Context context){
        Resources resources = context.getResources();

		final String AR_TYPE = TYPE_STRING;

		PreferenceTemplate.clearDefaultTemplates(context, AR_TYPE);
		
		HashMap<String, Object> defaultSettings = new HashMap<>();

        String key;
        key = resources.getString(R.string.ar_mode_key);
		// Mode 0 by default, so updateMode shows only threshold and step for the default template.
		defaultSettings.put(key, "0"); 
		key = resources.getString(R.string.ar_volume_threshold_key);
		defaultSettings.put(key, "0.05");
        key = resources.getString(R.string.ar_step_key);
		defaultSettings.put(key, "10");
        key = resources.getString(R.string.ar_step_before_count_key);
        defaultSettings.put(key, "3");
        key = resources.getString(R.string.ar_step_after_count_key);
        defaultSettings.put(key, "1");
        key = resources.getString(R.string.ar_max_intensity_key);
		defaultSettings.put(key, "105"); 
        key = resources.getString(R.string.ar_show_sync_period_key);
        defaultSettings.put(key, false);

		// Two sequence items (methods 0 and 1) per stimulus type
		AR_Sequances_PreferenceActivity.SequenceItem sequencesItems[] = 
				new AR_Sequances_PreferenceActivity.SequenceItem[20];

		// Needs at least ten ARStimType constants; stimulus type i gets slots 2i (method 0) and
		// 2i+1 (method 1), all inactive at intensity 80.
		for(int i=0; i<10; i++){
			ARExam.ARStimType stimType = ARExam.ARStimType.values()[i]; 
			sequencesItems[i*2]   = new AR_Sequances_PreferenceActivity.SequenceItem(false, 0, stimType, 80);
			sequencesItems[i*2+1] = new AR_Sequances_PreferenceActivity.SequenceItem(false, 1, stimType, 80);
		}
		
		// Only slot 0 (first stimulus type, method 0) and slot 2 (second stimulus type, method 0)
		// are active, the second starting at 85 instead of 80.
		sequencesItems[0].IsActive = true;
		sequencesItems[2].IsActive = true;
		sequencesItems[2].StartIntensity = 85;
		
		// The array is stored under SEQUENCES_KEY as the single string built by
		// GetSequencesString.
		defaultSettings.put(SEQUENCES_KEY, AR_Sequances_PreferenceActivity.GetSequencesString(sequencesItems));
		
		// Registered with id 1 and the ar_default_settings title resource.
		PreferenceTemplate.putDefaultTemplate(context, AR_TYPE, 1, 
				R.string.ar_default_settings, defaultSettings);

        // ensureCurrentTemplate runs for both current-template keys, after the default template
        // has been put.
        ensureCurrentTemplate(context, resources.getString(R.string.ar_current_template_key), AR_TYPE);

        ensureCurrentTemplate(context, resources.getString(R.string.tymp_ar_template_key), AR_TYPE);
	}	

}
