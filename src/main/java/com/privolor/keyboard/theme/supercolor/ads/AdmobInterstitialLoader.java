/*
 * Keeps at most one loaded interstitial: load fills the empty slot when the ads SDK is ready, and
 * show empties it before displaying, so each ad shows once and the next load can fetch another.
 * The shared event callback reports showing and dismissal to FullscreenAdState.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentEventCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;

import timber.log.Timber;

/**
 * Holds at most one loaded interstitial ad and shows it once.
 */
public class AdmobInterstitialLoader {

    private final String adUnitId;
    private InterstitialAd interstitialAd;
    /**
     * True from the start of a request until either load callback runs, so a second request cannot
     * go out while one is pending.
     */
    private boolean loading;

    private final FullScreenContentEventCallback eventCallback = new FullScreenContentEventCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            FullscreenAdState.markShowing();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            FullscreenAdState.markDismissed();
        }
    };

    public AdmobInterstitialLoader(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Starts a load unless one is running or an ad is held.
     */
    public void load() {
        // Returns quietly while a load is pending, an ad is held, or AdsSdkManager reports the SDK
        // not ready; nothing retries by itself, so callers such as
        // MainAdsLoader.isInterstitialReady call load again later.
        if (loading || isLoaded() || !AdsSdkManager.isReadyToLoad("AdmobInterstitialLoader")) return;
        loading = true;
        InterstitialAd.load(new AdRequest.Builder(adUnitId).build(), new AdLoadCallback<InterstitialAd>() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                loading = false;
                interstitialAd = ad;
                ad.setAdEventCallback(eventCallback);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                loading = false;
                Timber.d("interstitial onAdFailedToLoad() - errorCode " + error.getCode().ordinal());
            }
        });
    }

    public boolean isLoaded() {
        return interstitialAd != null;
    }

    public void show(Activity activity) {
        if (interstitialAd == null) return;
        InterstitialAd ad = interstitialAd;
        // The field is cleared before show so isLoaded turns false at once and a repeated show
        // call does nothing.
        interstitialAd = null;
        ad.show(activity);
    }
}
