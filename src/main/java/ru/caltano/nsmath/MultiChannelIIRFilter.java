/*
 * Runs an IIR filter separately on each channel of a block of float samples: y[n] = b0*x[n] + sum
 * b[j+1]*x[n-1-j] - sum a[j]*y[n-1-j]. The a coefficients hold only feedback taps, with no leading
 * 1. Each channel keeps its last order_b inputs and last order_a outputs between calls, oldest
 * first, so both filtering methods continue one stream. Samples go in chunks of min(order_a,
 * order_b), so any delayed value from before the chunk is still in those histories, which are
 * shifted and refilled after each chunk.
 */
package ru.caltano.nsmath;

import java.util.Arrays;

public class MultiChannelIIRFilter implements MultiChannelFilter{
	// Переменные для общего состояния фильтра
	 private int mChannelsNumber = 0; // mChannelsNumber это длина первого измерения входного двумерного массива.
	 private int order_a=0;
	 private int order_b=0;
	 
	 @Override
	 public int GetOrder() {
		return order_b;
	 }	
	 
	private double[] coefs_a;
	private double[] coefs_b;
	private float[][] buffers; //Pre input
	private float[][] buffers_feedback; //Post input
	
	public MultiChannelIIRFilter(int channelsNumber, double[]aIIR, double[]bIIR){
		mChannelsNumber=channelsNumber;
		
		// Every aIIR element is a feedback tap, so coefs_a[0] multiplies y[n-1]. bIIR includes b0,
		// so a 3-element bIIR gives order_b = 2.
		order_a=aIIR.length;
		order_b=bIIR.length-1;
		
		coefs_a = new double[order_a];
		System.arraycopy(aIIR, 0, coefs_a, 0, order_a);
		coefs_b = new double[order_b+1];
		System.arraycopy(bIIR, 0, coefs_b, 0, order_b+1);
		
		// Histories start at zero, so the first outputs behave as if the stream were preceded by
		// silence.
		buffers=new float[mChannelsNumber][];
		buffers_feedback=new float[mChannelsNumber][];
		for(int i=0; i<mChannelsNumber; i++){
			buffers[i]=new float[order_b];
			Arrays.fill(buffers[i], 0);
			
			buffers_feedback[i]=new float[order_a];
		    Arrays.fill(buffers_feedback[i], 0);
		}
	}
	
	/**
	 * Returns new arrays of input[0].length samples per channel, so every one of the
	 * mChannelsNumber input rows must be at least that long.
	 */
	public float [][] doFilterOld(float[][] input){		
		float [][] res;
		int portion=input[0].length;
		res=new float[mChannelsNumber][];
		
		// With order_a=2 and order_b=3 the chunk is 2, so a 5-sample portion is handled at pos 0,
		// 2 and 4, and the last chunk holds one sample.
		int chunk=Math.min(order_a, order_b);
		
		for(int channel=0; channel<mChannelsNumber; channel++){ 
			res[channel]=new float[portion];
			int i=0;
			int j=0;
			
			for(int pos=0; pos<portion; pos+=chunk){
				for(i=0; (i<chunk)&&(pos+i<portion); i++){ //На каждой итерации обрабатывается входной отсчёт. 
					float val=(float)(input[channel][pos+i]*coefs_b[0]);					
					
					for(j=0;j<order_b;j++){ //Pre input
						// i-j>0 means x[n-1-j] lies inside the current chunk. Otherwise it comes
						// from the history, where index order_b-1 is the sample just before pos
						// (i=0, j=0).
						if(i-j>0){
							val+=input[channel][pos+i-j-1]*coefs_b[j+1];
						}
						else{
							val+=buffers[channel][order_b-j+i-1]*coefs_b[j+1];
						}
					}
					
					for(j=0;j<order_a;j++){ //Post input
						if(i-j>0){
							val-=res[channel][pos+i-j-1]*coefs_a[j];
						}
						else{
							val-=buffers_feedback[channel][order_a-j+i-1]*coefs_a[j];
						}	
					}
					
					res[channel][pos+i]=val;	
				}
				
				// After the inner loop i is the number of samples in this chunk. Shifting left by
				// i and appending those samples keeps the newest inputs at the end, and the output
				// history is updated the same way.
				System.arraycopy(buffers[channel], i, buffers[channel], 0, order_b-i);
				if(i<=order_b) System.arraycopy(input[channel], pos, buffers[channel], order_b-i, i); //Buffer 
				System.arraycopy(buffers_feedback[channel], i, buffers_feedback[channel], 0, order_a-i);
				if(i<=order_a) System.arraycopy(res[channel], pos, buffers_feedback[channel], order_a-i, i); //Feedback
			}
		}
		return res;
	}

	@Override
	public void doFilterToBuffer(float[][] input, int inputPos, float[][] res, int resPos, int portionSize) {
		int portion=portionSize;
		
		int chunk=Math.min(order_a, order_b);
		
		for(int channel=0; channel<mChannelsNumber; channel++){ 
			int i=0;
			int j=0;
			
			for(int pos=0; pos<portion; pos+=chunk){
				for(i=0; (i<chunk)&&(pos+i<portion); i++){ //На каждой итерации обрабатывается входной отсчёт. 
					float val=(float)(input[channel][inputPos+pos+i]*coefs_b[0]);					
					
					for(j=0;j<order_b;j++){ //Pre input
						if(i-j>0){
							val+=input[channel][pos+i-j-1+inputPos]*coefs_b[j+1];
						}
						else{
							val+=buffers[channel][order_b-j+i-1]*coefs_b[j+1];
						}
					}
					
					for(j=0;j<order_a;j++){ //Post input
						if(i-j>0){
							val-=res[channel][resPos+pos+i-j-1]*coefs_a[j];
						}
						else{
							val-=buffers_feedback[channel][order_a-j+i-1]*coefs_a[j];
						}	
					}
					
					res[channel][resPos+pos+i]=val;	
				}
				
				System.arraycopy(buffers[channel], i, buffers[channel], 0, order_b-i);
				if(i<=order_b) System.arraycopy(input[channel], pos+inputPos, buffers[channel], order_b-i, i); //Buffer 
				System.arraycopy(buffers_feedback[channel], i, buffers_feedback[channel], 0, order_a-i);
				if(i<=order_a) System.arraycopy(res[channel], resPos+pos, buffers_feedback[channel], order_a-i, i); //Feedback
			}
		}
	}
}
