/*
 * Callback that startInThread hands to the shared input thread object.
 */
package caltano.nas.api;

public interface inThreadCallback {
	void receiveBuffer(int[] buffer, long sampleCount, int nstim, int stimType);
    void postFunction();
}
