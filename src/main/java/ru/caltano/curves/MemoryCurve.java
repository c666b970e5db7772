package ru.caltano.curves;

import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Кривая, содержащаяся в памяти
 */
public class MemoryCurve implements BaseCurve {
    protected float[] data;
    CurveUnits units = CurveUnits.Unknown;
    float frequency = 0;
    int hardwareChannel = -1;
    String name;
    private List<CurvePoint> points;
    private boolean roundBuffer;
    int dataLength = 0;

    public CurveUnits getUnits() {
        return units;
    }


    @Override
    public int getBufferLength() {

        return data.length;
    }

    public boolean getRoundBuffer() {
        return roundBuffer;
    }

    public void setRoundBuffer(boolean value) {
        roundBuffer = value;
    }

    @Override
    public int getLength() {
        return dataLength;
    }


    public void setLength(int value) {
        // Changes only the count of valid samples; the buffer capacity set at construction stays
        // the same.
        if (dataLength != value)
            dataLength = value;
    }


    @Override
    public double getDuration() {
        // Duration is samples divided by Hz, so 625 samples at 250 Hz give 2.5 s. A frequency of 0
        // gives Infinity, or NaN for an empty curve.
        return (double) dataLength / frequency;
    }

    @Override
    public int getHardwareChannel() {
        return hardwareChannel;
    }

    @Override
    public void setHardwareChannel(int value) {
        hardwareChannel = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public float getFrequency() {
        return frequency;
    }

    /**
     * Creates new memory curve with set length - 'duration' in seconds
     *
     * @param duration (maximum) length of curve
     * @param pUnits
     * @param pFrequency
     * @param pName
     */
    public MemoryCurve(double duration, CurveUnits pUnits, float pFrequency, String pName) {

        SetVars(pUnits, pFrequency);

        // Capacity is frequency times duration, truncated. For example, 250 Hz for 2.5 s gives 625
        // samples.
        dataLength = (int) (pFrequency * duration);
        data = new float[dataLength];

        // Убираем мусорные данные
        Arrays.fill(data, 0);

        name = pName;
        // The curve starts empty with its full capacity allocated; writes fill it from index 0.
        dataLength = 0;
        roundBuffer = false;
    }

    /**
     * Creates new memory curve with a copy of the given data
     *
     * @param pData
     * @param pUnits
     * @param pFreq
     * @param pName
     */
    public MemoryCurve(float[] pData, CurveUnits pUnits, float pFreq, String pName) {

        SetVars(pUnits, pFreq);
        // Here the buffer is exactly full, so appending in non-round mode writes nothing.
        if (pData != null)
            dataLength = pData.length;
        else
            dataLength = 0;
        data = new float[dataLength];
        if (dataLength > 0)
            System.arraycopy(pData, 0, data, 0, dataLength);
        name = pName;
    }

    /**
     * Установка переменных изначальных.
     *
     * @param pUnits
     * @param pFrequency
     */
    void SetVars(CurveUnits pUnits, float pFrequency) {
        // Both constructors call this, so the points list exists before write adds shifted points.
        points = new ArrayList<>();
        units = pUnits;
        frequency = pFrequency;
    }

    @Override
    public int write(float[] buffer, CurvePoint[] curvePoints) {

        // Appends at the current length, which in round mode is the position where the last wrap
        // ended.
        return write(buffer, dataLength, curvePoints);
    }

    @Override
    public int write(float[] buffer, int position, CurvePoint[] curvePoints) {

        int copyLength = position + buffer.length;

        int toCopy = buffer.length;
        if (roundBuffer) {
            // Wraps around. With capacity 10, position 8 and 5 values, 2 go to the end, 3 go to
            // the start, and the length becomes 3. In round mode curvePoints are not stored.
            if (copyLength >= data.length) { // это случай, когда мы не вмещаемся в буфер кривой -  закольцовываем
                System.arraycopy(buffer, 0, data, position, data.length - position);
                System.arraycopy(buffer, data.length - position, data, 0,
                        toCopy - (data.length - position));
                dataLength = toCopy - (data.length - position);
            } else // этот случай простой - просто пишет кусок кривой в буфер
            {
                System.arraycopy(buffer, 0, data, position, toCopy);
                dataLength = position + toCopy;
            }
        }
        else {

            // Without wrapping, only what fits is written. With capacity 10, position 8 and 5
            // values, 2 are written and 2 is returned.
            if (copyLength >= data.length)
                toCopy = data.length - position;

            System.arraycopy(buffer, 0, data, position, toCopy);

            // Uses the length before this write, so points are shifted to the old end time, not to
            // the write position.
            double starting = (double) dataLength / frequency;
            dataLength = position + toCopy;
            // устанавливаем точки
            if (curvePoints != null)
                for (CurvePoint pt : curvePoints)
                    this.points.add(pt.Clone(starting));
        }

        return toCopy;
    } // write end

    @Override
    public int read(float[] buffer, int position, int maxLength) throws BufferOverflowException {

        int readLength = position + maxLength;
        // Если roundBuffer == false, то если position больше или равно dataLength, то мы дальше ничего не читаем. Но
        // сам факт чтения пробовали, поэтому вернем 0.
        if (!roundBuffer && position >= dataLength) {
            return 0;
        }
        int realLength = maxLength;

        if (roundBuffer) {
            // A round read wraps like write and returns maxLength, regardless of how much has
            // been written, but at most the whole buffer: a view wider than the buffer reads it
            // once.
            if (maxLength > data.length) {
                maxLength = realLength = data.length;
                readLength = position + maxLength;
            }
            if (readLength >= data.length) { // читаем с переходом через конец буфера
                System.arraycopy(data, position, buffer, 0, data.length - position);
                System.arraycopy(data, 0, buffer, data.length - position, maxLength
                        - (data.length - position));

            }
            else
                System.arraycopy(data, position, buffer, 0, maxLength);
        }
        else { // если не закольцовываем, то читать мы можем только записанное

            // Limits the read to written data. With length 100, position 90 and maxLength 20, 10
            // values are read.
            if (maxLength > dataLength - position)
                realLength = dataLength-position;

            // если пришло то, что не влезет
            if (buffer.length < realLength)
                throw new BufferOverflowException();

            System.arraycopy(data, position, buffer, 0, realLength);
        }

        return realLength;
    }
}
