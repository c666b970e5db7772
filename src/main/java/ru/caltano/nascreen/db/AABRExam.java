/*
 * Persists one AABR exam on top of Exam by turning its settings and measurement results into JSON
 * strings and back. Each exam holds one AABRTestSettings and one AABRTestData, and each of these
 * serializes itself. The four overrides only route Exam's string-based hooks to those nested
 * objects. parseSettings and parseTestData replace the held object with a newly parsed one, while
 * getSettingsString and getTestDataString write out whatever object is currently set. The nested
 * classes follow one scheme: a fixed set of upper-case JSON keys, org.json reads that throw
 * JSONException when a required key is missing, and a default only for keys that are allowed to be
 * absent.
 */
package ru.caltano.nascreen.db;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AABRExam extends Exam implements Serializable {

    private static final long serialVersionUID = 7360040057779242126L;

    /**
     * Both fields have no initializer. If the superclass constructor assigns them through the
     * overridden parse methods, Java does not reset those values once the superclass constructor
     * returns.
     */
    private AABRTestSettings testSettings;
    private AABRTestData testData;

    public AABRExam(long patientId, TestType testType, int ear, int testResult, long date,
                    AABRTestSettings testSettings, AABRTestData testData) {
        super(patientId, testType, ear, testResult, date);

        this.testSettings = testSettings;
        this.testData = testData;
    }

    /**
     * Same as the nine-argument constructor with initTestData set to true. It carries no
     * lastEditDate, unlike the loading constructor in ABRExam.
     */
    public AABRExam(long id, long patientId, int testId, int ear, int testResult, long date,
                    String settingsString, String testDataString) throws JSONException {
       this(id, patientId, testId, ear, testResult, date, settingsString, testDataString, true);
    }

    /**
     * This constructor assigns neither field itself. testSettings and testData get values only
     * through the parse overrides or the setters, so until then both stay null.
     */
    public AABRExam(long id, long patientId, int testId, int ear, int testResult, long date,
                    String settingsString, String testDataString, boolean initTestData) throws JSONException {
        super(id, patientId, testId, ear, testResult, date, settingsString, testDataString, initTestData);
    }

    /**
     * Builds a fresh AABRTestSettings with the private no-arg constructor, which the enclosing
     * class may call. Any JSONException from malformed or incomplete JSON reaches the caller.
     */
    @Override
    protected void parseSettings(String settingsString) throws JSONException {
        this.testSettings = new AABRTestSettings();
        this.testSettings.deserialize(settingsString);
    }

    @Override
    public String getSettingsString() throws JSONException {
        return this.testSettings.serialize();
    }

    @Override
    protected void parseTestData(String testDataString) throws JSONException {
        this.testData = new AABRTestData();
        this.testData.deserialize(testDataString);
    }

    @Override
    public String getTestDataString() throws JSONException {
        return this.testData.serialize();
    }

    /**
     * The getters and setters hand over object references directly, so a caller that changes the
     * returned object also changes this exam.
     */
    public AABRTestSettings getTestSettings() {
        return testSettings;
    }

    public void setTestSettings(AABRTestSettings testSettings) {
        this.testSettings = testSettings;
    }

    public AABRTestData getTestData() {
        return testData;
    }

    public void setTestData(AABRTestData testData) {
        this.testData = testData;
    }

    /**
     * Measurement results of one AABR run. It holds five double arrays, five double values and one
     * int epoch count, and serializes them to a flat JSON object.
     */
    public static class AABRTestData implements SerializableToJSONString, Serializable {

        private static final long serialVersionUID = -5196706716746047483L;

        private static final String AMP_KEY = "AMP";
        private static final String RNL_KEY = "RNL";
        private static final String EPOCHS_REJECTED_KEY = "EPOCHS_REJECTED";
        private static final String SWEEP_SAMPLES_KEY = "SWEEP_SAMPLES";
        private static final String TIME_SEC_VALUES_KEY = "TIME_SEC_VALUES";
        private static final String PROBABILITY_VALUES_KEY = "PROBABILITY_VALUES";
        private static final String ZP_VALUE_KEY = "ZP_VALUE";
        private static final String ZM_VALUE_KEY = "ZM_VALUE";
        private static final String ZG_VALUE_KEY = "ZG_VALUE";
        private static final String VALUES_C_KEY = "VALUES_C";
        private static final String VALUES_S_KEY = "VALUES_S";


        /**
         * The getters return these array references as stored, not copies, so changing an element
         * in a returned array alters this object and what serialize writes next.
         */
        private double[] timeSecValues;
        private double[] probabilityValues;
        private double[] sweepSamples;
        private double zpValue;
        private double zmValue;
        private double zgValue;
        private double ampValue;
        private double rnlValue;
        private int epochsRejected;

        private double[] valuesCk;
        private double[] valuesSk;

        public double[] getTimeSecValues() {
            return timeSecValues;
        }

        public double[] getProbabilityValues() {
            return probabilityValues;
        }

        public double[] getSweepSamples() {
            return sweepSamples;
        }

        public double getZpValue() {
            return zpValue;
        }

        public double getZmValue() {
            return zmValue;
        }

        public double getZgValue() {
            return zgValue;
        }

        public double getAmpValue() {
            return ampValue;
        }

        public double getRnlValue() {
            return rnlValue;
        }

        public int getEpochsRejected() {
            return epochsRejected;
        }

        public double[] getValuesCk() {
            return valuesCk;
        }

        public double[] getValuesSk() {
            return valuesSk;
        }

        /**
         * Used only by the enclosing exam's parseTestData, which fills every field right away
         * through deserialize.
         */
        private AABRTestData() {
        }

        public AABRTestData(double[] timeSecValues, double[] probabilityValues, double[] sweepSamples, double zpValue, double zmValue, double zgValue, double ampValue, double rnlValue, int epochsRejected, double[] valuesCk, double[] valuesSk) {
            this.timeSecValues = timeSecValues;
            this.probabilityValues = probabilityValues;
            this.sweepSamples = sweepSamples;
            this.zpValue = zpValue;
            this.zmValue = zmValue;
            this.zgValue = zgValue;
            this.ampValue = ampValue;
            this.rnlValue = rnlValue;
            this.epochsRejected = epochsRejected;

            this.valuesCk = valuesCk;
            this.valuesSk = valuesSk;
        }

        /**
         * Deserializes directly. It throws JSONException on the same inputs as deserialize.
         */
        public AABRTestData(String string) throws JSONException {
            this.deserialize(string);
        }

        @Override
        public String serialize() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(TIME_SEC_VALUES_KEY, JSONHelper.getDoubleJSONArray(timeSecValues));
            json.put(AABRExam.AABRTestData.PROBABILITY_VALUES_KEY, JSONHelper.getDoubleJSONArray(probabilityValues));
            json.put(SWEEP_SAMPLES_KEY, JSONHelper.getDoubleJSONArray(sweepSamples));
            json.put(ZP_VALUE_KEY, zpValue);
            json.put(ZM_VALUE_KEY, zmValue);
            json.put(ZG_VALUE_KEY, zgValue);
            json.put(AMP_KEY, ampValue);
            json.put(RNL_KEY, rnlValue);
            json.put(EPOCHS_REJECTED_KEY, epochsRejected);
            json.put(VALUES_C_KEY, JSONHelper.getDoubleJSONArray(valuesCk));
            json.put(VALUES_S_KEY, JSONHelper.getDoubleJSONArray(valuesSk));
            return json.toString();
        }

        @Override
        public void deserialize(String string) throws JSONException {
            JSONObject json = new JSONObject(string);
            timeSecValues = JSONHelper.parseDoubleJSONArray(json.getJSONArray(TIME_SEC_VALUES_KEY));
            probabilityValues = JSONHelper.parseDoubleJSONArray(json.getJSONArray(AABRExam.AABRTestData.PROBABILITY_VALUES_KEY));
            sweepSamples = JSONHelper.parseDoubleJSONArray(json.getJSONArray(SWEEP_SAMPLES_KEY));
            zpValue = json.getDouble(ZP_VALUE_KEY);
            zmValue = json.getDouble(ZM_VALUE_KEY);
            zgValue = json.getDouble(ZG_VALUE_KEY);
            ampValue = json.getDouble(AMP_KEY);
            rnlValue = json.getDouble(RNL_KEY);
            // EPOCHS_REJECTED is the one optional key. JSON that lacks it loads with
            // epochsRejected 0 instead of failing, so a loaded 0 may mean either a stored zero or
            // an absent key.
            if (json.has(EPOCHS_REJECTED_KEY))
                epochsRejected = json.getInt(EPOCHS_REJECTED_KEY);
            else
                epochsRejected = 0;
            valuesCk = JSONHelper.parseDoubleJSONArray(json.getJSONArray(VALUES_C_KEY));
            valuesSk = JSONHelper.parseDoubleJSONArray(json.getJSONArray(VALUES_S_KEY));
        }

    }

    /**
     * Recording parameters of one AABR run: sampling frequency plus five int values, and a format
     * number that no constructor or setter changes.
     */
    public static class AABRTestSettings implements SerializableToJSONString, Serializable {

        private static final long serialVersionUID = -1468537912501569626L;

        private static final String FORMAT_KEY = "FORMAT";
        private static final String SAMPLING_FREQ_KEY = "SAMPLING_FREQ";
        private static final String STIM_RATE_KEY = "STIM_RATE";
        private static final String MAX_TIME_KEY = "MAX_TIME";
        private static final String INTENSITY_LEVEL_KEY = "INTENSITY_LEVEL";
        private static final String ELECTRODE_SCHEME_KEY = "ELECTRODE_SCHEME";
        private static final String STIM_TYPE_KEY = "STIM_TYPE";

        /**
         * No constructor or setter assigns format, so every instance created in code serializes
         * FORMAT as 0. That is the same value deserialize gives when the key is missing, so after
         * loading the two cases look the same.
         */
        private int format = 0;

        private double samplingFreq;

        private int stimRate;

        private int maxTime;

        private int intensityLevel;

        private int electrodeScheme;

        private int stimType;

        private AABRTestSettings() {
        }

        /**
         * Leaves format at its initial 0.
         */
        public AABRTestSettings(double samplingFreq, int stimRate, int maxTime, int intensityLevel, int electrodeScheme, int stimType) {
            this.samplingFreq = samplingFreq;
            this.stimRate = stimRate;
            this.maxTime = maxTime;
            this.intensityLevel = intensityLevel;
            this.electrodeScheme = electrodeScheme;
            this.stimType = stimType;
        }

        public AABRTestSettings(String string) throws JSONException {
            this.deserialize(string);
        }

        public int getFormat() {
            return format;
        }

        @Override
        public String serialize() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(FORMAT_KEY, format);
            json.put(SAMPLING_FREQ_KEY, samplingFreq);
            json.put(STIM_RATE_KEY, stimRate);
            json.put(MAX_TIME_KEY, maxTime);
            json.put(INTENSITY_LEVEL_KEY, intensityLevel);
            json.put(ELECTRODE_SCHEME_KEY, electrodeScheme);
            json.put(STIM_TYPE_KEY, stimType);
            return json.toString();
        }

        @Override
        public void deserialize(String string) throws JSONException {
            JSONObject json = new JSONObject(string);
            //для старых ВП format еще не сохранялся, будет 0
            format = (json.has(FORMAT_KEY)) ? json.getInt(FORMAT_KEY) : 0;
            samplingFreq = json.getDouble(SAMPLING_FREQ_KEY);
            stimRate = json.getInt(STIM_RATE_KEY);
            maxTime = json.getInt(MAX_TIME_KEY);
            intensityLevel = json.getInt(INTENSITY_LEVEL_KEY);
            electrodeScheme = json.getInt(ELECTRODE_SCHEME_KEY);
            stimType = json.getInt(STIM_TYPE_KEY);
        }

        public double getSamplingFreq() {
            return samplingFreq;
        }

        public int getStimRate() {
            return stimRate;
        }

        public int getMaxTime() {
            return maxTime;
        }

        public int getIntensityLevel() {
            return intensityLevel;
        }

        public int getElectrodeScheme() {
            return electrodeScheme;
        }

        public int getStimType() {
            return stimType;
        }
    }

}
