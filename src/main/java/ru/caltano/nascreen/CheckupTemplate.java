/*
 * Serializable bag of public test settings with no behaviour, grouped by the prefixes ABR, AABR,
 * DPOAE, ETF2, AR, DECAY, TYMP and TEOAE, plus the ear and the probe sensitivity.
 */
package ru.caltano.nascreen;

import java.io.Serializable;

import ru.caltano.nascreen.db.ARExam;

public class CheckupTemplate implements Serializable {

	/**
	 * Choices for TEOAE_pass_count.
	 */
	public enum TEOAEPassCount {
		TwoAndLast, Three, Four, Five
	}

	/**
	 * Values that ear takes: EAR_RIGHT is 0 and EAR_LEFT is 1.
	 */
	public static final int EAR_RIGHT = 0;
	public static final int EAR_LEFT = 1;

	public int ear;
	public double probeSensitivity;

	public int ABR_stimulus_count;
	public int ABR_electrode_scheme;
	public int ABR_frequency_value;
	public String ABR_stimulator_type;
	public int ABR_filter_type;
	public int ABR_stimulus_type;
	public boolean ABR_weighted_averaging;
	
	public String AABR_stimulator_type;
	public int AABR_stimulus_type;
	public int AABR_electrode_scheme;
	public int AABR_gain;
	
	public int DPOAE_schemeType;
	/**
	 * Null until assigned; like AR_sequenceItems, it is written out when the template is
	 * serialized.
	 */
	public int[] DPOAE_scheme;
	public int DPOAE_noise_level;
	public int DPOAE_gain_1;
	public int DPOAE_gain_2;
	public int DPOAE_snr;
	public int DPOAE_pass_percent;
	public double DPOAE_max_point_time;

	public int ETF2_leapSize;
	public int ETF2_leapSpeed;

	/**
	 * AR_stimTime, AR_step and the DECAY before and after durations start with the defaults set
	 * here; every other number starts at zero, every boolean at false and every reference at null.
	 */
	public double AR_stimTime = 1.0;

	public int AR_step = 10;

	public ARExam.ARMode AR_mode;
	public int AR_manualStepBeforeCount;
	public int AR_manualStepAfterCount;
	public long AR_contraStimulatorId;
	public boolean AR_enabled;
	public int AR_maxIntensity;
	public double AR_threshold;
	
    /**
     * Serializing the template with non-null items requires ARExam.ARSequenceSettingsItem to be
     * Serializable, or Java throws NotSerializableException.
     */
    public ARExam.ARSequenceSettingsItem[] AR_sequenceItems;
	
	public int DECAY_intensity;
	public int DECAY_stimDuration;
	
	public ARExam.ARStimType  DECAY_stimType;
	public int DECAY_beforeStimDuration = 1;		
	public int DECAY_afterStimDuration = 5;

	public boolean DECAY_ipsi;
	public int DECAY_pressure;

	public int TYMP_max_pass_pressure;
	public double  TYMP_max_pass_compliance;
	public int TYMP_min_pass_pressure;
	public double  TYMP_min_pass_compliance;
	public boolean TYMP_auto_ar_start;
	public int TYMP_signal_freq;
	public int TYMP_start_pressure;
	public int TYMP_stop_pressure;
	public int TYMP_pressure_speed;
	public boolean TYMP_auto_stop;

	public boolean TYMP_evaluate_pass_refer;
	public boolean TEOAE_smart_mode;
	public boolean TEOAE_statistic_mode;
	public int TEOAE_noise_level;
	public int TEOAE_gain;
	public int TEOAE_gain_scale;
	public int TEOAE_snr;
	public int TEOAE_stim_rate;
	public int TEOAE_reproducibility;
	public TEOAEPassCount TEOAE_pass_count;
	public int TEOAE_stimuli_count;
	public int TEOAE_freq_count_index;
	public boolean isShowSyncPeriod;

}
