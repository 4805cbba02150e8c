/* Stand-in for the ads SDK's load error (see MobileAds). */
package com.google.android.libraries.ads.mobile.sdk.common;

public final class LoadAdError {

    public enum ErrorCode { NETWORK_ERROR }

    private final ErrorCode code;

    public LoadAdError(ErrorCode code) {
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
