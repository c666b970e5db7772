/*
 * Static numeric helpers for sampled data. They cover min, max, sum and average over whole arrays
 * or index windows, RMS with optional mean removal, peak-to-peak range, Pearson correlation,
 * population variance, energy and L2 norm, and decibel conversion against a 2e-5 reference. They
 * also include an F-distribution CDF and F-ratio statistics that compare the variance of an
 * averaged trace over a band with the variance of noise points. Higher methods build on lower
 * ones: GetRMS uses AverageOfArray, which uses SumOfArray; windowed Dispersion uses windowed
 * AverageOfArray; the Fsp methods use Dispersion. The class keeps no state between calls; only
 * removeDC and the three-argument Difference overloads write into caller arrays.
 */
package ru.caltano.nsmath;

import android.util.Log;

import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Arrays;

public class NSMath
{

	// METHODS

	public static int Min(int a, int b)
	{
		return Math.min(a, b);
	}

	public static int Max(int a, int b)
	{
		return Math.max(a, b);
	}

    /**
     * Returns the index of the first element with the largest absolute value, because the strict <
     * keeps the earlier index on a tie. For example {3, -5, 5} gives 1. The array must be
     * non-empty, since arr[0] is read first.
     */
    public static int MaxAbsPosition(int[] arr)
    {
        int maxPos = 0;
        int maxAbs = Math.abs(arr[0]);
        for (int i = 1; i < arr.length; i++)
        {
            int current = Math.abs(arr[i]);
            if (maxAbs < current)
            {
                maxAbs = current;
                maxPos = i;
            }
        }
        return maxPos;
    }

	public static double Min(double a, double b)
	{
        return Math.min(a, b);
	}

	public static double Max(double a, double b)
	{
        return Math.max(a, b);
	}

    /**
     * Linear scan seeded with the first element; an empty array throws
     * ArrayIndexOutOfBoundsException at arr[0].
     */
    public static int MinArray(int[] arr)
    {
        int m = arr[0];
        for (int i = 1; i < arr.length; i++)
        {
            if (m > arr[i])
            {
                m = arr[i];
            } // if
        } // for
        return m;
    }

    /**
     * Scans the window [position, position + length), clipped at the array end: with length 5,
     * position 3 and length 10, only indices 3 and 4 are checked. arr[position] is read even when
     * length is 0 or negative, so position must be a valid index.
     */
    public static int MinArray(int[] arr, int position, int length)
    {
        int m = arr[position];
        for (int i = position + 1; i < Math.min(arr.length, position + length); i++)
        {
            if (m > arr[i])
            {
                m = arr[i];
            } // if
        } // for
        return m;
    }

    /**
     * Same scan as the int version; the array must be non-empty.
     */
    public static long MinArray(long[] arr)
    {
        long m = arr[0];
        for (int i = 1; i < arr.length; i++)
        {
            if (m > arr[i])
            {
                m = arr[i];
            } // if
        } // for
        return m;
    }

    public static int MaxArray(int[] arr)
    {
        int m = arr[0];
        for (int i = 1; i < arr.length; i++)
        {
            if (m < arr[i])
            {
                m = arr[i];
            } // if
        } // for
        return m;
    }

    /**
     * Window rules match the ranged MinArray: the end is clipped to arr.length, and arr[position]
     * is always the starting value.
     */
    public static int MaxArray(int[] arr, int position, int length)
    {
        int m = arr[position];
        for (int i = position + 1; i < Math.min(arr.length, position + length); i++)
        {
            if (m < arr[i])
            {
                m = arr[i];
            } // if
        } // for
        return m;
    }

    /**
     * Any comparison with NaN is false, so a NaN after the first element never replaces m, while a
     * NaN at position is returned.
     */
    public static float MaxArray(float[] arr, int position, int length)
    {
        float m = arr[position];
        for (int i = position + 1; i < Math.min(arr.length, position + length); i++)
        {
            if (m < arr[i])
            {
                m = arr[i];
            } // if
        } // for
        return m;
    }

    public static double MaxArray(double[] arr, int position, int length)
    {
        double m = arr[position];
        for (int i = position + 1; i < Math.min(arr.length, position + length); i++)
        {
            if (m < arr[i])
            {
                m = arr[i];
            } // if
        } // for
        return m;
    }

    public static long MaxArray(long[] arr)
    {
        long m = arr[0];
        for (int i = 1; i < arr.length; i++)
        {
            if (m < arr[i])
            {
                m = arr[i];
            } // if
        } // for
        return m;
    }

    /**
     * If arr[0] is NaN, every m > arr[i] test is false and NaN is returned.
     */
    public static double MinArray(double[] arr)
    {
        double m = arr[0];
        for (int i = 1; i < arr.length; i++)
        {
            if (m > arr[i])
            {
                m = arr[i];
            } // if
        } // for
        return m;
    }

    public static double MaxArray(double[] arr)
    {
        double m = arr[0];
        for (int i = 1; i < arr.length; i++)
        {
            if (m < arr[i])
            {
                m = arr[i];
            } // if
        } // for
        return m;
    }

    public static float MinArray(float[] arr)
    {
        float m = arr[0];
        for (int i = 1; i < arr.length; i++)
        {
            if (m > arr[i])
            {
                m = arr[i];
            } // if
        } // for
        return m;
    }

    public static float MaxArray(float[] arr)
    {
        float m = arr[0];
        for (int i = 1; i < arr.length; i++)
        {
            if (m < arr[i])
            {
                m = arr[i];
            } // if
        } // for
        return m;
    }

    /**
     * The int accumulator wraps around silently when the total leaves the int range.
     */
    public static int SumOfArray(int[] arr)
    {
        int ret = 0;
        for (int i = 0; i < arr.length; i++)
        {
            ret += arr[i];
        }
        return ret;
    }

    /**
     * Sums from startIndex to the end; a startIndex at or past arr.length gives 0, and a negative
     * one throws.
     */
    public static int SumOfArray(int[] arr, int startIndex)
    {
        int ret = 0;
        for (int i = startIndex; i < arr.length; i++)
        {
            ret += arr[i];
        }
        return ret;
    }

    /**
     * Accumulates in float and casts to int, which truncates toward zero: elements 1.5 and 1.2
     * give 2.7, returned as 2.
     */
    public static int SumOfArray(float[] arr, int startIndex)
    {
        float ret = 0;
        for (int i = startIndex; i < arr.length; i++)
        {
            ret += arr[i];
        }
        return (int) ret;
    }

    /**
     * Double accumulator that keeps the fractional part; AverageOfArray(float[], int) divides this
     * sum.
     */
    private static double sumFrom(float[] arr, int startIndex)
    {
        double ret = 0;
        for (int i = startIndex; i < arr.length; i++)
        {
            ret += arr[i];
        }
        return ret;
    }

    public static double SumOfArray(double[] arr)
    {
        double ret = 0;
        for (int i = 0; i < arr.length; i++)
        {
            ret += arr[i];
        }
        return ret;
    }

    /**
     * Sums the window [startIndex, endIndex), end exclusive, after clamping startIndex up to 0 and
     * endIndex down to arr.length. With length 4, start -2 and end 10, indices 0 to 3 are summed.
     * When endIndex <= startIndex, checked before clamping, the result is 0.
     */
    public static double SumOfArray(double[] arr,
                                    int startIndex,
                                    int endIndex)
    {
        double ret = 0;
        if (endIndex > startIndex)
        {
            if (startIndex < 0) { startIndex = 0; }
            if (endIndex > arr.length) { endIndex = arr.length; }

            if (arr.length != 0)
            {
                ret = 0;
                for (int i = startIndex; i < endIndex; i++)
                    ret += arr[i];
            }
        }
        return ret;
    }

    public static float SumOfArray(float[] arr)
    {
        float ret = 0;
        for (int i = 0; i < arr.length; i++)
        {
            ret += arr[i];
        }
        return ret;
    }

    /**
     * An empty array gives 0 rather than dividing by zero. The cast before dividing keeps the
     * fraction, so {1, 2} gives 1.5.
     */
    public static double AverageOfArray(int[] arr)
    {
        if (arr.length == 0)
            return 0;
        else
            return (double) SumOfArray(arr) / arr.length;
    }

    /**
     * Divides by the count of elements from startIndex onward; the sum itself is taken in int.
     */
    public static double AverageOfArray(int[] arr, int startIndex)
    {
        if (arr.length == 0)
            return 0;
        else
            return (double) SumOfArray(arr, startIndex) / (arr.length - startIndex);
    }

    /**
     * Divides the double sum from sumFrom, so the fractional parts of the elements are kept.
     */
    public static double AverageOfArray(float[] arr, int startIndex)
    {
        if (arr.length == 0)
            return 0;
        else
            return sumFrom(arr, startIndex) / (arr.length - startIndex);
    }

    public static double AverageOfArray(double[] arr)
    {
        if (arr.length == 0)
            return 0;
        else
            return SumOfArray(arr) / arr.length;
    }

    /**
     * Divides by the count of the clamped window. With length 4, start 1 and end 10, endIndex
     * becomes 4 and the divisor is 3.
     */
    public static double AverageOfArray(double[] arr,
                                       int startIndex,
                                       int endIndex)
    {
        double ret = 0;
        if (endIndex > startIndex)
        {
            if (startIndex < 0) { startIndex = 0; }
            if (endIndex > arr.length) { endIndex = arr.length; }
            if (arr.length != 0)
                ret = SumOfArray(arr, startIndex, endIndex) / (endIndex - startIndex);
        }
        return ret;
    }

    /**
     * A float sum divided by an int length gives a float result.
     */
    public static float AverageOfArray(float[] arr)
    {
        if (arr.length == 0)
            return 0;
        else
            return SumOfArray(arr) / arr.length;
    }

    /**
     * Subtracts the mean in place. The compound -= computes in double and narrows back to int by
     * truncating toward zero: {1, 2} has mean 1.5, and -0.5 and 0.5 both become 0.
     */
    public static void removeDC(int[] arr)
    {
        double DC = AverageOfArray(arr);
        for (int i = 0; i < arr.length; i++)
        {
            arr[i] -= DC;
        }
    }

    /**
     * Square root of the mean squared deviation from DC, where DC is 0 or the array mean; with
     * RemoveDC this is the population standard deviation. For {1, 3}: with RemoveDC the squares
     * sum to 2, so the result is 1; without it (1 + 9) / 2 = 5 gives about 2.236. An empty array
     * gives 0 / 0, so NaN.
     */
    public static double GetRMS(int[] arr, boolean RemoveDC)
    {
        double ret = 0;
        double DC = 0;
        if (RemoveDC)
        {
            DC = AverageOfArray(arr);
        }
        for (int i = 0; i < arr.length; i++)
        {
            // arr[i] - DC is a double, so the squares do not overflow int.
            ret += (arr[i] - DC) * (arr[i] - DC);
        }
        return Math.sqrt(ret / arr.length);
    }

    /**
     * Mean and divisor both cover only the elements from startIndex onward.
     */
    public static double GetRMS(int[] arr, boolean RemoveDC, int startIndex)
    {
        double ret = 0;
        double DC = 0;
        if (RemoveDC)
        {
            DC = AverageOfArray(arr, startIndex);
        }
        for (int i = startIndex; i < arr.length; i++)
        {
            ret += (arr[i] - DC) * (arr[i] - DC);
        }
        return Math.sqrt(ret / (arr.length - startIndex));
    }

    /**
     * Uses the float averaging overload, which sums in double through sumFrom.
     */
    public static double GetRMS(float[] arr, boolean RemoveDC, int startIndex)
    {
        double ret = 0;
        double DC = 0;
        if (RemoveDC)
        {
            DC = AverageOfArray(arr, startIndex);
        }
        for (int i = startIndex; i < arr.length; i++)
        {
            ret += (arr[i] - DC) * (arr[i] - DC);
        }
        return Math.sqrt(ret / (arr.length - startIndex));
    }

    public static double GetRMS(double[] arr, boolean RemoveDC)
    {
        double ret = 0;
        double DC = 0;
        if (RemoveDC)
        {
            DC = AverageOfArray(arr);
        }
        for (int i = 0; i < arr.length; i++)
        {
            ret += (arr[i] - DC) * (arr[i] - DC);
        }
        return Math.sqrt(ret / arr.length);
    }

    /**
     * Returns 0 when endIndex <= startIndex before clamping. Then both bounds are clamped, and the
     * mean, the loop and the divisor all use the same clamped window.
     */
    public static double GetRMS(double[] arr,
                               int startIndex,
                               int endIndex,
                               boolean RemoveDC)
    {
        if (endIndex <= startIndex) { return 0; }

        if (startIndex < 0) { startIndex = 0; }
        if (endIndex > arr.length) { endIndex = arr.length; }

        double ret = 0;
        double DC = 0;
        if (RemoveDC)
        {
            DC = AverageOfArray(arr, startIndex, endIndex);
        }
        for (int i = startIndex; i < endIndex; i++)
        {
            ret += (arr[i] - DC) * (arr[i] - DC);
        }
        return Math.sqrt(ret / (endIndex - startIndex));
    }

    /**
     * Squares are accumulated in float. The square root is narrowed to float and widened back to
     * double on return.
     */
    public static double GetRMS(float[] arr, boolean RemoveDC)
    {
        float ret = 0;
        float DC = 0;
        if (RemoveDC)
        {
            DC = AverageOfArray(arr);
        }
        for (int i = 0; i < arr.length; i++)
        {
            ret += (arr[i] - DC) * (arr[i] - DC);
        }
        return (float) Math.sqrt(ret / arr.length);
    }

    /**
     * Math.log10 gives -Infinity for an amplitude of 0 and NaN for a negative one.
     */
    public static double Logarithmic(double amplitude)
    {
        // 4e-05 is 2 * 2e-5, so this equals rmsToSPL(amplitude / 2 / sqrt(2)): the value is
        // halved and divided by sqrt(2) before the SPL conversion. An amplitude of
        // 4e-5 * sqrt(2) gives 0.
        return 20 * Math.log10(amplitude / 4e-05 / Math.sqrt(2));
    }

    /**
     * Decibels relative to 2e-5: x = 2e-5 gives 0, x = 2e-4 gives 20, and x = 0 gives -Infinity.
     */
    public static double rmsToSPL(double x)
    {
        return 20 * Math.log10(x / 2e-5);
    }

    /**
     * Inverse of rmsToSPL: spl 20 gives 10^1 * 2e-5 = 2e-4. spl is a double, so the float literals
     * do not reduce precision.
     */
    public static double SPLToRms(double spl)
    {
        return Math.pow(10f, spl / 20f) * 2e-5;
    }

    /**
     * Zero maps to 1; only negative values give -1.
     */
    public static int Sign(int v)
    {
        return v < 0 ? -1 : 1;
    }

    /**
     * -0.0 < 0.0 and NaN < 0.0 are both false, so both give 1.
     */
    public static double Sign(double v)
    {
        return v < 0.0 ? -1 : 1;
    }

	public static int Min3(int a, int b, int c)
	{
		return Min(Min(a, b), c);
	}

	public static double Min3(double a, double b, double c)
	{
        return Min(Min(a, b), c);
    }

	public static int Max3(int a, int b, int c)
	{
		return Max(Max(a, b), c);
	}

    public static double Max3(double a, double b, double c)
    {
        return Max(Max(a, b), c);
    }

    /**
     * Peak-to-peak range, max minus min, from one pass: {2, -3, 5} gives 8. An empty array gives
     * 0.
     */
    public static int Amplitude (int[] arr)
    {
        int ret = 0;
        if (arr.length < 1) { return ret; }

        int[] min = { arr[0], 0 };
        int[] max = { arr[0], 0 };
        for (int i = 0; i < arr.length; i++)
        {
            if (min[0] > arr[i])
            {
                min[0] = arr[i];
                min[1] = i;
            }
            if (max[0] < arr[i])
            {
                max[0] = arr[i];
                max[1] = i;
            }
        }

        ret = max[0] - min[0];
        return ret;
    }

    /**
     * The window [from, from + numberOfSamples) is not clipped, so arr must hold from +
     * numberOfSamples elements, or the loop throws ArrayIndexOutOfBoundsException.
     */
    public static int Amplitude (int[] arr,
                                 int from,
                                 int numberOfSamples)
    {
        int ret = 0;
        if (numberOfSamples < 1) { return ret; }

        int[] min = { arr[from], 0 };
        int[] max = { arr[from], 0 };
        for (int i = from; i < from + numberOfSamples; i++)
        {
            if (min[0] > arr[i])
            {
                min[0] = arr[i];
                min[1] = i;
            }
            if (max[0] < arr[i])
            {
                max[0] = arr[i];
                max[1] = i;
            }
        }

        ret = max[0] - min[0];
        return ret;
    }

    /**
     * Same unclipped window as the int overload; a numberOfSamples below 1 gives 0 without reading
     * arr.
     */
    public static float Amplitude (float[] arr, int from, int numberOfSamples)
    {
        float ret = 0;
        if (numberOfSamples < 1) { return ret; }

        float[] min = { arr[from], 0 };
        float[] max = { arr[from], 0 };
        for (int i = from; i < from + numberOfSamples; i++)
        {
            if (min[0] > arr[i])
            {
                min[0] = arr[i];
                min[1] = i;
            }
            if (max[0] < arr[i])
            {
                max[0] = arr[i];
                max[1] = i;
            }
        }

        ret = max[0] - min[0];
        return ret;
    }

    /**
     * Whole-array peak-to-peak in double; an empty array gives 0.
     */
    public static double Amplitude (double[] arr)
    {
        double ret = 0;
        if (arr.length < 1) { return ret; }

        double[] min = { arr[0], 0 };
        double[] max = { arr[0], 0 };
        for (int i = 0; i < arr.length; i++)
        {
            if (min[0] > arr[i])
            {
                min[0] = arr[i];
                min[1] = i;
            }
            if (max[0] < arr[i])
            {
                max[0] = arr[i];
                max[1] = i;
            }
        }

        ret = max[0] - min[0];
        return ret;
    }

    /**
     * Pearson correlation from single-pass sums: (ΣXY - nX̄Ȳ) / sqrt((ΣX² - nX̄²)(ΣY² - nȲ²)). For
     * X = {1, 2, 3} and Y = {2, 4, 6}: 28 - 24 = 4, the denominator is sqrt(2 * 8) = 4, and the
     * result is 1. The length is taken from arrX, so arrY must be at least as long. Empty or
     * constant input gives a zero denominator or a 0 / 0 mean.
     */
    public static double Correlation (int[] arrX, int[] arrY)
    {
        double res = 0;

        double sumXY = 0,
                sumX2 = 0,
                sumY2 = 0;
        double Xaver = 0, Yaver = 0;
        int size = arrX.length;

        for (int i = 0; i < size; i++)
        {
            // The products are computed in int before being widened, so each product must fit in
            // an int.
            sumXY += arrX[i] * arrY[i];
            sumX2 += arrX[i] * arrX[i];
            sumY2 += arrY[i] * arrY[i];
            Xaver += arrX[i];
            Yaver += arrY[i];
        }
        Xaver /= size;
        Yaver /= size;

        res = sumXY - size * Xaver * Yaver;
        res /= Math.sqrt((sumX2 - size * Xaver * Xaver) *
                (sumY2 - size * Yaver * Yaver));

        return res;
    }

    public static double Correlation (double[] arrX, double[] arrY)
    {
        double res = 0;

        double sumXY = 0,
                sumX2 = 0,
                sumY2 = 0;
        double Xaver = 0, Yaver = 0;
        int size = arrX.length;

        for (int i = 0; i < size; i++)
        {
            sumXY += arrX[i] * arrY[i];
            sumX2 += arrX[i] * arrX[i];
            sumY2 += arrY[i] * arrY[i];
            Xaver += arrX[i];
            Yaver += arrY[i];
        }
        Xaver /= size;
        Yaver /= size;

        res = sumXY - size * Xaver * Yaver;
        res /= Math.sqrt((sumX2 - size * Xaver * Xaver) *
                (sumY2 - size * Yaver * Yaver));

        return res;
    }

    /**
     * Population variance, divided by n rather than n - 1: {1, 3} has mean 2 and gives (1 + 1) / 2
     * = 1. An empty array gives 0 / 0, so NaN.
     */
    public static double Dispersion(int[] arr)
    {
        double ret = 0;
        int size = arr.length;

        double m = AverageOfArray(arr);

        for (int i = 0; i < size; i++)
        {
            ret += (arr[i] - m) * (arr[i] - m);
        }

        return ret / size;
    }

    public static double Dispersion(double[] arr)
    {
        double ret = 0;
        int size = arr.length;

        double m = AverageOfArray(arr);

        for (int i = 0; i < size; i++)
        {
            ret += (arr[i] - m) * (arr[i] - m);
        }

        return ret / size;
    }

    /**
     * Two passes, one for the mean and one for the squared deviations. Unboxing a null element
     * throws NullPointerException, and an empty list gives NaN.
     */
    public static double Dispersion(ArrayList<Double> a)
    {
        int size = a.size();
        double ret1 = 0;

        for (int i = 0; i < a.size(); i++)
        {
            ret1 += a.get(i);
        }
        double m = ret1 / size;
        ret1 = 0;

        for (int i = 0; i < size; i++)
        {
            double tempDisp = a.get(i);
            ret1 += (tempDisp - m) * (tempDisp - m);
        }

        return ret1 / size;
    }

    /**
     * Variance over [from, to) after the same clamping as the windowed average. The mean comes
     * from AverageOfArray over the identical window, so both passes see the same elements.
     */
    public static double Dispersion(double[] a, int from, int to)
    {
        if (to <= from) { return 0; }
        if (from < 0) { from = 0; }
        if (to > a.length) { to = a.length; }

        double ret = 0;
        int size = to - from;

        double m = AverageOfArray(a, from, to);

        for (int i = from; i < to; i++)
        {
            ret += (a[i] - m) * (a[i] - m);
        }

        return ret / size;
    }

    /**
     * to is used as a count of elements starting at from, not as an end index: from 2 and to 3
     * sums arr[2] + arr[3] + arr[4].
     */
    public static int PartialSumOfArray(int[] arr,
                                        int from,
                                        int to)
    {
        int sum = 0;
        for (int i = 0; i < to; i++)
        {
            sum += arr[from + i];
        }

        return sum;
    }

    public static double PartialSumOfArray(double[] arr,
                                           int from,
                                           int to)
    {
        double sum = 0;
        for (int i = 0; i < to; i++)
        {
            sum += arr[from + i];
        }

        return sum;
    }

    /**
     * Takes the peak-to-peak range of the first stimulIndex samples and converts it with
     * Logarithmic. stimulIndex must be at least 1 and at most ABAverage.length, because MaxArray
     * reads tempAB[0] and the copy reads ABAverage up to index stimulIndex - 1.
     */
    public static double CalcRealStimul(double[] ABAverage, int stimulIndex)
    {
        double ret = 0;

        if (ABAverage == null) { return ret; }

        // The copy limits both the max and the min scan to indices below stimulIndex.
        double[] tempAB = new double[stimulIndex];
        for (int i = 0; i < stimulIndex; i++)
        {
            tempAB[i] = ABAverage[i];
        }

        double stimulLevel = NSMath.MaxArray(tempAB) - NSMath.MinArray(tempAB);
        // A range at or below 1e-6 returns 0 instead, which keeps log10 away from zero, where it
        // would give -Infinity.
        if (stimulLevel > 1e-6)
        {
            ret = NSMath.Logarithmic(stimulLevel);
        }

        return ret;
    }

    /**
     * Element-wise A - B over the shorter input length. It throws BufferOverflowException when
     * destination cannot hold that many values, and it leaves destination entries past that length
     * unchanged.
     */
    public static void Difference(double[] arrayA, double[] arrayB, double[] destination)
    {
        final int length = NSMath.Min(arrayA.length, arrayB.length);
        if (destination.length < length)
        {
            throw new BufferOverflowException();
        }

        for (int i= 0; i< length; i++) {
            destination[i] = arrayA[i] - arrayB[i];
        }
    }

    /**
     * Subtracts in long, then widens to double; magnitudes beyond 2^53 lose precision in the
     * conversion.
     */
    public static void Difference(long[] arrayA, long[] arrayB, double[] destination)
    {
        final int length = NSMath.Min(arrayA.length, arrayB.length);
        if (destination.length < length)
        {
            throw new BufferOverflowException();
        }

        for (int i= 0; i< length; i++) {
            destination[i] = arrayA[i] - arrayB[i];
        }
    }

    /**
     * The result is sized to the shorter input, so the overflow check in the three-argument
     * overload cannot fire.
     */
    public static double[] Difference(double[] arrayA, double[] arrayB)
    {
        final double diff[] = new double[NSMath.Min(arrayA.length, arrayB.length)];
        Difference(arrayA, arrayB, diff);
        return diff;
    }

    public static double[] Difference(long[] arrayA, long[] arrayB)
    {
        final double diff[] = new double[NSMath.Min(arrayA.length, arrayB.length)];
        Difference(arrayA, arrayB, diff);
        return diff;
    }

    /**
     * Sum of squares over [position, position + segmentSize), clipped at the array end. With
     * length 10, position 8 and size 5, the size becomes 2 and indices 8 and 9 are used. A
     * position past the end makes segmentSize negative, so the loop does not run and the result is
     * 0.
     */
    public static double Energy(double[] spectrum, int position, int segmentSize)
    {
        if (spectrum.length == 0 || segmentSize == 0)
        {
            return 0.0;
        }

        if (position + segmentSize > spectrum.length)
        {
            segmentSize = spectrum.length - position;
        }

        double z = 0.0;
        // The end index is computed after clipping, so the loop stays inside the array whenever
        // position is not negative.
        final int e = position + segmentSize;
        for(int i = position; i < e; i++)
        {
            z = z + (spectrum[i]*spectrum[i]);
        }

        return z;
    }

    public static float Energy(float[] spectrum, int position, int segmentSize)
    {
        if (spectrum.length == 0 || segmentSize == 0)
        {
            return 0.0f;
        }

        if (position + segmentSize > spectrum.length)
        {
            segmentSize = spectrum.length - position;
        }

        float z = 0.0f;
        final int e = position + segmentSize;
        for(int i = position; i < e; i++)
        {
            z = z + (spectrum[i]*spectrum[i]);
        }

        return z;
    }

    /**
     * Same clipped sum of squares as Energy, then the square root: {3, 4} gives 5.
     */
    public static double NormL2(double[] spectrum, int position, int segmentSize)
    {
        if (spectrum.length == 0 || segmentSize == 0)
        {
            return 0.0;
        }

        if (position + segmentSize > spectrum.length)
        {
            segmentSize = spectrum.length - position;
        }

        double z = 0.0;
        final int e = position + segmentSize;
        for(int i = position; i < e; i++)
        {
            z = z + (spectrum[i]*spectrum[i]);
        }

        return Math.sqrt(z);
    }

    /**
     * Accumulates in double even for float input, and narrows only the final square root.
     */
    public static float NormL2(float[] spectrum, int position, int segmentSize)
    {
        if (spectrum.length == 0 || segmentSize == 0)
        {
            return 0.0f;
        }

        if (position + segmentSize > spectrum.length)
        {
            segmentSize = spectrum.length - position;
        }

        double z = 0.0;
        final int e = position + segmentSize;
        for(int i = position; i < e; i++)
        {
            z = z + (spectrum[i]*spectrum[i]);
        }

        return (float) Math.sqrt(z);
    }

    // Cumulative F-distribution probability P(X <= u)
    // with f1 and f2 degrees of freedom.
    public static double FDistribution(double u, int f1, int f2)
    {
        // Three closed-form series, chosen by the parity of the degrees of freedom; u <= 0 returns
        // 0. f = f2 / (f2 + f1 * u) is a double division because f1 * u is double. Check case f1 =
        // f2 = 2, u = 1: f = 0.5, and the result is 1 - 0.5^1 = 0.5. Check case f1 = f2 = 1, u =
        // 1: both series are skipped, and the result is 2/π * atan(1) = 0.5.
        double z = 0, f, a;
        int i, j, l1, l;

        if(u <= 0.0)
        {
            return 0;
        }
        if(f1%2 == 0)
        {
            z = 1;
            f = f2 / (f2 + f1 * u);
            if(f1>2)
            {
                double g = 1 - f;
                a = 1;
                j = f2;
                l1 = f1 - 4;
                // Builds the terms of the even-f1 series in g = 1 - f. The term after the loop
                // uses the i the loop left behind, so for f1 = 4 the loop is skipped and only the
                // i = 2 term is added.
                for (i = 2; i <= l1; i += 2)
                {
                    a *= (j * g) / i;
                    z += a;
                    j += 2;
                }
                a *= (j * g) / i;
                z += a;
            }

            // The (double) cast keeps a half-integer power for odd f2, instead of integer-dividing
            // f2 by 2.
            z = 1 - Math.pow(f, (double)f2 / 2.0) * z;
        }
        else if (f2 % 2 == 0)
        {
            z = 1;
            f = f2 / (f2 + f1 * u);
            if(f2>2)
            {
                a = 1;
                j = f1;
                l1 = f2 - 4;
                for (i = 2; i <= l1; i += 2)
                {
                    a *= (j * f) / i;
                    z += a;
                    j += 2;
                }
                a *= (j * f) / i;
                z += a;

            }
            // The even-f2 case multiplies its series in f by (1 - f)^(f1/2) and does not subtract
            // from 1, unlike the even-f1 case.
            z *= Math.pow(1 - f, (double)f1 / 2.0);
        }
        else
        {
            double v = f1 * u / f2;
            f = 1 / (1 + v);
            v = Math.sqrt(v);

            l = 0;
            // When f2 is 1 the first series is skipped, and a keeps -f as the first term added in
            // the f1 series below.
            a = -f;
            if(f2>1)
            {
                a = f;
                z += a;
                l += 2;
                for (i = 3; i < f2; i += 2) {
                    a *= l * f / i;
                    z += a;
                    l += 2;
                }
                a *= -l * f;
            }

            if(f1>1)
            {
                z += a;
                // The second series runs in 1 - f, which is v / (1 + v) with the v from before its
                // square root.
                f = 1 - f;
                for (i = 3; i < f1; i += 2) {
                    l += 2;
                    a *= l * f / i;
                    z += a;
                }
            }

            z = 2.0 / Math.PI * (Math.atan(v) + v * z);
        }

        return z;
    }

    public static double ResidualNoiseCalculation(double[] Even, double[] Odd, double fs, int from, int to)
    {
        double ret = 0;

        if ((Even == null) || (Odd == null)) { return ret; }
        // When one of the two arrays is empty, the other one alone is used as the residual. When
        // both are present, the residual is Even - Odd. Even must have at least `to` elements,
        // because `to` is clamped to Odd.length, or to Even.length only when Odd is empty.
        if (Even.length == 0 && Odd.length == 0) { return ret; }
        if (to <= from) { return ret; }
        if (from < 0) { from = 0; }
        // Clamps to to Odd.length, or to Even.length only when Odd is empty.
        int limit = (Odd.length == 0) ? Even.length : Odd.length;
        if (to > limit) { to = limit; }

        double[] residual = new double[to - from];

        double averageResidual = 0;
        Arrays.fill(residual, 0.0);

        for (int i = from; i < to; i++)
        {
            if (Even.length == 0)
            {
                residual[i - from] = Odd[i];
            } else
            if (Odd.length == 0)
            {
                residual[i - from] = Even[i];
            } else
            {
                residual[i - from] = Even[i] - Odd[i];
            }

            averageResidual += residual[i - from];
        }

        // The mean is taken over the window and then subtracted from each residual.
        averageResidual /= residual.length;

        for (int i = 0; i < residual.length; i++)
        {
            residual[i] -= averageResidual;
        }

        // The mean was already removed, so GetRMS runs without DC removal, and the result is
        // halved. For Even {3, 5} and Odd {1, 1}: the residual {2, 4} becomes {-1, 1}, its RMS is
        // 1, and the result is 0.5.
        ret = GetRMS(residual, false) / 2;

        return ret;
    }

    /**
     * F-ratio: the variance of ABAverage over [jband0, jband2), end exclusive, divided by the
     * population variance of the FspDisp points and scaled by the number of points. For example
     * 100 points, a VarS of 2 and a VarSP of 0.5 give 400.
     */
    public static double FspCalculation(double[] ABAverage, ArrayList<Double> FspDisp,
                                        int jband0, int jband2)
    {
        double ret = 0;
        if ((ABAverage == null) || (ABAverage.length == 0) || 
            (FspDisp == null) || (FspDisp.size() == 0)) 
        { return ret; }

        if (jband0 < 0) { jband0 = 0; }
        // jband2 is capped at ABAverage.length - 1 before the windowed Dispersion uses it as an
        // exclusive end.
        if (jband2 > ABAverage.length - 1) { jband2 = ABAverage.length - 1; }

        double VarS = Dispersion(ABAverage, jband0, jband2);
        double VarSP = 0;
        if (FspDisp.size() > 0)
        {
            VarSP = Dispersion(FspDisp);
        }
        // Equal noise points give a variance of 0; that case returns 0 instead of dividing.
        if (VarSP != 0)
        {
            ret = (FspDisp.size() * VarS / VarSP);
        }

        return ret;
    }

    /**
     * Weighted F-ratio: VarSP is the weighted sum of squared deviations of the FspDisp points from
     * ABAverage[stimul], divided by totalWeight. The ratio is not scaled by the point count as in
     * FspCalculation. stimul must be a valid index into ABAverage.
     */
    public static double FspCalculationWeighted(double[] ABAverage, ArrayList<Double> FspDisp,
                                                int stimul, ArrayList<Double> oddDispWeights,
                                                ArrayList<Double> evenDispWeights,
                                                double totalWeight,
                                                int jband0, int jband2)
    {
        double ret = 0;
        if ((ABAverage == null) || (ABAverage.length == 0)) { return ret; }
        // Requires at least one FspDisp point per weight, so FspDisp.get(i) stays in range for
        // every loop step.
        if ((FspDisp == null) || (FspDisp.size() == 0) ||
            (FspDisp.size() < oddDispWeights.size() + evenDispWeights.size()))
        { return ret; }

        if (jband0 < 0) { jband0 = 0; }
        if (jband2 > ABAverage.length - 1) { jband2 = ABAverage.length - 1; }

        // Point and weight counts are logged at warning level under the tag "ABR".
        Log.w("ABR", String.format("fspPoints: %d", FspDisp.size()));
        Log.w("ABR", String.format("evenWeights: %d", evenDispWeights.size()));
        Log.w("ABR", String.format("oddWeights: %d", oddDispWeights.size()));

        double VarS = Dispersion(ABAverage, jband0, jband2);
        double VarSP = 0;
        // epochs alternate odd/even, starting with odd
        int idx = 1;
        for (int i = 0; i < oddDispWeights.size() + evenDispWeights.size(); i++)
        {
            double currentFsp = FspDisp.get(i) - ABAverage[stimul];
            if (idx % 2 == 0)
            {
                // idx 2, 4, 6 map to even weights 0, 1, 2, and idx 1, 3, 5 map to odd weights 0,
                // 1, 2. Every index stays in range only when the odd list is as long as the even
                // list or one longer.
                VarSP += evenDispWeights.get((int) (idx / 2. - 1)) * currentFsp * currentFsp;
            }
            else
            {
                VarSP += oddDispWeights.get((int) (idx / 2.)) * currentFsp * currentFsp;
            }
            idx++;
        }
        // Turns the weighted sum into a weighted mean, assuming totalWeight is the sum of the
        // weights used.
        VarSP *= 1/totalWeight;

        // A zero noise variance returns 0 instead of dividing.
        if (VarSP == 0)
        {
            ret = 0;
        } else
        {
            ret = (VarS / VarSP);
        }

        return ret;
    }

}
