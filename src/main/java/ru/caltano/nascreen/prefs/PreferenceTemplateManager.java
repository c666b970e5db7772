package ru.caltano.nascreen.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import ru.caltano.nascreen.R;

/**
 * Keeps the templates of one test type for a settings screen. The screen's preferences are the
 * working copy of the current template: choosing a template loads it into them, and
 * saveCurrentTemplate writes them back. Built-in (default) templates are shown read-only and are
 * never written.
 * <p>
 * Template ids are preference keys: TYPE_DEFAULT_TEMPLATE_n for built-in templates and
 * TYPE_TEMPLATE_n for user templates, with n a number. A key belongs to a type only when the rest
 * after the type is exactly one of these forms, so "TYMP" never takes "TYMP_AR" templates.
 */
public class PreferenceTemplateManager {
	private static final String DEFAULT_TEMPLATE_MARK = "_DEFAULT_TEMPLATE_";
	private static final String USER_TEMPLATE_MARK = "_TEMPLATE_";

	private final String type;
	private final String currentTemplateKey;
	private final SharedPreferences sharedPreferences;
	private final ListPreference currentTemplatePref;
	/** Preferences of the screen, without the current template list. */
	private final ArrayList<Preference> preferences = new ArrayList<Preference>();
	/** Keys stored in the templates: the screen's values except the ignored keys. */
	private final ArrayList<String> workKeys = new ArrayList<String>();
	private ArrayList<PreferenceTemplate> templates;
	private PreferenceTemplate currentTemplate;

	public PreferenceTemplateManager(String type, String currentTemplateKey, PreferenceScreen preferenceScreen,
									 ArrayList<String> ignoreKeys) {
		this.type = type;
		this.currentTemplateKey = currentTemplateKey;
		this.sharedPreferences = preferenceScreen.getSharedPreferences();
		this.currentTemplatePref = (ListPreference) preferenceScreen.findPreference(currentTemplateKey);

		collectPreferences(preferenceScreen, ignoreKeys);
		// The AR sequences have no preference on the screen; their editor writes the key directly.
		if (TYMP_AR_PreferencesActivity.TYPE_STRING.equals(type)) {
			workKeys.add(TYMP_AR_PreferencesActivity.SEQUENCES_KEY);
		}

		updateTemplateList();
		currentTemplate = getTemplate(sharedPreferences.getString(currentTemplateKey, null));
		if (currentTemplate != null) {
			currentTemplate.loadTemplate(sharedPreferences);
		}
		refreshPreferences();
	}

	private void collectPreferences(PreferenceGroup group, ArrayList<String> ignoreKeys) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (p instanceof PreferenceGroup) {
				collectPreferences((PreferenceGroup) p, ignoreKeys);
			} else if (p.getKey() != null && !p.getKey().equals(currentTemplateKey)
					&& (p instanceof DialogPreference || p instanceof TwoStatePreference)) {
				preferences.add(p);
				if (ignoreKeys == null || !ignoreKeys.contains(p.getKey())) {
					workKeys.add(p.getKey());
				}
			}
		}
	}

	/**
	 * Rereads the templates and puts them into the current template list.
	 */
	private void updateTemplateList() {
		templates = getPreferenceTemplates(type, sharedPreferences, workKeys);
		CharSequence[] entries = new CharSequence[templates.size()];
		CharSequence[] entryValues = new CharSequence[templates.size()];
		for (int i = 0; i < templates.size(); i++) {
			entries[i] = templates.get(i).GetName();
			entryValues[i] = templates.get(i).templateId;
		}
		currentTemplatePref.setEntries(entries);
		currentTemplatePref.setEntryValues(entryValues);
	}

	/**
	 * Shows the stored values in the preferences and runs their change listeners, which set the
	 * summaries. The preferences are editable only for a user template.
	 */
	private void refreshPreferences() {
		Map<String, ?> values = sharedPreferences.getAll();
		ArrayList<Preference> changed = new ArrayList<Preference>();
		for (Preference p : preferences) {
			Object value = values.get(p.getKey());
			// A template stores "" for a value that was missing when it was saved.
			if (!workKeys.contains(p.getKey()) || value == null || "".equals(value)) {
				continue;
			}
			if (p instanceof TwoStatePreference && value instanceof Boolean) {
				((TwoStatePreference) p).setChecked((Boolean) value);
			} else if (p instanceof EditTextPreference && value instanceof String) {
				((EditTextPreference) p).setText((String) value);
			} else if (p instanceof ListPreference && value instanceof String) {
				((ListPreference) p).setValue((String) value);
			} else {
				continue;
			}
			changed.add(p);
		}

		boolean editable = currentTemplate != null && !currentTemplate.isDefault;
		for (Preference p : preferences) {
			p.setEnabled(editable);
		}

		// All values are in place before any listener runs, as some listeners read other
		// preferences.
		for (Preference p : changed) {
			Preference.OnPreferenceChangeListener listener = p.getOnPreferenceChangeListener();
			if (listener != null) {
				listener.onPreferenceChange(p, values.get(p.getKey()));
			}
		}
	}

	public PreferenceTemplate getTemplate(String templateId) {
		if (templateId != null) {
			for (PreferenceTemplate template : templates) {
				if (templateId.equals(template.templateId)) {
					return template;
				}
			}
		}
		return null;
	}

	public PreferenceTemplate getCurrentTemplate() {
		return currentTemplate;
	}

	/**
	 * Keeps the edits of the template being left, then loads the chosen one.
	 */
	public void onCurrentTemplateChangedByUser(String newTemplateId) {
		saveCurrentTemplate();
		currentTemplate = getTemplate(newTemplateId);
		sharedPreferences.edit().putString(currentTemplateKey, newTemplateId).commit();
		if (currentTemplate != null) {
			currentTemplate.loadTemplate(sharedPreferences);
		}
		refreshPreferences();
	}

	/**
	 * Built-in templates are left as they are.
	 */
	public void saveCurrentTemplate() {
		if (currentTemplate != null && !currentTemplate.isDefault) {
			currentTemplate.saveTemplate(sharedPreferences);
		}
	}

	/**
	 * Selects a template through the list's change listener, as if the user had picked it, so the
	 * screen updates as it does then.
	 */
	private void selectTemplate(String templateId) {
		Preference.OnPreferenceChangeListener listener = currentTemplatePref.getOnPreferenceChangeListener();
		if (listener != null) {
			listener.onPreferenceChange(currentTemplatePref, templateId);
		} else {
			onCurrentTemplateChangedByUser(templateId);
		}
		currentTemplatePref.setValue(templateId);
	}

	/**
	 * Asks for a name, then stores the current values as a new user template and makes it current.
	 * An empty name is replaced by the dialog title.
	 */
	public void createTemplate(final Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.new_template);

		LinearLayout layout = new LinearLayout(activity);
		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		params.setMargins(5, 5, 5, 5);
		input.setLayoutParams(params);
		layout.addView(input);
		alert.setView(layout);

		alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = input.getText().toString().trim();
				if (name.length() == 0) {
					name = activity.getString(R.string.new_template);
				}
				saveCurrentTemplate();

				int num = 1;
				while (sharedPreferences.contains(type + USER_TEMPLATE_MARK + num)) {
					num++;
				}
				PreferenceTemplate template = new PreferenceTemplate(type + USER_TEMPLATE_MARK + num, name, false, workKeys);
				template.saveTemplate(sharedPreferences);

				updateTemplateList();
				selectTemplate(template.templateId);
			}
		});
		alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		final Dialog dialog = alert.show();
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		// Enter presses OK once, on key down.
		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					Button btn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
					btn.performClick();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Asks for confirmation, removes the current user template and makes the first template
	 * current. Built-in templates are not removed.
	 */
	public void removeTemplate(Activity activity) {
		final PreferenceTemplate template = currentTemplate;
		if (template == null || template.isDefault) {
			return;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.remove_template);
		alert.setMessage(activity.getString(R.string.confirm_remove_template, template.GetName()));
		alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				template.removeTemplate(sharedPreferences);
				// Cleared first, so that switching away does not save the removed template again.
				currentTemplate = null;
				updateTemplateList();
				if (!templates.isEmpty()) {
					selectTemplate(templates.get(0).templateId);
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
	 * For example ("TYMP", 1) gives "TYMP_DEFAULT_TEMPLATE_1".
	 */
	public static String generateDefaultTemplateId(String type, int index) {
		return type + DEFAULT_TEMPLATE_MARK + index;
	}

	public static ArrayList<PreferenceTemplate> getPreferenceTemplates(String type, SharedPreferences sharedPreferences) {
		return getPreferenceTemplates(type, sharedPreferences, null);
	}

	/**
	 * Built-in templates first, numbered from 1 up to the first gap as clearDefaultTemplates counts
	 * them, then the user templates by number.
	 */
	private static ArrayList<PreferenceTemplate> getPreferenceTemplates(String type, SharedPreferences sharedPreferences,
																		ArrayList<String> workKeys) {
		ArrayList<PreferenceTemplate> result = new ArrayList<PreferenceTemplate>();
		for (int i = 1; sharedPreferences.contains(generateDefaultTemplateId(type, i)); i++) {
			result.add(new PreferenceTemplate(generateDefaultTemplateId(type, i), sharedPreferences, workKeys));
		}

		String prefix = type + USER_TEMPLATE_MARK;
		ArrayList<Integer> numbers = new ArrayList<Integer>();
		for (String key : sharedPreferences.getAll().keySet()) {
			if (key.startsWith(prefix) && key.length() > prefix.length()
					&& key.substring(prefix.length()).matches("[0-9]+")) {
				numbers.add(Integer.valueOf(key.substring(prefix.length())));
			}
		}
		Collections.sort(numbers);
		for (Integer num : numbers) {
			result.add(new PreferenceTemplate(prefix + num, sharedPreferences, workKeys));
		}
		return result;
	}

	/**
	 * The first template of the type with this name, or null.
	 */
	public static PreferenceTemplate getTemplateByName(String name, String type, SharedPreferences sharedPreferences) {
		for (PreferenceTemplate template : getPreferenceTemplates(type, sharedPreferences)) {
			if (template.GetName().equals(name)) {
				return template;
			}
		}
		return null;
	}
}
