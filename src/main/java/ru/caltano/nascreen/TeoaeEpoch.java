/*
 * Holds one epoch of integer samples with its peak and mean RMS values and a flag, off by default,
 * marking it for averaging.
 */
package ru.caltano.nascreen;

public class TeoaeEpoch {
    public int[][] data;
    public double maxRMS;
    public double averageRMS;
    public boolean useInAveraging = false;

    public TeoaeEpoch(int[][] aData) {
        // Each row is copied into a new array of the same length, so later changes to the caller's
        // rows do not reach this epoch.
        data = new int[aData.length][];
        for (int i = 0; i < aData.length; i++) {
            data[i] = new int[aData[i].length];
            System.arraycopy(aData[i], 0, data[i], 0, data[i].length);
        }
    }

    public TeoaeEpoch(int[][] aData, double maxRMS, double averageRMS) {
        data = new int[aData.length][];
        for (int i = 0; i < aData.length; i++) {
            data[i] = new int[aData[i].length];
            System.arraycopy(aData[i], 0, data[i], 0, data[i].length);
        }
        this.maxRMS = maxRMS;
        this.averageRMS = averageRMS;
    }
}
