/*
 * Fetches the content server's VFX config once per ViewModel and exposes it as LiveData. The
 * download and the Gson parse run on the io scheduler, and the result is posted to the main
 * thread. Any failure posts null, so observers must treat null as unavailable.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.livewallpaper.data.VfxServerConfig;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class WallpaperPreviewViewModel extends ViewModel {

    private MutableLiveData<VfxServerConfig> vfxConfig;
    private Disposable disposable;

    /** The VFX config of the content server, fetched once; null when it can't be had. */
    public LiveData<VfxServerConfig> getVfxConfig() {
        // The first call starts the fetch, and later calls return the same LiveData. The server is
        // not asked again, even after a failure.
        if (vfxConfig == null) {
            vfxConfig = new MutableLiveData<>();
            disposable = Single.fromCallable(() -> {
                try (Reader reader = new InputStreamReader(new URL(AppSettings.getBaseUrl() + "vfx/config.json").openStream())) {
                    return new Gson().fromJson(reader, VfxServerConfig.class);
                }
            }).subscribeOn(Schedulers.io()).subscribe(vfxConfig::postValue, e -> {
                Log.e("WallpaperPreviewVM", "getVfxConfig", e);
                vfxConfig.postValue(null);
            });
        }
        return vfxConfig;
    }

    @Override
    protected void onCleared() {
        if (disposable != null) {
            // Disposing keeps the result from being posted after the ViewModel is cleared.
            disposable.dispose();
        }
    }
}
