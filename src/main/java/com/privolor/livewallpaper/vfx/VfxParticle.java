package com.privolor.livewallpaper.vfx;

/**
 * The particle settings of an effect, read from its downloaded folder.
 */
public class VfxParticle {

    public static final VfxParticle EMPTY = new VfxParticle();

    public String name = "";
}
