/* Stand-in for the ads SDK's interstitial ad (see MobileAds). */
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenAd;

public final class InterstitialAd extends FullScreenAd {

    /**
     * The request goes unused, whereas the SDK fetches its ad unit.
     */
    public static void load(AdRequest request, AdLoadCallback<InterstitialAd> callback) {
        MobileAds.answerLoad(callback, new InterstitialAd());
    }
}
