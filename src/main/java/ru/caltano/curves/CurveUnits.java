package ru.caltano.curves;

/**
 * Тип значений, содержащихся в кривой
 */
public enum CurveUnits {
    /**
     * Unknown is the default units of a MemoryCurve.
     */
    Unknown, // неизвестно
    Volt, // вольты
    Ohm, // ом
    Ampere, // ампер
    CelsiusDegree, // градус цельсия
    Second, // секунда
    Metre, // метр
    Kilogram, // килограмм
    Pascal, // паскаль
    NormalUnits,
    DB,
    AngleMin,
    BrightLogUnits,
    mmHg,
    Tesla,
    Percent,
    AccelerationUnits

}
