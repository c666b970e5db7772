/*
 * Runs the AR procedure on the device and turns its reports into per-stimulus volume curves that
 * are drawn, previewed and printed. startTest checks the intensity cap and starts startARtest in
 * an AsyncTask. startARtest configures pressure and the first sequence with initARSequence and
 * setNextARSequence, then starts input with arCallback. Each report is turned into one volume
 * sample, stored in SourceStimulData entries, smoothed through arKIHFilter and saved into the
 * exam's ARTestData. At pause edges the callback raises the intensity or moves on through
 * onSequenceFinished until finishTest. currentARSequenceIndex, arStimulNum, the phase flags and
 * the calibration state are shared by the callback, the restart paths and the drawing code, and
 * most device and UI calls are posted to mHandler.
 */
package ru.caltano.nascreen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import caltano.nas.api.NasAPI;
import caltano.nas.api.inThreadCallback;

import ru.caltano.charts.BaseChart;
import ru.caltano.charts.ChartAxis;
import ru.caltano.charts.ChartPoint;
import ru.caltano.charts.ChartSeries;
import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.db.ARExam;
import ru.caltano.nascreen.persiandatepicker.util.PrintResourceStrings;
import ru.caltano.nascreen.prefs.AR_Sequances_PreferenceActivity;
import ru.caltano.nascreen.prefs.HeadphonesCalibrationSettings;
import ru.caltano.nascreen.prefs.TYMPCalibrationTemplate;
import ru.caltano.nsmath.NSDFT;
import ru.caltano.nsmath.NSKIHFilters;
import ru.caltano.nsmath.NSMath;

/**
 * Обработка процедуры АР
 */

public class ARTest extends ARTestBase {
    /** Константа для запуска формы ввода параметров нового сеанса АР */
    public static final int NEW_SEQUENCE_PARAMS = 2001;
    /** Константа для запуска формы перепроверки сеанса АР */
    public static final int RESTART_PROBE = 2002;
    /** Ключ текущих настроек сеанса АР */
    public static final String SEQUENCE_SETTINGS_KEY = "SEQUENCE_SETTINGS";

    /** Коэффициенты сглаживающего ядра */
    public static final double[] kih_array = { 0.06666667014360428, 0.06666667014360428, 0.06666667014360428,
            0.06666667014360428, 0.06666667014360428, 0.06666667014360428, 0.06666667014360428, 0.06666667014360428,
            0.06666667014360428, 0.06666667014360428, 0.06666667014360428, 0.06666667014360428, 0.06666667014360428,
            0.06666667014360428, 0.06666667014360428 };
    /** Левая часть рабочей области сглаживающего ядра */
    public static final int kih_array_half_1_len = 7;
    /** Правая часть рабочей области сглаживающего ядра */
    public static final int kih_array_half_2_len = 7;

    /** Значения интенсивностей калибровочных стимулов (по индексу типа стимула) */
    public static final int calibrationValues[] = {
        40,
        40,
        40,
        40,
        40,
        40,
        40,
        40,
        40,
        40,
    };

    /** Объем канала, который считаем целевым (мл). */
    public static double targetARVolume = 0.7;

    /** График данных АР */
    BaseChart chartAR = null;

    /** Флаг коррекции результатов АР */
    public boolean isARCorrection = false;
    /** Интенсивность на текущем этапе */
    private double currentIntensity;
    /** Кэш шага интенсивности для отрисовки */
    private int intensityStepCache;
    /** Кэш количества шагов интенсивности для отрисовки */
    private int intensityStepCountCache;
    /** Цвет для печати */
    private int printBlackColor;
    /** Кэш стартовой интенсивности для отрисовки */
    private int startIntensityCache;
    /** Флаг: идет процедура АР */
    private boolean isRunning = false;
    /** Перо, рисующее данные об интенсивности */
    Paint intensityTextPen = new Paint();

    /** Список имеющихся превью данных АР сеансов */
    ArrayList<TYMP_ARSequencePreview> sequencePreviewList = new ArrayList<>();
    /** Фильтры сглаживания и подавления пиков */
    NSKIHFilters arKIHFilter = new NSKIHFilters();
    /** Сэмплы объема базового канала */
    private ArrayList<Double> baseVolumeSamples = new ArrayList<>();
    /** Измеренные интенсивности ипсилатерального стимула */
    private ArrayList<Double> intensities = new ArrayList<>();
    /** Буфер последних значений для предыстории сглаживающего ядра */
    private LinkedList<Double> kihLastSamplesBuffer = new LinkedList<>();
    /** список анализируемых данных */
    private ArrayList<SourceStimulData> arStimulDataList = new ArrayList<>();

    /** Индекс текущего стимула */
    private int arStimulNum = -1;
    /** предыдущий тип стимула */
    private int prevArStimType = -1;
    /** флаг необходимости установки интенсивности стимульного тона */
    private boolean needSetIntensity = false;
    /** флаг калибровки */
    private boolean isCalibration = false;
    /** Список амплитуд тона во время калибровки */
    private ArrayList<Double> calibrationAmplitudes = new ArrayList<>();
    /** Коэффициент смещения интенсивности стимула */
    private int calibrationShift = 0;
    /** флаг затухания микрофона */
    private boolean micAttenuation = false;
    /** Флаг того, что достигнут последний стимул для текущего сеанса */
    boolean lastStimulReached = true;
    /** Словарь с количеством пропущенных стимулов для каждого сеанса */
    HashMap<Integer, Integer> sequenceSkippedStimulCountDict = new HashMap<>();
    /** Счетчик количества считанных данных после стимула */
    private int stimulDataCount = 0;

    /** Максимальная интенсивность, заданная пользователем */
    private int userMaxIntensity = 0;

    /** Флаг, указывающий, что процедура АР приостановлена */
    private boolean arPaused = false;

    /** Признак пропуска проверки контралатеральных наушников (-1 - проверять) */
    private int ignoreContraStimuls = -1;

    /** Значение базового объема канала */
    double lastBaseVolume = -1;
    /** Флаг того, что стимул при калибровке контра принят */
    boolean contraCalibrationStimulReceived = false;

    /** Калибровочный коэффициент, применяемый к данным 226Hz */
    private double calibrationCoeff226 = -1;
    /** Флаг того, что калибровочный коэффициент изменился */
    private boolean calibrationCoeff226Changed = false;
    /** Счетчик количества принятых отчетов */
    int samplesCount = 0;

    /** Обработчик данных, приходящих из прибора */
    inThreadCallback arCallback = new inThreadCallback() {
        // Handles one report buffer from the device. Reports are ignored once the test or the AR
        // part has finished, while arPaused is set, or when there is no exam data. Each accepted
        // report yields one volume sample, which feeds calibration, the stimulus bookkeeping at
        // phase edges and every unfinished SourceStimulData entry, and is then pushed into the
        // history buffer. prevArStimType keeps the previous phase, so most decisions are taken on
        // the edge between two phases, not inside one.
        @Override
        public void receiveBuffer(int[] internalBuffer, long nBytes, int nstim, int StimTypeEX) {
            if (parent.getTestMode() != TYMP_Activity.TestMode.TestFinished
                    && parent.getTestMode() != TYMP_Activity.TestMode.ARFinished
                    && !arPaused
                    && getArTestData() != null) {
                // Only the low four bits are kept, so 0x13 gives 3 (stimulation) and 0x21 gives 1
                // (pause). Any other value counts as neither stimulation nor pause, but it still
                // makes a phase edge and its sample is still stored.
                int StimType = StimTypeEX & 0b00001111;
                final boolean stimulation = (StimType == 3),
                            pause     = (StimType == 1);
                    // Stays -1 if calcVolume throws. The catch below swallows the exception, so
                    // that -1 is then stored as an ordinary sample.
                    double volume = -1;

                    //copy data:
                    final int[] epochData = new int[(int)nBytes];
                    // nBytes is used as a count of ints, so the first nBytes elements are copied.
                    // Every later step reads this copy, not internalBuffer.
                    System.arraycopy(internalBuffer, 0, epochData, 0, (int)nBytes);

                    // Spectrum index of the probe test frequency. calcVolume reads the volume at
                    // this index, and calcAmplitude skips this bin in its noise sums.
                    int point = NasAdapter.getNasTympInterface().getTestFreqIndex();
                    try {
                        // If settings are null, the call to isIpsi below throws inside the same
                        // try. The exception is caught, so the volume already computed here is
                        // kept.
                        volume = TYMP_Activity.calcVolume(epochData, point);

                        ARExam.ARSequenceSettingsItem settings = getCurrentARSequenceSettings();
                        if (settings.isIpsi() && !pause) {
                            ARExam.ARStimType stimtype = settings.getStimType();
                            // During ipsi reports that are not pauses, the measured stimulus level
                            // minus the per-type offset from getIpsiHLToSPLCoeff is added to
                            // intensities. The correction branch averages this list at the next
                            // pause, and calibration clears it.
                            double stimAmpl = calcAmplitude(epochData, stimtype) - getIpsiHLToSPLCoeff(stimtype);
                            intensities.add(stimAmpl);
                            double koeff = ARCorrector.getVolumeCorrection(stimAmpl, settings.getStimType());
                            // The correction factor scales the volume shifted by 0.215, and the
                            // shift is taken back afterwards. Volume 0.5 with koeff 1.1 gives
                            // (0.715 × 1.1) − 0.215 = 0.5715, and a koeff of 1 leaves the volume
                            // unchanged.
                            volume = (volume + 0.215) * koeff - 0.215;
                        }
                    }catch (Exception e) {
                    }

                    // Settings are read again here. With an out-of-range index this is null and
                    // the whole report is dropped, including the history buffer update and the
                    // prevArStimType change at the end.
                    ARExam.ARSequenceSettingsItem sequenceSettings = getCurrentARSequenceSettings();

                    if (sequenceSettings != null) {
                        if (pause)
                        {
                            // Every pause report adds a base sample. The list is cleared after the
                            // coefficient is computed, at the end of each pause and when
                            // calibration ends, so it only ever holds the current pause.
                            baseVolumeSamples.add(volume);

                            // The 226 coefficient is found once per run. initARSequence resets it
                            // to -1 only while no test is running, and the first pause that has
                            // gathered more than 20 samples fills it.
                            if (calibrationCoeff226 < 0 && baseVolumeSamples.size() > 20) {
                                double currBaseVolume = calcBaseVolume(baseVolumeSamples);
                                // Ratio that would move the measured base volume onto
                                // targetARVolume, using the same 0.215 shift as above. A base of
                                // 0.9 gives (0.7 + 0.215) / (0.9 + 0.215) ≈ 0.821.
                                calibrationCoeff226 = (targetARVolume + 0.215) / (currBaseVolume + 0.215);
                                //если слишком большое отклонение, ограничиваем
                                if (calibrTemplate.getTympCoeff226() / calibrationCoeff226 > 0.95) {
                                    // Caps the value sent to the device at 0.95 of the template.
                                    // With a template coefficient of 1.0 and a ratio of 0.821, 1.0
                                    // / 0.821 ≈ 1.218 exceeds 0.95, so the coefficient becomes 1.0
                                    // / 0.95 ≈ 1.053 and the device receives exactly 0.95.
                                    calibrationCoeff226 = calibrTemplate.getTympCoeff226() / 0.95;
                                }

                                // Only the 226 tympanometry coefficient is rescaled here, and the
                                // microphone coefficients go out unchanged.
                                // setCalibrationCoeff226IfChanged later sends the set again with
                                // the 226 microphone coefficient divided as well.
                                NasAdapter.getNasTympInterface().setKoeff(calibrTemplate.getTympCoeff226() / calibrationCoeff226,
                                        calibrTemplate.getTympCoeff678(),
                                        calibrTemplate.getTympCoeff800(),
                                        calibrTemplate.getTympCoeff1000(),
                                        calibrTemplate.getMicKoeff226(),
                                        calibrTemplate.getMicKoeff(678),
                                        calibrTemplate.getMicKoeff(800),
                                        calibrTemplate.getMicKoeff(1000));

                                Log.w("AR", "calibrationCoeff226: " + calibrationCoeff226 + "; volume: " + currBaseVolume);
                                // Tells setCalibrationCoeff226IfChanged to resend the
                                // coefficients. That happens at the next phase edge from which it
                                // is called.
                                calibrationCoeff226Changed = true;
                                baseVolumeSamples.clear();
                            }
                        }

                        // Calibration runs at the start of every sequence, switched on by
                        // setNextARSequence. Ipsi sequences measure the real tone level and derive
                        // calibrationShift. Contra sequences only wait for one stimulation
                        // followed by a pause.
                        if (isCalibration) {
                            if (sequenceSettings.isIpsi())
                            {
                                if (stimulation) {
                                    // Level of the calibration tone as measured, without the HL
                                    // offset that the branch above subtracts. One value is added
                                    // for each stimulation report.
                                    double amplitude = calcAmplitude(epochData, sequenceSettings.getStimType());
                                    calibrationAmplitudes.add(amplitude);

                                    setCalibrationCoeff226IfChanged();
                                }else if (prevArStimType == 3) {
                                    // The first report after a stimulation closes ipsi
                                    // calibration. Base volumes and intensities gathered during
                                    // the calibration stimulus are discarded, so they cannot leak
                                    // into the first real pause or correction point.
                                    baseVolumeSamples.clear();
                                    intensities.clear();

                                    if (calibrationAmplitudes.size() > 0) {
                                        // realIntensity is an int, and += with a double narrows
                                        // each partial sum. Amplitudes 37.6 and 38.2 give 37, then
                                        // 75, and 75 / 2 = 37. With a target level of 40 the shift
                                        // is then 3.
                                        int realIntensity = 0;
                                        for (double ampl : calibrationAmplitudes) {
                                            realIntensity += ampl;
                                        }
                                        realIntensity = realIntensity / calibrationAmplitudes.size();
                                        int calibrationIntensity = calibrationValues[sequenceSettings.getStimType().ordinal()];

                                        // coerceIntensity adds this shift to every later ipsi
                                        // intensity of the sequence. A tone measured 3 below its
                                        // set level therefore raises every later level by 3.
                                        calibrationShift = calibrationIntensity - realIntensity;
                                        Log.d("AR", "Calibration finished. Setted intensity: " + calibrationIntensity + " Real intensity: " + realIntensity);

                                        // Moves the tone from the calibration level to the
                                        // sequence's start intensity, now with the shift applied.
                                        // calibration ends only after this call.
                                        setReflexStimulGain(sequenceSettings.getStartIntensity());
                                        isCalibration = false;

                                    } else {
                                        // With no amplitudes gathered, calibration stays on, so
                                        // the next stimulation is measured and the following edge
                                        // tries again.
                                        Log.e("AR", "Calibration error");
                                    }
                                }
                            }
                            else {
                                // Contra calibration ends on the first pause after a stimulation
                                // has been seen. No level is measured here; for contra,
                                // coerceIntensity takes its shift from the headphone template
                                // instead.
                                if (contraCalibrationStimulReceived && pause) {
                                    isCalibration = false;
                                    contraCalibrationStimulReceived = false;
                                    setReflexStimulGain(sequenceSettings.getStartIntensity());
                                    Log.d("AR", "Contra calibration finished");
                                }
                                else {
                                    // When a pause ends during contra calibration, a pending 226
                                    // coefficient change is sent to the device.
                                    if (prevArStimType != StimType
                                            && prevArStimType == 1) {
                                        setCalibrationCoeff226IfChanged();
                                    }
                                    if (stimulation) {
                                        contraCalibrationStimulReceived = true;
                                    }
                                    prevArStimType = StimType;

                                    // The early return skips data storage, the history buffer and
                                    // stimulDataCount. Contra calibration reports therefore leave
                                    // no samples in the sequence data, and prevArStimType is
                                    // updated just above.
                                    return;
                                }
                            }
                        }else { //isCalibration == false
                            // Counts the reports of the current sequence outside calibration.
                            // initARSequence resets it, and it is only used in log output.
                            samplesCount += 1;

                            // Phase edges drive the stimulus bookkeeping below. Reports inside one
                            // phase only reach the sample storage after this block.
                            if (prevArStimType != StimType) {
                                Log.i("AR", "StimType: " + StimType + " Samples: " + samplesCount);

                                if (prevArStimType == 1)
                                {
                                    Log.d("AR", "Pause finished. StimType = " + StimType);

                                    // Определяем нужное количество данных (требуемый размер)
                                    SourceStimulData currentStimData = getSourceStimulData(currentARSequenceIndex, arStimulNum);
                                    // At the end of a pause, the stimulus before it gets its
                                    // target length: the reports since it began plus one. If 60
                                    // reports have passed since its stimulation started, data is
                                    // capped at 61 values and later samples go to postData.
                                    if (currentStimData != null) {
                                        currentStimData.targetDataSize = stimulDataCount + 1;
                                        Log.i("AR", "Sequence " + (currentARSequenceIndex + 1) + " Stimul " + (arStimulNum + 1) + " Target data size: " + currentStimData.targetDataSize);
                                    }

                                    if (baseVolumeSamples.size() > 0) {
                                        // Base volume of the pause that just ended. It becomes
                                        // stimulBaseVolume of the next stimulus and is the
                                        // reference for its chart and its screening test.
                                        lastBaseVolume = calcBaseVolume(baseVolumeSamples);
                                        setCalibrationCoeff226IfChanged();
                                    }
                                    baseVolumeSamples.clear();

                                    // если еще нет ни одного принятого стимула:
                                    if (arStimulNum == -1 && getArTestData() != null) {
                                        // When the first pause of a sequence ends, arStimulNum is
                                        // still -1, so the protocol entry for the sequence is
                                        // created here, before any stimulus data is saved into it.
                                        setSkippedStimulCount(0, 0);
                                        addNewARSequenceItem(currentARSequenceIndex, sequenceSettings.getStartIntensity());
                                    }

                                    // lastStimulReached was set at the previous pause when a stop
                                    // rule fired. This pause end then closes the sequence instead
                                    // of letting a further stimulation be recorded.
                                    if (lastStimulReached)
                                    {
                                        //сохраняем последние данные:
                                        if (currentARSequenceIndex >= checkupTemplate.AR_sequenceItems.length - 1) {
                                            // For the final sequence, no later reports will fill
                                            // the newest entry, so it is padded with its last
                                            // value and saved here.
                                            SourceStimulData lastStimulData = arStimulDataList.get(arStimulDataList.size() - 1);
                                            if (lastStimulData != null) {
                                                lastStimulData.fillDataByLastValue();
                                                Log.d("AR", "lastStimulData.fillDataByLastValue();");
                                                saveStimulData(lastStimulData);
                                            }
                                        }

                                        // Moves on to the next sequence or finishes the test.
                                        onSequenceFinished();

                                        // prevArStimType must be updated before returning, or the
                                        // next report would see the same pause-to-stimulus edge
                                        // again.
                                        prevArStimType = StimType;
                                        return;
                                    }
                                }
                                if (stimulation) {
                                    // Start of a stimulation. A new entry gets the current
                                    // requested intensity and the last pause's base volume. The
                                    // history buffer holds up to seven earlier volumes, and
                                    // addValue places them in prevData, so the smoothing kernel
                                    // has samples from before the stimulus.
                                    arStimulNum += 1;
                                    SourceStimulData stimulData = new SourceStimulData(currentARSequenceIndex, arStimulNum, currentIntensity, lastBaseVolume);
                                    //заполняем предыдущими данными:
                                    for (int bufferIndex = 0; bufferIndex < kihLastSamplesBuffer.size(); bufferIndex++) {
                                        stimulData.addValue(kihLastSamplesBuffer.get(bufferIndex));
                                    }

                                    //добавляем в список
                                    arStimulDataList.add(stimulData);

                                    // Restarts the per-stimulus report count. That count sets
                                    // targetDataSize at the next pause end and controls the
                                    // every-tenth save.
                                    stimulDataCount = 0;
                                    // The next intensity is set on the first pause report after
                                    // this stimulus, not at once.
                                    needSetIntensity = true;
                                    Log.d("AR", "Stimulation... " + arStimulNum);
                                }

                                // Получаем данные для записи:
                                SourceStimulData currStimulData = getSourceStimulData(currentARSequenceIndex, arStimulNum);

                                // On every pause report the entry stores how many reports have
                                // passed since its stimulation began. getFilteredData uses this to
                                // separate the stimulus part from what follows, and saveStimulData
                                // only tests for a reflex once it is above 0.
                                if (pause) {
                                    if (currStimulData != null) {
                                        currStimulData.stimulDataCount = stimulDataCount;
                                    }
                                    Log.d("AR", "Pause...");
                                }

                                // на первом отчете паузы после стимула задаем следующую интенсивность:
                                if (pause
                                        && needSetIntensity)
                                {
                                    needSetIntensity = false;

                                    // The intensity grows linearly with the stimulus number. Start
                                    // 70, AR_step 5 and arStimulNum 0 give 75, and after stimulus
                                    // index 2 the next level is 85.
                                    int newIntensity = sequenceSettings.getStartIntensity()
                                            + checkupTemplate.AR_step * (arStimulNum + 1);
                                    lastStimulReached = false;

                                    // Определение максимальной интенсивности
                                    double maxIntensity;
                                    // In normal runs the cap is the lower of the per-type
                                    // screening maximum and userMaxIntensity. In correction runs
                                    // it is fixed at 106, and each stimulus instead adds one
                                    // correction point.
                                    if (!isARCorrection) {
                                        maxIntensity = AR_Sequances_PreferenceActivity.getMaxScreeningIntensity(sequenceSettings.isIpsi(), sequenceSettings.getStimType());
                                        maxIntensity = Math.min(maxIntensity, userMaxIntensity);
                                    }
                                    else {
                                        maxIntensity = 106;
                                        double[] filtered = getFilteredData(currStimulData);
                                        double stimulVolume = NSMath.AverageOfArray(filtered);
                                        // Ratio of base volume to the mean smoothed stimulus
                                        // volume, both shifted by 0.215. It is paired with the
                                        // mean measured stimulus level from intensities, which is
                                        // then cleared for the next stimulus.
                                        double corr = (lastBaseVolume + 0.215) / (0.215 + stimulVolume);
                                        double summ = 0;
                                        for (double item : intensities) {
                                            summ += item;
                                        }
                                        double intensity = summ / intensities.size();

                                        ARCorrector.addCorrPoint(intensity, corr);
                                        intensities.clear();
                                    }

                                    // Start 90, step 5 and cap 100 give 95 and then 100 for the
                                    // first two steps. The third step, 105, exceeds 100 and stops
                                    // the sequence.
                                    if (newIntensity > maxIntensity) {
                                        Log.d("AR", "Max intensity is reached: " + newIntensity);
                                        lastStimulReached = true;
                                    }

                                    // Protocol entry of the current sequence, found by its stored
                                    // sequence number. The stop rules below need it.
                                    ARExam.ARSequenceDataItem sequenceDataItem = getSequenceDataItem(currentARSequenceIndex);

                                    // Поиск стимульного ответа:
                                    if (!lastStimulReached && sequenceDataItem != null) {
                                        // скрининг:
                                        if (checkupTemplate.AR_mode == ARExam.ARMode.Screening && !isARCorrection) {
                                            // Screening stops at the first stimulus whose smoothed
                                            // response passes isScreeningARStimulSuccess.
                                            if (findStimulReflex(currStimulData)) {
                                                Log.d("AR", "Screening finished successfuly. Sequence: " + (currentARSequenceIndex + 1) + " Stimul: " + (arStimulNum + 1));
                                                lastStimulReached = true;
                                            }
                                        } else {
                                            // Other modes stop on the saved stimuli: reaching
                                            // getMaxStepCount, or more than
                                            // AR_manualStepAfterCount stimuli past the reflex
                                            // index. A reflex at index 2 with an after-count of 2
                                            // stops once more than 4 are saved. getMaxStepCount is
                                            // 0 outside Standart mode, so there the first test
                                            // always holds.
                                            int savedStimulCount = sequenceDataItem.getStimulsCount();
                                            if (!isARCorrection &&
                                                    (savedStimulCount >= getMaxStepCount(checkupTemplate)
                                                            || (sequenceDataItem.getReflexIndex() > -1
                                                            && savedStimulCount > sequenceDataItem.getReflexIndex() + checkupTemplate.AR_manualStepAfterCount))) {
                                                Log.i("AR", String.format("Last stimul reached. Stimul count: %s. Reflex index: %s.",
                                                        savedStimulCount, sequenceDataItem.getReflexIndex()));

                                                lastStimulReached = true;
                                            }
                                        }
                                    }


                                    // A stop posts the device setup of the next sequence. The
                                    // current sequence then ends at the next pause end, through
                                    // onSequenceFinished. Otherwise the device gets the new
                                    // intensity.
                                    if (lastStimulReached) {
                                        initNewSequence();
                                        Log.i("AR", "lastStimulReached: init new sequence");
                                    } else {
                                        setReflexStimulGain(newIntensity);
                                    }
                                }
                            }
                        }

                        // Outside calibration, every entry that has not reached its target
                        // receives this sample. An earlier stimulus therefore keeps filling its
                        // postData while the next one begins. Entries are walked from newest to
                        // oldest.
                        if (!isCalibration) {
                            // заполнение списков с данными для записи:
                            for (int i = arStimulDataList.size() - 1; i >= 0; i--) {
                                final SourceStimulData sourceStimulData = arStimulDataList.get(i);

                                // если список данных еще не заполнен:
                                if (!sourceStimulData.isTargetDataSizeReached()) {
                                    // addValue decides where the sample goes: prevData first, then
                                    // data up to targetDataSize, then postData.
                                    sourceStimulData.addValue(volume);

                                    // Entries are saved when the sequence-wide report count is a
                                    // multiple of ten, which limits protocol and UI updates. run
                                    // is called directly on the Runnable, so the save happens on
                                    // the current thread.
                                    if (stimulDataCount % 10 == 0) {
                                        if (getArTestData() != null) {
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    saveStimulData(sourceStimulData);
                                                }
                                            }.run();
                                        }
                                    }
                                }

                            }
                        }

                        // The last seven volumes are kept, matching kih_array_half_1_len, to seed
                        // prevData of the next stimulus.
                        kihLastSamplesBuffer.add(volume);
                        // храним только последние kih_array_half_1_len значений:
                        while (kihLastSamplesBuffer.size() > kih_array_half_1_len) {
                            kihLastSamplesBuffer.removeFirst();
                        }

                        // Counted after storing, so the first report of a stimulation leaves the
                        // count at 1.
                        stimulDataCount++;
                        prevArStimType = StimType;
                    }
            }
        }

        @Override
        public void postFunction() {
        }
    };


    /**
     * Number of samples one stimulus slot is scaled to while the test runs. drawARChart and the
     * previews use it, so a stimulus that is still filling covers only its share of the slot: 46
     * samples cover half of it.
     */
    public static final int StimulSamplesCount = 92;

    /** Настройки калибровки наушников */
    HeadphonesCalibrationSettings arCalibrationSettings = null;

    /** Индекс текущей последовательности */
    int currentARSequenceIndex = -1;

    /** Флаг, указывающий, что процедуру АР провели, но экран еще не закрыли */
    private boolean arWasFinished = false;

    /** Флаг, указывающий, что сеанс перезапускается */
    boolean isRestarted = false;

    /** Калибровочные коэффициенты тимпанометра */
    TYMPCalibrationTemplate calibrTemplate = new TYMPCalibrationTemplate();

    boolean retestExecuted = false;

    /** Список стимулов, не прошедших скрининговую проверку */
    private ArrayList<Integer> failureScreeningStimulTicks = new ArrayList<>();


    /**
     * Конструктор
     * @param parent указатель на родительскую активити
     */
    public ARTest (ARTestBase.IARParent parent) {
        // checkupTemplate is read after init. With no template, userMaxIntensity stays 0.
        init(parent);

        if (checkupTemplate != null) {
            userMaxIntensity = checkupTemplate.AR_maxIntensity;
        }
    }

    /**
     * null means there is nothing to record into. The callback then ignores reports, and the
     * preview and save paths skip their work.
     */
    private ARExam.ARTestData getArTestData() {
        return (ARExam.ARTestData) parent.getARTestData();
    }

    /**
     * Перед началом процедуры производит проверку адекватности введенных параметров
     * и вызывает метод startARtest в отдельном потоке
     */
    @Override
    public void startTest()
    {
        // Only values above 105 are checked. The first contra sequence's screening maximum can
        // lower the value, and the loop stops after that first contra item. A user cap of 110 with
        // a contra maximum of 100 gives 100, so no dialog is shown.
        int possibleMaxIntensity = userMaxIntensity;
        if (possibleMaxIntensity > 105) {
            for (int i = 0; i < checkupTemplate.AR_sequenceItems.length; i++) {
                ARExam.ARSequenceSettingsItem item = checkupTemplate.AR_sequenceItems[i];
                if (!item.isIpsi()) {
                    possibleMaxIntensity = Math.min(possibleMaxIntensity, AR_Sequances_PreferenceActivity.getMaxScreeningIntensity(item.isIpsi(), item.getStimType()));
                    break;
                }
            }
        }

        // The dialog cannot be dismissed, and both choices start the test, the second after
        // lowering the cap to 100. Correction runs never show it.
        if (!isARCorrection && possibleMaxIntensity > 105) {
            AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
            builder.setTitle(parent.getContext().getResources().getString(R.string.ar_max_intensity_is_too_large, possibleMaxIntensity));

            // создаем строку пунктов
            CharSequence[] items = {parent.getContext().getResources().getString(R.string.ar_continue),
                    parent.getContext().getResources().getString(R.string.ar_limit_intensity)};

            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    if (item == 0) {
                        // Both choices run startARtest on a background thread, because it sleeps
                        // and calls the device directly.
                        new startARAsyncTask().execute();
                    }
                    else if (item == 1) {
                        userMaxIntensity = 100;
                        new startARAsyncTask().execute();
                    }
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        else {

            new startARAsyncTask().execute();
        }
    }

    /**
     * Фоновый поток запуска процедуры АР
     */
    private class startARAsyncTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... params) {
            // Runs the blocking start steps, including a half-second sleep, away from the calling
            // thread.
            startARtest();
            return null;
        }
    }




    /**
     * Выполняет подготовку и старт процедуры АР
     */
    private void startARtest(){
        Log.d("AR", "startARtest()");
        // A second start while the mode is already ARTest is ignored.
        if (parent.getTestMode() == TYMP_Activity.TestMode.ARTest) {
            Log.d("AR", "AR already started");
            return;
        }

        // Window flags must be changed on the UI thread, so the change is posted to mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                parent.getContext().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });

        NasAdapter.getNasCommonInterface().microPowerON();
        NasAdapter.getNasTympInterface().resetTympPressure();

        // The pressure is read before the settle delay and set on the device after it.
        int pressure = parent.getPressure();
        try {
            // Gives the device half a second after the pressure reset before the new pressure is
            // set.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.d("AR", "Pressure: " + pressure);
        NasAdapter.getNasTympInterface().setTympPressure(pressure);

        // The kernel must be set before any stimulus data is filtered.
        arKIHFilter.SetKIHArray(kih_array);

        // Index -1 lets setNextARSequence step onto sequence 0. initARSequence(0) runs first, so
        // the device tone and side are set before calibration starts.
        currentARSequenceIndex = -1;
        micAttenuation = true;
        NasAdapter.getNasTympInterface().setMicAttenuation(micAttenuation);

        // Entries from an earlier run are dropped, so getSourceStimulData cannot match them.
        arStimulDataList.clear();

        initARSequence(0);

        // Input starts only if a first sequence exists and, for a contra first sequence, its
        // headphones are found. If they are missing, onContraHeadphonesNotFound has already shown
        // the dialog, and the mode is not changed.
        if (setNextARSequence()
                && checkContraHeadphones())
        {
            NasAdapter.getNasCommonInterface().startInThread(arCallback);
            NasAdapter.getNasOAEInterface().startMicroIN();
            parent.setTestMode(TYMP_Activity.TestMode.ARTest);
            isRunning = true;
            Log.d("AR", "AR test started");
        }
    }

    /**
     * Завершает процедуру АР
     */
    @Override
    public void finishTest(){
        // All stop steps are posted to mHandler together. onARTestFinished then rebuilds the
        // previews and the selection.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("AR", "stopIn()");
                NasAdapter.getNasTympInterface().resetTympPressure();
                NasAdapter.getNasCommonInterface().stopInThread();
                NasAdapter.getNasOAEInterface().stopIN();
                isRestarted = false;
                isRunning = false;
                onARTestFinished();
            }
        });
    }

    /**
     * Заполняет графики
     */
    @Override
    public void fillUIARFromExamData() {
        // восстановление линий осей
        TYMP_Activity.drawZeroAxises(chartAR, chartAR.getBottomAxis().getMinimum(), Color.BLACK);

        // With no settings nothing else is drawn. While the test runs only the current preview is
        // refreshed, otherwise all of them are.
        if (parent.getARSettings() != null)
        {
            if (parent.getTestMode() == TYMP_Activity.TestMode.ARTest) {
                updatePreviewData(currentARSequenceIndex);
            }
            else {
                updatePreviewData();
            }
            fillARSequenceUI(currentARSequenceIndex);
        }
    }

    /**
     * Инициализирует вид
     */
    @Override
    public void initView() {
        // The chart must exist before selectARSequence draws into it, and the previews must be
        // filled before one of them can be selected.
        initARChart();
        fillARSequencesPreview();
        selectARSequence(0);
    }



    /**
     * Sets up the axes, pens and after-draw overlay of either the screen chart or a print chart.
     * Printing is detected by comparing with the field, so print must set printBlackColor first.
     * The overlay reads the cache fields that drawARChart fills, so its labels follow the last
     * sequence drawn.
     */
    private void initARChart(final BaseChart chartAR) {
        chartAR.getBottomAxis().setLabelFormat("%.0f");
        chartAR.getLeftAxis().setLabelFormat("%.2f");

        // Starting range only; drawARChart replaces the left axis range on every draw.
        chartAR.getLeftAxis().setMinMax(-0.05f, 0.15f);
        chartAR.getLeftAxis().setForcedStep(0.05f);

        chartAR.setRightMargin(7);

        // Если вызван из метода печати, то chartAR будет отличаться от заранее созданного chartAR
        final boolean isPrinting = (chartAR != this.chartAR);

        final int chartBlackColor = (isPrinting ? printBlackColor : Color.BLACK);

        if (!isPrinting) chartAR.setBackColor(App.getContext().getResources().getColor(R.color.chartBackgroundColor));

        final ARExam.ARTestSettings arTestSettings = parent.getARSettings();

        // The pen is a field shared by every overlay made here, and overlays read it at draw time,
        // so the pen from the latest call is the one used.
        intensityTextPen = new TextPaint(chartAR.getTextPen());
        intensityTextPen.setColor(!isPrinting ? TYMP_Activity.LEFT_EAR_COLOR : printBlackColor);

        final float defaulTextSize = intensityTextPen.getTextSize();
        // Outside Screening mode a label is drawn under every step, and the text is reduced to 0.7
        // of the default size.
        intensityTextPen.setTextSize(defaulTextSize * (arTestSettings.getMode() != ARExam.ARMode.Screening ? 0.7f : 1));

        DashPathEffect effect = new DashPathEffect(new float[]{1,5}, 0);
        chartAR.getGridPen().setPathEffect(effect);

        chartAR.setDrawAxisTicks(false);
        // Hides the label at the axis maximum and any value above it.
        chartAR.setDrawAxesLabelFilter(new BaseChart.DrawAxesLabelFilter() {
            @Override
            public boolean doFilter(ChartAxis axis, float value) {
                if (value >= axis.getMaximum()) return false;
                else return true;
            }
        });

        final PrintResourceStrings printResStr = new PrintResourceStrings(parent.getContext());

        String s = printResStr.getStringFromRes(R.string.ml_str);
        chartAR.getLeftAxis().setLabel(s);

        final String bottomAxisLabel = printResStr.getStringFromRes(R.string.sec_str);

        // Draws the bottom axis label at the bottom right of the plot, then one intensity label
        // under each stimulus slot, crossing out those that failed screening.
        chartAR.setAfterDraw(new BaseChart.OnDrawHandler() {
            @Override
            public void draw(Canvas canvas, Rect drawingRect) {
                PointF pt = new PointF();
                chartAR.getPixelCoords(chartAR.getBottomAxis().getMinimum(), chartAR.getLeftAxis().getMaximum(), pt);
                Rect textSize = new Rect();
                final PrintResourceStrings printResStr = new PrintResourceStrings(parent.getContext());
                chartAR.getPixelCoords(chartAR.getBottomAxis().getMaximum(), chartAR.getLeftAxis().getMinimum(), pt);
                chartAR.getTextPen().getTextBounds("0", 0, "0".length(), textSize);
                canvas.drawText(bottomAxisLabel, pt.x, pt.y + textSize.height() + chartAR.getAxisTickSize(), chartAR.getTextPen());

                    // No intensity labels while the cached start is 0.
                    if (startIntensityCache != 0) {
                        for (int i = 0; i < intensityStepCountCache; i++) {
                            // Labels follow start + step × i. Start 70 and step 5 give 70, 75 and
                            // 80 under slots at x = 0, 2 and 4.
                            int intensity = startIntensityCache + intensityStepCache * i;

                            String indexString = printResStr.getStringFromRes(R.string.dB, intensity);
                            intensityTextPen.getTextBounds(indexString, 0, indexString.length(), textSize);
                            // Each stimulus slot is 2 units wide in drawARChart, so label i is
                            // anchored at x = 2i, y = 0.
                            chartAR.getPixelCoords(i * 2, 0f, pt);
                            float xPos = pt.x + textSize.width() * 0.6f;
                            float yPos = pt.y + textSize.height() * 1.2f;
                            canvas.drawText(indexString, xPos, yPos, intensityTextPen);

                            //Зачеркиваем интенсивности стимулов, не прошедших скрининговую проверку
                            if (failureScreeningStimulTicks.contains(i))
                            {
                                // Draws an X over the label of a stimulus that failed screening.
                                // The top fifth of the text box is left out, and the cross reaches
                                // 3 px more than half the text width on each side of xPos.
                                Rect bounds = new Rect();
                                intensityTextPen.getTextBounds(indexString, 0, indexString.length(), bounds);
                                final double bonusTop = 0.2;
                                bounds.top += bounds.height() * bonusTop;
                                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                paint.setColor(isPrinting ? chartBlackColor : Color.GRAY);
                                paint.setStrokeWidth(1f);
                                final int cheatWidth = 3;
                                final float xCross = (bounds.width()/2 + cheatWidth);
                                canvas.drawLine(xPos - xCross, yPos, xPos + xCross, yPos - bounds.height(), paint);
                                canvas.drawLine(xPos - xCross, yPos - bounds.height(), xPos + xCross, yPos, paint);
                            }
                        }
                    }
            }
        });
    }

    /**
     * Инициализация графика АР
     */
    private void initARChart()
    {
        // The screen chart comes from the layout and is stored in the field. initARChart and
        // drawARChart use that field to tell screen drawing from printing.
        chartAR = (BaseChart)parent.getContext().findViewById(R.id.chartAR);

        initARChart(chartAR);
    }

    /**
     * Обрабатывает нажатие на кнопку превью данных АР сеанса
     * @param v кнопка
     */
    public void onPreviewClicked(View v)
    {
        // Previews cannot be selected while a test is running.
        if (parent.getTestMode() != TYMP_Activity.TestMode.ARTest)
        {
            final TYMP_ARSequencePreview previewItem = (TYMP_ARSequencePreview)v;

            // Shows the preview's own pressure when its settings have one, otherwise the parent's
            // current pressure.
            if (parent instanceof AR_Activity) {
                int pressure;
                if (previewItem.getSettings().hasPressure()) {
                    pressure = previewItem.getSettings().getPressure();
                }else {
                    pressure = parent.getPressure();
                }
                ((AR_Activity) parent).updatePressureString(pressure);
            }
            else if (parent instanceof TYMP_Activity) {
                int i;
                if (previewItem.getSettings().hasPressure()) {
                    i = previewItem.getSettings().getPressure();
                }else {
                    i = ((TYMP_Activity)parent).getPressure();
                }
                ((TYMP_Activity) parent).updatePressureString(i);
            }

            selectARSequence(previewItem.getSequenceNum());
        }
    }

    /**
     * Обновляет все данные в превью сеансов АР
     */
    private void updatePreviewData()
    {
        for (int i = 0; i < sequencePreviewList.size(); i++) {
            updatePreviewData(i);
        }
    }

    /**
     * Обновляет данные превью АР по индексу
     * @param sequenceNum индекс превью
     */
    private void updatePreviewData(int sequenceNum) {
        // Unknown indices or missing exam data are ignored without notice.
        if (getArTestData() == null
                || sequenceNum < 0
                || sequenceNum > sequencePreviewList.size() - 1) {
            return;
        }

        final TYMP_ARSequencePreview previewItem = sequencePreviewList.get(sequenceNum);
        // A preview past the recorded data keeps its old data. During a test each stimulus is
        // drawn in a slot of 92 samples.
        if (sequenceNum <= getArTestData().getData().length - 1) {
            previewItem.setData(getArTestData().getData()[sequenceNum]);
            if (parent.getTestMode() == TYMP_Activity.TestMode.ARTest) {
                previewItem.setStimulDataLen(StimulSamplesCount);
            }
            previewItem.invalidate();
        }
    }

    /**
     * Возвращает максимально возможное количество шагов интенсивности
     * @param checkupTemplate шаблон настроек
     * @return количество шагов интенсивности
     */
    private int getMaxStepCount(CheckupTemplate checkupTemplate) {
        // Only Standart mode has a fixed maximum: a before-count of 3 and an after-count of 2 give
        // 3 + 2 + 1 = 6. Every other mode returns 0.
        return (checkupTemplate.AR_mode == ARExam.ARMode.Standart)
                    ? checkupTemplate.AR_manualStepBeforeCount + checkupTemplate.AR_manualStepAfterCount + 1
                    : 0;
    }

    /**
     * возвращает все превью из строк таблицы
     * @param arPreviewSequencesTable таблица
     * @return превью
     */
    private ArrayList<TYMP_ARSequencePreview> getAllPreviews(TableLayout arPreviewSequencesTable)
    {
        // Every child of a LinearLayout row is cast to a preview, so rows must hold only previews.
        // Children that are not LinearLayout are skipped.
        ArrayList<TYMP_ARSequencePreview> previews = new ArrayList<>();
        for (int i = 0; i < arPreviewSequencesTable.getChildCount(); i++) {
            View view = arPreviewSequencesTable.getChildAt(i);
            if (view instanceof LinearLayout) {
                LinearLayout row = (LinearLayout)view;
                for (int j = 0; j < row.getChildCount(); j++) {
                    TYMP_ARSequencePreview prev = (TYMP_ARSequencePreview)row.getChildAt(j);
                    previews.add(prev);
                }
            }
        }
        return previews;
    }

    /**
     * Заполняет превью на вкладке АР
     */
    private void fillARSequencesPreview() {
        //Параметры процедуры
        ARExam.ARTestSettings arTestSettings = parent.getARSettings();

        // Template values are used when a template exists. Stored settings, when present, replace
        // the sequences and the step just below.
        ARExam.ARSequenceSettingsItem sequenceItems[] = (checkupTemplate != null
                                                            ? checkupTemplate.AR_sequenceItems
                                                            : arTestSettings.getSequences());
        ARExam.ARMode mode = (checkupTemplate != null ? checkupTemplate.AR_mode : arTestSettings.getMode());
        int intensityStep = (checkupTemplate != null ? checkupTemplate.AR_step : arTestSettings.getManualStep());
        // Exam view means reviewing saved data before a test or after one has finished. Preview
        // step counts then come from the stored data.
        boolean isExamView = (getArTestData() != null && parent.getTestMode() == TYMP_Activity.TestMode.NotStarted)
                || parent.getTestMode() == TYMP_Activity.TestMode.ARFinished
                || parent.getTestMode() == TYMP_Activity.TestMode.TestFinished;

        if (arTestSettings != null) {
            sequenceItems = arTestSettings.getSequences();
            intensityStep = arTestSettings.getManualStep();
        }

        // Пороги
        double screeningThreshold = (checkupTemplate != null ? checkupTemplate.AR_threshold : arTestSettings.getScreeningThreshold());

        // Таблица превью
        TableLayout arPreviewSequencesTable = (TableLayout)parent.getContext().findViewById(R.id.arPreviewSequencesTable);

        // Correction runs leave the preview table untouched.
        if (!isARCorrection)
        {
            sequencePreviewList.clear();

            ArrayList<TYMP_ARSequencePreview> previews = getAllPreviews(arPreviewSequencesTable);

            // Очищаем все данные
            for (TYMP_ARSequencePreview preview : previews) {
                // Every preview is reset first, so removed sequences leave no stale tiles.
                preview.setSettings(null);
                preview.setNewSequenceButton(false, null);
            }

            for (int i = 0; i < sequenceItems.length; i++) {
                // Preview i shows sequence i, so the table must hold at least as many previews as
                // there are sequences.
                final TYMP_ARSequencePreview previewItem = previews.get(i);
                previewItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPreviewClicked(v);
                    }
                });

                previewItem.setScreening(mode == ARExam.ARMode.Screening);
                previewItem.setSequenceNum(i);
                previewItem.setSettings(sequenceItems[i]);
                previewItem.setIntensityStep(intensityStep);
                previewItem.setScreeningThreshold((float) screeningThreshold);
                if (!isExamView) {
                    int intensityStepCount = 0;
                    if (checkupTemplate != null) {
                        intensityStepCount = getMaxStepCount(checkupTemplate);
                        // Lowers the step count until the last step stays within userMaxIntensity.
                        // Start 70, step 5, count 6 and cap 90 give 95 > 90, so 5 steps are kept,
                        // ending at 90.
                        while (sequenceItems[i].getStartIntensity() + (intensityStepCount - 1) * arTestSettings.getManualStep() > userMaxIntensity) {
                            intensityStepCount--;
                        }
                    }

                    previewItem.setIntensityStepCount(intensityStepCount);
                }
                if (getArTestData() != null && i < getArTestData().getData().length) {
                    ARExam.ARSequenceDataItem dataItem = getArTestData().getData()[i];

                    // Recorded sequences other than the running one show their real stimulus count
                    // instead of the planned count.
                    if (isExamView ||
                            (dataItem != null && dataItem.getStimulsCount() > 0 && dataItem.getSequenceNum() != currentARSequenceIndex)
                        )
                    {
                        previewItem.setIntensityStepCount(dataItem.getStimulsCount());
                    }
                    previewItem.setData(dataItem);
                }
                sequencePreviewList.add(previewItem);
            }

            // Скрываем все строки
            for (int i = 0; i < arPreviewSequencesTable.getChildCount(); i++) {
                // Every row is hidden, then each row holding a configured preview is shown again.
                // Empty previews in a shown row stay invisible, so they still take their place in
                // the row.
                LinearLayout row = (LinearLayout) arPreviewSequencesTable.getChildAt(i);
                row.setVisibility(View.GONE);
            }

            for (TYMP_ARSequencePreview preview : previews) {
                preview.invalidate();
                if (preview.getSettings() == null)
                {
                    preview.setVisibility(View.INVISIBLE);
                }
                else {
                    showTableRow(preview);
                }
            }

            // если процедура завершена и это не режим просмотра - добавляем кнопку добавления сеанса
            if (sequenceItems.length < 20 &&
                    (parent.getTestMode() == TYMP_Activity.TestMode.ARFinished && !parent.isViewMode())
                ) {
                // The slot right after the last sequence becomes the add button. This allows at
                // most 20 sequences, and the table needs that extra slot.
                final TYMP_ARSequencePreview newSequanceBtn = previews.get(sequenceItems.length);
                newSequanceBtn.setVisibility(View.VISIBLE);

                showTableRow(newSequanceBtn);

                newSequanceBtn.setNewSequenceButton(true, new Runnable() {
                    @Override
                    public void run() {
                        onNewSequenceBtnClick();
                    }
                });
                Log.d("AR", "new sequence button created");
            }
        }
    }

    /**
     * Показывает строку таблицы превью данных АР
     * @param preview превью в строке
     */
    private void showTableRow(TYMP_ARSequencePreview preview)
    {
        LinearLayout row = (LinearLayout) preview.getParent();
        row.setVisibility(View.VISIBLE);
    }

    /**
     * Обработчик нажатия на кнопку создания нового сеанса АР
     */
    private void onNewSequenceBtnClick() {
        Intent i = new Intent(parent.getContext(), ARSequenceParamsActivity.class);
        i.putExtra("NASCREEN_CHECKUP_TEMPLATE", checkupTemplate);

        // The result of the form comes back tagged with NEW_SEQUENCE_PARAMS.
        parent.getContext().startActivityForResult(i, NEW_SEQUENCE_PARAMS);
    }

    /**
     * Запускает вновь созданный сеанс АР
     * @param sequenceSettings параметры нового сеанса
     */
    public void startNewSequence(ARExam.ARSequenceSettingsItem sequenceSettings) {
        // The template array is copied into a list, extended and copied back, so it grows by one
        // with the new item last.
        ArrayList<ARExam.ARSequenceSettingsItem> newSequences = new ArrayList<>();

        for (int i = 0; i < checkupTemplate.AR_sequenceItems.length; i++) {
            newSequences.add(checkupTemplate.AR_sequenceItems[i]);
        }

        newSequences.add(sequenceSettings);

        checkupTemplate.AR_sequenceItems = new ARExam.ARSequenceSettingsItem[newSequences.size()];

        for (int i = 0; i < newSequences.size(); i++) {
            checkupTemplate.AR_sequenceItems[i] = newSequences.get(i);
        }

        // Settings are rebuilt from the template, so getARSettings matches the longer sequence
        // list.
        parent.setARSettings(new ARExam.ARTestSettings(checkupTemplate));

        // Turns the contra headphone check back on after skipContraSequences may have turned it
        // off.
        ignoreContraStimuls = -1;

        Log.d("AR", "Starting new sequence");
        // Starts the appended sequence, which is always the last index.
        startSequence(newSequences.size() - 1);
        fillARSequencesPreview();
    }

    /**
     * Выделяет превью сеанса
     * @param sequenceNum номер сеанса
     */
    private void selectARSequencePreview(int sequenceNum) {
        if (sequenceNum < 0
                || sequenceNum > sequencePreviewList.size() - 1) {
            return;
        }

        // Only one preview is selected at a time.
        for (TYMP_ARSequencePreview preview : sequencePreviewList) {
            preview.setSelected(false);
        }

        final TYMP_ARSequencePreview previewItem = sequencePreviewList.get(sequenceNum);
        previewItem.setSelected(true);
        previewItem.invalidate();

        //прокрутка к текущему элементу
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted, so it runs after the current UI work. It scrolls only when the row's
                // bottom lies below the scroll view's bottom.
                ScrollView previewsScrollView = (ScrollView) parent.getContext().findViewById(R.id.previewsScrollView);
                final int parentBottom = previewsScrollView.getBottom();
                LinearLayout row = (LinearLayout) previewItem.getParent();
                if (row.getBottom() > parentBottom) {
                    previewsScrollView.scrollTo(0, row.getBottom());
                }
            }
        });
    }

    /**
     * Выделяет превью данного сеанса АР и выводит его на экран
     * @param sequenceNum номер сеанса
     * @return true, если сеанс выбран
     */
    private boolean selectARSequence(int sequenceNum) {
        boolean selected = false;

        // In correction runs the upper bound is not checked, so an index past the previews is
        // still accepted. selectARSequencePreview then ignores it, but the chart is still drawn.
        if (sequenceNum >= 0
                && (isARCorrection || sequenceNum <= sequencePreviewList.size() - 1)
           )
        {
            currentARSequenceIndex = sequenceNum;
            selectARSequencePreview(sequenceNum);
            fillARSequenceUI(sequenceNum);
            selected = true;
        }
        return selected;
    }

    /**
     * Вычисляет значение интенсивности для текущего стимула
     * @param epoch исходные данные
     * @param stimType тип стимула
     * @return значение интенсивности
     */
    public static double calcAmplitude(int[] epoch, ARExam.ARStimType stimType) {
        double amplitude;
        int freq = stimType.getValue();

        // Stimulus tone bin, taken from the device interface. Only tone stimuli use it.
        final int index = NasAdapter.getNasTympInterface().getStimulFreqIndex();

        // Noise stimuli: the power of DFT bins 11–88 is summed without the probe-frequency bin and
        // turned into an RMS per bin. It is scaled by 2/N and the microphone scale, converted with
        // NSMath.Logarithmic and offset by 45. The other two noise types use bins 35–88 with +48
        // and 11–35 with +39.
        if (stimType == ARExam.ARStimType._whiteNoise) { // для широкополосного
            double rawNoise = 0;
            int numberOfPoints = 0;
            for (int i = 11; i <= 88; i++) { // для всего диапазона
                if (i != NasAdapter.getNasTympInterface().getTestFreqIndex()) {
                    NSDFT.NSDFT_result res;
                    res = NSDFT.dft(epoch, epoch.length, i);
                    // The squares of both DFT parts add up to the power of bin i.
                    rawNoise += (long)res.sinus * res.sinus + (long)res.cosinus * res.cosinus;
                    numberOfPoints++;
                }
            }
            double cur_noise = Math.sqrt(rawNoise / numberOfPoints) * 2 / epoch.length * NasAdapter.getNasOAEInterface().getScaleMicrophone();
            amplitude = NSMath.Logarithmic(cur_noise) + 45;
        } else if (stimType == ARExam.ARStimType._whiteNoiseHP) { // для широкополосного ВЧ
            double rawNoise = 0;
            int numberOfPoints = 0;
            for (int i = 35; i <= 88; i++) {
                if (i != NasAdapter.getNasTympInterface().getTestFreqIndex()) {
                    NSDFT.NSDFT_result res;
                    res = NSDFT.dft(epoch, epoch.length, i);
                    rawNoise += (long)res.sinus * res.sinus + (long)res.cosinus * res.cosinus;
                    numberOfPoints++;
                }
            }
            double cur_noise = Math.sqrt(rawNoise / numberOfPoints) * 2 / epoch.length * NasAdapter.getNasOAEInterface().getScaleMicrophone();
            amplitude = NSMath.Logarithmic(cur_noise) + 48;
        } else if (stimType == ARExam.ARStimType._whiteNoiseLP) { // для широкополосного НЧ
            double rawNoise = 0;
            int numberOfPoints = 0;
            for (int i = 11; i <= 35; i++) {
                if (i != NasAdapter.getNasTympInterface().getTestFreqIndex()) {
                    NSDFT.NSDFT_result res;
                    res = NSDFT.dft(epoch, epoch.length, i);
                    rawNoise += (long)res.sinus * res.sinus + (long)res.cosinus * res.cosinus;
                    numberOfPoints++;
                }
            }
            double cur_noise = Math.sqrt(rawNoise / numberOfPoints) * 2 / epoch.length * NasAdapter.getNasOAEInterface().getScaleMicrophone();
            amplitude = NSMath.Logarithmic(cur_noise) + 39;
        } else {
            // Tone stimuli: the magnitude of the single stimulus bin, scaled by 2/N and the
            // microphone scale as for noise.
            NSDFT.NSDFT_result res = NSDFT.dft(epoch, epoch.length, index);
            amplitude = NSMath.Logarithmic(2 * Math.hypot(res.sinus, res.cosinus) / epoch.length * NasAdapter.getNasOAEInterface().getScaleMicrophone());

            // поправка микрофона для тональных стимулов
            if (freq != 0) {
                // A frequency of 0 skips the microphone correction. Types from 3000 to 8000 Hz
                // then get +5 more.
                amplitude -= NasAPI.GetMicrophonCorrection(freq);
            }
            if (stimType == ARExam.ARStimType._3000Hz
                    || stimType == ARExam.ARStimType._4000Hz
                    || stimType == ARExam.ARStimType._6000Hz
                    || stimType == ARExam.ARStimType._8000Hz)
            {
                amplitude += 5;
            }
        }

        return amplitude;
    }

    /**
     * Возвращает коэффициент пересчета HL->SPL для ипсилатерального стимула
     * @param stimType тип стимула
     * @return коэффициент
     */
    public static int getIpsiHLToSPLCoeff(ARExam.ARStimType stimType) {
        // Fixed offset for each stimulus type; any other type gets 0. 1000 Hz gives 9 and 8000 Hz
        // gives 4.
        int coeff = 0;

        if (stimType == ARExam.ARStimType._500Hz) {
            coeff = 11;
        }
        else if (stimType == ARExam.ARStimType._1000Hz) {
            coeff = 9;
        }
        else if (stimType == ARExam.ARStimType._2000Hz) {
            coeff = 14;
        }
        else if (stimType == ARExam.ARStimType._3000Hz) {
            coeff = 14;
        }
        else if (stimType == ARExam.ARStimType._4000Hz) {
            coeff = 14;
        }
        else if (stimType == ARExam.ARStimType._6000Hz) {
            coeff = 9;
        }
        else if (stimType == ARExam.ARStimType._8000Hz) {
            coeff = 4;
        }
        else if (stimType == ARExam.ARStimType._whiteNoise) {
            coeff = 9;
        }
        else if (stimType == ARExam.ARStimType._whiteNoiseHP) {
            coeff = 9;
        }
        else if (stimType == ARExam.ARStimType._whiteNoiseLP) {
            coeff = 9;
        }

        return coeff;
    }

    /**
     * Вычисляет интенсивность для подачи в прибор для текущего сеанса
     * @param intensity желаемая интенсивность
     * @return интенсивность для подачи в прибор
     */
    private int coerceIntensity(int intensity) {
        // Uses the current sequence's settings.
        return coerceIntensity(intensity, getCurrentARSequenceSettings());
    }

    /**
     * Вычисляет итоговые интенсивности для стимула
     * @param intensity желаемая интенсивность
     * @param settings настройки текущего сеанса
     * @return интенсивность для подачи в прибор
     */
    private int coerceIntensity(int intensity, ARExam.ARSequenceSettingsItem settings) {
        // Ipsi: intensity + getIpsiHLToSPLCoeff + the calibrationShift measured at the sequence
        // start. 70 at 1000 Hz with a shift of 3 gives 70 + 9 + 3 = 82. Contra: both the offset
        // and the shift come from the headphone calibration template.
        ARExam.ARStimType stimType = settings.getStimType();
        int correctedIntensity = getIpsiHLToSPLCoeff(stimType);
        int calibrationShift = this.calibrationShift;
        if (!settings.isIpsi()) {
            HeadphonesCalibrationSettings calibrationSettings = getContraStimulatorSettings();
            calibrationShift = calibrationSettings.getContraCalibrationCoeff(stimType);
            correctedIntensity = calibrationSettings.getCalibrationCoeffHL(stimType);
        }
        return intensity + correctedIntensity + calibrationShift;
    }

    /**
     * Применяет к прибору новую интенсивность стимула
     * @param intensity значение интенсивности
     */
    private void setReflexStimulGain(int intensity) {
        // The device gets the coerced value. currentIntensity keeps the requested value, which is
        // stored with the next stimulus and shown on the chart.
        int intens = coerceIntensity(intensity);

        final int correctedIntensity = intens;
        // In correction runs a device value above 108 ends the sequence instead of being sent.
        if (isARCorrection && correctedIntensity > 108) {
            lastStimulReached = true;
            initNewSequence();
            return;
        }


        currentIntensity = intensity;

        Log.d("AR", "Setting intensity to " + intensity + "(" + correctedIntensity + ")");
        // The device call is posted to mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                NasAdapter.getNasTympInterface().setReflexStimulGain(correctedIntensity);
            }
        });
    }

    /**
     * Возвращает данные стимула сеанса
     * @param sequenceIndex сеанс
     * @param stimulIndex стимул
     * @return данные
     */
    private SourceStimulData getSourceStimulData(int sequenceIndex, int stimulIndex)
    {
        // Negative indices, including arStimulNum -1 before the first stimulus, give null.
        if (sequenceIndex < 0
            || stimulIndex < 0)
        {
            return null;
        }

        // Linear search by sequence and stimulus index; the first match is returned.
        for (SourceStimulData ssd : arStimulDataList) {
            if ((ssd.sequenceIndex == sequenceIndex) && (ssd.stimulIndex == stimulIndex)) {
                return ssd;
            }
        }

        return null;
    }

    /**
     * Проверяет наличие стимульного ответа в данных стимула
     */
    private boolean findStimulReflex(SourceStimulData sourceStimulData) {
        // When there is nothing to filter, such as no stimulus reports yet, the result counts as
        // no reflex.
        double[] dataToProcess = null;
        dataToProcess = getFilteredData(sourceStimulData);

        if (dataToProcess != null) {
            boolean isReflexFinded = isScreeningARStimulSuccess(sourceStimulData.stimulBaseVolume, dataToProcess);
            return isReflexFinded;
        }
        return false;
    }

    /**
     * Возвращает отфильтрованные данные (ядро + пиковый)
     * @param sourceStimulData исходные данные АР стимула
     * @return отфильтрованные данные
     */
    private double[] getFilteredData(SourceStimulData sourceStimulData) {
        double[] dataToProcess;
        dataToProcess = null;

        // Builds a copy limited to the stimulus phase: data up to stimulDataCount, then up to
        // seven later values as postData, padded if short. With 40 stimulus values and 5 later
        // ones this gives 40 data values, 5 post values and 2 copies of the 40th value.
        if (sourceStimulData != null
                && sourceStimulData.stimulDataCount > 0)
        {
            Log.i("AR", "Searching for reflex. Data count: " + sourceStimulData.stimulDataCount);

            SourceStimulData tempStimulData = new SourceStimulData(-1, -1, -1, -1);
            // The prevData list is copied, so the original entry is left unchanged.
            tempStimulData.prevData = new ArrayList<>(sourceStimulData.prevData);
            tempStimulData.data = new ArrayList<>();

            //add stim data to array list:
            for (int i = 0; i < sourceStimulData.stimulDataCount; i++) {
                tempStimulData.data.add(sourceStimulData.data.get(i));
            }

            // Sets the target to the stimulus length, so addValue sends every later value to
            // postData once prevData is full.
            tempStimulData.targetDataSize = tempStimulData.data.size();


            if (sourceStimulData.stimulDataCount > -1 && sourceStimulData.data.size() > sourceStimulData.stimulDataCount) {
                for (int i = sourceStimulData.stimulDataCount; i < sourceStimulData.data.size()
                        && !tempStimulData.isTargetDataSizeReached(); i++)
                {
                    tempStimulData.addValue(sourceStimulData.data.get(i));
                }
            }
            //если не досчитали до конца и есть данные на обработку
            if (!tempStimulData.isTargetDataSizeReached() && sourceStimulData.postData.size() > 0) {
                for (int i = 0; i < sourceStimulData.postData.size()
                        && !tempStimulData.isTargetDataSizeReached(); i++)
                {
                    tempStimulData.addValue(sourceStimulData.postData.get(i));
                }
            }

            // Makes sure postData reaches seven values even when no later samples exist yet.
            tempStimulData.fillDataByLastValue();

            // The filter runs over prevData, data and postData together.
            dataToProcess = tempStimulData.doFilter(arKIHFilter);
        }

        return dataToProcess;
    }

    /**
     * Возвращает количество пропущенных стимулов для данного сеанса.
     * @param sequenceIndex сеанс
     * @return количество пропущенных стимулов
     */
    private int getSkippedStimulCount(int sequenceIndex) {
        // Sequences with no entry have skipped nothing.
        if (sequenceSkippedStimulCountDict.containsKey(sequenceIndex)) {
            return sequenceSkippedStimulCountDict.get(sequenceIndex);
        }else {
            return 0;
        }
    }

    /**
     * Устанавливает для сеанса количество пропущенных стимулов.
     * @param sequenceIndex сеанс
     * @param value количество пропущенных стимулов
     */
    private void setSkippedStimulCount(int sequenceIndex, int value) {
        sequenceSkippedStimulCountDict.put(sequenceIndex, value);
    }

    /**
     * Останавливает запись и предлагает пропустить контралатеральные сеансы или повторить попытку
     */
    private void onContraHeadphonesNotFound() {
        // Pausing first makes the callback drop reports until the user picks an option.
        arPaused = true;

        //прекращаем запись:
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e("AR", "headphones not found");
                // The two posts run in order: input is stopped before the dialog appears.
                NasAdapter.getNasCommonInterface().stopInThread();
                NasAdapter.getNasOAEInterface().stopIN();
                isRunning = false;
            }
        });

        //показ диалогового окна
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
                Resources resources = parent.getContext().getResources();
                builder.setMessage(resources.getString(R.string.ar_headphones_not_found));
                builder.setPositiveButton(
                        resources.getString(R.string.skip),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Skipping drops all contra sequences, and retrying restarts the
                                // current one. Both only act because arPaused is set above.
                                skipContraSequences();
                            }
                        });
                builder.setCancelable(false);
                builder.setNegativeButton(
                        resources.getString(R.string.retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                restartCurrentSequence();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /**
     * Устанавливает коэффициент в прибор, если он изменился
     */
    private void setCalibrationCoeff226IfChanged() {
        // Resends the template coefficients with the 226 tympanometry and 226 microphone values
        // divided by calibrationCoeff226. It then posts setReflexStimulPause(1). The flag is
        // cleared, so each change is sent once.
        if (calibrationCoeff226Changed) {
            NasAdapter.getNasTympInterface().setKoeff(calibrTemplate.getTympCoeff226() / calibrationCoeff226,
                    calibrTemplate.getTympCoeff678(),
                    calibrTemplate.getTympCoeff800(),
                    calibrTemplate.getTympCoeff1000(),
                    calibrTemplate.getMicKoeff226() / calibrationCoeff226,
                    calibrTemplate.getMicKoeff(678),
                    calibrTemplate.getMicKoeff(800),
                    calibrTemplate.getMicKoeff(1000));
            Log.w("AR", "setCoeff " + calibrationCoeff226);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    NasAdapter.getNasTympInterface().setReflexStimulPause(1);
                }
            });

            calibrationCoeff226Changed = false;
        }
    }

    /**
     * Инициализация следующего сеанса
     */
    private void initNewSequence() {
        // The device setup of the next sequence is posted to mHandler. currentARSequenceIndex
        // moves only later, in setNextARSequence.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                initARSequence(currentARSequenceIndex + 1);
            }
        });
    }

    /**
     * Анализирует данные стимула на наличие условий для позитивного проведения АР
     * @param baseVolume базовый объем
     * @param stimulData данные стимула
     */
    private boolean isScreeningARStimulSuccess(double baseVolume, double[] stimulData) {
        // Only the second half is tested: length 10 checks indices 5–9, and every sample must lie
        // more than threshold below baseVolume. With base 0.50 and threshold 0.02, a sample of
        // 0.47 passes and 0.49 fails. An empty array passes.
        int start = stimulData.length / 2;
        int end = stimulData.length;

        double threshold = 0;

        // Stored settings take priority over the template; with neither, the threshold is 0.
        if (parent.getARSettings() != null) {
            threshold = parent.getARSettings().getScreeningThreshold();
        }
        else if (checkupTemplate != null) {
            threshold = checkupTemplate.AR_threshold;
        }

        for (int i = start; i < end; i++) {
            double volumeChange = baseVolume - stimulData[i];

            if (volumeChange <= threshold)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Получить данные АР сеанса из протокола
     * @param sequenceIndex сеанс
     * @return данные
     */
    private ARExam.ARSequenceDataItem getSequenceDataItem(int sequenceIndex) {
        ARExam.ARSequenceDataItem dataItem;
        // Matches on getSequenceNum, so an item's array position need not equal its sequence
        // index.
        for (int i = 0; i < getArTestData().getData().length; i++) {
            dataItem = getArTestData().getData()[i];
            if (dataItem.getSequenceNum() == sequenceIndex) {
                return dataItem;
            }
        }
        return null;
    }

    /**
     * Кладет в протокол новый сеанс АР
     * @param sequenceIndex сеанс
     * @param startIntensity стартовая интенсивность
     */
    private void addNewARSequenceItem(int sequenceIndex, double startIntensity)
    {
        ARExam.ARSequenceDataItem sequenceDataItem = new ARExam.ARSequenceDataItem(sequenceIndex, startIntensity);

        // Adds the new sequence item to the exam's protocol data.
        getArTestData().addDataItem(sequenceDataItem);

        Log.d("AR", "Sequence №" + (sequenceIndex + 1) + " created.");
    }

    /**
     * Сохраняет данные стимула в протокол
     * @param sourceStimulData данные для дальнейшей обработки
     */
    private void saveStimulData(SourceStimulData sourceStimulData) {
        // Entries whose sequence has no protocol item are not saved.
        final ARExam.ARSequenceDataItem sequenceDataItem = getSequenceDataItem(sourceStimulData.sequenceIndex);
        if (sequenceDataItem != null) {
            double[] dataToProcess;
            // Only new smoothed samples are passed. The stored index is shifted down by the number
            // of stimuli removed from the front: stimulus 5 with 3 skipped is stored at index 2.
            dataToProcess = sourceStimulData.getNewFilteredData(arKIHFilter);

            if (dataToProcess != null) {
                final int prevStimulCount = sequenceDataItem.getStimulsCount();
                final int skippedStimulCount = getSkippedStimulCount(sourceStimulData.sequenceIndex);
                ARExam.ARStimulData savedStimulData = sequenceDataItem.addStimulData(sourceStimulData.stimulIndex - skippedStimulCount,
                        sourceStimulData.stimulIntensity, sourceStimulData.stimulBaseVolume, dataToProcess);


                //пока не нашли стимульный ответ, продолжаем проверять:
                if (checkupTemplate.AR_mode == ARExam.ARMode.Standart
                        && sourceStimulData.stimulDataCount > 0
                        && sourceStimulData.needToFindReflex
                        && sequenceDataItem.getReflexIndex() < 0)
                {
                    // Standart mode tests each stimulus once, after its stimulus length is known,
                    // and only while no reflex has been set for the sequence.
                    boolean isReflexFound = findStimulReflex(sourceStimulData);
                    savedStimulData.setReflex(isReflexFound);

                    if (isReflexFound) {
                        savedStimulData.setReflex(isReflexFound);
                        Log.d("AR", "Reflex found. Reflex Index: " + sequenceDataItem.getReflexIndex() + " stimulDataCount: " + " " + sourceStimulData.data.size());
                    }
                    // Stops the same stimulus from being tested again on later saves.
                    sourceStimulData.needToFindReflex = false;
                }
                else if (checkupTemplate.AR_mode == ARExam.ARMode.Screening) {
                    // Screening keeps only the newest stimulus, removing older ones from the front
                    // and raising the skipped count.
                    while (sequenceDataItem.getStimulsCount() > 1) {
                        sequenceDataItem.removeFirstStimulData();
                        setSkippedStimulCount(sourceStimulData.sequenceIndex, skippedStimulCount + 1);
                        Log.d("AR", "Stimul data removed. New start intensity: " + sequenceDataItem.getStartIntensity());
                    }
                }

                // Пока ответ не найден, храним не больше AR_manualStepBeforeCount стимулов
                if (checkupTemplate.AR_mode == ARExam.ARMode.Standart
                        && sequenceDataItem.getReflexIndex() < 0
                        && sequenceDataItem.getStimulsCount() > prevStimulCount)
                {
                    Log.d("AR", "Stimul count: " + sequenceDataItem.getStimulsCount());
                    // Until a reflex is found, Standart mode keeps at most
                    // AR_manualStepBeforeCount stimuli, dropping from the front. With 3 allowed,
                    // the fourth stimulus pushes out the first.
                    while (sequenceDataItem.getStimulsCount() > checkupTemplate.AR_manualStepBeforeCount) {
                        sequenceDataItem.removeFirstStimulData();
                        setSkippedStimulCount(sourceStimulData.sequenceIndex, skippedStimulCount + 1);
                        Log.d("AR", "Stimul data removed. New start intensity: " + sequenceDataItem.getStartIntensity() + "; Stimul count: " + sequenceDataItem.getStimulsCount());
                    }
                }

                // The UI refresh is posted to mHandler after each save.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fillUIARFromExamData();
                    }
                });
            }
        }
    }


    /**
     * Получить настройки калибровки контралатеральных наушников
     * @return настройки
     */
    private HeadphonesCalibrationSettings getContraStimulatorSettings() {
        // Loaded on first use and then cached. Template 0 is used when the configured one does not
        // exist.
        if (checkupTemplate == null) {
            return null;
        }
        if (arCalibrationSettings == null) {
            if (HeadphonesCalibrationSettings.isCalibrationTemplateExists(checkupTemplate.AR_contraStimulatorId)) {
                arCalibrationSettings = HeadphonesCalibrationSettings.GetCalibrationTemplate(checkupTemplate.AR_contraStimulatorId);
            }
            else {
                arCalibrationSettings = HeadphonesCalibrationSettings.GetCalibrationTemplate(0L);
            }
        }
        return arCalibrationSettings;
    }

    /**
     * Получить настройки текущего сеанса
     * @return настройки
     */
    private ARExam.ARSequenceSettingsItem getCurrentARSequenceSettings() {
        return getARSequenceSettings(currentARSequenceIndex);
    }

    /**
     * Получить настройки сеанса по индексу
     * @param sequenceNum индекс сеанса
     * @return настройки
     */
    private ARExam.ARSequenceSettingsItem getARSequenceSettings(int sequenceNum) {
        // Bounds come from the template when one exists, otherwise from the stored settings. An
        // out-of-range index, or no stored settings at all, gives null.
        if (parent.getARSettings() == null
                || sequenceNum < 0
                || sequenceNum > (checkupTemplate != null
                                    ?checkupTemplate.AR_sequenceItems.length - 1
                                    : parent.getARSettings().getSequences().length - 1)
            ) {
            return null;
        }
        else {
            return (checkupTemplate == null
                    ? parent.getARSettings().getSequences()[sequenceNum]
                    : checkupTemplate.AR_sequenceItems[sequenceNum]);
        }
    }

    /**
     * Оставляет только ипсилатеральные сеансы и перезапускает текущий сеанс
     */
    private void skipContraSequences() {
        // Keeps the ipsi sequences in their order, so the indices of later sequences shift down.
        ArrayList<ARExam.ARSequenceSettingsItem> settingsWithoutContra = new ArrayList<>();

        for (int i = 0; i < checkupTemplate.AR_sequenceItems.length; i++) {
            if (checkupTemplate.AR_sequenceItems[i].isIpsi())
            {
                settingsWithoutContra.add(checkupTemplate.AR_sequenceItems[i]);
            }
        }

        checkupTemplate.AR_sequenceItems = new ARExam.ARSequenceSettingsItem[settingsWithoutContra.size()];

        for (int i = 0; i < settingsWithoutContra.size(); i++) {
            checkupTemplate.AR_sequenceItems[i] = settingsWithoutContra.get(i);
        }

        parent.setARSettings(new ARExam.ARTestSettings(checkupTemplate));

        fillARSequencesPreview();
        // Reselects only when the current index still lies inside the shorter list.
        if (currentARSequenceIndex < settingsWithoutContra.size()) {
            selectARSequence(currentARSequenceIndex);
        }
        Log.d("AR", "Skipping contra sequences");

        // Turns off further headphone checks until startNewSequence turns them back on.
        ignoreContraStimuls = 1;
        restartCurrentSequence();
    }

    /**
     * Обработчик нажатия на кнопку повтора
     */
    public void onRetestBtnClicked() {
        Log.d("AR", "onRetestBtnClicked()");
        // Pausing makes the callback drop reports until the sequence is restarted.
        arPaused = true;

        if (parent.getTestMode() == TYMP_Activity.TestMode.ARTest) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.e("AR", "Stopping test for restarting sequence");
                    NasAdapter.getNasCommonInterface().stopInThread();
                    NasAdapter.getNasOAEInterface().stopIN();
                    isRunning = false;

                }
            });
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted after the stop, so input is off before the parameter form opens.
                restartSequence();
            }
        });

    }

    private void restartCurrentSequence() {
        Log.d("AR", "onRestartSequence");
        // Acts only while paused, and clears the pause first, so a second call does nothing.
        if (arPaused) {
            arPaused = false;

            isRestarted = true;
            startSequence(currentARSequenceIndex);

            // If the index no longer names a sequence, the test is finished.
            if (getARSequenceSettings(currentARSequenceIndex) == null) {
                finishTest();
            }
        }
    }

    private void restartSequence() {
        Log.d("AR", "onRestartSequence");
        if (arPaused) {
            arPaused = false;

            // The form receives the template and the current index, and its result is tagged with
            // RESTART_PROBE.
            Intent intent = new Intent(parent.getContext(), ARSequenceParamsActivity.class);
            intent.putExtra("NASCREEN_CHECKUP_TEMPLATE", checkupTemplate);
            intent.putExtra("currentARSequenceIndex", currentARSequenceIndex);

            parent.getContext().startActivityForResult(intent, RESTART_PROBE);
        }
    }

    /**
     * Перезапуск текущего сеанса АР с новыми параметрами (из формы ввода параметров)
     * @param settings новые параметры сеанса
     */
    public void restartCurrentSequence(ARExam.ARSequenceSettingsItem settings) {
        if (checkupTemplate == null) {
            finishTest();
            return;
        }

        // Replaces the current sequence's settings in place before restarting it.
        checkupTemplate.AR_sequenceItems[currentARSequenceIndex] = settings;

        isRestarted = true;
        startSequence(currentARSequenceIndex);

        if (getARSequenceSettings(currentARSequenceIndex) == null) {
            finishTest();
        }
    }

    /**
     * Запуск сеанса с начала
     * @param sequenceIndex индекс сеанса
     */
    private void startSequence(final int sequenceIndex) {
        // Unknown indices do nothing.
        if (getARSequenceSettings(sequenceIndex) != null) {
            Log.d("AR", "Manual starting sequence " + sequenceIndex);

            SourceStimulData ssd;
            int index = 0;
            ssd = getSourceStimulData(sequenceIndex, index);
            // Removes this sequence's entries from stimulus index 0 upward and stops at the first
            // missing index.
            while (ssd != null) {
                arStimulDataList.remove(ssd);

                index++;
                ssd = getSourceStimulData(sequenceIndex, index);
            }

            // Correction runs keep their skipped count.
            if (sequenceSkippedStimulCountDict.containsKey(sequenceIndex)
                && !isARCorrection)
            {
                sequenceSkippedStimulCountDict.remove(sequenceIndex);
            }

            NasAdapter.getNasCommonInterface().microPowerON();
            NasAdapter.getNasTympInterface().resetTympPressure();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Recorded data of the sequence is cleared, so it is measured again from scratch.
            getArTestData().clearDataItem(sequenceIndex);

            // Setting the index one below lets setNextARSequence step onto sequenceIndex. That
            // step also resets the calibration and stimulus state for it.
            currentARSequenceIndex = sequenceIndex - 1;
            initARSequence(sequenceIndex);

            if (setNextARSequence())
            {
                if (checkContraHeadphones())
                {
                    mHandler.post(new Runnable() {
                      @Override
                      public void run() {
                          parent.getContext().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                      }
                    });

                    selectARSequence(sequenceIndex);
                    parent.setTestMode(TYMP_Activity.TestMode.ARTest);
                    arPaused = false;
                    parent.updateButtonStates();
                    fillARSequencesPreview();

                    //переустанавливаем давление в приборе
                    if (arWasFinished || isRestarted) {
                        // After a finished test or a restart, pressure and mic attenuation are
                        // sent again, using the sequence's own pressure when it has one.
                        ARExam.ARSequenceSettingsItem currentSettings = getCurrentARSequenceSettings();
                        NasAdapter.getNasTympInterface().setTympPressure(currentSettings.hasPressure()
                                ? currentSettings.getPressure()
                                : parent.getPressure());
                        NasAdapter.getNasTympInterface().setMicAttenuation(micAttenuation);
                    }

                    NasAdapter.getNasCommonInterface().startInThread(arCallback);
                    NasAdapter.getNasOAEInterface().startMicroIN();

                    isRunning = true;
                    isRestarted = false;
                    Log.d("AR", "AR test resumed");
                }
            }
            else {
                // No sequence could be started: the last preview is selected and the test is
                // treated as finished.
                if (sequencePreviewList.size() > 0) {
                    selectARSequence(sequencePreviewList.size() - 1);
                }

                onARTestFinished();
            }
        }
    }

    /**
     * Инициализация параметров АР сеанса в приборе
     * @param sequenceNum индекс сеанса
     * @return false, если сеанс не удалось инициализировать
     */
    private boolean initARSequence(int sequenceNum) {
        Log.d("AR", "Initializing sequence #" + sequenceNum);
        final ARExam.ARSequenceSettingsItem settings = getARSequenceSettings(sequenceNum);
        // A missing sequence sets gain 0 and returns false.
        if (settings == null) {
            Log.i("AR", "Sequence #" + sequenceNum + " doesn't exist");
            setReflexStimulGain(0);
            return false;
        }

        // Sets the stimulus side on the device from the settings.
        NasAdapter.getNasTympInterface().setSideStim(settings.isIpsi());

        Log.i("AR", settings.isIpsi() ? ("StimSide " + "ipsi") : ("StimSide " + "contra"));

        int freq = settings.getStimType().getValue();
        int startIntensity = settings.getStartIntensity();
        samplesCount = 0;
        currentIntensity = startIntensity;
        int correctedIntensity;

        if (settings.isIpsi())
        {
            // ипсилатеральный сеанс начинается с калибровочного стимула
            int calibrationIntensity = calibrationValues[settings.getStimType().ordinal()];
            Log.d("AR", "calibrationIntensity = " + calibrationIntensity);
            // Ipsi sequences start at the uncorrected calibration level, 40 for every type, so the
            // callback can measure the real level. Contra sequences start at their coerced start
            // intensity.
            startIntensity = calibrationIntensity;
            correctedIntensity = startIntensity;
        }
        else {
            correctedIntensity = coerceIntensity(startIntensity, settings);
        }

        //начальное значение:
        if (!isRunning) {
            // The 226 coefficient is reset and plain template values are sent only while no test
            // is running. The coefficient found in the first sequence is therefore kept for later
            // ones.
            calibrationCoeff226 = -1;

            NasAdapter.getNasTympInterface().setKoeff(calibrTemplate.getTympCoeff226(), calibrTemplate.getTympCoeff678(), calibrTemplate.getTympCoeff800(), calibrTemplate.getTympCoeff1000(),
                    calibrTemplate.getMicKoeff226(), calibrTemplate.getMicKoeff(678), calibrTemplate.getMicKoeff(800), calibrTemplate.getMicKoeff(1000));
            Log.w("AR", "SetKoeff " + calibrTemplate.getTympCoeff226());
            Log.d("AR", "Setting intensity to " + startIntensity + "(" + correctedIntensity + ")");
        }
        // Probe frequency 226, stimulus frequency, corrected level and stimulus time go to the
        // device in one call.
        NasAdapter.getNasTympInterface().setReflexStimulTone(226, freq, correctedIntensity, checkupTemplate.AR_stimTime);

        initialized = true;

        return true;
    }

    /**
     * Переход к следующему сеансу
     * @return true, если сеанс был запущен
     */
    private boolean setNextARSequence() {
        Log.d("AR", "startNextARSequence()");
        boolean started = false;

        // An index already past the list starts nothing.
        if (currentARSequenceIndex >= checkupTemplate.AR_sequenceItems.length) {
            Log.d("AR", "currentARSequenceIndex >=");
        }
        else
        {
            // In correction runs, the coefficients of the sequence just finished are computed
            // before moving on.
            if (isARCorrection
                    && currentARSequenceIndex > -1)
            {
                ARExam.ARStimType stimType = checkupTemplate.AR_sequenceItems[currentARSequenceIndex].getStimType();
                ARCorrector.calcCorrCoeffs(stimType);
            }
            currentARSequenceIndex++;
            ARExam.ARSequenceSettingsItem settings = getCurrentARSequenceSettings();

            if (settings == null) {
                Log.d("AR", "Has no more sequences");
            } else {
                // Per-sequence reset: no stimulus yet, no pending intensity, calibration on with a
                // zero shift, stop flag cleared.
                arStimulNum = -1;
                needSetIntensity = false;

                // параметры калибровки:
                isCalibration = true;
                calibrationAmplitudes.clear();
                calibrationShift = 0;

                lastStimulReached = false;

                Log.d("AR", "Starting sequence #" + currentARSequenceIndex);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The selection is posted, so the preview and chart change on mHandler.
                        selectARSequence(currentARSequenceIndex);
                    }
                });

                     started = true;
            }
        }

        return started;
    }

    /**
     * Вызывается, когда завершается проведение очередного сеанса
     */
    private void onSequenceFinished() {
        Log.d("AR", "onSequenceFinished()");

        // Once the test has finished once, a finished sequence pauses the callback, and the test
        // is finished again below.
        if (arWasFinished) {
            arPaused = true;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Previews and the chart are refreshed on mHandler.
                updatePreviewData();

                fillARSequenceUI(currentARSequenceIndex);
            }
        });


        // Добавление дополнительного сеанса при коррекции
        if (isARCorrection
            && currentARSequenceIndex < 10
            && ARCorrector.neededExtraSequence(checkupTemplate.AR_sequenceItems[currentARSequenceIndex].getStimType())) {

            // In correction runs, with fewer than 10 sequences before it, a sequence is appended
            // with the same settings object when ARCorrector asks for one, and the array grows by
            // one.
            ARExam.ARSequenceSettingsItem newItem = checkupTemplate.AR_sequenceItems[currentARSequenceIndex];

            ARExam.ARSequenceSettingsItem[] newSequence = new ARExam.ARSequenceSettingsItem[checkupTemplate.AR_sequenceItems.length + 1];

            System.arraycopy(checkupTemplate.AR_sequenceItems, 0, newSequence, 0, checkupTemplate.AR_sequenceItems.length);
            newSequence[checkupTemplate.AR_sequenceItems.length] = newItem;

            checkupTemplate.AR_sequenceItems = newSequence;

            parent.setARSettings(new ARExam.ARTestSettings(checkupTemplate));
        }



        // Short-circuit: after a finished test, setNextARSequence is not called at all. Otherwise
        // it moves to the next sequence, and the test finishes when none is left.
        if (arWasFinished || !setNextARSequence())
        {
            finishTest();
        }
        else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The headphone check for the new sequence runs on mHandler. If they are
                    // missing, input stops and the dialog is shown.
                    checkContraHeadphones();
                }
            });
        }
    }

    /**
     * Проверка наличия наушников
     * @return false, если наушники не подключены
     */
    private boolean checkContraHeadphones() {
        boolean headphonesConnected = true;

        // Only contra sequences are checked, and only while ignoreContraStimuls is -1.
        if (ignoreContraStimuls == -1
            && !getCurrentARSequenceSettings().isIpsi())
        {
            Log.d("AR", "checkContraHeadphones()");

            headphonesConnected = NasAdapter.getNasTympInterface().isContraPhoneConnected();

            if (!headphonesConnected) {
                onContraHeadphonesNotFound();
            }
        }

        return headphonesConnected;
    }

    /**
     * Вызывается по завершении процедуры АР
     */
    @Override
    protected void onARTestFinished()
    {
        super.onARTestFinished();

        fillARSequencesPreview();

        // Clamps the index to the last sequence, so the selection stays valid.
        if (currentARSequenceIndex > checkupTemplate.AR_sequenceItems.length - 1) {
            currentARSequenceIndex = checkupTemplate.AR_sequenceItems.length - 1;
        }
        selectARSequence(currentARSequenceIndex);
        arWasFinished = true;
    }

    private String getStimTypeString(ARExam.ARStimType stimType) {
        return stimType.getString(parent.getContext().getResources());
    }

    /**
     * Рисует график сеанса АР
     * @param chartAR график
     * @param sequenceNum номер сеанса
     */
    private void drawARChart(BaseChart chartAR, int sequenceNum)
    {
        // Cleared on every draw and filled below with failed screening stimuli. The overlay reads
        // it to cross out their labels.
        failureScreeningStimulTicks.clear();

        ARExam.ARTestSettings arTestSettings = parent.getARSettings();
        // Out-of-range indices draw nothing.
        if (sequenceNum > arTestSettings.getSequences().length - 1
                || sequenceNum < 0)
        {
            return;
        }

        final PrintResourceStrings printResStr = new PrintResourceStrings(parent.getContext());
        ARExam.ARSequenceSettingsItem sequenceItem = arTestSettings.getSequences()[sequenceNum];
        String testString = printResStr.getStringFromRes((sequenceItem.isIpsi() ? R.string.ipsi : R.string.contra))
                .toUpperCase(Locale.getDefault()) + " - " + getStimTypeString(sequenceItem.getStimType());

        // Получение данных сеанса
        ARExam.ARSequenceDataItem sequenceDataItem = null;

        ARExam.ARTestData arTestData = getArTestData();
        if (arTestData != null)
        {
            // Looks the data up by stored sequence number; it stays null if the sequence has no
            // recorded data.
            for (int i = 0; i < arTestData.getData().length; i++) {
                if (arTestData.getData()[i].getSequenceNum() == sequenceNum) {
                    sequenceDataItem = arTestData.getData()[i];
                    break;
                }
            }
        }

        chartAR.setTitle(testString);


        int stepIntensity = arTestSettings.getManualStep();
        int startIntensity = sequenceItem.getStartIntensity();

        if (sequenceDataItem != null) {
            // The recorded start intensity replaces the configured one whenever data exists.
            startIntensity = (int) sequenceDataItem.getStartIntensity();
        }

        // The planned step count is cut to userMaxIntensity as in the previews. Screening shows 1
        // step, and viewing saved data with no template shows the stored count.
        int stepCount = arTestSettings.getMaxStepCount();

        while (sequenceItem.getStartIntensity() + (stepCount - 1) * arTestSettings.getManualStep() > userMaxIntensity) {
            stepCount--;
        }
        if (arTestSettings.getMode() == ARExam.ARMode.Screening) {
            stepCount = 1;
        }

        // Если просмотр пройденной процедуры
        if (checkupTemplate == null
                && sequenceDataItem != null)
        {
            stepCount = sequenceDataItem.getStimulsCount();
        }

        // Кэшируем значения для отрисовки
        this.startIntensityCache = startIntensity;
        this.intensityStepCache = stepIntensity;
        this.intensityStepCountCache = stepCount;

        // Each stimulus gets a slot 2 units wide. The stimulus bar fills the first unit at y 0,
        // the threshold box spans 0.5 to 1 after the slot start, and the samples spread over the
        // whole 2 units.
        float step = 2;

        float startX = 0;
        float endX = step * stepCount;

        chartAR.getBottomAxis().setMinMax(startX, endX);
        if (arTestSettings.getMode() != ARExam.ARMode.Screening) {
            chartAR.getBottomAxis().setForcedStep(step);
        }
        else {
            chartAR.getBottomAxis().setForcedStep(1);
        }
        chartAR.getLeftAxis().setForcedStep(0.05f);

        // удаляем все последовательности
        for (int i = chartAR.getSeriesCount() - 1; i >= 0; i--) {
            chartAR.removeSeries(i);
        }

        // Если вызван из метода печати, то chartAR будет отличаться от заранее созданного chartAR
        final boolean isPrinting = (chartAR != this.chartAR);

        final int chartBlackColor = (!isPrinting ? Color.BLACK : printBlackColor);
        final int stimulColor = (!isPrinting ? TYMP_Activity.LEFT_EAR_COLOR : printBlackColor);
        final int stimWaveColor = (!isPrinting ? Color.GRAY : printBlackColor);


        // Raw unsmoothed data is not drawn while this is false, because sourceStimulData then
        // stays null.
        final boolean showBaseChannelData = false;


        // график исходных данных
        final ChartSeries sourceStimulDataSeries = new ChartSeries();
        sourceStimulDataSeries.setColor(stimWaveColor);
        sourceStimulDataSeries.setStrokeWidth(0.6f);

        // Lowest y seen, starting at -0.15 so the axis always reaches at least that depth; it is
        // limited to -1 below.
        float mininalAmplitude = -0.15f;

        for (int i = 0; i < stepCount; i++)
        {
            // график данных стимула
            final ChartSeries stimulDataSeries = new ChartSeries();
            stimulDataSeries.setColor(chartBlackColor);
            stimulDataSeries.setStrokeWidth(2);

            // график стимула
            final ChartSeries stimulSeries = new ChartSeries();
            stimulSeries.setColor(stimulColor);
            stimulSeries.setStrokeWidth(4);

            final float startStimulusDuration = startX + i * step;
            final float yStimulusLine = 0;

            stimulSeries.addPoint(new ChartPoint(startStimulusDuration, yStimulusLine));
            stimulSeries.addPoint(new ChartPoint(step / 2 + startStimulusDuration, yStimulusLine));

            chartAR.addSeries(stimulSeries);

            // порог скринингового АР
            if ((arTestSettings.getMode() == ARExam.ARMode.Screening)
                    || (sequenceDataItem != null && i == sequenceDataItem.getReflexIndex()))
            {
                // The threshold box is drawn for every screening slot, and otherwise only at the
                // reflex index.
                final ChartSeries screeningThresholdSeries = new ChartSeries();
                screeningThresholdSeries.setStrokeWidth(0f);
                screeningThresholdSeries.setColor(stimWaveColor);

                // Negative, because responses are plotted as a drop below the base volume.
                float threshold = -(float) arTestSettings.getScreeningThreshold();

                float startThresholdX = startStimulusDuration + step / 4;
                float endThresholdX = startStimulusDuration + step / 2;
                screeningThresholdSeries.addPoint(new ChartPoint(startThresholdX, 0));
                screeningThresholdSeries.addPoint(new ChartPoint(startThresholdX, threshold));
                screeningThresholdSeries.addPoint(new ChartPoint(endThresholdX, threshold));
                screeningThresholdSeries.addPoint(new ChartPoint(endThresholdX, 0));

                chartAR.addSeries(screeningThresholdSeries);
            }

            if (sequenceDataItem != null && i < sequenceDataItem.getStimulDataList().size()) {
                final ArrayList<Double> sourceStimulData;
                if (showBaseChannelData)
                {
                    final SourceStimulData additionalStimulData = getSourceStimulData(sequenceDataItem.getSequenceNum(), i);
                    if (additionalStimulData != null) {
                        sourceStimulData = additionalStimulData.data;
                    }
                    else {
                        sourceStimulData = null;
                    }
                }
                else {
                    sourceStimulData = null;
                }

                final ARExam.ARStimulData stimulData = sequenceDataItem.getStimulDataList().get(i);

                if (isViewMode) {
                    Log.d("AR", "Sequence: " + sequenceNum + "; stimul: " + i + "; stim data count: " + stimulData.getData().size());
                }

                final ArrayList<Double> stimulDataValues = stimulData.getData();
                final double stimulBaseVolume = stimulData.getBaseVolume();

                // Проверка скринингового стимула при отрисовке
                if (arTestSettings.getMode() == ARExam.ARMode.Screening) {
                    sequenceDataItem.getStimulData(sequenceDataItem.getStimulDataList().size() - 1);
                    // Only the first half of the stored values is passed, and
                    // isScreeningARStimulSuccess checks the second half of that. The second
                    // quarter of the data decides the cross-out: 40 values give indices 10–19.
                    double[] stimulDataArr = new double[stimulDataValues.size() / 2];
                    for (int i2 = 0; i2 < stimulDataArr.length; i2++) {
                        stimulDataArr[i2] = stimulDataValues.get(i2);
                    }

                    // Correction runs never mark failures.
                    if (!isARCorrection && !isScreeningARStimulSuccess(stimulBaseVolume, stimulDataArr)) {
                        failureScreeningStimulTicks.add(i);
                    }
                 }

                for (int j = 0; j < stimulDataValues.size(); j++) {

                    // While running, x is spread over 92 samples, so a growing stimulus fills its
                    // slot gradually. Otherwise the stored length fills the slot. j = 45 of 92
                    // puts the point 2 × 46 / 92 = 1 unit after the slot start.
                    final float stimulsInStep = ((parent.getTestMode() == TYMP_Activity.TestMode.ARTest) ? StimulSamplesCount : stimulDataValues.size());

                    final float xCoeff = (float) (j + 1) / stimulsInStep;

                    if (sourceStimulData != null) {

                        final float sourceStimulChartYPoint = (float)(sourceStimulData.get(j) - stimulBaseVolume);
                        final ChartPoint sourceDataPoint = new ChartPoint(startStimulusDuration + step * xCoeff, sourceStimulChartYPoint);
                        sourceStimulDataSeries.addPoint(sourceDataPoint);
                    }

                    // y is the change from the stimulus's base volume, so a fall in volume plots
                    // below zero.
                    final float stimulChartYPoint = (float)(stimulDataValues.get(j) - (stimulBaseVolume));
                    final ChartPoint dataPoint = new ChartPoint(startStimulusDuration + step * xCoeff, stimulChartYPoint);
                    stimulDataSeries.addPoint(dataPoint);


                    if (stimulChartYPoint < mininalAmplitude) {
                        mininalAmplitude = stimulChartYPoint;
                    }
                }

                chartAR.addSeries(stimulDataSeries);
            }
        }

        // Limits the lowest drawn value to -1.
        if (mininalAmplitude < -1) {
            mininalAmplitude = -1;
        }

        // The top of the axis is fixed at 0.05.
        chartAR.getLeftAxis().setMinMax(mininalAmplitude, 0.05f);

        chartAR.addSeries(sourceStimulDataSeries);
    }

    /**
     * Выводит на экран данные АР сеанса
     * @param sequenceNum номер сеанса
     */
    private void fillARSequenceUI(int sequenceNum) {
        // Nothing is drawn when there are no settings or the index is negative.
        if (parent.getARSettings() != null) {
            if (sequenceNum >= 0) {
                drawARChart(chartAR, sequenceNum);
                chartAR.redraw();
            }
        }
    }

    /**
     * Печать AR
     * _currentY - от какого места начинать печать
     * pictureWidth - ширина в которой можно печатать
     */
    @Override
    public int print(Canvas canvas, int _currentY, int pictureWidth, Paint textPaint, Paint backPaint, boolean printTitle) {
        // Draws every recorded sequence into a fresh off-screen chart, then onto the page with its
        // title, pressure and reflex line. Returns the height used.
        final int lineInterval = 5;
        int currentY = _currentY;

        final int blackColor = PrinterHelper.BlackColor;
        final int whiteColor = PrinterHelper.WhiteColor;

        String s;
        float x;
        PrintResourceStrings printResStr = new PrintResourceStrings(parent.getContext());

        if (printTitle) {
            s = printResStr.getStringFromRes(R.string.ar_print_title);
            x = textPaint.measureText(s);
            canvas.drawText(s, (pictureWidth-x)/2, currentY, textPaint);
            currentY += textPaint.getTextSize() + lineInterval;
        }

        // Must be set before initARChart, so the print chart's pens use printer black.
        printBlackColor = blackColor;

        // Создание отдельного BaseChart для рисования
        BaseChart chartAR = new BaseChart(parent.getContext());
        int chartWidth = pictureWidth;
        // The chart is 1.2 times as tall as it is wide and is laid out at the current y.
        chartAR.layout(0, currentY, chartWidth, currentY + (int)(chartWidth*1.2f));

        initARChart(chartAR);

        chartAR.setMaxChartWidthMode(true);

        chartAR.setBackColor(whiteColor);
        chartAR.setAxesColor(blackColor);
        chartAR.setGridColor(blackColor);
        chartAR.setDrawGrid(true);

        Paint p2 = new Paint();
        p2.setColor(Color.WHITE);
        p2.setStyle(Paint.Style.FILL);

        ARExam.ARTestData arTestData = getArTestData();

        // Data item i is printed with settings sequence i, so items and sequences are matched by
        // position.
        for (int i = 0; i < arTestData.getData().length; i++) {
            drawARChart(chartAR, i);

            String leftAxisLabel = printResStr.getStringFromRes(R.string.ml_str);
            PointF pt = new PointF();
            chartAR.getPixelCoords(chartAR.getBottomAxis().getMinimum(), chartAR.getLeftAxis().getMaximum(), pt);
            Rect textSize = new Rect();
            chartAR.getTextPen().getTextBounds(leftAxisLabel, 0, leftAxisLabel.length(), textSize);

            final int square = 2;
            // In max-width mode the label sits just inside the chart's left edge.
            float leftAxisLabelX = chartAR.drawingRect.left - textSize.width()/2 - chartAR.getAxisTickSize();
            if (chartAR.getMaxChartWidthMode()) {
                leftAxisLabelX = chartAR.drawingRect.left + chartAR.getAxisTickSize();
            }

            final float leftAxisLabelY = currentY + textPaint.getTextSize()+10;

            chartAR.setTitle("");// no title into image



            ARExam.ARSequenceSettingsItem sequenceItem = parent.getARSettings().getSequences()[i];
            String testString = printResStr.getStringFromRes((sequenceItem.isIpsi() ? R.string.ipsi : R.string.contra))
                    .toUpperCase(Locale.getDefault()) + " - " + getStimTypeString(sequenceItem.getStimType());

            int pressure;
            if (sequenceItem.hasPressure()) {
                pressure = sequenceItem.getPressure();
            }else {
                pressure = parent.getPressure();
            }
            String pressureString = printResStr.getStringFromRes(R.string.ar_pressure) + ": " + printResStr.getStringFromRes(R.string.daPa, pressure);


            //финальное отрисовывание
            Bitmap bitmap = Bitmap.createBitmap(chartAR.getWidth(), chartAR.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            c.drawRect(0, 0, chartAR.getWidth(), chartAR.getHeight(), backPaint);
            chartAR.draw(c);

            // A white box is drawn first, then the left axis label on top of it.
            canvas.drawRect(leftAxisLabelX - square, currentY - square, leftAxisLabelX + square*2 + textPaint.measureText(leftAxisLabel), currentY + square + textPaint.getTextSize(), p2);
            canvas.drawText(leftAxisLabel, leftAxisLabelX, leftAxisLabelY, textPaint);

            float w;

            w = textPaint.measureText(testString);
            canvas.drawText(testString, (pictureWidth-w)/2, currentY - square, textPaint);
            currentY += textPaint.getTextSize() + square;

            w = textPaint.measureText(pressureString);
            canvas.drawText(pressureString, (pictureWidth-w)/2, currentY - square, textPaint);



            //перенос данных графика на канвас:
            canvas.drawBitmap(bitmap, 0, currentY, null);
            // Moves past the chart plus a 20 px gap.
            currentY += chartAR.getHeight() + 20;


            s = printResStr.getStringFromRes(R.string.ar_print_reflex) + " ";
            ARExam.ARSequenceDataItem dataItem = arTestData.getData()[i];
            String reflexValueStr = "-";
            // Screening prints the last stimulus's intensity when it passes the same half-of-half
            // test as the chart. Other modes print the intensity at the reflex index. '-' is
            // printed when neither applies.
            if ((parent.getARSettings().getMode()) == ARExam.ARMode.Screening) {
                if (dataItem.getStimulDataList().size() > 0) {
                    ARExam.ARStimulData stimulData = dataItem.getStimulData(dataItem.getStimulDataList().size() - 1);
                    ArrayList<Double> stimulDataValues = stimulData.getData();
                    double stimulBaseVolume = stimulData.getBaseVolume();
                    double[] stimulDataArr = new double[stimulDataValues.size()/2];
                    for (int j = 0; j < stimulDataArr.length; j++) {
                        stimulDataArr[j] = stimulDataValues.get(j);
                    }
                    boolean isSuccess = isScreeningARStimulSuccess(stimulBaseVolume, stimulDataArr);
                    if (isSuccess) {
                        double intensity = stimulData.getIntensity();
                        reflexValueStr = printResStr.getStringFromRes(R.string.dB, (int) intensity);
                    }
                }
            }
            else {
                if (dataItem.getReflexIndex() > -1) {
                    double intensity = dataItem.getStimulData(dataItem.getReflexIndex()).getIntensity();
                    reflexValueStr = printResStr.getStringFromRes(R.string.dB, (int) intensity);
                }
            }
            s = s + reflexValueStr;
            canvas.drawText(s, 0, currentY, textPaint);
            currentY += (textPaint.getTextSize()+20);
        }

        // Returns the height used, not the new y.
        return currentY - _currentY;
    }


    // Класс для хранения данных для одного стимула
    private static class SourceStimulData extends ARSourceData
    {
        /** индекс сеанса */
        final int sequenceIndex;
        /** индекс стимула */
        final int stimulIndex;
        /** интенсивность стимула */
        private double stimulIntensity;
        /** объем базового канала */
        private double stimulBaseVolume;
        /** количество сэмплов стимула, по которым ищется стимульный ответ */
        private int stimulDataCount = -1;
        /** флаг необходимости поиска стимульного ответа */
        private boolean needToFindReflex = true;



        private SourceStimulData(int _sequenceIndex, int _stimulIndex, double _stimulIntensity, double _stimulBaseVolume) {
            // The kernel halves are passed on, so each entry collects seven values before and
            // seven after its data.
            super(kih_array_half_1_len, kih_array_half_2_len);
            sequenceIndex = _sequenceIndex;
            stimulIndex = _stimulIndex;
            stimulIntensity = _stimulIntensity;
            stimulBaseVolume = _stimulBaseVolume;
        }
    }


    public static class ARSourceData {
        /** размеры левой и правой частей рабочей области сглаживающего ядра */
        private final int kih_array_half_1_len;
        private final int kih_array_half_2_len;


        /** требуемый размер данных (data) */
        int targetDataSize = -1;
        /** исходные данные стимула */
        ArrayList<Double> data = new ArrayList<>();
        /** данные предыстории */
        ArrayList<Double> prevData = new ArrayList<>();
        /** данные для окончания анализа */
        ArrayList<Double> postData = new ArrayList<>();

        /** последний отфильтрованный сэмпл (его номер в массиве исходных данных) */
        private int lastFilteredSampleIndex = -1;



        public ARSourceData(int kih_array_half_1_len, int kih_array_half_2_len) {
            this.kih_array_half_1_len = kih_array_half_1_len;
            this.kih_array_half_2_len = kih_array_half_2_len;
        }


        /**
         * заполнены ли все данные до требуемого размера
         * @return true, если заполнены
         */
        boolean isTargetDataSizeReached() {
            // All parts must be full: target set, data at the target, and seven values each in
            // prevData and postData. While the target is unset (-1) this is never true.
            return (targetDataSize > -1) && (data.size() >= targetDataSize)
                    && (prevData.size() >= kih_array_half_1_len)
                    && (postData.size() >= kih_array_half_2_len);
        }

        /**
         * Добавляет значение в предысторию, сохраняя ее длину
         * @param volume значение объема
         */
        void addPrevDataValue(double volume) {
            // Keeps only the newest values, dropping the oldest.
            prevData.add(volume);
            if (prevData.size() > kih_array_half_1_len) {
                prevData.remove(0);
            }
        }



        /**
         * заполнить массив предыстории значением
         * @param volume значение объема
         */
        void fillPrevData(double volume) {
            // Pads prevData up to the kernel half with one repeated value.
            while (prevData.size() < kih_array_half_1_len) {
                prevData.add(volume);
            }
        }

        /**
         * добавить сэмпл
         * @param volume значение объема сигнала
         */
        void addValue(double volume) {
            //сначала накапливаем prevData
            if (prevData.size() < kih_array_half_1_len) {
                // With a target of 3, values 1–7 go to prevData, 8–10 to data and 11 onward to
                // postData. Before a target is set, everything after prevData goes to data.
                prevData.add(volume);

            }else if (targetDataSize == -1 || data.size() < targetDataSize) {
                data.add(volume);

            }else {
                postData.add(volume);
            }
        }

        /**
         * Фильтруем данные
         */
        double[] doFilter(NSKIHFilters arKIHFilter) {
            // определяем массив данных, который будем обрабатывать:
            double[] dataToProcess = new double[data.size() + prevData.size() + postData.size()];

            // Joins prevData, data and postData in that order and runs the peak-removing filter
            // over the whole array.
            for (int i = 0; i < prevData.size(); i++) {
                dataToProcess[i] = prevData.get(i);
            }
            for (int i = 0; i < data.size(); i++) {
                dataToProcess[i + prevData.size()] = data.get(i);
            }

            for (int i = 0; i < postData.size(); i++) {
                dataToProcess[i + prevData.size() + data.size()] = postData.get(i);
            }

            dataToProcess = arKIHFilter.DoFilterPeakRemove(dataToProcess);

            return dataToProcess;
        }


        /**
         * Получить новые отфильтрованные сэмплы, если таковые есть
         * @param arKIHFilter фильтр
         * @return данные
         */
        double[] getNewFilteredData(NSKIHFilters arKIHFilter) {
            double[] dataToProcess;

            // Needs seven prior values and at least eight data values before anything is filtered;
            // otherwise it returns null.
            if (prevData.size() >= kih_array_half_1_len &&
                data.size() >= kih_array_half_2_len + 1)
            {
                // определяем массив данных, который будем обрабатывать:
                dataToProcess = new double[data.size() + prevData.size() + postData.size()];

                for (int i = 0; i < prevData.size(); i++) {
                    dataToProcess[i] = prevData.get(i);
                }
                for (int i = 0; i < data.size(); i++) {
                    dataToProcess[i + prevData.size()] = data.get(i);
                }

                for (int i = 0; i < postData.size(); i++) {
                    dataToProcess[i + prevData.size() + data.size()] = postData.get(i);
                }

                // определение нового массива данных (отбрасываем отфильтрованные данные):
                int startSampleIndex = lastFilteredSampleIndex + 1;
                // Skips the samples already handled; the first call starts at 0.
                double[] arrayToProcess = new double[dataToProcess.length - startSampleIndex];
                for (int i = 0; i < arrayToProcess.length; i++) {
                    arrayToProcess[i] = dataToProcess[i + startSampleIndex];
                }

                // Moves the marker forward by the window length minus the 14 kernel samples, so
                // the next window overlaps the last 14. A first window of 15 samples leaves the
                // marker at 0, and the next call starts at 1.
                lastFilteredSampleIndex += arrayToProcess.length - (kih_array_half_1_len + kih_array_half_2_len);

                // filtering:
                dataToProcess = arKIHFilter.DoFilterPeakRemove(arrayToProcess);
            }
            else {
                dataToProcess = null;
            }

            return dataToProcess;
        }

        /**
         * для окончания анализа:
         * заполнить оставшиеся данные последним значением сэмпла до требуемой длины
         */
        void fillDataByLastValue() {
            double lastVolume;
            // Empty data is left unpadded. An unset target becomes the current data size, then
            // addValue pads with the last data value until prevData and postData are full as well.
            if (data.size() != 0) {
                lastVolume = data.get(data.size() - 1);
                if (targetDataSize == -1) {
                    targetDataSize = data.size();
                }

                while (!isTargetDataSizeReached()) {
                    addValue(lastVolume);
                }
            }
        }
    }
}
