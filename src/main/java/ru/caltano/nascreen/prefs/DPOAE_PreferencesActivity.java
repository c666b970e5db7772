/*
 * Preference screen and default templates for the DPOAE test type. It fits into
 * TestPreferencesActivity by supplying the type string, the XML resource and the key under which
 * the current template is stored. initPreferences prepares each list and numeric field and then
 * hands over to the parent. The static initDefaultTemplates does not need the screen: it clears
 * the stored default DPOAE templates, writes three fixed ones and then calls ensureCurrentTemplate
 * with the current-template key.
 */
package ru.caltano.nascreen.prefs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import java.util.HashMap;

import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.R;

public class DPOAE_PreferencesActivity extends TestPreferencesActivity {
	
	/**
	 * Type tag shared by getTestTypeString and initDefaultTemplates, so the screen and the default
	 * templates use the same string.
	 */
	public static final String TYPE_STRING = "DPOAE";
	
	String currentTemplateKey;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConfigurationUtils.setScreenOrientation(this);
	}
	
	@Override
	public void initPreferences(){
		ListPreference modePref = (ListPreference)findPreference(resources.getString(R.string.dpoae_mode_key));
		prepareListPreference(modePref);
		
		// The numeric fields get bounds and a unit string: both intensities 0 and 70 with dB SPL,
		// noise level 0 and 60 with dB SPL, and SNR 4 and 10 with dB.
		EditTextPreference intensity1Pref = (EditTextPreference)findPreference(resources.getString(R.string.dpoae_intensity_1_key));
		PrepareIntPreference(intensity1Pref, 0, 70, resources.getString(R.string.dB_spl));
		
		EditTextPreference intensity2Pref = (EditTextPreference)findPreference(resources.getString(R.string.dpoae_intensity_2_key));
		PrepareIntPreference(intensity2Pref, 0, 70, resources.getString(R.string.dB_spl));
		
		EditTextPreference noiseLevelPref = (EditTextPreference)findPreference(resources.getString(R.string.dpoae_noise_level_key));
		PrepareIntPreference(noiseLevelPref, 0, 60, resources.getString(R.string.dB_spl));
		
		EditTextPreference SNRPref = (EditTextPreference)findPreference(resources.getString(R.string.dpoae_snr_key));
		PrepareIntPreference(SNRPref, 4, 10, resources.getString(R.string.dB));
		
		ListPreference passPercentPref = (ListPreference)findPreference(resources.getString(R.string.dpoae_pass_percent_key));
		prepareListPreference(passPercentPref);
		
		ListPreference maxPointTimePref = (ListPreference)findPreference(resources.getString(R.string.dpoae_max_point_time_key));
		prepareListPreference(maxPointTimePref);		
		
		// The parent's initPreferences runs only after every field above has been prepared.
		super.initPreferences();
	}

	@Override
	public String getTestTypeString() {
		return TYPE_STRING;
	}

	@Override
	public String getCurrentTemplateKey() {
		// Resolved from resources on first use and cached in the field after that.
		if(currentTemplateKey == null)
			currentTemplateKey = getResources().getString(R.string.dpoae_current_template_key);		
		return currentTemplateKey;
	}

	@Override
	public int getPreferenceResourceId() {
		return R.xml.dpoae_preferences;
	}
	
	public static void initDefaultTemplates(Context context){		
		Resources resources = context.getResources();		
		
		final String DPOAE_TYPE = DPOAE_PreferencesActivity.TYPE_STRING;
		// Removes the previously stored default DPOAE templates before the three below are
		// written.
		PreferenceTemplate.clearDefaultTemplates(context, DPOAE_TYPE);		
		
		// One map is reused for all three templates, and every block sets all seven keys, so no
		// value carries over from the previous template. Values are strings, the form that text
		// and list preferences store.
		HashMap<String, Object> defaultSettings = new HashMap<String, Object>();
		final String mode= resources.getString(R.string.dpoae_mode_key);
		final String intensity1 = resources.getString(R.string.dpoae_intensity_1_key);
		final String intensity2 = resources.getString(R.string.dpoae_intensity_2_key);
		final String noiseLevel = resources.getString(R.string.dpoae_noise_level_key);
		final String SNR = resources.getString(R.string.dpoae_snr_key);
		final String passPercent = resources.getString(R.string.dpoae_pass_percent_key);
		final String maxPointTime = resources.getString(R.string.dpoae_max_point_time_key);
		
		defaultSettings.put(mode, "0");
		defaultSettings.put(intensity1, "70");
		defaultSettings.put(intensity2, "60");
		defaultSettings.put(noiseLevel, "25");
		defaultSettings.put(SNR, "6");
		defaultSettings.put(passPercent, "50");
		defaultSettings.put(maxPointTime, "5.0");
		
		// Template 1 uses intensities 70 and 60 with noise 25. Template 2 lowers them to 65 and 55
		// with noise 20. Template 3 switches mode to "1", noise to 15 and pass percent to 60.
		PreferenceTemplate.putDefaultTemplate(context, DPOAE_TYPE, 1, R.string.dpoae_noisy_screening, defaultSettings);
		
		defaultSettings.put(mode, "0");
		defaultSettings.put(intensity1, "65");
		defaultSettings.put(intensity2, "55");
		defaultSettings.put(noiseLevel, "20");
		defaultSettings.put(SNR, "6");
		defaultSettings.put(passPercent, "50");
		defaultSettings.put(maxPointTime, "5.0");
		
		PreferenceTemplate.putDefaultTemplate(context, DPOAE_TYPE, 2, R.string.dpoae_normal_screening, defaultSettings);
		
		defaultSettings.put(mode, "1");
		defaultSettings.put(intensity1, "65");
		defaultSettings.put(intensity2, "55");
		defaultSettings.put(noiseLevel, "15");
		defaultSettings.put(SNR, "6");
		defaultSettings.put(passPercent, "60");
		defaultSettings.put(maxPointTime, "5.0");
		
		PreferenceTemplate.putDefaultTemplate(context, DPOAE_TYPE, 3, R.string.dpoae_quietly_standart, defaultSettings);
		
		// Runs last, once all three defaults exist, using the same key that getCurrentTemplateKey
		// reads.
		ensureCurrentTemplate(context, resources.getString(R.string.dpoae_current_template_key), DPOAE_TYPE);
	} 

	
}
