/*
 * Runs an Android screen for calibrating ABR stimulus levels against stored calibration templates,
 * driving the device through NasAdapter while the user listens. The selected template, stimulus
 * type (click or chirp) and ear side together pick one SPL and one HL coefficient, and the level
 * sent to the device is SPL coefficient + 80 + HL coefficient. Choosing an ear restarts the
 * device. The plus/minus buttons change a coefficient within -100..100 and post updateVal to the
 * main-thread handler, which restarts stimulation only when the level or stimulus type differs
 * from what it last sent. Edits set isUpdated, and the exit button uses that flag to decide
 * between asking the template manager to save and finishing directly.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import caltano.nas.api.inThreadCallback;

import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.prefs.ABRCalibrationTemplate;
import ru.caltano.nascreen.prefs.ABRCalibrationTemplate.CoeffType;
import ru.caltano.nascreen.prefs.ABRCalibrationTemplate.StimulusType;
import ru.caltano.nascreen.prefs.ABRCalibrationTemplateManager;

public class ABRCalibrationActivity extends Activity implements OnItemSelectedListener
{
    private static final String LOG_TAG = "ABRCalibrationActivity";

    /**
     * Guards the exit button so a second tap while saving or finishing does nothing.
     */
    private boolean			alreadyPressed = false;

    /**
     * Stimulus type, SPL and HL values last sent by updateVal; only updateVal writes them, so they
     * start at 0 and startDevice does not record what it sends.
     */
    private int				setStimulType;
    private int				setVal_SPL;
    private int				setVal_HL;

    /**
     * True between a startDevice and the next stopDevice; both methods check it so repeated calls
     * do not reopen or reclose the device.
     */
    private boolean			deviceStarted = false;

    /**
     * Base level in the stimulus sum; with SPL 5 and HL -3 the device gets 5 + 80 - 3 = 82.
     */
    private static final int	CALIBRATION_INTENSITY = 80;

    /**
     * Passed to both setEpocha and setPeriod when the device starts.
     */
    private static int			stimPeriod = 600;

    private Callback		cb = new Callback();
    private EditText		headphoneLeftSN;
    private EditText		headphoneRightSN;

    protected Button		exitBtn;
    protected Button		createTemplateBtn;
    protected Button		removeTemplateBtn;

    protected Button		SPL_minusBtn;
    protected Button		SPL_plusBtn;

    protected TextView		calibrationCoeffSPLTextView;

    protected Button		HL_minusBtn;
    protected Button		HL_plusBtn;

    protected TextView		calibrationCoeffHLTextView;

    private Spinner			stimTypeSpinner;
    protected TextView		stimTypeTextView;

    protected RadioButton	leftRadioBtn;
    protected RadioButton	rightRadioBtn;
    protected RadioButton 	noStimRadioBtn;
    protected Spinner		currentTemplateSpinner;

    /**
     * Position in the template spinner, or -1 when nothing is selected; getCurrentTemplate
     * resolves it against the manager's list.
     */
    private int			selectedTemplateIndex = -1;
    /**
     * Created with the activity on the main thread, so posted updateVal runs there, after the
     * current click handler returns.
     */
    final Handler		mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(LOG_TAG, "onCreate");
        // Resets both guards because a new instance starts with the device closed and exit not yet
        // pressed.
        alreadyPressed = (deviceStarted = false);
        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abrcalibration);

        // Registers this activity with the shared template manager before any template is created,
        // removed or saved.
        ABRCalibrationTemplateManager.getInstance().setABRCalibrationActivity(this);

        currentTemplateSpinner = (Spinner) findViewById(R.id.currentTemplateSpinner);
        currentTemplateSpinner.setOnItemSelectedListener(this);

        headphoneLeftSN = (EditText) findViewById(R.id.headphoneLeftSerialNumber);
        headphoneLeftSN.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                // Done on the soft keyboard or a hardware Enter key-down commits the text; other
                // actions return false so the editor keeps its default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE || (event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER))
                {
                    // Writes the left serial into slot 0 and keeps the existing right serial from
                    // slot 1; without a selected template nothing is stored, but the keyboard is
                    // still hidden and isUpdated still set.
                    if (getCurrentTemplate() != null)
                        getCurrentTemplate().setSerialNumbers(v.getText().toString(), getCurrentTemplate().getSerialNumbers().get(1));
                    InputMethodManager imm = (InputMethodManager)ABRCalibrationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    isUpdated = true;
                    handled = true;
                }
                return handled;
            }
        });
        headphoneLeftSN.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Losing focus also stores the text, but unlike Done it does not set isUpdated, so
                // this change alone does not trigger a save on exit.
                if (!hasFocus && getCurrentTemplate() != null)
                    getCurrentTemplate().setSerialNumbers(((EditText)v).getText().toString(), getCurrentTemplate().getSerialNumbers().get(1));
            }
        });

        headphoneRightSN = (EditText) findViewById(R.id.headphoneRightSerialNumber);
        headphoneRightSN.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE || (event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER))
                {
                    // Mirror of the left field: keeps slot 0 and replaces slot 1 with the right
                    // serial.
                    if (getCurrentTemplate() != null)
                        getCurrentTemplate().setSerialNumbers(getCurrentTemplate().getSerialNumbers().get(0), v.getText().toString());
                    InputMethodManager imm = (InputMethodManager)ABRCalibrationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    isUpdated = true;
                    handled = true;
                }
                return handled;
            }
        });
        headphoneRightSN.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus && getCurrentTemplate() != null)
                    getCurrentTemplate().setSerialNumbers(getCurrentTemplate().getSerialNumbers().get(0), ((EditText)v).getText().toString());
            }
        });

        stimTypeTextView = (TextView) findViewById(R.id.ABRStimulTypeTextView);
        stimTypeTextView.setText(getResources().getString(R.string.abr_calibration_stimulus_type));

        stimTypeSpinner = (Spinner) findViewById(R.id.ABRStimulTypeSpinner);
        // Spinner positions 0 and 1 must match the switch below and the cases in
        // getCurrentStimType.
        ArrayList<String> spinnerList = new ArrayList<String>();
        spinnerList.add(getResources().getString(R.string.aabr_stim_click));
        spinnerList.add(getResources().getString(R.string.aabr_stim_chirp));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stimTypeSpinner.setAdapter(adapter);
        stimTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions outside 0..1 leave stimulusType unchanged.
                switch (position)
                {
                    case 0: stimulusType = ABRCalibrationTemplate.StimulusType.Click;
                        break;
                    case 1: stimulusType = ABRCalibrationTemplate.StimulusType.Chirp;
                        break;
                }

                // Coefficients are stored per stimulus type, so the displayed values are reread;
                // posting updateVal then applies the new type and level only if the device is
                // running.
                if (deviceStarted)
                {
                    calibrationCoeffSPLTextView.setText(String.format("%d", getCurrentCalibrationCoeff(CoeffType.SPL)) );
                    calibrationCoeffHLTextView.setText(String.format("%d", getCurrentCalibrationCoeff(CoeffType.HL)));
                    mHandler.post(updateVal);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        noStimRadioBtn = (RadioButton)findViewById(R.id.radioNoStim);

        leftRadioBtn = (RadioButton)findViewById(R.id.radioLeft);
        rightRadioBtn = (RadioButton)findViewById(R.id.radioRight);

        SPL_minusBtn = (Button)findViewById(R.id.buttonMinus);
        SPL_plusBtn = (Button)findViewById(R.id.buttonPlus);
        calibrationCoeffSPLTextView = (TextView)findViewById(R.id.textViewCalibrationCoeff);

        HL_minusBtn = (Button)findViewById(R.id.abr_buttonMinus);
        HL_plusBtn = (Button)findViewById(R.id.abr_buttonPlus);
        calibrationCoeffHLTextView = (TextView)findViewById(R.id.abr_calibrationCoeffHLTextView);

        // The level buttons start disabled and are enabled only once an ear is chosen.
        SPL_minusBtn.setEnabled(false);
        SPL_plusBtn.setEnabled(false);
        HL_minusBtn.setEnabled(false);
        HL_plusBtn.setEnabled(false);

        leftRadioBtn.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Only the newly checked button acts; the handler unchecks the other two itself,
                // and those calls re-enter their listeners with isChecked false, which do nothing.
                if (isChecked)
                {
                    rightRadioBtn.setChecked(false);
                    noStimRadioBtn.setChecked(false);

                    // Keeps the screen awake while stimulation runs; the no-stimulus button clears
                    // the flag.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    // earSide must be set before startDevice, because startDevice reads the
                    // left-ear coefficients and stimulus type when computing the level.
                    ABRCalibrationActivity.this.earSide = ABRCalibrationTemplate.EarSide.Left;

                    // startDevice does nothing when already running, so the stop is needed to
                    // reopen the device with the new ear's stimulus.
                    stopDevice();
                    startDevice();
                    calibrationCoeffSPLTextView.setText(String.format("%d", getCurrentCalibrationCoeff(CoeffType.SPL)) );
                    calibrationCoeffHLTextView.setText(String.format("%d", getCurrentCalibrationCoeff(CoeffType.HL)));

                    SPL_minusBtn.setEnabled(true);
                    SPL_plusBtn.setEnabled(true);
                    HL_minusBtn.setEnabled(true);
                    HL_plusBtn.setEnabled(true);
                }
            }
        });
        rightRadioBtn.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    leftRadioBtn.setChecked(false);
                    noStimRadioBtn.setChecked(false);

                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    ABRCalibrationActivity.this.earSide = ABRCalibrationTemplate.EarSide.Right;

                    // Same restart as the left button, now with right-ear coefficients and the
                    // right-ear stimulus codes.
                    stopDevice();
                    startDevice();
                    calibrationCoeffSPLTextView.setText(String.format("%d", getCurrentCalibrationCoeff(CoeffType.SPL)) );
                    calibrationCoeffHLTextView.setText(String.format("%d", getCurrentCalibrationCoeff(CoeffType.HL)));

                    SPL_minusBtn.setEnabled(true);
                    SPL_plusBtn.setEnabled(true);
                    HL_minusBtn.setEnabled(true);
                    HL_plusBtn.setEnabled(true);
                }
            }
        });
        noStimRadioBtn.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
            {
                if (isChecked)
                {
                    rightRadioBtn.setChecked(false);
                    leftRadioBtn.setChecked(false);

                    // Stops stimulation and shows "-" because no ear is selected, so no
                    // coefficient applies.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    stopDevice();

                    calibrationCoeffSPLTextView.setText("-");
                    calibrationCoeffHLTextView.setText("-");

                    SPL_minusBtn.setEnabled(false);
                    SPL_plusBtn.setEnabled(false);
                    HL_minusBtn.setEnabled(false);
                    HL_plusBtn.setEnabled(false);
                }
            }
        });

        SPL_minusBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Keeps the coefficient within -100..100; at -100 the press is ignored and the
                // device is left as is.
                if (getCurrentCalibrationCoeff(CoeffType.SPL) > -100)
                {
                    // Example: SPL 5 and HL 0 become 4, so updateVal sends 4 + 80 + 0 = 84.
                    setCurrentCalibrationCoeff(CoeffType.SPL, getCurrentCalibrationCoeff(CoeffType.SPL) - 1);
                    calibrationCoeffSPLTextView.setText(String.format("%d", getCurrentCalibrationCoeff(CoeffType.SPL)) );

                    // A running device gets the new level through updateVal; otherwise this click
                    // opens the device, which already sends the updated level.
                    if (deviceStarted)
                        mHandler.post(updateVal);
                    else
                        startDevice();
                }
            }
        });
        SPL_plusBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Upper bound of the same range; at 100 the press is ignored.
                if (getCurrentCalibrationCoeff(CoeffType.SPL) < 100)
                {
                    setCurrentCalibrationCoeff(CoeffType.SPL, getCurrentCalibrationCoeff(CoeffType.SPL) + 1);
                    calibrationCoeffSPLTextView.setText(String.format("%d", getCurrentCalibrationCoeff(CoeffType.SPL)) );

                    if (deviceStarted)
                        mHandler.post(updateVal);
                    else
                        startDevice();
                }
            }
        });

        HL_minusBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // HL uses the same -100..100 bound as SPL and is added into the same level sum.
                if (getCurrentCalibrationCoeff(CoeffType.HL) > -100)
                {
                    setCurrentCalibrationCoeff(CoeffType.HL, getCurrentCalibrationCoeff(CoeffType.HL) - 1);
                    calibrationCoeffHLTextView.setText(String.format("%d", getCurrentCalibrationCoeff(CoeffType.HL)) );

                    if (deviceStarted)
                        mHandler.post(updateVal);
                    else
                        startDevice();
                }
            }
        });
        HL_plusBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getCurrentCalibrationCoeff(CoeffType.HL) < 100)
                {
                    setCurrentCalibrationCoeff(CoeffType.HL, getCurrentCalibrationCoeff(CoeffType.HL) + 1);
                    calibrationCoeffHLTextView.setText(String.format("%d", getCurrentCalibrationCoeff(CoeffType.HL)) );

                    if (deviceStarted)
                        mHandler.post(updateVal);
                    else
                        startDevice();
                }
            }
        });

        exitBtn = (Button)findViewById(R.id.exitPrefsBtn);
        exitBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The device is stopped before saving so stimulation ends even if finishing is
                // delayed.
                if (alreadyPressed == false)
                {
                    alreadyPressed = true;
                    stopDevice();

                    ABRCalibrationTemplate template = getCurrentTemplate();
                    // With unsaved changes the manager's saveTemplate is called and this handler
                    // does not call finish itself; with no template or no changes the activity
                    // finishes at once.
                    if ((template != null) && isUpdated)
                        ABRCalibrationTemplateManager.getInstance().saveTemplate(template, ABRCalibrationActivity.this);
                    else
                        ABRCalibrationActivity.this.finish();
                }
            }
        });

        createTemplateBtn = (Button)findViewById(R.id.createTemplateBtn);
        createTemplateBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Marks the session as changed so that exit saves the current template.
                ABRCalibrationTemplateManager.getInstance().createTemplate(ABRCalibrationActivity.this);
                isUpdated = true;
            }
        });

        removeTemplateBtn = (Button) findViewById(R.id.removeTemplateBtn);
        removeTemplateBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ABRCalibrationTemplate template = getCurrentTemplate();
                if (template != null)
                    ABRCalibrationTemplateManager.getInstance().removeTemplate(template, ABRCalibrationActivity.this);
            }
        });

        initGUI();
    }

    public void initGUI()
    {
        // With no templates the spinner is disabled and gets an empty adapter, so no selection is
        // ever reported and getCurrentTemplate stays null.
        if (ABRCalibrationTemplateManager.getInstance().getCalibrationTemplates().size() == 0)
        {
            currentTemplateSpinner.setEnabled(false);

            ArrayAdapter<CharSequence> emptyAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, new ArrayList<CharSequence>());
            currentTemplateSpinner.setAdapter(emptyAdapter);
        }
        else
        {
            currentTemplateSpinner.setEnabled(true);
            currentTemplateSpinner.setAdapter(ABRCalibrationTemplateManager.getInstance().getSpinnerAdapter(this));

            // When a template was selected before, the selection moves to the last position rather
            // than the stored index; with four templates it selects position 3, and the listener
            // then updates selectedTemplateIndex.
            if (selectedTemplateIndex != -1)
                currentTemplateSpinner.setSelection(currentTemplateSpinner.getCount() - 1);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        // Stored first, because every call below resolves the template through this index.
        selectedTemplateIndex = pos;

        // When no ear is checked the device is not touched; otherwise it is restarted so the new
        // template's coefficients drive the stimulus.
        if (noStimRadioBtn.isChecked())
        {
            calibrationCoeffSPLTextView.setText("-");
            calibrationCoeffHLTextView.setText("-");
        }
        else
        {
            stopDevice();
            startDevice();
            calibrationCoeffSPLTextView.setText(String.format("%d", getCurrentCalibrationCoeff(CoeffType.SPL)) );
            calibrationCoeffHLTextView.setText(String.format("%d", getCurrentCalibrationCoeff(CoeffType.HL)));
        }

        // Serial numbers are read from slot 0 (left) and slot 1 (right), the same slots the
        // editors write.
        final ArrayList<String> serial_numbers = getCurrentTemplate().getSerialNumbers();
        headphoneLeftSN.setText(serial_numbers.get(0));
        headphoneRightSN.setText(serial_numbers.get(1));

        // Templates with ids 1, 2 and 3 cannot be removed
        removeTemplateBtn.setEnabled((getCurrentTemplate() != null) && (getCurrentTemplate().getId() != 1L) &&
                (getCurrentTemplate().getId() != 2L) &&
                (getCurrentTemplate().getId() != 3L));
    }

    public void onNothingSelected(AdapterView<?> arg0)
    {
        // With -1, getCurrentTemplate returns null, so coefficient reads give 0 and writes are
        // ignored.
        selectedTemplateIndex = -1;
    }

    /**
     * Maps ear and spinner position to the stimulus code sent to the device: left gives 3 for
     * click and 7 for chirp, right gives 1 for click and 5 for chirp, and any unknown position
     * falls back to the click code. When neither ear is checked the result is 0.
     */
    protected int getCurrentStimType()
    {
        int stimType = 3;
        final int stimTypePosition = stimTypeSpinner.getSelectedItemPosition();

        if (leftRadioBtn.isChecked())
            switch(stimTypePosition)
            {
                case 0: stimType = 3;
                    break;
                case 1: stimType = 7;
                    break;
                default: stimType = 3;
            }
        else if (rightRadioBtn.isChecked())
            switch(stimTypePosition)
            {
                case 0: stimType = 1;
                    break;
                case 1: stimType = 5;
                    break;
                default: stimType = 1;
            }
        else
            stimType = 0;

        return stimType;
    }

    /**
     * Writes the coefficient for the current stimulus type and ear into the selected template; the
     * value is stored and isUpdated is set only if it differs, and nothing happens without a
     * template.
     */
    protected void setCurrentCalibrationCoeff(CoeffType coeffType, int newVal)
    {
        final ABRCalibrationTemplate cur = getCurrentTemplate();

        if ((cur != null) && (cur.getCoefficient(coeffType, stimulusType, earSide) != newVal))
        {
            cur.setCoefficient(coeffType, stimulusType, earSide, newVal);
            isUpdated = true;
        }
    }

    /**
     * Returns 0 without a template, so the device then receives exactly the base level of 80.
     */
    protected int getCurrentCalibrationCoeff(CoeffType coeffType)
    {
        final ABRCalibrationTemplate cur = getCurrentTemplate();
        return (cur == null)? 0: cur.getCoefficient(coeffType, stimulusType, earSide);
    }

    /**
     * Returns null for -1 or any index past the end of the manager's list, so a stale index after
     * a template is removed does not throw here.
     */
    protected ABRCalibrationTemplate getCurrentTemplate()
    {
        if ((selectedTemplateIndex >= 0) && (selectedTemplateIndex < ABRCalibrationTemplateManager.getInstance().getCalibrationTemplates().size()))
            return ABRCalibrationTemplateManager.getInstance().getCalibrationTemplates().get(selectedTemplateIndex);
        else
            return null;
    }

    /**
     * Set by coefficient changes, serial edits committed with Done or Enter, and template
     * creation; read only by the exit button.
     */
    private boolean 	isUpdated = false;
    private StimulusType	stimulusType = StimulusType.Click;
    /**
     * Null until an ear button is checked; set before each ear-triggered restart.
     */
    private ABRCalibrationTemplate.EarSide earSide;

    // Restarts stimulation only when the level or stimulus type has changed
    private Runnable	updateVal = new Runnable()
    {
        public void run()
        {
            // All three values are reread from the current template and spinner state, not taken
            // from the caller.
            int readVal_SPL = getCurrentCalibrationCoeff(CoeffType.SPL);
            int readVal_HL = getCurrentCalibrationCoeff(CoeffType.HL);
            int readStimulType = getCurrentStimType();

            if ((readVal_SPL != setVal_SPL) || (readVal_HL != setVal_HL) || readStimulType != setStimulType)
            {
                // Input is stopped before the new stimulus is set and restarted after, all without
                // closing the device.
                NasAdapter.getNasABRInterface().stopIN();
                NasAdapter.getNasABRInterface().setABRStimul(readVal_SPL + CALIBRATION_INTENSITY + readVal_HL, getCurrentStimType());

                NasAdapter.getNasABRInterface().startElectroIN();

                // Recorded only after sending, so the next run with unchanged values does nothing.
                setVal_SPL = readVal_SPL;
                setVal_HL = readVal_HL;
                setStimulType = readStimulType;
            }
        }
    };

	/**
	 * Implements both inThreadCallback methods with empty bodies, so any buffer handed to it is
	 * dropped.
	 */
	class Callback implements inThreadCallback
	{
		@Override
		public void receiveBuffer(int[] buffer, long nBytes, int nstim, int StimType){}
		@Override
		public void postFunction(){}
	}

    /**
     * Opens the device, sets level and stimulus code, sets epoch and period to stimPeriod, then
     * starts input; the flag is set last, after all four calls.
     */
    private void startDevice()
    {
        if (!deviceStarted)
        {
            NasAdapter.getNasCommonInterface().openDevice();

            NasAdapter.getNasABRInterface().setABRStimul(getCurrentCalibrationCoeff(CoeffType.SPL) + CALIBRATION_INTENSITY + getCurrentCalibrationCoeff(CoeffType.HL), getCurrentStimType());

            NasAdapter.getNasABRInterface().setEpocha(stimPeriod);
            NasAdapter.getNasABRInterface().setPeriod(stimPeriod);

            NasAdapter.getNasABRInterface().startElectroIN();

            deviceStarted = true;
        }
    }

    /**
     * Stops input before closing the device, the reverse of startDevice.
     */
    private void stopDevice()
    {
        if (deviceStarted)
        {
            NasAdapter.getNasABRInterface().stopIN();
            NasAdapter.getNasCommonInterface().closeDevice();

            deviceStarted = false;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Stops the device so stimulation does not continue after the screen is gone.
        stopDevice();
        super.onDestroy();
    }
}
