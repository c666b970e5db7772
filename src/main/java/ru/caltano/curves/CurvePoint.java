/*
 * A time mark on a curve that carries either a free-text name or a typed label whose name is
 * derived from its type. Clone shifts the mark in time when points move into an outer curve.
 */
package ru.caltano.curves;

/**
 * Точка кривой - момент времени, в который была совершена разметка
 */
public class CurvePoint {

    private String name = null;

    private double time;
    private CurvePointType type = CurvePointType.Unknown;


    /**
     * The type stays Unknown here, so getName returns the given name unless it is null.
     */
    public CurvePoint(double pTime, String pName) {
        time = pTime;
        name = pName;
    }


    public CurvePoint(CurvePointType pType, double pTime) {
        type = pType;
        time = pTime;
    }


    public double getTime() {
        return time;
    }


    public void setTime(double value) {
        time = value;
    }


    public CurvePointType getType() {
        return type;
    }

    /**
     * Сдвиг точки - при переходе от внутренней кривой к внешней
     *
     * @param startTime Adding startTime to new point
     * @return new CurvePoint
     */
    public CurvePoint Clone(double startTime) {
        // Keeps type and name; for example, time 0.5 with startTime 2.0 gives a point at 2.5.
        CurvePoint pt = new CurvePoint(type, time);
        pt.setTime(time + startTime);
        pt.name = name;

        return pt;
    }

    /**
     * An explicit name wins; a name is derived from the type only when name is null, and Unknown
     * and QRS both yield an empty string.
     */
    public String getName() {
        if (name != null)
            return name;

        switch (type) {
            case Unknown:
                return "";
            case QRS:
                return "";
            case Pb:
                return "p>";
            case Pe:
                return "<p";
            case QRSb:
                return "qrs>";
            case QRSe:
                return "<qrs";
            case ST1:
                return "st1";
            case Te:
                return "<t";
        }
        return "";
    }

    public void setName(String value) {
        name = value;
    }

}
