package ru.caltano.nascreen;

/**
 * FIR kernels for the seal control, for signals sampled at 46875 Hz.
 */
public class NasConstants {
	/** Low-pass 6.5 kHz, 65 taps. */
	public static final double[] KIH6_5_Coeff = NasFiltersCoeff.firFilter(0, 6500, 65);
	/** Low-pass 1.5 kHz, 65 taps. */
	public static final double[] KIH1_5_Coeff = NasFiltersCoeff.firFilter(0, 1500, 65);
}
