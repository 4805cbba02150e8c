package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in its methods, so
 * WallpaperManager can't load on the sdk 35 the tests use without it. Never used.
 */
public final class WallpaperDescription {
}
