/*
 * Reads and writes app state as static calls over preferences, with no fields of its own, so the
 * preference keys are the only shared contract between callers. Most values are flags, counters
 * and strings in the default SharedPreferences; the current reward, the reward item list and the
 * unity wallpaper shortname live in MultiprocessPreferences, the first two as Gson JSON. Counters
 * follow a read, add one, write back pattern and return the new value. The paired live wallpaper
 * is resolved from a string resource with a fallback to the loaded config. refreshRewardTimers
 * schedules and unlocks reward items in place from the reward start time and earlier claims.
 */
package com.privolor.keyboard.theme.supercolor.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.callscreen.MultiprocessPreferences;
import com.privolor.keyboard.theme.supercolor.reward.RewardItem;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.WallpaperDiskManager;
import com.privolor.livewallpaper.reward.RewardSettings;
import com.privolor.livewallpaper.util.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ThemeSettings {



    public static void setColor(Context context, String colorname)  {
        // Values that StringUtils.isEmpty rejects are skipped, so this setter can never clear a
        // stored color. It uses commit, which writes synchronously, unlike the apply used by most
        // setters here.
        if (StringUtils.isEmpty(colorname))
            return;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("color", colorname).commit();

    }


    public static String getColor(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // "nocolor" is returned until setColor has stored a value.
        return pref.getString("color", "nocolor");
    }

    public static boolean isUserDownloadedLw(Context context)  {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("key_pref_user_downloaded_lw", false);
    }

    public static void setUserDownloadedLw(Context context, boolean isUserDownload){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("key_pref_user_downloaded_lw", isUserDownload).apply();
    }

    /**
     * Main feature, e.g. "lw" for a live wallpaper
     * @param context
     * @return
     */
    public static String getMainFeature(Context context) {
        // Returns an empty string until setMainFeature stores a non-empty value.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("mainfeature", "");
    }



    public static void setMainFeature(Context context, String feature)  {
        if (StringUtils.isEmpty(feature))
            return;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("mainfeature", feature).apply();
    }

    public static boolean isLiveWallpaperMainFeature(Context context) {
        // An exact, case-sensitive match on "lw". An unset feature reads as "" and gives false.
        return "lw".equals(getMainFeature(context));
    }


    public static void setFirstButton(Context context, String highlightedButton){
        // Empty values are ignored, so an earlier highlighted button survives a later empty
        // update.
        if (StringUtils.isEmpty(highlightedButton))
            return;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putString("firstbutton", highlightedButton).apply();
    }

    public static String getFirstButton(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("firstbutton", "");
    }



    public static void setKeyboardApp(Context context, String keyboardApp)  {
        // Null or "" leaves the previously stored keyboard app untouched.
        if (keyboardApp== null || "".equals(keyboardApp))
            return;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("keyboardapp", keyboardApp).apply();

    }

    public static String getKeyboardApp(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("keyboardapp", "");
    }


    public static void unlockLw(Context context, String shortName) {
        // Each wallpaper gets its own key made of a prefix plus the shortName. For example,
        // unlockLw(ctx, "ocean") writes unlocked_lw_ocean = true. This class only ever writes
        // true, so an unlock is one-way here.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("unlocked_lw_"+shortName, true).apply();
    }

    public static boolean isLwUnlocked(Context context, String shortName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("unlocked_lw_"+shortName, false);
    }


    public static void setKbUnlocked(Context context, String shortName) {
        // Keyboard unlocks use the "unlocked_kb_" prefix, so the same shortName can be unlocked as
        // a keyboard without being unlocked as a wallpaper or call screen.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("unlocked_kb_"+ shortName, true).apply();
    }

    public static boolean isKbUnlocked(Context context, String shortName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("unlocked_kb_" + shortName, false);
    }

    public static void setCsUnlocked(Context context, String shortName){
        // Call screen unlocks use a third prefix, "unlocked_cs_", separate from the lw and kb
        // namespaces.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean("unlocked_cs_" + shortName, true).apply();
    }

    public static boolean isCsUnlocked(Context context, String shortName){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("unlocked_cs_" + shortName, false);
    }

    public static boolean isActivateKbDisplayed(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is spelled with a double underscore; any other reader or writer must use exactly
        // "activate__kb_displayed".
        return pref.getBoolean("activate__kb_displayed", false);
    }

    public static void setActivateKbDisplayed(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("activate__kb_displayed", true).apply();
    }

    public static boolean isActivateCsDisplayed(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("activate_cs_displayed", false);
    }

    public static void setActivateCsDisplayed( Context context ) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("activate_cs_displayed", true).apply();
    }

    public static int incrementAdImpressions(Context context){
        // Returns the new value, so the first call after a fresh install returns 1. The count
        // persists across launches; in this class only setAdImpressionsThisSession can lower it.
        int currVal = getAdImpressionsThisSession(context);
        currVal++;
        setAdImpressionsThisSession(context, currVal);
        return currVal;
    }


    public static void setAdImpressionsThisSession(Context context, int count) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putInt("key_pref_ads_impressions_this_session", count).apply();
    }

    public static int getAdImpressionsThisSession(Context context)  {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt("key_pref_ads_impressions_this_session", 0);
    }

    public static int incrementInterstImpressions(Context context) {
        // Same read, increment and write pattern as the ad impression counter, under its own
        // interstitial key.
        int currVal = getInterstImpressionsThisSession(context);
        currVal++;
        setInterstImpressionsThisSession(context, currVal);
        return currVal;
    }

    public static void setInterstImpressionsThisSession(Context context, int count){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putInt("key_pref_interst_impressions_this_session", count).apply();
    }

    public static int getInterstImpressionsThisSession(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt("key_pref_interst_impressions_this_session", 0);
    }


    public static int incrementAdsClicks(Context context){
        // The new value is both stored and returned. For example, if 2 clicks are stored, this
        // call writes and returns 3.
        int currVal = getAdsClicksThisSession(context);
        currVal++;
        setAdsClicksThisSession(context, currVal);
        return currVal;
    }

    public static void setAdsClicksThisSession(Context context, int count) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putInt("key_pref_ads_clicks_this_session", count).apply();
    }

    public static int getAdsClicksThisSession(Context context)  {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt("key_pref_ads_clicks_this_session", 0);
    }


    public static int incrementInterstitialAdsClicks(Context context){
        // Kept under a different key from incrementInterstitialClicks, so the two interstitial
        // counters move independently.
        int currVal = getInterstitialAdsClicksThisSession(context);
        currVal++;
        setInterstitialAdsClicksThisSession(context, currVal);
        return currVal;
    }

    public static void setInterstitialAdsClicksThisSession(Context context, int count) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putInt("key_pref_interstitial_ads_clicks_this_session", count).apply();
    }

    public static int getInterstitialAdsClicksThisSession(Context context)  {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt("key_pref_interstitial_ads_clicks_this_session", 0);
    }

    public static int incrementInterstitialClicks(Context context){
        // The setter is private, so from outside this class the count can only grow, one step per
        // call.
        int currVal = getInterstitialClickCount(context);
        currVal++;
        setInterstitialClickCount(context, currVal);
        return currVal;
    }


    private static void setInterstitialClickCount(Context context, int count) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putInt("key_pref_interstitial_click_count", count).apply();
    }

    public static int getInterstitialClickCount(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt("key_pref_interstitial_click_count", 0);
    }

    public static int incrementNativeAdsClicks(Context context){
        // This per-session native click counter is the value checked by
        // isNativeAdsClicksLimitReached.
        int clicks = getNativeAdsClicksThisSession(context);
        clicks++;
        setNativeAdsClicksThisSession(context, clicks);
        return clicks;
    }

    public static void setNativeAdsClicksThisSession(Context context, int count) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putInt("key_pref_native_ads_clicks_this_session", count).apply();
    }

    public static int getNativeAdsClicksThisSession(Context context)  {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt("key_pref_native_ads_clicks_this_session", 0);
    }

    public static boolean isNativeAdsClicksLimitReached(Context context){
        // The limit is reached once the count equals the configured maximum. For example, with a
        // max of 3, counts 0 to 2 give false and 3 or more give true; a max of 0 gives true at
        // once.
        int currVal = getNativeAdsClicksThisSession(context);
        int maxLimitPerSession = AdConfigHelper.getMaxNativeAdsClicksPerSession();
        return (currVal>=maxLimitPerSession);
    }



    /**
     * Whether native ads are hidden once the loader's limit is reached.
     */
    public static boolean isNativeAdLimited(Context context) {
        // Defaults to true when the key has never been written, so limiting is on unless something
        // stores false.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("key_pref_native_ad_limited", true);
    }

    /**
     * Counts the total number of native ad clicks.
     * @param context
     * @return
     */
    public static int incrementNativeAdClicks(Context context){
        // A total count under its own key, separate from the per-session native counter. Its
        // setter is private, so only this method changes it.
        int clicks = getNativeAdClickCount(context);
        clicks++;
        setNativeAdClickCount(context, clicks);
        return clicks;
    }

    private static void setNativeAdClickCount(Context context, int count) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putInt("key_pref_native_ad_click_count", count).apply();
    }

    public static int getNativeAdClickCount(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt("key_pref_native_ad_click_count", 0);
    }

    public static void setClickGetKeyboard(Context context) {
        // The click flags below are one-way: each setter only ever writes true, and each getter
        // defaults to false.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean("key_pref_click_get_keyboard", true).apply();
    }

    public static boolean isClickGetKeyboard(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("key_pref_click_get_keyboard", false);
    }

    public static void setClickSetKeyboard(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean("key_pref_click_set_keyboard", true).apply();
    }

    public static boolean isClickSetKeyboard(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("key_pref_click_set_keyboard", false);
    }

    public static void setClickApplyWallpaper(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean("key_pref_click_apply_wallpaper", true).apply();
    }

    public static boolean isClickApplyWallpaper(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("key_pref_click_apply_wallpaper", false);
    }

    public static void setClickSetWallpaper(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean("key_pref_click_set_wallpaper", true).apply();
    }

    public static boolean isClickSetWallpaper(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("key_pref_click_set_wallpaper", false);
    }

    public static void setClickPopupExitApplyLw(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean("key_pref_click_popup_exit_apply_lw", true).apply();
    }

    public static boolean isClickPopupExitApplyLw(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("key_pref_click_popup_exit_apply_lw", false);
    }

    public static boolean isPairedWallpaperInstalled(Context context){
        // Without a resolvable shortname the wallpaper is reported as not installed, and no disk
        // check is made.
        String pairedShortname = getPairedLwShortname(context);
        if (StringUtils.isEmpty(pairedShortname))
            return false;
        // The package is derived from the shortname, e.g. "ocean" becomes
        // "com.privolor.livewallpaper.ocean".
        String pkg = "com.privolor.livewallpaper." + pairedShortname;
        // The existence check itself is delegated to WallpaperDiskManager, using both the derived
        // package and the shortname.
        return WallpaperDiskManager.appResourcesExist(context, pkg, pairedShortname);
    }


    public static void setCurrInterstPlace(Context context, String place){
        // A null context turns this setter into a no-op. The matching getter has no such guard.
        if (context == null){
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("pref_key_curr_interst_place", place).apply();
    }

    public static String getCurrInterstPlace(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("pref_key_curr_interst_place", "");
    }

    public static void setCurrVisibleScreen(Context context, String activityName){
        // Same null-context guard as the other string setters; the stored name is read back with
        // getCurrVisibleScreen.
        if (context == null){
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("pref_key_curr_visible_screen", activityName).apply();
    }

    public static String getCurrVisibleScreen(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("pref_key_curr_visible_screen", "");
    }

    public static void setDeeplinkLwShortname(Context context, String lwShortname){
        // The deeplink shortname and deeplink type are stored under separate keys and default to
        // "" when absent.
        if (context == null){
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("pref_key_deeplink_lw_shortname", lwShortname).apply();
    }

    public static String getDeeplinkLwShortname(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("pref_key_deeplink_lw_shortname", "");
    }

    public static void setDeeplinkType(Context context, String deeplinkType){
        if (context == null){
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("pref_key_deeplink_type", deeplinkType).apply();
    }

    public static String getDeeplinkType(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("pref_key_deeplink_type", "");
    }

    public static String getPairedLwShortname(Context context) {
        // The string resource wins when set. Only when it is empty or "none" does the config's
        // pairedLW.shortname replace it, and only if the config loads and that shortname is
        // non-empty. Otherwise the resource value itself is returned, so callers may get "" or
        // "none".
        String pairedlw = context.getString(R.string.pairedlw);
        if (StringUtils.isEmpty(pairedlw) || "none".equals(pairedlw)) {// fall back to the paired wallpaper from the config json
            ConfigResponse config = ConfigResponse.load(context);
            if (config != null && config.pairedLW != null  && StringUtils.isNotEmpty(config.pairedLW.shortname)) {
                pairedlw = config.pairedLW.shortname;
            }
        }
        return pairedlw;
    }

    public static AppAttrib getPairedLw(Context context) {

        // Unlike getPairedLwShortname, this ignores the string resource and uses only the loaded
        // config. It returns AppAttrib.EMPTY when the config has no usable paired wallpaper.
        ConfigResponse config = ConfigResponse.load(context);
        if (config != null && config.pairedLW != null  && StringUtils.isNotEmpty(config.pairedLW.shortname)) {
            return config.pairedLW;
        }

        return AppAttrib.EMPTY;
    }

    public static int incrementTestDeeplinkCount(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int count = pref.getInt("key_pref_test_deeplink_count", 0);
        count ++;
        // commit writes synchronously, so the incremented count is on disk before it is returned.
        pref.edit().putInt("key_pref_test_deeplink_count", count).commit();
        return count;
    }

    public static boolean isInstallReferrerRead(Context context){
        // Defaults to false, so the first reader sees the referrer as unread until
        // setInstallReferrerRead stores true.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("key_pref_install_referrer_read",false);
    }

    public static void setInstallReferrerRead(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("key_pref_install_referrer_read",true).apply();
    }

    /**
     * Returns the number of runs of the install count job
     */
    public static int getJobTotalRuns(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 until setJobTotalRuns has stored a value.
        return sharedPref.getInt("key_pref_install_count_job_total_runs", 0);
    }

    /**
     * Set the number of runs of the install count job
     */
    public static void setJobTotalRuns(Context context, int runs){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putInt("key_pref_install_count_job_total_runs", runs).apply();
    }

    public static int getPrevInstallCount(Context context)  {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt("key_pref_prev_install_count", 0);
    }

    public static void setPrevInstallCount(Context context, int count){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putInt("key_pref_prev_install_count", count).apply();
    }


    public static void saveFirstTimeTotalInstalledApps(Context context){
        try {
            // Zero means nothing was saved yet, so only the first successful call stores a count.
            int prevInstallCount = getPrevInstallCount(context);
            if (prevInstallCount != 0)
                return;// previous installed apps were already saved. Do NOT overwrite it

            // Set initial installed apps count only once
            int currInstalledAppsCount = Utility.getInstalledAppsCount(context);
            // A count of 0 or less is not stored, which keeps the value at 0 and lets the next
            // call try again.
            if (currInstalledAppsCount > 0){
                setPrevInstallCount(context,currInstalledAppsCount);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, leaving any earlier stored count unchanged.
            Log.e(ThemeSettings.class.getSimpleName(),"saveFirstTimeTotalInstalledApps", e);
        }
    }



   public static String getUnityWallpaperShortname(Context context) {
       // Read from MultiprocessPreferences rather than the default preferences, with "" when
       // unset.
       return  MultiprocessPreferences.getDefaultSharedPreferences(context).getString("pref_key_unity_wallpaper_shortname","");
   }

    public static AppAttrib getCurrentReward(Context context) {
        // The "{}" default parses to an AppAttrib with Gson's default field values, not to
        // AppAttrib.EMPTY. EMPTY comes back only when parsing throws. If a null reward was stored
        // as the JSON "null", this returns null.
        String src = MultiprocessPreferences.getDefaultSharedPreferences(context).getString("key_pref_current_reward","{}");
        Gson gson = new Gson();
        try {
            AppAttrib reward =  gson.fromJson(src, AppAttrib.class);
            return reward;
        } catch (Exception e) {
            Log.e(ThemeSettings.class.getSimpleName(),"readCurrentReward", e);
            return AppAttrib.EMPTY;
        }
    }

    public static void setCurrentReward(Context context, AppAttrib reward) {
        Gson gson = new Gson();
        // Serialized with a default Gson, the same configuration getCurrentReward uses to parse it
        // back.
        String src = gson.toJson(reward);
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putString("key_pref_current_reward",src).apply();
    }

    public static void setDailyRewardsSeen(Context context, boolean seen) {
        // Unlike the one-way click flags, these "seen" setters take a boolean, so each state can
        // be reset to false.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("key_pref_daily_rewards_seen", seen).apply();
    }

    public static boolean isDailyRewardsSeen(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("key_pref_daily_rewards_seen", false);
    }

    public static void setRateUsDialogSeen(Context context, boolean seen) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("key_pref_rate_us_dialog_seen", seen).apply();
    }

    public static boolean isRateUsDialogSeen(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("key_pref_rate_us_dialog_seen", false);
    }

    public static boolean isRewardsScreenEnabled(Context context) {
        // Off by default; enableRewardsScreen only turns it on, and this class has no call that
        // turns it back off.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("key_pref_rewards_screen_enabled", false);
    }

    public static void enableRewardsScreen(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean("key_pref_rewards_screen_enabled", true).apply();
    }

    public static void setMainScreenSeen(Context context, boolean seen) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("key_pref_main_screen_seen", seen).apply();
    }

    public static boolean isMainScreenSeen(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("key_pref_main_screen_seen", false);
    }

    public static void setNotifRemindWallpaperShown(Context context) {
        // One-way flag: only true is written, and the getter defaults to false.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("key_pref_notif_remind_wallpaper_shown", true).apply();
    }

    public static boolean isNotifRemindWallpaperShown(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("key_pref_notif_remind_wallpaper_shown", false);
    }


    public static void setNotificationsPermissionRationale(Context context, boolean show) {
        // The setter's show argument is stored under the key the "Shown" getter reads, so both
        // names refer to one flag.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("pref_key_show_notifications_permission_rationale", show).apply();
    }

    public static boolean isNotificationsPermissionRationaleShown(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("pref_key_show_notifications_permission_rationale", false);
    }

    public static void setPhoneStateRationale(Context context, boolean show) {
        // The phone state rationale has its own key, independent of the notifications rationale
        // flag.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("pref_key_show_notifications_phone_state_rationale", show).apply();
    }

    public static boolean isPhoneStateRationaleShown(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("pref_key_show_notifications_phone_state_rationale", false);
    }


    public static void setVfxTouchHintComplete(Context ctx, boolean complete){
        // Defaults to false, so the hint counts as incomplete until true is stored.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        sharedPref.edit().putBoolean("pref_key_vfx_touch_hint_complete", complete).apply();
    }

    public static boolean isVfxTouchHintComplete(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getBoolean("pref_key_vfx_touch_hint_complete", false);
    }

    public static List<RewardItem> getRewardItems(Context context) {
        // An absent key gives "[]", which parses to an empty list. Unparseable JSON is reported
        // along with the raw string and replaced by a new empty list. A stored "null" parses to
        // null.
        String src = MultiprocessPreferences.getDefaultSharedPreferences(context).getString("key_pref_reward_items","[]");
        Gson gson = new Gson();
        try {
            // The TypeToken keeps the RewardItem element type that erasure would drop; without it
            // Gson would not build RewardItem elements.
            Type type = new TypeToken<ArrayList<RewardItem>>(){}.getType();
            return gson.fromJson(src, type);
        } catch (Exception e) {
            FirebaseHelper.logException(e);
            FirebaseHelper.logKeyValue("readRewardItems", src);
            return new ArrayList<RewardItem>();
        }
    }

    /**
     * Stores the reward items as JSON in the multi-process preferences.
     * @param context
     * @param items
     */
    public static void setRewardItems(Context context, List<RewardItem> items) {
        Gson gson = new Gson();
        // The whole list is re-serialized and overwrites the previous value; a null list is stored
        // as "null".
        String src = gson.toJson(items);
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putString("key_pref_reward_items", src).apply();
    }

    /**
     * Update the Reward items times.
     * Times that are not yet set are populated with the proper alarm time.
     * @param context
     * @param items
     */
    public static List<RewardItem> refreshRewardTimers(Context context, List<RewardItem> items){
        // now is read once so every item is compared against the same instant, except the
        // test-mode fallback below, which reads the clock again.
        long now = System.currentTimeMillis();
        // The first reward becomes due 20 minutes after the reward start time. Each later reward
        // is due 24 hours after the previous claim.
        long first = RewardSettings.getStartTime(context) + TimeUnit.MINUTES.toMillis(20);
        long interval = TimeUnit.HOURS.toMillis(24);
        // For example, with a start time T, the first reward is due at T + 1,200,000 ms, and each
        // later one at its predecessor's claimTime + 86,400,000 ms.
        if (items.size() > 0) {
            RewardItem firstReward = items.get(0);
            // An alarmTime of 0 means not yet scheduled; once set, the first reward's alarm is
            // never moved.
            if (firstReward.alarmTime == 0)
                firstReward.alarmTime = first;
            // Unlocking is tested against the freshly computed first time, not the stored
            // alarmTime, and uses >=. Test mode unlocks it regardless of time.
            firstReward.unlocked = (now >= first || firstReward.testMode);
        }
        if (items.size() > 1) {
            // Items are handled in list order, so each item sees its predecessor's unlocked state
            // and alarmTime as already updated in this pass.
            for (int i = 1; i < items.size(); i++) {
                RewardItem prevReward = items.get(i - 1);
                RewardItem currReward = items.get(i);

                // Once the previous reward is claimed, schedule this one an interval after that claim time
                if (prevReward.claimTime > 0 && currReward.alarmTime <= 0) {
                    // Set only once, and an alarm already above 0 keeps its value.
                    currReward.alarmTime = prevReward.claimTime + interval;
                }
                // Unscheduled items keep whatever unlocked value they came in with. A scheduled
                // item needs the time strictly past its alarm and the previous item claimed. For
                // example, with a previous claim at C, the alarm is C + 86,400,000; at C +
                // 86,400,001 with the previous item claimed, it unlocks.
                if (currReward.alarmTime > 0 ){
                    boolean currTimeReached = now > currReward.alarmTime;
                    // This checks the claimed flag, not claimTime, so an item with a claimTime but
                    // claimed false stays locked.
                    currReward.unlocked = (currTimeReached && prevReward.claimed);
                }
                // Test mode is applied after the normal rules so it overrides them. An unscheduled
                // test item also gets an alarm equal to the current clock.
                if (currReward.testMode){// In test mode
                    currReward.unlocked = true;// Unlock even if previous was not claimed
                    if (currReward.alarmTime<=0)
                        currReward.alarmTime = System.currentTimeMillis();
                }
            }
        }

        // The passed list is modified in place and returned, so the caller's list already carries
        // the new times and unlock states.
        return items;
    }
}
