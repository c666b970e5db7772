/*
 * Draws one TYMPExam probe as a tile: a bordered box with the signal frequency and the pressure
 * range, or a "+" button for adding a probe. The owner sets settings and data through setters, and
 * onDraw reads them on the next redraw. The tablet flag chosen in initView picks the text size and
 * the layout: on phones, two lines with the pressure unit inline; on tablets, three lines with the
 * unit on its own line. setNewProbeButton switches to button mode and installs listeners that
 * shade the button while it is pressed.
 */
package ru.caltano.nascreen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import ru.caltano.nascreen.db.TYMPExam;

public class TYMP_ProbePreview extends View {

	Paint strokePaint;
	Paint backgroundPaint;
	Paint textPen;
	private DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	private TYMPExam.TYMPProbeSettings settings;
	private TYMPExam.TYMPProbeData data;
	private boolean isNewProbeButton = false;
	/**
	 * Stored so onDraw can choose between the phone and tablet text layouts.
	 */
	private boolean isTablet;

	public TYMP_ProbePreview(Context context) {
		super(context);
		initView();
	}

	public TYMP_ProbePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		if (!isInEditMode()) {
			textPen = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPen.setColor(Color.WHITE);
			textPen.setTextAlign(Paint.Align.LEFT);
            isTablet = ConfigurationUtils.isTablet();
            if (!isTablet) {
                // Phones use 9 × density. Tablets use 16 × scaledDensity, truncated to int, so the
                // user font scale applies only on tablets.
                textPen.setTextSize(9 * displayMetrics.density);
            } else {
                final int TEXT_SIZE = 16;
                textPen.setTextSize((int) (TEXT_SIZE * displayMetrics.scaledDensity));
            }

            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.rgb(200, 200, 200));
            // Width in raw pixels, not dp.
            strokePaint.setStrokeWidth(1f);
            
            
            backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(TYMP_Activity.LEFT_EAR_COLOR);
			backgroundPaint.setStrokeWidth(1f);
		}
	}
	
	public TYMPExam.TYMPProbeSettings getSettings() {
		return settings;
	}

	public void setSettings(TYMPExam.TYMPProbeSettings settings) {
		this.settings = settings;
	}

	public TYMPExam.TYMPProbeData getData() {
		return data;
	}

	public void setData(TYMPExam.TYMPProbeData data) {
		this.data = data;
	}

	public boolean isNewProbeButton() {
		return isNewProbeButton;
	}

	/**
	 * As in the AR sequence tile, onClick must be non-null when enabling. The touch listener
	 * returns false so clicks still fire, and only a completed click clears the pressed state.
	 */
	public void setNewProbeButton(boolean isNewProbeButton,
			final Runnable onClick) {
		this.isNewProbeButton = isNewProbeButton;
		
		if (isNewProbeButton) {
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setPressed(false);
					invalidate();
					onClick.run();
				}
			});
			setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					setPressed(true);
					invalidate();
					return false;
				}
			});
		} else {
			setOnTouchListener(null);
			setOnClickListener(null);
		}
	}

	/**
	 * Margins in raw pixels, not dp.
	 */
	int marginLeft = 2;
	int marginRight = 2;
	int marginTop = 2;
	int marginBottom = 2;
    Rect drawingRect = new Rect();
    Rect textSize = new Rect();
	Rect previewRect;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        // Refilled before the branch because both text layouts center on its width.
        getDrawingRect(drawingRect);

        if (isNewProbeButton) {
			drawNewProbeButton(canvas);
		} else if (settings != null) {
            // Built only on the first draw, from the size at that moment; later draws reuse the
            // same rectangle.
            if (previewRect == null) {
                previewRect = new Rect(marginLeft, marginTop, drawingRect.right - marginRight,
                        drawingRect.bottom - marginBottom);
            }
			
			if (isSelected()) {
				canvas.drawRect(previewRect, backgroundPaint);
			}
            canvas.drawRect(previewRect, strokePaint);

            if (!isTablet) {
                drawPreviewTextNormal(canvas);
            } else {
                drawPreviewTextLarge(canvas);
            }
		}
	}

    private void drawPreviewTextNormal(Canvas canvas) {
        Resources resources = getResources();
        String str_freq = resources.getString(R.string.Hz, String.valueOf(settings.getSignalFreq()));
        String str_pressure = resources.
                getString(R.string.daPa, settings.getStartPressure() + "..."
                        + settings.getStopPressure());

        textPen.getTextBounds(str_freq, 0, str_freq.length(), textSize);
        // The first baseline sits one text height plus 5 dp from the top; the second moves down by
        // its own height plus 2 dp. Example: density 2 and height 14 give baselines at 24 and 42.
        int stepTextYPosition = textSize.height() + (int) (5 * displayMetrics.density);
        canvas.drawText(str_freq, (drawingRect.width() - textSize.width()) / 2,
                stepTextYPosition, textPen);

        textPen.getTextBounds(str_pressure, 0, str_pressure.length(), textSize);
        stepTextYPosition += textSize.height() + (int) (2 * displayMetrics.density);
        canvas.drawText(str_pressure, (drawingRect.width() - textSize.width()) / 2,
                stepTextYPosition, textPen);
    }

    private void drawPreviewTextLarge(Canvas canvas) {
        Resources resources = getResources();
        String str_freq = resources.getString(R.string.Hz, String.valueOf(settings.getSignalFreq()));
        // The pressure appears without a unit here, and the unit string is drawn as a third line.
        String str_pressure = settings.getStartPressure() + "..." + settings.getStopPressure();
        String str_daPa_str = resources.getString(R.string.daPa_str);

        textPen.getTextBounds(str_freq, 0, str_freq.length(), textSize);
        int textYPosition = (int) (textSize.height() + textSize.height() * 0.5);
        canvas.drawText(str_freq, (drawingRect.width() - textSize.width()) / 2, textYPosition, textPen);

        textPen.getTextBounds(str_pressure, 0, str_pressure.length(), textSize);
        textYPosition += (int)(textSize.height() + textSize.height() * 0.5);
        canvas.drawText(str_pressure, (drawingRect.width() - textSize.width()) / 2, textYPosition, textPen);

        textPen.getTextBounds(str_daPa_str, 0, str_daPa_str.length(), textSize);
        textYPosition += (int)(textSize.height() + 0.1 * textSize.height());
        canvas.drawText(str_daPa_str, (drawingRect.width() - textSize.width()) / 2, textYPosition, textPen);
    }

	/**
	 * Paints and Rects are created anew on every call, unlike the reused ones in onDraw.
	 */
	private void drawNewProbeButton(Canvas canvas) {
		int strokeColor = Color.rgb(200, 200, 200);
		int backColor = Color.rgb(0, 0, 0);
		int iconColor = Color.WHITE;
		
		Paint backPaint = new Paint();
        backPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        backPaint.setColor(backColor);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(1);
        
			
		Rect drawingRect = new Rect();
		getDrawingRect(drawingRect);
        
		Rect textSize = new Rect();
        String newStr = getResources().getString(R.string.dB, "100");
        textPen.getTextBounds(newStr, 0, newStr.length(), textSize);

        int iconBottomY = drawingRect.height() - marginBottom;
        
        Rect iconRect = new Rect(marginLeft,
        		marginTop,
        		drawingRect.width() - marginRight,
        		iconBottomY);
        
        // Example: with a 100 px wide view, iconRect spans 2 to 98 with a width of 96, so center x
        // is (2 + 96) / 2 = 49.
        Point center = new Point(
        		(iconRect.left + iconRect.width()) / 2,
        		(iconRect.top + iconRect.height()) / 2);

		// While pressed, the background takes the left-ear color instead of black.
		if (isPressed()) {
			backPaint.setColor(TYMP_Activity.LEFT_EAR_COLOR);
		}
        canvas.drawRect(new Rect(iconRect.left, iconRect.top, iconRect.right, iconRect.bottom), backPaint);
        

        
        canvas.drawRect(new Rect(iconRect.left, iconRect.top, iconRect.right, iconRect.bottom), paint);

        // Draw plus
        paint.setColor(iconColor);
        
        // Half-sizes in raw pixels: each bar of the plus is 30 px long and 2 px thick.
        final int height_half = 1;
        final int width_half = 15;
        
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        
        canvas.drawRect(new Rect(
        		center.x - width_half,
        		center.y - height_half,
        		center.x + width_half,
        		center.y + height_half
        ), paint);
        
        canvas.drawRect(new Rect(
        		center.x - height_half,
        		center.y - width_half,
        		center.x + height_half,
        		center.y + width_half
        ), paint);
	}
}
