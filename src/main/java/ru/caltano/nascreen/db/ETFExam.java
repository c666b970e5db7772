/*
 * Stores an exam whose results are up to three TYMPExam.TYMPProbeData records in fixed slots, and
 * whose settings use TYMPExam.TYMPTestSettings. ETFTestData nests each filled slot's own
 * serialized string inside one JSON object and restores the slots from it. createNewDataItem fills
 * the slots in order, and getLastDataItem reads back the highest filled one. The Exam overrides
 * convert the settings and data strings in both directions.
 */
package ru.caltano.nascreen.db;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ETFExam extends Exam implements Serializable
{
    private static final long serialVersionUID = 2942536787233645650L;

    public static class ETFTestData implements SerializableToJSONString, Serializable {
        private static final long serialVersionUID = -5643684400307083121L;

        private static final String TYMP1_KEY = "TYMP1";
        private static final String TYMP2_KEY = "TYMP2";
        private static final String TYMP3_KEY = "TYMP3";

        /**
         * createNewDataItem fills the slots in the order 1, 2, 3, and getLastDataItem relies on
         * that order to find the newest record.
         */
        private TYMPExam.TYMPProbeData tymp1;
        private TYMPExam.TYMPProbeData tymp2;
        private TYMPExam.TYMPProbeData tymp3;

        public ETFTestData(){
        };

        public ETFTestData(String data) throws JSONException {
            deserialize(data);
        }

        @Override
        public String serialize() throws JSONException {
            final JSONObject obj = new JSONObject();

            // Empty slots are left out of the JSON, and each record is stored as a string holding
            // its own serialized JSON rather than as a nested object, which is why deserialize
            // reads it back with getString.
            if (tymp1 != null)
                obj.put(TYMP1_KEY, tymp1.serialize());

            if (tymp2 != null)
                obj.put(TYMP2_KEY, tymp2.serialize());

            if (tymp3 != null)
                obj.put(TYMP3_KEY, tymp3.serialize());

            return obj.toString();
        }

        @Override
        public void deserialize(String data) throws JSONException {
            // A key missing from the input leaves the matching slot as it was rather than clearing
            // it, so calling this on an object that already holds data mixes old and new slots.
            final JSONObject obj = new JSONObject(data);
            if (obj.has(TYMP1_KEY))
                tymp1 = new TYMPExam.TYMPProbeData(obj.getString(TYMP1_KEY));

            if (obj.has(TYMP2_KEY))
                tymp2 = new TYMPExam.TYMPProbeData(obj.getString(TYMP2_KEY));

            if (obj.has(TYMP3_KEY))
                tymp3 = new TYMPExam.TYMPProbeData(obj.getString(TYMP3_KEY));
        }

        public TYMPExam.TYMPProbeData getTymp1() {
            return tymp1;
        }

        /**
         * probeNumber is zero-based; outside 0..2 getTymp returns null and this returns false, as
         * it also does for a slot whose point list is empty.
         */
        public boolean hasTympData(int probeNumber)
        {
            TYMPExam.TYMPProbeData data = getTymp(probeNumber);
            return data != null && data.getTympPoints().size() > 0;
        }

        public TYMPExam.TYMPProbeData getTymp(int probeNumber)
        {
            if (probeNumber == 0)
                return tymp1;
            else if (probeNumber == 1)
                return tymp2;
            else if (probeNumber == 2)
                return tymp3;
            return null;
        }

        public void setTymp1(TYMPExam.TYMPProbeData tymp1) {
            this.tymp1 = tymp1;
        }

        public TYMPExam.TYMPProbeData getTymp2() {
            return tymp2;
        }

        public void setTymp2(TYMPExam.TYMPProbeData tymp2) {
            this.tymp2 = tymp2;
        }

        public TYMPExam.TYMPProbeData getTymp3() {
            return tymp3;
        }

        public void setTymp3(TYMPExam.TYMPProbeData tymp3) {
            this.tymp3 = tymp3;
        }

        /**
         * Checks the slots from last to first, so with slots 1 and 2 filled it returns slot 2; it
         * returns null when all three are empty.
         */
        public TYMPExam.TYMPProbeData getLastDataItem(){
            if (tymp3!=null)
                return tymp3;
            else if (tymp2!=null)
                return tymp2;
            else return tymp1;
        }

        /**
         * Places the new record in the first empty slot; for example, with slot 1 filled it
         * becomes slot 2. With all three filled, nothing is stored and null is returned.
         */
        public TYMPExam.TYMPProbeData createNewDataItem()
        {
            TYMPExam.TYMPProbeData newDataItem = new TYMPExam.TYMPProbeData();
            if (tymp1 == null)
                tymp1 = newDataItem;
            else if (tymp2 == null)
                tymp2 = newDataItem;
            else if (tymp3 == null)
                tymp3 = newDataItem;
            else
                return null;
            return newDataItem;
        }

    }

    private TYMPExam.TYMPTestSettings testSettings;
    private ETFTestData testData;

    /**
     * Delegates to the next constructor with intitTestData set to true.
     */
    public ETFExam(long id, long parientId, int testId, int ear, int result, long timeStamp, String settings, String testData) throws JSONException {
        this( id, parientId, testId, ear, result, timeStamp, settings, testData, true);
    }

    public ETFExam(long id, long parientId, int testId, int ear, int result, long timeStamp, String settings, String testData, boolean intitTestData) throws JSONException {
        super(id, parientId, testId, ear, result, timeStamp, settings, testData, intitTestData);
    }

    /**
     * The settings object is kept by reference, so the setter call below also changes the caller's
     * own instance; a null testSettings throws NullPointerException there.
     */
    public ETFExam(long patientId, TestType testType, int ear, int result, long timeStamp, TYMPExam.TYMPTestSettings testSettings, ETFTestData testData) {
        super(patientId, testType, ear, result, timeStamp);
        this.testSettings = testSettings;
        // а АР тут не нужен
        this.testSettings.setARTestSettings(null);
        this.testData = testData;
    }

    @Override
    protected void parseSettings(String settings) throws JSONException {
        // Settings are parsed with the same class TYMPExam uses, so they share one JSON layout.
        testSettings =  new TYMPExam.TYMPTestSettings(settings);
    }

    @Override
    public String getSettingsString() throws JSONException {
        return testSettings.serialize();
    }

    @Override
    protected void parseTestData(String testData) throws JSONException {
        // As in the other exam classes, the field is assigned before deserialize runs, so a
        // failure partway leaves it holding a partly filled object.
        this.testData = new ETFTestData();
        this.testData.deserialize(testData);
    }

    @Override
    public String getTestDataString() throws JSONException {
        return testData.serialize();
    }

    public TYMPExam.TYMPTestSettings getTestSettings() {
        return testSettings;
    }

    public void setTestSettings(TYMPExam.TYMPTestSettings testSettings) {
        this.testSettings = testSettings;
    }

    public ETFTestData getTestData() {
        return testData;
    }

    public void setTestData(ETFTestData testData) {
        this.testData = testData;
    }
}
