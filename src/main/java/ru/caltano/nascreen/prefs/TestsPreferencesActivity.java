/*
 * Settings hub that lists the test types whose settings can be opened. onCreate shows a loading
 * fragment, disables exit and starts a background task. When the task finishes, it stores the list
 * in the static availableTests, replaces the placeholder with either a preference list or an empty
 * view, and enables exit. The preference fragment reads that static list to remove unavailable
 * tests and to open each remaining test's own settings screen.
 */
package ru.caltano.nascreen.prefs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.db.Exam;

public class TestsPreferencesActivity extends Activity {
    /**
     * Set by LoadingAsyncTask and read by TestsSettingsFragment. It is static so that a fragment
     * recreated by the system can see it, and it is null until the first load finishes.
     */
    static ArrayList<Exam.TestType> availableTests;

    private LoadingAsyncTask loadingTask;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTheme(R.style.PreferenceStyle);
        super.onCreate(savedInstanceState);
        ConfigurationUtils.setScreenOrientation(TestsPreferencesActivity.this);

        setContentView(R.layout.ns_prefs_with_fragment);
        // Пока список тестов загружается в фоне, показываем индикатор загрузки
        getFragmentManager().beginTransaction().replace(R.id.fragment_place, new LoadingProgressFragment()).commit();

        Button exitBtn = (Button) findViewById(R.id.exitPrefsBtn);
        // Disabled until loading finishes and the real fragment is in place.
        exitBtn.setEnabled(false);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });


        loadingTask = new LoadingAsyncTask();
        loadingTask.execute();

    }

    @Override
    protected void onDestroy() {
        // cancel(false) does not interrupt the background work, but it stops onPostExecute from
        // running, so no fragment transaction is made on a destroyed activity.
        if (loadingTask != null) loadingTask.cancel(false);
        super.onDestroy();
    }

    public static class TestsSettingsFragment extends PreferenceFragment{
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.tests_preferences);
            // A restored instance is replaced once the list is loaded again.
            if (availableTests == null) return;
            // Maps each test type to its entry key in tests_preferences and to the screen that
            // entry opens. Each key has to exist in that XML for the lookup below to find it.
            Map<Exam.TestType, Pair<Integer, Class>> settings = new HashMap<>();
            settings.put(Exam.TestType.DPOAE, new Pair<Integer, Class>(R.string.prefs_key_dpoae, DPOAE_PreferencesActivity.class));
            settings.put(Exam.TestType.TEOAE, new Pair<Integer, Class>(R.string.prefs_key_teoae, TEOAE_PreferencesActivity.class));
            settings.put(Exam.TestType.AABR, new Pair<Integer, Class>(R.string.prefs_key_aabr, AABR_PreferencesActivity.class));
            settings.put(Exam.TestType.ABR, new Pair<Integer, Class>(R.string.prefs_key_abr, ABR_PreferencesActivity.class));
            settings.put(Exam.TestType.TYMP, new Pair<Integer, Class>(R.string.prefs_key_tymp, TYMP_PreferencesActivity.class));
            settings.put(Exam.TestType.AR, new Pair<Integer, Class>(R.string.prefs_key_ar, TYMP_AR_PreferencesActivity.class));
            settings.put(Exam.TestType.ETF_2, new Pair<Integer, Class>(R.string.prefs_key_etf_2, ETF_2_PreferencesActivity.class));
            for(final Map.Entry<Exam.TestType, Pair<Integer, Class>> setting : settings.entrySet()){
                Preference etf2_prefs = findPreference(getString(setting.getValue().first));
                // Available types open their screen on click; other types have their entry
                // removed.
                if(availableTests.contains(setting.getKey()))
                    etf2_prefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent etf2PrefsIntent = new Intent(TestsSettingsFragment.this.getActivity(), setting.getValue().second);
                            startActivity(etf2PrefsIntent);
                            // Returning false leaves the click to default handling after the
                            // screen has been started.
                            return false;
                        }
                    });
                else
                    getPreferenceScreen().removePreference(etf2_prefs);
            }
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The view exists here because onActivityCreated runs after onCreateView; the list's
            // padding is cleared.
            View v = getView();
            if (null != v) {
                View view = v.findViewById(android.R.id.list);
                if (null != view) view.setPadding(0, 0, 0, 0);
            }
        }
    }

    public static class NoTestsFragment extends Fragment{
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.no_tests_empty_view, container, false);
        }
    }

    public static class LoadingProgressFragment extends Fragment{

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.activity_loading_progress, container, false);
        }
    }

    public class LoadingAsyncTask extends AsyncTask<Void, Void, ArrayList<Exam.TestType>>{

        @Override
        protected ArrayList<Exam.TestType> doInBackground(Void... params) {
            // Runs off the main thread; the result is used only in onPostExecute, on the main
            // thread.
            return TestAccessHelper.GetAvailableTestsTypes();

        }

        @Override
        protected void onPostExecute(ArrayList<Exam.TestType>availableTests) {
            TestsPreferencesActivity.availableTests = availableTests;
            // Decay and ETF_1 have no settings screen. For example, [Decay, ETF_1] leads to
            // NoTestsFragment, while [Decay, TYMP] leads to the settings list.
            List<Exam.TestType> testTypesWithoutSettings = Arrays.asList(Exam.TestType.Decay, Exam.TestType.ETF_1);
            boolean hasSettingsToShow = false;
            for (Exam.TestType test : TestsPreferencesActivity.availableTests) {
                if (!testTypesWithoutSettings.contains(test)){
                    hasSettingsToShow = true;
                    break;
                }
            }

            Fragment fragment;
            if(hasSettingsToShow)
                fragment = new TestsSettingsFragment();
            else
                fragment = new NoTestsFragment();
            // commitAllowingStateLoss is used because the task may finish after the activity's
            // state has been saved, and commit would throw in that case.
            getFragmentManager().beginTransaction().replace(R.id.fragment_place, fragment).commitAllowingStateLoss();

            Button exitBtn = (Button) findViewById(R.id.exitPrefsBtn);
            exitBtn.setEnabled(true);

        }
    }
}
