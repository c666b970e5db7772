/*
 * Holds the settings and recorded results of an AR exam and turns both into JSON strings and back
 * for the Exam base class. ARTestSettings carries the mode, step counts, timing and one
 * ARSequenceSettingsItem per stimulus sequence. Results live in ARExamTestData, which wraps either
 * ARTestData (sequences of ARSequenceDataItem, each a list of ARStimulData) or, for the external
 * stimulator mode, ARESTestData. Nested objects are stored as JSON text inside string fields or
 * string arrays, so each level has its own toJSON and parseJSON pair that calls the level below.
 * ARExamTestData keeps the raw strings after deserializing and parses them only when a getter
 * first asks for them.
 */
package ru.caltano.nascreen.db;

import android.content.res.Resources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.CheckupTemplate;
import ru.caltano.nascreen.R;

/**
 * Settings and test data come either from the first constructor or from stored strings through the
 * parseSettings and parseTestData overrides, and the string getters return the serialize output of
 * each holder.
 */
public class ARExam extends Exam implements Serializable {
	private static final long serialVersionUID = 2942536787233645650L;

    /**
     * Saved as its ordinal by ARTestSettings.toJSON and read back by position in values(), so
     * reordering or inserting constants changes the meaning of stored settings.
     */
    public enum ARMode {
        Screening,
        Standart,
        ExternalStimulator
    }

    /**
     * Each constant pairs a value with a running index from 0 to 9. The value is a frequency in
     * hertz for tones, or 1 to 3 for the noise kinds. Settings store the constant's name, so
     * renaming a constant breaks reading saved data.
     */
    public enum ARStimType {

        _500Hz(500, 0),
        _1000Hz(1000, 1),
        _2000Hz(2000, 2),
        _3000Hz(3000, 3),
        _4000Hz(4000, 4),
        _6000Hz(6000, 5),
        _8000Hz(8000, 6),
        _whiteNoise(1, 7),
        _whiteNoiseHP(2, 8),
        _whiteNoiseLP(3, 9);

        /**
         * Looks up a constant by its value. The ten values are distinct, so no entry replaces
         * another.
         */
        private static Map<Integer, ARStimType> map = new HashMap<>();
        static {
            for (ARStimType stimType : ARStimType.values()) {
                map.put(stimType.value, stimType);
            }
        }

        private int value;
        private int index;
        ARStimType(int value, int index) {
            this.value = value;
            this.index = index;
        }
        public int getValue() {
            return value;
        }
        public int getIndex() {
            return index;
        }
        /**
         * Values 1, 2 and 3 mark the noise kinds and get their own strings. Any other value is a
         * frequency formatted into the Hz string; for example, _4000Hz gives the Hz text filled
         * with 4000.
         */
        public String getString(Resources res) {
            if (value == 1)
                return res.getString(R.string.ar_stim_type_white_noise);
            if (value == 2)
                return res.getString(R.string.ar_stim_type_white_noiseHP);
            if (value == 3)
                return res.getString(R.string.ar_stim_type_white_noiseLP);
            return res.getString(R.string.Hz, value);
        }
    }

	/**
	 * Settings are built from a template, from a JSON object, or through the private constructor
	 * followed by deserialize.
	 */
	public static class ARTestSettings implements SerializableToJSONString, Serializable {
		private static final long serialVersionUID = 697074007359401102L;
		
		private static final String FORMAT_KEY = "FORMAT";
		private static final String AR_MODE_KEY = "AR_MODE";
		private static final String AR_SCREENING_THRESHOLD_KEY = "AR_SCREENING_THRESHOLD";
		private static final String AR_MANUAL_STEP_KEY = "AR_MANUAL_STEP";
        private static final String AR_MANUAL_STEP_BEFORE_COUNT_KEY = "AR_MANUAL_STEP_BEFORE_COUNT";
        private static final String AR_MANUAL_STEP_AFTER_COUNT_KEY = "AR_MANUAL_STEP_AFTER_COUNT";
		private static final String AR_STIM_TIME_KEY = "AR_STIM_TIME";
		private static final String AR_START_INTENSITIES_KEY = "AR_START_INTENSITIES";
		private static final String AR_STIMULATION_SIDES_KEY = "AR_STIM_SIDES";
		private static final String AR_STIMULATION_TYPES_KEY = "AR_STIM_TYPES";
        private static final String AR_PRESSURES_KEY = "AR_PRESSURES";

        /**
         * Written on every save and read back as 0 when the key is absent. Within this class only
         * parseJSON assigns it.
         */
        private int format = 0;
		
		private ARMode mode;
		private double screeningThreshold;
        private int manualStep;
        private int manualStepBeforeCount;
        private int manualStepAfterCount;
		private ARSequenceSettingsItem[] sequenceItems;
		private double stimTime;

		private ARTestSettings() {
		}
		
		public ARTestSettings(JSONObject params) throws JSONException {
			parseJSON(params);
		}
		
		/**
		 * Copies the template's sequence array reference rather than its items, so both objects
		 * share the same item objects. The format stays 0.
		 */
		public ARTestSettings(CheckupTemplate template) {
			stimTime = template.AR_stimTime; 
			mode = template.AR_mode; 
			screeningThreshold = template.AR_threshold; 
			manualStep = template.AR_step;
            manualStepBeforeCount = template.AR_manualStepBeforeCount;
            manualStepAfterCount = template.AR_manualStepAfterCount;

            sequenceItems = template.AR_sequenceItems;
		}
		
		public int getFormat() {
		    return format;
        }
		
		/**
		 * Requires mode and sequenceItems to be set, since ordinal() and length are read without a
		 * null check. The items are split into four parallel arrays of equal length, one per key,
		 * so index i of each array describes item i.
		 */
		public JSONObject toJSON() throws JSONException
		{
			JSONObject json = new JSONObject();

            json.put(FORMAT_KEY, format);
			json.put(AR_MODE_KEY, mode.ordinal());
			json.put(AR_SCREENING_THRESHOLD_KEY, screeningThreshold);
			json.put(AR_MANUAL_STEP_KEY, manualStep);
            json.put(AR_MANUAL_STEP_BEFORE_COUNT_KEY, manualStepBeforeCount);
            json.put(AR_MANUAL_STEP_AFTER_COUNT_KEY, manualStepAfterCount);
			json.put(AR_STIM_TIME_KEY, stimTime);
			
			boolean[] ipsies = new boolean[sequenceItems.length];
            String[] stimTypes = new String[sequenceItems.length];
			int[] startIntensities = new int[sequenceItems.length];
            int[] pressures = new int[sequenceItems.length];
			for (int i = 0; i < sequenceItems.length; i++) {
				ipsies[i] = sequenceItems[i].ipsi;
                stimTypes[i] = sequenceItems[i].stimType.name();
				startIntensities[i] = sequenceItems[i].startIntensity;
                // Items without a pressure write the marker value, so the pressures array is
                // always present in the output and matches the other arrays in length.
                pressures[i] = sequenceItems[i].pressure;
			}
			
			json.put(AR_START_INTENSITIES_KEY, JSONHelper.getIntJSONArray(startIntensities));
		
			json.put(AR_STIMULATION_SIDES_KEY, JSONHelper.getBooleanJSONArray(ipsies));
			json.put(AR_STIMULATION_TYPES_KEY, JSONHelper.getStringJSONArray(stimTypes));

            json.put(AR_PRESSURES_KEY, JSONHelper.getIntJSONArray(pressures));

			return json;
		}
		
		/**
		 * Fields whose optional keys are missing behave differently. Format falls back to 0, while
		 * the before and after counts keep their current values, which are 0 for an object built
		 * by the private constructor.
		 */
		public void parseJSON(JSONObject json) throws JSONException {
			format = json.has(FORMAT_KEY) ? json.getInt(FORMAT_KEY) : 0;
			// The mode is taken by position in ARMode.values(), so a number outside 0 to 2 throws
			// ArrayIndexOutOfBoundsException.
			mode = ARMode.values()[json.getInt(AR_MODE_KEY)];
			screeningThreshold = json.getDouble(AR_SCREENING_THRESHOLD_KEY);
			manualStep = json.getInt(AR_MANUAL_STEP_KEY);
            if(json.has(AR_MANUAL_STEP_BEFORE_COUNT_KEY))
                manualStepBeforeCount = json.getInt(AR_MANUAL_STEP_BEFORE_COUNT_KEY);
            if(json.has(AR_MANUAL_STEP_AFTER_COUNT_KEY))
                manualStepAfterCount = json.getInt(AR_MANUAL_STEP_AFTER_COUNT_KEY);
			stimTime = json.getDouble(AR_STIM_TIME_KEY);
            int[] startIntensities = JSONHelper.parseIntJSONArray(json.getJSONArray(AR_START_INTENSITIES_KEY));
            boolean[] ipsies = JSONHelper.parseBooleanJSONArray(json.getJSONArray(AR_STIMULATION_SIDES_KEY));
            String[] stimTypes = JSONHelper.parseStringJSONArray(json.getJSONArray(AR_STIMULATION_TYPES_KEY));

            // Pressures are optional; items without them get no pressure
            JSONArray pressures = json.optJSONArray(AR_PRESSURES_KEY);

            // The start intensities array sets the item count, and the sides, types and pressures
            // arrays must be at least as long or the loops throw. Type names unknown to ARStimType
            // make valueOf throw IllegalArgumentException.
            sequenceItems = new ARSequenceSettingsItem[startIntensities.length];
            if (pressures != null) {
                // Data saved by toJSON always has this array, so items read back from it go
                // through the four-argument constructor. An item saved with the marker pressure
                // gets that value back, and hasPressure still reports false.
                int[] arPressures = JSONHelper.parseIntJSONArray(pressures);
                for (int i = 0; i < sequenceItems.length; i++) {
                    sequenceItems[i] = new ARSequenceSettingsItem(ipsies[i], startIntensities[i],
                            ARStimType.valueOf(stimTypes[i]), arPressures[i]);
                }
            }
            else {
                for (int i = 0; i < sequenceItems.length; i++) {
                    sequenceItems[i] = new ARSequenceSettingsItem(ipsies[i], startIntensities[i],
                            ARStimType.valueOf(stimTypes[i]));
                }
            }
		}
		
		@Override
		public String serialize() throws JSONException {
			return toJSON().toString();
		}
		
		@Override
		public void deserialize(String string) throws JSONException {
			parseJSON(new JSONObject(string));
		}

		public ARMode getMode() {
			return mode;
		}

		public double getScreeningThreshold() {
			return screeningThreshold;
		}

		public int getManualStep() {
			return manualStep;
		}

        /**
         * Counts the before steps, the after steps and the starting step itself; for example, 3
         * before and 2 after give 6.
         */
        public int getMaxStepCount() {
            return manualStepBeforeCount + manualStepAfterCount + 1;
        }

        public int getManualStepBeforeCount() {
            return manualStepBeforeCount;
        }

        public int getManualStepAfterCount() {
            return manualStepAfterCount;
        }

		public ARSequenceSettingsItem[] getSequences() {
			return sequenceItems;
		}

		public double getStimTime() {
			return stimTime;
		}
		
		/**
		 * These setters are package-private, so only code in this package can change settings
		 * after construction.
		 */
		void setMode(ARMode value) {
			mode = value; 
		}

		void setScreeningThreshold(double value) {
			screeningThreshold = value; 
		}

		void setManualStep(int value) {
			manualStep = value;
		}

        void setManualStepBeforeCount(int value) {
            manualStepBeforeCount = value;
        }
        void setManualStepAfterCount(int value) {
            manualStepAfterCount = value;
        }
		void setStimTime(double value) {
			stimTime = value; 
		}
    }

	/**
	 * One planned stimulus sequence: the stimulated side, the starting intensity, the stimulus
	 * type and an optional pressure.
	 */
	public static class ARSequenceSettingsItem implements Serializable {
		private static final long serialVersionUID = -8569107555177308682L;

		// Marks an item that has no pressure set
		private static final int FAKE_PRESSURE = -12345;

		private int startIntensity;
		private ARStimType stimType;
		private boolean ipsi;
		private int pressure;

		public ARSequenceSettingsItem(boolean ipsi, int startIntensity, ARStimType stimType, int pressure) {
			this.startIntensity = startIntensity;
			this.stimType = stimType;
			this.ipsi = ipsi;
			this.pressure = pressure;
		}

		/**
		 * Used when no pressure is known. hasPressure then returns false until setPressure stores
		 * a different value.
		 */
		public ARSequenceSettingsItem(boolean ipsi, int startIntensity, ARStimType stimType) {
			this.startIntensity = startIntensity;
			this.stimType = stimType;
			this.ipsi = ipsi;
			pressure = FAKE_PRESSURE;
		}

		public int getStartIntensity() {
			return startIntensity;
		}

		public ARStimType getStimType() {
			return stimType;
		}

		public boolean isIpsi() {
			return ipsi;
		}

		public boolean hasPressure() {
			return pressure != FAKE_PRESSURE;
		}

		public int getPressure() {
			return pressure;
		}

		public void setPressure(int pressure) {
			this.pressure = pressure;
		}

		/**
		 * Maps the type to display text the same way as ARStimType.getString: noise kinds get
		 * fixed strings and tones get the Hz string. Any type not matched below, including _500Hz
		 * and null, falls through with the initial 500.
		 */
		public static String getStimTypeString(ARStimType stimType, Resources res) {
			if (stimType == ARStimType._whiteNoise)
				return res.getString(R.string.ar_stim_type_white_noise);
			if (stimType == ARStimType._whiteNoiseHP)
				return res.getString(R.string.ar_stim_type_white_noiseHP);
			if (stimType == ARStimType._whiteNoiseLP)
				return res.getString(R.string.ar_stim_type_white_noiseLP);

			int freq = 500;
			if (stimType == ARStimType._1000Hz)
				freq = 1000;
			else if (stimType == ARStimType._2000Hz)
				freq = 2000;
			else if (stimType == ARStimType._3000Hz)
				freq = 3000;
			else if (stimType == ARStimType._4000Hz)
				freq = 4000;
			else if (stimType == ARStimType._6000Hz)
				freq = 6000;
			else if (stimType == ARStimType._8000Hz)
				freq = 8000;
			return res.getString(R.string.Hz, freq);
		}
	}

	/**
	 * Recorded results of one sequence, as an ordered list of stimuli. The list is
	 * package-visible, and ARTestData.clearDataItem empties it directly.
	 */
	public static class ARSequenceDataItem implements Serializable {
		private static final long serialVersionUID = 7376775792610229508L;

		private static final String SEQUENCE_NUM_KEY = "SEQUENCE_NUM";
		private static final String STIMUL_DATA_LIST_KEY = "STIMUL_DATA_LIST";
					
		private int sequenceNum;
		ArrayList<ARStimulData> stimulDataList;
		
		/**
		 * The list starts empty. getStartIntensity reads the intensity of the first stimulus
		 * added, not a value kept here.
		 */
		public ARSequenceDataItem(int sequenceNum, double startIntensity) {
			this.sequenceNum = sequenceNum;

			stimulDataList = new ArrayList<ARStimulData>();
		}

		public ARSequenceDataItem(JSONObject data) throws JSONException {
			parseJSON(data);
		}
				
		public int getSequenceNum() {
			return sequenceNum;
		}

		public int getStimulsCount() {
			return stimulDataList.size();
		}

		/**
		 * Returns null for any index outside the list, including every index while the list is
		 * empty.
		 */
		public ARStimulData getStimulData(int stimulNum) {
			if (stimulNum >= 0 && stimulNum < stimulDataList.size())
				return stimulDataList.get(stimulNum);
			return null;
		}

		/**
		 * Does nothing on an empty list. Otherwise every later stimulus moves down one place, so
		 * the new first item also changes getStartIntensity.
		 */
		public void removeFirstStimulData() {
            if (stimulDataList.size() != 0)
			    stimulDataList.remove(0);
		}

		/**
		 * An index inside the list appends the samples to that existing stimulus and ignores the
		 * intensity and base volume passed in. Any other index creates a new stimulus at the end
		 * of the list, not at that index: with two stimuli, stimulNum 5 adds the item at position
		 * 2. Returns the stimulus that received the samples.
		 */
		public ARStimulData addStimulData(int stimulNum, double stimulIntensity, double volumeBase, double[] data) {
			ARStimulData item;
			
			if (stimulNum >= 0 && stimulNum < stimulDataList.size())
				item = stimulDataList.get(stimulNum);
			else {
				item = new ARStimulData(volumeBase, stimulIntensity);
				stimulDataList.add(item);
			}

			for (double value : data) {
				item.getData().add(value);
			}
			return item;
		}
		
		public ArrayList<ARStimulData> getStimulDataList() {
			return stimulDataList;
		}

        /**
         * Returns 0 when no stimulus has been recorded.
         */
        public double getStartIntensity() {
            return stimulDataList.size() == 0 ? 0 :
                stimulDataList.get(0).intensity;
        }

		/// return the index of reflex, if there is one. If not, return -1;
		public int getReflexIndex() {
			// Only the first stimulus marked as a reflex counts, and later marked ones are not
			// reported.
			for (int i = 0; i < stimulDataList.size(); i++) {
				if (stimulDataList.get(i).isReflex) {
					return i;
				}
			}

			return -1;
		}
		
		public JSONObject toJSON() throws JSONException {
			JSONObject data = new JSONObject();
			
			data.put(SEQUENCE_NUM_KEY, sequenceNum);
			
			// Each stimulus is stored as its JSON text inside a string array, so parseJSON must
			// parse each string again as an object.
			String[] stimulsPresentString = new String[stimulDataList.size()];
			for (int i = 0; i < stimulsPresentString.length; i++) {
				ARStimulData item = stimulDataList.get(i);
				JSONObject stimulJSON = item.toJSON(); 					
				stimulsPresentString[i] = stimulJSON.toString();  
			}
			data.put(STIMUL_DATA_LIST_KEY, JSONHelper.getStringJSONArray(stimulsPresentString));
			return data;
		}
		
		/**
		 * Replaces the list rather than appending to it, so any stimuli held before are dropped. A
		 * malformed element string throws JSONException partway through.
		 */
		public void parseJSON(JSONObject data) throws JSONException {
			sequenceNum = data.getInt(SEQUENCE_NUM_KEY);
			
			String[] stimulsPresentString = JSONHelper.parseStringJSONArray(data.getJSONArray(STIMUL_DATA_LIST_KEY));

			stimulDataList = new ArrayList<ARStimulData>();
			for (int i = 0; i < stimulsPresentString.length; i++) {
				ARStimulData item = new ARStimulData(new JSONObject(stimulsPresentString[i])); 
				stimulDataList.add(item);
			}
		}
	}
	
    /**
     * One stimulus: its intensity, a base volume, the samples recorded for it and whether it was
     * marked as a reflex.
     */
    public static class ARStimulData implements Serializable {
		private static final long serialVersionUID = 1L;
		private static final String BASE_VOLUME_KEY = "BASE_VOLUME";
    	private static final String INTENSITY_KEY = "INTENSITY";
    	private static final String DATA_KEY = "DATA";
    	private static final String IS_REFLEX_KEY = "IS_REFLEX";
    	
    	private double baseVolume;
    	private double intensity;
    	private ArrayList<Double> data;
		private boolean isReflex;

		/**
		 * New stimuli start unmarked as a reflex, since a boolean field defaults to false.
		 */
		public ARStimulData(double baseVolume, double intensity) {
			data = new ArrayList<Double>();

			this.baseVolume = baseVolume;
            this.intensity = intensity;
        }

		public ARStimulData(JSONObject data) throws JSONException {
			parseJSON(data);
		}

    	public JSONObject toJSON() throws JSONException {
    		JSONObject data = new JSONObject();
    		
    		data.put(BASE_VOLUME_KEY, baseVolume);
    		data.put(INTENSITY_KEY, intensity);
    		data.put(IS_REFLEX_KEY, isReflex);
    		double[] stimulDataArray = new double[this.data.size()];
    		for (int i = 0; i < stimulDataArray.length; i++) {
    			stimulDataArray[i] = this.data.get(i);
    		}
			data.put(DATA_KEY, JSONHelper.getDoubleJSONArray(stimulDataArray));
    		return data;
    	}
    	
    	/**
    	 * All four keys are required, so JSON missing any of them throws JSONException. A failure
    	 * while reading the samples leaves the old list in place, but the fields read before it
    	 * are already overwritten.
    	 */
    	public void parseJSON(JSONObject json) throws JSONException {
    		baseVolume = json.getDouble(BASE_VOLUME_KEY);
    		intensity = json.getDouble(INTENSITY_KEY);
			isReflex = json.getBoolean(IS_REFLEX_KEY);
			ArrayList<Double> stimulData = new ArrayList<Double>();
			double[] stimulDataArr = JSONHelper.parseDoubleJSONArray(json.getJSONArray(DATA_KEY));
			for(int i = 0; i < stimulDataArr.length; i++) {
				stimulData.add(stimulDataArr[i]);
			}
    		data = stimulData;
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

        public double getIntensity() {
            return intensity;
        }

		public void setIntensity(double intensity) {
			this.intensity = intensity;
		}

		public boolean isReflex() {
			return isReflex;
		}

		public void setReflex(boolean isReflex) {
			this.isReflex = isReflex;
		}
	}
	
	/**
	 * All recorded sequences of one test, kept as an array that starts empty and grows by one
	 * element per new sequence number.
	 */
	public static class ARTestData implements Serializable {
		private static final long serialVersionUID = -8585520986206665844L;
		
		private static final String SEQUENCES_DATA_KEY = "SEQUENCES_DATA";

		private ARSequenceDataItem[] data = new ARSequenceDataItem[0];

        public ARTestData() {
        }

        public ARTestData(String string) throws JSONException {
            JSONObject json = new JSONObject(string);
            parseJSON(json);
        }

        public ARSequenceDataItem[] getData() {
			return data;
		}

		void setData(ARSequenceDataItem[] data) {
			this.data = data;
		}

		/**
		 * Treats sequenceNum as a position in the array rather than matching the items' own
		 * numbers, and ignores positions out of range. The item stays in the array with an empty
		 * list.
		 */
		public void clearDataItem(int sequenceNum) {
            if (sequenceNum > -1 && sequenceNum < data.length)
			    data[sequenceNum].stimulDataList.clear();
		}

		/**
		 * Keeps at most one item per sequence number. A match is replaced in place, keeping its
		 * position; otherwise the array is copied into one a single element longer, with the item
		 * last. For example, items numbered 0 and 2 plus a new item 1 give the order 0, 2, 1.
		 */
		public void addDataItem(ARSequenceDataItem item) {
			// Try Replace
			for (int i = 0; i < data.length; i++) {
				if (data[i].sequenceNum == item.sequenceNum) {
					data[i] = item;
					return;
				}
			}
			
			// Not found. Add
			ARSequenceDataItem[] newData = new ARSequenceDataItem[data.length + 1];
			for (int i = 0; i < data.length; i++) {
				newData[i] = data[i];
			}
			newData[data.length] = item;
			data = newData;
		}

		/**
		 * Each sequence goes in as its JSON text inside a string array, mirroring the nesting used
		 * for stimuli.
		 */
		public JSONObject toJSON() throws JSONException {
			JSONObject json = new JSONObject();
			
			String[] sequenceDataJSON = new String[data.length];		
			for (int i = 0; i < sequenceDataJSON.length; i++) {
				JSONObject sequenceData = data[i].toJSON();
				sequenceDataJSON[i] = sequenceData.toString(); 
			}
			json.put(SEQUENCES_DATA_KEY, JSONHelper.getStringJSONArray(sequenceDataJSON));
			
			return json;
		}

		/**
		 * Sequences are restored in stored order, which is the order addDataItem built.
		 */
		public void parseJSON(JSONObject json) throws JSONException {
			String[] sequenceDataJSON = JSONHelper.parseStringJSONArray(json.getJSONArray(SEQUENCES_DATA_KEY));
			
			data = new ARSequenceDataItem[sequenceDataJSON.length];
			for (int i = 0; i < sequenceDataJSON.length; i++) {
				JSONObject sequenceData = new JSONObject(sequenceDataJSON[i]);
				data[i] = new ARSequenceDataItem(sequenceData);
			}
		}
    }

	/**
	 * Results for the external stimulator mode: a flat list of samples taken at dataFrequency per
	 * second, plus a list of integers for stimuli.
	 */
	public static class ARESTestData implements Serializable{
		private static final long serialVersionUID = 5693424314750956721L;

		private static final String DATA_KEY = "DATA";
		private static final String STIMULS_KEY = "STIMULS";
		private static final String DATA_FREQUENCY_KEY = "DATA_FREQUENCY";
		/**
		 * This initializer also runs before the string constructor parses, so it is the fallback
		 * when stored JSON has no frequency key.
		 */
		private int dataFrequency = 50; // default: 50hz

		private ArrayList<Float> data;
		private ArrayList<Integer> stimuls;

		public ARESTestData(int dataFrequency) {
			data = new ArrayList<>();
			stimuls = new ArrayList<>();
			this.dataFrequency = dataFrequency;
		}

		public ARESTestData(String string) throws JSONException{
			JSONObject json = new JSONObject(string);
			parseJSON(json);
		}

		public ArrayList<Float> getData() {
			return data;
		}

		public ArrayList<Integer> getStimuls() {
			return stimuls;
		}

		public int getDataFrequency(){
			return dataFrequency;
		}

		public void setDataFrequency (int dataFrequency){
			this.dataFrequency = dataFrequency;
		}

		public JSONObject toJSON() throws JSONException {
			JSONObject json = new JSONObject();

			// Samples are kept as floats but written as doubles, and parseJSON narrows them back
			// to float.
			double[] dataArray = new double[this.data.size()];
			for (int i = 0; i < dataArray.length; i++) {
				dataArray[i] = this.data.get(i);
			}
			json.put(DATA_KEY, JSONHelper.getDoubleJSONArray(dataArray));

			int[] stimulsArray = new int[this.stimuls.size()];
			for (int i = 0; i < stimulsArray.length; i++) {
				stimulsArray[i] = this.stimuls.get(i);
			}
			json.put(STIMULS_KEY, JSONHelper.getIntJSONArray(stimulsArray));

			json.put(DATA_FREQUENCY_KEY, dataFrequency);

			return json;
		}

		public void parseJSON(JSONObject json) throws JSONException {

			double[] dataArray = JSONHelper.parseDoubleJSONArray(json.getJSONArray(DATA_KEY));
			data = new ArrayList<>();
			for (int i = 0; i < dataArray.length; i++) {
				data.add((float) dataArray[i]);
			}

			// Stimuli are optional in stored data and read as an empty list when absent, and a
			// missing data frequency keeps the 50 Hz default.
			stimuls = new ArrayList<>();
			if (json.has(STIMULS_KEY)) {
				int[] stimulsArray = JSONHelper.parseIntJSONArray(json.getJSONArray(STIMULS_KEY));
				for (int i = 0; i < stimulsArray.length; i++) {
					stimuls.add(stimulsArray[i]);
				}
			}

			dataFrequency = json.optInt(DATA_FREQUENCY_KEY, dataFrequency);
		}
	}

	/**
	 * Result of one exam: the pressure plus either the standard AR data or the external stimulator
	 * data. Each is held as an object or, after deserialize, as unparsed JSON text.
	 */
	public static class ARExamTestData implements SerializableToJSONString, Serializable {
		private static final long serialVersionUID = -5898887284237557678L;
		
		private static final String PRESSURE_KEY = "PRESSURE";
		private static final String AR_DATA_KEY = "AR_DATA";
		private static final String AR_ES_DATA_KEY = "AR_ES_DATA";
		private int pressure = 0;
		private String arDataString = null;
		private String arESDataString = null;
		private ARTestData arTestData;
		private ARESTestData arESTestData;

		/**
		 * Checks both the parsed and the raw forms, so it answers without parsing anything.
		 */
		public boolean hasARData() {
			return arTestData != null || arDataString != null
				|| arESTestData != null || arESDataString != null;
		}

		private ARExamTestData() {
		}
		
		public ARExamTestData(String string) throws JSONException {
			deserialize(string);
		}
		
		/**
		 * Creates only the holder that matches the mode, with the external stimulator data at 50
		 * Hz.
		 */
		public ARExamTestData(ARMode mode, int pressure) {
			this.pressure = pressure;
			if (mode == ARMode.ExternalStimulator)
				arESTestData = new ARESTestData(50);
			else
				arTestData = new ARTestData();
		}

		@Override
		public String serialize() throws JSONException {
			JSONObject params = new JSONObject();
			
			params.put(PRESSURE_KEY, pressure);
			
			// Calling the getters here parses any raw string first. Only one kind is written: when
			// AR data exists, the external stimulator data is left out.
			if (getArTestData() != null)
				params.put(AR_DATA_KEY, getArTestData().toJSON().toString());
			else if (getArESTestData() != null)
				params.put(AR_ES_DATA_KEY, getArESTestData().toJSON().toString());
						
			return params.toString();
		}

		/**
		 * Keeps only the strings, and parsing them waits until getArTestData or getArESTestData is
		 * called. The pressure key is required, while absent data keys leave the matching string
		 * as it was.
		 */
		@Override
		public void deserialize(String string) throws JSONException {			
			JSONObject json = new JSONObject(string);
			pressure = json.getInt(PRESSURE_KEY);
			
			if (json.has(AR_DATA_KEY)) {
				arDataString = json.getString(AR_DATA_KEY);
			}
			if (json.has(AR_ES_DATA_KEY)) {
				arESDataString = json.getString(AR_ES_DATA_KEY);
			}
		}

		public int getPressure() {
			return pressure;
		}

		public void setPressure(int pressure) {
			this.pressure = pressure;
		}
		
		/**
		 * Parses the stored string on the first call and then clears it, so parsing happens once.
		 * If parsing throws, the exception is dropped and the field stays null. With the string
		 * cleared, later calls also return null.
		 */
		public ARTestData getArTestData() {
			if (arTestData == null && arDataString != null) {
				try {
					arTestData = new ARTestData(arDataString);
				}
				catch(JSONException e) {					
				}
				arDataString = null;
			}
			
			return arTestData;
		}

		/**
		 * Clearing the raw string means that a null set here is not later replaced by previously
		 * stored text through the getter.
		 */
		public void setArTestData(ARTestData arTestData) {
			this.arTestData = arTestData;
			this.arDataString = null;
		}
		
		/**
		 * Works like getArTestData for the external stimulator data, with the same one-time parse.
		 */
		public ARESTestData getArESTestData() {
			if (arESTestData == null && arESDataString !=null) {
				try {
					arESTestData = new ARESTestData(arESDataString);
				} catch (JSONException e) {

				}
				this.arESDataString = null;
			}

			return arESTestData;

		}

		public void setArESTestData(ARESTestData arESTestData) {
			this.arESTestData = arESTestData;
			this.arESDataString = null;
		}
    }
	   
    private ARTestSettings testSettings; 
    private ARExamTestData testData;
    
    public ARExam(long patientId, TestType type,
			int ear, int status, long dateTimeMs,
			ARTestSettings testSettings, ARExamTestData testData) {
		super(patientId, type, ear, status, dateTimeMs);
		this.testSettings = testSettings;
		this.testData = testData;
	}
      	
	/**
	 * Rebuilds an exam from stored strings and always asks the base class to parse the test data
	 * as well.
	 */
	public ARExam(long id, long patientId, int type, int ear,
			int status, long dateTimeMs, String testSettings, String testData) throws JSONException {
        this(id, patientId, type, ear, status, dateTimeMs, testSettings, testData, true);
	}

    public ARExam(long id, long patientId, int type, int ear,
                  int status, long dateTimeMs, String testSettings, String testData, boolean parseTestData) throws JSONException {
        super(id, patientId, type, ear, status, dateTimeMs, testSettings, testData, parseTestData);
    }

	/**
	 * Starts from the private constructor, so optional keys absent from the stored text keep field
	 * defaults such as format 0 and zero step counts.
	 */
	@Override
	protected void parseSettings(String string) throws JSONException {
		testSettings = new ARTestSettings();
		testSettings.deserialize(string);
	}

	@Override
	public String getSettingsString() throws JSONException {
		return testSettings.serialize();
	}
	
	/**
	 * Reads only the pressure and keeps the nested data as text. The nested parse happens on first
	 * access through ARExamTestData.
	 */
	@Override
	protected void parseTestData(String string) throws JSONException {
        testData = new ARExamTestData();
        testData.deserialize(string);
	}

	@Override
	public String getTestDataString() throws JSONException {
		return testData.serialize();
	}

	public ARTestSettings getTestSettings() {
		return testSettings;
	}
	
	public void setTestSettings(ARTestSettings settings) {
		this.testSettings = settings;
	}

	public ARExamTestData getTestData() {
        return testData;
    }

    public void setTestData(ARExamTestData testData) {
        this.testData = testData;
    }
}
