/*
 * Holds one tympanometry exam: its settings and measured data, kept as objects and turned to and
 * from JSON strings for storage. The loading constructors pass the stored strings up to Exam, and
 * the parseSettings and parseTestData overrides rebuild the nested settings and data objects from
 * them. Both containers read two layouts: a PROBES array of per-probe JSON strings, or an older
 * single-probe layout with the probe fields at the top level. parseTestData reads testSettings to
 * recompute missing probe results, so settings must already be parsed when it runs.
 */
package ru.caltano.nascreen.db;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.TYMP_Activity;

public class TYMPExam extends Exam implements Serializable {
    private static final long serialVersionUID = 2942536787233645650L;

    private TYMPTestSettings testSettings;
    private TYMPTestData testData;

    public void setTestResult(int testResult) {
        this.testResult = testResult;
    }

    /**
     * Builds an exam from objects already in memory; unlike the loading constructors it takes no
     * record id.
     */
    public TYMPExam(long patientId, Exam.TestType testType, int ear, int testResult, long date, TYMPTestSettings testSettings, TYMPExam.TYMPTestData testData) {
        super(patientId, testType, ear, testResult, date);
        this.testSettings = testSettings;
        this.testData = testData;
    }


    /**
     * Loading constructor that passes true for initTestData; the flag's effect is decided in Exam.
     */
    public TYMPExam(long id, long patientId, int testId, int ear, int testResult, long date, String settingsString, String testDataString) throws JSONException {
        this(id, patientId, testId, ear, testResult, date, settingsString, testDataString, true);
    }

    /**
     * Fields are not set here, because settingsString and testDataString go to Exam together with
     * the flag.
     */
    public TYMPExam(long id, long patientId, int testId, int ear, int testResult, long date, String settingsString, String testDataString, boolean initTestData) throws JSONException {
        super(id, patientId, testId, ear, testResult, date, settingsString, testDataString, initTestData);
    }

    @Override
    protected void parseSettings(String settingsString) throws JSONException {
        // A fresh object is needed because the legacy branch of deserialize appends a probe to the
        // existing list instead of replacing it.
        testSettings = new TYMPTestSettings();
        testSettings.deserialize(settingsString);
    }

    @Override
    public String getSettingsString() throws JSONException {
        return testSettings.serialize();
    }

    @Override
    protected void parseTestData(String testDataString) throws JSONException {
        testData = new TYMPTestData();
        testData.deserialize(testDataString);
        // Data probe i is paired with settings probe i, whose start pressure is used in the
        // ear-volume calculation.
        for (int i = 0; i < testData.getProbes().size(); i++) {
            TYMPExam.TYMPProbeData currentProbeData = testData.getProbe(i);
            // Older records have no stored results, so they are computed from the raw points
            if (Double.isNaN(currentProbeData.getEarVolume())) {
                // The recomputed values are written back into the probe, so a later serialize
                // stores them and the next load skips this branch.
                TYMP_Activity.TympResultInfo probeResult = calcProbeResult(currentProbeData.getTympPoints(),
                        testSettings.getProbe(i).getStartPressure());
                currentProbeData.setEarVolume(probeResult.EarVolume);
                currentProbeData.setCompliance(probeResult.Compliance);
                currentProbeData.setGradient(probeResult.Gradient);
            }
        }
    }

    @Override
    public String getTestDataString() throws JSONException {
        return testData.serialize();
    }

    /**
     * The ear volume comes from TYMP_Activity. The peak is the point with the largest Volume, and
     * the strict comparison keeps the first of equal maxima. Compliance is that peak shifted down
     * by the ear volume, and the gradient is computed on the whole curve shifted the same way. For
     * example, points (-200, 1.2), (0, 1.9), (100, 1.9) with ear volume 1.0 give peak index 1,
     * compliance (0, 0.9) and compensated volumes 0.2, 0.9, 0.9.
     */
    private TYMP_Activity.TympResultInfo calcProbeResult(ArrayList<TympPoint> tympPoints, int startPressure) {
        double earVolume = TYMP_Activity.getEarVolume(tympPoints, startPressure);

        TympPoint compliancePoint = null;
        int peakIndex = 0;
        int index = 0;

        for (TympPoint point : tympPoints) {
            if (compliancePoint == null || compliancePoint.Volume < point.Volume) {
                compliancePoint = point;
                peakIndex = index;
            }

            index++;
        }

        // Keeps the same length and order as tympPoints, so peakIndex still points at the peak
        // inside the compensated array.
        TympPoint[] compensatedPoints = new TympPoint[tympPoints.size()];

        // Only the volume is compensated; the peak's pressure is kept unchanged.
        TympPoint compliancePoint1 = new TympPoint(compliancePoint.Pressure, compliancePoint.Volume - earVolume);

        for (int i = 0; i < compensatedPoints.length; i++)
            compensatedPoints[i] = new TympPoint(tympPoints.get(i).Pressure, tympPoints.get(i).Volume - earVolume);

        // calcGradient is given the compensated curve and the index of the uncompensated peak.
        double gradient = TYMP_Activity.calcGradient(compensatedPoints, peakIndex);

        // The result holds the raw ear volume, the compensated peak and the gradient, which
        // parseTestData copies into the probe.
        return new TYMP_Activity.TympResultInfo(earVolume, compliancePoint1, gradient);
    }

    public TYMPTestSettings getTestSettings() {
        return testSettings;
    }

    public void setTestSettings(TYMPTestSettings testSettings) {
        this.testSettings = testSettings;
    }

    public TYMPTestData getTestData() {
        return testData;
    }

    public void setTestData(TYMPTestData testData) {
        this.testData = testData;
    }

    /**
     * Exam-level settings: a list of per-probe sweep settings, the pass/refer limits and optional
     * acoustic-reflex settings, written to and read from a JSON string.
     */
    public static class TYMPTestSettings implements SerializableToJSONString, Serializable {
        private static final long serialVersionUID = 6841146684073713100L;
        private static final String PROBES_KEY = "PROBES";
        private static final String EVAL_PASS_REFER = "EVAL_PASS_REFER";
        private static final String PASS_MIN_PRESSURE = "PASS_MIN_PRESSURE";
        private static final String PASS_MAX_PRESSURE = "PASS_MAX_PRESSURE";
        private static final String PASS_MIN_COMPLIANCE = "PASS_MIN_COMPLIANCE";
        private static final String PASS_MAX_COMPLIANCE = "PASS_MAX_COMPLIANCE";
        private static final String AR_TEST_SETTINGS_KEY = "AR_TEST_SETTINGS";
        private static final String FORMAT_KEY = "FORMAT";

        /**
         * Objects built in code carry 1. deserialize sets 0 when the FORMAT key is absent, so
         * getFormat reports 0 for records stored without it.
         */
        private int format = 1;
        private ArrayList<TYMPProbeSettings> probes = new ArrayList<>();
        private boolean evaluatePassRefer;
        private int passMinPressure;
        private int passMaxPressure;
        private double passMinCompliance;
        private double passMaxCompliance;
        private ARExam.ARTestSettings arTestSettings;

        /**
         * Used by parseSettings, which fills the fields through deserialize.
         */
        private TYMPTestSettings() {
        }

        public TYMPTestSettings(int startPressure, int stopPressure, int pressureSpeed, int signalFreq, boolean autoStop,
                                boolean evaluatePassRefer, int passMinPressure, int passMaxPressure, double passMinCompliance,
                                double passMaxCompliance, ARExam.ARTestSettings arTestSettings) {
            // Settings built through this constructor always have exactly one probe.
            probes.add(new TYMPProbeSettings(startPressure, stopPressure, pressureSpeed, signalFreq, autoStop));
            this.evaluatePassRefer = evaluatePassRefer;
            this.passMinPressure = passMinPressure;
            this.passMaxPressure = passMaxPressure;
            this.passMinCompliance = passMinCompliance;
            this.passMaxCompliance = passMaxCompliance;
            this.arTestSettings = arTestSettings;
        }

        public TYMPTestSettings(String string) throws JSONException {
            deserialize(string);
        }

        public int getFormat() {
            return format;
        }

        public ArrayList<TYMPProbeSettings> getProbes() {
            return probes;
        }

        /**
         * An out-of-range index returns null instead of throwing.
         */
        public TYMPProbeSettings getProbe(int index) {
            return index > -1 && index < probes.size() ? probes.get(index) : null;
        }


        public boolean isEvaluatePassRefer() {
            return evaluatePassRefer;
        }


        public int getPassMinPressure() {
            return passMinPressure;
        }


        public int getPassMaxPressure() {
            return passMaxPressure;
        }


        public double getPassMinCompliance() {
            return passMinCompliance;
        }


        public double getPassMaxCompliance() {
            return passMaxCompliance;
        }


        public ARExam.ARTestSettings getARTestSettings() {
            return arTestSettings;
        }

        public void setARTestSettings(ARExam.ARTestSettings arTestSettings) {
            this.arTestSettings = arTestSettings;
        }


        /**
         * Reflex testing counts as enabled whenever a settings object is present, whatever it
         * contains.
         */
        public boolean isAREnabled() {
            return arTestSettings != null;
        }

        @Override
        public String serialize() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(FORMAT_KEY, format);
            // Each probe is serialized to its own JSON string, and those strings are stored as an
            // array under PROBES.
            String[] probeStrings = new String[probes.size()];
            for (int i = 0; i < probeStrings.length; i++)
                probeStrings[i] = probes.get(i).serialize();
            json.put(PROBES_KEY, JSONHelper.getStringJSONArray(probeStrings));
            json.put(EVAL_PASS_REFER, evaluatePassRefer);
            json.put(PASS_MIN_PRESSURE, passMinPressure);
            json.put(PASS_MAX_PRESSURE, passMaxPressure);
            json.put(PASS_MIN_COMPLIANCE, passMinCompliance);
            json.put(PASS_MAX_COMPLIANCE, passMaxCompliance);
            // The key is left out when there are no reflex settings, so a reload keeps
            // arTestSettings null and isAREnabled false.
            if (arTestSettings != null)
                json.put(AR_TEST_SETTINGS_KEY, arTestSettings.toJSON());
            return json.toString();
        }

        @Override
        public void deserialize(String string) throws JSONException {
            JSONObject json = new JSONObject(string);
            // A missing FORMAT key means the record was stored without it, and it is read as 0.
            format = json.has(FORMAT_KEY) ? json.getInt(FORMAT_KEY) : 0;
            // With PROBES present the probe list is replaced. Without it, the whole string is read
            // as one probe's settings, because the older layout keeps the probe keys at the top
            // level.
            if (json.has(PROBES_KEY)) {
                String[] probeStrings = JSONHelper.parseStringJSONArray(json.getJSONArray(PROBES_KEY));
                probes = new ArrayList<>();
                for (int i = 0; i < probeStrings.length; i++)
                    probes.add(new TYMPProbeSettings(probeStrings[i]));
            } else
                probes.add(new TYMPProbeSettings(string));

            // These five keys are required: getBoolean, getInt and getDouble throw JSONException
            // when a key is missing.
            evaluatePassRefer = json.getBoolean(EVAL_PASS_REFER);
            passMinPressure = json.getInt(PASS_MIN_PRESSURE);
            passMaxPressure = json.getInt(PASS_MAX_PRESSURE);
            passMinCompliance = json.getDouble(PASS_MIN_COMPLIANCE);
            passMaxCompliance = json.getDouble(PASS_MAX_COMPLIANCE);
            // When the key is absent, arTestSettings keeps its current value, which is null on a
            // freshly built object.
            if (json.has(AR_TEST_SETTINGS_KEY))
                arTestSettings = new ARExam.ARTestSettings(json.getJSONObject(AR_TEST_SETTINGS_KEY));
        }
    }

    /**
     * Exam-level data: one pressure/volume curve per probe, plus optional acoustic-reflex data.
     * Reflex data read from JSON is held as a string and parsed on first access.
     */
    public static class TYMPTestData implements SerializableToJSONString, Serializable {
        private static final long serialVersionUID = -5898887284237557678L;

        private static final String PROBES_KEY = "PROBES";
        private static final String AR_DATA_KEY = "AR_DATA";
        private static final String AR_ES_DATA_KEY = "AR_ES_DATA";

        /**
         * Package-private, so code in this package can use the list directly without the getter.
         */
        ArrayList<TYMPProbeData> probes = new ArrayList<>();
        private ARExam.ARTestData arTestData;
        private ARExam.ARESTestData arESTestData;
        private String arDataString = null;
        private String arESDataString = null;

        private TYMPTestData() {
        }

        public TYMPTestData(String string) throws JSONException {
            deserialize(string);
        }

        /**
         * A new measurement has one probe. With reflex enabled, exactly one reflex container is
         * created, and the mode chooses which one.
         */
        public TYMPTestData(ArrayList<TympPoint> tympPoints, boolean arEnabled, ARExam.ARMode arMode, boolean leakDetected) {
            probes.add(new TYMPProbeData(tympPoints, leakDetected));
            if (arEnabled) {
                if (arMode == ARExam.ARMode.ExternalStimulator)
                    arESTestData = new ARExam.ARESTestData(50);
                else
                    arTestData = new ARExam.ARTestData();
            }
        }

        @Override
        public String serialize() throws JSONException {
            JSONObject json = new JSONObject();
            String[] probeStrings = new String[probes.size()];
            for (int i = 0; i < probeStrings.length; i++)
                probeStrings[i] = probes.get(i).serialize();
            json.put(PROBES_KEY, JSONHelper.getStringJSONArray(probeStrings));
            // At most one reflex block is written, and ordinary reflex data wins over
            // external-stimulator data. Calling the getters parses any pending string first, and a
            // string that fails to parse yields null, so its block is left out.
            if (getArTestData() != null)
                json.put(AR_DATA_KEY, getArTestData().toJSON().toString());
            else if (getArESTestData() != null)
                json.put(AR_ES_DATA_KEY, getArESTestData().toJSON().toString());
            return json.toString();
        }

        @Override
        public void deserialize(String string) throws JSONException {
            JSONObject json = new JSONObject(string);
            // Same two layouts as the settings: a PROBES array, or the whole string read as a
            // single probe.
            if (json.has(PROBES_KEY)) {
                String[] probeStrings = JSONHelper.parseStringJSONArray(json.getJSONArray(PROBES_KEY));
                probes = new ArrayList<>();
                for (int i = 0; i < probeStrings.length; i++)
                    probes.add(new TYMPProbeData(probeStrings[i]));
            } else
                probes.add(new TYMPProbeData(string));
            // Reflex JSON is kept as a string here and parsed only when its getter is first
            // called.
            if (json.has(AR_DATA_KEY))
                arDataString = json.getString(AR_DATA_KEY);
            if (json.has(AR_ES_DATA_KEY))
                arESDataString = json.getString(AR_ES_DATA_KEY);
        }

        public ArrayList<TYMPProbeData> getProbes() {
            return probes;
        }

        public TYMPProbeData getProbe(int index) {
            return index > -1 && index < probes.size() ? probes.get(index) : null;
        }


        /**
         * Parses the pending string once and clears it whether or not parsing succeeds. After a
         * failed parse this getter returns null from then on, and the stored text is not kept.
         */
        public ARExam.ARTestData getArTestData() {
            if (arTestData == null && arDataString != null) {
                try {
                    arTestData = new ARExam.ARTestData(arDataString);
                } catch (JSONException ignored) {
                }
                arDataString = null;
            }
            return arTestData;
        }

        /**
         * Clearing the pending string stops a later getter call from parsing the old stored value
         * after it was replaced, for example by setArTestData(null).
         */
        public void setArTestData(ARExam.ARTestData arTestData) {
            this.arTestData = arTestData;
            arDataString = null;
        }

        /**
         * Same parse-once rule as getArTestData, applied to the external-stimulator data.
         */
        public ARExam.ARESTestData getArESTestData() {
            if (arESTestData == null && arESDataString != null) {
                try {
                    arESTestData = new ARExam.ARESTestData(arESDataString);
                } catch (JSONException ignored) {
                }
                arESDataString = null;
            }
            return arESTestData;
        }

        /**
         * Clears the pending string for the same reason as setArTestData.
         */
        public void setArESTestData(ARExam.ARESTestData arESTestData) {
            this.arESTestData = arESTestData;
            arESDataString = null;
        }

        /**
         * Pending strings count too, so this is true without parsing anything. It can be true even
         * when a later parse fails.
         */
        public boolean hasARData() {
            return arTestData != null || arDataString != null || arESTestData != null || arESDataString != null;
        }
    }

    /**
     * One probe's measured curve (pairs of pressure and volume), the leak flag and the derived
     * results: ear volume, compliance peak and gradient.
     */
    public static class TYMPProbeData implements SerializableToJSONString, Serializable {
        private static final long serialVersionUID = 3180934031790453507L;

        private static final String PRESSURES_KEY = "PRESSURES";
        private static final String PRESSURE_KEY = "PRESSURE";
        private static final String VOLUMES_KEY = "VOLUMES";
        private static final String LEAK_DETECTED_KEY = "LEAK_DETECTED";
        private static final String EAR_VOLUME_KEY = "EAR_VOLUME";
        private static final String COMPLIANCE_KEY = "COMPLIANCE";
        private static final String GRADIENT_KEY = "GRADIENT";

        /**
         * Package-private list; the constructor that takes points stores the caller's list itself.
         */
        ArrayList<TympPoint> tympPoints = new ArrayList<>();
        private boolean leakDetected = false;
        /**
         * NaN means the results have not been computed yet. parseTestData and serialize both test
         * for it.
         */
        private double earVolume = Double.NaN;
        /**
         * The peak point with the ear volume already subtracted, as built by calcProbeResult.
         */
        private TympPoint compliance;
        private double gradient;

        public TYMPProbeData() {
        }

        public TYMPProbeData(String string) throws JSONException {
            deserialize(string);
        }

        public TYMPProbeData(ArrayList<TympPoint> tympPoints, boolean leakDetected) {
            this.tympPoints = tympPoints;
            this.leakDetected = leakDetected;
        }

        public double getEarVolume() {
            return earVolume;
        }

        public void setEarVolume(double earVolume) {
            this.earVolume = earVolume;
        }


        public TympPoint getCompliance() {
            return compliance;
        }


        public void setCompliance(TympPoint compliance) {
            this.compliance = compliance;
        }


        public double getGradient() {
            return gradient;
        }


        public void setGradient(double gradient) {
            this.gradient = gradient;
        }

        @Override
        public String serialize() throws JSONException {
            JSONObject json = new JSONObject();
            // Points are stored as two parallel arrays: PRESSURES holds ints and VOLUMES holds
            // doubles at the same index.
            int[] pressures = new int[tympPoints.size()];
            double[] volumes = new double[tympPoints.size()];
            for (int i = 0; i < tympPoints.size(); i++) {
                pressures[i] = tympPoints.get(i).Pressure;
                volumes[i] = tympPoints.get(i).Volume;
            }
            json.put(LEAK_DETECTED_KEY, leakDetected);
            json.put(PRESSURES_KEY, JSONHelper.getIntJSONArray(pressures));
            json.put(VOLUMES_KEY, JSONHelper.getDoubleJSONArray(volumes));
            // Results are written only when earVolume is set. This branch reads compliance, so any
            // probe with a non-NaN ear volume must also have a compliance point.
            if (!Double.isNaN(earVolume)) {
                json.put(EAR_VOLUME_KEY, earVolume);
                // The compliance point is split across two keys: its volume under COMPLIANCE and
                // its pressure under PRESSURE.
                json.put(COMPLIANCE_KEY, compliance.Volume);
                json.put(PRESSURE_KEY, compliance.Pressure);
                json.put(GRADIENT_KEY, gradient);
            }
            return json.toString();
        }

        @Override
        public void deserialize(String string) throws JSONException {
            JSONObject json = new JSONObject(string);
            // Both arrays are required. Points are paired by index over the pressures array, so
            // pressures [-200, 0] with volumes [1.2, 1.9] give the points (-200, 1.2) and (0,
            // 1.9).
            int[] pressures = JSONHelper.parseIntJSONArray(json.getJSONArray(PRESSURES_KEY));
            double[] volumes = JSONHelper.parseDoubleJSONArray(json.getJSONArray(VOLUMES_KEY));
            tympPoints = new ArrayList<>();
            for (int i = 0; i < pressures.length; i++) {
                tympPoints.add(new TympPoint(pressures[i], volumes[i]));
            }
            // Optional keys keep the field defaults of an object built from a string: no leak, NaN
            // ear volume, null compliance and zero gradient.
            if (json.has(LEAK_DETECTED_KEY))
                leakDetected = json.getBoolean(LEAK_DETECTED_KEY);
            if (json.has(EAR_VOLUME_KEY))
                earVolume = json.getDouble(EAR_VOLUME_KEY);
            // The compliance point is rebuilt only when both of its keys are present.
            if (json.has(PRESSURE_KEY) && json.has(COMPLIANCE_KEY))
                compliance = new TympPoint(json.getInt(PRESSURE_KEY), json.getDouble(COMPLIANCE_KEY));
            if (json.has(GRADIENT_KEY))
                gradient = json.getDouble(GRADIENT_KEY);
        }

        public ArrayList<TympPoint> getTympPoints() {
            return tympPoints;
        }

        public boolean isLeakDetected() {
            return leakDetected;
        }

        public void setLeakDetected(boolean leakDetected) {
            this.leakDetected = leakDetected;
        }
    }

    /**
     * An immutable pressure and volume pair; the integer pressure and the double volume match the
     * types in the probe JSON arrays.
     */
    public static class TympPoint implements Serializable {
        private static final long serialVersionUID = 3072345078106421350L;
        public final int Pressure;
        public final double Volume;

        public TympPoint(int pressure, double volume) {
            Pressure = pressure;
            Volume = volume;
        }
    }

    /**
     * Sweep parameters for one probe. Its setters are package-private, so only code in this
     * package can change a probe after it is built.
     */
    public static class TYMPProbeSettings implements SerializableToJSONString, Serializable {
        private static final long serialVersionUID = 8886092282755013319L;

        private static final String START_PRESSURE_KEY = "START_PRESSURE";
        private static final String STOP_PRESSURE_KEY = "STOP_PRESSURE";
        private static final String PRESSURE_SPEED_KEY = "PRESSURE_SPEED";
        private static final String SIGNAL_FREQ_KEY = "SIGNAL_FREQ";
        private static final String AUTO_STOP_KEY = "AUTO_STOP";

        private int startPressure;
        private int stopPressure;
        private int pressureSpeed;
        private int signalFreq;
        private boolean autoStop;

        public TYMPProbeSettings(int startPressure, int stopPressure, int pressureSpeed, int signalFreq, boolean autoStop) {
            this.startPressure = startPressure;
            this.stopPressure = stopPressure;
            this.pressureSpeed = pressureSpeed;
            this.signalFreq = signalFreq;
            this.autoStop = autoStop;
        }

        public TYMPProbeSettings(String string) throws JSONException {
            deserialize(string);
        }


        public int getStartPressure() {
            return startPressure;
        }


        void setStartPressure(int startPressure) {
            this.startPressure = startPressure;
        }


        public int getStopPressure() {
            return stopPressure;
        }


        void setStopPressure(int stopPressure) {
            this.stopPressure = stopPressure;
        }


        public int getPressureSpeed() {
            return pressureSpeed;
        }


        void setPressureSpeed(int pressureSpeed) {
            this.pressureSpeed = pressureSpeed;
        }


        public int getSignalFreq() {
            return signalFreq;
        }


        void setSignalFreq(int signalFreq) {
            this.signalFreq = signalFreq;
        }


        public boolean isAutoStop() {
            return autoStop;
        }

        private TYMPProbeSettings() {
        }

        @Override
        public String serialize() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(START_PRESSURE_KEY, startPressure);
            json.put(STOP_PRESSURE_KEY, stopPressure);
            json.put(PRESSURE_SPEED_KEY, pressureSpeed);
            json.put(SIGNAL_FREQ_KEY, signalFreq);
            json.put(AUTO_STOP_KEY, autoStop);
            return json.toString();
        }

        @Override
        public void deserialize(String string) throws JSONException {
            JSONObject json = new JSONObject(string);
            // The first four keys are required and throw when missing. In the legacy layout they
            // are read from the top-level settings object.
            startPressure = json.getInt(START_PRESSURE_KEY);
            stopPressure = json.getInt(STOP_PRESSURE_KEY);
            pressureSpeed = json.getInt(PRESSURE_SPEED_KEY);
            signalFreq = json.getInt(SIGNAL_FREQ_KEY);
            // AUTO_STOP is optional; when it is missing, autoStop stays false on an object built
            // from a string.
            if (json.has(AUTO_STOP_KEY))
                autoStop = json.getBoolean(AUTO_STOP_KEY);
        }
    }
}
