/*
 * Keeps the time the rewards started in the multiprocess preferences. The first call to
 * getStartTime stores the current time, and every later call returns that stored value, since 0
 * means unset.
 */
package com.privolor.livewallpaper.reward;

import android.content.Context;
import android.content.SharedPreferences;

import com.privolor.keyboard.theme.supercolor.callscreen.MultiprocessPreferences;

public class RewardSettings {

    /**
     * When the rewards started, in ms. The first read stores the current time.
     */
    public static long getStartTime(Context context) {
        SharedPreferences pref = MultiprocessPreferences.getDefaultSharedPreferences(context);
        long start = pref.getLong("key_pref_reward_start_time", 0);
        if (start == 0) {
            start = System.currentTimeMillis();
            pref.edit().putLong("key_pref_reward_start_time", start).apply();
        }
        return start;
    }
}
