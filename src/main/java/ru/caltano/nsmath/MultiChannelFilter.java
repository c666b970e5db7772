/*
 * Contract for multi-channel block filters that also report their order.
 */
package ru.caltano.nsmath;

public interface MultiChannelFilter {
	public void doFilterToBuffer(float[][] source, int sourcePos,
			float[][] destination, int destPos, int count);

	public int GetOrder();
}
