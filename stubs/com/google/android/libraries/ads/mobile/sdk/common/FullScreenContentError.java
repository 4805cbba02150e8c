/* Stand-in for the ads SDK's error in showing a full-screen ad (see MobileAds). */
package com.google.android.libraries.ads.mobile.sdk.common;

public final class FullScreenContentError {
}
