/*
 * Callback for signalling that data is ready and for posting a message.
 */
package ru.caltano.nascreen;

public interface inMainAppCallback {
	public void DataReady();
	public int PostMessage(); 
}
