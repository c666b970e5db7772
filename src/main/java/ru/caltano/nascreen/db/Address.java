package ru.caltano.nascreen.db;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Postal address, stored as one JSON string inside the patient's mother data and the facility.
 */
public class Address implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String ZIP_KEY = "zip";
	private static final String STATE_KEY = "state";
	private static final String CITY_KEY = "city";
	private static final String ADDRESS_KEY = "address";

	private String zip;
	private String state;
	private String city;
	private String address;

	public Address() {
		zip = "";
		state = "";
		city = "";
		address = "";
	}

	/**
	 * Null or malformed JSON gives an empty address; missing keys stay empty.
	 */
	public Address(String jsonString) {
		this();
		try {
			JSONObject json = new JSONObject(jsonString);
			zip = json.optString(ZIP_KEY, "");
			state = json.optString(STATE_KEY, "");
			city = json.optString(CITY_KEY, "");
			address = json.optString(ADDRESS_KEY, "");
		} catch (Exception e) {
		}
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Returns null if building the JSON fails.
	 */
	public String ToJson() {
		String result = null;
		try {
			JSONObject json = new JSONObject();
			json.put(ZIP_KEY, zip);
			json.put(STATE_KEY, state);
			json.put(CITY_KEY, city);
			json.put(ADDRESS_KEY, address);
			result = json.toString();
		} catch (Exception e) {
		}
		return result;
	}
}
