package com.privolor.keyboard.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A full-screen ad place of the config: after the first ad there, one shows on every
 * {@code every}-th chance.
 */
public class FsAdConfig {

    public int every = 1;

    /** Counts this chance and tells whether it is one for an ad. */
    public boolean showAd(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int chances = pref.getInt("pref_key_fs_ad_chances", 0) + 1;
        pref.edit().putInt("pref_key_fs_ad_chances", chances).apply();
        return every > 0 && chances % every == 0;
    }
}
