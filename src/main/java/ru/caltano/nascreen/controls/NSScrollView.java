package ru.caltano.nascreen.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports changes of its own size.
 */
public class NSScrollView extends ScrollView {
	private Runnable sizeChangedListener;

	public NSScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The listener runs on the UI thread after every size change, the first layout included.
	 */
	public void setSizeChangedListener(Runnable listener) {
		sizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedListener != null)
			sizeChangedListener.run();
	}
}
