/*
 * Process-wide gate that ad loaders query before requesting ads. Until setInitialized(true) is
 * called, every query returns false, and the first refusal is logged to Firebase along with its
 * caller.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import com.privolor.keyboard.theme.utils.FirebaseHelper;

import timber.log.Timber;

public class AdsSdkManager {

    private static volatile boolean initialized = false;
    private static boolean reportedUninitialized = false;

    public static boolean isReadyToLoad(String caller) {
        if (initialized) {
            return true;
        }
        Timber.w("AdsSdkManager: SDK not initialized, skipping load from %s",
                caller);
        // Only the first refusal per process is sent to Firebase, however many callers try before
        // initialization.
        if (!reportedUninitialized) {
            reportedUninitialized = true;
            FirebaseHelper.log("AdsSdkManager", "caller: " + caller);
            FirebaseHelper.logException(
                    new Exception("Ad load attempted before SDK init"));
        }
        return false;
    }

    public static void setInitialized(boolean initialized) {
        AdsSdkManager.initialized = initialized;
    }
}
