/*
 * Declares tympanometry and reflex controls a backend supplies: pump pressure and valve,
 * calibration coefficients, stimulus side, tone and gain, frequency indices, firmware version and
 * pressure requests.
 */
package caltano.nas.api;

public interface NasTymp {
   
    void enablePressureRequestMode();

    void disablePressureRequestMode();

    void etf2PumpPressure(int speed);

    /**
     * Both calibration calls take coefficients as int arrays and report the result as a boolean.
     */
    public boolean readTympPumpCalibrationCoefs(int[] ts, int[] dp);

    public boolean writeTympPumpCalibrationCoefs(int[] T, int[] Pa);

    public void testSetMaxPressure(int level);

    public char[] getTympFirmwareVersion();

    public void calibratePressureZero();


    boolean isContraPhoneConnected();

    double getKoeff();

    /**
     * These overloads take three, five or eight coefficients, while getKoeff returns one double.
     */
    void setKoeff(double k1, double k2, double k3);

    void setKoeff(double k1, double k2, double k3, double k4, double k5);

    void setKoeff(double k1, double k2, double k3, double k4, double k5, double k6, double k7, double k8);

    void setSideStim(boolean isRight);

    void setTympPressure(int pressure);

    void setTympPressure(int pressure, int perestroika, int period);

    void resetTympPressure();

    void setTympFreq(int ampl);

    void valveControl(boolean status);

    int getTympRespond();

    int getMaxStimul();

    void startTymp();

    void stopTymp();

    void setReflexStimulGain(int gain);

    void setReflexStimulGain(int gainMax, double period);

    /**
     * The longer overload adds spaceDuration, which setReflexStimulPause also sets on its own.
     */
    void setReflexStimulTone(int frequency, int durationUp, int edge, double durationDown);

    void setReflexStimulTone(int frequency, int durationUp, int edge, double durationDown, double spaceDuration);

    void setReflexStimulPause(int spaceDuration);

    double getTympSampleFreq(int code);

    int getTestFreqIndex();

    int getStimulFreqIndex();

    void setMicAttenuation(boolean isOn);

    int tympPressureRequest();
}
