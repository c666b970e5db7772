package ru.caltano.nsmath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Smoothing {
	
	public enum ExtremumSearchType {
		Strict,
		NonStrict
	}
	
	enum PeaksArroundType {
		None,
		MaxInternal,
		MinInternal
	}
	
	/**
	 * Returns the first index of the largest value in [begin, min(length, begin + count)). If
	 * count is 1 or less, begin is returned without reading the array.
	 */
	public static int MaxArrayIndex(float[] source, int begin, int count) {
		int maxI = begin;
		int end = Math.min(source.length, begin + count);
		for (int i = begin + 1; i < end; ++i) {
			if (source[maxI] < source[i]) {
				maxI = i;
			}
		}
		
		return maxI;
	}
	
	/**
	 * Returns the first index of the smallest value in the same kind of range, with the same rule
	 * for count of 1 or less.
	 */
	public static int MinArrayIndex(float[] source, int begin, int count) {
		int minI = begin;
		int end = Math.min(source.length, begin + count);
		for (int i = begin + 1; i < end; ++i) {
			if (source[minI] > source[i]) {
				minI = i;
			}
		}
		
		return minI;
	}
	
	/**
	 * Сглаживание тимпанограммы
	 * @param xValues массив значений по X
	 * @param yValues массив значений по Y
	 */
	public static float[] SmoothTympanogram(float[] xValues, float[] yValues) {
		if (xValues == null) {
		    throw new IllegalArgumentException("X values array is null!");
		}
		if (yValues == null) {
		    throw new IllegalArgumentException("Y values array is null!");
		}
		if (xValues.length != yValues.length) {
		    throw new IllegalArgumentException("Number of x values must be equal to number of y values!");
		}
		
		int pointsCount = xValues.length; // количество точек тимпанограммы
		
		List<Integer> maxsIndexes = new ArrayList<Integer>(); // массив индексов максимумов
		List<Integer> minsIndexes = new ArrayList<Integer>(); // массив индексов минимумов
		
		FloatRef meanValue = new FloatRef(0);
		// The mean is added onto meanValue's existing contents, so the holder must start at 0.
		float standartDeviation = CalculateStandartDeviation(yValues, meanValue);
		// For example, a deviation of 10 gives a peak threshold of 3.
		float noiseLevel = standartDeviation * 0.3f;
		
		FindPeaksOR(yValues, 
				0, 
				yValues.length, 
				noiseLevel, 
				PeaksArroundType.MaxInternal, 
				true, 
				maxsIndexes, 
				minsIndexes);
		
		// If no maximum is found, the input array itself is returned unchanged.
		if (maxsIndexes.size() != 0) {
			int globalMaxIndex = maxsIndexes.get(0);
			float globalMax = yValues[globalMaxIndex];
			for (int i = 1; i < maxsIndexes.size(); ++i) {
				if (globalMax < yValues[maxsIndexes.get(i)]) {
					globalMax = yValues[maxsIndexes.get(i)];
					globalMaxIndex = maxsIndexes.get(i);
				}
			}
			
			// C учетом ложных срабатываний
			// - некорректно отработал алгоритм, когда ищет максимумы и минимумы по тимпанограмме целиком
			// - есть максимумы при наличии сигнала на разных частотах
			if (maxsIndexes.size() > 3 && minsIndexes.size() > 3) { // большое количество точек экстремумов, далее будем проверять близость экстремумов
				// When there are more than three of each, all found extrema are dropped. The pair
				// checks below then see empty lists, and only the ends and the global maximum
				// remain as knots.
				maxsIndexes.clear();
				minsIndexes.clear();
			}
			
			// Удаляем близкие экстремумы
			List<Integer> extremumsForRemove = new ArrayList<Integer>();
			// Ищем пары локальных максимумов, удаляем максимумы, которые расположены ближе 4 точек друг к другу
			for (int i = 1; i < maxsIndexes.size(); i += 2) {
				if (Math.abs(maxsIndexes.get(i - 1) - maxsIndexes.get(i)) < 4) {
					extremumsForRemove.add(maxsIndexes.get(i - 1));
					extremumsForRemove.add(maxsIndexes.get(i));
				}
			}
			// Ищем пары локальных минимумов, удаляем минимумы, которые расположены ближе 4 точек друг к другу
			for (int i = 1; i < minsIndexes.size(); i += 2) {
				if (Math.abs(minsIndexes.get(i - 1) - minsIndexes.get(i)) < 4) {
					extremumsForRemove.add(minsIndexes.get(i - 1));
					extremumsForRemove.add(minsIndexes.get(i));
				}
			}
			List<Integer> extremumsIndexes = new ArrayList<Integer>(); //массив индексов экстремумов
			extremumsIndexes.addAll(minsIndexes);
			extremumsIndexes.addAll(maxsIndexes);
			if (extremumsIndexes.indexOf(0) == -1) {
				extremumsIndexes.add(0);
			}
			if (extremumsIndexes.indexOf(pointsCount - 1) == -1) {
				extremumsIndexes.add(pointsCount - 1);
			}
			Collections.sort(extremumsIndexes);
			// Ищем пары экстремумов, удаляем экстремумы, которые расположены ближе 2 точек друг относительно друга 
			for (int i = 1; i < extremumsIndexes.size(); ++i) {
				if (Math.abs(extremumsIndexes.get(i - 1) - extremumsIndexes.get(i)) < 2) {
					extremumsForRemove.add(extremumsIndexes.get(i - 1));
					extremumsForRemove.add(extremumsIndexes.get(i));
				}
			}
			// Удаляем экстремумы, которые находятся слишком далеко от глобального максимума
			for (int i = 0; i < extremumsIndexes.size(); ++i) {
				// pointsCount / 10 is integer division. With 100 points, any knot more than 10
				// samples from the global maximum is marked. The ends are marked too unless the
				// maximum lies within that distance; they are re-added below.
				if (Math.abs(extremumsIndexes.get(i) - globalMaxIndex) > pointsCount / 10) {
					extremumsForRemove.add(extremumsIndexes.get(i));
				}
			}
			// Удаляем экстремумы, которые оставить нельзя
			for (int i = 0; i < extremumsForRemove.size(); ++i) {
				// The element is an Integer, so List.remove(Object) removes by value, not by
				// position. A value that is absent or already removed is ignored, so marking one
				// index twice does no harm.
				extremumsIndexes.remove(extremumsForRemove.get(i));
			}
			// The global maximum stays a knot even if it was marked above. Only the noise check
			// below can remove it.
			if (extremumsIndexes.indexOf(globalMaxIndex) == -1) {
				extremumsIndexes.add(globalMaxIndex);
			}
			// Добавляем концевые точки, если их нет в наборе экстремумов
			if (extremumsIndexes.indexOf(0) == -1) {
				extremumsIndexes.add(0);
			}
			if (extremumsIndexes.indexOf(pointsCount - 1) == -1) {
				extremumsIndexes.add(pointsCount - 1);
			}
			// Проверяем, что глобальный максимум не есть шум
			float globalMaxCutoffCoeff = (float)(standartDeviation * 1.5);
			if (Math.abs(yValues[globalMaxIndex] - meanValue.get()) < globalMaxCutoffCoeff) {
				// Integer.valueOf makes this a removal by value. A plain int would remove by
				// position instead.
				extremumsIndexes.remove(Integer.valueOf(globalMaxIndex)); // ни вально, но типа так срезаем ее 
			}
			Collections.sort(extremumsIndexes);

			List<double[]> yValuesParts = new ArrayList<double[]>(); // массив для хранения рассчитанных значений
			
			// Цикл до предпоследнего экстремума
			for (int i = 0; i < extremumsIndexes.size() - 1; ++i) {
				// Each part runs from knot i up to, but not including, knot i+1. Index 0 and
				// pointsCount - 1 are always knots, so the parts together fill exactly pointsCount
				// - 1 entries. The last entry is set separately below.
				int partLength = extremumsIndexes.get(i + 1) - extremumsIndexes.get(i);
				// A short part of 5 points combines polynomials of degrees 1..4. A part of 10
				// points or more uses only degree 7, which gives a single basis function.
				int minDegree = partLength < 10 ? 1 : 7;
				int maxDegree = (partLength < 10 && partLength > 1) ? partLength - 1 : 7;
				// The fit also uses the next knot's sample, but that sample is cut off again after
				// fitting. With 100 points and knots 40 and 60, points 40..60 (21 values) are
				// fitted and 40..59 are kept. For the last part, from knot 60 to 99, partLength is
				// 39 and min(40, 99 - 60) also gives 39, so no extra sample is used.
				int extendedPartLength = Math.min(partLength + 1, pointsCount - extremumsIndexes.get(i) - 1);
				double[] extendedPart = new double[extendedPartLength];
				int shift = extremumsIndexes.get(i);
				for (int j = 0; j < extendedPartLength; ++j) {
					extendedPart[j] = yValues[shift + j];
				}
				double[] approximatedExtendedPart = ApproximateUsingPolynomialBasisFunctions(
					extendedPart, 
					minDegree, 
					maxDegree);
				double[] resultPart = new double[partLength];
				System.arraycopy(approximatedExtendedPart, 0, resultPart, 0, partLength);
				yValuesParts.add(resultPart);
			}
			
			float[] newYValues = new float[pointsCount];
			int yValueIndex = 0;
			for (int i = 0; i < yValuesParts.size(); ++i) {
				for (int j = 0; j < yValuesParts.get(i).length; ++j) {
					newYValues[yValueIndex++] = (float)yValuesParts.get(i)[j];
				}
			}
			
			// Если нашли пик, возвращаем глобальный максимум.
			if (Math.abs(yValues[globalMaxIndex] - meanValue.get()) > globalMaxCutoffCoeff) {
				newYValues[globalMaxIndex] = yValues[globalMaxIndex];
			}
			// Корректируем первое значение
			// TODO Заштукатурка, желательно переделать
			newYValues[0] = (newYValues[0] + newYValues[1]) / 2;
			// Корректируем последнее значение
			// TODO Заштукатурка, желательно переделать
			newYValues[pointsCount - 1] = newYValues[pointsCount - 2];
			
			// Averaging happens in place. newYValues[i - 1] has already been smoothed when step i
			// reads it, so each value carries over into the next one. Knots keep their fitted
			// value.
			for (int i = 1; i < pointsCount - 1; ++i) {
				boolean isIndexInExtremumsIndexes = false;
				for (int k = 0; k < extremumsIndexes.size(); ++k) {
					if (i == extremumsIndexes.get(k)) {
						isIndexInExtremumsIndexes = true;
						break;
					}
				}
				if (!isIndexInExtremumsIndexes) { 
					newYValues[i] = (newYValues[i - 1] + newYValues[i] + newYValues[i + 1]) / 3;
				}
			}
			
			yValues = newYValues;
		}
		
		return yValues;
	}
	
	/**
	 * Mean and sample deviation (divided by n - 1). With a single value the float division 0/0
	 * gives NaN.
	 */
	private static float CalculateStandartDeviation(float[] data, FloatRef meanValue) {
		for (int i = 0; i < data.length; ++i) {
			meanValue.set(meanValue.get() + data[i]);
		}
		meanValue.set(meanValue.get() / data.length);
		float dispersion = 0;
		for (int i = 0; i < data.length; ++i) {
			dispersion += (data[i] - meanValue.get()) * (data[i] - meanValue.get());
		}
		return (float)Math.sqrt(dispersion / (data.length - 1));
	}
	
	/**
	 * Аппроксимация данных с использованием комбинации полиноминальных базисных функций
	 * @param data - массив аппроксимируемых данных
	 * @param minDegree - минимальная степень полинома
	 * @param maxDegree - максимальная степень полинома
	 * @return массив из аппроксимированных данных. В случае если число данных меньше числа базисных функций возвращается исходный массив.
	 */
	private static double[] ApproximateUsingPolynomialBasisFunctions(double[] data,
			int minDegree,
			int maxDegree) {
		if (data == null) {
		    throw new IllegalArgumentException("Data array is null!");
		}
		if (minDegree < 1) {
		    throw new IllegalArgumentException("Min degree must be larger than 0!");
		}
		if (maxDegree < 1) {
		    throw new IllegalArgumentException("Max degree must be larger than 0!");
		}

		int dataLength = data.length;
		
		// The basis functions are polynomials fitted separately for each degree. They are then
		// combined by least squares; degrees 1..4 give 4 columns.
		int basisFunctionCount = maxDegree - minDegree + 1;
		
		double[][] coeffs = new double[basisFunctionCount][];
		
		for (int degree = minDegree, i = 0; degree <= maxDegree; ++degree, ++i) {
			coeffs[i] = ApproximateUsingPolynom(data, 0, dataLength, degree);
		}
		
		double[][] A = new double[dataLength][basisFunctionCount];
		
		int x;
		for (x = 0; x < dataLength; ++x) {
			for (int k = 0; k < basisFunctionCount; ++k) {
				A[x][k] = CalculatePolynomValue(coeffs[k], x);
			}
		}
		
		// With fewer samples than basis functions, the input array is returned as is.
		if (A.length >= A[0].length) {
			double[] approximatedData = new double[dataLength];
			double[] approxCoeffs = ApproximateUsingArbitraryBasisFunctions(A, data);
			for (x = 0; x < dataLength; ++x) {
				for (int k = 0; k < basisFunctionCount; ++k) {
					approximatedData[x] += approxCoeffs[k] * A[x][k];
				}
			}
			
			data = approximatedData;
		}
		
		return data;
	}
	
	/**
	 * Аппроксимация данных
	 * @param A - массив базисных функций
	 * @param data - массив значений которые нужно аппроксимировать
	 * @return массив коэффициентов  базисных функций.
	 */
	private static double[] ApproximateUsingArbitraryBasisFunctions(double[][] A, 
			double[] data) {
		if (A == null || data == null) {
		    throw new IllegalArgumentException("Matrix A or data array is null!");
		}
		if (A.length != data.length) {
		    throw new IllegalArgumentException("Number of rows in matrix A must be larger or equal " +
		    		"to number of elements of data array!");
		}
		if (A.length < A[0].length) {
		    throw new IllegalArgumentException("Number of rows in A must be larger or equal to number " +
		    		"of columns!");
		}
		
		double[] basisFunctionsCoeffs = new double[A[0].length];
		
		double[][] AT = TransposeMatrix(A);
		
		// Normal equations: (A^T A) c = A^T y.
		double[][] grammMatrix = MatrixMulMatrix(AT, A);
		
		double[] b = MatrixMulVector(AT, data);
		
		int[] pivot = new int[A[0].length];
		
		CalculateLUDecomposition(grammMatrix, pivot);
		SolveSystemOfLinearEquationsUsingLU(grammMatrix, 
				b, 
				pivot, 
				basisFunctionsCoeffs);
		
		double[] result = new double[basisFunctionsCoeffs.length];
		for (int m = 0; m < basisFunctionsCoeffs.length; ++m) {
			result[m] = basisFunctionsCoeffs[m];
		}
		return result;
	}
	
	/**
	 * Транспонирование матрицы.
	 * @param matrix Матрица.
	 * @return Транспонированная матрица.
	 */
	private static double[][] TransposeMatrix(double[][] matrix) {
		if (matrix == null) {
		    throw new IllegalArgumentException("Matrix is null!");
		}
		
		double[][] resultMatrix = new double[matrix[0].length][matrix.length];
		for (int i = 0; i < matrix.length; ++i) {
			for (int j = 0; j < matrix[0].length; ++j) {
				resultMatrix[j][i] = matrix[i][j];
			}
		}
		
		return resultMatrix;
	}
	
	/**
	 * Умножение двух матриц.
	 * @param matrixOne Первая матрица.
	 * @param matrixTwo Вторая матрица.
	 * @return Результат перемножения двух матриц.
	 */
	private static double[][] MatrixMulMatrix(double[][] matrixOne, double[][] matrixTwo) {
		if (matrixOne == null) {
		    throw new IllegalArgumentException("First matrix is null!");
		}
		if (matrixTwo == null) {
		    throw new IllegalArgumentException("Second matrix is null!");
		}
		if (matrixOne[0].length != matrixTwo.length) {
		    throw new IllegalArgumentException("Number of columns in first matrix must be equal to " +
		    		"number of rows in second matrix!");
		}
		
		double[][] resultMatrix = new double[matrixOne.length][matrixTwo[0].length];
		for (int k = 0; k < matrixOne[0].length; ++k) {
			for (int i = 0; i < matrixOne.length; ++i) {
				for (int j = 0; j < matrixTwo[0].length; ++j) {
					resultMatrix[i][j] += matrixOne[i][k] * matrixTwo[k][j];
				}
			}
		}
		
		return resultMatrix;
	}
	
	/**
	 * Умножение матрицы на вектор.
	 * @param matrix Матрица.
	 * @param vector Вектор.
	 * @return Результат умножения матрицы на вектор.
	 */
	private static double[] MatrixMulVector(double[][] matrix, double[] vector) {
		if (matrix == null) {
		    throw new IllegalArgumentException("Matrix is null!");
		}
		if (vector == null) {
		    throw new IllegalArgumentException("Vector is null!");
		}
		if (matrix[0].length != vector.length) {
		    throw new IllegalArgumentException("Number of columns in first matrix must be equal to " +
		    		"number of elements in vector!");
		}

		double[] resultVector = new double[matrix.length];
		for (int k = 0; k < matrix[0].length; ++k) {
			for (int i = 0; i < matrix.length; ++i) {
				resultVector[i] += matrix[i][k] * vector[k];
			}
		}
		
		return resultVector;
	}
	
	/**
	 * Аппроксимация данных с помощью полинома.
	 * @param data Аппроксимируемые данные.
	 * @param index Первый индекс для аппроксимации.
	 * @param count Число данных для аппроксимации.
	 * @param degree Степень полинома.
	 * @return Коэффициенты полинома.
	 */
	private static double[] ApproximateUsingPolynom(
		double[] data,
		int index,
		int count,
		int degree) 
	{
		if (data == null) {
		    throw new IllegalArgumentException("Data array is null!");
		}
		if (index < 0 || index > data.length - 1) {
		    throw new IllegalArgumentException("Index must be from 0 to N - 1!");
		}
		if (count < 0) {
		    throw new IllegalArgumentException("Count must be larger than 0!");
		}
		if (index + count < 0 || index + count > data.length) {
		    throw new IllegalArgumentException("Index + count must be from 0 to N - 1!");
		}
		if (degree <= 0) {
		    throw new IllegalArgumentException("Degree must be larger than 0!");
		}

		double[][] grammMatrix = new double[degree + 1][degree + 1];
		double[] coeffs = new double[degree + 1];
		double[] grammDegrees = new double[degree * 2 + 1];

		grammDegrees[0] = count;
		
		// count * count - count is always even, so the int division is exact.
		grammDegrees[1] = (count * count - count) / 2;
		
		// grammDegrees[p] is the sum of x^p for x = 0..count-1. The x = 0 term is 0 for p >= 2, so
		// the sum starts at 1 for x = 1. For count 4 and p = 2 this gives 1 + 4 + 9 = 14.
		for (int i = 2; i <= degree * 2; ++i) {
			grammDegrees[i] = 1.0;
			for (int j = 2; j < count; ++j) {
				grammDegrees[i] += Math.pow(j, i);
			}
		}
		
		// Entry (i, j) of the normal matrix for monomials is the sum of x^(i + j).
		for (int i = 0; i <= degree; ++i) {
			for (int j = 0; j <= degree; ++j) {
				grammMatrix[i][j] = grammDegrees[i + j];
			}
		}
		
		double[] rightCoeffs = new double[degree + 1];
		for (int i = 0; i <= degree; ++i) {
			rightCoeffs[i] = 0;
			for (int j = 0; j < count; ++j) {
				// Math.pow(0, 0) is 1, so the sample at x = 0 contributes to rightCoeffs[0] only.
				rightCoeffs[i] += data[index + j] * Math.pow(j, i);
			}
		}
		
		int[] orderVector = new int[degree + 1];
		CalculateLUDecomposition(grammMatrix, orderVector);
		SolveSystemOfLinearEquationsUsingLU(
				grammMatrix, 
				rightCoeffs,
				orderVector,
				coeffs);
		
		double[] solution = new double[degree + 1];
		// Coefficients are ordered from lowest degree up, the same order CalculatePolynomValue
		// expects.
		for (int m = 0; m <= degree; ++m) {
			solution[m] = coeffs[m];
		}
		return solution;
	}
	
	/**
	 * Вычисление LU Разложения.
	 * @param matrix Матрица для LU разложения.
	 * @param orderVector Вектор нумерации строк в матрице.
	 */
	private static void CalculateLUDecomposition(double[][] matrix, int[] orderVector) {
		// Factorisation is done in place. L keeps the diagonal, and U is scaled to a unit diagonal
		// starting with row 0. orderVector[i] ends up holding the original row now found at
		// position i.
		if (matrix == null) {
		    throw new IllegalArgumentException("Source matrix is null!");
		}
		if (orderVector == null) {
		    throw new IllegalArgumentException("Order vector is null!");
		}
		if (matrix.length != matrix[0].length) {
		    throw new IllegalArgumentException("Source matrix must be square matrix!");
		}
		
		int matrixSize = matrix.length;
		
		for (int i = 0; i < matrixSize; ++i) {
			orderVector[i] = i;
		}
		
		// alfa0
		FindPivotElement(matrix, orderVector, 0);
		// Вычисляем L0 и U0
		double diag = 1 / matrix[0][0];
		
		for (int i = 1; i < matrixSize; ++i) {
			matrix[0][i] *= diag;
		}
		
		// Вычисляем Li и Ui всех слоев матрицы W
		double sum;
		
		// The loop stops before the last column; the last diagonal entry of L is computed after
		// the loop without a pivot search.
		for (int j = 1; j < matrixSize - 1; ++j) {
			// gamma для i-го слоя
			for (int i = j; i < matrixSize; ++i) {
				sum = 0;
				for (int k = 0; k < j; ++k) {
					sum = sum + matrix[i][k] * matrix[k][j];
				}
				matrix[i][j] = matrix[i][j] - sum;
			}
			
			// alfa для (i - 1) -го слоя
			FindPivotElement(matrix, orderVector, j);
			// Вычисляем L и U
			diag = 1 / matrix[j][j];
			for (int k = j + 1; k < matrixSize; ++k) {
				sum = 0;
				for (int i = 0; i < j; ++i) {
					sum = sum + matrix[j][i] * matrix[i][k];
				}
				matrix[j][k] = (matrix[j][k] - sum) * diag;
			}
		}
		
		// Вычисляем LM
		double resultSum = 0;
		int k;
		for (k = 0; k < matrixSize - 1; ++k) {
			resultSum += matrix[matrixSize - 1][k] * matrix[k][matrixSize - 1];
		}
		matrix[matrixSize - 1][matrixSize - 1] -= resultSum;
		
	}
	
	/**
	 * Находит ведущий элемент в столбце и ставит его на диагональ.
	 * @param matrix Матрица в которой находится ведущий элемент.
	 * @param orderVector Вектор нумерации строк матрицы.
	 * @param columnIndex Индекс столбца массива.
	 * @return logical value. True если ведущий элемент нашелся. False если ведущий элемент находился в диагонали.
	 */
	private static boolean FindPivotElement(
			double[][] matrix, 
			int[] orderVector, 
			int columnIndex) {
		if (matrix == null) {
		    throw new IllegalArgumentException("Source matrix is null!");
		}
		if (orderVector == null) {
		    throw new IllegalArgumentException("Order vector is null!");
		}
		if (matrix.length != matrix[0].length) {
		    throw new IllegalArgumentException("Source matrix must be square matrix!");
		}
		
		int matrixSize = matrix.length;
		
		int rowIndex = columnIndex;
		
		double maxElement  = Math.abs(matrix[rowIndex][rowIndex]);
		double value;
		
		// Ties keep the upper row because the comparison is strict.
		for (int i = rowIndex + 1; i < matrixSize; ++i) {
			value = Math.abs(matrix[i][columnIndex]);
			if (value > maxElement) {
				maxElement = value;
				rowIndex = i;
			}
		}
		
		boolean isPivotElementFound;
		
		if (rowIndex == columnIndex) {
			isPivotElementFound = false;
		} else {
			// Whole rows are swapped, including L entries already computed, so the factors stay
			// consistent with the new row order.
			for(int i = 0; i < matrixSize; ++i) {
				double temp = matrix[columnIndex][i];
				matrix[columnIndex][i] = matrix[rowIndex][i];
				matrix[rowIndex][i] = temp;
			}
			int tempIndex = orderVector[columnIndex];
			orderVector[columnIndex] = orderVector[rowIndex];
			orderVector[rowIndex] = tempIndex;
			isPivotElementFound = true;
		}
		
		return isPivotElementFound;
	}
	
	/**
	 * Решение системы линейных уравнений с помощью LU разложения.
	 * @param LUMatrix Матрица LU разложения.
	 * @param b Правые части СЛУ (свободные коэффициенты).
	 * @param orderVector Вектор, указывающий перестановку коэффициентов.
	 * @param solution Вычисленные значения неизвестных.
	 */
	private static void SolveSystemOfLinearEquationsUsingLU(double[][] LUMatrix, 
			double[] b,
			int[] orderVector,
			double[] solution) {
		if (LUMatrix == null) {
		    throw new IllegalArgumentException("Source LU matrix is null!");
		}
		if (b == null) {
		    throw new IllegalArgumentException("Right coeff vector B is null!");
		}
		if (orderVector == null) {
		    throw new IllegalArgumentException("Order vector is null!");
		}
		if (solution == null) {
		    throw new IllegalArgumentException("Solution vector is null!");
		}
		if (LUMatrix.length != LUMatrix[0].length) {
		    throw new IllegalArgumentException("Source matrix must be square matrix!");
		}

		int matrixSize = LUMatrix.length;

		int i;
		// The right-hand side is reordered in the same way the rows were swapped.
		for (i = 0; i < matrixSize; ++i) {
			int j = orderVector[i];
			solution[i] = b[j];
		}
		
		// Решение Ly = B
		solution[0] /= LUMatrix[0][0];

		for (i = 1; i < matrixSize; ++i) {
			double sum = 0.0;
			for (int j = 0; j < i; ++j) {
				sum += LUMatrix[i][j] * solution[j];
			}
			solution[i] = (solution[i] - sum) / LUMatrix[i][i];
		}
		// Решение Ux = y
		for (i = matrixSize - 2; i >= 0; --i) {
			double sum = 0.0;
			for (int j = i + 1; j < matrixSize; ++j) {
				sum += LUMatrix[i][j] * solution[j];
			}
			solution[i] -= sum;
		}
	}
	
	private static double CalculatePolynomValue(double[] coefficients, double x) {
		double result = 0;
		for (int i = 0; i < coefficients.length; ++i) {
			result += coefficients[i] * Math.pow(x, i);
		}
		return result;
	}
	
	/**
	 * Results are appended to the caller's lists, which must be non-null when there is data to
	 * scan. For an empty array or count 0, only the parameters are reassigned, so the caller's
	 * lists are left as they were.
	 */
	public static void FindPeaksOR(
			float[] source,
			int index,
			int count,
			float an, 
			PeaksArroundType aroundType,
			boolean testBoundaryPeaks,
			List<Integer> max, 
			List<Integer> min)
	{
		if (source != null) {
			if (source.length == 0) {
				max = new ArrayList<Integer>();
				min = new ArrayList<Integer>();
			}
			else {
				// Ошибка - мы вышли за границы начального массива
				if (index < 0 || index >= source.length ) {
					throw new IllegalArgumentException("Начальный индекс выходит за границы массива!");
				}
				if (count < 0) {
					throw new IllegalArgumentException("Число обрабатываемых отсчетов не может быть отрицательным!");
				}
				if (index + count > source.length) {
					count = source.length - index;
				}
				
				if (count == 0) {
					max = new ArrayList<Integer>();
					min = new ArrayList<Integer>();
				}
				else {
					//=== Поиск максимумов, амплитуда которых больше порога an ===//
					max.addAll(FindAllMaxWithThr(source,
							index,
							count,
							an, 
							ExtremumSearchType.NonStrict));
					//=== Поиск минимумов для максимумов из прошлого списка ===//
					min.addAll(FindAllMin(source, 
							index, 
							count, 
							max, 
							testBoundaryPeaks));
					
					//=== Убираем ошибки ===//
					if (max.size() != 0 && min.size() != 0) {
						// If a minimum comes first, max i lies between min i and min i+1;
						// otherwise between min i-1 and min i. b and e keep both neighbours in
						// range.
						int e;
						int b = 1;
						if (min.get(0) < max.get(0)) {
							b = 0;
						}
						e = max.size() - 1;
						if (min.get(min.size()-1) > max.get(max.size()-1)) {
							e = max.size();
						}
						
						for (int i = b; i < e; ++i) {
							if (max.get(i) < min.get(i)) {
								// A maximum whose swing to either neighbouring minimum is below an
								// is dropped together with the higher of those minima. --i
								// rechecks the same position after the lists shrink.
								if (Math.abs(source[max.get(i)] - source[min.get(i-1)]) < an || 
										Math.abs(source[max.get(i)] - source[min.get(i)]) < an) {
									if (source[min.get(i-1)] < source[min.get(i)]) {
										min.remove(i);
									} else {
										min.remove(i - 1);
									}
		
									max.remove(i);
									--e;
									--i;
								}
							}
							else if (max.get(i) > min.get(i)) {
								if (Math.abs(source[max.get(i)] - source[min.get(i)]) < an ||
										Math.abs(source[max.get(i)] - source[min.get(i+1)]) < an) {
									if (source[min.get(i)] < source[min.get(i+1)]) {
										min.remove(i+1);
									} else {
										min.remove(i);
									}
									
									max.remove(i);
									--e;
									--i;
								}
							}
							
						}
						
		
						//=== Опять проверка, что остались какие-то максимумы и минимумы ===//
						if (max.size() != 0 && min.size() != 0) {
							b = 1;
							if (min.get(0) > max.get(0)) {
								b = 0;
							}
						
							e = min.size() - 1;
							if (min.get(min.size() - 1) < max.get(max.size() - 1)) {
								e = min.size();
							}
		
							for (int i = b; i < e; ++i) {
								if (max.get(i) < min.get(i)) {
									// This mirrors the first pass: a shallow minimum is dropped
									// with the lower of its neighbouring maxima.
									if (Math.abs(source[max.get(i)] - source[min.get(i)]) < an || 
											Math.abs(source[max.get(i + 1)] - source[min.get(i)]) < an) {
										if (source[max.get(i)] < source[max.get(i + 1)]) {
											max.remove(i);
										} else {
											max.remove(i + 1);
										}
		
										min.remove(i);
										--e;
										--i;
									}
								}
								else if (max.get(i) > min.get(i)) {
									if (Math.abs(source[max.get(i - 1)] - source[min.get(i)]) < an || 
											Math.abs(source[max.get(i)] - source[min.get(i)]) < an) {
										if (source[max.get(i - 1)] < source[max.get(i)]) {
											max.remove(i - 1);
										} else {
											max.remove(i);
										}
										
										min.remove(i);
										--e;
										--i;
									}
								}
							}
							
						
							if (max.size() != 0 && min.size() != 0) {
								if (aroundType == PeaksArroundType.MaxInternal) {
									if (min.get(0) > max.get(0)) {
										// This search covers index up to, but not including, the
										// first maximum. With a gap of 1 or less, index itself is
										// used.
										int tmin = index;
										if (max.get(0) - index > 1) {
											tmin = MinArrayIndex(source, index, max.get(0) - index);
										}
										min.add(0, tmin);
									}
									if (min.get(min.size()-1) < max.get(max.size()-1)) {
										int tmin = index + count - 1;
										int c = index + count - max.get(max.size() - 1);
										if (c > 1) {
											tmin = MinArrayIndex(source,
													max.get(max.size() - 1),
													c);
										}
										min.add(tmin);
									}
								}
								
								if (aroundType == PeaksArroundType.MinInternal) {
									if (max.get(0) > min.get(0)) {
										int tmax = index;
										if (min.get(0) - index > 1) {
											tmax = MaxArrayIndex(source, index, min.get(0) - index);
										}
										max.add(0, tmax);
									}
									if (max.get(max.size() - 1) < min.get(min.size() - 1)) {
										int tmax = index + count - 1;
										int c = index + count - min.get(min.size() - 1);
										if (c > 1) {
											tmax = MaxArrayIndex(source,
													min.get(min.size() - 1),
													c);
										}
										max.add(tmax);
									}
								}
								
								
							}
							else {
								// If pruning empties either list, both are cleared.
								max.clear();
								min.clear();
							}
						}
						else {
							max.clear();
							min.clear();
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Returns indices of interior maxima in order. Null input, length below 2, or fewer than 3
	 * samples in range give an empty list.
	 */
	public static List<Integer> FindAllMaxWithThr(
			float[] source, 
			int index, 
			int count, 
			float thr, 
			ExtremumSearchType type)
	{
		List<Integer> arrMax; // Массив максимумов
		
		float val, nextVal, prevVal, minVal, prevMaxVal;
		int prevMax;
		boolean IsExtr;
		
		if (source == null) {
			arrMax = new ArrayList<Integer>();
		}
		else if (source.length < 2) {
			arrMax = new ArrayList<Integer>();
		}
		else {
			// Ошибка - мы вышли за границы начального массива
			if (index < 0 || index >= source.length ) {
				throw new IllegalArgumentException("Начальный индекс выходит за границы массива!");
			}
			if (index + count > source.length) {
			    count = source.length - index;
		    }
			
			if (count < 3) {
				arrMax = new ArrayList<Integer>();
			}
			else {
				// Выделяем память под массив максимумов
				int e,n;
				// This is only a capacity hint; 200 samples give 11.
				n = (int)(0.05 * count) + 1;
				arrMax = new ArrayList<Integer>(n);
				
				//=== Ищем максимумы ===//
				
				// Последнее значение отсчета, до которого ищем максимум
				e = index + count - 1;
				
				prevMax = -1;
				// This is never read before the first maximum sets it.
				prevMaxVal = Float.MIN_VALUE;
				
				prevVal = source[index];
				val = source[index+1];
				minVal = prevVal;
				
				// Ищем локальный максимум (что-то типа производной)
				for (int i=index+1;i<e;++i) {
					nextVal = source[i+1];
					
					if (val < minVal) {
						minVal = val;
					}
					
					IsExtr = false;
					
					// NonStrict also accepts a plateau edge. For 1, 3, 3, 1 both 3s qualify. The
					// second is neither thr above minVal (which is 3) nor higher than the first,
					// so only the first is kept.
					if (type == ExtremumSearchType.NonStrict) {
						if ((val >= prevVal && val > nextVal) ||
								(val > prevVal && val >= nextVal)) {
							IsExtr = true;
						}
					}
					else {
						if (val > prevVal && val > nextVal) {
							IsExtr = true;
						}
					}
					
					if (IsExtr) {
						if (prevMax == -1) {
							//-- Это первый максимум
							prevMax = i;
							prevMaxVal = val;
							minVal = val;
						}
						else {
							// A new peak counts as separate only if it rises more than thr above
							// the lowest value seen since the current candidate. Only then is the
							// previous candidate committed. The first commit must also pass
							// NSMath.Amplitude over index..prevMax.
							if (val - minVal > thr) {
								//-- Этот максимум больше порога и предыдущего найденного
								if (arrMax.size() == 0) {
									float a = NSMath.Amplitude(source, index, prevMax - index + 1);
									if (a > thr) {
										arrMax.add(prevMax);
									}
								}
								else {
									arrMax.add(prevMax);
								}
		
								//-- Пока это текущий максимум
								minVal = val;
								prevMax = i;
								prevMaxVal = val;
							}
							else if (val > prevMaxVal) {
								//-- Сравниваем максимумы
								minVal = val;
							
								prevMax = i;
								prevMaxVal = val;
							}
						}
					}
		
					prevVal = val;
					val = nextVal;
				}
				// The last candidate is always added without a threshold check.
				if (prevMax != -1) {
					arrMax.add(prevMax);
				}
			}
		}
		
		return arrMax;
	}
	
	/**
	 * arrMax must be ascending. Each minimum is searched between the previous maximum (or index)
	 * and the current one, both ends included.
	 */
	public static List<Integer> FindAllMin(
			float[] source, 
			int index, 
			int count, 
			List<Integer> arrMax, 
			boolean checkends)
	{
        int beg;
		List<Integer> arrMin; // Массив минимумов
		
		if (source == null) {
			throw new IllegalArgumentException("Массив источник не создан!");
		}
		else {
			// count 0 returns an empty list before the index is checked.
			if (count == 0) {
				arrMin = new ArrayList<Integer>();
			}
			else {
				// Ошибка - мы вышли за границы начального массива
				if (index < 0 || index >= source.length ) {
					throw new IllegalArgumentException("Начальный индекс выходит за границы массива!");
				}
				if (index + count > source.length) {
					count = source.length - index;
				}
				if (count < 0) {
					throw new IllegalArgumentException("Число обрабатываемых отсчетов не может меньше нуля!");
				}
				 
				// Выделяем память под массив минимумов
				int i, e;
				arrMin = new ArrayList<Integer>(arrMax.size() + 2);
				if(arrMax.size() != 0) {
					
					// Последнее значение отсчета, которое мы не обрабатываем
					e = index + count;
					beg = index;
					// - пробегаемся по всем максимумам
					for (i = 0; i < arrMax.size(); ++i) {
						if (arrMax.get(i) >= index) {
							if (arrMax.get(i) >= e) {
								break;
							} else {
							    if (i > 0) {
							        beg = Math.max(arrMax.get(i - 1), index);
							    }
								
								int tmin = MinArrayIndex(source, 
										beg,
										arrMax.get(i) - beg + 1);
								
								// Если минимум в начале массива - то учитываем его только тогда, когда проверяем края
								if (tmin > index || checkends) {
								    arrMin.add(tmin);
								}
							}
						}
					}
					
					// This steps back to the last maximum handled. If the very first maximum is
					// past the range, i becomes -1 and no trailing minimum is searched.
					--i;
					if (i >= 0) {
						// Находим минимумы после последнего рассматриваемого максимума
						int tmin = MinArrayIndex(source, arrMax.get(i), e - arrMax.get(i));
						
						// Если минимум в конце массива - то учитываем его только тогда, когда проверяем края
						if (tmin < e - 1 || checkends) {
							arrMin.add(tmin);
						}
					}
				}
			}
		}
		
		return arrMin;
	}
	
	/**
	 * Mutable float holder used to return the mean alongside the deviation.
	 */
	private static class FloatRef {
		private float value;
		
		FloatRef(float value) {
			this.value = value;
		}
		
		void set(float anotherValue) {
			this.value = anotherValue;
		}
		
		float get() {
			return value;
		}
	}
}
