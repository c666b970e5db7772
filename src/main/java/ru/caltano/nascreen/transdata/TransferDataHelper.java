/*
 * Answers JSON commands from a connected device and builds a JSON reply that echoes the request's
 * "command" and "commandGuid" with a numeric "result" code. executeCommand parses the request and
 * branches on the upper-cased command name. Named commands read or write the tests access info,
 * the current user, default risk factors, the facility, shared preferences and GDT exam requests,
 * or clear the database. Any other command is run as a generic SELECT, INSERT or DELETE on the
 * given SQLiteDatabase. For those, getColumnType maps columns of the patients and exams tables to
 * Java types, and SerializeCursor turns query results into JSON.
 */
package ru.caltano.nascreen.transdata;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.App;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.nascreen.db.Facility;
import ru.caltano.nascreen.db.NAScreenSQLiteOpenHelper;
import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.db.RiskFactor;
import ru.caltano.nascreen.db.User;
import ru.caltano.nascreen.prefs.FactoryPreferencesActivity;
import ru.caltano.nascreen.prefs.TestAccessHelper;

/**
 * Holds only static members, so it keeps no state of its own; any state lives in shared
 * preferences, the database and the model classes it calls.
 */
public class TransferDataHelper
{
    /**
     * Codes sent in the reply's "result" field. EMPTY marks a SELECT with no rows or a DELETE that
     * removed nothing, and ERROR marks a JSONException inside the generic table branch.
     */
    public static final int COMMAND_RESULT_SUCCESS = 0;
    public static final int COMMAND_RESULT_FAILED = 1;
    public static final int COMMAND_RESULT_EMPTY = 2;
    public static final int COMMAND_RESULT_ERROR = 3;

    /**
     * Writes a "columns" array of column names in cursor order and a "rows" array with one inner
     * array per row into json. Each cell is read by the type getColumnType gives, and a column
     * with no known type is skipped, leaving its slot unset. Because JSONArray.put(index, value)
     * pads missing earlier slots with null, a row with columns [_id, x, name] where only x is
     * unknown serializes as [id, null, name]. A null cursor leaves json unchanged.
     */
    public static void SerializeCursor(Cursor cursor, String tableName, JSONObject json) throws JSONException {
        if(cursor != null) {
            JSONArray columnsArray = new JSONArray();
            int i;
            for(i = 0; i < cursor.getColumnCount(); i++) {
                columnsArray.put(cursor.getColumnName(i));
            }
            json.put("columns", columnsArray);

            JSONArray rowsArray = new JSONArray();
            // Rows are reached by absolute position, so the cursor's starting position does not
            // matter; it is left on the last row.
            for(i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                JSONArray rowArray = new JSONArray();
                for (int j = 0; j < cursor.getColumnCount(); j++) {
                    Class type = getColumnType(tableName, cursor.getColumnName(j));
                    if(type != null) {
                        if (type.equals(Long.class)) {
                            rowArray.put(j, cursor.getLong(j));
                        } else if (type.equals(Integer.class)) {
                            rowArray.put(j, cursor.getInt(j));
                        } else if (type.equals(String.class)) {
                            rowArray.put(j, cursor.getString(j));
                        }
                    }
                    cursor.getString(j);
                }
                rowsArray.put(rowArray);
            }
            json.put("rows", rowsArray);
        }
    }

    /**
     * The request must be valid JSON with string fields "command" and "commandGuid", or a
     * JSONException reaches the caller before any branch runs. Upper-casing makes command names
     * case-insensitive. The device address and name are used only by SET_EXPORT and GDT_MAKE_EXAM.
     */
    public static JSONObject executeCommand(String commandString, SQLiteDatabase db,
                                            String connectedDeviceAddress,
                                            String connectedDeviceName) throws JSONException  {
        JSONObject result = new JSONObject();
        JSONObject json = new JSONObject(commandString);
        Resources res = App.getContext().getResources();

        String command = json.getString("command").toUpperCase();
        String commandGuid = json.getString("commandGuid");
        result.put("command", command);
        result.put("commandGuid", commandGuid);

        if ("GET_AVAILABLE_TESTS_INFO".equals(command))
        {
            // The reply is replaced by the info object, so command, commandGuid and result must be
            // added to it again.
            JSONObject infoObject = TestAccessHelper.GetCurrentAvailableTestsInfo();
            infoObject.put("sn", TestAccessHelper.GetSerialNumber());
            infoObject.put("command", command);
            infoObject.put("commandGuid", commandGuid);
            infoObject.put("result", COMMAND_RESULT_SUCCESS);
            result = infoObject;
        }
        else if ("SET_AVAILABLE_TESTS_INFO".equals(command)) {
            String password = "";
            if (json.has("password"))
            {
                password = json.getString("password");
            }

            // A serial number in the request is set first, and if SetSN refuses it the reply is
            // FAILED and the tests info is not changed. The whole request object, with its command
            // fields and password, is passed on to SetTestsAvailableInfo.
            if (json.has("sn"))
            {
                String sn = json.getString("sn");
                if (!SetSN(password, sn))
                {
                    result.put("result", COMMAND_RESULT_FAILED);
                    return result;
                }
            }

            if (TestAccessHelper.SetTestsAvailableInfo(password, json))
            {
                result.put("result", COMMAND_RESULT_SUCCESS);
            }
            else
            {
                result.put("result", COMMAND_RESULT_FAILED);
            }
        }
        else if("SET_USER".equals(command)) {
            // The user must be in "UserData", and it becomes the current user only after
            // registerUser succeeds.
            if(!json.has("UserData")) {
                result.put("result", COMMAND_RESULT_FAILED);
                return result;
            }

            User user = User.Parse(json.getJSONObject("UserData").toString());

            if(!User.registerUser(user)) {
                result.put("result", COMMAND_RESULT_FAILED);
                return result;
            }

            User.setCurrentUser(user.Id);
            result.put("result", COMMAND_RESULT_SUCCESS);
        }
        else if ("GET_USER".equals(command)) {
            JSONObject infoObject = new JSONObject();
            User currentUser = User.getCurrentUser();
            // With no current user the reply still reports SUCCESS, just without "UserData".
            if(currentUser != null)
                infoObject.put("UserData", currentUser.getJSON());
            infoObject.put("command", command);
            infoObject.put("commandGuid", commandGuid);
            infoObject.put("result", COMMAND_RESULT_SUCCESS);
            result = infoObject;
        }
        else if("SET_DEFAULT_RISKS".equals(command)) {
            // The whole request is handed to the parser as text; a null list means the risk
            // factors could not be read.
            ArrayList<RiskFactor> factors = RiskFactor.getRiskFactors(json.toString());
            if(factors == null) {
                result.put("result", COMMAND_RESULT_FAILED);
                return result;
            }

            RiskFactor.saveDefaultRiskFactors(factors);
            result.put("result", COMMAND_RESULT_SUCCESS);
        }
        else if("GET_DEFAULT_RISKS".equals(command)) {
            JSONObject factorsJson = RiskFactor.convertToJson(RiskFactor.getDefaultRiskFactors());
            factorsJson.put("command", command);
            factorsJson.put("commandGuid", commandGuid);
            factorsJson.put("result", COMMAND_RESULT_SUCCESS);
            result = factorsJson;
        }
        else if("SET_FACILITY".equals(command)) {
            if(!json.has("facility")) {
                result.put("result", COMMAND_RESULT_FAILED);
                return result;
            }

            // Parse returning null means the facility data was unusable, so nothing is saved.
            Facility fc = Facility.Parse(json.getJSONObject("facility"));

            if(fc == null) {
                result.put("result", COMMAND_RESULT_FAILED);
                return result;
            }

            fc.save();
            result.put("result", COMMAND_RESULT_SUCCESS);
        }
        else if ("SET_TRACKER_TEST_ID_LIST".equals(command)) {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(App.getContext());
            SharedPreferences.Editor prefsEditor =
                    sharedPreferences.edit();

            // Each test type enum name is looked up as a key in the request. A present key is
            // stored as a string preference, and a missing key removes any stored value, so
            // afterwards the preferences hold exactly the types sent. commit writes them before
            // the reply is built.
            for(int i = 0; i < Exam.TestType.values().length; i++) {
                String testType = Exam.TestType.values()[i].name();
                if(!json.has(testType)) {
                    if(sharedPreferences.contains(testType)) {
                        prefsEditor.remove(testType);
                    }
                    continue;
                }
                prefsEditor.putString(testType, json.getString(testType));
            }

            prefsEditor.commit();
            result.put("result", COMMAND_RESULT_SUCCESS);
        }
        else if("GET_FACILITY".equals(command)) {
            JSONObject facilityJson = new JSONObject();
            Facility fc = Facility.loadFacility();
            // As with GET_USER, a missing facility still gives SUCCESS, with no "facility" field.
            if(fc != null)
                facilityJson.put("facility", fc.toJSON());
            facilityJson.put("command", command);
            facilityJson.put("commandGuid", commandGuid);
            facilityJson.put("result", COMMAND_RESULT_SUCCESS);
            result = facilityJson;
        }
        else if("SET_EXPORT".equals(command)) {
            if(!json.has("autoExport")) {
                result.put("result", COMMAND_RESULT_FAILED);
                return result;
            }

            // A non-boolean "autoExport" throws JSONException out of executeCommand, since this
            // branch has no catch.
            Boolean autoExportState = json.getBoolean("autoExport");

            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(App.getContext());
            // The connected device's address and name are stored together with the flag, in three
            // separate apply calls that each write in the background.
            sharedPreferences.edit()
                    .putString(res.getString(R.string.prefs_device_address_key),
                               connectedDeviceAddress)
                    .apply();
            sharedPreferences.edit()
                    .putString(res.getString(R.string.prefs_current_device_name_key),
                               connectedDeviceName)
                    .apply();
            sharedPreferences.edit()
                    .putBoolean(res.getString(R.string.prefs_auto_export_key), autoExportState)
                    .apply();

            result.put("result", COMMAND_RESULT_SUCCESS);
        }
        else if ("GDT_MAKE_EXAM".equals(command)) {
            JSONObject newResult = new JSONObject();
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(App.getContext());
            // The raw request text is stored with commit, so it is on disk before the reply goes
            // out; the reply's "intent" value comes from resources.
            sharedPreferences.edit()
                    .putString(res.getString(R.string.gdt_make_exam_key), commandString)
                    .commit();
            sharedPreferences.edit()
                    .putString(res.getString(R.string.prefs_device_address_key),
                            connectedDeviceAddress)
                    .apply();
            sharedPreferences.edit()
                    .putString(res.getString(R.string.prefs_current_device_name_key),
                            connectedDeviceName)
                    .apply();

            Toast.makeText(App.getContext(),
                    res.getString(R.string.message_received_gdt_command), Toast.LENGTH_SHORT).show();
            newResult.put("command", command);
            newResult.put("commandGuid", commandGuid);
            newResult.put("intent", res.getString(R.string.new_gdt_command_intent_key));
            newResult.put("result", COMMAND_RESULT_SUCCESS);

            return newResult;
        }
        else if ("CLEAR_DATABASE".equals(command)) {
            JSONObject newResult = new JSONObject();
            Toast.makeText(App.getContext(),
                    res.getString(R.string.db_removing_data_progress), Toast.LENGTH_SHORT).show();

            // The selected patient is dropped before the data is cleared. Success is then judged
            // only by whether the patients table is empty afterwards.
            Patient.unselect();
            NAScreenSQLiteOpenHelper.ClearDB();
            boolean isClear = NAScreenSQLiteOpenHelper.isTableEmpty("patients");

            int resultCode = isClear ? COMMAND_RESULT_SUCCESS : COMMAND_RESULT_FAILED;
            String message = isClear ?
                    res.getString(R.string.db_removing_data_completed) :
                    res.getString(R.string.db_removing_data_failed);

            Toast.makeText(App.getContext(), message, Toast.LENGTH_LONG).show();

            newResult.put("intent", res.getString(R.string.db_records_removed_key));
            newResult.put("result", resultCode);
            newResult.put("command", command);
            newResult.put("commandGuid", commandGuid);

            return newResult;
        }
        else {
            // Every other command is treated as a table operation. "table" is read outside the
            // try, so if it is missing the JSONException reaches the caller instead of producing
            // an ERROR reply.
            String table = json.getString("table");
            result.put("table", table);

            String[] args = null;
            try {
                String where = null;

                // "args" is read only when a non-null "where" is given; otherwise both stay null.
                if (json.has("where") && !json.isNull("where")) {
                    where = json.getString("where");
                    if (json.has("args")) {
                        JSONArray argsArray = json.getJSONArray("args");
                        args = new String[argsArray.length()];
                        for (int i = 0; i < argsArray.length(); i++) {
                            args[i] = argsArray.getString(i);
                        }
                    }
                }

                if ("SELECT".equals(command)) {
                    String[] columns = null;
                    // Leaving columns null makes the query return every column.
                    if (json.has("columns") && !json.isNull("columns")) {
                        JSONArray columnsArray = json.getJSONArray("columns");
                        columns = new String[columnsArray.length()];
                        for (int i = 0; i < columnsArray.length(); i++) {
                            columns[i] = columnsArray.getString(i);
                        }
                    }

                    Cursor cursor = db.query(table, columns, where, args, null, null, null);

                    try {
                        SerializeCursor(cursor, table, result);

                        // A non-empty result gets its SUCCESS code from the fallback after the
                        // try.
                        if (cursor.getCount() == 0) {
                            result.put("result", COMMAND_RESULT_EMPTY);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                else if ("INSERT".equals(command)) {
                    // Without "values" nothing is inserted and the reply is SUCCESS. Keys named
                    // "_id" and keys with no known type are skipped, and for tables other than
                    // patients and exams every key has no known type.
                    if (json.has("values") && !json.isNull("values")) {
                        ContentValues values = new ContentValues();
                        JSONObject jsonInsertValues = json.getJSONObject("values");
                        for(Iterator<String> iter = jsonInsertValues.keys(); iter.hasNext();) {
                            String key = iter.next();
                            Class type = getColumnType(table, key);

                            if("_id".equals(key) || type == null) continue;

                            if (type.equals(Long.class)) {
                                // org.json returns small whole numbers as Integer, so they are
                                // widened to long; for example 42 arrives as Integer and is stored
                                // as 42L. A value of any other type throws ClassCastException,
                                // which the JSONException handler does not catch.
                                Object longValue = jsonInsertValues.get(key);
                                if(longValue instanceof Integer)
                                    values.put(key, (long)(int)(Integer)longValue);
                                else
                                    values.put(key, (Long)longValue);
                            } else if (type.equals(Integer.class)) {
                                values.put(key, (Integer)jsonInsertValues.get(key));
                            } else if (type.equals(String.class)) {
                                values.put(key, (String)jsonInsertValues.get(key));
                            }
                        }
                        boolean isError = false;
                        if("patients".equals(table)) {
                            // For patients, "removePatientWithSamePid" is required; if it is
                            // missing, JSONException leads to an ERROR reply. When true, rows with
                            // the same pid are deleted first so the insert replaces them. When
                            // false, an existing pid marks an error and the insert is skipped.
                            if(json.getBoolean("removePatientWithSamePid")) {
                                db.delete(table, "pid=?",
                                        new String[]{values.getAsString("pid")});
                            } else {
                                Cursor cursor = db.query(table, null, "pid=?",
                                        new String[]{values.getAsString("pid")},
                                        null, null, null);
                                if(cursor.getCount() > 0) {
                                    isError = true;
                                }
                                cursor.close();
                            }
                        }

                        // isError short-circuits, so no insert is tried on a pid clash; insert
                        // returns -1 when it fails.
                        if(isError || db.insert(table, null, values) < 0) {
                            result.put("result", COMMAND_RESULT_FAILED);
                        }
                    }
                }
                else if ("DELETE".equals(command)) {
                    // With a null where, SQLiteDatabase.delete removes all rows of the table. The
                    // "intent" is added whether or not any rows were removed.
                    if(db.delete(table, where, args) == 0) {
                        result.put("result", COMMAND_RESULT_EMPTY);
                    }
                    result.put("intent", res.getString(R.string.db_records_removed_key));
                }
            }
            catch (JSONException e) {
                result.put("result", COMMAND_RESULT_ERROR);
            }
            // Branches that did not set a code count as SUCCESS, including a command name that
            // matches no operation here but still has a table.
            if(!result.has("result")) {
                result.put("result", COMMAND_RESULT_SUCCESS);
            }
        }


        return result;
    }

    /**
     * Sets the device serial number only if none is set yet, the MD5 of password matches the
     * stored factory settings hash, and sn is not blank. All three checks run before anything is
     * written. On success the value goes to shared preferences with commit and then to a file.
     */
    private static boolean SetSN(String password, String sn)
    {
        // Проверка на наличие уже установленного серийного номера
        if (TestAccessHelper.HasApparateSerialNumber())
        {
            return false;
        }
        if (!FactoryPreferencesActivity.GetFactorySettingsPassMD5().equals(
                FactoryPreferencesActivity.MD5(password)))
        {
            return false;
        }

        Context c = App.getContext();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(c);

        // A whitespace-only sn is rejected, but an accepted value is stored untrimmed.
        if ("".equals(sn.trim()))
        {
            return false;
        }

        prefs.edit()
                .putString(
                        c.getResources().getString(R.string.prefs_serial_number_key),
                        sn).commit();

        TestAccessHelper.WriteSerialNumberToFile(sn);

        return true;

    }

    /**
     * Only the patients and exams tables have known column types. For any other table the result
     * is null, which makes SerializeCursor and INSERT skip the column.
     */
    private static Class getColumnType(String table, String column) {
        if("patients".equals(table)) {
            return Patient.getColumnType(column);
        }
        else if("exams".equals(table)) {
            return Exam.getColumnType(column);
        }

        return null;
    }

}
