/*
 * Loads a downloaded effect's particle settings with Gson from vfx/TYPE/TITLE/config.json in the
 * files folder. It never returns null.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.privolor.livewallpaper.vfx.VfxParticle;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

/**
 * The particle settings of a downloaded effect: config.json in vfx/TYPE/TITLE of the files folder.
 */
public class VfxParticleConfigFile {

    public static VfxParticle readVfxParticleConfig(Context context, String title, String type) {
        File file = new File(context.getFilesDir(), "vfx" + File.separator + type + File.separator + title + File.separator + "config.json");
        try (Reader reader = new FileReader(file)) {
            VfxParticle particle = new Gson().fromJson(reader, VfxParticle.class);
            // Any failure, including a missing file, is logged and gives EMPTY. EMPTY is one
            // shared object with a public field, so changing a returned particle changes it for
            // every caller.
            return particle != null ? particle : VfxParticle.EMPTY;
        } catch (Exception e) {
            Log.e("VfxParticleConfigFile", "readVfxParticleConfig", e);
            return VfxParticle.EMPTY;
        }
    }
}
