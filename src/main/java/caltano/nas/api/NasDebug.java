/*
 * Implements the common, OAE and ABR interfaces without hardware. Most setters do nothing, and
 * getters return fixed constants. startInThread runs an InThreadDebug that reads int epochs from a
 * file in external storage, rewinding at the end. It passes each epoch to the callback, pausing
 * for the configured period. startMicroIN or startElectroIN choose the file extension and epoch
 * length and must come before startInThread, because run() sizes its byte buffer from epochLen
 * when it begins.
 */
package caltano.nas.api;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class NasDebug implements NasCommon, NasOAE, NasABR {
    private static NasDebug instance;

    public static final double scaleElectro = 6.6e-11;
    public static final double sampleFeq = 46875;

    private double period;
    private int epocha;
    private String fileName = "test";
    private String fileExtention = ".teoae";
    /**
     * Ints per epoch read from the file: 710 for .teoae input, 504 for .aabr.
     */
    private int epochLen = 710;
    InThreadDebug debugThread = new InThreadDebug();

    private NasDebug(){
    }

    private NasDebug(String filename){
        fileName = filename;
    }

    public static NasDebug getNasDebug(){
        if (instance == null) {
            instance = new NasDebug();
        }
        return instance;
    }

    /**
     * The given name replaces fileName even when the instance already exists.
     */
    public static NasDebug getNasDebug(String filename){
        if (instance == null) {
            instance = new NasDebug(filename);
        }
        instance.fileName = filename;
        return instance;
    }

    @Override
    public double getScaleMicrophone() {
        return 5.112800000000001e-07;
    }

    @Override
    public double getVolume_K() {
        return 8.0;
    }

    @Override
    public int getSealGain() {
        return 72;
    }

    @Override
    public void setTEOAEStimul(int mode) {}

    @Override
    public void setDPOAEStimul(int mode, int F1, int F2) {}

    @Override
    public void setEpocha(int ep) {
        epocha = ep;
    }

    @Override
    public int getEpocha() {
        return epocha;
    }

    @Override
    public void setPeriod(double per) {
        period = per;
    }

    public void setPeriod(int per) {
        // Converts samples to milliseconds at 46.875 samples per ms (46875 Hz). Example: 4688
        // gives about 100.01 ms.
        period = per / 46.875;
    }

    @Override
    public int getPeriod() {
        // Inverse of the int setter, truncated: 100 ms gives 4687 samples.
        return (int) (sampleFeq * period / 1000);
    }

    @Override
    public double getSampleFreq() {
        return sampleFeq;
    }

    @Override
    public void startMicroIN() {
        fileExtention = ".teoae";
        epochLen = 710;
    }

    @Override
    public void startElectroIN() {
        fileExtention = ".aabr";
        epochLen = 504;
    }

    @Override
    public void stopIN() {}

    @Override
    public synchronized void startInThread(inThreadCallback callback) {
        // A thread that was asked to stop but has not yet exited is replaced, so a fresh thread
        // can start while the old one finishes its last pass.
        if (debugThread.isRun && debugThread.stopped) {
            debugThread = new InThreadDebug();
        }
        if (!debugThread.isRun) {
            // The flags are set before the thread starts, so a call made right after sees isRun
            // true and does not start a second thread.
            debugThread.isRun = true;
            debugThread.stopped = false;
            debugThread.setCallback(callback);
            new Thread(debugThread).start();
        }
    }

    @Override
    public synchronized void stopInThread() {
        // Only sets stopped; the thread exits after its current sleep and loop pass.
        debugThread.stop();
    }

    @Override
    public int openDevice() {
        return 0;
    }

    @Override
    public void closeDevice() {}

    @Override
    public void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void setLED(int value) {

    }

    @Override
    public void clearStimMemory() {}

    @Override
    public double getScale() {
        return scaleElectro;
    }

    @Override
    public void setABRStimul(int stimType, int amplitude) {}

    @Override
    public void setABRStimul(int stimType, int amplitude, int mode) {}

    @Override
    public void switchInput(boolean isEEG) {}

    @Override
    public void microPowerON() {}

    @Override
    public int getLastError() {
        return 0;
    }

    @Override
    public String getVersionName() {
        return null;
    }

    @Override
    public String getSerialNumber() {
        return null;
    }

    @Override
    public int getStimDelay() {
        return 0;
    }

    @Override
    public int getAvaliableTests() {
        return -1;
    }

    @Override
    public void writeTestsAvailability(int tests) {}

    @Override
    public int getAllPossibleTests() {
        return 0;
    }

    public class InThreadDebug implements Runnable {
        public static final int MAXEPOHA = 8192;
        /**
         * Instance fields, unlike the statics in InThread, so a replaced thread object carries its
         * own flags.
         */
        volatile boolean isRun = false;
        boolean exist = false;
        private volatile boolean stopped;

        public int[] dataBuffer;
        private inThreadCallback callback;

        private InThreadDebug (){
            stopped = true;
            dataBuffer = new int[MAXEPOHA];
        }

        private synchronized void callCallback (int[] buffer, long src_size, int nstim, int StimType){
            callback.receiveBuffer(buffer, src_size, nstim, StimType);
        }

        public synchronized void setCallback(inThreadCallback callback){
            this.callback = callback;
        }

        public boolean isRunning(){
            return isRun;
        }

        public void stop(){
            stopped=true;
        }

        public void receiveBuffer(int[] buf, long size, int nstim, int StimType){
            Log.d("InThread", "StimType = " + Integer.toHexString(StimType) + ", nBytes = " + Integer.toString((int) size));
            // Forwards dataBuffer, which run() never fills, instead of buf.
            callback.receiveBuffer(dataBuffer, size, nstim, StimType);
        }

        @Override
        public void run() {
            // isRun and stopped are set by startInThread before the thread starts.
            ByteBuffer bytebuf = ByteBuffer.allocate(epochLen * 4);
            Environment.getExternalStorageState();
            // The view shares bytebuf's array in the default big-endian order, so every 4 file
            // bytes become one big-endian int.
            IntBuffer intbuf = bytebuf.asIntBuffer();

            FileInputStream fis;
            InputStream fs;
            int nstim = 0;

            try{
                // Reads from external storage, for example test.teoae; if the file is missing the
                // thread ends with isRun false and no callback.
                fis = new FileInputStream(Environment.getExternalStorageDirectory() + "/" + fileName + fileExtention);
                Log.d("AZ", "/" + fileName + fileExtention);
                fs = new BufferedInputStream(fis);
            }catch (FileNotFoundException e){
                e.printStackTrace();
                isRun = false;
                return;
            }

            while (!stopped) {
                int []buffer = new int[epochLen];

                try {
                    // When less than one epoch remains, the channel is rewound and rewrapped, so
                    // the file replays in a loop.
                    if (fs.available() < epochLen * 4) {
                        fis.getChannel().position(0);
                        fs = new BufferedInputStream(fis);
                        Log.i("NASAPI", "Reset file position nstim = " + nstim);
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                intbuf.clear();
                bytebuf.clear();
                try {
                    // clear() only resets position, so bytes a short read leaves unfilled keep the
                    // previous epoch's values.
                    fs.read(bytebuf.array());
                } catch (IOException e) {
                    stopped = true;
                    e.printStackTrace();
                }

                for (int i=0; i<epochLen; i++)
                    buffer[i]=intbuf.get(i);

                // Every fourth epoch (nstim 0, 4, 8…) is reported as type 0x01 and the rest as
                // 0x02.
                callCallback(buffer, epochLen, nstim, ((nstim%4)==0)? 0x01:0x02);
                nstim++;

                // Waits period minus 2 ms, truncated and never negative. Example: period 20.5
                // gives 18 ms.
                sleep(Math.max(0, (int)period-2));
            }

            isRun = false;

            try {
                fs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
}
