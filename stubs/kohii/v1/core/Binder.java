/*
 * Stand-in for kohii's Binder (kohii is not served in a working form; see README).
 */
package kohii.v1.core;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kohii.v1.exoplayer.Kohii;

public class Binder {

    public static class Options {
        int repeatMode = Player.REPEAT_MODE_OFF;
        Playback.ArtworkHintListener artworkHintListener;

        public void setRepeatMode(int repeatMode) {
            this.repeatMode = repeatMode;
        }

        public void setArtworkHintListener(Playback.ArtworkHintListener listener) {
            this.artworkHintListener = listener;
        }
    }

    private final Kohii kohii;
    private final String url;
    private final Options options = new Options();

    public Binder(Kohii kohii, String url, Function1<Options, Unit> config) {
        this.kohii = kohii;
        this.url = url;
        config.invoke(options);
    }

    /** Plays the url in the container, replacing what was bound to it before. */
    public Playback bind(PlayerView container, Function1<Playback, Unit> callback) {
        Playback playback = new Playback(kohii, url, options, container);
        if (callback != null) callback.invoke(playback);
        return playback;
    }
}
