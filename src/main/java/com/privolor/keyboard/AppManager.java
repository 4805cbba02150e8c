package com.privolor.keyboard;

import android.content.Context;

import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.utils.ActivationStep;

import org.greenrobot.eventbus.Subscribe;

/**
 * The keyboard's themes: which one is set. Registered on GlobalEventBus at app start, it sets the
 * theme that a SwitchTheme event names.
 */
public class AppManager {

    private static AppManager instance;

    private final Context context;

    private AppManager(Context context) {
        this.context = context;
    }

    /** One per Application. */
    public static synchronized AppManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new AppManager(appContext);
        }
        return instance;
    }

    /** The theme set on the keyboard, or "" when none is. */
    public String getKeyboardPackage() {
        return ThemeSettings.getKeyboardApp(context);
    }

    @Subscribe
    public void onSwitchTheme(ActivationStep.SwitchTheme event) {
        ThemeSettings.setKeyboardApp(context, event.shortName);
    }
}
