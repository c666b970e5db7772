/*
 * Filters each channel through a cascade of second-order stages, one sample at a time. Each stage
 * computes w = x - a1*w1 - a2*w2, then y = b0*w + b1*w1 + b2*w2, and passes its y to the next
 * stage. Each channel keeps the two delayed w values of every stage, so both filtering methods
 * continue one stream across calls.
 */
package ru.caltano.nsmath;

import java.util.Arrays;

public class MultiStageIIRFilter implements MultiChannelFilter{

	@Override
	public int GetOrder() {
		// For two stages with 6 b coefficients this gives 5.
		return coefs_b.length-1;
	}
	private int mStages;
	private int mChannelsNumber;
	private double[] coefs_a;
	private double[] coefs_b;
	/**
	 * For stage s, index 2s holds w[n-2] and index 2s+1 holds w[n-1]; coefs_a[2s] multiplies
	 * w[n-1].
	 */
	private float[][] buffers_feedback; //Post input
	private float[][] buffers;
	
	//Каждая ступень - биквадратное звено: два коэффициента a и три коэффициента b на ступень
	public MultiStageIIRFilter(int channelsNumber, int stages, double[] aIIR, double[] bIIR){
		mStages=stages;
		mChannelsNumber=channelsNumber;
		coefs_a=new double[aIIR.length];
		System.arraycopy(aIIR,0, coefs_a, 0, aIIR.length);
		coefs_b=new double[bIIR.length];
		System.arraycopy(bIIR, 0, coefs_b, 0, bIIR.length);
		
		buffers_feedback = new float[mChannelsNumber][];
		buffers=new float[mChannelsNumber][];
		for(int i=0;i<mChannelsNumber;i++){
			buffers_feedback[i]=new float[stages*2];
			Arrays.fill(buffers_feedback[i], 0);

			buffers[i]=new float[2];
			Arrays.fill(buffers[i], 0);			
		}		
	}
	
	public float[][] doFilterOld(float[][] input){
		float [][] res=new float[mChannelsNumber][];		
		// buffer[0] takes the input sample and buffer[s+1] the output of stage s, so
		// buffer[mStages] is the cascade output; it is reused for every sample.
		float [] buffer = new float[mStages+1];
		
		int portion=input[0].length;
		
		for(int channel=0; channel<mChannelsNumber; channel++){ 
			res[channel]=new float[portion];
			for(int pos=0; pos<portion; pos++){
				buffer[0]=input[channel][pos];
				for(int stage=0;stage<mStages;stage++){
					float val= (float)(buffer[stage]-coefs_a[stage*2]*(buffers_feedback[channel][stage*2+1])-coefs_a[stage*2+1]*(buffers_feedback[channel][stage*2]));
					buffer[stage+1]=(float)(coefs_b[stage*3]* val + coefs_b[stage*3+1] * (buffers_feedback[channel][stage*2+1])+coefs_b[stage*3+2] * (buffers_feedback[channel][stage*2]));
					
					// w[n-1] must move into the w[n-2] slot before the new w is stored, or the
					// older value would be lost.
					buffers_feedback[channel][stage*2]=buffers_feedback[channel][stage*2+1];
					buffers_feedback[channel][stage*2+1]=val;
				}
				res[channel][pos]=buffer[mStages];
			}
		}
		
		return res;		
	}
	
	@Override
	public void doFilterToBuffer(float[][] input, int inputPos, float[][] res, int resPos, int portionSize) {
		float [] buffer = new float[mStages+1];
		
		int portion=portionSize;
		
		for(int channel=0; channel<mChannelsNumber; channel++){ 
			for(int pos=0; pos<portion; pos++){
				buffer[0]=input[channel][pos+inputPos];
				for(int stage=0;stage<mStages;stage++){
					float val= (float)(buffer[stage]-coefs_a[stage*2]*(buffers_feedback[channel][stage*2+1])-coefs_a[stage*2+1]*(buffers_feedback[channel][stage*2]));
					buffer[stage+1]=(float)(coefs_b[stage*3]* val + coefs_b[stage*3+1] * (buffers_feedback[channel][stage*2+1])+coefs_b[stage*3+2] * (buffers_feedback[channel][stage*2]));
					
					buffers_feedback[channel][stage*2]=buffers_feedback[channel][stage*2+1];
					buffers_feedback[channel][stage*2+1]=val;
				}
				res[channel][pos+resPos]=buffer[mStages];
			}
		}		
	}
}
