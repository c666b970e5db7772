/*
 * Holds one screened patient's record and maps it to and from the "patients" table, with the
 * mother's details and the risk-factor list each stored as JSON text in their own columns. Rows
 * come in through createFromCursor, which readFromDb, searchInDb, getAllPatients and the list
 * adapter all use, and go out through getContentValues, which both save and the adapter's insert
 * and update build on. The currently selected patient is kept as a row id in the default shared
 * preferences rather than in any object, so select, unselect and getSelectedPatientId share only
 * that key. getJSONObject builds the export form, pulling the patient's exams from the current
 * database.
 */
package ru.caltano.nascreen.db;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.App;

public class Patient implements Serializable {
    private static final long serialVersionUID = -7994540421700810763L;

    /**
     * Mother's contact details, kept as one JSON object in the patient's mother column; ToJson
     * writes it and the String constructor reads it back.
     */
    public static class PatientMother implements Serializable {
        private static final long serialVersionUID = -7704691740017613638L;

        private String firstName;
        private String lastName;
        private Address address;
        private String email;
        private String phone;

        public static final String M_FIRSTNAME_KEY = "firstname";
        public static final String M_LASTNAME_KEY = "lastname";
        public static final String M_ADDRESS_KEY = "address";
        public static final String M_EMAIL_KEY = "email";
        public static final String M_PHONE_KEY = "phone";


        public PatientMother() {
            firstName = "";
            lastName = "";
            address = new Address();
            email = "";
            phone = "";
        }

        /**
         * Every field is first set to its empty default, because org.json's getString throws on a
         * missing key and the catch below swallows it; parsing stops at the first missing key and
         * the rest keep their defaults. For example, JSON holding only firstname gives that first
         * name with an empty last name, address, email and phone.
         */
        public PatientMother(String jsonString) {
            firstName = "";
            lastName = "";
            address = new Address();
            email = "";
            phone = "";

            try {
                JSONObject json = new JSONObject(jsonString);

                firstName = json.getString(M_FIRSTNAME_KEY);
                lastName = json.getString(M_LASTNAME_KEY);
                if (json.has(M_ADDRESS_KEY)) {
                    // The address is nested as a JSON string, not an object, matching what ToJson
                    // writes for it below.
                    address = new Address(json.getString(M_ADDRESS_KEY));
                }
                email = json.getString(M_EMAIL_KEY);
                phone = json.getString(M_PHONE_KEY);
            } catch (Exception e) {
            }
        }

        public PatientMother(String firstName,
                             String lastName,
                             Address address,
                             String email,
                             String phone) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.address = address;
            this.email = email;
            this.phone = phone;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public Address getAddress() {
            return address;
        }

        public void setAddress(Address address) {
            this.address = address;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        /**
         * Returns null if building the JSON fails; the address is written only when it is
         * non-null, so a mother read back from such text gets a fresh empty Address.
         */
        public String ToJson() {
            String result = null;
            try {
                JSONObject json = new JSONObject();

                json.put(M_FIRSTNAME_KEY, firstName);
                json.put(M_LASTNAME_KEY, lastName);
                if (address != null) {
                    json.put(M_ADDRESS_KEY, address.ToJson());
                }
                json.put(M_EMAIL_KEY, email);
                json.put(M_PHONE_KEY, phone);

                result = json.toString();
            } catch (Exception e) {
            }
            return result;
        }
    }

    public static final String TABLE_NAME = "patients";
    public static final String ID_COLUMN = "_id";
    public static final String FIRSTNAME_COLUMN = "name";
    public static final String LASTNAME_COLUMN = "lastname";
    public static final String PID_COLUMN = "pid";
    public static final String BIRTHDAY_COLUMN = "birthday";
    public static final String SEX_COLUMN = "sex";
    public static final String COMMENT_COLUMN = "comment";
    public static final String FACILITY_ID_COLUMN = "facility_id";
    public static final String MOTHER_COLUMN = "mother";
    public static final String RISK_FACTORS_COLUMN = "risks";
    public static final String LAST_EDIT_DATE_COLUMN = "last_edit_date";

    /**
     * Already contains every column the version-2 upgrade adds, so a freshly created table needs
     * none of the ALTER statements below.
     */
    public static final String CREATE_QUERY =
        "CREATE TABLE patients (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, lastname TEXT, pid TEXT, birthday INTEGER, last_edit_date INTEGER, sex INTEGER, comment TEXT, risks TEXT, facility_id TEXT, mother TEXT);";

    /**
     * Brings an older table up to the current column set; each statement adds one column the older
     * table lacks.
     */
    public static final String[] UPGRATE_QUERIES_V2 =
            new String[] {
                    "ALTER TABLE patients ADD COLUMN lastname TEXT",
                    "ALTER TABLE patients ADD COLUMN risks TEXT",
                    "ALTER TABLE patients ADD COLUMN facility_id TEXT",
                    "ALTER TABLE patients ADD COLUMN mother TEXT",
                    "ALTER TABLE patients ADD COLUMN last_edit_date INTEGER"
            };

    /**
     * Stays 0 until the row is inserted; save copies the new row id back here.
     */
    private long id;
    private String firstName;
    private String lastName;
    private String pid;
    private long birthday;
    private int sex;
    private String comment;
    private String facilityId;
    /**
     * Defaults to an empty mother object so it is not null even when no details are given.
     */
    private PatientMother motherInfo = new PatientMother();

    private long lastEditDate;

    private ArrayList<RiskFactor> riskFactors = new ArrayList<RiskFactor>();

    /**
     * Full constructor used when rebuilding a patient from a database row; nothing here falls back
     * to a default except the risk list, which setRisks turns into an empty list when null.
     */
    public Patient(long id, String pid, String firstName, String lastName, long birthday, int sex, String comment, String facilityId, PatientMother mohterInfo,
                   ArrayList<RiskFactor> riskFactors, long lastEditDate) {
        this.id = id;
        this.pid = pid;
        this.firstName = firstName;
        this.lastName = lastName;
        this.birthday = birthday;
        this.sex = sex;
        this.comment = comment;
        this.facilityId = facilityId;
        this.motherInfo = mohterInfo;
        setRisks(riskFactors);
        this.lastEditDate = lastEditDate;
    }

    /**
     * Constructor for a new patient not yet in the database: id and lastEditDate stay 0, and the
     * facility id is taken from the stored facility when one exists, otherwise left null.
     */
    public Patient(String pid, String firstName, String lastName, long birthday, int sex, String comment,
                   PatientMother mohterInfo, ArrayList<RiskFactor> riskFactors) {
        this.pid = pid;
        this.firstName = firstName;
        this.lastName = lastName;
        this.birthday = birthday;
        this.sex = sex;
        this.comment = comment;
        // Callers that have no mother details pass null; the empty mother object is kept then,
        // because the edit screen and getContentValues read it.
        if (mohterInfo != null)
            this.motherInfo = mohterInfo;

        Facility facility = Facility.loadFacility();
        if (facility != null) {
            this.facilityId = facility.Id;
        }

        setRisks(riskFactors);
    }

    public long getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String mComment) {
        this.comment = mComment;
    }

    public String getFacilityId() {
        return facilityId;
    }

    public void setFacilityId(String value) {
        this.facilityId = value;
    }

    public PatientMother getMohterInfo() {
        return motherInfo;
    }

    public void setMohterInfo(PatientMother value) {
        this.motherInfo = value;
    }

    public long getLastEditDate() {
        return lastEditDate;
    }

    /**
     * Joins first and last name with one space, dropping the space when either part is empty;
     * first "Ann" and last "Lee" give "Ann Lee", an empty first name gives just "Lee".
     */
    public String GetFIO() {
        String result = "" + firstName;
        if (lastName != null && !"".equals(lastName)) {
            if (!("".equals(result))) {
                result += " ";
            }
            result += lastName;
        }

        return result;
    }

    /**
     * Two-line form for landscape layouts: last name on the first line, first name on the second,
     * or whichever single part is present; both empty gives an empty string.
     */
    public String GetLandscapeFIO() {
        String result = "";

        boolean first = false;
        boolean last = false;
        if (firstName != null && !"".equals(firstName)) {
            first = true;
        }
        if (lastName != null && !"".equals(lastName)) {
            last = true;
        }

        if (first && last) {
            result = lastName + "\n" + firstName;
        } else if (first) {
            result = firstName;
        } else if (last) {
            result = lastName;
        }

        return result;
    }

    /**
     * Falls back to the pid when the patient has no name at all.
     */
    public String getDisplayValue() {
        String value = GetFIO();
        if ("".equals(value)) {
            value = pid;
        }
        return value;
    }

    public String getLandscapeDisplayValue() {
        String value = GetLandscapeFIO();
        if ("".equals(value)) {
            value = pid;
        }
        return value;
    }

    public ArrayList<RiskFactor> getRisks() {
        return riskFactors;
    }

    /**
     * Normalises null to an empty list, and both constructors go through here, so getRisks does
     * not return null for a constructed patient.
     */
    public void setRisks(ArrayList<RiskFactor> riskFactors) {
        this.riskFactors = riskFactors;
        if (this.riskFactors == null) {
            this.riskFactors = new ArrayList<RiskFactor>();
        }
    }

    @Override
    public String toString() {
        String info = GetFIO();

        // Pid alone when there is no name, otherwise pid, dash and name, e.g. "P1 - Ann Lee".
        return pid + (!"".equals(info) ? " - " + info : "");
    }

    /**
     * The row id is left out so an insert lets AUTOINCREMENT assign it and an update keeps the
     * existing one. Only isEditMode true stamps last_edit_date with the current time; save passes
     * true, while the adapter's addItem and updateItem pass false and leave that column untouched.
     */
    public ContentValues getContentValues(boolean isEditMode) {
        ContentValues values = new ContentValues();

        values.put(FIRSTNAME_COLUMN, getFirstName());
        values.put(LASTNAME_COLUMN, getLastName());
        values.put(PID_COLUMN, getPid());
        values.put(BIRTHDAY_COLUMN, getBirthday());
        values.put(SEX_COLUMN, getSex());
        values.put(COMMENT_COLUMN, getComment());
        values.put(FACILITY_ID_COLUMN, facilityId);
        if (this.motherInfo != null) {
            values.put(MOTHER_COLUMN, this.motherInfo.ToJson().toString());
        }
        // Stored as {"risks":[...]} text; if conversion fails this is null and the column is
        // written empty.
        String risks = RiskFactor.convertToJsonString(riskFactors);
        values.put(RISK_FACTORS_COLUMN, risks);
        if (isEditMode) {
            values.put(LAST_EDIT_DATE_COLUMN, System.currentTimeMillis());
        }

        return values;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the database row id alone, so two patients that were never saved, both with
        // id 0, compare equal.
        Patient p = (Patient)o;
        return p != null && this.id == p.id;
    }

    /**
     * Returns null when no row has this id; the cursor is closed in the finally block even on that
     * early return.
     */
    public static Patient readFromDb(SQLiteDatabase db, long id) {
        Patient result = null;
        Cursor c = db.query(TABLE_NAME, null, ID_COLUMN + "=?", new String[] {Long.toString(id)}, null, null, null);

        try {
            if (c.getCount() == 0) return result;

            result = createFromCursor(c, 0);
        }
        finally {
            c.close();
        }


        return result;
    }

    /**
     * Exact match on first name, last name and birthday millis; when several rows match, only the
     * first is returned, and none gives null.
     */
    public static Patient searchInDb(SQLiteDatabase db, String firstName, String secondName, long birthday) {
        Patient result = null;
        Cursor c = db.query(TABLE_NAME, null, FIRSTNAME_COLUMN + "=? AND " + LASTNAME_COLUMN + "=? AND " + BIRTHDAY_COLUMN + "=?",
                new String[]{firstName, secondName, Long.toString(birthday)}, null, null, null);

        try {
            if (c.getCount() == 0) return result;

            result = createFromCursor(c, 0);
        } finally {
            c.close();
        }


        return result;
    }


    /**
     * Returns null, not an empty array, when the table has no rows, so callers must check for null
     * before iterating.
     */
    public static Patient[] getAllPatients(SQLiteDatabase db) {
        Patient[] result = null;
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        try {
            result = new Patient[c.getCount()];
            if (c.getCount() == 0) return null;
            for(int i=0; i<result.length; i++) {
                result[i] = createFromCursor(c, i);
            }
        }
        finally {
            c.close();
        }

        return result;
    }

    /**
     * Moves the cursor itself, so callers may pass any valid position without positioning it
     * first.
     */
    public static Patient createFromCursor(Cursor c, int index) {
        c.moveToPosition(index);
        long id = c.getLong(c.getColumnIndex(ID_COLUMN));
        String pid = c.getString(c.getColumnIndex(PID_COLUMN));
        String firstName = c.getString(c.getColumnIndex(FIRSTNAME_COLUMN));
        String lastName = c.getString(c.getColumnIndex(LASTNAME_COLUMN));
        long birthday = c.getLong(c.getColumnIndex(BIRTHDAY_COLUMN));
        int sex = c.getInt(c.getColumnIndex(SEX_COLUMN));
        String comment = c.getString(c.getColumnIndex(COMMENT_COLUMN));
        String facilityId = c.getString(c.getColumnIndex(FACILITY_ID_COLUMN));

        String risksString = c.getString(c.getColumnIndex(RISK_FACTORS_COLUMN));
        // A null or unparsable risks column yields an empty list, since getRiskFactors swallows
        // its parse errors.
        ArrayList<RiskFactor> riskFactors = RiskFactor.getRiskFactors(risksString);

        String motherString = c.getString(c.getColumnIndex(MOTHER_COLUMN));
        PatientMother mother = new PatientMother();
        // A null mother column keeps the empty mother object, so the rebuilt patient never holds a
        // null mother.
        if (motherString != null) {
            mother = new PatientMother(motherString);
        }

        long lastEditDate = 0;
        // Guarded so a table without last_edit_date, where getColumnIndex gives -1 and the read
        // throws, still loads with an edit date of 0.
        try {
            lastEditDate = c.getLong(c.getColumnIndex(LAST_EDIT_DATE_COLUMN));
        } catch (Exception e) {
        }

        Patient result = new Patient(id, pid, firstName, lastName, birthday,
                sex, comment, facilityId, mother, riskFactors, lastEditDate);

        return result;
    }


    /**
     * Counts this patient's rows in the exams table of the app's current database; it uses the row
     * id, so an unsaved patient (id 0) normally reports none.
     */
    public boolean hasExams() {
        SQLiteDatabase db = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
        Cursor c = db.query("exams", null, "patientId=?", new String[] {Long.toString(id)}, null, null, null);
        try
        {
            return c.getCount() > 0;
        }
        finally
        {
            c.close();
        }
    }

    /**
     * The selection lives only in the default shared preferences; removing the key makes
     * getSelectedPatientId return -1.
     */
    public static void unselect() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        prefs.edit().remove(CURRENT_PATIENT_ID_PREF_KEY).commit();
    }

    public static final String CURRENT_PATIENT_ID_PREF_KEY = "CURRENT_PATIENT_ID";

    public static void select(long id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        prefs.edit().putLong(CURRENT_PATIENT_ID_PREF_KEY, id).commit();
    }

    /**
     * Inserts a new row stamped with the current edit time; SQLiteDatabase.insert returns -1 on
     * failure, in which case the in-memory id is left unchanged and false is returned.
     */
    public boolean save(SQLiteDatabase db) {
        long id = db.insert(Patient.TABLE_NAME, null, getContentValues(true));
        if (id > -1) {
            this.id = id;
        }

        return id > -1;
    }



    public static long getSelectedPatientId() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getLong(CURRENT_PATIENT_ID_PREF_KEY, -1);
    }

    /**
     * Case-insensitive lookup of a column's Java type: "_ID", birthday and last_edit_date give
     * Long, sex gives Integer, and any other name, known or not, gives String.
     */
    public static Class getColumnType(String field) {
        String fieldStr = field.toUpperCase();
        if (fieldStr.equals(Patient.ID_COLUMN.toUpperCase())
                || fieldStr.equals(Patient.BIRTHDAY_COLUMN.toUpperCase())
                || fieldStr.equals(Patient.LAST_EDIT_DATE_COLUMN.toUpperCase())) {
            return Long.class;
        } else if (fieldStr.equals(Patient.SEX_COLUMN.toUpperCase())) {
            return Integer.class;
        } else {
            return String.class;
        }
    }

    /*
    0 - Муж.
    1 - Жен.
    2 - Не опр.
    */
    public int exportSex() {
        // Stored code 1 becomes 0 and stored code 2 becomes 1; anything else, including 0, becomes
        // 2.
        int result = 2;

        switch (this.sex) {
            case 1:
                result = 0;
                break;
            case 2:
                result = 1;
                break;
            default:
                result = 2;
                break;
        }

        return result;
    }

    /**
     * With no exam given, gathers every exam of this patient dated after lastExportDate, where 0
     * means all of them; with an exam given, exports just that one. Returns null when no exam
     * qualifies, so the patient is left out of the export.
     */
    public JSONObject getJSONObject(long lastExportDate, Exam exam) throws JSONException {
        JSONArray examinationArray = new JSONArray();
        SQLiteDatabase db = NAScreenSQLiteOpenHelper.getCurrentDatabase(App.getContext());
        if (exam == null) {
            Exam[] exams = Exam.getExamsByPatient(db, this.getId());
            if (exams != null) {
                for (Exam e : exams) {
                    if (lastExportDate == 0 || e.getDate() > lastExportDate) {
                        JSONObject o = e.getJSONObject();
                        examinationArray.put(o);
                    }
                }
            }
        } else {
            JSONObject o = exam.getJSONObject();
            examinationArray.put(o);
        }

        JSONObject result = null;

        if (examinationArray.length() > 0) {
            result = new JSONObject();
            result.put("comment", this.getComment());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The birthday millis are formatted as a calendar date in the device's default time
            // zone.
            String birthdayDate = dateFormat.format(this.birthday);
            result.put("dateOfBirth", birthdayDate);
            result.put("diagnosis", "");
            result.put("examinations", examinationArray);
            // The exported id is the pid, not the database row id.
            result.put("id", this.getPid());
            result.put("firstname", this.getFirstName());
            result.put("lastname", this.getLastName());
            result.put("sex", this.exportSex());
        }

        return result;
    }
}
