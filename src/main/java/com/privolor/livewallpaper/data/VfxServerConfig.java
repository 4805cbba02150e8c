/*
 * Holds the overlay and touch effect lists of the server's effects config. Both lists start empty
 * rather than null.
 */
package com.privolor.livewallpaper.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The effects that the content server offers (vfx/config.json).
 */
public class VfxServerConfig {

    public List<VfxServerEffect> overlay = new ArrayList<>();
    public List<VfxServerEffect> touch = new ArrayList<>();

    public List<VfxServerEffect> getOverlayVfxEffects() {
        return overlay;
    }

    public List<VfxServerEffect> getTouchVfxEffects() {
        return touch;
    }
}
