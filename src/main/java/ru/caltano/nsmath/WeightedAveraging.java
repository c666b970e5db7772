/*
 * Keeps a running weighted average of equal-length epochs, weighting each epoch by the reciprocal
 * of its energy (sum of squares). Recalc folds in one epoch and returns the inherited resultTrace.
 */
package ru.caltano.nsmath;

import java.util.ArrayList;

public class WeightedAveraging extends Averaging {
  double sumWeights = 0;
  ArrayList<Double> weights = new ArrayList<>(2000);

  public WeightedAveraging(int epochLength) {
    super(epochLength);
  }

  @Override
  public double GetSumOfWeights() {
    return sumWeights;
  }

  @Override
  public ArrayList<Double> GetAllWeights() {
    return weights;
  }

  @Override
  public double[] Recalc(double[] newEpoch) {
    int length = newEpoch.length;

    epochsCount++;
    double P = 0;
    for (int i = 0; i < length; i++)
        P += newEpoch[i] * newEpoch[i];
    double weight = 1. / P;
    weights.add(weight);
    sumWeights += weight;
    for (int i = 0; i < length; i++) {
        // Adding x/P is the same as adding weight*x, so resultTrace is sum(w*x)/sum(w); for
        // example, epoch [1, 2] gives P = 5 and weight 0.2.
        sumTrace[i] += newEpoch[i] / P;
        resultTrace[i] = sumTrace[i] / sumWeights;
    }
    return resultTrace;
  }
}
