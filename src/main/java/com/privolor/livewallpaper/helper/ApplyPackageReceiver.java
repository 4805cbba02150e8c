package com.privolor.livewallpaper.helper;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.privolor.livewallpaper.data.LiveWallpaper;
import com.privolor.livewallpaper.events.OnApplyPackage;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sets the live wallpaper of an OnApplyPackage as Android lets an app do it: the renderer
 * service is told the package to show, and the system's live-wallpaper preview of that service
 * opens, where the user sets it.
 */
public class ApplyPackageReceiver {

    static final String WALLPAPER_SERVICE = "com.privolor.livewallpaper.libgdx.LibgdxWallpaperService";

    private final Context context;

    public ApplyPackageReceiver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApplyPackage(OnApplyPackage event) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(LiveWallpaper.PREF_APPLIED_PACKAGE, event.packageName).apply();
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(context, WALLPAPER_SERVICE))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
