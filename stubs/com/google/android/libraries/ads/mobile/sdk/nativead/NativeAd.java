/* Stand-in for the ads SDK's native ad (see MobileAds): a plain text ad. */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;

public final class NativeAd {

    public static void load(AdRequest request, AdLoadCallback<NativeAd> callback) {
        MobileAds.answerLoad(callback, new NativeAd());
    }

    /**
     * Fixed text here; the SDK returns the loaded ad's own headline.
     */
    public String getHeadline() {
        return "Test ad";
    }

    public String getBody() {
        return "An ad from the stand-in ads SDK.";
    }

    public String getCallToAction() {
        return "Open";
    }
}
