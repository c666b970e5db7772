/*
 * Edits a list of sequence items that arrives as a JSON array string in the launching intent. When
 * editing is allowed, it returns the edited list as a JSON string in the result. Each item is
 * bound to one table row, starting from the second child; spinner and checkbox listeners write
 * straight into the item, and tapping the intensity cell opens a numeric dialog. Start intensity
 * is kept between 50 and a ceiling from getMaxScreeningIntensity, which depends on side and
 * stimulus type. Changing side or type lowers any intensity left above the new ceiling.
 * GetSequencesString and GetSequencesFromString convert the list to and from the JSON string.
 */
package ru.caltano.nascreen.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.InputFilterMinMax;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.db.ARExam;

public class AR_Sequances_PreferenceActivity extends Activity {

    /**
     * These keys form the stored JSON format read by Parse and written by Export; renaming one
     * makes strings saved earlier fail to parse.
     */
    public static final String SEQUENCE_IS_ACTIVE_KEY = "IS_ACTIVE";
    public static final String SEQUENCE_STIMUL_SIDE_INDEX_KEY = "STIM_SIDE";
    public static final String SEQUENCE_STIMUL_TYPE_KEY = "STIM_TYPE";
    public static final String SEQUENCE_START_INTENSITY_KEY = "START_INT";


    private SequenceItem[] sequenceItems;
    /**
     * Read from the intent with a default of true. When false, every row is disabled and no result
     * is set on exit.
     */
    boolean canEdit;
    TableLayout table;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConfigurationUtils.setScreenOrientation(this);

        setContentView(R.layout.ar_test_prefs);

        Button exitBtn = (Button) findViewById(R.id.exitPrefsBtn);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setResult();
                finish();
            }
        });

        table = (TableLayout) findViewById(R.id.sequencesTable);

        canEdit = getIntent().getBooleanExtra(TYMP_AR_PreferencesActivity.CAN_EDIT_SEQUENCES_KEY, true);

        initSequenceItems();
    }

    private void initSequenceItems() {

        // The null check means items are loaded from the intent only once per activity instance.
        if (sequenceItems == null) {
            String sequencesStr = getIntent().getStringExtra(TYMP_AR_PreferencesActivity.SEQUENCES_KEY);
            // GetSequencesFromString returns null on a JSON error, so the extra must be a valid
            // array with at least one element before index 0 is used.
            sequenceItems = AR_Sequances_PreferenceActivity.GetSequencesFromString(sequencesStr);

            // The first item is always forced active, whatever value was stored.
            sequenceItems[0].IsActive = true;

            for (int i = 0; i < sequenceItems.length; i++) {
                // Item i binds to table child i+1. If the table has fewer rows, getChildAt returns
                // null, and setRow and UpdateViews then skip all view work for that item.
                sequenceItems[i].setRow((TableRow) table.getChildAt(i + 1));
                sequenceItems[i].UpdateViews(canEdit);
            }
        }
    }

    /**
     * Ceiling for a start intensity; callers pass ipsi as StimulSideIndex == 0. For example, ipsi
     * 1000Hz gives 102 and ipsi 8000Hz gives 80, while non-ipsi 8000Hz gives 105 and any non-ipsi
     * white-noise type gives 115. Ipsi types not listed, including the noise types, fall to 100.
     */
    public static int getMaxScreeningIntensity(boolean ipsi, ARExam.ARStimType stimType) {
        int intensity = 100;

        if (ipsi) {
            if (stimType == ARExam.ARStimType._500Hz)
                intensity = 100;
            else if (stimType == ARExam.ARStimType._1000Hz)
                intensity = 102;
            else if (stimType == ARExam.ARStimType._2000Hz)
                intensity = 100;
            else if (stimType == ARExam.ARStimType._3000Hz)
                intensity = 100;
            else if (stimType == ARExam.ARStimType._4000Hz)
                intensity = 100;
            else if (stimType == ARExam.ARStimType._6000Hz)
                intensity = 95;
            else if (stimType == ARExam.ARStimType._8000Hz)
                intensity = 80;
            else
                intensity = 100;
        } else {
            if (stimType == ARExam.ARStimType._500Hz)
                intensity = 120;
            else if (stimType == ARExam.ARStimType._1000Hz)
                intensity = 120;
            else if (stimType == ARExam.ARStimType._2000Hz)
                intensity = 120;
            else if (stimType == ARExam.ARStimType._3000Hz)
                intensity = 120;
            else if (stimType == ARExam.ARStimType._4000Hz)
                intensity = 120;
            else if (stimType == ARExam.ARStimType._6000Hz)
                intensity = 115;
            else if (stimType == ARExam.ARStimType._8000Hz)
                intensity = 105;
            else if (stimType == ARExam.ARStimType._whiteNoise)
                intensity = 115;
            else if (stimType == ARExam.ARStimType._whiteNoiseHP)
                intensity = 115;
            else if (stimType == ARExam.ARStimType._whiteNoiseLP)
                intensity = 115;
            else
                intensity = 120;
        }

        return intensity;
    }

    /**
     * Click handler for the intensity cell. It finds the item through the row tag that setRow
     * sets, so the view must sit directly in a bound row.
     */
    public void onStartIntensityItemClick(View view) {
        final TextView tv = (TextView) view;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.ar_start_intensity_full);
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        input.setLayoutParams(lp);

        TableRow row = (TableRow) tv.getParent();
        final SequenceItem item = (SequenceItem) row.getTag();

        input.setText(Integer.toString(item.StartIntensity));
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The lower bound is fixed at 50, and the upper bound follows the item's current side and
        // type. For example, a non-ipsi 6000Hz item accepts 50 to 115.
        final InputFilterMinMax minMaxFilter =
                new InputFilterMinMax(
                        50,
                        getMaxScreeningIntensity(item.StimulSideIndex == 0, item.StimulType),
                        input
                );
        input.setFilters(new InputFilter[]{minMaxFilter});
        // Selecting the prefilled value lets new typing replace it instead of appending to it.
        input.selectAll();

        alertDialog.setView(input);

        alertDialog.setPositiveButton(R.string.ok_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A value is stored only if the filter's test accepts the whole text;
                        // otherwise the dialog closes and the item keeps its old intensity.
                        if (minMaxFilter.test(input.getText().toString())) {

                            item.StartIntensity = Integer.parseInt(input.getText().toString());
                            item.UpdateViews(canEdit);

                        }
                    }
                });
        alertDialog.setNegativeButton(R.string.cancel_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        final AlertDialog dialog = alertDialog.show();


        // The keyboard request is posted so that it runs after the dialog's view is attached.
        // Otherwise showSoftInput can arrive before the field is ready.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                input.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        // Focus is requested after the listener is installed, so the keyboard request above fires
        // for this first focus.
        input.requestFocus();
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down acts like the OK button, so the same validation applies to
                // both.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    btn.performClick();
                    return true;
                }
                return false;
            }
        });


    }

    @Override
    public void onBackPressed() {
        // Back stores the result the same way the exit button does, so either exit returns the
        // edits.
        setResult();

        super.onBackPressed();
    }

    private void setResult() {
        // Without edit rights no result is set, so the caller receives Android's default
        // RESULT_CANCELED.
        if (canEdit) {
            Intent resultIntent = new Intent();

            String sequencesString = AR_Sequances_PreferenceActivity.GetSequencesString(sequenceItems);
            resultIntent.putExtra(TYMP_AR_PreferencesActivity.SEQUENCES_KEY, sequencesString);

            setResult(Activity.RESULT_OK, resultIntent);
        }
    }

    public static String GetSequencesString(SequenceItem[] items) {

        JSONArray sequencesJSON = new JSONArray();

        // Any item whose Export throws is logged and left out, so the array can be shorter than
        // the input.
        for (int i = 0; i < items.length; i++) {
            try {
                sequencesJSON.put(items[i].Export());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return sequencesJSON.toString();
    }

    public static SequenceItem[] GetSequencesFromString(String jsonArrayString) {
        // Returns null if parsing the array or reading any item's keys throws JSONException; items
        // parsed before the failure are discarded.
        SequenceItem[] items = null;

        try {
            JSONArray arr = new JSONArray(jsonArrayString);

            items = new SequenceItem[arr.length()];

            for (int i = 0; i < items.length; i++) {
                items[i] = new SequenceItem((JSONObject) arr.get(i));
            }
        } catch (JSONException e) {
            items = null;
        }

        return items;
    }

    /**
     * Holds one sequence entry. While bound to a row, the row's listeners update these public
     * fields directly.
     */
    public static class SequenceItem {
        private TableRow row;

        public boolean IsActive;

        /**
         * 0 is treated as ipsi when the intensity ceiling is looked up.
         */
        public int StimulSideIndex;

        public ARExam.ARStimType StimulType;

        public int StartIntensity = 80;


        /**
         * Expects child 0 to be the side spinner, child 1 the type spinner, child 2 the intensity
         * text and child 3 the active checkbox. The tag links the row back to this item for the
         * click handler.
         */
        private void setRow(TableRow row) {
            this.row = row;

            if (row != null) {

                row.setTag(this);

                final Spinner sideSpinner = (Spinner) row.getChildAt(0);

                sideSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        StimulSideIndex = sideSpinner.getSelectedItemPosition();

                        coerceStartIntensity();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }

                });

                final Spinner typeSpinner = (Spinner) row.getChildAt(1);

                typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // Spinner positions are taken as ARStimType ordinals, so the spinner
                        // entries must follow the enum's declaration order.
                        StimulType = ARExam.ARStimType.values()[typeSpinner.getSelectedItemPosition()];

                        coerceStartIntensity();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }

                });

                final CheckBox activeCB = (CheckBox) row.getChildAt(3);
                activeCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        IsActive = activeCB.isChecked();
                    }
                });

            }
        }


        public SequenceItem(boolean isActive, int stimulSideIndex, ARExam.ARStimType stimulType, int startIntensity) {
            IsActive = isActive;
            StimulSideIndex = stimulSideIndex;
            StimulType = stimulType;
            StartIntensity = startIntensity;
        }

        /**
         * The JSON constructor relies entirely on Parse, so any missing key aborts construction
         * with a JSONException.
         */
        public SequenceItem(JSONObject json) throws JSONException {
            Parse(json);
        }


        public JSONObject Export() throws JSONException {
            JSONObject result = new JSONObject();

            result.put(AR_Sequances_PreferenceActivity.SEQUENCE_IS_ACTIVE_KEY, IsActive);
            result.put(AR_Sequances_PreferenceActivity.SEQUENCE_STIMUL_SIDE_INDEX_KEY, StimulSideIndex);
            // The type is stored by enum name and the side by numeric index.
            result.put(AR_Sequances_PreferenceActivity.SEQUENCE_STIMUL_TYPE_KEY, StimulType.name());
            result.put(AR_Sequances_PreferenceActivity.SEQUENCE_START_INTENSITY_KEY, StartIntensity);

            return result;
        }

        public void Parse(JSONObject json) throws JSONException {
            IsActive = json.getBoolean(AR_Sequances_PreferenceActivity.SEQUENCE_IS_ACTIVE_KEY);
            StimulSideIndex = json.getInt(AR_Sequances_PreferenceActivity.SEQUENCE_STIMUL_SIDE_INDEX_KEY);
            // valueOf throws IllegalArgumentException for an unknown name, which
            // GetSequencesFromString does not catch as a JSONException.
            StimulType = ARExam.ARStimType.valueOf(json.getString(AR_Sequances_PreferenceActivity.SEQUENCE_STIMUL_TYPE_KEY));
            StartIntensity = json.getInt(AR_Sequances_PreferenceActivity.SEQUENCE_START_INTENSITY_KEY);
        }


        /**
         * Pushes the fields into the row; setting spinner selections can fire their listeners,
         * which re-read the values and apply the ceiling again.
         */
        private void UpdateViews(boolean canEdit) {
            if (row != null) {
                Spinner sideSpinner = (Spinner) row.getChildAt(0);
                sideSpinner.setSelection(StimulSideIndex);

                Spinner typeSpinner = (Spinner) row.getChildAt(1);
                typeSpinner.setSelection(StimulType.ordinal());

                TextView intensityTV = (TextView) row.getChildAt(2);
                // Intensity is shown through the dB format string, for example 80 becomes that
                // string with 80 filled in.
                intensityTV.setText(intensityTV.getResources().getString(R.string.dB, StartIntensity));

                CheckBox activeCB = (CheckBox) row.getChildAt(3);
                activeCB.setChecked(IsActive);

                // Views are only ever disabled here and never re-enabled, so a row stays locked
                // once it is shown read-only.
                if (!canEdit) {
                    sideSpinner.setEnabled(false);

                    typeSpinner.setEnabled(false);

                    intensityTV.setEnabled(false);
                    intensityTV.setClickable(false);

                    activeCB.setEnabled(false);
                }
            }
        }

        /**
         * Only lowers the value, never raises it. For example, 100 on an ipsi item switched to
         * 8000Hz drops to 80 and the cell is redrawn. It uses row without a null check, and is
         * called only from listeners that setRow installs on a non-null row.
         */
        private void coerceStartIntensity() {
            int maxIntensity = getMaxScreeningIntensity(StimulSideIndex == 0, StimulType);

            if (StartIntensity > maxIntensity) {
                StartIntensity = maxIntensity;
                TextView intensityTV = (TextView) row.getChildAt(2);
                intensityTV.setText(intensityTV.getResources().getString(R.string.dB, StartIntensity));
            }
        }

    }
}
