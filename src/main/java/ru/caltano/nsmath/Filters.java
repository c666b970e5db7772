/*
 * Filters a whole multi-channel block in one call, allocating outputs sized by the channel count
 * and the first channel's length.
 */
package ru.caltano.nsmath;

public class Filters {
	
	public static float[][] doFilter(MultiChannelFilter filter,
			float[][] data) {
		float[][] res = new float[data.length][];
		
		int portion = data[0].length;

		for(int ch = 0; ch < data.length; ++ch)
			res[ch] = new float[portion];
		
		filter.doFilterToBuffer(data, 0, res, 0, portion);

		return res;
	}
	
}
