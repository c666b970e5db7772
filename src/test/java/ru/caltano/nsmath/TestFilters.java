/*
 * Android unit tests for the filter classes, all at a 250 Hz sampling rate. Helpers synthesise
 * single-channel sine or constant signals and run them through a filter with Filters.doFilter. The
 * output is then measured in one of three ways: its overall range, the spread of neighbouring
 * peak-to-peak swings together with an average period, or the first sample at or below a
 * threshold. Each filter is built lazily from fixed coefficients and kept in a field. The tests
 * check that a highpass passes 10 Hz and removes a constant, that an FIR stopband blocks 50 Hz but
 * passes 35 and 5 Hz, and that a three-group lowpass reduces 45 Hz.
 */
package ru.caltano.nsmath;

import android.test.AndroidTestCase;

import java.util.Arrays;

import junit.framework.Assert;

public class TestFilters extends AndroidTestCase {
	/**
	 * Each field is null until its getter first builds the filter; later calls on the same test
	 * instance return the same object.
	 */
	private MultiChannelIIRFilter	iir_highpass;
	private MultiChannelFIRFilter	fir_stopband;
	private MultiStageIIRFilter		iir_multistage_lp;
	
	private class PeakToPeakMeasurementResult {
		public float min;
		public float max;
		public float period;
		
		public PeakToPeakMeasurementResult(float aMin, float aMax, float aPeriod)
		{
			super();
			
			min = aMin;
			max = aMax;
			period = aPeriod;
		}
	}
	
	/**
	 * Создаёт массив-заполнитель, заполняет его "тестовым сигналом" - синусоидой с заданными
	 * характеристиками.
	 * 
	 * @param len	 длина массива в точках
	 * @param samp_freq частота дискретизации
	 * @param test_freq частота синусоиды
	 * @param amplitude амплитуда сигнала
	 */
	
	private float[][] generateSinusTestSignal(int len, double samp_freq, double test_freq, double amplitude)
	{
		float data[][] = new float[1][];
		data[0] = new float[len];

		// Phase step per sample. For 10 Hz at 250 Hz it is 2π/25, giving one full cycle every 25
		// samples.
		double k = (2*Math.PI * test_freq/samp_freq);
		
		for(int i=0; i < len; i++)
		{
			data[0][i] = (float)(amplitude * Math.sin(i*k));
		}
		
		return data;
	}
	private float[][] generateFlatTestSignal(int len, float amplitude)
	{
		float data[][] = new float[1][];
		
		data[0] = new float[len];
		
		Arrays.fill(data[0], amplitude);
		return data;
	}
	/**
	 *	Функция возвращает "наблюдаемую" амплитуду сигнала - расстояние между max и min.
	 *	
	 *	@param  data		массив с данными
	 *	@param	start_from	позиция, с которой начинать анализ
	 *	@return "наблюдаемую" амплитуду сигнала
	 */
	private float measureAmplitude(float[] data, int start_from)
	{
		float max;
		float min;
		
		// start_from must be a valid index; the range covers start_from through the end of the
		// array.
		min = max = data[start_from];
		
		for(int i=start_from+1; i < data.length; i++)
		{
			if(data[i] < min) min = data[i];
			if(data[i] > max) max = data[i];
		}
		
		return (max-min);
	}
	/**
	 * Вычисляет минимальный и максимальный размах между соседними пиками сигнала
	 * и средний период.
	 * 
	 * @param data			массив с данными
	 * @param start_from 	смещение от начала массива
	 * @return минимальный и максимальный размах и период сигнала
	 */
	
	private PeakToPeakMeasurementResult measurePeakToPeakAmplitude(float[] data, int start_from)
	{
		float	min_p2p = 0;
		float	max_p2p = 0;
	
		float	curr;
		float	prev_peak=0;
		
		// Starts at 0, so the very first comparison always counts as a direction change even
		// though it is not a real peak.
		int		prev_dir = 0;
		int		count_peaks = 0;
		
		curr = data[start_from];

		for(int i = start_from+1; i < data.length; i++)
		{
			int dir;
			
			// Equal neighbouring samples count as falling, so a flat stretch does not register as
			// extra turns.
			if(data[i] > curr) dir = 1;
			else dir = -1;
			
			if(dir != prev_dir)
			{
				float p2p;

				count_peaks++;
				// The first two counted turns are skipped for swing measurement, because the first
				// one is the artificial start and has no earlier peak to pair with.
				if(count_peaks > 2)
				{
					p2p = Math.abs(prev_peak - curr);
					
					if(p2p > max_p2p) max_p2p = p2p;
					if(p2p < min_p2p) min_p2p = p2p;
					
					// min_p2p starts at 0 and could never rise. It is therefore reset to the first
					// measured swing, which at this point equals max_p2p.
					if(count_peaks == 3)
						min_p2p = max_p2p;
				}
				prev_peak = curr;
				prev_dir = dir;						
			}
			
			curr = data[i];
		}
		
		// Turning points alternate between maxima and minima, giving two per period. For example,
		// 41 counted turns over 480 samples give 2·480/40 = 24 samples per period.
		return new PeakToPeakMeasurementResult(
				min_p2p, 
				max_p2p, 
				((2.0f*(data.length-start_from))/(count_peaks-1)));
	}
	/**
	 *	Функция ищет первую точку, которая "разрежёт" сигнал линией y=threshold.
	 *	
	 *	@param  data		данные для поиска
	 *	@param	threshold	уровень, линия которого ищется 
	 *	@return позицию, где первый раз сигнал оказался не больше порога
	 */
	private int seek(float[] data, float threshold)
	{
		int i = 0;
		// Returns data.length if no sample is at or below the threshold.
		while((i < data.length) && (data[i] > threshold)) { i++; }
		
		return i;
	}
	
	private MultiChannelIIRFilter getIIR_HP_Filter()
	{
		if(iir_highpass != null) return iir_highpass;
		else {
			double b[] = { 0.9930809928456117, 
						   -1.9861619856912234, 
						   0.9930809928456117};
			double a[] = { -1.9861141124570896,
						   0.9862098589230338 };
			iir_highpass = new MultiChannelIIRFilter(1, a, b);
			
			return iir_highpass;
		}
	}
	
	private MultiStageIIRFilter get_IIR_lp_filter()
	{
		if(iir_multistage_lp != null) return iir_multistage_lp;
		else {
			// Nine numerator and six feedback values, split into three groups of three and two,
			// matching the 3 passed to MultiStageIIRFilter.
			double b[] = 
			{
			0.1506447496341119, 0.3012894992682238, 0.1506447496341119,
			0.1506447496341119, 0.1506447496341119, 0.0,
			0.1506447496341119, 0.3012894992682238, 0.1506447496341119
			};
			
			double a[] = 
			{	-1.0348146404597391,
				0.7794599263379766,
				-1.1078176113233178,
				0.4709380540227366,
				-0.5954130834340887,
				0.0	
			};
			
			iir_multistage_lp = new MultiStageIIRFilter(1, 3, a, b);
		}
		
		return iir_multistage_lp;
	}
	
	private MultiChannelFIRFilter getFIR_Stopband_Filter()
	{
        if (fir_stopband != null) {
            return fir_stopband;
        } else {
			double coeffs[] = 
			{	
			0.02712561515097742, 0.00019195886220685975, -0.0009198194256431869,
			-0.0009159496166174781, 0.00018761291903684059, 0.000848373989470104, 0.00017570910226440747,
			-0.0008528282205335563, -0.000826120272056518, 0.00014625837553872465, 0.0006796738873422432,
			0.00011561897244052825, -0.0006639956784484208, -0.0006115847987793351, 5.61599345965018e-05,
			0.00035537770579379096, 6.6248104495301755e-06, -0.00034772262089965246, -0.00026736221686146834,
			-8.17950687008566e-05, -0.00013186955901482776, -0.00015365222410655607, 0.00010353294135929364,
			0.00021052308808367043, -0.00027345876844218946, -0.0007859670117616335, -0.00036395061494128776,
			0.0006901730066272406, 0.0008228414442980959, -0.0005164957155459763, -0.0016052173518301006,
			-0.0006251322061112943, 0.0014085632316696089, 0.0015676291050397012, -0.0008063291207937437,
			-0.002583495276678729, -0.0009375043177162593, 0.002253757705670726, 0.0024379923347054165,
			-0.0011452634896381728, -0.003709920061599149, -0.0012918983116834897, 0.003217106901171038,
			0.003421662393283788, -0.0015270868245313202, -0.004982039586745737, -0.0017068684312098782,
			0.004278795696125038, 0.004461647568480289, -0.0019453186502587669, -0.006353032867910607,
			-0.0021285548077204924, 0.005426781439867696, 0.005669733273739462, -0.002398254649402039,
			-0.007836822514656066, -0.002586986591077854, 0.006641945271294557, 0.006890038350716547,
			-0.002868534820312199, -0.009362262556915019, -0.0030592636930054577, 0.00789093376528391,
			0.008142569905240768, -0.00334899011864944, -0.010919102588622331, -0.0035411760896576975,
			0.009155060018830362, 0.009408145027419854, -0.003830655904094908, -0.012479212993189992,
			-0.004022034006575166, 0.01041108928462972, 0.010658261213981595, -0.00430530697701672,
			-0.014004887774427044, -0.004489255046258595, 0.011626548982196417, 0.011860866959636387,
			-0.004759984367273534, -0.015456510825777989, -0.0049323110214631915, 0.01276705942383437,
			0.012984963453369368, -0.005179045025898762, -0.016797653133365658, -0.005341640826306259,
			0.013809425055147772, 0.014000249904092033, -0.00556154656698869, -0.017996671169480463,
			-0.005699058133595261, 0.014726006509461985, 0.014893039495357661, -0.005882313824423782,
			-0.01901969717767474, -0.0059952475928954935, 0.015491700138498876, 0.01562314749599215,
			-0.006155355437251278, -0.01984380831436339, -0.006245279948578663, 0.016091040529876543,
			0.01619077904206003, -0.006356673656628334, -0.020449856182044323, -0.00641723920676781,
			0.016504769114184095, 0.016564071652806295, -0.006485541354209935, -0.02081589052799366,
			-0.0065147469904895654, 0.016722957934261387, 0.016742079498274755, -0.0065381221313100665,
			0.9790622189111804, -0.0065381221313100665, 0.016742079498274755, 0.016722957934261387,
			-0.0065147469904895654, -0.02081589052799366, -0.006485541354209935, 0.016564071652806295,
			0.016504769114184095, -0.00641723920676781, -0.020449856182044323, -0.006356673656628334,
			0.01619077904206003, 0.016091040529876543, -0.006245279948578663, -0.01984380831436339,
			-0.006155355437251278, 0.01562314749599215, 0.015491700138498876, -0.0059952475928954935,
			-0.01901969717767474, -0.005882313824423782, 0.014893039495357661, 0.014726006509461985,
			-0.005699058133595261, -0.017996671169480463, -0.00556154656698869, 0.014000249904092033,
			0.013809425055147772, -0.005341640826306259, -0.016797653133365658, -0.005179045025898762,
			0.012984963453369368, 0.01276705942383437, -0.0049323110214631915, -0.015456510825777989,
			-0.004759984367273534, 0.011860866959636387, 0.011626548982196417, -0.004489255046258595,
			-0.014004887774427044, -0.00430530697701672, 0.010658261213981595, 0.01041108928462972,
			-0.004022034006575166, -0.012479212993189992, -0.003830655904094908, 0.009408145027419854,
			0.009155060018830362, -0.0035411760896576975, -0.010919102588622331, -0.00334899011864944,
			0.008142569905240768, 0.00789093376528391, -0.0030592636930054577, -0.009362262556915019,
			-0.002868534820312199, 0.006890038350716547, 0.006641945271294557, -0.002586986591077854,
			-0.007836822514656066, -0.002398254649402039, 0.005669733273739462, 0.005426781439867696,
			-0.0021285548077204924, -0.006353032867910607, -0.0019453186502587669, 0.004461647568480289,
			0.004278795696125038, -0.0017068684312098782, -0.004982039586745737, -0.0015270868245313202,
			0.003421662393283788, 0.003217106901171038, -0.0012918983116834897, -0.003709920061599149,
			-0.0011452634896381728, 0.0024379923347054165, 0.002253757705670726, -0.0009375043177162593,
			-0.002583495276678729, -0.0008063291207937437, 0.0015676291050397012, 0.0014085632316696089,
			-0.0006251322061112943, -0.0016052173518301006, -0.0005164957155459763, 0.0008228414442980959,
			0.0006901730066272406, -0.00036395061494128776, -0.0007859670117616335, -0.00027345876844218946,
			0.00021052308808367043, 0.00010353294135929364, -0.00015365222410655607, -0.00013186955901482776,
			-8.17950687008566e-05, -0.00026736221686146834, -0.00034772262089965246, 6.6248104495301755e-06,
			0.00035537770579379096, 5.61599345965018e-05, -0.0006115847987793351, -0.0006639956784484208,
			0.00011561897244052825, 0.0006796738873422432, 0.00014625837553872465, -0.000826120272056518,
			-0.0008528282205335563, 0.00017570910226440747, 0.000848373989470104, 0.00018761291903684059,
			-0.0009159496166174781, -0.0009198194256431869, 0.00019195886220685975, 0.02712561515097742};

			fir_stopband = new MultiChannelFIRFilter(1, coeffs);
			return fir_stopband;
		}		
	}
	
	public void testIIR_highpass_passes_high_freq() throws Throwable {
		final float freq = 10;
		// Amplitude 100 gives a 200 peak-to-peak input.
		float[][] test_data = generateSinusTestSignal(500, 250, (int)freq, 100);
		MultiChannelIIRFilter f = getIIR_HP_Filter();
		float[][] filtered = Filters.doFilter(f, test_data);
		
		// первые несколько (10-20 точек), не будем рассматривать, это
		// "раскачка" фильтра
		
		PeakToPeakMeasurementResult res = measurePeakToPeakAmplitude(filtered[0], 20);

		// Each neighbouring swing after the first 20 samples must stay within 195–205, i.e. within
		// about 2.5% of the 200 input swing.
		Assert.assertTrue((res.min) > 195 && res.max < 205);
	}
	// фильтр не должен пропускать постоянку.
	public void testIIR_highpass_stops_flatline() throws Throwable {
		float flat_level = 100.0f;
		float[][] test_data = generateFlatTestSignal(500, flat_level);
		MultiChannelIIRFilter f = getIIR_HP_Filter();

        final float[][] filtered = Filters.doFilter(f, test_data);
		
		final int trim_level = 66;
		
		// A constant 100 input should decay in the output. The first sample at or below 66 must
		// come before index 35; if none ever does, seek returns 500 and the test fails.
		int start_seek = seek(filtered[0], trim_level);
		
		Assert.assertTrue(start_seek < 35);
	}
    
	public void testFIR_stopband_stops_freq() throws Throwable {
		float freq = 50;
		
		float[][] test_data = generateSinusTestSignal(1000, 250, freq, 20);
		MultiChannelFIRFilter f = getFIR_Stopband_Filter();

        float[][] filtered = Filters.doFilter(f, test_data);
		// The first 230 output samples are ignored so that the filter's start-up is not measured.
		float amp = measureAmplitude(filtered[0], 230);
		
		// The input swing is 40, so a remaining range under 0.040 means at least a thousandfold
		// reduction at 50 Hz.
		Assert.assertTrue(amp < 0.040);
	}
	
	public void testFIR_stopband_passes_good_freq() throws Throwable {
		float freq = 35;
		
		float[][] test_data = generateSinusTestSignal(1000, 250, freq, 20);
		MultiChannelFIRFilter f = getFIR_Stopband_Filter();
		float[][] filtered = Filters.doFilter(f, test_data);
		PeakToPeakMeasurementResult res = measurePeakToPeakAmplitude(filtered[0], 230);
		
		// Both the smallest and largest swing must stay within 1 of the 40 input swing, so 35 Hz
		// passes nearly unchanged.
		Assert.assertTrue((res.min) > 39 && res.max < 41);	
	}
	public void testFIR_stopband_passes_good_freq2() throws Throwable {
		float freq = 5;
		
		float[][] test_data = generateSinusTestSignal(1000, 250, freq, 20);
		MultiChannelFIRFilter f = getFIR_Stopband_Filter();

		float[][] filtered = Filters.doFilter(f, test_data);
		PeakToPeakMeasurementResult res = measurePeakToPeakAmplitude(filtered[0], 230);
		
		// Same bound as the 35 Hz case, applied at 5 Hz.
		Assert.assertTrue((res.min) > 39 && res.max < 41);	
	}
	
	
	public void testIIR_lp_stops_high_freq() throws Throwable {
		float freq = 45;
		float[][] test_data = generateSinusTestSignal(500, 250, freq, 20);
		MultiStageIIRFilter f = get_IIR_lp_filter();
		float[][] out = Filters.doFilter(f, test_data);

		PeakToPeakMeasurementResult res = measurePeakToPeakAmplitude(out[0], 100);
		
		// The 40 input swing must come out between 7.5 and 9 throughout the measured part.
		Assert.assertTrue(res.min > 7.5 && res.max < 9);
		// A 45 Hz sine at 250 Hz repeats every 250/45 ≈ 5.56 samples, so the measured period must
		// fall between 5.5 and 5.6.
		Assert.assertTrue(res.period > 5.5 && res.period < 5.6);
	}
}
