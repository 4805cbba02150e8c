/* Stand-in for the ads SDK's reward of a rewarded ad (see MobileAds). */
package com.google.android.libraries.ads.mobile.sdk.rewarded;

public final class RewardItem {
}
