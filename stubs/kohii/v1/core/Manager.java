/*
 * Stand-in for kohii's Manager (kohii is not served in a working form; see README): plays, of the
 * videos in its buckets, the one nearest the bucket's centre, while its owner is started.
 */
package kohii.v1.core;

import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kohii.v1.media.VolumeInfo;

public class Manager implements LifecycleEventObserver {

    private final List<Manager> registry;
    private final LifecycleOwner owner;
    private final List<View> buckets = new ArrayList<>();
    private final List<Playback> playbacks = new ArrayList<>();
    private VolumeInfo volume;
    private Playback playing;

    public Manager(List<Manager> registry, LifecycleOwner owner, VolumeInfo volume) {
        this.registry = registry;
        this.owner = owner;
        this.volume = volume;
        owner.getLifecycle().addObserver(this);
    }

    public Manager addBucket(View bucket) {
        buckets.add(bucket);
        if (bucket instanceof RecyclerView) {
            ((RecyclerView) bucket).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView view, int state) {
                    if (state == RecyclerView.SCROLL_STATE_IDLE) refresh();
                }
            });
        }
        return this;
    }

    public boolean holds(View view) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (buckets.contains(parent)) return true;
        }
        return false;
    }

    public void setVolume(VolumeInfo volumeInfo) {
        volume = volumeInfo;
        if (playing != null) playing.setVolume(volumeInfo);
    }

    void add(Playback playback) {
        playback.manager = this;
        playbacks.add(playback);
        // Positions are known after the layout that attached the view.
        playback.container.post(this::refresh);
    }

    void remove(Playback playback) {
        playbacks.remove(playback);
        if (playing == playback) playing = null;
        playback.manager = null;
    }

    private void refresh() {
        Playback best = null;
        if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            long bestDistance = Long.MAX_VALUE;
            for (Playback playback : playbacks) {
                long distance = distanceToBucketCentre(playback.container);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = playback;
                }
            }
        }
        for (Playback playback : playbacks) {
            if (playback != best) playback.release();
        }
        playing = best;
        if (best != null) best.play(volume);
    }

    private long distanceToBucketCentre(View view) {
        View bucket = null;
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (buckets.contains(parent)) bucket = (View) parent;
        }
        if (bucket == null) return Long.MAX_VALUE - 1;
        int[] a = new int[2];
        int[] b = new int[2];
        view.getLocationInWindow(a);
        bucket.getLocationInWindow(b);
        long dx = (a[0] + view.getWidth() / 2) - (b[0] + bucket.getWidth() / 2);
        long dy = (a[1] + view.getHeight() / 2) - (b[1] + bucket.getHeight() / 2);
        return dx * dx + dy * dy;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_STOP) {
            refresh();
        }
        else if (event == Lifecycle.Event.ON_DESTROY) {
            for (Playback playback : new ArrayList<>(playbacks)) playback.release();
            playbacks.clear();
            playing = null;
            registry.remove(this);
        }
    }
}
