/*
 * Measures three electrode impedances, shows them colour-coded and returns them to the caller.
 * onResume builds the screen, labels the electrodes from the checkup template and starts a
 * background task that, under mLock, opens the device, waits 300 ms and starts an ImpMesurer whose
 * callback feeds setZ. Each reading is posted to the UI thread, where values below 4 show green,
 * below 10 yellow and otherwise red. OK is enabled only when all three are below 500, and when all
 * three are below 10 the activity ends with RESULT_OK by itself. onPause and the finish path both
 * stop the measurer and close the device.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import caltano.nas.api.ImpMesurer;

import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.db.Exam;

public class TestImpedance extends Activity {
    /**
     * Extra keys for the three doubles placed in the result intent.
     */
    public static final String ZG_VALUE_KEY = "ZG_VALUE";
    public static final String ZM_VALUE_KEY = "ZM_VALUE";
    public static final String ZP_VALUE_KEY = "ZP_VALUE";

    final Handler mHandler = new Handler();
    ImpMesurer Mesurer;
    Resources resources;
    /**
     * Readings below this are coloured green.
     */
    protected static final double GREEN_YELLOW_BORDER = 4;
    /**
     * Readings below this are coloured yellow and others red; when all three are below it the test
     * ends by itself.
     */
    protected static final double YELLOW_RED_BORDER = 10;
    /**
     * At or above this a reading shows the break text and keeps OK disabled.
     */
    protected static final double BREAK_LIMIT = 500;
    TextView valueZm;
    TextView valueZp;
    TextView valueZg;
    TextView labelZp;
    TextView labelZm;
    TextView labelZg;
    /**
     * Written by setZ from the measurer callback and read in posted runnables and in finish;
     * volatile so each reader sees the latest write.
     */
    private volatile double zp;
    private volatile double zm;
    private volatile double zg;
    /**
     * Set by the first press of OK or Cancel, so later presses do nothing.
     */
    private boolean alreadyPressed;
    /**
     * Guards Mesurer and resumed, which the init task, onPause and killImpedance share.
     */
    private Object mLock = new Object();
    /** Set under mLock by onResume and cleared by onPause; the init task starts nothing while it is false. */
    private boolean resumed = false;
    private boolean viewIsSet = false;
    /**
     * Posted by finish, so it runs on the main thread after setResult; it stops the measurer if
     * one is still set, closes the device and finishes the activity.
     */
    private Runnable killImpedance = new Runnable() {
        public void run() {
            Log.d("IMPEDANCE", "calling Mesurer.stop();");
            synchronized (mLock) {
                if (Mesurer != null) {
                    Mesurer.stop();
                    Mesurer = null;
                }
            }
            Log.d("IMPEDANCE", "NasAdapter.getNasCommonInterface().closeDevice();");
            NasAdapter.getNasCommonInterface().closeDevice();
            TestImpedance.this.finish();
        }
    };

    public void onResume() {
        Log.i("IMPEDANCE", "onResume() started");
        super.onResume();
        // The layout is inflated again on every resume, so every view field is looked up anew
        // here.
        setContentView(R.layout.impedance_test);
        // block sleep
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // disable OK
        Button btnOK = (Button) findViewById(R.id.buttonOK);
        btnOK.setEnabled(false);
        // init views
        valueZp = (TextView) findViewById(R.id.valueZp);
        valueZm = (TextView) findViewById(R.id.valueZm);
        valueZg = (TextView) findViewById(R.id.valueZg);
        labelZp = (TextView) findViewById(R.id.textZp);
        labelZm = (TextView) findViewById(R.id.textZm);
        labelZg = (TextView) findViewById(R.id.textZg);

        ImageView abrElectrodes = (ImageView) findViewById(R.id.imageViewABRElectrodes);
        ImageView electrode2 = (ImageView) findViewById(R.id.imageView2);
        ImageView electrode3 = (ImageView) findViewById(R.id.imageView3);

        CheckupTemplate checkupTemplate = (CheckupTemplate) getIntent().getSerializableExtra(
                "NASCREEN_CHECKUP_TEMPLATE");
        if (checkupTemplate != null) {
            Exam.TestType testType =
                    (Exam.TestType) getIntent().getSerializableExtra("testType");
            // An ABR test uses the template's ABR scheme; any other type, or none, uses the AABR
            // scheme.
            int electrodeScheme =
                    testType == Exam.TestType.ABR ?
                            checkupTemplate.ABR_electrode_scheme :
                            checkupTemplate.AABR_electrode_scheme;
            // Schemes 1 and 2 relabel Zm and Zg and swap the picture; other values keep the
            // layout's labels and image, while the two electrode colours are set for any template.
            if (electrodeScheme == 1) {
                labelZm.setText(getResources().getString(R.string.aabr_electrode_right));
                labelZg.setText(getResources().getString(R.string.aabr_electrode_left));
                abrElectrodes.setImageResource(R.drawable.abr_electrodes_1a);
            } else if (electrodeScheme == 2) {
                labelZg.setText(getResources().getString(R.string.aabr_electrode_nape));
                labelZm.setText(getResources().getString(R.string.aabr_electrode_cheek));
                abrElectrodes.setImageResource(R.drawable.abr_electrodes_2a);
            }
            electrode2.setImageResource(R.drawable.red);
            electrode3.setImageResource(R.drawable.blue);
        }
        viewIsSet = true;
        // init Impedance
        synchronized (mLock) {
            resumed = true;
        }
        // A new task starts on every resume; the check inside it stops a second measurer from
        // starting.
        new initImpedanceAsyncTask().execute();
        Log.i("IMPEDANCE", "onResume() finished");
    }

    /**
     * Stops the measurer and closes the device; onResume sets both up again.
     */
    @Override
    protected void onPause() {
        synchronized (mLock) {
            resumed = false;
            if (Mesurer != null) {
                Mesurer.stop();
                Mesurer = null;
                // The device is closed here only when a measurer was set, which happens only after
                // a successful open.
                NasAdapter.getNasCommonInterface().closeDevice();
            }
        }
        super.onPause();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("IMPEDANCE", "onCreate()");
        viewIsSet = false;
        resources = getResources();
        alreadyPressed = false;
    }

    public void onCancel(View view) {
        // Ignored once a button has been pressed or the activity is finishing.
        if (!(alreadyPressed || isFinishing())) {
            alreadyPressed = true;
            // exit
            finish(RESULT_CANCELED);
        }
    }

    public void onOk(View view) {
        if (!(alreadyPressed || isFinishing())) {
            alreadyPressed = true;
            // exit
            finish(RESULT_OK);
        }
    }

    private void finish(int result) {
        Log.d("IMPEDANCE", "finish( " + Integer.toString(result) + " );");
        // close device
        mHandler.post(killImpedance);
        // set result
        Log.d("IMPEDANCE", "creating intent;");
        // The intent holds the three readings as they stand now; setResult runs before the posted
        // killImpedance calls finish, so the caller receives it.
        Intent intent = new Intent();
        intent.putExtra(ZP_VALUE_KEY, zp);
        intent.putExtra(ZM_VALUE_KEY, zm);
        intent.putExtra(ZG_VALUE_KEY, zg);

        Log.d("IMPEDANCE", "setResult(intent);  finish();");
        setResult(result, intent);

        Log.d("IMPEDANCE", "the end!");
    }

    private void updateView() {
        mHandler.post(new Runnable() {
            public void run() {
                Log.d("IMPEDANCE", "updateView()");
                // Each value is coloured by the two borders, e.g. zp 3.2 green, zm 7 yellow, zg
                // 600 red.
                if (zp < GREEN_YELLOW_BORDER)
                    valueZp.setBackgroundResource(R.color.abrElectrodeGreen);
                else if (zp < YELLOW_RED_BORDER)
                    valueZp.setBackgroundResource(R.color.abrElectrodeYellow);
                else
                    valueZp.setBackgroundResource(R.color.abrElectrodeRed);

                if (zm < GREEN_YELLOW_BORDER)
                    valueZm.setBackgroundResource(R.color.abrElectrodeGreen);
                else if (zm < YELLOW_RED_BORDER)
                    valueZm.setBackgroundResource(R.color.abrElectrodeYellow);
                else
                    valueZm.setBackgroundResource(R.color.abrElectrodeRed);

                if (zg < GREEN_YELLOW_BORDER)
                    valueZg.setBackgroundResource(R.color.abrElectrodeGreen);
                else if (zg < YELLOW_RED_BORDER)
                    valueZg.setBackgroundResource(R.color.abrElectrodeYellow);
                else
                    valueZg.setBackgroundResource(R.color.abrElectrodeRed);

                // Texts and the OK button are refreshed only once onResume has set up the views.
                if (viewIsSet && valueZp != null) {

                    Button btnOK = (Button) findViewById(R.id.buttonOK);

                    // Below 500 the value shows with one decimal, e.g. 7.26 as 7.3 with the
                    // locale's separator; from 500 up the break text is shown instead.
                    if (zp < BREAK_LIMIT) {
                        valueZp.setText(String.format("%.1f", zp));
                    } else {
                        valueZp.setText(resources.getString(R.string.aabr_electrode_break));
                    }
                    if (zm < BREAK_LIMIT) {
                        valueZm.setText(String.format("%.1f", zm));
                    } else {
                        valueZm.setText(resources.getString(R.string.aabr_electrode_break));
                    }
                    if (zg < BREAK_LIMIT) {
                        valueZg.setText(String.format("%.1f", zg));
                    } else {
                        valueZg.setText(resources.getString(R.string.aabr_electrode_break));
                    }
                    if (btnOK != null) {
                        if ((zp < BREAK_LIMIT) && (zm < BREAK_LIMIT) &&
                                (zg < BREAK_LIMIT)) {
                            btnOK.setEnabled(true);
                        } else {
                            btnOK.setEnabled(false);
                        }
                    }
                }
                // E.g. readings of 3, 5 and 9, all below 10, end the test with RESULT_OK; a single
                // reading of 10 or more keeps it running.
                if ((zp < YELLOW_RED_BORDER) && (zm < YELLOW_RED_BORDER) &&
                        (zg < YELLOW_RED_BORDER)) {
                    finish(RESULT_OK);
                }
            }
        });
    }

    /**
     * Called from the measurer callback; stores the values and leaves all view work to the posted
     * runnable.
     */
    private void setZ(double Zp, double Zm, double Zg) {
        zp = Zp;
        zm = Zm;
        zg = Zg;
        updateView();
    }

    private class initImpedanceAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Log.i("IMPEDANCE", "initImpedance.run() started");
            synchronized (mLock) {
                // A task that runs only after onPause, or while a measurer is already running,
                // starts nothing.
                if (!resumed || Mesurer != null)
                    return null;
                Mesurer = new ImpMesurer();
                Mesurer.setShowInterface(new ImpMesurer.showImpedance() {
                    public void show(double Ip, double Im, double Iz) {
                        // Negative readings are clamped to 0, so -1.5 shows as 0.0 in green.
                        double zp = (Ip < 0) ? 0 : Ip;
                        double zm = (Im < 0) ? 0 : Im;
                        double zg = (Iz < 0) ? 0 : Iz;
                        setZ(zp, zm, zg);
                    }
                });
                // Open
                int res = NasAdapter.getNasCommonInterface().openDevice();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // set epocha
                if (res != 0) {
                    //handle open error
                    Log.e("IMPEDANCE", "Failed to open device");
                    // Clearing Mesurer means onPause will neither stop it nor close the device;
                    // the plain finish leaves the result at its default, RESULT_CANCELED, unless
                    // one was set before.
                    Mesurer = null;
                    finish();
                } else {
                    Log.i("IMPEDANCE", "Open device OK");
                    // Set only after a successful open and before the measurer starts; all of this
                    // runs with mLock held, so onPause waits until start has returned.
                    NasAdapter.getNasABRInterface().setEpocha(640);

                    Mesurer.start();
                }
            }
            Log.i("IMPEDANCE", "initImpedance.run() finished");
            return null;
        }
    }


}
