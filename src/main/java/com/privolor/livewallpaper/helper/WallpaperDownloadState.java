package com.privolor.livewallpaper.helper;

/**
 * A step of a download: its progress in percent while it runs, then success or an error.
 */
public class WallpaperDownloadState {

    public final int progress;
    public final boolean success;
    private final boolean done;

    public WallpaperDownloadState(int progress, boolean done, boolean success) {
        this.progress = progress;
        this.done = done;
        this.success = success;
    }

    public boolean isDownloading() {
        return !done;
    }

    public boolean isCompleted() {
        return done && success;
    }

    public boolean isError() {
        return done && !success;
    }
}
