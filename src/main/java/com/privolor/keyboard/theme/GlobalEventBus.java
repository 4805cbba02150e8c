package com.privolor.keyboard.theme;

import org.greenrobot.eventbus.EventBus;

/**
 * The app-wide event bus that screens post to and receivers subscribe on.
 */
public class GlobalEventBus {

    public static EventBus getInstance() {
        return EventBus.getDefault();
    }
}
