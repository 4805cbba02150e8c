package com.privolor.livewallpaper.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utility {

    public static int getInstalledAppsCount(Context context) {
        return context.getPackageManager().getInstalledApplications(0).size();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The key of a wallpaper's resources: the last part of its package name, its shortname.
     */
    public static String getResourceKey(String packageName) {
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }
}
