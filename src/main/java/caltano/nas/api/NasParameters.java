package caltano.nas.api;

import java.util.Random;

/**
 * Fixed stimulus shapes that NasAPI writes to the unit, at 46875 Hz. The headphone calibration
 * depends on them, so they are built once from a fixed seed and must not change.
 */
public class NasParameters {

    private static final double SAMPLE_FREQ = 46875.0;
    /**
     * One stimLength of the 226 and 678 Hz probes; the 800 and 1000 Hz probes read 940.
     */
    private static final int NOISE_LENGTH = 1034;
    private static final long NOISE_SEED = 20140226L;
    private static final double NOISE_CUTOFF = 1600.0;

    /**
     * A Hann pulse of 8 samples (about 85 us at half height) whose peak of 1.0 is at sample 6,
     * the clickShapeDelay of NasAPI. 13 samples, so both click buffers fit 0x200 apart.
     */
    public static final double[] clickShape = new double[13];

    public static final double[] whiteNoiseArray;
    public static final double[] whiteNoiseArrayHP;
    public static final double[] whiteNoiseArrayLP;
    public static final double[] whiteNoiseArray_CONTRA;
    public static final double[] whiteNoiseArrayHP_CONTRA;
    public static final double[] whiteNoiseArrayLP_CONTRA;

    static {
        for (int i = 2; i <= 10; i++) {
            clickShape[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * (i - 2) / 8.0);
        }

        // The draws always come in this order from the one seeded generator.
        Random random = new Random(NOISE_SEED);
        whiteNoiseArray = makeNoise(random, 0);
        whiteNoiseArrayHP = makeNoise(random, 1);
        whiteNoiseArrayLP = makeNoise(random, 2);
        whiteNoiseArray_CONTRA = makeNoise(random, 0);
        whiteNoiseArrayHP_CONTRA = makeNoise(random, 1);
        whiteNoiseArrayLP_CONTRA = makeNoise(random, 2);
    }

    /**
     * Gaussian noise, white (0) or through two one-pole high-pass (1) or low-pass (2) stages at
     * NOISE_CUTOFF, scaled to a peak of 1.0.
     */
    private static double[] makeNoise(Random random, int filter) {
        double[] noise = new double[NOISE_LENGTH];
        for (int i = 0; i < NOISE_LENGTH; i++) {
            noise[i] = random.nextGaussian();
        }
        if (filter != 0) {
            noise = onePole(onePole(noise, filter == 1), filter == 1);
        }
        double max = 0;
        for (int i = 0; i < NOISE_LENGTH; i++) {
            max = Math.max(max, Math.abs(noise[i]));
        }
        for (int i = 0; i < NOISE_LENGTH; i++) {
            noise[i] /= max;
        }
        return noise;
    }

    /**
     * The unit repeats the buffer, so the filter runs over it twice and keeps the second pass:
     * its end then joins its start without a step. The high-pass is the input less the low-pass.
     */
    private static double[] onePole(double[] x, boolean highPass) {
        double a = StrictMath.exp(-2 * Math.PI * NOISE_CUTOFF / SAMPLE_FREQ);
        double[] y = new double[x.length];
        double low = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < x.length; i++) {
                low = a * low + (1 - a) * x[i];
                y[i] = highPass ? x[i] - low : low;
            }
        }
        return y;
    }
}
