package com.privolor.keyboard.theme.supercolor.ads;

/**
 * The answer to a native ad load. This base class stands for a load that gave no ad.
 */
public class NativeAdResult {

    public boolean isError() {
        return true;
    }

    public boolean isAdmobUnified() {
        return false;
    }
}
