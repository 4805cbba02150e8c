package com.privolor.livewallpaper.events;

/**
 * Posted to set the live wallpaper of a package.
 */
public class OnApplyPackage {
    public final String packageName;

    public OnApplyPackage(String packageName) {
        this.packageName = packageName;
    }
}
