/*
 * Holds one headphone calibration template: a name, a serial number and two sets of integer
 * coefficients chosen by ARExam stimulus type. Each field starts from a built-in default, and any
 * key present in a loaded JSON template replaces it. Templates are kept as JSON text files in a
 * calibration folder whose location depends on whether the device name contains TAM3517.
 * GetCalibrationTemplates(int), GetCalibrationTemplate(long), isCalibrationTemplateExists and
 * removeTemplate all walk that folder in the order listFilesByAge returns and give each readable
 * file its position as id, while a second pair of readers loads templates kept in default
 * SharedPreferences under the prefix key plus a number. Editing a stored file relies on calling
 * removeTemplate and then saveTemplate on the same object, because the first keeps the deleted
 * file's age in fileAge and the second gives it to the new file.
 */
package ru.caltano.nascreen.prefs;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.caltano.nascreen.App;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.db.ARExam;

public class HeadphonesCalibrationSettings {

    /**
     * Preference keys for stored templates are this prefix followed by the id in decimal;
     * GetCalibrationTemplates() accepts only keys whose remainder is all digits, so a key built
     * from a negative id is never listed there.
     */
    public static final String TYMP_HEADPHONES_CALIBRATION_SETTINGS_PREFIX = "TYMP_HEADPHONES_CALIBRATION_SETTINGS_";
    private static final String LOG_TAG = "HeadphoneCalibrSettings";

    /**
     * For a folder-loaded template this is its position in the listing, starting at 0; for a
     * preference-loaded one it is the number from the key; the String constructor sets it to the
     * current time in milliseconds. saveTemplate never writes it, so after a reload a template
     * gets its folder position again. getName treats 0 specially.
     */
    private long id;
    /** Age of the file removeTemplate deleted, given back to the file saveTemplate writes next. */
    private long fileAge;
    /**
     * Null when the JSON had no Name key; getName then falls back to a resource string only when
     * id is 0.
     */
    private String name;
    public static final String NAME_KEY = "Name";
    /**
     * Goes into the file name built by objectToFile, so two templates with the same name and
     * serial number share one file.
     */
    private String serialNumber;
    public static final String SERIAL_NUMBER_KEY = "SerialNumber";

    /**
     * Contra set, read and written through getContraCalibrationCoeff and
     * setContraCalibrationCoeff; these defaults stay whenever the loaded JSON lacks the matching
     * key or parsing stops before reaching it.
     */
    private int calibrationCoeff500 = -23;
    private int calibrationCoeff1000 = -22;
    private int calibrationCoeff2000 = -21;
    private int calibrationCoeff3000 = -28;
    private int calibrationCoeff4000 = -20;
    private int calibrationCoeff6000 = -32;
    private int calibrationCoeff8000 = -20;

    public static final String CALIBRATION_COEFF_500_KEY = "Coeff500";
    public static final String CALIBRATION_COEFF_1000_KEY = "Coeff1000";
    public static final String CALIBRATION_COEFF_2000_KEY = "Coeff2000";
    public static final String CALIBRATION_COEFF_3000_KEY = "Coeff3000";
    public static final String CALIBRATION_COEFF_4000_KEY = "Coeff4000";
    public static final String CALIBRATION_COEFF_6000_KEY = "Coeff6000";
    public static final String CALIBRATION_COEFF_8000_KEY = "Coeff8000";

    /**
     * Noise coefficients of the contra set, reached through the same stim-type accessors as the
     * tone fields above.
     */
    private int calibrationCoeffWhiteNoise = -21;
    private int calibrationCoeffWhiteNoiseHP = -21;
    private int calibrationCoeffWhiteNoiseLP = -21;
    public static final String CALIBRATION_COEFF_WHITE_NOISE_KEY = "CoeffWhiteNoise";
    public static final String CALIBRATION_COEFF_WHITE_NOISE_HP_KEY = "CoeffWhiteNoiseHP";
    public static final String CALIBRATION_COEFF_WHITE_NOISE_LP_KEY = "CoeffWhiteNoiseLP";

    /**
     * The click and chirp fields of the contra set, this one and the one below, are public and
     * outside the stim-type accessors, so callers read and set them directly.
     */
    public int calibrationCoeffClick = -20;
    public static final String CALIBRATION_COEFF_CLICK_KEY = "CoeffClick";

    public int calibrationCoeffChirp = -24;
    public static final String CALIBRATION_COEFF_CHIRP_KEY = "CoeffChirp";

    /**
     * HL set, parallel to the contra set and served by getCalibrationCoeffHL and
     * setCalibrationCoeffHL, with the same fallback to these defaults.
     */
    private int calibrationCoeffHL500 = 12;
    private int calibrationCoeffHL1000 = 7;
    private int calibrationCoeffHL2000 = 9;
    private int calibrationCoeffHL3000 = 10;
    private int calibrationCoeffHL4000 = 10;
    private int calibrationCoeffHL6000 = 16;
    private int calibrationCoeffHL8000 = 13;

    private int calibrationCoeffHLWhiteNoise = -8;
    private int calibrationCoeffHLWhiteNoiseHP = -8;
    private int calibrationCoeffHLWhiteNoiseLP = -8;
    public static final String CALIBRATION_COEFF_WHITE_NOISE_HL_KEY = "CoeffHLWhiteNoise";
    public static final String CALIBRATION_COEFF_WHITE_NOISE_HP_HL_KEY = "CoeffHLWhiteNoiseHP";
    public static final String CALIBRATION_COEFF_WHITE_NOISE_LP_HL_KEY = "CoeffHLWhiteNoiseLP";

    public static final String CALIBRATION_COEFF_HL_500_KEY = "CoeffHL500";
    public static final String CALIBRATION_COEFF_HL_1000_KEY = "CoeffHL1000";
    public static final String CALIBRATION_COEFF_HL_2000_KEY = "CoeffHL2000";
    public static final String CALIBRATION_COEFF_HL_3000_KEY = "CoeffHL3000";
    public static final String CALIBRATION_COEFF_HL_4000_KEY = "CoeffHL4000";
    public static final String CALIBRATION_COEFF_HL_6000_KEY = "CoeffHL6000";
    public static final String CALIBRATION_COEFF_HL_8000_KEY = "CoeffHL8000";

    /**
     * Like the contra click and chirp values, the HL click and chirp fields are public and not
     * reachable through the stim-type accessors.
     */
    public int calibrationCoeffHLClick = 31;
    public static final String CALIBRATION_COEFF_CLICK_HL_KEY = "CoeffHLClick";

    public int calibrationCoeffHLChirp = 31;
    public static final String CALIBRATION_COEFF_CHIRP_HL_KEY = "CoeffHLChirp";

    /**
     * Builds a template with every field at its default and a null name; EnsureDefaultTemplate
     * passes 0, which makes getName return the localized default name and so gives the saved file
     * that name.
     */
    private HeadphonesCalibrationSettings(int defaultTemplateId) {
        id = defaultTemplateId;
    }

    /**
     * конструктор из шаблона, сохраненного в prefs
     * @param id -id шаблона
     * @param json - содержимое шаблона в формате JSON
     */
    public HeadphonesCalibrationSettings(long id, String json) {
        this.id = id;
        JSONObject jsonObject = null;
        try {
            // A malformed or empty string throws here, so the catch below leaves every field at
            // its default and name null, with nothing logged.
            jsonObject = new JSONObject(json);
            // Keys are read in this order, and one that is present but cannot be converted throws
            // out of the sequence: fields read before it keep their new values, later ones keep
            // defaults. getInt also accepts a number written as a string such as "12", and
            // getString turns a number such as 5 into "5".
            if (jsonObject.has(NAME_KEY))
                name = jsonObject.getString(NAME_KEY);
            if (jsonObject.has(SERIAL_NUMBER_KEY))
                serialNumber = jsonObject.getString(SERIAL_NUMBER_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_500_KEY))
                calibrationCoeff500 = jsonObject.getInt(CALIBRATION_COEFF_500_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_1000_KEY))
                calibrationCoeff1000 = jsonObject.getInt(CALIBRATION_COEFF_1000_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_2000_KEY))
                calibrationCoeff2000 = jsonObject.getInt(CALIBRATION_COEFF_2000_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_3000_KEY))
                calibrationCoeff3000 = jsonObject.getInt(CALIBRATION_COEFF_3000_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_4000_KEY))
                calibrationCoeff4000 = jsonObject.getInt(CALIBRATION_COEFF_4000_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_6000_KEY))
                calibrationCoeff6000 = jsonObject.getInt(CALIBRATION_COEFF_6000_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_8000_KEY))
                calibrationCoeff8000 = jsonObject.getInt(CALIBRATION_COEFF_8000_KEY);

            if (jsonObject.has(CALIBRATION_COEFF_CLICK_KEY))
                calibrationCoeffClick = jsonObject.getInt(CALIBRATION_COEFF_CLICK_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_CHIRP_KEY))
                calibrationCoeffChirp = jsonObject.getInt(CALIBRATION_COEFF_CHIRP_KEY);

            if (jsonObject.has(CALIBRATION_COEFF_WHITE_NOISE_KEY))
                calibrationCoeffWhiteNoise = jsonObject.getInt(CALIBRATION_COEFF_WHITE_NOISE_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_WHITE_NOISE_HP_KEY))
                calibrationCoeffWhiteNoiseHP = jsonObject.getInt(CALIBRATION_COEFF_WHITE_NOISE_HP_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_WHITE_NOISE_LP_KEY))
                calibrationCoeffWhiteNoiseLP = jsonObject.getInt(CALIBRATION_COEFF_WHITE_NOISE_LP_KEY);

            if (jsonObject.has(CALIBRATION_COEFF_HL_500_KEY))
                calibrationCoeffHL500 = jsonObject.getInt(CALIBRATION_COEFF_HL_500_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_HL_1000_KEY))
                calibrationCoeffHL1000 = jsonObject.getInt(CALIBRATION_COEFF_HL_1000_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_HL_2000_KEY))
                calibrationCoeffHL2000 = jsonObject.getInt(CALIBRATION_COEFF_HL_2000_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_HL_3000_KEY))
                calibrationCoeffHL3000 = jsonObject.getInt(CALIBRATION_COEFF_HL_3000_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_HL_4000_KEY))
                calibrationCoeffHL4000 = jsonObject.getInt(CALIBRATION_COEFF_HL_4000_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_HL_6000_KEY))
                calibrationCoeffHL6000 = jsonObject.getInt(CALIBRATION_COEFF_HL_6000_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_HL_8000_KEY))
                calibrationCoeffHL8000 = jsonObject.getInt(CALIBRATION_COEFF_HL_8000_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_CLICK_HL_KEY))
                calibrationCoeffHLClick = jsonObject.getInt(CALIBRATION_COEFF_CLICK_HL_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_CHIRP_HL_KEY))
                calibrationCoeffHLChirp = jsonObject.getInt(CALIBRATION_COEFF_CHIRP_HL_KEY);

            if (jsonObject.has(CALIBRATION_COEFF_WHITE_NOISE_HL_KEY))
                calibrationCoeffHLWhiteNoise = jsonObject.getInt(CALIBRATION_COEFF_WHITE_NOISE_HL_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_WHITE_NOISE_HP_HL_KEY))
                calibrationCoeffHLWhiteNoiseHP = jsonObject.getInt(CALIBRATION_COEFF_WHITE_NOISE_HP_HL_KEY);
            if (jsonObject.has(CALIBRATION_COEFF_WHITE_NOISE_LP_HL_KEY))
                calibrationCoeffHLWhiteNoiseLP = jsonObject.getInt(CALIBRATION_COEFF_WHITE_NOISE_LP_HL_KEY);

        } catch (JSONException e) {
        }
    }

    /**
     * конструктор из шаблона, сохраненного в папке
     * @param id -id шаблона
     * @param json - содержимое шаблона в формате JSON
     */
    public HeadphonesCalibrationSettings(long id, JSONObject json) {
        this.id = id;
        try {
            // Same key-by-key fallback as the String constructor, but a failed read is logged as a
            // warning; json must not be null because has is called on it directly. The folder
            // readers build templates through this constructor from objectFromFile's result.
            if(json.has(NAME_KEY)) name = json.getString(NAME_KEY);
            if(json.has(SERIAL_NUMBER_KEY)) serialNumber = json.getString(SERIAL_NUMBER_KEY);
            if(json.has(CALIBRATION_COEFF_500_KEY)) calibrationCoeff500 = json.getInt(CALIBRATION_COEFF_500_KEY);
            if(json.has(CALIBRATION_COEFF_1000_KEY)) calibrationCoeff1000 = json.getInt(CALIBRATION_COEFF_1000_KEY);
            if(json.has(CALIBRATION_COEFF_2000_KEY)) calibrationCoeff2000 = json.getInt(CALIBRATION_COEFF_2000_KEY);
            if(json.has(CALIBRATION_COEFF_3000_KEY)) calibrationCoeff3000 = json.getInt(CALIBRATION_COEFF_3000_KEY);
            if(json.has(CALIBRATION_COEFF_4000_KEY)) calibrationCoeff4000 = json.getInt(CALIBRATION_COEFF_4000_KEY);
            if(json.has(CALIBRATION_COEFF_6000_KEY)) calibrationCoeff6000 = json.getInt(CALIBRATION_COEFF_6000_KEY);
            if(json.has(CALIBRATION_COEFF_8000_KEY)) calibrationCoeff8000 = json.getInt(CALIBRATION_COEFF_8000_KEY);

            if(json.has(CALIBRATION_COEFF_CLICK_KEY)) calibrationCoeffClick = json.getInt(CALIBRATION_COEFF_CLICK_KEY);
            if(json.has(CALIBRATION_COEFF_CHIRP_KEY)) calibrationCoeffChirp = json.getInt(CALIBRATION_COEFF_CHIRP_KEY);

            if(json.has(CALIBRATION_COEFF_WHITE_NOISE_KEY)) calibrationCoeffWhiteNoise = json.getInt(CALIBRATION_COEFF_WHITE_NOISE_KEY);
            if(json.has(CALIBRATION_COEFF_WHITE_NOISE_HP_KEY)) calibrationCoeffWhiteNoiseHP = json.getInt(CALIBRATION_COEFF_WHITE_NOISE_HP_KEY);
            if(json.has(CALIBRATION_COEFF_WHITE_NOISE_LP_KEY)) calibrationCoeffWhiteNoiseLP = json.getInt(CALIBRATION_COEFF_WHITE_NOISE_LP_KEY);

            if(json.has(CALIBRATION_COEFF_HL_500_KEY)) calibrationCoeffHL500 = json.getInt(CALIBRATION_COEFF_HL_500_KEY);
            if(json.has(CALIBRATION_COEFF_HL_1000_KEY)) calibrationCoeffHL1000 = json.getInt(CALIBRATION_COEFF_HL_1000_KEY);
            if(json.has(CALIBRATION_COEFF_HL_2000_KEY)) calibrationCoeffHL2000 = json.getInt(CALIBRATION_COEFF_HL_2000_KEY);
            if(json.has(CALIBRATION_COEFF_HL_3000_KEY)) calibrationCoeffHL3000 = json.getInt(CALIBRATION_COEFF_HL_3000_KEY);
            if(json.has(CALIBRATION_COEFF_HL_4000_KEY)) calibrationCoeffHL4000 = json.getInt(CALIBRATION_COEFF_HL_4000_KEY);
            if(json.has(CALIBRATION_COEFF_HL_6000_KEY)) calibrationCoeffHL6000 = json.getInt(CALIBRATION_COEFF_HL_6000_KEY);
            if(json.has(CALIBRATION_COEFF_HL_8000_KEY)) calibrationCoeffHL8000 = json.getInt(CALIBRATION_COEFF_HL_8000_KEY);
            if(json.has(CALIBRATION_COEFF_CLICK_HL_KEY)) calibrationCoeffHLClick = json.getInt(CALIBRATION_COEFF_CLICK_HL_KEY);
            if(json.has(CALIBRATION_COEFF_CHIRP_HL_KEY)) calibrationCoeffHLChirp = json.getInt(CALIBRATION_COEFF_CHIRP_HL_KEY);

            if (json.has(CALIBRATION_COEFF_WHITE_NOISE_HL_KEY))
                calibrationCoeffHLWhiteNoise = json.getInt(CALIBRATION_COEFF_WHITE_NOISE_HL_KEY);
            if (json.has(CALIBRATION_COEFF_WHITE_NOISE_HP_HL_KEY))
                calibrationCoeffHLWhiteNoiseHP = json.getInt(CALIBRATION_COEFF_WHITE_NOISE_HP_HL_KEY);
            if (json.has(CALIBRATION_COEFF_WHITE_NOISE_LP_HL_KEY))
                calibrationCoeffHLWhiteNoiseLP = json.getInt(CALIBRATION_COEFF_WHITE_NOISE_LP_HL_KEY);
        }
        catch(JSONException e){
            Log.w(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Starts a new, unsaved template with default coefficients; the time-based id lives only in
     * memory, and removeTemplate, which compares ids with folder positions, will not find a file
     * for it.
     */
    public HeadphonesCalibrationSettings(String name){
        id = new Date().getTime();
        this.name = name;
    }

    public long getId(){return id;}

    public String getName() {
        // Returns name when it is non-empty, and also whenever id is non-zero even if name is null
        // or empty; only id 0 with no name gets the default string. Example: a nameless file
        // loaded first (id 0) shows the default name, while the same file loaded second (id 1)
        // gives null.
        if((name != null && !"".equals(name)) || id != 0) return name;
        else return App.getContext().getResources().getString(R.string.tymp_calibration_default_template_name);
    }

    public String getSerialNumber(){
        // Null and empty both come back as the empty string, so this getter never returns null.
        if(serialNumber == null || "".equals(serialNumber)) return "";
        else return serialNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSerialNumber(String sn) {
        this.serialNumber = sn;
    }

    /**
     * Compares stimType with each listed constant in turn; any type not listed, or null, returns
     * 0, which a caller cannot tell from a stored 0.
     */
    public int getContraCalibrationCoeff(ARExam.ARStimType stimType){
        if(stimType == ARExam.ARStimType._500Hz) return calibrationCoeff500;
        else if(stimType == ARExam.ARStimType._1000Hz) return calibrationCoeff1000;
        else if(stimType == ARExam.ARStimType._2000Hz) return calibrationCoeff2000;
        else if(stimType == ARExam.ARStimType._3000Hz) return calibrationCoeff3000;
        else if(stimType == ARExam.ARStimType._4000Hz) return calibrationCoeff4000;
        else if(stimType == ARExam.ARStimType._6000Hz) return calibrationCoeff6000;
        else if(stimType == ARExam.ARStimType._8000Hz) return calibrationCoeff8000;
        else if(stimType == ARExam.ARStimType._whiteNoise) return calibrationCoeffWhiteNoise;
        else if(stimType == ARExam.ARStimType._whiteNoiseHP) return calibrationCoeffWhiteNoiseHP;
        else if(stimType == ARExam.ARStimType._whiteNoiseLP) return calibrationCoeffWhiteNoiseLP;
        return 0;
    }

    /**
     * A type outside the ten listed changes nothing, and no error is raised; a change lives only
     * in memory until saveTemplate writes it.
     */
    public void setContraCalibrationCoeff(ARExam.ARStimType stimType, int value){
        if(stimType == ARExam.ARStimType._500Hz) calibrationCoeff500 = value;
        else if(stimType == ARExam.ARStimType._1000Hz) calibrationCoeff1000 = value;
        else if(stimType == ARExam.ARStimType._2000Hz) calibrationCoeff2000 = value;
        else if(stimType == ARExam.ARStimType._3000Hz) calibrationCoeff3000 = value;
        else if(stimType == ARExam.ARStimType._4000Hz) calibrationCoeff4000 = value;
        else if(stimType == ARExam.ARStimType._6000Hz) calibrationCoeff6000 = value;
        else if(stimType == ARExam.ARStimType._8000Hz) calibrationCoeff8000 = value;
        else if(stimType == ARExam.ARStimType._whiteNoise) calibrationCoeffWhiteNoise = value;
        else if(stimType == ARExam.ARStimType._whiteNoiseHP) calibrationCoeffWhiteNoiseHP = value;
        else if(stimType == ARExam.ARStimType._whiteNoiseLP) calibrationCoeffWhiteNoiseLP = value;
    }

    /**
     * Same lookup as getContraCalibrationCoeff but over the HL fields, with the same 0 for types
     * not listed.
     */
    public int getCalibrationCoeffHL(ARExam.ARStimType stimType){
        if(stimType == ARExam.ARStimType._500Hz) return calibrationCoeffHL500;
        else if(stimType == ARExam.ARStimType._1000Hz) return calibrationCoeffHL1000;
        else if(stimType == ARExam.ARStimType._2000Hz) return calibrationCoeffHL2000;
        else if(stimType == ARExam.ARStimType._3000Hz) return calibrationCoeffHL3000;
        else if(stimType == ARExam.ARStimType._4000Hz) return calibrationCoeffHL4000;
        else if(stimType == ARExam.ARStimType._6000Hz) return calibrationCoeffHL6000;
        else if(stimType == ARExam.ARStimType._8000Hz) return calibrationCoeffHL8000;
        else if(stimType == ARExam.ARStimType._whiteNoise) return calibrationCoeffHLWhiteNoise;
        else if(stimType == ARExam.ARStimType._whiteNoiseHP) return calibrationCoeffHLWhiteNoiseHP;
        else if(stimType == ARExam.ARStimType._whiteNoiseLP) return calibrationCoeffHLWhiteNoiseLP;
        return 0;
    }

    /**
     * Same dispatch as setContraCalibrationCoeff over the HL fields; unlisted types are ignored.
     */
    public void setCalibrationCoeffHL(ARExam.ARStimType stimType, int value){
        if(stimType == ARExam.ARStimType._500Hz) calibrationCoeffHL500 = value;
        else if(stimType == ARExam.ARStimType._1000Hz) calibrationCoeffHL1000 = value;
        else if(stimType == ARExam.ARStimType._2000Hz) calibrationCoeffHL2000 = value;
        else if(stimType == ARExam.ARStimType._3000Hz) calibrationCoeffHL3000 = value;
        else if(stimType == ARExam.ARStimType._4000Hz) calibrationCoeffHL4000 = value;
        else if(stimType == ARExam.ARStimType._6000Hz) calibrationCoeffHL6000 = value;
        else if(stimType == ARExam.ARStimType._8000Hz) calibrationCoeffHL8000 = value;
        else if(stimType == ARExam.ARStimType._whiteNoise) calibrationCoeffHLWhiteNoise = value;
        else if(stimType == ARExam.ARStimType._whiteNoiseHP) calibrationCoeffHLWhiteNoiseHP = value;
        else if(stimType == ARExam.ARStimType._whiteNoiseLP) calibrationCoeffHLWhiteNoiseLP = value;
    }

    /**
     * Turns each default SharedPreferences entry whose key is the prefix followed only by digits
     * into a template, taking the id from the digits and the JSON from the stored value. Result
     * order follows the map's key set, which is unspecified. Digits beyond the long range make
     * parseLong throw NumberFormatException, which is not caught here.
     */
    public static ArrayList<HeadphonesCalibrationSettings> GetCalibrationTemplates(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        Map<String,?> keys = prefs.getAll();
        // matches() requires the whole key to fit, so a key with anything after the digits is
        // skipped.
        Pattern pattern = Pattern.compile(TYMP_HEADPHONES_CALIBRATION_SETTINGS_PREFIX + "([0-9]+)");
        ArrayList<HeadphonesCalibrationSettings> result = new ArrayList<>();

        for(String key : keys.keySet()){
            Matcher matcher = pattern.matcher(key);
            if(matcher.matches()){
                String json = prefs.getString(key, "");
                long id = Long.parseLong(matcher.group(1));
                HeadphonesCalibrationSettings currentTemplate = new HeadphonesCalibrationSettings(id, json);
                result.add(currentTemplate);
            }
        }
        return result;
    }

    // reads templates from the calibration files folder; ids are assigned in listing order
    public static ArrayList<HeadphonesCalibrationSettings> GetCalibrationTemplates(int source){
        ArrayList<HeadphonesCalibrationSettings> result = new ArrayList<>();

        String absDirPath = "";

        // getDeviceName joins Build.MANUFACTURER and Build.MODEL, so TAM3517 in either picks the
        // app's internal files folder and anything else the external storage root. removeTemplate,
        // EnsureDefaultTemplate and objectToFile repeat this choice, so all four must change
        // together or they will use different folders.
        if(getDeviceName().contains("TAM3517")){
            absDirPath = App.getContext().getFilesDir().getPath() + File.separator + "/NAScreenCalibrationFiles/TYMP_Headphones" + File.separator;
        }else{
            absDirPath = Environment.getExternalStorageDirectory() + File.separator + "NAScreenCalibrationFiles/TYMP_Headphones" + File.separator;
        }

        File directory = new File(absDirPath);
        // A missing folder is only logged and gives an empty list; EnsureDefaultTemplate and
        // objectToFile are the methods that create it.
        if(!directory.exists()){
            String logStr = "failed to open directory " + absDirPath + " in external storage";
            Log.e(LOG_TAG, logStr);
        } else {
            // The id is a position among the files that loaded, oldest first, not a value stored in
            // the file. A new template comes last and a saved one keeps its place; a removal
            // shifts the files after it.
            int id = 0;
                // listFilesByAge decides the order, so positions and ids depend on it;
                // removeTemplate calls the same method so its counting lines up.
                for (File fileEntry : ABRCalibrationTemplate.listFilesByAge(directory)) {
                    String filePath = absDirPath + File.separator + fileEntry.getName();
                    try {
                        JSONObject json = HeadphonesCalibrationSettings.objectFromFile(filePath);
                        // objectFromFile returns null for a file it cannot read or parse; continue
                        // skips id++, so such a file takes no position and the next good file gets
                        // the id it would have had.
                        if (json == null) continue;
                        HeadphonesCalibrationSettings currentTemplate = new HeadphonesCalibrationSettings(id, json);
                        result.add(currentTemplate);
                        id++;
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        }
        return result;
    }

    /**
     * Reloads the whole folder on every call and returns the first template whose position equals
     * id, or null when id is negative or not below the count of readable files. An id from
     * preferences or the String constructor is compared the same way, as a folder position.
     */
    public static HeadphonesCalibrationSettings GetCalibrationTemplate(long id){
        ArrayList<HeadphonesCalibrationSettings> templates = GetCalibrationTemplates(1);
        HeadphonesCalibrationSettings result = null;
        for(HeadphonesCalibrationSettings curTemplate : templates){
            if(curTemplate.id == id){
                result = curTemplate;
                break;
            }
        }
        return result;
    }

    /**
     * Reads only from preferences: a key without the prefix gives null, and a missing entry gives
     * a template with all defaults because the empty string fails to parse.
     */
    public static HeadphonesCalibrationSettings GetCalibrationTemplate(String stringKey){
        HeadphonesCalibrationSettings result = null;
        if(stringKey.startsWith(TYMP_HEADPHONES_CALIBRATION_SETTINGS_PREFIX)){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            String json = prefs.getString(stringKey, "");
            // Long.decode, unlike the parseLong in GetCalibrationTemplates(), reads 0x and # as
            // hex and a leading 0 as octal, so a key ending in 010 gives id 8 here but 10 there; a
            // remainder that is not a number throws NumberFormatException.
            long id = Long.decode(stringKey.substring(TYMP_HEADPHONES_CALIBRATION_SETTINGS_PREFIX.length()));
            result = new HeadphonesCalibrationSettings(id, json);
        }
        return result;
    }

    /**
     * Same folder reload and position comparison as GetCalibrationTemplate(long), reporting
     * whether any readable file sits at position id.
     */
    public static boolean isCalibrationTemplateExists(long id){
        ArrayList<HeadphonesCalibrationSettings> templates = GetCalibrationTemplates(1);
        boolean result = false;
        for(HeadphonesCalibrationSettings curTemplate : templates){
            if(curTemplate.id == id){
                result = true;
                break;
            }
        }
        return result;
    }

    private static String GetTemplateKey(long id){
        return TYMP_HEADPHONES_CALIBRATION_SETTINGS_PREFIX + id;
    }

    /**
     * Builds the preference key in the form GetCalibrationTemplates() parses; id 7 gives the
     * prefix followed by 7.
     */
    public String GetTemplateKey(){
        return TYMP_HEADPHONES_CALIBRATION_SETTINGS_PREFIX + id;
    }

    /**
     * Puts the name, serial and every coefficient into one JSON object and hands it to
     * objectToFile, which derives the file name from the Name and SerialNumber entries.
     */
    public void saveTemplate(){
        JSONObject tymparoSettingsJsonObject = new JSONObject();
        try {
            // getName rather than the field, so an unnamed id-0 template is saved under the
            // default name. When it yields null, or serialNumber is null, Android's JSONObject.put
            // removes the key instead of storing null, and objectToFile then builds a different
            // file name.
            tymparoSettingsJsonObject.put(NAME_KEY, getName());
            tymparoSettingsJsonObject.put(SERIAL_NUMBER_KEY, serialNumber);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_500_KEY, calibrationCoeff500);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_1000_KEY, calibrationCoeff1000);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_2000_KEY, calibrationCoeff2000);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_3000_KEY, calibrationCoeff3000);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_4000_KEY, calibrationCoeff4000);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_6000_KEY, calibrationCoeff6000);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_8000_KEY, calibrationCoeff8000);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_CLICK_KEY, calibrationCoeffClick);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_CHIRP_KEY, calibrationCoeffChirp);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_WHITE_NOISE_KEY, calibrationCoeffWhiteNoise);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_WHITE_NOISE_HP_KEY, calibrationCoeffWhiteNoiseHP);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_WHITE_NOISE_LP_KEY, calibrationCoeffWhiteNoiseLP);

            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_HL_500_KEY, calibrationCoeffHL500);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_HL_1000_KEY, calibrationCoeffHL1000);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_HL_2000_KEY, calibrationCoeffHL2000);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_HL_3000_KEY, calibrationCoeffHL3000);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_HL_4000_KEY, calibrationCoeffHL4000);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_HL_6000_KEY, calibrationCoeffHL6000);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_HL_8000_KEY, calibrationCoeffHL8000);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_CLICK_HL_KEY, calibrationCoeffHLClick);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_CHIRP_HL_KEY, calibrationCoeffHLChirp);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_WHITE_NOISE_HL_KEY, calibrationCoeffHLWhiteNoise);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_WHITE_NOISE_HP_HL_KEY, calibrationCoeffHLWhiteNoiseHP);
            tymparoSettingsJsonObject.put(CALIBRATION_COEFF_WHITE_NOISE_LP_HL_KEY, calibrationCoeffHLWhiteNoiseLP);

            // Templates are saved only to the files folder, never to preferences. A rewritten file
            // gets back the age of the one removeTemplate deleted, so it keeps its id.
            String path = objectToFile(tymparoSettingsJsonObject);
            // path is null when the folder could not be created; fileAge 0 means no removeTemplate
            // ran on this object, so the file keeps the time of this write, as a brand-new
            // template does.
            if (path != null && fileAge != 0)
                new File(path).setLastModified(fileAge);
        } catch(JSONException e) {
            // Failures are only logged or printed; the caller gets no signal that nothing was
            // written.
            Log.e(LOG_TAG, e.getMessage(), e);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the folder file at position id, counting readable files as the listing does, and
     * keeps its last-modified time in fileAge for a following saveTemplate on this object. If no
     * position matches, nothing is deleted and fileAge keeps its earlier value.
     */
    public void removeTemplate(){

        String absDirPath = "";

        if(getDeviceName().contains("TAM3517")){
            absDirPath = App.getContext().getFilesDir().getPath() + File.separator + "/NAScreenCalibrationFiles/TYMP_Headphones" + File.separator;
        }else{
            absDirPath = Environment.getExternalStorageDirectory() + File.separator + "NAScreenCalibrationFiles/TYMP_Headphones" + File.separator;
        }

        File directory = new File(absDirPath);
        // Positions are counted exactly as in GetCalibrationTemplates(int): files oldest first,
        // and the counter advances only after a file has been turned into a template. If either
        // loop changes how it counts, this id stops pointing at the file the caller picked from
        // that list.
        int templateId = 0;
        for (File fileEntry : ABRCalibrationTemplate.listFilesByAge(directory)) {
            String filePath = absDirPath + File.separator + fileEntry.getName();
            try {
                JSONObject json = HeadphonesCalibrationSettings.objectFromFile(filePath);
                if (json == null) continue;
                // The new object's id is always templateId, so the test below compares this
                // position with the id of the object removeTemplate was called on.
                HeadphonesCalibrationSettings curFabric = new HeadphonesCalibrationSettings(templateId, json);
                if (curFabric.id == id) {
                    // The age must be read before delete, because lastModified of a file that no
                    // longer exists returns 0, and saveTemplate treats 0 as no age to restore.
                    fileAge = fileEntry.lastModified();
                    fileEntry.delete();
                    break;
                }
                templateId++;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        // Display text is getName, including its default-name fallback for an unnamed id-0
        // template.
        return getName();
    }

    /**
     * Creates the calibration folder when missing and, if it then holds no entries at all, saves
     * one template with the built-in coefficients. Any existing entry, even one objectFromFile
     * cannot read, counts and stops the default from being written.
     */
    public static void EnsureDefaultTemplate() {

        String absDirPath = "";

        if(getDeviceName().contains("TAM3517")){
            absDirPath = App.getContext().getFilesDir().getPath() + File.separator + "/NAScreenCalibrationFiles/TYMP_Headphones" + File.separator;
        }else{
            absDirPath = Environment.getExternalStorageDirectory() + File.separator + "NAScreenCalibrationFiles/TYMP_Headphones" + File.separator;
        }

        File directory = new File(absDirPath);
        // A failed mkdirs ends the method with only a log line, so no default template exists
        // afterwards.
        if (!directory.exists()) {
            boolean res = directory.mkdirs();
            if (!res) {
                String str = "failed to create directory " + absDirPath + " in external storage, so not saving any files";
                Log.e(LOG_TAG, str);
                return;
            }
        }

        if((directory.listFiles().length == 0)) {
            // id 0 makes getName inside saveTemplate return the resource string, so the file is
            // named after the localized default name.
            HeadphonesCalibrationSettings defaultTemplate = new HeadphonesCalibrationSettings(0);
            defaultTemplate.saveTemplate();
        }
    }

    /**
     * Writes the JSON text into the same device-dependent folder, creating it when missing and
     * returning null if that fails, and returns the written path. The name is NAScreenTYMP_ plus
     * the Name value, plus _SN_ and SerialNumber when present, plus .txt; without Name the serial
     * is ignored and the file is NAScreenTYMP_default.txt. Example: Name HP1 with serial 42 gives
     * NAScreenTYMP_HP1_SN_42.txt.
     */
    private static String objectToFile(JSONObject calibrObject) throws IOException {

        String absDirPath = "";

        if(getDeviceName().contains("TAM3517")){
            absDirPath = App.getContext().getFilesDir().getPath() + File.separator + "/NAScreenCalibrationFiles/TYMP_Headphones" + File.separator;
        }else{
            absDirPath = Environment.getExternalStorageDirectory() + File.separator + "NAScreenCalibrationFiles/TYMP_Headphones" + File.separator;
        }

        File directory = new File(absDirPath);
        if (!directory.exists()) {
            boolean res = directory.mkdirs();
            if (!res) {
                String str = "failed to create directory " + absDirPath + " in external storage, so not saving any files";
                Log.e(LOG_TAG, str);
                return null;
            }
        }

        // Name and serial are used unchanged, so a path separator inside them changes which folder
        // the writer targets.
        String filePath = absDirPath + "NAScreenTYMP_";
        if(calibrObject.has(NAME_KEY)) {
            try {
                filePath += calibrObject.getString(NAME_KEY);
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
            if(calibrObject.has(SERIAL_NUMBER_KEY)){
                try {
                    filePath += "_SN_" + calibrObject.getString(SERIAL_NUMBER_KEY);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }
        }else{
            filePath += "default";
        }
        filePath += ".txt";

        // FileWriter truncates an existing file, so saving a template whose name and serial match
        // another one replaces that file.
        FileWriter fileWriter = new FileWriter(filePath);
        try {
            fileWriter.write(calibrObject.toString());
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // flush and close run even when write fails, and the write error is rethrown after
            // them to saveTemplate.
            fileWriter.flush();
            fileWriter.close();
        }
        return filePath;
    }

    /**
     * Reads the whole file as text with the platform default charset and parses it as one JSON
     * object. Returns null when the file does not exist or when reading or parsing throws, since
     * every exception is caught and printed here; callers treat null as a file to skip. A file
     * whose top-level value is an array also gives null.
     */
    private static JSONObject objectFromFile(String path) throws IOException, ClassNotFoundException {
        JSONObject object = null;
        File fileForRead = new File(path);
        if(fileForRead.exists()) {
            BufferedReader r = null;
            try{
                InputStream inputStream = new FileInputStream(fileForRead);
                r = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder total = new StringBuilder();
                // readLine drops line endings, so each line gets '\n' back, including the last;
                // the JSON parser ignores that trailing whitespace.
                for (String line; (line = r.readLine()) != null; ) {
                    total.append(line).append('\n');
                }
                String currJSON = total.toString();
                JSONTokener tokener = new JSONTokener(currJSON);
                object = new JSONObject(tokener);
            }catch(Exception ex ){
                ex.printStackTrace();
            } finally {
                // Closing the reader also closes the FileInputStream it wraps; r stays null if
                // opening the stream failed, and then nothing is closed.
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return object;
    }

    /**
     * Logs on each call, so every folder method adds a device-name line to the log.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        Log.i(LOG_TAG, "Device name: " + manufacturer + " " + model);
        return manufacturer + " " + model;
    }
}
