package com.privolor.livewallpaper.data;

import java.io.Serializable;

/**
 * A wallpaper as the config and the packs describe it.
 */
public class AppAttrib implements Serializable {

    public static final AppAttrib EMPTY = new AppAttrib();

    public String shortname;
    public String preview_img;
    public String preview_video;
}
