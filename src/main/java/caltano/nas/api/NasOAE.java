/*
 * Declares microphone-input calls for OAE tests: scale, volume and seal gain constants,
 * TEOAE/DPOAE stimulus setup, epoch, period, sample rate and input start/stop.
 */
package caltano.nas.api;

public interface NasOAE {
    double getScaleMicrophone();

    double getVolume_K();

    int getSealGain();

    void setTEOAEStimul(int gain);

    void setDPOAEStimul(int F1, int F2, int L1);

    void setEpocha(int epocha);

    int getEpocha();


    void setPeriod(double period);

    int getPeriod();

    double getSampleFreq();

    void startMicroIN();


    void stopIN();
}
