/*
 * Lets the user choose tympanometry probe settings (probe signal frequency, start and stop
 * pressure, auto-stop) and returns them to the calling activity. The starting values come from the
 * last saved JSON in default shared preferences, or from the checkup template passed in the intent
 * when nothing is saved yet. initData fills the fields before initInterface builds the widgets,
 * and each widget listener writes back to those same fields. apply saves the fields and returns
 * them as a TYMPExam.TYMPProbeSettings extra with RESULT_OK, while the back button returns
 * RESULT_CANCELED without saving.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.controls.ExSeekBar;
import ru.caltano.nascreen.db.TYMPExam;

public class TympProbeSettingsActivity extends Activity {
    /**
     * Keys used both for the single preferences entry and for the fields inside the JSON string
     * stored under it.
     */
    private static final String
            LAST_TYMP_PROBE_SETTINGS_KEY = "LAST_TYMP_PROBE_SETTINGS",
            LAST_TYMP_PROBE_SIGNAL_FREQ_KEY = "LAST_TYMP_PROBE_SIGNAL_FREQ",
            LAST_TYMP_PROBE_START_PRESSURE_KEY = "LAST_TYMP_PROBE_START_PRESSURE",
            LAST_TYMP_PROBE_STOP_PRESSURE_KEY = "LAST_TYMP_PROBE_STOP_PRESSURE",
            LAST_TYMP_PROBE_PRESSURE_SPEED_KEY = "LAST_TYMP_PROBE_PRESSURE_SPEED",
            LAST_TYMP_PROBE_AUTOSTOP_KEY = "LAST_TYMP_PROBE_AUTOSTOP";

    private static final String LOG_TAG = TympProbeSettingsActivity.class.getSimpleName();

    private CheckupTemplate checkupTemplate;
    public CheckupTemplate getCheckupTemplate() {
        return checkupTemplate;
    }


    RadioButton standartRangeRB, extendedRangeRB, dummyRangeRB;
    ExSeekBar startPressureSeekBar, stopPressureSeekBar;
    TextView startPressureTextView, stopPressureTextView;
    final Handler mHandler = new Handler();

    /**
     * Pressure limits for the seek bars. startPressure 400 with stopPressure -600 is treated as
     * the extended range.
     */
    private int
            maxPressure = 400,
            minPressure = -600,
            signalFreq = 226,
            startPressure = 200,
            stopPressure = -400,
            pressureSpeed = 250;
    private boolean autoStop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigurationUtils.setScreenOrientation(this);

        // The template must be in the intent. initData reads it in both branches.
        checkupTemplate = (CheckupTemplate) getIntent().getSerializableExtra("NASCREEN_CHECKUP_TEMPLATE");

        initData();
        initInterface();

        // Posted to the main looper, so the window flag is added only after onCreate has returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Keep the screen on
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Saved settings take priority over the template. Pressure speed is taken from the template in
     * both branches.
     */
    private void initData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs.contains(LAST_TYMP_PROBE_SETTINGS_KEY)){
            // If a key is missing, getInt or getBoolean throws, so fields assigned before the
            // failure keep their new values and the rest keep their defaults.
            try {
                JSONObject json = new JSONObject(prefs.getString(LAST_TYMP_PROBE_SETTINGS_KEY, ""));
                signalFreq = json.getInt(LAST_TYMP_PROBE_SIGNAL_FREQ_KEY);
                startPressure = json.getInt(LAST_TYMP_PROBE_START_PRESSURE_KEY);
                stopPressure = json.getInt(LAST_TYMP_PROBE_STOP_PRESSURE_KEY);
                pressureSpeed = checkupTemplate.TYMP_pressure_speed;
                autoStop = json.getBoolean(LAST_TYMP_PROBE_AUTOSTOP_KEY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            signalFreq = checkupTemplate.TYMP_signal_freq;
            startPressure = checkupTemplate.TYMP_start_pressure;
            stopPressure = checkupTemplate.TYMP_stop_pressure;
            pressureSpeed = checkupTemplate.TYMP_pressure_speed;
        }
    }

    /**
     * commit writes synchronously, so the values are stored before apply calls finish.
     */
    private void saveData() {
        JSONObject json = new JSONObject();
        try {
            json.put(LAST_TYMP_PROBE_SIGNAL_FREQ_KEY, signalFreq);
            json.put(LAST_TYMP_PROBE_START_PRESSURE_KEY, startPressure);
            json.put(LAST_TYMP_PROBE_STOP_PRESSURE_KEY, stopPressure);
            json.put(LAST_TYMP_PROBE_PRESSURE_SPEED_KEY, pressureSpeed);
            json.put(LAST_TYMP_PROBE_AUTOSTOP_KEY, autoStop);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putString(LAST_TYMP_PROBE_SETTINGS_KEY, json.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initInterface(){
        setContentView(R.layout.tymp_probe_settings);

        final Spinner sideSpinner = findViewById(R.id.signalFreqSpinner);
        // The spinner entries are assumed to be in the order 226, 678, 800, 1000 Hz, which matches
        // the two index mapping methods below.
        sideSpinner.setSelection(getSignalFreqIndex());
        sideSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setSignalFreqIndex(sideSpinner.getSelectedItemPosition());
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        standartRangeRB = findViewById(R.id.standartRangeRB);
        extendedRangeRB = findViewById(R.id.extendedRangeRB);
        dummyRangeRB = findViewById(R.id.dummyRangeRB);

        // These listeners use the seek bar fields only when they fire. Those fields are assigned
        // further down, before updatePressureValues first checks a radio button.
        standartRangeRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    startPressureSeekBar.setValue(200);
                    stopPressureSeekBar.setValue(-400);
                }
            }
        });
        extendedRangeRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    startPressureSeekBar.setValue(400);
                    stopPressureSeekBar.setValue(-600);
                }
            }
        });

        startPressureTextView = findViewById(R.id.startPressureTextView);
        stopPressureTextView = findViewById(R.id.stopPressureTextView);

        // The bounds are set before the loaded values are passed in, so each bar already has its
        // range.
        startPressureSeekBar = findViewById(R.id.startPressureSeekBar);
        stopPressureSeekBar = findViewById(R.id.stopPressureSeekBar);
        updatePressureRange();
        startPressureSeekBar.setValue(startPressure);
        startPressureSeekBar.setValueChangedListener(new ExSeekBar.ValueChangedListener() {
            @Override
            public void OnValueChanged(int prevValue, int newValue, boolean fromUser) {
                startPressure = newValue;
                // The bounds are recomputed only for user moves, because each bar's limit depends
                // on the other bar's current value.
                if(fromUser)
                    updatePressureRange();
                updatePressureValues();
            }
        });
        stopPressureSeekBar.setValue(stopPressure);
        stopPressureSeekBar.setValueChangedListener(new ExSeekBar.ValueChangedListener() {
            @Override
            public void OnValueChanged(int prevValue, int newValue, boolean fromUser) {
                stopPressure = newValue;
                if(fromUser)
                    updatePressureRange();
                updatePressureValues();
            }
        });
        updatePressureValues();

        CheckBox autoStopCheckBox = findViewById(R.id.autoStopCheckBox);
        autoStopCheckBox.setChecked(autoStop);
        autoStopCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                autoStop = isChecked;
            }
        });
    }

    /**
     * The start bar spans from max(stop, 0) to 400 and the stop bar from -600 to min(start, 0).
     * For example, start 200 and stop -400 give a start range of 0..400 and a stop range of
     * -600..0, so start stays at or above zero and at or above stop.
     */
    private void updatePressureRange(){
        startPressureSeekBar.setMaxValue(maxPressure);
        stopPressureSeekBar.setMinValue(minPressure);

        startPressureSeekBar.setMinValue(getMinStartPressure());
        stopPressureSeekBar.setMaxValue(getMaxStopPressure());
    }

    /**
     * Refreshes both labels and then selects the radio button that matches the current pair. Any
     * pair that is neither 200/-400 nor 400/-600 checks the third button.
     */
    private void updatePressureValues(){
        startPressureTextView.setText(getResources().getString(R.string.daPa, startPressure));
        stopPressureTextView.setText(getResources().getString(R.string.daPa, stopPressure));

        if(startPressure == 200 && stopPressure == -400){
            standartRangeRB.setChecked(true);
        }else if(startPressure == maxPressure && stopPressure == minPressure){
            extendedRangeRB.setChecked(true);
        }else{
            dummyRangeRB.setChecked(true);
        }
    }

    private int getMinStartPressure(){
        return Math.max(stopPressure, 0);
    }

    private int getMaxStopPressure(){
        return Math.min(startPressure, 0);
    }

    /**
     * Any frequency outside the four known values maps to index 0.
     */
    private int getSignalFreqIndex(){
        int index = 0;
        switch (signalFreq) {
            case 226:
                index = 0;
                break;
            case 678:
                index = 1;
                break;
            case 800:
                index = 2;
                break;
            case 1000:
                index = 3;
                break;
        }
        return index;
    }

    /**
     * An unknown index falls back to 226 Hz, so applying getSignalFreqIndex and then this method
     * always gives one of the four frequencies.
     */
    private void setSignalFreqIndex(int index){
        switch (index) {
            case 0:
                signalFreq = 226;
                break;
            case 1:
                signalFreq = 678;
                break;
            case 2:
                signalFreq = 800;
                break;
            case 3:
                signalFreq = 1000;
                break;
            default:
                signalFreq = 226;
                break;
        }
    }

    public void onBackBtnClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Only values stored in the fields are returned. Changes made here persist for the next time
     * the screen opens.
     */
    public void apply(View view) {
        saveData();
        TYMPExam.TYMPProbeSettings probeSettings = new TYMPExam.TYMPProbeSettings(startPressure, stopPressure, pressureSpeed, signalFreq, autoStop);
        Intent data = new Intent();
        data.putExtra("PROBE_SETTINGS", probeSettings);
        setResult(RESULT_OK, data);
        finish();
    }
}
