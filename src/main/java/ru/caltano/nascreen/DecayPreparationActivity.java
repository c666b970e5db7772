/*
 * Lets the user set up a decay test: ear side, stimulus type, intensity, probe pressure and
 * stimulus duration. onCreate reads the checkup template from the intent. initData then fills the
 * fields from the last saved settings, stored as one JSON string in default shared preferences, or
 * from defaults, and takes the peak pressure from a 226 Hz tympanometry probe when one exists.
 * initInterface binds the widgets to those fields, and their listeners keep the fields current.
 * apply saves the settings, copies them into the template and returns it with RESULT_OK, while the
 * back button returns RESULT_CANCELED with nothing saved.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.controls.ExSeekBar;
import ru.caltano.nascreen.db.ARExam;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.db.TYMPExam;
import ru.caltano.nascreen.prefs.AR_Sequances_PreferenceActivity;

public class DecayPreparationActivity extends Activity {
    private static final String TAG = "DECAY";
    /**
     * Preference key holding all last-used settings as one JSON object; the other keys name that
     * object's members.
     */
    private static final String LAST_DECAY_SETTINGS_KEY = "LAST_DECAY_SETTINGS";
    private static final String LAST_DECAY_STIM_SIDE_KEY = "STIM_SIDE";
    private static final String LAST_DECAY_PRESSURE_TYPE_KEY = "PRESSURE_TYPE";
    private static final String LAST_DECAY_PRESSURE_KEY = "PRESSURE";
    private static final String LAST_DECAY_INTENSITY_KEY = "INTENSITY";
    private static final String LAST_DECAY_STIM_TYPE_KEY = "STIM_TYPE";
    private static final String LAST_DECAY_STIM_DURATION_KEY = "STIM_DURATION";

    private CheckupTemplate checkupTemplate;
    private Patient patient;

    private ExSeekBar pressureSeekBar;
    private ExSeekBar intensitySeekBar;
    private ExSeekBar durationSeekBar;

    private TextView pressureTextView;
    private TextView intensityTextView;
    private TextView durationTextView;

    private RadioButton pressureAtPeakRB;
    private RadioButton pressure0DbRB;
    private RadioButton pressureManualRB;


    /**
     * Created with the activity on the main thread, so posted work runs there after onCreate
     * returns.
     */
    final Handler mHandler = new Handler();

    private int minPressure = -600;
    private int maxPressure = 400;

    private int currentPressure = 0;


    private int minDuration = 5;
    private int maxDuration = 30;
    private int currentStimDuration = 10;

    /**
     * -1000 is a sentinel for "no tympanometry peak"; hasPressureAtPeak tests for it, and initData
     * replaces it with a real peak when one is found.
     */
    int pressureAtPeakValue = -1000;

    /**
     * Which pressure radio button starts checked: 0 peak, 1 zero, 2 manual; saveData stores the
     * same coding.
     */
    int defaultPressureRBIndex = 0;

    private int minIntensity = 5;
    private int currentIntensity = 100;
    /**
     * Also the side spinner position; 0 is ipsilateral, and any other index makes isIpsi false.
     */
    private int stimSideIndex = 0;
    /**
     * Upper intensity limit from the checkup template; getMaxIntensity never returns more than
     * this.
     */
    private int userMaxIntensity = 100;

    private ARExam.ARStimType stimType = ARExam.ARStimType._1000Hz;

    public CheckupTemplate getCheckupTemplate() {
        return checkupTemplate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigurationUtils.setScreenOrientation(this);
        // The template must be present in the intent, because initData reads it immediately and
        // apply writes back into it.
        checkupTemplate = (CheckupTemplate)getIntent().getSerializableExtra("NASCREEN_CHECKUP_TEMPLATE");
        // initData must run first, since initInterface reads the fields it sets, such as the
        // pressure radio index and the peak value.
        initData();
        initInterface();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                //keep screen on while procedure is running
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    private boolean hasPressureAtPeak()
    {
        return pressureAtPeakValue != -1000;
    }

    private void initData() {

        // Read before the saved settings are loaded, so a saved intensity above the template's
        // limit is clamped down.
        userMaxIntensity = checkupTemplate.AR_maxIntensity;

        long patientId = Patient.getSelectedPatientId();
        // Values of -1 and below mean no patient is selected; patient then stays null and the
        // patient label remains hidden.
        if(patientId>-1) {
            patient = Patient.readFromDb(getDatabase(), patientId);
        }

        // Looked up even when no patient is selected; if no probe is returned, the peak keeps its
        // sentinel.
        TYMPExam.TYMPProbeData tymp226HzProbe = TYMP_Activity.getProbeForAR(patientId, checkupTemplate.ear, 226);

        if(tymp226HzProbe != null)     {
            // The peak is the Pressure of the point that getCompliancePoint picks from the probe's
            // curve.
            pressureAtPeakValue = TYMP_Activity.getCompliancePoint(tymp226HzProbe.getTympPoints()).Pressure;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if(sharedPreferences.contains(LAST_DECAY_SETTINGS_KEY)){
            try {
                JSONObject jsonObject = new JSONObject(sharedPreferences.getString(LAST_DECAY_SETTINGS_KEY, ""));
                stimSideIndex = jsonObject.getInt(LAST_DECAY_STIM_SIDE_KEY);
                // Stored as an enum ordinal, so it maps back by position in ARStimType.values().
                stimType = ARExam.ARStimType.values()[jsonObject.getInt(LAST_DECAY_STIM_TYPE_KEY)];
                currentIntensity = jsonObject.getInt(LAST_DECAY_INTENSITY_KEY);
                if(currentIntensity > userMaxIntensity) {
                    currentIntensity = userMaxIntensity;
                }
                defaultPressureRBIndex = jsonObject.getInt(LAST_DECAY_PRESSURE_TYPE_KEY);
                // Manual (2) restores the saved pressure. Zero (1), or a saved peak choice with no
                // peak available now, gives 0. Otherwise the current peak is used rather than a
                // saved number. Example: saved type 0 with no tympanometry data gives pressure 0
                // while defaultPressureRBIndex stays 0, and initInterface then checks the zero
                // button.
                if(defaultPressureRBIndex == 2)
                {
                    currentPressure = jsonObject.getInt(LAST_DECAY_PRESSURE_KEY);
                }
                else if(defaultPressureRBIndex == 1 || !hasPressureAtPeak()) {
                    currentPressure = 0;
                }
                else
                {
                    currentPressure = pressureAtPeakValue;
                }

                currentStimDuration = jsonObject.getInt(LAST_DECAY_STIM_DURATION_KEY);

            }
            catch (JSONException e) {
                // Members read before the failure keep their loaded values, and the rest keep
                // their field defaults.
                e.printStackTrace();
            }
        }
        else {
            // With no saved settings: ipsilateral, 1000 Hz, intensity 100 capped at the template
            // limit, peak pressure if present or else 0, and duration 10.
            setIpsi(true);
            stimType = ARExam.ARStimType._1000Hz;
            currentIntensity = 100;
            if(currentIntensity > userMaxIntensity){
                currentIntensity = userMaxIntensity;
            }
            currentPressure = hasPressureAtPeak() ? pressureAtPeakValue : 0;
            currentStimDuration = 10;
            defaultPressureRBIndex = 0;
        }
    }

    private void saveData(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(LAST_DECAY_PRESSURE_KEY, currentPressure);
            // The pressure type comes from the radio buttons, not from defaultPressureRBIndex; it
            // is manual (2) when neither the peak nor the zero button is checked.
            int pressureType = 2;
            if(pressureAtPeakRB.isChecked())
            {
                pressureType = 0;
            }
            else if(pressure0DbRB.isChecked())
            {
                pressureType = 1;
            }
            jsonObject.put(LAST_DECAY_PRESSURE_TYPE_KEY, pressureType);
            jsonObject.put(LAST_DECAY_INTENSITY_KEY, currentIntensity);
            jsonObject.put(LAST_DECAY_STIM_SIDE_KEY, stimSideIndex);
            jsonObject.put(LAST_DECAY_STIM_TYPE_KEY, stimType.ordinal());
            jsonObject.put(LAST_DECAY_STIM_DURATION_KEY, currentStimDuration);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // commit writes synchronously, so the settings are stored before apply finishes the
            // activity.
            sharedPreferences.edit().putString(LAST_DECAY_SETTINGS_KEY, jsonObject.toString()).commit();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private SQLiteDatabase getDatabase(){
        return NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
    }

    private void initInterface(){
        setContentView(R.layout.decay_preparation_activity_layout);

        TextView patientTextView = (TextView) findViewById(R.id.patientTextView);
        patientTextView.setVisibility(View.GONE);

        if(patient != null){
            patientTextView.setText(patient.getDisplayValue());
            patientTextView.setVisibility(View.VISIBLE);
        }


        pressureTextView = (TextView)findViewById(R.id.pressureTextView);


        pressureAtPeakRB = (RadioButton)findViewById(R.id.pressureAtPeakRB);
        pressure0DbRB = (RadioButton)findViewById(R.id.pressure0DbRB);
        pressureManualRB = (RadioButton)findViewById(R.id.pressureManualRB);

        // Without a peak the peak option cannot be chosen, and a saved peak choice falls through
        // to the zero button below.
        if (!hasPressureAtPeak())
            pressureAtPeakRB.setEnabled(false);

        if(defaultPressureRBIndex == 0){
            if(hasPressureAtPeak())
                pressureAtPeakRB.setChecked(true);
            else
                pressure0DbRB.setChecked(true);
        }
        else if(defaultPressureRBIndex == 1) {
            pressure0DbRB.setChecked(true);
        }
        else {
            pressureManualRB.setChecked(true);
        }

        // These listeners are attached after the initial setChecked calls, so initialisation does
        // not fire them; this matters because pressureSeekBar is only looked up further down and
        // is null until then.
        pressureAtPeakRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    // Moves the bar to the peak; the bar's value listener then updates
                    // currentPressure and the label.
                    pressureSeekBar.setValue(pressureAtPeakValue);
                }
            }
        });

        pressure0DbRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    pressureSeekBar.setValue(0);
                }
            }
        });

        pressureSeekBar = (ExSeekBar)findViewById(R.id.pressureSeekBar);
        pressureSeekBar.setMinValue(minPressure);
        pressureSeekBar.setMaxValue(maxPressure);
        pressureSeekBar.setValue(currentPressure);

        // Keeps currentPressure and its label in step with the bar; a change the bar reports as
        // coming from the user checks the manual button.
        pressureSeekBar.setValueChangedListener(new ExSeekBar.ValueChangedListener() {
            @Override
            public void OnValueChanged(int previous_value, int current_value, boolean fromUser) {
                currentPressure = current_value;
                updatePressure();
                if(fromUser) {
                    pressureManualRB.setChecked(true);
                }
            }
        });

        // Fills the pressure label once, because the initial setValue above ran before the
        // listener was attached.
        updatePressure();

        intensityTextView = (TextView)findViewById(R.id.intensityTextView);
        intensitySeekBar = (ExSeekBar)findViewById(R.id.intensitySeekBar);
        intensitySeekBar.setMinValue(minIntensity);
        // Initial maximum for the loaded side and type; onStimulSettingsChanged below recomputes
        // it and clamps currentIntensity.
        intensitySeekBar.setMaxValue(getMaxIntensity());
        intensitySeekBar.setValue(currentIntensity);

        intensitySeekBar.setValueChangedListener(new ExSeekBar.ValueChangedListener() {
            @Override
            public void OnValueChanged(int previous_value, int current_value, boolean fromUser) {
                currentIntensity = current_value;
                updateIntensity();
            }
        });

        // Called once here because the loaded intensity may exceed the limit for the current side
        // and type; it also fills the intensity label.
        onStimulSettingsChanged();

        final Spinner sideSpinner = (Spinner)findViewById(R.id.stimSideSpinner);
        // The selection is set before the listener is attached. The listener reads the position
        // from the spinner and recomputes the intensity limit for the new side.
        sideSpinner.setSelection(stimSideIndex);
        sideSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                stimSideIndex = sideSpinner.getSelectedItemPosition();
                onStimulSettingsChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        final Spinner typeSpinner = (Spinner)findViewById(R.id.stimTypeSpinner);
        // Spinner positions must follow ARStimType's order, since the position is used directly as
        // the enum ordinal in both directions.
        typeSpinner.setSelection(stimType.ordinal());
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                stimType = ARExam.ARStimType.values()[typeSpinner.getSelectedItemPosition()];
                onStimulSettingsChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        durationTextView = (TextView)findViewById(R.id.durationTextView);
        durationSeekBar = (ExSeekBar)findViewById(R.id.durationSeekBar);
        durationSeekBar.setMinValue(minDuration);
        durationSeekBar.setMaxValue(maxDuration);
        durationSeekBar.setValue(currentStimDuration);

        durationSeekBar.setValueChangedListener(new ExSeekBar.ValueChangedListener() {
            @Override
            public void OnValueChanged(int previous_value, int current_value, boolean fromUser) {
                currentStimDuration = current_value;
                updateDuration();
            }
        });

        // Fills the duration label, since the listener was attached after the initial setValue.
        updateDuration();
    }

    /**
     * The smaller of the template limit and the configured screening maximum for the current side
     * and stimulus type, converted to int.
     */
    private int getMaxIntensity(){
        double intensity = Math.min(userMaxIntensity, AR_Sequances_PreferenceActivity.getMaxScreeningIntensity(isIpsi(), stimType));
        return (int)intensity;
    }

    private void setIpsi(boolean value)
    {
        stimSideIndex = value ? 0 : 1;
    }

    private boolean isIpsi(){
        return stimSideIndex == 0;
    }

    /**
     * currentIntensity is clamped before the bar's maximum is lowered and its value set, so the
     * bar and the field agree. Example: a limit of 90 with intensity 100 leaves both at 90.
     */
    private void onStimulSettingsChanged(){
        int max = getMaxIntensity();
        if(currentIntensity > max)
            currentIntensity = max;
        intensitySeekBar.setMaxValue(max);
        intensitySeekBar.setValue(currentIntensity);
        updateIntensity();
    }

    private void updatePressure() {
        pressureTextView.setText(getResources().getString(R.string.daPa, currentPressure));
    }

    private void updateIntensity() {
        intensityTextView.setText(getResources().getString(R.string.dB, currentIntensity));
    }

    private void updateDuration() {
        durationTextView.setText(getResources().getString(R.string.sec, currentStimDuration));
    }


    /**
     * Leaves without saving the settings or returning a template.
     */
    public void onBackBtnClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Saves the settings for next time, then writes the chosen values into the template and
     * returns it under the same extra key that onCreate read.
     */
    public void apply(View view) {
        saveData();
        checkupTemplate.DECAY_ipsi = isIpsi();
        checkupTemplate.DECAY_pressure = currentPressure;
        checkupTemplate.DECAY_stimType = stimType;
        checkupTemplate.DECAY_intensity = currentIntensity;
        checkupTemplate.DECAY_stimDuration = currentStimDuration;
        Intent intent = new Intent();
        intent.putExtra("NASCREEN_CHECKUP_TEMPLATE", checkupTemplate);
        setResult(RESULT_OK, intent);
        finish();
    }
}
