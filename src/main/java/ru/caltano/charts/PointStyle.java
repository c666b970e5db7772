package ru.caltano.charts;

/**
 * types of point style on the chart series
 */
public enum PointStyle {
    /**
     * Default for every ChartSeries, in which case no point marker is drawn.
     */
    None, // Точка не нарисована
    Circle, // Круг
    Square, // Квадрат
    Triangle // Треугольник
}
