package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;

/**
 * The call-screen settings, which the call-screen service reads from its own process.
 */
public class CallerSettings {

    /** Whether the call screen is turned on. */
    public static boolean isEnabled(Context context) {
        return MultiprocessPreferences.getDefaultSharedPreferences(context)
                .getBoolean("key_pref_callscreen_enabled", false);
    }

    /** The shortname of the chosen call screen, or null when none was chosen. */
    public static String getCallscreenPackage(Context context) {
        return MultiprocessPreferences.getDefaultSharedPreferences(context)
                .getString("key_pref_callscreen_package", null);
    }
}
