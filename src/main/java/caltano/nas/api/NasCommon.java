/*
 * Declares device-wide calls shared by backends: test availability, errors, identity strings,
 * power, stimulus memory, input thread control, open/close, sleep and LED.
 */
package caltano.nas.api;

public interface NasCommon {

    void writeTestsAvailability(int tests);

    int getAvaliableTests();
    int getAllPossibleTests();

    int getLastError();

    String getVersionName();

    String getSerialNumber();

    void microPowerON();

    void clearStimMemory();

    void startInThread(inThreadCallback callback);

    void stopInThread();

    int openDevice();

    void closeDevice();

    void sleep(int time);

    void setLED(int status);
}
