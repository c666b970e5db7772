/*
 * Measures the probe's microphone levels at three stimulus points, then either stores the averaged
 * levels as a reference template or compares a new measurement with that stored template. A button
 * calls startDPTest, which opens the device, sets the first two-tone stimulus and starts streaming
 * buffers into callback. The callback drops the first buffers, feeds a fixed number of buffers per
 * point to doCalculations, and then calls goToNextPoint to switch points. After the third point,
 * goToNextPoint stops the device and posts checkResults, which averages the sums in amplitudes
 * and, depending on whatButtonPressed, saves them with saveTemplate or checks them against
 * getProbeCoeffsFromTemplate. The counters, flags and accumulators are shared between the button
 * handlers and the data callback.
 */
package ru.caltano.nascreen.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import caltano.nas.api.NasAPI;
import caltano.nas.api.ProbeAPI;
import caltano.nas.api.inThreadCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.App;
import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.R;
import ru.caltano.nsmath.NSDFT;
import ru.caltano.nsmath.NSMath;

/**
 * Окно проверки зонда
 */
public class CheckProbeActivity extends Activity {
    /**
     * Preference key that saveTemplate writes the JSON template to and that
     * getProbeCoeffsFromTemplate looks up; the lookup compiles it as a regex, which matches only
     * this exact key since the name has no metacharacters.
     */
    public final static String  PROBE_CALIBRATION_DATA = "PROBE_CALIBRATION_DATA";
    /**
     * JSON field names for the six averaged levels; each L1/L2 pair holds the F1 and F2 levels of
     * one test point, taken in the order of testFreqIndexes.
     */
    public final static String CALIBRATION_COEFF_L1_1000_KEY = "CoeffL1_1000";
    public final static String CALIBRATION_COEFF_L2_1000_KEY = "CoeffL2_1000";

    public final static String CALIBRATION_COEFF_L1_1600_KEY = "CoeffL1_1600";
    public final static String CALIBRATION_COEFF_L2_1600_KEY = "CoeffL2_1600";

    public final static String CALIBRATION_COEFF_L1_2857_KEY = "CoeffL1_2857";
    public final static String CALIBRATION_COEFF_L2_2857_KEY = "CoeffL2_2857";

    /**
     * Number of buffers receiveBuffer discards after each start before it measures anything;
     * powerOnCounter counts up to it, and both startDPTest and stopTest reset that counter.
     */
    protected static final int powerOnDelay = 20;
    /**
     * Индексы тестовых частот
     */
    private int []testFreqIndexes = {2, 4, 6};
    /**
     * Накопленные амплитуды
     */
    private double amplitudes[] = {0, 0, 0, 0, 0, 0};
    /**
     * Индекс текущей точки теста
     */
    private int currentTestIndex = 0;
    /**
     * Уровень тона
     */
    private int GAIN_F1 = 50;
    /**
     * Sent together with GAIN_F1 to setDPOAEStimul, both at the start of a run and at every point
     * switch.
     */
    private int GAIN_F2 = 50;
    /**
     * Контрольное значение схождения
     */
    private double MAX_DELTA = 2;
    /**
     * Количество эпох
     */
    private int NUM_OF_EPOCHS = 50;
    /**
     * Состояние стимула, true когда тон есть
     */
    private boolean currentStimulusState;
    /**
     * Номер текущей эпохи в накоплении сигнала для одного уровня стимула
     */
    private int epochCount;
    /**
     * Режим ожидания переключения уровня стимула -- на слабый, или на сильный
     */
    private boolean waitForNextStimulus;
    /**
     * Минимальный интервал перед началом тестирования
     */
    protected int powerOnCounter = 0;
    /**
     * Флаг запущенности потоков приема данных
     */
    private boolean deviceThreadsStarted = false;

    /**
     * -1 means no result is wanted, 0 means the new-probe run whose result is saved, and 1 means
     * the check run whose result is compared; checkResults acts on it and then resets it to -1,
     * and the back button and onDestroy reset it too.
     */
    private int whatButtonPressed = -1;

    /**
     * Averaged levels per point, set by checkResults from the amplitudes pairs 0-1, 2-3 and 4-5;
     * saveTemplate writes them and the check run compares them with the stored values.
     */
    private double coefL1_1000;
    private double coefL2_1000;

    private double coefL1_1600;
    private double coefL2_1600;

    private double coefL1_2857;
    private double coefL2_2857;


    ProgressBar progressBar;
    TextView statusTextView;

    /**
     * One builder is kept for the activity; each click on the new-probe button shows a dialog
     * built from it, and only its OK button starts a run.
     */
    AlertDialog.Builder builder;

    /**
     * Callback для обработки полученных с платы данных
     */
    inThreadCallback callback = new inThreadCallback() {
        // StimType carries the stimulus state in bit 0x08. Example: if point 0 ends with the bit
        // set, buffers with StimType 0 or with the bit still set are skipped; the first nonzero
        // buffer without the bit ends the wait, and measuring of the next point starts with the
        // buffer after it.
        @Override
        public void receiveBuffer(int[] buffer, long nBytes, int nstim, int StimType) {
            // Пропускаем первые powerOnDelay эпох сигнала, чтобы не собирать переходные процессы
            if (powerOnCounter < powerOnDelay) {
                powerOnCounter++;
            } else {
                boolean tmpStim;
                // определение текущего состояния стимула, true когда установлен бит 0x08
                tmpStim = ((StimType & 0x08) == 0x08) ? true : false;

                // After a point switch, accumulation stays paused until a nonzero StimType shows a
                // stimulus bit different from the one last recorded during the previous point.
                if (waitForNextStimulus) {
                    if (StimType != 0) {
                        if (currentStimulusState == tmpStim) waitingNext = true;
                        else {
                            waitingNext = false;
                            waitForNextStimulus = false;
                        }
                    }
                } else {
                    // Recorded on every measuring buffer, so the wait that follows compares
                    // against the last state seen.
                    currentStimulusState = tmpStim;
                    // With NUM_OF_EPOCHS at 50, buffers 1 to 50 of a point are measured; the 51st
                    // only resets the count, starts the wait and switches the point, so each
                    // amplitudes slot holds exactly 50 values for checkResults to divide by.
                    if (epochCount < NUM_OF_EPOCHS) {
                        epochCount++;
                        doCalculations(buffer, (int) nBytes);
                    } else {
                        epochCount = 0;
                        waitForNextStimulus = true;
                        // Runs on whatever thread delivers buffers, so goToNextPoint changes the
                        // stimulus directly but routes view updates through mHandler.
                        goToNextPoint();
                    }
                }
            }
        }
        @Override
        public void postFunction() {}
    };
    /**
     * Флаг ожидания переключения после обработки
     */
    private boolean waitingNext = false;

    /**
     * Created in onCreate on the main thread, so runnables posted from the data callback update
     * views and run checkResults there.
     */
    private Handler mHandler;

    /**
     * Вызывается системой при первом запуске Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConfigurationUtils.setScreenOrientation(this);

        setContentView(R.layout.check_probe_layout);

        // Stops any run before closing; clearing whatButtonPressed makes a still-pending
        // checkResults only reset amplitudes, without saving or comparing.
        Button backButton = (Button) findViewById(R.id.exitPrefsBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                whatButtonPressed = -1;
                stopTest();
                finish();
            }
        });

        // The new-probe run asks for confirmation first; clicks are ignored while a run is active.
        Button checkNewProbeButton = (Button) findViewById(R.id.newProbeCheckButton);
        checkNewProbeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!deviceThreadsStarted) {
                    builder.show();
                }
            }
        });

        // The existing-probe run starts without a dialog, and is likewise ignored while a run is
        // active.
        Button checkExistingProbeButton = (Button) findViewById(R.id.checkExistingProbeButton);
        checkExistingProbeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!deviceThreadsStarted) {
                    whatButtonPressed = 1;
                    startDPTest();
                }
            }
        });
        progressBar = (ProgressBar)findViewById(R.id.progressBarCP);
        statusTextView = (TextView)findViewById(R.id.statusTextViewCP);
        statusTextView.setText(getString(R.string.check_probe_cavity_warning));
        builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.new_probe_check_button_name));
        builder.setMessage(getString(R.string.newProbeCheckWarning));
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                whatButtonPressed = 0;
                dialog.dismiss();
                startDPTest();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.calibration_password_dialog_cancel_button_name), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                whatButtonPressed = -1;
                dialog.dismiss();
            }
        });

        mHandler = new Handler();
    }

    @Override
    protected void onDestroy() {
        // Same cleanup as the back button, so the device is closed if the activity is destroyed
        // mid-run.
        whatButtonPressed = -1;
        stopTest();
        super.onDestroy();
    }

    /**
     * Начало замера ДПОАЭ
     */
    private void startDPTest() {
        // инициализация переменных
        powerOnCounter = 0;
        // Every per-run counter and flag is reset here; amplitudes is not, because checkResults
        // clears it after each completed run.
        currentTestIndex = 0;
        epochCount = 0;
        waitForNextStimulus = false;
        waitingNext = false;
        try {
            NasAdapter.getNasCommonInterface().openDevice();	/* Инициализируем плату */
            // Set right after opening, so the stopTest in the catch block also closes the device
            // if a later step throws.
            deviceThreadsStarted = true;

            // The first point uses testFreqIndexes[0], which is 2; goToNextPoint moves on to 4 and
            // then 6.
            NasAdapter.getNasOAEInterface().setDPOAEStimul(testFreqIndexes[currentTestIndex], GAIN_F1, GAIN_F2);    // Стимулируем тональными сигналами с уровнем 50 дБ
            NasAdapter.getNasOAEInterface().startMicroIN();				/* Включаем линию микрофона */

            // From here on receiveBuffer may be called; powerOnCounter is already 0, so the first
            // powerOnDelay buffers are dropped.
            NasAdapter.getNasCommonInterface().startInThread(callback);	/* Запускаем потоковое чтение данных и передаем объект, в котором будет обработано полученное значение */

            // Пауза после запуска потока чтения
            try
            {
                // Blocks the calling click handler for 200 ms before the probe connection is
                // queried.
                Thread.sleep(200);
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }

            deviceThreadsStarted = true;

            // The run is aborted only when the device is a SMART one and reports no connected
            // probe.
            if (!ProbeAPI.getProbeAPI().isConnected() && ProbeAPI.isDeviceSMART()) {
                statusTextView.setText(getString(R.string.probe_not_connected));
                stopTest();
            } else {
                progressBar.setVisibility(View.VISIBLE);
                // Integer division gives 33, matching the 33 per point that goToNextPoint uses;
                // checkResults later sets 100.
                progressBar.setProgress(100/3);
                statusTextView.setText(String.format(getString(R.string.check_probe_progress), currentTestIndex + 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // stopTest acts only when deviceThreadsStarted is set, so a failure inside openDevice
            // leaves nothing to close.
            stopTest();
            statusTextView.setText(getString(R.string.probe_not_connected));
        }
    }

    /**
     * Stops reading, then the microphone line, then the device; the deviceThreadsStarted guard
     * makes repeated calls from back, onDestroy and the end of a run do nothing after the first.
     */
    private void stopTest() {
        if (deviceThreadsStarted) {
            NasAdapter.getNasCommonInterface().stopInThread();
            NasAdapter.getNasOAEInterface().stopIN();
            NasAdapter.getNasCommonInterface().closeDevice();
            deviceThreadsStarted = false;
            powerOnCounter = 0;
        }
    }
    /**
     * Вычисления по полученной эпохе сигнала
     * @param signalCurve эпоха сигнала
     * @param count количество отсчётов в эпохе
     */
    private void doCalculations(int[] signalCurve, int count) {
        // Получаем спектр сигнала
        if (currentTestIndex < 3) {
            int dpFreqIndex = NasAPI.DPIndexes.indexOfPoint[testFreqIndexes[currentTestIndex]];
            // The DFT is taken at the F1 bin of the current point, looked up through
            // testFreqIndexes in the NasAPI.DPIndexes tables.
            NSDFT.NSDFT_result harmonicTpm = NSDFT.dft(signalCurve, count, NasAPI.DPIndexes.indexOfPointF1[testFreqIndexes[currentTestIndex]]);
            // Twice the bin magnitude divided by count gives the tone amplitude; for example, sine
            // 30 and cosine 40 over 1000 samples give 2*50/1000 = 0.1 before the microphone scale
            // is applied.
            double ampl = 2 * Math.hypot(harmonicTpm.sinus, harmonicTpm.cosinus) / count;    // амплитуда F1 в мкВ
            ampl = NSMath.Logarithmic(ampl * NasAdapter.getNasOAEInterface().getScaleMicrophone());    // переводим в дБ
            // Slot 2*i holds the F1 sum and slot 2*i+1 the F2 sum for test point i; values are
            // added per buffer, and checkResults later divides by NUM_OF_EPOCHS.
            amplitudes[currentTestIndex * 2] += ampl;

            harmonicTpm = NSDFT.dft(signalCurve, count, NasAPI.DPIndexes.indexOfPointF2[testFreqIndexes[currentTestIndex]]);
            ampl = 2 * Math.hypot(harmonicTpm.sinus, harmonicTpm.cosinus) / count;    // амплитуда F2 в мкВ
            ampl = NSMath.Logarithmic(ampl * NasAdapter.getNasOAEInterface().getScaleMicrophone());    // переводим в дБ
            amplitudes[currentTestIndex * 2 + 1] += ampl;
        }
    }

    /**
     * Called once per finished point; after point index 2 it stops the device and hands over to
     * checkResults on the main thread.
     */
    private void goToNextPoint() {
        // переключение на следующую точку теста
        if (currentTestIndex < 2) {
            currentTestIndex++;
            NasAdapter.getNasOAEInterface().setDPOAEStimul(testFreqIndexes[currentTestIndex], GAIN_F1, GAIN_F2);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The bar becomes 66 after the first switch and 99 after the second.
                    progressBar.setProgress((currentTestIndex + 1) * 33);
                    statusTextView.setText(String.format(getString(R.string.check_probe_progress), currentTestIndex + 1));
                }
            });
        }
        else {
            stopTest();
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    checkResults();
                }
            });
        }
    }

    /**
     * Turns the per-point sums into averages; for example, a sum of 2000 over 50 epochs gives a
     * level of 40.
     */
    private void checkResults() {
        // вычисление коэффициентов чувствительности микрофона на каждой частоте стимуляции
        coefL1_1000 = amplitudes[0] / NUM_OF_EPOCHS;
        coefL2_1000 = amplitudes[1] / NUM_OF_EPOCHS;

        coefL1_1600 = amplitudes[2] / NUM_OF_EPOCHS;
        coefL2_1600 = amplitudes[3] / NUM_OF_EPOCHS;

        coefL1_2857 = amplitudes[4] / NUM_OF_EPOCHS;
        coefL2_2857 = amplitudes[5] / NUM_OF_EPOCHS;

        // обнуление данных накопления
        for (int i = 0; i < 6; ++i) amplitudes[i] = 0.0;

        // проверка зазора зонда
        boolean result = false;
        // New-probe run: the stored template is overwritten with these averages.
        if(whatButtonPressed == 0) {
            saveTemplate();

            statusTextView.setText(getString(R.string.check_probe_data_saved));
            progressBar.setProgress(100);
        }
        if(whatButtonPressed == 1) {
            // Any level without a stored value comes back as 0, so a check run with no saved
            // template compares against zeros.
            double []checkingCoefs = getProbeCoeffsFromTemplate();
            progressBar.setProgress(100);
            Log.d("CheckProbeActivity", "Calculated: " + coefL1_1000 + "; " + coefL2_1000 + "; " + coefL1_1600 + "; " + coefL2_1600 + "; " + coefL1_2857 + "; " + coefL2_2857);
            Log.d("CheckProbeActivity", "Checking: " + checkingCoefs[0] + "; " + checkingCoefs[1] + "; " + checkingCoefs[2] + "; " + checkingCoefs[3] + "; " + checkingCoefs[4] + "; " + checkingCoefs[5]);
            // Passes only if all six levels are within MAX_DELTA of the template; a stored 41.5
            // against a measured 40.0 differs by 1.5 and passes, while 42.1 differs by 2.1 and
            // fails the whole check.
            if ((Math.abs(coefL1_1000 - checkingCoefs[0]) < MAX_DELTA) &&
                    (Math.abs(coefL2_1000 - checkingCoefs[1]) < MAX_DELTA) &&
                    (Math.abs(coefL1_1600 - checkingCoefs[2]) < MAX_DELTA) &&
                    (Math.abs(coefL2_1600 - checkingCoefs[3]) < MAX_DELTA) &&
                    (Math.abs(coefL1_2857 - checkingCoefs[4]) < MAX_DELTA) &&
                    (Math.abs(coefL2_2857 - checkingCoefs[5]) < MAX_DELTA)) {
                result = true;
            }
            if (result)
                statusTextView.setText(getString(R.string.check_probe_result_success));
            else statusTextView.setText(getString(R.string.check_probe_result_failed));
        }
        // Reset so a later checkResults without a new button press neither saves nor compares.
        whatButtonPressed = -1;
    }

    /**
     * Stores the six averages as one JSON string under PROBE_CALIBRATION_DATA in the default
     * shared preferences, replacing any earlier template; commit writes synchronously.
     */
    public void saveTemplate() {
        JSONObject json = new JSONObject();
        try {
            json.put(CALIBRATION_COEFF_L1_1000_KEY, coefL1_1000);
            json.put(CALIBRATION_COEFF_L2_1000_KEY, coefL2_1000);
            json.put(CALIBRATION_COEFF_L1_1600_KEY, coefL1_1600);
            json.put(CALIBRATION_COEFF_L2_1600_KEY, coefL2_1600);
            json.put(CALIBRATION_COEFF_L1_2857_KEY, coefL1_2857);
            json.put(CALIBRATION_COEFF_L2_2857_KEY, coefL2_2857);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            sharedPreferences.edit().putString(PROBE_CALIBRATION_DATA, json.toString()).commit();
        } catch (JSONException e) {
            // put throws for NaN or infinite values; the preference write comes after all puts, so
            // in that case nothing is stored.
            Log.e("CheckProbeActivity", e.getMessage(), e);
        }
    }

    /**
     * Scans all preference keys for one that fully matches PROBE_CALIBRATION_DATA and reads the
     * template from the first match.
     */
    private double [] getProbeCoeffsFromTemplate() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(App.getContext());
        Map<String, ?> allValues = sharedPreferences.getAll();
        Pattern patternCalibrTemplate = Pattern.compile(PROBE_CALIBRATION_DATA);

        // Same order as the coefL fields; a field missing from the JSON leaves its slot at 0.
        double []coefs = {0, 0, 0, 0, 0, 0};

        for(String key:allValues.keySet()) {
            Matcher matcher = patternCalibrTemplate.matcher(key);
            if(!matcher.matches()) {
                continue;
            }
            String data = sharedPreferences.getString(key, "");
            // If parsing or a getDouble fails, values read so far are kept and the rest stay 0.
            try {
                JSONTokener tokener = new JSONTokener(data);
                JSONObject probeCoeffsJson = new JSONObject(tokener);
                if (probeCoeffsJson.has(CALIBRATION_COEFF_L1_1000_KEY))
                    coefs[0] = probeCoeffsJson.getDouble(CALIBRATION_COEFF_L1_1000_KEY);
                if (probeCoeffsJson.has(CALIBRATION_COEFF_L2_1000_KEY))
                    coefs[1] = probeCoeffsJson.getDouble(CALIBRATION_COEFF_L2_1000_KEY);
                if (probeCoeffsJson.has(CALIBRATION_COEFF_L1_1600_KEY))
                    coefs[2] = probeCoeffsJson.getDouble(CALIBRATION_COEFF_L1_1600_KEY);
                if (probeCoeffsJson.has(CALIBRATION_COEFF_L2_1600_KEY))
                    coefs[3] = probeCoeffsJson.getDouble(CALIBRATION_COEFF_L2_1600_KEY);
                if (probeCoeffsJson.has(CALIBRATION_COEFF_L1_2857_KEY))
                    coefs[4] = probeCoeffsJson.getDouble(CALIBRATION_COEFF_L1_2857_KEY);
                if (probeCoeffsJson.has(CALIBRATION_COEFF_L2_2857_KEY))
                    coefs[5] = probeCoeffsJson.getDouble(CALIBRATION_COEFF_L2_2857_KEY);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only one key can match the pattern, so the scan ends after it.
            break;
        }
        return coefs;
    }
}
