/*
 * An ImageView that starts out showing the recording indicator drawable, whether it is inflated
 * from a layout or created in code.
 */
package ru.caltano.nascreen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RecordingIconView extends ImageView {

    public RecordingIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.ar_recording_indicator);
    }

    public RecordingIconView(Context context) {
        super(context);
        setImageResource(R.drawable.ar_recording_indicator);
    }
}
