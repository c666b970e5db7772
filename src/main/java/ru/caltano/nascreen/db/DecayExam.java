/*
 * Stores one acoustic reflex decay exam: the stimulus timing settings, a recorded series of
 * samples with its base volume, and a decay percentage derived from that series. The samples are
 * taken to be evenly spread over the before, during and after stimulus durations, and
 * getSampleRate derives the rate from that. getReflexDecay compares the start and end of the
 * stimulus window against the starting base volume and against a base volume measured after the
 * stimulus. When the stored data has no decay percentage, parseTestData computes one.
 */
package ru.caltano.nascreen.db;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.ARTest;
import ru.caltano.nascreen.CheckupTemplate;

public class DecayExam extends Exam implements Serializable {
	
	private static final long serialVersionUID = -3892587930757179631L;
	
	/**
	 * Holds the recorded samples, a base volume and a decay percentage, and round-trips them
	 * through JSON. The samples are kept as an ArrayList of boxed doubles.
	 */
	public static class DecayTestData implements SerializableToJSONString, Serializable{
		
		private static final long serialVersionUID = 2900385737140095792L;
		
		private static final String BASE_VOLUME_KEY = "BASE_VOLUME";
		private static final String DATA_KEY = "DATA";
		private static final String DECAY_PERCENT_KEY = "DECAY_PERCENT";
		
		private ArrayList<Double> data;
		private double baseVolume;
		/**
		 * Integer.MAX_VALUE is a sentinel meaning the percentage is not known yet.
		 * DecayExam.parseTestData replaces it with a computed value.
		 */
		private int decayPercents;
		
		public DecayTestData(){
			data = new ArrayList<Double>();
			baseVolume = -1;
			decayPercents = Integer.MAX_VALUE;
		}
		
		/**
		 * The defaults are set before deserialize, so a string without DECAY_PERCENT leaves the
		 * sentinel in place.
		 */
		public DecayTestData(String string) throws JSONException {
			data = new ArrayList<Double>();
			baseVolume = -1;
			decayPercents = Integer.MAX_VALUE;
			deserialize(string);
		}

		public ArrayList<Double> getData() {
			return data;
		}

		public double getBaseVolume() {
			return baseVolume;
		}

		public void setBaseVolume(double baseVolume) {
			this.baseVolume = baseVolume;
		}

		public int getDecayPercents() {
			return decayPercents;
		}

		public void setDecayPercents(int decayPercents) {
			this.decayPercents = decayPercents;
		}

		@Override
		public String serialize() throws JSONException {
			JSONObject json = new JSONObject();
			// If the percentage was never set, the sentinel Integer.MAX_VALUE is written out as
			// is.
			json.put(BASE_VOLUME_KEY, baseVolume);
			json.put(DECAY_PERCENT_KEY, decayPercents);
			double[] dataArray = new double[data.size()];
			for (int i = 0; i < dataArray.length; i++)
				dataArray[i] = data.get(i);
			json.put(DATA_KEY, JSONHelper.getDoubleJSONArray(dataArray));
			return json.toString();
		}

		@Override
		public void deserialize(String string) throws JSONException {
			JSONObject json = new JSONObject(string);
			baseVolume = json.getDouble(BASE_VOLUME_KEY);
			// DECAY_PERCENT is optional. BASE_VOLUME and DATA are required, and a missing one
			// throws JSONException.
			if (json.has(DECAY_PERCENT_KEY))
				decayPercents = json.getInt(DECAY_PERCENT_KEY);
			double[] dataArr = JSONHelper.parseDoubleJSONArray(json.getJSONArray(DATA_KEY));
			// Samples are appended to the existing list, so the result holds any earlier contents
			// followed by the parsed values.
			for (int i = 0; i < dataArr.length; i++)
				data.add(dataArr[i]);
		}
		
	}
	
	public static class DecayTestSettings implements SerializableToJSONString, Serializable{
		
		private static final long serialVersionUID = -5188514511762937335L;

		private static final String FORMAT_KEY = "FORMAT";
		private static final String INTENSITY_KEY = "INTENSITY";
		private static final String STIM_TYPE_KEY = "STIM_TYPE";
		private static final String IS_IPSI_KEY = "IS_IPSI";
		private static final String PRESSURE_KEY = "PRESSURE";
		private static final String STIM_DURATION_KEY = "STIM_DURATION";
		private static final String BEFORE_STIM_DURATION_KEY = "BEFORE_STIM_DURATION";
		private static final String AFTER_STIM_DURATION_KEY = "AFTER_STIM_DURATION";
		
		/**
		 * Reported as 1 for objects built in code. deserialize sets 0 when the FORMAT key is
		 * absent.
		 */
		private int format = 1;
		private int intensity;
		private ARExam.ARStimType stimType;
		private boolean ipsi;
		private int pressure;
		/**
		 * getSampleRate divides the sample count by the sum of these three durations, and
		 * getEndBaseVolume treats one rounded sample rate as a second. With these defaults the
		 * total is 1 + 10 + 5 = 16.
		 */
		private int stimDuration = 10;
		private int beforeStimDuration = 1;
		private int afterStimDuration = 5;
		
		public DecayTestSettings(){
			
		}
		
		public DecayTestSettings(String string) throws JSONException{
			deserialize(string);
		}
		
		/**
		 * Copies the DECAY_ values from the template. format keeps its initial value of 1.
		 */
		public DecayTestSettings(CheckupTemplate checkupTemplate){
			intensity = checkupTemplate.DECAY_intensity;
            stimType = checkupTemplate.DECAY_stimType;
            ipsi = checkupTemplate.DECAY_ipsi;
			pressure = checkupTemplate.DECAY_pressure;
			stimDuration = checkupTemplate.DECAY_stimDuration;
			beforeStimDuration = checkupTemplate.DECAY_beforeStimDuration;
			afterStimDuration = checkupTemplate.DECAY_afterStimDuration;
		}
		
		public int getFormat() {
			return format;
		}

		public int getPressure() {
			return pressure;
		}

		public int getStimDuration() {
			return stimDuration;
		}

		public int getBeforeStimDuration() {
			return beforeStimDuration;
		}

		public int getAfterStimDuration() {
			return afterStimDuration;
		}

		public int getIntensity() {
			return intensity;
		}

		public ARExam.ARStimType getStimType() {
			return stimType;
		}

		public boolean isIpsi() {
			return ipsi;
		}

		@Override
		public String serialize() throws JSONException {
			JSONObject json = new JSONObject();
			json.put(FORMAT_KEY, format);
			json.put(INTENSITY_KEY, intensity);
			// stimType must be non-null here. It is stored by enum name and read back with
			// valueOf, which throws IllegalArgumentException for a name that is not a constant.
			json.put(STIM_TYPE_KEY, stimType.name());
			json.put(IS_IPSI_KEY, ipsi);
			json.put(PRESSURE_KEY, pressure);
			json.put(STIM_DURATION_KEY, stimDuration);
			json.put(BEFORE_STIM_DURATION_KEY, beforeStimDuration);
			json.put(AFTER_STIM_DURATION_KEY, afterStimDuration);
			return json.toString();
		}

		@Override
		public void deserialize(String string) throws JSONException {
			JSONObject json = new JSONObject(string);
			format = json.has(FORMAT_KEY) ? json.getInt(FORMAT_KEY) : 0;
			intensity = json.getInt(INTENSITY_KEY);
			stimType = ARExam.ARStimType.valueOf(json.getString(STIM_TYPE_KEY));
			ipsi = json.getBoolean(IS_IPSI_KEY);
			pressure = json.getInt(PRESSURE_KEY);
			stimDuration = json.getInt(STIM_DURATION_KEY);
			beforeStimDuration = json.getInt(BEFORE_STIM_DURATION_KEY);
			afterStimDuration = json.getInt(AFTER_STIM_DURATION_KEY);
		}
	}
	
	private DecayTestSettings testSettings;
	private DecayTestData testData;
	
	public DecayExam(long patientId, TestType testType, int ear, int testResult,
            long date, DecayTestSettings testSettings, DecayTestData testData){
		super(patientId, testType, ear, testResult, date);
		this.testSettings = testSettings;
		this.testData = testData;
	}
	
	public DecayExam(long id, long patientId, int testId, int ear, int testResult,
			long date, String settingsString, String testDataString) throws JSONException{
		this(id, patientId, testId, ear, testResult, date, settingsString, testDataString, true);
	}
	
	public DecayExam(long id, long patientId, int testId, int ear, int testResult,
			long date, String settingsString, String testDataString, boolean initTestData) throws JSONException{
		super(id, patientId, testId, ear, testResult, date, settingsString, testDataString, initTestData);
	}

	@Override
	protected void parseSettings(String settingsString) throws JSONException {
		testSettings = new DecayTestSettings();
		testSettings.deserialize(settingsString);
	}

	@Override
	public String getSettingsString() throws JSONException {
		return testSettings.serialize();
	}

	@Override
	protected void parseTestData(String testDataString) throws JSONException {
		testData = new DecayTestData();
		testData.deserialize(testDataString);
		// calcDecayInPercents reads testSettings, so this only works after parseSettings has
		// already run on this object.
		if(testData.getDecayPercents()==Integer.MAX_VALUE)
			testData.setDecayPercents(calcDecayInPercents());
	}
	
	@Override
	public String getTestDataString() throws JSONException {
		return testData.serialize();
	}

	public DecayTestSettings getTestSettings() {
		return testSettings;
	}

	public void setTestSettings(DecayTestSettings testSettings) {
		this.testSettings = testSettings;
	}

	public DecayTestData getTestData() {
		return testData;
	}

	public void setTestData(DecayTestData testData) {
		this.testData = testData;
	}
	
	/**
	 * For example, a reflex decay of 37.4 rounds to 37, giving 100 - 37 = 63.
	 */
	public int calcDecayInPercents(){
		return 100 - (int)Math.round(getReflexDecay());
	}
	
	/**
	 * Takes the samples inside the stimulus window. It finds the minimum over the window's first
	 * tenth and the average over its last tenth. Example: 160 samples with durations 1, 10 and 5
	 * give a rate of 10, so the window covers indices 10 to 109. minStart is the minimum of the
	 * window's first 10 samples and averageEnd is the mean of its last 10. The result is
	 * (endBaseVolume - averageEnd) / (baseVolume - minStart) * 100.
	 */
	public double getReflexDecay() {
		ArrayList<Double> data = getTestData().getData();
		DecayTestSettings testSettings = getTestSettings();
		float sampleRate = getSampleRate();
		int stimDataStart = Math.round(testSettings.getBeforeStimDuration() * sampleRate);
		int stimDataEnd = stimDataStart + Math.round(testSettings.getStimDuration() * sampleRate);
		
		ArrayList<Double> stimlulData = new ArrayList<Double>();
		
		// If the stimulus duration rounds to zero samples the window is empty, and
		// stimlulData.get(0) below throws IndexOutOfBoundsException.
		for(int i=stimDataStart; i<stimDataEnd; i++){
			stimlulData.add(data.get(i));
		}
		
		// With fewer than 10 window samples the loop does not run and the first sample is used.
		double minStart = stimlulData.get(0);
		for(int i=0; i<stimlulData.size()/10; i++){
			if(minStart > stimlulData.get(i))
				minStart = stimlulData.get(i);
		}
		
		// When minStart equals the base volume this is zero, and the division below then yields an
		// infinite or NaN result instead of throwing.
		double maxStart = getTestData().getBaseVolume() - minStart;
		
		double averageEnd = 0;
		int endCount = 0;
		// Integer division picks the start of the last tenth. A window of 5 samples starts at 4,
		// so only one sample is averaged.
		for(int i=stimlulData.size()*9/10; i<stimlulData.size(); i++){
			averageEnd += stimlulData.get(i);
			endCount++;
		}
		averageEnd /= endCount;
		
		double endBaseVolume = getEndBaseVolume();
		double result = ((endBaseVolume - averageEnd)/maxStart)*100;
		return result;
	}
	
	public float getSampleRate(){
		ArrayList<Double> data = getTestData().getData();
		DecayTestSettings testSettings = getTestSettings();
		// When the three durations sum to zero, float division gives Infinity or NaN rather than
		// throwing.
		int fullDuration = testSettings.getBeforeStimDuration() + testSettings.getStimDuration() + testSettings.getAfterStimDuration();
		// For example, 160 samples over 1 + 10 + 5 = 16 give 10.0 samples per unit of duration.
		return (float)data.size()/fullDuration;	
	}
	
	public double getEndBaseVolume(){
		ArrayList<Double> baseVolumeSamples = new ArrayList<Double>();
		float sampleRate = getSampleRate();
		// One rounded second of samples right after the stimulus is skipped before the base volume
		// samples begin.
		int samplesInSecond = Math.round(sampleRate);
		// With a rate of 10 and durations 1 and 10 this is index 110, so indices 120 to 159, which
		// is 40 samples, go to ARTest.calcBaseVolume.
		int stimDataEnd = getSampleIndexByTime(getTestSettings().getBeforeStimDuration() + getTestSettings().getStimDuration());
		ArrayList<Double> data = getTestData().getData();
		
		for(int i=stimDataEnd + samplesInSecond; i<data.size(); i++){
			baseVolumeSamples.add(data.get(i));
		}
		
		double endBaseVolume = ARTest.calcBaseVolume(baseVolumeSamples);
		return endBaseVolume;
	}

	private int getSampleIndexByTime(double time){
		// Rounds to the nearest sample index. For example, a rate of 10 at time 11 gives index
		// 110.
		return (int)Math.round(getSampleRate() * time);
	}
}
