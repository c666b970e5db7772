/*
 * Feeds a list view with the start and end pressure pairs for one test type. Each call asks
 * ETF2_Presenter for the count or the pair, so the list always shows the presenter's current data.
 * Each row shows a 1-based index and the two pressures, formatted with the daPa string resource.
 */
package ru.caltano.nascreen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.caltano.nascreen.db.ETF2Exam;

public class ETF2_PressureDataAdapter extends BaseAdapter
{
    private ETF2_Presenter presenter;
    /**
     * This is fixed at construction. Every count and item lookup is made for this test type only.
     */
    private ETF2_Model.ETF2_TestType testType;

    public ETF2_PressureDataAdapter(ETF2_Presenter presenter, ETF2_Model.ETF2_TestType testType) {
        this.presenter = presenter;
        this.testType = testType;
    }

    @Override
    public int getCount() {
        // The count is not cached. Each call asks the presenter again, so changes appear on the
        // next layout pass.
        return presenter.onGetPairsCount(testType);
    }

    @Override
    public Object getItem(int position) {
        return presenter.onGetPressuresPair(position, testType);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are only stable while the presenter's list order stays
        // the same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row view is inflated only when there is no recycled view. A recycled view is
        // refilled in place below.
        if( convertView == null )
        {
            convertView = View.inflate(parent.getContext(),R.layout.etf2_pressures_item, null);
        }
        TextView indexPressureView = (TextView) convertView.findViewById(R.id.pressure_index);
        TextView startPressureView = (TextView) convertView.findViewById(R.id.start_pressure);
        TextView endPressureView = (TextView) convertView.findViewById(R.id.end_pressure);

        // The cast assumes the presenter returns ETF2Exam.ETF2PressurePair. Any other type throws
        // ClassCastException here.
        ETF2Exam.ETF2PressurePair pair = (ETF2Exam.ETF2PressurePair)getItem( position );
        // The daPa resource is a format string that takes the pressure as text through
        // String.format.
        String daPaStr = App.getContext().getString(R.string.daPa);
        String startPressureStr = String.format( daPaStr, Integer.toString( pair.StartPressure ) );
        String endPressureStr = String.format(daPaStr, Integer.toString( pair.EndPressure ) );

        // The list position is 0-based and the displayed index is 1-based. Position 0 shows "1".
        indexPressureView.setText(String.valueOf( position + 1 ));
        startPressureView.setText(startPressureStr);
        endPressureView.setText(endPressureStr);

        return convertView;
    }
}
