/*
 * Ordered list of CalibrationDataItem entries, serialized with its holder, that can be looked up
 * by list position or by each item's pointIndex.
 */
package ru.caltano.nascreen;

import java.io.Serializable;
import java.util.ArrayList;

public class CalibrationData implements Serializable {
    private ArrayList<CalibrationDataItem> items = new ArrayList<>();

    public void addItem(CalibrationDataItem item) {
        items.add(item);
    }

    public CalibrationDataItem getItem(int index) {
        return items.get(index);
    }

    /**
     * Linear scan that returns the first item with a matching pointIndex, or null; a later
     * duplicate is never returned.
     */
    public CalibrationDataItem findItemByPointIndex(int pointIndex) {
        int i = 0;
        while ((i < items.size()) && (items.get(i).pointIndex != pointIndex)) i++;
        return i < items.size() ? items.get(i) : null;
    }

    /**
     * An index past the end gives null, but a negative one still throws from ArrayList.get.
     */
    public CalibrationDataItem findItemByIndex(int Index) {
        return Index < items.size() ? items.get(Index) : null;
    }

    public void clear() {
        items.clear();
    }
}
