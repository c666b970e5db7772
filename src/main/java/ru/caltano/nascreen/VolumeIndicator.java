/*
 * Draws a background image centred in the view with a slider image on top of it. The slider's
 * horizontal place comes from a 0–100 position, and both images scale with the view's width.
 */
package ru.caltano.nascreen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class VolumeIndicator extends View {

	/**
	 * Percent across the track, starting at the middle (50). setPosition stores any int unchanged.
	 */
	private int position;	
	Drawable back,slider;
	Paint				bmp_paint;	

	private Rect drawRect;

	private Bitmap bitmap_back;	
	
	float ratio;
	float scalingCoeff;
	
	public VolumeIndicator(Context context) {
		super(context);
		initView();
	}
	
	public VolumeIndicator(Context context, AttributeSet attrs) {
		super(context,attrs);
		initView();
	}
	
	public VolumeIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		initView();		
	}

	private void initView()
	{	
		Resources	res;
		
		res = this.getResources();
		bitmap_back = BitmapFactory.decodeResource(res, R.drawable.vol_nose);		
		
		drawRect = new Rect();

		bmp_paint = new Paint();
		
		back = getResources().getDrawable(R.drawable.vol_nose);
		slider =  getResources().getDrawable(R.drawable.vol_slider);
		
		position = 50;
		
		// Height-to-width ratio of the background, used so its drawn height follows its drawn
		// width.
		ratio = (float) back.getMinimumHeight() / (float) back.getIntrinsicWidth();
		
		// The background takes half the view width on phones and a third on tablets.
		boolean tablet = ConfigurationUtils.isTablet();
		if (!tablet)
			scalingCoeff = 0.5f;
		else
			scalingCoeff = 0.33333333f;
	}
	
	public void setPosition(int p)
	{
		position = p;
		// Requests a redraw so onDraw picks up the new position.
		this.invalidate();
	}
	
	@Override
    public synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		this.getDrawingRect(drawRect);
		
		// w2 is half the drawn background width. A phone view 600 px wide gives 0.5 * 600 / 2 =
		// 150, so the background spans 300 px. Here b holds the upper edge and t the lower.
		int w2 = (int)(scalingCoeff * (float) drawRect.width() / 2.0f);
		int l = drawRect.centerX()-w2;
		int r = drawRect.centerX()+w2;
		int b = drawRect.centerY()-(int)((float)w2*ratio);
		int t = drawRect.centerY()+(int)((float)w2*ratio);
				
		back.setBounds(l, b,r,t);
		back.draw(canvas);
		
		// The slider is scaled by the same factor as the background, so it keeps its size relative
		// to the background image.
		int slider_width = (int) ((float) slider.getIntrinsicWidth() / (float) back.getIntrinsicWidth() *(float)(r-l));
     	int sh2 = (int) ((float) slider.getIntrinsicHeight() / (float) back.getMinimumHeight() *(float)(t-b) / 2.0f);
		// Offset from the background's left edge. For a phone with width 600, slider 40 and
		// position 50: 50/100 * (300 - 40) = 130 px.
		int slider_pixel_pos = (int) (position / 100.0f * (float) (r - l - slider_width));
		l = l + slider_pixel_pos;
		r = l + slider_width;		
		b = drawRect.centerY()-sh2;
		t = drawRect.centerY()+sh2;
		
		slider.setBounds(l,b,r,t);
		slider.draw(canvas);
	}
}
