/*
 * Persists one ABR exam on top of Exam by mapping its settings and recorded traces to JSON strings
 * and back. The exam holds one ABRTestSettings and one ABRTestData, and Exam's string hooks are
 * routed to their serialize and deserialize methods. Parsing always replaces the held object with
 * a newly built one. ABRTestData stores a variable number of traces under numbered keys, plus
 * three tip-position arrays in fixed slots. ABRTestSettings stamps a format number of 1 on new
 * data, while stored data without one loads as 0.
 */
package ru.caltano.nascreen.db;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ABRExam extends Exam implements Serializable {

    private static final long serialVersionUID = -4092942752466620789L;

    private ABRTestSettings testSettings;
    private ABRTestData testData;

    public ABRExam(long patientId, TestType testType, int ear, int testResult, long date,
                   ABRTestSettings testSettings, ABRTestData testData) {
        super(patientId, testType, ear, testResult, date);

        this.testSettings = testSettings;
        this.testData = testData;
    }

    /**
     * The only constructor here that takes stored strings, and it also passes lastEditDate
     * through. It assigns neither field itself; they are filled only by the parse overrides or the
     * setters.
     */
    public ABRExam(long id, long patientId, int testId, int ear, int testResult, long date, long lastEditDate,
                   String settingsString, String testDataString, boolean initTestData) throws JSONException {
        super(id, patientId, testId, ear, testResult, date, lastEditDate, settingsString, testDataString, initTestData);
    }

    @Override
    protected void parseSettings(String settingsString) throws JSONException {
        this.testSettings = new ABRTestSettings();
        this.testSettings.deserialize(settingsString);
    }

    @Override
    public String getSettingsString() throws JSONException {
        return this.testSettings.serialize();
    }

    @Override
    protected void parseTestData(String testDataString) throws JSONException {
        this.testData = new ABRTestData();
        this.testData.deserialize(testDataString);
    }

    @Override
    public String getTestDataString() throws JSONException {
        return this.testData.serialize();
    }

    public ABRTestSettings getTestSettings() {
        return testSettings;
    }

    public void setTestSettings(ABRTestSettings testSettings) {
        this.testSettings = testSettings;
    }

    public ABRTestData getTestData() {
        return testData;
    }

    public void setTestData(ABRTestData testData) {
        this.testData = testData;
    }

    /**
     * Results of one ABR run: three double values, a list of trace arrays of any length, and a
     * three-slot table of tip-position arrays.
     */
    public static class ABRTestData implements SerializableToJSONString, Serializable {

        private static final long serialVersionUID = 4691810252086944520L;

        /**
         * Used as a prefix plus the trace's list index. Three traces are stored as TRACE_0,
         * TRACE_1 and TRACE_2.
         */
        private static final String TRACE_DATA_N_KEY = "TRACE_";
        private static final String TIPS_PLACES_1 = "TIPS_PLACES_1";
        private static final String TIPS_PLACES_3 = "TIPS_PLACES_3";
        private static final String TIPS_PLACES_5 = "TIPS_PLACES";
        private static final String ZP_VALUE_KEY = "ZP_VALUE";
        private static final String ZM_VALUE_KEY = "ZM_VALUE";
        private static final String ZG_VALUE_KEY = "ZG_VALUE";

        private ArrayList<double[]> traces;
        /**
         * Slot 0 maps to key TIPS_PLACES_1, slot 1 to TIPS_PLACES_3 and slot 2 to TIPS_PLACES.
         * serialize reads all three slots, so the array needs at least three entries.
         */
        private double[][] tipsPlaces;

        private double zpValue;
        private double zmValue;
        private double zgValue;

        public ArrayList<double[]> getTraces() {
            return traces;
        }

        /**
         * Allocates the three-slot table before any load. deserialize writes into tipsPlaces[0..2]
         * and needs the table to exist, so without this it would throw NullPointerException.
         */
        private ABRTestData() {
            tipsPlaces = new double[3][];
        }

        /**
         * tipsPlaces is kept by reference. With fewer than three rows, serialize throws
         * ArrayIndexOutOfBoundsException.
         */
        public ABRTestData(double zpValue, double zmValue, double zgValue, ArrayList<double[]> traces, double[][] tipsPlaces) {
            this.zpValue = zpValue;
            this.zmValue = zmValue;
            this.zgValue = zgValue;

            this.traces = traces;
            this.tipsPlaces = tipsPlaces;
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

        public ABRTestData(String string) throws JSONException {
            // this() must run first so the slot table exists before deserialize fills it.
            this();
            this.deserialize(string);
        }

        public double[][] getTipsPlaces() {
            return tipsPlaces;
        }

        @Override
        public String serialize() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(ZP_VALUE_KEY, zpValue);
            json.put(ZM_VALUE_KEY, zmValue);
            json.put(ZG_VALUE_KEY, zgValue);

            // A null trace list writes no TRACE_ keys. Reading that JSON back gives an empty list,
            // not null.
            if (traces != null) {
                for (int i = 0; i < traces.size(); i++) {
                    json.put(TRACE_DATA_N_KEY + i, JSONHelper.getDoubleJSONArray(traces.get(i)));
                }
            }
            json.put(TIPS_PLACES_5, JSONHelper.getDoubleJSONArray(tipsPlaces[2]));
            json.put(TIPS_PLACES_1, JSONHelper.getDoubleJSONArray(tipsPlaces[0]));
            json.put(TIPS_PLACES_3, JSONHelper.getDoubleJSONArray(tipsPlaces[1]));
            return json.toString();
        }

        @Override
        public void deserialize(String string) throws JSONException {
            JSONObject json = new JSONObject(string);
            zpValue = json.getDouble(ZP_VALUE_KEY);
            zmValue = json.getDouble(ZM_VALUE_KEY);
            zgValue = json.getDouble(ZG_VALUE_KEY);

            traces = new ArrayList<>();

            // Reads consecutive indexes from 0 and stops at the first missing key. With TRACE_0,
            // TRACE_1 and TRACE_3 present, only two traces load and TRACE_3 is ignored.
            for (int i = 0; json.has(TRACE_DATA_N_KEY + i); i++) {
                traces.add(JSONHelper.parseDoubleJSONArray(json.getJSONArray(TRACE_DATA_N_KEY + i)));
            }
            // Slots 0 and 1 are optional and stay null when their keys are absent. Slot 2's key
            // TIPS_PLACES is required and throws JSONException when missing.
            if (json.has(TIPS_PLACES_1))
                tipsPlaces[0] = JSONHelper.parseDoubleJSONArray(json.getJSONArray(TIPS_PLACES_1));
            if (json.has(TIPS_PLACES_3))
                tipsPlaces[1] = JSONHelper.parseDoubleJSONArray(json.getJSONArray(TIPS_PLACES_3));
            tipsPlaces[2] = JSONHelper.parseDoubleJSONArray(json.getJSONArray(TIPS_PLACES_5));
        }


    }

    /**
     * Recording parameters of one ABR run, including an intensity array and a stimulus count.
     */
    public static class ABRTestSettings implements SerializableToJSONString, Serializable {

        private static final long serialVersionUID = -510912959588624880L;

        private static final String FORMAT_KEY = "FORMAT";
        private static final String SAMPLING_FREQ_KEY = "SAMPLING_FREQ";
        private static final String STIM_RATE_KEY = "STIM_RATE";
        private static final String ELECTRODE_SCHEME_KEY = "ELECTRODE_SCHEME";
        private static final String INTENSITIES_KEY = "INTENSITIES";
        private static final String STIM_TYPE_KEY = "STIM_TYPE";
        private static final String FILTER_TYPE_KEY = "FILTER_TYPE";
        private static final String STIMULUS_COUNT_KEY = "STIMULUS_COUNT";

        /**
         * New instances carry format 1, while stored JSON without FORMAT loads as 0. Unlike
         * AABRTestSettings, this lets readers tell data without the key apart from newly written
         * data.
         */
        private int format = 1;

        private double samplingFreq;

        private int stimRate;

        private int electrodeScheme;

        private int[] intensities;

        private int stimType;

        private int filterType;

        private int stimulusCount;

        /**
         * Public here, so callers can build an instance and fill it later through deserialize or
         * setIntensities.
         */
        public ABRTestSettings() {
        }

        public ABRTestSettings(double samplingFreq, int stimRate, int electrodeScheme, int[] intensities, int stimType, int filterType, int stimCount) {
            this.samplingFreq = samplingFreq;
            this.stimRate = stimRate;
            this.electrodeScheme = electrodeScheme;
            this.intensities = intensities;
            this.stimType = stimType;
            this.filterType = filterType;
            this.stimulusCount = stimCount;
        }

        public ABRTestSettings(String string) throws JSONException {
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
            json.put(ELECTRODE_SCHEME_KEY, electrodeScheme);
            json.put(INTENSITIES_KEY, JSONHelper.getIntJSONArray(intensities));
            json.put(STIM_TYPE_KEY, stimType);
            json.put(FILTER_TYPE_KEY, filterType);
            json.put(STIMULUS_COUNT_KEY, stimulusCount);

            return json.toString();
        }

        @Override
        public void deserialize(String string) throws JSONException {
            JSONObject json = new JSONObject(string);
            //для старых ВП format еще не сохранялся, будет 0
            format = (json.has(FORMAT_KEY)) ? json.getInt(FORMAT_KEY) : 0;
            samplingFreq = json.getDouble(SAMPLING_FREQ_KEY);
            stimRate = json.getInt(STIM_RATE_KEY);
            electrodeScheme = json.getInt(ELECTRODE_SCHEME_KEY);
            intensities = JSONHelper.parseIntJSONArray(json.getJSONArray(INTENSITIES_KEY));
            stimType = json.getInt(STIM_TYPE_KEY);
            filterType = json.getInt(FILTER_TYPE_KEY);
            stimulusCount = json.getInt(STIMULUS_COUNT_KEY);
        }

        public double getSamplingFreq() {
            return samplingFreq;
        }

        public int getStimRate() {
            return stimRate;
        }

        public int getElectrodeScheme() {
            return electrodeScheme;
        }

        /**
         * Returns the stored array itself, so changing its elements changes what serialize writes
         * next.
         */
        public int[] getIntensities() {
            return intensities;
        }

        public void setIntensities(int[] pIntensities) {
            intensities = pIntensities;
        }

        public int getStimType() {
            return stimType;
        }

        public int getStimulusCount() {
            return stimulusCount;
        }
    }

}
