package caltano.nas.api;

import android.util.Log;

/**
 * Runs the electrode input through ProbeAPI for the impedance check. After each gate/generator
 * setting it drops the epochs that may still hold the old one, then reports one epoch's levels.
 * The epoch holds the three electrode channels interleaved as D, M, P; each level is the RMS
 * about the mean, in ADC counts.
 */
public class ImpMesureDevice {

    /**
     * About 0.27 s at 640 samples an epoch: more than the three USB reads still queued when the
     * setting changes, plus time for the inputs to settle.
     */
    private static final int SKIP_EPOCHS = 20;

    public interface MesureDeviceCallback {
        void Mesure(int VD, int VM, int VP);
    }

    private final MesureDeviceCallback callback;
    private volatile int skipEpochs = SKIP_EPOCHS;
    private volatile boolean measured = false;
    private volatile boolean running = false;

    private final inThreadCallback inCallback = new inThreadCallback() {
        @Override
        public void receiveBuffer(int[] buffer, long nBytes, int nstim, int StimType) {
            if (!running || measured) {
                return;
            }
            if (skipEpochs > 0) {
                skipEpochs--;
                return;
            }
            int frames = (int) nBytes / 3;
            if (frames == 0) {
                return;
            }
            int VD = level(buffer, 0, frames);
            int VM = level(buffer, 1, frames);
            int VP = level(buffer, 2, frames);
            // Set before the call, since the callback posts the next setting from inside it.
            measured = true;
            callback.Mesure(VD, VM, VP);
        }

        @Override
        public void postFunction() {
        }
    };

    public ImpMesureDevice(MesureDeviceCallback callback) {
        this.callback = callback;
    }

    private static int level(int[] buffer, int channel, int frames) {
        double sum = 0;
        for (int i = 0; i < frames; i++) {
            sum += buffer[i * 3 + channel];
        }
        double mean = sum / frames;
        double sum2 = 0;
        for (int i = 0; i < frames; i++) {
            double d = buffer[i * 3 + channel] - mean;
            sum2 += d * d;
        }
        return (int) Math.round(Math.sqrt(sum2 / frames));
    }

    private void newSetting() {
        skipEpochs = SKIP_EPOCHS;
        measured = false;
    }

    public void setGatesGenerators(int Gates, int Generators) {
        ProbeAPI.getProbeAPI().setGatesGenerators(Gates, Generators);
        newSetting();
    }

    public void setGatesGeneratorsAsync(int Gates, int Generators) {
        ProbeAPI.getProbeAPI().setGatesGeneratorsAsync(Gates, Generators);
        newSetting();
    }

    /**
     * Sends the period as long as the epoch set by the caller, so each period gives one epoch, as
     * the ABR tests do, then starts the electrode input and its reading thread.
     */
    public void start() {
        ProbeAPI api = ProbeAPI.getProbeAPI();
        Log.i("ImpMesureDevice", "start, epocha = " + api.getEpocha());
        api.setPeriod(api.getEpocha());
        newSetting();
        running = true;
        api.startElectroIN();
        api.startInThread(inCallback);
    }

    public void stop() {
        running = false;
        ProbeAPI api = ProbeAPI.getProbeAPI();
        api.stopInThread();
        api.stopIN();
    }
}
