/*
 * The state of one effect grid cell, read at bind time; a cell with none set ignores iconUrl.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import com.privolor.livewallpaper.data.VfxServerEffect;

/**
 * A cell of the effect grid.
 */
public class VfxItem {
    public boolean selected;
    public boolean locked;
    public boolean none;
    public boolean loading;
    public String iconUrl;
    public VfxServerEffect effect;
}
