package ru.caltano.charts;

/**
 * Describes a data series to build a diagram (figure in the form of columns).
 * <p/>
 * Derived from ChartSeries and adds the width of the bars.
 */
public class DiagramSeries extends ChartSeries {

    /**
     * Defaults to 0 and, unlike the inherited stroke width, is not scaled by the density scale.
     */
    private int barWidth;

    public synchronized int getBarWidth() {
        return barWidth;
    }


    public synchronized void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }
}
