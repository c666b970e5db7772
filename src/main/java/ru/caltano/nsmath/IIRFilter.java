/*
 * Streaming IIR filter computing y[n] = Σ b[k]·x[n−k] − Σ a[j]·y[n−1−j], with the leading 1 of the
 * denominator left out of coefs_a. Input history sits in buffer for the float path or buffer_int
 * for the int path, each holding order_b values oldest first. buffer_feedback holds the last
 * order_a outputs and is shared by both doFilter overloads. State carries over between calls, so
 * successive blocks of one signal filter as a continuous stream.
 */
package ru.caltano.nsmath;

import java.util.Arrays;

public class IIRFilter implements Filter {
	private int order_a;
	private int order_b;
	private double [] coefs_a;
	private double [] coefs_b;
	private float [] buffer;
	private int [] buffer_int;
	private double [] buffer_feedback;

	protected IIRFilter()
	{
	}
	
	public IIRFilter(double[] aIIR, double[] bIIR)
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
		
		this.buffer = new float[this.order_b];
		Arrays.fill(this.buffer, 0.0f);

		this.buffer_int = new int[this.order_b];
		Arrays.fill(this.buffer_int, 0);
		
		this.buffer_feedback = new double[this.order_a];
		Arrays.fill(this.buffer_feedback, 0.0);
	}
	
	/*
	 * destination PosDestination will contain Filtered source values 
	 * between sourcePosition and sourcePosition + count - 1
	 */
	
	@Override
	public void doFilter(float[] source, int sourcePos, float[] destination, int destPos, int count)
	{
		int portion = count;
		
		// Blocks are at most min(order_a, order_b) long so the end-of-block shifts, which move
		// order − i values, stay non-negative; HiFreqFilter (orders 2 and 1) therefore runs one
		// sample per block.
		int max_order = Math.min(this.order_a, this.order_b);
		// цикл по блокам данных, по которым последовательно считается фильтр.
		for(int portion_begin = 0; portion_begin < portion; portion_begin += max_order)
		{
			int i;
			// вычисление фильтра для конкретного блока данных
			for(i = 0; i < max_order 
					&& portion_begin + i < portion; ++i)
			{
				float val = (float)(source[sourcePos + portion_begin + i] * coefs_b[0]);
				for(int j = 0; j < this.order_b; ++j)
				{
					if(i - j > 0)
						val += source[sourcePos + portion_begin + i - j - 1] * coefs_b[j + 1];
					else
						val += buffer[this.order_b - j + i - 1] * coefs_b[j + 1];
				}
				// Feedback taps inside the block read earlier outputs already written to
				// destination; older ones come from buffer_feedback, whose last entry is the
				// newest output.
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
				for(int k = 0; k < i; ++k)
					buffer_feedback[order_a - i + k] = destination[destPos + portion_begin + k];
		}
	}
	
	public void doFilter(int[] source, int sourcePos, int[] destination, int destPos, int count)
	{
		int portion = count;
		// The int overload works one sample at a time, always reading history from buffer_int and
		// buffer_feedback. It truncates each output to int but feeds back the untruncated value.
		for(int i = 0; i < portion; ++i)
		{
				double val = (float)(source[sourcePos + i] * coefs_b[0]);
				for(int j = 0; j < this.order_b; ++j)
						val += buffer_int[this.order_b - j - 1] * coefs_b[j + 1];
				for(int j = 0; j < this.order_a; ++j)
						val -= buffer_feedback[this.order_a - j - 1] * coefs_a[j];
				destination[destPos + i] = (int)val;
			
			// сначала освобождается место под поступающие данные.
			System.arraycopy(buffer_int, 1, buffer_int, 0, 
					order_b - 1);
			buffer_int[order_b - 1] = source[sourcePos + i]; 

			System.arraycopy(buffer_feedback, 1, buffer_feedback, 0, order_a - 1);
			buffer_feedback[order_a - 1] = val;
		}
	}
}
