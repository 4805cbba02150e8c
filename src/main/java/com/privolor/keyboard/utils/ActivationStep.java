package com.privolor.keyboard.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Whether this app's keyboard is switched on, and the event that sets its theme.
 */
public class ActivationStep {

    /** Posted on GlobalEventBus to set the keyboard's theme. */
    public static class SwitchTheme {
        public final String shortName;

        public SwitchTheme(String shortName) {
            this.shortName = shortName;
        }
    }

    /**
     * True when an input method of this app (ids read "package/class") is enabled and is the one
     * chosen.
     */
    public static boolean isActivated(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS);
        String chosen = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        return enabled != null && chosen != null && chosen.startsWith(context.getPackageName() + "/")
                && (":" + enabled + ":").contains(":" + chosen + ":");
    }
}
