package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.util.Utility;
import com.privolor.livewallpaper.wallpaperpreview.WallpaperPreviewFragment;

/**
 * Previews the live wallpaper in extra_scroll_to_item (an AppAttrib); its zip and preview image
 * are on the content server.
 */
public class WallpaperActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        AppAttrib wallpaper = (AppAttrib) getIntent().getSerializableExtra("extra_scroll_to_item");
        String packageName = wallpaper.shortname;
        if (!packageName.contains(".")) {
            packageName = "com.privolor.livewallpaper." + packageName;
        }
        String downloadUrl = serverUrl("res/" + Utility.getResourceKey(packageName) + ".zip");
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                WallpaperPreviewFragment.newInstance(packageName, downloadUrl, serverUrl(wallpaper.preview_img))).commit();
    }

    /** A file on the content server, or "" when no server or no file is set. */
    private static String serverUrl(String path) {
        String base = AppSettings.getBaseUrl();
        return base.isEmpty() || StringUtils.isEmpty(path) ? "" : base + path;
    }
}
