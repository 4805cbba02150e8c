/*
 * Keeps in the default shared preferences whether the first ad has been shown; it reads false
 * until setFirstAdShown stores a value, and apply writes in the background.
 */
package com.privolor.keyboard.settings;

import android.content.Context;
import android.preference.PreferenceManager;

public class UserSettings {

    public static boolean isFirstAdShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_first_ad_shown", false);
    }

    public static void setFirstAdShown(Context context, boolean shown) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_first_ad_shown", shown).apply();
    }
}
