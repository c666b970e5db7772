/*
 * Holds one tip drawn at a point of the graph: position, color, size and intensity, plus an
 * optional latency, point index and peak number. Each longer constructor delegates to the shorter
 * one and then sets its extra fields, and the copy constructor feeds every field through the
 * longest one.
 */
package ru.caltano.charts;

/**
 * A point TIP describes tips to points on the graph
 */
public class ChartTip {
    private float x;
    private float y;
    private int color;
    private float height;
    private float width;
    private int intensity;
    private float latency;

    private int pointIndex;

    /**
     * Set only through the nine-argument or copy constructor, since no setter exists.
     */
    private int peakNumber;

    /**
     * With this form, latency, point index and peak number keep Java's zero defaults.
     */
    public ChartTip(float pX, float pY, int pColor, float pHeight, float pWidth, int pIntensity) {
        x = pX;
        y = pY;
        color = pColor;
        height = pHeight;
        width = pWidth;
        intensity = pIntensity;
    }

    public ChartTip(float pX, float pY, int pColor, float pHeight, float pWidth, int pIntensity, float pLatency, int pPointindex) {
        this(pX, pY, pColor, pHeight, pWidth, pIntensity);
        latency = pLatency;
        pointIndex = pPointindex;
    }

    public ChartTip(float pX, float pY, int pColor, float pHeight, float pWidth, int pIntensity, float pLatency, int pPointindex, int pPeakNumber) {
        this(pX, pY, pColor, pHeight, pWidth, pIntensity, pLatency, pPointindex);
        peakNumber = pPeakNumber;
    }

    /**
     * Copies field by field through the getters, so later setter calls on otherTip do not change
     * the new tip.
     */
    public ChartTip(ChartTip otherTip) {
        this(otherTip.getX(), otherTip.getY(), otherTip.getColor(), otherTip.getHeight(), otherTip.getWidth(),
                otherTip.getIntensity(), otherTip.getLatency(), otherTip.getPointIndex(),
                otherTip.getPeakNumber());
    }


    public float getX() {
        return x;
    }


    public void setX(float pX) {
        x = pX;
    }


    public float getY() {
        return y;
    }


    public void setY(float pY) {
        y = pY;
    }


    public int getColor() {
        return color;
    }


    public void setColor(int pColor) {
        color = pColor;
    }


    public float getHeight() {
        return height;
    }


    public void setHeight(float pHeight) {
        height = pHeight;
    }


    public float getWidth() {
        return width;
    }


    public void setWidth(float pWidth) {
        width = pWidth;
    }


    public int getIntensity() {
        return intensity;
    }


    public void setIntensity(int pIntensity) {
        intensity = pIntensity;
    }


    public float getLatency() {
        return latency;
    }


    public void setLatency(float pLatency) {
        latency = pLatency;
    }


    public int getPointIndex() {
        return pointIndex;
    }


    public void setPointIndex(int pPointIndex) {
        pointIndex = pPointIndex;
    }


    public int getPeakNumber() {
        return peakNumber;
    }

    /**
     * Maps peak number 1 to "I", 3 to "III" and any other value, including the default 0, to "V";
     * for example, peakNumber 2 gives "V".
     */
    public String getPeakSymbol() {
        return (peakNumber == 1) ? "I" : ((peakNumber == 3) ? "III" : "V");
    }
}
