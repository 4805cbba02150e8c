/*
 * Serializable data holders for one pack; being Serializable lets a pack or one of its parts
 * travel as an Intent extra, the way CustomizationActivity reads a Keyboard from
 * "extra_scroll_to_item".
 */
package com.privolor.keyboard.http;

import com.privolor.livewallpaper.data.AppAttrib;

import java.io.Serializable;

/**
 * A pack: a wallpaper, a keyboard theme and a call screen that go together.
 */
public class KeyboardWallpaperCallscreenPair implements Serializable {
    public AppAttrib wallpaper;
    public Keyboard keyboard;
    public Callscreen callscreen;

    /**
     * Keyboard exposes its fields directly, while Callscreen keeps them private behind read-only
     * getters, so code outside cannot change a Callscreen after it is built.
     */
    public static class Keyboard implements Serializable {
        public String shortname;
        public String previewImage;
        public String previewVideo;
    }

    public static class Callscreen implements Serializable {
        private String shortname;
        private String preview;
        private String previewVideo;

        public String getShortname() {
            return shortname;
        }

        public String getPreview() {
            return preview;
        }

        public String getPreviewVideo() {
            return previewVideo;
        }
    }
}
