/*
 * Preference screen for the ETF-2 test type built on TestPreferencesActivity: it supplies the type
 * string, the preference XML and the current-template key, sets limits and units on two numeric
 * fields, and seeds the default template.
 */
package ru.caltano.nascreen.prefs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;

import java.util.HashMap;

import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.R;

public class ETF_2_PreferencesActivity extends TestPreferencesActivity {
	public static final String ETF_2_TYPE = "ETF-2";
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConfigurationUtils.setScreenOrientation(this);
	}

	public void initPreferences() {
		EditTextPreference etf2SpeedPreference = (EditTextPreference) findPreference(resources.getString(R.string.etf_2_speed_key));
		EditTextPreference etf2LeapSizePreference = (EditTextPreference) findPreference(resources.getString(R.string.etf_2_leap_size_key));

		// Both fields get the range 1 to 100 and their unit labels before the base class runs its
		// own setup.
		PrepareIntPreference(etf2SpeedPreference, 1, 100, resources.getString(R.string.daPa_s));
		PrepareIntPreference(etf2LeapSizePreference, 1, 100, resources.getString(R.string.daPa));
		super.initPreferences();
	}
	public String getTestTypeString() {
        return ETF_2_TYPE;
    }
	String currentTemplateKey;
	@Override
	public String getCurrentTemplateKey() {
		// The key is resolved from resources on first use and then reused.
		if (currentTemplateKey == null) {
            currentTemplateKey = getResources().getString(R.string.etf_2_current_template_key);
		}
		return currentTemplateKey;
	}
	@Override
	public int getPreferenceResourceId() {
		return R.xml.etf_2_preferences;
	}

	/**
	 * Fill db with default templates
	 */
	public static void initDefaultTemplates(Context context) {
        Resources resources = context.getResources();
		// Existing ETF-2 default templates are cleared before the single default is stored with
		// speed "10" and leap size "30".
		PreferenceTemplate.clearDefaultTemplates(context, ETF_2_TYPE);
        HashMap<String, Object> defaultSettings;

        String etf_2_speed_key = resources.getString(R.string.etf_2_speed_key);
        String etf_2_leap_size_key = resources.getString(R.string.etf_2_leap_size_key);
		defaultSettings = new HashMap<String, Object>();
		defaultSettings.put(etf_2_speed_key, "10");
        defaultSettings.put(etf_2_leap_size_key, "30");

		PreferenceTemplate.putDefaultTemplate(context, ETF_2_TYPE, 1, R.string.etf_2_default_settings, defaultSettings);
        ensureCurrentTemplate(context, resources.getString(R.string.etf_2_current_template_key), ETF_2_TYPE);
	}

}
