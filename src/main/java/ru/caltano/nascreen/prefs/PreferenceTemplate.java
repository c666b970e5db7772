/*
 * Keeps named snapshots of a set of shared-preference keys, the work keys, as a JSON string stored
 * under a template id in the same SharedPreferences. saveTemplate copies the current values of the
 * work keys into that JSON, together with a name or string-resource id and a default flag.
 * loadTemplate writes the JSON values back into preferences according to their type. Static
 * helpers read a template's JSON into a map, either by name or through an id stored under a given
 * key. Other helpers write or remove numbered default templates whose ids come from
 * PreferenceTemplateManager.generateDefaultTemplateId.
 */
package ru.caltano.nascreen.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.App;

public class PreferenceTemplate {		
	public final String templateId;
	private final String name;
	public final boolean isDefault;
	/**
	 * These are the keys copied into and out of the template JSON.
	 */
	public ArrayList<String> workKeys;
	/**
	 * -1 means no resource id, so the literal name is used instead.
	 */
	private int nameId = -1;
	
	public static final String IS_DEFAULT_KEY = "IsDefault";
	public static final String TEMPLATE_NAME_KEY = "TemplateName";
	public static final String TEMPLATE_NAME_ID_KEY = "TemplateNameId";
	
	public PreferenceTemplate(String templateId, SharedPreferences sharedPreferences, ArrayList<String> workKeys) {
		this.templateId = templateId;
		
		String name = "";
		int nameId = -1;
		boolean isDefault = false;
		try {
			// A missing template yields "", which JSONObject rejects with a JSONException, so
			// every field keeps its default.
			JSONObject json = new JSONObject(sharedPreferences.getString(templateId, ""));
			// When both keys are present, the resource id wins over the literal name.
			if (json.has(TEMPLATE_NAME_ID_KEY)) {
				nameId = json.getInt(TEMPLATE_NAME_ID_KEY);				
			} else {
				if (json.has(TEMPLATE_NAME_KEY)) {
					name = json.getString(TEMPLATE_NAME_KEY);
				}
			}
			
			isDefault = json.optBoolean(IS_DEFAULT_KEY);
			
		} catch (JSONException e) {
			// a missing or malformed template keeps the defaults
		}
		
		this.name = name;
		this.nameId = nameId;
		this.isDefault = isDefault;
		this.workKeys = workKeys;
	}
		
	/**
	 * nameId stays -1 here, so GetName returns the given name and saveTemplate writes
	 * TemplateName.
	 */
	public PreferenceTemplate(String templateId, String name, boolean isDefault, ArrayList<String> workKeys) {
		this.templateId = templateId;
		this.name = name;
		this.isDefault = isDefault;
		this.workKeys = workKeys;
	}  
	
	public String GetName() {
		if (nameId != -1) {			
			return App.getContext().getResources().getString(nameId);
		}
			
		return name;
	}

	public void loadTemplate(SharedPreferences sharedPreferences) {		
		JSONObject json = null;
		try {
			// A missing or unparsable template is logged and leaves the preferences unchanged.
			json = new JSONObject(sharedPreferences.getString(templateId, ""));			
		} catch (JSONException e) {
			
			Log.e("PreferenceTemplate", e.getMessage(), e);
			
			
			return;
		}
		
		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
		
		for (String key : workKeys) {			
			Object value = null;
			try {
				value = json.get(key);
			} catch (JSONException e) {
				// Work keys absent from the JSON are skipped, so their current preference values
				// stay as they are.
				continue;
			}
			
			// The value's runtime type picks the editor call, and Integer is tested before Long. A
			// parsed 5 is stored with putInt and 2.5 (a Double) is narrowed with putFloat. Values
			// of any other type, such as nested objects or arrays, are skipped.
			if (Boolean.class.isAssignableFrom(value.getClass())) {
				prefsEditor.putBoolean(key, (Boolean)value);
			} else if (Integer.class.isAssignableFrom(value.getClass())) {
				prefsEditor.putInt(key, (Integer)value);
			} else if (Long.class.isAssignableFrom(value.getClass())) {
				prefsEditor.putLong(key, (Long)value);
			} else if (Float.class.isAssignableFrom(value.getClass()) || Double.class.isAssignableFrom(value.getClass())) {
				prefsEditor.putFloat(key, ((Number)value).floatValue());
			} else if (String.class.isAssignableFrom(value.getClass())) {
				prefsEditor.putString(key, (String)value);
			}
		}

		// All puts are applied together in one synchronous commit.
		prefsEditor.commit();
	}
	
	public void saveTemplate(SharedPreferences sharedPreferences) {
		
		JSONObject json = new JSONObject();
		try {
			if (nameId != -1) {			
				json.put(TEMPLATE_NAME_ID_KEY, nameId);
			} else {
				json.put(TEMPLATE_NAME_KEY, name);
			}
			
			json.put(IS_DEFAULT_KEY, isDefault);
			
			Map<String,?> values = sharedPreferences.getAll();
			for (String key : workKeys) {
				Object value = values.get(key);
				if (value == null) {
					// A work key with no stored preference is saved as "", so loadTemplate later
					// writes it back with putString.
					value = "";
				}
				
				json.put(key, value);					
			}
		} catch (JSONException e) {			
			Log.e("PreferenceTemplate", e.getMessage(), e);
		}
		
		// The JSON is stored even if a put above threw, holding whatever was added before the
		// exception.
		sharedPreferences.edit().putString(templateId, json.toString()).commit();		
	}

	
	
	public void removeTemplate(SharedPreferences sharedPreferences) {		
		sharedPreferences.edit().remove(templateId).commit();
	}
	
	

    
    public static HashMap<String, Object> readCurrentTemplateData(Context ctx, String currentTemplateKey) {
    	// Passing null work keys makes readTemplateData return every key in the JSON.
    	return readCurrentTemplateData(ctx, currentTemplateKey, null);
    }
    
    public static HashMap<String, Object> readCurrentTemplateData(Context ctx, String currentTemplateKey,  ArrayList<String> workKeys) {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    	String currentTemplateName = sharedPreferences.getString(currentTemplateKey, null);
    	    	
    	return readTemplateData(ctx, currentTemplateName, workKeys);
    }
    
    public static HashMap<String, Object> readTemplateData(Context ctx, String templateName,  ArrayList<String> workKeys) {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    	// Returns null when the template id is absent or its JSON cannot be parsed; an empty JSON
    	// gives an empty map.
    	if (!sharedPreferences.contains(templateName)) {
    		return null;
    	}    	    	
    	    	
    	HashMap<String, Object> result = new HashMap<String, Object>();    	    	
    	JSONObject json = null;
		try {
			json = new JSONObject(sharedPreferences.getString(templateName, ""));			
		} catch (JSONException e) {			
			Log.e("readTemplateData", e.getMessage(), e);
			return null;
		}
    	    	    	
		ArrayList<String> keys = workKeys != null ? workKeys : new ArrayList<String>();
		if (workKeys == null) {
			// Without work keys, every JSON key is collected, including TemplateName or
			// TemplateNameId and IsDefault.
			Iterator<String> keysIter = json.keys();
			
			while(keysIter.hasNext()) {
				String key = keysIter.next();
				keys.add(key);
			}
		}
		
		
		for (String key : keys) {
			Object value = null;
			try {				
				value = json.get(key);
				result.put(key, value);
			} catch (JSONException e) {
				// A requested key missing from the JSON is logged and left out of the map.
				Log.e("readTemplateData", e.getMessage(), e);
				
			}
		}
		
		return result;
    }
    
    public static void  putDefaultTemplate(Context ctx, String workPrefName, int templateIdx, int nameId, HashMap<String, Object> templateValues) {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    	
    	JSONObject json = new JSONObject();    	
		try {
			
			// Default templates always take their name from a resource id and are flagged
			// IsDefault true; null values become "".
			json.put(PreferenceTemplate.TEMPLATE_NAME_ID_KEY, nameId);
			json.put(PreferenceTemplate.IS_DEFAULT_KEY, true);
			
			for (String key : templateValues.keySet()) {
				Object value = templateValues.get(key);		
				if (value == null) {
					value = "";
				}
				
				json.put(key, value);					
			}
		} catch (JSONException e) {			
			Log.e("PreferenceTemplate", e.getMessage(), e);
		}
		
		String currentTemplateKeyPrefix = PreferenceTemplateManager.generateDefaultTemplateId(workPrefName, templateIdx);
		sharedPreferences.edit().putString(currentTemplateKeyPrefix, json.toString()).commit();		
    }
    
    
    public static void clearDefaultTemplates(Context ctx, String workPrefName) {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    	
		// Default template indices start at 1. Removal stops at the first missing index, so if ids
		// 1, 2 and 4 exist, 1 and 2 are removed and 4 stays.
		int tmplIdx = 1;
		String templateId;
		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
		
		do {
			templateId = PreferenceTemplateManager.generateDefaultTemplateId(workPrefName, tmplIdx);
			
			if (!sharedPreferences.contains(templateId)) {
				break;
			}
			
			prefsEditor.remove(templateId);
			
			tmplIdx++;
		} while (sharedPreferences.contains(templateId));		
		
		prefsEditor.commit();	
	}
}
