/*
 * Converts dp to pixels using the density of the context's resources. For example, at a density of
 * 2.0, 8 dp becomes 16 px.
 */
package com.privolor.keyboard.theme.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ResolutionUtils {

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics(context));
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
