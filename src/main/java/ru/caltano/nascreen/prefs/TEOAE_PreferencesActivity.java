/*
 * Holds the TEOAE test settings screen built on TestPreferencesActivity: initPreferences sets up
 * the numeric and list fields, and the intensity field gets its own handling. Intensity is always
 * stored in dB SPL, while the scale list picks whether it is shown and edited in SPL or in nHL,
 * which is SPL minus nHLCoeff. Changing the scale or the current template rebuilds the intensity
 * field with the matching limits and offset. initDefaultTemplates writes the three built-in
 * templates for this test type and then calls ensureCurrentTemplate.
 */
package ru.caltano.nascreen.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.InputFilterMinMax;
import ru.caltano.nascreen.R;

public class TEOAE_PreferencesActivity extends TestPreferencesActivity{
	
	/**
	 * Test type name under which templates are cleared, stored and looked up for this screen.
	 */
	public static final String TYPE_STRING = "TEOAE";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConfigurationUtils.setScreenOrientation(this);
	}

	/**
	 * intensityPref and intensityScalePref are set in initPreferences and used by the intensity
	 * helpers and template callbacks, so those must run after it.
	 */
	EditTextPreference intensityPref;
	Preference intensityScalePref;
	
	@Override
	public void initPreferences() {
		intensityScalePref = findPreference(resources.getString( R.string.teoae_intensity_scale_key ));
		intensityPref = (EditTextPreference)findPreference(resources.getString( R.string.teoae_intensity_key ));
		// Each numeric field gets two integers and a summary format: noise level 20 and 70 with dB
		// SPL, stimuli count 30 and 1000 with a bare number, SNR 3 and 10 with dB, and stimulation
		// rate 49 and 66 with Hz.
		PrepareIntPreference((EditTextPreference)findPreference(resources.getString(R.string.teoae_noise_level_key)), 20, 70, resources.getString(R.string.dB_spl));
		intensityScalePref = findPreference(resources.getString( R.string.teoae_intensity_scale_key ));
		PrepareIntPreference((EditTextPreference)findPreference(resources.getString(R.string.teoae_stimuli_count_key)), 30, 1000, "%s");
		PrepareIntPreference((EditTextPreference)findPreference(resources.getString(R.string.teoae_snr_key)), 3, 10, resources.getString(R.string.dB));
		prepareListPreference((ListPreference) findPreference(resources.getString(R.string.teoae_reproducibility_key)));
		prepareListPreference((ListPreference) findPreference(resources.getString(R.string.teoae_pass_count_index_key)));
		PrepareIntPreference((EditTextPreference)findPreference(resources.getString(R.string.teoae_stim_rate_key)), 49, 66, resources.getString(R.string.Hz));
		prepareListPreference((ListPreference) findPreference(resources.getString(R.string.teoae_freq_count_index_key)));
		// The scale key is added to IgnorePreferenceKeys before super.initPreferences runs, and
		// the scale entry is prepared here afterwards with its own change callback instead.
		IgnorePreferenceKeys.add(intensityScalePref.getKey());
		super.initPreferences();
		// The scale entry is re-enabled and the intensity field rebuilt after the superclass
		// setup, so intensity is shown in the scale that is currently stored.
		intensityScalePref.setEnabled(true);
		prepareIntensityPreference(isSPLScale());
		prepareListPreference((ListPreference)intensityScalePref,new OnPreferenceChanged() {

			@Override
			public void run(Preference pref, Object newValue) {
				String newValueStr = (String)newValue;
				try{
					int scaleValue = Integer.parseInt(newValueStr);
					// Scale value 0 means SPL and any other number means nHL. A value that does
					// not parse leaves the intensity field as it was.
					prepareIntensityPreference(scaleValue == 0);
				}catch(NumberFormatException e) {}				
			}
		});
	}
	
	private boolean isSPLScale(){
		// Reads the stored scale, defaulting to "0" (SPL). A stored value that is not an integer
		// makes Integer.parseInt throw NumberFormatException here.
		return Integer.parseInt(intensityScalePref.getSharedPreferences()
				.getString(resources.getString( R.string.teoae_intensity_scale_key ), "0")) == 0;
	}
	
	private String getIntensityStringValue(){
		// Stored intensity in dB SPL, or "90" when nothing is saved yet.
		return intensityPref.getSharedPreferences().getString(intensityPref.getKey(), "90");
	}
	
	/**
	 * Rebuilds the intensity field for one scale. The limits are 30 and 90 SPL shifted by the
	 * scale offset, so with nHLCoeff 35 the nHL limits are -5 and 55.
	 */
	private void prepareIntensityPreference(final boolean isSPL){
		final EditTextPreference preference = intensityPref;
		final int coeff = isSPL ? 0 : nHLCoeff;
		final int min = 30 - coeff;
		final int max = 90 - coeff;
		final String string = isSPL ? resources.getString(R.string.dB_spl) : resources.getString(R.string.dB_nHL);	
		
		final EditText input = preference.getEditText();
		preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				// On each click this loads the stored SPL value into the dialog's editor,
				// converting it to nHL when needed (stored 90 shows as 55), and selects it so
				// typing replaces it. Returning false lets the dialog open as usual.
				String intensityStr = getIntensityStringValue();
				if(!isSPL){
					int splVal = Integer.parseInt(intensityStr);
					intensityStr = Integer.toString(splVal - nHLCoeff);
				}
				input.setText(intensityStr);
				input.selectAll();
				return false;
			}
		});
		
		
		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Enter on key-down presses the open dialog's OK button, so the entry goes
					// through the change listener below.
					Button btn = ((AlertDialog)preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE );
					btn.performClick();				
					return true;
				}
				return false;
			}
		});		
		
		int currValue = Integer.parseInt(getIntensityStringValue());
		// The summary shows the stored value converted to the current scale; for example, a stored
		// 75 reads as 40 in nHL.
		preference.setSummary(String.format(string, currValue - coeff));
		preference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		// The filter receives this scale's limits. Out-of-range numbers that still reach the
		// change listener are clamped there.
		preference.getEditText().setFilters(new InputFilter[]{new InputFilterMinMax(min, max, preference.getEditText())});
		if (string != null) {
			preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object value) {
					EditTextPreference preference = (EditTextPreference)pref;
					try{
						int intValue = Integer.parseInt((String) value);
						boolean limit = false;
						int limitValue = 0;
						// Worked example in nHL: entering 60 exceeds max 55, so it is clamped to
						// 55 and saved as 90, while entering 40 is saved as 75. In SPL the
						// coefficient is 0, so in-range values are saved as entered.
						if (intValue < min) { 
							limit = true;
							limitValue = min;
						}
						else
						if (intValue > max) {
							limit = true;
							limitValue = max;
						}
						if(limit) intValue = limitValue;
						int savedValue = intValue +coeff;
						preference.getEditor().putString(preference.getKey(), Integer.toString(savedValue)).commit();
						preference.setSummary(String.format(string, intValue));
					}catch(NumberFormatException e) {}
					// Returning false stops the framework from saving the raw entry, since the
					// converted SPL value has already been committed above.
					return false;
				}
			});
		}
		
	}
	
	@Override
	public String getTestTypeString() {
		return TYPE_STRING;
	}

	String currentTemplateKey;
	@Override
	public String getCurrentTemplateKey() {
		// The key string is read from resources on first use and cached in the field.
		if(currentTemplateKey==null)
			currentTemplateKey = getResources().getString(R.string.teoae_current_template_key);
		return currentTemplateKey;
	}

	@Override
	protected void onBeforeCurrentTemplateChanged() {
		// The intensity change listener is removed before a template switch.
		// onCurrentTemplateChanged then rebuilds it from the new template's stored scale, so its
		// limits and offset match that template.
		intensityPref.setOnPreferenceChangeListener(null);
	}
	
	@Override
	protected void onCurrentTemplateChanged() {
		intensityScalePref.setEnabled(true);
		prepareIntensityPreference(isSPLScale());
	}

	@Override
	public int getPreferenceResourceId() {
		return R.xml.teoae_preferences;
	}
	
	/**
	 * Offset in dB between the stored SPL intensity and the value shown on the nHL scale.
	 */
	public static final int nHLCoeff = 35;	
	/**
	 * Replaces this test type's default templates with three: Noisy, Normal and Quiet, at
	 * priorities 1, 2 and 3. A single map is reused, so each template starts from the previous
	 * one's settings, and only the puts that follow change them.
	 */
	public static void initDefaultTemplates(Context the_context){
		Resources resources = the_context.getResources();
		
		String TEOAE_TYPE = TYPE_STRING;
		PreferenceTemplate.clearDefaultTemplates(the_context, TEOAE_TYPE);
		
		HashMap<String, Object> defaultSettings = new HashMap<String, Object>();
		
		String teoaeNoiseLevelKey = resources.getString( R.string.teoae_noise_level_key );
		String teoaeIntensityKey = resources.getString( R.string.teoae_intensity_key );
		String teoaeStimuliCountKey = resources.getString( R.string.teoae_stimuli_count_key );
		String teoaeSNRKey = resources.getString( R.string.teoae_snr_key );
		String teoaeReproducibilityKey = resources.getString( R.string.teoae_reproducibility_key );
		String teoaePassCountIndexTimeKey = resources.getString( R.string.teoae_pass_count_index_key );
		String teoaeStimRateKey = resources.getString( R.string.teoae_stim_rate_key );
		String teoaeSmartKey = resources.getString( R.string.teoae_smart_key );
		String teoaeStatisticKey = resources.getString( R.string.teoae_statistic_key );
		String teoaeFreqCountIndexKey = resources.getString( R.string.teoae_freq_count_index_key );
		
		String nid = "0";
		// Frequency count index 0 applies to Noisy and Normal; Quiet sets it to 1 below.
		defaultSettings.put(teoaeFreqCountIndexKey, nid);

		//preparing Noisy template:
		String noiseLvl = "60";
		defaultSettings.put(teoaeNoiseLevelKey, noiseLvl);
		
		String intensity = "90";
		defaultSettings.put(teoaeIntensityKey, intensity);
		
		String stimuliCount = "1000";
		defaultSettings.put(teoaeStimuliCountKey, stimuliCount);
		
		String snr = "3";
		defaultSettings.put(teoaeSNRKey, snr);
		
		String reproducibilityId = "0";
		defaultSettings.put(teoaeReproducibilityKey, reproducibilityId);

		nid = "1";
		defaultSettings.put(teoaePassCountIndexTimeKey, nid);
		
		String stimRate = "66";
		defaultSettings.put(teoaeStimRateKey, stimRate);
		
		// Noisy is the only template with the smart option on; its other values match Normal.
		Boolean isSmart = true;
		defaultSettings.put(teoaeSmartKey, isSmart);
		
		Boolean isStatistic = true;
		defaultSettings.put(teoaeStatisticKey, isStatistic);
		
		int priority = 1;
		PreferenceTemplate.putDefaultTemplate(the_context, TEOAE_TYPE, priority, R.string.teoae_noisy, defaultSettings );
		
		
		//preparing Normal template:
		noiseLvl = "60";
		defaultSettings.put(teoaeNoiseLevelKey, noiseLvl);
		
		intensity = "90";
		defaultSettings.put(teoaeIntensityKey, intensity);
		
		stimuliCount = "1000";
		defaultSettings.put(teoaeStimuliCountKey, stimuliCount);
		
		snr = "3";
		defaultSettings.put(teoaeSNRKey, snr);
		
		reproducibilityId = "0";
		defaultSettings.put(teoaeReproducibilityKey, reproducibilityId);

		nid = "1";
		defaultSettings.put(teoaePassCountIndexTimeKey, nid);
		
		stimRate = "66";
		defaultSettings.put(teoaeStimRateKey, stimRate);
		
		isSmart = false;
		defaultSettings.put(teoaeSmartKey, isSmart);
		
		isStatistic = true;
		defaultSettings.put(teoaeStatisticKey, isStatistic);
		
		priority = 2;
		PreferenceTemplate.putDefaultTemplate(the_context, TEOAE_TYPE, priority, R.string.teoae_normal, defaultSettings );
		
		//preparing Quiet template:

		nid = "1";
		defaultSettings.put(teoaeFreqCountIndexKey, nid);
		
		// Quiet differs from Normal in frequency count index 1, noise level 55 and stimulation
		// rate 49.
		noiseLvl = "55";
		defaultSettings.put(teoaeNoiseLevelKey, noiseLvl);
		
		intensity = "90";
		defaultSettings.put(teoaeIntensityKey, intensity);
		
		stimuliCount = "1000";
		defaultSettings.put(teoaeStimuliCountKey, stimuliCount);
		
		snr = "3";
		defaultSettings.put(teoaeSNRKey, snr);
		
		reproducibilityId = "0";
		defaultSettings.put(teoaeReproducibilityKey, reproducibilityId);

		nid = "1";
		defaultSettings.put(teoaePassCountIndexTimeKey, nid);
		
		stimRate = "49";
		defaultSettings.put(teoaeStimRateKey, stimRate);
		
		isSmart = false;
		defaultSettings.put(teoaeSmartKey, isSmart);		
		
		isStatistic = true;
		defaultSettings.put(teoaeStatisticKey, isStatistic);
		
		priority = 3;
		PreferenceTemplate.putDefaultTemplate(the_context, TEOAE_TYPE, priority, R.string.teoae_quietly, defaultSettings );
		
		
		// Runs last, after all three defaults are stored, with the TEOAE current-template key and
		// type.
		ensureCurrentTemplate(the_context, resources.getString(R.string.teoae_current_template_key), TEOAE_TYPE);
	}
}
