/*
 * A custom Android view that draws a two-dimensional chart: background, axes with ticks, grid and
 * labels, line, marker and bar series, clickable curve labels, tips and a title. onDraw first
 * recomputes drawingRect with getChartDrawingRect, then paints in a fixed order. drawAxes clears
 * and refills labelsToDraw, drawSeries appends curve labels to it, and drawLabels paints the list
 * afterwards; hit testing by getSelectedLabelIntensity reads that same list. getPixelCoords and
 * getChartPoint map between data and pixels through drawingRect and the minimum and maximum of
 * both axes. Their results are only meaningful once onDraw has set drawingRect.
 */
package ru.caltano.charts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.FillType;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class BaseChart extends View {
	/**
	 * Hook run inside onDraw, once after the background (beforeDraw) and once after the tips
	 * (afterDraw), with the drawingRect computed for that frame.
	 */
	public abstract static class OnDrawHandler {
		public abstract void draw(Canvas canvas, Rect drawingRect);
	}
	
	/**
	 * One queued text item. tickNum is the tick index for tick labels, -1 for an axis caption and
	 * 0 for curve labels. hasButton marks curve labels, which get a rounded frame and can be
	 * hit-tested.
	 */
	public static class DrawLabelInfo {
		private final String text;
		private final float x;
		private final float y;
		private final Paint textPen;
		private final ChartAxis axis;
		private final int tickNum;
		private boolean hasButton;
		
		public DrawLabelInfo(final String text, final float x, final float y, final Paint textPen, ChartAxis axis, int tickNum) {
			this.text = text;
			this.x = x;
			this.y = y;
			this.textPen = textPen;
			this.axis = axis;
			this.tickNum = tickNum;
			
			hasButton = false;
		}
		
		/**
		 * x is the horizontal centre because textPen uses Align.CENTER, and y is the text
		 * baseline.
		 */
		private void drawLabel(final Canvas p_Canvas) {
			p_Canvas.drawText(this.text, this.x, this.y, this.textPen);
		}
		
		public float getXCoord() {
			return this.x;
		}
		
		public float getYCoord() {
			return this.y;
		}
		
		public String getText() {
			return this.text;
		}
		
		public boolean getHasButton() {
			return this.hasButton;
		}
		public void setHasButton(final boolean pHasButton) {
			this.hasButton = pHasButton;
		}
	}
	
	/**
	 * Series are painted in insertion order, so later series cover earlier ones.
	 */
	private ArrayList<ChartSeries> allSeries;
	private ArrayList<ChartTip> tips;
	public boolean showCurveLabels;
	private Paint seriesPen;
	private Paint axisPen;
	private Paint textPen;
	private Paint gridPen;
	private Paint ticksGridPen;
	private Paint buttonPen;
	private Paint tipsPen;
	private String title;
	private ChartAxis leftAxis;
	private ChartAxis bottomAxis;
	private int gridColor = Color.GRAY;
	private int axesColor = Color.BLACK;
	private int labelSelectionColor = Color.rgb(255, 164, 16);
	/**
	 * Pixels per centimetre from the display dpi, for example 160 dpi / 2.54 ≈ 63 px.
	 */
	private float pointsPerCmX;
	private float pointsPerCmY;
	private int textSize;
	/**
	 * Index into labelsToDraw of the selected curve label, or -1 when none is selected. It stays
	 * valid across frames only while labels are queued in the same order.
	 */
	private int selectedLabelIndex;
	private String axesLabelFormat = "%3.2f";
	/**
	 * Field initializers run after super() and before either constructor body, so initView sees
	 * this value.
	 */
	private float densityScale = getResources().getDisplayMetrics().density;
	/**
	 * Five density-independent units, for example 10 px at density 2.
	 */
	private int axisTickSize = (int) (5.0f * densityScale);
	private boolean drawGrid;
	private boolean isScalable;
	private boolean isTicksGridMode;
	public boolean isPrintMode;
	public boolean drawAxisTicks = true;
	private int backColor = Color.YELLOW;
	/**
	 * Replaced on every onDraw, so it holds the plot area of the last frame drawn.
	 */
	public Rect drawingRect = new Rect();
	private boolean maxChartWidthMode = false;
	private DrawAxesLabelFilter drawAxesLabelFilter;
	private OnDrawHandler beforeDraw;
	private OnDrawHandler afterDraw;
	/**
	 * Cleared at the start of drawAxes on every frame and refilled by drawAxes and drawSeries.
	 */
	private ArrayList<DrawLabelInfo> labelsToDraw = new ArrayList<BaseChart.DrawLabelInfo>();
	private int rightMargin = 0;
	private AfterDrawAxisLabel afterDrawAxisLabel;

	// Отступ слева для масштабируемого графика
	private static final int SCALABLE_CHART_LEFT_OFFSET = 36;

	/**
	 * Returning false hides the label for that value. In ticks-grid mode it also decides whether
	 * the grid line uses ticksGridPen.
	 */
	public static interface DrawAxesLabelFilter {
		public boolean doFilter(ChartAxis axis, float value);
	}

	public static interface AfterDrawAxisLabel {
		public void labelDrawn(Canvas canvas, String text, float x, float y, Paint textPen, ChartAxis axis, int tickNum);
	}

	public Paint getTextPen() {
		return this.textPen;
	}

	/**
	 * The code-only constructor reads no attributes, so textSize stays 0, drawGrid stays false and
	 * backColor stays yellow.
	 */
	public BaseChart(Context context) {
		super(context);
		this.initView();
	}

	public BaseChart(Context context, AttributeSet p_AttributeSet) {
		super(context, p_AttributeSet);
		// Attributes are read before initView because initView builds textPen from textSize. The
		// text size falls back to 15 px.
		TypedArray p_ta = this.getContext().obtainStyledAttributes(p_AttributeSet, R.styleable.BaseChart);
		this.textSize = p_ta.getDimensionPixelSize(R.styleable.BaseChart_axisTextSize, 15);
		this.drawGrid = p_ta.getBoolean(R.styleable.BaseChart_drawGrid, true);
		this.backColor = p_ta.getColor(R.styleable.BaseChart_backColor, Color.argb(255, 0xAD, 0xDF, 0xAD));
		p_ta.recycle();

		this.initView();
	}

	public synchronized int getGridColor() {
		return this.gridColor;
	}

	/**
	 * Updates the pen immediately but does not invalidate; the change appears on the next redraw.
	 */
	public synchronized void setGridColor(int p_color) {
		this.gridColor = p_color;
		this.gridPen.setColor(p_color);
	}

	public synchronized void setTicksGridColor(int p_ExtraGridColor) {
		this.ticksGridPen.setColor(p_ExtraGridColor);
	}

	public Paint getTicksGridPen() {
		return this.ticksGridPen;
	}

	public synchronized Paint getGridPen() {
		return this.gridPen;
	}

	public synchronized int getAxesColor() {
		return this.axesColor;
	}

	/**
	 * Recolours the axis and text pens. buttonPen is not touched because drawLabels sets its
	 * colour on every frame.
	 */
	public synchronized void setAxesColor(int p_AxesColor) {
		this.axesColor = p_AxesColor;
		this.axisPen.setColor(p_AxesColor);
		this.textPen.setColor(p_AxesColor);
	}

	/**
	 * Включает уменьшенный фиксированный отступ слева для графика
	 * @param p_Value
	 */
	public void setChartScalable(boolean p_Value) {
		// Read by getChartDrawingRect, which then reserves SCALABLE_CHART_LEFT_OFFSET pixels for
		// left labels instead of measuring them.
		this.isScalable = p_Value;
	}

	public boolean getChartScalable() {
		return this.isScalable;
	}

	public boolean isDrawGrid() {
		return this.drawGrid;
	}

	public void setDrawGrid(boolean value) {
		this.drawGrid = value;
		this.redraw();
	}

	public boolean isTicksGridMode() {
		return this.isTicksGridMode;
	}

	public void setTicksGridMode(boolean value) {
		this.isTicksGridMode = value;
		this.redraw();
	}

	/**
	 * Pens and axisTickSize built in initView keep the old scale. Only later calculations, such as
	 * setAxisTickSize, marker sizes and bar widths, use the new value.
	 */
	public void setDensityScale(float p_Value) {
		this.densityScale = p_Value;
	}

	public float getDensityScale() {
		return this.densityScale;
	}

	private void initView() {
		// Отключаем аппаратное ускорение (программный слой)
		if (Build.VERSION.SDK_INT > 10) {
			try {
				Method _m = this.getClass().getMethod("setLayerType", int.class, Paint.class);
				if (_m != null)
					_m.invoke(this, 1, null);
			} catch (NoSuchMethodException nsme) {
				nsme.printStackTrace();
			} catch (IllegalArgumentException lae) {
				lae.printStackTrace();
			} catch (IllegalAccessException lae) {
				lae.printStackTrace();
			} catch (InvocationTargetException lae) {
				lae.printStackTrace();
			}
		}
		DisplayMetrics dm = new DisplayMetrics();

		// The layout editor has no window service, so a fixed 160 dpi is used there.
		if (this.isInEditMode()) {
			dm.xdpi = 160;
			dm.ydpi = 160;
		} else {
			WindowManager wm = (WindowManager) this.getContext().getSystemService(
					Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
		}
		this.pointsPerCmX = dm.xdpi / 2.54f;
		this.pointsPerCmY = dm.ydpi / 2.54f;

		this.allSeries = new ArrayList<ChartSeries>();
		this.tips = new ArrayList<ChartTip>();
		this.leftAxis = new ChartAxis(0, this.densityScale * 5.0f);
		this.bottomAxis = new ChartAxis(0, this.densityScale * 5.0f);
		this.seriesPen = new Paint();
		this.seriesPen.setColor(Color.GREEN);
		this.seriesPen.setStyle(Paint.Style.FILL_AND_STROKE);
		this.seriesPen.setStrokeWidth(2.0f * this.densityScale);
		this.axisPen = new Paint();
		this.axisPen.setColor(this.axesColor);
		this.axisPen.setStrokeWidth(1 * this.densityScale);
		this.textPen = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.textPen.setColor(this.axesColor);
		this.textPen.setTextAlign(Align.CENTER);
		this.textPen.setTextSize(this.textSize);
		this.gridPen = new Paint();
		this.gridPen.setColor(Color.GRAY);
		this.gridPen.setStyle(Style.STROKE);
		this.gridPen.setStrokeWidth(1 * this.densityScale);
		// Dotted grid: 1 dp dash followed by a 5 dp gap.
		DashPathEffect dp = new DashPathEffect(new float[] { 1 * this.densityScale, 5 * this.densityScale },
				0);
		this.gridPen.setPathEffect(dp);
		this.gridPen.setFlags(Paint.ANTI_ALIAS_FLAG);
		this.ticksGridPen = new Paint();
		this.ticksGridPen.setColor(Color.BLACK);
		this.ticksGridPen.setStyle(Style.STROKE);
		this.ticksGridPen.setStrokeWidth(1);
		this.buttonPen = new Paint();
		this.buttonPen.setColor(this.axesColor);
		this.buttonPen.setStyle(Style.STROKE);
		this.buttonPen.setStrokeWidth(2.0f * this.densityScale);
		this.tipsPen = new Paint();
		this.selectedLabelIndex = -1;
		this.isPrintMode = false;
	}

	// находит число с одним значащим разрядом, близкое к аргументу
	private float roundToNearest(float x) {
		// The floor of log10 gives the decimal exponent, and rounding the scaled mantissa keeps
		// one digit. For example, 0.0347 gives exponent -2, 3.47 rounds to 3, and the result is
		// 0.03. Also, 47 gives 50, and 96 rounds up to 100.
		final double lx = Math.log10(x);
		final double mantiss = Math.floor(lx);
		final long iy = Math.round(x * Math.pow(10, -mantiss));
		return (float) (iy * Math.pow(10, mantiss));
	}

	public void addTip(ChartTip p_Tip) {
		this.tips.add(p_Tip);
		this.redraw();
	}

	/**
	 * Returns the first tip matching both intensity and peak number, or null when none matches.
	 */
	public ChartTip getTip(final int p_Intensity, final int p_PeakNumber) {
		for (int i = 0; i < this.tips.size(); i++) {
			if (this.tips.get(i).getIntensity() == p_Intensity && this.tips.get(i).getPeakNumber() == p_PeakNumber)
				return this.tips.get(i);
		}

		return null;
	}

	/**
	 * Removes every matching tip. The i-- after remove keeps the loop on the element that moved
	 * into the freed index. Does not redraw.
	 */
	public void deleteTip(final int p_Intensity, final int p_PeakNumber) {
		for (int i = 0; i < this.tips.size(); i++) {
			ChartTip ct = this.tips.get(i);
			if (ct.getIntensity() == p_Intensity && ct.getPeakNumber() == p_PeakNumber)
				this.tips.remove(i--);
		}
	}

	public boolean intensityHasTip(final int p_Intensity) {
		for (int i = 0; i < this.tips.size(); i++) {
			if (this.tips.get(i).getIntensity() == p_Intensity)
				return true;
		}

		return false;
	}

	public synchronized String getAxesLabelFormat() {
		return this.axesLabelFormat;
	}

	public synchronized void setAxesLabelFormat(String axesLabelFormat) {
		this.axesLabelFormat = axesLabelFormat;
	}

	public void setAxisTickSize(int axisTickSize) {
		this.axisTickSize = (int) (axisTickSize * this.densityScale);
	}

	public int getAxisTickSize() {
		return this.axisTickSize;
	}

	public void setDrawAxisTicks(boolean p_Value) {
		this.drawAxisTicks = p_Value;
	}

	public boolean isDrawAxisTicks() {
		return this.drawAxisTicks;
	}

	public synchronized int getBackColor() {
		return this.backColor;
	}

	public synchronized void setBackColor(int value) {
		this.backColor = value;
	}

	public DrawAxesLabelFilter getDrawAxesLabelFilter() {
		return this.drawAxesLabelFilter;
	}

	public void setDrawAxesLabelFilter(DrawAxesLabelFilter drawAxesLabelFilter) {
		this.drawAxesLabelFilter = drawAxesLabelFilter;
	}

	public boolean getMaxChartWidthMode() {
		return this.maxChartWidthMode;
	}

	public void setMaxChartWidthMode(boolean value) {
		this.maxChartWidthMode = value;
	}

	/**
	 * Draws ticks and grid lines directly and queues the tick labels and axis captions for
	 * drawLabels. Labels are therefore painted later, on top of the series.
	 */
	private void drawAxes(Canvas canvas) {
		this.labelsToDraw.clear();

		if (this.bottomAxis.isVisible()) {
			float dist;

			String labelFormat;
			// A non-empty per-axis format overrides the chart-wide axesLabelFormat.
			if (this.bottomAxis.getLabelFormat().equals(""))
				labelFormat = this.axesLabelFormat;
			else
				labelFormat = this.bottomAxis.getLabelFormat();

			if (this.bottomAxis.getForcedStep() > 0.0f)
				dist = this.bottomAxis.getForcedStep();
			else {
				Rect r = new Rect();
				String label = String.format(labelFormat, this.bottomAxis.getMinimum());
				this.textPen.getTextBounds(label, 0, label.length(), r);
				// Allows roughly three label widths per tick. For example, a 600 px plot and 20 px
				// labels give 10 ticks, and a 0..100 range gives a step of 10 after rounding.
				int ticks = this.drawingRect.width() / (r.width() * 3);
				dist = (this.bottomAxis.getMaximum() - this.bottomAxis.getMinimum()) / ticks;
				dist = this.roundToNearest(dist);
			}
			// Truncated step count. For example, with start 0, maximum 100 and step 10 there are
			// 10 steps and 11 labels (i = 0..10).
			int numSteps = (int) ((this.bottomAxis.getMaximum() - this.bottomAxis.getStartLabelValue()) / dist);
			PointF pt = new PointF();
			float currentX;

			for (int i = 0; i <= numSteps; ++i) {
				currentX = this.bottomAxis.getStartLabelValue() + i * dist;
				String labelString = String.format(labelFormat, currentX);
				Rect r = new Rect();
				this.textPen.getTextBounds(labelString, 0, labelString.length(), r);
				// Only pt.x is used here; the y value is the bottom of the range.
				getPixelCoords(currentX, this.leftAxis.getMinimum(), pt);
				if (this.bottomAxis.getShowAxisLabels()) {
					if (this.drawAxisTicks)
						canvas.drawLine(pt.x, this.drawingRect.bottom, pt.x, this.drawingRect.bottom
								- this.axisTickSize, this.axisPen);
					if (this.drawAxesLabelFilter == null || this.drawAxesLabelFilter.doFilter(this.bottomAxis, currentX)) {
						float xPos = pt.x;
						// In this mode the first and last labels are pulled inward by about half
						// their width so they stay inside the chart's width.
						if (this.maxChartWidthMode) {
							if (i == 0) {
								this.textPen.getTextBounds(labelString, 0, labelString.length(), r);
								xPos = pt.x + r.width() / 2 - 5;
							} else if (i == numSteps) {
								this.textPen.getTextBounds(labelString, 0, labelString.length(), r);
								xPos = pt.x - r.width() / 2 + (int) (5 * this.densityScale);
							}
						}
						// The baseline sits below the tick: bottom + tick size + text height.
						this.labelsToDraw.add(new DrawLabelInfo(labelString, xPos, this.drawingRect.bottom
								+ this.axisTickSize + r.height(), this.textPen, this.bottomAxis, i));
					}
				}
				if (this.drawGrid) {
					Paint currentPen = this.gridPen;
					// Ticks-grid mode uses the solid ticksGridPen for values the filter accepts
					// and the dotted gridPen for the rest.
					if (this.isTicksGridMode && (this.drawAxesLabelFilter == null || this.drawAxesLabelFilter.doFilter(this.bottomAxis, currentX)))
						currentPen = this.ticksGridPen;
					canvas.drawLine(pt.x, this.drawingRect.bottom, pt.x, this.drawingRect.top,
							currentPen);
				}
			}

			// Draw axis label
			if (this.bottomAxis.getLabel() != null && !"".equals(this.bottomAxis.getLabel())) {
				Rect r = new Rect();
				this.textPen.getTextBounds(this.bottomAxis.getLabel(), 0, this.bottomAxis.getLabel().length(), r);
				this.getPixelCoords(this.bottomAxis.getMaximum(), this.leftAxis.getMinimum(), pt);
				// The caption goes to the right of the plot, half its width plus 5 px beyond the
				// right edge, level with the axis. getChartDrawingRect reserves that width.
				float xPos = this.drawingRect.right + r.width() / 2 + 5;
				float yPos = pt.y;
				if (this.maxChartWidthMode) {
					xPos = pt.x - r.width() / 2 + 5;
					yPos = pt.y + r.height() * 2 + 5;
				}
				this.labelsToDraw.add(new DrawLabelInfo(this.bottomAxis.getLabel(), xPos, yPos, this.textPen, this.bottomAxis, -1));
			}
		}

		if (this.leftAxis.isVisible()) {
			float dist;

			String labelFormat;
			if (this.leftAxis.getLabelFormat().equals(""))
				labelFormat = this.axesLabelFormat;
			else
				labelFormat = this.leftAxis.getLabelFormat();

			Rect r = new Rect();
			if (this.leftAxis.getForcedStep() > 0.0f)
				dist = this.leftAxis.getForcedStep();
			else {
				String label = String.format(labelFormat, this.leftAxis.getMinimum());
				this.textPen.getTextBounds(label, 0, label.length(), r);
				// Vertical spacing allows about seven text heights per tick. For example, 300 px /
				// (10 px × 7) gives 4 ticks.
				int ticks = this.drawingRect.height() / (r.height() * 7);
				dist = (this.leftAxis.getMaximum() - this.leftAxis.getMinimum()) / ticks;
				dist = this.roundToNearest(dist);
			}
			int numSteps = (int) ((this.leftAxis.getMaximum() - this.leftAxis.getStartLabelValue()) / dist);
			PointF pt = new PointF();
			float currentY;
			float centeredLeftMargin = -1.0f;
			float centeredRightMargin = -1.0f;
			for (int i = 0; i <= numSteps; ++i) {
				currentY = this.leftAxis.getStartLabelValue() + i * dist;
				String labelText = String.format(labelFormat, currentY);
				this.textPen.getTextBounds(labelText, 0, labelText.length(), r);
				getPixelCoords(this.bottomAxis.getMinimum(), currentY, pt);
				if (this.leftAxis.getShowAxisLabels()) {
					if (this.drawAxisTicks) {
						if (this.leftAxis.isCentered())
							canvas.drawLine(this.drawingRect.left, pt.y, this.drawingRect.left + this.axisTickSize,
									pt.y, this.axisPen);
						else
							canvas.drawLine(this.drawingRect.left, pt.y, this.drawingRect.left + this.axisTickSize,
									pt.y, this.axisPen);
					}
					if (this.drawAxesLabelFilter == null || this.drawAxesLabelFilter.doFilter(this.leftAxis, currentY)) {
						float xPos;
						// Centered labels sit in the middle of the plot. The leftmost text start
						// and rightmost text end across all labels are tracked so horizontal grid
						// lines can leave a gap around them.
						if (this.leftAxis.isCentered()) {
							xPos = this.drawingRect.left + this.drawingRect.width() / 2;
							final float textLeft = xPos - r.width() / 2;
							if (centeredLeftMargin < 0)
								centeredLeftMargin = textLeft;
							else if (textLeft < centeredLeftMargin)
								centeredLeftMargin = textLeft;
							if (centeredRightMargin < textLeft + r.width())
								centeredRightMargin = textLeft + r.width();
						} else
							xPos = this.drawingRect.left - r.width() / 2 - this.axisTickSize;
						// Adding half the text height centres the baseline on the tick.
						float yPos = pt.y + r.height() / 2;
						if (this.maxChartWidthMode) {
							xPos = this.drawingRect.left + r.width() / 2 + 3;
							yPos = pt.y - 3;
						}
						this.labelsToDraw.add(new DrawLabelInfo(labelText, xPos, yPos, this.textPen, this.leftAxis, i));
					}
				}
			}

			// The grid is drawn in a second loop because the centred gap needs the margins from
			// every label first.
			if (this.drawGrid) {
				for (int i = 0; i <= numSteps; ++i) {
					currentY = this.leftAxis.getStartLabelValue() + i * dist;
					this.getPixelCoords(this.bottomAxis.getMinimum(), currentY, pt);
					Paint currentPen = this.gridPen;
					if (this.isTicksGridMode && (this.drawAxesLabelFilter == null || this.drawAxesLabelFilter.doFilter(this.leftAxis, currentY)))
						currentPen = this.ticksGridPen;
					if (this.leftAxis.isCentered()) {
						// Each line stops 5 px before the label column and resumes 5 px after it.
						canvas.drawLine(this.drawingRect.left, pt.y, centeredLeftMargin - 5, pt.y, currentPen);
						canvas.drawLine(centeredRightMargin + 5, pt.y, this.drawingRect.right, pt.y,
								currentPen);
					} else
						canvas.drawLine(this.drawingRect.left, pt.y, this.drawingRect.right, pt.y,
								currentPen);
				}
			}

			// Draw axis label
			if (this.leftAxis.getLabel() != null && !"".equals(this.leftAxis.getLabel())) {
				Rect r1 = new Rect();
				this.textPen.getTextBounds(this.leftAxis.getLabel(), 0, this.leftAxis.getLabel().length(), r1);
				this.getPixelCoords(this.bottomAxis.getMinimum(), this.leftAxis.getMaximum(), pt);
				float xPos = pt.x;
				if (this.maxChartWidthMode)
					xPos = pt.x + r1.width() / 2 - this.axisTickSize;
				// The caption sits one text height above the top of the plot. getChartDrawingRect
				// reserves at least twice that height.
				this.labelsToDraw.add(new DrawLabelInfo(this.leftAxis.getLabel(), xPos, this.drawingRect.top - r1.height(), this.textPen, this.leftAxis, -1));
			}
		}
	}

	/**
	 * Paints each queued label, reports it to afterDrawAxisLabel, then frames curve labels when
	 * not printing.
	 */
	private void drawLabels(Canvas canvas) {
		for (int i = 0; i < this.labelsToDraw.size(); i++) {
			DrawLabelInfo drawLabel = this.labelsToDraw.get(i);
			drawLabel.drawLabel(canvas);
			if (this.afterDrawAxisLabel != null)
				this.afterDrawAxisLabel.labelDrawn(canvas, drawLabel.text, drawLabel.x, drawLabel.y, drawLabel.textPen, drawLabel.axis, drawLabel.tickNum);
			if (drawLabel.hasButton && !this.isPrintMode) {
				Rect r = new Rect();
				this.textPen.getTextBounds(drawLabel.text, 0, drawLabel.text.length(), r);
				// For example, a label at (25, 100) with 20×10 px text gets the frame 5..45 by
				// 85..105.
				final RectF buttonRect = new RectF(drawLabel.getXCoord() - r.width(), drawLabel.getYCoord() - r.height() * 1.5f, drawLabel.getXCoord() + r.width(), drawLabel.getYCoord() + r.height() * 0.5f);
				// With nothing selected every frame is black; otherwise the selected frame uses
				// labelSelectionColor and the others are grey.
				if (this.selectedLabelIndex == -1)
					this.buttonPen.setColor(Color.BLACK);
				else if (this.selectedLabelIndex == i)
					this.buttonPen.setColor(this.labelSelectionColor);
				else
					this.buttonPen.setColor(Color.GRAY);
				canvas.drawRoundRect(buttonRect, 7, 7, this.buttonPen);
			}
		}
	}

	/**
	 * Only button labels count, and the first match wins. drawSeries uses this to queue one label
	 * per distinct text.
	 */
	private int getLabelIndexByText(final String p_LabelText) {
		for (int i=0; i < this.labelsToDraw.size(); i++) {
			DrawLabelInfo drawLabel = this.labelsToDraw.get(i);
			if (drawLabel.hasButton && drawLabel.text.equals(p_LabelText))
				return i;
		}
		return -1;
	}

	public AfterDrawAxisLabel getAfterDrawAxesLabelAction() {
		return this.afterDrawAxisLabel;
	}

	public void setAfterDrawAxesLabelAction(AfterDrawAxisLabel afterDrawAxisLabel) {
		this.afterDrawAxisLabel = afterDrawAxisLabel;
	}

	/**
	 * Linear map with the y axis inverted. For example, with left 50, width 500 and x range
	 * 0..100, x = 25 gives 175. With bottom 400, height 300 and y range 0..10, y = 5 gives 250.
	 */
	public void getPixelCoords(float xVal, float yVal, PointF p) {
		p.x = this.drawingRect.left + (xVal - this.bottomAxis.getMinimum()) * this.drawingRect.width()
				/ (this.bottomAxis.getMaximum() - this.bottomAxis.getMinimum());

		p.y = this.drawingRect.bottom - (yVal - this.leftAxis.getMinimum())
				* this.drawingRect.height() / (this.leftAxis.getMaximum() - this.leftAxis.getMinimum());
	}

	/**
	 * Inverse of getPixelCoords: pixel 175, 250 maps back to 25, 5 with the same rect and ranges.
	 */
	public void getChartPoint(float xVal, float yVal, PointF p) {
		p.x = (xVal - this.drawingRect.left) / this.drawingRect.width()
				* (this.bottomAxis.getMaximum() - this.bottomAxis.getMinimum()) + this.bottomAxis.getMinimum();
		p.y = (this.drawingRect.bottom - yVal) / this.drawingRect.height()
				* (this.leftAxis.getMaximum() - this.leftAxis.getMinimum()) + this.leftAxis.getMinimum();
	}
	
	/**
	 * A 10×10 bitmap holding one diagonal line is tiled with REPEAT to form hatching.
	 */
	private void createSeriesPaintShader(Paint paint, int hatchColor) {
		final Bitmap bmp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bmp);
		final Paint pnt = new Paint();
		pnt.setColor(hatchColor);
		// Диагональная штриховка
		canvas.drawLine(0, 0, 10, 10, pnt);
		Shader sh = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		paint.setShader(sh);
	}
	
	/**
	 * Each tip is centred on its data point. The rect and symbol are placed differently in print
	 * mode, and the symbol is drawn above the rect.
	 */
	private void drawTips(Canvas canvas) {
		for (ChartTip tip : this.tips) {
			this.tipsPen.setColor(tip.getColor());
			PointF topLeftPoint = new PointF();
			this.getPixelCoords(tip.getX(), tip.getY(), topLeftPoint);
			topLeftPoint.x -= tip.getWidth()/2.0f;
			topLeftPoint.y -= tip.getHeight()/2.0f;
			final String tipText = tip.getPeakSymbol();
			if (!this.isPrintMode) {
				canvas.drawRect(topLeftPoint.x, topLeftPoint.y, topLeftPoint.x + tip.getWidth(), topLeftPoint.y + tip.getHeight(), this.tipsPen);
				canvas.drawText(tipText, 0, tipText.length(), topLeftPoint.x - tipText.length()/2 - 2, topLeftPoint.y - 3, this.tipsPen);
			} else {
				canvas.drawRect(topLeftPoint.x - tip.getWidth()/2.0f, topLeftPoint.y - tip.getHeight(), topLeftPoint.x + tip.getWidth()/2.0f, topLeftPoint.y + 5, this.tipsPen);
				canvas.drawText(tipText, 0, tipText.length(), topLeftPoint.x - tipText.length()/2 - 2, topLeftPoint.y - 10, this.tipsPen);
				Log.e("WTF", tipText);
			}
		}
	}
	
	/**
	 * Hit test within 20 px in x and y of a button label's anchor. The first hit becomes selected
	 * and its text is parsed as an int, which throws NumberFormatException for non-numeric text.
	 * Returns -1 on a miss.
	 */
	public int getSelectedLabelIntensity(float x, float y) {
		for (int i = 0; i < labelsToDraw.size(); i++) {
			DrawLabelInfo label = labelsToDraw.get(i);
			if (!label.hasButton)
				continue;
			if (Math.abs(x - label.getXCoord()) < 20f
					&& Math.abs(y - label.getYCoord()) < 20f) {
				if (!label.getText().equals("")) {
					selectedLabelIndex = i;
					return Integer.parseInt(label.getText());
				}
			}
		}
		return -1;
	}

	public void resetLabelSelection() {
		this.selectedLabelIndex = -1;
	}

	/**
	 * pp1 and pp2 are reused across all points to avoid an allocation per point.
	 */
	private void drawSeries(final Canvas canvas) {
		PointF pp1 = new PointF();
		PointF pp2 = new PointF();
		for (final ChartSeries series : this.allSeries) {
			this.seriesPen.setColor(series.getColor());
			this.seriesPen.setStrokeWidth(series.getStrokeWidth());
			if (series.getCount() == 0)
				continue;

			// Bars run from the point's pixel y down to the pixel y of the left axis minimum. For
			// example, a bar width of 10 at density 2 gives a half width of 10 px.
			if (series instanceof DiagramSeries) {
				float halfBarWidth = ((DiagramSeries) series).getBarWidth() / 2.0f * densityScale;
				this.getPixelCoords(this.bottomAxis.getMinimum(), this.leftAxis.getMinimum(), pp2);
				for (int i = 0; i < series.getCount(); ++i) {
					ChartPoint p1 = series.getPoint(i);
					if (series.isIndividualPointColor())
						this.seriesPen.setColor(p1.getColor());
					this.getPixelCoords(p1.getX(), p1.getY(), pp1);
					canvas.drawRect(pp1.x - halfBarWidth, pp1.y, pp1.x + halfBarWidth, pp2.y,
							this.seriesPen);
				}
				continue;
			}

			PointStyle pointStyle = series.getPointStyle();
			// The first point's marker is drawn before lines and fills, and again by the marker
			// loop below, which paints it when i == 1.
			if (pointStyle != PointStyle.None) {
				ChartPoint p1 = series.getPoint(0);
				this.getPixelCoords(p1.getX(), p1.getY(), pp2);
				if (series.isIndividualPointColor())
					this.seriesPen.setColor(p1.getColor());
				this.drawSeriesPoint(canvas, pp2.x, pp2.y, pointStyle);
			}
			// Skipped when a button label with the same text is already queued, so series sharing
			// a label text get one button.
			if (this.showCurveLabels && !series.getLabelText().equals("")) {
				if (this.getLabelIndexByText(series.getLabelText()) == -1) {
					this.getPixelCoords(0, series.getBaselineYPos(), pp1);
					DrawLabelInfo newDrawLabel;
					if (!this.isPrintMode)
						newDrawLabel = new DrawLabelInfo(series.getLabelText(), 25, pp1.y + 5, this.textPen, this.leftAxis, 0);
					else
						newDrawLabel = new DrawLabelInfo(series.getLabelText(), 12, pp1.y + 5, this.textPen, this.leftAxis, 0);
					newDrawLabel.setHasButton(true);
					this.labelsToDraw.add(newDrawLabel);
				}
			}
			Paint shadedPen = new Paint();
			shadedPen.setColor(series.getColor());
			shadedPen.setStyle(Style.FILL);
			// setFlags replaces all flags on seriesPen, not only anti-aliasing.
			if (series.isAntiAlias())
				this.seriesPen.setFlags(Paint.ANTI_ALIAS_FLAG);
			else
				this.seriesPen.setFlags(0);
			if (series.isFill() && series.isHatch())
				createSeriesPaintShader(shadedPen, series.getHatchColor());
			for (int i = 1; i < series.getCount(); ++i) {
				this.seriesPen.setColor(series.getColor());
				ChartPoint p1 = series.getPoint(i - 1);
				ChartPoint p2 = series.getPoint(i);
				this.getPixelCoords(p1.getX(), p1.getY(), pp1);
				this.getPixelCoords(p2.getX(), p2.getY(), pp2);
				canvas.drawLine(pp1.x, pp1.y, pp2.x, pp2.y, this.seriesPen);
				// Each segment fills a quadrilateral from the segment down to the bottom edge of
				// the plot.
				if (series.isFill()) {
					Path filledArea = new Path();
					filledArea.setFillType(FillType.EVEN_ODD);
					filledArea.moveTo(pp1.x, pp1.y);
					filledArea.lineTo(pp2.x, pp2.y);
					filledArea.lineTo(pp2.x, this.drawingRect.bottom);
					filledArea.lineTo(pp1.x, this.drawingRect.bottom);
					filledArea.lineTo(pp1.x, pp1.y);
					canvas.drawPath(filledArea, shadedPen);
				}
			}

			// Markers are drawn after every segment and fill so they sit on top. The first point
			// is painted when i == 1.
			if (pointStyle != PointStyle.None) {
				for (int i = 1; i < series.getCount(); ++i) {
					this.seriesPen.setColor(series.getColor());
					ChartPoint p1 = series.getPoint(i - 1);
					ChartPoint p2 = series.getPoint(i);
					this.getPixelCoords(p1.getX(), p1.getY(), pp1);
					this.getPixelCoords(p2.getX(), p2.getY(), pp2);
					if (series.isIndividualPointColor())
						this.seriesPen.setColor(p2.getColor());
					this.drawSeriesPoint(canvas, pp2.x, pp2.y, pointStyle);
					if (i == 1) {
						if (series.isIndividualPointColor())
							this.seriesPen.setColor(p1.getColor());
						this.drawSeriesPoint(canvas, pp1.x, pp1.y, pointStyle);
					}
				}
			}
			this.seriesPen.setShader(null);
		}
	}

	/**
	 * Marker half-size is 5 dp: for example a 20 px square at density 2. Styles not listed in the
	 * switch draw nothing.
	 */
	private void drawSeriesPoint(Canvas _canvas, float x, float y, PointStyle _pointStyle) {
		int ptsize = (int) (5 * this.densityScale);
		switch (_pointStyle) {
		case Circle:
			_canvas.drawCircle(x, y, 5 * this.densityScale, this.seriesPen);
			break;
		case Square:
			RectF r = new RectF(x, y, x, y);
			r.inset(-ptsize, -ptsize);
			_canvas.drawRect(r, this.seriesPen);
			break;
		case Triangle:
			Path pt = new Path();
			pt.moveTo(x - ptsize, y + ptsize);
			pt.lineTo(x, y - ptsize);
			pt.lineTo(x + ptsize, y + ptsize);
			pt.lineTo(x - ptsize, y + ptsize);
			_canvas.drawPath(pt, this.seriesPen);
			break;
		}
	}

	public void addSeries(ChartSeries _newSeries) {
		this.allSeries.add(_newSeries);
		this.redraw();
	}

	public ChartSeries getSeries(int _index) {
		return this.allSeries.get(_index);
	}

	/**
	 * Unlike addSeries, this does not invalidate the view.
	 */
	public void removeSeries(int _index) {
		this.allSeries.remove(_index);
	}

	public int getSeriesCount() {
		return this.allSeries.size();
	}

	public ChartAxis getLeftAxis() {
		return this.leftAxis;
	}

	public ChartAxis getBottomAxis() {
		return this.bottomAxis;
	}

	public void redraw() {
		this.invalidate();
	}

	public synchronized int getRightMargin() {
		return this.rightMargin;
	}

	public synchronized void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}

	/**
	 * Starts from the view's drawing rect inset by 5 px, then reserves room for left labels, the
	 * title, the bottom labels and caption, and rightMargin.
	 */
	public Rect getChartDrawingRect() {
		Rect drawingRect = new Rect();
		this.getDrawingRect(drawingRect);
		final int initialHeight = drawingRect.height();
		drawingRect.inset(5, 5);

		String labelFormat;
		if (this.leftAxis.getLabelFormat().equals(""))
			labelFormat = this.axesLabelFormat;
		else
			labelFormat = this.leftAxis.getLabelFormat();

		// Find text position by the largest label string
		String label = String.format(labelFormat, this.leftAxis.getMaximum());
		Rect textSize = new Rect();
		this.textPen.getTextBounds(label, 0, label.length(), textSize);
		Rect textSizeBottom = new Rect();
		label = String.format(labelFormat, this.leftAxis.getMinimum());
		this.textPen.getTextBounds(label, 0, label.length(), textSizeBottom);
		if (textSizeBottom.width() > textSize.width())
			textSize = textSizeBottom;

		// Set title size 
		Rect titleSize = new Rect();
		if (this.title != null)
			this.textPen.getTextBounds(this.title, 0, this.title.length(), titleSize);
		// For example, a 12 px title reserves 18 px. A null title reserves 0 unless the left
		// caption needs more.
		int titleHeight = (int) (titleSize.height() * 1.5);

		// Adjust left-side offset
		int labelWidth;
		if (!this.isScalable)
			labelWidth = textSize.width();
		else
			labelWidth = SCALABLE_CHART_LEFT_OFFSET;

		if (this.leftAxis.isVisible()) {
			if (!this.maxChartWidthMode)
				drawingRect.left += this.axisTickSize + labelWidth;
			if (this.leftAxis.getLabel() != null && !"".equals(this.leftAxis.getLabel())) {
				Rect r1 = new Rect();
				this.textPen.getTextBounds(this.leftAxis.getLabel(), 0, this.leftAxis.getLabel().length(),
						r1);
				if (titleHeight < r1.height() * 2)
					titleHeight = r1.height() * 2;
			}
			drawingRect.top += titleHeight;
			// Keeps half a label height above and below the plot so the end tick labels are not
			// clipped.
			if (textSize.height() / 2 >= drawingRect.top) // Y-axis label is drawn on top 
				drawingRect.top = textSize.height() / 2;
			if (drawingRect.bottom + textSize.height() / 2 > initialHeight)
				drawingRect.bottom = initialHeight - textSize.height() / 2;
		} else
			drawingRect.top += titleHeight;

		if (this.bottomAxis.isVisible()) {
			// Reserves one label height for the bottom tick labels. The caption takes width on the
			// right, or height below in max-width mode.
			drawingRect.bottom -= textSize.height();
			if (this.bottomAxis.getLabel() != null && !"".equals(this.bottomAxis.getLabel())) {
				Rect r1 = new Rect();
				this.textPen.getTextBounds(this.bottomAxis.getLabel(), 0, this.bottomAxis.getLabel().length(),
						r1);
				if (!this.maxChartWidthMode)
					drawingRect.right -= r1.width();
				else
					drawingRect.bottom -= r1.height();
			}
		}
		drawingRect.right -= this.rightMargin;
		return drawingRect;
	}

	@Override
	public synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		this.drawingRect = this.getChartDrawingRect();

		this.drawBackground(canvas);
		if (this.beforeDraw != null)
			this.beforeDraw.draw(canvas, this.drawingRect);
		this.drawAxes(canvas);
		this.drawSeries(canvas);
		this.drawLabels(canvas);
		this.drawTitle(canvas);
		this.drawTips(canvas);
		if (this.afterDraw != null)
			this.afterDraw.draw(canvas, this.drawingRect);
	}

	private void drawTitle(Canvas canvas) {
		// Draw chart title
		if (this.title != null) {
			Rect r = new Rect();
			this.textPen.getTextBounds(this.title, 0, this.title.length(), r);
			// The title is centred over the plot with its baseline at 1.5 times its height from
			// the top, inside the band getChartDrawingRect reserved.
			canvas.drawText(this.title, this.drawingRect.left + this.drawingRect.width() / 2, r.height() * 1.5f, this.textPen);
		}
	}

	private void drawBackground(Canvas canvas) {
		Paint pnt = new Paint();
		pnt.setColor(this.backColor);
		pnt.setStyle(Style.FILL);
		// Fills the whole clip area, not just the plot, so it covers the margins too.
		canvas.drawRect(canvas.getClipBounds(), pnt);
	}

	public String getTitle() {
		return this.title;
	}

	/**
	 * Does not redraw. The title height is used by getChartDrawingRect on the next onDraw.
	 */
	public void setTitle(String value) {
		this.title = value;
	}

	public OnDrawHandler getBeforeDraw() {
		return this.beforeDraw;
	}

	public void setBeforeDraw(OnDrawHandler beforeDraw) {
		this.beforeDraw = beforeDraw;
	}

	public OnDrawHandler getAfterDraw() {
		return this.afterDraw;
	}

	public void setAfterDraw(OnDrawHandler afterDraw) {
		this.afterDraw = afterDraw;
	}
}
