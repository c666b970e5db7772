/*
 * Second-order IIR built from the cotangent of pi·cutoff/rate: b is [1,2,1]/Kfc, the two feedback
 * coefficients share the Kfc normalisation, and the third a entry stays zero.
 */
package ru.caltano.nsmath;

public class LowFreqFilter extends IIRFilter {

	public LowFreqFilter(float cutoffFrequency, float samplingRate) {
		double[] bIIR = new double [3];
		double[] aIIR = new double [3];

		double Omega2 = 1.0 / Math.tan(Math.PI * cutoffFrequency / samplingRate);
		
		double Omega2i = Omega2 * Omega2;
		double Kfc = 1.0 + Math.sqrt(2.0) * Omega2 + Omega2i;

		bIIR[0] = 1.0 / Kfc;
		bIIR[1] = 2.0 / Kfc;
		bIIR[2] = 1.0 / Kfc;

		aIIR[0] = 2.0 * (1.0 - Omega2i) / Kfc;
		aIIR[1] = (1.0 - Math.sqrt(2.0) * Omega2 + Omega2i) / Kfc;
		
		super.initFilter(aIIR, bIIR);
	}


}
