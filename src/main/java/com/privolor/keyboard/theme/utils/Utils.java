package com.privolor.keyboard.theme.utils;

import android.graphics.drawable.AnimationDrawable;

public class Utils {

    /** How long one run of a frame animation takes: the sum of its frames' durations. */
    public static long getTotalDuration(AnimationDrawable animation) {
        long total = 0;
        for (int i = 0; i < animation.getNumberOfFrames(); i++) {
            total += animation.getDuration(i);
        }
        return total;
    }
}
