/*
 * Calibration menu guarded by a password dialog. onCreate loads the calibration preference XML,
 * wires the exit button and immediately shows the dialog. Only a matching entry calls
 * initPreferences, which attaches click listeners that each start a calibration or verification
 * activity. It then hides entries through TestAccessHelper by test type and closes the device if
 * the NAS API has been created. A wrong entry stores an error message and reopens the dialog, and
 * Cancel finishes the activity, so the entries get no listeners unless the entry matched.
 */
package ru.caltano.nascreen.prefs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import caltano.nas.api.NasAPI;
import caltano.nas.api.NasCommon;

import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.ABRCalibrationActivity;
import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.TYMPCalibrationActivity;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.test.ETF2VerificationActivity;
import ru.caltano.nascreen.test.TestMaxPressure;

public class CalibrationPreferencesActivity extends PreferenceActivity {
    /**
     * Empty until the first wrong entry; after that, every reopened dialog shows this text as its
     * message.
     */
    String errorMessage = "";

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate so that the views created from here on use
        // it.
        setTheme( R.style.PreferenceStyle );
        super.onCreate(savedInstanceState);
        ConfigurationUtils.setScreenOrientation(this);
        addPreferencesFromResource(R.xml.calibration_preferences);
        setContentView(R.layout.ns_prefs);

        Button exitBtn = (Button) findViewById( R.id.exitPrefsBtn );
        exitBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Until the dialog succeeds, the loaded entries have no click listeners and tapping them
        // does nothing.
        showPasswordCheckDialog();
    }

    /**
     * Runs only from the dialog's OK handler after a match, so the listeners and hiding happen at
     * most once per successful entry.
     */
    private void initPreferences() {
        Preference abrCalibrationPrefs = findPreference(this.getResources().getString(R.string.prefs_abrcalibration_key));
        abrCalibrationPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent abrCalibrationIntent = new Intent(CalibrationPreferencesActivity.this, ABRCalibrationActivity.class);
                startActivity(abrCalibrationIntent);
                // Returning false leaves the click unmarked as handled, so the preference's
                // default handling still runs after the activity is started.
                return false;
            }
        });

        Preference tympCalibrationPrefs = findPreference(this.getResources().getString(R.string.prefs_tympcalibration_key));
        tympCalibrationPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent tympCalibrationIntent = new Intent(CalibrationPreferencesActivity.this, TYMPCalibrationActivity.class);
                startActivity(tympCalibrationIntent);
                return false;
            }
        });

        Preference tympHeadphonesCalibrationPrefs = findPreference(this.getResources().getString(R.string.prefs_tymp_headphones_calibration_key));
        tympHeadphonesCalibrationPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent tympCalibrationIntent = new Intent(CalibrationPreferencesActivity.this, TYMPHeadphonesCalibrationActivity.class);
                startActivity(tympCalibrationIntent);
                return false;
            }
        });

        Preference tympPressureTestPrefs = findPreference(this.getResources().getString(R.string.prefs_tymp_pressure_test_key));
        tympPressureTestPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent testPressureIntent = new Intent(CalibrationPreferencesActivity.this, TestMaxPressure.class);
                startActivity(testPressureIntent);
                return false;
            }
        });

        Preference etf2VerificationPrefs = findPreference(getString(R.string.prefs_verify_etf2_key));
        etf2VerificationPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent testEtf2PressureIntent = new Intent(CalibrationPreferencesActivity.this, ETF2VerificationActivity.class);
                startActivity(testEtf2PressureIntent);
                return false;
            }
        });

        // Each call passes a test type and the key of the entry it guards. The helper decides from
        // that type whether the entry is hidden.
        TestAccessHelper.HideUnavailablePreference(this, Exam.TestType.ABR, R.string.prefs_abrcalibration_key);
        TestAccessHelper.HideUnavailablePreference(this, Exam.TestType.TYMP, R.string.prefs_tympcalibration_key);
        TestAccessHelper.HideUnavailablePreference(this, Exam.TestType.TYMP, R.string.prefs_tymp_headphones_calibration_key);
        // The headphones entry is checked against both TYMP and AR, with one call for each type on
        // the same key.
        TestAccessHelper.HideUnavailablePreference(this, Exam.TestType.AR, R.string.prefs_tymp_headphones_calibration_key);
        TestAccessHelper.HideUnavailablePreference(this, Exam.TestType.TYMP, R.string.prefs_tymp_pressure_test_key);
        TestAccessHelper.HideUnavailablePreference(this, Exam.TestType.AR, R.string.prefs_tymp_pressure_test_key);
        TestAccessHelper.HideUnavailablePreference(this, Exam.TestType.ETF_2, R.string.prefs_verify_etf2_key);

        // the pw check has been made, close adapters
        if (NasAPI.isCreated()) {
            NasCommon nasCommon = NasAdapter.getNasCommonInterface();
            if (nasCommon != null)
                nasCommon.closeDevice();
        }
    }

    /**
     * Builds a fresh dialog on every call and calls itself again after a wrong entry, so each
     * attempt gets a new EditText.
     */
    void showPasswordCheckDialog() {
        // Kept as a char array and turned into a String only at comparison time.
        final char[] passwordCheck = { 'P', 'A', 'S', 'S', 'W', 'O', 'R', 'D' };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.calibration_password_dialog_name));

        // isEmpty is safe here because errorMessage starts as an empty string and is only
        // reassigned to a resource string.
        if (!errorMessage.isEmpty())
            builder.setMessage(errorMessage);

        final EditText passwordEditText = new EditText(this);
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(passwordEditText);
        // With cancelling disabled, back and outside taps do nothing, so the user must choose OK
        // or Cancel.
        builder.setCancelable(false);

        //Добавляем кнопки
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String enteredPassword = passwordEditText.getText().toString();
                // compareTo returns 0 only for an exact, case-sensitive match of every character.
                if (new String(passwordCheck).compareTo(enteredPassword) != 0) {
                    errorMessage = CalibrationPreferencesActivity.this.getResources().getString(R.string.calibration_password_dialog_error_message);
                    dialog.dismiss();
                    // The old dialog is dismissed first, so only one dialog is on screen at a
                    // time.
                    showPasswordCheckDialog();
                } else {
                    initPreferences();
                }
            }
        });
        builder.setNegativeButton(this.getResources().getString(R.string.calibration_password_dialog_cancel_button_name), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling leaves the whole activity, not just the dialog, since the entries are
                // unusable without a password.
                finish();
            }
        });

        //Вызываем диалоговое окно
        builder.show();
    }
}
