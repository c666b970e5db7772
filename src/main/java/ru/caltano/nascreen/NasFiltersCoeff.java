package ru.caltano.nascreen;

/**
 * Filter coefficients for signals sampled at 46875 Hz, computed when the class loads. FIR
 * filters are Hamming-windowed sinc kernels of odd length, so their delay is (length - 1) / 2
 * samples. IIR coefficients are in the form IIRFilterDouble takes: A without its leading 1, then B.
 */
public class NasFiltersCoeff {
	static final double FS = 46875.0;

	/** Second-order Butterworth high-pass at 100 Hz (bilinear transform with pre-warping). */
	public static final double[] HP_100_FS46875_A;
	public static final double[] HP_100_FS46875_B;

	/** Low-pass 1500 Hz, 213 taps. */
	public static final double[] LP_1500_FS46875 = firFilter(0, 1500, 213);
	/** Low-pass 3000 Hz, 101 taps. */
	public static final double[] LP_3000_FS46875 = firFilter(0, 3000, 101);
	/** Band-pass 0.5-5 kHz, 101 taps. */
	public static final double[] BP_05_50_FS46875 = firFilter(500, 5000, 101);
	/** Band-pass 0.23-5 kHz, 151 taps. */
	public static final double[] BP_023_50_FS46875 = firFilter(230, 5000, 151);

	static {
		double k = Math.tan(Math.PI * 100 / FS);
		double q = Math.sqrt(2);
		double norm = 1 / (1 + q * k + k * k);
		HP_100_FS46875_A = new double[] { 2 * (k * k - 1) * norm, (1 - q * k + k * k) * norm };
		HP_100_FS46875_B = new double[] { norm, -2 * norm, norm };
	}

	/**
	 * Hamming-windowed sinc FIR of the given odd length: a low-pass when lowHz is 0, otherwise a
	 * band-pass lowHz..highHz. The gain is 1 at 0 Hz for a low-pass and at the band centre for a
	 * band-pass.
	 */
	static double[] firFilter(double lowHz, double highHz, int taps) {
		double[] h = new double[taps];
		int m = (taps - 1) / 2;
		double fl = lowHz / FS;
		double fh = highHz / FS;
		for (int i = 0; i < taps; i++) {
			int n = i - m;
			double ideal = n == 0 ? 2 * (fh - fl)
					: (Math.sin(2 * Math.PI * fh * n) - Math.sin(2 * Math.PI * fl * n)) / (Math.PI * n);
			double window = 0.54 - 0.46 * Math.cos(2 * Math.PI * i / (taps - 1));
			h[i] = ideal * window;
		}
		// Normalise the gain at the reference frequency.
		double f0 = lowHz == 0 ? 0 : (lowHz + highHz) / 2 / FS;
		double re = 0, im = 0;
		for (int i = 0; i < taps; i++) {
			re += h[i] * Math.cos(2 * Math.PI * f0 * i);
			im += h[i] * Math.sin(2 * Math.PI * f0 * i);
		}
		double gain = Math.sqrt(re * re + im * im);
		for (int i = 0; i < taps; i++)
			h[i] /= gain;
		return h;
	}
}
