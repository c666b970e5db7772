package caltano.nas.api;

/**
 * Supplied to startInThread and stored on the shared InThreadUsb instance.
 */
public interface inThreadCallback {
	void receiveBuffer(int[] buffer, long timeStamp, int index, int bufnumber);
    void postFunction();
}
