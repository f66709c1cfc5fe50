// Stand-in for Fabric, the kit loader of Crashlytics, which no registry serves: it starts no
// service and only records in the Android log which kits the app asked for.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "Kit started: " + kit.getClass().getSimpleName());
        }
    }
}
