/*
 * Stand-in for kohii's VolumeInfo (kohii is not served in a working form; see README).
 */
package kohii.v1.media;

public class VolumeInfo {
    public final boolean mute;
    public final float volume;

    public VolumeInfo(boolean mute, float volume) {
        this.mute = mute;
        this.volume = volume;
    }
}
