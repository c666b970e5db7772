/*
 * Runs a seal check for TEOAE measurement. It opens the device, streams stimulus epochs through a
 * receiveBuffer callback and sorts them into alternating sets of four, an A set and then a B set.
 * Each finished set goes to doCalculations4, which judges how stable the three later stimuli are
 * and how fast the first one rings down. After every B set, if the chart has been redrawn,
 * doCalculations8 derives noise, volume and a spectral seal ratio into seal_check. When seal_check
 * is true or the count passes max_stimuli_count, stopProcess posts to the main-thread handler,
 * which starts a tone check in DPCalibrationActivity or offers a retry; results go back as intent
 * extras.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import caltano.nas.api.inThreadCallback;

import ru.caltano.charts.BaseChart;
import ru.caltano.charts.ChartPoint;
import ru.caltano.charts.ChartSeries;
import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nsmath.NSDFT;
import ru.caltano.nsmath.NSKIHFilters;
import ru.caltano.nsmath.NSMath;

/**
 * Activity which is intended to test if seal process was sufficient to make 
 * TEOAE measurements or not
 *
 */


public class SealControlActivity extends Activity {
        public static final String SEAL_CONTROL_PASSED = "SEAL_ACTIVITY_SEAL_PASSED";
        public static final String NOISE_TRESHOLD = "NOISE_THRESHOLD";
        public static final String HARDWARE_GAIN = "HARDWARE_GAIN";
        public static final String REQUIRED_GAIN = "REQUIRED_GAIN";

	/**
	 * Epoch period in milliseconds. epochLen truncates sampleFreq*period/1000 toward zero; for
	 * example, 30000 Hz gives 454.54 and so 454 samples. These initializers call NasAdapter when
	 * the activity object is constructed.
	 */
	private final double period = 15.151515151515152;
	private final int epochLen = (int)(NasAdapter.
	    getNasOAEInterface().getSampleFreq()*period/1000); 	    
	private final int stimLen = (int)(NasAdapter.
	    getNasOAEInterface().getSampleFreq()*0.003);

	private final int ringToneHead = (int)(NasAdapter.
	    getNasOAEInterface().getSampleFreq()*0.0017);
	private final int ringToneTail = (int)(NasAdapter.
	    getNasOAEInterface().getSampleFreq()*0.003);
	/**
	 * Used in doCalculations4: the head/tail amplitude ratio must be strictly greater than this. A
	 * head of 100 and a tail of 20 gives 5 and passes; a tail of 25 gives exactly 4 and fails.
	 */
	private final double ringToneThreshold = 4.0; //ring tone head should be at least 4 times larger than tail

	private long[] mainBuffer=new long[epochLen];
	private float[] displayBuffer=new float[epochLen];

        /**
         * One filtered array per epoch 1..3 of a set, filled by kih_filter over the first stimLen
         * samples. The reference copies hold the previous set's values.
         */
        private double[][] currentFilteredStim;
        private double[][] referenceFilteredStim;
        private NSKIHFilters kih_filter;
        private double[] signalCurveA;
        private double[] signalCurveB;
        private double[] diffCurve;
        private double[] diffCurveF;
        /**
         * stimulus is rewritten after every set. stimulus_to_display is the snapshot drawn by
         * updateCurves, so a later set cannot change the curve while it is being drawn.
         */
        private int[] stimulus_to_display;
        private int[] stimulus;
        /**
         * Count of accepted epochs in the current run. Position stim_count%8 in 0..3 fills A slots
         * and 4..7 fills B slots; stim_count%4 picks the slot.
         */
        private int stim_count;
        private float scaleADC;
        /**
         * seal_control_passed is set by doCalculations4 and feeds seal_check, which
         * doCalculations8 sets. stopProcess then reads seal_check to choose between the tone check
         * and the retry dialog.
         */
        private boolean seal_control_passed = false;
        private boolean seal_check = false;
        /**
         * Created with the activity, so posted runnables run on the main thread, where the views
         * can be touched.
         */
        final Handler mHandler = new Handler();	
	/**
	 * Each element of a_buffer and b_buffer holds the sum of the four epochs of a set, taken from
	 * index stimLen onward.
	 */
	private int[] a_buffer;
	private int[] b_buffer;
	private int[] diff_buffer;
        /**
         * Four epoch slots per set, allocated by prepareBuffers and overwritten in place on each
         * cycle.
         */
        private int[][]a_buffers;
        private int[][]b_buffers;
        /**
         * Lets the back button stop the stream and finish only once.
         */
        private boolean alreadyPressed;
        /**
         * True only when the starting intent carried REQUIRED_GAIN; hardwareGain is then computed
         * in doCalculations8 and returned.
         */
        private boolean needCalcHardwareGain;
        private double requiredGain;
        private double hardwareGain;

        // LED mode while measuring
        private static final int LED_BLINKING_YELLOW = 7;

        // tone checkup
        private static final int TONE_CHECK = 0;

        //stimulus amplitude
        private static final int amplitude1=
          NasAdapter.getNasOAEInterface().getSealGain();
	
	/**
	 * The volume bar shows volume+10 on a 0..40 scale. Its splitters at 5 and 30 therefore mark
	 * volumes of -5 and 20, the limits used by seal_check.
	 */
	private final int volumePbShift = 10;
	private final int volumePbRange = 40;

        //noise threshold
        private static double TEOAENoiseThreshold = 50;
        
        private static final double current_k_threshold=0.8;

	//calibration constant for volume
	private static final double volume_K 
	  = NasAdapter.getNasOAEInterface().getVolume_K();
	/**
	 * Calibrated volume from doCalculations8. The progress bar in updateCurves also reads it.
	 */
	double volume;

	/**
	 * True once updateCurves has consumed the last snapshot. The callback posts a new update only
	 * then, so at most one is pending, and doCalculations8 is skipped while one is pending.
	 */
	private boolean curvesIsUpdated = true;
	/**
	 * seal_ratio_logarithmic must be strictly above this. A ratio of exactly -20 dB fails.
	 */
	private static final double SEAL_CHECK_DIFF = -20.0;

	//maximum number of stimuli before the check is stopped
	private static final int max_stimuli_count=336;

        /**
         * Coefficients passed to kih_filter.SetKIHArray in prepareBuffers. The same filter runs on
         * the stimulus windows and on the A-B difference curve.
         */
        private static final double[] kih_array= {  
        -0.003730484785581717, -0.00939827704795558, -0.01788473974407737,
         -0.027363204752873013, -0.03524575356845201, -0.03894619218473901, 
         -0.037028735235080115, -0.029924980629534467, -0.019809625145148592, 
         -0.00969732478769522, -0.0022524589611777283, 0.001059225227125605, 
         0.0001275105622245874, -0.0042146872124096905, -0.010704127177752085,
         -0.017837846895188816, -0.023745850988244475, -0.02618873660075606,
         -0.023196303228841936, -0.014376081628352182, -0.002199448981913764, 
         0.00787838596307578, 0.009274698709470893, -0.00219617843586272,
         -0.0247410593138507, -0.04919444122032914,  -0.06135911313659217, 
         -0.047834676772994716, -0.0029299581299080434, 0.06678800518021297,
         0.14310413785420603, 0.20233115456085965, 0.22464080241093998,
         0.20233115456085965, 0.14310413785420603, 0.06678800518021297,
         -0.0029299581299080434, -0.047834676772994716, -0.06135911313659217,
         -0.04919444122032914, -0.0247410593138507, -0.00219617843586272,
         0.009274698709470893, 0.00787838596307578 , -0.002199448981913764,
         -0.014376081628352182, -0.023196303228841936, -0.02618873660075606,
         -0.023745850988244475, -0.017837846895188816, -0.010704127177752085,
         -0.0042146872124096905, 0.0001275105622245874, 0.001059225227125605,
         -0.0022524589611777283, -0.00969732478769522, -0.019809625145148592,
         -0.029924980629534467, -0.037028735235080115, -0.03894619218473901,
         -0.03524575356845201, -0.027363204752873013, -0.01788473974407737,
         -0.00939827704795558, -0.003730484785581717  
          };

	        
    /**
     * Noise level on the NSMath.Logarithmic scale. It is compared with TEOAENoiseThreshold and
     * shown on the noise bar.
     */
    double noise;
    
    private CheckupTemplate checkupTemplate;


    /**
     * Set when stopProcess has been posted, so the callback, which keeps firing until
     * stopInThread, posts it only once per run.
     */
    private boolean stopped;
    private int averagesNum;

    /**
     * Called at the start of each run, so a retry starts with empty slots and null filter outputs.
     * The first DoFilter call then allocates each currentFilteredStim entry, and doCalculations4
     * allocates the references.
     */
    private void prepareBuffers(){
      a_buffers = new int [4][];
      b_buffers = new int [4][];

      for (int i=0; i<4; i++)
      {
        a_buffers[i] = new int [epochLen];
        b_buffers[i] = new int [epochLen];
      }
      

      a_buffer = new int[epochLen-stimLen];
      b_buffer = new int[epochLen-stimLen];
      diff_buffer = new int[epochLen-stimLen];
      currentFilteredStim = new double[3][];
      referenceFilteredStim = new double[3][];
      kih_filter = new NSKIHFilters();
      kih_filter.SetKIHArray(kih_array);
      signalCurveA = new double[epochLen-stimLen];
      signalCurveB = new double[epochLen-stimLen];
      diffCurve = new double[epochLen-stimLen];
      stimulus = new int[stimLen];
      stimulus_to_display = new int[stimLen];
      stim_count = 0;
    }    

        /** Called when the activity is first created. */
        @Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
    		ConfigurationUtils.setScreenOrientation(this);
                // requestWindowFeature must come before setContentView; Android throws if a window
                // feature is requested after content is set.
                requestWindowFeature(Window.FEATURE_NO_TITLE); //убираем заголовок формы
                setContentView(R.layout.ototest);

                alreadyPressed = false;
                
                Button back = ((Button)findViewById(R.id.buttonTEback));
                // Stays disabled until startSealControlTask.onPostExecute, that is, until the
                // device is open and the stream has started.
                back.setEnabled(false);
                back.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View arg0) {
                                if (!alreadyPressed){
                                        alreadyPressed = true;
                                        NasAdapter.getNasCommonInterface().stopInThread();
                                        NasAdapter.getNasOAEInterface().stopIN();
                                        Intent data = new Intent (SealControlActivity.this,
                                            SealControlActivity.class);
                                        // A cancelled check reports a hardware gain of 0 when one
                                        // was requested.
                                        if (needCalcHardwareGain)
                                          data.putExtra(HARDWARE_GAIN, 0);
                                        data.putExtra(SEAL_CONTROL_PASSED, false);
                                        setResult(Activity.RESULT_OK, data);
                                        doFinish();
                                }
                        }
        	});
                
                Arrays.fill(mainBuffer,0L);
                checkupTemplate = (CheckupTemplate) getIntent().getSerializableExtra("NASCREEN_CHECKUP_TEMPLATE");
                // get conversion value
                scaleADC = (float) NasAdapter.getNasOAEInterface().getScaleMicrophone();
                // TEOAENoiseThreshold is static, so a value read here stays for later instances in
                // the same process when the extra is absent.
                needCalcHardwareGain = getIntent().hasExtra(REQUIRED_GAIN);
                if(needCalcHardwareGain) requiredGain = getIntent().getDoubleExtra(REQUIRED_GAIN, 0.0);
	        if(getIntent().hasExtra(NOISE_TRESHOLD))
	        	TEOAENoiseThreshold = getIntent().getIntExtra(NOISE_TRESHOLD, 50);
	        
                BaseChart chart = (BaseChart)findViewById(R.id.baseChart);
                // Temporary ranges; updateCurves resets the left axis to plus or minus the
                // stimulus amplitude on each redraw.
                chart.getBottomAxis().setMinMax(0, stimLen);
                chart.getLeftAxis().setMinMax(-1/(scaleADC*5f), 1/(scaleADC*5f));
                chart.getLeftAxis().setVisible(false);
                chart.getBottomAxis().setVisible(false);
                chart.setBackColor(getResources().getColor(R.color.chartBackgroundColor));

                ColouredProgress pb = (ColouredProgress) findViewById(R.id.progressBarNoise);
                // With the default threshold of 50 the bar runs to 60, with green below the
                // splitter at 50 and red above it.
                pb.setMax((int)(TEOAENoiseThreshold+10));
                pb.setProgress(30);
                pb.setSplitter((int)TEOAENoiseThreshold);
                pb.setSplitterColor(getResources().getColor(R.color.splitterColor));
                pb.setLeftColor(getResources().getColor(R.color.chartGreen));
                pb.setRightColor(Color.RED);

                ColouredProgress pb1 = (ColouredProgress) findViewById(R.id.progressBarVolume);
                // Red marks volumes below the first splitter and green marks those above it; see
                // volumePbShift for how values map onto the bar.
                pb1.setMax(volumePbRange);
                pb1.setProgress(0);
                pb1.setSplitter(5);
		pb1.setSecondarySplitter(30);
                pb1.setSplitterColor(getResources().getColor(R.color.splitterColor));
                pb1.setLeftColor(Color.RED);
                pb1.setRightColor(getResources().getColor(R.color.chartGreen));
                
                new startSealControlTask().execute();
        }
        
        /**
         * Closes the device before finishing, so every exit path that ends here releases it.
         */
        private void doFinish()
        {
                NasAdapter.getNasCommonInterface().closeDevice();
                new stopSealControlTask().execute();
        }
        
        /**
         * Runs startSealControl off the main thread. onPostExecute then enables the back button on
         * the main thread.
         */
        private class startSealControlTask extends AsyncTask<Void, Void, Void>
        {

                @Override
                protected Void doInBackground(Void... params) {
    		        startSealControl();
    		        return null;
                }
                @Override
                protected void onPostExecute(Void result)
                {
                        ((Button)findViewById(R.id.buttonTEback)).setEnabled(true);
                }
                
        }

        /**
         * Opens the device, starts the stimulation and receives the buffers
         */
        private void startSealControl(){
        	textView = (TextView) findViewById (R.id.textView1); 
		// A retry from the dialog comes back here, so every per-run flag and counter is reset
		// before new buffers arrive.
		stim_count = 0;
		stopped = false;
		curvesIsUpdated = true;
		seal_check = false;
		seal_control_passed = false;
		averagesNum=0;
		prepareBuffers();
                
                NasAdapter.getNasCommonInterface().openDevice();
        	NasAdapter.getNasOAEInterface().setTEOAEStimul(amplitude1);
        	NasAdapter.getNasOAEInterface().setEpocha(epochLen);
        	// Unlike epochLen, the period in samples is not truncated. At 30000 Hz it is 454.545
        	// samples while each epoch keeps 454.
        	NasAdapter.getNasOAEInterface().setPeriod(period*NasAdapter.
        	    getNasOAEInterface().getSampleFreq()/1000);
        	NasAdapter.getNasOAEInterface().startMicroIN();
        	NasAdapter.getNasCommonInterface().setLED(LED_BLINKING_YELLOW);
        		        
                // Order matters: the stimulus, epoch length and period are configured and input is
                // started before the callback begins delivering buffers.
                NasAdapter.getNasCommonInterface()
                  .startInThread(new inThreadCallback() {
                        
                        public void receiveBuffer(int[] buffer, long sampleCount, int nstim, int stimType) {
                                // Each group of four epochs must begin with a buffer whose status
                                // has (stimType&3)==1. At a group boundary any other buffer is
                                // dropped, so collection waits for the next group start.
                                if (((stim_count%4)==0)&&((stimType&3)!=1)){
                                return;
                                }
                                // A group-start buffer in the middle of a set rounds stim_count
                                // down to a multiple of 8; for example, 6 becomes 0 and 13 becomes
                                // 8. The buffer itself is dropped. Because stim_count%4 is then 0,
                                // the next accepted buffer must again be a group start.
                                if (((stim_count%4)!=0)&&((stimType&3)==1)){
                                stim_count = stim_count/8*8;
                                return;
                                }
                                int[] curr_buffer;
                                if ((stim_count%8)<4) curr_buffer=a_buffers[stim_count%4];
                                else curr_buffer=b_buffers[stim_count%4];
                                for (int i=0;i<epochLen;i++){
                                        // Only the first sampleCount samples are copied. If
                                        // sampleCount < epochLen, the rest of the slot keeps
                                        // samples from an earlier epoch.
                                        if (i>=sampleCount) break;
                                        curr_buffer[i]=buffer[i];
                                }
                                stim_count++;
                                // stim_count 4 (mod 8) means an A set just finished and 0 (mod 8)
                                // means a B set did. Each set gets its own doCalculations4 pass.
                                if (stim_count%4==0) doCalculations4(stim_count%8 == 4? a_buffers : b_buffers); 
                                // Runs only after the B set and only if the last redraw is done.
                                // Cycles that end while an update is pending leave noise, volume
                                // and seal_check unchanged.
                                if (stim_count%8==0&&(curvesIsUpdated)) {
                                   doCalculations8();
                                   System.arraycopy(stimulus, 0, stimulus_to_display,0,stimLen);
                                   curvesIsUpdated = false;
                                   mHandler.post(updateCurves); 
                                }
                                // Stops on a passing seal_check, or after the count exceeds 336,
                                // that is, on the 337th accepted epoch. A stop because of the
                                // count reaches stopProcess with seal_check false and so shows the
                                // failure dialog.
                                if ((seal_check || stim_count > max_stimuli_count)&&
                                    (!stopped))
                                {
                                 stopped = true;
                                 mHandler.post(stopProcess);
                                 
                                }
                        }
                        public void postFunction() {       
                        }
                        
                });
		
        }
        
    /**
     * Assigned in startSealControl. It shows the progress percentage and the SEAL OK / SEAL BAD
     * text.
     */
    TextView textView;

    /**
     * <pre> Perform calculations after each four stimuli
     * are received. These include:
     * <ul>
     * <li> Calculation of average stimulus (average of 3 corresponding stimuli)
     * <li> Filtering of the received stimuli
     * <li> Calculation of seal ratio based on the stimulus amplitudes
     * <li> Calculation of ringtone seal control
     * <li> Replacement of references with current stimuli
     * </ul>
     */
    private void doCalculations4(int[][] buffers){

  
   	//Calculate average stimulus from three averages
        int i;
        // Slot 0 is the group-start epoch and is used only for the ringtone test. The stimulus is
        // the integer mean of slots 1..3, truncated toward zero.
        for (i=0;i<stimLen;i++)
        {
          stimulus[i] = ((buffers[1][i]
                  +buffers[2][i]+buffers[3][i])/3);
        }
	 
       for (i=0; i<3; i++) {
         //Filtering of average stimuli
         if (currentFilteredStim[i]==null)
           currentFilteredStim[i]=kih_filter.DoFilter(buffers[i+1], 0, stimLen);
         else kih_filter.DoFilter(buffers[i+1], 0, stimLen, currentFilteredStim[i]);
       }

     double korr1=NSMath.Correlation(currentFilteredStim[0], currentFilteredStim[1]);
     double korr2=NSMath.Correlation(currentFilteredStim[1], currentFilteredStim[2]);
     double korr3=NSMath.Correlation(currentFilteredStim[2], currentFilteredStim[0]);
     double minCorr=NSMath.Min3(korr1,korr2,korr3);
     // The first finished set only seeds the references and makes no decision, so
     // seal_control_passed stays false until at least the second set.
     if (stim_count==4)//first corresponding averages is reference
     {
         for (i=0;i<3;i++)
         {
           referenceFilteredStim[i]=new double [currentFilteredStim[i].length];
           System.arraycopy(currentFilteredStim[i], 0, referenceFilteredStim[i], 0, currentFilteredStim[i].length);
         }
     }
     else {
                double corr;
                corr=NSMath.Correlation(referenceFilteredStim[0], currentFilteredStim[0]);
                corr=NSMath.Correlation(referenceFilteredStim[1], currentFilteredStim[1]);
                corr=NSMath.Correlation(referenceFilteredStim[2], currentFilteredStim[2]);
               	
                for (i=0;i<3;i++)
                {
                   	System.arraycopy(currentFilteredStim[i], 0, referenceFilteredStim[i], 0, 
                		           currentFilteredStim[i].length);
                }

                int amp_head = NSMath.Amplitude(buffers[0], 0, ringToneHead);
                int amp_tail = NSMath.Amplitude(buffers[0], ringToneHead+1, ringToneTail);

                // When the tail amplitude is 0 the ratio is not computed and the ringtone test
                // passes.
                boolean ringtone_ok=true;
                if (amp_tail>0) {
                  ringtone_ok = ((double)amp_head)/amp_tail > ringToneThreshold;
                }
                
                int ampl1 = NSMath.Amplitude(buffers[1]);
                int ampl2 = NSMath.Amplitude(buffers[2]);
                int ampl3 = NSMath.Amplitude(buffers[3]);
                //Calculate seal ratio and seal ringtone control
                double seal_ratio_control = 3.0*NSMath.Max3(
                   Math.abs(ampl1-ampl2),Math.abs(ampl2-ampl3),Math.abs(ampl3-ampl1))/(ampl1+ampl2+ampl3);
                seal_ratio_control = 1+seal_ratio_control;
                double seal_ratio_control_logarithmic = 20*Math.log10(seal_ratio_control); 
                if ((seal_ratio_control_logarithmic < 2.0)&&(ringtone_ok)) seal_control_passed=true;
                else seal_control_passed=false;

         }
         // After every set the references hold this set's filtered stimuli, so the next set is
         // compared with this one.
         for (i=0;i<3;i++){
        	 System.arraycopy(currentFilteredStim[i], 0, referenceFilteredStim[i], 0, 
	           currentFilteredStim[i].length);
         }
    }
    /**
     * Perform calculations after each eight stimuli
     * are received. These include:
     * <ul>
     * <li> Calculation of average curve for each channel (A and B - see TEOAE literature)
     * <li> Filtering of the difference curve
     * <li> Calculation of the noise level
     * <li> Calculation of seal ratio based on DFT (note that epoch must contain integer number of
     *      periods)
     * <li> Calculation of the volume and the seal check result
     * </ul>
     */	

   private void doCalculations8(){

	//Calculate average A and B curves from a_buffers and b_buffers
           System.arraycopy(a_buffers[0], stimLen, a_buffer, 0, epochLen-stimLen);
           for (int i=1;i<4;i++)
             for (int j=stimLen;j<epochLen;j++){
                a_buffer[j-stimLen]=a_buffer[j-stimLen]+a_buffers[i][j];
             }
           System.arraycopy(b_buffers[0], stimLen, b_buffer, 0, epochLen-stimLen);
           for (int i=1;i<4;i++)
             for (int j=stimLen;j<epochLen;j++)
               b_buffer[j-stimLen]=b_buffer[j-stimLen]+b_buffers[i][j];
           
           for (int j=0;j<epochLen-stimLen;j++){
        	   // Subtracting the B sum from the A sum cancels what both sets share and leaves the
        	   // part taken as noise. It is scaled to microphone units with scaleADC.
        	   diffCurve[j]=(double)((a_buffer[j]-b_buffer[j]))*scaleADC;
           }
         
           diffCurveF = kih_filter.DoFilter(diffCurve);
           noise = NSMath.GetRMS(diffCurveF, true);
           //noise level on logarithmic scale
           noise = NSMath.Logarithmic(noise);

           
           //calculate seal ratio based on ratio of spectral components 2 and 5
          NSDFT.NSDFT_result res1=new NSDFT.NSDFT_result();
          // seal_ratio_logarithmic is 20*log10(|X2|/|X5|). With |X2| = 10 and |X5| = 100 it is -20
          // dB, which fails the strict > -20 test. A zero |X2| gives minus infinity and fails; a
          // zero |X5| gives plus infinity, which is clamped to 0.
          res1 = NSDFT.dft(stimulus,stimLen,2);
          NSDFT.NSDFT_result res2=new NSDFT.NSDFT_result();
          res2 = NSDFT.dft(stimulus,stimLen,5);
          double seal_ratio_logarithmic = 20*(Math.log10(Math.sqrt((double)res1.sinus*res1.sinus
                  +(double)res1.cosinus*res1.cosinus))
                  -Math.log10(Math.sqrt((double)res2.sinus*res2.sinus+(double)res2.cosinus*res2.cosinus)));
          if (seal_ratio_logarithmic>0) {
        	  seal_ratio_logarithmic=0;
          }
          

          volume = NSMath.Amplitude(stimulus);
          volume*=scaleADC;
          volume = NSMath.Logarithmic(volume);
          if (needCalcHardwareGain) {
            // With a requiredGain of 10, amplitude1 of 80 and a measured level of 75, delta is 5
            // and hardwareGain is 10+5+3.52 = 18.52.
            double delta = amplitude1-volume;
            hardwareGain = requiredGain+delta+20*Math.log10(1.5) ;// 1.5 times = +3.5 dB 
          }
          volume=volume_K+amplitude1-volume; 
          // Because the seal ratio is at most 0, subtracting it raises the volume by its size. For
          // example, a base of 2 with a ratio of -3 gives 5.
          volume = volume - seal_ratio_logarithmic;

           // Every condition must hold on the same cycle. seal_control_passed comes from the set
           // that just finished, which is the B set.
           seal_check = (volume>-5.1)&&(volume<20.0)&&(noise < TEOAENoiseThreshold)&&(seal_control_passed)
                      &&(seal_ratio_logarithmic > SEAL_CHECK_DIFF);
   }
   
   /**
    * The failed result is set first, so leaving through Cancel or back reports failure. OK stops
    * and closes the stream and then calls startSealControl, which reopens the device and resets
    * all run state.
    */
   private void sealFailedAskForRepeat(){
           textView.setTextColor(Color.RED);
           textView.setText("SEAL BAD");
	   Intent data = new Intent (SealControlActivity.this,
	       SealControlActivity.class);
           data.putExtra(SEAL_CONTROL_PASSED, false);
	   setResult(Activity.RESULT_OK, data);
           AlertDialog.Builder ab = new AlertDialog.Builder(this);
           ab.setMessage(R.string.dlgSealControlNotPassed)
                .setPositiveButton(R.string.ok_button, 
                     new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                         NasAdapter.getNasCommonInterface().stopInThread();
                         // Short pause between stopping the input thread and stopping the OAE
                         // input.
                         try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                         NasAdapter.getNasOAEInterface().stopIN();
                         NasAdapter.getNasCommonInterface().closeDevice();
                         dialog.dismiss();
                         startSealControl();
                     }
                 }
                )
                .setNegativeButton(R.string.cancel_button, 
                   new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                       dialog.dismiss();
                       doFinish();
                   }
               }
                )
           ;
           AlertDialog dlg = ab.create();
           dlg.show();
   }

   /**
    * Finishes the activity with the push-right transition.
    */
   private class stopSealControlTask extends AsyncTask<Void,Void,Void>
   {

           @Override
           protected Void doInBackground(Void... params) {
        	   finish();
        	   overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        	   return null;
           }
           
   }
   
    /**
     * Called by Handler - updates the curves at a rate which is convenient for the eye. 
     */
    final Runnable updateCurves = new Runnable() {

         public void run() {
         ChartSeries chrsSeries = new ChartSeries();

         for (int i=0; i<stimLen; i++) {

                 // Draws only the stimulus window, from the snapshot copied by the callback.
                 ChartPoint pt = new ChartPoint(i, stimulus_to_display[i]);
                 chrsSeries.addPoint(pt);
         }

         chrsSeries.setColor(Color.rgb(35, 170, 226));
         final BaseChart chart = ((BaseChart)findViewById(R.id.baseChart));
         while (chart.getSeriesCount() > 0) chart.removeSeries(0);

         int ampl = NSMath.Amplitude(stimulus_to_display);
         chart.getLeftAxis()
            .setMinMax(-ampl, ampl);
         chart.getLeftAxis().setForcedStep(((float)ampl)/2);
          
         ChartSeries ringToneArea = new ChartSeries();
         ringToneArea.setColor(Color.LTGRAY);
         PointF pos1 = new PointF();
         PointF pos2 = new PointF();
         chart.getPixelCoords(0,0,pos1);
         chart.getPixelCoords(0,(float)(ampl/4.0),pos2);
         // The stroke width is the pixel height of ampl/4. The band spans x from ringToneHead to
         // ringToneTail, the windows used by the ringtone test.
         ringToneArea.setStrokeWidth((int)(pos1.y-pos2.y));
         ringToneArea.addPoint(new ChartPoint(ringToneHead, 0));
         ringToneArea.addPoint(new ChartPoint(ringToneTail, 0));
         chart.addSeries(ringToneArea);
         chart.addSeries(chrsSeries);
         
         // Progress against max_stimuli_count; for example, 168 accepted epochs shows 50%.
         textView.setText(String.format("%d%%",
                  (int)(((float)stim_count/max_stimuli_count)*100)));
         
         ColouredProgress pb = (ColouredProgress) findViewById(R.id.progressBarNoise);
         pb.setProgress((int)noise);
         ColouredProgress pb1 = (ColouredProgress) findViewById(R.id.progressBarVolume);
	 pb1.setProgress((int)volume + volumePbShift);
         // Allows the callback to take and post the next snapshot.
         curvesIsUpdated = true;
         } 
 };
 
    /**
     * After recording is over, stop process and leave
     */
 
 final Runnable stopProcess = new Runnable() {
        
        public void run() {
                NasAdapter.getNasCommonInterface().stopInThread();
                NasAdapter.getNasOAEInterface().stopIN();
  				try {
					// Short pause after stopping input before the next stage starts.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                // The device stays open for the tone check; doFinish closes it once
                // onActivityResult settles the outcome.
                if(seal_check){
                	//tone check follows
                	Intent i = new Intent(SealControlActivity.this, DPCalibrationActivity.class);
                	i.putExtra("tone_check_mode", true);
                	startActivityForResult(i, TONE_CHECK);
                }
                else {
                        sealFailedAskForRepeat();
                }
        }
 }; 
 
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          if (requestCode == TONE_CHECK) {
              // No result data from the tone check counts as a cancellation: the activity returns
              // RESULT_CANCELED with the check marked failed.
              if (data == null)
              {
                      Intent outdata = new Intent (this,
                                      SealControlActivity.class);
                      outdata.putExtra(SEAL_CONTROL_PASSED, false);
                      setResult(Activity.RESULT_CANCELED, outdata);
                      doFinish(); 
                      return;
              }
              boolean res = data.getBooleanExtra("tone_check_result", false);
              if(res){
                      Intent i = new Intent (SealControlActivity.this,
                              SealControlActivity.class);
                      // hardwareGain is the value from the last doCalculations8 run, the one that
                      // set seal_check.
                      if (needCalcHardwareGain) 
                        i.putExtra(HARDWARE_GAIN, hardwareGain);

              				textView.setText("SEAL OK");
                      i.putExtra(SEAL_CONTROL_PASSED, true);
                      setResult(Activity.RESULT_OK, i);
                      doFinish();
              }
              else
              {
                      // A failed tone check goes back to the retry dialog instead of finishing.
                      sealFailedAskForRepeat();
              }
          } 
}
  
}
