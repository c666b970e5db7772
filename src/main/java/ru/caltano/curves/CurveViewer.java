/*
 * Draws the curves of a CurveSet as stacked rows on a cached graph-paper background, and has two
 * modes that share one set of buffers. In static mode onDraw copies the background bitmap, shifted
 * to follow startTime and verticalShift, then reads each visible curve from startTime and draws it
 * as line segments, with markers, title, footer and a scroll bar on top. In monitoring mode,
 * OnData calls from the curve set run DoTicks, which reads only the samples added since
 * monitoringPos into a strip of an off-screen bitmap at monitoringX; onDraw then just copies that
 * bitmap. Touch gestures and Scroller animation go through doScroll, which moves startTime and
 * verticalShift; testPageSwitched and doAlignVertically turn vertical movement into changes of
 * firstCurveOnPage. ChangeSize sizes the background bitmap and point buffers from the view
 * rectangle, so it must run before the first draw.
 */
package ru.caltano.curves;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Scroller;

/*
 * This is the view component used to display one or more graphs. It can display several curves on a single graph 
 * and monitor data reading from curve buffers (reading instant values, not waiting for end of operation).
 * CurveViewer uses internal rendering to bitmap for better performance. See invalidateBackground() for more info
 * of how to make bitmap refresh when you change display properties (like color of paper grid or size).
 */
public class CurveViewer extends View implements CurveSet.IncomingDataListener {

    /**
     * Curve set being shown. setCurves registers this view as its listener. setMonitoring,
     * setFirstCurveOnPage while monitoring, doScroll and the fling handler use it without a null
     * check, so it must be set first.
     */
    private CurveSet cs;
    private Paint curvePen;
    private float curvePenWidth = 2;
    private Typeface textTypeface = Typeface.SERIF;
    private int textBoxesColor = Color.rgb(51, 59, 66);
    private boolean enableTextboxes = false;
    private boolean drawNinePatchScrollBar = false;
    private boolean drawScrollBar = true;
    private Paint linePaint;
    private String title = "";
    private String footer = "";
    /**
     * Number of curve rows that share the height of curveArea. Each row is height / curvesPerPage
     * pixels tall and its curve is centred in it; for example 500 px and 5 curves give 100 px rows
     * with the first isoline at 50. It is used as a divisor, so it must not be zero.
     */
    private int curvesPerPage = 5;
    /**
     * Pixel rectangle that is drawn into. ChangeSize refreshes it from getDrawingRect;
     * drawToCanvas replaces it with the caller's rectangle for one render.
     */
    private Rect curveArea = new Rect();
    /**
     * A time t seconds maps to t * xScale * pointsPerCmX / 10 pixels, so xScale is millimetres per
     * second. A sample value v maps to v * yScale * pointsPerCmY pixels, so yScale is centimetres
     * per unit. Both start at 0, and xScale is a divisor in the visible-time formulas, so it must
     * be set before a curve set is drawn.
     */
    private float xScale, yScale;
    /**
     * Pixel densities per centimetre. initView replaces these defaults with display dpi / 2.54;
     * for example 320 dpi gives about 126 px/cm.
     */
    private float pointsPerCmX = 45;
    private float pointsPerCmY = 45;
    private int graphPaperColor = Color.rgb(255, 255, 160);
    private int graphPaperLinesColor = Color.rgb(192, 192, 192);

    /**
     * Per-curve position up to which data has been read, stored as the curve length seen at the
     * last read. setMonitoring(true) allocates it with zeros.
     */
    private int[] monitoringPos;
    /**
     * Canvas over monitoringBufferBitmap. Null means checkMonitoringBuffer must rebuild it, which
     * ChangeSize, setMonitoring and setEnablePageSwipe rely on.
     */
    private Canvas monitoringBuffer;
    private Rect monitoringArea;
    /**
     * X pixel in the monitoring bitmap where the next strip of live data starts. It advances by
     * each strip's width and wraps back to leftSpacer.
     */
    private int monitoringX;
    private Canvas backgrBuffer;
    /**
     * Index of the curve drawn in the top row of the monitoring bitmap, which includes the extra
     * row above the page in scroll modes.
     */
    private int firstMonitoredCurve = 0;
    private int firstCurveOnPage;
    /**
     * Remainder of verticalShift within one row height, set by DoTicks. onDraw uses it to choose
     * which part of the taller monitoring bitmap to show.
     */
    private int monitoringSubShift = 0;
    /**
     * Row offset used for the last repaint of the monitoring bitmap. When it changes, DoTicks
     * clears the whole bitmap.
     */
    private int prevCurveShift = 0;
    /**
     * End point of each curve's last drawn strip, so the next strip starts where the previous one
     * ended. Null makes the next strip start at its own first point.
     */
    private Point[] lastPoints;
    /**
     * Reusable point buffer of width + 1 entries, allocated in ChangeSize and drawToCanvas.
     * drawPtArray holds width * 4 floats, enough for the at most width segments that width + 1
     * points produce.
     */
    private Point[] drawPts;
    private float[] drawPtArray;
    private boolean monitoring;
    private boolean recording;
    private double startTime;
    private BackgroundDrawer backgroundDrawer;
    private BeforeCurvesDrawer beforeCurvesDrawer;
    private Rect textSize = new Rect();
    private Rect textRect = new Rect();
    private Paint textBoxesPen;
    private int markerColor = Color.RED;
    private Paint markerPen;
    private Paint markerNamePen;
    private Paint textPen;
    private boolean drawMarkerNames; // draws marker names next to marker lines
    private boolean removeCurveOffset;
    /**
     * Callback that replaces the default graph-paper drawing in DrawBackground. It is called
     * whenever a background or monitoring bitmap is rebuilt.
     */
    public static abstract class BackgroundDrawer {
		public abstract void drawBackground(Canvas canvas, Rect curveArea);}
    /**
     * Callback that runs before the curves are drawn, in both the static and the monitoring path,
     * with a helper that gives the row geometry.
     */
    public static abstract class BeforeCurvesDrawer {
		public abstract void doDraw(Canvas canvas, CurvesDrawerHelper helper);}
    /**
     * Row geometry passed to BeforeCurvesDrawer. The static and monitoring paths each build their
     * own anonymous implementation.
     */
    public static abstract class CurvesDrawerHelper {
    	/**
    	 * Gets rectangle of visible area on canvas
    	 * @return
    	 */
    	public abstract Rect getCurvesArea();
    	/**
    	 * Gets rectangle of monitoring area where we draw gauss
    	 * @return
    	 */
    	public Rect getMonitoringArea(){return new Rect();};
    	/**
    	 * Y pixel of the zero line for the given curve index. Rows follow each other downwards,
    	 * one row height apart, from the first drawn curve.
    	 */
    	public abstract int getCurveIsoline(int curveIndex);
    	/**
    	 * Bitmap that monitoring draws into. The static path returns null.
    	 */
    	public abstract Bitmap getMonitoringBitmap();
    	}
    
    /**
     * Content moved down (towards earlier curves) is positive and moved up is negative, because
     * doScroll subtracts the gesture's dy.
     */
    private int verticalShift = 0; // vertical shift of curves, in pixels
    private CurveTitleDrawer curveTitleDrawer; // draws curve titles if filled

    /**
     * Reused by onDraw so that copying the background needs no allocation on each frame.
     */
    private Rect tempDrawSrcRect = new Rect(), tempDrawDstRect = new Rect();

    /**
     * X positions of the static sparse-sample trace, markers and the monitoring sweep start this
     * many pixels to the right. Markers at or left of it are not drawn.
     */
    private int leftSpacer = 0; // free space to the left, above which curve is to be drawn

    public int getLeftSpacer() {
		return leftSpacer;
	}

	public void setLeftSpacer(int leftSpacer) {
		this.leftSpacer = leftSpacer;
	}

	/**
	 * Measures visible time in curve
	 * @param pagewidth
	 * @param pointsPerCm
	 * @return Visible time boundary in seconds
	 */
	public double getVisibleTime(int pagewidth, float pointsPerCm) {
		// Width available after the left margin, divided by pixels per second. For example 1000
		// px, no margin, xScale 25 and 40 px/cm give 25 * 4 = 100 px/s, so 10 seconds are visible.
		return (pagewidth - leftSpacer) / (xScale * pointsPerCm / 10);
	}

	public CurveViewer(Context context) {
        super(context);
        initView();
    }

	public CurveViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

	public CurveViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
	
	/**
	 * Gets curve pen width in pixels
	 */
    public float getCurvePenWidth() {
		return curvePenWidth;
	}
    public void setCurvePenWidth(float curvePenWidth) {
		this.curvePenWidth = curvePenWidth;
		curvePen.setStrokeWidth(curvePenWidth);
		invalidate();		
	}
	public Typeface getTextTypeface() {
		return textTypeface;
	}
	public void setTextTypeface(Typeface textTypeface) {
		this.textTypeface = textTypeface;
		textPen.setTypeface(textTypeface);		
		invalidate();
	}
	/**
	 * Changes only textPen, which is used for curve labels, title and footer. The marker name size
	 * keeps its own setting.
	 */
	public void setTextSize(float textSize) {
		textPen.setTextSize(textSize);
		invalidate();
	}
	public int getTextBoxesColor() {
		return textBoxesColor;
	}
	public void setTextBoxesColor(int textBoxesColor) {
		this.textBoxesColor = textBoxesColor;
		textBoxesPen.setColor(textBoxesColor);		
		invalidate();
	}
	public boolean isEnableTextboxes() {
		return enableTextboxes;
	}
	public void setEnableTextboxes(boolean enableTextboxes) {
		this.enableTextboxes = enableTextboxes;
		invalidate();
	}

	/**
	 * Checks whether the scroll bar is drawn with a NinePatch bitmap
	 * @return
	 */
	public boolean isDrawNinePatchScrollBar() {
		return drawNinePatchScrollBar;
	}
	/**
	 * Sets whether the scroll bar is drawn with a NinePatch bitmap. If true then NinePatch bitmap is used instead of drawing
	 * rectangles.
	 * @param drawNinePatchScrollBar
	 */
	public void setDrawNinePatchScrollBar(boolean drawNinePatchScrollBar) {
		this.drawNinePatchScrollBar = drawNinePatchScrollBar;
		invalidate();
	}
	/**
	 * Sets whether curve view should automatically draw a scroll bar
	 * @param drawScrollBar
	 */
	public void setDrawScrollBar(boolean drawScrollBar) {
		this.drawScrollBar = drawScrollBar;
		invalidate();
	}

	public boolean isDrawScrollBar() {
		return drawScrollBar;
	}

	/**
	 * Sets title shown in the top of the view if is not empty
	 * @param title new title
	 */
	public void setTitle(String title) {
		this.title = title;
		invalidate();
	}
	public String getTitle()
	{
		return title;
	}
	public void setFooter(String footer) {
		this.footer = footer;
		invalidate();
	}
	public String getFooter() {
		return footer;
	}

	/**
	 * Shared by all constructors. It sets the densities, the gesture handling and every Paint
	 * before any draw or setter uses them.
	 */
	private void initView()
    {
		getDrawingRect(curveArea);
     
		DisplayMetrics dm = new DisplayMetrics();
		// The layout editor has no window service, so a fixed 160 dpi is used there, about 63
		// px/cm.
		if (isInEditMode()) {
			dm.xdpi = 160;
			dm.ydpi = 160;
		} else {
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
		}
		pointsPerCmX = dm.xdpi / 2.54f;
		pointsPerCmY = dm.ydpi / 2.54f;

		monitoring = false;
		
		// Declare the gesture detector
		gestureListener = new CurveViewGestureListener();
		gestureDetector = new GestureDetector(getContext(), gestureListener);
		mScroller = new Scroller(getContext());

		curvePen = new Paint();
		curvePen.setStyle(Paint.Style.FILL);
		curvePen.setColor(Color.BLACK);
		curvePen.setStrokeWidth(curvePenWidth);
				
		textPen = new Paint();
		textPen.setColor(markerColor);
		textPen.setStrokeWidth(0);
		textPen.setStyle(Paint.Style.FILL);
		// Labels start at a third of a centimetre tall.
		textPen.setTextSize(pointsPerCmY / 3);
		textPen.setTypeface(textTypeface);
		textPen.setAntiAlias(true);
		
		textBoxesPen = new Paint();
		textBoxesPen.setColor(textBoxesColor);
		textBoxesPen.setStyle(Paint.Style.FILL);

        markerPen = new Paint();
        markerPen.setStyle(Paint.Style.FILL);
        markerPen.setStrokeWidth(1);
        markerPen.setColor(markerColor);
        
        markerNamePen = new Paint();
        markerNamePen.setColor(markerColor);
        markerNamePen.setStrokeWidth(0);
        markerNamePen.setStyle(Paint.Style.FILL);
        // Right alignment makes a marker name end at its marker line, because drawText gets the
        // line's x.
        markerNamePen.setTextAlign(Paint.Align.RIGHT);
		
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.RED);
    }
    
    public Paint getScrollIndicatorPaint()
    {
    	return linePaint;
    }
    
    public int getCurvesPerPage() {
    	return curvesPerPage;
    }
    
    /**
     * Only triggers a redraw. The cached bitmaps keep their row layout until ChangeSize or a
     * buffer rebuild runs.
     */
    public void setCurvesPerPage(int value) {
    	curvesPerPage = value;
    	Rearrange();
    }
    
    public int getFirstCurveOnPage() {
    	return firstCurveOnPage;
    }
    
    /**
     * While monitoring, the read positions of curves from the new first curve on jump to their
     * current length. Data recorded before the switch is then skipped and the sweep restarts at
     * leftSpacer. Otherwise the static view is simply redrawn.
     */
    public void setFirstCurveOnPage(int value) {
    	firstCurveOnPage = value;
    	resetMonitoringX();
    	if (monitoring){
    		firstMonitoredCurve = firstCurveOnPage - 1;
        	for (int j = firstCurveOnPage, pageCurves=0; j < cs.getCount() && pageCurves < curvesPerPage; j++){
        		monitoringPos[j] = cs.getCurve(j).getLength();
        	}
    	}
    	else
    		invalidate();
    }
    
    /**
     * Creates the monitoring bitmap lazily, and only once layout has given a non-empty area. In
     * page-swipe or vertical-scroll mode it adds one row above and below. For example 800x500 with
     * 5 rows: inset gives top -100 and bottom 600, and offset moves it to 0..700, a 700 px bitmap.
     */
    private void checkMonitoringBuffer(){
       	if (monitoringBuffer == null){
    		getDrawingRect(curveArea);
    		if (!curveArea.isEmpty()){
    			monitoringArea = new Rect();
    			monitoringArea.set(curveArea);
    	        if (enablePageSwipe || enableVerticalScroll){
    	        	monitoringArea.inset(0, -curveArea.height() / curvesPerPage);
    	        	monitoringArea.offset(0, curveArea.height() / curvesPerPage);
    	        }
    			monitoringBufferBitmap = Bitmap.createBitmap(monitoringArea.width(), monitoringArea.height(), Bitmap.Config.ARGB_8888);
    			monitoringBuffer = new Canvas(monitoringBufferBitmap);
    	        // Starts the monitoring bitmap with a clean background so strips can be drawn over
    	        // it.
    	        DrawBackground(monitoringBuffer, monitoringArea);
    		}
    	}
    }
    public boolean getMonitoring() {
    	return monitoring;
    }

    private Bitmap monitoringBufferBitmap;

	private Bitmap backgrBufferBitmap;
    
    /**
     * Turning on rebuilds both bitmaps, because the background gets extra rows in scroll modes. It
     * also starts all read positions at 0, so the first DoTicks reads each curve from position 0
     * up to its current length. Turning off drops the monitoring bitmap so onDraw goes back to the
     * static path.
     */
    public void setMonitoring(boolean value) {
    	if (value != monitoring) {
    		monitoring = value;
    		if (monitoring) {
        		monitoringBuffer = null;
        		checkMonitoringBuffer();
                recreateBackgroundBuffer();
                monitoringPos = new int[cs.getCount()];
                lastPoints = new Point[cs.getCount()];
                resetMonitoringX();
    		}
    		else {
    			getDrawingRect(curveArea);
    			monitoringBuffer = null;
    		}
    	}
    }
    
    public boolean getRecording() {
    	return recording;
    }
    
    public void setRecording(boolean value) {
    	recording = value;
    }
    
    public float getXScale() {
    	return xScale;
    }
    
    /**
     * The cached background grid does not depend on this scale, so only a redraw is needed.
     */
    public void setXSCale(float value) {
    	xScale = value;
    	invalidate();
    }
    
    public float getYScale() {
    	return yScale;
    }
    
    public void setYScale(float value) {
    	yScale = value;
    	invalidate();
    }

    public float getPointsPerCmX() {
		return pointsPerCmX;
	}
	
	/**
	 * The cached background bitmap is not redrawn here. invalidateBackground rebuilds it with the
	 * new density.
	 */
	public void setPointsPerCmX(float pointsPerCmX) {
		this.pointsPerCmX = pointsPerCmX;
	}

	public float getPointsPerCmY() {
		return pointsPerCmY;
	}

	public void setPointsPerCmY(float pointsPerCmY) {
		this.pointsPerCmY = pointsPerCmY;
	}

	public double getStartTime() {
		return startTime;
	}
	
	public void setStartTime(double value) {
		startTime = value;
		invalidate();
	}
	
	public CurveSet getCurves()
	{ 
		return cs;
	}
	
	/**
	 * Sets curve set displayed in this view
	 * @param value
	 */
	public void setCurves(CurveSet value)
	{
		cs = value;
		firstCurveOnPage=0;
		startTime = 0;
		monitoring = false;
		cs.incomingDataListener = this;
		Rearrange();
	}

	@Override
	public void OnData(CurveSet curveSet, int ticks) {
		if (monitoring){
			DoTicks();
		}
	}
	
	private void Rearrange()
	{
		invalidate();
	}
	
	public int getGraphPaperColor() {
		return graphPaperColor;
	}
	
	/**
	 * ChangeSize rebuilds the background bitmap so that the new colour reaches the cached paper.
	 * It also drops the monitoring bitmap.
	 */
	public void setGraphPaperColor(int graphPaperColor) {
		this.graphPaperColor = graphPaperColor;
		ChangeSize();
	} 

	public int getGraphPaperLinesColor() {
		return graphPaperLinesColor;
	}
	
	public void setGraphPaperLinesColor(int graphPaperLinesColor) {
		this.graphPaperLinesColor = graphPaperLinesColor;
		ChangeSize();
	}

	/**
	 * The one entry point for rebuilding all cached bitmaps after a display property changes.
	 */
	public void invalidateBackground()
	{
		ChangeSize();
	}

	/**
	 * Sets an object that will draw background in place of default
	 * @param backgroundDrawer
	 */
	public void setBackgroundDrawer(BackgroundDrawer backgroundDrawer) {
		this.backgroundDrawer = backgroundDrawer;
	}

	/**
	 * Draw graph paper
	 * @param dc Context to draw on
	 * @param area Area to draw in
	 */
    private void DrawBackground(Canvas dc, Rect area) {
		if (backgroundDrawer != null) {
			backgroundDrawer.drawBackground(dc, area);
		} else {

			Paint fillPen = new Paint();
			fillPen.setColor(graphPaperColor);
			fillPen.setStyle(Paint.Style.FILL);
			dc.drawRect(area, fillPen);
			float mmWidth = pointsPerCmX / 10;
			float mmHeight = pointsPerCmY / 10;
			// Dashes are a quarter of a millimetre long. For example 40 px/cm gives strokeX of
			// about 0.998 px.
			float strokeX = mmWidth / 4.01f; // prevents line disbalance because of dash sizes
			float strokeY = mmHeight / 4.0f;

			Paint pen = new Paint();
			pen.setAntiAlias(true);
			pen.setStyle(Paint.Style.STROKE);
			pen.setColor(graphPaperLinesColor);
			DashPathEffect dashPath = new DashPathEffect(new float[]{strokeX, strokeX}, strokeX / 2);
			pen.setPathEffect(dashPath);
			pen.setStrokeWidth(strokeX);
			float cellHeight = pointsPerCmY / 2.0f;
			float cellWidth = pointsPerCmX / 2.0f;
			float[] pts = new float[4];
			// draw line grid of main cells
			int i;
			// The loop bound is width / cellWidth, so a line is also drawn at the last whole cell
			// edge. For example 800 / 20 gives 41 lines, from 0 to 800.
			for (i = 0; i <= area.width() / cellWidth; i++) {
				pts[0] = i * cellWidth;
				pts[1] = 0;
				pts[2] = i * cellWidth;
				pts[3] = area.height();
				dc.drawLines(pts, pen);
			}
			DashPathEffect dashPath1 = new DashPathEffect(new float[]{strokeY, strokeY}, strokeY / 2);
			pen.setPathEffect(dashPath1);
			pen.setStrokeWidth(strokeY);
			for (int j = 0; j <= area.height() / cellHeight; j++) {
				pts[0] = 0;
				pts[1] = j * cellHeight;
				pts[2] = area.width();
				pts[3] = j * cellHeight;
				dc.drawLines(pts, pen);
			}
			// A sparser repeating pattern for the millimetre ticks. Its segments add up to about
			// 20.1 stroke widths, roughly five millimetres per repeat.
			DashPathEffect dashPath2 = new DashPathEffect(new float[]{strokeX, strokeX * 3, strokeX, strokeX * 3,
					strokeX, strokeX * 3, strokeX, strokeX * 7.1f}, strokeX * 16.5f);
			pen.setPathEffect(dashPath2);
			// draw unitary cells scale
			float smallStepX = cellWidth / 5;
			for (i = 0; i <= area.width() / smallStepX; i++) {
				// Every fifth tick falls on a main line that is already drawn, so it is skipped.
				if (i % 5 != 0) {
					pts[0] = i * smallStepX;
					pts[1] = 0;
					pts[2] = i * smallStepX;
					pts[3] = area.height();
					dc.drawLines(pts, pen);
				}
			}
		}
	}

	/**
	 * Makes the next DoTicks read each curve from position 0 again. monitoringPos only exists
	 * after monitoring has been turned on once.
	 */
	public void ResetMonitoring() {
		for (int i = 0; i < monitoringPos.length; i++)
			monitoringPos[i] = 0;
	}
	
	/**
	 * Flushes pending data first, so the marker line lands at the current sweep position. It is
	 * drawn one pixel left of monitoringX, on the last column written. It is not drawn at or left
	 * of the left margin.
	 */
	public void AddMonitoringPoint(){
		if (monitoring){
			DoTicks();
			float[] pts = new float[4];
			pts[0] = monitoringX - 1;
			pts[1] = 0;
			pts[2] = pts[0];
			pts[3] = monitoringArea.height();
			if (pts[0] > leftSpacer)
				monitoringBuffer.drawLines(pts, markerPen);
		}
	}

	/**
	 * Reads the new samples of every monitored curve and draws them as one strip of equal width in
	 * time. It does nothing until a background bitmap exists. It is synchronized with onDraw,
	 * ChangeSize and doScroll because they all share the buffers on this view.
	 */
	private synchronized void DoTicks() {
		if ((backgrBufferBitmap != null)){
			
			checkMonitoringBuffer();
			final int curveStep = curveArea.height() / curvesPerPage;
			int curveShift = 0;
			int curvesToMonitor;
			int prevFMC = firstMonitoredCurve;
	        // Fixed-page mode monitors exactly the curves of the current page.
	        if (!enablePageSwipe && !enableVerticalScroll){
	        	curvesToMonitor = curvesPerPage;
	        	firstMonitoredCurve = firstCurveOnPage;
	        }
	        else{
	        	// In scroll modes, two extra curves fill the partial rows above and below. For
	        	// example, with 100 px rows and verticalShift 250 the remainder is 50 and the top
	        	// curve is first - 2 - 1. If first is 1, that gives -2, so the top curve becomes 0
	        	// and the rows start two rows lower (curveShift 2).
	        	curvesToMonitor = curvesPerPage + 2;
	        	monitoringSubShift = verticalShift % curveStep;
	        	firstMonitoredCurve = firstCurveOnPage - verticalShift / curveStep - 1;
	        	if (firstMonitoredCurve < 0){
	        		curveShift = -firstMonitoredCurve;
	        		firstMonitoredCurve = 0;
	        	}
	        	// When the row layout has moved, the whole bitmap is restored from the background
	        	// and all end points are cleared. Otherwise lines would join positions from the
	        	// old layout.
	        	if ((prevCurveShift != curveShift) || (prevFMC != firstMonitoredCurve)){
	        		monitoringBuffer.drawBitmap(backgrBufferBitmap, monitoringArea, monitoringArea, null);	        		
	        		// invalidate all last points
	        		for (int i = 0; i < lastPoints.length; i++)
	        			lastPoints[i] = null;
	        		prevCurveShift = curveShift;
	        	}
	        }
			
			// portionTime is the longest backlog of unread data among the monitored curves, in
			// seconds. Every curve then advances the strip by the same time.
			double portionTime = 0, curvePortion = 0;
			for (int j = firstMonitoredCurve, pageCurves=0; (j < cs.getCount()) && (pageCurves < curvesToMonitor); j++, pageCurves++){
				BaseCurve curve = cs.getCurve(j);
                int cticks;
                // A length below the stored position means the ring buffer wrapped. For example
                // buffer 1000, position 950 and length 30 give 1000 - 950 + 30 = 80 new ticks.
                if (curve.getLength() < monitoringPos[j])
        			cticks = curve.getBufferLength() - monitoringPos[j] + curve.getLength();
        		else
        			cticks = curve.getLength() - monitoringPos[j];
                curvePortion = ((double)cticks / curve.getFrequency());
            	if (curvePortion > portionTime)
            		portionTime = curvePortion;
			}			
			// Strip width in pixels, clipped to what is left of the sweep. For example xScale 25,
			// 40 px/cm and 0.2 s give 100 * 0.2 = 20 px.
			int monStrip = Math.min((int) (xScale * pointsPerCmX / 10 * portionTime), monitoringArea.width() - monitoringX);
			if (monStrip != 0){
				// Restoring the background 10 px past the new data keeps a blank gap between the
				// fresh trace and the trace left from the previous sweep.
				int eraseStrip = Math.min((int) (xScale * pointsPerCmX / 10 * portionTime) + 10, monitoringArea.width() - monitoringX);
        		final Rect src = new Rect(monitoringX, 0, monitoringX + eraseStrip, monitoringArea.bottom);
        		RectF dst = new RectF(monitoringX, 0, monitoringX + eraseStrip, monitoringArea.bottom);
        		monitoringBuffer.drawBitmap(backgrBufferBitmap, src, dst, null);  //erase a little more than autogauss
        		int i = firstMonitoredCurve, pageCurves = 0;
        		final int firstCurveIndex = firstMonitoredCurve;
        		// Centre of the first monitored row, pushed down by the rows skipped at the top
        		// (curveShift).
        		final int firstCurveIsoline = curveStep/2 + curveStep * curveShift;
        		CurvesDrawerHelper cdh = new CurvesDrawerHelper(){
					@Override
					public Rect getMonitoringArea() {
						return src;
					}
					@Override
					public Rect getCurvesArea() {
						return CurveViewer.this.monitoringArea;
					}
					@Override
					public int getCurveIsoline(int curveIndex) {
						int pageCurves = curveIndex - firstCurveIndex;
  						return firstCurveIsoline + curveStep * pageCurves;
					}
					@Override
					public Bitmap getMonitoringBitmap() {
						return monitoringBufferBitmap;
					}            	  			
        		};
        		if (beforeCurvesDrawer != null)
        			beforeCurvesDrawer.doDraw(monitoringBuffer, cdh);
              	for (; (i < cs.getCount()) && (pageCurves < curvesToMonitor); i++, pageCurves++){
              		final BaseCurve curve = cs.getCurve(i);
              		// Get curve isoline
              		int isoLine = cdh.getCurveIsoline(i);
              		int ticksToRead;
              		if (curve.getLength() < monitoringPos[i]){
              			ticksToRead = curve.getBufferLength() - monitoringPos[i] + curve.getLength();
              		}
              		else
              			ticksToRead = curve.getLength() - monitoringPos[i];
              		
              		// The buffer is sized to the unread amount, and the read position then moves
              		// to the current length, so each sample is read once.
              		final float[] buf = new float[ticksToRead];
              		// READ 
              		curve.read(buf, monitoringPos[i], ticksToRead);
              		monitoringPos[i] = curve.getLength();
              		
              		// calculate line points count
              		int numPoints;
             		// One point per sample when samples are sparser than pixels, otherwise one per
             		// pixel. The extra slot 0 holds the end point of the previous strip.
             		if (monStrip > ticksToRead)
              			numPoints = ticksToRead;
              		else
              			numPoints = monStrip;
              		
              		numPoints++;
                    drawPts[0] = lastPoints[i];

              		// Sparse case: consecutive samples are step pixels apart. For example xScale
              		// 25, 40 px/cm and 250 Hz give 0.4 px per sample.
              		if (monStrip > ticksToRead){
              			float step = xScale * pointsPerCmX / 10 / curve.getFrequency();
              			for (int j = 0; j < numPoints - 1; j++) {
              				int ptY = isoLine - (int) (buf[j] * yScale * pointsPerCmY);
              				// Off-scale values are pinned to just outside the area, so they run
              				// along the edge instead of being drawn far away.
              				if (ptY < 0) 
              					ptY = -1;
              				if (ptY > monitoringArea.height())
              					ptY = monitoringArea.height() + 1;
                            drawPts[j + 1].set(monitoringArea.left + monitoringX + (int) (j * step), ptY);
              			}
              		}
              		else {
              			// Dense case: one pixel column per point, taking every step-th sample. For
              			// example 200 ticks over 20 px use buf[0], buf[10], buf[20] and so on.
              			float step = (float) ticksToRead / (float) monStrip;
              			for (int j = 0; j < numPoints - 1; j++) {
              				int ptY = isoLine - (int) (buf[(int) (j * step)] * yScale * pointsPerCmY);
              				if (ptY < 0) 
              					ptY = - 1;
              				if (ptY > monitoringArea.height())
              					ptY = monitoringArea.height() + 1;
              				try{
              					drawPts[j + 1].set(monitoringArea.left + monitoringX + j, ptY);
              				} catch (ArrayIndexOutOfBoundsException ex){
              					Log.e(this.getClass().getName(), ex.getMessage());
              				}
              			}
              		}
          			// Keeps this strip's last point so the next strip joins it.
          			if (numPoints > 1){
              			Point pnt = drawPts[numPoints - 1];
                        lastPoints[i] = new Point(pnt);
              		}
        			// At the start of a sweep, or with no previous point, the first segment
        			// collapses onto the first new point. This avoids a line from the right edge
        			// back to the left.
        			if ((monitoringX == leftSpacer) || (drawPts[0] == null))
            			drawPts[0] = drawPts[1];

              		int ptcount = convertPointsToFloats(drawPts, numPoints, drawPtArray);
              		if (ptcount > 0)
              			monitoringBuffer.drawLines(drawPtArray, 0, ptcount, curvePen);
  	            	if (curveTitleDrawer != null)
  	            		curveTitleDrawer.drawTitle(monitoringBuffer, curve, isoLine);
  	            	else {  	// draw default curve label
  	            		textPen.getTextBounds(curve.getName(), 0, curve.getName().length(), textSize);
  	            		// A rounded box behind the label, widened by 5 px and stretched by its own
  	            		// height above and below.
  	            		if (enableTextboxes){
  		            		textRect.left = 10;
  		            		textRect.top = isoLine - textSize.height() - 10;
  	  	            		RectF frame = new RectF(textRect.left, textRect.top - textSize.height(), textRect.left + textSize.width(), textRect.top);
  	  	            		frame.inset(-5,  -frame.height());
  	  	            		monitoringBuffer.drawRoundRect(frame, 5, 5, textBoxesPen);
  	            		}
  	            		else {
  	  	            		textRect.left = 5;
  	  	            		textRect.top = textSize.height()/2 + isoLine;
  	            		}
	            		monitoringBuffer.drawText(curve.getName(), textRect.left, textRect.top, textPen);      		
  	            	}
              	}
              	// Advances the sweep. When it reaches the right edge it starts again at the left
              	// margin.
              	monitoringX += monStrip;
              
        		if (monitoringX >= curveArea.width() - 1)
        			resetMonitoringX();
        		// postInvalidate can be called from a thread other than the UI thread, such as the
        		// one that delivers OnData.
        		postInvalidate();        		
			}
		}
	}

	private void resetMonitoringX() {
		monitoringX = leftSpacer;
	}

	/**
	 * Builds a new segment list: each inner point is written twice, as the end of one segment and
	 * the start of the next. For example points p0, p1 and p2 become 8 floats: p0, p1, p1, p2.
	 */
	private float[] convertPointsToFloats(Point[] pts, int count)
	{
		if (pts.length < 2) return null;
		float[] ptarray = new float[(count - 1) * 2 * 2];
		ptarray[0] = pts[0].x;
     	ptarray[1] = pts[0].y;
     	for (int k = 1; k < count - 1; k++)
     	{
     		ptarray[k * 4 - 2] = pts[k].x;
     		ptarray[k * 4 - 1] = pts[k].y;
    		ptarray[k * 4] = pts[k].x;
     		ptarray[k * 4 + 1] = pts[k].y;
     	}
     	ptarray[ptarray.length - 2] = pts[count - 1].x;
     	ptarray[ptarray.length - 1] = pts[count - 1].y;
     	return ptarray;
	}
	
	/**
	 * Same layout as above, written into the caller's array. Returns the float count for
	 * drawLines, or -1 for fewer than two points. With count at most width + 1, the 4 * (count -
	 * 1) floats fit the width * 4 array.
	 */
	private int convertPointsToFloats(Point[] pts, int count, float[] ptarray)
	{
		int ptlength;
		if (count < 2) 
			ptlength =-1;
		else{
			ptlength = (count - 1) * 2 * 2;
			ptarray[0] = pts[0].x;
	     	ptarray[1] = pts[0].y;
	     	for (int k = 1; k < count - 1; k++)
	     	{
	     		ptarray[k * 4 - 2] = pts[k].x;
	     		ptarray[k * 4 - 1] = pts[k].y;
	    		ptarray[k * 4] = pts[k].x;
	     		ptarray[k * 4 + 1] = pts[k].y;
	     	}
	     	ptarray[ptlength - 2] = pts[count - 1].x;
	     	ptarray[ptlength - 1] = pts[count - 1].y;
     	}
     	return ptlength;
	}


	public Paint getTextPen() {
		return textPen;
	}

	public Paint getMarkerPen() {
		return markerPen;
	}

	public int getMarkerColor() {
		return markerColor;
	}
	
	/**
	 * Labels in textPen also take the marker colour. A redraw is requested only in static mode,
	 * because the monitoring bitmap already holds what was drawn.
	 */
	public void setMarkerColor(int value) {
		markerColor = value;
        textPen.setColor(markerColor);
        markerPen.setColor(markerColor);
        if (!monitoring)
        	invalidate();
	}

	public CurveTitleDrawer getCurveTitleDrawer() {
		return curveTitleDrawer;
	}

	public void setCurveTitleDrawer(CurveTitleDrawer curveTitleDrawer) {
		this.curveTitleDrawer = curveTitleDrawer;
	}

	public boolean getDrawMarkerNames() {
		return drawMarkerNames;
	}

	public void setDrawMarkerNames(boolean drawMarkerNames) {
		this.drawMarkerNames = drawMarkerNames;
	}

	public boolean getRemoveCurveOffset() {
		return removeCurveOffset;
	}

	public void setRemoveCurveOffset(boolean removeCurveOffset) {
		this.removeCurveOffset = removeCurveOffset;
	}

    private float[] curveBuffer;

	CurveViewGestureListener gestureListener;

	private GestureDetector gestureDetector;

	private float scrollStep;

	private boolean scrollingNow;
	
	/**
	 * Reuses the last array while the requested length stays the same, and allocates a new one
	 * whenever it changes.
	 */
	private float[] curveBufferFactory(int length){
		if ((curveBuffer == null) || (curveBuffer.length != length)){
			curveBuffer = new float[length];
		}
		return curveBuffer;
	}

	public BeforeCurvesDrawer getBeforeCurvesDrawer() {
		return beforeCurvesDrawer;
	}

	public void setBeforeCurvesDrawer(BeforeCurvesDrawer beforeCurvesDrawer) {
		this.beforeCurvesDrawer = beforeCurvesDrawer;
	}

	/**
	 * Draw graph view to given canvas. May be used to make screenshots or other program stuff.
	 * @param canvas Canvas to draw on
	 * @param drawArea area inside canvas to draw on
	 * @param pointsPerCm pixels per centimeter used for both axes
	 * @param fromTime time of first visible point in seconds
	 */
    @SuppressLint("WrongCall")
	public boolean drawToCanvas(Canvas canvas, Rect drawArea, float pointsPerCm, double fromTime)
    {
		curveArea = drawArea;
		float oldPointsPerCmX = pointsPerCmX;
		float oldPointsPerCmY = pointsPerCmY;

		// change monitoring to off
		boolean oldMonitoring = monitoring;
        monitoring = false;
        
        pointsPerCmX = pointsPerCmY = pointsPerCm;
        
        recreateBackgroundBuffer();
        
        // recreate prerequisites every time
        drawPts = new Point[curveArea.width() + 1];
        for (int i = 0; i < drawPts.length; i++)
        	drawPts[i] = new Point();
      	drawPtArray =  new float[curveArea.width() * 4];
        monitoringBuffer = null;
        startTime = fromTime;
        
		// Calls onDraw directly to render into the given canvas, which the lint suppression above
		// covers.
		onDraw(canvas);
		pointsPerCmX = oldPointsPerCmX;
		pointsPerCmY = oldPointsPerCmY;
		monitoring = oldMonitoring;
		// A fresh rectangle keeps ChangeSize's getDrawingRect from writing into the caller's
		// drawArea, which curveArea pointed to.
		curveArea = new Rect();
		ChangeSize();
		return true;
	}
                    
	@Override
	public synchronized void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (!monitoring) {
			// The grid repeats every centimetre, so the bitmap only needs to shift by the
			// remainder. For example startTime 2.3 s, xScale 25 and 40 px/cm give 230 px, and 230
			// % 40 = 30.
			double shift = startTime * getXScale() * pointsPerCmX / 10.0;
			int pix_shift_x = (int) shift % (int) pointsPerCmX;
			// calculate top-left visible shift by Y coord
			int pix_shift_y = -verticalShift % (int) pointsPerCmY;
			if (pix_shift_y < 0)
				pix_shift_y = (int) (pointsPerCmY + pix_shift_y);

			// The main copy shifts the bitmap left and up. The three copies below fill the right
			// strip, the bottom strip and the corner it leaves empty. They take source columns and
			// rows near width % cm and height % cm, so the grid phase continues across the seam.
			tempDrawSrcRect.set(pix_shift_x, pix_shift_y, curveArea.width(), curveArea.height());
			tempDrawDstRect.set(curveArea.left, curveArea.top, curveArea.right - pix_shift_x, curveArea.bottom - pix_shift_y);
			canvas.drawBitmap(backgrBufferBitmap, tempDrawSrcRect, tempDrawDstRect, null);

			// Redraw right strip of scroll if needed
			int rest_x = curveArea.width() % (int) pointsPerCmX;
			int rest_y = curveArea.height() % (int) pointsPerCmY;
			tempDrawSrcRect.set(rest_x - 1, pix_shift_y, rest_x + pix_shift_x - 1, curveArea.height());
			tempDrawDstRect.set(curveArea.right - pix_shift_x, curveArea.top, curveArea.right, curveArea.bottom - pix_shift_y);
			canvas.drawBitmap(backgrBufferBitmap, tempDrawSrcRect, tempDrawDstRect, null);

			// Redraw bottom strip of scroll if needed
			tempDrawSrcRect.set(pix_shift_x, rest_y - 1, curveArea.width(), rest_y + pix_shift_y - 1);
			tempDrawDstRect.set(curveArea.left, curveArea.bottom - pix_shift_y, curveArea.right - pix_shift_x, curveArea.bottom);
			canvas.drawBitmap(backgrBufferBitmap, tempDrawSrcRect, tempDrawDstRect, null);

			// правый угол
			tempDrawSrcRect.set(rest_x - 1, rest_y - 1, rest_x + pix_shift_x - 1, rest_y + pix_shift_y - 1);
			tempDrawDstRect.set(curveArea.right - pix_shift_x, curveArea.bottom - pix_shift_y, curveArea.right, curveArea.bottom);
			canvas.drawBitmap(backgrBufferBitmap, tempDrawSrcRect, tempDrawDstRect, null);

			// Curves are drawn only at run time with a curve set. The layout editor shows only the
			// paper.
			if (!isInEditMode() && (cs != null)) {
				int firstCurveIndex;
				int curveStep = curveArea.height() / curvesPerPage;
				int curvesToMonitor, firstCurveIsoline;

				// Unshifted pages show exactly their own curves. A shifted page shows up to two
				// extra curves in the partial rows.
				if (verticalShift == 0) {
					curvesToMonitor = curvesPerPage;
					firstCurveIndex = firstCurveOnPage;
					firstCurveIsoline = curveStep/2;
				} else {
					if (verticalShift > 0) {
						// Positive shift brings earlier curves into view. Rounding up includes a
						// partly visible row. For example 100 px rows and shift 150 start two
						// curves earlier. The local shift is then 150 - 200 = -50, so the first
						// isoline is at 0.
						firstCurveIndex = firstCurveOnPage - (int) Math.ceil(verticalShift / (float) curveStep); // round up
						curvesToMonitor = curvesPerPage + 2;
					} else {
						// Negative shift truncates towards zero. For example -150 gives first + 1,
						// and the local shift -150 + 100 = -50 places that curve's isoline at 0.
						firstCurveIndex = firstCurveOnPage - verticalShift / curveStep;
						curvesToMonitor = curvesPerPage + 2;
					}
					if (firstCurveIndex < 0)
						firstCurveIndex = 0;
					// After clamping to curve 0, the isoline still follows the true shift, because
					// localShift adds back the rows that were skipped.
					int localShift = verticalShift + (firstCurveIndex - firstCurveOnPage) * curveStep;
					firstCurveIsoline = curveStep / 2 + localShift;
				}

				// calculate visible time boundary in seconds
				double visibleTime = (curveArea.width() - leftSpacer) / (xScale * pointsPerCmX /10);
				final int finalFirstCurveIndex = firstCurveIndex;
				final int finalCurveStep = curveStep;
				final int finalFirstCurveIsoline = firstCurveIsoline;
				CurvesDrawerHelper cdh = new CurvesDrawerHelper() {
					@Override
					public Rect getCurvesArea() {
						return curveArea;
					}

					@Override
					public int getCurveIsoline(int curveIndex) {
						int tempPageCurves = curveIndex - finalFirstCurveIndex;
						return finalFirstCurveIsoline + finalCurveStep * tempPageCurves;
					}

					@Override
					public Bitmap getMonitoringBitmap() {
						return null;
					}
				};
				if (beforeCurvesDrawer != null) {
					beforeCurvesDrawer.doDraw(canvas, cdh);
				}

				int pageCurves = 0;
				while ((firstCurveIndex < cs.getCount()) && (pageCurves < curvesToMonitor)) {
					BaseCurve curve = cs.getCurve(firstCurveIndex);
					if (curve != null) {
						int isoLine = cdh.getCurveIsoline(firstCurveIndex);
						// Samples that fit the visible time. For example 250 Hz over 10 s gives
						// 2500.
						int ticksToRead = (int) (curve.getFrequency() * visibleTime);
						final float[] buf = curveBufferFactory(ticksToRead);
						int startTick = (int) (startTime * curve.getFrequency());
						// ticksRead may be smaller than ticksToRead near the end of the data, and
						// the point count below is scaled to it.
						int ticksRead = curve.read(buf, startTick, ticksToRead);

						// Subtracts the mean of the samples read, so each trace is centred on its
						// isoline.
						if (removeCurveOffset) { // substract middle line
							float midLine = 0.0f;
							for (int k = 0; k < ticksRead; k++)
								midLine += buf[k];
							midLine /= ticksRead;
							for (int k = 0; k < ticksRead; k++)
								buf[k] -= midLine;
						}

						// calculate number of points
						int numPoints;
						// Dense case: pixels are scaled by the share actually read. For example
						// 800 px with 1250 of 2500 ticks read gives 400 points.
						if (curveArea.width() > ticksToRead)
							numPoints = ticksRead;
						else
							numPoints = curveArea.width() * ticksRead / ticksToRead;

						if (curveArea.width() > ticksToRead) { // one point is more than one value
							int offset = leftSpacer;
							float step = xScale * pointsPerCmX / 10 / curve.getFrequency(); // pixels per one point (contents of point, i.e. one volt, but by x coord)
							// scrollStep is stored as ticks per pixel, so doScroll turns a finger
							// movement into time as dx * scrollStep / frequency. The value from
							// the last curve drawn is the one kept.
							scrollStep = 1.0f / step;
							for (int j = 0; j < numPoints; j++) {
								drawPts[j].x = curveArea.left + offset + (int) (j * step);
								drawPts[j].y = isoLine - (int) (buf[j] * yScale * pointsPerCmY);
							}
						} else { // one point is less than one value
							// For example 2500 ticks over 800 px give 3.125 ticks per pixel. A 10
							// px drag at 250 Hz then moves 31.25 ticks, or 0.125 s.
							float step = (float) ticksToRead / (float) (curveArea.width()); // values per one vertical line
							scrollStep = step;
							for (int j = 0; j < numPoints; j++) {
								drawPts[j].x = curveArea.left + j;
								drawPts[j].y = isoLine - (int) (buf[(int) (j * step)] * yScale * pointsPerCmY);
							}
						}
						int ptcount = convertPointsToFloats(drawPts, numPoints, drawPtArray);
						if (ptcount > 0)
							canvas.drawLines(drawPtArray, 0, ptcount, curvePen);
						if (curveTitleDrawer != null)
							curveTitleDrawer.drawTitle(canvas, curve, isoLine);
						else { // draw default curve label
							textPen.getTextBounds(curve.getName(), 0, curve.getName().length(), textSize);
							if (enableTextboxes) {
								textRect.left = curveArea.left + 10;
								textRect.top = isoLine - textSize.height() - 10;
								RectF frame = new RectF(textRect.left, textRect.top - textSize.height(), textRect.left + textSize.width(), textRect.top);
								frame.inset(-5, -frame.height());
								canvas.drawRoundRect(frame, 5, 5, textBoxesPen);
							} else {
								textRect.left = curveArea.left + 5;
								textRect.top = textSize.height() / 2 + isoLine;
							}
							canvas.drawText(curve.getName(), textRect.left, textRect.top, textPen);
						}
						firstCurveIndex ++;
						pageCurves ++;
					}
				}
				if (cs.getPoints() != null) {
					// search first marker that is after curve start time
					int pos = 0;
					// The scan assumes markers are in ascending time order. It skips markers
					// before the view and stops at the first one past it.
					while ((pos < cs.getPoints().size()) && cs.getPoints().get(pos).getTime() < startTime)
						pos++;
					if (pos < cs.getPoints().size()) {
						float[] pts = new float[4];
						while ((pos < cs.getPoints().size()) && (cs.getPoints().get(pos).getTime() < startTime + visibleTime)) {
							// Marker time relative to startTime, in pixels from the left margin.
							// For example 1.5 s at 100 px/s gives leftSpacer + 150.
							pts[0] = (float) ((cs.getPoints().get(pos).getTime() - startTime) * xScale * pointsPerCmX / 10) + leftSpacer;
							pts[1] = 0;
							pts[2] = pts[0];
							pts[3] = curveArea.height();
							if (pts[0] > leftSpacer) {
								canvas.drawLines(pts, markerPen);
								if (drawMarkerNames) {
									String markerName = cs.getPoints().get(pos).getName();
									Rect markerBounds = new Rect();
									markerNamePen.getTextBounds(markerName, 0, markerName.length(), markerBounds);
									// The name's baseline sits one text height plus a pixel below
									// the top, next to the line.
									canvas.drawText(markerName, pts[0], markerBounds.height() + 1, markerNamePen);
								}
							}
							pos++; // increment position in marks list
						}
					}
				}
				if ((title != null) && (! title.equals(""))) {
					textPen.getTextBounds(title, 0, title.length(), textSize);
					// Title baseline at twice the text height, so the text clears the top edge.
					canvas.drawText(title, curveArea.left, textSize.height() * 2, textPen);
				}
				if ((footer != null) && (!footer.equals(""))) {
					textPen.getTextBounds(footer, 0, footer.length(), textSize);
					canvas.drawText(footer, curveArea.left, curveArea.bottom - textSize.height(), textPen);
				}

				// Bar position and length are in proportion to the duration of curve 0. For
				// example 100 s over 800 px gives 8 px/s, so start 20 s and 10 s visible draw from
				// 160 to 240.
				if (drawScrollBar) {
					double fullTime = cs.getCurve(0).getDuration();
					float lineScale = (float) (curveArea.width() / fullTime);
					float lineBegin = (float) startTime * lineScale;
					float lineEnd = (float) (startTime + visibleTime) * lineScale;
					if (drawNinePatchScrollBar) {
						// The nine-patch version is 17 px tall, and the plain rectangle is 5 px.
						NinePatchDrawable scrollbar = (NinePatchDrawable) getResources().getDrawable(R.drawable.scroll_indicator);
						scrollbar.setBounds((int) (lineBegin), curveArea.bottom - 17, (int) (lineEnd), curveArea.bottom);
						scrollbar.draw(canvas);
					} else {
						canvas.drawRect(lineBegin, curveArea.bottom - 5, lineEnd, curveArea.bottom, linePaint);
					}
				}
			}
		} else { // monitoring == true
			// The monitoring bitmap is copied with its first rows skipped. gap is one row minus
			// the sub-row shift. For example 100 px rows and a 30 px shift give gap 70, so 30 px
			// of the extra upper row show. With no scroll modes, gap is 0.
			checkMonitoringBuffer();
			int gap = 0;
			if (enablePageSwipe || enableVerticalScroll) {
				int curveStep = curveArea.height() / curvesPerPage;
				gap = curveStep - monitoringSubShift;
			}
			tempDrawSrcRect.set(0, gap, curveArea.width(), curveArea.height() + gap);
			canvas.drawBitmap(monitoringBufferBitmap, tempDrawSrcRect, curveArea, null);
		}
	}
	
	/**
	 * Does nothing before layout gives an area, and keeps any earlier bitmap. In monitoring with
	 * scroll modes it adds two rows to match the monitoring bitmap. For example 500 px and 5 rows
	 * give 500 * 1.4 = 700 px.
	 */
	private void recreateBackgroundBuffer()
    {
		if (!curveArea.isEmpty()){
	    	// create buffer with two extra curve rows if we need page preview
			if (monitoring && (enablePageSwipe || enableVerticalScroll)){
		        int height = (int) (curveArea.height() * (1f + 2f / curvesPerPage));
		        backgrBufferBitmap = Bitmap.createBitmap(curveArea.width(), height, Bitmap.Config.ARGB_8888);
		        backgrBuffer = new Canvas(backgrBufferBitmap);
		        DrawBackground(backgrBuffer, new Rect(0, 0, curveArea.width(), height));
			}
			else {
		        backgrBufferBitmap = Bitmap.createBitmap(curveArea.width(), curveArea.height(), Bitmap.Config.ARGB_8888);
		        backgrBuffer = new Canvas(backgrBufferBitmap);
		        DrawBackground(backgrBuffer, new Rect(0, 0, curveArea.width(), curveArea.height()));
			}
		}
    }

	/**
	 * Single place where cached sizes follow the view rectangle: background bitmap, point buffers
	 * and the monitoring bitmap, which is rebuilt later on demand.
	 */
	private synchronized void ChangeSize()
    {
        getDrawingRect(curveArea);
        recreateBackgroundBuffer();
        
        drawPts = new Point[curveArea.width() + 1];
        for (int i = 0; i < drawPts.length; i++)
        	drawPts[i] = new Point();
      	drawPtArray =  new float[curveArea.width() * 4];
        monitoringBuffer = null;
        
    }

	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		ChangeSize();		
	}

	@Override
	protected void onMeasure (int widthMeasureSpec,int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public boolean isEnableFlingScrolling() {
		return enableFlingScrolling;
	}

	public void setEnableFlingScrolling(boolean enableFlingScrolling) {
		this.enableFlingScrolling = enableFlingScrolling;
	}

	public boolean isEnablePageSwipe() {
		return enablePageSwipe;
	}

	/**
	 * While set, onScroll ignores drag gestures completely.
	 */
	private boolean lockPageSwipe;
	
	public void lockPageSwipe()
	{
		lockPageSwipe = true;
	}
	
	public void unlockPageSwipe()
	{
		lockPageSwipe = false;
	}
	public void setEnableVerticalScroll(boolean b) {
		enableVerticalScroll = b;
	}
	public boolean isEnableVerticalScroll() {
		return enableVerticalScroll;
	}

	/**
	 * Page swipe changes the heights of both bitmaps, so they are rebuilt when the flag changes.
	 */
	public synchronized void setEnablePageSwipe(boolean enablePageSwipe) {
		if (enablePageSwipe != this.enablePageSwipe){
			this.enablePageSwipe = enablePageSwipe;
			monitoringBuffer = null;
			checkMonitoringBuffer();
            recreateBackgroundBuffer();
		}
		this.enablePageSwipe = enablePageSwipe;
	}
	
	private boolean enableFlingScrolling = true;
	private boolean enablePageSwipe = true;
	private boolean enableVerticalScroll;

	private class CurveViewGestureListener implements GestureDetector.OnGestureListener	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean result = false;
			// Flinging works only in static mode. A vertical offset under a centimetre is dropped
			// first. The vertical limits are both 0, so the fling moves only horizontally, over 0
			// to the whole duration of curve 0 in pixels. For example 100 s at 100 px/s gives
			// 10000 px.
			if ((!monitoring && enableFlingScrolling)){
					if (Math.abs(verticalShift) < pointsPerCmY){
						verticalShift = 0;
					}

					int min_left = 0;
					int max_left = (int) (xScale * getCurves().getCurve(0).getDuration() * pointsPerCmX / 10);
					int min_top = 0;
					int max_top = 0;
					// The fling starts at the current time position in pixels. computeScroll hands
					// its steps back to doScroll as pixel deltas.
					int startX = (int) (startTime * xScale * pointsPerCmX / 10);
					int startY = 0;
					doFling(startX, startY, (int)-velocityX, (int)-velocityY,
							min_left, max_left,
							min_top, max_top);
					result = true;
			}

			return result;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Touching stops any running fling or alignment animation.
			if (!mScroller.isFinished())
				mScroller.forceFinished(true);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}


		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			boolean result = false;
			/**
			 * No scrolling while locked, or while monitoring without page swipe or vertical scroll
			 */
			if (!lockPageSwipe && (!monitoring || enablePageSwipe || enableVerticalScroll)) {
				if (!enablePageSwipe && !enableVerticalScroll)
					distanceY = 0;
				// A drag that interrupts a page alignment commits the page change at once if more
				// than half a page has moved. The shift is then restated from the new page. For
				// example height 500 and shift -300 move on one page and give a shift of +200.
				if (isAligningNow && !enableVerticalScroll) {
					// consume page scroll movement to move to bounds of next page
					if (Math.abs(verticalShift) > curveArea.height() / 2) {
						if (verticalShift < 0)
							firstCurveOnPage += curvesPerPage;
						else
							firstCurveOnPage -= curvesPerPage;
						if (firstCurveOnPage < 0)
							firstCurveOnPage = 0;
						if (firstCurveOnPage > cs.getCount() - curvesPerPage)
							firstCurveOnPage = cs.getCount() - curvesPerPage;
                        verticalShift = (int) (Math.signum(verticalShift) * -1 * (curveArea.height() - Math.abs(verticalShift)));
					}
                    // Ends the alignment animation where it is, so computeScroll adds no further
                    // deltas.
                    mScroller.setFinalY(mScroller.getCurrY());
                    mScroller.abortAnimation();
                }

                isAligningNow = false;
					doScroll(distanceX, distanceY);
				result = true;
			}
			return result;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

	}

	private boolean isFlinging;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);

	    // On release, the rows are aligned, unless a fling is running with less than a centimetre
	    // of vertical offset. In that case doScroll aligns when the fling ends.
	    if (event.getAction() == MotionEvent.ACTION_UP){
	    	if (scrollingNow && ((!isFlinging) || !(Math.abs(verticalShift) < pointsPerCmY))){
	    		doAlignVertically();
		    	scrollingNow = false;
	    	}
	    }
		
		return true;

    }
    
    Scroller mScroller;
	int lastX, lastY;
	boolean scrolledLastFrame = false;
    
    @Override
    public void computeScroll() {
    	if(mScroller.computeScrollOffset()) {
    		if (!scrolledLastFrame) {
    			lastX = mScroller.getStartX();
    			lastY = mScroller.getStartY();
    		}
    		int dx = mScroller.getCurrX() - lastX;
    		int dy = mScroller.getCurrY() - lastY;
    		lastX = mScroller.getCurrX();
    		lastY = mScroller.getCurrY();
    		
    		doScroll(dx, dy);
    		
    		scrolledLastFrame = true;
    	}
    	else
    		scrolledLastFrame = false;
    }

	private void doFling(int startX, int startY, int velocityX, int velocityY,
			int min_left, int max_left, int min_top, int max_top) {
		
		// Makes doScroll start a vertical alignment once the scroller finishes.
		isFlinging = true;

	    mScroller.fling(startX, startY, velocityX, velocityY, min_left, max_left, min_top, max_top);
	    // redraw
	    invalidate();
	}
    
    /**
     * Applies one drag or animation step: time moves by the pixel delta converted with scrollStep,
     * and the vertical offset by dy. It does nothing for an empty curve set.
     */
    private synchronized void doScroll(float dx, float dy){
    	if ((cs.getCount() != 0)) {
    		// cancel scroll if try to scroll past page boundaries in vertical mode
        	if (!enablePageSwipe && enableVerticalScroll){
        		int curveStep = curveArea.height() / curvesPerPage;
        		if ( // на первой странице, при скролле вверх, пытаемся сделать верхний сдвиг
        				((firstCurveOnPage == 0) && (dy < 0) && (verticalShift > 0)
        				&& Math.abs(verticalShift) > curveStep * 9 / 10) || 
                         // внизу, при скролле вниз, пытаемся сдвинуть вниз
        				(((firstCurveOnPage == cs.getCount() - curvesPerPage) || (cs.getCount() <= curvesPerPage))
        				&& (dy > 0) && (verticalShift < 0)
        				&& Math.abs(verticalShift) > curveStep * 9 / 10)
        				)
                    return;
        	}

    		scrollingNow = true;
    		
    		startTime += scrollStep * dx / cs.getCurve(0).getFrequency();

    		// Time is kept between 0 and the duration of curve 0.
    		if (startTime < 0) startTime = 0;
    		if (startTime > cs.getCurve(0).getDuration())
    			startTime = cs.getCurve(0).getDuration();
    		verticalShift = (int) (verticalShift - dy);
            // When a fling ends, the rows are aligned. After a plain step the alignment flag is
            // cleared. In both cases whole pages or rows that were scrolled past are committed.
            if (mScroller.isFinished()) {
                if (isFlinging) {
                    isFlinging = false;
                    doAlignVertically();
                } else {
                    isAligningNow = false;
                }
                testPageSwitched();
            }
    		invalidate();
    	}
    }

	/**
	 * Share of the view height that a vertical drag must pass for alignment to move to the next
	 * page instead of springing back.
	 */
	private final float pageSwitchThreshold = 0.2f;
	private final int pageSwitchDuration = 1000; // ms

	/**
	 * Checks if page was switched by vertical scroll in settable mode
	 * and change first page on display
	 */
    private void testPageSwitched()
    {
		int scrolledCurves = 0;
		if (enablePageSwipe) {
        	// if we scroll more than screen height, move to next page!
			if (Math.abs(verticalShift) >= curveArea.height())
                scrolledCurves = curvesPerPage;
		} 
		else if (enableVerticalScroll) {
			// Scrolled in curves
			int curveStep = curveArea.height() / curvesPerPage;
			scrolledCurves = Math.abs(verticalShift) / curveStep;
		}
		if (scrolledCurves > 0) {
            if (verticalShift < 0) {
                firstCurveOnPage += scrolledCurves;
            } else {
            	firstCurveOnPage -= scrolledCurves;
            }
            if (firstCurveOnPage < 0)
            	firstCurveOnPage = 0;
            if (firstCurveOnPage > cs.getCount() - curvesPerPage)
            	firstCurveOnPage = cs.getCount() - curvesPerPage;
            verticalShift = 0;
            monitoringSubShift = 0;
        }
    }
    
    private boolean isAligningNow=false;
    /**
     * Animates the rows to a resting place. doScroll subtracts the animation's dy, so a movement
     * equal to verticalShift returns to 0. Above the threshold, the movement completes the page
     * instead. For example height 500 and shift -300 give movement 200, so the shift reaches -500
     * and testPageSwitched moves the page. On the first or last page it springs back.
     */
    private void doAlignVertically(){
    	testPageSwitched();
    	if (verticalShift == 0){
    		isAligningNow = false;
    		invalidate();
    	}
    	else {
	    	int movement;
	    	if (Math.abs(verticalShift) < curveArea.height() * pageSwitchThreshold)
	    		movement = verticalShift;
	    	else {
                // Move to next/previous canvas. If we are on last or first canvas then return.
                if (verticalShift < 0 && firstCurveOnPage == cs.getCount() - curvesPerPage)
                    movement = verticalShift;
                else if (verticalShift > 0 && firstCurveOnPage == 0)
                    movement = verticalShift;
                else
                    movement = (int) (Math.signum(verticalShift) * -1 * (curveArea.height() - Math.abs(verticalShift)));
	    	}
	    	if (movement != 0){
	    		isAligningNow = true;
	    		// Animates only the vertical axis, over pageSwitchDuration milliseconds, starting
	    		// from the scroller's current position.
	    		mScroller.startScroll(mScroller.getCurrX(), mScroller.getCurrY(), 0, movement, pageSwitchDuration);
	    	}
	    	invalidate();
    	}
    }
}
