package com.privolor.keyboard.theme.supercolor.customization;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.privolor.keyboard.http.KeyboardWallpaperCallscreenPair;
import com.privolor.keyboard.ui.fragment.UnlockApplyKeyboardBSD;

/**
 * The keyboard screen: opened for a keyboard (extra_scroll_to_item), it shows the sheet that
 * unlocks, downloads and applies it.
 */
public class CustomizationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyboardWallpaperCallscreenPair.Keyboard keyboard =
                (KeyboardWallpaperCallscreenPair.Keyboard) getIntent().getSerializableExtra("extra_scroll_to_item");
        if (savedInstanceState == null && keyboard != null) {
            UnlockApplyKeyboardBSD.newInstance(keyboard.shortname)
                    .show(getSupportFragmentManager(), "UnlockApplyKeyboardBSD");
        }
    }
}
