package ru.caltano.curves;

/**
 * Интерфейс кривой, которая имеет длину и может быть прочитана в память.
 * У кривых есть метод write с указанием позиции, куда писать, и метод write(buf) -
 * чтобы записать в конец кривой. Метод read читает с указанной позиции.
 */
public interface BaseCurve {
    /**
     * Max size of data buffer of curve.
     * @return Max length of curve
     */
    public int getBufferLength();

    /**
     * "Реальная длина в отсчетах" - количество отсчетов в кривой.
     * @return Real length of curve in samples
     */
    public int getLength();

    /**
     * Частота дискретизации.
     * @return Sampling frequency of curve
     */
    public float getFrequency(); // в герцах

    /**
     * Длительность кривой - через длину и частоту
     * @return Real length of curve, duration in seconds
     */
    public double getDuration();

    /**
     * @return Номер канала с точки зрения оборудования, на котором кривая создавалась. Используется в наборе кривых.
     */
    public int getHardwareChannel();

    /**
     * Вручную задаем, на каком канале находится данная кривая
     * @param value Номер канала с точки зрения оборудования, на котором кривая создается
     */
    public void setHardwareChannel(int value);

    /**
     * Writes the buffer at the end of the curve
     * @param buffer Buffer for write
     * @param curvePoints Curve points
     * @return Count of written values, 0 - if nothing is written
     */
    public int write(float[] buffer, CurvePoint[] curvePoints);

    /**
     * Метод записи пачки отсчетов из памяти в кривую при точно известном расположении этой пачки в кривой.
     * @param buffer Buffer for write
     * @param position Позиция, в которой записываем
     * @param curvePoints Curve points
     * @return Count of written values. 0 - if nothing is written
     */
    public int write(float[] buffer, int position, CurvePoint[] curvePoints);

    /**
     * Метод чтения с указанной позиции кривой.
     * @param buffer Buffer for read
     * @param position Позиция в кривой, с которой читаем
     * @param maxLength Количество значений, которое нужно считать
     * @return Number of read values. 0 - if nothing is read
     */
    public int read(float[] buffer, int position, int maxLength);

    /**
     * Mostly for diagnostic cases
     * @return Название кривой
     */
    public String getName();
}
