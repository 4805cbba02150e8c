package com.privolor.livewallpaper.data;

import android.content.Context;

/**
 * Finds the downloaded wallpapers that WallpapersRepository lists.
 */
public class AppManagerWallpapers {

    private static final AppManagerWallpapers INSTANCE = new AppManagerWallpapers();

    public static AppManagerWallpapers getInstance(Context context) {
        WallpapersRepository.get().setContext(context.getApplicationContext());
        return INSTANCE;
    }

    /** The downloaded wallpaper of that package, or null. */
    public LiveWallpaper getAppByPackageName(String packageName) {
        for (LiveWallpaper wallpaper : WallpapersRepository.get().getInstalledApps()) {
            if (wallpaper.packageName.equals(packageName)) {
                return wallpaper;
            }
        }
        return null;
    }
}
