package com.privolor.livewallpaper.data;

import android.content.Context;

import java.io.File;

/**
 * Where downloaded wallpapers live: each package in its own folder under the apps dir, its
 * resources in a folder named by its resource key.
 */
public class WallpaperDiskManager {

    public static File getAppsDir(Context context, String dirName) {
        File dir = new File(context.getFilesDir(), dirName);
        dir.mkdirs();
        return dir;
    }

    public static boolean appResourcesExist(Context context, String packageName, String resourceKey) {
        File appDir = new File(getAppsDir(context, "downloadedThemes/"), packageName);
        return new File(appDir, resourceKey).isDirectory();
    }
}
