/*
 * Stateless FIR over one frame, with no history carried between calls. From count inputs it writes
 * count minus order outputs, each summing source[i+j]·coefs[j], so count 10 and order 3 give 7
 * outputs. Both overloads accumulate in float.
 */
package ru.caltano.nsmath;

	public class FrameFIRFilter {
		private int order;
		private double [] coefs;

		public int GetOrder()
		{
			return this.order;
		}

		public FrameFIRFilter(double[] FIRdata)
		{
			this.order = FIRdata.length - 1;
			this.coefs = new double [this.order + 1];
			System.arraycopy(FIRdata, 0, this.coefs, 0, this.order + 1);
		}

		public void doFilterToBuffer(float [] source, int sourcePos, float [] destination, int destPos, int count)
		{
			for(int i = 0; i < count - order; ++i)
			{
				float val = 0.0f;
				for(int j = 0; j < order + 1; ++j)
					val += source[sourcePos + i + j] * coefs[j];
				destination[destPos + i] = val;
			}
		}
		public void doFilterToBuffer(int [] source, int sourcePos, float [] destination, int destPos, int count)
		{
			for(int i = 0; i < count - order; ++i)
			{
				float val = 0.0f;
				for(int j = 0; j < order + 1; ++j)
					val += source[sourcePos + i + j] * coefs[j];
				destination[destPos + i] = val;
			}
		}
	}
