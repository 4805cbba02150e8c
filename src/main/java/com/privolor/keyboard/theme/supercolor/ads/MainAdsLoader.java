package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * The app's ad loaders, one of each per Application, with their ad units from the string
 * resources.
 */
public class MainAdsLoader {

    private static MainAdsLoader instance;

    private final Context context;
    private final AdmobAppOpenLoader onResumeAppOpenLoader;
    private final AdmobRewardedLoader rewardedLoader;
    private final AdmobNativeBufferedLoader nativeLoader;
    private final AdmobInterstitialLoader interstitialLoader;

    private MainAdsLoader(Context context) {
        this.context = context;
        onResumeAppOpenLoader = new AdmobAppOpenLoader(context,
                context.getString(R.string.admob_app_open_onresume), "app_open_onresume", true);
        rewardedLoader = new AdmobRewardedLoader(context.getString(R.string.admob_rewarded));
        nativeLoader = new AdmobNativeBufferedLoader(context, context.getString(R.string.admob_native));
        interstitialLoader = new AdmobInterstitialLoader(context.getString(R.string.admob_interstitial));
    }

    /**
     * With no context (a sheet's timer that fires after the sheet is gone), the existing instance.
     */
    public static synchronized MainAdsLoader getInstance(Context context) {
        if (context == null) return instance;
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new MainAdsLoader(appContext);
        }
        return instance;
    }

    public AdmobAppOpenLoader getOnResumeAppOpenLoader() {
        return onResumeAppOpenLoader;
    }

    public AdmobRewardedLoader getRewardedLoader() {
        return rewardedLoader;
    }

    public AdmobNativeBufferedLoader getNativeLoader() {
        return nativeLoader;
    }

    public AdmobInterstitialLoader getInterstitialLoader() {
        return interstitialLoader;
    }

    /**
     * When no interstitial is held, a load starts, so that a later check finds one.
     */
    public boolean isInterstitialReady() {
        if (interstitialLoader.isLoaded()) return true;
        interstitialLoader.load();
        return false;
    }
}
