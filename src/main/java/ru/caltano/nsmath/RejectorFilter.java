/*
 * Builds a band-reject section by deriving the numerator b and feedback a coefficients from the
 * centre frequency, the bandwidth and the sampling rate, then passing them to initFilter.
 */
package ru.caltano.nsmath;

public class RejectorFilter extends IIRFilter {
	public RejectorFilter(float freq, float bandwidth, float fsampling) {
		double b[] = new double[3];
		double a[] = new double[3];

		double cos2pi_f = Math.cos(2 * Math.PI * freq / fsampling);
		double tan_pi_BW = Math.tan(Math.PI * bandwidth / fsampling);

		b[0] = 1. / (tan_pi_BW + 1.);
		b[1] = -2. * cos2pi_f / (tan_pi_BW + 1.);
		b[2] = 1. / (tan_pi_BW + 1.);

		a[0] = -2. * cos2pi_f / (tan_pi_BW + 1.);
		a[1] = (1. - tan_pi_BW) / (tan_pi_BW + 1.);
		a[2] = 0;

		initFilter(a, b);
	}
}
