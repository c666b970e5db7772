package ru.caltano.nascreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Простейшая реализация двухцветного прогресс бара
 */

public class ColouredProgress extends View {
    /**
     * Built in initView; the left, right and back colour setters replace them, and onDraw only
     * reads them.
     */
    private Paint leftPaint, rightPaint, backPaint, splitterPaint;
    private int leftColor = Color.RED,
            rightColor = Color.GREEN,
            backColor = Color.GRAY,
            splitterColor = Color.BLACK;
    /**
     * splitter, secondarySplitter and value use the same units as max; a secondarySplitter of -1
     * turns off three-segment mode and its marker. With max 0 the float division gives Infinity or
     * NaN, which the casts and clamps in onDraw turn into the full width or 0.
     */
    private int max = 100, value = 50, splitter = 20, secondarySplitter = -1;

    public ColouredProgress(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public ColouredProgress(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ColouredProgress(final Context context) {
        super(context);
        initView();
    }

    public synchronized int getSecondarySplitter() {
        return secondarySplitter;
    }

    public synchronized void setSecondarySplitter(int secondarySplitter) {
        this.secondarySplitter = secondarySplitter;
    }

    public synchronized int getBackColor() {
        return backColor;
    }

    public synchronized void setBackColor(final int backColor) {
        this.backColor = backColor;
        backPaint = new Paint();
        backPaint.setColor(backColor);
        backPaint.setStyle(Paint.Style.FILL);
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized void setMax(final int max) {
        this.max = max;
    }

    public synchronized int getProgress() {
        return value;
    }

    /**
     * The only setter that asks for a redraw.
     */
    public synchronized void setProgress(final int value) {
        this.value = value;
        invalidate();
    }

    public synchronized int getSplitter() {
        return splitter;
    }

    public synchronized void setSplitter(final int splitter) {
        this.splitter = splitter;
    }

    public synchronized int getLeftColor() {
        return leftColor;
    }

    public synchronized void setLeftColor(final int leftColor) {
        this.leftColor = leftColor;
        leftPaint = new Paint();
        leftPaint.setColor(leftColor);
        leftPaint.setStyle(Paint.Style.FILL);
    }

    public synchronized int getRightColor() {
        return rightColor;
    }

    public synchronized void setRightColor(final int rightColor) {
        this.rightColor = rightColor;
        rightPaint = new Paint();
        rightPaint.setColor(rightColor);
        rightPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Recolours the existing splitterPaint in place rather than building a new Paint as the other
     * colour setters do.
     */
    public void setSplitterColor(final int splitterColor) {
        this.splitterColor = splitterColor;
        splitterPaint.setColor(splitterColor);
    }

    private void initView() {
        backPaint = new Paint();
        backPaint.setColor(backColor);
        backPaint.setStyle(Paint.Style.FILL);

        leftPaint = new Paint();
        leftPaint.setColor(leftColor);
        leftPaint.setStyle(Paint.Style.FILL);

        rightPaint = new Paint();
        rightPaint.setColor(rightColor);
        rightPaint.setStyle(Paint.Style.FILL);

        splitterPaint = new Paint();
        splitterPaint.setColor(splitterColor);
        splitterPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public synchronized void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final Rect drawRect = new Rect();
        getDrawingRect(drawRect);

        // Maps a value to pixels, e.g. width 200, splitter 20, max 100 gives 200 * 0.2 = 40; the
        // clamps keep values outside 0..max inside the view.
        int splitterPos = (int) (drawRect.width() * ((float) splitter / max));
        if (splitterPos > drawRect.width())
            splitterPos = drawRect.width();
        if (splitterPos < 0)
            splitterPos = 0;

        int valuePos = (int) (drawRect.width() * ((float) value / max));
        if (valuePos > drawRect.width())
            valuePos = drawRect.width();
        if (valuePos < 0)
            valuePos = 0;

        Paint body;

        // вычисляем цвет сегмента
        int secondarySplitterPos = 0;
        if (secondarySplitter >= 0) {
            // для режима трёх сигментов
            secondarySplitterPos = (int) (drawRect.width() * ((float) secondarySplitter / max));
            // Only the upper clamp is needed, because this branch runs only when secondarySplitter
            // is 0 or more.
            if (secondarySplitterPos > drawRect.width())
                secondarySplitterPos = drawRect.width();

            // In three-segment mode a value between the two marks, inclusive, uses the right
            // colour and anything outside uses the left, e.g. marks 20 and 60: value 40 is
            // right-coloured, value 70 is left-coloured.
            int l = Math.min(splitter, secondarySplitter);
            int h = Math.max(splitter, secondarySplitter);

            if (value >= l && value <= h)
                body = rightPaint;
            else
                body = leftPaint;
        } else {
            // два цвета
            if (value <= splitter)
                body = leftPaint;
            else
                body = rightPaint;
        }

        // Filled part first, then the background over the rest of the width; the splitter lines
        // are drawn last so they sit on top of both.
        canvas.drawRect(0, 0, valuePos, drawRect.bottom, body);
        canvas.drawRect(valuePos, 0, drawRect.right, drawRect.bottom, backPaint);

        if (splitter >= 0)
            canvas.drawRect(splitterPos, 0, splitterPos + 3, drawRect.bottom, splitterPaint);
        if (secondarySplitter >= 0)
            canvas.drawRect(secondarySplitterPos, 0, secondarySplitterPos + 3, drawRect.bottom, splitterPaint);
    }
}
