// Stand-in for Crashlytics (crash reporting): logException writes the throwable to the Android
// log (error level, tag "Crashlytics") instead of sending it.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException: " + throwable, throwable);
    }
}
