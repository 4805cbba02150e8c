/*
 * Remembers whether a buffered native ad is ready and, on resume, asks AdmobNativeBufferedLoader
 * to refresh it. It first tells OnResumeAppOpenController that a load was requested. shouldDefer
 * lets the first resume through and defers later ones, except while the on-resume app-open path is
 * blocked.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import io.reactivex.Observable;

public class BufferedNativeResumeRefresher {

    private boolean pendingAdReady;
    private String pendingAdId;
    private boolean resumeHandled;

    private boolean isBlank(String value) {
        return value == null || value.length() == 0;
    }

    public void clear() {
        pendingAdId = null;
        pendingAdReady = false;
    }

    public Observable<NativeAdResultAdmobUnified> loadOnResume(AdmobNativeBufferedLoader loader,
                                   boolean isResumed, boolean clearOnLoad) {
        // No refresh happens unless the screen is resumed and a non-empty ad id was recorded.
        // Returning an empty Observable lets callers subscribe unconditionally.
        if (!isResumed || !pendingAdReady || isBlank(pendingAdId)) {
            return Observable.empty();
        }
        if (loader == null) {
            return Observable.empty();
        }
        OnResumeAppOpenController.markLoadRequested();
        return loader.loadNativeAd(clearOnLoad).ofType(NativeAdResultAdmobUnified.class);
    }

    public boolean hasReadyAd() {
        return pendingAdReady && !isBlank(pendingAdId);
    }

    public void setPendingAd(NativeAdResultAdmobUnified adData) {
        pendingAdReady = adData != null;
        pendingAdId = adData == null ? null : adData.id;
    }

    public boolean shouldDefer() {
        if (OnResumeAppOpenController.isOnResumeBlocked()) {
            return false;
        }
        if (!resumeHandled) {
            resumeHandled = true;
            return false;
        }
        return true;
    }
}
