/*
 * Stand-in for the app's libGDX wallpaper renderer, which can't be had here: it shows as text
 * the wallpaper and the background and touch particles it was handed, and reports the touches
 * on its view.
 */
package com.privolor.livewallpaper.libgdx;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.privolor.livewallpaper.vfx.VfxParticle;
import com.privolor.livewallpaper.wallpaperpreview.LibgdxNestableFragment;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class LibgdxPreviewFragment extends Fragment implements LibgdxNestableFragment {

    private final PublishSubject<MotionEvent> touches = PublishSubject.create();
    private String background = "";
    private String touch = "";
    private TextView view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(requireContext());
        view.setTextColor(Color.WHITE);
        view.setOnTouchListener((v, event) -> {
            touches.onNext(event);
            return true;
        });
        show();
        return view;
    }

    @Override
    public Fragment fragment() {
        return this;
    }

    @Override
    public Observable<MotionEvent> getTouchEventStream() {
        return touches;
    }

    @Override
    public void loadBackgroundParticles(VfxParticle particle) {
        background = particle.name;
        show();
    }

    @Override
    public void loadTouchParticle(VfxParticle particle) {
        touch = particle.name;
        show();
    }

    private void show() {
        if (view != null) {
            view.setText(requireArguments().getString("arg_wallpaper_packagename") + "\nbackground: " + background + "\ntouch: " + touch);
        }
    }
}
