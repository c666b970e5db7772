/*
 * Convolves sample arrays with a tap array set by SetKIHArray and keeps only outputs whose window
 * lies wholly inside the input. While no taps are set, the methods return null, or false for those
 * that write into a destination. DoFilter(double[]) and DoFilterPeakRemove use sample i and the
 * N-1 samples before it. The other forms use the N samples before i and give one output fewer.
 * DoFilterWithDecimate first averages groups of four samples.
 */
package ru.caltano.nsmath;

import java.nio.BufferOverflowException;

public class NSKIHFilters {
	private double[] kih_array;
	private int KIHFilterSize = 0;

	/**
	 * The taps are copied, so later changes to the caller's array have no effect; an empty array
	 * turns filtering off.
	 */
	public void SetKIHArray(double[] array) {
		kih_array = new double[array.length];
		KIHFilterSize = array.length;
		System.arraycopy(array, 0, kih_array, 0, array.length);
	}

	public double[] DoFilterWithDecimate(double[] array) {
		double[] tCurve;
		int i;
		if (KIHFilterSize == 0)
			tCurve = null;
		else {
			int size = array.length;
			int tSize = 0;
			// Rounds up: 10 samples give 3 groups of 4, 4 and 2, and the last is averaged over its
			// own count.
			if (size % 4 != 0)
				tSize = size / 4 + 1;
			else
				tSize = size / 4;
			double tArray[] = new double[tSize];
			// There must be at least KIHFilterSize groups, or the array size is negative and
			// allocation throws.
			tCurve = new double[tSize - KIHFilterSize];
			int count;
			for (i = 0; i < tSize; i++) {
				count = size - i * 4;
				if (count > 4)
					count = 4;
				tArray[i] = NSMath.PartialSumOfArray(array, i * 4,
						count) / count;
			}
			double sum;
			for (i = KIHFilterSize; i < tSize; i++) {
				sum = 0;
				for (int j = 0; j < KIHFilterSize; j++)
					sum += kih_array[j] * tArray[i - j - 1];
				tCurve[i - KIHFilterSize] = sum;
			}
		}
		return tCurve;

	}

	public double[] DoFilter(double[] array) {
		double[] tCurve;
		int i;
		if (KIHFilterSize == 0)
			tCurve = null;
		else {
			int size = array.length;
			// With 5 samples and 3 taps this gives 3 outputs, the first being k0*a[2] + k1*a[1] +
			// k2*a[0].
			tCurve = new double[size - KIHFilterSize + 1];
			double sum;
			for (i = KIHFilterSize - 1; i < size; i++) {
				sum = 0.0;
				for (int j = 0; j < KIHFilterSize; j++)
					sum += kih_array[j] * array[i - j];
				tCurve[i - KIHFilterSize + 1] = sum;
			}
		}
		return tCurve;
	}

	public double[] DoFilterPeakRemove(double[] array) {
		double[] tCurve;
		int i;
		if (KIHFilterSize == 0)
			tCurve = null;
		else {
			int size = array.length;
			tCurve = new double[size - KIHFilterSize + 1];

			double sum;
			double temp;
			double[] mas = new double[KIHFilterSize];

			for (i = KIHFilterSize - 1; i < size; i++) {
				sum = 0;
				// mas holds array[i-N+1..i], so mas[N-1-j] is array[i-j], the same alignment as
				// DoFilter(double[]).
				System.arraycopy(array, i - KIHFilterSize + 1, mas, 0,
						KIHFilterSize);
				double M = NSMath.AverageOfArray(mas);
				double sigma = Math.sqrt(NSMath.Dispersion(mas));
				// Убираем выбросы дальше 3 сигм от среднего
				for (int j = 0; j < KIHFilterSize; j++) {
					temp = mas[KIHFilterSize - j - 1];
					// The outlier is replaced only in this sum; mas is a copy, so the input array
					// is left as it was.
					if (Math.abs(temp - M) > 3 * sigma)
						temp = M;
					sum += kih_array[j] * temp;
				}
				tCurve[i - KIHFilterSize + 1] = sum;
			}
		}

		return tCurve;
	}

	public double[] DoFilter(long[] array) {
		double sum;
		double[] tCurve;
		int i;
		if (KIHFilterSize == 0)
			tCurve = null;
		else {
			int size = array.length;
			tCurve = new double[size - KIHFilterSize];
			// Output k uses array[k..k+N-1] but not sample i, so size samples give size-N values.
			for (i = KIHFilterSize; i < size; i++) {
				sum = 0.0;
				for (int j = 0; j < KIHFilterSize; j++)
					sum += kih_array[j] * array[i - j - 1];
				tCurve[i - KIHFilterSize] = sum;
			}
		}
		return tCurve;
	}

	public double[] DoFilter(int[] array) {
		return DoFilter(array, 0, array.length);
	}
	
	public double[] DoFilter(int[] array, int startIndex, int count) {
		double[] tCurve;
		if (KIHFilterSize == 0)
			tCurve = null;
		else {
			int size = count;
			tCurve = new double[size - KIHFilterSize];
			if(!DoFilter(array, startIndex, count, tCurve))tCurve=null;
		}
		return tCurve;
	}
	
	public boolean DoFilter(int[] array, int startIndex, int count, double[] destination) {
		double sum;
		int i;
		boolean done = false;
		if (KIHFilterSize != 0) {
			int size = count;
			// destination may be longer; only its first count-KIHFilterSize entries are written.
			if(destination.length<size - KIHFilterSize) throw new BufferOverflowException();
			for (i = KIHFilterSize; i < size; i++) {
				sum = 0.0;
				for (int j = 0; j < KIHFilterSize; j++)
					sum += kih_array[j] * array[i - j - 1+startIndex];
				destination[i - KIHFilterSize] = sum;
			}
			done=true;
		}
		return done;
	}
	
	public boolean DoFilter(long[] array, int startIndex, int count, long[] destination) {
		double sum;
		int i;
		boolean done = false;
		if (KIHFilterSize != 0) {
			int size = count;
			if(destination.length<size - KIHFilterSize) throw new BufferOverflowException();
			for (i = KIHFilterSize; i < size; i++) {
				sum = 0.0;
				for (int j = 0; j < KIHFilterSize; j++)
					sum += kih_array[j] * array[i - j - 1+startIndex];
				// The double sum is cast to long, which drops any fraction toward zero.
				destination[i - KIHFilterSize] =  (long) sum;
			}
			done=true;
		}
		return done;
	}
	
	public boolean DoFilter(double[] array, int startIndex, int count, double[] destination) {
		double sum;
		int i;
		boolean done = false;
		if (KIHFilterSize != 0) {
			int size = count;
			if(destination.length<size - KIHFilterSize) throw new BufferOverflowException();
			for (i = KIHFilterSize; i < size; i++) {
				sum = 0.0;
				for (int j = 0; j < KIHFilterSize; j++)
					sum += kih_array[j] * array[i - j - 1+startIndex];
				destination[i - KIHFilterSize] = sum;
			}
			done=true;
		}
		return done;
	}
	
	public boolean DoFilter(float[] array, int startIndex, int count, float[] destination) {
		double sum;
		int i;
		boolean done = false;
		if (KIHFilterSize != 0) {
			int size = count;
			if(destination.length<size - KIHFilterSize) throw new BufferOverflowException();
			for (i = KIHFilterSize; i < size; i++) {
				sum = 0.0;
				for (int j = 0; j < KIHFilterSize; j++)
					sum += kih_array[j] * array[i - j - 1+startIndex];
				// The sum stays in double and is narrowed to float only when stored.
				destination[i - KIHFilterSize] = (float) sum;
			}
			done=true;
		}
		return done;
	}
}
