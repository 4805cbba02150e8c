package com.privolor.livewallpaper.vfx;

import com.privolor.livewallpaper.data.VfxServerEffect;

import java.util.List;

public class VfxLibrary {

    /** The index of the effect with that title; 0, the "no effect" entry, when there is none. */
    public static int indexOfTitle(List<VfxServerEffect> effects, String title) {
        for (int i = 0; i < effects.size(); i++) {
            if (title.equals(effects.get(i).getTitle())) {
                return i;
            }
        }
        return 0;
    }
}
