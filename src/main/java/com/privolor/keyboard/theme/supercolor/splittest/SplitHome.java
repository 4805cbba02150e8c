package com.privolor.keyboard.theme.supercolor.splittest;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * The variants of the home screen under split test; one is in use.
 */
public enum SplitHome {
    SPLASH(R.layout.activity_main_splash);

    public final int layoutId;

    SplitHome(int layoutId) {
        this.layoutId = layoutId;
    }

    public static SplitHome getCurrent() {
        return SPLASH;
    }
}
