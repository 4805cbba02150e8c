/*
 * Logs the wallpaper preview's events to Firebase Analytics; most events carry one string
 * parameter through the private log helper, while vfx_applied carries both the overlay and the
 * touch effect.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The wallpaper preview's analytics events.
 */
public class FirebaseEventsHelper {

    private final FirebaseAnalytics analytics;

    public FirebaseEventsHelper(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public void logWallpaperPreviewOpened(String resourceKey) {
        log("wallpaper_preview_opened", "wallpaper", resourceKey);
    }

    public void logVfxLocked(String title) {
        log("vfx_locked", "vfx", title);
    }

    public void logVfxUnlocked(String title) {
        log("vfx_unlocked", "vfx", title);
    }

    public void logVfxApplied(String overlayVfx, String touchVfx) {
        Bundle params = new Bundle();
        params.putString("overlay", overlayVfx);
        params.putString("touch", touchVfx);
        analytics.logEvent("vfx_applied", params);
    }

    /**
     * Builds a one-entry Bundle, so logVfxLocked("Snow") logs vfx_locked with vfx set to "Snow".
     */
    private void log(String event, String key, String value) {
        Bundle params = new Bundle();
        params.putString(key, value);
        analytics.logEvent(event, params);
    }
}
