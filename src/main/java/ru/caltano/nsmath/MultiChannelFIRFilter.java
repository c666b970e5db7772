/*
 * Streaming FIR filter applied independently to each channel, where buffers holds the last order
 * input samples of each channel, oldest first. doFilterToBuffer and doFilterOld run the same
 * block-wise convolution and update those same buffers, so calls of either kind continue one
 * stream per channel. parseTextFilterData turns a text coefficient listing, from a string or an
 * Android raw resource, into the coefficient array the constructor takes.
 */
package ru.caltano.nsmath;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidParameterException;
import java.util.Arrays;

public class MultiChannelFIRFilter implements MultiChannelFilter {
	private int order;
	private double [] coefs;
	/**
	 * Each buffers[ch] has order entries; index order-1 is the channel's most recent input before
	 * the current block.
	 */
	private float [][] buffers;
	private int mChannelsNumber;
	
	@Override
	public int GetOrder()
	{
		return this.order;
	}
	
	public MultiChannelFIRFilter(int channelsNumber, double[] FIRdata)
	{
		mChannelsNumber = channelsNumber;
		this.order = FIRdata.length - 1;
		this.coefs = new double [this.order + 1];
		System.arraycopy(FIRdata, 0, this.coefs, 0, this.order + 1);

		this.buffers = new float [mChannelsNumber][];
		for(int i = 0; i < mChannelsNumber; ++i)
		{
			this.buffers[i] = new float [this.order];
			Arrays.fill(this.buffers[i], 0.0f);
		}
	}

	
	
	public float[][] doFilterOld(float[][] data) {
		float [][] res = new float [mChannelsNumber][];

		// Every channel is read for data[0].length samples, and a new output array is allocated
		// per channel on each call.
		int count = data[0].length;
		
		int portion = count;
		for(int ch = 0; ch < mChannelsNumber; ++ch)
		{
			res[ch] = new float [portion];
		
			// цикл по блокам данных, по которым последовательно считается фильтр.
			for(int portion_begin = 0; portion_begin < portion; portion_begin += this.order)
			{
				int i;
				// вычисление фильтра для конкретного блока данных
				for(i = 0; i < this.order 
							&& portion_begin + i < portion; ++i)
				{
					float val = (float)(data[ch][portion_begin + i] * coefs[0]);
					for(int j = 0; j < this.order; ++j)
					{
						if(i - j > 0)
							val += data[ch][portion_begin + i - j - 1] * coefs[j + 1];
						else
							val += buffers[ch][this.order - j + i - 1] * coefs[j + 1];
					}
					res[ch][portion_begin + i] = val;
				}
				
				// сначала освобождается место под поступающие данные.
				System.arraycopy(buffers[ch], i, buffers[ch], 0, this.order - i);
				
				System.arraycopy(data[ch], portion_begin, buffers[ch], this.order - i, i);
			}
		}
			
		return res;
	}
	
	public static double [] parseTextFilterData(String text)
	{
		String [] strings = text.replace(",", ".").split("\r\n");
		if(!strings[0].startsWith("FIR Filter Coefficients"))
			throw new InvalidParameterException();
		int order = Integer.parseInt(strings[4]);
		
		double [] res = new double [order];
		for(int i = 0; i < order; ++i)
			res[i] = Double.parseDouble(strings[6 + i]);
		
		return res;
	}
	public static double [] parseTextFilterData(Context c, int resourceId)
	{
		InputStream is = c.getResources().openRawResource(resourceId);
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		try {
			String str = null;
			while((str = br.readLine()) != null)
			{
				// readLine strips line endings, so lines are rejoined with CRLF to match the split
				// in the string overload. On a read error the stack trace is printed and whatever
				// was read so far is parsed.
				sb.append(str).append("\r\n");
			}		
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return parseTextFilterData(sb.toString());
	}
	
	@Override
	public void doFilterToBuffer(float[][] source, int sourcePos, 
										float[][] destination, int destPos, int count)
	{
		int portion = count;
		for(int ch = 0; ch < mChannelsNumber; ++ch)
		{
		// цикл по блокам данных, по которым последовательно считается фильтр.
		for(int portion_begin = 0; portion_begin < portion; portion_begin += this.order)
		{
			int i;
			// вычисление фильтра для конкретного блока данных
			for(i = 0; i < this.order 
						&& portion_begin + i < portion; ++i)
			{
				float val = (float)(source[ch][sourcePos + portion_begin + i] * coefs[0]);
				for(int j = 0; j < this.order; ++j)
				{
					if(i - j > 0)
						val += source[ch][sourcePos + portion_begin + i - j - 1] * coefs[j + 1];
					else
						val += buffers[ch][this.order - j + i - 1] * coefs[j + 1];
				}
				destination[ch][destPos + portion_begin + i] = val;
			}
			
			// сначала освобождается место под поступающие данные.
			System.arraycopy(buffers[ch], i, buffers[ch], 0, this.order - i);
			
			System.arraycopy(source[ch], sourcePos + portion_begin, buffers[ch], this.order - i, i);
		}
		}
	}
}
