/*
 * Stand-in for kohii's Playback (kohii is not served in a working form; see README): the video of
 * one url in one PlayerView, played by an ExoPlayer while its manager lets it.
 */
package kohii.v1.core;

import android.net.Uri;
import android.view.View;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.Map;
import java.util.WeakHashMap;

import kohii.v1.exoplayer.Kohii;
import kohii.v1.media.VolumeInfo;

public class Playback implements View.OnAttachStateChangeListener, Player.Listener {

    public interface ArtworkHintListener {
        void onArtworkHint(Playback playback, boolean shouldShow, long position, int state);
    }

    private static final Map<PlayerView, Playback> bound = new WeakHashMap<>();
    private final Kohii kohii;
    final String url;
    final Binder.Options options;
    final PlayerView container;
    Manager manager;
    private SimpleExoPlayer player;

    Playback(Kohii kohii, String url, Binder.Options options, PlayerView container) {
        this.kohii = kohii;
        this.url = url;
        this.options = options;
        this.container = container;
        // A container shows one playback: the one bound before is let go.
        Playback previous = bound.put(container, this);
        if (previous != null) {
            container.removeOnAttachStateChangeListener(previous);
            previous.onViewDetachedFromWindow(container);
        }
        container.addOnAttachStateChangeListener(this);
        if (container.isAttachedToWindow()) onViewAttachedToWindow(container);
    }

    void play(VolumeInfo volume) {
        if (player == null) {
            if (url == null || url.isEmpty()) {
                hint(true, Player.STATE_IDLE);
                return;
            }
            player = new SimpleExoPlayer.Builder(container.getContext()).build();
            player.addListener(this);
            player.setRepeatMode(options.repeatMode);
            player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
            player.prepare();
            container.setPlayer(player);
        }
        setVolume(volume);
        player.setPlayWhenReady(true);
    }

    void setVolume(VolumeInfo volume) {
        if (player != null) player.setVolume(volume.mute ? 0F : volume.volume);
    }

    void release() {
        if (player == null) return;
        container.setPlayer(null);
        player.release();
        player = null;
        hint(true, Player.STATE_IDLE);
    }

    private void hint(boolean shouldShow, int state) {
        if (options.artworkHintListener == null) return;
        long position = player == null ? 0L : player.getCurrentPosition();
        options.artworkHintListener.onArtworkHint(this, shouldShow, position, state);
    }

    @Override
    public void onRenderedFirstFrame() {
        // The video shows: the artwork may hide.
        hint(false, Player.STATE_READY);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) hint(true, state);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        Manager owner = kohii.managerOf(container);
        if (owner != null) owner.add(this);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        if (manager != null) manager.remove(this);
        release();
    }
}
