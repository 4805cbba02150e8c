package com.privolor.keyboard.data;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.privolor.livewallpaper.data.AppAttrib;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

/**
 * The app's remote config, kept as config.json in the app's files folder. Absent values stay
 * null, so readers can fall back to their defaults.
 */
public class ConfigResponse {

    public static final String FILE_NAME = "config.json";

    /** The config most recently loaded, read by AdConfigHelper. */
    private static volatile ConfigResponse current;

    public AppAttrib pairedLW;
    public Integer maxNativeAdsClicksPerSession;
    public Boolean onResumeAppOpenEnabled;
    public Long nativeAdRefreshDelayMs;
    public Integer nativeAdRefreshThreshold;
    public Boolean newPreviewEnabled;
    public Integer maxAdsCount;
    public Boolean wallpaperUnlockEnabled;
    public Boolean showApplyWallpaperDialog;
    /** The interstitial on leaving the wallpaper preview; none when absent. */
    public FsAdConfig backPreviewAdConfig;

    /**
     * Reads the config JSON, or returns null when there is none or it does not parse.
     */
    public static ConfigResponse load(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        current = null;
        if (file.isFile()) {
            try (Reader reader = new FileReader(file)) {
                current = new Gson().fromJson(reader, ConfigResponse.class);
            } catch (Exception e) {
                Log.e(ConfigResponse.class.getSimpleName(), "load", e);
            }
        }
        return current;
    }

    public FsAdConfig getBackPreviewAdConfig() {
        return backPreviewAdConfig;
    }

    public static ConfigResponse getCurrent() {
        return current;
    }
}
