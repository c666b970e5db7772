/*
 * Turns Java arrays of int, double, long, boolean and String into org.json arrays and back, with
 * one builder and one parser for each element type. Builders put each element in order, and
 * parsers read indexes 0..length-1 into a new array of the same length.
 */
package ru.caltano.nascreen.db;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Converts primitive and String arrays to JSON arrays and back. A null array gives null, so
 * JSONObject.put leaves its key out.
 */
public class JSONHelper {

	public static JSONArray getIntJSONArray(int[] array) {
		// Only the builders accept null; the parsers call length() on their argument at once, so a
		// null JSONArray fails there.
		if (array == null)
			return null;
		JSONArray result = new JSONArray();
		for (int value : array)
			result.put(value);
		return result;
	}

	/**
	 * Throws JSONException for NaN or infinite values, which JSON cannot hold.
	 */
	public static JSONArray getDoubleJSONArray(double[] array) throws JSONException {
		if (array == null)
			return null;
		JSONArray result = new JSONArray();
		for (double value : array)
			result.put(value);
		return result;
	}

	public static JSONArray getLongJSONArray(long[] array) {
		if (array == null)
			return null;
		JSONArray result = new JSONArray();
		for (long value : array)
			result.put(value);
		return result;
	}

	public static JSONArray getBooleanJSONArray(boolean[] array) {
		if (array == null)
			return null;
		JSONArray result = new JSONArray();
		for (boolean value : array)
			result.put(value);
		return result;
	}

	public static JSONArray getStringJSONArray(String[] array) {
		if (array == null)
			return null;
		JSONArray result = new JSONArray();
		for (String value : array)
			result.put(value);
		return result;
	}

	public static int[] parseIntJSONArray(JSONArray array) throws JSONException {
		// An empty JSONArray gives an empty array, not null.
		int[] result = new int[array.length()];
		for (int i = 0; i < result.length; i++)
			result[i] = array.getInt(i);
		return result;
	}

	public static double[] parseDoubleJSONArray(JSONArray array) throws JSONException {
		double[] result = new double[array.length()];
		for (int i = 0; i < result.length; i++)
			result[i] = array.getDouble(i);
		return result;
	}

	public static long[] parseLongJSONArray(JSONArray array) throws JSONException {
		long[] result = new long[array.length()];
		for (int i = 0; i < result.length; i++)
			result[i] = array.getLong(i);
		return result;
	}

	public static boolean[] parseBooleanJSONArray(JSONArray array) throws JSONException {
		boolean[] result = new boolean[array.length()];
		// Elements that are neither booleans nor the text "true" or "false" make getBoolean throw,
		// which ends the whole parse.
		for (int i = 0; i < result.length; i++)
			result[i] = array.getBoolean(i);
		return result;
	}

	public static String[] parseStringJSONArray(JSONArray array) throws JSONException {
		String[] result = new String[array.length()];
		for (int i = 0; i < result.length; i++)
			result[i] = array.getString(i);
		return result;
	}
}
