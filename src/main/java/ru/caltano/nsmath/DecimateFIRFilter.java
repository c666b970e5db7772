/*
 * Streaming FIR filter that also decimates. Each call appends count samples after a frameSize-long
 * history, computes one output for every decimate-th new sample, then shifts the frame so the
 * newest samples become the history. The float and int overloads keep separate frames. Both count
 * and order must not exceed frameSize, because the new samples fill the second half and the taps
 * reach back at most order samples into the first half.
 */
package ru.caltano.nsmath;

import java.util.Arrays;

	public class DecimateFIRFilter {
		private int order;
		private double [] coefs;
		
		private int [] frameInt;
		private double [] frameDouble;
		private int frameSize;
		
		private int decimate;
		public int GetOrder()
		{
			return this.order;
		}
		public DecimateFIRFilter(double[] FIRdata, int FrameSize, int DecimateRate)
		{
			this.order = FIRdata.length - 1;
			this.coefs = new double [this.order + 1];
			System.arraycopy(FIRdata, 0, this.coefs, 0, this.order + 1);
			this.frameInt = new int[FrameSize * 2]; // в первой половине - хвост предыдущей порции
			this.frameDouble = new double[FrameSize * 2];
			Arrays.fill(this.frameInt, 0);
			Arrays.fill(this.frameDouble, 0.0);
			this.frameSize = FrameSize;
			this.decimate = DecimateRate;
		}
		
		public void doFilterToBuffer(float [] source, int sourcePos, float [] destination, int destPos, int count)
		{
			for(int k = 0; k < count; ++k)
				this.frameDouble[this.frameSize + k] = source[sourcePos + k];

			int portion = count;
			// Outputs come from new-sample offsets 0, decimate, 2·decimate and so on; with count 8
			// and decimate 4 that is two outputs, from offsets 0 and 4.
			for(int i = 0; decimate * i < portion; ++i)
			{
				double val = 0.0;
				for(int j = 0; j < order + 1; ++j)
					val += frameDouble[this.frameSize + decimate * i - j] * coefs[j];
				destination[destPos + i] = (float) val;
			}
			System.arraycopy(this.frameDouble, count, this.frameDouble, 0, this.frameSize);
		}
		public void doFilterToBuffer(int [] source, int sourcePos, int [] destination, int destPos, int count)
		{
			System.arraycopy(source, sourcePos, this.frameInt, this.frameSize, count);

			int portion = count;
			for(int i = 0; decimate * i < portion; ++i)
			{
				double val = 0.0;
				for(int j = 0; j < order + 1; ++j)
					val += frameInt[this.frameSize + decimate * i - j] * coefs[j];
				destination[destPos + i] = (int) val;
			}
			System.arraycopy(this.frameInt, count, this.frameInt, 0, this.frameSize);
		}
	}
