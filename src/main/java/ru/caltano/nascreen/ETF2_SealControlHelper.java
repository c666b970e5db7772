/*
 * Runs the probe seal check before an ETF2 test. startSealControl starts a worker thread, runSeal,
 * which opens the device, powers it on, sets the pressure and a 226 Hz tone, and starts streaming
 * buffers to sealControlCallback. The callback decodes pressure and device state from each buffer.
 * A leak, or a blocked reading once the pressure is within 200, stops the stream and restarts the
 * whole sequence. A clear reading finishes it. Every call into the presenter's UI and every stop
 * or restart is posted through one shared static Handler, so those steps run in posting order on
 * that handler's Looper.
 */
package ru.caltano.nascreen;

import android.os.Handler;
import android.util.Log;

import caltano.nas.api.inThreadCallback;

public class ETF2_SealControlHelper
{
    private ETF2_Presenter presenter;
    private ETF2_Model model;
    private static final String TAG = "Seal Control";
    /**
     * The 226 Hz tone is sent to the device and also passed to the pressure correction filter.
     */
    private static final int SIGNAL_FREQ = 226;
    /**
     * The pressure is driven to START_PRESSURE + 50 = 250. A reading counts as settled once its
     * magnitude is at most START_PRESSURE = 200.
     */
    private static final int START_PRESSURE = 200;
    /**
     * Once this is set, later buffers are ignored until startSealControl clears it on a restart.
     */
    private boolean isReceivingStopped = false;
    private boolean isLeakDetected = false;
    private boolean isBlockDetected = false;
    /**
     * A sentinel that no real reading reaches. prevPressure starts here, so the first sample seeds
     * the filter. startSealControl does not reset prevPressure, so a restart carries over the last
     * filtered value.
     */
    private final int UNREAL_PRESSURE = -1000;
    private double prevPressure = UNREAL_PRESSURE;
    Thread sealStarter;
    /**
     * Handler() binds to the Looper of the thread that initialises this class. All posts from the
     * worker and callback threads queue there and run in the order they were posted.
     */
    private static final Handler handler = new Handler();

    public ETF2_SealControlHelper(ETF2_Presenter presenter, ETF2_Model model) {
        this.presenter = presenter;
        this.model = model;
    }

    /**
     * Clears the stop and fault flags, then starts a fresh worker thread. sealStarter is
     * overwritten on each call, so only the newest thread is joined later.
     */
    public void startSealControl()
    {
        isReceivingStopped = false;
        isLeakDetected = false;
        isBlockDetected = false;

        sealStarter = new Thread(new Runnable() {
            @Override
            public void run() {
                runSeal();
            }
        });
        sealStarter.start();
    }

    /**
     * isDeviceNotFound is checked again before each device step. Once the model reports the device
     * missing, the remaining steps are skipped. Nothing is posted in that case, and the status
     * stays as it was.
     */
    private void runSeal()
    {
        if( !model.isDeviceNotFound() ) {
            presenter.nasCommon.openDevice();

            if( !model.isDeviceNotFound() ) {
                presenter.nasCommon.microPowerON();
                try {
                    // This waits 300 ms after power-on before driving the pressure. If
                    // interrupted, it only logs and carries on.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Log.e(TAG, "waiting for microPowerON() interrupted", e);
                }

                if( !model.isDeviceNotFound() ) {
                    // The target is 250, above the 200 bound that the callback uses to decide the
                    // pressure has settled.
                    presenter.nasTymp.setTympPressure(START_PRESSURE + 50, 0, START_PRESSURE + 50);

                    if( !model.isDeviceNotFound() ) {
                        presenter.nasTymp.setTympFreq(ETF2_SealControlHelper.SIGNAL_FREQ);
                        // The buffer callback is registered before startTymp is called.
                        presenter.nasCommon.startInThread(sealControlCallback);
                        presenter.nasTymp.startTymp();

                        // runSeal runs on sealStarter, so the status change and
                        // onSealControlStarted are posted to the handler and not called directly.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                presenter.setTestStatus(ETF2_Model.ETF2Status.SealControl);
                                presenter.onSealControlStarted();
                            }
                        });
                    }
                }
            }
        }
    }

    inThreadCallback sealControlCallback = new inThreadCallback() {
        @Override
        public void receiveBuffer(int[] buffer, long nBytes, int nstim, int StimType) {
            if ( !isReceivingStopped ) {
                // The low 16 bits are a reading centred on 2047, where 2048 counts map to 689.5.
                // For example, raw 2047 gives 0, and raw 3047 gives 1000 * 689.5 / 2048 = 336.67,
                // which truncates to 336.
                int sourcePressure = (int) (((buffer[0] & 0xFFFF) - 2047) * 689.5 / 2048);
                int pressure = correctPressure( sourcePressure );
                // Bits 16 to 23 of the same word carry the device state code that
                // TYMP_Activity.codeToState maps.
                int stateCode = (buffer[0] >> 16) & 0xFF;
                TYMP_Activity.TympState state = TYMP_Activity.codeToState( stateCode );

                // A leak raises the error in the UI. finishOrRestartSealControl then restarts,
                // because isLeakDetected is set.
                if ( state == TYMP_Activity.TympState.Leak ) {
                    isLeakDetected = true;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            presenter.onSealControlError(TYMP_Activity.TympState.Leak);
                        }
                    });
                    finishOrRestartSealControl();
                }
                else if ( state == TYMP_Activity.TympState.WorkMode &&
                        Math.abs(pressure) <= Math.abs(START_PRESSURE) ) {
                    double earVolume = calcEarVolume(buffer, nBytes);

                    if ( TYMP_Activity.isBlocking(earVolume) ) {
                        isBlockDetected = true;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                presenter.onSealControlError(TYMP_Activity.TympState.Blocked);
                            }
                        });
                    }
                    finishOrRestartSealControl();
                }
            }
        }

        private double calcEarVolume(int buffer[], long nBytes) {
            // Words 1 to nBytes-1 of the buffer form the signal, so nBytes is used as a count of
            // ints. If nBytes is 1 the signal is empty, if it is 0 the array size is negative and
            // throws, and the buffer must hold at least nBytes words.
            int[] signalBuffer = new int[(int)nBytes - 1];
            System.arraycopy(buffer, 1, signalBuffer, 0, signalBuffer.length);
            int point = presenter.nasTymp.getTestFreqIndex();
            return TYMP_Activity.calcVolume(signalBuffer, point);
        }

        // The stop flag is set first, on the callback thread, so buffers that arrive in the
        // meantime are dropped. The stop is posted before the restart or finish, so on the
        // handler's thread stopSeal always runs before either of them.
        private void finishOrRestartSealControl() {
            isReceivingStopped = true;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This waits up to 4000 ms for the worker thread to end before stopping.
                        // It blocks the handler's thread for that time.
                        sealStarter.join(4000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "waiting for joining sealStarter interrupted");
                    }

                    stopSeal();
                }
            });

            if ( isLeakDetected || isBlockDetected) {
                Log.w(TAG, "Restarting seal control");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The device is closed before startSealControl, because runSeal opens it
                        // again on the new worker thread.
                        presenter.nasCommon.closeDevice();
                        startSealControl();
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        presenter.onSealControlFinished();
                    }
                });
            }
        }

        @Override
        public void postFunction() {
        }
    };

    /**
     * The first real sample replaces the sentinel, so the filter starts from the sample itself.
     * Each output is stored as the next previous value with factor 0.7, then truncated to int for
     * the caller.
     */
    private int correctPressure(int pressure)
    {
        if( prevPressure <= UNREAL_PRESSURE )
        {
            prevPressure = pressure;
        }

        double correctedPressure = TYMP_Activity.correctPressure(pressure, prevPressure, ETF2_SealControlHelper.SIGNAL_FREQ, 0.7);

        prevPressure = correctedPressure;

        return (int) correctedPressure;
    }

    /**
     * Stops the buffer stream, then the tympanometry, waits 10 ms, and then calls stopIN. The same
     * order holds whether the run ends in a restart or a finish.
     */
    public void stopSeal()
    {
        Log.i(TAG, "stop tymp");
        presenter.nasCommon.stopInThread();
        presenter.nasTymp.stopTymp();

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Log.e(TAG, "waiting for stopTymp interrupted", e);
        }
        presenter.nasOAE.stopIN();
    }
}
