package com.privolor.keyboard;

import android.content.Context;
import android.content.pm.PackageManager;

import com.privolor.livewallpaper.data.WallpaperDiskManager;

import java.io.File;

/**
 * Which themes the keyboard can use: those installed as packages and those downloaded into
 * downloadedThemes/.
 */
public class InstalledAppRepository {

    private static Context context;

    /** Called once at app start. */
    public static void init(Context context) {
        InstalledAppRepository.context = context.getApplicationContext();
    }

    public static boolean isInstalled(String packageName) {
        if (new File(WallpaperDiskManager.getAppsDir(context, "downloadedThemes/"), packageName).isDirectory()) {
            return true;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
