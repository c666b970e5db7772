/*
 * First-order IIR built from the tangent of pi·cutoff/rate: b is ±1/(1+Ω), there is one feedback
 * coefficient, and the second a entry is left zero.
 */
package ru.caltano.nsmath;

public class HiFreqFilter extends IIRFilter
{
	public HiFreqFilter(float cutoffFrequency, float samplingRate) {
		double[] bIIR = new double [2];
		double[] aIIR = new double [2];

		double Omega1 = Math.tan(Math.PI * cutoffFrequency / samplingRate);
		
		bIIR[0] = 1.0 / (1.0 + Omega1);
		bIIR[1] = -1.0 / (1.0 + Omega1);

		aIIR[0] = (Omega1 - 1.0) / (Omega1 + 1.0);
		
		super.initFilter(aIIR, bIIR);
	}
}
