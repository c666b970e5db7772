/*
 * Builds a factory settings screen from an XML preference resource, with an exit button, a numeric
 * serial-number field, one checkbox per test descriptor and an entry that opens AABRTestActivity.
 * Serial-number edits are clamped into range, shown as the summary and passed to
 * TestAccessHelper.WriteSerialNumberToFile. Each test checkbox reads and writes availability
 * through TestAccessHelper instead of its own stored value. Static helpers return a stored MD5
 * string from the default shared preferences and hex-encode the MD5 digest of a string.
 */
package ru.caltano.nascreen.prefs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.caltano.nascreen.AABRTestActivity;
import ru.caltano.nascreen.App;
import ru.caltano.nascreen.InputFilterMinMax;
import ru.caltano.nascreen.R;

public class FactoryPreferencesActivity extends PreferenceActivity {
	
	Handler handler = new Handler();
	PreferenceCategory availableTestsCategory;
	String serialNumberKey;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.factory_preferences);
		setContentView(R.layout.ns_prefs);
		
		Button exitBtn = (Button) findViewById(R.id.exitPrefsBtn);
		exitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();						
			}
		});
		
		// snPref must be set here, before PrepareSNPreference, because the next line reads its
		// stored value for the summary (empty string when nothing is stored yet).
		snPref = (EditTextPreference)findPreference(getResources().getString(R.string.prefs_serial_number_key));
		PrepareSNPreference(snPref, 1, 99999999, "%s");
		snPref.setSummary(String.format("%s", snPref.getSharedPreferences().getString(snPref.getKey(), "")));

		{
			// Unlike the other keys, which come from string resources, this category key is a
			// literal and must match the one in the XML resource.
			availableTestsCategory = (PreferenceCategory)findPreference("available_tests_category_key");
			
			initAvailableTestsCategory();			
		}
		
		Preference aabrTestPrefs = findPreference(getResources().getString(R.string.prefs_aabrtest_key));
		aabrTestPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {						
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent aabrTestIntent = new Intent(FactoryPreferencesActivity.this, AABRTestActivity.class);
				startActivity(aabrTestIntent);
				// Returning false reports the click as not consumed.
				return false;
			}
		});
	}

	EditTextPreference snPref;
	public static String FACTORY_SETTINGS_PASS_KEY = "FACTORY_SETTINGS_PASS_KEY";
	private static String FACTORY_SETTINGS_PASS_MD5_DEFAULT_VALUE = "ebb7826cf51f4cd2f94435e6a9beb0";
			
	
	private void initAvailableTestsCategory() {		
		// Clearing first keeps repeated calls from adding a second set of checkboxes.
		availableTestsCategory.removeAll();
			
		for (int i = 0; i < TestAccessHelper.TestDescriptors.length ; i++) {
			final TestAccessHelper.TestDescriptor testDescriptor = TestAccessHelper.TestDescriptors[i];
			final CheckBoxPreference pref = new CheckBoxPreference(this);
			pref.setTitle(testDescriptor.TitleId);
			// The initial tick comes from TestAccessHelper, not from any value the checkbox saved
			// itself.
			pref.setChecked(TestAccessHelper.IsTestAvailable(testDescriptor.Type));
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					TestAccessHelper.SetTestIsAvailable(testDescriptor.Type, (Boolean)newValue);
					pref.setChecked(TestAccessHelper.IsTestAvailable(testDescriptor.Type));
					// Returning false stops the checkbox from persisting the change itself; the
					// tick above is re-read from TestAccessHelper, so the box shows whatever state
					// the helper actually kept.
					return false;
				}
			});
			
			availableTestsCategory.addPreference(pref);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void PrepareSNPreference(final EditTextPreference preference, final int min, final int max, String summaryStringFormat) {
		TestPreferencesActivity.PrepareDialogEditText(preference);
		preference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		// Input is limited to digits and passed through InputFilterMinMax with the same min and
		// max that the change listener clamps to.
		preference.getEditText().setFilters(new InputFilter[] {new InputFilterMinMax(min, max, preference.getEditText())});

		// The format string is only checked for null; when it is null, no change listener is
		// attached.
		if (summaryStringFormat != null) {			
			preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					EditTextPreference preference = (EditTextPreference)pref;
					String strValue = (String)newValue;
					try {						
						// Non-numeric input, such as an empty string, throws and rejects the
						// change, leaving the summary and the file untouched.
						int intValue = Integer.parseInt(strValue);
						boolean limit = false;
						int limitValue = 0;						
						// With min 1 and max 99999999, typing "0" sets limitValue to 1 and stores
						// "1" through setText, and that "1" is what the summary and the file
						// receive.
						if (intValue < min) {
							limit = true;
							limitValue = min;
						} else {
							if (intValue > max) {
								limit = true;
								limitValue = max;
							}
						}

						if (limit) {
							strValue = Integer.toString(limitValue);
							preference.setText(strValue);
						}								
					} catch (NumberFormatException e) {
						return false;
					}

					preference.setSummary(strValue);

					TestAccessHelper.WriteSerialNumberToFile(strValue);
					
					// A value out of range is kept as its limit, set above, not as typed.
					return strValue.equals(newValue);
				}
			});
		}
	}
	
	public static String GetFactorySettingsPassMD5() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		// The default constant is returned whenever no value has been stored under
		// FACTORY_SETTINGS_PASS_KEY.
		return pref.getString(FACTORY_SETTINGS_PASS_KEY , FACTORY_SETTINGS_PASS_MD5_DEFAULT_VALUE);
	}
	
	
	public static String MD5(String s) {
		MessageDigest digest;
		StringBuffer hexString = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
			  // Masking with 0xFF maps a signed byte such as -1 to 255 before it is converted to
			  // hex.
			  hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// An empty string is returned when the MD5 algorithm is unavailable.
			return "";
		}		
    
		return  hexString.toString();
	}
}
