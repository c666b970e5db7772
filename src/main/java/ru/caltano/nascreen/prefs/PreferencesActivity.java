package ru.caltano.nascreen.prefs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;

import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.transdata.Exporter;

/**
 * Root of the settings. It opens the system, tests and printer screens, holds the report type,
 * the order of the ears on the main screen and the probe sensitivity, and starts the export of all
 * data.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.PreferenceStyle);
		super.onCreate(savedInstanceState);
		ConfigurationUtils.setScreenOrientation(this);
		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.ns_prefs);
		Button exitBtn = (Button) this.findViewById(R.id.exitPrefsBtn);
		exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setStartActivity(R.string.prefs_system_key, SystemPreferencesActivity.class);
		setStartActivity(R.string.prefs_key_tests_settings, TestsPreferencesActivity.class);
		setStartActivity(R.string.prefs_printer_key, PrinterPreferencesActivity.class);

		prepareListPreference((ListPreference) findPreference(getString(R.string.prefs_report_type_key)), null);

		final ListPreference earsOrderPrefs = (ListPreference) findPreference(getString(R.string.prefs_ears_displayed_order_key));
		prepareListPreference(earsOrderPrefs, new Runnable() {
			@Override
			public void run() {
				// Tells the main screen to rebuild its tabs in the new order.
				earsOrderPrefs.getEditor()
						.putBoolean(getString(R.string.prefs_is_changed_ears_order_key), true)
						.commit();
			}
		});

		final EditTextPreference probeSensitivityPrefs = (EditTextPreference) findPreference(getString(R.string.prefs_probe_sensitivity_key));
		TestPreferencesActivity.PrepareDialogEditText(probeSensitivityPrefs);
		probeSensitivityPrefs.setSummary(probeSensitivityPrefs.getSharedPreferences()
				.getString(probeSensitivityPrefs.getKey(), "22.0"));
		probeSensitivityPrefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The tests parse the value as a double, so only a number is stored.
				try {
					Double.parseDouble((String) newValue);
				} catch (NumberFormatException e) {
					return false;
				}
				preference.setSummary((String) newValue);
				return true;
			}
		});

		Preference exportPrefs = findPreference(getString(R.string.prefs_export_data_key));
		exportPrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				confirmExport();
				return false;
			}
		});
	}

	private void setStartActivity(int keyId, final Class<?> activityClass) {
		Preference p = findPreference(getString(keyId));
		p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(PreferencesActivity.this, activityClass));
				return false;
			}
		});
	}

	/**
	 * Shows the chosen entry as the summary. onChanged runs when the value really changes.
	 */
	private void prepareListPreference(final ListPreference lp, final Runnable onChanged) {
		setListSummary(lp, lp.getEntry());
		lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int index = lp.findIndexOfValue((String) newValue);
				if (index >= 0) {
					setListSummary(lp, lp.getEntries()[index]);
				}
				if (onChanged != null && !newValue.equals(lp.getValue())) {
					onChanged.run();
				}
				return true;
			}
		});
	}

	/**
	 * ListPreference uses its summary as a format string, so a literal % is doubled.
	 */
	private static void setListSummary(ListPreference lp, CharSequence entry) {
		lp.setSummary(entry != null ? entry.toString().replace("%", "%%") : null);
	}

	/**
	 * Exporting all data to the selected device starts after confirmation.
	 */
	private void confirmExport() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.prefs_export_data_title);
		builder.setPositiveButton(R.string.start_export, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new Exporter(PreferencesActivity.this).execute();
			}
		});
		builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}
}
