/*
 * Keeps one shared, lazily built list of ABR calibration templates, sorted by template id string,
 * and turns it into ListPreference entries, a spinner adapter and confirmation dialogs.
 * getCalibrationTemplates fills the cached templateList only while it is null. The create and
 * remove paths store changes through the template object, then call invalidateTemplateList and
 * reload the list. The save dialog only invalidates, so the next read rebuilds the list. Dialog
 * callbacks refresh or finish whichever activity was registered with setABRCalibrationActivity.
 * EnsureDefaultTemplate is static and works on the stored templates directly, without touching the
 * cache.
 */
package ru.caltano.nascreen.prefs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import ru.caltano.nascreen.ABRCalibrationActivity;
import ru.caltano.nascreen.App;
import ru.caltano.nascreen.R;

public class ABRCalibrationTemplateManager {
    private final static String LOG_TAG = "ABRCalibrationTemplateManager";
    private static final String ABRCalibrationTemplateString = "ABRCalibration";
    /**
     * Single shared instance, created on the first getInstance call; its constructor already loads
     * the template list.
     */
    private static ABRCalibrationTemplateManager instance = null;
    /**
     * Activity that the dialog callbacks refresh or finish; while it is null, the dialogs only
     * change the templates.
     */
    private ABRCalibrationActivity abrCalibrationActivity = null;

    /**
     * Cached, sorted list; null means the next getCalibrationTemplates call rebuilds it from
     * ABRCalibrationTemplate.GetABRCalibrationTemplates.
     */
    protected ArrayList<ABRCalibrationTemplate> templateList = null;

    private ABRCalibrationTemplateManager() {
        getCalibrationTemplates();
    }

    /**
     * Only the creation of the instance is synchronized; the cached list itself is read and
     * replaced without locking.
     */
    public static synchronized ABRCalibrationTemplateManager getInstance() {
        if (instance == null) {
            instance = new ABRCalibrationTemplateManager();
        }
        return instance;
    }

    /**
     * Returns the cached list object itself, so callers share it. After invalidateTemplateList, a
     * reference a caller kept still points to the old list, while the field gets a new one on the
     * next call.
     */
    public ArrayList<ABRCalibrationTemplate> getCalibrationTemplates() {
        if (templateList == null) {
            templateList = new ArrayList<ABRCalibrationTemplate>();
            ArrayList<ABRCalibrationTemplate> templates = ABRCalibrationTemplate.GetABRCalibrationTemplates();

            ABRCalibrationTemplate[] templatesArray = new ABRCalibrationTemplate[templates.size()];
            templates.toArray(templatesArray);
            // Ids are compared as strings, so the order is lexicographic:
            // "ABRCalibration_template10" sorts before "ABRCalibration_template2".
            Arrays.sort(templatesArray, new Comparator<ABRCalibrationTemplate>() {
                @Override
                public int compare(ABRCalibrationTemplate lhs, ABRCalibrationTemplate rhs) {
                    return lhs.templateId.compareTo(rhs.templateId);
                }
            });

            for (int i = 0; i < templatesArray.length; i++) {
                templateList.add(templatesArray[i]);
            }
        }
        return templateList;
    }

    /**
     * Builds parallel value and label arrays with one extra leading slot. Slot 0 holds id
     * generateTemplateId(0) with the OAE probe label, and template i goes to slot i+1. With 3
     * templates both arrays have length 4.
     */
    public void updateABRTemplateEntries(ListPreference currentTemplatePreference) {
        ArrayList<ABRCalibrationTemplate> templateList = getCalibrationTemplates();
        CharSequence[] templateEntryValues = new CharSequence[templateList.size() + 1];
        CharSequence[] templateEntries = new CharSequence[templateList.size() + 1];

        templateEntryValues[0] = generateTemplateId(0);
        templateEntries[0] = App.getContext().getResources().getString(R.string.abrcalibration_stimulator_type_oaeprobe);

        for (int i = 0; i < templateList.size(); i++) {
            templateEntryValues[i + 1] = templateList.get(i).templateId;
            templateEntries[i + 1] = templateList.get(i).getName();
        }
        currentTemplatePreference.setEntryValues(templateEntryValues);
        currentTemplatePreference.setEntries(templateEntries);
    }

    /**
     * Same layout as updateABRTemplateEntries, with contra headphone settings appended after the
     * ABR templates. With 3 ABR templates and 2 contra settings the arrays have length 6: slot 0
     * is the probe, slots 1–3 are ABR and slots 4–5 are contra.
     */
    public void updateABRContraTemplateEntries(ListPreference currentTemplatePreference) {
        ArrayList<ABRCalibrationTemplate> templatesABRList = getCalibrationTemplates();
        ArrayList<HeadphonesCalibrationSettings> templatesContraList = HeadphonesCalibrationSettings.GetCalibrationTemplates(1);
        CharSequence[] templateEntryValues = new CharSequence[templatesABRList.size() + templatesContraList.size() + 1];
        CharSequence[] templateEntries = new CharSequence[templatesABRList.size() + templatesContraList.size() + 1];

        templateEntryValues[0] = generateTemplateId(0);
        templateEntries[0] = App.getContext().getResources().getString(R.string.abrcalibration_stimulator_type_oaeprobe);

        for (int i = 0; i < templatesABRList.size(); i++) {
            templateEntryValues[i + 1] = templatesABRList.get(i).templateId;
            templateEntries[i + 1] = templatesABRList.get(i).getName();
        }
        // Contra labels are the prefix, one space, then the setting's name. Their values are
        // HeadphonesCalibrationSettings keys, not ABR template ids.
        String arContraPrefix = App.getContext().getResources().getString(R.string.prefs_abr_contra_prefix);
        for (int i = 0; i < templatesContraList.size(); i++) {
            templateEntryValues[templatesABRList.size() + i + 1] = templatesContraList.get(i).GetTemplateKey();
            templateEntries[templatesABRList.size() + i + 1] = arContraPrefix + " " + templatesContraList.get(i).getName();
        }

        currentTemplatePreference.setEntryValues(templateEntryValues);
        currentTemplatePreference.setEntries(templateEntries);
    }

    /**
     * Only drops the cache; nothing is reloaded until the next getCalibrationTemplates call.
     */
    public void invalidateTemplateList() {
        templateList = null;
    }

    /**
     * For example, num 5 gives "ABRCalibration_template5". Number 0 is the OAE probe entry, and
     * ABR_PreferencesActivity uses the same string as its default.
     */
    public String generateTemplateId(int num) {
        return ABRCalibrationTemplateString + "_template" + num;
    }

    /**
     * Picks the first free numeric id starting at 4, checked against getId(). Ids 1–3 are the ones
     * EnsureDefaultTemplate writes, and 0 is the probe entry. For example, with ids 1, 2, 3, 4 and
     * 6 stored, num becomes 5. An empty or null name is replaced by the headphones resource string
     * formatted with num. All eight calibration values start at 0.
     */
    public ABRCalibrationTemplate createTemplate(String name) {
        int num = 4;
        while (containsTemplate(num)) {
            num++;
        }
        String templateId = generateTemplateId(num);

        String templateName = App.getContext().getResources().getString(R.string.abrcalibration_stimulator_type_headphones, num);
        ABRCalibrationTemplate newTemplate = new ABRCalibrationTemplate(num, TextUtils.isEmpty(name) ? templateName : name, 0, 0, 0, 0, 0, 0, 0, 0);

        // Save, invalidate and reload must run in this order so the returned template already
        // shows up in getCalibrationTemplates.
        newTemplate.saveTemplate();
        invalidateTemplateList();
        getCalibrationTemplates();
        return newTemplate;
    }

    private boolean containsTemplate(String templateId) {
        return getTemplate(templateId) != null;
    }

    private boolean containsTemplate(long templateId) {
        return getTemplate(templateId) != null;
    }

    /**
     * A null id returns null without loading the list; otherwise this is a linear scan that
     * returns the first template whose templateId matches.
     */
    public ABRCalibrationTemplate getTemplate(String templateId) {
        if (templateId != null) {
            for (ABRCalibrationTemplate template : getCalibrationTemplates()) {
                if (templateId.equals(template.templateId)) {
                    return template;
                }
            }
        }

        return null;
    }

    /**
     * Matches on the numeric getId(), not on the templateId string.
     */
    public ABRCalibrationTemplate getTemplate(long templateId) {
        for (ABRCalibrationTemplate template : getCalibrationTemplates()) {
            if (templateId == (template.getId())) {
                return template;
            }
        }

        return null;
    }

    public void setABRCalibrationActivity(ABRCalibrationActivity activity) {
        this.abrCalibrationActivity = activity;
    }

    /**
     * Returns false, and deletes nothing, for null or for a template whose getId() is not in the
     * current list. On success the cache is reloaded at once.
     */
    public boolean removeTemplate(ABRCalibrationTemplate template) {
        boolean result = false;
        if ((template != null) && (containsTemplate(template.getId()))) {
            template.removeTemplate();
            invalidateTemplateList();
            getCalibrationTemplates();
            result = true;
        }
        return result;
    }

    /**
     * The dialog is asynchronous: this method returns before the user answers. Only OK removes the
     * template and then re-runs the activity's initGUI; Cancel does nothing.
     */
    public void removeTemplate(final ABRCalibrationTemplate template, Context context) {
        final ABRCalibrationTemplate currentTemplate = template;
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(R.string.remove_template);
        alert.setMessage(context.getResources().getString(R.string.confirm_remove_template, template.getName()));
        alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                removeTemplate(currentTemplate);
                if (abrCalibrationActivity != null) {
                    abrCalibrationActivity.initGUI();
                }
            }
        });
        alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }

    /**
     * Both buttons invalidate the cache and finish the activity. Later reads therefore rebuild the
     * list from GetABRCalibrationTemplates instead of reusing cached objects, including on Cancel,
     * where nothing is saved.
     */
    public void saveTemplate(final ABRCalibrationTemplate template, Context context) {
        final ABRCalibrationTemplate currentTemplate = template;
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(R.string.save_template);
        alert.setMessage(context.getResources().getString(R.string.confirm_save_template,   template.getName()));
        alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Removing before saving replaces the stored entry with the template's current
                // in-memory values.
                currentTemplate.removeTemplate();
                currentTemplate.saveTemplate();
                invalidateTemplateList();
                if (abrCalibrationActivity != null) {
                    abrCalibrationActivity.finish();
                }
            }
        });
        alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                invalidateTemplateList();
                if (abrCalibrationActivity != null) {
                    abrCalibrationActivity.finish();
                }
            }
        });

        alert.show();
    }

    /**
     * Asks for a name; OK passes the typed text, possibly empty, to createTemplate(String), which
     * then uses the default headphones name.
     */
    public void createTemplate(Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(R.string.new_template);
        LinearLayout layout = new LinearLayout(context);

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 5, 5, 5);
        input.setLayoutParams(params);
        layout.addView(input);
        alert.setView(layout);

        alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String templateName = input.getText().toString();

                createTemplate(templateName);
                if (abrCalibrationActivity != null) {
                    abrCalibrationActivity.initGUI();
                }
            }
        });

        alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        // The listeners below need the Dialog that show() returns; AlertDialog.getButton only
        // returns the button once the dialog has been shown.
        final Dialog dialog = alert.show();
//        edit text change focus event
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Whenever the field gains focus, the window is told to keep the soft keyboard
                    // visible.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
//        Enter key presses the positive button
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Reacting only to ACTION_DOWN makes one Enter press click OK once rather than on
                // both down and up. Returning true consumes the key so the EditText does not
                // insert a newline.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    Button btn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    btn.performClick();
                    result = true;
                }
                return result;
            }
        });
    }

    /**
     * The adapter wraps the list object cached at this moment, so after the templates change a new
     * adapter is needed to show them.
     */
    public SpinnerAdapter getSpinnerAdapter(Context context) {
        ArrayAdapter<ABRCalibrationTemplate> adapter = new ArrayAdapter<ABRCalibrationTemplate>(context, android.R.layout.simple_spinner_item, getCalibrationTemplates());

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        return adapter;
    }

    /**
     * Builds the same key format as generateTemplateId, without needing the instance.
     */
    private static String GetTemplateKey(int templateId) {
        return "ABRCalibration_template" + templateId;
    }

    /**
     * Reads the stored templates directly and saves each factory template (ER-3C id 1, TDH-39 id
     * 2, HDA-280 id 3) when no stored name contains that text. For example, stored names "ER-3C"
     * and "My TDH-39 copy" lead to only HDA-280 being added. A null list adds nothing. The
     * singleton's cache is not invalidated, so an already built list does not show the additions.
     */
    public static void EnsureDefaultTemplate() {

        ArrayList<ABRCalibrationTemplate> templates = ABRCalibrationTemplate.GetABRCalibrationTemplates();
        boolean hasER3C = false;
        boolean hasTDH39 = false;
        boolean hasHDA280 = false;

        if (templates != null) {
            for (int templatesNum = 0; templatesNum < templates.size(); templatesNum++) {
                ABRCalibrationTemplate curTemplate = templates.get(templatesNum);
                if (curTemplate.getName().contains("ER-3C")) {
                    hasER3C = true;
                }
                if (curTemplate.getName().contains("TDH-39")) {
                    hasTDH39 = true;
                }
                if (curTemplate.getName().contains("HDA-280")) {
                    hasHDA280 = true;
                }
            }
            if (templates.size() == 0 || !hasER3C) {
                ABRCalibrationTemplate er3c_template = new ABRCalibrationTemplate(1, "ER-3C", -28, -28, -32, -32, 35, 35, 32, 32);
                er3c_template.saveTemplate();
            }
            if (templates.size() == 0 || !hasTDH39) {
                ABRCalibrationTemplate tdh39_template = new ABRCalibrationTemplate(2, "TDH-39", -28, -28, -32, -32, 31, 31, 28, 28);
                tdh39_template.saveTemplate();
            }
            if (templates.size() == 0 || !hasHDA280) {
                ABRCalibrationTemplate hda280_template = new ABRCalibrationTemplate(3, "HDA-280", -34, -34, -36, -36, 32, 32, 30, 30);
                hda280_template.saveTemplate();
            }
        }
    }


}
