/*
 * Tests the ABR input channel. It opens the device, configures ABR acquisition and starts an
 * InputTest that draws incoming sweeps and reports their amplitude and RMS. Two spinners set the
 * curve viewer's vertical and horizontal scale from fixed value tables, matched to the spinner
 * entries by position. The back button and onDestroy share the alreadyPressed flag, so the
 * stop-and-close sequence runs at most once. A failed device open sets that flag too, so nothing
 * is closed that was not opened.
 */
package ru.caltano.nascreen.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.Locale;

import caltano.nas.api.ProbeAPI;

import ru.caltano.curves.CurveViewer;
import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.persiandatepicker.util.Farsi;

public class TestABRChannel extends Activity {

    private InputTest inTest;
    private boolean alreadyPressed = false; 
    
    private CurveViewer getCurveViewer() {
        return (CurveViewer)findViewById(R.id.curveViewer1);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("TestABRChannel", "onCreate");
		// Window features have to be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.test_abr_channel);
        
        // Created after setContentView because the InputTest constructor finds the curve viewer by
        // id.
        inTest=new InputTest(this);
        
        Spinner spYScale = (Spinner) findViewById(R.id.testABRchannel_select_Yscale);
        String[] stimulNames = {
        		"0.1 uV/mm",    	
        		"0.2 uV/mm",
        		"0.5 uV/mm",
        		"1 uV/mm",
        		"2 uV/mm",
        		"5 uV/mm"
        };        

        // Same six leading values as stimulNames, in the same order, so Yscales indexes either
        // list; the escaped text is passed through Farsi.Convert when the default language is fa.
        String[] Persian_stimulNames = {
        		"0.1 \u0648\u0644\u062a \u0645\u06cc\u06a9\u0631\u0648 / \u0645\u06cc\u0644\u06cc \u0645\u062a\u0631",
        		"0.2 \u0648\u0644\u062a \u0645\u06cc\u06a9\u0631\u0648 / \u0645\u06cc\u0644\u06cc \u0645\u062a\u0631",
        		"0.5 \u0648\u0644\u062a \u0645\u06cc\u06a9\u0631\u0648 / \u0645\u06cc\u0644\u06cc \u0645\u062a\u0631",
        		"1 \u0648\u0644\u062a \u0645\u06cc\u06a9\u0631\u0648 / \u0645\u06cc\u0644\u06cc \u0645\u062a\u0631",
        		"2 \u0648\u0644\u062a \u0645\u06cc\u06a9\u0631\u0648 / \u0645\u06cc\u0644\u06cc \u0645\u062a\u0631",
        		"5 \u0648\u0644\u062a \u0645\u06cc\u06a9\u0631\u0648 / \u0645\u06cc\u0644\u06cc \u0645\u062a\u0631"
        };
        
        final double[] Yscales = {0.1, 0.2, 0.5, 1, 2, 5};
        
        ArrayAdapter<String> names;
        if (Locale.getDefault().getLanguage().equals(new Locale("fa").getLanguage())) {
        	for(int i = 0; i < Persian_stimulNames.length; i++) {
        		Persian_stimulNames[i] = Farsi.Convert(Persian_stimulNames[i]);
        	}
        	names = new ArrayAdapter<String>(this,
    			android.R.layout.simple_spinner_item, Persian_stimulNames);
        } else {
        	names = new ArrayAdapter<String>(this,
    			android.R.layout.simple_spinner_item, stimulNames);
        }

        names.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item);
        spYScale.setAdapter(names);
        spYScale.setSelection(0);
        spYScale.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	// Vertical scale is the ABR interface scale times 100000 divided by the chosen
            	// value; the first entry divides by 0.1, giving scale times 1000000, and the entry
            	// 1 gives scale times 100000.
            	getCurveViewer().setYScale((float) (NasAdapter.getNasABRInterface().getScale()*100000 / Yscales[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
 
        Spinner spXScale = (Spinner) findViewById(R.id.testABRchannel_select_Xscale);
        names = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.test_abr_x_scales));
           
        names.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item);
        spXScale.setAdapter(names);
        spXScale.setSelection(0);
        // Read by spinner position, so entry i pairs with item i of the test_abr_x_scales string
        // array.
        final double[] xScalesVal = {0.02, 0.05, 0.1, 0.2, 0.5, 1, 2, 5};
        spXScale.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	// Horizontal scale is 1000 divided by the chosen value, e.g. 0.02 gives 50000 and
            	// 1 gives 1000; this replaces the 6000 set in the InputTest constructor once a
            	// selection is reported.
            	getCurveViewer().setXSCale((float) (1000/xScalesVal[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
        
        
        Button back = (Button) findViewById(R.id.buttonTestABRcannelback);
        back.setOnClickListener(new View.OnClickListener() {
            
        	@Override
            public void onClick(View v) {
            	// Keep-screen-on is cleared on every press, even when the shutdown below is
            	// skipped.
            	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            	
            	// Guards against a second press and against onDestroy repeating the stop. The
            	// input thread is stopped first, then the OAE input, and then the device is closed
            	// before the activity finishes.
            	if(!alreadyPressed){
            		alreadyPressed = true;
            		NasAdapter.getNasCommonInterface().stopInThread();
                    NasAdapter.getNasOAEInterface().stopIN();
                    NasAdapter.getNasCommonInterface().closeDevice();
                    
            		TestABRChannel.this.finish();
            	}
            }
        });
        
        Log.i("TestABRChannel", "Try to NasAPI.openDevice()");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int res=NasAdapter.getNasCommonInterface().openDevice();
         
        // A non-zero result counts as failure. alreadyPressed is set so onDestroy does not stop or
        // close a device that never opened, and the early return skips all acquisition setup.
        if(res!=0){
            AlertDialog.Builder bld=new AlertDialog.Builder(this);
            bld.setMessage("Hardware error").setPositiveButton("OK",null).show();
            alreadyPressed = true;
            finish();
            return;
        }
        // The period is 99/1000 of the sample frequency, e.g. a sample frequency of 1000 gives 99.
        NasAdapter.getNasOAEInterface().setPeriod(NasAdapter.getNasOAEInterface().getSampleFreq()*99.0/1000);
        
        // Acquisition is configured and started on the device before inTest.start registers the
        // callback that receives its buffers.
        NasAdapter.getNasABRInterface().setEpocha(4000);
        NasAdapter.getNasABRInterface().setABRStimul(90, 1);
        NasAdapter.getNasABRInterface().startElectroIN();
        
        ProbeAPI.getProbeAPI().setGatesGenerators(57, 0);
        
        inTest.start();
	}
	
	@Override
	protected void onDestroy() {
		// Runs the same shutdown as the back button, but only if that has not already run and was
		// not suppressed by a failed open.
		if(!alreadyPressed){
			alreadyPressed = true;
			NasAdapter.getNasCommonInterface().stopInThread();
			NasAdapter.getNasOAEInterface().stopIN();
			NasAdapter.getNasCommonInterface().closeDevice();
		}
		super.onDestroy();
	}
	
	private void stop() {
		inTest.stop();
		NasAdapter.getNasABRInterface().stopIN();
	}

}
