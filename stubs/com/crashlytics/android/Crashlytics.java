package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the crash-reporting service: it writes the exception to the Android log.
 */
public class Crashlytics {

    /**
     * Reports nothing off the device, unlike the real Crashlytics.
     */
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Reported exception", throwable);
    }
}
