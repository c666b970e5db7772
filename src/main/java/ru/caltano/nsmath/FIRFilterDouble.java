/*
 * Streaming FIR filter on doubles. Its buffer keeps the last order inputs, oldest first, so
 * consecutive doFilter calls continue one signal without restarting.
 */
package ru.caltano.nsmath;

import java.util.Arrays;

public class FIRFilterDouble {
	private int order;
	private double [] coefs;
	private double [] buffer;
	public int GetOrder()
	{
		return this.order;
	}
	public int GetDelay()
	{
		return this.order / 2;
	}
	
	protected FIRFilterDouble()
	{
	}
	
	public FIRFilterDouble(double[] coeffs)
	{
		initFilter(coeffs);
	}
	
	protected void initFilter(double[] coeffs)
	{
		this.order = coeffs.length - 1;
		this.coefs = new double [this.order + 1];
		System.arraycopy(coeffs, 0, this.coefs, 0, this.order + 1);
		
		this.buffer = new double [this.order];
		Arrays.fill(this.buffer, 0.0);
	}
	
	public void doFilter(double[] source, int sourcePos, double[] destination, int destPos, int count)
	{
		// Input is processed in blocks of at most order samples. Taps that reach before the block
		// read buffer, where index order-1 is the previous input; for example, with order 3, i=1
		// and j=1 reads buffer[2]. After each block the buffer drops its i oldest values and
		// appends the block.
		for(int portionBegin = 0; portionBegin < count; portionBegin += this.order)
		{
			int i = 0;
			for(i = 0; i < this.order && 
						portionBegin + i < count; ++i)
			{
				double val = source[sourcePos + portionBegin + i] * coefs[0];
				for(int j = 0; j < this.order; ++j)
				{
					if(i - j > 0)
						val += source[sourcePos + portionBegin + i - j - 1] * coefs[j + 1];
					else
						val += buffer[this.order - j + i - 1] * coefs[j + 1];
				}
				destination[destPos + portionBegin + i] = val;
			}
			
			// сначала освобождается место под поступающие данные.
			System.arraycopy(this.buffer, i, this.buffer, 0, this.order - i);
			
			// затем в конец буфера дописываются обработанные входные отсчёты
			System.arraycopy(source, sourcePos + portionBegin, this.buffer, this.order - i, i);
		}
		
	}
	
}
