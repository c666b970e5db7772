/*
 * Computes one bin of a discrete Fourier transform: the sum over i of data[i] times sin or cos of
 * 2*pi*point*i/size, read from precomputed tables. The int version scales its tables by 0x3FFFF
 * and caches one table pair per size from 32 to 3999, built on first use. The float and double
 * versions keep only the pair for the last size used and rebuild it when the size changes. The
 * result field is 0 on success or a negative code.
 */
package ru.caltano.nsmath;

import android.util.FloatMath;

public class NSDFT {

	private final static int MAX_POINT = 4000; // Максимальный размер ДПФ
	private final static int MIN_POINT = 32; // Минимальный размер ДПФ

	/**
	 * Таблица значений sin/cos в целых числах
	 */
	private static int sin_m[][] = new int[MAX_POINT - MIN_POINT][];
	/**
	 * Indexed by size - MIN_POINT; an entry stays null until initDftEx builds it.
	 */
	private static int cos_m[][] = new int[MAX_POINT - MIN_POINT][];

	/**
	 * Дискретное преобразование Фурье через таблицу
	 * 
	 * @param data
	 *            массив исходных данных
	 * @param size
	 *            размер ДПФ
	 * @param point
	 *            точка ДПФ
	 * @return NSDFT_result содержащее значение sin, cos и код завершения
	 */
	public static NSDFT_result dft(int[] data, int size, int point) {
		NSDFT_result dftResult = new NSDFT_result();
		if ((size < MIN_POINT) || (size >= MAX_POINT)) {
			dftResult.result = -2;
			return dftResult;
		}
		if (point >= size / 2) {
			dftResult.result = -1;
			return dftResult;
		}

		if (sin_m[size - MIN_POINT] == null)
			initDftEx(size);

		// Dividing by 0x40000 removes the 0x3FFFF table scaling up to a factor near 1 + 2^-18. The
		// long quotient is then cast to int.
		dftResult.sinus = (int) (svertka(data, sin_m[size - MIN_POINT], size,
				point) / (0x40000L));
		dftResult.cosinus = (int) (svertka(data, cos_m[size - MIN_POINT], size,
				point) / (0x40000L));
		return (dftResult);
	}

	public static NSDFT_result_double dftDR(int[] data, int size, int point) {
		NSDFT_result_double dftResult = new NSDFT_result_double();
		if ((size < MIN_POINT) || (size >= MAX_POINT)) {
			dftResult.result = -2;
			return dftResult;
		}
		if (point >= size / 2) {
			dftResult.result = -1;
			return dftResult;
		}

		if (sin_m[size - MIN_POINT] == null)
			initDftEx(size);

		// Multiplying by 2/size turns the sum into an amplitude. Every step runs in long
		// arithmetic, so the stored double is a whole number.
		dftResult.sinus = svertka(data, sin_m[size - MIN_POINT], size, point)
				/ (0x40000L) * 2 / size;
		dftResult.cosinus = svertka(data, cos_m[size - MIN_POINT], size, point)
				/ (0x40000L) * 2 / size;
		return (dftResult);
	}

	private static NSDFT_result dftAverage(int[] data, int size, int point) {
		NSDFT_result dftResult = new NSDFT_result();
		if ((size < MIN_POINT) || (size >= MAX_POINT)) {
			dftResult.result = -2;
			return dftResult;
		}
		if (point >= size / 2) {
			dftResult.result = -1;
			return dftResult;
		}

		if (sin_m[size - MIN_POINT] == null)
			initDftEx(size);

		// Computes sum / 2^19 / size, a quarter of what dftDR computes as 2*sum / 2^18 / size.
		dftResult.sinus = (int) (svertka(data, sin_m[size - MIN_POINT], size,
				point) / (0x80000L) / size);
		dftResult.cosinus = (int) (svertka(data, cos_m[size - MIN_POINT], size,
				point) / (0x80000L) / size);
		return (dftResult);
	}

	/**
	 * Walks data1 from index 0 to size-1 while n follows (i*decimate) mod size; each outer pass
	 * moves n back by size. Example with size=32 and decimate=3: n runs 0,3..30, then 1,4..31,
	 * then 2,5..29, giving 32 products. With decimate 0 the loop never runs and the sum is 0.
	 */
	static long svertka(int[] data1, int[] data2, int size, int decimate) {
		long tmp;
		long sum = 0;
		int n = size;
		int i = 0;
		for (int j = 0; j < decimate; j++) {
			n -= size;
			while (n < size) {
				// Forming each product in long keeps it from overflowing int.
				tmp = (long) data1[i] * data2[n];
				sum += tmp;
				i++;
				n += decimate;
			}
		}
		return sum;
	}

	private static void initDftEx(int point) {

		sin_m[point - MIN_POINT] = new int[point];
		cos_m[point - MIN_POINT] = new int[point];
		// For even sizes only the first quarter is computed, and the rest is mirrored. sin(pi-x)=sin x,
		// sin(pi+x)=-sin x and sin(2pi-x)=-sin x. For cos the signs are -, - and +.
		for (int i = 0; i <= point / 4; i++) {
			// Example with point=34: i runs 0..8 and fills indices 0..8, 9..17, 17..25 and 26..33,
			// so every entry is set.
			sin_m[point - MIN_POINT][i] = (int) (Math.sin(2 * Math.PI * i
					/ point) * (0x3FFFF));
			sin_m[point - MIN_POINT][point / 2 - i] = sin_m[point - MIN_POINT][i];
			sin_m[point - MIN_POINT][point / 2 + i] = -sin_m[point - MIN_POINT][i];
			// For i=0, point - i would be past the end of the array, and entry 0 is already set.
			if (i != 0)
				sin_m[point - MIN_POINT][point - i] = -sin_m[point - MIN_POINT][i];

			cos_m[point - MIN_POINT][i] = (int) (Math.cos(2 * Math.PI * i
					/ point) * (0x3FFFF));
			cos_m[point - MIN_POINT][point / 2 - i] = -cos_m[point - MIN_POINT][i];
			cos_m[point - MIN_POINT][point / 2 + i] = -cos_m[point - MIN_POINT][i];
			if (i != 0)
				cos_m[point - MIN_POINT][point - i] = cos_m[point - MIN_POINT][i];
		}
		// Odd sizes have no sample at pi, so every entry is computed directly.
		if (point % 2 != 0)
			for (int i = 0; i < point; i++) {
				sin_m[point - MIN_POINT][i] = (int) (Math.sin(2 * Math.PI * i
						/ point) * (0x3FFFF));
				cos_m[point - MIN_POINT][i] = (int) (Math.cos(2 * Math.PI * i
						/ point) * (0x3FFFF));
			}
	}

	/**
	 * Таблица значений sin/cos в float
	 */
	private static float sin_m_f[] = null;
	/**
	 * Holds one size only; sin_m_f.length tells which size it was built for.
	 */
	private static float cos_m_f[] = null;

	private static void initDftFloat(int point) {

		sin_m_f = new float[point];
		cos_m_f = new float[point];
		for (int i = 0; i <= point / 4; i++) {
			sin_m_f[i] = FloatMath.sin(2 * (float) Math.PI * i / point);
			sin_m_f[point / 2 - i] = sin_m_f[i];
			sin_m_f[point / 2 + i] = -sin_m_f[i];
			if (i != 0)
				sin_m_f[point - i] = -sin_m_f[i];

			cos_m_f[i] = FloatMath.cos(2 * (float) Math.PI * i / point);
			cos_m_f[point / 2 - i] = -cos_m_f[i];
			cos_m_f[point / 2 + i] = -cos_m_f[i];
			if (i != 0)
				cos_m_f[point - i] = cos_m_f[i];
		}
		// Odd sizes have no sample at pi, so every entry is computed directly.
		if (point % 2 != 0)
			for (int i = 0; i < point; i++) {
				sin_m_f[i] = FloatMath.sin(2 * (float) Math.PI * i / point);
				cos_m_f[i] = FloatMath.cos(2 * (float) Math.PI * i / point);
			}

	}

	/**
	 * Таблица значений sin/cos в double
	 */
	private static double sin_m_d[] = null;
	private static double cos_m_d[] = null;

	private static void initDftDouble(int point) {

		sin_m_d = new double[point];
		cos_m_d = new double[point];
		for (int i = 0; i <= point / 4; i++) {
			sin_m_d[i] = Math.sin(2 * Math.PI * i / point);
			sin_m_d[point / 2 - i] = sin_m_d[i];
			sin_m_d[point / 2 + i] = -sin_m_d[i];
			if (i != 0)
				sin_m_d[point - i] = -sin_m_d[i];

			cos_m_d[i] = Math.cos(2 * Math.PI * i / point);
			cos_m_d[point / 2 - i] = -cos_m_d[i];
			cos_m_d[point / 2 + i] = -cos_m_d[i];
			if (i != 0)
				cos_m_d[point - i] = cos_m_d[i];
		}
		// Odd sizes have no sample at pi, so every entry is computed directly.
		if (point % 2 != 0)
			for (int i = 0; i < point; i++) {
				sin_m_d[i] = Math.sin(2 * Math.PI * i / point);
				cos_m_d[i] = Math.cos(2 * Math.PI * i / point);
			}

	}

	/**
	 * result is 0 on success and -1 when point >= size/2; the int versions also return -2 when
	 * size is out of range.
	 */
	public static class NSDFT_result {
		public int result = 0;
		public int sinus = 0;
		public int cosinus = 0;
	}

	public static class NSDFT_result_float {
		public int result = 0;
		public float sinus = 0;
		public float cosinus = 0;
	}

	public static class NSDFT_result_double {
		public int result = 0;
		public double sinus = 0;
		public double cosinus = 0;
	}

	/**
	 * ДПФ с float-ной точностью
	 * 
	 * @param data
	 *            массив исходных данных
	 * @param size
	 *            размер ДПФ
	 * @param point
	 *            точка ДПФ
	 * @return NSDFT_result_float содержащее значение sin, cos и код завершения
	 */
	public static NSDFT_result_float dft(float[] data, int size, int point) {
		NSDFT_result_float dftResult = new NSDFT_result_float();
		// No size range check is made here; any size with point < size/2 builds tables of that
		// size.
		if (point >= size / 2) {
			dftResult.result = -1;
			return dftResult;
		}
		// If calls alternate between sizes, the tables are rebuilt on every call.
		if (sin_m_f == null || (sin_m_f != null && sin_m_f.length != size))
			initDftFloat(size);

		dftResult.sinus = svertka(data, sin_m_f, size, point);
		dftResult.cosinus = svertka(data, cos_m_f, size, point);
		return (dftResult);
	}

	/**
	 * Same index walk as the long version, accumulating in float.
	 */
	static float svertka(float[] data1, float[] sincostable, int size,
			int decimate) {
		float tmp;
		float sum = 0;
		int n = size;
		int i = 0;
		for (int j = 0; j < decimate; j++) {
			n -= size;
			while (n < size) {
				tmp = data1[i] * sincostable[n];
				sum += tmp;
				i++;
				n += decimate;
			}
		}
		return sum;
	}

	public static NSDFT_result_double dft(double[] data, int size, int point) {
		NSDFT_result_double dftResult = new NSDFT_result_double();
		if (point >= size / 2) {
			dftResult.result = -1;
			return dftResult;
		}
		if (sin_m_d == null || (sin_m_d != null && sin_m_d.length != size))
			initDftDouble(size);

		dftResult.sinus = svertka(data, sin_m_d, size, point);
		dftResult.cosinus = svertka(data, cos_m_d, size, point);
		return (dftResult);
	}

	static double svertka(double[] data1, double[] sincostable, int size,
			int decimate) {
		double tmp;
		double sum = 0;
		int n = size;
		int i = 0;
		for (int j = 0; j < decimate; j++) {
			n -= size;
			while (n < size) {
				tmp = data1[i] * sincostable[n];
				sum += tmp;
				i++;
				n += decimate;
			}
		}
		return sum;
	}

}
