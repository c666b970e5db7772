/*
 * Checks the probe seal in the ear before a test using tympanometry readings. startSealControl
 * calls start on an AsyncTask, and start posts the device setup to the Handler: power, a pressure
 * of startPressure + 50, the 226 Hz tone and a streaming callback. The callback judges each buffer
 * by the generator state and a computed volume. A leak or blocking sets the error flag, shows a
 * dialog and enters stabilization mode, which ends after more than 30 steady readings.
 * onSealControlFinished then stops the streams and either restarts the check or reports
 * SealControlFinished; events reach the registered handler through the same Handler.
 */
package ru.caltano.nascreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import caltano.nas.api.inThreadCallback;

import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.TYMP_Activity.TympState;

public class ARSealControlHelper {
	Activity context;
	private int pressure;
	/**
	 * The device is driven 50 above this value, and a WorkMode reading whose pressure magnitude is
	 * at most this value's magnitude counts as having reached it.
	 */
	private int startPressure = 200;

	private static final String TAG = "SEAL CONTROL";

	/**
	 * Tone frequency, passed both to setTympFreq and to the pressure correction.
	 */
	private int signalFreq = 226;
	/**
	 * Bound to the Looper of the constructing thread. Device calls, dialogs and events are all
	 * posted here, so they run on that thread in posting order.
	 */
	final Handler mHandler = new Handler();
	private boolean stabilizationMode = false;

	public ARSealControlHelper(Activity context, int pressure) {
		this.context = context;
		this.pressure = pressure;
	}

	public void setStartPressure(int startPressure) {
		this.startPressure = startPressure;
	}

	public int getStartPressure() {
		return startPressure;
	}

	private SealControlEventHandler onSealControlEvent;

	public SealControlEventHandler getOnSealControlEventHandler() {
		return onSealControlEvent;
	}

	public void setOnSealControlEventHandler(
			SealControlEventHandler onSealControlEvent) {
		this.onSealControlEvent = onSealControlEvent;
	}

	private Runnable onCloseBtnClicked; 
	public Runnable getOnCloseBtnClicked() {
		return onCloseBtnClicked;
	}

	public void setOnCloseBtnClicked(Runnable onCloseBtnClicked) {
		this.onCloseBtnClicked = onCloseBtnClicked;
	}

	private Resources getResources() {
		return context.getResources();
	}

	private boolean sealControlErrorDetected = false;
	/**
	 * Set by the dialog's skip button; the next received buffer then ends the check without a
	 * restart.
	 */
	private boolean ignoreSealControl = false;

	public boolean isSealControlErrorDetected() {
		return sealControlErrorDetected;
	}

	/**
	 * start itself only posts runnables, so the device work still runs on the Handler's thread.
	 */
	private class startSealControlTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			start();
			return null;
		}
	}

	public void startSealControl() {
		new startSealControlTask().execute();
	}

	/**
	 * Counts consecutive steady, unblocked readings in stabilization mode; the base volume is the
	 * first reading of each run of steady readings.
	 */
	private int goodVolumeCount = 0;
	private double stabilizationBaseVolume = 0;

	public enum SealControlEvent {
		SealControlStarted, SealControlFinished, StabilizationStarted, StabilizationFinished, LeakDetected, BlockingDetected
	};

	private boolean isSealControl = false;

	public void start() {
		mHandler.post(new Runnable() {
			@SuppressLint("Wakelock")
			@Override
			public void run() {
				context.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});

		// State is reset before setup is posted, so a restart begins with no error flag and
		// outside stabilization mode.
		isSealControl = true;
		sealControlErrorDetected = false;
		goodVolumeCount = 0;
		stabilizationMode = false;
		stabilizationBaseVolume = 0;

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				NasAdapter.getNasCommonInterface().openDevice();

				NasAdapter.getNasCommonInterface().microPowerON();
				try {
					// Blocks the Handler thread for 300 ms after microPowerON, before pressure is
					// set.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				NasAdapter.getNasTympInterface().setTympPressure(
						startPressure + 50, 0, 250);
				NasAdapter.getNasTympInterface().setTympFreq(signalFreq);
				// The callback is registered before startTymp so that the first buffers are
				// received.
				NasAdapter.getNasCommonInterface()
						.startInThread(sealControlCallback);

				NasAdapter.getNasTympInterface().startTymp();

				NasAdapter.getNasCommonInterface().setLED(3);

				sealControlEvent(SealControlEvent.SealControlStarted);
			}
		});
	}

	inThreadCallback sealControlCallback = new inThreadCallback() {

		@Override
		public void receiveBuffer(int[] ibuff, long nBytes, int nstim,
				int StimType) {
			if (isSealControl) {
				if (ignoreSealControl) {
					onSealControlFinished();
					return;
				}

				// The low 16 bits of word 0 are a raw pressure centred on 2047 and scaled by
				// 689.5/2048; for example, a raw value of 3071 gives 1024 × 0.3367 ≈ 344. Bits
				// 16–23 hold the generator state code.
				int pressure = (int) ((((ibuff[0] & 0xFFFF) - 2047)) * (689.5 / 2048));
				pressure = correctPressure(pressure);
				int genState = (ibuff[0] >> 16) & 0xFF;

				TympState state = TYMP_Activity.codeToState(genState);

				if (stabilizationMode) {
					// The nBytes - 1 words after the header word are the samples used for the
					// volume.
					int[] data = new int[(int) nBytes - 1];
					System.arraycopy(ibuff, 1, data, 0, (int) nBytes - 1);
					int point = NasAdapter.getNasTympInterface()
							.getTestFreqIndex();

					double currentVolume = TYMP_Activity
							.calcVolume(data, point);

					if (goodVolumeCount == 0)
						stabilizationBaseVolume = currentVolume;

					boolean isBlocking = TYMP_Activity.isBlocking(currentVolume);
					// A reading counts as steady if it is not blocking and lies within 0.1 of the
					// base; for example, with a base of 1.00, 1.08 counts, while 1.12 resets the
					// count and the next reading becomes the new base.
					if (!isBlocking
							&& Math.abs(currentVolume
									- stabilizationBaseVolume) < 0.1) {
						goodVolumeCount++;
					} else {
						goodVolumeCount = 0;
					}

					// The count must exceed 30. Because the error flag is still set, finishing
					// here restarts the check unless it was skipped.
					if (goodVolumeCount > 30) {
						Log.d(TAG, "Stabilization finished.");
						sealControlEvent(SealControlEvent.StabilizationFinished);
						onSealControlFinished();
					}
				} else if (state == TympState.Leak) {
					sealControlErrorDetected = true;
					stabilizationMode = true;
					sealControlEvent(SealControlEvent.LeakDetected);
					sealControlEvent(SealControlEvent.StabilizationStarted);

					goodVolumeCount = 0;

					showErrorMessage(state);
				} else if (state == TympState.WorkMode
						&& Math.abs(pressure) <= Math.abs(startPressure)) {
					int[] data = new int[(int) nBytes - 1];
					System.arraycopy(ibuff, 1, data, 0, (int) nBytes - 1);
					int point = NasAdapter.getNasTympInterface()
							.getTestFreqIndex();
					double currentVolume = TYMP_Activity
							.calcVolume(data, point);

					boolean isBlocking = TYMP_Activity.isBlocking(currentVolume);
					if (isBlocking) {
						sealControlErrorDetected = true;
						showErrorMessage(TympState.Blocked);
						stabilizationMode = true;
						sealControlEvent(SealControlEvent.BlockingDetected);
						sealControlEvent(SealControlEvent.StabilizationStarted);
					} else {
						onSealControlFinished();
					}

				}
			}
		}

		@Override
		public void postFunction() {

		}
	};

	/**
	 * Every event is logged, but it is posted to the handler only if a handler is set.
	 */
	private void sealControlEvent(final SealControlEvent scEvent) {
		Log.i(TAG, "Seal control event: " + scEvent);

		if (onSealControlEvent != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					onSealControlEvent.receiveEvent(scEvent);
				}
			});
		}
	}

	public boolean isIgnoreSealControl() {
		return ignoreSealControl;
	}

	public void setIgnoreSealControl(boolean ignoreSealControl) {
		this.ignoreSealControl = ignoreSealControl;
	}

	public boolean isSealControlStarted() {
		return isSealControl;
	}

	public static interface SealControlEventHandler {
		public void receiveEvent(SealControlEvent event);
	}

	/**
	 * The first call seeds prevPressure with the raw value, because it starts at the sentinel;
	 * after that, each corrected value feeds the next correction, and it carries over between
	 * runs.
	 */
	private int correctPressure(int pressure) {
		if (prevPressure <= UNREAL_PRESSURE) {
			prevPressure = pressure;
		}
		double resPressure = TYMP_Activity.correctPressure(pressure,
				prevPressure, signalFreq, 0.7);
		prevPressure = resPressure;
		return (int) resPressure;
	}

	private final int UNREAL_PRESSURE = -1000;
	private double prevPressure = UNREAL_PRESSURE;

	private void onSealControlFinished() {
		// Cleared first so that buffers still arriving are ignored.
		isSealControl = false;
		if (!sealControlErrorDetected || ignoreSealControl) {
			hideErrorMessage();

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					NasAdapter.getNasCommonInterface().setLED(2);
				}
			});
		}

		// Stops the input thread and the tympanometry, waits 10 ms, then calls stopIN on the OAE
		// interface.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				NasAdapter.getNasCommonInterface().stopInThread();
				Log.w(TAG, "StopTymp");
				NasAdapter.getNasTympInterface().stopTymp();
				try {
					// Waiting for data to stop
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				NasAdapter.getNasOAEInterface().stopIN();
			}
		});

		// The restart is posted after the stop runnable, so the Handler's ordering guarantees the
		// device has stopped before setup runs again.
		if (sealControlErrorDetected && !ignoreSealControl) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.w(TAG, "Restarting seal control");
					startSealControl();
				}
			});
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					NasAdapter.getNasCommonInterface().setLED(2);
				}
			});

			sealControlEvent(SealControlEvent.SealControlFinished);
		}
	}

	private void hideErrorMessage() {
		// The dialog is only cancelled, not discarded, so showErrorMessage reuses it.
		if (errorMessageDialog != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					errorMessageDialog.cancel();
				}
			});
		}
	}

	/**
	 * When false, no dialog appears, but error handling and restarts work the same.
	 */
	private boolean showMessageOnError = true;

	public void setShowMessageOnError(boolean show) {
		this.showMessageOnError = show;
	}

	public boolean getShowMessageOnError() {
		return showMessageOnError;
	}

	private void showErrorMessage(TympState tympState) {
		showErrorMessage(TYMP_Activity.tympStateToString(tympState));
	}

	AlertDialog errorMessageDialog;

	private void showErrorMessage(final String message) {
		if (showMessageOnError) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Reuses the existing dialog by updating its message and showing it if hidden;
					// its buttons were wired once when it was first created.
					if (errorMessageDialog != null) {
						errorMessageDialog.setMessage(getResources().getString(
								R.string.seal_control_error, message));
						if (!errorMessageDialog.isShowing()) {
							errorMessageDialog.show();
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						Resources res = getResources();
						builder.setMessage(res.getString(
								R.string.seal_control_error, message));

						builder.setPositiveButton(res.getString(R.string.skip),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Skipping takes effect on the next buffer, which finishes
										// the check with success handling even though an error was
										// detected.
										ignoreSealControl = true;
										Log.d(TAG, "Seal control skipped");
									}
								});
						builder.setCancelable(true);

						String stopText = res.getString(R.string.exit);
						builder.setNegativeButton(stopText,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										if (onCloseBtnClicked != null) {
											onCloseBtnClicked.run();
										}
									}
								});
						errorMessageDialog = builder.create();
						// Outside taps cannot close it, but Back can, because it is cancelable.
						errorMessageDialog.setCanceledOnTouchOutside(false);
						errorMessageDialog.show();
					}
				}
			});
		}
	}
}
