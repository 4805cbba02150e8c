package com.privolor.livewallpaper.events;

/**
 * Posted when an unlock or apply sheet closes; downloaded tells whether its content is on disk.
 */
public class DialogDissmisedEvent {
    public final boolean downloaded;
    public final String shortName;

    public DialogDissmisedEvent(boolean downloaded, String shortName) {
        this.downloaded = downloaded;
        this.shortName = shortName;
    }
}
