package ru.caltano.charts;

/**
 * Описывает ось для создания графика
 */
public class ChartAxis {
    private String labelFormat;
    private float minimum;
    private float maximum;
    private float startLabelValue;
    private boolean hasStartLabelValue;
    private float forcedStep;
    private boolean visible;
    private String label; // Подпись оси
    private boolean centered;
    private boolean showAxisLabels;

    /**
     * Содаем и настраиваем ось
     * @param pMin Мимиальное значение по оси
     * @param pMax Максимальное значение по оси
     */
    public ChartAxis(float pMin, float pMax) {
        labelFormat = "";
        hasStartLabelValue = false;
        // -1 means "no fixed step". It stays -1 until setForcedStep is called.
        forcedStep = -1;
        // Must run after hasStartLabelValue is cleared, so that the start label is first set to
        // the minimum.
        setMinMax(pMin, pMax);
        visible = true;
        showAxisLabels = true;
    }

    /**
     * Формат подписей по данной оси
     * @return Формат подписи
     */
    public synchronized String getLabelFormat() {
        return labelFormat;
    }

    /**
     * Устанавливает формат подписей по данной оси, например, scale.getAxisY().setLabelFormat("%.2f");
     * @param pLabelFormat Формат подписи
     */
    public synchronized void setLabelFormat(String pLabelFormat) {
        labelFormat = pLabelFormat;
    }

    /**
     * Устанавливает границы оси
     * @param pMin Мимиальное значение по оси
     * @param pMax Максимальное значение по оси
     */
    public void setMinMax(float pMin, float pMax) {
        minimum = pMin;
        maximum = pMax;
        if (!hasStartLabelValue)
            startLabelValue = minimum;

        // An explicitly set start label is kept but never left below a new minimum. For example,
        // start 10 with a new minimum of 20 gives a start of 20.
        if (startLabelValue < minimum) startLabelValue = minimum;
    }

    /**
     * Получает стартовое значение метки (подписи). Если не было явно установлено, то равно минимальному значению оси
     * @return Стартовое значение метки
     */
    public float getStartLabelValue() {
        // Until setStartLabelValue is called, this follows the current minimum rather than the
        // stored field.
        return hasStartLabelValue ? startLabelValue : minimum;
    }

    /**
     * Установить стартовое значение для подписи оси
     * @param pStart Стартовое (нижнее) значение, например, scale.getAxisX().setStartLabelValue(10);
     * Не меньше, чем минимум оси
     */
    public void setStartLabelValue(float pStart) {
        startLabelValue = pStart;
        // Clamped against the minimum as it is now. A later setMinMax can raise the value but
        // never lowers it back.
        if (startLabelValue < minimum) startLabelValue = minimum;
        // From here on the start label no longer follows setMinMax; only clamping to the minimum
        // applies.
        hasStartLabelValue = true;
    }

    /**
     * Минимальное значение на оси
     * @return Минимальное значение на оси
     */
    public float getMinimum() {
        return minimum;
    }

    /**
     * Максимальное значение на оси
     * @return Максимальное значение на оси
     */
    public float getMaximum() {
        return maximum;
    }

    /**
     * Зафиксированный шаг оси; -1, если не задан
     * @return Шаг оси, если определен
     */
    public float getForcedStep() {
        return forcedStep;
    }

    /**
     * Установить зафиксированный шаг оси.
     * Если не задан или равен -1, то шаг не зафиксирован.
     * @param pStep Шаг оси
     */
    public void setForcedStep(float pStep) {
        forcedStep = pStep;
    }

    /**
     * Признак видимости данной оси
     * @return Видимость оси
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Установка видимости оси
     * @param pVisible Видимость оси
     */
    public void setVisible(boolean pVisible) {
        visible = pVisible;
    }

    /**
     * Подпись данной оси
     * @return Подпись
     */
    public String getLabel() {
        return label;
    }

    /**
     * Установка подписи оси
     * @param pLabel Подпись
     */
    public void setLabel(String pLabel) {
        label = pLabel;
    }

    /**
     * Центрировать линию с подписями значений
     * @return true, если центрировали
     */
    public boolean isCentered() {
        return centered;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public boolean getShowAxisLabels() {
        return showAxisLabels;
    }

    /**
     * The Boolean is unboxed, so passing null throws NullPointerException.
     */
    public void setShowAxisLabels(Boolean pShow) {
        showAxisLabels = pShow;
    }
}
