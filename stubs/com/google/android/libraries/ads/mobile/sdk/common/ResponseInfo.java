/* Stand-in for the ads SDK's response info (see MobileAds): the id of the answer to a load. */
package com.google.android.libraries.ads.mobile.sdk.common;

import java.util.UUID;

public final class ResponseInfo {

    private final String responseId = UUID.randomUUID().toString();

    public String getResponseId() {
        return responseId;
    }
}
