package ru.caltano.charts;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * Describes a series of points for creating the graph
 */
public class ChartSeries {
    private int color;
    private boolean fill;
    private boolean hatch;
    private int hatchColor;
    private float strokeWidth;
    private PointStyle pointStyle;
    private ArrayList<ChartPoint> points;
    private String labelText; // Подпись под серией
    private float baselineYPos; // Смещение для graphics.drawText

    private float densityScale;

    /**
     * Not set in the constructor, so a new series starts with visible and antiAlias both false.
     */
    private boolean visible;
    private boolean individualPointColor;
    private boolean antiAlias;

    /**
     * Multiplies the width already stored, so each call scales it again. Width 2 with scale 1.5
     * called twice gives 4.5.
     */
    public void setDensityScale(float value) {
        densityScale = value;
        // Call before setStrokeWidth only if the new width should not be scaled twice.
        // setStrokeWidth itself applies the scale once.
        strokeWidth *= densityScale;
    }

    public ChartSeries() {
        color = Color.GREEN;
        fill = false;
        hatch = false;
        hatchColor = Color.GREEN;
        labelText = "";
        baselineYPos = 0.0f; // Базовая линия
        // With the default scale of 1, setStrokeWidth stores the width unchanged.
        densityScale = 1.0f; // Масштаб толщины
        pointStyle = PointStyle.None;
        strokeWidth = 2;
        individualPointColor = false;
        points = new ArrayList<>();
    }

    /**
     * Gets the hatch color of filling
     *
     * @return Hatch color
     */
    public int getHatchColor() {
        return hatchColor;
    }

    /**
     * Sets the hatch color of filling the column or space under the line (curve)
     *
     * @param hatchColor Hatch Color
     */
    public void setHatchColor(int hatchColor) {
        this.hatchColor = hatchColor;
    }

    /**
     * Defines the need for hatching column data (or space) or solid fill color
     *
     * @return <b>true</b>>- hatching; <b>false</b>>- solid filling
     */
    public boolean isHatch() {
        return hatch;
    }

    /**
     * Sets the hatch to fill columns of data or space under the curve.
     *
     * @param hatch <b>true</b>>- hatching; <b>false</b>>- solid fill
     */
    public void setHatch(boolean hatch) {
        this.hatch = hatch;
    }

    /**
     * Gets the width of the line representing the series
     *
     * @return Line Width
     */
    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Sets the line width representing the series, scaled by the density scale
     *
     * @param strokeWidth Line Width
     */
    public void setStrokeWidth(float strokeWidth) {
        // The stored width already includes the scale. With scale 2, setStrokeWidth(3) makes
        // getStrokeWidth return 6.
        this.strokeWidth = densityScale * strokeWidth;
    }

    /**
     * It returns the style of displaying points in a line (series)
     *
     * @return Style displaying points
     */
    public PointStyle getPointStyle() {
        return pointStyle;
    }

    /**
     * It allows you to describe the style of displaying points in a line (series)
     *
     * @param pointStyle Style displaying points
     */
    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    /**
     * Returns an indication of whether the space is filled between series and
     * horizontal axis on which the x-coordinates of the points are provided
     *
     * @return <b> true </b>> - fill; <b> false </b>> - no fill
     */
    public boolean isFill() {
        return fill;
    }

    /**
     * Checks the box for filling the space between the series and the horizontal axis
     * along which X-coordinates of the points are provided
     *
     * @param isFill <b> true </b>> - fill; <b> false </b>> - no fill
     */
    public void setFill(boolean isFill) {
        fill = isFill;
    }

    /**
     * Deletes all points of the series.
     */
    public void clear() {
        points.clear();
    }

    /**
     * Adds a point to the end of the series.
     *
     * @param pt Point to add
     */
    public void addPoint(ChartPoint pt) {
        points.add(pt);
    }

    /**
     * Receive a point from the series located at the specified index in the series.
     *
     * @param index Index in the series of the point to be obtained
     * @return The point located at the specified index in the series
     * @throws IndexOutOfBoundsException - when the index is out of the series range
     */
    public ChartPoint getPoint(int index) {
        return points.get(index);
    }

    /**
     * Returns the number of points in the series
     *
     * @return Number of points per line / series
     */
    public int getCount() {
        return points.size();
    }

    /**
     * Gets the color of the line / series graph
     *
     * @return Color series
     */
    public int getColor() {
        return color;
    }

    /**
     * Installs the color of the line / series graph
     *
     * @param color Color series
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Returns an indication of whether the series is visible (line)
     *
     * @return <b>true</b> if the series is visible; <b>false</b> otherwise
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets the visibility of the series.
     *
     * @param isVisible Visibility
     */
    public void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    /**
     * Individual color points on the series.
     *
     * @return <b>true</b> / <b>false</b>
     */
    public boolean isIndividualPointColor() {
        return individualPointColor;
    }

    /**
     * Sets whether points of the series are drawn with their individual colors.
     *
     * @param individualPointColor Individual color points on the series, the default is false.
     */
    public void setIndividualPointColor(boolean individualPointColor) {
        this.individualPointColor = individualPointColor;
    }

    /**
     * Draw the series with anti-aliasing
     *
     * @return <b>true</b> - render with anti-aliasing; <b>false</b> without
     */
    public boolean isAntiAlias() {
        return antiAlias;
    }

    /**
     * Renders the series with anti-aliasing
     *
     * @param antiAlias the anti-aliasing
     */
    public void setAntiAlias(boolean antiAlias) {
        this.antiAlias = antiAlias;
    }

    /**
     * Gets the label text of the series
     *
     * @return Label text
     */
    public String getLabelText() {
        return labelText;
    }

    /**
     * Gets the label text of the series converted to an integer
     *
     * @return Label text as an integer (-1 - when no value is set)
     */
    public int getIntFromLabelText() {
        // An empty label gives -1, which is also what a new series returns. Non-numeric text makes
        // Integer.parseInt throw NumberFormatException, and a null label throws
        // NullPointerException.
        return !labelText.equals("") ? Integer.parseInt(labelText) : -1;
    }

    /**
     * Offset for displaying text with drawText along Y
     *
     * @return Offset along Y
     */
    public float getBaselineYPos() {
        return baselineYPos;
    }

    /**
     * Sets the label text of the series
     *
     * @param pText Label text
     */
    public void setLabelText(String pText) {
        labelText = pText;
    }

    public void setBaselineYPos(float pYPos) {
        baselineYPos = pYPos;
    }


    /**
     * Returns the series' own list, so changes made through it change the series directly.
     */
    public ArrayList<ChartPoint> getPoints() {
        return points;
    }


    /**
     * Keeps the given list itself, not a copy, so addPoint and clear then change the caller's
     * list. A null list makes those calls and getCount throw.
     */
    public void setPoints(ArrayList<ChartPoint> pPoints) {
        points = pPoints;
    }
}
