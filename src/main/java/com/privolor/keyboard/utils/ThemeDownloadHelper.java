package com.privolor.keyboard.utils;

import android.content.Context;
import android.util.Log;

import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.livewallpaper.data.WallpaperDiskManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
        if (themeDir.isDirectory() && !force) {
            results.onNext(new Result(Status.SUCCESS, 100));
            return;
        }
        Schedulers.io().scheduleDirect(() -> {
            File unpacked = new File(appsDir, shortName + ".part");
            try {
                delete(unpacked);
                fetch(AppSettings.getBaseUrl() + "res/" + shortName + ".zip", unpacked);
                delete(themeDir);
                if (!unpacked.renameTo(themeDir)) {
                    throw new IOException("Can't move " + unpacked + " to " + themeDir);
                }
                results.onNext(new Result(Status.SUCCESS, 100));
            } catch (IOException e) {
                Log.e(TAG, "download " + shortName, e);
                results.onNext(new Result(Status.ERROR, 0));
            }
        });
    }

    private void fetch(String url, File dir) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (CountingInputStream in = new CountingInputStream(connection.getInputStream(), connection.getContentLength());
             ZipInputStream zip = new ZipInputStream(in)) {
            String root = dir.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Entry outside the theme folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Reports IN_PROGRESS each time another whole percent of the response is read. */
    private class CountingInputStream extends java.io.FilterInputStream {
        private final long length;
        private long count;
        private int percent;

        CountingInputStream(InputStream in, long length) {
            super(in);
            this.length = length;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            count(b < 0 ? -1 : 1);
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            count(n);
            return n;
        }

        private void count(int n) {
            if (n <= 0 || length <= 0) return;
            count += n;
            int now = (int) (count * 100 / length);
            if (now != percent) {
                percent = now;
                results.onNext(new Result(Status.IN_PROGRESS, percent));
            }
        }
    }
}
