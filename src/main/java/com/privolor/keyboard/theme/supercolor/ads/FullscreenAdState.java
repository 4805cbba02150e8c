/*
 * Global flags, shared by all fullscreen ads, that record whether one is on screen. They keep
 * on-resume ads suppressed for 1500 ms after it closes.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.os.SystemClock;

public final class FullscreenAdState {
    private static volatile boolean fullscreenShowing = false;
    private static volatile long suppressUntilMillis = 0L;

    public static boolean isFullscreenShowing() {
        return fullscreenShowing;
    }

    public static void markDismissed() {
        fullscreenShowing = false;
        suppressUntilMillis = SystemClock.elapsedRealtime() + 1500L;
    }

    public static void markShowing() {
        fullscreenShowing = true;
        // Showing cancels any leftover post-dismiss window, since isSuppressed already returns
        // true from the flag.
        suppressUntilMillis = 0L;
    }
    
    public static boolean isSuppressed() {
        return fullscreenShowing
                || SystemClock.elapsedRealtime() < suppressUntilMillis;
    }
}
