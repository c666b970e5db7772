/*
 * Runs a live measurement: it sets probe pressure and a 226 Hz probe tone, starts an input thread,
 * and turns each incoming epoch into one volume sample through arCallback. A base volume is taken
 * from a rolling half-second window. Each sample's deviation from that base is filtered and drawn
 * on a scrolling CurveViewer, and stimulus epochs are shown as markers. While recording is on,
 * filtered values and stimulus positions are appended to the exam's saved lists, and after the
 * test fillUIARFromExamData rebuilds a static curve from them. initView must run before startTest,
 * because startTest's updateButtons and the callback use the views it looks up.
 */
package ru.caltano.nascreen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import caltano.nas.api.ProbeAPI;
import caltano.nas.api.inThreadCallback;

import ru.caltano.curves.CurvePoint;
import ru.caltano.curves.CurveSet;
import ru.caltano.curves.CurveUnits;
import ru.caltano.curves.CurveViewer;
import ru.caltano.curves.MemoryCurve;
import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.db.ARExam;
import ru.caltano.nsmath.NSKIHFilters;

public class ARTestES extends ARTestBase {

    /**
     * Default samples per second, used when no exam data supplies its own; the base volume window
     * is half of this, 25 samples.
     */
    public static final int DataFrequency = 50;


    CurveViewer arCurveViewer;
    CurveSet arCurves;
    Paint marksPen;

    /**
     * Offscreen canvas over monitoringBufferBitmap; both are created lazily by
     * ARBeforeCurvesDrawer and set back to null when monitoring stops, so the next monitoring
     * frame rebuilds them at the current area size.
     */
    private Canvas monitoringBuffer;
    private Bitmap monitoringBufferBitmap;

    private Button recordBtn;
    private Button stopBtn;
    private Button saveBtn;
    private Button printBtn;
    private Button resetBaseVolumeBtn;

    private TextView timeTextView;

    /**
     * startTime counts epochs since the last stimulus rather than clock time; diffTime keeps the
     * count between the last two stimuli for the period display.
     */
    private long startTime = 0L;
    private long diffTime = 0L;

    Animation recordingAnimation;
    RecordingIconView recordingIcon;

    MemoryCurve arDisplayCurve = null;
    private double lastBaseVolume = 0;
    private boolean baseVolumeInited = false;
    /**
     * Rolling window of recent volumes, capped at half the data frequency, from which
     * calcBaseVolume computes the base.
     */
    private ArrayList<Double> baseVolumeSamples = new ArrayList<>();

    /**
     * One-element array reused so each display write passes a single filtered value to the live
     * curve.
     */
    private float lastSamplesBuffer[] = new float[1];
    private int receivedSamplesCount = 0;

    /**
     * True at start and after the reset button; cleared once a full window has produced a base
     * volume.
     */
    private boolean needToRecalcBaseVolume = true;

    private boolean isRecording = false;
    /**
     * Set by the callback when a stimulus epoch arrives and consumed by the next addSample call,
     * so the marker lands at the next volume sample rather than at the stimulus epoch itself.
     */
    private boolean needToAddStimul = false;

    /**
     * Invoked on the input thread started in startTest; view updates from here are posted to
     * mHandler.
     */
    inThreadCallback arCallback = new inThreadCallback() {

        @Override
        public void postFunction() {

        }

        @Override
        public void receiveBuffer(int[] buffer, long nBytes, int nstim, int StimType) {

            // Epochs arriving after finishTest has set TestFinished are dropped.
            if (parent.getTestMode() == TYMP_Activity.TestMode.TestFinished) {
                return;
            }
            // Bit 5 of StimType flags a stimulus epoch; such epochs yield no volume sample and
            // only restart the period counter.
            boolean isStimul = ((StimType & 0x0020) >> 5) == 1;

            startTime++;
            if (isStimul) {
                needToAddStimul = true;
                diffTime = startTime;
                startTime = 0;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    // Epochs between stimuli times getEpocha() divided by the sample frequency, in
                    // milliseconds; e.g. 20 × 441 / 44100 × 1000 = 200.
                    double period = diffTime * ProbeAPI.getProbeAPI().getEpocha() / ProbeAPI.getProbeAPI().getSampleFreq() * 1000.0;
                    timeTextView.setText(App.getContext().getString(R.string.ar_es_period_string, period));
                    }
                });

            } else {

                // Stays -1 if calcVolume throws, and that value still enters both the base window
                // and the filter buffer.
                double volume = -1;

                // nBytes is used as a count of ints; the first nBytes entries of the buffer are
                // copied before calcVolume reads them.
                int epochLen = (int) nBytes;
                int[] epochData = new int[epochLen];
                System.arraycopy(buffer, 0, epochData, 0, epochLen);
                int point = NasAdapter.getNasTympInterface().getTestFreqIndex();

                try {
                    volume =  TYMP_Activity.calcVolume(epochData, point);
                } catch (Exception e) {
                }
                // With the default 50 the window holds the latest 25 volumes, dropping older ones
                // from the front.
                int baseVolumeSamplesCount = getDataFrequency() / 2;
                baseVolumeSamples.add(volume);
                while(baseVolumeSamples.size() > baseVolumeSamplesCount) {
                    baseVolumeSamples.remove(0);
                }
                // Recalculated only when a reset is pending and the window is full, so the first
                // base appears after half a second of epochs; that first one also switches the
                // viewer into monitoring mode.
                if(needToRecalcBaseVolume && baseVolumeSamples.size() == baseVolumeSamplesCount ) {
                    lastBaseVolume = ARTestBase.calcBaseVolume(baseVolumeSamples);
                    Log.d("AR", "base volume: " + lastBaseVolume);
                    needToRecalcBaseVolume = false;
                    if(!baseVolumeInited) {
                        baseVolumeInited = true;
                        arCurveViewer.setMonitoring(true);
                    }
                }
                // Every volume reaches addSample, even before a base exists, so the filter buffer
                // is already filled when drawing begins.
                addSample(volume);
            }
        }
    };

    /**
     * Loaded lazily from the exam data by getSavedSamples and getStimulList; entries in stimuls
     * are indices into savedSamples.
     */
    ArrayList<Float> savedSamples = null;
    ArrayList<Integer> stimuls = null;
    /**
     * -1 means the frequency has not yet been read from exam data.
     */
    int dataFrequency = -1;
    /**
     * Filter set up with ARTest.kih_array; sourceDataBuffer keeps at most that many recent volumes
     * as its input.
     */
    NSKIHFilters arKIHFilter = new NSKIHFilters();
    ArrayList<Double> sourceDataBuffer = new ArrayList<>();


    public ARTestES(IARParent parent) {
        init(parent);
        arKIHFilter.SetKIHArray(ARTest.kih_array);
    }

    private ARExam.ARESTestData getArTestData() {
        return (ARExam.ARESTestData)parent.getARTestData();
    }

    @Override
    public void startTest() {

        // The keep-screen-on flag is applied on the handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                parent.getContext().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });

        NasAdapter.getNasCommonInterface().microPowerON();

        // Pressure is reset, then set to the parent's target after a 500 ms pause, before the
        // probe tone and input thread start.
        NasAdapter.getNasTympInterface().resetTympPressure();

        int pressure = parent.getPressure();

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d("AR", "Pressure: " + pressure);
        NasAdapter.getNasTympInterface().setTympPressure(pressure);
        NasAdapter.getNasTympInterface().setMicAttenuation(true);
        NasAdapter.getNasTympInterface().setSideStim(false);
        NasAdapter.getNasTympInterface().setTympFreq(226);

        // From here epochs flow into arCallback; the mode becomes ARTest only afterwards, and
        // updateButtons then enables record and stop.
        NasAdapter.getNasCommonInterface().startInThread(arCallback);
        NasAdapter.getNasOAEInterface().startMicroIN();

        parent.setTestMode(TYMP_Activity.TestMode.ARTest);
        initialized = true;
        updateButtons();
    }

    /**
     * Teardown runs on the handler's thread: it resets pressure, stops the input thread and
     * microphone input, and ends recording; the TestFinished mode then makes the callback drop
     * further epochs and lets updateButtons show save and print.
     */
    @Override
    public void finishTest() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("AR","stopIn()");
                NasAdapter.getNasTympInterface().resetTympPressure();
                NasAdapter.getNasCommonInterface().stopInThread();
                NasAdapter.getNasOAEInterface().stopIN();
                setRecording(false);
                onARTestFinished();
                parent.setTestMode(TYMP_Activity.TestMode.TestFinished);
                updateButtons();
                parent.updateButtonStates();
            }
        });
    }

    @Override
    public void fillUIARFromExamData() {
        // Acts only outside a running test and only with exam data, replacing the live
        // round-buffer curve with one built from the saved samples.
        if (parent.getTestMode() == TYMP_Activity.TestMode.ARFinished ||
                parent.getTestMode() == TYMP_Activity.TestMode.TestFinished ||
                parent.getTestMode() == TYMP_Activity.TestMode.NotStarted) {
            if (getArTestData() != null) {
                float data[] = new float[getSavedSamples().size()];
                for(int i=0; i<data.length; ++i) {
                    data[i] = getSavedSamples().get(i);
                }

                // With monitoring off and the offscreen buffers cleared, ARBeforeCurvesDrawer
                // draws straight onto the view canvas.
                arCurveViewer.setMonitoring(false);
                monitoringBufferBitmap = null;
                monitoringBuffer = null;

                arCurves = new CurveSet();
                arDisplayCurve = new MemoryCurve(
                        data,
                        CurveUnits.Unknown,
                        getDataFrequency(), ""
                );
                arCurves.Add(arDisplayCurve);
                ArrayList<Integer> stimuls = getStimulList();
                if (stimuls != null) {
                    for (Integer s : stimuls) {
                        // A stimulus sample index becomes a time in seconds; e.g. index 100 at 50
                        // Hz marks 2.0 s.
                        arCurves.getPoints().add(new CurvePoint((double) s / getDataFrequency(), ""));
                    }
                }
                arCurveViewer.setCurves(arCurves);
                arCurveViewer.invalidate();
            }
        }
    }

    @Override
    public void initView() {

        initARCurveViewer();
        saveBtn = (Button) parent.getContext().findViewById(R.id.buttonSave);
        printBtn = (Button) parent.getContext().findViewById(R.id.buttonPrint);
        recordBtn = (Button) parent.getContext().findViewById(R.id.arESRecord);
        stopBtn = (Button) parent.getContext().findViewById(R.id.finishTestBtn);
        resetBaseVolumeBtn = (Button) parent.getContext().findViewById(R.id.resetBaseVolumeBtn);
        timeTextView = (TextView) parent.getContext().findViewById(R.id.timeTextView);

        // The period text is shown only when the checkup template asks for it.
        if (parent.getCheckupTemplate() != null && parent.getCheckupTemplate().isShowSyncPeriod)
            timeTextView.setVisibility(View.VISIBLE);

        startTime = 0;

        // Record toggles recording, stop ends the test, and reset makes the next full window
        // produce a new base volume.
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRecording(!isRecording);
            }
        });

        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTest();
            }
        });

        resetBaseVolumeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetBaseVolume();
            }
        });

        recordingIcon = (RecordingIconView)parent.getContext().findViewById(R.id.recordingIcon);
        updateButtons();
    }

    /**
     * During a running test, or before one when not in view mode, shows record and stop, which are
     * enabled only while testing, and hides save and print; in every other case the reverse. The
     * reset button is visible only while testing.
     */
    private void updateButtons() {
        boolean testing = parent.getTestMode() == TYMP_Activity.TestMode.ARTest;
        if(testing || (parent.getTestMode() == TYMP_Activity.TestMode.NotStarted ||
                parent.getTestMode() == TYMP_Activity.TestMode.TympFinished) && !isViewMode) {
            resetBaseVolumeBtn.setVisibility(testing ? View.VISIBLE :View.INVISIBLE);
            saveBtn.setVisibility(View.INVISIBLE);
            printBtn.setVisibility(View.INVISIBLE);
            recordBtn.setVisibility(View.VISIBLE);
            stopBtn.setVisibility(View.VISIBLE);
            if(isRecording) {
                recordBtn.setBackgroundResource(R.drawable.ar_pause);
            }
            else {
                recordBtn.setBackgroundResource(R.drawable.ar_record_btn_drawable);
            }
            recordBtn.setEnabled(testing);
            stopBtn.setEnabled(testing);
        }
        else {
            saveBtn.setVisibility(View.VISIBLE);
            printBtn.setVisibility(View.VISIBLE);
            recordBtn.setVisibility(View.INVISIBLE);
            stopBtn.setVisibility(View.INVISIBLE);
            resetBaseVolumeBtn.setVisibility(View.INVISIBLE);
        }
    }


    private void initARCurveViewer() {
        RelativeLayout syncCurveLayout = (RelativeLayout) parent.getContext().findViewById(R.id.arSelectedSeqChartLayout);
        syncCurveLayout.setVisibility(View.GONE);

        arCurveViewer = (CurveViewer) parent.getContext().findViewById(R.id.arCurveViewer);

        arCurves = new CurveSet();
        // Live curve built with the 5.0 argument and switched to a round buffer below; addSample
        // writes one point per volume sample into it.
        arDisplayCurve = new MemoryCurve(5.0,
                CurveUnits.Unknown,
                getDataFrequency(), "");
        arCurves.Add(arDisplayCurve);

        arCurveViewer.setCurves(arCurves);
        int backColor = App.getContext().getResources().getColor(
                R.color.chartBackgroundColor);
        arCurveViewer.setGraphPaperColor(backColor);
        arCurveViewer.setGraphPaperLinesColor(Color.DKGRAY);
        arCurveViewer.setCurvePenWidth(2);
        arCurveViewer.setBackgroundDrawer(new ARTestES.ARBackgroundDrawer());
        arDisplayCurve.setRoundBuffer(true);

        // With Y scale 20 the drawer's label step is pointsPerCmY × 20 × 0.05, i.e. one label per
        // cm; with X scale 10 the vertical lines are pointsPerCmX / 10 × 10, i.e. one per cm.
        arCurveViewer.setYScale(20.0f);
        arCurveViewer.setXSCale(10.0f);

        arCurveViewer.setCurvesPerPage(1);

        arCurveViewer.setBeforeCurvesDrawer(new ARTestES.ARBeforeCurvesDrawer());

        arCurveViewer.getScrollIndicatorPaint().setColor(Color.rgb(66, 137, 180));
        arCurveViewer.setMarkerColor(Color.rgb(66, 137, 180));


        marksPen = new Paint(Paint.ANTI_ALIAS_FLAG);
        marksPen.setColor(Color.BLACK);

        arCurveViewer.setLeftSpacer(40);

        arCurveViewer.getMarkerPen().setStrokeWidth(2);
    }


    /**
     * Updates the buttons, then starts or stops the recording icon; a fresh animation is loaded
     * each time recording starts.
     */
    private void setRecording(boolean value) {
        isRecording = value;
        updateButtons();
        if(recordingIcon != null) {
            if(isRecording) {
                recordingAnimation = AnimationUtils.loadAnimation(parent.getContext(), R.anim.recording_icon_animation);
                recordingIcon.setVisibility(View.VISIBLE);
                recordingIcon.startAnimation(recordingAnimation);
            } else {
                if(recordingAnimation != null) {
                    recordingAnimation.cancel();
                }
                recordingIcon.clearAnimation();
                recordingIcon.setVisibility(View.GONE);
            }
        }
    }

    private void resetBaseVolume() {
        needToRecalcBaseVolume = true;
    }

    private ArrayList<Float> getSavedSamples() {
        if (savedSamples == null && getArTestData() != null) {
            savedSamples = getArTestData().getData();
        }
        return savedSamples;
    }

    private ArrayList<Integer> getStimulList() {
        if (stimuls == null && getArTestData() != null) {
            stimuls = getArTestData().getStimuls();
        }
        return stimuls;
    }


    /**
     * Without exam data returns the default 50 and caches nothing; with exam data caches the
     * exam's frequency on the first call.
     */
    private int getDataFrequency() {
        if (dataFrequency == -1 && getArTestData() != null) {
            dataFrequency = getArTestData().getDataFrequency();
        } else if (getArTestData() == null) {
            return DataFrequency;
        }
        return dataFrequency;
    }


    /**
     * Keeps the last kih_array.length volumes. Once a base exists, it turns them into deviations
     * from the base, filters them, records while recording is on, and writes the first filtered
     * value to the live curve.
     */
    private void addSample(double volume)
    {
        sourceDataBuffer.add(volume);
        while(sourceDataBuffer.size() > ARTest.kih_array.length)
        {
            sourceDataBuffer.remove(0);
        }

        if(!baseVolumeInited) {
            return;
        }

        double[] sourceDataArray = new double[sourceDataBuffer.size()];

        for(int i = 0; i < sourceDataArray.length; i++)
        {
            // Base minus volume, so a volume below the base plots above zero.
            sourceDataArray[i] = lastBaseVolume - sourceDataBuffer.get(i);
        }

        double[] data = arKIHFilter.DoFilterPeakRemove(sourceDataArray);

        // The stimulus index is the savedSamples size before this call's values are appended, so
        // it points at the first value written after the stimulus.
        if(needToAddStimul) {
            if(isRecording) {
                getStimulList().add(getSavedSamples().size());
            }
            arCurveViewer.AddMonitoringPoint();
            needToAddStimul = false;
        }
        if(isRecording) {
            for(double value: data) {
                getSavedSamples().add((float)value);
            }
        }
        // Only the first filtered value is drawn, one display point per call.
        lastSamplesBuffer[0] = (float)data[0];
        receivedSamplesCount++;
        arDisplayCurve.write(lastSamplesBuffer, null);
        //request update of monitoring only once per some sample count(for optimization)
        if(receivedSamplesCount %5 == 0)
            arCurveViewer.OnData(arCurves, 10);
    }

    /**
     * Draws nothing and returns 0.
     */
    @Override
    public int print(Canvas canvas, int currentY, int pictureWidth, Paint textPaint, Paint backPaint, boolean printTitle) {
        return 0;
    }

    /**
     * Fills the whole given area with the graph paper colour.
     */
    private class ARBackgroundDrawer extends CurveViewer.BackgroundDrawer {

        @Override
        public void drawBackground(Canvas dc, Rect area) {
            Paint b = new Paint();
            b.setColor(arCurveViewer.getGraphPaperColor());
            b.setStyle(Paint.Style.FILL);
            dc.drawRect(area, b);
        }
    }

    private class ARBeforeCurvesDrawer extends CurveViewer.BeforeCurvesDrawer {

        /**
         * While monitoring, grid and labels are drawn into a persistent offscreen bitmap after the
         * viewer's monitoring bitmap region is copied into it, then that region is copied back
         * onto dc; otherwise everything is drawn directly on dc.
         */
        @Override
        public void doDraw(final Canvas dc, CurveViewer.CurvesDrawerHelper drawerHelper) {
            Rect area = drawerHelper.getCurvesArea();
            Rect monitoringArea = drawerHelper.getMonitoringArea();
            boolean isMonitoring = monitoringArea.width() > 0 && drawerHelper.getMonitoringBitmap() != null;

            Canvas canvas = dc;
            Rect updateMonitoringArea = monitoringArea;
            if(!isMonitoring) {
                monitoringBufferBitmap  = null;
                monitoringBuffer = null;
            }
            else {
                if(monitoringBufferBitmap == null) {
                    monitoringBufferBitmap  = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
                    monitoringBuffer = new Canvas(monitoringBufferBitmap);
                    // On the first frame after the buffer is created the whole area is copied;
                    // later frames copy only the monitoring area.
                    updateMonitoringArea = new Rect(0,0, area.width(), area.height());
                }
                canvas = monitoringBuffer;
                Bitmap mb = drawerHelper.getMonitoringBitmap();
                monitoringBuffer.drawBitmap(mb, updateMonitoringArea, updateMonitoringArea, null);
            }

            Paint pen = new Paint();
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(1);
            pen.setColor(arCurveViewer.getGraphPaperLinesColor());

            Point startPoint = new Point();
            startPoint.x = arCurveViewer.getLeftSpacer();
            // The solid horizontal line sits at the curve's zero isoline, starting after the left
            // spacer that holds the labels.
            startPoint.y = drawerHelper.getCurveIsoline(0);

            canvas.drawLine(startPoint.x, startPoint.y, area.width(), startPoint.y, pen);

            float stepX = (arCurveViewer.getPointsPerCmX() / 10);
            stepX *= arCurveViewer.getXScale();
            // A zero step would never advance the loop below, so drawing stops here.
            if(stepX <= 0) {
                return;
            }

            Paint pen2 = new Paint();
            pen2.setStyle(Paint.Style.STROKE);
            pen2.setStrokeWidth(1);
            pen2.setColor(arCurveViewer.getGraphPaperLinesColor());
            DashPathEffect p = new DashPathEffect(new float[] {1, 5}, 0);
            pen2.setPathEffect(p);
            float pts[] = new float[4];
            pts[1] = 0;
            pts[3] = area.height();
            for(float x = startPoint.x; x < area.width(); x+=stepX) {
                pts[0] = x;
                pts[2] = x;
                canvas.drawLines(pts, pen2);
            }

            //Y
            ArrayList<Pair<Float, Float>> yMarks = new ArrayList<>();
            // Marks every 0.05 from the isoline: values go negative below it and positive above
            // it, until each side leaves the area.
            float stepValue = 0.05f;
            float stepy = (arCurveViewer.getPointsPerCmY() * arCurveViewer.getYScale()) * stepValue;
            yMarks.add(new Pair((float) startPoint.y, 0.0f));
            float y = startPoint.y + stepy;
            float value = -stepValue;
            while(y < area.height()) {
                yMarks.add(new Pair(y, value));
                value -= stepValue;
                y+= stepy;
            }
            y = startPoint.y - stepy;
            value = stepValue;
            while(y > 0) {
                yMarks.add(new Pair(y, value));
                value += stepValue;
                y -= stepy;
            }
            pts[0] = startPoint.x;
            pts[2] = area.width();
            for(Pair<Float, Float> mark: yMarks) {
                // The zero line is already drawn solid, so only its label is drawn, with the
                // R.string.ml format applied.
                if(mark.second != 0) {
                    pts[1] = mark.first;
                    pts[3] = mark.first;
                    canvas.drawLines(pts, pen2);
                }

                DecimalFormat df = new DecimalFormat("#.##");
                String text = df.format(mark.second);
                Rect r = new Rect();
                if(mark.second == 0) {
                    text = parent.getContext().getResources().getString(R.string.ml, text);
                }
                marksPen.getTextBounds(text, 0, text.length(), r);
                // Label right-aligned 4 px left of the plotting area and vertically centred on its
                // mark.
                canvas.drawText(text, startPoint.x - r.width() - 4, mark.first + r.height()/2, marksPen);
            }

            // Copies back only the region that was refreshed this frame.
            if(isMonitoring) {
                dc.drawBitmap(monitoringBufferBitmap, updateMonitoringArea, updateMonitoringArea, null);
            }
        }
    }

}
