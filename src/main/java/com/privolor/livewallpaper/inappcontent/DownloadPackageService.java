/*
 * Runs package downloads on the IntentService's worker thread. The static starters pack the
 * package name, the zip URL and the target folder into an Intent. onHandleIntent then fetches the
 * zip into the cache folder, unpacks it into a folder named after the package and deletes the zip.
 * Each step is broadcast as an ACTION_STATE intent limited to this app, carrying the package name,
 * a status and a progress number. DownloadStateHandler receives those and passes on only the ones
 * for its own package. Broadcasts are not kept, so a handler must be registered before the
 * download starts or it misses the early statuses.
 */
package com.privolor.livewallpaper.inappcontent;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.privolor.keyboard.IOnResult;
import com.privolor.livewallpaper.helper.WallpaperUtils;
import com.privolor.livewallpaper.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Downloads a wallpaper's zip and unpacks it into PACKAGE in the folder given, telling the
 * DownloadStateHandler of that package each package_status: download_started, download_progress
 * (with package_progress), download_success, zip_success; download_error, or no_download when the
 * server has no zip for it.
 */
public class DownloadPackageService extends IntentService {

    private static final String ACTION_STATE = "com.privolor.livewallpaper.inappcontent.DOWNLOAD_STATE";
    private static final String EXTRA_PACKAGE = "package_name";
    private static final String EXTRA_URL = "download_url";
    private static final String EXTRA_DIR = "download_dir";

    public DownloadPackageService() {
        super("DownloadPackageService");
    }

    /** Downloads RESOURCE_KEY.zip from the folder at resUrl. */
    public static void doStartDownload(Context context, String packageName, String resUrl, String dir, Bundle extras) {
        // The key is the text after the last dot, so for a.b.ocean the URL is resUrl followed by
        // ocean.zip; nothing is put between them, so resUrl must end with its own separator.
        doStartDownloadWithFullUrl(context, packageName, resUrl + Utility.getResourceKey(packageName) + ".zip", dir, extras);
    }

    public static void doStartDownloadWithFullUrl(Context context, String packageName, String url, String dir, Bundle extras) {
        Intent intent = new Intent(context, DownloadPackageService.class)
                .putExtra(EXTRA_PACKAGE, packageName).putExtra(EXTRA_URL, url).putExtra(EXTRA_DIR, dir);
        // Caller extras go into the same Intent, so a key named package_name, download_url or
        // download_dir would overwrite the value set just above.
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String packageName = intent.getStringExtra(EXTRA_PACKAGE);
        // The temporary zip takes the full package name. IntentService handles one intent at a
        // time, so two requests for the same package don't write this file at once. The finally
        // block deletes it on success and failure alike.
        File zip = new File(getCacheDir(), packageName + ".zip");
        report(packageName, "download_started", 0);
        try {
            // Each progress value the download reports is forwarded as its own download_progress
            // broadcast.
            WallpaperUtils.download(intent.getStringExtra(EXTRA_URL), zip, progress -> report(packageName, "download_progress", progress));
            report(packageName, "download_success", 100);
            WallpaperUtils.unzip(zip, new File(intent.getStringExtra(EXTRA_DIR), packageName));
            report(packageName, "zip_success", 100);
        } catch (FileNotFoundException e) {
            report(packageName, "no_download", 0);
        } catch (IOException e) {
            Log.e("DownloadPackageService", "download " + packageName, e);
            report(packageName, "download_error", 0);
        } finally {
            zip.delete();
        }
    }

    private void report(String packageName, String status, int progress) {
        // setPackage limits delivery to receivers in this app. Every status carries a progress
        // value, which is 0 or 100 for every status except download_progress.
        sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName()).putExtra(EXTRA_PACKAGE, packageName)
                .putExtra("package_status", status).putExtra("package_progress", progress));
    }

    /**
     * Hands the statuses of one package's download to its listener, on the main thread, until
     * unregistered.
     */
    public static class DownloadStateHandler extends BroadcastReceiver {

        private final String packageName;
        private final IOnResult<Bundle> listener;
        private boolean registered = true;

        public DownloadStateHandler(Context context, String packageName, IOnResult<Bundle> listener) {
            this.packageName = packageName;
            this.listener = listener;
            // Registering on the application context keeps the receiver from being tied to one
            // activity, so it keeps receiving, and holds its listener, until unregister is called.
            // RECEIVER_NOT_EXPORTED matches the package-limited broadcasts sent by report.
            ContextCompat.registerReceiver(context.getApplicationContext(), this, new IntentFilter(ACTION_STATE),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every package's statuses arrive on the one action, and the package name filters
            // them. The listener gets the whole extras Bundle, including package_status and
            // package_progress.
            if (packageName.equals(intent.getStringExtra(EXTRA_PACKAGE))) {
                listener.finish(intent.getExtras());
            }
        }

        /** Once is enough: later calls do nothing. */
        public void unregister(Context context) {
            // registered starts true because the constructor registers. The flag avoids the
            // IllegalArgumentException that unregisterReceiver throws for a receiver that is no
            // longer registered.
            if (registered) context.getApplicationContext().unregisterReceiver(this);
            registered = false;
        }
    }
}
