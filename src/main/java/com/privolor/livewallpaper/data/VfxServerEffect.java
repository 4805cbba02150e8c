package com.privolor.livewallpaper.data;

import android.content.Context;

import com.privolor.keyboard.theme.supercolor.settings.AppSettings;

/**
 * An effect of the VFX config: its title, its icon and zip on the content server, and whether
 * a video unlocks it.
 */
public class VfxServerEffect {

    public String title;
    public String icon;
    public String res;
    public boolean locked;

    /** The "no effect" entry. */
    public static VfxServerEffect NONE() {
        VfxServerEffect none = new VfxServerEffect();
        none.title = "none";
        return none;
    }

    public String getTitle() {
        return title;
    }

    public boolean isNone() {
        return "none".equals(title);
    }

    public String getVfxResUrl(Context context) {
        return AppSettings.getBaseUrl() + res;
    }

    public String getVfxIconUrl(Context context) {
        return AppSettings.getBaseUrl() + icon;
    }
}
