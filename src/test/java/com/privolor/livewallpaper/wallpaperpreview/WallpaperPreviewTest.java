/*
 * Runs the preview in WallpaperActivity against a local content server that serves files from a
 * temporary folder, with its URL published through the content.server.url system property. Each
 * test first builds the zips and JSON the server should hold, then starts the activity for the
 * ocean wallpaper. It drives the preview with clicks, looper idling and pause/resume, and uses
 * waitFor where work finishes off the main thread. The renderer is read as the text of a tagged
 * child fragment, compared against effect names. The cases cover download and apply, an empty URL,
 * effects from the server config, an effect download ending while paused, and config-driven
 * unlock, apply sheet and back ad.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.contentserver.ContentServer;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.wallpaper.ApplyWallpaperBSD;
import com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperActivity;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.AppManagerWallpapers;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static android.os.Looper.getMainLooper;

/** The wallpaper preview from WallpaperActivity, against the content-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperPreviewTest {

    /**
     * This package name matches the downloadedThemes folder the tests create for the ocean
     * shortname and the package looked up after apply.
     */
    private static final String PKG = "com.privolor.livewallpaper.ocean";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;
    private File root;

    /**
     * Each test starts from an empty config, written and loaded here.
     */
    @Before
    public void setUp() throws Exception {
        root = folder.newFolder("server");
        server = new ContentServer(root, 0);
        System.setProperty("content.server.url", server.getUrl());
        config("{}");
    }

    @After
    public void tearDown() {
        server.stop();
        // The property is cleared so later tests do not inherit a stopped server's URL.
        System.clearProperty("content.server.url");
    }

    @Test
    public void downloadsThenHostsRendererAndApplySetsWallpaper() throws Exception {
        byte[] data = new byte[120_000];
        new Random(1).nextBytes(data);
        // The zip has two entries under ocean/: a plain-type config.json and 120,000 random bytes
        // of data.
        zip(new File(root, "res/ocean.zip"), "ocean/config.json", "{\"type\":\"plain\"}".getBytes(), "ocean/data.bin", data);
        WallpaperActivity activity = start().get();

        // Robolectric records started services without running them, so the test reads the intent
        // here and runs the service by hand below.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadPackageService.class.getName(), service.getComponent().getClassName());
        List<String> labels = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.download_progress_label)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // A label is added only when it differs from the last one recorded; for example,
            // setting A, A, B records [A, B].
            public void afterTextChanged(Editable s) {
                if (labels.isEmpty() || !labels.get(labels.size() - 1).equals(s.toString())) labels.add(s.toString());
            }
        });
        // startCommand gets flags 0 and start id 1, which runs the download in the service created
        // from the recorded intent.
        Robolectric.buildService(DownloadPackageService.class, service).create().startCommand(0, 1);
        waitFor(() -> renderer(activity) != null);

        // The list must hold exactly these four distinct labels in this order, with none added or
        // skipped.
        assertEquals(Arrays.asList(app.getString(R.string.downloading_config), app.getString(R.string.downloading_resources),
                app.getString(R.string.getting_3d_objects), app.getString(R.string.starting_wallpaper)), labels);
        assertEquals("100%", ((TextView) activity.findViewById(R.id.download_percentage)).getText().toString());
        assertTrue(rendererText(activity).startsWith(PKG));
        assertEquals("Test ad", ((TextView) activity.findViewById(R.id.ad_headline)).getText().toString());
        // One more simulated second lets the progress container hide after the renderer has
        // started.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.download_progress_container).getVisibility());

        activity.findViewById(R.id.apply_wallpaper_top).performClick();
        shadowOf(getMainLooper()).idle();
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        // The system's picker sets the component the app named.
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        // Sets the component the app put into the picker intent, as the system picker would, so
        // isSelected is checked against exactly that component.
        WallpaperManager.getInstance(app).setWallpaperComponent(
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName.class));
        assertTrue(AppManagerWallpapers.getInstance(app).getAppByPackageName(PKG).isSelected(app));
    }

    @Test
    public void emptyDownloadUrlShowsErrorAndStartsNothing() {
        // With no URL property the download URL is empty; the test expects a toast and no service
        // start.
        System.clearProperty("content.server.url");
        start();
        assertEquals("There was an error downloading your wallpaper", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void effectsFromConfigPickDownloadUnlockAndRestore() throws Exception {
        // The wallpaper's folder already exists, so no wallpaper download runs and only the
        // effects are fetched.
        new File(app.getFilesDir(), "downloadedThemes/" + PKG + "/ocean").mkdirs();
        // Snow is already on the device, so only its entry in the server config, not a zip, is
        // needed for it.
        write(new File(app.getFilesDir(), "vfx/overlay/snow/config.json"), "{\"name\":\"Snow\"}");
        write(new File(root, "vfx/config.json"), "{\"overlay\":[" + effect("snow", "overlay", false) + "," + effect("fire", "overlay", true)
                + "],\"touch\":[" + effect("sparks", "touch", false) + "]}");
        zip(new File(root, "vfx/touch/sparks.zip"), "config.json", "{\"name\":\"Sparks\"}");
        zip(new File(root, "vfx/overlay/fire.zip"), "config.json", "{\"name\":\"Fire\"}");
        ActivityController<WallpaperActivity> controller = start();
        WallpaperActivity activity = controller.get();
        RecyclerView overlay = activity.findViewById(R.id.rvOverlayVFX);
        RecyclerView touch = activity.findViewById(R.id.rvTouchVFX);
        // The overlay list has three cells for two effects: position 0 is an extra cell, snow is
        // at 1 and fire at 2. Touch has sparks at 1.
        waitFor(() -> overlay.getAdapter().getItemCount() == 3);
        assertEquals(2, touch.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cell(overlay, 2).findViewById(R.id.vfx_locked).getVisibility());
        // At the start, the extra cell at position 0 is the selected one.
        assertEquals(View.VISIBLE, cell(overlay, 0).findViewById(R.id.vfx_selected).getVisibility());

        // A downloaded effect goes to the renderer at once.
        cell(overlay, 1).performClick();
        // This is checked at once with no waitFor, because snow is already on disk.
        assertTrue(rendererText(activity).contains("background: Snow"));
        // A missing one downloads first.
        activity.findViewById(R.id.btn_vfx_touch).performClick();
        // Sparks is not on disk, so the tap downloads it first; waitFor then polls for it to reach
        // the renderer.
        cell(touch, 1).performClick();
        waitFor(() -> rendererText(activity).contains("touch: Sparks"));
        // A locked one asks for a video; the reward unlocks it.
        cell(overlay, 2).performClick();
        // The first fragment of the activity is the preview, which hosts the dialogs and the
        // renderer as its children.
        Fragment preview = activity.getSupportFragmentManager().getFragments().get(0);
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) preview.getChildFragmentManager().findFragmentByTag("UnlockWithVideoDialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The reward is acted on when the activity comes back to the front, so fire unlocks only
        // after this pause and resume.
        controller.pause().resume();
        waitFor(() -> rendererText(activity).contains("background: Fire"));
        assertEquals(View.GONE, cell(overlay, 2).findViewById(R.id.vfx_locked).getVisibility());

        activity.findViewById(R.id.apply_wallpaper_top).performClick();
        // Apply saves the choices; the activity is then destroyed, so the second start has to
        // restore fire at overlay 2 and sparks at touch 1.
        controller.pause().stop().destroy();
        WallpaperActivity again = start().get();
        RecyclerView restored = again.findViewById(R.id.rvOverlayVFX);
        waitFor(() -> restored.getAdapter().getItemCount() == 3);
        assertEquals(View.VISIBLE, cell(restored, 2).findViewById(R.id.vfx_selected).getVisibility());
        assertEquals(View.VISIBLE, cell(again.findViewById(R.id.rvTouchVFX), 1).findViewById(R.id.vfx_selected).getVisibility());
    }

    @Test
    public void effectDownloadEndingWhilePausedFreesTheNext_andNoTouchEffectsIsFine() throws Exception {
        new File(app.getFilesDir(), "downloadedThemes/" + PKG + "/ocean").mkdirs();
        // The config has no touch key, so the touch list holds only its extra cell.
        write(new File(root, "vfx/config.json"), "{\"overlay\":[" + effect("fire", "overlay", false) + "," + effect("rain", "overlay", false) + "]}");
        zip(new File(root, "vfx/overlay/fire.zip"), "config.json", "{\"name\":\"Fire\"}");
        zip(new File(root, "vfx/overlay/rain.zip"), "config.json", "{\"name\":\"Rain\"}");
        ActivityController<WallpaperActivity> controller = start();
        WallpaperActivity activity = controller.get();
        RecyclerView overlay = activity.findViewById(R.id.rvOverlayVFX);
        waitFor(() -> overlay.getAdapter().getItemCount() == 3);
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rvTouchVFX)).getAdapter().getItemCount());

        // Fire's download ends while another screen covers the preview.
        cell(overlay, 1).performClick();
        controller.pause();
        // The test waits for fire's unpacked config on disk, then sleeps and idles so any
        // completion work lands while the activity is paused.
        waitFor(() -> new File(app.getFilesDir(), "vfx/overlay/fire/config.json").isFile());
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        controller.resume();
        // After the resume the loading spinner must be cleared, and tapping rain then succeeds, so
        // the finished download does not block the next one.
        assertEquals(View.GONE, cell(overlay, 1).findViewById(R.id.vfx_loading).getVisibility());
        cell(overlay, 2).performClick();
        waitFor(() -> rendererText(activity).contains("background: Rain"));
    }

    @Test
    public void applyOpensSheetsByConfigAndBackShowsInterstitial() throws Exception {
        new File(app.getFilesDir(), "downloadedThemes/" + PKG + "/ocean").mkdirs();
        // wallpaperUnlockEnabled makes the wallpaper locked, and an every value of 1 asks for the
        // back ad on the first back press.
        config("{\"wallpaperUnlockEnabled\":true,\"backPreviewAdConfig\":{\"every\":1}}");
        ActivityController<WallpaperActivity> controller = start();
        WallpaperActivity activity = controller.get();
        Fragment preview = activity.getSupportFragmentManager().getFragments().get(0);

        // Locked: the unlock sheet; its video's reward unlocks, and its Apply sets the wallpaper.
        activity.findViewById(R.id.apply_wallpaper_top).performClick();
        shadowOf(getMainLooper()).idle();
        DialogFragment unlock = (DialogFragment) preview.getChildFragmentManager().findFragmentByTag("UnlockWallpaperBSD");
        TextView button = unlock.requireView().findViewById(R.id.bsd_wallpaper_button);
        button.performClick();
        shadowOf(getMainLooper()).idle();
        // The reward is acted on when the activity resumes, after which the button switches to the
        // apply label.
        controller.pause().resume();
        assertTrue(ThemeSettings.isLwUnlocked(app, PKG));
        assertEquals(app.getString(R.string.lw_apply), button.getText().toString());
        button.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, shadowOf(app).getNextStartedActivity().getAction());

        // Unlocked, with the apply sheet on: Apply opens it.
        config("{\"showApplyWallpaperDialog\":true,\"backPreviewAdConfig\":{\"every\":1}}");
        // The new config has no wallpaperUnlockEnabled, and the wallpaper is unlocked by now, so
        // Apply opens the apply sheet instead.
        Thread.sleep(1000); // Apply takes one click a second.
        activity.findViewById(R.id.apply_wallpaper_top).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ApplyLwBSD") instanceof ApplyWallpaperBSD);

        // Back: the first ad shows once one is loaded, and the screen closes after it.
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ApplyLwBSD")).dismissNow();
        // The result is ignored; this call and the idle after it run before Back is pressed.
        MainAdsLoader.getInstance(app).isInterstitialReady();
        shadowOf(getMainLooper()).idle();
        activity.getOnBackPressedDispatcher().onBackPressed();
        // One impression is counted, and the activity is not finishing yet; it finishes within the
        // next 500 ms of simulated time.
        assertEquals(1, ThemeSettings.getInterstImpressionsThisSession(app));
        assertFalse(activity.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds the intent with an AppAttrib that carries only the shortname, then idles so posted
     * startup work has run before any test reads views.
     */
    private ActivityController<WallpaperActivity> start() {
        AppAttrib wallpaper = new AppAttrib();
        wallpaper.shortname = "ocean";
        Intent intent = new Intent(app, WallpaperActivity.class).putExtra("extra_scroll_to_item", wallpaper);
        ActivityController<WallpaperActivity> controller = Robolectric.buildActivity(WallpaperActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /**
     * Returns null until the renderer fragment is attached, which is what waitFor polls on.
     */
    private static Fragment renderer(WallpaperActivity activity) {
        Fragment preview = activity.getSupportFragmentManager().getFragments().get(0);
        return preview.getChildFragmentManager().findFragmentByTag("LibgdxNestableFragment");
    }

    /**
     * Callers must know the renderer is attached; if it is not, this throws NullPointerException.
     */
    private static String rendererText(WallpaperActivity activity) {
        return ((TextView) renderer(activity).getView()).getText().toString();
    }

    /**
     * For example, effect("fire", "overlay", true) gives
     * {"title":"fire","icon":"vfx/fire.png","res":"vfx/overlay/fire.zip","locked":true}. The res
     * path matches the zip paths the tests write.
     */
    private static String effect(String title, String type, boolean locked) {
        return "{\"title\":\"" + title + "\",\"icon\":\"vfx/" + title + ".png\",\"res\":\"vfx/" + type + "/" + title + ".zip\",\"locked\":" + locked + "}";
    }

    private static View cell(RecyclerView list, int position) {
        // An exact 600 by 400 measure and layout binds the visible rows; without it,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 400);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void config(String json) throws Exception {
        write(new File(app.getFilesDir(), ConfigResponse.FILE_NAME), json);
        ConfigResponse.load(app);
    }

    /**
     * The arguments alternate entry name and content, with content given as a String or a byte
     * array; for example, zip(f, "a", "x") writes one entry. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void zip(File file, Object... entries) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes() : (byte[]) entries[i + 1]);
            }
        }
    }

    /**
     * Polls up to 1000 times with a 10 ms sleep and an idle each time, about 10 seconds. The final
     * assertion turns a timeout into a test failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
