/*
 * Holds a wallpaper's chosen overlay and touch effect names and stores them with Gson as vfx.json
 * in the package folder passed to load and save.
 */
package com.privolor.livewallpaper.vfx;

import android.util.Log;

import com.google.gson.Gson;
import com.privolor.keyboard.theme.utils.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * The effects chosen for a wallpaper, kept as vfx.json in its package folder.
 */
public class VfxConfigFile {

    public String overlayVfx;
    public String touchVfx;

    /** The saved choice, or an empty one when none is saved. */
    public static VfxConfigFile load(String packageDir) {
        File file = new File(packageDir, "vfx.json");
        // A missing file, a read or parse error, and empty or null JSON all fall through to a new
        // object with both names null, so load never returns null.
        if (file.isFile()) {
            try (Reader reader = new FileReader(file)) {
                VfxConfigFile config = new Gson().fromJson(reader, VfxConfigFile.class);
                if (config != null) {
                    return config;
                }
            } catch (Exception e) {
                Log.e("VfxConfigFile", "load", e);
            }
        }
        return new VfxConfigFile();
    }

    public boolean hasOverlayVfx() {
        return StringUtils.isNotEmpty(overlayVfx);
    }

    public boolean hasTouchVfx() {
        return StringUtils.isNotEmpty(touchVfx);
    }

    public void save(String packageDir) {
        // The folder is created first so the writer can open the file in a package folder that
        // doesn't exist yet. Errors are only logged and never reach the caller.
        new File(packageDir).mkdirs();
        try (Writer writer = new FileWriter(new File(packageDir, "vfx.json"))) {
            new Gson().toJson(this, writer);
        } catch (Exception e) {
            Log.e("VfxConfigFile", "save", e);
        }
    }
}
