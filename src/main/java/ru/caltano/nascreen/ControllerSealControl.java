/*
 * Checks ear-probe seal from batches of audio buffers. ReceiveBuffer puts the first 144 samples of
 * each buffer in a row of StimulData and the rest in SignalData, and calls callback.DataReady()
 * once four buffers are stored. HandleMessage then sums the stimulus and signal data and measures
 * the spread and correlation of stimuli 1 to 3. It sets sealControlPassed from those measures and
 * can clear it again from the TEOAE level and the stimulus volume. The first HandleMessage call
 * stores the reference curves that later calls are compared with.
 */
package ru.caltano.nascreen;

import ru.caltano.nsmath.NSKIHFilters;
import ru.caltano.nsmath.NSMath;

public class ControllerSealControl {

    /**
     * One shared filter: each group of DoFilter calls must follow a SetKIHArray with the
     * coefficients it needs.
     */
    NSKIHFilters kihFilter = new NSKIHFilters();
    private inMainAppCallback callback;
    /**
     * Each stimulus correlation must be above this value, 0.9, for the seal check to pass.
     */
    private double CurrentKTreshold;
    private double TEOAENoiseTreshold;
    private int TEOAEGain, MaxSealControlCount, TEOAEStimulRequired, epochaStart, SEAL_CHECK_DIFF;


    private double[] StimulCurveGood1, StimulCurveGood2, StimulCurveGood3, StimulCurveTemp, DiffSignalCurve, SignalCurveFiltered;
    private double[] KIH6_5Coef, KIH1_5Coef;
    private int[] data;
    private long[] AverageData, SignalDataA, SignalDataB, SignalData, StimulData3, SealStimuls;
    private double TEOAE_K, DiffAB;
    private boolean sealControlPassed;
    private int indexOfSubCurve, sealControlCount;
    /**
     * Four rows of 144 stimulus samples, one per received buffer; HandleMessage uses only rows 1
     * to 3.
     */
    private long[][] StimulData = new long[4][144];
    private double CurrentK;
    private int numberOfAveraging;
    /**
     * Starts at 0 and only ever decreases, in HandleMessage, and is compared with SEAL_CHECK_DIFF
     * (-20).
     */
    private double seal_ratio; //коэффициент оценки герметичности разница межлу сигналом ТЭОАЭ и вариабельностью завитка


    public ControllerSealControl(inMainAppCallback _callback) {
        this.CurrentKTreshold = 0.9;
        this.sealControlCount = 0;
        this.TEOAE_K = -35;
        this.sealControlPassed = false;
        this.MaxSealControlCount = 50;
        this.TEOAEGain = 105;
        TEOAENoiseTreshold = 50;
        this.TEOAEStimulRequired = 70;
        this.epochaStart = 80;
        this.SEAL_CHECK_DIFF = -20;

        StimulData3 = new long[144];
        SealStimuls = new long[3];
        indexOfSubCurve = 0;
        callback = _callback;
        numberOfAveraging = 0;
    }

    /**
     * AverageData and SignalData are sized from the first buffer's length and then reused.
     */
    public void ReceiveBuffer(int[] buffer, int length, final int nstim, final int StimType) {
        if (AverageData == null || AverageData.length == 0) {
            AverageData = new long[buffer.length];
        }
        if (SignalData == null || SignalData.length == 0) {
            SignalData = new long[buffer.length];
        }

        // первые 144 отсчёта - стимул, остальное - сигнал
        int nSrc = 0, j = 0, n = 0;
        // n and nSrc advance together; the arithmetic >> 16 keeps the signed upper 16 bits, e.g.
        // 0x00030000 becomes 3 and 0xFFFF0000 becomes -1.
        for (nSrc = 0; nSrc < length; nSrc++) {
            if (nSrc < 144) {
                StimulData[indexOfSubCurve][nSrc] = (buffer[n++] >> 16);
            } else {
                SignalData[j++] = (buffer[n++] >> 16);
            }

        }
        // Its parity later chooses whether SignalData goes into the A or the B sum.
        numberOfAveraging++;
        indexOfSubCurve++;
        // True on the fourth buffer, when rows 0 to 3 are all filled.
        if (indexOfSubCurve > 3) {
            callback.DataReady(); //Handle message
        }
    }

    public void HandleMessage() {
        double VolumeStimul = 0.0;// Уровень стимула

        int i;

        // A running sum over calls; nothing here clears it.
        for (i = 0; i < 144; i++) {
            StimulData3[i] = StimulData3[i] + StimulData[1][i] + StimulData[2][i] + StimulData[3][i];
        }

        // Odd counts add to A and even counts to B, e.g. after four buffers numberOfAveraging is
        // 4, so B.
        for (i = 0; i < 1000; i++) {
            if ((numberOfAveraging & 1) == 1) {
                SignalDataA[i] = SignalDataA[i] + SignalData[i];
            } else {
                SignalDataB[i] = SignalDataB[i] + SignalData[i];
            }
        }

        // Рассчитываем среднюю амплитуду стимула

        double MaxStimul, MinStimul, delStimulDB, AverStimul;

        for (i = 0; i < 3; i++) {
            SealStimuls[i] = NSMath.MaxArray(StimulData[i + 1]) - NSMath.MinArray(StimulData[i + 1]);
        }

        MaxStimul = NSMath.Max3(SealStimuls[0], SealStimuls[1], SealStimuls[2]);
        MinStimul = NSMath.Min3(SealStimuls[0], SealStimuls[1], SealStimuls[2]);

        // Spread in dB between the strongest and weakest stimulus, e.g. 200 and 100 give 20 *
        // log10(2) ≈ 6.02, which fails the 2 dB limit; it stays 0 when MinStimul is 0.
        delStimulDB = 0;
        if (MinStimul > 0) {
            NSMath.Logarithmic(MinStimul);
            delStimulDB = 20 * Math.log10(MaxStimul / MinStimul);
        }

        AverStimul = NSMath.MaxArray(StimulData3) - NSMath.MinArray(StimulData3);
        if (AverStimul > 0) {
            NSMath.Logarithmic(AverStimul);
        }

        kihFilter.SetKIHArray(KIH1_5Coef);

        double[] StimulCurveFiltered1 = kihFilter.DoFilter(StimulData[1]);
        double[] StimulCurveFiltered2 = kihFilter.DoFilter(StimulData[2]);
        double[] StimulCurveFiltered3 = kihFilter.DoFilter(StimulData[3]);

        //Корреляция между стимулами
        double[] KStimulCorr = {NSMath.Correlation(StimulCurveFiltered1, StimulCurveFiltered2),
                NSMath.Correlation(StimulCurveFiltered2, StimulCurveFiltered3),
                NSMath.Correlation(StimulCurveFiltered3, StimulCurveFiltered1)};

        double KStimulWithGood1 = 0;
        double KStimulWithGood2 = 0;
        double KStimulWithGood3 = 0;
        // On the first call the filtered curves become the references, and KStimulWithGood stay 0,
        // so the pass test below cannot succeed.
        if (sealControlCount == 0) {
            for (i = 0; i < StimulCurveFiltered1.length; i++) {
                if (i == 0) {
                    StimulCurveGood1 = new double[StimulCurveFiltered1.length];
                    StimulCurveGood2 = new double[StimulCurveFiltered1.length];
                    StimulCurveGood3 = new double[StimulCurveFiltered1.length];
                }
                StimulCurveGood1[i] = StimulCurveFiltered1[i];
                StimulCurveGood2[i] = StimulCurveFiltered2[i];
                StimulCurveGood3[i] = StimulCurveFiltered3[i];
            }
        } else {
            KStimulWithGood1 = NSMath.Correlation(StimulCurveGood1, StimulCurveFiltered1);
            KStimulWithGood2 = NSMath.Correlation(StimulCurveGood2, StimulCurveFiltered2);
            KStimulWithGood3 = NSMath.Correlation(StimulCurveGood3, StimulCurveFiltered3);
        }

        double KStimulCorrMin = NSMath.Min3(KStimulCorr[0], KStimulCorr[1], KStimulCorr[2]);
        CurrentK = KStimulCorrMin;
        // The attempt count grows only while the check has not passed.
        if (sealControlPassed == false) {
            sealControlCount++;
        }
        // Passing needs all three reference correlations and the weakest pairwise correlation
        // above the threshold, plus a spread under 2 dB.
        if ((KStimulWithGood1 > CurrentKTreshold && KStimulWithGood2 > CurrentKTreshold && KStimulWithGood3 > CurrentKTreshold)
                && (delStimulDB < 2.0) && (KStimulCorrMin > CurrentKTreshold)) {

            sealControlPassed = true;
        }

        //Сигнал ТЭОАЭ с подавленной завитковой составляющей - Bf
        kihFilter.SetKIHArray(NasConstants.KIH6_5_Coeff);
        SignalCurveFiltered = kihFilter.DoFilter(DiffSignalCurve);

        // Уровень сигнала ТЭОАЭ ушей Bf
        DiffAB = NSMath.GetRMS(SignalCurveFiltered, true);
        // Converts RMS to dB against 2e-5, e.g. 2e-3 gives 20 * log10(100) = 40, under the noise
        // threshold of 50; an RMS that is not positive gives 0.
        DiffAB = DiffAB > 0 ? 20 * Math.log10(DiffAB / 2e-5) : 0;

        kihFilter.SetKIHArray(NasConstants.KIH1_5_Coeff);
        double[] StimulCurveFiltered = kihFilter.DoFilter(StimulCurveTemp);
        VolumeStimul = NSMath.CalcRealStimul(StimulCurveFiltered, StimulCurveFiltered.length / 2);

        // e.g. -35 + 105 - 60 = 10 when VolumeStimul is 60.
        double Volume = TEOAE_K + TEOAEGain - VolumeStimul;

        // начинаем вычислять коэффициент мплотноси акустического контура

        if ((Volume > 10) && (Volume <= 20)) {
            // A Volume of 15 lowers seal_ratio by 5, and these cuts add up over calls.
            seal_ratio = seal_ratio - (Volume - 10);
        }

        // The empty branch keeps sealControlPassed as it is; any failed condition clears it.
        if ((Volume > -4.5) && (Volume < 20) && (DiffAB < TEOAENoiseTreshold)
                && (sealControlPassed == true)// проверка герметичности
                && (seal_ratio > SEAL_CHECK_DIFF)) {
        } else {
            sealControlPassed = false;
            if (sealControlCount > MaxSealControlCount) {

                // Все попытки контроля герметичности исчерпаны
            }
        }
    }
}
