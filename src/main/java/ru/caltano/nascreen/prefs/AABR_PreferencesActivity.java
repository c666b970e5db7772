/*
 * A preferences screen for the ABR test type, built on TestPreferencesActivity. It supplies its
 * preference XML, template key and type string, prepares its list preferences, and fills the
 * stimulator list from ABRCalibrationTemplateManager. The list is filled from initPreferences and
 * again on every onStart. Picking a stimulator resets the bounds of the volume field and updates
 * the list's summary. The static initDefaultTemplates writes two built-in ABR templates and then
 * makes sure a current template exists.
 */
package ru.caltano.nascreen.prefs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import java.util.HashMap;

import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.R;

public class AABR_PreferencesActivity extends TestPreferencesActivity{
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConfigurationUtils.setScreenOrientation(this);
	}
	
	/**
	 * Runs from initPreferences and again on every onStart, so the template manager rebuilds the
	 * stimulator list's entries each time the screen starts.
	 */
	private void initCalibrationTemplateList()
	{
		ListPreference tPref = (ListPreference) findPreference(resources.getString(R.string.aabr_stimulator_type_key));
		ABRCalibrationTemplateManager.getInstance().updateABRTemplateEntries(tPref);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		initCalibrationTemplateList();
	}
	
	@Override
	public void initPreferences() {
        prepareListPreference((ListPreference) findPreference(resources.getString(R.string.aabr_electrode_scheme_key)));
		prepareListPreference((ListPreference)findPreference(resources.getString(R.string.aabr_stimulus_type_key)));
		initCalibrationTemplateList();
		final ListPreference stimulatorTypePref = (ListPreference) findPreference(resources.getString(R.string.aabr_stimulator_type_key));
		prepareListPreference(stimulatorTypePref);
		
		stimulatorTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The volume bound depends on the picked stimulator. ABRCalibration_template0, the same
        // string as ABRCalibrationTemplate.DEFAULT_TEMPLATE_ID, gives bounds 0 to 60; any other
        // value gives 0 to 100.
        int maxLevel = 100;
        if (newValue.toString().equals("ABRCalibration_template0")) {
          maxLevel = 60;
        }
        EditTextPreference volumesEditText = (EditTextPreference) findPreference(resources.getString(R.string.aabr_volume_key));
        PrepareIntPreference(volumesEditText, 0, maxLevel, resources.getString(R.string.dB_nHL));
				// Finds the entry whose value matches newValue and shows that entry's label as the
				// summary. With no match, value and summary stay unchanged, yet true is still
				// returned and the change goes ahead.
				for(int f=0; f<stimulatorTypePref.getEntryValues().length; f++)
				{
					if(newValue.toString().equals(stimulatorTypePref.getEntryValues()[f]))
					{
						stimulatorTypePref.setValue(newValue.toString());
						preference.setSummary(stimulatorTypePref.getEntries()[f]);
						break;
					}
				}
				
				return true;
			}
		});
		super.initPreferences();
	}
	
	public static final String TYPE_STRING = "ABR";
	@Override
	public String getTestTypeString() {
		return TYPE_STRING;
	}
	String currentTemplateKey;
	@Override
	public String getCurrentTemplateKey() {
		// Read from resources on the first call, then cached.
		if(currentTemplateKey == null)
			currentTemplateKey = getResources().getString(R.string.aabr_current_template_key);
		return currentTemplateKey;
	}
	
	@Override
	public int getPreferenceResourceId() {
		return R.xml.aabr_preferences;
	}

	public static void initDefaultTemplates(final Context context) {
		Resources resources = context.getResources();
		HashMap<String, Object> defaults = new HashMap<String, Object>();
		String ABR_TYPE = "ABR";
		// Existing ABR default templates are cleared first, so a repeat call replaces them instead
		// of adding more.
		PreferenceTemplate.clearDefaultTemplates(context,ABR_TYPE);
		String aabr_volume_key = resources.getString(R.string.aabr_volume_key);
		String aabr_electrode_scheme_key = resources.getString(R.string.aabr_electrode_scheme_key);
        String aabr_stimulator_type_key = resources.getString(R.string.aabr_stimulator_type_key);
        String aabr_stimulus_type_key = resources.getString(R.string.aabr_stimulus_type_key);

        defaults.put(aabr_volume_key, "35");
        defaults.put(aabr_electrode_scheme_key, "1");
        defaults.put(aabr_stimulator_type_key, "ABRCalibration_template0");
        defaults.put(aabr_stimulus_type_key, "1");
		PreferenceTemplate.putDefaultTemplate(context,ABR_TYPE, 1, R.string.aabr_screening_30db, defaults);

        // The same map is reused and all four keys are put again, so template 2 differs from
        // template 1 only in volume: 60 instead of 35.
        defaults.put(aabr_volume_key, "60");
        defaults.put(aabr_electrode_scheme_key, "1");
        defaults.put(aabr_stimulator_type_key, "ABRCalibration_template0");
        defaults.put(aabr_stimulus_type_key, "1");
		PreferenceTemplate.putDefaultTemplate(context,ABR_TYPE, 2, R.string.aabr_screening_60db, defaults);
		
		// Runs after both defaults are stored, using the same key that getCurrentTemplateKey
		// reads.
		ensureCurrentTemplate(context,resources.getString(R.string.aabr_current_template_key),ABR_TYPE);
	}
}
