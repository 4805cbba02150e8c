/*
 * Loads and shows one app-open ad for a given ad unit and reports each stage (CREATED, LOADING,
 * READY, OPENED, CLOSED, ERROR). Each stage is handed to statusLiveData and emitted on
 * statusSubject, which callers such as the on-resume controller observe. loadAd requests an ad
 * only when the SDK gate allows it and no ad is held. The load callback stores the ad and attaches
 * eventCallback, whose show, dismiss and failure handlers update FullscreenAdState, drop the
 * stored ad and can start the next load.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAd;
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class AdmobAppOpenLoader {

    /**
     * Held weakly so the loader does not keep the Context alive. Once the Context has been
     * collected, loadAd skips the request and the click handler skips recording the click.
     */
    private final WeakReference<Context> contextRef;
    private final boolean reloadAfterDismiss;
    private final String placementName;
    private DismissListener dismissListener;
    private final MutableLiveData<AdStatus> statusLiveData;
    private final Subject<AdStatus> statusSubject;
    private final AdAnalyticsHelper analyticsHelper;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    /**
     * Set by onAdLoaded and cleared on dismissal or a failed show. isLoaded is just a null check
     * on it.
     */
    private AppOpenAd appOpenAd = null;
    /**
     * Set when the ad reports it is on screen and cleared on dismissal. show checks it, so a
     * second call during display does nothing.
     */
    private boolean isShowingAd = false;

    private final AppOpenAdEventCallback eventCallback = new AppOpenAdEventCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            isShowingAd = true;
            // Marks the global fullscreen state, so on-resume logic elsewhere stays suppressed
            // while this ad covers the screen.
            FullscreenAdState.markShowing();
            publishOpened();
            Timber.d("onAdShowedFullScreenContent() " + placementName);
            analyticsHelper.logShown();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            isShowingAd = false;
            // Starts the 1500 ms post-dismiss suppression window before CLOSED is emitted, so
            // observers reacting to CLOSED already see it.
            FullscreenAdState.markDismissed();
            // Cleared before publishClosed, so isLoaded is already false when listeners react to
            // CLOSED and the reload below is not skipped by loadAd's isLoaded check.
            appOpenAd = null;
            publishClosed();
            if (reloadAfterDismiss) {
                handler.postDelayed(AdmobAppOpenLoader.this::loadAd, 100);
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(FullScreenContentError error) {
            appOpenAd = null;
            publishError();
        }

        @Override
        public void onAdImpression() {

        }

        @Override
        public void onAdClicked() {
            Context ctx = contextRef.get();
            if (ctx != null) {
                ThemeSettings.incrementAdsClicks(ctx);
            }
            analyticsHelper.logClick();
            Timber.d("onAdClicked() " + placementName);
        }

        // Skips reporting once appOpenAd has been cleared, because the response info passed along
        // is read from it.
        @Override
        public void onAdPaid(AdValue adValue) {
            if (appOpenAd != null) {
                AdRevenueManager.reportRevenue(contextRef.get(), adValue, appOpenAd.getResponseInfo(),
                            adUnitId, AdRevenueManager.FORMAT_APP_OPEN);
            }
        }
    };

    public AdmobAppOpenLoader(Context context, String adUnitId, String placementName,
                              boolean reloadAfterDismiss) {
        this.contextRef = new WeakReference<>(context);
        this.adUnitId = adUnitId;
        this.placementName = placementName;
        this.reloadAfterDismiss = reloadAfterDismiss;
        analyticsHelper = new AdAnalyticsHelper(context);
        statusLiveData = new MutableLiveData<>();
        statusLiveData.setValue(AdStatus.CREATED);
        statusSubject = BehaviorSubject.<AdStatus>create().toSerialized();
        statusSubject.onNext(AdStatus.CREATED);
    }


    public interface DismissListener {
        void onAdDismissed();
    }


    public Observable<AdStatus> getStatusStream() {
        return statusSubject;
    }


    public boolean hasError() {
        return AdStatus.ERROR.equals(statusLiveData.getValue());
    }


    public boolean isLoaded() {
        return appOpenAd != null;
    }

    public void loadAd() {
        // When the SDK gate refuses, no request is made and ERROR is emitted at once. Observers
        // waiting for READY or ERROR are therefore still released.
        if (!AdsSdkManager.isReadyToLoad("AdmobAppOpenLoader")) {
            publishError();
        } else if (!isLoaded() && contextRef.get() != null) {
            publishLoading();
            AppOpenAd.load(new AdRequest.Builder(adUnitId).build(), new AdLoadCallback<AppOpenAd>() {
                @Override
                public void onAdLoaded(AppOpenAd ad) {
                    appOpenAd = ad;
                    // The event callback is attached even once the context is gone, so showing
                    // the ad still reports it and drops it.
                    appOpenAd.setAdEventCallback(eventCallback);
                    publishReady();
                    Timber.d("onAdLoaded() " + placementName);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    publishError();
                    Timber.d("onAdFailedToLoad() " + placementName +
                            " - errorCode " + adError.getCode().ordinal());
                }
            });
            Timber.d("load() " + placementName);
        }
    }

    private void publishClosed() {
        if (dismissListener != null) {
            dismissListener.onAdDismissed();
        }
        statusLiveData.setValue(AdStatus.CLOSED);
        statusSubject.onNext(AdStatus.CLOSED);
    }

    private void publishError() {
        statusLiveData.setValue(AdStatus.ERROR);
        statusSubject.onNext(AdStatus.ERROR);
    }

    private void publishReady() {
        statusLiveData.setValue(AdStatus.READY);
        statusSubject.onNext(AdStatus.READY);
    }

    private void publishLoading() {
        statusLiveData.setValue(AdStatus.LOADING);
        statusSubject.onNext(AdStatus.LOADING);
    }

    private void publishOpened() {
        statusLiveData.setValue(AdStatus.OPENED);
        statusSubject.onNext(AdStatus.OPENED);
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    public void show(Activity activity) {
        // Does nothing when no ad is loaded or one is already on screen. Callers learn the outcome
        // only from the status stream.
        if (!isShowingAd && isLoaded()) {
            appOpenAd.show(activity);
        }
    }
}
