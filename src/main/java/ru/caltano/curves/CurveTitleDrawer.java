/*
 * Hook for drawing a curve's title on a canvas at a vertical offset.
 */
package ru.caltano.curves;

import android.graphics.Canvas;

public abstract class CurveTitleDrawer {
    public abstract void drawTitle(Canvas canvas, BaseCurve curve, int yOffset);
}
