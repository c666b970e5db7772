/*
 * Preference screen for the AEP (ABR) test, built on TestPreferencesActivity. The stimulator-type
 * list is filled from ABRCalibrationTemplateManager in initPreferences and again on every onStart.
 * It includes contra headphone settings when the AR or Decay test is available. The upper bound of
 * the frequency field is recomputed from stimulus type and filter type in both change listeners
 * and once at setup. initDefaultTemplates replaces the stored default template set for this test
 * type.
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
import ru.caltano.nascreen.db.Exam;

public class ABR_PreferencesActivity extends TestPreferencesActivity {

    /**
     * Group key used both for getTestTypeString and for the PreferenceTemplate default-template
     * calls.
     */
    public static final String TYPE_STRING = "AEP";

   /**
    * Filled lazily by getCurrentTemplateKey from resources.
    */
   String currentTemplateKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigurationUtils.setScreenOrientation(this);
    }
 /**
  * With AR or Decay available, the contra-headphone keys become selectable values too. Otherwise
  * only the probe entry and ABR templates are listed.
  */
 private void initCalibrationTemplateList(){
     ListPreference listPref = (ListPreference)findPreference(resources.getString(R.string.abr_stimulator_type_key));
     if (TestAccessHelper.IsTestAvailable(Exam.TestType.AR) || TestAccessHelper.IsTestAvailable(Exam.TestType.Decay)){
         ABRCalibrationTemplateManager.getInstance().updateABRContraTemplateEntries(listPref);
     }
     else{
         ABRCalibrationTemplateManager.getInstance().updateABRTemplateEntries(listPref);
     }
 }

 @Override
 public void onStart() {
        super.onStart();
     // Refreshing on each start makes templates created or removed on another screen appear when
     // the user returns here.
     initCalibrationTemplateList();
 }

    @Override
    public void initPreferences() {
        EditTextPreference edit = (EditTextPreference) findPreference(resources.getString(R.string.abr_stimulus_count_key));
        // Stimulus count gets bounds 100 and 7000 and the summary format "%s".
        PrepareIntPreference(edit, 100, 7000, "%s");

        // Entries are filled before prepareListPreference runs on the same list.
        initCalibrationTemplateList();
        ListPreference listPref = (ListPreference)findPreference(resources.getString(R.string.abr_stimulator_type_key));
        prepareListPreference(listPref);

        ListPreference ABR_stimulus_type = (ListPreference) findPreference(resources.getString(R.string.abr_stimulus_type_key));
        prepareListPreference(ABR_stimulus_type);
        final ListPreference ABR_filter_type = (ListPreference) findPreference(resources.getString(R.string.abr_filter_type_key));
        prepareListPreference(ABR_filter_type);
        final ListPreference ABR_electrode_scheme = (ListPreference) findPreference(resources.getString(R.string.abr_electrode_scheme_key));
        prepareListPreference(ABR_electrode_scheme);

        final EditTextPreference ABR_frequency = (EditTextPreference) findPreference(resources.getString(R.string.abr_frequency_key));

        ABR_stimulus_type.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The new value arrives as the String o before it is stored, so the changed
                // preference uses o while the other one is still read with getValue.
                int prefValue = Integer.parseInt((String) o);
                int filterTypeValue = Integer.parseInt(ABR_filter_type.getValue());


                int freqMaxValue = getFreqMaxValue(prefValue, filterTypeValue);
                PrepareIntPreference(ABR_frequency, 9, freqMaxValue, resources.getString(R.string.Hz));

                // Value 0 shows the click label; any other value shows the wide-band chirp label.
                preference.setSummary(prefValue == 0 ? resources.getString(R.string.aabr_stim_click) : resources.getString(R.string.prefs_abr_wbchirp));
                return true;
            }
        });

        ABR_filter_type.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                int prefValue = Integer.parseInt((String) o);
                int stimulusTypeValue = Integer.parseInt(ABR_stimulus_type.getValue());

                int freqMaxValue = getFreqMaxValue(stimulusTypeValue, prefValue);
                PrepareIntPreference(ABR_frequency, 9, freqMaxValue, resources.getString(R.string.Hz));

                // Filter value 0 shows the 1500 label; any other value shows the 3000 label.
                preference.setSummary(prefValue == 0 ? resources.getString(R.string.abr_filter_1500) : resources.getString(R.string.abr_filter_3000));
                return true;
            }
        });

        // The initial bound comes from the stored values; both must hold numeric strings, or
        // Integer.parseInt throws NumberFormatException.
        int freqMaxValue = getFreqMaxValue(Integer.parseInt(ABR_stimulus_type.getValue())
                , Integer.parseInt(ABR_filter_type.getValue()));

        PrepareIntPreference(ABR_frequency, 9, freqMaxValue, resources.getString(R.string.Hz));

        super.initPreferences();
    }

    /**
     * Stimulus 0 with filter 0 gives 56, stimulus 0 with filter 1 gives 60, and stimulus 1 with
     * filter 1 gives 40. Every other pair, for example stimulus 1 with filter 0 or an unknown
     * value, gives 38. The initial 56 is always overwritten.
     */
    private int getFreqMaxValue(int stimulusTypeValue, int filterType) {
        int freqMaxValue = 56;
        if (stimulusTypeValue == 0 && filterType == 0) {
            freqMaxValue = 56;
        } else if (stimulusTypeValue == 0 && filterType == 1) {
            freqMaxValue = 60;
        } else if (stimulusTypeValue == 1 && filterType == 1)
        {
            freqMaxValue = 40;
        }
        else
        {
            freqMaxValue = 38;
        }
        return freqMaxValue;
    }

    @Override
    public String getTestTypeString() {
        return TYPE_STRING;
    }

    @Override
    public String getCurrentTemplateKey() {
        if (currentTemplateKey==null)
            currentTemplateKey=getResources().getString(R.string.abr_current_template_key);
        return currentTemplateKey;
    }

    @Override
    public int getPreferenceResourceId() {
        return R.xml.abr_preferences;
    }


    /**
     * Clears the stored defaults for TYPE_STRING, then stores a single default template, number 1,
     * named by abr_60db, and finally calls ensureCurrentTemplate for the current-template key.
     */
    public static void initDefaultTemplates(Context context) {
        Resources resources = context.getResources();

        HashMap<String, Object> defaultSettings = new HashMap<String, Object>();
        String ABR_TYPE = TYPE_STRING;
        PreferenceTemplate.clearDefaultTemplates(context, ABR_TYPE);

        String
        ABR_weighted_averaging,
                ABR_stimulator_type,
                ABR_stimulus_type,
                ABR_stimulus_count,
                ABR_filter_type,
                ABR_electrode_scheme,
                ABR_frequency;

        ABR_weighted_averaging = resources.getString(R.string.abr_weighted_averaging_key);
        ABR_stimulator_type = resources.getString(R.string.abr_stimulator_type_key);
        ABR_stimulus_type = resources.getString(R.string.abr_stimulus_type_key);
        ABR_stimulus_count = resources.getString(R.string.abr_stimulus_count_key);
        ABR_filter_type = resources.getString(R.string.abr_filter_type_key);
        ABR_electrode_scheme = resources.getString(R.string.abr_electrode_scheme_key);
        ABR_frequency = resources.getString(R.string.abr_frequency_key);

     defaultSettings.put(ABR_weighted_averaging, true);
     // Equals ABRCalibrationTemplateManager.generateTemplateId(0), the OAE probe entry at slot 0
     // of the stimulator list.
     defaultSettings.put(ABR_stimulator_type, "ABRCalibration_template0");
     defaultSettings.put(ABR_stimulus_type, Integer.toString(0));
     // List and text values are stored as strings, matching the Integer.parseInt calls in the
     // listeners. Frequency 27 is at least the lower bound 9 and below every upper bound
     // getFreqMaxValue returns (38 to 60).
     defaultSettings.put(ABR_stimulus_count, Integer.toString(2000));
     defaultSettings.put(ABR_filter_type, Integer.toString(1));
     defaultSettings.put(ABR_electrode_scheme, Integer.toString(1));
     defaultSettings.put(ABR_frequency, Integer.toString(27));

        PreferenceTemplate.putDefaultTemplate(context, ABR_TYPE, 1, R.string.abr_60db, defaultSettings);
        ensureCurrentTemplate(context, resources.getString(R.string.abr_current_template_key), ABR_TYPE);

    }
}
