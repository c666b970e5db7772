/*
 * Feeds a ListView of patients from a live cursor over the patients table, ordered by last name
 * and optionally narrowed by a name filter. Each getItem call rebuilds a Patient from the cursor
 * row, so list positions and objects always reflect the last query. Writes go straight to the
 * inherited database handle; addItem, removeItems and removeItem with refresh requested then
 * re-query and notify the list, while updateItem does not. A remove mode swaps each row's edit
 * button for a checkbox tied to the list's checked state.
 */
package ru.caltano.nascreen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import ru.caltano.nascreen.R;

public class PatientSqlAdapter extends NAScreenSqlAdapter {
    private String filterString;
    private Cursor patientsCursor;
    private OnEditItemHandler editPatientHandler;
    private boolean removeMode;

    public PatientSqlAdapter(Context context) {
        super(context);
        updateEntries();
    }

    /**
     * Callback fired with the row's patient when its edit button is pressed.
     */
    public abstract static class OnEditItemHandler {
        public abstract void onEdit(Patient item);
    }

    @Override
    public int getCount() {
        return patientsCursor != null ? patientsCursor.getCount() : 0;
    }

    @Override
    public Patient getItem(int position) {
        return getPatientFromCursor(patientsCursor, position);
    }

    @Override
    public long getItemId(int position) {
        Patient item = getItem(position);
        return item.getId();
    }

    /**
     * Linear scan that builds a Patient for each row until the id matches; returns null when no
     * row has it.
     */
    public Patient getItemById(long id) {
        Patient result = null;
        for(int i=0; i<getCount(); i++) {
            Patient p = getItem(i);
            if (id == p.getId()) {
                result = p;
                break;
            }
        }
        return result;
    }

    public void setOnEditItemHandler(OnEditItemHandler handler) {
        this.editPatientHandler = handler;
    }

    /**
     * Rows are recycled through a ViewHolder stored in the view tag, so only new views pay for the
     * findViewById lookups.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListView patientListView = (ListView)parent;
        Patient item;
        TextView patientNameTextView;
        Button editBtn;
        CheckBox removeCheckBox;
        View patientItemLayout;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.patient_list_item, null);
            patientNameTextView = (TextView) convertView.findViewById(R.id.patientNameTextView);
            editBtn = (Button)convertView.findViewById(R.id.editBtn);
            removeCheckBox = (CheckBox)convertView.findViewById(R.id.removeCheckBox);
            patientItemLayout = convertView.findViewById(R.id.patientItemLayout);
            convertView.setTag(new ViewHolder(patientNameTextView, editBtn, removeCheckBox, patientItemLayout));
        }
        else {
            ViewHolder holder = (ViewHolder)convertView.getTag();
            patientNameTextView = holder.patientNameTextView;
            editBtn = holder.editBtn;
            removeCheckBox = holder.removeCheckBox;
            patientItemLayout = holder.patientItemLayout;
        }

        final Patient p = getItem(position);
        item = p;
        // The listener is reattached on every bind because a recycled row may now show a different
        // patient.
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editPatientHandler != null && item != null) {
                    editPatientHandler.onEdit(item);
                }
            }
        });

        // Checkbox state comes from the ListView's own checked positions, so selection survives
        // row recycling.
        removeCheckBox.setChecked(patientListView.isItemChecked(position));
        if (removeMode) {
            removeCheckBox.setVisibility(View.VISIBLE);
            editBtn.setVisibility(View.GONE);
        }
        else {
            removeCheckBox.setVisibility(View.GONE);
            editBtn.setVisibility(View.VISIBLE);
        }
        patientNameTextView.setText(item.getDisplayValue());
        // Highlights the row whose id matches the selection in shared preferences; every other row
        // is reset to transparent, since recycled views may still carry the highlight.
        if (item.getId() == Patient.getSelectedPatientId()) {
            patientItemLayout.setBackgroundResource(R.drawable.selected_patient_item);
        }
        else {
            patientItemLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }

    private class ViewHolder {
        public final TextView patientNameTextView;
        public final Button editBtn;
        public final CheckBox removeCheckBox;
        public final View patientItemLayout;

        public ViewHolder(TextView patientNameTextView, Button editBtn, CheckBox removeCheckBox, View patientItemLayout) {
            this.patientNameTextView = patientNameTextView;
            this.editBtn = editBtn;
            this.removeCheckBox = removeCheckBox;
            this.patientItemLayout = patientItemLayout;
        }
    }

    /**
     * Inserts without an edit-time stamp; returns the new row id, or -1 if the insert failed.
     */
    public long addItem(Patient patient) {
        ContentValues values = patient.getContentValues(false);
        long res = this.database.insert(Patient.TABLE_NAME, null, values);
        refresh();
        return res;
    }

    /**
     * isRefresh lets callers deleting several rows postpone the re-query until the end.
     */
    public boolean removeItem(long id, boolean isRefresh) {
        int affectedRows = database.delete(Patient.TABLE_NAME, Patient.ID_COLUMN + "=?", new String[]{Long.toString(id)});
        if (isRefresh) {
            refresh();
        }
        return affectedRows > 0;
    }

    /**
     * Builds one OR-joined condition with a placeholder per id, e.g. ids {3, 7} give "_id=? OR
     * _id=?" with arguments "3" and "7".
     */
    public void removeItems(long[] ids) {
        String whereClause = "";
        String[] selArgs = new String[ids.length];
        for(int i=0; i<ids.length; i++)
        {
            if (i>0) {
                whereClause += " OR ";
            }
            whereClause += Patient.ID_COLUMN + "=?";
            selArgs[i] = Long.toString(ids[i]);
        }
        // an empty where clause would delete every patient
        if (ids.length > 0) {
            this.database.delete(Patient.TABLE_NAME, whereClause, selArgs);
        }
        refresh();
    }

    /**
     * Does not refresh the list; returns true only when a row with the patient's id was updated.
     */
    public boolean updateItem(Patient patient) {
        ContentValues values = patient.getContentValues(false);
        long id = patient.getId();
        boolean nextRecordExists = database.update(Patient.TABLE_NAME, values,
                Patient.ID_COLUMN + "=?",
                new String[]{Long.toString(id)}) > 0;

        return nextRecordExists;
    }

    public void refresh() {
        updateEntries();
        notifyDataSetChanged();
    }

    /**
     * Closes the old cursor before opening its replacement; an empty or null filter reads every
     * patient.
     */
    public void updateEntries() {
        closePatientsCursor();

        boolean mustReadAll = this.filterString == null || "".equals(this.filterString);

        String selectString = null;
        String[] selArgs = null;

        if (!mustReadAll) {
            // Capitalised form of the filter: "aNN" becomes "Ann"; the arguments below also use
            // the text as typed, all upper case and all lower case.
            String filterString2 = filterString.substring(0, 1).toUpperCase() + filterString.substring(1).toLowerCase();
            // SQLite's LIKE folds case only for ASCII letters, so these four case variants, each
            // tried against both first and last name, are what let other alphabets match
            // regardless of case.
            selectString = Patient.FIRSTNAME_COLUMN + " LIKE ? OR " + Patient.LASTNAME_COLUMN + " LIKE ? OR " +
                    Patient.FIRSTNAME_COLUMN + " LIKE ? OR " + Patient.LASTNAME_COLUMN + " LIKE ? OR " +
                    Patient.FIRSTNAME_COLUMN + " LIKE ? OR " + Patient.LASTNAME_COLUMN + " LIKE ? OR " +
                    Patient.FIRSTNAME_COLUMN + " LIKE ? OR " + Patient.LASTNAME_COLUMN + " LIKE ?";
            selArgs = new String[]{"%" + filterString + "%", "%" + filterString + "%",
                    "%" + filterString2 + "%", "%" + filterString2 + "%",
                    "%" + filterString.toUpperCase() + "%", "%" + filterString.toUpperCase() + "%",
                    "%" + filterString.toLowerCase() + "%", "%" + filterString.toLowerCase() + "%"};

        }
        // UNICODE collation sorts last names by the platform's Unicode collator rather than by raw
        // byte order.
        patientsCursor = this.database.query(Patient.TABLE_NAME, null, selectString, selArgs, null, null, Patient.LASTNAME_COLUMN + " COLLATE UNICODE");
    }

    public void filterPatients(String filterString) {
        this.filterString = filterString;
        updateEntries();
        notifyDataSetChanged();
    }

    public void closePatientsCursor() {
        if (patientsCursor != null) {
            patientsCursor.close();
        }
    }

    /**
     * Throws when the position is outside the current cursor instead of building a patient from a
     * stale row.
     */
    private Patient getPatientFromCursor(Cursor crsr, int position) {
        if (!crsr.moveToPosition(position)) {
            throw new CursorIndexOutOfBoundsException(
                    "Cant move cursor to position");
        } else {
            return Patient.createFromCursor(crsr, position);
        }
    }

    /**
     * Redraws only when the mode actually changes.
     */
    public void setRemoveMode(boolean removeMode) {
        if (this.removeMode != removeMode) {
            this.removeMode = removeMode;
            notifyDataSetChanged();
        }
    }
}
