/*
 * Draws a horizontal row of frequency entries, each a text label with a status icon, and lets a
 * touch pick one entry. Callers size the row with setNumberOfFrequencies, then fill labels and
 * states with setFreqData, which schedules a redraw. onDraw spaces the entries evenly between a
 * left offset and a right margin, outlines the selected entry when the view is selectable, and
 * picks an icon for each state. onTouchEvent maps the touch x to an index and passes it through
 * setSelectedIndex, which redraws and notifies the change listener. Sizes and offsets differ
 * between tablet and other layouts and are mostly chosen in initView.
 */
package ru.caltano.nascreen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class DPFreqsPassView extends View {
	public static final int STATE_NOT_TESTED = 0;
	public static final int STATE_PASSED     = 1;
	public static final int STATE_NOT_PASSED = 2;
	
	/**
	 * Model for one entry: the label to draw and one of the STATE_ constants; any other state
	 * value is drawn with the not-tested icon.
	 */
	private class freqItem {
		public String value;
		public int state = STATE_NOT_TESTED;
	}
	
	private int textColor = Color.WHITE;
	private freqItem[] data;
	private Paint textPaint;
	private Paint selectionPaint;
	private boolean selectable = false;
	private int selectedIndex = 0;
	private int selectionColor = Color.GRAY;
	private int imageAlignXOffset;
	
	/**
	 * Left inset and right margin in pixels, from 20 and 30 density-independent units; at density
	 * 2 they are 40 and 60.
	 */
	private final int offsetX = (int)(20 * (double)getResources().getDisplayMetrics().density);
	private final int rightMargin = (int)(30 * (double)getResources().getDisplayMetrics().density);
	private final double densityScale = (double)getResources().getDisplayMetrics().density;
	
	
	/**
	 * Reused between draws so that onDraw does not allocate a rectangle for the selected entry.
	 */
	private RectF selectionRect = new RectF();

	private Rect drawRect;

	private Bitmap bmp;
	private Paint imagePaint;
	/**
	 * Resource id of the bitmap held in bmp, with -1 meaning nothing is decoded yet; onDraw
	 * decodes again only when the needed id differs, so neighbouring entries with the same state
	 * share one decode.
	 */
	private int prevId = -1;
	/**
	 * -1 marks the text baseline as not yet computed; onDraw fills it on the first draw and keeps
	 * that value afterwards.
	 */
	private int offsetYText = -1;
	/**
	 * Vertical position of the status icons. The density-based default is kept on phones, but on
	 * tablets onDraw replaces it on every draw, so setImageShift has no lasting effect there.
	 */
	private int imageShift = initImageShiftNormal();
	private int selYOffset;
	private boolean isTablet;

    private SelectedIndexChangeListener changeListener;

    public interface SelectedIndexChangeListener {
        void OnSelectedIndexChanged(View view, int new_index);
    }
	
	public DPFreqsPassView(Context context) {
        super(context);
        initView();
    }

    public DPFreqsPassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    
    public DPFreqsPassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
    
	/**
	 * Replaces all entries with empty, not-tested ones, dropping earlier labels and states; it
	 * does not trigger a redraw itself.
	 */
	public void setNumberOfFrequencies(int frequencies_number){
		data = new freqItem[frequencies_number];
		for (int i=0; i<frequencies_number; i++){
			data[i] = new freqItem(); 
			data[i].value = ""; 
			data[i].state = STATE_NOT_TESTED;
		}
	}
	
	/**
	 * The index must be below the count last given to setNumberOfFrequencies; postInvalidate lets
	 * this be called from a non-UI thread.
	 */
	public void setFreqData(int number, String value, int state) {
		data[number].value = value;
		data[number].state = state;
		postInvalidate();
	}
	
	public void setFreqData(int number, int state) {
		data[number].state = state;
		postInvalidate();
	}
	
	public int getTextColor() { return textColor; }
	
	public void setTextColor(int color) {
		textColor = color;
		textPaint.setColor(textColor);
		
		postInvalidate();
	}

	public boolean isSelectable() { return selectable; }
	public void setSelectable(boolean selectable) { this.selectable = selectable; }
	
	public int getSelectedIndex() { return selectedIndex; }
	/**
	 * Redraws and notifies the listener on every call, even when the index is unchanged; onDraw
	 * outlines the selection only when the index matches an entry.
	 */
	public void setSelectedIndex(int index) { 
		selectedIndex = index;
		invalidate();

        if (changeListener != null)
            changeListener.OnSelectedIndexChanged(this, index);
	} 
	
	public int getSelectionColor() { return selectionColor; }
    public void setSelectionColor(int color) { 
    	selectionColor = color; 
		selectionPaint.setColor(selectionColor);
		
		invalidate();
    }

    /**
     * Phone text size scales with density, while the tablet size uses scaledDensity and so also
     * follows the user's font scale setting.
     */
    private int initTextSizeNormal() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int)(12f * metrics.density);
    }

    private int initTextSizeLarge() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int)(16f * metrics.scaledDensity);
    }

    private int initXOffsetAlignNormal() {
        return 2;
    }

    private int initXOffsetAlignLarge() {
        return -3;
    }

    private int initOffsetYTextNormal() {
        return (int) (20 * densityScale);
    }

    /**
     * Tablet baseline and icon position depend on drawRect, so they are valid only after onDraw
     * has filled it with getDrawingRect.
     */
    private int initOffsetYTextLarge() {
        return drawRect.centerY() - 2;
    }

    private int initImageShiftNormal() {
        return (int) (30 * densityScale);
    }

    private int initImageShiftLarge() {
        return drawRect.centerY() + 5;
    }

    private int initSelYOffsetNormal() {
        return 4;
    }

    private int initSelYOffsetLarge() {
        return 2;
    }

    /**
     * Picks phone or tablet metrics, builds the text, selection and image paints, then seeds two
     * sample entries that stay until a caller resizes or overwrites them.
     */
    private void initView() {
		int textSize;
        drawRect = new Rect();
        isTablet = ConfigurationUtils.isTablet();
        if (!isTablet) {
            textSize = initTextSizeNormal();
            imageAlignXOffset = initXOffsetAlignNormal();
            selYOffset = initSelYOffsetNormal();
        } else {
            textSize = initTextSizeLarge();
            imageAlignXOffset = initXOffsetAlignLarge();
            selYOffset = initSelYOffsetLarge();
        }
		
		textPaint = new Paint();
		textPaint.setColor(textColor);
        textPaint.setStrokeWidth(0);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize( textSize );
		textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		
		selectionPaint = new Paint();
		selectionPaint.setColor(selectionColor);
		selectionPaint.setStyle(Paint.Style.STROKE);
		selectionPaint.setStrokeWidth(3);
		selectionPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		imagePaint = new Paint();
		
		
		setNumberOfFrequencies(2);
		setFreqData(0, "2,5", STATE_PASSED);
		setFreqData(1, "4,7", STATE_NOT_PASSED);
	}

    public int getImageShift() {
        return imageShift;
    }

    public void setImageShift(int imageShift) {
        this.imageShift = imageShift;
    }

    @Override
	public synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// drawRect is refreshed first because the tablet offsets computed next read its center.
		getDrawingRect(drawRect);

		// Nothing is drawn inside the layout editor.
		if (!isInEditMode()) {
            if (!isTablet) {
                if (offsetYText == -1)
                    offsetYText = initOffsetYTextNormal();
            } else {
                if (offsetYText == -1)
                    offsetYText = initOffsetYTextLarge();
                imageShift = initImageShiftLarge();
            }

            // All operands on the right are ints, so the division truncates before the result
            // becomes a float. Example: width 400 at density 2 with 5 entries gives (400 - 40 -
            // 60) / 4 = 75 px between entries.
            float step = (drawRect.width() - offsetX - rightMargin)/(data.length-1);

            int selectionWidth = (int)(10 * densityScale);

            // When entries are closer than 40 px, the outline is not widened past the entry's
            // 20-unit slot.
            if (step < 40) selectionWidth = 0;

            /** drawing selection, label and state icon of each frequency **/
            Resources res = getResources();
            for (int i=0; i<data.length; i++) {
                if(selectable && i==selectedIndex ) {
                    // The outline spans the entry's 20-unit slot plus selectionWidth on each side,
                    // runs from 2 px below the top to selYOffset above the bottom, and has a 7 px
                    // corner radius.
                    selectionRect.set(offsetX + i*step - selectionWidth, 2,
                            offsetX + i*step + (int)(20 * densityScale) + selectionWidth,
                            drawRect.height() - selYOffset);
                    canvas.drawRoundRect(selectionRect, 7, 7, selectionPaint);
                }

                canvas.drawText(data[i].value, offsetX + i*step + imageAlignXOffset, offsetYText, textPaint);

                int img_selector = R.drawable.nottested;
                switch (data[i].state) {
                    case STATE_NOT_TESTED:
                        img_selector = R.drawable.nottested;
                        break;
                    case STATE_PASSED:
                        img_selector = R.drawable.checkmark;
                        break;
                    case STATE_NOT_PASSED:
                        img_selector = R.drawable.error;
                        break;
                }

                if (prevId != img_selector) {
                    bmp = BitmapFactory.decodeResource(res, img_selector);
                    prevId = img_selector;
                }
                canvas.drawBitmap(bmp, offsetX + i*step, imageShift, imagePaint);
            }
        }

	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        boolean handled = false;
        
        Rect drawRect = new Rect();
        getDrawingRect(drawRect);
        
        // Touch geometry differs from drawing: the full width is split into equal integer-width
        // cells, one per entry, ignoring offsetX and rightMargin. Example: width 400 with 4
        // entries gives step 100, so a touch at x 250 selects index 2, and Math.min keeps a touch
        // at the right edge on the last index.
        float step = drawRect.width()/data.length;
        
        int new_selection = Math.min((int)(touchX / step), data.length - 1);
        
        if (new_selection == selectedIndex)
            handled = false;
        else
            setSelectedIndex(new_selection);
			
        // handled is never set to true, so false is returned in both branches and, as with any
        // Android view, later events of the same gesture are not delivered here.
        return handled;
    }

    public SelectedIndexChangeListener getChangeListener() {
        return changeListener;
    }

    public void setChangeListener(SelectedIndexChangeListener changeListener) {
        this.changeListener = changeListener;
    }
}
