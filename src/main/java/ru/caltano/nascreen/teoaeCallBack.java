/*
 * Implements inMainAppCallback with methods that do nothing, returning 0.
 */
package ru.caltano.nascreen;

public class teoaeCallBack implements inMainAppCallback {

	@Override
	public void DataReady() {		
	}

	@Override
	public int PostMessage() {
		return 0;
	}

}
