/*
 * Plain serializable record of one point's calibration values, keyed by the pointIndex that
 * CalibrationData searches on.
 */
package ru.caltano.nascreen;

import java.io.Serializable;

public class CalibrationDataItem implements Serializable {
    public double gainF1;
    public double gainF2;
    public int sinus;
    public int cosinus;
    public int pointIndex;

    public CalibrationDataItem(int pointIndex, double gainF1, double gainF2, int sinus, int cosinus) {
        this.pointIndex = pointIndex;
        this.gainF1 = gainF1;
        this.gainF2 = gainF2;
        this.sinus = sinus;
        this.cosinus = cosinus;
    }
}
