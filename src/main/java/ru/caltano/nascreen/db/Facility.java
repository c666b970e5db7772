/*
 * Holds the user's facility as an id, an optional description and an optional address, and
 * persists it as a JSON string in the default SharedPreferences under FACILITY_KEY. save writes
 * toJSON output there, and loadFacility reads it back through Parse. Every failure in saving,
 * loading or parsing is swallowed; load and parse then return null.
 */
package ru.caltano.nascreen.db;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.App;

public class Facility
{
	public static final String FACILITY_KEY = "facility";
	private final static String ID_KEY = "Id";
	private final static String DESCRIPTION_KEY = "Description";
	private final static String ADDRESS_KEY = "Address";

	public final String Id;
	private String description;
	private Address address;

	public Facility(String id, String description, Address address)
	{
		Id = id;
		setDescription(description);
		this.address = address;
	}

	/**
	 * Id is required: if it is missing, getString throws, the catch swallows it and null is
	 * returned. Description and address are read only when present.
	 */
	public static Facility Parse(JSONObject json) throws JSONException
	{
		Facility facility = null;
		try {
			String id = json.getString(ID_KEY);
			String description = null;
			Address address = null;
			if(json.has(DESCRIPTION_KEY))
				description = json.getString(DESCRIPTION_KEY);
			if(json.has(ADDRESS_KEY))
				address = new Address(json.getString(ADDRESS_KEY));

			facility = new Facility(id, description, address);
		} catch (Exception e) {

		}
		return facility;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Address getAddress()
	{
		return address;
	}

	public void setAddress(Address address)
	{
		this.address = address;
	}

	public JSONObject toJSON() throws JSONException
	{
		JSONObject json = new JSONObject();

		json.put(ID_KEY, Id);
		// A null description adds no key, because JSONObject.put with null removes the mapping;
		// Parse then leaves the description null.
		json.put(DESCRIPTION_KEY, description);
		if(address != null)
			json.put(ADDRESS_KEY, address.ToJson());

		return json;
	}

	public void save()
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(App.getContext());
		try {
			JSONObject json = toJSON();
			// commit writes synchronously; any exception from toJSON or the write is ignored,
			// leaving the earlier saved value.
			prefs.edit().putString(FACILITY_KEY, json.toString()).commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null when nothing usable is stored or the stored JSON cannot be parsed.
	 */
	public static Facility loadFacility()
	{
		Facility facility = null;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(App.getContext());
		try {
			JSONObject json = new JSONObject(prefs.getString(FACILITY_KEY, ""));
			facility = Parse(json);
		}catch (Exception e) {
		}
		return facility;
	}
}
