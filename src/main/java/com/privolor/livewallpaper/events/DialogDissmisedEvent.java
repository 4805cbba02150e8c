package com.privolor.livewallpaper.events;

/**
 * Posted when an unlock or apply sheet closes, or a preview's download ends; downloaded tells
 * whether that sheet or preview downloaded its content.
 */
public class DialogDissmisedEvent {
    public final boolean downloaded;
    public final String shortName;

    public DialogDissmisedEvent(boolean downloaded, String shortName) {
        this.downloaded = downloaded;
        this.shortName = shortName;
    }
}
