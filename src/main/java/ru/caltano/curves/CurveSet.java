/*
 * Groups curves with a shared list of time marks. Write sends each row of a multi-channel block to
 * the curve whose hardware channel equals the row index, copies the marks shifted in time, and
 * then notifies the listener.
 */
package ru.caltano.curves;

import java.util.ArrayList;

/**
 * Набор кривых
 */
public class CurveSet {

    private ArrayList<BaseCurve> items;
    private ArrayList<CurvePoint> points;

    public CurveSet() {
        items = new ArrayList<>();
        points = new ArrayList<>();
    }

    public void Add(BaseCurve curve) {
        items.add(curve);
    }

    public int getCount() {
        return items.size();
    }

    public BaseCurve getCurve(int index) {
        return items.get(index);
    }

    public ArrayList<CurvePoint> getPoints() {
        return points;
    }

    /**
     * Linear search that returns the first curve on the channel, or null when the loop runs to the
     * end.
     */
    private BaseCurve GetHardwareCurve(int hardwareChannel) {
        int i;
        for (i = 0; i < items.size(); i++) {
            if (items.get(i).getHardwareChannel() == hardwareChannel)
                break;
        }
        return (i == items.size()) ? null : items.get(i);
    }

    /*
     * Данные канала i пишутся в кривую с hardwareChannel == i. Если такой кривой нет, то данные канала
     * игнорируются. Точки сдвигаются на время начала записи последней найденной кривой.
     */
    public void Write(float buf[][], CurvePoint[] points) {

        int i;
        BaseCurve curve;
        double starting = 0.0;
        for (i = 0; i < buf.length; i++)
        {
            curve = GetHardwareCurve(i);

            if (curve != null) {
                // Start time of the block in seconds, read before writing; for example, 500
                // samples at 250 Hz gives 2.0. When several rows match curves, the last match sets
                // the shift.
                starting = (double) curve.getLength() / (double) curve.getFrequency();

                // пишем данные
                curve.write(buf[i], null);
            }
        }
        // пишем точки
        if (points != null) {
            for (CurvePoint pt : points)
                this.points.add(pt.Clone(starting));
        }

        // оповещение о подкачке данных
        if (incomingDataListener != null) {
            // Reports the sample count of row 0, so buf needs at least one row while a listener is
            // set.
            incomingDataListener.OnData(this, buf[0].length);
        }
    }

    public interface IncomingDataListener {
        void OnData(CurveSet sender, int count);
    }

    public IncomingDataListener incomingDataListener;
}
