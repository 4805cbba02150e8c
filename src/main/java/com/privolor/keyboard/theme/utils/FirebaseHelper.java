package com.privolor.keyboard.theme.utils;

import android.util.Log;

/**
 * Crash-report helper. Crashlytics can't start without a Google services file, so the reports
 * go to the app's log.
 */
public class FirebaseHelper {

    private static final String TAG = "FirebaseHelper";

    public static void log(String tag, String message) {
        Log.i(TAG, tag + ": " + message);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, "logException", e);
    }

    public static void logKeyValue(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }
}
