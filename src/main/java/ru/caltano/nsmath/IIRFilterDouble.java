/*
 * Double-precision version of the block-wise IIR recursion y[n] = Σ b[k]·x[n−k] − Σ a[j]·y[n−1−j],
 * where coefs_a omits the leading denominator 1. buffer keeps the last order_b inputs and
 * buffer_feedback the last order_a outputs, both oldest first, so repeated doFilter calls continue
 * one stream.
 */
package ru.caltano.nsmath;

import java.util.Arrays;

public class IIRFilterDouble {
	private int order_a;
	private int order_b;
	private double [] coefs_a;
	private double [] coefs_b;
	private double [] buffer;
	private double [] buffer_feedback;
	
	protected IIRFilterDouble()
	{
	}
	
	public IIRFilterDouble(double[] aIIR, double[] bIIR)
	{
		initFilter(aIIR, bIIR);
	}
	
	protected void initFilter(double[] aIIR, double[] bIIR)
	{
		this.order_a = aIIR.length;
		this.order_b = bIIR.length - 1;
		
		this.coefs_a = new double[this.order_a];
		System.arraycopy(aIIR, 0, this.coefs_a, 0, this.order_a);
		this.coefs_b = new double[this.order_b + 1];
		System.arraycopy(bIIR, 0, this.coefs_b, 0, this.order_b + 1);
		
		this.buffer = new double[this.order_b];
		Arrays.fill(this.buffer, 0.0);

		this.buffer_feedback = new double[this.order_a];
		Arrays.fill(this.buffer_feedback, 0.0);
	}
	
	/*
	 * destination PosDestination will contain Filtered source values 
	 * between sourcePosition and sourcePosition + count - 1
	 */
	
	public void doFilter(double[] source, int sourcePos, double[] destination, int destPos, int count)
	{
		int portion = count;
		
		// Blocks are capped at the smaller order so each end-of-block shift of order − i values
		// stays non-negative; for example, orders 3 and 2 give blocks of 2 samples.
		int max_order = Math.min(this.order_a, this.order_b);
		// цикл по блокам данных, по которым последовательно считается фильтр.
		for(int portion_begin = 0; portion_begin < portion; portion_begin += max_order)
		{
			int i;
			// вычисление фильтра для конкретного блока данных
			for(i = 0; i < max_order
						&& portion_begin + i < portion; ++i)
			{
				double val = source[sourcePos + portion_begin + i] * coefs_b[0];
				for(int j = 0; j < this.order_b; ++j)
				{
					// Taps reaching before the block start read buffer, where index order_b−1 is
					// the input just before the block.
					if(i - j > 0)
						val += source[sourcePos + portion_begin + i - j - 1] * coefs_b[j + 1];
					else
						val += buffer[this.order_b - j + i - 1] * coefs_b[j + 1];
				}
				for(int j = 0; j < this.order_a; ++j)
				{
					if(i - j > 0)
						// предыдущие выходные значения берутся из destination
						val -= destination[destPos + portion_begin + i - j - 1] * coefs_a[j];
					else
						val -= buffer_feedback[this.order_a - j + i - 1] * coefs_a[j];
				}
				destination[destPos + portion_begin + i] = val;
			}
			
			// сначала освобождается место под поступающие данные.
			System.arraycopy(buffer, i, buffer, 0, order_b - i);
			if(i <= order_b)
				System.arraycopy(source, sourcePos + portion_begin, buffer, order_b - i, i);
			
			System.arraycopy(buffer_feedback, i, buffer_feedback, 0, order_a - i);
			if(i <= order_a)
				System.arraycopy(destination, destPos + portion_begin, buffer_feedback, order_a - i, i);
		}
	}
}
