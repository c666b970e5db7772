package ru.caltano.curves;

/**
 * Тип метки на кривой
 */
public enum CurvePointType {
    QRS,
    Pb, // начало волны P
    Pe, // конец волны P
    QRSb, // начало QRS
    QRSe, // конец QRS
    ST1, // уровень ST в точке ST1
    Te, // конец зубца T
    /**
     * Default type for points created with the (time, name) constructor.
     */
    Unknown // точка без инфы
}
