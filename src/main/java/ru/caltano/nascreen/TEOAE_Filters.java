package ru.caltano.nascreen;

import ru.caltano.nsmath.FrameFIRFilter;

/**
 * Band-pass filters for the TEOAE frequency bands, one per band, all of the same order.
 */
public class TEOAE_Filters {
	private static final int ORDER = 200;

	/** Band centres in kHz for each set; the index is the template's TEOAE_freq_count_index. */
	private static final double[][] BAND_CENTRES_KHZ = {
		{ 1.5, 2, 2.5, 3, 3.5, 4 },
		{ 0.7, 1, 1.4, 2, 2.8, 4 },
		{ 1, 2, 3, 4, 5 }
	};

	private static int filtersSet = 0;

	public static FrameFIRFilter[] filters;

	/**
	 * Selects the band set and builds its filters. An unknown set throws
	 * IllegalArgumentException and keeps the current one.
	 */
	public static void setFiltersSet(int set) {
		if (set < 0 || set >= BAND_CENTRES_KHZ.length)
			throw new IllegalArgumentException("Unknown TEOAE filters set " + set);
		filtersSet = set;
		initFilters();
	}

	/**
	 * Builds the filters of the current set. Bands meet at the geometric mean of neighbouring
	 * centres; the outer edges of the first and last band lie as far from their centre.
	 */
	public static void initFilters() {
		double[] centres = BAND_CENTRES_KHZ[filtersSet];
		FrameFIRFilter[] result = new FrameFIRFilter[centres.length];
		for (int i = 0; i < centres.length; i++) {
			double c = centres[i];
			double low = i > 0 ? Math.sqrt(centres[i - 1] * c) : c * Math.sqrt(c / centres[i + 1]);
			double high = i < centres.length - 1 ? Math.sqrt(c * centres[i + 1]) : c * Math.sqrt(c / centres[i - 1]);
			result[i] = new FrameFIRFilter(NasFiltersCoeff.firFilter(low * 1000, high * 1000, ORDER + 1));
		}
		filters = result;
	}
}
