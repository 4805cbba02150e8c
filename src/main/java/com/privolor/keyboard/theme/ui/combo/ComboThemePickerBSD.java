/*
 * Presents the wallpaper, keyboard and call screen of one combo pack as a horizontal three-card
 * carousel in a bottom sheet. Three tabs mirror the current card, each card marks whether that
 * part is applied, and tapping an unapplied card opens the matching activity. onCreate reads the
 * arguments, onCreateView builds the list, and onResume checks each part against the device and
 * dismisses the sheet once all three are active. A native ad is loaded in onStart, refreshed on
 * resume and shown in adContainer. A CountDownTimer then asks the loader to reload, and all ad
 * work stops when native ads are limited and the loader's limit is reached.
 */
package com.privolor.keyboard.theme.ui.combo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.keyboard.AppManager;
import com.privolor.keyboard.http.KeyboardWallpaperCallscreenPair;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeBufferedLoader;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.BufferedNativeResumeRefresher;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.callscreen.CallerSettings;
import com.privolor.keyboard.theme.supercolor.callscreen.CallscreensCarouselActivity;
import com.privolor.keyboard.theme.supercolor.customization.CustomizationActivity;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperActivity;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.utils.ActivationStep;
import com.privolor.livewallpaper.data.AppManagerWallpapers;
import com.privolor.livewallpaper.data.LiveWallpaper;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import java.util.ArrayList;
import java.util.List;

import kohii.v1.core.Manager;
import kohii.v1.core.Scope;
import kohii.v1.exoplayer.Kohii;
import kohii.v1.media.VolumeInfo;

public class ComboThemePickerBSD
		extends BottomSheetDialogFragment {

	private String shortname;
	private KeyboardWallpaperCallscreenPair pack;
	/**
	 * The three applied flags start from the arguments and are updated by refreshAppliedState.
	 * onThemeClicked reads them to ignore taps on parts that are already applied.
	 */
	private boolean wallpaperApplied;
	private boolean keyboardApplied;
	private boolean callscreenApplied;
	private Kohii kohii;
	/**
	 * At most one timer is live, because scheduleAdRefresh cancels the previous one before
	 * starting another. onDismiss cancels it too.
	 */
	private CountDownTimer adTimer;
	/**
	 * Holds exactly three items in the order wallpaper, keyboard, call screen. refreshAppliedState
	 * writes to indexes 0 to 2, and the adapter maps positions to parts, so this order must not
	 * change.
	 */
	private final List<ComboListItem> themes = new ArrayList<>();
	private final BufferedNativeResumeRefresher nativeAdRefresher =
			new BufferedNativeResumeRefresher();
	private ComboListAdapter adapter;
	private View closeButton;
	private DiscreteScrollView themesList;
	/**
	 * The card to scroll to on resume, computed once in setupThemes from the applied flags as they
	 * were then.
	 */
	private int initialPosition;
	private TextView firstTab;
	private TextView secondTab;
	private TextView thirdTab;
	private ViewGroup adContainer;

	private final ComboListAdapter.ItemClickListener itemClickListener =
			this::onThemeClicked;


	/**
	 * Create new instance of the dialog fragment (handy pattern if any data needed)
	 *
	 * @return A new instance of ComboThemePickerBSD.
	 */
	public static ComboThemePickerBSD newInstance(KeyboardWallpaperCallscreenPair pack, boolean wallpaperApplied, boolean keyboardApplied, boolean callscreenApplied) {
		// These keys must match the ones onCreate reads. The pack is stored as a Serializable in
		// the arguments bundle.
		Bundle args = new Bundle();
		args.putSerializable("arg_pack", pack);
		args.putBoolean("arg_wallpaper_applied", wallpaperApplied);
		args.putBoolean("arg_keyboard_applied", keyboardApplied);
		args.putBoolean("arg_callscreen_applied", callscreenApplied);
		ComboThemePickerBSD fragment = new ComboThemePickerBSD();
		fragment.setArguments(args);
		return fragment;
	}


	/**
	 * A null or failed result only clears the refresher's pending ad and leaves any ad already
	 * shown in place. Results that are not the AdMob unified type are ignored.
	 */
	private void onNativeAdResult(NativeAdResult result) {
		if (result == null || result.isError()) {
			nativeAdRefresher.clear();
			return;
		}

		if (result.isAdmobUnified()) {
			showNativeAd((NativeAdResultAdmobUnified) result);
		}
	}


	/**
	 * Any ad view already shown is replaced. The result is recorded in the refresher, and a reload
	 * is scheduled with the loader's current ad count.
	 */
	private void showNativeAd(NativeAdResultAdmobUnified result) {
		if (result == null || result.nativeAd == null) {
			return;
		}

		NativeAd nativeAd = result.nativeAd;
		View admobView = new AdmobNativePresenter(getContext()).createAdView(nativeAd,
																		R.layout.admob_native_combo_picker);
		adContainer.removeAllViews();
		adContainer.addView(admobView);
		adContainer.setVisibility(View.VISIBLE);
		nativeAdRefresher.setPendingAd(result);
		scheduleAdRefresh(MainAdsLoader.getInstance(getContext()).getNativeLoader().getAdCount());
	}


	/**
	 * The positions follow the adapter's mapping. A tap on an applied part, or on any other
	 * position, does nothing. The call screen is passed by its shortname, while the wallpaper and
	 * keyboard objects are passed whole.
	 */
	private void onThemeClicked(int position, KeyboardWallpaperCallscreenPair pack) {
		if (position == 0 && !wallpaperApplied) {
			Intent intent = new Intent(requireContext(), WallpaperActivity.class);
			intent.putExtra("extra_scroll_to_item", pack.wallpaper);
			startActivity(intent);
		}
		else if (position == 1 && !keyboardApplied) {
			Intent intent = new Intent(requireContext(), CustomizationActivity.class);
			intent.putExtra("extra_show_interstitial", false);
			intent.putExtra("extra_apply_keyboard", false);
			intent.putExtra("extra_scroll_to_item", pack.keyboard);
			startActivity(intent);
		}
		else if (position == 2 && !callscreenApplied) {
			Intent intent = new Intent(requireContext(), CallscreensCarouselActivity.class);
			intent.putExtra("extra_scroll_to_item",
							pack.callscreen.getShortname());
			startActivity(intent);
		}
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog bottomSheetDialog = new BottomSheetDialog(requireContext(),
														 R.style.BottomSheetDialogTheme);
		bottomSheetDialog.setOnShowListener(ComboThemePickerBSD::expandBottomSheet);
		return bottomSheetDialog;
	}


	/**
	 * The sheet's height is 85% of the full display height, and the sheet
	 * opens expanded. Any failure, such as a missing sheet view or a failed cast, is swallowed and
	 * the sheet keeps its defaults.
	 */
	private static void expandBottomSheet(DialogInterface dialog) {
		try {
			BottomSheetDialog dlg = ((BottomSheetDialog) dialog);
			FrameLayout bottomSheet = dlg.findViewById(R.id.design_bottom_sheet);
			BottomSheetBehavior behaviour = BottomSheetBehavior.from(bottomSheet);
			int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
			float ratio = 0.85f;
			// For example, a 2000 px display gives a peek height of 1700 px.
			int height = (int) (screenHeight * ratio);

			behaviour.setSkipCollapsed(true);
			behaviour.setFitToContents(true);
			behaviour.setPeekHeight(height);
			behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
		}
		catch (Exception e) {
			// Cannot expand, not much we can do
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bsd_combo_theme_picker, container);
		if (getDialog() != null && getDialog().getWindow() != null) {
			// A transparent window background means only the inflated layout's own background is
			// drawn.
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().setCanceledOnTouchOutside(true);
		}

		closeButton = view.findViewById(R.id.btnClose);
		adContainer = view.findViewById(R.id.adContainer);
		themesList = view.findViewById(R.id.rvThemes);
		firstTab = view.findViewById(R.id.tab1);
		secondTab = view.findViewById(R.id.tab2);
		thirdTab = view.findViewById(R.id.tab3);

		// Must run after the view lookups above, because setupThemes wires listeners onto these
		// views.
		setupThemes();
		return view;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme);

		// Set here, before onCreateView, because setupThemes registers the fragment and the list
		// with this instance.
		kohii = Kohii.get(this);

		Bundle args = getArguments();
		if (args != null) {
			shortname = args.getString("shortname");
			pack = (KeyboardWallpaperCallscreenPair) args.getSerializable("arg_pack");
			// An absent flag reads as false, meaning not applied.
			wallpaperApplied = args.getBoolean("arg_wallpaper_applied", false);
			keyboardApplied = args.getBoolean("arg_keyboard_applied", false);
			callscreenApplied = args.getBoolean("arg_callscreen_applied", false);
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		// loadAd checks for itself that the context exists and the dialog is showing.
		loadAd();
	}


	@Override
	public void onResume() {
		super.onResume();

		// The applied state is checked first because it may dismiss the sheet. After that comes
		// the scroll, then the ad refresh.
		refreshAppliedState();
		// Position 0 needs no scroll, since the carousel already starts there.
		if (initialPosition > 0) themesList.scrollToPosition(initialPosition);
		refreshNativeAd();
	}


	private void refreshAppliedState() {
		Context context = requireContext();
		String wallpaperShortname = pack.wallpaper.shortname;
		// A shortname with no dot is turned into a package name, e.g. "x" becomes
		// "com.privolor.livewallpaper.x".
		if (!wallpaperShortname.contains(".")) {
			// The shortname doesn't have a package yet
			wallpaperShortname = "com.privolor.livewallpaper." + wallpaperShortname;
		}
		LiveWallpaper wallpaper = AppManagerWallpapers.getInstance(context)
													  .getAppByPackageName(wallpaperShortname);
		// The wallpaper counts as active only if an installed live wallpaper matches the package
		// name and it is selected. The keyboard needs the activation step to pass and its package
		// to equal the pack's keyboard shortname. The call screen needs the feature enabled and
		// its package to match.
		boolean wallpaper_active = wallpaper != null && wallpaper.isSelected(context);
		String keyboardPackage = ActivationStep.isActivated(context)
				? AppManager.getInstance(context).getKeyboardPackage() : null;
		boolean keyboard_active = StringUtils.isNotEmpty(keyboardPackage)
				&& keyboardPackage.equals(pack.keyboard.shortname);

		boolean callscreenEnabled = CallerSettings.isEnabled(context);
		String callscreenPackage = CallerSettings.getCallscreenPackage(context);
		boolean callscreen_active = callscreenEnabled && StringUtils.isNotEmpty(callscreenPackage)
				&& callscreenPackage.equals(pack.callscreen.getShortname());

		// update item icons
		if (wallpaper_active != wallpaperApplied) {
			wallpaperApplied = wallpaper_active;
			themes.get(0).applied = wallpaper_active;
			adapter.notifyItemChanged(0);
		}
		if (keyboard_active != keyboardApplied) {
			keyboardApplied = keyboard_active;
			themes.get(1).applied = keyboard_active;
			adapter.notifyItemChanged(1);
		}
		if (callscreen_active != callscreenApplied) {
			callscreenApplied = callscreen_active;
			themes.get(2).applied = callscreen_active;
			adapter.notifyItemChanged(2);
		}
		// if all are applied close the dialog
		if (keyboard_active && wallpaper_active && callscreen_active) dismissAllowingStateLoss();
	}


	private void refreshNativeAd() {
		// Nothing happens unless the dialog is showing.
		if (getContext() == null || getDialog() == null || !getDialog().isShowing()) return;

		AdmobNativeBufferedLoader loader = MainAdsLoader.getInstance(getContext()).getNativeLoader();
		if (clearAdIfDisabled(loader)) return;
		// The refresher decides whether a reload should wait. It is also told whether an ad is
		// already in the container, and each new ad goes to showNativeAd.
		if (nativeAdRefresher.shouldDefer()) return;

		boolean hasVisibleAd = adContainer != null && adContainer.getChildCount() > 0;
		nativeAdRefresher.loadOnResume(loader, hasVisibleAd, true)
						 .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
						 .subscribe(this::showNativeAd, ComboThemePickerBSD::ignoreAdError);
	}


	private void setupThemes() {
		// Skipped when the fragment is not attached, because kohii registration and the view setup
		// both need an attached fragment.
		if (!isAdded()) return;

		// Making the list a bucket ties video playback to which cards are on screen.
		Manager manager = kohii.register(this).addBucket(themesList);
		// Every preview plays muted, with zero volume, across the global scope.
		kohii.applyVolumeInfo(new VolumeInfo(true, 0F), manager, Scope.GLOBAL);
		// add the wallpaper, keyboard and callscreen items
		themes.clear();
		// All three items share the same pack and differ only in their applied flag. The adapter
		// picks each item's fields by its position.
		themes.add(new ComboListItem(pack, wallpaperApplied));
		themes.add(new ComboListItem(pack, keyboardApplied));
		themes.add(new ComboListItem(pack, callscreenApplied));
		// set the adapter
		adapter = new ComboListAdapter(themes, kohii, itemClickListener);
		themesList.setOrientation(DSVOrientation.HORIZONTAL);
		// Keeps one extra card laid out beyond the visible one.
		themesList.setOffscreenItems(1);
		themesList.setOverScrollEnabled(false);
		themesList.setAdapter(adapter);
		// Called when the carousel's current item changes, so the highlighted tab follows swipes
		// as well as tab taps.
		themesList.addOnItemChangedListener(this::updateTabs);

		// tabs
		firstTab.setOnClickListener(this::onFirstTabClicked);
		secondTab.setOnClickListener(this::onSecondTabClicked);
		thirdTab.setOnClickListener(this::onThirdTabClicked);

		initialPosition = 0;
		// The keyboard flag only counts after the wallpaper flag. Wallpaper applied and keyboard
		// not gives 1, keyboard applied and wallpaper not gives 0, and both applied gives 2.
		if (wallpaperApplied) {
			initialPosition++;
			if (keyboardApplied) {
				initialPosition++;
			}
		}

		closeButton.setOnClickListener(this::onCloseClicked);
	}


	private void onFirstTabClicked(View view) {
		themesList.smoothScrollToPosition(0);
	}


	private void onSecondTabClicked(View view) {
		themesList.smoothScrollToPosition(1);
	}


	private void onThirdTabClicked(View view) {
		themesList.smoothScrollToPosition(2);
	}


	private void onCloseClicked(View view) {
		dismissAllowingStateLoss();
	}


	private void updateTabs(RecyclerView.ViewHolder viewHolder, int adapterPosition) {
		// hilight the selected tab
		unhighlightTab(firstTab);
		unhighlightTab(secondTab);
		unhighlightTab(thirdTab);
		// All tabs are reset first, then the tab for the current position is highlighted. A
		// position outside 0 to 2 leaves every tab plain.
		if (adapterPosition == 0) {
			highlightTab(firstTab);
		}
		else if (adapterPosition == 1) {
			highlightTab(secondTab);
		}
		else if (adapterPosition == 2) highlightTab(thirdTab);
	}


	private void highlightTab(TextView tab) {
		tab.setBackgroundResource(R.drawable.shape_rect_ffffff_rounded_21);
		Typeface font = ResourcesCompat.getFont(requireContext(), R.font.roboto_condensed_bold);
		tab.setTypeface(font);
		tab.setTextColor(Color.parseColor("#1E1E1E"));
	}


	private void unhighlightTab(TextView tab) {
		tab.setBackground(null);
		try {
			// If the font is not found, the tab keeps its current typeface but still gets the grey
			// colour below.
			Typeface font = ResourcesCompat.getFont(requireContext(), R.font.roboto_regular);
			tab.setTypeface(font);
		}
		catch (Resources.NotFoundException e) {
			// Use the default
		}
		tab.setTextColor(Color.parseColor("#808080"));
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The dialog's window animations are set only when the dialog and its window exist.
		if (getDialog() != null && getDialog().getWindow() != null) {
			getDialog().getWindow()
					   .setWindowAnimations(R.style.BottomSheetDialogAnimation);
		}
	}


	private void loadAd() {
		if (getContext() == null || getDialog() == null || !getDialog().isShowing()) {
			return;
		}

		// Skipped when an ad is already waiting in the refresher.
		if (nativeAdRefresher.hasReadyAd()) {
			return; // avoid double request
		}

		AdmobNativeBufferedLoader loader = MainAdsLoader.getInstance(getContext()).getNativeLoader();
		// When the limit applies, clearAdIfDisabled has already hidden the container, so the
		// method returns without a request.
		if (clearAdIfDisabled(loader)) return;
		// Later ads reach the sheet until it is destroyed, so a closed sheet shows none.
		loader.loadNativeAd(true)
			  .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
			  .subscribe(this::onNativeAdResult, ComboThemePickerBSD::ignoreAdError);
	}


	/**
	 * Ad errors are dropped. The sheet simply stays without an ad, or keeps the one it has.
	 */
	private static void ignoreAdError(Throwable error) {
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Cancelling the timer here stops a reload from firing after the sheet closes.
		if (adTimer != null) {
			adTimer.cancel();
		}
	}


	private void scheduleAdRefresh(final int adCount) {
		// The 100 ms tick does nothing, and only onFinish acts, after the configured delay.
		long ms = AdConfigHelper.getRefreshDelayMs();
		if (adTimer != null) {
			adTimer.cancel();
		}
		adTimer = new CountDownTimer(ms, 100) {
			@Override
			public void onTick(long l) {
			}


			@Override
			public void onFinish() {
				// The comparison uses the count captured when the timer was scheduled. For
				// example, a count of 3 against a minimum of 5 skips the reload, while 5 triggers
				// it.
				if (adCount >= AdConfigHelper.getMinRefreshIntervalSec()) {
					MainAdsLoader.getInstance(getContext()).getNativeLoader().reload();
				}
			}
		}.start();
	}


	private boolean clearAdIfDisabled(AdmobNativeBufferedLoader loader) {
		// Clears only when the limited-ads setting is on and the loader reports its limit reached.
		// The container is checked for null because it does not exist before onCreateView. The
		// returned flag tells callers to stop.
		boolean clear = ThemeSettings.isNativeAdLimited(getContext()) && loader.isLimitReached();
		if (clear && adContainer != null) {
			adContainer.removeAllViews();
			adContainer.setVisibility(View.GONE);
			nativeAdRefresher.clear();
		}

		return clear;
	}
}
