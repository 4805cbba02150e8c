package com.privolor.livewallpaper.wallpaperpreview;

import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.privolor.livewallpaper.vfx.VfxParticle;

import io.reactivex.Observable;

/**
 * A renderer fragment that the preview nests: its touches, and the particles it draws.
 */
public interface LibgdxNestableFragment {

    Fragment fragment();

    Observable<MotionEvent> getTouchEventStream();

    void loadBackgroundParticles(VfxParticle particle);

    void loadTouchParticle(VfxParticle particle);
}
