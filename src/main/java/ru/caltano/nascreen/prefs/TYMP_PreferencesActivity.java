/*
 * Builds the tympanometry settings screen on top of TestPreferencesActivity, and seeds its two
 * built-in templates. initPreferences sets input ranges and units, wires checkbox listeners and
 * fills the AR template list, then hands over to the superclass. onCurrentTemplateChanged and
 * updateAREnabled keep the pass-condition group and the AR options enabled or disabled to match
 * the active template and whether the AR test is available. The static initDefaultTemplates
 * rewrites templates 1 and 2 under the "TYMP" type, and isAREnabled reads the AR flag straight
 * from the stored current template instead of from the screen.
 */
package ru.caltano.nascreen.prefs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import java.util.ArrayList;
import java.util.HashMap;

import ru.caltano.nascreen.App;
import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.db.Exam;

/**
 *  Экран настроек импедансометрии
 */
public class TYMP_PreferencesActivity extends TestPreferencesActivity {
    /**
     * Type tag under which the default templates are stored and cleared, and which
     * getTestTypeString returns.
     */
    public static final String TYPE_STRING = "TYMP"; // для шаблонов - тип экрана.
    CheckBoxPreference evaluatePassReferPref;
    CheckBoxPreference autoStopPref;
    CheckBoxPreference autoARStartPref;
    PreferenceCategory passConditionsCategory; // Категория включающая все настройки условий прохождения теста.
    PreferenceTemplate currentTemplate;
    ListPreference arTemplatePref;
    /**
     * Declared as a plain Preference even though the screen holds a CheckBoxPreference for this
     * key, because only getKey and setEnabled are used on it.
     */
    Preference useSmoothingPref; // флаг для установки в шаблоне; его ключ добавляется в IgnorePreferenceKeys.
    CheckBoxPreference useDenseGridPref;
    /**
     * Lazily filled cache of the current-template resource key; see getCurrentTemplateKey.
     */
    String currentTemplateKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass onCreate runs first, and the screen orientation is applied after it.
        super.onCreate(savedInstanceState);
        ConfigurationUtils.setScreenOrientation(this);

    }


    @Override
    public void initPreferences() {

        String daPaStr = resources.getString(R.string.daPa);
        String mlStr = resources.getString(R.string.ml);

        // Each numeric field gets its lower bound, upper bound and unit label: start pressure
        // 0..400 daPa, end pressure -600..0 daPa, pass pressure -300..200 daPa and compliance
        // 0..2.0 ml.
        PrepareIntPreference(
                (EditTextPreference) findPreference(resources.getString(R.string.tymp_start_pressure_key)), 0, 400, daPaStr
        );

        PrepareIntPreference(
                (EditTextPreference) findPreference(resources.getString(R.string.tymp_end_pressure_key)), -600, 0, daPaStr
        );

        prepareListPreference((ListPreference) findPreference(resources.getString(R.string.tymp_pressure_speed_key)));

        prepareListPreference((ListPreference) findPreference(resources.getString(R.string.tymp_signal_freq_key)));

        PrepareIntPreference(
                (EditTextPreference) findPreference(resources.getString(R.string.tymp_pass_min_pressure_key)), -300, 200, daPaStr
        );

        PrepareIntPreference(
                (EditTextPreference) findPreference(resources.getString(R.string.tymp_pass_max_pressure_key)), -300, 200, daPaStr
        );
        PrepareFloatPreference(
                (EditTextPreference) findPreference(resources.getString(R.string.tymp_pass_min_compliance_key)), 0, 2.0f, mlStr
        );
        PrepareFloatPreference(
                (EditTextPreference) findPreference(resources.getString(R.string.tymp_pass_max_compliance_key)), 0, 2.0f, mlStr
        );
        evaluatePassReferPref = (CheckBoxPreference) findPreference(resources.getString(R.string.tymp_eval_pass_key));
        // The listener only fires on a later user change, so passConditionsCategory is already
        // assigned by then even though that happens further down. Returning true lets the new
        // value be saved.
        evaluatePassReferPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                passConditionsCategory.setEnabled((Boolean) newValue);
                return true;
            }
        });

        passConditionsCategory = (PreferenceCategory) findPreference(resources.getString(R.string.tymp_pass_conditions_key));

        useSmoothingPref = (CheckBoxPreference) findPreference(resources.getString(R.string.tymp_use_smoothing_key));
        autoStopPref = (CheckBoxPreference) findPreference(resources.getString(R.string.tymp_auto_stop_key));
        autoARStartPref = (CheckBoxPreference) findPreference(resources.getString(R.string.tymp_auto_ar_start_key));

        useDenseGridPref = (CheckBoxPreference) findPreference(getString(R.string.tymp_dense_grid_mode_key));

        // The smoothing key is added to the inherited IgnorePreferenceKeys before
        // super.initPreferences runs, so the superclass step already sees it in the list.
        IgnorePreferenceKeys.add(useSmoothingPref.getKey());

        if (preferenceTemplateManager != null) {
            currentTemplate = preferenceTemplateManager.getCurrentTemplate();
        }

        arTemplatePref = (ListPreference) findPreference(resources.getString(R.string.tymp_ar_template_key));
        // назначить список своих шаблонов
        ArrayList<PreferenceTemplate> templatesList = PreferenceTemplateManager.getPreferenceTemplates("TYMP_AR",
                arTemplatePref.getSharedPreferences());
        // The AR template list is rebuilt on every initPreferences call from templates stored
        // under type "TYMP_AR". Display names become the entries, and templateIds become the
        // stored values.
        CharSequence[] arTemplateEntries = new CharSequence[templatesList.size()];
        CharSequence[] arTemplateEntryValues = new CharSequence[templatesList.size()];
        for (int i = 0; i < templatesList.size(); i++) {
            PreferenceTemplate template = templatesList.get(i);
            arTemplateEntries[i] = template.GetName();
            arTemplateEntryValues[i] = template.templateId;
        }
        arTemplatePref.setEntries(arTemplateEntries);
        arTemplatePref.setEntryValues(arTemplateEntryValues);
        // в случае изменения шаблона - содержимое может не соответствовать.
        // если содержимое не соответствует пунктам списка - установить 1 пункт.
        String selectedArTemplate = arTemplatePref.getValue();
        // For example, if the saved value is "x" but the ids are now "a" and "b", no match is
        // found and the value is reset to "a". With no AR templates at all, the value becomes the
        // empty string. A null saved value is also treated as not found.
        boolean templateExists = false;
        if (selectedArTemplate != null) {
            for (int i = 0; i < arTemplatePref.getEntryValues().length; i++) {
                if (selectedArTemplate.equals(arTemplatePref.getEntryValues()[i].toString())) {
                    templateExists = true;
                    break;
                }
            }
        }
        if (!templateExists) {
            if (arTemplateEntryValues.length > 0) {
                arTemplatePref.setValue(arTemplateEntryValues[0].toString());
            } else {
                arTemplatePref.setValue("");
            }
        }

        // This is called after entries and value are final, so the list preference is prepared
        // with the corrected selection.
        prepareListPreference(arTemplatePref);

        super.initPreferences();

        // These two are forced back to enabled after the superclass step, overriding whatever
        // enabled state that step left them in.
        useSmoothingPref.setEnabled(true);
        useDenseGridPref.setEnabled(true);

        updateAREnabled();
    }

    @Override
    protected void onCurrentTemplateChanged() {
        if (preferenceTemplateManager != null) {
            currentTemplate = preferenceTemplateManager.getCurrentTemplate();
        }
        // With no current template, or a default one, the pass-condition group is locked.
        // Otherwise it follows the saved evaluate-pass flag, which counts as true when nothing is
        // stored.
        if (currentTemplate == null || currentTemplate.isDefault) {
            // blocked, set
            passConditionsCategory.setEnabled(false);
        } else {
            // unblocked, set evaluate enabled
            boolean evaluatePassRefer = evaluatePassReferPref.getSharedPreferences()
                    .getBoolean(resources.getString(R.string.tymp_eval_pass_key), true);
            passConditionsCategory.setEnabled(evaluatePassRefer);
        }
        // The AR options and the two always-enabled checkboxes are refreshed after every template
        // switch, just as at the end of initPreferences.
        updateAREnabled();
        useSmoothingPref.setEnabled(true);
        useDenseGridPref.setEnabled(true);
    }


    private void updateAREnabled() {
        CheckBoxPreference arEnabledPrefs = (CheckBoxPreference) findPreference(resources.getString(R.string.tymp_ar_enable_key));
        // When the AR test is unavailable, the AR switch is unchecked and locked, and the
        // auto-start option is locked too. Otherwise auto-start is enabled only while the switch
        // is both enabled and checked, and a listener keeps it in step with later toggles.
        if (!TestAccessHelper.IsTestAvailable(Exam.TestType.AR)) {
            arEnabledPrefs.setChecked(false);
            arEnabledPrefs.setEnabled(false);
            autoARStartPref.setEnabled(false);
        }
        else {
            autoARStartPref.setEnabled(arEnabledPrefs.isEnabled() && arEnabledPrefs.isChecked());
            arEnabledPrefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    autoARStartPref.setEnabled((Boolean)newValue);
                    return true;
                }
            });
        }
    }

    @Override
    public String getTestTypeString() {
        return TYPE_STRING;
    }

    @Override
    public String getCurrentTemplateKey() {
        // The string is resolved once on first call and reused afterwards.
        if (currentTemplateKey == null) {
            currentTemplateKey = getResources().getString(
                    R.string.tymp_current_template_key
            );
        }
        return currentTemplateKey;
    }

    @Override
    public int getPreferenceResourceId() {
        return R.xml.tymp_preferences;
    }

    /**
     * Шаблоны, которые должны появиться в списке с номером 1,2
     */
    public static void initDefaultTemplates(Context context) {
        // The default templates are deleted and rewritten on each call, so the values below
        // replace whatever was stored before for template numbers 1 and 2.
        Resources resources = context.getResources();
        String TYMP_TYPE = TYPE_STRING;
        //удаление всех шаблонов для данной процедуры
        PreferenceTemplate.clearDefaultTemplates(context, TYMP_TYPE);

        // названия опций, используемых в шаблонах, берутся из строковых ресурсов
        HashMap<String, Object> defaultSettings = new HashMap<String, Object>();

        final String tympPressureSpeedKey = resources.getString(R.string.tymp_pressure_speed_key);
        final String tympSignalFreqKey = resources.getString(R.string.tymp_signal_freq_key);
        final String tympStartPressureKey = resources.getString(R.string.tymp_start_pressure_key);
        final String tympEndPressureKey = resources.getString(R.string.tymp_end_pressure_key);
        final String evalPassKey = resources.getString(R.string.tymp_eval_pass_key);
        final String passMinPressureKey = resources.getString(R.string.tymp_pass_min_pressure_key);
        final String passMaxPressureKey = resources.getString(R.string.tymp_pass_max_pressure_key);
        final String passMinComplianceKey = resources.getString(R.string.tymp_pass_min_compliance_key);
        final String passMaxComplianceKey = resources.getString(R.string.tymp_pass_max_compliance_key);
        final String autoStopKey = resources.getString(R.string.tymp_auto_stop_key);
        final String arEnableKey = resources.getString(R.string.tymp_ar_enable_key);
        resources.getString(R.string.tymp_ar_template_key);
        final String autoARStart = resources.getString(R.string.tymp_auto_ar_start_key);
        final String denseGridMode = resources.getString(R.string.tymp_dense_grid_mode_key);

        // шаблон ТИМПАНОМЕТРИЯ по умолчанию
        defaultSettings.put(tympStartPressureKey, "200");
        defaultSettings.put(tympEndPressureKey, "-400");
        defaultSettings.put(tympPressureSpeedKey, "250");
        defaultSettings.put(tympSignalFreqKey, "226");
        defaultSettings.put(evalPassKey, false);
        defaultSettings.put(passMinPressureKey, "-180");
        defaultSettings.put(passMaxPressureKey, "50");
        defaultSettings.put(passMinComplianceKey, "0.3");
        defaultSettings.put(passMaxComplianceKey, "1.25");
        defaultSettings.put(autoStopKey, true);
        defaultSettings.put(denseGridMode, false);
        defaultSettings.put(arEnableKey, false);
        defaultSettings.put(autoARStart, false);
        PreferenceTemplate.putDefaultTemplate(context, TYMP_TYPE, 1, R.string.tymp_TYMP_template,
                defaultSettings);

        // шаблон ТИМПАНОМЕТРИЯ-АР по умолчанию
        defaultSettings.put(tympStartPressureKey, "200");
        defaultSettings.put(tympEndPressureKey, "-400");
        defaultSettings.put(tympPressureSpeedKey, "250");
        defaultSettings.put(tympSignalFreqKey, "226");
        defaultSettings.put(evalPassKey, false);
        defaultSettings.put(passMinPressureKey, "-180");
        defaultSettings.put(passMaxPressureKey, "50");
        defaultSettings.put(passMinComplianceKey, "0.3");
        defaultSettings.put(passMaxComplianceKey, "1.25");
        defaultSettings.put(autoStopKey, true);
        defaultSettings.put(arEnableKey, true);
        defaultSettings.put(autoARStart, true);
        PreferenceTemplate.putDefaultTemplate(context, TYMP_TYPE, 2, R.string.tymp_TYMP_AR_template,
                defaultSettings);

        // проверка наличия текущего шаблона и запись шаблона по умолчанию - при отсутствии
        // TYMP - настройки
        ensureCurrentTemplate(context, resources.getString(R.string.tymp_current_template_key), TYMP_TYPE);

    }

    /**
     * This static method doesn't touch the screen. It returns false whenever the AR test is
     * unavailable. Otherwise it returns the AR-enable flag from the stored current tympanometry
     * template, read through the application context.
     */
    public static boolean isAREnabled() {
        // t.к. настройки нужны для запуска теста, они могут быть взяты прямо из шаблона.

        if (!TestAccessHelper.IsTestAvailable(Exam.TestType.AR)) {
            return false;
        } else {
            Resources resources = App.getContext().getResources();
            HashMap<String, Object> tympTemplateData = PreferenceTemplate.readCurrentTemplateData(App.getContext(),
                    resources.getString(R.string.tymp_current_template_key));

            return (Boolean) tympTemplateData.get(resources.getString(R.string.tymp_ar_enable_key));
        }
    }
}
