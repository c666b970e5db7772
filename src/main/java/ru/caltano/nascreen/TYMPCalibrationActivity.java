/*
 * Runs a tympanometry calibration screen. The user picks a stimulus frequency (226, 678, 800 or
 * 1000 Hz) or no stimulus, steps that frequency's calibration coefficient up or down by 5%, and
 * sets a microphone coefficient with a slider. All values are kept in one lazily created
 * TYMPCalibrationTemplate, and each change is sent to the unit through NasAdapter's setKoeff, with
 * the frequency sent through setTympFreq. The deviceStarted flag pairs startDevice with
 * stopDevice: choosing a frequency closes and reopens the device with that frequency, while No
 * Stim, the exit button and onDestroy close it.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import caltano.nas.api.inThreadCallback;

import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.controls.ExSeekBar;
import ru.caltano.nascreen.prefs.TYMPCalibrationTemplate;

public class TYMPCalibrationActivity extends Activity {
    private final static String LOG_TAG = "TYMPCalibrationActivity";
    private final static int CALIBRATION_INTENSITY = 80;
    /**
     * Slider bounds for the microphone coefficient in thousandths. The stored coefficient is the
     * slider value times 1000, so this range maps to 200000..2000000.
     */
    private final static int minMIC = 200;
    private final static int maxMIC = 2000;

    /**
     * Set by the first exit press so that repeated taps before the activity finishes do not call
     * stopDevice and finish again.
     */
    private boolean alreadyPressed = false;

    /**
     * True between a successful startDevice and the next stopDevice. Both methods check it, so a
     * second start or stop is a no-op.
     */
    private boolean deviceStarted = false;

    protected Spinner currentTemplateSpinner;
    protected Button removeTemplateBtn;
    protected Button createTemplateBtn;
    protected Button exitBtn;

    protected RadioButton noStimRadioBtn;
    protected RadioButton f226RadioBtn;
    protected RadioButton f678RadioBtn;
    protected RadioButton f800RadioBtn;
    protected RadioButton f1000RadioBtn;

    protected Button plusBtn;
    protected Button minusBtn;

    protected TextView calibrationCoeffTextView;
    protected TextView micCoeffTextView;

    protected Button plusMIC;
    protected Button minusMIC;

    /**
     * Passed to startInThread as the receiver for the device input thread. Its methods do nothing,
     * so incoming buffers are not used by this screen.
     */
    private Callback cb = new Callback();

    private ExSeekBar sb;

    /**
     * Holds every coefficient edited here. It is created on first use by getCurrentTemplate and is
     * never reset while the activity lives.
     */
    private TYMPCalibrationTemplate template = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i(LOG_TAG, "onCreate");
        alreadyPressed = false;
        deviceStarted = false;
        // The no-title feature has to be requested before any content is set, so this comes ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        ConfigurationUtils.setScreenOrientation(this);
        setContentView(R.layout.activity_tymp_calibration);
        minusBtn = (Button) findViewById(R.id.buttonMinus);
        plusBtn = (Button)findViewById(R.id.buttonPlus);
        noStimRadioBtn = (RadioButton)findViewById(R.id.radioNoStim);
        f226RadioBtn = (RadioButton)findViewById(R.id.radioF226);
        f678RadioBtn = (RadioButton)findViewById(R.id.radioF678);
        f800RadioBtn = (RadioButton)findViewById(R.id.radioF800);
        f1000RadioBtn = (RadioButton)findViewById(R.id.radioF1000);

        calibrationCoeffTextView = (TextView)findViewById(R.id.textViewCalibrationCoeff);
        sb = (ExSeekBar)findViewById(R.id.sbMIC);
        micCoeffTextView = (TextView)findViewById(R.id.textViewMICCoeff);

        // The step buttons start disabled because no frequency is checked yet, and
        // getCurrentCalibrationCoeff would return 0.0.
        minusBtn.setEnabled(false);
        plusBtn.setEnabled(false);

        // The radio buttons are made mutually exclusive by hand. Each clearing setChecked(false)
        // fires the other listener with checked false, and that listener then does nothing.
        f226RadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    f678RadioBtn.setChecked(false);
                    f800RadioBtn.setChecked(false);
                    f1000RadioBtn.setChecked(false);
                    noStimRadioBtn.setChecked(false);
                    // The screen is kept awake while a tone plays. The No Stim handler clears this
                    // flag again.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // The stop has to come first because startDevice returns at once if
                    // deviceStarted is still true. Without the stop, switching frequency would
                    // keep the old one.
                    stopDevice();
                    startDevice();
                    calibrationCoeffTextView.setText(String.format("%.2f", getCurrentCalibrationCoeff()));
                    minusBtn.setEnabled(true);
                    plusBtn.setEnabled(true);
                }
            }
        });

        f678RadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    f226RadioBtn.setChecked(false);
                    f800RadioBtn.setChecked(false);
                    f1000RadioBtn.setChecked(false);
                    noStimRadioBtn.setChecked(false);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    stopDevice();
                    startDevice();
                    calibrationCoeffTextView.setText(String.format("%.2f", getCurrentCalibrationCoeff()));
                    minusBtn.setEnabled(true);
                    plusBtn.setEnabled(true);
                }
            }
        });

        f800RadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    f226RadioBtn.setChecked(false);
                    f678RadioBtn.setChecked(false);
                    f1000RadioBtn.setChecked(false);
                    noStimRadioBtn.setChecked(false);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    stopDevice();
                    startDevice();
                    calibrationCoeffTextView.setText(String.format("%.2f", getCurrentCalibrationCoeff()));
                    minusBtn.setEnabled(true);
                    plusBtn.setEnabled(true);
                }
            }
        });

        f1000RadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    f226RadioBtn.setChecked(false);
                    f678RadioBtn.setChecked(false);
                    f800RadioBtn.setChecked(false);
                    noStimRadioBtn.setChecked(false);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    stopDevice();
                    startDevice();
                    calibrationCoeffTextView.setText(String.format("%.2f", getCurrentCalibrationCoeff()));
                    minusBtn.setEnabled(true);
                    plusBtn.setEnabled(true);
                }
            }
        });

        noStimRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    f1000RadioBtn.setChecked(false);
                    f678RadioBtn.setChecked(false);
                    f800RadioBtn.setChecked(false);
                    f226RadioBtn.setChecked(false);
                    // Clears the screen flag and closes the device, so no tone plays. The
                    // coefficient shows "-" and the step buttons are disabled until a frequency is
                    // picked.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    stopDevice();
                    calibrationCoeffTextView.setText("-");
                    minusBtn.setEnabled(false);
                    plusBtn.setEnabled(false);
                }
            }
        });

        minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decreases stop once the coefficient reaches 0.01 or less. Example: 0.60 × 0.95 =
                // 0.57, and the label shows "0.57" in the default locale's decimal format.
                if (getCurrentCalibrationCoeff() > 0.01) {
                    setCurrentCalibrationCoeff(getCurrentCalibrationCoeff() * 0.95);
                    calibrationCoeffTextView.setText(String.format("%.2f", getCurrentCalibrationCoeff()));
                    // When the device is running, only setTympFreq is resent here, since
                    // setCurrentCalibrationCoeff has already pushed the coefficients. When it is
                    // not running, startDevice pushes both.
                    if (deviceStarted) {
                        NasAdapter.getNasTympInterface().setTympFreq(getCurrentStimType());
                    } else {
                        startDevice();
                    }
                }
            }
        });

        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The coefficient is only raised while the raised value stays below 0.94, the
                // template's bound: above about 0.958 the tone and its offset no longer fit the
                // unit's 24-bit samples. A coefficient of 0 stays 0 because 0 × 1.05 = 0.
                if (getCurrentCalibrationCoeff() * 1.05 < 0.94) {
                    setCurrentCalibrationCoeff(getCurrentCalibrationCoeff() * 1.05);
                    calibrationCoeffTextView.setText(String.format("%.2f", getCurrentCalibrationCoeff()));
                    if (deviceStarted) {
                        NasAdapter.getNasTympInterface().setTympFreq(getCurrentStimType());
                    } else {
                        startDevice();
                    }
                }
            }
        });

        exitBtn = (Button)findViewById(R.id.exitPrefsBtn);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!alreadyPressed) {
                    alreadyPressed = true;
                    stopDevice();
                    finish();
                }
            }
        });

        sb.setMinValue(minMIC);
        sb.setMaxValue(maxMIC);
        // The template stores the full coefficient, but the slider works in thousandths, so the
        // value is divided by 1000 here and multiplied by 1000 in the listener.
        sb.setValue(getMICCoeff() / 1000);
        sb.setValueChangedListener(new ExSeekBar.ValueChangedListener() {
            @Override
            public void OnValueChanged(int oldValue, int newValue, boolean requestedFromParentApp) {
                // At the slider maximum of 2000 this gives 2000000. setMICCoeff later multiplies
                // that by 1000, and 2000000000 still fits in an int.
                setMICCoeff(newValue * 1000);
                micCoeffTextView.setText(String.format("%d", getMICCoeff() / 1000));
            }
        });

        micCoeffTextView.setText(String.format("%d", getMICCoeff() / 1000));
    }

    @Override
    protected void onDestroy() {
        stopDevice();
        super.onDestroy();
    }

    /**
     * Maps the checked radio button to its frequency in Hz. It returns 0 when No Stim is checked
     * or nothing is checked, and 0 is also what startDevice sends to setTympFreq.
     */
    protected int getCurrentStimType() {
        return f226RadioBtn.isChecked() ? 226 : f678RadioBtn.isChecked() ? 678 :
                f800RadioBtn.isChecked() ? 800 : f1000RadioBtn.isChecked() ? 1000 : 0;
    }

    /**
     * Updates only the coefficient for the checked frequency and does nothing to it when No Stim
     * is checked. After the update, all four tone coefficients and all four mic coefficients are
     * resent in one setKoeff call.
     */
    protected void setCurrentCalibrationCoeff(double newCoeff) {
        TYMPCalibrationTemplate cur = getCurrentTemplate();
        if (cur != null) {
            if (f226RadioBtn.isChecked()) {
                cur.setTympCoeff226(newCoeff);
            } else if (f678RadioBtn.isChecked()) {
                cur.setTympCoeff678(newCoeff);
            } else if (f800RadioBtn.isChecked()) {
                cur.setTympCoeff800(newCoeff);
            } else if (f1000RadioBtn.isChecked()) {
                cur.setTympCoeff1000(newCoeff);
            }
            NasAdapter.getNasTympInterface().setKoeff(cur.getTympCoeff226(), cur.getTympCoeff678(),
                    cur.getTympCoeff800(), cur.getTympCoeff1000(), cur.getMicKoeff226(), cur.getMicKoeff(678),
                    cur.getMicKoeff(800), cur.getMicKoeff(1000));
        }
    }

    /**
     * Reads the coefficient for the checked frequency. It returns 0.0 when no frequency is
     * checked, which is why the step buttons are kept disabled in that state.
     */
    protected double getCurrentCalibrationCoeff() {
        double result = 0.0;
        TYMPCalibrationTemplate cur = getCurrentTemplate();
        if (cur != null) {
            if (f226RadioBtn.isChecked()) {
                result = cur.getTympCoeff226();
            } else if (f678RadioBtn.isChecked()) {
                result = cur.getTympCoeff678();
            } else if (f800RadioBtn.isChecked()) {
                result = cur.getTympCoeff800();
            } else if (f1000RadioBtn.isChecked()) {
                result = cur.getTympCoeff1000();
            }
        }
        return result;
    }

    /**
     * Returns the 226 Hz microphone coefficient, which stands for all four because setMICCoeff
     * derives the others from it.
     */
    protected int getMICCoeff() {
        TYMPCalibrationTemplate cur = getCurrentTemplate();
        if (cur == null) {
            return 0;
        }
        return cur.getMicKoeff226();
    }

    /**
     * Stores newCoeff for 226 Hz and derives each other frequency's coefficient as newCoeff × f /
     * 226 in integer arithmetic. The multiplication comes before the division so that precision is
     * not lost.
     */
    protected void setMICCoeff(int newCoeff) {
        TYMPCalibrationTemplate cur = getCurrentTemplate();
        if (cur != null) {
            // coefficients for the other frequencies are scaled from the 226 Hz one
            cur.setMicKoeff226(newCoeff);
            // Example: a slider value of 500 gives 500000. Then 500000 × 678 / 226 = 1500000,
            // 500000 × 800 / 226 = 1769911 (truncated), and 500000 × 1000 / 226 = 2212389.
            cur.setMicKoeff(newCoeff * 678 / 226, 678);
            cur.setMicKoeff(newCoeff * 800 / 226, 800);
            cur.setMicKoeff(newCoeff * 1000 / 226, 1000);
            // The three higher mic values sent here are recomputed from the 226 Hz value with the
            // same formula as the values just stored.
            NasAdapter.getNasTympInterface().setKoeff(cur.getTympCoeff226(), cur.getTympCoeff678(),
                    cur.getTympCoeff800(), cur.getTympCoeff1000(), cur.getMicKoeff226(),
                    (cur.getMicKoeff226() * 678 / 226),
                    (cur.getMicKoeff226() * 800 / 226),
                    (cur.getMicKoeff226() * 1000 / 226));
        }
    }

    /**
     * Creates the template on first call and returns the same instance afterwards, so it never
     * returns null.
     */
    protected TYMPCalibrationTemplate getCurrentTemplate() {
        if (template == null) {
            template = new TYMPCalibrationTemplate();
        }
        return template;
    }

    /**
     * Opens the device and loads the template's coefficients before setting the frequency.
     * Microphone input is started before the input thread is started. The flag is set only after
     * all of these calls.
     */
    private void startDevice() {
        if (!deviceStarted) {
            // The application context is handed to NasAdapter on every start, so that openDevice
            // uses it rather than this activity.
            NasAdapter.setContext(App.getContext());
            NasAdapter.getNasCommonInterface().openDevice();
            TYMPCalibrationTemplate cur = getCurrentTemplate();
            NasAdapter.getNasTympInterface().setKoeff(cur.getTympCoeff226(), cur.getTympCoeff678(),
                    cur.getTympCoeff800(), cur.getTympCoeff1000(), cur.getMicKoeff226(), cur.getMicKoeff(678),
                    cur.getMicKoeff(800), cur.getMicKoeff(1000));
            NasAdapter.getNasTympInterface().setTympFreq(getCurrentStimType());
            NasAdapter.getNasOAEInterface().startMicroIN();
            NasAdapter.getNasCommonInterface().startInThread(cb);
            deviceStarted = true;
        }
    }

    /**
     * Stops the input thread before stopping input and closing the device, then clears the flag so
     * that startDevice can reopen it.
     */
    private void stopDevice() {
        if (deviceStarted) {
            NasAdapter.getNasCommonInterface().stopInThread();
            NasAdapter.getNasABRInterface().stopIN();
            NasAdapter.getNasCommonInterface().closeDevice();
            deviceStarted = false;
        }
    }

    /**
     * Receives calls from the device input thread started with startInThread. Both callbacks have
     * empty bodies.
     */
    class Callback implements inThreadCallback {
        @Override
        public void postFunction() {

        }

        @Override
        public void receiveBuffer(int[] buffer, long nBytes, int nstim, int stimType) {

        }
    }
}
