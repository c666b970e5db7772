/*
 * Builds the system settings screen: it loads the preference entries from XML, then gives each
 * entry a click handler that opens an Android settings screen or one of the app's own settings
 * activities. Two entries depend on the probe: when ProbeAPI reports a known SMART device, the
 * ABR-channel test entry stays and key import is removed, and otherwise the reverse. Key import
 * starts a file chooser whose result comes back through onActivityResult under FILE_SELECT_CODE,
 * where the chosen path is checked and handed to TestAccessHelper. Factory settings open only
 * after a password dialog whose input hash matches the stored one.
 */
package ru.caltano.nascreen.prefs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;

import caltano.nas.api.ProbeAPI;

import ru.caltano.nascreen.App;
import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.NAScreen2012Activity;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.test.TestABRChannel;

public class SystemPreferencesActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConfigurationUtils.setScreenOrientation(this);
		// Preferences must be loaded before the findPreference calls below. Each lookup is
		// dereferenced without a null check, so every key used here must exist in
		// system_preferences.
		addPreferencesFromResource(R.xml.system_preferences);
		// With PreferenceActivity this layout must contain a list with the id android.R.id.list to
		// host the entries loaded above, plus the exit button found next.
		setContentView(R.layout.ns_prefs);
		Button exitBtn = (Button)this.findViewById(R.id.exitPrefsBtn);
		exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Preference dateTimePrefs = findPreference(getResources().getString(R.string.prefs_datetime_key));
		dateTimePrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivityForResult(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS), 0);
				// Each click handler returns false, so the click is not reported as consumed and
				// the framework's default handling for the preference still runs.
				return false;
			}
		});
		
		Preference screenPrefs = findPreference(getResources().getString(R.string.prefs_screen_key));
		screenPrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivityForResult(new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS), 1);
				return false;
			}
		});
		
		final Preference langPrefs = findPreference(getResources().getString(R.string.prefs_language_key));
		// The summary shows the display name of the default locale's language, read here and again
		// on each click.
		langPrefs.setSummary(java.util.Locale.getDefault().getDisplayLanguage());
		langPrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCALE_SETTINGS), 2);
				langPrefs.setSummary(java.util.Locale.getDefault().getDisplayLanguage());
				return false;
			}
		});
		
		final Preference inputLangPrefs = findPreference(getResources().getString(R.string.prefs_input_language_key));
		inputLangPrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivityForResult(new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS), 3);
				return false;
			}
		});
		
		Preference testabrPrefs = findPreference(getResources().getString(R.string.prefs_testabr_key));
		// The ABR-channel test entry is kept only for a device that ProbeAPI reports as both known
		// and SMART. For any other device it is removed from the screen, so it never gets a
		// handler.
		if (ProbeAPI.isDeviceKnown() && ProbeAPI.isDeviceSMART()){
			testabrPrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent testabrIntent = new Intent(SystemPreferencesActivity.this, TestABRChannel.class);
					startActivity(testabrIntent);
					return false;
				}
			});			
		}else{
			getPreferenceScreen().removePreference(testabrPrefs);
		}
		
		
		Preference checkProbePrefs = findPreference(getResources().getString(R.string.prefs_check_probe_key));
		checkProbePrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent checkProbeIntent = new Intent(SystemPreferencesActivity.this, CheckProbeActivity.class);
				startActivity(checkProbeIntent);
				return false;
			}
		});
		
		
		Preference calibrationPrefs = findPreference(getResources().getString(R.string.prefs_calibration_key));
		calibrationPrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent calibrationIntent = new Intent(SystemPreferencesActivity.this, CalibrationPreferencesActivity.class);
				startActivity(calibrationIntent);
				return false;
			}
		});
		

		Preference factoryPrefs = findPreference(getResources().getString(R.string.prefs_factory_key));
		factoryPrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startFactorySettingsByPassword();
				return false;
			}
		});

		Preference tympDailyCalibrationPrefs = findPreference(getResources().getString(R.string.tymp_daily_calibration_key));
		tympDailyCalibrationPrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent tympCalibrationIntent = new Intent(SystemPreferencesActivity.this, TYMPDailyCalibrationActivity.class);
				startActivity(tympCalibrationIntent);
				return false;
			}
		});		
			// Uses the same string resource key as the lookup above, so it refers to the entry
			// that was just given a listener.
			TestAccessHelper.HideUnavailablePreference(this, Exam.TestType.TYMP, R.string.tymp_daily_calibration_key);
		
		// This entry, the import entry and the about entry are found by literal keys rather than
		// string resources, so those literals must match the keys in the XML.
		Preference dbSettingsPrefs = findPreference("db_prefs_key");
		dbSettingsPrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent dbSettingsIntent = new Intent(SystemPreferencesActivity.this, DBPreferencesActivity.class);
				startActivity(dbSettingsIntent);
				return false;
			}
		});
		
		Preference importKeyPrefs = findPreference("import_key");
		// This is the inverse of the ABR-channel condition: key-file import is offered only when
		// the probe is not a known SMART device.
		if (ProbeAPI.isDeviceKnown() && ProbeAPI.isDeviceSMART()) {
			getPreferenceScreen().removePreference(importKeyPrefs);		
		}else{
			importKeyPrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					importKeyFile();
					return false;
				}
			});
		}
		
		Preference dataExportSettingsPrefs = findPreference(getResources().getString(R.string.prefs_export_settings_key));
		dataExportSettingsPrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SystemPreferencesActivity.this, DataExportPreferencesActivity.class));
				return false;
			}
		});
		
		Preference aboutPrefs = this.findPreference("about_key");
		aboutPrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent aboutIntent = new Intent(SystemPreferencesActivity.this, AboutActivity.class);
				startActivity(aboutIntent);
				return false;
			}
		});
	}
	
	private void importKeyFile() {
		showFileChooser();
	}
	
	/**
	 * Request code under which showFileChooser starts the chooser; onActivityResult matches on it
	 * to handle the picked key file.
	 */
	private final static int FILE_SELECT_CODE = 0;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case FILE_SELECT_CODE:
			// Only an OK result is processed. A cancelled pick falls through to the superclass
			// call.
			if (resultCode == RESULT_OK) {
				// Get the Uri of the selected file
				Uri uri = data.getData();
				// getPath yields a file-system path or null. A null path, for example from an
				// unsupported URI scheme, skips the write but still sets isTestsOutdated below.
				String path = getPath(this, uri);
				if(path!=null){
					// The extension check is case-insensitive, so "KEY.NSKEY" passes. Any other
					// name shows a toast, and the break leaves the switch without setting the
					// outdated flag, while the super call still runs.
					if(!path.toLowerCase().endsWith(".nskey")){
						Toast.makeText(App.getContext(), getString(R.string.wrong_file_selected), Toast.LENGTH_LONG)
							.show();
						break;
						
					}
					TestAccessHelper.WriteTestsAvailability(path);	
				}
				NAScreen2012Activity.isTestsOutdated = true;
			}
			break;

		default:
			break;
		}
	
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showFileChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*"); 
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
		    startActivityForResult(
		            Intent.createChooser(intent, getString(R.string.select_key_title)),
		            FILE_SELECT_CODE);
		    
		} catch (android.content.ActivityNotFoundException ex) {
		    // When no app can handle the chooser intent, a toast asks for a file manager instead
		    // of letting the exception escape.
		    Toast.makeText(this, getString(R.string.install_file_manager), 
		            Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Resolves a chosen URI to a file path. For content URIs it queries the MediaStore DATA column
	 * and reads the first row, and for file URIs it takes the URI path. Any other scheme, a null
	 * cursor or an empty result gives null. getColumnIndexOrThrow throws IllegalArgumentException
	 * when the provider has no such column.
	 */
	private static String getPath(Context context, Uri uri) {
		String path = null;
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst()) {
					path = cursor.getString(column_index);
					cursor.close();					
				}
			}
		}else if ("file".equalsIgnoreCase(uri.getScheme())) {
			path = uri.getPath();
		}
		return path;
	}
	
	/**
	 * Shows a password dialog guarding the factory settings. The entered text is hashed with
	 * FactoryPreferencesActivity.MD5 and compared with the stored hash, and only a match opens
	 * FactoryPreferencesActivity.
	 */
	private void startFactorySettingsByPassword() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.password);

		LinearLayout layout = new LinearLayout(this);
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// Masks the typed characters while keeping a plain text input type.
		input.setTransformationMethod(new PasswordTransformationMethod());
		TableRow.LayoutParams params = new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(5, 5, 5, 5);
		input.setLayoutParams(params);
		layout.addView(input);
		alert.setView(layout);
		
		alert.setPositiveButton(R.string.ok_button, new Dialog.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
                String pass = input.getText().toString();
                if(FactoryPreferencesActivity.MD5(pass).equals(FactoryPreferencesActivity.GetFactorySettingsPassMD5()))
                { 
                		Intent intent = new Intent(SystemPreferencesActivity.this, FactoryPreferencesActivity.class);
                		startActivityForResult(intent, 3);
                }
				else
					Toast.makeText(getApplicationContext() , R.string.invalid_password, 1000).show();
		    }
		});

		alert.setNegativeButton(R.string.cancel_button, new Dialog.OnClickListener() {
			// The listener is empty, so pressing the button only closes the dialog by default.
			public void onClick(DialogInterface dialog, int which) {
			}
		});
			
		// show() must come before the listeners below, because they reach the live dialog's window
		// and its positive button, which exist only once the dialog is shown.
		final Dialog dialog = alert.show();

		
		input.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Forces the soft keyboard to stay visible while the password field has focus.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
				
			}		
		});
		
		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key-down submits the password like the OK button, and returning true
				// consumes the event so the EditText does not also receive the key.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					Button btn = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
					btn.performClick();				
					return true;
				}
				return false;
			}
		});		
	}	
}
