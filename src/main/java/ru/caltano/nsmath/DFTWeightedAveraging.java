package ru.caltano.nsmath;

import android.util.Log;

/**
 * Усреднение эпох с весами, обратными мощности шума в окрестности целевой частоты (по ДПФ).
 * Без весов эпохи с шумом не ниже порога rejectionTreshold отбрасываются.
 */
public class DFTWeightedAveraging extends WeightedAveraging
{
	private int targetNeighborhoodBegin;
	private int targetNeighborhoodEnd;

	private double[] spectrum; // амплитуды гармоник в окрестности целевой частоты
	
	// суммарная мощность шума по всем эпохам
	private double sumNoisePower;
	private int numOfNoise; // счётчик включённых в сумму

	// номер отсчёта целевой частоты
	private int targetFreqSampleNumber;
	/**
	 * отсчёт частоты сети
	 */
	private int powerLineHarmonicSample;
	private double sumTargetPower;
	private int numOfTarget; // счётчик включённых в сумму
	
	// сумма косинусных компонент на целевой частоте
	private double C;
	// сумма синусных компонент на целевой частоте
	private double S;

	/**
	 * Weighted mode: each epoch gets weight 1 / Pnoise and no epoch is rejected.
	 */
	public DFTWeightedAveraging(int epochLength,
			int targetNeighborhoodBegin, int targetNeighborhoodEnd,
			int powerLineHarmonicSample, int targetFreqSampleNumber)
	{
		super(epochLength);
	
		this.targetNeighborhoodBegin = targetNeighborhoodBegin;
		this.targetNeighborhoodEnd = targetNeighborhoodEnd;
		
		// The array is indexed by absolute bin number, so targetFreqSampleNumber must be below
		// targetNeighborhoodEnd.
		this.spectrum = new double [targetNeighborhoodEnd]; // инициализируются нулями
		
		this.sumNoisePower = 0.0;
		this.numOfNoise = 0;
		
		this.sumTargetPower = 0.0;
		this.numOfTarget = 0;
		this.S = 0.0;
		this.C = 0.0;
		this.powerLineHarmonicSample = powerLineHarmonicSample;
		this.targetFreqSampleNumber = targetFreqSampleNumber;
	}
	
	/**
	 * Rejection mode: an epoch is added with weight 1 only when its mean noise power per bin is
	 * below the threshold.
	 */
	public DFTWeightedAveraging(int epochLength,
			int targetNeighborhoodBegin, int targetNeighborhoodEnd,
			int powerLineHarmonicSample, int targetFreqSampleNumber, double rejectionTreshold)
	{
		super(epochLength);
		
		// Field initializers run before the constructor body, so these assignments override the
		// defaults declared below. The threshold is squared because it is compared with power, not
		// amplitude.
		this.rejectionTreshold = rejectionTreshold * rejectionTreshold;
		this.weighted = false;
		
		this.targetNeighborhoodBegin = targetNeighborhoodBegin;
		this.targetNeighborhoodEnd = targetNeighborhoodEnd;
		
		this.spectrum = new double [targetNeighborhoodEnd]; // инициализируются нулями
		
		this.sumNoisePower = 0.0;
		this.numOfNoise = 0;
		
		this.sumTargetPower = 0.0;
		this.numOfTarget = 0;
		this.S = 0.0;
		this.C = 0.0;
		this.powerLineHarmonicSample = powerLineHarmonicSample;
		this.targetFreqSampleNumber = targetFreqSampleNumber;
	}
	
	// порог отбраковки эпох (хранится в квадрате)
	private double rejectionTreshold = 3E-5;
	private boolean weighted = true;

	
	@Override
	public double [] Recalc(double[] newEpoch)
	{
		double weight;
			
		int length = newEpoch.length;

		this.epochsCount += 1;
		
		// спектр окрестности целевой частоты без гармоники сети
		for(int i = targetNeighborhoodBegin; i < targetNeighborhoodEnd; ++i)
		{
			if(i == powerLineHarmonicSample)
				continue;
			
			NSDFT.NSDFT_result_double res = NSDFT.dft(newEpoch, length, i);
			// Single-sided amplitude of bin i: 2 * |X| / N.
			spectrum[i] = 2.0 * Math.hypot(res.sinus, res.cosinus) / length;
			numOfNoise += 1;
			
			if(i == targetFreqSampleNumber)
			{
				// Components are summed with their sign, so phase-locked responses grow across
				// epochs while random phases cancel.
				C += 2.0 * res.cosinus / length;
				S += 2.0 * res.sinus / length;
				numOfTarget += 1;
				Log.d("AABR", "F = " + i + "c = " + 2.0 * res.cosinus / length + " C = " + C);
				Log.d("AABR", "s = " + 2.0 * res.sinus / length + " S = " + S);
			}
		}
		
		// шум - энергия окрестности без целевой частоты
		double targetAmplitude =this.spectrum[targetFreqSampleNumber];
		double targetEnergy = targetAmplitude * targetAmplitude;
		
		double Pnoise = NSMath.Energy(spectrum, targetNeighborhoodBegin, 
				targetNeighborhoodEnd - targetNeighborhoodBegin) - targetEnergy;
		// Removes the target bin, which the loop counted as a noise bin.
		numOfNoise -= 1;
		
		
		/**
		 * если гармоника сети попадает в окрестность - она тоже исключается из шума
		 */
		if(powerLineHarmonicSample >= targetNeighborhoodBegin && powerLineHarmonicSample < targetNeighborhoodEnd)
		{
			Pnoise -= spectrum[powerLineHarmonicSample] * spectrum[powerLineHarmonicSample];
		}
		
		sumNoisePower += Pnoise;
		
		if(weighted)
		{
			// A Pnoise of zero gives an infinite weight. Example: Pnoise 0.5 and 2 give weights 2
			// and 0.5, so the first epoch carries 80% of the mean.
			weight = 1.0 / Pnoise;
			weights.add(weight);
			sumWeights += weight;
			
			for(int i = 0; i < length; ++i)
			{
				sumTrace[i] += newEpoch[i] / Pnoise;
				
				resultTrace[i] = sumTrace[i] / sumWeights;
			}
		}
		else
		{
			// A rejected epoch still raises epochsCount and sumNoisePower but leaves weights and
			// resultTrace unchanged.
			if(Pnoise / (targetNeighborhoodEnd - targetNeighborhoodBegin - 1) < rejectionTreshold)
			{
				weights.add(1.0);
				sumWeights += 1.0;
				
				for(int i = 0; i < length; ++i)
				{
					sumTrace[i] += newEpoch[i];
					
					resultTrace[i] = sumTrace[i] / sumWeights;
				}
			}
		}
		
		return resultTrace;
	}
	/**
	 * возвращает средний шум или -1, если шум ещё не накоплен
	 */
	public double getNoise()
	{
		if(numOfNoise < 1)
			return -1.0;
		
		// numOfNoise counts bins over all epochs, so this is mean noise power per bin.
		return sumNoisePower / numOfNoise;
	}
	/**
	 * число степеней свободы шума
	 */
	public int getNoiseFreedom()
	{
		// Each bin has a sine and a cosine part, hence the factor 2.
		return (numOfNoise - 1) * 2;
	}

	public double getTarget()
	{
		if(numOfTarget < 1)
			return 0.0;
		
		// Power of the coherent sum divided by the number of contributing epochs; 0 before any
		// epoch.
		return (C * C + S * S) / numOfTarget;
	}
}
