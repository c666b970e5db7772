/*
 * Checks that the contra earphone is connected before a test. On each start it opens the device in
 * a background task and waits 300 ms, then on the UI thread asks whether the earphone is present.
 * If it is, the result is OK; otherwise a dialog offers retry or exit. In both cases the result is
 * set first, and the device is closed and the activity finished later from a posted runnable.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.locks.ReentrantLock;

import ru.caltano.nas.adapter.NasAdapter;

public class TestContraEarphones extends Activity {
    final Handler mHandler = new Handler();
    Resources resources;
    private ReentrantLock deviceLock = new ReentrantLock();
    /**
     * Runs on the main thread through mHandler; it closes the device and finishes the activity.
     */
    private Runnable closeDevice = new Runnable() {
        public void run() {
            NasAdapter.getNasCommonInterface().closeDevice();
            finish();
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
    }

    public void onStart() {
        super.onStart();
        setContentView(R.layout.test_contra_headphones);
        // Runs on every start, so coming back to the activity opens the device again.
        new openDevice().execute();
    }

    private void checkHeadphones() {
        boolean headphonesConnected = NasAdapter.getNasTympInterface().isContraPhoneConnected();

        if (headphonesConnected) {
            // Connected means OK at once, with no dialog.
            finish(RESULT_OK);
        } else {
            onContraHeadphonesNotFound();
        }
    }

    private void onContraHeadphonesNotFound() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Resources resources = App.getContext().getResources();
        builder.setMessage(
                resources.getString(R.string.ar_headphones_not_found))
                .setCancelable(true)
                .setPositiveButton(resources.getString(R.string.retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Retry only asks again; the device stays open from the first
                                // task.
                                checkHeadphones();
                            }
                        })
                .setNegativeButton(resources.getString(R.string.exit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish(RESULT_CANCELED);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The back key or a touch outside the dialog ends with RESULT_CANCELED,
                        // the same as Exit.
                        finish(RESULT_CANCELED);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Sets the result; the activity itself is finished by closeDevice
    private void finish(int result) {
        // closeDevice runs only after this method returns, so setResult below still comes before
        // finish.
        mHandler.post(closeDevice);
        setResult(result);
    }

    private class openDevice extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The lock is released in finally even if openDevice throws.
            deviceLock.lock();

            try {
                NasAdapter.getNasCommonInterface().openDevice();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } finally {
                deviceLock.unlock();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, which the dialog needs.
            checkHeadphones();
        }
    }
}
