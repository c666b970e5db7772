/*
 * Contract for objects that save and restore their state as a JSON string.
 */
package ru.caltano.nascreen.db;

import org.json.JSONException;

public interface SerializableToJSONString {
	public String serialize() throws JSONException;
	public void deserialize(String json) throws JSONException;
}
