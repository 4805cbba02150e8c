package com.privolor.livewallpaper.events;

/**
 * Posted when a wallpaper has been downloaded and unpacked.
 */
public class NewThemeDownloaded {
    public final String packageName;

    public NewThemeDownloaded(String packageName) {
        this.packageName = packageName;
    }
}
