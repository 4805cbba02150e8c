package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.privolor.keyboard.theme.supercolor.R;

/**
 * Makes the view of a native ad from a layout, filling the headline, body and call to action
 * where the layout has them.
 */
public class AdmobNativePresenter {

    private final Context context;

    public AdmobNativePresenter(Context context) {
        this.context = context;
    }

    public View createAdView(NativeAd nativeAd, @LayoutRes int layoutId) {
        View adView = LayoutInflater.from(context).inflate(layoutId, null);
        setText(adView, R.id.ad_headline, nativeAd.getHeadline());
        setText(adView, R.id.ad_body, nativeAd.getBody());
        setText(adView, R.id.ad_call_to_action, nativeAd.getCallToAction());
        return adView;
    }

    private static void setText(View adView, int id, String text) {
        TextView view = adView.findViewById(id);
        if (view != null) view.setText(text);
    }
}
