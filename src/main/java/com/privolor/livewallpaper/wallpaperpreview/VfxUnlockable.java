package com.privolor.livewallpaper.wallpaperpreview;

import android.content.Context;
import android.preference.PreferenceManager;

import com.privolor.livewallpaper.data.VfxServerEffect;

/**
 * An effect that the config marks locked stays locked until a rewarded video unlocks it.
 */
public class VfxUnlockable {

    public static boolean isLocked(Context context, VfxServerEffect effect) {
        return effect.locked && !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_vfx_unlocked_" + effect.getTitle(), false);
    }

    public static void unlock(Context context, String title) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_key_vfx_unlocked_" + title, true).apply();
    }
}
