/*
 * Transfers and unpacks files for wallpapers and effects. download streams a URL to a file in 8 KB
 * reads and reports whole percentages, and unzip writes each entry under a target folder.
 * downloadVfx chains the two on an io thread and delivers WallpaperDownloadState values on the
 * main thread.
 */
package com.privolor.livewallpaper.helper;

import android.content.Context;
import android.util.Log;

import com.privolor.keyboard.IOnResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Downloads and unpacks wallpaper and effect files.
 */
public class WallpaperUtils {

    /** Whether that path exists in the app's files folder. */
    public static boolean resourceExists(Context context, String path) {
        return new File(context.getFilesDir(), path).exists();
    }

    /**
     * Downloads an effect's zip and unpacks it into vfx/TYPE/NAME of the files folder. The states
     * arrive on the main thread; a failure ends with an error state.
     */
    public static Observable<WallpaperDownloadState> downloadVfx(Context context, String vfxName, String vfxType, String url) {
        File dir = new File(context.getFilesDir(), "vfx" + File.separator + vfxType + File.separator + vfxName);
        File zip = new File(context.getCacheDir(), vfxType + "_" + vfxName + ".zip");
        // Nothing runs until a subscriber arrives. Any exception from download or unzip is turned
        // by onErrorReturn into a single state with progress 0, done and not successful.
        return Observable.<WallpaperDownloadState>create(emitter -> {
            download(url, zip, progress -> emitter.onNext(new WallpaperDownloadState(progress, false, false)));
            unzip(zip, dir);
            zip.delete();
            emitter.onNext(new WallpaperDownloadState(100, true, true));
            emitter.onComplete();
        }).onErrorReturn(e -> {
            Log.e("WallpaperUtils", "downloadVfx " + url, e);
            return new WallpaperDownloadState(0, true, false);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Downloads url into file, telling each new percentage. A file the server does not have
     * throws FileNotFoundException.
     */
    public static void download(String url, File file, IOnResult<Integer> onProgress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            long length = connection.getContentLengthLong();
            long done = 0;
            int last = -1;
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
                done += read;
                // The arithmetic uses long to avoid overflow on large files. For example, 8192 of
                // 20000 bytes gives 819200 / 20000 = 40. An unknown length (-1) keeps the progress
                // at 0.
                int progress = length > 0 ? (int) (done * 100 / length) : 0;
                // Only changes are reported, so with an unknown length the consumer hears 0 just
                // once.
                if (progress != last) {
                    last = progress;
                    onProgress.finish(progress);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    public static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                // The separator suffix keeps a sibling folder such as dir2 from passing as inside
                // dir. An entry like ../x resolves outside the folder and aborts the unzip with an
                // IOException.
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Zip entry outside its folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created here because a file entry may come before its folder
                // entry, or without one.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // ZipInputStream.read returns -1 at the end of the current entry, not at the
                    // end of the whole archive.
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }
}
