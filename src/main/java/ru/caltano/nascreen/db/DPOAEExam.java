/*
 * Stores one DPOAE exam as two nested objects, a settings object and a test-data object, alongside
 * the common fields kept by Exam. Each nested object writes itself to a JSON string with serialize
 * and reads one back with deserialize. The string constructors pass the stored strings on to Exam,
 * and the overrides parseSettings and parseTestData rebuild the nested objects from those strings.
 * getSettingsString and getTestDataString produce the strings again by serializing the current
 * objects.
 */
package ru.caltano.nascreen.db;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DPOAEExam extends Exam implements Serializable {

	private static final long serialVersionUID = 1607554352568610598L;
	
	/**
	 * Holds per-point result arrays plus a map from integer keys to long arrays. JSON has no
	 * direct form for that map, so the keys are written as one int array under DPC_KEYS, and each
	 * value goes under its own key built from DPC_DATA_N_KEY plus the map key.
	 */
	public static class DPOAETestData implements SerializableToJSONString, Serializable{
		
		private static final long serialVersionUID = 8536469012933459541L;
		
		private static final String MIN_NOISE_LEVEL_KEY = "MIN_NOISE_LEVEL";
		private static final String IMPULSES_BY_POINTS_KEY = "IMPULSES_BY_POINTS";
		private static final String CURVES_BY_POINTS_KEY = "CURVES_BY_POINTS";
		private static final String ARTIFACTS_BY_POINTS_KEY = "ARTIFACTS_BY_POINTS";
		private static final String AVG_STAB_BY_POINTS_KEY = "AVG_STAB_BY_POINTS";
		private static final String DPC_KEYS_KEY = "DPC_KEYS";
		/**
		 * The full key is this prefix followed by the map key in decimal, so map key 3 is stored
		 * under "DPC_DATA_3".
		 */
		private static final String DPC_DATA_N_KEY = "DPC_DATA_"; //with key postfix
		private static final String PASSED_FLAGS_KEY = "PASSED_FLAGS";
		private static final String SIGNAL_VALUES_KEY = "SIGNAL_VALUES";
		private static final String NOISE_VALUES_KEY = "NOISE_VALUES";
		private static final String AMPF1_VALUES_KEY = "AMPF1_VALUES";
		private static final String AMPF2_VALUES_KEY = "AMPF2_VALUES";
		
		private int minNoiseLevel;
		private int[] impulsesByPoints;
		private int[] curvesByPoints;
		private int[] artifactsByPoints;
		private double[] avgStabByPoints;
		/**
		 * Must be non-null before serialize, because its key set is read without a null check.
		 */
		private HashMap<Integer, long[]> dpcMap;
		private boolean[] pass_flags;
		private double[] signalValues;
		private double[] noiseValues;
        private double[] ampF1Values;
        private double[] ampF2Values;

		public int getMinNoiseLevel() {
			return minNoiseLevel;
		}

		public int[] getImpulsesByPoints() {
			return impulsesByPoints;
		}

		public int[] getCurvesByPoints() {
			return curvesByPoints;
		}

		public int[] getArtifactsByPoints() {
			return artifactsByPoints;
		}

		public double[] getAvgStabByPoints() {
			return avgStabByPoints;
		}

		public HashMap<Integer, long[]> getDpcMap() {
			return dpcMap;
		}

		public boolean[] getPass_flags() {
			return pass_flags;
		}

		public double[] getSignalValues() {
			return signalValues;
		}

		public double[] getNoiseValues() {
			return noiseValues;
		}

        public double[] getAmpF1Values() {
            return ampF1Values;
        }

        public double[] getAmpF2Values() {
            return ampF2Values;
        }

        /**
         * Used only by parseTestData. Every field stays at its Java default until deserialize
         * fills it.
         */
        private DPOAETestData(){
			
		}

		/**
		 * Arrays and the map are kept by reference, so later changes the caller makes to them show
		 * through in this object and in its serialized output.
		 */
		public DPOAETestData(int minNoiseLevel, int[] impulsesByPoints, int[] curvesByPoints, 
				int[] artifactsByPoints, double[] avgStabByPoints, HashMap<Integer, long[]> dpcMap,
				boolean[] pass_flags, double[] signalValues, double[] noiseValues, double[] ampF1Values, double[] ampF2Values) {
			this.minNoiseLevel = minNoiseLevel;
			this.impulsesByPoints = impulsesByPoints;
			this.curvesByPoints = curvesByPoints;
			this.artifactsByPoints = artifactsByPoints;
			this.avgStabByPoints = avgStabByPoints;
			this.dpcMap = dpcMap;
			this.pass_flags = pass_flags;
			this.signalValues = signalValues;
			this.noiseValues = noiseValues;
            this.ampF1Values = ampF1Values;
            this.ampF2Values = ampF2Values;
		}

        public DPOAETestData(String string) throws JSONException{
            deserialize(string);
        }

		@Override
		public String serialize() throws JSONException {
			JSONObject json = new JSONObject();
			json.put(MIN_NOISE_LEVEL_KEY, minNoiseLevel);
			json.put(IMPULSES_BY_POINTS_KEY, JSONHelper.getIntJSONArray(impulsesByPoints));
			json.put(CURVES_BY_POINTS_KEY, JSONHelper.getIntJSONArray(curvesByPoints));
			json.put(ARTIFACTS_BY_POINTS_KEY, JSONHelper.getIntJSONArray(artifactsByPoints));
			// This is the only array written under a condition. A null leaves the key out, and
			// deserialize accepts that because it reads this key as optional.
			if (avgStabByPoints != null)
				json.put(AVG_STAB_BY_POINTS_KEY, JSONHelper.getDoubleJSONArray(avgStabByPoints));
			// Keys are gathered in HashMap iteration order, which is unspecified. deserialize uses
			// them only as lookup names, so their order in DPC_KEYS does not matter.
			int[] dpcKeys = new int[dpcMap.keySet().size()];
			int i = 0;
			for (Integer key : dpcMap.keySet()){
				dpcKeys[i++] = key; 
				json.put(DPC_DATA_N_KEY + key, JSONHelper.getLongJSONArray(dpcMap.get(key)));
			}
			json.put(DPC_KEYS_KEY, JSONHelper.getIntJSONArray(dpcKeys));
			json.put(PASSED_FLAGS_KEY, JSONHelper.getBooleanJSONArray(pass_flags));
			json.put(SIGNAL_VALUES_KEY, JSONHelper.getDoubleJSONArray(signalValues));
			json.put(NOISE_VALUES_KEY, JSONHelper.getDoubleJSONArray(noiseValues));
			json.put(AMPF1_VALUES_KEY, JSONHelper.getDoubleJSONArray(ampF1Values));
			json.put(AMPF2_VALUES_KEY, JSONHelper.getDoubleJSONArray(ampF2Values));
			return json.toString();
		}

		@Override
		public void deserialize(String string) throws JSONException {
			// Apart from AVG_STAB_BY_POINTS and the two amplitude arrays, every key is required. A
			// missing key makes getInt or getJSONArray throw JSONException, and fields already
			// assigned keep their new values.
			JSONObject json = new JSONObject(string);
			minNoiseLevel = json.getInt(MIN_NOISE_LEVEL_KEY);
			impulsesByPoints = JSONHelper.parseIntJSONArray(json.getJSONArray(IMPULSES_BY_POINTS_KEY));
			curvesByPoints = JSONHelper.parseIntJSONArray(json.getJSONArray(CURVES_BY_POINTS_KEY));
			artifactsByPoints = JSONHelper.parseIntJSONArray(json.getJSONArray(ARTIFACTS_BY_POINTS_KEY));
			// optional field
			JSONArray stabArray = json.optJSONArray(AVG_STAB_BY_POINTS_KEY);
			// When the key is absent, avgStabByPoints keeps whatever it held before, which is null
			// on a freshly built object.
			if(stabArray != null){
				avgStabByPoints = JSONHelper.parseDoubleJSONArray(stabArray);
			}
			int[] keys = JSONHelper.parseIntJSONArray(json.getJSONArray(DPC_KEYS_KEY));
			// A new map replaces any earlier one. Each key listed in DPC_KEYS needs a matching
			// DPC_DATA_ entry, or getJSONArray throws.
			dpcMap = new HashMap<Integer, long[]>();
			for (int i = 0; i < keys.length; i++){
				int key = keys[i]; 
				dpcMap.put(key, JSONHelper.parseLongJSONArray(json.getJSONArray(DPC_DATA_N_KEY + key)));
			}
			pass_flags = JSONHelper.parseBooleanJSONArray(json.getJSONArray(PASSED_FLAGS_KEY));
			signalValues = JSONHelper.parseDoubleJSONArray(json.getJSONArray(SIGNAL_VALUES_KEY));
			noiseValues = JSONHelper.parseDoubleJSONArray(json.getJSONArray(NOISE_VALUES_KEY));
            // If either amplitude array is missing or malformed, both are replaced by zero-filled
            // arrays as long as signalValues. For example, 8 signal values give two arrays of 8
            // zeros. ampF1Values is overwritten in that case even when it parsed correctly.
            try {
                ampF1Values = JSONHelper.parseDoubleJSONArray(json.getJSONArray(AMPF1_VALUES_KEY));
                ampF2Values = JSONHelper.parseDoubleJSONArray(json.getJSONArray(AMPF2_VALUES_KEY));
            } catch(JSONException e) {
                ampF1Values = new double[signalValues.length];
                ampF2Values = new double[signalValues.length];
            }
		}
		
	}
	
	/**
	 * Holds the stimulus and analysis parameters of a DPOAE test and converts them to and from a
	 * flat JSON object, with two index arrays and the scheme stored as int arrays.
	 */
	public static class DPOAETestSettings implements SerializableToJSONString, Serializable {
		
		private static final long serialVersionUID = 5342778425822772571L;
		
        private static final String FORMAT_KEY = "FORMAT";
		private static final String SAMPLING_FREQ_KEY = "SAMPLING_FREQ";
		private static final String SCHEME_TYPE_KEY = "SCHEME_TYPE";
		private static final String SCHEME_KEY = "SCHEME";
		private static final String NUMBER_OF_POINTS_KEY = "NUMBER_OF_POINTS";
		private static final String INDEXES_OF_F1_KEY = "INDEXES_OF_F1";
		private static final String INDEXES_OF_F2_KEY = "INDEXES_OF_F2";
		private static final String SCALE_KEY = "SCALE";
		private static final String SUCCESS_LEVEL_KEY = "SUCCESS_LEVEL";
		private static final String SUCCESS_POINTS_KEY = "SUCCESS_POINTS";
        private static final String PROBE_SENSITIVITY_KEY = "PROBE_SENSITIVITY";
		private static final String NOISE_LEVEL_KEY = "NOISE_LEVEL";

        /**
         * An object built in code always reports 1. deserialize sets 0 when the stored string has
         * no FORMAT key, so 0 marks strings written without a format number.
         */
        private int format = 1;
		private double samplingFreq;
		private int schemeType;
		private int[] scheme;
		private int numberOfPoints;
		private int[] indexesOfF1;
		private int[] indexesOfF2;
		private double scale;
		private double successLevel;
		private int successPoints;
		private double probeSensitivity;
		private int noiseLevel;
		
		/**
		 * Used only by parseSettings, which calls deserialize right after.
		 */
		private DPOAETestSettings(){
			
		}
		
		/**
		 * format is not a parameter here, so it keeps its initial value of 1.
		 */
		public DPOAETestSettings(double samplingFreq, int schemeType, int[] scheme,
				int numberOfPoints, int[] indexesOfF1, int[] indexesOfF2,
				double scale, double successLevel, int successPoints,
                double probeSensitivity, int noiseLevel) {
			this.samplingFreq = samplingFreq;
			this.schemeType = schemeType;
			this.scheme = scheme;
			this.numberOfPoints = numberOfPoints;
			this.indexesOfF1 = indexesOfF1;
			this.indexesOfF2 = indexesOfF2;
			this.scale = scale;
			this.successLevel = successLevel;
			this.successPoints = successPoints;
            this.probeSensitivity = probeSensitivity;
			this.noiseLevel = noiseLevel;
		}

        public DPOAETestSettings(String string) throws JSONException{
            deserialize(string);
        }

        public int getFormat() {
            return format;
        }

        @Override
		public String serialize() throws JSONException {
			JSONObject json = new JSONObject();
			json.put(FORMAT_KEY, format);
			json.put(SAMPLING_FREQ_KEY, samplingFreq);
			json.put(SCHEME_TYPE_KEY, schemeType);
			json.put(SCHEME_KEY, JSONHelper.getIntJSONArray(scheme));
			json.put(NUMBER_OF_POINTS_KEY, numberOfPoints);
			json.put(INDEXES_OF_F1_KEY, JSONHelper.getIntJSONArray(indexesOfF1));
			json.put(INDEXES_OF_F2_KEY, JSONHelper.getIntJSONArray(indexesOfF2));
			json.put(SCALE_KEY, scale);
			json.put(SUCCESS_LEVEL_KEY, successLevel);
			json.put(SUCCESS_POINTS_KEY, successPoints);
			json.put(PROBE_SENSITIVITY_KEY, probeSensitivity);
			json.put(NOISE_LEVEL_KEY, noiseLevel);
			return json.toString();
		}

		@Override
		public void deserialize(String string) throws JSONException {
			JSONObject json = new JSONObject(string);
            format = json.has(FORMAT_KEY) ? json.getInt(FORMAT_KEY) : 0;
			samplingFreq = json.getDouble(SAMPLING_FREQ_KEY);
			schemeType = json.getInt(SCHEME_TYPE_KEY);
			scheme = JSONHelper.parseIntJSONArray(json.getJSONArray(SCHEME_KEY));
			numberOfPoints = json.getInt(NUMBER_OF_POINTS_KEY);
			indexesOfF1 = JSONHelper.parseIntJSONArray(json.getJSONArray(INDEXES_OF_F1_KEY));
			indexesOfF2 = JSONHelper.parseIntJSONArray(json.getJSONArray(INDEXES_OF_F2_KEY));
			scale = json.getDouble(SCALE_KEY);
			successLevel = json.getDouble(SUCCESS_LEVEL_KEY);
			successPoints = json.getInt(SUCCESS_POINTS_KEY);
			probeSensitivity = json.getDouble(PROBE_SENSITIVITY_KEY);
			// Unlike the required keys above, a missing NOISE_LEVEL does not throw. optInt gives 0
			// in that case.
			noiseLevel = json.optInt(NOISE_LEVEL_KEY);
		}

		public double getSamplingFreq() {
			return samplingFreq;
		}

		public int getSchemeType() {
			return schemeType;
		}

		public int[] getScheme() {
			return scheme;
		}

		public int getNumberOfPoints() {
			return numberOfPoints;
		}

		public int[] getIndexesOfF1() {
			return indexesOfF1;
		}

		public int[] getIndexesOfF2() {
			return indexesOfF2;
		}

		public double getScale() {
			return scale;
		}

		public double getSuccessLevel() {
			return successLevel;
		}

		public int getSuccessPoints() {
			return successPoints;
		}
		
		public int getNoiseLevel() {
			return noiseLevel;
		}
		
	}

	/**
	 * Null until set by the first constructor, by parseSettings or by the setter.
	 */
	private DPOAETestSettings testSettings;
	private DPOAETestData testData;
	
	public DPOAEExam(long patientId, TestType testType, int ear, int testResult,
			long date, DPOAETestSettings testSettings, DPOAETestData testData){
		super(patientId, testType, ear, testResult, date);
		this.testSettings = testSettings;
		this.testData = testData;
	}
	
	/**
	 * Delegates to the next constructor with initTestData set to true.
	 */
	public DPOAEExam(long id, long patientId, int testId, int ear, int testResult,
			long date, String settingsString, String testDataString) throws JSONException{
		this(id, patientId, testId, ear, testResult, date, settingsString, testDataString, true);
	}
	
	public DPOAEExam(long id, long patientId, int testId, int ear, int testResult,
			long date, String settingsString, String testDataString, boolean initTestData) throws JSONException{
		super(id, patientId, testId, ear, testResult, date, settingsString, testDataString, initTestData);
	}

	@Override
	protected void parseSettings(String settingsString) throws JSONException {
		// The field is assigned before deserialize runs. If parsing throws, testSettings holds a
		// partly filled object.
		testSettings = new DPOAETestSettings();
		testSettings.deserialize(settingsString);
	}

	@Override
	public String getSettingsString() throws JSONException {
		return testSettings.serialize();
	}

	@Override
	protected void parseTestData(String testDataString) throws JSONException {
		testData = new DPOAETestData();
		testData.deserialize(testDataString);
	}

	@Override
	public String getTestDataString() throws JSONException {
		// Throws NullPointerException when testData has never been set or parsed.
		return testData.serialize();
	}

	public DPOAETestSettings getTestSettings() {
		return testSettings;
	}
	
	public void setTestSettings(DPOAETestSettings testSettings) {
		this.testSettings = testSettings;
	}

	public DPOAETestData getTestData() {
		return testData;
	}
	
	public void setTestData(DPOAETestData testData) {
		this.testData = testData;
	}
	
}
