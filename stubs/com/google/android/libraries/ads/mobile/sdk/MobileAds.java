/*
 * Stand-in for the Google Mobile Ads SDK, which can't be had here: no ad server is asked. It keeps
 * the app's context and answers loads as the SDK would, on the main looper: an ad when the device
 * has a network, a network error when it has none.
 */
package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public final class MobileAds {

    private static Context context;

    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }

    /** The stand-in has nothing to set up, so it is ready at once. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        MobileAds.context = context.getApplicationContext();
        listener.onInitializationComplete();
    }

    public static <T> void answerLoad(AdLoadCallback<T> callback, T ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ConnectivityManager cm = context == null ? null
                    : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
            if (network != null && network.isConnected()) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ErrorCode.NETWORK_ERROR));
            }
        });
    }
}
