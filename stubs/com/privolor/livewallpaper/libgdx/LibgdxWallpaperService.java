/*
 * Stand-in for the app's live-wallpaper renderer service, which can't be had here: a wallpaper
 * service whose engine draws nothing.
 */
package com.privolor.livewallpaper.libgdx;

import android.service.wallpaper.WallpaperService;

public class LibgdxWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }
}
