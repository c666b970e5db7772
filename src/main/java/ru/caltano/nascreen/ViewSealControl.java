/*
 * Shows ambient noise and volume as two 0–100 progress bars, and turns each bar's background red
 * when its raw value goes above a configured level. Updates arrive through inSealControl or as
 * handler messages with "noise" and "volume" ints.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

public class ViewSealControl extends Activity implements inSealControl {
	private ProgressBar pbNoise, pbVolume;
	private int noiseMin;
	private int noiseMax;
	private int noiseRedLevel;
	private int volumeMin;
	private int volumeMax;
	private int volumeRedLevel;
	
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A missing key reads as 0 from the Bundle.
			int newNoise = msg.getData().getInt("noise");
			int newVolume = msg.getData().getInt("volume");
			setNoise(newNoise);
			setVolume(newVolume);
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ConfigurationUtils.setScreenOrientation(this);
		
		setContentView(R.layout.seal_control_view);

		pbNoise = (ProgressBar) findViewById(R.id.pbNoise);
		pbVolume = (ProgressBar) findViewById(R.id.pbVolume);
	}

	/**
	 * This uses pbNoise, so it has to be called after onCreate.
	 */
	public void setNoiseRanges(int min, int max, int noiseRed) {
		noiseMin = min;
		noiseMax= max;
		noiseRedLevel=noiseRed;
		pbNoise.setMax(100);
	}

	public void setVolumeRanges(int min, int max, int volumeRed) {
		volumeMin = min;
		volumeMax = max;
		volumeRedLevel = volumeRed;
		pbVolume.setMax(100);
	}

	@Override
	public void setNoise(int noise) {
		int percent = getPercent(noiseMin, noiseMax, noise);
		pbNoise.setProgress(percent);
		// The raw value is compared with the red level, not the percentage.
		if (noise > noiseRedLevel)
			pbNoise.setBackgroundColor(Color.RED);
		else
			pbNoise.setBackgroundColor(Color.GREEN);
	}

	@Override
	public void setVolume(int volume) {
		int percent = getPercent(volumeMin, volumeMax, volume);
		pbVolume.setProgress(percent);
		if (volume > volumeRedLevel)
			pbVolume.setBackgroundColor(Color.RED);
		else
			pbVolume.setBackgroundColor(Color.GREEN);
	}
	
	/**
	 * Gives 0 when min equals max and clamps to 0..100 otherwise. For example, min 20, max 120 and
	 * value 70 give (50 * 100) / 100 = 50.
	 */
	private int getPercent(int min, int max, int value) {
		int percent = 0;
		if (min != max)
			if (value < min)
				percent = 0;
			else if (value > max)
				percent = 100;
			else
				percent = (value - min) * 100 / (max - min);
		return percent;
	}
	
}
