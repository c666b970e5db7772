/*
 * Shows a chart screen: inflates the main layout, builds one filled series of four points and
 * attaches it to the chart view in that layout.
 */
package ru.caltano.charts;

import android.app.Activity;
import android.os.Bundle;

public class ChartActivity extends Activity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Создаем и рисуем ряд точек
        ChartSeries cs = new ChartSeries();
        cs.setFill(true);
        cs.addPoint(new ChartPoint(1, 1));
        cs.addPoint(new ChartPoint(2, 4));
        cs.addPoint(new ChartPoint(3, 2));
        cs.addPoint(new ChartPoint(4, 2));
        // The lookup works only after setContentView has inflated the layout; called before it,
        // the view would not be found.
        BaseChart bc = (BaseChart) findViewById(R.id.baseChart1);
        bc.addSeries(cs);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
