/*
 * Runs a TEOAE test through NasAdapter, or redraws a stored TEOAEExam when the intent carries
 * RESULT_EXAM_DATA. In a live test the input callback fills eight epoch buffers, and each group of
 * four is checked for noise and stimulus stability before joining the A or B running sums. A
 * watcher thread wakes about every 200 ms, averages those sums, computes per-band SNR and the A+B
 * and A−B levels, decides when to stop, and posts updateCurves to the UI thread. stopProcess sets
 * the pass code, stops the device and packs the result into examData, which onSaveBtnClick returns
 * and internalPrint renders.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import caltano.nas.api.NasAPI;
import caltano.nas.api.inThreadCallback;

import ru.caltano.charts.BaseChart;
import ru.caltano.charts.ChartPoint;
import ru.caltano.charts.ChartSeries;
import ru.caltano.charts.DiagramSeries;
import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.db.TEOAEExam;
import ru.caltano.nsmath.FrameFIRFilter;
import ru.caltano.nsmath.NSDFT;
import ru.caltano.nsmath.NSKIHFilters;
import ru.caltano.nsmath.NSMath;
import ru.caltano.print.NSPrinter;

public class TEOAE_Activity extends Activity {
	private final boolean DEBUG_MODE = false;
	private final boolean SAVE_EPOCHS_TO_FILE = false;
	/* статистическая отбраковка эпох по среднеквадратическому значению */
	private boolean STATISTICAL_REJECTION = true;
	/**
	 * Floor in dB applied to each band's noise level in mainCalculation, for every band except the
	 * last; for example a noise of −15 dB is raised to −10, so a 0 dB signal gives an SNR of 10
	 * instead of 15.
	 */
	private static final double minNoise = -10;

	/* порог шума A-B, выше которого результат считается слишком шумным */
	private double noisyLevel = 20;
	/* Cutoff */
	private static final int begincut = 50;
	/**
	 * Divisor applied to the stimulus peak amplitude before it becomes the shown or printed
	 * stimulus level in dB; fillExamData, calculateDisplayedNumbers and internalPrint all use the
	 * same value.
	 */
	public static final double shapeCorrection = 1.5;

	/**
	 * Initial half-range of the waveform chart's vertical axis; updateCurves and fillExamData
	 * replace it with ±6 times the RMS of A−B as soon as they run.
	 */
	private static final float YMAX = 2E06F;

	/**
	 * One entry per band, recreated at each test start; the watcher writes Pass and SNR in
	 * mainCalculation while updateCurves, checkTEOAEPass and stopProcess read them.
	 */
	private TEOAE_band_data[] TEOAE_results;

	/**
	 * Count of epoch buffers accepted by the callback since the last start or resync. Its value
	 * modulo 8 selects the destination: 0–3 go to a_buffers and 4–7 to b_buffers, and the value
	 * modulo 4 gives the slot within the group.
	 */
	private int stim_count;

	/**
	 * Two groups of four raw epochs, allocated by prepareBuffers with epochLen samples each; the
	 * callback overwrites them in place for every new group, and doCalculations4 reads a group
	 * right after its fourth buffer arrives.
	 */
	private int[][] a_buffers;
	private int[][] b_buffers;

	/**
	 * Running per-sample sums, over accepted groups, of the four epochs' samples after the
	 * stimulus window (from stimLen onward); A and B take alternate groups. Dividing by 4 times
	 * the matching count gives the mean epoch.
	 */
	private long[] SignalCurveA;
	private long[] SignalCurveB;
	/**
	 * sumOfStimulus adds the stimulus-window curve of every accepted group;
	 * calculateDisplayedNumbers and stopProcess divide it by averagesCountStim to get the averaged
	 * stimulus.
	 */
	private double[] sumOfStimulus;
	private double[] avaragedStimulus;

	/**
	 * Accepted groups kept for statistical rejection; the copy-on-write list lets calcStatistical
	 * iterate a stable snapshot while doCalculations4 appends to it from the input callback.
	 */
	private CopyOnWriteArrayList<TeoaeEpoch> epochList;

	/**
	 * Stimulus-window curve of the first group that passed the noise check; every later group is
	 * correlated against it. Reset to null at each start.
	 */
	private double[] firstStimulCurve;

	/**
	 * Epoch geometry set in onCreate: epochLen samples per stimulus period, stimLen = sample rate
	 * × 0.004, signalCurveLen the rest, filteredSignalLength what kih_filter leaves of it. Example
	 * at a sample rate of 40000 and 50 stimuli per second: period 20, epochLen 800, stimLen 160,
	 * signalCurveLen 640, and the filtered length is 640 minus the coefficient count plus 1.
	 */
	private int epochLen;
	private int stimLen;
	private int signalCurveLen;
	private int filteredSignalLength;
	/**
	 * Band count used for TEOAE_results, the bar chart and the print table; initFreqCount sets it
	 * to 6 or 5 together with TEOAE_Frequencies.
	 */
	private int TEOAE_number_of_bands = 6;

	private double period;

	/**
	 * Set when the callback or doCalculations4 posts stopProcess, so that side posts it at most
	 * once per run; startTEOAEtest clears it.
	 */
	private boolean stopped;

	/**
	 * Offset in dB added to the shown and printed stimulus level when the gain scale setting
	 * equals 1.
	 */
	private double nHLshift = -35;

	/**
	 * Last bitmap built by internalPrint, kept for PrintDialog.
	 */
	Bitmap toPrint;

	/**
	 * Either nHLshift or 0, recomputed before each stimulus level is shown or printed.
	 */
	private double shiftHL = 0;

	/**
	 * Colours of the A and B waveforms; replaced from the ear setting by that side's signal and
	 * noise spectrum colours.
	 */
	private int seriesColorA = Color.GREEN;
	private int seriesColorB = Color.CYAN;

	// signal/noise
	private TextView intensity;
	private TextView response;
	protected int powerOnCounter = 0;
	/**
	 * Locale.US fixes the decimal separator to a point whatever the device locale; used for the
	 * stimulus level and by getCompactString.
	 */
	protected NumberFormat oneDecFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
	private TextView diff;

    /**
     * FIR used for every displayed waveform and for the A+B and A−B RMS; its output is shorter
     * than its input by the coefficient count minus one, which is why filtered arrays are sized
     * that way throughout.
     */
    NSKIHFilters kih_filter = new NSKIHFilters();
	/**
	 * Separate FIR used only to measure each epoch's RMS in addToEpochlist.
	 */
	FrameFIRFilter statFilter;

    /**
     * True when a stored exam is shown; the back button then just finishes.
     */
    private boolean isViewMode = false;
    /**
     * Null during a live test until stopProcess builds it; the back handler in prepareInterface
     * uses that to choose between stopping the device and offering to save.
     */
    TEOAEExam examData;

	/**
	 * Fixed vertical range of the view-mode spectrum chart.
	 */
	private final float spectrumAxisMin =  5.f;
	private final float spectrumAxisMax = 35.f;

	/**
	 * The R colours go with ear 0 and the L colours with ear 1, in both prepareInterface and
	 * fillExamData.
	 */
	private final int signalSpectrumColorL = Color.parseColor("#00ABE0");
	private final int signalSpectrumColorR = Color.parseColor("#FC2424");
	private final int noiseSpectrumColorL  = Color.parseColor("#1366AA");
	private final int noiseSpectrumColorR  = Color.parseColor("#BA1B1D");

	/**
	 * While a test runs this button acts as repeat (onSaveBtnClick restarts the test); after
	 * stopProcess it returns the exam to the caller.
	 */
	private Button saveBtn;

    /**
     * Settings passed in the intent; in view mode it may be absent, so prepareInterface and
     * internalPrint check it for null before use.
     */
    private CheckupTemplate checkupTemplate;

	/**
	 * Band labels only; the filters that split the bands come from TEOAE_Filters. initFreqCount
	 * replaces this default.
	 */
	private float[] TEOAE_Frequencies = new float[] { 0.7f, 1f, 1.4f, 2f, 2.8f, 4f };
	/**
	 * signal is the mean of the A and B mean epochs and diffSignal their difference; calcAverages
	 * or calcStatistical rebuild them on the watcher thread and allocate them on first use.
	 */
	private float[] signal;
	private float[] diffSignal;
	/**
	 * Stability coefficient of each accepted group, indexed by averagesCountStim; sized for two
	 * groups per requested stimulus.
	 */
	private double[] correlations;
	private double sumStability;

	/**
	 * Live counts of accepted groups in A and B, plus the _saved copies that every calculation
	 * uses; averagesCountStim counts each accepted group once.
	 */
	private int averagesCountA;
	private int averagesCountA_saved;
	private int averagesCountB;
	private int averagesCountB_saved;
	private int averagesCountStim;

	/**
	 * Filtered copies of the running sums, drawn by updateCurves.
	 */
	private long[] curveToDisplayA;
	private long[] curveToDisplayB;

	long[] SignalCurveA_saved;
	long[] SignalCurveB_saved;

	// test results
	private double stimulusIntensity;
	/**
	 * Linear RMS values while calculateDisplayedNumbers works, converted to dB at its end;
	 * stopProcess stores them with a floor of −1000.
	 */
	private double Response;
	private double ABDif;

	/**
	 * True from test start until stopProcess; onSaveBtnClick treats the button as repeat while it
	 * is set, and onDestroy stops the device.
	 */
	private boolean testRun = false;

	/**
	 * Created with the activity, so anything the callback and watcher threads post here runs on
	 * the UI thread.
	 */
	final Handler mHandler = new Handler();

	/**
	 * Rejected groups; once the count exceeds the limit the test stops and the result becomes too
	 * noisy.
	 */
	private int artefactCount = 0;
	private final int TEOAE_artifact_count_limit = 1000;

	/**
	 * stopWatcher ends the watcher loop; watcherIsRunning tells stopDeviceAndWatcher whether to
	 * join the thread.
	 */
	private boolean stopWatcher = false;
	private boolean watcherIsRunning = false;
	private Thread watcherThread;

	/**
	 * Monotonic start time for the elapsed-seconds display, separate from the wall-clock
	 * startTETime stored in the exam.
	 */
	private long te_start_time;

    /**
     * Stimulus gain returned by SealControlActivity, passed to setTEOAEStimul.
     */
    private double hardwareGain;

	private boolean bluetoothWasEnabled;

	/**
	 * Request codes told apart in onActivityResult.
	 */
	private final static int SEAL_CONTROL = 7001;
	private final static int BT_ENABLE = 7002;

    /**
     * LED colour codes sent to setLED; 0 turns the LED off.
     */
    protected final static int YELLOW = 3;
    protected final static int GREEN = 2;

    private long startTETime;
    /**
     * Correlation a group's stimulus must reach to be accepted; recomputed in startTEOAEtest and
     * capped at 0.9.
     */
    private double CurrentKTreshold = 0.9;
    static private final int CorrectionKTreshold = 0;


    /**
     * Both paths derive the epoch geometry first. With stored exam data it comes from the saved
     * settings and the screen is filled at once; otherwise it comes from the template and the
     * device sample rate, and the test waits for the seal-control result, which onActivityResult
     * turns into startTest.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigurationUtils.setScreenOrientation(this);
        NasAdapter.setContext(App.getContext());

        checkupTemplate = (CheckupTemplate) getIntent().getSerializableExtra("NASCREEN_CHECKUP_TEMPLATE");

        // kih_filter shapes the displayed curves, statFilter only the epoch RMS used for
        // statistical rejection.
        kih_filter.SetKIHArray(NasFiltersCoeff.BP_05_50_FS46875);
        statFilter = new FrameFIRFilter(NasFiltersCoeff.BP_023_50_FS46875);

        if(getIntent().hasExtra("RESULT_EXAM_DATA")) {
            //отображение существующего результата
            examData = (TEOAEExam) getIntent().getSerializableExtra("RESULT_EXAM_DATA");
            period = examData.getTestSettings().getEpochPoints() /  examData.getTestSettings().getSamplingFreq();
            epochLen = examData.getTestSettings().getEpochPoints();
            stimLen =  (int) (examData.getTestSettings().getSamplingFreq() * 0.004);
            signalCurveLen = epochLen - stimLen;
            filteredSignalLength = signalCurveLen - NasFiltersCoeff.BP_05_50_FS46875.length + 1;

            isViewMode = true;

            prepareInterface();
            fillExamData();

        } else {
			// Chosen per template; decides whether the watcher uses calcStatistical or
			// calcAverages.
			STATISTICAL_REJECTION = checkupTemplate.TEOAE_statistic_mode;
            // Period in ms from the stimulus rate: 50 per second gives 20 ms, so epochLen is the
            // number of samples in 20 ms.
            period = 1000.0 / checkupTemplate.TEOAE_stim_rate; //в мс
            epochLen = (int) (NasAdapter.getNasOAEInterface().getSampleFreq() * period / 1000);
            stimLen = (int) (NasAdapter.getNasOAEInterface().getSampleFreq() * 0.004);
            signalCurveLen = epochLen - stimLen;
            filteredSignalLength = signalCurveLen - NasFiltersCoeff.BP_05_50_FS46875.length + 1;

            prepareInterface();

            // Keeps onSaveBtnClick from acting until startTEOAEtest clears it.
            restartInProgress = true;
            Intent i = new Intent(this, SealControlActivity.class);
            i.putExtra("NASCREEN_CHECKUP_TEMPLATE", checkupTemplate);
			i.putExtra("REQUIRED_GAIN", (double)checkupTemplate.TEOAE_gain);
			i.putExtra("NOISE_THRESHOLD", checkupTemplate.TEOAE_noise_level);
            // Seal control receives the required gain and noise threshold; its result decides
            // whether the test starts or the activity closes.
            startActivityForResult(i, SEAL_CONTROL);
        }
    }

    /**
     * Redraws a stored exam: the A and B curves are filtered and thinned, band bars and pass marks
     * come from the stored arrays, the title from the stored code, and spectra of A+B and A−B are
     * computed here from the stored curves.
     */
    private void fillExamData() {
        Button printButton = (Button) findViewById(R.id.buttonTEprint);
        printButton.setEnabled(true); //кнопка печати

        if(examData.getEar() == 0) {
            seriesColorA = signalSpectrumColorR;
            seriesColorB = noiseSpectrumColorR;
        } else {
            seriesColorA = signalSpectrumColorL;
            seriesColorB = noiseSpectrumColorL;
        }

        BaseChart chart = (BaseChart) findViewById(R.id.baseChartTEOAE);
        double[] data = examData.getTestData().getSignalCurveA();
        float averagesCount = (float) (examData.getTestData().getAveragesNumber() / 2.);

        double[] filtered_dataA = new double[data.length - NasFiltersCoeff.BP_05_50_FS46875.length + 1];
        // Filters the first signalCurveLen samples, with that length taken from the stored
        // settings in onCreate.
        kih_filter.DoFilter(data, 0, signalCurveLen, filtered_dataA);
        chart.getBottomAxis().setMinMax(0, filtered_dataA.length - 1);

        ChartSeries seriesA = new ChartSeries();
        seriesA.setColor(seriesColorA);
        seriesA.setAntiAlias(true);
        for (int i = 0; i < filtered_dataA.length; i++) {
            // Only every fourth sample becomes a chart point, the same thinning
            // createSeriesFromArray applies during a live test.
            if (i % 4 == 0) {
                ChartPoint pt = new ChartPoint(i, (float) (filtered_dataA[i]));
                seriesA.addPoint(pt);
            }
        }
        chart.addSeries(seriesA);

        double[] data1 = examData.getTestData().getSignalCurveB();
        double[] filtered_dataB = new double[data1.length - NasFiltersCoeff.BP_05_50_FS46875.length + 1];
        kih_filter.DoFilter(data1, 0, signalCurveLen, filtered_dataB);
        ChartSeries seriesB = new ChartSeries();
        seriesB.setColor(seriesColorB);
        seriesB.setAntiAlias(true);
        for (int i = 0; i < filtered_dataB.length; i++) {
            if (i % 4 == 0) {
                ChartPoint pt = new ChartPoint(i, (float) (filtered_dataB[i]));
                seriesB.addPoint(pt);
            }
        }
        chart.addSeries(seriesB);

        double noise = NSMath.GetRMS(NSMath.Difference(filtered_dataA, filtered_dataB), true);
        // The vertical range is six times the RMS of A−B: an RMS of 1000 gives ±6000 with steps of
        // 3000.
        int ampl = (int) (noise * 6);
        chart.getLeftAxis().setMinMax(-ampl, ampl);
        chart.getLeftAxis().setForcedStep(ampl / 2.f);

        initFreqCount(examData.getTestSettings().getFreqCountIndex());
        DPFreqsPassView dpfpv = (DPFreqsPassView) findViewById(R.id.dPFreqsPassViewTE);
        dpfpv.setNumberOfFrequencies(TEOAE_number_of_bands);
        for (int i = 0; i < TEOAE_number_of_bands; i++)
            dpfpv.setFreqData(i, String.format("%2.1f", TEOAE_Frequencies[i]), examData.getTestData().getPass_flags()[i] ? 1 : 2);

        BaseChart chart1 = (BaseChart) findViewById(R.id.chartTEOAEBands);
        // Bars sit at x = 0 … bands−1 with a small margin on both sides.
        chart1.getBottomAxis().setMinMax(-0.15f, TEOAE_number_of_bands - 1 + 0.1f);
        while (chart1.getSeriesCount() > 0)
            chart1.removeSeries(0);
        DiagramSeries series = new DiagramSeries();
        series.setColor(getResources().getColor(R.color.chartGreen));
        series.setBarWidth(8);

        for (int i = 0; i < TEOAE_number_of_bands; i++) {
            {
                float value = (float) examData.getTestData().getSNR()[i];
                // A negative SNR is drawn as an empty bar.
                if (value < 0)
                    value = 0;
                series.addPoint(new ChartPoint(i, value));
            }
        }
        chart1.addSeries(series);

        int result = examData.getTestResult();

        TextView pass_text = (TextView) findViewById(R.id.textView_te_pass);
        // A stored artefact count at or over the limit overrides the stored code and shows the
        // noisy title.
        if (examData.getTestData().getArtifactNumber() >= TEOAE_artifact_count_limit) {
            pass_text.setText(R.string.te_test_title_too_much_noise);
            pass_text.setTextColor(Color.RED);
        } else {
			// Codes written by stopProcess: 1 pass, 0 refer, any other value (2) too noisy.
			result = examData.getTestResult();
			if (result == 1) {
                pass_text.setText(R.string.te_test_title_passed);
                pass_text.setTextColor(getResources().getColor(
                        R.color.passTextColor));
            } else if (result == 0) {
                pass_text.setText(R.string.te_test_title_refer);
                pass_text.setTextColor(getResources().getColor(
                        R.color.referTextColor));
			} else {
                pass_text.setText(R.string.te_test_title_too_much_noise);
                pass_text.setTextColor(getResources().getColor(
						R.color.referTextColor));
            }
        }

        pass_text.setVisibility(View.VISIBLE);

        TextView tv = (TextView) findViewById(R.id.teoae_time_val);
        // Elapsed time is not stored with the exam, so the field is cleared.
        tv.setText("");

        TextView tv1 = (TextView) findViewById(R.id.teoae_stim_val);
        tv1.setText((String.format("%d", examData.getTestData().getAveragesNumber())));

        TextView tv2 = (TextView) findViewById(R.id.teoae_artifact_val);
        tv2.setText((String.format("%d", examData.getTestData().getArtifactNumber())));

        // The live indicator bars are hidden for a stored exam.
        findViewById(R.id.LayoutTEBars).setVisibility(View.INVISIBLE);

        BaseChart spectrumChart = (BaseChart) findViewById(R.id.baseChartTEOAE_Spectrum);
		spectrumChart.setVisibility(View.VISIBLE);
        TextView tv3 = (TextView) findViewById(R.id.TEOAEspectrumChartTitle);
        tv3.setVisibility(View.VISIBLE);

		spectrumChart.setBackColor(getResources().getColor(
				R.color.chartBackgroundColor));


        double[] curve1 = filtered_dataA;
        double[] curve2 = filtered_dataB;
		float[] source = new float[curve1.length];

		double scaleMic = examData.getTestSettings().getScaleSignal();
		// A stored scale of 1.0 (within 0.0001) is treated as unset and the device's current
		// microphone scale is used instead.
		if (Math.abs(scaleMic - 1.0) < 0.0001)
			scaleMic = NasAdapter.getNasOAEInterface().getScaleMicrophone();

		for (int i = 0; i < source.length; i++) {
			source[i] = (float) ((curve1[i] + curve2[i]) * scaleMic);
		}

		// Bins 0 … spectrumLength−1 of a DFT over N samples reach up to 5000 in the sample rate's
		// units; for example 600 samples at 40000 give 75 bins spaced 66.7 apart.
		int spectrumLength = (int) (5000.0 * curve1.length / examData
				.getTestSettings().getSamplingFreq());
		double[] spectrum = new double[spectrumLength];
		for (int i = 0; i < spectrumLength; i++) {
			NSDFT.NSDFT_result_float res = NSDFT.dft(source, source.length, i);
			// Each bin is the square root of the sine/cosine magnitude divided by the sample
			// count, then passed through NSMath.Logarithmic.
			spectrum[i] = NSMath.Logarithmic(Math.sqrt(Math.hypot(res.sinus,
					res.cosinus)) / source.length);
		}
		source = new float[curve2.length];
		for (int i = 0; i < source.length; i++) {
			// Same spectrum for A−B, drawn as the second, hatched series.
			source[i] = (float) ((curve1[i] - curve2[i]) * scaleMic);
		}
		spectrumLength = (int) (5000.0 * source.length / examData
				.getTestSettings().getSamplingFreq());
		double[] spectrum2 = new double[spectrumLength];
		for (int i = 0; i < spectrumLength; i++) {
			NSDFT.NSDFT_result_float res = NSDFT.dft(source, source.length, i);
			spectrum2[i] = NSMath.Logarithmic(Math.sqrt(Math.hypot(res.sinus,
					res.cosinus)) / source.length);
		}
		double min = Math
				.min(NSMath.MinArray(spectrum), NSMath.MinArray(spectrum2));
		double max = Math
				.max(NSMath.MaxArray(spectrum), NSMath.MaxArray(spectrum2));
		spectrumChart.getBottomAxis().setMinMax(0, spectrum.length);
		spectrumChart.getBottomAxis().setVisible(false);
		// Fixed 5 … 35 range rather than the spectrum's own extremes.
		spectrumChart.getLeftAxis().setMinMax(spectrumAxisMin, spectrumAxisMax);
		spectrumChart.getLeftAxis().setVisible(false);
		spectrumChart.setDrawGrid(false);
		spectrumChart.setRightMargin(0);

		ChartSeries series1 = new ChartSeries();
		int ear = examData.getEar();
		series1.setColor(ear == 1 ?
                signalSpectrumColorL : signalSpectrumColorR);
		series1.setStrokeWidth(1.5f);
		series1.setFill(true);

		for (int i = 1; i < spectrum.length; i++) { // i=1 пропускаем постоянную
													// составляющую
			series1.addPoint(new ChartPoint(i, (float) spectrum[i]));
		}
		spectrumChart.addSeries(series1);

		ChartSeries series2 = new ChartSeries();
		series2.setColor(ear == 1 ?
                noiseSpectrumColorL : noiseSpectrumColorR);
		series2.setStrokeWidth(1.5f);
		series2.setFill(true);
		// The hatch takes the ear-dependent noise colour chosen at the top of this method.
		series2.setHatchColor(seriesColorB);
		for (int i = 1; i < spectrum2.length; i++) { // i=1 пропускаем
														// постоянную
														// составляющую
			series2.addPoint(new ChartPoint(i, (float) spectrum2[i]));
		}
		spectrumChart.addSeries(series2);

		// The stored stimulus curve already includes the microphone scale (see stopProcess), so
		// unlike calculateDisplayedNumbers no scale is applied here. Example: amplitude 0.1 gives
		// 0.1 / 1.5 / (2·√2·2e-05) ≈ 1178.5, about 61.4 dB, shown as 71.4, or 36.4 with gain scale
		// 1.
		stimulusIntensity = NSMath.Amplitude(examData.getTestData().getStimulCurve());
		stimulusIntensity = 20
				* Math.log10(stimulusIntensity / shapeCorrection
						/ (2 * Math.sqrt(2) * 2e-05));

		shiftHL = examData.getTestSettings().getGainScale() == 1? nHLshift: 0;
        intensity.setText(String.valueOf(oneDecFormat.format(stimulusIntensity + 10.0 + shiftHL)));

        // The stored A+B and A−B levels are already in dB.
        Response = examData.getTestData().getABAverage();
        response.setText(getCompactString(Response, 4));

        ABDif = examData.getTestData().getNoise();
        diff.setText(getCompactString(ABDif, 4));
    }

	/** Вывод числа с оставлением только целой части или 1-2 значащих цифр после запятой **/
	private String getCompactString(double value, int symbolsCount) {
		// digitsCount is the integer-digit count, rounded up: 12.3 gives ceil(log10(13.3)) = 2,
		// 123.4 gives 3, 0 gives 0. With symbolsCount 4, 12.3 prints "12.3", 123.4 prints "123",
		// −12.3 prints "-12", and the −1000 floor used when saving prints "-"; an infinite value
		// also ends in "-".
		int digitsCount = (int)Math.ceil(Math.log10(Math.abs(value) + 1));

		// Если отрицательное число - вычитаем из разрядной сетки один знак
		if (value < 0)
			symbolsCount--;

		if (digitsCount + 2 <= symbolsCount) { // если хватает точности - выводим с 1-2 значащими цифрами после запятой
			return oneDecFormat.format(value);
		} else if (digitsCount <= symbolsCount){ // иначе выводим целое число
			return String.format("%.0f", value);
		} else { // если нет значений для отображения - выводим прочерк
			return "-";
		}
	}

    /**
     * Shuts down in a fixed order: flag the watcher, LED off, pause 20 ms, stop the input thread
     * and microphone, pause again, close the device, and finally join the watcher, which blocks
     * the caller until the watcher finishes its current pass and sleep.
     */
    private void stopDeviceAndWatcher() {
        stopWatcher = true;
        NasAdapter.getNasCommonInterface().setLED(0);

        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        NasAdapter.getNasCommonInterface().stopInThread();
        NasAdapter.getNasOAEInterface().stopIN();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        NasAdapter.getNasCommonInterface().closeDevice();

        if (watcherIsRunning) {
            try {
                watcherThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tablets show the landscape full-name form, other devices the first name only.
     */
    private String preparePatientName(Patient patient) {
        boolean isTablet = ConfigurationUtils.isTablet();
        String name = !isTablet ? patient.getFirstName() : patient.GetLandscapeFIO();
        return name;
    }

    /**
     * Inflates the layout and sets up what both modes share; chart ranges, band labels and colours
     * depend on checkupTemplate, which is null-checked because view mode may lack one.
     * fillExamData then overrides some of these for a stored exam.
     */
    private void prepareInterface() {
        setContentView(R.layout.teoae_activity_layout);

        TextView patientTextView = (TextView) findViewById(R.id.patientTextViewTE);
        // A stored exam names its own patient, otherwise the selected patient is used; a negative
        // id or a missing record leaves the name hidden.
        long patientId = examData != null ? examData.getPatientId() : Patient.getSelectedPatientId();
        patientTextView.setVisibility(View.GONE);
        if(patientId > -1) {
            Patient patient = Patient.readFromDb(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()), patientId);
            if(patient != null) {
                String patientName = preparePatientName(patient);
                patientTextView.setText(patientName);
                patientTextView.setVisibility(View.VISIBLE);
            }
        }

        Button back = (Button) findViewById(R.id.buttonTEback);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Without examData a test is running or never finished, so the device is stopped
                // first; a finished but unsaved test asks whether to save, and Yes takes the same
                // path as the save button.
                if (examData == null) {
                    stopDeviceAndWatcher();
                    finish();
                } else if (isViewMode) {
                    finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TEOAE_Activity.this);
                    builder.setMessage(getResources().getString(R.string.save_exam));
                    builder.setPositiveButton(getResources().getString(R.string.yes_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onSaveBtnClick(saveBtn);
                            }
                        });
                    // Cancelling the dialog leaves the activity open.
                    builder.setCancelable(true);
                    builder.setNegativeButton(getResources().getString(R.string.no_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            }
        });

        Button printButton = (Button) findViewById(R.id.buttonTEprint);
        printButton.setEnabled(false); //кнопка печати

        saveBtn = (Button) findViewById(R.id.buttonTEsave);
        saveBtn.setEnabled(false);

        BaseChart chart = (BaseChart) findViewById(R.id.baseChartTEOAE);
        chart.getBottomAxis().setMinMax(0, signalCurveLen - NasFiltersCoeff.BP_05_50_FS46875.length + 1);
        chart.getBottomAxis().setVisible(false);
        chart.getLeftAxis().setMinMax(-YMAX, YMAX);
        chart.getLeftAxis().setVisible(false);
        chart.setBackColor(getResources().getColor(R.color.chartBackgroundColor));

        if (checkupTemplate != null) {
            try {
                // A failure to select the band filter set is only printed; setup continues.
                TEOAE_Filters.setFiltersSet(checkupTemplate.TEOAE_freq_count_index);
            } catch (Exception e1) {
                e1.printStackTrace();
            }


            initFreqCount(checkupTemplate.TEOAE_freq_count_index);
        }

        BaseChart chart1 = (BaseChart) findViewById(R.id.chartTEOAEBands);
        chart1.getBottomAxis().setMinMax(-0.15f, TEOAE_number_of_bands - 1 + 0.1f);
        chart1.getBottomAxis().setForcedStep(1.0f);
        chart1.getLeftAxis().setMinMax(0, 10);
        chart1.getLeftAxis().setForcedStep(5.f);

        chart1.getLeftAxis().setCentered(true);
        chart1.getBottomAxis().setVisible(false);
        chart1.setBackColor(Color.BLACK);
        chart1.setAxesColor(Color.GRAY);
        chart1.getBottomAxis().setLabelFormat("%2.1f");
        chart1.getLeftAxis().setLabelFormat("%2.0f");
        chart1.setRightMargin(20);
        chart1.setDrawAxisTicks(false);

        DPFreqsPassView dpfpv = (DPFreqsPassView) findViewById(R.id.dPFreqsPassViewTE);
        // 22 dp converted to pixels through the display density.
        dpfpv.setImageShift((int) (22 * getResources().getDisplayMetrics().density));
        dpfpv.setNumberOfFrequencies(TEOAE_number_of_bands);
        for (int i = 0; i < TEOAE_number_of_bands; i++)
            dpfpv.setFreqData(i, String.format("%2.1f", TEOAE_Frequencies[i]), 2);

        /* Цвет спектра шума и сигнала для правого и левого отведения */
        if (checkupTemplate != null) {
            if(checkupTemplate.ear == 0) { //правое отведение
                seriesColorA = signalSpectrumColorR;
                seriesColorB = noiseSpectrumColorR;
            } else { //левое отведение
                seriesColorA = signalSpectrumColorL;
                seriesColorB = noiseSpectrumColorL;
            }
        }

        ColouredProgress pb = (ColouredProgress) findViewById(R.id.progressBar_te_noise);
        pb.setMax(100);
        if(checkupTemplate != null)
            pb.setSplitter(checkupTemplate.TEOAE_noise_level + 20);
        pb.setSplitterColor(getResources().getColor(R.color.splitterColor));
        pb.setLeftColor(getResources().getColor(R.color.chartGreen));
        pb.setRightColor(Color.RED);

        ColouredProgress pb1 = (ColouredProgress) findViewById(R.id.progressBar_te_testProgress);
        pb1.setSplitter(-1);
        pb1.setSplitterColor(getResources().getColor(R.color.splitterColor));
        pb1.setRightColor(getResources().getColor(R.color.chartGreen));

        intensity = (TextView) findViewById(R.id.textView_te_intensity);
        response = (TextView) findViewById(R.id.te_response);
        diff = (TextView) findViewById(R.id.te_diff);
    }

    /**
     * An unknown index leaves the current band count and labels unchanged.
     */
    private void initFreqCount(int freq_index) {
        switch (freq_index) {
            case 0:
                TEOAE_number_of_bands = 6;
                TEOAE_Frequencies = new float[]{1.5f, 2f, 2.5f, 3f, 3.5f, 4f};
                break;
            case 1:
                TEOAE_number_of_bands = 6;
                TEOAE_Frequencies = new float[]{0.7f, 1f, 1.4f, 2f, 2.8f, 4f};
                break;
            case 2:
                TEOAE_number_of_bands = 5;
                TEOAE_Frequencies = new float[]{1f, 2f, 3f, 4f, 5f};
                break;
        }

    }

    /**
     * Runs on the AsyncTask's background thread. Resets every counter, sum and result array for a
     * fresh run, starts the watcher, then configures and opens the device, and finally sets
     * testRun and clears restartInProgress.
     */
    private void startTEOAEtest() {
        /* Динамическое задание порога стабильности */
        CurrentKTreshold = 1 / Math.sqrt(1 + Math.pow(10, 0.1*(checkupTemplate.TEOAE_noise_level - checkupTemplate.TEOAE_gain + CorrectionKTreshold)));
        // Threshold = 1/√(1 + 10^(0.1·(noise level − gain))), capped at 0.9: noise 60 with gain 60
        // gives 0.707, while noise 40 with gain 60 gives 0.995, capped to 0.9.
        if (CurrentKTreshold > 0.9) CurrentKTreshold = 0.9;

        stim_count = 0;
        artefactCount = 0;
        averagesCountA = 0;
        averagesCountB = 0;
        averagesCountStim = 0;
        sumStability = 0;
        firstStimulCurve = null;
        // One coefficient per accepted group, with room for two groups per requested stimulus.
        correlations = new double[checkupTemplate.TEOAE_stimuli_count * 2];
        SignalCurveA = new long[signalCurveLen];
        Arrays.fill(SignalCurveA, 0);
        SignalCurveB = new long[signalCurveLen];
        Arrays.fill(SignalCurveB, 0);
        SignalCurveA_saved = new long[signalCurveLen];
        SignalCurveB_saved = new long[signalCurveLen];
        sumOfStimulus =  new double[stimLen];
        avaragedStimulus = new double[stimLen];
        TEOAE_Filters.initFilters();
        curveToDisplayA = new long[signalCurveLen];
        curveToDisplayB = new long[signalCurveLen];
        TEOAE_results = new TEOAE_band_data[TEOAE_number_of_bands];

        for (int i = 0; i < TEOAE_number_of_bands; i++) {
            TEOAE_results[i] = new TEOAE_band_data();
            TEOAE_results[i].Pass = false;
            TEOAE_results[i].SNR = 0;
            TEOAE_results[i].Freq = TEOAE_Frequencies[i];
        }

        epochList = new CopyOnWriteArrayList<TeoaeEpoch>();

        // Wall-clock start stored in the exam, separate from te_start_time.
        startTETime = new Date().getTime();

        te_start_time = SystemClock.elapsedRealtime();
        stopped = false;

        stopWatcher = false;

        // The watcher starts before the device; until both A and B hold a group it only posts
        // display updates.
        watcherThread = new Thread(watcher);
        watcherThread.start();

        NasAdapter.getNasCommonInterface().openDevice();
        NasAdapter.getNasOAEInterface().setTEOAEStimul((int) hardwareGain);
        // Period converted from ms to samples: 20 ms at a 40000 sample rate is 800, equal to
        // epochLen.
        NasAdapter.getNasOAEInterface().setPeriod(period * NasAdapter.getNasOAEInterface().getSampleFreq() / 1000);
        NasAdapter.getNasOAEInterface().setEpocha(epochLen);
        NasAdapter.getNasOAEInterface().startMicroIN();
        // From here the callback can run; it writes into the buffers prepareBuffers allocated in
        // startTest.
        NasAdapter.getNasCommonInterface().startInThread(callback);

        testRun = true;
        // Lets the save button act as repeat.
        restartInProgress = false;
    }

    /**
     * Called from startTest before each start, so a repeat begins with fresh buffers.
     */
    private void prepareBuffers() {
        // to get all 4, then add a&b, then a-b
        a_buffers = new int[4][];
        b_buffers = new int[4][];

        for (int i = 0; i < 4; i++) {
            a_buffers[i] = new int[epochLen];
            b_buffers[i] = new int[epochLen];
        }

    }

    /**
     * Passed to startInThread in startTEOAEtest; each call carries one epoch. A group must begin
     * with a buffer whose StimType has low bits 1: at a group boundary other buffers are dropped,
     * and a type-1 buffer arriving mid-group is dropped while stim_count is rounded down to a
     * multiple of 8, restarting at A slot 0. Example: stim_count 6 becomes 0.
     */
    inThreadCallback callback = new inThreadCallback() {

        @Override
        public void receiveBuffer(int[] buffer, long nBytes, int nstim,
                                  int StimType) {
            if ((stim_count % 4) == 0 && ((StimType & 3) != 1))
                return;
			if (((stim_count % 4) != 0) && ((StimType & 3) == 1)) {
			    stim_count = (stim_count / 8) * 8;
				return;
			}

            int[] destination;
            if ((stim_count % 8) < 4)
                destination = a_buffers[stim_count % 4];
            else
                destination = b_buffers[stim_count % 4];

            // Copies at most epochLen samples; a shorter buffer leaves the rest of the slot from
            // the previous group.
            for (int i = 0; i < epochLen && i < nBytes; i++) {
                destination[i] = buffer[i];
            }

            stim_count++;

            // After the increment, 4 modulo 8 means A slots 0–3 were just filled and 0 means B.
            if ((stim_count % 4) == 0) {
                doCalculations4((stim_count % 8) == 4 ? a_buffers : b_buffers);
            }

            // Hard stop after more than eight buffers per requested stimulus, e.g. stim_count
            // above 8000 for 1000; the stopped flag keeps the post to one.
            if (stim_count > checkupTemplate.TEOAE_stimuli_count * 4 * 2 && !stopped) {
                stopped = true;
                mHandler.post(stopProcess);
            }

        }

        @Override
        public void postFunction() {
        }
    };

    /**
     * Checks one group of four epochs. Noise is each epoch's peak-to-peak after the stimulus
     * window, scaled by the microphone and by 1/(0.00016·√2), then 20·log10; the loop stops at the
     * first epoch at or above the template threshold. A failed group only counts as an artefact;
     * otherwise its stimulus curve is correlated with the reference and accepted when it reaches
     * CurrentKTreshold.
     */
    private void doCalculations4(int[][] source) {
        boolean noiseLevelOK = true;
        double noiseLevelMax = 0.0;
        for (int index = 0; noiseLevelOK && index < 4; index++) {
            int curveMin = NSMath.MinArray(source[index], stimLen, epochLen
                    - stimLen);
            int curveMax = NSMath.MaxArray(source[index], stimLen, epochLen
                    - stimLen);
            double noiseLevel = Math.abs(curveMax - curveMin)
                    * NasAdapter.getNasOAEInterface().getScaleMicrophone()
                    / (0.00016 * Math.sqrt(2));
            // A non-positive level maps to 0 dB, so a flat epoch passes any positive threshold.
            if (noiseLevel > 0.)
                noiseLevel = 20 * Math.log10(noiseLevel);
            else
                noiseLevel = 0.0;

            if (noiseLevel < checkupTemplate.TEOAE_noise_level)
                noiseLevelOK = true;
            else
                noiseLevelOK = false;
            if (noiseLevelMax < noiseLevel) {
                noiseLevelMax = noiseLevel;
            }
        }
        // The displayed noise is the largest level among the epochs checked before the loop
        // stopped.
        setInstant_noise(noiseLevelMax);

        if (!noiseLevelOK) {
            artefactCount++;
            if (artefactCount > TEOAE_artifact_count_limit && !stopped) {
                stopped = true;
                mHandler.post(stopProcess);
            }
        } else {
            double k;
            boolean isArtefact;
            double[] stimulCurve = new double[stimLen];

			// The stimulus curve is the mean of epochs 1–3 over the stimulus window; epoch 0 is
			// left out.
			for (int i = 0; i < stimLen; i++) {
				stimulCurve[i] = (source[1][i] + source[2][i] + source[3][i]) / 3.;
			}

            // The first clean group only becomes the reference; it is not added to the averages.
            if (firstStimulCurve == null) { // первая стимуляция - эталон для стабильности
                firstStimulCurve = new double[stimLen];
                System.arraycopy(stimulCurve, 0, firstStimulCurve, 0, stimLen);
            } else {
                k = NSMath.Correlation(stimulCurve, firstStimulCurve);
                setInstant_stability(k);
				isArtefact = (k < CurrentKTreshold) || !noiseLevelOK;

                if (isArtefact) {
                    artefactCount++;
                    if (artefactCount > TEOAE_artifact_count_limit && !stopped) {
                        stopped = true;
                        mHandler.post(stopProcess);
                    }
                } else {
                    // correlations[averagesCountStim] is written before addToAveragedStim
                    // increments that count, so each accepted group takes the next index.
                    if(STATISTICAL_REJECTION) addToEpochlist(source);
                    sumStability += k;
                    correlations[averagesCountStim] = k;
                    if ((stim_count % 8) == 4) {
                        addToAveragedCurveA(source);
                    } else {
                        addToAveragedCurveB(source);
                    }

					addToAveragedStim(stimulCurve);

                }
            }

        }
    }

    /**
     * Measures the four epochs of a group: each is filtered by statFilter from stimLen+begincut
     * over signalCurveLen−begincut samples and its RMS taken; the list keeps the group with the
     * largest and the mean of those four RMS values.
     */
    private void addToEpochlist(int[][] source) {
        double RMS[] = new double[source.length];
        float dest[] = new float[signalCurveLen - begincut - statFilter.GetOrder()];
        for(int i=0; i< source.length; i++) {
        	statFilter.doFilterToBuffer(source[i], stimLen + begincut, dest, 0, signalCurveLen-begincut);
        	RMS[i] = NSMath.GetRMS(dest, true);
        }
        epochList.add(new TeoaeEpoch(source, NSMath.MaxArray(RMS), NSMath.AverageOfArray(RMS)));
    }

    /**
     * Synchronized on the activity, the lock copyAverages also takes, so the watcher never copies
     * a half-updated sum. Each point adds the sum of the four epochs' samples.
     */
    private synchronized void addToAveragedCurveA(int[][] source) {
        for (int i = 0; i < signalCurveLen; i++) {
            int sum = source[0][stimLen + i] + source[1][stimLen + i]
					+ source[2][stimLen + i] + source[3][stimLen + i];
            SignalCurveA[i] += sum;
        }
        averagesCountA++;
    }

    private synchronized void addToAveragedCurveB(int[][] source) {
        for (int i = 0; i < signalCurveLen; i++) {
            int sum = source[0][stimLen + i] + source[1][stimLen + i]
					+ source[2][stimLen + i] + source[3][stimLen + i];
            SignalCurveB[i] += sum;
        }
        averagesCountB++;
    }

	/**
	 * Adds one group's stimulus curve; averagesCountStim becomes the divisor for sumOfStimulus.
	 */
	private void addToAveragedStim(double[] source) {
		for (int i = 0; i < stimLen; i++)
			sumOfStimulus[i] += source[i];
		averagesCountStim++;
	}

    /**
     * Loops until stopWatcher is set. Calculations start only once A and B each hold a group; in
     * statistical mode the saved averages come from calcStatistical and the pass is skipped if
     * rejection left A or B empty. With more than minimalAveragesCount saved groups, the test
     * stops once saved groups exceed TEOAE_stimuli_count or checkTEOAEPass succeeds.
     */
    private Runnable watcher = new Runnable() {
        @Override
        public void run() {
            watcherIsRunning = true;
            while (!stopWatcher) {

                if (averagesCountA > 0 && averagesCountB > 0) {
					/* расчет статистической фильтрации */
					if(STATISTICAL_REJECTION) {
	                    calcStatistical();
	                    if (averagesCountA_saved <= 0 || averagesCountB_saved <= 0)
	                        continue;
					} else {
						calcAverages();
					}
					mainCalculation();
                    calculateDisplayedNumbers();

                    if (averagesCountA_saved + averagesCountB_saved > minimalAveragesCount) {
                        boolean passOk = checkTEOAEPass();
                        // останов, если набрано нужное количество стимулов или тест пройден
                        if ((averagesCountA_saved + averagesCountB_saved > checkupTemplate.TEOAE_stimuli_count)
                                | passOk) {
                            stopWatcher = true;
                            mHandler.post(stopProcess);
                        }
                    }

                }

                // Posted on every pass, even before any averages exist.
                mHandler.post(updateCurves);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {

                }
            }
            watcherIsRunning = false;

        }

    };

    /**
     * Snapshot of the live sums and counts under the same lock the adders use; does nothing until
     * both A and B have a group.
     */
    private void copyAverages() {
        synchronized (TEOAE_Activity.this) {
            if (averagesCountA == 0 || averagesCountB == 0)
                return;


            averagesCountA_saved = averagesCountA;
            averagesCountB_saved = averagesCountB;

            System.arraycopy(SignalCurveA, 0, SignalCurveA_saved, 0, SignalCurveA.length);
            System.arraycopy(SignalCurveB, 0, SignalCurveB_saved, 0, SignalCurveB.length);
        }
    }

    /**
     * Mean epochs are the sums over 4·count; signal is their average and diffSignal their
     * difference. Example: A sum 400 over 10 groups and B sum 320 over 10 give means 10 and 8, so
     * signal = 400/80 + 320/80 = 9 and diffSignal = 10 − 8 = 2.
     */
    private void calcAverages() {
        copyAverages();
        if(signal == null)
    		signal = new float[signalCurveLen];
    	if(diffSignal == null)
    		diffSignal = new float[signalCurveLen];
    	
        for (int i = 0; i < signalCurveLen; i++) {
        	signal[i] = SignalCurveA_saved[i] / (averagesCountA_saved * 8f) + SignalCurveB_saved[i] / (averagesCountB_saved * 8f);
        	diffSignal[i] = SignalCurveA_saved[i] / (averagesCountA_saved * 4f) - SignalCurveB_saved[i] / (averagesCountB_saved * 4f);
        }	
    }
    
    /**
     * Rebuilds the saved sums from scratch on each pass: groups whose mean epoch RMS is below 1.2
     * times the list average are kept and dealt alternately to A and B, starting with A, whichever
     * half they first joined. Example: RMS means 10, 12, 14, 30 average 16.5, limit 19.8, so the
     * first three are kept, giving A two groups and B one.
     */
    private void calcStatistical() {
    	/* отсечка для статистических фильтров */
        double statisticalOffset = .2;
        double averageRMS = 0;
        int count = 0;
        boolean odd = false;
        for(TeoaeEpoch e : epochList) {
        	averageRMS += e.averageRMS;
        	count++;
        }
        averageRMS /= count;
        averagesCountA_saved = 0;
        averagesCountB_saved = 0;
        Arrays.fill(SignalCurveA_saved, 0);
        Arrays.fill(SignalCurveB_saved, 0);
        
        for(TeoaeEpoch e : epochList) {
        	if(e.averageRMS < (1 + statisticalOffset) * averageRMS) {
        		if(odd){
        			for (int i = 0; i < signalCurveLen; i++) {
        				int sum = e.data[0][stimLen + i] + e.data[1][stimLen + i]
						          + e.data[2][stimLen + i] + e.data[3][stimLen + i];
			            SignalCurveB_saved[i] += sum;
			        }
			        averagesCountB_saved++;
        		} else {
        			for (int i = 0; i < signalCurveLen; i++) {
        				int sum = e.data[0][stimLen + i] + e.data[1][stimLen + i]
						          + e.data[2][stimLen + i] + e.data[3][stimLen + i];
			            SignalCurveA_saved[i] += sum;
        			}
			        averagesCountA_saved++;
        		}
        		odd = !odd;
        	}
        }
        
        if(signal == null)
    		signal = new float[signalCurveLen];
    	if(diffSignal == null)
    		diffSignal = new float[signalCurveLen];
    	
        // Same averaging as calcAverages, over the kept groups only.
        for (int i = 0; i < signalCurveLen; i++) {
        	signal[i] = SignalCurveA_saved[i] / (8f * averagesCountA_saved) + SignalCurveB_saved[i] / (8f * averagesCountB_saved);
        	diffSignal[i] = SignalCurveA_saved[i] / (4f * averagesCountA_saved) - SignalCurveB_saved[i] / (4f * averagesCountB_saved);
        }		
    }

    /**
     * For each band, the band filter is applied to signal and diffSignal from begincut on, each
     * RMS is scaled by the microphone and converted by rmsToSPL, and SNR is their difference in
     * dB. A band passes with more than minimalAveragesCount saved groups and SNR above TEOAE_snr:
     * 12 dB over 3 dB gives 9, which passes a threshold of 6.
     */
    private void mainCalculation() {
    	Log.i("TEOAE", "AveragesCountA_saved = " + averagesCountA_saved);
    	Log.i("TEOAE", "AveragesCountB_saved = " + averagesCountB_saved);
    	float[][] signalArrays = new float[1][];
    	signalArrays[0] = signal;
    	signalArrays[0] = diffSignal;

        // Output buffer shorter than the window by the filter order, sized from the first band's
        // filter and reused for every band.
        float dest[] = new float[signalCurveLen - TEOAE_Filters.filters[0].GetOrder()- begincut];
        for (int band = 0; band < TEOAE_number_of_bands; band++) {
        	TEOAE_Filters.filters[band].doFilterToBuffer(signal, begincut, dest, 0, signalCurveLen - begincut);
    		double signalDb = NSMath.GetRMS(dest, true) * NasAdapter.getNasOAEInterface().getScaleMicrophone();
			signalDb = NSMath.rmsToSPL(signalDb);
    		
    		TEOAE_Filters.filters[band].doFilterToBuffer(diffSignal, begincut, dest, 0, signalCurveLen - begincut);
    		double noiseDb = NSMath.GetRMS(dest, true) * NasAdapter.getNasOAEInterface().getScaleMicrophone();
    		noiseDb = NSMath.rmsToSPL(noiseDb);
    		if (noiseDb < minNoise && band < (TEOAE_number_of_bands-1))
                noiseDb = minNoise; // ограничение шума снизу

            // In smart mode a passed band is frozen: neither Pass nor SNR changes again during the
            // run.
            if (!TEOAE_results[band].Pass || !checkupTemplate.TEOAE_smart_mode) { // в smart-mode повторный расчет только если частота еще не прошла
            	TEOAE_results[band].Pass = (averagesCountA_saved + averagesCountB_saved > minimalAveragesCount)
                        && (signalDb - noiseDb > checkupTemplate.TEOAE_snr);
                TEOAE_results[band].SNR = signalDb - noiseDb;
            }
        }
    }

    /**
     * Computes the live A+B, A−B and stimulus levels. Half the RMS of diffSignal is taken as
     * noise, and Response removes that noise power from the A+B RMS: ABSum 5 and ABDif 6 give √(25
     * − 9) = 4. When ABDif exceeds twice ABSum, Response is 0.
     */
    private void calculateDisplayedNumbers() {
    	float[] filteredCurve = new float[filteredSignalLength];
    	
        kih_filter.DoFilter(signal, 0, signal.length, filteredCurve);
        
        double ABSum = NSMath.GetRMS(filteredCurve, true) * NasAdapter.getNasOAEInterface().getScaleMicrophone();

        kih_filter.DoFilter(diffSignal, 0, signal.length, filteredCurve);
        ABDif = NSMath.GetRMS(filteredCurve, true) * NasAdapter.getNasOAEInterface().getScaleMicrophone();
        
        double Noise = ABDif / 2;
        if(ABDif > 2 * ABSum) {
        	Response = 0;
        } else {
        	Response = Math.sqrt(ABSum * ABSum - (ABDif * ABDif) / 4);
        }

        if (Noise != 0 && Response != 0) {
            float tSNR = ((float) (20 * Math.log10(Response / Noise)));
            if (Math.abs(tSNR) < 0.1) {
            }
        }

        // The watcher gets here only with A and B each non-empty, so averagesCountStim is
        // non-zero.
        for (int i = 0; i < stimLen; i++) {
			avaragedStimulus[i] = sumOfStimulus[i] / averagesCountStim;
        }
        stimulusIntensity = NSMath.Amplitude(avaragedStimulus);
        // The averaged stimulus is still in raw units, so the microphone scale is applied here,
        // unlike the stored curve read by fillExamData.
        stimulusIntensity = 20
                * Math.log10(stimulusIntensity
                * NasAdapter.getNasOAEInterface().getScaleMicrophone()
                / shapeCorrection
                / (2 * Math.sqrt(2) * 2e-05));
        
        // Both use the same reference as the stimulus level; a Response of 0 becomes negative
        // infinity, which getCompactString shows as "-" and stopProcess floors to −1000.
        ABDif = 20 * Math.log10(ABDif / (2 * Math.sqrt(2.0) * 2e-05));
        Response = 20 * Math.log10(Response / (2 * Math.sqrt(2.0) * 2e-05));
    }

    /**
     * Runs on the UI thread after each watcher pass. The waveform chart draws the filtered running
     * sums, not averages, so amplitudes grow with the count, and the axis is rescaled each time to
     * ±6 times the RMS of their difference.
     */
    final Runnable updateCurves = new Runnable() {
        public void run() {
            BaseChart chart = (BaseChart) findViewById(R.id.baseChartTEOAE);
            while (chart.getSeriesCount() > 0)
                chart.removeSeries(0);

            kih_filter.DoFilter(SignalCurveA, 0, signalCurveLen, curveToDisplayA);
            kih_filter.DoFilter(SignalCurveB, 0, signalCurveLen, curveToDisplayB);

            int ampl = (int) (6 * NSMath.GetRMS(NSMath.Difference(
                    curveToDisplayA, curveToDisplayB), true));
            chart.getLeftAxis().setMinMax(-ampl, ampl);
            chart.getLeftAxis().setForcedStep(ampl / 2.f);
            chart.addSeries(createSeriesFromArray(curveToDisplayA, seriesColorA));
            chart.addSeries(createSeriesFromArray(curveToDisplayB, seriesColorB));

            BaseChart chart1 = (BaseChart) findViewById(R.id.chartTEOAEBands);
            while (chart1.getSeriesCount() > 0)
                chart1.removeSeries(0);
            DiagramSeries series = new DiagramSeries();
            series.setColor(getResources().getColor(R.color.chartGreen));
            series.setBarWidth(8);

            for (int i = 0; i < TEOAE_number_of_bands; i++) {
            	float value = (float) TEOAE_results[i].SNR;
                if (value < 0)
                    value = 0;
                series.addPoint(new ChartPoint(i,value));
            }
            chart1.addSeries(series);

            DPFreqsPassView dpfpv = (DPFreqsPassView) findViewById(R.id.dPFreqsPassViewTE);
            for (int i = 0; i < TEOAE_number_of_bands; i++) {
                int state = 2;
                if(TEOAE_results[i].Pass)
                    state = 1;
                dpfpv.setFreqData(i, String.format("%2.1f", TEOAE_Frequencies[i]), state);
            }

            ColouredProgress pb = (ColouredProgress) findViewById(R.id.progressBar_te_noise);
            pb.setProgress((int)(getInstant_noise() + 20));
            // The LED goes green only when noise is below the template threshold and stability
            // above CurrentKTreshold, otherwise yellow; it is left alone before the first buffer
            // and once the watcher is stopping.
            int LEDColour = YELLOW;
            if (getInstant_noise() < checkupTemplate.TEOAE_noise_level)
            	LEDColour = GREEN;


            ImageView stabView = (ImageView) findViewById(R.id.imageViewStablitityTE);
            if (getInstant_stability() > CurrentKTreshold) {
                stabView.setImageResource(R.drawable.green);

            } else {
                stabView.setImageResource(R.drawable.red);
                LEDColour = YELLOW;
            }

            if (stim_count > 0 && !stopWatcher)
                NasAdapter.getNasCommonInterface().setLED(LEDColour);

            ColouredProgress pb1 = (ColouredProgress) findViewById(R.id.progressBar_te_testProgress);
            // Reaches 100 when stim_count is four times TEOAE_stimuli_count: 2000 against 1000
            // shows 50.
            pb1.setProgress((int) (stim_count / 4f / checkupTemplate.TEOAE_stimuli_count * 100));

            TextView tv = (TextView) findViewById(R.id.teoae_time_val);
            tv.setText((String.format("%d",
                    (SystemClock.elapsedRealtime() - te_start_time) / 1000)));

            TextView tv1 = (TextView) findViewById(R.id.teoae_stim_val);
            // Counts accepted groups, not buffers.
            tv1.setText((String.format("%d", averagesCountA + averagesCountB)));

            TextView tv2 = (TextView) findViewById(R.id.teoae_artifact_val);
            tv2.setText((String.format("%d", artefactCount)));

			shiftHL = checkupTemplate.TEOAE_gain_scale == 1? nHLshift: 0;
            // signal/noise
            intensity.setText(String.valueOf(oneDecFormat.format(stimulusIntensity + 10.0 + shiftHL)));
			response.setText(getCompactString(Response, 4));
			diff.setText(getCompactString(ABDif, 4));
		}
    };


    /**
     * Runs on the UI thread. It waits 100 ms after flagging the watcher rather than joining it,
     * then picks the code: 2 if artefacts reached the limit or fewer than minimalAveragesCount
     * groups were saved, 1 if checkTEOAEPass succeeds, 2 if the A−B level exceeds noisyLevel, else
     * 0. It then stops input, builds examData from the saved sums and enables save and print.
     */
    final Runnable stopProcess = new Runnable() {
		public void run() {
            stopWatcher = true;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
            testRun = false;

            int passed;
            boolean pass;

            TextView pass_text = (TextView) findViewById(R.id.textView_te_pass);
            if ((artefactCount >= TEOAE_artifact_count_limit) || (averagesCountA_saved + averagesCountB_saved < minimalAveragesCount)) {
                pass_text.setText(R.string.te_test_title_too_much_noise);
                pass_text.setTextColor(getResources().getColor(
                        R.color.referTextColor));
                passed = 2;
            } else {
				pass = checkTEOAEPass();
				passed = pass ? 1 : 0;
                if (pass) {
                    pass_text.setText(R.string.te_test_title_passed);
                    pass_text.setTextColor(getResources().getColor(
                            R.color.passTextColor));
                } else if (ABDif > noisyLevel) {
                    pass_text.setText(R.string.te_test_title_too_much_noise);
                    pass_text.setTextColor(getResources().getColor(
							R.color.referTextColor));
                    passed = 2;
				} else {
                    pass_text.setText(R.string.te_test_title_refer);
                    pass_text.setTextColor(getResources().getColor(
                            R.color.referTextColor));
                }
            }

            pass_text.setVisibility(View.VISIBLE);

            BaseChart chart = (BaseChart) findViewById(R.id.baseChartTEOAE);
            makeChartGray(chart, Color.LTGRAY);

            // testRun is now false, so the same button returns the exam instead of repeating.
            saveBtn.setBackgroundResource(R.drawable.save_button_drawable);
            NasAdapter.getNasCommonInterface().setLED(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            NasAdapter.getNasCommonInterface().stopInThread();
            NasAdapter.getNasOAEInterface().stopIN();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Undoes the keep-screen-on flag that startTest set.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Only the entries of accepted groups are kept.
			double[] correlations_saved = new double[averagesCountStim];
            System.arraycopy(correlations, 0, correlations_saved, 0, averagesCountStim);

            double sampleFreq = NasAdapter.getNasOAEInterface().getSampleFreq();
            double scaleMicrophone = NasAdapter.getNasOAEInterface().getScaleMicrophone();
			// Records the sample rate, band count, microphone scale and the template values needed
			// to redraw and print this exam.
			TEOAEExam.TEOAETestSettings testSettings = new TEOAEExam.TEOAETestSettings(sampleFreq,
                    TEOAE_number_of_bands, scaleMicrophone,
                    NasAdapter.getNasOAEInterface().getScaleMicrophone(), checkupTemplate.TEOAE_pass_count.ordinal(), epochLen,
                    checkupTemplate.TEOAE_snr, checkupTemplate.probeSensitivity, checkupTemplate.TEOAE_smart_mode,
                    checkupTemplate.TEOAE_freq_count_index, checkupTemplate.TEOAE_gain_scale, checkupTemplate.TEOAE_noise_level);

            double[] snr = new double[TEOAE_results.length];
            boolean[] pass_flags = new boolean[TEOAE_results.length];
            for (int i = 0; i < TEOAE_results.length; i++) {
                snr[i] = TEOAE_results[i].SNR;
                pass_flags[i] = TEOAE_results[i].Pass;
            }

            Log.i("TEOAE", "A = " + SignalCurveA_saved[101] + ", " + SignalCurveA_saved[102] + ", "
                    + SignalCurveA_saved[103] + ", " + SignalCurveA_saved[104] + ", " + SignalCurveA_saved[105]);
            Log.i("TEOAE", "B = " + SignalCurveB_saved[101] + ", " + SignalCurveB_saved[102] + ", "
                    + SignalCurveB_saved[103] + ", " + SignalCurveB_saved[104] + ", " + SignalCurveB_saved[105]);

            // Stored curves are the four-epoch sums averaged over groups, four times the mean
            // epoch: a sum of 400 over 10 groups stores 40.
            double[] sA = new double[SignalCurveA_saved.length];
            for(int i=0; i< SignalCurveA_saved.length; i++)
            	sA[i] = (double)SignalCurveA_saved[i] / averagesCountA_saved;
            double[] sB = new double[SignalCurveB_saved.length];
            for(int i=0; i< SignalCurveB_saved.length; i++)
            	sB[i] = (double)SignalCurveB_saved[i] / averagesCountB_saved;
            // The stored stimulus is averaged and already scaled by the microphone.
            double[] sStim = new double[stimLen];
            for (int i = 0; i < stimLen; i++) {
				sStim[i] = (sumOfStimulus[i] / averagesCountStim)
                * NasAdapter.getNasOAEInterface().getScaleMicrophone();
            }

            // ограничение значений снизу
            if(Response < -1000) Response = -1000;
            // internalPrint prints an A+B level of exactly −1000 as "-".
            if(ABDif < -1000) ABDif = -1000;

            double[] filtered_dataA = new double[sA.length - NasFiltersCoeff.BP_05_50_FS46875.length + 1];
            kih_filter.DoFilter(sA, 0, signalCurveLen, filtered_dataA);
            double[] filtered_dataB = new double[sB.length - NasFiltersCoeff.BP_05_50_FS46875.length + 1];
            kih_filter.DoFilter(sB, 0, signalCurveLen, filtered_dataB);
            // Correlation of the filtered A and B curves; internalPrint recomputes it when the
            // stored value is 0.
            double reproducibility = NSMath.Correlation(filtered_dataA, filtered_dataB);

            Log.d("TEOAE", "Reprod = " + reproducibility);

            TEOAEExam.TEOAETestData testData = new TEOAEExam.TEOAETestData(
                averagesCountA_saved + averagesCountB_saved, artefactCount, sumStability
                / averagesCountStim, correlations_saved, ABDif, Response, snr,
                sStim, sA, sB, reproducibility,
                getInstant_stability(), pass_flags);
            // The exam is tied to the currently selected patient and carries the code chosen above
            // and the wall-clock start time.
            examData = new TEOAEExam(Patient.getSelectedPatientId(), Exam.TestType.TEOAE, checkupTemplate.ear, passed,
                startTETime, testSettings, testData);
            // set save button to enabled
            saveBtn.setEnabled(true);

            Button printButton = (Button) findViewById(R.id.buttonTEprint);
            printButton.setEnabled(true); //кнопка печати

            NasAdapter.getNasCommonInterface().closeDevice();
        }
    };

    /**
     * Synchronized with the adders; takes every fourth of the first signalCurveLen samples.
     */
    private synchronized ChartSeries createSeriesFromArray(long[] array, int color) {
        ChartSeries series = new ChartSeries();
        series.setColor(color);
        for (int i = 0; i < signalCurveLen; i++) {
            if (i % 4 == 0) // выводим каждую четвертую точку
            {
                ChartPoint pt = new ChartPoint(i, (float) (array[i]));
                series.addPoint(pt);
            }
        }
        return series;
    }

    /**
     * Shows toPrint in a dialog after rewriting some of its pixels to opaque black in place.
     */
    class PrintDialog implements Runnable {
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(TEOAE_Activity.this);
            ImageView image = new ImageView(TEOAE_Activity.this);
            image.setBackgroundColor(-1);
			int[] allpixels = new int[toPrint.getHeight() * toPrint.getWidth()];
			toPrint.getPixels(allpixels, 0, toPrint.getWidth(), 0, 0,
            			toPrint.getWidth(), toPrint.getHeight());

			for (int i = 0; i < toPrint.getHeight() * toPrint.getWidth(); i++) {
				if ((allpixels[i] & 0xff000000) > 0) {
				    allpixels[i] = 0xff000000;
				}
			}
			toPrint.setPixels(allpixels, 0, toPrint.getWidth(), 0, 0, toPrint.getWidth(),	toPrint.getHeight());

            image.setImageBitmap(toPrint);
            builder.setView(image);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog d = builder.create();
            d.show();
        }
    }

    /**
     * Live per-band result; stopProcess copies SNR and Pass into the exam's arrays.
     */
    private class TEOAE_band_data {
        public boolean Pass;
        public double SNR;
        public float Freq;
    }

    /**
     * Instant stability and noise are written from the input callback and read on the UI thread;
     * these accessors share the activity lock with the averaging methods.
     */
    public synchronized double getInstant_stability() {
        return instant_stability;
    }

    public synchronized void setInstant_stability(double instant_stability) {
        this.instant_stability = instant_stability;
    }

    public synchronized double getInstant_noise() {
        return instant_noise;
    }

    public synchronized void setInstant_noise(double instant_noise) {
        this.instant_noise = instant_noise;
    }

    /**
     * Values shown before the first group is checked; a noise of 20 draws the noise bar at 40.
     */
    private double instant_stability = 0.5;
    private double instant_noise = 20;

    ////////////////////
    // onActivityResult
    ////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BT_ENABLE prints only if the adapter is enabled after the request. SEAL_CONTROL with no
        // data or a failed seal cancels and closes; otherwise the returned hardware gain,
        // defaulting to the template gain, is kept and the test starts.
        switch (requestCode) {
		case BT_ENABLE:
            BluetoothAdapter ada = BluetoothAdapter.getDefaultAdapter();
			if ((ada != null) && (ada.isEnabled()))
				doPrint();
            break;
            case SEAL_CONTROL:
                boolean seal_ok = data != null && data.getBooleanExtra("SEAL_ACTIVITY_SEAL_PASSED", false);
                if (!seal_ok) {
                    setResult(RESULT_CANCELED);
                    close();
                    break;
                }
			hardwareGain = data.getDoubleExtra("HARDWARE_GAIN", checkupTemplate.TEOAE_gain);
                startTest();
                break;
        }
    }

    /**
     * Back stays disabled until startTEOAEtest finishes on the background thread; the save button
     * meanwhile shows the repeat image and is enabled, though onSaveBtnClick ignores it until
     * restartInProgress is cleared.
     */
    private void startTest() {
        prepareBuffers();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Button back = (Button) findViewById(R.id.buttonTEback);
        back.setEnabled(false);
        saveBtn.setBackgroundResource(R.drawable.repeat_button_drawable);
        saveBtn.setEnabled(true);

        (new startTEOAEAsyncTask()).execute();
    }

    private class startTEOAEAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            startTEOAEtest();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ((Button)findViewById(R.id.buttonTEback)).setEnabled(true);
        }
    }

    /* возвращает true если заданные условия выполнены */
    private boolean checkTEOAEPass() {
    	
    	// Counts passed bands and applies the template's rule. TwoAndLast needs at least three
    	// passed bands including the last: passes at bands 2, 3 and the last succeed, passes at
    	// bands 1, 2 and 3 alone do not. An empty result array or an unlisted rule gives false.
    	boolean passed = false;
    	
    	int te_count = 0;
        for (int i = 0; i < TEOAE_results.length; i++)
            if (TEOAE_results[i].Pass)
                te_count++;
        
    	if(TEOAE_results.length > 0) {
        	switch(checkupTemplate.TEOAE_pass_count) {
			case Three:
				passed = te_count >= 3;
				break;
			case Four:
				passed = te_count >= 4;
				break;
			case Five:
				passed = te_count >= 5;
				break;
			case TwoAndLast:
				passed = (te_count >= 3 && TEOAE_results[TEOAE_results.length - 1].Pass);
				break;
			default:
				break;
            }
    	}
        
        return passed;
    }

    private void saveEpochs(long examId) {
        Time now = new Time();
        now.setToNow();
        ByteBuffer bytebuf = ByteBuffer.allocate(epochLen * 4);
        Environment.getExternalStorageState();
        IntBuffer intbuf = bytebuf.asIntBuffer();
        OutputStream fs;
        try {
			fs = new BufferedOutputStream(new FileOutputStream(
					Environment.getExternalStorageDirectory() + "/"
							+ Long.toString(examId) + "_" + now.format2445()
                            + ".teoae"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        for (int i = 0; i < epochList.size(); i++) {
            TeoaeEpoch epoch = epochList.get(i);
            for (int k = 0; k < 4; k++) {
            	intbuf.clear();
            	intbuf.put(epoch.data[k]);
                try {
					fs.write(bytebuf.array());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            fs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

	/**
	 * While testRun is set this is a repeat: the device and watcher stop and startTest begins a
	 * new run, with restartInProgress making further clicks during a start do nothing. After the
	 * test it returns examData with RESULT_OK and closes. In view mode testRun is false and
	 * restartInProgress stays true, so nothing happens.
	 */
	public void onSaveBtnClick(View v) {
        if (testRun) {
            if (!restartInProgress) {
                restartInProgress = true;
                stopDeviceAndWatcher();
                startTest();
            }
            return;
        }
        if (!restartInProgress) {
            Intent data = new Intent();
            data.putExtra("RESULT_EXAM_DATA", examData);
            setResult(RESULT_OK, data);

            close();
        }
    }

    // //////////////////////////
	// print
	// //////////////////////////
    public void onPrintBtnClick(View v) {
        // Without an adapter nothing happens; a disabled one is asked to turn on, and
        // onActivityResult prints if it did.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return;
		if (!adapter.isEnabled()) {
            bluetoothWasEnabled = false;

			Intent enableBt = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBt, BT_ENABLE);
		} else {
			bluetoothWasEnabled = true;
			doPrint();
		}
        }

    /**
     * PrinterHelper drives the print job, asking for the bitmap through internalPrint with its
     * report type and for the exam list, which holds only examData.
     */
    private void doPrint() {

        PrinterHelper printHelper = new PrinterHelper(this);
        printHelper.startPrint(new PrinterHelper.PrintAction() {
            @Override
            public Bitmap doPrint(NSPrinter printer, int reportType) {
                return internalPrint(printer, reportType);
            }

            @Override
            public Exam[] getPrintExams() {
                return new Exam[] {
                    examData
                };
            }

            @Override
            public Activity getParentActivity() {
                return TEOAE_Activity.this;
            }
        });
    }

    /**
     * Saved groups needed before any band can pass and before the watcher may stop on success;
     * fewer at stop make the result too noisy.
     */
    private final static int minimalAveragesCount = 30;

    // return height of table
	public static int drawTable(Canvas canvas, String[][] table, Paint paint,
			int top, int left, int widthLimit) {
        // Lays out a text table row by row and returns its height. Each column starts at the
        // previous offset plus its widest cell plus 5 px. If the total exceeds widthLimit the last
        // column is word-wrapped: columns 80 and 200 px wide give offsets 0 and 85 and a width of
        // 285, so with a limit of 250 the last column wraps within 165 px.
        int verticalSpacing = 5;
        int horizontalSpacing = 5;
        int verticalOffset = 0;

		int columnsCount = 0;
        for (int i = 0; i < table.length; i++)
			if (table[i].length > columnsCount)
                columnsCount = table[i].length;

		int[] columnsOffset = new int[columnsCount];

		boolean wrapLastColumn = false;
		int previousColumnsOffset = 0;
		for (int i = 0; i < columnsCount; i++) {
			float columnMaxWidth = 0;
            for (int j = 0; j < table.length; j++) {
                if (i >= table[j].length)
                    continue;

                float currentWidth = paint.measureText(table[j][i]);
				if (currentWidth > columnMaxWidth)
					columnMaxWidth = currentWidth;
            }

            if (i == 0)
                columnsOffset[i] = 0;
            else
				columnsOffset[i] = previousColumnsOffset;

			previousColumnsOffset = (int) (columnsOffset[i] + columnMaxWidth + horizontalSpacing);
        }

		if (previousColumnsOffset - horizontalSpacing > widthLimit)
			wrapLastColumn = true;

		for (int i = 0; i < table.length; i++) {
			int lablesVerticalOffset = 0;
            for (int j = 0; j < table[i].length; j++) {
				if ((j == columnsCount - 1) && wrapLastColumn) {
					lablesVerticalOffset = 0;
					String line = table[i][j];
                    while (line.length() > 0) {
						int pos = paint.breakText(line, true, widthLimit
								- columnsOffset[j], null);
                        if (pos == line.length()) {
							canvas.drawText(line, columnsOffset[j] + left, top
									+ verticalOffset + lablesVerticalOffset,
									paint);
                            line = "";
                        } else {
							// Breaks at the last space at or before the cut; a line with no
							// earlier space is cut mid-word.
							int lastSpace = line.lastIndexOf(" ", pos);
                            if (lastSpace > 0)
                                pos = lastSpace;

							canvas.drawText(line.substring(0, pos),
                                columnsOffset[j] + left, top + verticalOffset
									+ lablesVerticalOffset, paint);
                            lablesVerticalOffset += (int) (paint.getTextSize() + verticalSpacing);
							line = line.substring(pos);
                            // Leading spaces of the remainder are dropped so each wrapped line
                            // starts flush.
                            while (line.length() > 0 && line.charAt(0) == ' ')
                                line = line.substring(1);
                        }
                    }
                } else {
					canvas.drawText(table[i][j], columnsOffset[j] + left, top
							+ verticalOffset, paint);
                }
			}
			// The row height includes the extra lines of a wrapped cell.
			verticalOffset += (int) (paint.getTextSize() + verticalSpacing + lablesVerticalOffset);
        }

        return verticalOffset;
    }

	/**
	 * Ages under 32 days print in days; later ages print in whole years, one less when this year's
	 * birthday has not come; under a year prints the month difference modulo 12, ignoring the day.
	 * Example: born 15 March, on 10 January next year gives 0 years and 0 − 2 + 12 = 10 months. A
	 * future birthday prints "-".
	 */
	public static String getAgeString(long birthDay, Context context) {
		long time = System.currentTimeMillis() - birthDay;
		long days = time / (1000 * 60 * 60 * 24);
		if (days < 0) {
			return "-";
		} else if (days < 32) {
			return String.format(context.getString(R.string.age_days), days);
		} else {
			Calendar currDate = Calendar.getInstance();
			Calendar birthDate = Calendar.getInstance();
			birthDate.setTimeInMillis(birthDay);

			int diff = currDate.get(Calendar.YEAR)
					- birthDate.get(Calendar.YEAR);
			if ((birthDate.get(Calendar.MONTH) > currDate.get(Calendar.MONTH))
					|| (birthDate.get(Calendar.MONTH) == currDate
							.get(Calendar.MONTH) && birthDate
							.get(Calendar.DAY_OF_MONTH) > currDate
							.get(Calendar.DAY_OF_MONTH)))
                diff--;

            if (diff > 0) {
                return String.format(context.getString(R.string.age_years),
                    diff);
			} else {
				diff = currDate.get(Calendar.MONTH)
						- birthDate.get(Calendar.MONTH);
                if (diff < 0)
                    diff += 12;
                return String.format(context.getString(R.string.age_months),
                    diff);
            }
        }
    }

	/**
	 * Thins a curve to one column per chart pixel: samples in the same x column are reduced to
	 * their min and max, both emitted as a vertical stroke only when their range exceeds one
	 * pixel's worth of value (range / chartHeight), otherwise a single point. Example: 600 values
	 * on a 300 px chart give two values per column.
	 */
	public static void curveToSeries(double[] values, ChartSeries series,
			int chartWidth, int chartHeight) {
		double ymin, ymax;
        int oldX = 0;
		double pt_threshold = (NSMath.MaxArray(values) - NSMath
				.MinArray(values)) / chartHeight;
		ymin = ymax = (int) values[0];
		for (int i = 0; i < values.length; i++) {
			float cx = (float) chartWidth * i / values.length;
            int curX = (int) cx;
            if (curX == oldX) {
                if (values[i] < ymin)
                    ymin = values[i];

                if (values[i] > ymax)
                    ymax = values[i];
            } else {
                oldX = curX;
                if (ymax - ymin > pt_threshold) {
                    series.addPoint(new ChartPoint(curX, (float) ymin));
                    series.addPoint(new ChartPoint(curX, (float) ymax));
                } else {
                    series.addPoint(new ChartPoint(curX, (float) ymin));
                }
				ymin = ymax = (int) values[i];
            }
        }
    }

    /**
     * Draws the report on a white printWidth × 2000 bitmap, advancing yp after each title or
     * table, and crops it to yp at the end. Report type 1 adds the stimulus waveform and spectrum,
     * the A and B curves, and the A+B and A−B spectra. The result is also kept in toPrint.
     */
    public Bitmap internalPrint(NSPrinter printer, int reportType) {
        NSPrinter.printerParam pParam = printer.getPrinterParam();

		int printHeight = 2000;

		int printWidth = pParam.maxWide;

        int lineSpacing = 5;

		Bitmap bmp = Bitmap.createBitmap(printWidth, printHeight,
				Bitmap.Config.ARGB_8888);

        int BlackColor = PrinterHelper.BlackColor;
		int WhiteColor = PrinterHelper.WhiteColor;

		Canvas x = new Canvas(bmp);
        Paint backPaint = new Paint();
        backPaint.setColor(WhiteColor);
        backPaint.setStyle(Paint.Style.FILL);
        x.drawRect(0, 0, printWidth, printHeight, backPaint);
        Paint textPaint = new Paint();
        textPaint.setColor(BlackColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(12.f);
        textPaint.setSubpixelText(false);
        textPaint.setTypeface(Typeface.SANS_SERIF);

		int yp = (int) textPaint.getTextSize();
        float px; // for text ptr;

		x.drawRect(0, 0, printWidth, printHeight, backPaint); // clear background
		String title = getString(R.string.te_print_title);
		px = textPaint.measureText(title);
		x.drawText(title, (printWidth - px) / 2, yp, textPaint);

		yp += textPaint.getTextSize() + lineSpacing;

        String[][] table = new String[4][];
        String printIdOrName = null;
        // A missing patient record prints "-" for name and age.
        Patient patient = Patient.readFromDb(NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext()), examData.getPatientId());
        if(patient != null)
            printIdOrName = patient.getFirstName();
        else
            printIdOrName = "-";
        table[0] = new String[] {
                getString(R.string.print_title_fio), printIdOrName };
        long birthDay = -1;
        if(patient != null)
            birthDay = patient.getBirthday();
		String age = patient != null ? getAgeString(birthDay, this) : "-";
		table[1] = new String[] { getString(R.string.print_title_age), age };

		DateFormat dateFormat = android.text.format.DateFormat
				.getDateFormat(this);
        String dateCheckup = dateFormat.format(new Date(examData.getDate()));
        table[2] = new String[] { getString(R.string.print_title_checkup_date),
            dateCheckup };
        String ear = null;
		if (examData.getEar() == 0) {
            ear = getString(R.string.print_title_ear_right);
        } else {
            ear = getString(R.string.print_title_ear_left);
		}
        table[3] = new String[] { getString(R.string.print_title_ear), ear };

		yp += drawTable(x, table, textPaint, yp, 0, printWidth) + lineSpacing;

        String title2 = getString(R.string.print_result_title);
        px = textPaint.measureText(title2);
        x.drawText(title2, (printWidth - px) / 2, yp, textPaint);

		yp += textPaint.getTextSize() + lineSpacing;

		int result = examData.getTestResult();
		if (result == 1) {
            title = getString(R.string.te_test_title_passed);
		} else if (result == 0) {
            title = getString(R.string.te_test_title_refer);
		} else {
            title = getString(R.string.te_test_title_too_much_noise);
        }

        px = textPaint.measureText(title);
        x.drawText(title, (printWidth - px) / 2, yp, textPaint);

		yp += textPaint.getTextSize() + lineSpacing;
        table = new String[6][];
        // Same stimulus level as fillExamData, with the +10 offset included.
        double st = 20 * Math.log10(NSMath.Amplitude(examData.getTestData().getStimulCurve())
				/ shapeCorrection
                / (2 * Math.sqrt(2) * 2e-05))
                + 10.0;

		String shiftedStimVol;
        // Without a template shiftHL keeps the value fillExamData set from the stored settings.
        if(checkupTemplate != null)
            shiftHL = checkupTemplate.TEOAE_gain_scale == 1? nHLshift: 0;

        shiftedStimVol = String.format("%2.1f", (st + shiftHL));

		String avaragedCount = String.format("%2.1f", examData
				.getTestData().getSignalStability());
        table[0] = new String[] {
                getString(R.string.print_title_teoae_stim_volume),
                shiftedStimVol };
        table[1] = new String[] { getString(R.string.print_title_stability),
            avaragedCount };
        // −1000, the floor stopProcess applies, prints as "-".
        avaragedCount = examData.getTestData().getABAverage() == -1000 ? "-" :
                String.format("%2.1f", examData.getTestData().getABAverage());
        table[2] = new String[] { getString(R.string.print_title_a_and_b),
            avaragedCount };
        avaragedCount = String.format("%2.1f", examData.getTestData()
            .getNoise());
        table[3] = new String[] { getString(R.string.print_title_a_minus_b),
            avaragedCount };

		// уровень шума и корреляция
		int noiseLvl = examData.getTestSettings().getNoiseLevel();
		// A noise level of 0 prints as "-".
		String noiseLvlStr = noiseLvl != 0 ? String.valueOf(noiseLvl) : "-";
		table[4] = new String[] { getString(R.string.teoae_print_noise_level),
            noiseLvlStr };

        double reproducibility = examData.getTestData()
            .getReproducibility();
        String corrStr = reproducibility != 0 ? String.format("%2.2f",
            reproducibility) : "-";
		// A stored reproducibility of 0 is replaced by the correlation of the filtered stored
		// curves.
		if (reproducibility == 0) {
			double[] filtered_dataA = new double[examData.getTestData()
					.getSignalCurveA().length
					- NasFiltersCoeff.BP_05_50_FS46875.length + 1];
			kih_filter.DoFilter(examData.getTestData().getSignalCurveA(), 0,
					signalCurveLen, filtered_dataA);
			double[] filtered_dataB = new double[examData.getTestData()
					.getSignalCurveB().length
					- NasFiltersCoeff.BP_05_50_FS46875.length + 1];
			kih_filter.DoFilter(examData.getTestData().getSignalCurveB(), 0,
					signalCurveLen, filtered_dataB);

			corrStr = String.format("%2.2f",
					NSMath.Correlation(filtered_dataA, filtered_dataB));
		}

		table[5] = new String[] { getString(R.string.teoae_print_correlation),
            corrStr };

		yp += drawTable(x, table, textPaint, yp, 0, printWidth) + lineSpacing;

        table = new String[TEOAE_number_of_bands + 1][];
        table[0] = new String[3];
        table[0][0] = getString(R.string.print_title_th_freq_number);
        table[0][1] = getString(R.string.print_title_th_signal_to_noise);
        table[0][2] = getString(R.string.print_title_th_teoae);

		for (int i = 0; i < TEOAE_number_of_bands; i++) {
            table[i + 1] = new String[3];

            table[i + 1][0] = String.format("%2.1f", TEOAE_Frequencies[i]);
            table[i + 1][1] = String.format("%2.1f",
                examData.getTestData().getSNR()[i]);
			table[i + 1][2] = String.format("%s",
					examData.getTestData().getPass_flags()[i] ? "*" : " ");
		}

		yp += drawTable(x, table, textPaint, yp, 0, printWidth) + lineSpacing;

        // stim signal

        if (reportType == 1) {
            String title3;
            String sTitle;

            title3 = getString(R.string.print_title_stimulus);
            px = textPaint.measureText(title3);
			x.drawText(title3, (printWidth - px) / 2, yp, textPaint);

			yp += textPaint.getTextSize() + lineSpacing;
            BaseChart chart = new BaseChart(this);
			// Laying the chart out gives it a size without a parent view, half the print width and
			// square, so it can be drawn into an offscreen bitmap.
			chart.layout(0, yp, printWidth / 2, (int) (printWidth / 2f) + yp);
			double[] curve1 = examData.getTestData().getStimulCurve();
            double minY = NSMath.MinArray(curve1);
            double maxY = NSMath.MaxArray(curve1);
            chart.getBottomAxis().setMinMax(0, curve1.length);
            chart.getBottomAxis().setVisible(false);
            chart.getLeftAxis().setMinMax((float) minY, (float) maxY);
            chart.getLeftAxis().setVisible(false);
            chart.setBackColor(WhiteColor);
            chart.setAxesColor(BlackColor);
            chart.setDrawGrid(false);
            chart.setRightMargin(0);
            ChartSeries series = new ChartSeries();
            series.setColor(BlackColor);
            series.setStrokeWidth(1.f);
            for (int i = 0; i < curve1.length; i++) {
                series.addPoint(new ChartPoint(i, (float) curve1[i]));
            }
            chart.addSeries(series);
			// Each chart is drawn into its own bitmap over a white rectangle and then pasted into
			// the report; x is pointed back at bmp afterwards.
			Bitmap chartImage = Bitmap.createBitmap(chart.getWidth(),
					chart.getHeight(), Bitmap.Config.ARGB_8888);
			x = new Canvas(chartImage);
            x.drawRect(0, 0, chart.getWidth(), chart.getHeight(), backPaint);
            chart.draw(x);
            x = new Canvas(bmp);
			x.drawBitmap(chartImage, 0, yp, null);

			// spectrum
			int[] source = new int[curve1.length];
			// The stored stimulus is divided by the API's microphone scale back to raw units, then
			// each bin up to 5000·N/rate gets 2·√(magnitude)/N.
			for (int i = 0; i < source.length; i++) {
				source[i] = (int) (curve1[i] / NasAPI.getNasAPI()
						.getScaleMicrophone());
			}
			int spectrumLength = (int) (5000.0 * curve1.length / examData.getTestSettings().getSamplingFreq());
			double[] spectrum = new double[spectrumLength];
			for (int i = 0; i < spectrumLength; i++) {
				NSDFT.NSDFT_result res = NSDFT.dft(source, source.length, i);
				spectrum[i] = 2 * Math.sqrt(Math.hypot(res.sinus, res.cosinus))
						/ source.length;
			}
			chart = new BaseChart(this);
			chart.layout(0, yp, printWidth / 2, (int) (printWidth / 2f) + yp);
            minY = NSMath.MinArray(spectrum);
            maxY = NSMath.MaxArray(spectrum);
            chart.getBottomAxis().setMinMax(0, spectrum.length);
            chart.getBottomAxis().setVisible(false);
            chart.getLeftAxis().setMinMax((float) minY, (float) maxY);
            chart.getLeftAxis().setVisible(false);
            chart.setBackColor(WhiteColor);
            chart.setAxesColor(BlackColor);
            chart.setDrawGrid(false);
            chart.setRightMargin(0);
            series = new ChartSeries();
            series.setColor(Color.argb(127, 0, 0, 0));
            series.setStrokeWidth(1.f);
            series.setFill(true);
            series.setHatch(true);
            series.setHatchColor(Color.argb(90, 0, 0, 0));
            for (int i = 0; i < spectrum.length; i++) {
                series.addPoint(new ChartPoint(i, (float) spectrum[i]));
            }
            chart.addSeries(series);
			chartImage = Bitmap.createBitmap(chart.getWidth(),
					chart.getHeight(), Bitmap.Config.ARGB_8888);
			x = new Canvas(chartImage);
            x.drawRect(0, 0, chart.getWidth(), chart.getHeight(), backPaint);
            chart.draw(x);
			x.drawLine(5, chart.getHeight() - 5, chart.getWidth() - 5,
					chart.getHeight() - 5, textPaint);
			x = new Canvas(bmp);
			x.drawBitmap(chartImage, printWidth / 2, yp, null);
			// Both half-width charts share one row.
			yp += (int) (printWidth / 2f) + 15;

			// A+B
			sTitle = getString(R.string.print_title_response);
			px = textPaint.measureText(sTitle);
			x.drawText(sTitle, (printWidth - px) / 2, yp, textPaint);
			yp += textPaint.getTextSize() + lineSpacing;

			double[] curveA = examData.getTestData().getSignalCurveA();
			double[] curveB = examData.getTestData().getSignalCurveB();

			double[] filtered_dataA = new double[curveA.length
					- NasFiltersCoeff.BP_05_50_FS46875.length + 1];
			kih_filter.DoFilter(curveA, 0, signalCurveLen, filtered_dataA);
			double[] filtered_dataB = new double[curveB.length
					- NasFiltersCoeff.BP_05_50_FS46875.length + 1];
			kih_filter.DoFilter(curveB, 0, signalCurveLen, filtered_dataB);

			chart = new BaseChart(this);
			chart.layout(0, yp, printWidth, (int) (printWidth / 2f) + yp);
			minY = Math.min(NSMath.MinArray(curveA), NSMath.MinArray(curveB));
			maxY = Math.max(NSMath.MaxArray(curveA), NSMath.MaxArray(curveB));
			// The x range is in pixels because curveToSeries places points at pixel columns.
			chart.getBottomAxis().setMinMax(0, printWidth);
			chart.getBottomAxis().setVisible(false);
			chart.getLeftAxis().setMinMax((float) minY, (float) maxY);
			chart.getLeftAxis().setVisible(false);
			chart.setBackColor(WhiteColor);
			chart.setAxesColor(BlackColor);
			chart.setDrawGrid(false);
			chart.setRightMargin(0);
			series = new ChartSeries();
			series.setColor(BlackColor);
			series.setStrokeWidth(1.f);
			ChartSeries series2 = new ChartSeries();
			series2.setColor(BlackColor);
			series2.setStrokeWidth(1.f);
			curveToSeries(filtered_dataA, series, printWidth, printWidth / 2);
			curveToSeries(filtered_dataB, series2, printWidth, printWidth / 2);

			chart.addSeries(series);
			chart.addSeries(series2);
			chartImage = Bitmap.createBitmap(chart.getWidth(),
					chart.getHeight(), Bitmap.Config.ARGB_8888);
			x = new Canvas(chartImage);
			// Clears the anti-alias flag from every paint drawn through this canvas.
			DrawFilter pfd = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, 0);
			x.setDrawFilter(pfd);
			x.drawRect(0, 0, chart.getWidth(), chart.getHeight(), backPaint);
			chart.draw(x);
			x = new Canvas(bmp);
			x.drawBitmap(chartImage, 0, yp, null);
			yp += (int) (printWidth / 2f) + lineSpacing;

            // spectrum
			double[] source_d = new double[filtered_dataA.length];
			// Spectra of the filtered A+B and A−B with the same 2·√(magnitude)/N scale as the
			// stimulus spectrum; the A−B one is drawn hatched.
			for (int i = 0; i < source_d.length; i++) {
				source_d[i] = filtered_dataA[i] + filtered_dataB[i];
			}

			spectrumLength = (int) (5000.0 * source_d.length / examData
					.getTestSettings().getSamplingFreq());
			spectrum = new double[spectrumLength];
			for (int i = 0; i < spectrumLength; i++) {
				NSDFT.NSDFT_result_double res_d = NSDFT.dft(source_d,
						source_d.length, i);
				spectrum[i] = 2
						* Math.sqrt(Math.hypot(res_d.sinus, res_d.cosinus))
                    / source_d.length;
            }

			for (int i = 0; i < source_d.length; i++) {
				source_d[i] = filtered_dataA[i] - filtered_dataB[i];
			}
			spectrumLength = (int) (5000.0 * source_d.length / examData
					.getTestSettings().getSamplingFreq());
			double[] spectrum2 = new double[spectrumLength];
			for (int i = 0; i < spectrumLength; i++) {
				NSDFT.NSDFT_result_double res_d = NSDFT.dft(source_d,
						source_d.length, i);
				spectrum2[i] = 2
						* Math.sqrt(Math.hypot(res_d.sinus, res_d.cosinus))
                    / source_d.length;
            }
            chart = new BaseChart(this);
			chart.layout(0, yp, printWidth, (int) (printWidth / 2f) + yp);
			minY = Math
					.min(NSMath.MinArray(spectrum), NSMath.MinArray(spectrum2));
			maxY = Math
					.max(NSMath.MaxArray(spectrum), NSMath.MaxArray(spectrum2));
			chart.getBottomAxis().setMinMax(0, spectrum.length);
			chart.getBottomAxis().setVisible(false);
			chart.getLeftAxis().setMinMax((float) minY, (float) maxY);
            chart.getLeftAxis().setVisible(false);
            chart.setBackColor(WhiteColor);
            chart.setAxesColor(BlackColor);
            chart.setDrawGrid(false);
            chart.setRightMargin(0);
            series = new ChartSeries();
            series.setColor(BlackColor);
            series.setStrokeWidth(1.f);
            for (int i = 0; i < spectrum.length; i++) {
                series.addPoint(new ChartPoint(i, (float) spectrum[i]));
            }

			ChartSeries series3 = new ChartSeries();
			// Nearly transparent line with a hatched fill.
			series3.setColor(Color.argb(2, 0, 0, 0));
			series3.setStrokeWidth(1.f);
			series3.setFill(true);
			series3.setHatch(true);
			series3.setHatchColor(Color.argb(90, 0, 0, 0));

			for (int i = 0; i < spectrum2.length; i++) {
				series3.addPoint(new ChartPoint(i, (float) spectrum2[i]));
			}

			chart.addSeries(series);
			chart.addSeries(series3);
			chartImage = Bitmap.createBitmap(chart.getWidth(),
					chart.getHeight(), Bitmap.Config.ARGB_8888);
			x = new Canvas(chartImage);
            x.drawRect(0, 0, chart.getWidth(), chart.getHeight(), backPaint);
            chart.draw(x);
			x.drawLine(5, chart.getHeight() - 5, chart.getWidth() - 5,
					chart.getHeight() - 5, textPaint);
            x = new Canvas(bmp);
            x.drawBitmap(chartImage, 0, yp, null);
            yp += (int) (printWidth / 2f) + lineSpacing;
        }

		// Three empty lines of bottom margin before cropping.
		yp += 3 * (textPaint.getTextSize() + lineSpacing);

        // cut Bitmap
		bmp = Bitmap.createBitmap(bmp, 0, 0, printWidth, yp);
        // toPrint keeps the cropped image for PrintDialog.
        toPrint = bmp;
		return bmp;
    }

    /**
     * Stops the device and watcher before finishing, whether or not a test ran.
     */
    private void close() {
        stopDeviceAndWatcher();
        finish();
    }

    /**
     * Only a running test is stopped here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(testRun)
            stopDeviceAndWatcher();
    }

    /**
     * Recolours axes, series and any per-point colours, then redraws; stopProcess uses it to grey
     * the final waveform.
     */
    private void makeChartGray(BaseChart chart, int color) {
        chart.setAxesColor(color);
        for (int i = 0; i < chart.getSeriesCount(); i++) {
            ChartSeries series = chart.getSeries(i);
            series.setColor(color);
            if (series.isIndividualPointColor()) {
                for (int j = 0; j < series.getCount(); j++) {
                    series.getPoint(j).setColor(color);
                }
            }
        }
        chart.invalidate();
    }

	/**
	 * Starts true so the save button does nothing before the first start; only startTEOAEtest
	 * clears it.
	 */
	private boolean restartInProgress = true;

	Handler h1 = new Handler();
}
