/*
 * Locks an activity to landscape when the device's smallest screen width is at least 600 dp and to
 * portrait otherwise, reading the configuration through App.getContext().
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class ConfigurationUtils {
    private static final String TAG = "ConfigurationUtils";

    static boolean isTablet() {
        Configuration config = App.getContext().getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600;
    }

    public static void setScreenOrientation(Activity activity) {
        if (isTablet())
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
