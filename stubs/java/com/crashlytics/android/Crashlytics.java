// Stand-in for Crashlytics (Fabric crash reporting), which no registry serves: a crash-reporting
// service is not rebuilt here, so log lines go to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String message) {
        Log.i("Crashlytics", message);
    }
}
