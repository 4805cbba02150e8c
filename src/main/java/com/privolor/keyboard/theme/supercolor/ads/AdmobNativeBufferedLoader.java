package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import timber.log.Timber;

/**
 * Keeps the last native ad result and hands it, and every later one, to subscribers of
 * loadNativeAd. reload asks for a new ad, which reaches the screens still subscribed.
 */
public class AdmobNativeBufferedLoader {

    private final Context context;
    private final String adUnitId;
    private final Subject<NativeAdResult> results = PublishSubject.<NativeAdResult>create().toSerialized();
    private NativeAdResult buffered;
    private boolean loading;
    private int adCount = 0;

    public AdmobNativeBufferedLoader(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /**
     * With clearOnLoad the kept result is dropped and a new ad is loaded; otherwise a kept ad is
     * handed out first and a load starts only when none is kept.
     */
    public Observable<NativeAdResult> loadNativeAd(boolean clearOnLoad) {
        if (clearOnLoad || buffered == null || buffered.isError()) {
            buffered = null;
            reload();
            return results;
        }
        return results.startWith(buffered);
    }

    public void reload() {
        if (loading) return;
        if (!AdsSdkManager.isReadyToLoad("AdmobNativeBufferedLoader")) {
            publish(new NativeAdResult());
            return;
        }
        loading = true;
        NativeAd.load(new AdRequest.Builder(adUnitId).build(), new AdLoadCallback<NativeAd>() {
            @Override
            public void onAdLoaded(NativeAd ad) {
                adCount++;
                publish(new NativeAdResultAdmobUnified(ad));
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Timber.d("native onAdFailedToLoad() - errorCode " + error.getCode().ordinal());
                publish(new NativeAdResult());
            }
        });
    }

    private void publish(NativeAdResult result) {
        loading = false;
        buffered = result;
        results.onNext(result);
    }

    public int getAdCount() {
        return adCount;
    }

    public boolean isLimitReached() {
        return ThemeSettings.isNativeAdsClicksLimitReached(context);
    }

    public int getRefreshIntervalSec() {
        return (int) (AdConfigHelper.getRefreshDelayMs() / 1000);
    }
}
