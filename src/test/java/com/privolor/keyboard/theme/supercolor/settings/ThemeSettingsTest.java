/*
 * Tests ThemeSettings against real files and preferences under Robolectric. It covers reward timer
 * scheduling and unlocking, the paired wallpaper taken from resources or the config and found on
 * disk, and the native ad click limit. It also covers keeping the first installed-app count and
 * JSON round trips of reward data with fallbacks for corrupt text. setUp deletes the config file
 * and reloads ConfigResponse so each test starts without a config. writeConfig swaps in a given
 * JSON config the same way.
 */
package com.privolor.keyboard.theme.supercolor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.Resources;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.callscreen.MultiprocessPreferences;
import com.privolor.keyboard.theme.supercolor.reward.RewardItem;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.WallpaperDiskManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeSettingsTest {

    /**
     * Times are in ms: MIN is one minute, and DAY is 1440 minutes, that is 86,400,000 ms.
     */
    private static final long MIN = 60_000L, DAY = 24 * 60 * MIN;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        writeConfig(null);
    }

    private void writeConfig(String json) throws Exception {
        File file = new File(app.getFilesDir(), ConfigResponse.FILE_NAME);
        // Deleting first means a null json leaves no config file at all.
        file.delete();
        if (json != null) {
            try (FileWriter w = new FileWriter(file)) {
                w.write(json);
            }
        }
        // Reloads so that values read through ConfigResponse reflect the file just written or
        // removed.
        ConfigResponse.load(app);
    }

    private void setStartTime(long time) {
        // Writes the same key that RewardSettings.getStartTime reads. commit stores it before the
        // next read.
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit()
                .putLong("key_pref_reward_start_time", time).commit();
    }

    private static RewardItem reward(long alarm, long claim, boolean claimed, boolean testMode) {
        RewardItem item = new RewardItem();
        item.alarmTime = alarm;
        item.claimTime = claim;
        item.claimed = claimed;
        item.testMode = testMode;
        return item;
    }

    @Test
    public void refreshRewardTimers_schedulesAndUnlocksByTheRules() {
        long now = System.currentTimeMillis();
        // First reward: due 20 min after the start time, stored alarm kept.
        setStartTime(now - 10 * MIN);
        RewardItem first = reward(0, 0, false, false);
        ThemeSettings.refreshRewardTimers(app, new ArrayList<>(Arrays.asList(first)));
        // Worked: a start at now − 10 min plus 20 min gives an alarm at now + 10 min. That is
        // still ahead, so the item stays locked.
        assertEquals(now + 10 * MIN, first.alarmTime);
        assertFalse(first.unlocked);
        // Moving the start to now − 21 min puts the due time at now − 1 min, in the past, so the
        // item unlocks. Its alarm stays at now + 10 min because a stored alarm is kept, not
        // recomputed.
        setStartTime(now - 21 * MIN);
        ThemeSettings.refreshRewardTimers(app, Arrays.asList(first));
        assertTrue(first.unlocked);
        assertEquals(now + 10 * MIN, first.alarmTime);

        // Next reward: 24 h after the previous claim; due but behind an unclaimed one stays locked.
        RewardItem claimed = reward(1, now - DAY - MIN, true, false);
        RewardItem second = reward(0, 0, false, false);
        RewardItem third = reward(now - MIN, 0, false, false);
        third.unlocked = true;
        List<RewardItem> items = ThemeSettings.refreshRewardTimers(app, Arrays.asList(claimed, second, third));
        // Worked: the claim at now − 1 day − 1 min plus 24 h gives now − 1 min, already past, so
        // second unlocks.
        assertEquals(now - MIN, second.alarmTime);
        assertTrue(second.unlocked);
        // third had a past alarm and was already marked unlocked, yet it sits behind second, which
        // is unclaimed. So the third returned item comes back locked.
        assertFalse(items.get(2).unlocked);

        // Test mode unlocks at once and stamps an alarm.
        RewardItem testItem = reward(0, 0, false, true);
        // The first item here is ordinary and, with the start still at now − 21 min, due but
        // unclaimed. testItem behind it still unlocks, so test mode is not held back by an
        // unclaimed item ahead of it.
        ThemeSettings.refreshRewardTimers(app, Arrays.asList(reward(0, 0, false, false), testItem));
        assertTrue(testItem.unlocked);
        // Only a positive alarm is checked, since the exact stamp depends on the clock at call
        // time.
        assertTrue(testItem.alarmTime > 0);
    }

    @Test
    public void pairedWallpaper_followsResourceConfigAndDisk() throws Exception {
        // With neither the config nor the resource naming a wallpaper, the shortname is empty.
        // getPairedLw returns the shared AppAttrib.EMPTY object itself.
        assertEquals("", ThemeSettings.getPairedLwShortname(app));
        assertSame(AppAttrib.EMPTY, ThemeSettings.getPairedLw(app));
        assertFalse(ThemeSettings.isPairedWallpaperInstalled(app));

        writeConfig("{\"pairedLW\":{\"shortname\":\"ocean\"}}");
        assertEquals("ocean", ThemeSettings.getPairedLwShortname(app));
        assertEquals("ocean", ThemeSettings.getPairedLw(app).shortname);
        assertFalse(ThemeSettings.isPairedWallpaperInstalled(app));
        // Installed means this folder exists: the apps folder under downloadedThemes/, then the
        // full package name built from the shortname, then the shortname.
        File dir = new File(WallpaperDiskManager.getAppsDir(app, "downloadedThemes/"), "com.privolor.livewallpaper.ocean/ocean");
        assertTrue(dir.mkdirs());
        assertTrue(ThemeSettings.isPairedWallpaperInstalled(app));

        // A resource value wins over the config.
        Context branded = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources base = super.getResources();
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.pairedlw ? "forest" : super.getString(id);
                    }
                };
            }
        };
        assertEquals("forest", ThemeSettings.getPairedLwShortname(branded));
        // getPairedLw still comes from the config, so it reads ocean while the shortname reads
        // forest.
        assertEquals("ocean", ThemeSettings.getPairedLw(branded).shortname);
    }

    @Test
    public void nativeAdClickLimit_comesFromConfig() throws Exception {
        // Preferences persist, so the counter is reset to 0 first. Two clicks stay under the limit
        // and three reach it, so the limit is 3 when none is configured.
        ThemeSettings.setNativeAdsClicksThisSession(app, 0);
        ThemeSettings.incrementNativeAdsClicks(app);
        ThemeSettings.incrementNativeAdsClicks(app);
        assertFalse(ThemeSettings.isNativeAdsClicksLimitReached(app));
        ThemeSettings.incrementNativeAdsClicks(app);
        assertTrue(ThemeSettings.isNativeAdsClicksLimitReached(app));
        // Raising the limit to 5 in the config puts the same three clicks under it again.
        writeConfig("{\"maxNativeAdsClicksPerSession\":5}");
        assertFalse(ThemeSettings.isNativeAdsClicksLimitReached(app));
    }

    @Test
    public void saveFirstTimeTotalInstalledApps_keepsTheFirstCount() {
        ThemeSettings.saveFirstTimeTotalInstalledApps(app);
        int first = ThemeSettings.getPrevInstallCount(app);
        assertTrue(first > 0);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(info);
        // A second save after another package is installed must keep the first count.
        ThemeSettings.saveFirstTimeTotalInstalledApps(app);
        assertEquals(first, ThemeSettings.getPrevInstallCount(app));
    }

    @Test
    public void rewardJson_roundTripsAndFallsBack() {
        RewardItem item = reward(5, 7, true, false);
        ThemeSettings.setRewardItems(app, Arrays.asList(item));
        RewardItem read = ThemeSettings.getRewardItems(app).get(0);
        assertEquals(5, read.alarmTime);
        assertEquals(7, read.claimTime);
        assertTrue(read.claimed);

        // With nothing stored, getCurrentReward returns a new object rather than the shared EMPTY,
        // so it can be edited and saved.
        AppAttrib attrib = ThemeSettings.getCurrentReward(app);
        assertNotSame(AppAttrib.EMPTY, attrib);
        attrib.shortname = "ocean";
        ThemeSettings.setCurrentReward(app, attrib);
        assertEquals("ocean", ThemeSettings.getCurrentReward(app).shortname);

        // Stores corrupt JSON under both keys: unparsable text for the items and an array where an
        // object is expected. Reading then gives an empty list and AppAttrib.EMPTY instead of
        // throwing.
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit()
                .putString("key_pref_reward_items", "{broken").putString("key_pref_current_reward", "[1]").commit();
        assertTrue(ThemeSettings.getRewardItems(app).isEmpty());
        assertSame(AppAttrib.EMPTY, ThemeSettings.getCurrentReward(app));
    }
}
