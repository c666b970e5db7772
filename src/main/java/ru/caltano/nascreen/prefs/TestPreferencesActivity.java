/*
 * Base screen for editing one test type's settings, which are grouped into named templates.
 * onCreate loads the subclass's preference XML, the shared layout and its exit, create-template
 * and remove-template buttons. initPreferences then builds a PreferenceTemplateManager over the
 * screen and ties the current-template preference to it, and onPause asks that manager to save the
 * current template. Static helpers set up numeric EditTextPreferences: they clamp the stored
 * value, filter typed characters, keep the summary in step with the value and let Enter confirm
 * the dialog. ensureCurrentTemplate can run before any screen opens and writes a default template
 * id into the current-template key.
 */
package ru.caltano.nascreen.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Locale;

import ru.caltano.nascreen.InputFilterMinMax;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.persiandatepicker.util.PersianHelper;

/**
 * Базовый класс для диалогов настроек
 */
public abstract class TestPreferencesActivity extends PreferenceActivity {

    /**
     * Preference XML to load in onCreate; a value of zero or less skips
     * addPreferencesFromResource.
     */
    public abstract int getPreferenceResourceId();
    /**
     * Key of the preference that stores the id of the template in use; initPreferences looks this
     * preference up on the screen and uses it without a null check.
     */
    public abstract String getCurrentTemplateKey();
    /**
     * Test type name passed to PreferenceTemplateManager in initPreferences.
     */
    public abstract String getTestTypeString();

    protected Button exitBtn;
    protected Button createTemplateBtn;
    protected Button removeTemplateBtn;

    /**
     * Created in initPreferences and null before it runs, which is why the button handlers and
     * onPause check it.
     */
    protected PreferenceTemplateManager preferenceTemplateManager;

    protected Resources resources;

    /**
     * The same list object is handed to the template manager in initPreferences, so subclasses
     * fill it before onCreate reaches that call.
     */
    protected ArrayList<String> IgnorePreferenceKeys = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so that the views built afterwards use it.
        setTheme(R.style.PreferenceStyle);
        super.onCreate(savedInstanceState);

        int preferenceResourceId = getPreferenceResourceId();
        if (preferenceResourceId > 0) {
            addPreferencesFromResource(preferenceResourceId);
        }

        // With a custom layout, PreferenceActivity requires a ListView with the id
        // android.R.id.list to show the preferences added above.
        this.setContentView(R.layout.test_prefs);

        resources = getResources();

        exitBtn = (Button) findViewById(R.id.exitPrefsBtn);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        createTemplateBtn = (Button) findViewById(R.id.createTemplateBtn);
        createTemplateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preferenceTemplateManager != null) {
                    preferenceTemplateManager.createTemplate(TestPreferencesActivity.this);
                }
            }
        });

        removeTemplateBtn = (Button) findViewById(R.id.removeTemplateBtn);
        removeTemplateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preferenceTemplateManager != null) {
                    preferenceTemplateManager.removeTemplate(TestPreferencesActivity.this);
                }
            }
        });

        // Runs last because updateRemoveBtn, called inside it, uses removeTemplateBtn, which is
        // only assigned above.
        initPreferences();
    }

    public void initPreferences() {

        final String testType = getTestTypeString();
        final String currentTemplateKey = getCurrentTemplateKey();

        Preference currentTemplatePref = findPreference(currentTemplateKey);
        // Read straight from SharedPreferences; null when the key has never been stored.
        String currentTemplateId = currentTemplatePref.getSharedPreferences().getString(currentTemplateKey, null);

        preferenceTemplateManager = new PreferenceTemplateManager(testType, currentTemplateKey, getPreferenceScreen(), IgnorePreferenceKeys);

        // When the stored id matches a template, the summary shows its name; otherwise the summary
        // from the XML stays.
        PreferenceTemplate template = preferenceTemplateManager.getTemplate(currentTemplateId);
        if (template != null) {
            currentTemplatePref.setSummary(template.GetName());
        }

        // On a user pick, the summary and the template change only when the new id resolves to a
        // template, yet true is returned in every case, so the new id is stored anyway.
        currentTemplatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newTemplateId = (String) newValue;

                PreferenceTemplate template = preferenceTemplateManager.getTemplate(newTemplateId);
                if (template != null) {

                    preference.setSummary(template.GetName());

                    // The first hook runs before the manager switches templates and the second one
                    // after it, so subclass overrides can act on the state on each side of the
                    // switch.
                    onBeforeCurrentTemplateChanged();

                    preferenceTemplateManager.onCurrentTemplateChangedByUser(newTemplateId);

                    onCurrentTemplateChanged();
                }

                // Called even for an unknown id, so the button always follows the manager's
                // current template.
                updateRemoveBtn();

                return true;
            }
        });

        updateRemoveBtn();
    }

    /**
     * Empty hooks for subclasses, called around a template switch made by the user.
     */
    protected void onBeforeCurrentTemplateChanged() {}

    protected void onCurrentTemplateChanged() {}

    /**
     * Remove is enabled only for a template that is not a default one; with no current template it
     * stays disabled.
     */
    protected void updateRemoveBtn() {
        PreferenceTemplate currentTemplate = preferenceTemplateManager.getCurrentTemplate();
        removeTemplateBtn.setEnabled(currentTemplate != null && !currentTemplate.isDefault);
    }

    /**
     * Overload without a change callback.
     */
    public static void PrepareIntPreference(final EditTextPreference p, final int min, final int max, String format) {
        PrepareIntPreference(p, min, max, format, null);
    }

    /**
     * Steps in order: clamp the stored value and its summary, wire the click and Enter handling,
     * then limit what can be typed. For example, with min 1, max 10 and format "%d s", a stored
     * "25" becomes "10" and the summary becomes "10 s".
     */
    public static void PrepareIntPreference(final EditTextPreference p, final int min, final int max, final String summaryStringFormat, final OnPreferenceChanged prefChangedHandler) {
        // Resolves to the int overload because min and max are int.
        setAvailableValue(p, min, max, summaryStringFormat);
        TestPreferencesActivity.PrepareDialogEditText(p);

        // For a Persian default locale, the dialog's EditText gets a font loaded from the app's
        // assets.
        Locale persian = new Locale("fa");
        if (Locale.getDefault().getLanguage().equals(persian.getLanguage())) {
            Typeface FontAvailable = Typeface.createFromAsset(p.getContext().getAssets(), "Shabnam-Light-FD.ttf");
            p.getEditText().setTypeface(FontAvailable);
        }
        // Signed number keyboard, to match the minus sign that the filter lets through.
        p.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // setFilters replaces any filters already set. Filters run in array order, so
        // InputFilterMinMax sees the text after Persian digits are converted.
        p.getEditText().setFilters(new InputFilter[] {new InputFilter() {
                                                          @Override
                                                          public CharSequence filter(CharSequence source, int start, int end,
                                                                                     Spanned dest, int dstart, int dend) {
                                                              CharSequence result = source;
                                                              // A run of ASCII digits or minus signs passes
                                                              // unchanged. A run of Persian digits or minus signs
                                                              // is converted. Anything else is replaced by an empty
                                                              // string, so it is dropped.
                                                              if (!source.toString().matches("[-0-9]+")) {

                                                                  if (source.toString().matches("[-۰-۹]+")) {
                                                                      result = PersianHelper.toEnglishNumber(source.toString());
                                                                  }
                                                                  else {
                                                                      result = "";
                                                                  }
                                                              }
                                                              return result;
                                                          }
                                                      }
        ,  new InputFilterMinMax(min, max, p.getEditText())});

        // Without a format no change listener is set, so on change there is no clamping and no
        // summary update.
        if (summaryStringFormat != null) {
            p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference p, Object newValue) {
                    EditTextPreference fp = (EditTextPreference) p;
                    boolean processed = false;

                    try {
                        // Any text that does not parse as an int, including an empty string,
                        // throws here and leaves processed false, so the change is rejected.
                        int val = Integer.parseInt((String) newValue);

                        boolean isInv = false;
                        int invVal = 0;

                        // Example: with min 5 and max 60, an entry of 75 gives isInv true and
                        // invVal 60.
                        if (val < min) {
                            isInv = true;
                            invVal = min;
                        } else if (val > max) {
                            isInv = true;
                            invVal = max;
                        }

                        if (isInv) {
                            // The clamped value is committed straight to storage. Because false is
                            // returned below, the preference does not then store the out-of-range
                            // value over it.
                            fp.getEditor().putString(p.getKey(), Integer.toString(invVal)).commit();
                            val = invVal;
                        }
                        fp.setSummary(String.format(summaryStringFormat, val));

                        if (prefChangedHandler != null) {
                            // The handler gets the raw newValue, not the clamped one.
                            prefChangedHandler.run(fp, newValue);
                        }

                        // True only for an in-range value, which lets the preference save it; a
                        // clamped value returns false.
                        processed = !isInv;
                    } catch (NumberFormatException e) {
                    }

                    return processed;
                }
            });
        }
    }

    /**
     * Called by the change listeners after the summary is updated, both for in-range values and
     * for clamped ones.
     */
    public interface OnPreferenceChanged {
        void run(Preference p, Object newValue);
    }

    /**
     * Overload without a change callback.
     */
    public static void PrepareFloatPreference(final EditTextPreference p, final float min, final float max, String format) {
        PrepareFloatPreference(p, min, max, format, null);
    }

    /**
     * Same flow as the int version but with floats. A clamped value is written with
     * Float.toString, so a max of 3 is stored as "3.0".
     */
    public static void PrepareFloatPreference(final EditTextPreference p, final float min, final float max, final String summaryStringFormat,
                                              final OnPreferenceChanged prefChangedHandler) {

        // Resolves to the float overload of setAvailableValue.
        setAvailableValue(p, min, max, summaryStringFormat);
        TestPreferencesActivity.PrepareDialogEditText(p);
        Locale persian = new Locale("fa");
        if (Locale.getDefault().getLanguage().equals(persian.getLanguage())) {
            Typeface FontAvailable = Typeface.createFromAsset(p.getContext().getAssets(), "Shabnam-Light-FD.ttf");
            p.getEditText().setTypeface(FontAvailable);
        }
        p.getEditText().setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        p.getEditText().setFilters(new InputFilter[] {new InputFilter() {
                                                          @Override
                                                          public CharSequence filter(CharSequence source, int start, int end,
                                                                                     Spanned dest, int dstart, int dend) {
                                                              CharSequence result = source;
                                                              // ASCII digits, minus signs and dots pass unchanged,
                                                              // Persian digits and minus signs are converted, and
                                                              // anything else is dropped.
                                                              if (!source.toString().matches("[-0-9.]+")) {

                                                                  if (source.toString().matches("[-۰-۹]+|[.]")) {
                                                                      result = PersianHelper.toEnglishNumber(source.toString());
                                                                  }
                                                                  else {
                                                                      result = "" ;
                                                                  }
                                                              }
                                                              return result;
                                                          }
                                                      }
        ,  new InputFilterMinMax(min, max, p.getEditText())});
        if (summaryStringFormat != null) {
            p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference p, Object newValue) {
                    EditTextPreference fp = (EditTextPreference) p;
                    boolean processed = false;

                    try {
                        // Example: with min 0.5 and max 2.0, an entry of 0.1 is raised to 0.5,
                        // stored as "0.5", shown in the summary, and false is returned.
                        float val = Float.parseFloat((String) newValue);

                        boolean isInv = false;
                        float invVal = 0.0f;

                        if (val < min) {
                            isInv = true;
                            invVal = min;
                        } else if (val > max) {
                            isInv = true;
                            invVal = max;
                        }

                        if (isInv) {
                            fp.getEditor().putString(p.getKey(), Float.toString(invVal)).commit();
                            val = invVal;
                        }
                        fp.setSummary(String.format(summaryStringFormat, val));

                        if (prefChangedHandler != null) {
                            prefChangedHandler.run(fp, newValue);
                        }

                        processed = !isInv;
                    } catch (NumberFormatException e) {
                    }

                    // False for text that is not a number and for clamped values; true only for an
                    // in-range number.
                    return processed;
                }
            });
        }
    }

    /**
     * Clamps an already stored value into [min, max] when the screen is set up. A value in range
     * is left untouched, and so is its summary, and so is an empty or missing one.
     */
    private static void setAvailableValue(EditTextPreference p, float min, float max, String summaryStringFormat) {
        // Empty or unset text is left alone. Any other text must parse as a number, because a
        // NumberFormatException is not caught here.
        if (TextUtils.isEmpty(p.getText()))
            return;
        final float value = Float.parseFloat(p.getText());
        if (value > max) {
            p.setText(Float.toString(max));
            if (summaryStringFormat != null)
                p.setSummary(String.format(summaryStringFormat, max));
        } else if (value < min) {
            p.setText(Float.toString(min));
            if (summaryStringFormat != null)
                p.setSummary(String.format(summaryStringFormat, min));
        }
    }

    /**
     * Same rule as the float overload but with Integer parsing, so stored text with a decimal
     * point does not parse here.
     */
    private static void setAvailableValue(EditTextPreference p, int min, int max, String summaryStringFormat) {
        if (TextUtils.isEmpty(p.getText()))
            return;
        final int value = Integer.parseInt(p.getText());
        if (value > max) {
            p.setText(Integer.toString(max));
            if (summaryStringFormat != null)
                p.setSummary(String.format(summaryStringFormat, max));
        } else if (value < min) {
            p.setText(Integer.toString(min));
            if (summaryStringFormat != null)
                p.setSummary(String.format(summaryStringFormat, min));
        }
    }

    /**
     * A null preference is ignored. Clicking the preference fills the dialog's EditText from
     * storage and selects all of it, so typing replaces the old value, and Enter presses the
     * dialog's positive button.
     */
    public static void PrepareDialogEditText(final EditTextPreference p) {
        if (p != null) {
            final EditText input = p.getEditText();
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {

                    String key = arg0.getKey();
                    // The value is read from storage rather than from the EditText, so the dialog
                    // starts from what was last stored, including a value committed by a clamp.
                    String val = arg0.getSharedPreferences().getString(key, "");

                    input.setText(val);
                    input.selectAll();

                    // Returning false lets EditTextPreference go on with its normal click handling
                    // and open its dialog.
                    return false;
                }
            });

            input.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    boolean handled = false;
                    // Only key-down is acted on, so the matching key-up does not press the button
                    // a second time.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        // The EditText only gets key events while the dialog is showing, so
                        // getDialog returns it here.
                        AlertDialog dialog = (AlertDialog) p.getDialog();
                        Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        btn.performClick();

                        handled = true;
                    }
                    return handled;
                }
            });
        }
    }

    /**
     * Looks for the entry whose value equals newValStr and shows that entry's label as the
     * summary; with no match the summary is left as it was. newValStr must not be null.
     */
    private void updateListPrefSummary(ListPreference lp, String newValStr) {
        CharSequence[] entryVals = lp.getEntryValues();
        CharSequence[] entries = lp.getEntries();

        for (int i = 0; i < entryVals.length; ++i) {
            CharSequence entry = entryVals[i];
            if (newValStr.equals(entry.toString())) {

                String entryStr = entries[i].toString();

                // From API level 14 percent signs are doubled, so "50%" is set as "50%%", which
                // String.format turns back into "50%".
                if (Build.VERSION.SDK_INT >= 14)
                    entryStr = entryStr.replace("%", "%%");

                lp.setSummary(entryStr);

                break;
            }
        }
    }

    protected void prepareListPreference(ListPreference lp) {
        prepareListPreference(lp, null);
    }

    /**
     * Shows the current entry's label now and again on each change, then calls the handler. It
     * always returns true, so every pick is stored.
     */
    protected void prepareListPreference(ListPreference lp, final OnPreferenceChanged prefChangedHandler) {
        if (lp != null) {
            String value = lp.getValue();

            updateListPrefSummary(lp, value);

            lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    ListPreference lp = (ListPreference) preference;
                    String newValStr = (String) o;

                    updateListPrefSummary(lp, newValStr);

                    if (prefChangedHandler != null)
                        prefChangedHandler.run(preference, o);

                    return true;
                }
            });
        }
    }

    /**
     * Saves the current template each time the screen is left, so edits are kept without an
     * explicit save.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (preferenceTemplateManager != null) {
            preferenceTemplateManager.saveCurrentTemplate();
        }
    }

    /**
     * Static, so it can run before a settings screen exists. When the key is missing, or the id
     * stored under it is not itself a key in the same preferences, the id of default template 1
     * for the test type is committed synchronously.
     */
    public static void ensureCurrentTemplate(Context context, String currentTemplateKey, String testType) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (!hasCurrentTemplate(preferences, currentTemplateKey)) {

            String firstTemplateId = PreferenceTemplateManager.generateDefaultTemplateId(testType, 1);

            preferences.edit()
                    .putString(currentTemplateKey, firstTemplateId)
                    .commit();
        }
    }

    /**
     * Both the key and the id stored under it must be present as keys. Because of the
     * short-circuit, the second lookup happens only when the key exists.
     */
    private static boolean hasCurrentTemplate(SharedPreferences preferences, String currentTemplateKey) {

        return preferences.contains(currentTemplateKey) &&
                preferences.contains(preferences.getString(currentTemplateKey, ""));
    }
}
