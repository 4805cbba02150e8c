package com.privolor.keyboard.theme.supercolor.ads;

import com.privolor.keyboard.data.ConfigResponse;

/**
 * The ad settings of the app's config, each with a default for when the config lacks it.
 */
public class AdConfigHelper {

    private static <T> T get(T value, T fallback) {
        return value != null ? value : fallback;
    }

    private static ConfigResponse config() {
        ConfigResponse config = ConfigResponse.getCurrent();
        return config != null ? config : new ConfigResponse();
    }

    public static ConfigResponse getConfig() {
        return config();
    }

    public static int getMaxNativeAdsClicksPerSession() {
        return get(config().maxNativeAdsClicksPerSession, 3);
    }

    public static boolean isOnResumeAppOpenEnabled() {
        return get(config().onResumeAppOpenEnabled, true);
    }

    /** Delay before a shown native ad is refreshed. */
    public static long getRefreshDelayMs() {
        return get(config().nativeAdRefreshDelayMs, 30000L);
    }

    /** Refreshes happen only at or above this value. */
    public static int getMinRefreshIntervalSec() {
        return get(config().nativeAdRefreshThreshold, 1);
    }

    public static boolean isNewPreviewEnabled() {
        return get(config().newPreviewEnabled, true);
    }

    public static int getMaxAdsCount() {
        return get(config().maxAdsCount, 5);
    }

    public static boolean isWallpaperUnlockEnabled() {
        return get(config().wallpaperUnlockEnabled, false);
    }

    public static boolean showApplyWallpaperDialog() {
        return get(config().showApplyWallpaperDialog, false);
    }
}
