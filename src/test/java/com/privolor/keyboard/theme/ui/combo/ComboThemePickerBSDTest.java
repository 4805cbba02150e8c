/*
 * Drives the combo theme sheet end to end under Robolectric. A pack with one wallpaper, one
 * keyboard and one call screen is parsed from JSON, and the sheet is shown over a bare
 * AppCompatActivity. The test then checks its list, tabs, row taps, ad slot and applied marks in
 * turn. Applied state comes from bus events, system settings and preferences, followed by a pause
 * and resume of the host. The main looper is idled by hand after each step, because Robolectric
 * runs posted work only when asked. The three helpers read a tab's highlight, the intent a row tap
 * starts, and a row's applied icon.
 */
package com.privolor.keyboard.theme.ui.combo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.privolor.keyboard.http.KeyboardWallpaperCallscreenPair;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.callscreen.CallscreensCarouselActivity;
import com.privolor.keyboard.theme.supercolor.callscreen.MultiprocessPreferences;
import com.privolor.keyboard.theme.supercolor.customization.CustomizationActivity;
import com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperActivity;
import com.privolor.keyboard.utils.ActivationStep;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.WallpaperDiskManager;
import com.privolor.livewallpaper.events.OnApplyPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ComboThemePickerBSDTest {

	/**
	 * One long scenario rather than several tests, because each stage reads the sheet state left
	 * by the stage before it.
	 */
	@Test
	public void showsThePackOpensItsPartsAndClosesOnceAllAreApplied() {
		Application app = RuntimeEnvironment.getApplication();
		// Gson's fromJson reads leniently, which is why unquoted keys and single-quoted strings
		// parse here; each part gets only a shortname.
		KeyboardWallpaperCallscreenPair pack = new Gson().fromJson("{wallpaper:{shortname:'w1'},"
				+ "keyboard:{shortname:'k1'},callscreen:{shortname:'c1'}}", KeyboardWallpaperCallscreenPair.class);
		String wallpaperPackage = "com.privolor.livewallpaper.w1";
		// mkdirs creates the whole chain, so the wallpaper's folder is on disk before the sheet
		// opens, as if it had already been downloaded.
		new File(WallpaperDiskManager.getAppsDir(app, "downloadedThemes/"), wallpaperPackage + "/w1").mkdirs();
		// setup() takes the activity through create, start and resume, so the later
		// pause().resume() calls begin from a resumed host.
		ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
		ComboThemePickerBSD sheet = ComboThemePickerBSD.newInstance(pack, false, false, false);
		sheet.show(host.get().getSupportFragmentManager(), "combo");
		// show() commits its transaction asynchronously; idling runs it, so the dialog and its
		// views exist before requireDialog is called.
		shadowOf(getMainLooper()).idle();

		// The list is found in the dialog only to reach the root view, which is then used to look
		// up the tabs and the ad container as well.
		View root = sheet.requireDialog().findViewById(R.id.rvThemes).getRootView();
		RecyclerView list = root.findViewById(R.id.rvThemes);
		TextView[] tabs = {root.findViewById(R.id.tab1), root.findViewById(R.id.tab2), root.findViewById(R.id.tab3)};
		// There is one row per part, in the order wallpaper, keyboard, call screen, as the taps at
		// positions 0, 1 and 2 below confirm.
		assertEquals(3, list.getAdapter().getItemCount());
		assertHighlighted(tabs, 0);
		tabs[2].performClick();
		// idleFor advances the looper clock, so work posted with a delay of up to two seconds runs
		// before the highlight is read.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertHighlighted(tabs, 2);
		tabs[1].performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertHighlighted(tabs, 1);

		// Each tap consumes the next started intent, so the three taps read their own intents in
		// order.
		Intent wallpaper = tap(list, 0, host);
		assertEquals(WallpaperActivity.class.getName(), wallpaper.getComponent().getClassName());
		// The scroll extra has a different type for each target: an AppAttrib here, a Keyboard
		// object for the keyboard, and a plain String for the call screen.
		assertEquals("w1", ((AppAttrib) wallpaper.getSerializableExtra("extra_scroll_to_item")).shortname);
		Intent keyboard = tap(list, 1, host);
		assertEquals(CustomizationActivity.class.getName(), keyboard.getComponent().getClassName());
		assertEquals("k1", ((KeyboardWallpaperCallscreenPair.Keyboard) keyboard.getSerializableExtra("extra_scroll_to_item")).shortname);
		// The default passed is true, so each assertion passes only if the extra is present and
		// set to false.
		assertFalse(keyboard.getBooleanExtra("extra_show_interstitial", true));
		assertFalse(keyboard.getBooleanExtra("extra_apply_keyboard", true));
		Intent callscreen = tap(list, 2, host);
		assertEquals(CallscreensCarouselActivity.class.getName(), callscreen.getComponent().getClassName());
		assertEquals("c1", callscreen.getStringExtra("extra_scroll_to_item"));

		ViewGroup ad = root.findViewById(R.id.adContainer);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// The container's first child is expected to be the inflated native ad, whose headline
		// reads Test ad in this test setup.
		assertEquals("Test ad", ((TextView) ad.getChildAt(0).findViewById(R.id.ad_headline)).getText().toString());

		// The downloaded wallpaper is set, and the keyboard's theme switched: both are marked.
		GlobalEventBus.getInstance().post(new OnApplyPackage(wallpaperPackage));
		// The user sets it in the system's live-wallpaper preview that the receiver opened.
		shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
		// This call needs SET_WALLPAPER_COMPONENT, which is granted on the line above. The
		// component names a service class in the app's own package.
		WallpaperManager.getInstance(app).setWallpaperComponent(
				new ComponentName(app, "com.privolor.livewallpaper.libgdx.LibgdxWallpaperService"));
		// The id is written both to the enabled list and as the default, since the keyboard counts
		// as active only when it is both; ActivationStepTest checks that rule.
		String ime = app.getPackageName() + "/.Ime";
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, ime);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, ime);
		// The shortname k1 matches the keyboard part of the pack.
		GlobalEventBus.getInstance().post(new ActivationStep.SwitchTheme("k1"));
		// The test relies on this pause and resume to make the sheet recheck what is applied; the
		// idle then runs anything that was posted.
		host.pause().resume();
		shadowOf(getMainLooper()).idle();
		assertEquals(View.VISIBLE, appliedMark(list, 0));
		assertEquals(View.VISIBLE, appliedMark(list, 1));
		// The call screen is not chosen yet, so its mark stays hidden and the dialog stays open.
		assertEquals(View.GONE, appliedMark(list, 2));
		assertNotNull(sheet.getDialog());

		// Once the call screen is chosen too, the next resume closes the sheet.
		MultiprocessPreferences.getDefaultSharedPreferences(app).edit()
				.putBoolean("key_pref_callscreen_enabled", true)
				.putString("key_pref_callscreen_package", "c1").commit();
		// The preference package value c1 matches the pack's call screen shortname.
		host.pause().resume();
		shadowOf(getMainLooper()).idle();
		// isAdded being false means the fragment has been removed, not just hidden.
		assertFalse(sheet.isAdded());
		// The closed sheet's native-ad refresh timer is cancelled: no ad is reloaded for it.
		int ads = MainAdsLoader.getInstance(app).getNativeLoader().getAdCount();
		// Advancing exactly one refresh delay is enough for a still-scheduled refresh to run, so
		// an equal ad count before and after is the check.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(AdConfigHelper.getRefreshDelayMs()));
		assertEquals(ads, MainAdsLoader.getInstance(app).getNativeLoader().getAdCount());
	}


	/**
	 * A tab counts as highlighted when it has any background drawable: the selected tab must have
	 * one and every other tab must have none. The failure message names the tab 1-based.
	 */
	private static void assertHighlighted(TextView[] tabs, int selected) {
		for (int i = 0; i < tabs.length; i++) {
			assertEquals("tab " + (i + 1), i == selected, tabs[i].getBackground() != null);
		}
	}


	/**
	 * findViewHolderForAdapterPosition returns null for rows that are not laid out, so this relies
	 * on the row being on screen. getNextStartedActivity returns null if the click started
	 * nothing.
	 */
	private static Intent tap(RecyclerView list, int position, ActivityController<?> host) {
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		return shadowOf(host.get()).getNextStartedActivity();
	}


	/**
	 * Returns a View visibility constant, such as VISIBLE or GONE, for the row's applied icon.
	 */
	private static int appliedMark(RecyclerView list, int position) {
		return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iconApplied).getVisibility();
	}
}
