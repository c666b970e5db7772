/*
 * Receiver for noise and volume readings.
 */
package ru.caltano.nascreen;

public interface inSealControl {
	public void setNoise(int noise);
	public void setVolume(int volume);
}
