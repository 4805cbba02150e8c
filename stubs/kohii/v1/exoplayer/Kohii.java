/*
 * Stand-in for kohii's Kohii (kohii 1.1.0.2011003 needs an ExoPlayer that is not served; see
 * README): binds video urls to PlayerViews inside registered buckets and hands playback on to
 * ExoPlayer 2.14.2.
 */
package kohii.v1.exoplayer;

import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import kohii.v1.core.Binder;
import kohii.v1.core.Manager;
import kohii.v1.core.Scope;
import kohii.v1.media.VolumeInfo;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Kohii {

    private static Kohii instance;
    private final List<Manager> managers = new ArrayList<>();
    private VolumeInfo volume = new VolumeInfo(false, 1F);

    private Kohii() {
    }

    public static Kohii get(Fragment fragment) {
        if (instance == null) instance = new Kohii();
        return instance;
    }

    /** A manager that lives as long as the fragment's view. */
    public Manager register(Fragment fragment) {
        Manager manager = new Manager(managers, fragment.getViewLifecycleOwner(), volume);
        managers.add(manager);
        return manager;
    }

    public void applyVolumeInfo(VolumeInfo volumeInfo, Manager target, Scope scope) {
        if (scope == Scope.MANAGER) {
            target.setVolume(volumeInfo);
            return;
        }
        volume = volumeInfo;
        for (Manager manager : managers) manager.setVolume(volumeInfo);
    }

    public Binder setUp(String url, Function1<Binder.Options, Unit> options) {
        return new Binder(this, url, options);
    }

    /** The manager one of whose buckets holds the view, or null. */
    public Manager managerOf(View view) {
        for (Manager manager : managers) {
            if (manager.holds(view)) return manager;
        }
        return null;
    }
}
