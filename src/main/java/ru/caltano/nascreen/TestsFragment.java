/*
 * Shows up to three rows of two test buttons for one pager page. The static FragmentsInfoMap maps
 * a page id to its (left, right) pairs: AddTest appends to it, ClearFragments empties it, and
 * onCreateView reads the list for the id in its arguments. Each filled row takes the tests'
 * existing buttons, while empty rows 2 and 3 get invisible placeholders.
 */
package ru.caltano.nascreen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.HashMap;

public class TestsFragment extends Fragment {
    public static final String ARG_FRAGMENT_ID = "FRAGMENT_ID";
    /**
     * Static, so it outlives fragment instances and is shared by every page; its keys are the page
     * positions that TabsAdapter passes.
     */
    private static HashMap<Integer, ArrayList<Pair<NAScreen2012Activity.TestInfo, NAScreen2012Activity.TestInfo>>> FragmentsInfoMap =
            new HashMap<Integer, ArrayList<Pair<NAScreen2012Activity.TestInfo, NAScreen2012Activity.TestInfo>>>();

    public static void AddTest(int fragmentId, NAScreen2012Activity.TestInfo leftTest, NAScreen2012Activity.TestInfo rightTest) {
        ArrayList<Pair<NAScreen2012Activity.TestInfo, NAScreen2012Activity.TestInfo>> testsOfFragment;
        // The first test for an id makes a new list; later ones append in call order, which
        // becomes the row order.
        if (FragmentsInfoMap.containsKey(fragmentId)) {
            testsOfFragment = FragmentsInfoMap.get(fragmentId);
        } else {
            testsOfFragment = new ArrayList<Pair<NAScreen2012Activity.TestInfo, NAScreen2012Activity.TestInfo>>();
        }
        testsOfFragment.add(new Pair<NAScreen2012Activity.TestInfo, NAScreen2012Activity.TestInfo>
                (leftTest, rightTest));
        FragmentsInfoMap.put(fragmentId, testsOfFragment);
    }

    public static void ClearFragments() {
        FragmentsInfoMap.clear();
    }

    /**
     * Empties the list but keeps the key, so a later onCreateView still finds a list and shows
     * only placeholders in rows 2 and 3.
     */
    public static void ClearFragment(int fragmentId) {
        if (FragmentsInfoMap.containsKey(fragmentId)) {
            FragmentsInfoMap.get(fragmentId).clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.tests_fragment, container, false);

        TableRow row1 = (TableRow) fragmentView.findViewById(R.id.row_1);
        TableRow row2 = (TableRow) fragmentView.findViewById(R.id.row_2);
        TableRow row3 = (TableRow) fragmentView.findViewById(R.id.row_3);

        // AddTest must have run for this id; the map returns null for an id it lacks.
        int fragmentId = getArguments().getInt(ARG_FRAGMENT_ID);
        ArrayList<Pair<NAScreen2012Activity.TestInfo, NAScreen2012Activity.TestInfo>> testsOfFragment =
                FragmentsInfoMap.get(fragmentId);
        // Rows are filled by list index: with one pair, row 1 gets it and rows 2 and 3 get
        // placeholders; pairs after the third are not shown.
        if (testsOfFragment.size() > 2) {
            Pair<NAScreen2012Activity.TestInfo, NAScreen2012Activity.TestInfo> testInfoPair =
                    testsOfFragment.get(2);
            fillRow(row3, testInfoPair.first, testInfoPair.second);
        } else {
            fillEmptyRow(row3);
        }
        if (testsOfFragment.size() > 1) {
            Pair<NAScreen2012Activity.TestInfo, NAScreen2012Activity.TestInfo> testInfoPair =
                    testsOfFragment.get(1);
            fillRow(row2, testInfoPair.first, testInfoPair.second);
        } else {
            fillEmptyRow(row2);
        }
        // Row 1 gets no placeholder when the list is empty.
        if (testsOfFragment.size() > 0) {
            Pair<NAScreen2012Activity.TestInfo, NAScreen2012Activity.TestInfo> testInfoPair =
                    testsOfFragment.get(0);
            fillRow(row1, testInfoPair.first, testInfoPair.second);
        }


        return fragmentView;
    }

    /**
     * Both buttons fill their cells; RemoveTestButton is called on each test before its button is
     * added, left first, then right.
     */
    private void fillRow(TableRow row, NAScreen2012Activity.TestInfo left, NAScreen2012Activity.TestInfo right) {
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);

        left.TestButton.setLayoutParams(params);
        right.TestButton.setLayoutParams(params);


        left.RemoveTestButton();
        row.addView(left.TestButton);
        right.RemoveTestButton();
        row.addView(right.TestButton);
    }

    private void fillEmptyRow(TableRow row) {
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);

        Button button = (Button) getActivity().getLayoutInflater().
                inflate(R.layout.test_button, null);
        // INVISIBLE, unlike GONE, still takes up space, so an empty row keeps its place in the
        // table.
        button.setVisibility(View.INVISIBLE);
        button.setLayoutParams(params);
        row.addView(button);
    }
}
