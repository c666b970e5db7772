/*
 * Declares the electrode-input calls a backend supplies: start and stop input, input switching,
 * stimulus setup, scale, stimulus delay, epoch and period.
 */
package caltano.nas.api;

public interface NasABR {
    void startElectroIN();

    void switchInput(boolean isEEG);

    void setABRStimul(int stimType, int amplitude);

    double getScale();

    int getStimDelay();

    void setABRStimul(int stimType, int amplitude, int mode);

    void stopIN();

    void setEpocha(int ep);

    void setPeriod(double per);

}
