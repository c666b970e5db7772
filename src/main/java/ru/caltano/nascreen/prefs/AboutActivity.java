/*
 * Shows an about screen built from the about preference XML. It lists the app version, a system
 * version only on devices whose manufacturer and model contain TAM3517, and, when a device
 * interface is available, the device's serial number and the tests it reports. onCreate fills
 * everything once and keeps the device interface in a field. onResume, which Android runs after
 * onCreate and on every return to the screen, refreshes only the serial summary from that same
 * field. The exit button closes and resets that device before finishing.
 */
package ru.caltano.nascreen.prefs;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.Button;

import caltano.nas.api.NasCommon;

import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.R;

public class AboutActivity extends PreferenceActivity
{
	/**
	 * Set once in onCreate from NasAdapter and read by the exit button and onResume; null means no
	 * device was found, and every use checks for that.
	 */
	NasCommon adapter;
	Handler handler = new Handler();

    /**
     * addPreferencesFromResource and findPreference on PreferenceActivity are deprecated framework
     * calls, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        ConfigurationUtils.setScreenOrientation(this);

        // check external folder for test inf files situated in it
        TestAccessHelper.CheckExternalTestsInfoFile();

        addPreferencesFromResource( R.xml.about );
        // The layout supplies the exitPrefsBtn looked up next, so it must be set before
        // findViewById.
        setContentView( R.layout.ns_prefs );

        Button exitBtn= (Button) findViewById( R.id.exitPrefsBtn );
        exitBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The device is closed and reset only if onCreate obtained an interface; otherwise
                // the button just finishes.
                if ( adapter != null )
                {
                    adapter.closeDevice();
                    NasAdapter.resetDevice();
                }
                finish();
            }
        });


        // Looked up here but filled only when a device exists; without one, onResume writes the
        // not-connected text.
        Preference snPref = findPreference(this.getResources().getString(R.string.prefs_serial_number_key));
        Preference versionPref = findPreference("version_key");
        try {
            // Shows the versionName from the manifest; if the package lookup fails, the summary
            // becomes "-".
            versionPref.setSummary( getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName );

        } catch ( PackageManager.NameNotFoundException e ) {
            versionPref.setSummary("-");
        }

        // the system version is only shown on TAM3517 based devices
        Preference systemVersionPref = findPreference("system_version_key");
        // The check matches a substring of "manufacturer model", so TAM3517 may appear in either
        // part.
        if (getDeviceName().contains("TAM3517")) {
            systemVersionPref.setEnabled(true);
            String systemVersionString = TestAccessHelper.ReadSystemVersionFromFile();
            if (systemVersionString != null) {
                systemVersionPref.setSummary(systemVersionString);
            }
            else {
                systemVersionPref.setSummary(getString(R.string.no_system_version_message));
            }
        } else {
            // On other devices the entry is removed entirely rather than left disabled.
            getPreferenceScreen().removePreference(systemVersionPref);
        }

        // проверим наличие подключённого устройства
        adapter = NasAdapter.getNasCommonInterface();
        if ( adapter != null )
        {
            String sn = adapter.getSerialNumber();
            // An empty serial from the device falls back to the file; a null serial skips this
            // because "".equals(null) is false.
            if ("".equals(sn)) {
                sn = TestAccessHelper.ReadSerialNumberFromFile();
            }

            snPref.setSummary(String.format("%s", sn));

            int tests = adapter.getAllPossibleTests();
            // A result of -1 leaves the category with whatever entries the XML declared.
            if (tests != -1)
            {
                PreferenceCategory availableTestsCategory = (PreferenceCategory) findPreference("available_tests_category");
                // Clears the XML placeholders so the category holds only the entries built below.
                availableTestsCategory.removeAll();
                for (int i = 0; i < TestAccessHelper.TestDescriptors.length; i++)
                {
                    TestAccessHelper.TestDescriptor testDescriptor = TestAccessHelper.TestDescriptors[i];
                    // The device's value decides whether a test is listed at all, while
                    // IsTestAvailable only picks the available or unavailable summary.
                    if (TestAccessHelper.ParseTestsAvailabilityByte(testDescriptor.Type, tests))
                    {
                        Preference pref = new Preference(this);
                        pref.setTitle(testDescriptor.TitleId);
                        if (TestAccessHelper.IsTestAvailable(testDescriptor.Type))
                            pref.setSummary(R.string.test_available);
                        else
                            pref.setSummary(R.string.test_unavailable);

                        availableTestsCategory.addPreference(pref);
                    }
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume()
    {
        super.onResume();

        Preference snPref = findPreference(this.getResources().getString(R.string.prefs_serial_number_key));
        String serial = null;
        // Without a device, serial stays null and the summary falls through to the not-connected
        // text.
        if ( adapter != null ) {
            serial = adapter.getSerialNumber();
            if ("".equals(serial))
                serial = TestAccessHelper.ReadSerialNumberFromFile();
        }
        String serialSummary;
        // A null serial, whether from the device or the file fallback, is also shown as not
        // connected.
        if (serial != null)
            serialSummary = serial;
        else
            serialSummary = getResources().getString(R.string.device_not_connected);

        snPref.setSummary(String.format("%s", serialSummary));
    }

    private static String getDeviceName() {

        // For example, manufacturer "X" and model "Y" give "X Y", which the TAM3517 check
        // searches.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return manufacturer + " " + model;
    }
}
