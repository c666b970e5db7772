/*
 * Holds an exam's settings and recorded results for two test types, Positive and Negative, and
 * converts both to and from JSON strings for the Exam base class. ETF2TestSettings keeps a start
 * pressure and a stimulus duration for each type, plus a leap size and speed shared by both.
 * ETF2TestData keeps, for each type, a list of time/pressure points and a list of start/end
 * pressure pairs. The Exam overrides hand the settings string to ETF2TestSettings and the data
 * string to ETF2TestData, and getSettingsString and getTestDataString serialize them back, so both
 * objects must be set before those getters run.
 */
package ru.caltano.nascreen.db;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.ETF2_Model;

public class ETF2Exam extends Exam implements Serializable
{
    /**
     * Immutable start/end pressure pair; ETF2TestData writes a list of these as two parallel
     * integer arrays.
     */
    public static class ETF2PressurePair implements Serializable {
        public final int StartPressure, EndPressure;

        public ETF2PressurePair(int StartPressure, int EndPressure) {
            this.StartPressure = StartPressure;
            this.EndPressure = EndPressure;
        }
    }

    /**
     * Immutable sample of time and pressure; Time is written to JSON as a double and cast back to
     * float when read.
     */
    public static class ETF2Point implements Serializable {
        public final float Time;
        public final int Pressure;

        public ETF2Point(float Time, int Pressure) {
            this.Time = Time;
            this.Pressure = Pressure;
        }
    }

    public static class ETF2TestSettings implements SerializableToJSONString, Serializable
    {
        private static final String LEAP_SIZE_KEY = "LEAP_SIZE";
        /**
         * The speed is stored under "LEAP_SPEED" rather than a key matching the field name;
         * changing this string would make deserialize throw on strings written with the current
         * key.
         */
        private static final String PRESSURE_SPEED_KEY = "LEAP_SPEED";

        private static final String START_PRESSURE_KEY_POS = "START_PRESSURE_POS";
        private static final String START_PRESSURE_KEY_NEG = "START_PRESSURE_NEG";

        private static final String DURATION_KEY_POS = "DURATION_POS";
        private static final String DURATION_KEY_NEG = "DURATION_NEG";

        private int leapPressureSpeed;
        private int leapSize;
        /**
         * These defaults hold only for objects built with the int constructor, because deserialize
         * overwrites every field.
         */
        private int startPositivePressure=300;
        private int startNegativePressure=-300;

        private int stimDurationPos = 40;
        private int stimDurationNeg = 40;

        public ETF2TestSettings(int leapPressureSpeed, int leapSize)
        {
            this.leapPressureSpeed = leapPressureSpeed;
            this.leapSize = leapSize;
        }

        /**
         * Field initializers run before this body, so the defaults are set first and then
         * replaced; if any of the six keys is missing, JSONException escapes and no object is
         * returned.
         */
        public ETF2TestSettings(String data) throws JSONException
        {
            deserialize(data);
        }

        public int getLeapPressureSpeed() {
            return leapPressureSpeed;
        }

        public void setLeapPressureSpeed(int leapPressureSpeed) {
            this.leapPressureSpeed = leapPressureSpeed;
        }

        public int getLeapSize() {
            return leapSize;
        }

        public void setLeapSize(int leapSize) {
            this.leapSize = leapSize;
        }

        public int getStartPositivePressure() {
            return startPositivePressure;
        }

        public void setStartPositivePressure(int startPositivePressure) {
            this.startPositivePressure = startPositivePressure;
        }

        public int getStartNegativePressure() {
            return startNegativePressure;
        }

        public void setStartNegativePressure(int startNegativePressure) {
            this.startNegativePressure = startNegativePressure;
        }

        /**
         * Any type other than Positive or Negative, including null, matches neither check and
         * yields 0.
         */
        public int getStimDuration(ETF2_Model.ETF2_TestType type){
            int retVal = 0;
            if (type==ETF2_Model.ETF2_TestType.Positive)
                retVal = stimDurationPos;
            if (type==ETF2_Model.ETF2_TestType.Negative)
                retVal = stimDurationNeg;
            return retVal;
        }

        /**
         * A type matching neither branch leaves both durations unchanged and logs nothing.
         */
        public void setStimDuration(int duration, ETF2_Model.ETF2_TestType type){
            if (type==ETF2_Model.ETF2_TestType.Positive){
                stimDurationPos = duration;
                Log.d("ETF-2 Exam", "Positive: set duration = "+stimDurationPos);
            }
            if (type==ETF2_Model.ETF2_TestType.Negative){
                stimDurationNeg = duration;
                Log.d("ETF-2 Exam", "Negative: set duration = "+stimDurationNeg);
            }
        }

        @Override
        public String serialize() throws JSONException {
            final JSONObject obj = new JSONObject();
            obj.put(LEAP_SIZE_KEY, leapSize);
            obj.put(PRESSURE_SPEED_KEY, leapPressureSpeed);

            obj.put(START_PRESSURE_KEY_POS, startPositivePressure);
            obj.put(START_PRESSURE_KEY_NEG, startNegativePressure);

            obj.put(DURATION_KEY_POS,stimDurationPos);
            obj.put(DURATION_KEY_NEG,stimDurationNeg);

            return obj.toString();
        }

        @Override
        public void deserialize(String data) throws JSONException {
            final JSONObject obj = new JSONObject(data);
            leapSize = obj.getInt(LEAP_SIZE_KEY);
            leapPressureSpeed = obj.getInt(PRESSURE_SPEED_KEY);

            startPositivePressure = obj.getInt(START_PRESSURE_KEY_POS);
            startNegativePressure = obj.getInt(START_PRESSURE_KEY_NEG);

            stimDurationPos = obj.getInt(DURATION_KEY_POS);
            stimDurationNeg = obj.getInt(DURATION_KEY_NEG);
        }
    }

    /**
     * Results are kept separately for each test type; each list is written as parallel arrays, one
     * array per member, under keys ending in _POS or _NEG.
     */
    public static class ETF2TestData implements SerializableToJSONString, Serializable
    {
        private static final String TIMES_KEY_POS = "TIMES_POS";
        private static final String PRESSURES_KEY_POS = "PRESSURES_POS";

        private static final String LEAPS_STARTS_KEY_POS = "LEAPS_STARTS_POS";
        private static final String LEAPS_ENDS_KEY_POS = "LEAPS_ENDS_POS";

        private static final String TIMES_KEY_NEG = "TIMES_NEG";
        private static final String PRESSURES_KEY_NEG = "PRESSURES_NEG";
        private static final String LEAPS_STARTS_KEY_NEG = "LEAPS_STARTS_NEG";
        private static final String LEAPS_ENDS_KEY_NEG = "LEAPS_ENDS_NEG";

        /**
         * The lists start empty, so serialize on a fresh object writes eight empty arrays rather
         * than failing.
         */
        private ArrayList<ETF2Point> etf2Points_pos = new ArrayList<>();
        private ArrayList<ETF2PressurePair> etf2Leaps_pos = new ArrayList<>();

        private ArrayList<ETF2Point> etf2Points_neg = new ArrayList<>();
        private ArrayList<ETF2PressurePair> etf2Leaps_neg = new ArrayList<>();


        public ETF2TestData()
        {

        }


        @Override
        public String serialize() throws JSONException {
            final JSONObject obj = new JSONObject();

            // Points are split into two arrays at matching indices; for example, points (0.5, 120)
            // and (1.0, 150) become pressures [120,150] and times [0.5,1.0].
            int size = etf2Points_pos.size();
            int[] pressures = new int[size];
            double[] times = new double[size];
            for (int i = 0; i < size; ++i) {
                pressures[i] = etf2Points_pos.get(i).Pressure;
                times[i] = etf2Points_pos.get(i).Time;
            }
            obj.put(PRESSURES_KEY_POS, JSONHelper.getIntJSONArray(pressures));
            obj.put(TIMES_KEY_POS, JSONHelper.getDoubleJSONArray(times));

            // Reusing size and the array variables for the next list works because each list gets
            // new arrays of its own length.
            size = etf2Leaps_pos.size();
            int[] leapsStarts = new int[size];
            int[] leapEnds = new int[size];
            for (int i = 0; i < size; ++i) {
                leapsStarts[i] = etf2Leaps_pos.get(i).StartPressure;
                leapEnds[i] = etf2Leaps_pos.get(i).EndPressure;
            }
            obj.put(LEAPS_STARTS_KEY_POS, JSONHelper.getIntJSONArray(leapsStarts));
            obj.put(LEAPS_ENDS_KEY_POS, JSONHelper.getIntJSONArray(leapEnds));

            size = etf2Points_neg.size();
            pressures = new int[size];
            times = new double[size];
            for (int i = 0; i < size; ++i) {
                pressures[i] = etf2Points_neg.get(i).Pressure;
                times[i] = etf2Points_neg.get(i).Time;
            }
            obj.put(PRESSURES_KEY_NEG, JSONHelper.getIntJSONArray(pressures));
            obj.put(TIMES_KEY_NEG, JSONHelper.getDoubleJSONArray(times));

            size = etf2Leaps_neg.size();
            leapsStarts = new int[size];
            leapEnds = new int[size];
            for (int i = 0; i < size; ++i) {
                leapsStarts[i] = etf2Leaps_neg.get(i).StartPressure;
                leapEnds[i] = etf2Leaps_neg.get(i).EndPressure;
            }
            obj.put(LEAPS_STARTS_KEY_NEG, JSONHelper.getIntJSONArray(leapsStarts));
            obj.put(LEAPS_ENDS_KEY_NEG, JSONHelper.getIntJSONArray(leapEnds));

            return obj.toString();
        }

        @Override
        public void deserialize(String data) throws JSONException {
            // Each list is replaced by a new ArrayList, so a list obtained earlier through a
            // getter no longer reflects this object's data.
            final JSONObject obj = new JSONObject(data);
            int[] pressures = JSONHelper.parseIntJSONArray(obj.getJSONArray(PRESSURES_KEY_POS));
            double[] times = JSONHelper.parseDoubleJSONArray(obj.getJSONArray(TIMES_KEY_POS));
            etf2Points_pos = new ArrayList<>();
            // The number of points comes from the pressures array; times must have at least as
            // many entries or indexing throws ArrayIndexOutOfBoundsException, and any extra times
            // are ignored.
            for (int i = 0; i < pressures.length; ++i)
                etf2Points_pos.add(new ETF2Point((float)times[i], pressures[i]));

            int[] leapStarts = JSONHelper.parseIntJSONArray(obj.getJSONArray(LEAPS_STARTS_KEY_POS));
            int[] leapEnds = JSONHelper.parseIntJSONArray(obj.getJSONArray(LEAPS_ENDS_KEY_POS));
            etf2Leaps_pos = new ArrayList<>();
            // The number of pairs follows the starts array, so the ends array must be at least as
            // long.
            for (int i = 0; i < leapStarts.length; ++i)
                etf2Leaps_pos.add(new ETF2PressurePair(leapStarts[i], leapEnds[i]));

            pressures = JSONHelper.parseIntJSONArray(obj.getJSONArray(PRESSURES_KEY_NEG));
            times = JSONHelper.parseDoubleJSONArray(obj.getJSONArray(TIMES_KEY_NEG));
            etf2Points_neg = new ArrayList<>();
            for (int i = 0; i < pressures.length; ++i)
                etf2Points_neg.add(new ETF2Point((float)times[i], pressures[i]));

            leapStarts = JSONHelper.parseIntJSONArray(obj.getJSONArray(LEAPS_STARTS_KEY_NEG));
            leapEnds = JSONHelper.parseIntJSONArray(obj.getJSONArray(LEAPS_ENDS_KEY_NEG));
            etf2Leaps_neg = new ArrayList<>();
            for (int i = 0; i < leapStarts.length; ++i)
                etf2Leaps_neg.add(new ETF2PressurePair(leapStarts[i], leapEnds[i]));
        }

        /**
         * Returns the live list, not a copy, so adding points through it changes what serialize
         * writes; any type other than Negative, including null, gets the Positive list.
         */
        public ArrayList<ETF2Point> getETF2Points(ETF2_Model.ETF2_TestType type) {
            if (type== ETF2_Model.ETF2_TestType.Positive)
                return etf2Points_pos;
            else if (type== ETF2_Model.ETF2_TestType.Negative)
                return etf2Points_neg;
            else
                return etf2Points_pos;
        }

        /**
         * Returns the live list as well, with the same fallback to the Positive list for any type
         * other than Negative.
         */
        public ArrayList<ETF2PressurePair> getEtf2Leaps(ETF2_Model.ETF2_TestType type) {
            if (type== ETF2_Model.ETF2_TestType.Positive)
                return etf2Leaps_pos;
            else if (type== ETF2_Model.ETF2_TestType.Negative)
                return etf2Leaps_neg;
            else
                return etf2Leaps_pos;
        }
    }

    /**
     * These fields have no initializers, so a value assigned to them while the superclass
     * constructor runs is not reset when it returns; adding "= null" would discard such a value.
     */
    private ETF2TestSettings testSettings;
    private ETF2TestData testData;

    /**
     * All arguments go unchanged to Exam; within this class, strings become objects only in
     * parseSettings and parseTestData.
     */
    public ETF2Exam(long id, long parientId, int testId, int ear, int result, long timeStamp, String settings, String testData, boolean intitTestData) throws JSONException {
        super(id, parientId, testId, ear, result, timeStamp, settings, testData, intitTestData);
    }

    /**
     * Keeps the given objects by reference without copying; null is accepted here but makes
     * getSettingsString or getTestDataString throw NullPointerException.
     */
    public ETF2Exam(long patientId, TestType testType, int ear, int result, long timeStamp, ETF2TestSettings testSettings, ETF2TestData testData) {
        super(patientId, testType, ear, result, timeStamp);
        this.testSettings = testSettings;
        this.testData = testData;
    }

    @Override
    protected void parseSettings(String settings) throws JSONException {
        // Builds a fresh settings object that replaces any previous one; a malformed string
        // propagates JSONException.
        testSettings = new ETF2TestSettings(settings);
    }

    @Override
    public String getSettingsString() throws JSONException {
        return testSettings.serialize();
    }

    @Override
    protected void parseTestData(String testData) throws JSONException {
        // The field is assigned before deserialize runs, so if deserialize throws partway,
        // testData still refers to the partly filled object.
        this.testData = new ETF2TestData();
        this.testData.deserialize(testData);
    }

    @Override
    public String getTestDataString() throws JSONException {
        return testData.serialize();
    }

    public ETF2TestSettings getTestSettings() {
        return testSettings;
    }

    public void setTestSettings(ETF2TestSettings testSettings) {
        this.testSettings = testSettings;
    }

    public ETF2TestData getTestData() {
        return testData;
    }

    public void setTestData(ETF2TestData testData) {
        this.testData = testData;
    }
}
