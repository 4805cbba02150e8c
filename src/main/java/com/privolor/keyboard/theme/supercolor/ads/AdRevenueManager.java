/*
 * One static call turns an impression's AdValue and ResponseInfo into the Firebase ad_impression
 * event, tagged with the platform "admob", the caller's format and the ad unit id.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Reports the paid value of an ad impression to Firebase Analytics as an ad_impression event.
 */
public class AdRevenueManager {

    public static final String FORMAT_APP_OPEN = "app_open";

    public static void reportRevenue(Context context, AdValue adValue, ResponseInfo responseInfo,
                                     String adUnitId, String format) {
        // Without a context there is no FirebaseAnalytics instance to log to, so the impression
        // goes unreported instead of throwing.
        if (context == null) return;
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.AD_PLATFORM, "admob");
        params.putString(FirebaseAnalytics.Param.AD_FORMAT, format);
        params.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, adUnitId);
        params.putString("response_id", responseInfo.getResponseId());
        params.putString(FirebaseAnalytics.Param.CURRENCY, adValue.getCurrencyCode());
        // The SDK gives the value in micros; dividing by 1,000,000.0 gives the currency amount, so
        // 1,250,000 micros logs as 1.25.
        params.putDouble(FirebaseAnalytics.Param.VALUE, adValue.getValueMicros() / 1_000_000.0);
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, params);
    }
}
