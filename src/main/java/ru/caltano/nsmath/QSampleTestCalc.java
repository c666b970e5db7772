/*
 * Accumulates a Q-sample statistic W over successive sweeps, for a tested frequency and its first
 * Q harmonics. On each ReCalcW call, every harmonic gets a weight: the reciprocal of the mean DFT
 * amplitude over nearby bins that testFrequency admits, worked out in weightCalc. The weighted
 * cosine and sine DFT terms at each harmonic bin are added to running sums, and W is recomputed
 * from those sums and the sweep count N. The sums and N persist across calls until Reset. The
 * getters return those same arrays, so later calls keep changing them.
 */
package ru.caltano.nsmath;

import android.util.Log;

import java.util.Arrays;

public class QSampleTestCalc {
    private int[] ticks;
    private double w;
    private double minAmpl;
    private int N = 0;
    private double testedFreq;
    private double stimFreq;
    private double samplingRate;
    private int q;
    private double freqStep;
    private double[] Ck;
    private double[] Sk;
    private double[] Pk;
    private static final double koeff = 1.0d;

	/*
	    Конструктор.

	    Параметры:

	    SamplingRate - частота дискретизации (Гц).
	    TestedFreq - проверяемая частота (полюс Q-sample теста).
	    Q - степень Q-sample теста
	    SweepLengthSecs - длительность развёртки (с).
	    MinAmpl - минимальная амплитуда для расчёта Q-sample
	 */
    public QSampleTestCalc(double SamplingRate,
                           double TestedFreq, int Q, double SweepLengthSecs,
                           double MinAmpl) {
        samplingRate = SamplingRate;
        testedFreq = TestedFreq;
        stimFreq = TestedFreq;
        q = Q;
        // Bin spacing is the reciprocal of the sweep length. For example, a 0.5 s sweep gives 2 Hz
        // bins, so harmonic i+1 of a 40 Hz tested frequency lands on bin 20·(i+1).
        freqStep = 1 / SweepLengthSecs;
        Log.d("AABR", String.format("QSampleTestCalc(): sweepLengthSec = %f", SweepLengthSecs));
        // массив индексов ДПФ
        ticks = new int[Q];
        for (int i = 0; i < Q; i++) {
            final double fd = (i + 1) * TestedFreq;
            ticks[i] = (int)Math.round(fd / freqStep);
        }

        Ck = new double[Q];
        Sk = new double[Q];
        Pk = new double[Q];
        Arrays.fill(Ck, 0);
        Arrays.fill(Sk, 0);
        Arrays.fill(Pk, 0);
        minAmpl = MinAmpl;
    }

	/*
	    Возвращает текущее значение Q-sample (W).
	 */

    public double getW() {
        return w;
    }

	/*
	    Пересчитать значение Q-sample с учётом
	    новой развёртки.

	    Параметры:
	    data - развёртка (единицы амплитуды)

	    Возвращаемое значение:
	    текущее значение q-sample
	 */

    public double ReCalcW(double[] data) {
        // A null sweep leaves the sums, the weights and N untouched and returns the last W.
        if (data == null) {
            return w;
        } else {
            double P[] = new double[q];
            for (int i = 0; i < q; i++) {
                P[i] = weightCalc(data, i + 1);
                Pk[i] += P[i];
            }
            for (int i = 0; i < q; i++) {
                NSDFT.NSDFT_result_double res = NSDFT.dft(data, data.length, ticks[i]);
                // The cosine term and the negated sine term are each divided by the sweep length
                // and scaled by the harmonic's weight. A sweep with a quieter neighbourhood
                // therefore counts for more.
                Ck[i] += P[i] * res.cosinus / data.length;
                Sk[i] += P[i] * (-res.sinus) / data.length;
            }
            N++; // количество разверток
            // вычисление Q-sample.
            double W = 0; // значение q-sample

            for (int i = 0; i < q; i++) {
                double Ak = Ck[i] * Ck[i] + Sk[i] * Sk[i];

                // If sqrt(Ak)/Pk is not above minAmpl, the harmonic contributes min(Ak, 0.25·N).
                // With N = 4, Ak = 3 adds 1, while Ak = 0.5 adds 0.5.
                if((Math.sqrt(Ak)/Pk[i] > minAmpl) || (Ak < 0.25*N)) {
                    W += Ak;
                } else {
                    W += 0.25 * N;
                }
            }
            // W summed over the harmonics is divided by the number of sweeps; koeff is 1, so it
            // leaves the value unchanged.
            w = koeff * W / N;
            return w;
        }
    }

    public double[] getCkValues() {
        return Ck;
    }

    public double[] getSkValues() {
        return Sk;
    }

    public double[] getPkValues() {
        return Pk;
    }

    public void Reset() {
        N = 0;
        w = 0;
        Arrays.fill(Ck, 0);
        Arrays.fill(Sk, 0);
        Arrays.fill(Pk, 0);
    }


    private double weightCalc(double data[], int harmNum) {

        int centralBin = (int) Math.round(harmNum * testedFreq / freqStep);

        final double bandHalfWidth = 15;
        // The 15 Hz half-width is rounded to whole bins. With 2 Hz bins, round(7.5) = 8, so 17
        // bins are visited and at most 16 are averaged.
        final int binsInHalfBand = (int) Math.round(bandHalfWidth / freqStep);

        double SumAmpl = 0;

        int NPtests = 0;

        int startBin = centralBin - binsInHalfBand;

        for (int i = 0; i < (binsInHalfBand * 2 + 1); i++) {
            if (i == binsInHalfBand) { // центральную частоту тестируемой гармоники анализировать не будем
                continue;
            }

            double checkedFreq = (startBin + i) * freqStep;

            if (!testFrequency(checkedFreq, stimFreq, freqStep, q)) {
                continue;
            }

            NSDFT.NSDFT_result_double res = NSDFT.dft(data, data.length, startBin + i);
            double hypot = Math.hypot(res.sinus, res.cosinus);

            double Amplitude = 2.0d * hypot / (data.length);

            SumAmpl += Amplitude;
            NPtests++;
        }

        // If no bin passes testFrequency, the weight is 0, and this harmonic adds nothing to Ck,
        // Sk or Pk for this sweep.
        if (NPtests == 0) {
            return 0;
        }

        SumAmpl /= NPtests;

        return (1 / SumAmpl);
    }


    /**
     * Returns false if any TestFreq·q for q = 1..Q lies strictly within 3 of one of 50, 100, …,
     * 550. It also returns false if such a multiple rounds to the same bin as some StimFreq·k for
     * k = 1..Q. Otherwise it returns true.
     */
    private static boolean testFrequency(double TestFreq,
                                         double StimFreq, double freqStep, int Q) {
        final double sigma = 3;

        for (int q = 1; q <= Q; q++) {
            final double f = TestFreq * q;

            for (int m = 50; m < 600; m += 50) {
                if (f > (m - sigma) && f < (m + sigma)) {
                    return false;
                }
            }

            int t1 = (int) Math.round(f / freqStep);

            for (int k = 1; k <= Q; k++) {
                final double f2 = StimFreq * k;
                int t2 = (int) Math.round(f2 / freqStep);

                if (t1 == t2) {
                    return false;
                }

            }
        }
        return true;
    }

}
