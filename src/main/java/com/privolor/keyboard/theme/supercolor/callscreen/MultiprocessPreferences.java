package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences that the app's other processes (the wallpaper and call-screen services) read too.
 */
public class MultiprocessPreferences {

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_multiprocess",
                Context.MODE_MULTI_PROCESS);
    }
}
