/*
 * A single shared Runnable pumps the native input loop. run() starts the native transfer and
 * repeatedly calls handleEvents with dataBuffer, calling callback.postFunction after each pass. On
 * a negative result it reopens the device through NasAPI, unless stop() has set stopped. stop()
 * sets the flag and stops the native transfer. A final synchronized handleEvents call then drains
 * what is left.
 */
package caltano.nas.api;

import android.util.Log;

public class InThread implements Runnable {
    static InThread instance;
    public static final int MAXEPOHA = 8192;
    /**
     * Static, so one running loop blocks any further run() call on any reference.
     */
    static volatile boolean isRun = false;
    static boolean exist = false;
    /**
     * Volatile because stop() writes it from another thread while run() polls it.
     */
    private volatile boolean stopped;
    public int[] dataBuffer;
    public inThreadCallback callback;

    private InThread() {
        stopped = true;
        dataBuffer = new int[MAXEPOHA];
    }

    private synchronized void callCallback(int[] buffer, long nBytes, int nstim, int StimType) {
        callback.receiveBuffer(buffer, nBytes, nstim, StimType);
    }

    private synchronized void setCallback(inThreadCallback callback) {
        this.callback = callback;
    }

    public static InThread getInThread() {
        if (instance == null) {
            instance = new InThread();
        }
        return instance;
    }

    public boolean isRunning() {
        return isRun;
    }

    /**
     * Synchronized on the same monitor as the final drain in run(), so stopTransfer and the last
     * handleEvents call never overlap.
     */
    public synchronized void stop() {
        stopped = true;
        stopTransfer();
        Log.d("InThread", "stop() finished");
    }

    public void receiveBuffer(int[] buffer, long nBytes, int nstim, int StimType) {
        Log.d("InThread", "StimType = " + Integer.toHexString(StimType) + ", nBytes = " + Integer.toString((int) nBytes));
        // Forwards dataBuffer, the array handleEvents fills, rather than the buffer argument.
        callback.receiveBuffer(dataBuffer, nBytes, nstim, StimType);
    }

    public static void test() {
        Log.i("JNI", "static method called");
    }


    @Override
    public void run() {
        // A second run() while one is active returns at once.
        if (isRun)
                return;

        isRun = true;
        stopped = false;

        startTransfer();

        while (!stopped) {
            int res = handleEvents(dataBuffer);
            // On a negative result the device is closed, and after 1 s it is reopened, its state
            // restored and the transfer restarted. Any error once stop() has run (normally -111)
            // ends the loop instead.
            if (res < 0) {
                Log.e("InThread", "handleEvents return " + res + " stopped = " + stopped);
                if (stopped) {
                    break;
                }
                isRun = false;
                NasAPI.getNasAPI().closeDevice();

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                NasAPI.getNasAPI().openDevice();
                NasAPI.getNasAPI().restoreState();
                isRun = true;
                startTransfer();
            }
            // Runs once per loop pass, including the pass that just recovered from an error.
            callback.postFunction();
        }
        synchronized (this) {

            Log.d("InThread", "Last call handleEvents");
            handleEvents(dataBuffer);
        }

        // Cleared only after the final drain, so isRunning() stays true until the native side is
        // finished.
        isRun = false;
    }

    private native int handleEvents(int[] buffer);

    public native int startTransfer();


    public native int stopTransfer();

}
