/*
 * Shows the patients that PatientSqlAdapter supplies, filtered by the text in filterEditText, and
 * reports a choice through Patient.select plus RESULT_OK, or RESULT_CANCELED on Back. New and
 * edited patients go through PatientEditActivity, and onActivityResult tells the two apart by
 * request code. The removeMode field, the ListView choice mode, the visible button bar and the
 * adapter's remove mode are changed together, only in switchMode. Checked rows are read back as
 * positions and mapped to adapter items just before they are used.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import ru.caltano.nascreen.db.Patient;
import ru.caltano.nascreen.db.PatientSqlAdapter;

/**
 * Lists the patients, filtered by name. A tap, or saving a new patient, selects that patient and
 * closes the screen. In remove mode taps check rows instead, and the checked patients can be deleted.
 */
public class PatientListActivity extends Activity {
	/**
	 * Request codes that onActivityResult uses to tell a new-patient result from an edit result.
	 */
	private static final int NEW_PATIENT = 1;
	private static final int EDIT_PATIENT = 2;

	ListView patientListView;
	EditText filterEditText;
	PatientSqlAdapter patientAdapter;
	View normalModeBtnsLayout;
	View removeModeBtnsLayout;
	Button removePatientsBtn;
	private boolean removeMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConfigurationUtils.setScreenOrientation(this);
		setContentView(R.layout.patient_list);

		patientListView = (ListView) findViewById(R.id.patientListView);
		filterEditText = (EditText) findViewById(R.id.filterEditText);
		normalModeBtnsLayout = findViewById(R.id.normalModeBtnsLayout);
		removeModeBtnsLayout = findViewById(R.id.removeModeBtnsLayout);
		removePatientsBtn = (Button) findViewById(R.id.removePatientsBtn);

		// The adapter holds a patients cursor that onDestroy closes.
		patientAdapter = new PatientSqlAdapter(this);
		// Editing a row never selects it: the EDIT_PATIENT result only refreshes the list.
		patientAdapter.setOnEditItemHandler(new PatientSqlAdapter.OnEditItemHandler() {
			@Override
			public void onEdit(Patient item) {
				Intent intent = new Intent(PatientListActivity.this, PatientEditActivity.class);
				intent.putExtra(PatientEditActivity.EDITED_PATIENT, item);
				startActivityForResult(intent, EDIT_PATIENT);
			}
		});
		patientListView.setAdapter(patientAdapter);

		patientListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!removeMode) {
					// The position is in the filtered list, so the patient is taken from the
					// adapter rather than from a stored list.
					Patient.select(patientAdapter.getItem(position).getId());
					setResult(RESULT_OK);
					finish();
				} else {
					// The ListView toggles the check itself; the rows are redrawn so the
					// checkboxes follow it.
					updateRemoveBtnState();
					patientAdapter.notifyDataSetChanged();
				}
			}
		});

		filterEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){
				// Checks are kept by position, so they are cleared when the rows change.
				patientListView.clearChoices();
				patientAdapter.filterPatients(s.toString());
				updateRemoveBtnState();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		patientAdapter.closePatientsCursor();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == NEW_PATIENT && resultCode == RESULT_OK) {
			// A new patient becomes the selected one, and the screen closes as after a tap.
			Patient.select(((Patient) data.getSerializableExtra(PatientEditActivity.NEW_PATIENT)).getId());
			setResult(RESULT_OK);
			finish();
		} else if (requestCode == EDIT_PATIENT && resultCode == RESULT_OK) {
			// Refreshes the rows so the edited values show; the selection and the screen stay as
			// they were.
			patientAdapter.refresh();
		}
	}

	public void onBackBtnClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onNewPatientBtnClick(View view) {
		startActivityForResult(new Intent(this, PatientEditActivity.class), NEW_PATIENT);
	}

	/**
	 * Flips between normal and remove mode. Leaving remove mode clears the checks.
	 */
	public void switchMode(View view) {
		removeMode = !removeMode;
		if (removeMode) {
			patientListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			normalModeBtnsLayout.setVisibility(View.GONE);
			removeModeBtnsLayout.setVisibility(View.VISIBLE);
		} else {
			patientListView.clearChoices();
			patientListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			removeModeBtnsLayout.setVisibility(View.GONE);
			normalModeBtnsLayout.setVisibility(View.VISIBLE);
		}
		patientAdapter.setRemoveMode(removeMode);
		updateRemoveBtnState();
	}

	private ArrayList<Patient> getCheckedPatients() {
		ArrayList<Patient> result = new ArrayList<Patient>();
		// Null while the choice mode is CHOICE_MODE_NONE, as in normal mode. Unchecking a row can
		// leave its position in the array with false, for example key 2 mapped to false, so each
		// value is tested.
		SparseBooleanArray checkedItems = patientListView.getCheckedItemPositions();
		if (checkedItems != null) {
			for (int i = 0; i < checkedItems.size(); i++) {
				if (checkedItems.valueAt(i)) {
					result.add(patientAdapter.getItem(checkedItems.keyAt(i)));
				}
			}
		}
		return result;
	}

	private void updateRemoveBtnState() {
		// Called after every tap in remove mode, every filter change and every mode switch, so the
		// button is enabled only while at least one row is checked.
		removePatientsBtn.setEnabled(!getCheckedPatients().isEmpty());
	}

	/**
	 * Asks before deleting the checked patients. Their exams go with them (ON DELETE CASCADE).
	 */
	public void onRemovePatientsBtnClick(View view) {
		final ArrayList<Patient> patients = getCheckedPatients();
		if (patients.isEmpty()) {
			return;
		}
		// With one checked patient the message names that patient; with more, for example 3, it
		// gives only the count.
		String message = patients.size() == 1
				? getString(R.string.confirmDeletePatient, patients.get(0).getDisplayValue())
				: getString(R.string.confirmDeletePatients, patients.size());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Uses the list taken when the dialog opened, so checks changed while it is shown
				// do not alter what is deleted.
				long[] ids = new long[patients.size()];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = patients.get(i).getId();
				}
				patientAdapter.removeItems(ids);
				// The click can come only from remove mode, so this switches back to normal mode
				// and clears the checks; switchMode does not read its View argument.
				switchMode(null);
			}
		});
		builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// Back or a tap outside the dialog closes it without deleting anything.
		builder.setCancelable(true);
		builder.create().show();
	}
}
