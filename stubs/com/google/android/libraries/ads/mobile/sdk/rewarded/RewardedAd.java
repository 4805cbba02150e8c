/* Stand-in for the ads SDK's rewarded ad (see MobileAds): the reward is earned when the ad completes. */
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenAd;

public final class RewardedAd extends FullScreenAd {

    public static void load(AdRequest request, AdLoadCallback<RewardedAd> callback) {
        MobileAds.answerLoad(callback, new RewardedAd());
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        show(activity, () -> listener.onUserEarnedReward(new RewardItem()));
    }
}
