package ru.caltano.nascreen;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import ru.caltano.nascreen.db.ARExam.ARStimType;

/**
 * Volume correction for ipsilateral AR stimulation. A correction run gathers points of (measured
 * stimulus level in dB, volume correction factor) for one stimulus type at a time; the points of
 * each type are fitted with a least-squares line, factor = a + b * dB. Types without a fit get
 * the factor 1. The lines are kept in the default shared preferences.
 */
public class ARCorrector {
	private static final String PREFS_KEY = "AR_CORRECTION_COEFFS";
	/** Fewer valid points than this give no fit, and the run repeats the sequence. */
	private static final int MIN_POINTS = 3;

	/** Set once a correction has been completed and saved while the app runs. */
	public static boolean alreadyDone = false;

	/** Points {dB, factor} of the sequence being run. */
	private static final ArrayList<double[]> corrPoints = new ArrayList<double[]>();
	/** {a, b} per stimulus type. */
	private static final EnumMap<ARStimType, double[]> coeffs = new EnumMap<ARStimType, double[]>(ARStimType.class);

	public static synchronized double getVolumeCorrection(double stimDb, ARStimType stimType) {
		double[] c = coeffs.get(stimType);
		return c == null ? 1 : c[0] + c[1] * stimDb;
	}

	/**
	 * Points with a value that is not finite are left out.
	 */
	public static synchronized void addCorrPoint(double stimDb, double corr) {
		if (!Double.isNaN(stimDb) && !Double.isInfinite(stimDb) && !Double.isNaN(corr) && !Double.isInfinite(corr))
			corrPoints.add(new double[] { stimDb, corr });
	}

	public static synchronized void clearCorrPoints() {
		corrPoints.clear();
	}

	/**
	 * True when the sequence just run gave too few points for a fit.
	 */
	public static synchronized boolean neededExtraSequence(ARStimType stimType) {
		return corrPoints.size() < MIN_POINTS;
	}

	/**
	 * Fits the gathered points to stimType and clears them. The run measured volumes already
	 * multiplied by the current correction, so each point is taken relative to it. With too few
	 * points the current fit stays.
	 */
	public static synchronized void calcCorrCoeffs(ARStimType stimType) {
		int n = corrPoints.size();
		if (n >= MIN_POINTS) {
			double[] x = new double[n];
			double[] y = new double[n];
			double mx = 0, my = 0;
			for (int i = 0; i < n; i++) {
				x[i] = corrPoints.get(i)[0];
				y[i] = corrPoints.get(i)[1] * getVolumeCorrection(x[i], stimType);
				mx += x[i];
				my += y[i];
			}
			mx /= n;
			my /= n;
			double sxx = 0, sxy = 0;
			for (int i = 0; i < n; i++) {
				sxx += (x[i] - mx) * (x[i] - mx);
				sxy += (x[i] - mx) * (y[i] - my);
			}
			double b = sxx > 0 ? sxy / sxx : 0;
			coeffs.put(stimType, new double[] { my - b * mx, b });
		}
		corrPoints.clear();
	}

	public static synchronized void resetCoeffs() {
		coeffs.clear();
	}

	public static synchronized void saveToPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		prefs.edit().putString(PREFS_KEY, getCoeffsString()).commit();
		alreadyDone = true;
	}

	/**
	 * Missing or unreadable data, and unknown stimulus types, give no fit.
	 */
	public static synchronized void loadFromPrefs() {
		coeffs.clear();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		try {
			JSONObject json = new JSONObject(prefs.getString(PREFS_KEY, "{}"));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					JSONArray c = json.getJSONArray(key);
					coeffs.put(ARStimType.valueOf(key), new double[] { c.getDouble(0), c.getDouble(1) });
				} catch (IllegalArgumentException e) {
				}
			}
		} catch (JSONException e) {
			coeffs.clear();
		}
	}

	/**
	 * The fits as a JSON object: stimulus type name to [a, b].
	 */
	public static synchronized String getCoeffsString() {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<ARStimType, double[]> entry : coeffs.entrySet()) {
				JSONArray c = new JSONArray();
				c.put(entry.getValue()[0]);
				c.put(entry.getValue()[1]);
				json.put(entry.getKey().name(), c);
			}
		} catch (JSONException e) {
		}
		return json.toString();
	}
}
