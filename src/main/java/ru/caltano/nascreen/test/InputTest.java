/*
 * Shows one live input channel on screen. An acquisition callback receives sample buffers and can
 * keep a running average across sweeps. It writes the result into the single curve of a CurveSet
 * drawn by the activity's curve viewer, and posts peak-to-peak and RMS values to two text views.
 * The owning activity must already have its layout set, because the constructor and every buffer
 * look up views by id through it. start registers the callback with the device's input thread, and
 * stop halts that thread.
 */
package ru.caltano.nascreen.test;

import android.app.Activity;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import caltano.nas.api.inThreadCallback;

import ru.caltano.curves.CurveSet;
import ru.caltano.curves.CurveUnits;
import ru.caltano.curves.CurveViewer;
import ru.caltano.curves.MemoryCurve;
import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.R;
import ru.caltano.nsmath.NSMath;

public class InputTest {
	private CurveSet curves;
	private Callback cb = new Callback();
	private float YScale = 0.0003f;
	private TestABRChannel parentActivity;
	
	/**
	 * Read on every buffer; while true, buffers are summed into avarageCurve and the mean is shown
	 * in place of the raw sweep.
	 */
	public boolean Avareging = false;
	
	/**
	 * Running per-sample sums for averaging, with room for 8000 samples; nSweeps counts the
	 * buffers added since the sums were last cleared.
	 */
	private long[] avarageCurve = new long[8000];
	private int nSweeps = 0;
	
	private CurveViewer getCurveViewer() {
        return (CurveViewer)parentActivity.findViewById(R.id.curveViewer1);
    }
	
	private TextView getPkPkText() {
        return (TextView)parentActivity.findViewById(R.id.Ampl_val);
    }
	
	private TextView getRMSText() {
        return (TextView)parentActivity.findViewById(R.id.RMS_val);
    }
	
	/**
	 * US symbols force a dot as the decimal separator whatever the device locale, so 1.234 is
	 * shown as 1.23.
	 */
	private DecimalFormat twoDec = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	
	private void setPkPk(final double value) {
		// The values come from receiveBuffer, so the text view update is posted to the UI thread
		// through runOnUiThread.
		parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getPkPkText().setText(twoDec.format(value));
            }
        });
		
	}
	
	private void setRMS(final double value) {
		parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getRMSText().setText(twoDec.format(value));
            }
        });
		
	}
    
	/**
	 * The cast means the passed activity must be a TestABRChannel; the view lookups below need its
	 * layout already set.
	 */
	public InputTest(Activity pActivity) {
		parentActivity = (TestABRChannel) pActivity;
		prepareCurves();
		
		getCurveViewer().setXSCale(6000f);
		getCurveViewer().setCurvesPerPage(1);
		getCurveViewer().setCurves(curves);
		
	}

	public void start() {
        NasAdapter.getNasCommonInterface().startInThread(cb);
	}

	public void stop() {
		NasAdapter.getNasCommonInterface().stopInThread();
	}
	
	private void prepareCurves() {
	    this.curves = new CurveSet();
	    // Runs once, giving curve index 0 on hardware channel 0, which is the index receiveBuffer
	    // writes to.
	    for (int i = 0; i < 1; i++) {
	    	MemoryCurve c = new MemoryCurve(
	    			0.085,
	        		CurveUnits.Unknown,
	        		46875.0f,
	        		""
	        	);

	    	c.setHardwareChannel(i);
	    	c.setRoundBuffer(false);
	        curves.Add(c);
	    }
	}
	
	class Callback implements inThreadCallback {
      
        @Override      
        public void receiveBuffer(int[] buffer, //buffer with received samples
                       		 	  long nBytes, //length of data
                       		 	  int nstim,   //number of stimul
                       		 	  int StimType //type of stim
                       		 	  ) {
            // Both copies have nBytes entries: buf feeds the curve, and ibuf feeds the integer
            // amplitude and RMS routines.
            float[] buf = new float[(int)nBytes];
            int[] ibuf = new int[(int)nBytes];
            
            if(Avareging) {
            	// The sums are cleared only before the first averaged sweep, while nSweeps is
            	// still 0.
            	if (nSweeps == 0) {
            		for(int i = 0; i < nBytes; i++) {
            			avarageCurve[i] = 0;
            		}
            	}
            	nSweeps++;
            	for(int i = 0; i < nBytes; i++) {
            		avarageCurve[i] += buffer[i];
            		// Long division by nSweeps gives a truncated integer mean, e.g. a sum of 7
            		// over 2 sweeps becomes 3.
            		buf[i] = avarageCurve[i]/nSweeps;
            		ibuf[i]= (int)(avarageCurve[i]/nSweeps);
            	}
            } else {
            	for(int i = 0; i < nBytes; i++) {
            		buf[i] = buffer[i];
            		ibuf[i]= buffer[i];
            	}
            }
            
            curves.getCurve(0).write(buf, 0, null);
            // postInvalidate is used because this callback runs outside the UI thread.
            getCurveViewer().postInvalidate();
            
            // Both readings are raw sample values multiplied by the ABR interface scale and by 1e6
            // before display.
            setPkPk(NSMath.Amplitude(ibuf)*NasAdapter.getNasABRInterface().getScale()*1.0e6);
            setRMS(NSMath.GetRMS(ibuf, true)*NasAdapter.getNasABRInterface().getScale()*1.0e6);
    	} 

    	public void postFunction() {
    	}
		
	}

}
