/*
 * Wraps a loaded NativeAd as the successful NativeAdResult, so isError and isAdmobUnified tell it
 * apart from the ad-less base result.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;

import java.util.UUID;

/**
 * A loaded native ad, with an id of its own.
 */
public class NativeAdResultAdmobUnified extends NativeAdResult {

    /**
     * A random UUID fixed at construction gives each wrapped ad a distinct string id.
     */
    public final String id = UUID.randomUUID().toString();
    public final NativeAd nativeAd;

    public NativeAdResultAdmobUnified(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public boolean isAdmobUnified() {
        return true;
    }
}
