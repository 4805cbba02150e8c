/*
 * Downloads a theme zip from the content server and unpacks it into a folder under the files dir,
 * posting each state to a subject that replays the latest one. download() first reports
 * IN_PROGRESS 0. It then either reports SUCCESS at once for a theme already on disk, or runs the
 * transfer on an io thread. On that thread it fetches the zip into the cache dir, unpacks it into
 * a .part folder and renames that folder onto the theme folder. An IOException ends with ERROR 0.
 */
package com.privolor.keyboard.utils;

import android.content.Context;
import android.util.Log;

import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.livewallpaper.data.WallpaperDiskManager;
import com.privolor.livewallpaper.helper.WallpaperUtils;

import java.io.File;
import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

/**
 * Downloads a keyboard theme, res/SHORTNAME.zip on the content server, and unpacks it into
 * downloadedThemes/SHORTNAME, reporting progress and the outcome on getResults().
 */
public class ThemeDownloadHelper {

    private static final String TAG = "ThemeDownloadHelper";

    public enum Status { IN_PROGRESS, SUCCESS, ERROR }

    public static class Result {
        public final Status status;
        /** Percent downloaded. */
        public final int progress;

        Result(Status status, int progress) {
            this.status = status;
            this.progress = progress;
        }
    }

    private final Context context;
    /**
     * BehaviorSubject hands each new subscriber the latest Result. toSerialized keeps onNext calls
     * from the caller's thread and the io thread from overlapping.
     */
    private final Subject<Result> results = BehaviorSubject.<Result>create().toSerialized();

    public ThemeDownloadHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The latest result, then each new one. */
    public Observable<Result> getResults() {
        return results;
    }

    /**
     * Starts the download on a background thread; force downloads a theme that is already on disk
     * again.
     */
    public void download(String shortName, boolean force) {
        File appsDir = WallpaperDiskManager.getAppsDir(context, "downloadedThemes/");
        File themeDir = new File(appsDir, shortName);
        results.onNext(new Result(Status.IN_PROGRESS, 0));
        // An existing folder counts as done unless force is set. Subscribers then see IN_PROGRESS
        // 0 followed by SUCCESS 100.
        if (themeDir.isDirectory() && !force) {
            results.onNext(new Result(Status.SUCCESS, 100));
            return;
        }
        Schedulers.io().scheduleDirect(() -> {
            File zip = new File(context.getCacheDir(), shortName + ".zip");
            // Unpacking into a separate folder keeps a failed unzip away from the installed theme.
            // Any leftover from an earlier attempt is removed first.
            File unpacked = new File(appsDir, shortName + ".part");
            try {
                delete(unpacked);
                WallpaperUtils.download(AppSettings.getBaseUrl() + "res/" + shortName + ".zip", zip,
                        progress -> results.onNext(new Result(Status.IN_PROGRESS, progress)));
                WallpaperUtils.unzip(zip, unpacked);
                // The old theme is removed just before the rename so the new folder can take its
                // name.
                delete(themeDir);
                if (!unpacked.renameTo(themeDir)) {
                    throw new IOException("Can't move " + unpacked + " to " + themeDir);
                }
                results.onNext(new Result(Status.SUCCESS, 100));
            } catch (IOException e) {
                Log.e(TAG, "download " + shortName, e);
                results.onNext(new Result(Status.ERROR, 0));
            } finally {
                // This runs on success and on failure, so the cached zip is dropped whatever the
                // outcome.
                zip.delete();
            }
        });
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children are deleted before their folder because a folder must be empty to be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
