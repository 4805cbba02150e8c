/*
 * Keeps one shared, lazily built list of the downloaded wallpapers. setContext must run before the
 * first read; AppManagerWallpapers.getInstance calls it. The list stays as read until
 * fetchInstalledApps runs again or a different context is set.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;
import android.util.Log;

import com.privolor.livewallpaper.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The wallpapers downloaded into downloadedThemes/: each package folder that holds its resources.
 */
public class WallpapersRepository {

    private static final WallpapersRepository INSTANCE = new WallpapersRepository();

    private Context context;
    private List<LiveWallpaper> installedApps;

    public static WallpapersRepository get() {
        return INSTANCE;
    }

    /** A new context (a new app) drops the list read from the old one. */
    public void setContext(Context context) {
        // Contexts are compared by identity, so passing the same application context again keeps
        // the cached list.
        if (this.context != context) {
            this.context = context;
            installedApps = null;
        }
    }

    public List<LiveWallpaper> fetchInstalledApps(String caller) {
        Log.d("WallpapersRepository", "fetchInstalledApps from " + caller);
        List<LiveWallpaper> apps = new ArrayList<>();
        File[] dirs = WallpaperDiskManager.getAppsDir(context, "downloadedThemes/").listFiles();
        // A folder that cannot be listed yields null, which is treated as no wallpapers.
        for (File dir : dirs != null ? dirs : new File[0]) {
            // Only package folders that hold a subfolder named by their resource key are listed;
            // all others are skipped.
            if (WallpaperDiskManager.appResourcesExist(context, dir.getName(), Utility.getResourceKey(dir.getName()))) {
                apps.add(LiveWallpaper.load(dir));
            }
        }
        installedApps = apps;
        return apps;
    }

    public List<LiveWallpaper> getInstalledApps() {
        return installedApps != null ? installedApps : fetchInstalledApps("getInstalledApps");
    }
}
