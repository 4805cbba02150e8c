/*
 * Logs two events with no parameters, ad_shown and ad_clicked; each helper keeps the
 * FirebaseAnalytics instance for the context it was built with.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs an ad's impressions and clicks to Firebase Analytics.
 */
public class AdAnalyticsHelper {

    private final FirebaseAnalytics analytics;

    public AdAnalyticsHelper(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public void logShown() {
        analytics.logEvent("ad_shown", null);
    }

    public void logClick() {
        analytics.logEvent("ad_clicked", null);
    }
}
