package com.privolor.livewallpaper.data;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.privolor.livewallpaper.util.Utility;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

/**
 * A downloaded live wallpaper. Its type is the "type" of config.json in its resources folder
 * (downloadedThemes/PACKAGE/RESOURCE_KEY/): "unity", "libgdx3d" or "camera"; else a plain one.
 */
public class LiveWallpaper {

    /** The package that the renderer service shows, kept when the wallpaper is applied. */
    public static final String PREF_APPLIED_PACKAGE = "pref_key_applied_lw_package";

    public String packageName;
    public String type;

    static LiveWallpaper load(File appDir) {
        LiveWallpaper wallpaper = null;
        File config = new File(new File(appDir, Utility.getResourceKey(appDir.getName())), "config.json");
        if (config.isFile()) {
            try (Reader reader = new FileReader(config)) {
                wallpaper = new Gson().fromJson(reader, LiveWallpaper.class);
            } catch (Exception e) {
                Log.e("LiveWallpaper", "load", e);
            }
        }
        if (wallpaper == null) {
            wallpaper = new LiveWallpaper();
        }
        wallpaper.packageName = appDir.getName();
        return wallpaper;
    }

    public boolean isTypeUnity() {
        return "unity".equals(type);
    }

    public boolean isTypeLibGdx3D() {
        return "libgdx3d".equals(type);
    }

    public boolean isTypeCamera() {
        return "camera".equals(type);
    }

    /**
     * Whether this is the live wallpaper set: the system's wallpaper is the app's renderer
     * service, and the service shows this package.
     */
    public boolean isSelected(Context context) {
        WallpaperInfo info = WallpaperManager.getInstance(context).getWallpaperInfo();
        return info != null && context.getPackageName().equals(info.getPackageName())
                && packageName.equals(PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_APPLIED_PACKAGE, ""));
    }
}
