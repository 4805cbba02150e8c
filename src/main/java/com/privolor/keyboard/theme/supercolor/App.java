package com.privolor.keyboard.theme.supercolor;

import android.app.Activity;
import android.app.Application;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.privolor.keyboard.AppManager;
import com.privolor.keyboard.InstalledAppRepository;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.ads.AdsSdkManager;
import com.privolor.keyboard.theme.supercolor.ads.OnResumeAppOpenController;
import com.privolor.livewallpaper.helper.ApplyPackageReceiver;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

/**
 * Sets up logging and images, reads the config, registers the receivers of the theme events
 * (AppManager sets the keyboard theme, ApplyPackageReceiver the live wallpaper), starts the ads
 * SDK and opens the ads gate once it is ready, and offers the app-open ad each time the app comes
 * to the foreground, unless a cooldown or a fullscreen ad blocks it.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        ConfigResponse.load(this);
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException alreadySet) {
            // A host that makes several Applications in one process (Robolectric) keeps the first.
        }
        registerActivityLifecycleCallbacks(new AppLifecycleTracker(new AppLifecycleTracker.Listener() {
            @Override
            public void onForeground(Activity activeActivity) {
                if (!OnResumeAppOpenController.isOnResumeBlocked()) {
                    OnResumeAppOpenController.tryShowOnResume(activeActivity);
                }
            }

            @Override
            public void onBackground() {
            }
        }));
        InstalledAppRepository.init(this);
        GlobalEventBus.getInstance().register(AppManager.getInstance(this));
        GlobalEventBus.getInstance().register(new ApplyPackageReceiver(this));
        MobileAds.initialize(this, () -> AdsSdkManager.setInitialized(true));
    }
}
