package ru.caltano.charts;

import android.graphics.Color;

/**
 * A point of a chart series. The color is used only when the series draws individual point colors.
 */
public class ChartPoint {
    private float x;
    private float y;
    private int color;

    public ChartPoint(float pX, float pY) {
        this(pX, pY, Color.BLACK);
    }

    public ChartPoint(float pX, float pY, int pColor) {
        x = pX;
        y = pY;
        color = pColor;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setXY(float pX, float pY) {
        x = pX;
        y = pY;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int pColor) {
        color = pColor;
    }
}
