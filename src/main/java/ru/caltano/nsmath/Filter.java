package ru.caltano.nsmath;

/**
 * The input and output offsets are independent, so output may be placed anywhere in destination.
 */
public interface Filter
{
	/*
	 * destination PosDestination will contain Filtered source values 
	 * between sourcePosition and sourcePosition + count - 1
	 */
	public void doFilter(float[] source, int sourcePos, float[] destination, int destPos, int count);
}
