package caltano.nas.api;

/**
 * Broadband rising chirps of 504 samples at 46875 Hz, peak 1.0. The frequency rises from 100 Hz
 * to 10 kHz along a delay of k / sqrt(f), so that low frequencies, which travel longer in the
 * cochlea, start earlier. Each chirp ends at its highest frequency on the latency reference that
 * NasAPI uses (356 and 330) and is silent after it.
 */
public class ChirpShape {

    public static final double[] chirpWB_504_sample = makeChirp(356);
    public static final double[] chirpWB_probe_504_sample = makeChirp(330);

    private static double[] makeChirp(int end) {
        final double fs = 46875.0;
        final double fLow = 100.0;
        final double fHigh = 10000.0;
        final int fadeIn = 16;
        final int fadeOut = 6;
        double[] chirp = new double[504];
        double g = 1.0 / Math.sqrt(fHigh);
        // The chirp spans samples 0 to end, so fLow falls on sample 0.
        double k = (end / fs) / (1.0 / Math.sqrt(fLow) - g);
        double max = 0;
        for (int i = 0; i <= end; i++) {
            // u = 1 / sqrt(f(t)); the phase 2 pi k / u is the integral of f, and the amplitude
            // u^-1.5 follows sqrt(df/dt), which keeps the spectrum about flat.
            double u = (end - i) / fs / k + g;
            double v = Math.pow(u, -1.5) * Math.sin(2 * Math.PI * k * (1.0 / u - 1.0 / g));
            if (i < fadeIn) {
                v *= 0.5 - 0.5 * Math.cos(Math.PI * i / fadeIn);
            } else if (i > end - fadeOut) {
                v *= 0.5 - 0.5 * Math.cos(Math.PI * (end - i) / fadeOut);
            }
            chirp[i] = v;
            max = Math.max(max, Math.abs(v));
        }
        for (int i = 0; i <= end; i++) {
            chirp[i] /= max;
        }
        return chirp;
    }
}
