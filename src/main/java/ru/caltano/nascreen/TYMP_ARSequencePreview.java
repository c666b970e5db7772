/*
 * Draws one ARExam sequence as a tile: a bordered box showing the stimulus type, an intensity
 * label, an ipsi/contra label and a 1-based number, or a "+" button for adding a sequence. The
 * owner fills in settings, data, the step values and the sequence number through setters, and
 * onDraw reads them on the next redraw. initView creates the Paints and reusable Rects once,
 * picking font, plus and spacing sizes from the tablet flag. setNewSequenceButton switches the
 * tile into button mode and installs listeners whose pressed state shades the button.
 */
package ru.caltano.nascreen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import ru.caltano.nascreen.db.ARExam;

public class TYMP_ARSequencePreview extends View {

	Paint strokePaint;
	Paint backgroundPaint;
	Paint textPen;
	/**
	 * Field initializers run after the View super constructor, so getResources() is already usable
	 * here.
	 */
	private DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	private float screeningThreshold;
	private ARExam.ARSequenceSettingsItem settings;
	private ARExam.ARSequenceDataItem data;
	/**
	 * The step and step count only shape the non-screening range label. With the defaults of 10
	 * and 0, the range is negative and a single value is shown.
	 */
	private int intensityStep = 10;
	private int intensityStepCount = 0;
	private int sequenceNum;
	private boolean isScreening = false;
	private boolean isNewSequenceButton = false;
	/**
	 * Kept only for callers through the getter and setter; drawing never reads it.
	 */
	int stimulDataLen = -1;

	public TYMP_ARSequencePreview(Context context) {
		super(context);
		initView();
	}

	public TYMP_ARSequencePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Sizes in dp, turned into pixels once in initView by dpToPx.
	 */
	private static final int SMALL_FONT_SIZE = 10;
    private static final int SMALL_FONT_SIZE_FOR_TABLETS = 16;
    private static final int LARGE_FONT_SIZE = 12;
    private static final int LARGE_FONT_SIZE_FOR_TABLETS = 20;
    private static final float PLUS_SIZE_IN_DP = 14.0f;
    private static final float PLUS_SIZE_IN_DP_FOR_TABLETS = 18.0f;
    private static final float PLUS_HEIGHT_IN_DP = 1.5f;
    private static final float PLUS_HEIGHT_IN_DP_FOR_TABLETS = 2f;

    private int smallFontSizeInPx;
    private int largeFontSizeInPx;
    private int plusSizeInPx;
    private int plusHeightInPx;
    /**
     * Multiplier on the small-text line height that sets how far the dB and ipsi/contra lines sit
     * above and below the centered line.
     */
    private float lineSpacingCoeff;
    /**
     * Inset, in dp, of the sequence number from the bottom-right corner.
     */
    private int indexOffsetCoeff;

    
    
    private void initView() {
		// In the layout editor nothing is allocated, so the Paints and Rects that onDraw uses stay
		// null there.
		if (!isInEditMode()) {
			textPen = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPen.setColor(Color.WHITE);
			textPen.setTextAlign(Paint.Align.LEFT);
            
            boolean isTablet = ConfigurationUtils.isTablet();
            if (!isTablet) { 
                largeFontSizeInPx = dpToPx(LARGE_FONT_SIZE);
                smallFontSizeInPx = dpToPx(SMALL_FONT_SIZE);
            } else {
                largeFontSizeInPx = dpToPx(LARGE_FONT_SIZE_FOR_TABLETS);
                smallFontSizeInPx = dpToPx(SMALL_FONT_SIZE_FOR_TABLETS);
            }

			// dpToPx truncates, so at density 0.75 this gives 0, which Android draws as a hairline
			// stroke.
			float strokeWidth = dpToPx(1);

            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(lightGray);
            strokePaint.setStrokeWidth(strokeWidth);

            backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(TYMP_Activity.LEFT_EAR_COLOR);
            backgroundPaint.setStrokeWidth(strokeWidth);

            if (!isTablet) {
            	plusSizeInPx = dpToPx(PLUS_SIZE_IN_DP);
                plusHeightInPx = dpToPx(PLUS_HEIGHT_IN_DP);
                lineSpacingCoeff = 1.1f;
                // Larger sequence number offset on denser than mdpi screens
                indexOffsetCoeff = displayMetrics.densityDpi > 160 ? 4 : 2;
            } else {
                plusSizeInPx = dpToPx(PLUS_SIZE_IN_DP_FOR_TABLETS);
                plusHeightInPx = dpToPx(PLUS_HEIGHT_IN_DP_FOR_TABLETS);
                lineSpacingCoeff = 1.25f;
                indexOffsetCoeff = 6;
            }

            // Rects are allocated once and refilled on every draw, so onDraw itself allocates
            // none.
            drawingRect = new Rect();
            textSize = new Rect();
            previewRect = new Rect();
            plusDrawingRect = new Rect();
            plusTextSize = new Rect();
            plusIconRect = new Rect();
            plusHorizontalBar = new Rect();
            plusVerticalBar = new Rect();
            
            plusBackPaint = new Paint();
            plusPaint = new Paint();
		}
	}
	
    /**
     * Truncates instead of rounding. Examples: 14 dp at density 1.5 gives 21 px; 1.5 dp gives 3 px
     * at density 2.0 and 1 px at density 1.0.
     */
    private int dpToPx(float sizeInDP) {
        return (int) (displayMetrics.density * sizeInDP);
    }
	
	public ARExam.ARSequenceSettingsItem getSettings() {
		return settings;
	}

	public void setSettings(ARExam.ARSequenceSettingsItem settings) {
		this.settings = settings;
	}
	
    public float getScreeningThreshold() {
		return screeningThreshold;
	}

	public void setScreeningThreshold(float screeningThreshold) {
		this.screeningThreshold = screeningThreshold;
	}
    
    public ARExam.ARSequenceDataItem getData() {
		return data;
	}

	public void setData(ARExam.ARSequenceDataItem data) {
		this.data = data;
	}

	public int getIntensityStep() {
		return intensityStep;
	}

	public void setIntensityStep(int intensityStep) {
		this.intensityStep = intensityStep;
	}
	
	public int getIntensityStepCount() {
		return intensityStepCount;
	}

	public void setIntensityStepCount(int intensityStepCount) {
		this.intensityStepCount = intensityStepCount;
	}

	public int getSequenceNum() {
		return sequenceNum;
	}

	public void setSequenceNum(int sequenceNum) {
		this.sequenceNum = sequenceNum;
	}

	public int getStimulDataLen() {
		return stimulDataLen;
	}

	public void setStimulDataLen(int stimulDataLen) {
		this.stimulDataLen = stimulDataLen;
	}
	
    
	public boolean isScreening() {
		return isScreening;
	}

	public void setScreening(boolean isScreening) {
		this.isScreening = isScreening;
	}

	public boolean isNewSequenceButton() {
		return isNewSequenceButton;
	}

	/**
	 * When enabling, onClick must be non-null because the click listener calls it. The touch
	 * listener returns false so the View's normal click detection still runs. Every touch event
	 * marks the view pressed, and only a completed click clears that state here.
	 */
	public void setNewSequenceButton(boolean isNewSequenceButton,
			final Runnable onClick) {
		this.isNewSequenceButton = isNewSequenceButton;
		
		if (isNewSequenceButton) {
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
			// Turning the mode off removes both listeners, so the tile stops reacting to touches.
			setOnTouchListener(null);
			setOnClickListener(null);
		}
	}

    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Button mode wins over settings. Without settings and outside button mode, nothing but
		// the super draw happens.
		if (isNewSequenceButton) {
			drawNewSequenceButton(canvas);
		} else if (settings != null) {
            getDrawingRect(drawingRect);
            String str_dB, str_tymp_type, str_ipsi_contra;
            int lineHeight, stepTextYPosition;

            final int MARGIN = dpToPx(2);
            Resources resources = getResources();

            // The settings start intensity is used until the data holds at least one stimulus.
            // After that, the data's start intensity is shown, truncated to int.
            int intensity = settings.getStartIntensity();
            if (data != null && data.getStimulsCount() > 0) {
                intensity = (int) data.getStartIntensity();
            }
			if (isScreening) {
				str_dB = resources.
						getString(R.string.dB, Integer.toString(intensity)) + "...";
            } else {
				// Example: start 60, step 10, count 4 gives a range of 30, so the label is "60-"
				// followed by the dB string for 90. A count of 0 or 1 gives a range of 0 or less,
				// and only "60" with its unit is shown.
				int intensityRange = intensityStep * (intensityStepCount - 1); 
				if (intensityRange > 0) {
					str_dB = intensity + "-" + resources.getString(R.string.dB, Integer.toString(intensity + intensityRange));
				} else {
					str_dB = resources.getString(R.string.dB, Integer.toString(intensity));
				}
            }
            
            str_tymp_type = ARExam.ARSequenceSettingsItem.getStimTypeString(settings.getStimType(), resources);
            str_ipsi_contra = resources.getString(settings.isIpsi() ? R.string.ipsi : R.string.contra)
            		.toUpperCase(Locale.getDefault());

            // The tile is inset 2 dp from every edge of the view's drawing rectangle.
            previewRect.left = MARGIN;
            previewRect.top = MARGIN;
            previewRect.right = drawingRect.right - MARGIN;
            previewRect.bottom = drawingRect.bottom - MARGIN;
            
            // The selection fill is drawn before the border so the border stays visible on top.
            if (isSelected()) {
                canvas.drawRect(previewRect, backgroundPaint);
            }
            canvas.drawRect(previewRect, strokePaint);

            // The height of the stimulus-type text, measured in the small font, is the line height
            // used to space all three lines. Its baseline is set so the text is centered
            // vertically. Example: top 2, height 100, lineHeight 12 gives 58, the dB line goes at
            // 58 - 13.2 = 44.8, and ipsi/contra goes at 71.2.
            textPen.setTextSize(smallFontSizeInPx);
            textPen.getTextBounds(str_tymp_type, 0, str_tymp_type.length(), textSize);
            lineHeight = textSize.height();
            stepTextYPosition = (int) (previewRect.top + (previewRect.height() / 2)
                    + (lineHeight / 2.0f));
            // x is centered on the tile width measured from 0, not from previewRect.left.
            canvas.drawText(str_tymp_type, (previewRect.width() - textSize.width()) / 2,
                    stepTextYPosition, textPen);

            // The dB label uses the large font and is drawn above the centered line.
            textPen.setTextSize(largeFontSizeInPx);
            textPen.getTextBounds(str_dB, 0, str_dB.length(), textSize);
            canvas.drawText(str_dB, (previewRect.width() - textSize.width()) / 2,
                    stepTextYPosition - (lineHeight * lineSpacingCoeff), textPen);

            textPen.setTextSize(smallFontSizeInPx);
            textPen.getTextBounds(str_ipsi_contra, 0, str_ipsi_contra.length(), textSize);
            canvas.drawText(str_ipsi_contra, (previewRect.width() - textSize.width()) / 2,
                    stepTextYPosition + (lineHeight * lineSpacingCoeff), textPen);
            // Draw preview number
            String numStr = Integer.toString(sequenceNum + 1);
			textPen.getTextBounds(numStr, 0, numStr.length(), textSize);
			int textXPos = dpToPx(indexOffsetCoeff);
            canvas.drawText(numStr, previewRect.right - textXPos - textSize.width(),
                    previewRect.bottom - textXPos, textPen);
            canvas.save();
            canvas.restore();
        }
	}
	
	
	/**
	 * This initializer runs before the constructor body, so initView already sees the gray value.
	 */
	int lightGray = Color.rgb(200, 200, 200);
	
	private Paint plusPaint;
	private Paint plusBackPaint;

    private Rect plusDrawingRect;
    private Rect plusTextSize;
    private Rect plusIconRect;
    private Rect plusHorizontalBar;
    private Rect plusVerticalBar;
    private Rect drawingRect;
    private Rect textSize;
    private Rect previewRect;

	
	/**
	 * plusPaint changes to a white fill partway through, so its style and color are reset at the
	 * start of every call.
	 */
	private void drawNewSequenceButton(Canvas canvas) {
		final int LEFT_EAR_COLOR = TYMP_Activity.LEFT_EAR_COLOR;

		final int MARGIN = dpToPx(2f);

		int strokeColor = lightGray;
		int backColor = Color.BLACK;
		int iconColor = Color.WHITE;

        plusBackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        plusBackPaint.setColor(backColor);
        plusPaint.setStyle(Paint.Style.STROKE);
        plusPaint.setColor(strokeColor);
        plusPaint.setStrokeWidth(dpToPx(1));

        getDrawingRect(plusDrawingRect);
        
        Resources resources = getResources();
        String newStr = resources.getString(R.string.dB, "100");
        textPen.getTextBounds(newStr, 0, newStr.length(), plusTextSize);

        int iconBottomY = plusDrawingRect.height() - MARGIN;
        
        plusIconRect.left = MARGIN;
        plusIconRect.top = MARGIN;
        plusIconRect.right = plusDrawingRect.width() - MARGIN;
        plusIconRect.bottom = iconBottomY;

		// While pressed, the button background takes the left-ear color instead of black.
		if (isPressed()) {
			plusBackPaint.setColor(LEFT_EAR_COLOR);
		}
        canvas.drawRect(plusIconRect, plusBackPaint);
        
        int center_x = plusIconRect.left + plusIconRect.width() / 2;
        int center_y = plusIconRect.top + plusIconRect.height() / 2;
        

        canvas.drawRect(plusIconRect, plusPaint);

        // Draw plus
        plusPaint.setColor(iconColor);
        plusPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Each bar is 2 × plusSize long and 2 × plusHeight thick around the tile center. On a
        // phone at density 2 that is 28 px and 3 px, giving a 56 × 6 px bar.
        plusHorizontalBar.left = center_x - plusSizeInPx;
        plusHorizontalBar.top = center_y - plusHeightInPx;
        plusHorizontalBar.right = center_x + plusSizeInPx;
        plusHorizontalBar.bottom = center_y + plusHeightInPx;
        canvas.drawRect(plusHorizontalBar, plusPaint);
        
        plusVerticalBar.left = center_x - plusHeightInPx;
        plusVerticalBar.top = center_y - plusSizeInPx;
        plusVerticalBar.right = center_x + plusHeightInPx;
        plusVerticalBar.bottom = center_y + plusSizeInPx;
        canvas.drawRect(plusVerticalBar, plusPaint);
	}
}
