/*
 * Exercises the sheet that unlocks, downloads and applies one keyboard theme.
 * CustomizationActivity opens it when started for a single keyboard with the interstitial and
 * apply flags off. Each test writes a config file, serves a zipped theme from a local content
 * server found through a system property, and records the dismiss event from the global bus. The
 * helpers read the sheet's call-to-action text and its child loading dialog. They also poll the
 * download by sleeping and idling, so that background work and whatever it posts both get to run.
 * Cases cover the video unlock, an ad error while offline, a missing or truncated theme on the
 * server, and an installed theme package.
 */
package com.privolor.keyboard.ui.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.privolor.contentserver.ContentServer;
import com.privolor.keyboard.AppManager;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.http.KeyboardWallpaperCallscreenPair;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.customization.CustomizationActivity;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;

import org.greenrobot.eventbus.Subscribe;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnlockApplyKeyboardTest {

    /**
     * The folder is the content server's root, and it is deleted after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * The real network is captured at construction, before any test clears it, so a test can go
     * back online with shadowOf(cm).setActiveNetworkInfo(online).
     */
    private final NetworkInfo online = cm.getActiveNetworkInfo();
    private ContentServer server;
    /**
     * Holds the last dismiss event seen on the bus. It stays null if none is posted, and reading
     * its fields would then throw.
     */
    private DialogDissmisedEvent dismissed;
    private ActivityController<CustomizationActivity> controller;
    private UnlockApplyKeyboardBSD sheet;

    /**
     * EventBus delivers only to public methods annotated with Subscribe.
     */
    @Subscribe
    public void onDismissed(DialogDissmisedEvent event) {
        dismissed = event;
    }

    /**
     * The config is written first so it is loaded before any activity starts. The test registers
     * on the bus last.
     */
    @Before
    public void setUp() throws Exception {
        // The sheet is opened from inside the app, so no app-open ad comes first.
        writeConfig("{\"onResumeAppOpenEnabled\":false}");
        File res = tmp.newFolder("res");
        // Big enough that the download still runs when the sheet starts watching it.
        byte[] art = new byte[2_000_000];
        // A fixed seed makes the bytes the same on every run, and random bytes barely compress, so
        // the zip stays close to 2 MB.
        new Random(1).nextBytes(art);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(res, "neon.zip")))) {
            // The entry path matches the file later expected at
            // downloadedThemes/neon/images/keyboard.png, so entries are unpacked under the theme's
            // shortname.
            zip.putNextEntry(new ZipEntry("images/keyboard.png"));
            zip.write(art);
        }
        server = new ContentServer(tmp.getRoot(), 0);
        // The app is pointed at this server through the content.server.url system property; getUrl
        // reports the address the server listens on.
        System.setProperty("content.server.url", server.getUrl());
        GlobalEventBus.getInstance().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // Unregisters before stopping the server. Writing {} drops the app-open setting so it does
        // not carry into other tests, and reloading makes the reset take effect at once.
        GlobalEventBus.getInstance().unregister(this);
        server.stop();
        writeConfig("{}");
    }

    /**
     * Writes the file and then loads it, so the parsed config matches the file straight away.
     */
    private void writeConfig(String json) throws Exception {
        Files.write(new File(app.getFilesDir(), ConfigResponse.FILE_NAME).toPath(), json.getBytes());
        ConfigResponse.load(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The keyboard extra carries only a shortname. setup() already brings the activity to resumed,
     * and the sheet must be showing by then without an extra idle.
     */
    private void open(String shortname) {
        KeyboardWallpaperCallscreenPair.Keyboard keyboard = new KeyboardWallpaperCallscreenPair.Keyboard();
        keyboard.shortname = shortname;
        Intent intent = new Intent(app, CustomizationActivity.class)
                .putExtra("extra_show_interstitial", false)
                .putExtra("extra_apply_keyboard", false)
                .putExtra("extra_scroll_to_item", keyboard);
        controller = Robolectric.buildActivity(CustomizationActivity.class, intent).setup();
        // A wrong fragment type would throw ClassCastException here, and a missing one would throw
        // NullPointerException at the assertion below.
        sheet = (UnlockApplyKeyboardBSD) controller.get().getSupportFragmentManager().findFragmentByTag("UnlockApplyKeyboardBSD");
        assertTrue(sheet.getDialog().isShowing());
    }

    private <T extends View> T view(int id) {
        return sheet.getDialog().findViewById(id);
    }

    private String cta() {
        TextView cta = view(R.id.cta);
        // Returns an empty string when the button is hidden, so a hidden button never equals any
        // label.
        return cta.getVisibility() == View.VISIBLE ? cta.getText().toString() : "";
    }

    private DialogFragment loadingDialog() {
        return (DialogFragment) sheet.getChildFragmentManager().findFragmentByTag("UnlockWithVideoLoadingDialog");
    }

    /**
     * First asserts that a download has started. It then polls at most 200 times 50 ms, about 10
     * seconds, until the progress group hides. It does not assert that the group hid; the checks
     * that follow catch a timeout.
     */
    private void awaitDownload() throws InterruptedException {
        assertEquals(View.VISIBLE, view(R.id.progress_group).getVisibility());
        for (int i = 0; i < 200 && view(R.id.progress_group).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /**
     * Walks the locked path: OK shows the video, the reward unlocks the theme, the download runs
     * with progress, and Apply sets the keyboard and fires the dismiss event.
     */
    @Test
    public void lockedThemeUnlocksByVideoThenDownloadsAndApplies() throws Exception {
        // Opened offline, the sheet's preload fails; back online, OK loads the video.
        shadowOf(cm).setActiveNetworkInfo(null);
        open("neon");
        assertEquals("OK", cta());
        // The video icon shows because the theme is locked and not installed.
        assertEquals(View.VISIBLE, view(R.id.rewarded_ad_icon).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);

        view(R.id.cta).performClick();
        // The loading dialog is showing right after the click, before any idle.
        assertTrue(loadingDialog().getDialog().isShowing());
        idle();
        assertNull(loadingDialog());
        assertEquals(AdStatus.CLOSED, MainAdsLoader.getInstance(app).getRewardedLoader().getAdStatus().getValue());
        // The ad is closed but the theme is not yet unlocked; the reward is acted on only after
        // the next resume.
        assertFalse(ThemeSettings.isKbUnlocked(app, "neon"));

        // The list records every text change after the listener is added, repeats included.
        List<String> progress = new ArrayList<>();
        TextView progressText = view(R.id.progress_text);
        progressText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { progress.add(s.toString()); }
        });
        // The sheet comes back in front as the video closes: the reward unlocks and downloads.
        controller.pause().resume();
        assertTrue(ThemeSettings.isKbUnlocked(app, "neon"));
        awaitDownload();
        assertEquals("0%", progress.get(0));
        // With about 2 MB to fetch, at least one value between 0% and 100% is expected; the
        // failure message prints the full list.
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> !p.equals("0%") && !p.equals("100%")));
        assertEquals("100%", progress.get(progress.size() - 1));
        assertTrue(new File(app.getFilesDir(), "downloadedThemes/neon/images/keyboard.png").isFile());
        assertEquals("Apply", cta());
        assertEquals(View.GONE, view(R.id.rewarded_ad_icon).getVisibility());

        view(R.id.cta).performClick();
        idle();
        assertEquals("neon", AppManager.getInstance(app).getKeyboardPackage());
        // downloaded is true, and shortName names the applied theme.
        assertTrue(dismissed.downloaded);
        assertEquals("neon", dismissed.shortName);
    }

    /**
     * Offline, the video fails to load, yet the theme is expected to unlock and the button to turn
     * into Download.
     */
    @Test
    public void offlineAdErrorUnlocksAnywayAndAsksForInternet() {
        shadowOf(cm).setActiveNetworkInfo(null);
        open("neon");
        view(R.id.cta).performClick();
        assertTrue(loadingDialog().getDialog().isShowing());
        idle();
        assertNull(loadingDialog());
        assertTrue(ThemeSettings.isKbUnlocked(app, "neon"));
        assertEquals("Download", cta());

        // A download tap with no network only shows a toast; the progress group never appears.
        view(R.id.cta).performClick();
        assertEquals(app.getString(R.string.please_enable_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.progress_group).getVisibility());
    }

    /**
     * The server has no res/ocean.zip at first, so the first download fails. The theme is unlocked
     * beforehand, so the button reads Download without a video.
     */
    @Test
    public void themeTheServerLacksShowsErrorAndCtaAgain() throws Exception {
        ThemeSettings.setKbUnlocked(app, "ocean");
        open("ocean");
        // The idle lets the native ad load into the sheet before its headline is read.
        idle();
        assertEquals("Test ad", ((TextView) view(R.id.ad_headline)).getText().toString());
        assertEquals("Download", cta());

        view(R.id.cta).performClick();
        awaitDownload();
        assertEquals("Download error", ShadowToast.getTextOfLatestToast());
        assertEquals("Download", cta());

        // The retry gets a zip cut short: what was unpacked before the break is no theme.
        byte[] zip = Files.readAllBytes(new File(tmp.getRoot(), "res/neon.zip").toPath());
        // Keeping the first half of the bytes cuts the only entry in the middle of its data, and
        // drops the zip's central directory at the end.
        Files.write(new File(tmp.getRoot(), "res/ocean.zip").toPath(), Arrays.copyOf(zip, zip.length / 2));
        view(R.id.cta).performClick();
        awaitDownload();
        // Two toasts in total: the earlier Download error, plus one for this failed retry.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Download", cta());
        assertFalse(new File(app.getFilesDir(), "downloadedThemes/ocean").exists());
    }

    /**
     * A theme whose package is installed on the device is opened by its package name and needs no
     * video.
     */
    @Test
    public void installedThemePackageShowsNoVideoIcon() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.privolor.keyboard.theme.jade";
        shadowOf(app.getPackageManager()).installPackage(info);
        open(info.packageName);
        assertEquals("OK", cta());
        assertEquals(View.GONE, view(R.id.rewarded_ad_icon).getVisibility());
    }
}
