/*
 * Stand-in for a loaded full-screen ad of the ads SDK (see MobileAds). show reports the ad shown,
 * its impression and its (unpaid) value at once, and posts its end on the main looper: first what
 * the ad does on completion, then the dismissal.
 */
package com.google.android.libraries.ads.mobile.sdk.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd {

    private final ResponseInfo responseInfo = new ResponseInfo();
    private FullScreenContentEventCallback callback = new FullScreenContentEventCallback() {};

    public void setAdEventCallback(FullScreenContentEventCallback callback) {
        this.callback = callback;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void show(Activity activity) {
        show(activity, () -> {});
    }

    protected void show(Activity activity, Runnable onCompleted) {
        callback.onAdShowedFullScreenContent();
        callback.onAdImpression();
        callback.onAdPaid(new AdValue(0L, "USD"));
        new Handler(Looper.getMainLooper()).post(() -> {
            onCompleted.run();
            callback.onAdDismissedFullScreenContent();
        });
    }
}
