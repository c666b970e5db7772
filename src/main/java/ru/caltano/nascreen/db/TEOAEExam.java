/*
 * Extends Exam with one test's settings and result data, each held in a nested class that writes
 * itself to a JSON string, reads itself back and is also Java Serializable. One constructor takes
 * ready-made objects. The other passes stored ids, strings and a flag to Exam, and the
 * parseSettings and parseTestData overrides build fresh objects from strings through the private
 * no-argument constructors. getSettingsString and getTestDataString turn the current objects back
 * into strings, so each needs its object set first. In each class, serialize and deserialize must
 * use the same keys, or a saved string will not read back.
 */
package ru.caltano.nascreen.db;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TEOAEExam extends Exam implements Serializable {

	/**
	 * Fixed identifier for Java serialization; changing it makes previously serialized instances
	 * fail to load.
	 */
	private static final long serialVersionUID = 8923491139461833410L;

	/**
	 * Holds one test's measured values and curves. All arrays are stored and returned by
	 * reference, so callers share them with this object.
	 */
	public static class TEOAETestData implements SerializableToJSONString, Serializable {
		
		private static final long serialVersionUID = 1676464790446785540L;
		
		/**
		 * These strings are the stored JSON field names; renaming any one makes strings saved
		 * under the old name fail to parse.
		 */
		private static final String ARTIFACT_NUMBER_KEY = "ARTIFACT_NUMBER";
		private static final String AVERAGES_NUMBER_KEY = "AVERAGES_NUMBER";
		private static final String STIMUL_STABILITY_KEY = "STIMUL_STABILITY";
		private static final String CORRELATIONS_KEY = "CORRELATIONS";
		private static final String NOISE_KEY = "NOISE";
		private static final String AB_AVERAGE_KEY = "AB_AVERAGE";
		private static final String SNR_KEY = "SNR";
		private static final String STIMUL_CURVE_KEY = "STIMUL_CURVE";
		private static final String SIGNAL_A_KEY = "SIGNAL_A";
		private static final String SIGNAL_B_KEY = "SIGNAL_B";
		private static final String REPRODUCIBILITY_KEY = "REPRODUCIBILITY";
		private static final String STABILITY_KEY = "STABILITY";
		private static final String PASSED_FLAGS_KEY = "PASSED_FLAGS";
		
		private int averagesNumber;
		private int artifactNumber;
		private double stimulStability;
		private double[] correlations;
		private double noise;
		private double ABAverage;
		private double[] SNR;
		private double[] stimulCurve;
		private double[] signalCurveA;
		private double[] signalCurveB;
		private double reproducibility;
		private double signalStability;
		/**
		 * Saved under PASSED_FLAGS_KEY, so the stored name differs from the field's.
		 */
		private boolean[] pass_flags;
	
		/**
		 * Leaves every field zero or null until deserialize fills it; parseTestData makes that
		 * call right after.
		 */
		private TEOAETestData() {}
		
		public TEOAETestData(int averagesNumber, int artifactNumber,
				double stimulStability, double[] correlations, double noise,
				double aBAverage, double[] sNR, double[] stimulCurve,
				double[] signalCurveA, double[] signalCurveB,
				double reproducibility, double signalStability,
				boolean[] pass_flags) {
			super();
			this.averagesNumber = averagesNumber;
			this.artifactNumber = artifactNumber;
			this.stimulStability = stimulStability;
			this.correlations = correlations;
			this.noise = noise;
			ABAverage = aBAverage;
			SNR = sNR;
			this.stimulCurve = stimulCurve;
			this.signalCurveA = signalCurveA;
			this.signalCurveB = signalCurveB;
			this.reproducibility = reproducibility;
			this.signalStability = signalStability;
			this.pass_flags = pass_flags;
		}

		/**
		 * Throws JSONException if a required key is absent, and fields read before the failure
		 * stay assigned.
		 */
		public TEOAETestData(String json) throws JSONException {
			deserialize(json);
		}
		
		public int getAveragesNumber() {
			return averagesNumber;
		}
		public int getArtifactNumber() {
			return artifactNumber;
		}
		public double getStimulStability() {
			return stimulStability;
		}
		public double[] getCorrelations() {
			return correlations;
		}
		public double getNoise() {
			return noise;
		}
		public double getABAverage() {
			return ABAverage;
		}
		public double[] getSNR() {
			return SNR;
		}
		public double[] getStimulCurve() {
			return stimulCurve;
		}
		public double[] getSignalCurveA() {
			return signalCurveA;
		}
		public double[] getSignalCurveB() {
			return signalCurveB;
		}
		public double getReproducibility() {
			return reproducibility;
		}
		public double getSignalStability() {
			return signalStability;
		}
		public boolean[] getPass_flags() {
			return pass_flags;
		}

		@Override
		public String serialize() throws JSONException {
			JSONObject json = new JSONObject();
			// JSONObject.put throws JSONException for a NaN or infinite double, so one such value
			// stops the whole serialization.
			json.put(ARTIFACT_NUMBER_KEY, artifactNumber);
			json.put(AVERAGES_NUMBER_KEY, averagesNumber);
			json.put(STIMUL_STABILITY_KEY, stimulStability);
			// Correlations are optional: the key is written only when the array exists, while SNR
			// and the three curves are always passed to JSONHelper.
			if(correlations != null)
				json.put(CORRELATIONS_KEY, JSONHelper.getDoubleJSONArray(correlations));
			json.put(NOISE_KEY, noise);
			json.put(AB_AVERAGE_KEY, ABAverage);
			json.put(SNR_KEY, JSONHelper.getDoubleJSONArray(SNR));
			json.put(STIMUL_CURVE_KEY, JSONHelper.getDoubleJSONArray(stimulCurve));
			json.put(SIGNAL_A_KEY, JSONHelper.getDoubleJSONArray(signalCurveA));
			json.put(SIGNAL_B_KEY, JSONHelper.getDoubleJSONArray(signalCurveB));
			json.put(REPRODUCIBILITY_KEY, reproducibility);
			json.put(STABILITY_KEY, signalStability);
			json.put(PASSED_FLAGS_KEY, JSONHelper.getBooleanJSONArray(pass_flags));
			
			return json.toString();
		}

		@Override
		public void deserialize(String jsonString) throws JSONException {
			JSONObject json = new JSONObject(jsonString);
			
			// getInt and getDouble throw when a key is missing or not numeric, so every field
			// except correlations is required.
			artifactNumber = json.getInt(ARTIFACT_NUMBER_KEY);
			averagesNumber = json.getInt(AVERAGES_NUMBER_KEY);
			stimulStability = json.getDouble(STIMUL_STABILITY_KEY);
			JSONArray corArray = json.optJSONArray(CORRELATIONS_KEY);
			// When the key is absent the field keeps its previous value. That is null on a fresh
			// object, but it is the old array if an existing object is deserialized again.
			if(corArray != null)
				correlations = JSONHelper.parseDoubleJSONArray(corArray);
			noise = json.getDouble(NOISE_KEY);
			ABAverage = json.getDouble(AB_AVERAGE_KEY);
			SNR = JSONHelper.parseDoubleJSONArray(json.getJSONArray(SNR_KEY));
			stimulCurve = JSONHelper.parseDoubleJSONArray(json.getJSONArray(STIMUL_CURVE_KEY));
			signalCurveA = JSONHelper.parseDoubleJSONArray(json.getJSONArray(SIGNAL_A_KEY));
			signalCurveB = JSONHelper.parseDoubleJSONArray(json.getJSONArray(SIGNAL_B_KEY));
			reproducibility = json.getDouble(REPRODUCIBILITY_KEY);
			signalStability = json.getDouble(STABILITY_KEY);
			pass_flags = JSONHelper.parseBooleanJSONArray(json.getJSONArray(PASSED_FLAGS_KEY));
		}
		
	}
	
	/**
	 * Holds the acquisition settings for one test, saved and restored as JSON in the same way as
	 * the test data.
	 */
	public static class TEOAETestSettings implements SerializableToJSONString, Serializable {
		
		private static final long serialVersionUID = 673000827947344L;
		
		private static final String FORMAT_KEY = "FORMAT";
		private static final String SAMPLING_FREQ_KEY = "SAMPLING_FREQ";
		private static final String SIZE_OF_SNR_KEY = "SIZE_OF_SNR";
		private static final String SCALE_SIGNAL_KEY = "SCALE_SIGNAL";
		private static final String SCALE_STIMUL_KEY = "SCALE_STIMUL";
		private static final String CRITERIA_INDEX_KEY = "CRITERIA_INDEX";
		private static final String EPOCH_POINTS_KEY = "EPOCH_POINTS";
		private static final String SUCCESS_LEVEL_KEY = "SUCCESS_LEVEL";
		private static final String PROBE_SENSITIVITY_KEY = "PROBE_SENSITIVITY";
		private static final String SMART_MODE_KEY = "SMART_MODE";
		private static final String FREQ_COUNT_INDEX_KEY = "FREQ_COUNT_INDEX";
		private static final String GAIN_SCALE = "GAIN_SCALE";
		private static final String NOISE_LEVEL = "NOISE_LEVEL";
		
		/**
		 * A new object writes format 1 when saved. An object read from a string without FORMAT_KEY
		 * holds 0 and writes 0 when saved again.
		 */
		private int format = 1;
		private double samplingFreq;
		private int sizeOfSNR;
		private double scaleStimul;
		private double scaleSignal;
		private int criteriaIndex;
		private int epochPoints;
		private double successLevel;
		private double probeSensitivity;
		private boolean smartMode;
		private int freqCountIndex;
		private int gainScale;
		private int noiseLevel;
		
		/**
		 * Used by parseSettings, which calls deserialize right after; until then every field but
		 * format is zero or false.
		 */
		private TEOAETestSettings() {}

		/**
		 * Format is not a parameter, so objects built here keep the initial value 1.
		 */
		public TEOAETestSettings(double samplingFreq, int sizeOfSNR,
				double scaleStimul, double scaleSignal, int criteriaIndex,
				int epochPoints, double successLevel, double probeSensitivity,
				boolean smartMode, int freqCountIndex, int gainScale, int noiseLevel) {
			super();
			this.samplingFreq = samplingFreq;
			this.sizeOfSNR = sizeOfSNR;
			this.scaleStimul = scaleStimul;
			this.scaleSignal = scaleSignal;
			this.criteriaIndex = criteriaIndex;
			this.epochPoints = epochPoints;
			this.successLevel = successLevel;
			this.probeSensitivity = probeSensitivity;
			this.smartMode = smartMode;
			this.freqCountIndex = freqCountIndex;
			this.gainScale = gainScale;
			this.noiseLevel = noiseLevel;
		}

		public TEOAETestSettings(String json) throws JSONException {
			deserialize(json);
		}
		
		public int getFormat() {
			return format;
		}
		public int getEpochPoints() {
			return epochPoints;
		}
		
		public double getSuccessLevel() {
			return successLevel;
		}

		@Override
		public String serialize() throws JSONException {
			JSONObject json = new JSONObject();
			json.put(FORMAT_KEY, format);
			json.put(SAMPLING_FREQ_KEY, samplingFreq);
			json.put(SIZE_OF_SNR_KEY, sizeOfSNR);
			json.put(SCALE_SIGNAL_KEY, scaleSignal);
			json.put(SCALE_STIMUL_KEY, scaleStimul);
			json.put(CRITERIA_INDEX_KEY, criteriaIndex);
			json.put(EPOCH_POINTS_KEY, epochPoints);
			json.put(SUCCESS_LEVEL_KEY, successLevel);
			json.put(PROBE_SENSITIVITY_KEY, probeSensitivity);
			json.put(SMART_MODE_KEY, smartMode);
			json.put(FREQ_COUNT_INDEX_KEY, freqCountIndex);
			json.put(GAIN_SCALE, gainScale);
			json.put(NOISE_LEVEL, noiseLevel);
			
			return json.toString();
		}

		@Override
		public void deserialize(String jsonString) throws JSONException {
			JSONObject json = new JSONObject(jsonString);
			
			// Data saved without a format field is treated as format 0
			format = json.has(FORMAT_KEY) ? json.getInt(FORMAT_KEY) : 0;
			
			// Every key from here through FREQ_COUNT_INDEX_KEY is required; a missing one throws
			// JSONException, and fields already read keep their new values.
			samplingFreq = json.getDouble(SAMPLING_FREQ_KEY);
			sizeOfSNR = json.getInt(SIZE_OF_SNR_KEY);
			scaleSignal = json.getDouble(SCALE_SIGNAL_KEY);
			scaleStimul = json.getDouble(SCALE_STIMUL_KEY);
			criteriaIndex = json.getInt(CRITERIA_INDEX_KEY);
			epochPoints = json.getInt(EPOCH_POINTS_KEY);
			successLevel = json.getDouble(SUCCESS_LEVEL_KEY);
			probeSensitivity = json.getDouble(PROBE_SENSITIVITY_KEY);
			smartMode = json.getBoolean(SMART_MODE_KEY);
			freqCountIndex = json.getInt(FREQ_COUNT_INDEX_KEY);
			// optInt returns 0 when the key is missing, so strings without gain scale or noise
			// level still load, with both set to 0.
			gainScale = json.optInt(GAIN_SCALE);
			noiseLevel = json.optInt(NOISE_LEVEL);
		}

		public double getSamplingFreq() {
			return samplingFreq;
		}

		public int getSizeOfSNR() {
			return sizeOfSNR;
		}

		public double getScaleStimul() {
			return scaleStimul;
		}

		public double getScaleSignal() {
			return scaleSignal;
		}

		public int getCriteriaIndex() {
			return criteriaIndex;
		}

		public double getProbeSensitivity() {
			return probeSensitivity;
		}

		public boolean isSmartMode() {
			return smartMode;
		}

		public int getFreqCountIndex() {
			return freqCountIndex;
		}

		public int getGainScale() {
			return gainScale;
		}

		public int getNoiseLevel() {
			return noiseLevel;
		}
		
	}

	/**
	 * Both stay null after the second constructor unless the parse methods run or the setters
	 * assign them.
	 */
	private TEOAETestSettings testSettings;
	private TEOAETestData testData;
	
	public TEOAEExam(long patientId, TestType testType, int ear,
			int testResult, long date, TEOAETestSettings testSettings,
			TEOAETestData testData) {
		super(patientId, testType, ear, testResult, date);
		this.testSettings = testSettings;
		this.testData = testData;
	}

	/**
	 * Sets neither field itself; they are filled only if parseSettings and parseTestData are
	 * invoked with the stored strings.
	 */
	public TEOAEExam(long id, long patientId, int testId, int ear,
			int testResult, long date, String settingsData, String testData, boolean initTestData) throws JSONException {
		super(id, patientId, testId, ear, testResult, date, settingsData, testData, initTestData);
	}
	
	@Override
	protected void parseSettings(String testSettingsString) throws JSONException {
		// A fresh object on each parse, so no value from an earlier parse carries over.
		this.testSettings = new TEOAETestSettings();
		this.testSettings.deserialize(testSettingsString);
	}

	@Override
	public String getSettingsString() throws JSONException {
		// Throws NullPointerException when no settings object has been set or parsed.
		return testSettings.serialize();
	}

	@Override
	protected void parseTestData(String testDataString) throws JSONException {
		// Built fresh, so a string without correlations leaves that array null instead of keeping
		// an old one.
		this.testData = new TEOAETestData();
		this.testData.deserialize(testDataString);
	}

	@Override
	public String getTestDataString() throws JSONException {
		// Needs testData set; a null field throws NullPointerException here.
		return testData.serialize();
	}

	public TEOAETestSettings getTestSettings() {
		return testSettings;
	}

	public void setTestSettings(TEOAETestSettings settings) {
		this.testSettings = settings;
	}

	public TEOAETestData getTestData() {
		return testData;
	}

	public void setTestData(TEOAETestData data) {
		this.testData = data;
	}

}
