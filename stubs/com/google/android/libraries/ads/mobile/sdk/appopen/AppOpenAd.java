/* Stand-in for the ads SDK's app-open ad (see MobileAds). */
package com.google.android.libraries.ads.mobile.sdk.appopen;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenAd;

public final class AppOpenAd extends FullScreenAd {

    /**
     * Ignores the request, unlike the SDK, which fetches its ad unit.
     */
    public static void load(AdRequest request, AdLoadCallback<AppOpenAd> callback) {
        MobileAds.answerLoad(callback, new AppOpenAd());
    }
}
