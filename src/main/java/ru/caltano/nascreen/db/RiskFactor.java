/*
 * Models one named risk factor with a three-state answer and turns lists of them into and out of
 * JSON text of the form {"risks":[{"Id","Description","Value"}]}. The same text goes into a
 * patient's risks column and into the default shared preferences under "RiskFactors", where the
 * default list for new patients is kept. Parsing never throws to the caller; bad input gives an
 * empty or shortened list.
 */
package ru.caltano.nascreen.db;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.App;

public class RiskFactor implements Serializable {
    private static final long serialVersionUID = -6335707599833409571L;

    /**
     * Values are stored by ordinal (Unknown 0, Yes 1, No 2), so reordering these constants changes
     * the meaning of saved data.
     */
    public static enum RiskFactorValue { Unknown, Yes, No }

    private static final String RisksJsonKey = "risks";
    private static final String RiskFactorsKey = "RiskFactors";

    public final String Id;
    public final String Description;
    private RiskFactorValue value = RiskFactorValue.Unknown;

    public RiskFactorValue getValue() {
        return this.value;
    }

    public void setValue(RiskFactorValue value) {
        this.value = value;
    }

    public RiskFactor(String id, String description) {
        this.Id = id;
        this.Description = description;
    }

    private static final String IdKey = "Id";
    private static final String DescriptionKey = "Description";
    private static final String ValueKey = "Value";

    /**
     * A missing or out-of-range Value, such as 5, falls back to Unknown, while a missing Id or
     * Description throws so the item is skipped.
     */
    private RiskFactor(JSONObject jsonObj) throws JSONException {
        this.Id = jsonObj.getString(IdKey);
        this.Description = jsonObj.getString(DescriptionKey);
        try {
            this.value = RiskFactorValue.values()[jsonObj.getInt(ValueKey)];
        }
        catch (Exception e) {
            this.value = RiskFactorValue.Unknown;
        }
    }

    public static ArrayList<RiskFactor> getDefaultRiskFactors() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        String risks = prefs.getString(RiskFactorsKey, "");
        return getRiskFactors(risks);
    }

    /**
     * Reads items until the first index that is absent or JSON null; each malformed item is
     * skipped on its own, while an absent or unparsable string or a missing "risks" array yields
     * an empty list.
     */
    public static ArrayList<RiskFactor> getRiskFactors(String json) {
        ArrayList<RiskFactor> result = new ArrayList<RiskFactor>();
        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONArray jsonArr = jsonObj.getJSONArray(RisksJsonKey);

            int cnt = 0;
            while (!jsonArr.isNull(cnt)) {
                try {
                    JSONObject itemJSON = jsonArr.getJSONObject(cnt);
                    RiskFactor riskFactor = new RiskFactor(itemJSON);
                    result.add(riskFactor);
                }
                catch (Exception e) {
                }
                cnt++;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Never throws; if a put fails, the object is returned with the keys written so far.
     */
    public JSONObject getJSON() {
        JSONObject res = new JSONObject();
        try {
            res.put(IdKey, this.Id);
            res.put(DescriptionKey, this.Description);
            res.put(ValueKey, this.getValue().ordinal());
        } catch (JSONException e) {
        }
        return res;
    }

    /**
     * Returns null instead of throwing when conversion fails, for example when the list is null.
     */
    public static JSONObject convertToJson(ArrayList<RiskFactor> riskFactors) {
        JSONObject res = null;
        try {
            res = new JSONObject();
            JSONArray jsonArr = new JSONArray();
            for(RiskFactor riskFactor : riskFactors) {
                jsonArr.put(riskFactor.getJSON());
            }
            res.put(RisksJsonKey, jsonArr);
        }
        catch (Exception e) {
            res = null;
        }

        return res;
    }

    public static String convertToJsonString(ArrayList<RiskFactor> riskFactors) {
        JSONObject json = convertToJson(riskFactors);
        return json == null ? null : json.toString();
    }

    public static void saveDefaultRiskFactors(ArrayList<RiskFactor> riskFactors) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        String str = convertToJsonString(riskFactors);
        prefs.edit().putString(RiskFactorsKey, str).commit();
    }
}
