/*
 * Holds tympanometry calibration coefficients for 226, 678, 800 and 1000 Hz, one double and one
 * microphone int per frequency, kept as a single JSON string in the app's default
 * SharedPreferences under templateId. The String constructor loads the stored JSON and
 * range-checks it, while the value constructors build a template in memory only. Getters re-apply
 * the same ranges and write any default back into the field. Setters store the raw value and at
 * once rewrite the whole JSON through saveTemplate, so validation happens only on read.
 */
package ru.caltano.nascreen.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.App;

public class TYMPCalibrationTemplate {
    private static final String LOG_TAG = "TYMPCalibrationTemplate";

    public static final String NAME_KEY = "name";
    public static final String TYMP_KOEFF226_KEY = "tympKoeff226";
    public static final String TYMP_KOEFF678_KEY = "tympKoeff678";
    public static final String TYMP_KOEFF800_KEY = "tympKoeff800";
    public static final String TYMP_KOEFF1000_KEY = "tympKoeff1000";
    public static final String MIC_KOEFF226_KEY = "MicKoeff226";
    public static final String MIC_KOEFF678_KEY = "MicKoeff678";
    public static final String MIC_KOEFF800_KEY = "MicKoeff800";
    public static final String MIC_KOEFF1000_KEY = "MicKoeff1000";

    /**
     * Stays null when the stored JSON has no name key or nothing was stored, and getName and
     * toString then return null.
     */
    private String name;
    /**
     * Zero until loaded or set; every range check treats zero as out of range, so an unset
     * coefficient reads as its default.
     */
    private double tympKoeff226;
    private double tympKoeff678;
    private double tympKoeff800;
    private double tympKoeff1000;

    /**
     * Microphone coefficients with inclusive ranges, checked in the constructor and in the
     * getters: 226 in 200000..2000000, 678 in 600000..6000000, 800 in 707964..7079646, 1000 in
     * 884955..8849557.
     */
    private int tympMicKoeff226;
    private int tympMicKoeff678;
    private int tympMicKoeff800;
    private int tympMicKoeff1000;

    /**
     * Fallbacks used whenever a coefficient is not strictly between 0 and 0.94.
     */
    private final double defaultTympKoeff226 = 0.44;
    private final double defaultTympKoeff678 = 0.44;
    private final double defaultTympKoeff800 = 0.42;
    private final double defaultTympKoeff1000 = 0.34;

    /**
     * Fallbacks for the microphone coefficients; each lies inside its frequency's range.
     */
    private final int defaultMicTympKoeff226 = 820000;
    private final int defaultMicTympKoeff678 = 2460000;
    private final int defaultMicTympKoeff800 = 2902654;
    private final int defaultMicTympKoeff1000 = 3628318;

    /**
     * Storage key used by the no-argument constructor.
     */
    private static final String TYMPCalibrationTemplate = "TYMPCalibration_template";
    /**
     * Key under which saveTemplate writes and removeTemplate deletes this template's JSON.
     */
    public final String templateId;


    public TYMPCalibrationTemplate (String templateId){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        this.templateId = templateId;

        try {
            // A missing key yields the empty string, treated as an uncalibrated device: every
            // field keeps its zero or null value and the getters supply defaults later.
            String templateString = sharedPreferences.getString(templateId, "");

            if (templateString.equals("")) {
                Log.e(LOG_TAG, "Calibration template not found! Device not calibrated!");
            } else {
                JSONObject json = new JSONObject(templateString);

                // Each key is optional; an absent key leaves the field at zero, which the range
                // checks below then replace with the default.
                if (json.has(NAME_KEY))
                    this.name = json.getString(NAME_KEY);

                if (json.has(TYMP_KOEFF226_KEY))
                    tympKoeff226 = json.getDouble(TYMP_KOEFF226_KEY);

                if (json.has(TYMP_KOEFF678_KEY))
                    tympKoeff678 = json.getDouble(TYMP_KOEFF678_KEY);

                if (json.has(TYMP_KOEFF800_KEY))
                    tympKoeff800 = json.getDouble(TYMP_KOEFF800_KEY);

                if (json.has(TYMP_KOEFF1000_KEY))
                    tympKoeff1000 = json.getDouble(TYMP_KOEFF1000_KEY);

                // Out-of-range or NaN coefficients fall back to defaults
                if (!(tympKoeff226 > 0) || !(tympKoeff226 < 0.94))
                    tympKoeff226 = defaultTympKoeff226;

                if (!(tympKoeff678 > 0) || !(tympKoeff678 < 0.94))
                    tympKoeff678 = defaultTympKoeff678;

                // For example a stored 0.94 fails the strict upper bound and becomes 0.42 here.
                if (!(tympKoeff800 > 0) || !(tympKoeff800 < 0.94))
                    tympKoeff800 = defaultTympKoeff800;

                if (!(tympKoeff1000 > 0) || !(tympKoeff1000 < 0.94))
                    tympKoeff1000 = defaultTympKoeff1000;

                // Microphone bounds are inclusive, the ends of the screen's seek bar, and checked
                // on the int value. For example, a stored 150000 becomes 820000, while 200000 is
                // kept.
                if (json.has(MIC_KOEFF226_KEY))
                    this.tympMicKoeff226 = json.getInt(MIC_KOEFF226_KEY);

                // This check runs even when the key is absent, so a missing value (0) also becomes
                // the default.
                if ((tympMicKoeff226 < 200000) || (tympMicKoeff226 > 2000000))
                    tympMicKoeff226 = defaultMicTympKoeff226;

                if (json.has(MIC_KOEFF678_KEY))
                    tympMicKoeff678 = json.getInt(MIC_KOEFF678_KEY);

                if ((tympMicKoeff678 < 600000) || (tympMicKoeff678 > 6000000))
                    tympMicKoeff678 = defaultMicTympKoeff678;

                if (json.has(MIC_KOEFF800_KEY))
                    tympMicKoeff800 = json.getInt(MIC_KOEFF800_KEY);

                if ((tympMicKoeff800 < 707964) || (tympMicKoeff800 > 7079646))
                    tympMicKoeff800 = defaultMicTympKoeff800;

                if (json.has(MIC_KOEFF1000_KEY))
                    tympMicKoeff1000 = json.getInt(MIC_KOEFF1000_KEY);

                if ((tympMicKoeff1000 < 884955) || (tympMicKoeff1000 > 8849557))
                    tympMicKoeff1000 = defaultMicTympKoeff1000;

            }
        } catch (JSONException e) {
            // A malformed string or a non-numeric value stops the loading at that point: fields
            // already read keep their values, later ones stay zero, and the skipped checks are
            // left to the getters.
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds a template in memory without touching storage; only the 226 Hz microphone coefficient
     * is set, so the other three stay zero and getMicKoeff returns their defaults until they are
     * set.
     */
    public TYMPCalibrationTemplate(String templateId, String name, double tympCoeff226, double tympCoeff678, double tympCoeff800, double tympCoeff1000, int tympMicCoeff226){
        this.templateId = templateId;
        this.name = name;
        this.tympKoeff226 = tympCoeff226;
        this.tympKoeff678 = tympCoeff678;
        this.tympKoeff800 = tympCoeff800;
        this.tympKoeff1000 = tympCoeff1000;
        this.tympMicKoeff226 = tympMicCoeff226;
    }

    /**
     * Sets every field as given, unchecked and unsaved; call saveTemplate to persist.
     */
    public TYMPCalibrationTemplate(String templateId, String name, double tympCoeff226, double tympCoeff678, double tympCoeff800, double tympCoeff1000,
                                   int tympMicCoeff226, int tympMicCoeff678, int tympMicCoeff800, int tympMicCoeff1000){
        this.templateId = templateId;
        this.name = name;
        this.tympKoeff226 = tympCoeff226;
        this.tympKoeff678 = tympCoeff678;
        this.tympKoeff800 = tympCoeff800;
        this.tympKoeff1000 = tympCoeff1000;
        this.tympMicKoeff226 = tympMicCoeff226;
        this.tympMicKoeff678 = tympMicCoeff678;
        this.tympMicKoeff800 = tympMicCoeff800;
        this.tympMicKoeff1000 = tympMicCoeff1000;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
        saveTemplate();
    }

    public double getTympCoeff226(){

        // A NaN, zero, negative or >= 0.94 value is replaced by the default and kept in the field,
        // so a later saveTemplate writes the default.
        if (!(tympKoeff226 > 0) || !(tympKoeff226 < 0.94))
            tympKoeff226 = defaultTympKoeff226;

        return tympKoeff226;
    }

    /**
     * Stores the value unchecked and rewrites the whole template; an out-of-range value is saved
     * as given and only replaced on the next get.
     */
    public void setTympCoeff226(double coeff){
        this.tympKoeff226 = coeff;
        saveTemplate();
    }

    public double getTympCoeff678(){

        if (!(tympKoeff678 > 0) || !(tympKoeff678 < 0.94))
            tympKoeff678 = defaultTympKoeff678;

        return tympKoeff678;
    }

    public void setTympCoeff678(double coeff){
        this.tympKoeff678 = coeff;
        saveTemplate();
    }

    public double getTympCoeff800(){

        if (!(tympKoeff800 > 0) || !(tympKoeff800 < 0.94))
            tympKoeff800 = defaultTympKoeff800;

        return tympKoeff800;
    }

    public void setTympCoeff800(double coeff){
        this.tympKoeff800 = coeff;
        saveTemplate();
    }

    public double getTympCoeff1000(){

        if (!(tympKoeff1000 > 0) || !(tympKoeff1000 < 0.94))
            tympKoeff1000 = defaultTympKoeff1000;

        return tympKoeff1000;
    }

    public void setTympCoeff1000(double coeff){
        this.tympKoeff1000 = coeff;
        saveTemplate();
    }


    public int getMicKoeff226(){
        if ((tympMicKoeff226 < 200000) || (tympMicKoeff226 > 2000000))
            tympMicKoeff226 = defaultMicTympKoeff226;

        return tympMicKoeff226;
    }

    public void setMicKoeff226(int coeff){
        tympMicKoeff226 = coeff;
        saveTemplate();
    }

    /**
     * An unknown frequency changes no field, but the template is still saved.
     */
    public void setMicKoeff(int coef, int freq)
    {
        switch (freq)
        {
            case 226:
                tympMicKoeff226 = coef;
                break;
            case 678:
                tympMicKoeff678 = coef;
                break;
            case 800:
                tympMicKoeff800 = coef;
                break;
            case 1000:
                tympMicKoeff1000 = coef;
                break;
        }
        saveTemplate();
    }

    /**
     * Returns 0 for any frequency other than 226, 678, 800 or 1000. For a known one, an
     * out-of-range field is first replaced by its default, so a stored 0 at 800 returns 2902654.
     */
    public int getMicKoeff(int freq) {
        int coef = 0;

        switch (freq)
        {
            case 226:
                if ((tympMicKoeff226 < 200000) || (tympMicKoeff226 > 2000000))
                    tympMicKoeff226 = defaultMicTympKoeff226;

                coef = tympMicKoeff226;
                break;
            case 678:
                if ((tympMicKoeff678 < 600000) || (tympMicKoeff678 > 6000000))
                    tympMicKoeff678 = defaultMicTympKoeff678;

                coef = tympMicKoeff678;
                break;
            case 800:
                if ((tympMicKoeff800 < 707964) || (tympMicKoeff800 > 7079646))
                    tympMicKoeff800 = defaultMicTympKoeff800;

                coef = tympMicKoeff800;
                break;
            case 1000:
                if ((tympMicKoeff1000 < 884955) || (tympMicKoeff1000 > 8849557))
                    tympMicKoeff1000 = defaultMicTympKoeff1000;

                coef = tympMicKoeff1000;
                break;
        }

        return coef;
    }

    /**
     * Delegates to the loading constructor with the fixed key, so it reads storage rather than
     * starting empty.
     */
    public TYMPCalibrationTemplate(){
        this(TYMPCalibrationTemplate);
    }

    /**
     * Writes the current field values, not range-checked ones, so fields never read through a
     * getter are saved as they are, zeros included.
     */
    public void saveTemplate() {
        JSONObject json = new JSONObject();

        try {
            // org.json rejects NaN and infinite doubles with JSONException; the catch only logs,
            // so the fields put before the failing one are still saved below.
            json.put(NAME_KEY,  name);
            json.put(TYMP_KOEFF226_KEY,  tympKoeff226);
            json.put(TYMP_KOEFF678_KEY,  tympKoeff678);
            json.put(TYMP_KOEFF800_KEY,  tympKoeff800);
            json.put(TYMP_KOEFF1000_KEY,  tympKoeff1000);
            json.put(MIC_KOEFF226_KEY,  tympMicKoeff226);
            json.put(MIC_KOEFF678_KEY,  tympMicKoeff678);
            json.put(MIC_KOEFF800_KEY,  tympMicKoeff800);
            json.put(MIC_KOEFF1000_KEY,  tympMicKoeff1000);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "saveTemplate()" + e.getMessage(), e);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // commit writes synchronously and replaces the previous JSON under templateId.
        sharedPreferences.edit().
                putString(templateId, json.toString()).commit();
    }

    public void removeTemplate(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // Only the stored entry is deleted; this object's fields are unchanged, and a later setter
        // would write the template back.
        sharedPreferences.edit().remove(templateId).commit();
    }

    @Override
    public String toString() {
        return name;
    }

}
