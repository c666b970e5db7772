/*
 * Keeps an equal-weight running mean of fixed-length epochs. Recalc adds each epoch to sumTrace,
 * increments the count and divides, so epochs [2,4] then [4,8] give sums [6,12], count 2 and mean
 * [3,6]. GetAveragedTrace and Recalc both return the internal resultTrace array itself, which
 * later calls overwrite.
 */
package ru.caltano.nsmath;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class Averaging {
	
	protected int epochsCount = 0;
	
	protected double [] sumTrace;
	protected double [] resultTrace;
	
	public Averaging(int epochLength)
	{
		sumTrace = new double [epochLength];
		Arrays.fill(sumTrace, 0.0);
		
		resultTrace = new double [epochLength];
		Arrays.fill(resultTrace, 0.0);
	}
	
	public double [] GetAveragedTrace()
	{
		return resultTrace;
	}
	
	public int GetEpochsCount()
	{
		return this.epochsCount;
	}
	
	public double GetSumOfWeights()
	{
		return (double)this.epochsCount;
	}
	
	public ArrayList<Double> GetAllWeights()
	{
		ArrayList<Double> simpleAveragingWeights = new ArrayList<Double>(this.epochsCount);
		for(int i = 0; i < this.epochsCount; ++i)
			simpleAveragingWeights.add(1.0);
		
		return simpleAveragingWeights;
	}
	
	public double [] Recalc(double []newEpoch)
	{
		int length = newEpoch.length;
		this.epochsCount += 1;
		
		for(int i = 0; i < length; ++i)
		{
			sumTrace[i] += newEpoch[i];
			
			resultTrace[i] = sumTrace[i] / this.epochsCount;
		}
		
		// The debug log reads index 503, so it runs only when the trace is long enough to hold
		// that index.
		if (resultTrace.length > 503)
		Log.d("Avarager", "count = " + epochsCount + " " + 
					resultTrace[0] + " " +
					resultTrace[2] + "..." + resultTrace[250] + "..." + resultTrace[503]);
		
		return resultTrace;
	}
}
