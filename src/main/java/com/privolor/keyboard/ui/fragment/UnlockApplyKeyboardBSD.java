/*
 * Shows a bottom sheet where the user unlocks a keyboard theme by watching a rewarded ad, then
 * downloads and applies it. updateCtaState reads the unlock flag from ThemeSettings and the
 * install state from InstalledAppRepository, then sets the one CTA button's look and click action.
 * onCtaClicked either shows or loads the rewarded ad, starts the download, or dismisses the sheet
 * and posts SwitchTheme. A granted reward sets rewardEarned, and onResume turns it into
 * applyTheme, which marks the theme unlocked and starts the download. Download results drive the
 * progress bar until success or error brings the CTA back, while a native ad loads on each onStart
 * and is refreshed by a timer.
 */
package com.privolor.keyboard.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.keyboard.InstalledAppRepository;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeBufferedLoader;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.AdmobRewardedLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.utils.ActivationStep;
import com.privolor.keyboard.utils.ThemeDownloadHelper;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.helper.UnlockWithVideoLoadingDialog;
import com.privolor.livewallpaper.util.Utility;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Built through newInstance so the short name arrives in the arguments. The same string is the
 * theme key for ThemeSettings and the package name for the install check.
 */
public class UnlockApplyKeyboardBSD extends BottomSheetDialogFragment {

  private static final String TAG = "UnlockApplyKeyboardBSD";

  private static final String BUNDLE_KEY_SHORTNAME = "shortname";

  /**
   * showLoadingDialog and dismissLoadingDialog both use this tag, so they act on the same child
   * fragment.
   */
  private static final String FRAGMENT_TAG_UNLOCK_WITH_VIDEO_LOADING_DIALOG = "UnlockWithVideoLoadingDialog";
  private ThemeDownloadHelper downloadHelper;
  /**
   * A non-null, undisposed value means a download is running, and startDownload returns early
   * while it holds.
   */
  private Disposable downloadDisposable;
  /**
   * Sent in DialogDissmisedEvent on dismiss, so listeners learn whether the zip finished.
   */
  private boolean downloadCompleted;

  private String shortName;

  private TextView ctaButton;
  private View rewardedAdIcon;

  private View progressGroup;
  private ProgressBar progressBar;
  private TextView progressText;

  private ViewGroup nativeAdContainer;
  /**
   * Makes updateCtaState preload the rewarded ad only on its first run, not on every state
   * refresh.
   */
  private boolean initialLoad = true;
  private CountDownTimer adTimer;
  private AdmobRewardedLoader rewardedLoader;
  /**
   * Set by the reward observer and cleared in onResume, so the theme is applied only once the
   * fragment is resumed again after the ad.
   */
  private boolean rewardEarned = false;

  private void dismissLoadingDialog() {
    Fragment fragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_UNLOCK_WITH_VIDEO_LOADING_DIALOG);
    // The instanceof check also covers the case where no dialog with that tag exists.
    // dismissAllowingStateLoss keeps the dismissal from throwing if the host state was already
    // saved.
    if (fragment instanceof UnlockWithVideoLoadingDialog) {
      ((UnlockWithVideoLoadingDialog) fragment).dismissAllowingStateLoss();
    }
  }

  private void displayNativeAd(@Nullable NativeAdResult adResult) {
    Log.d(TAG, "displayAd");
    // Null or error results only log and leave the container unchanged. Results that are not Admob
    // unified are ignored as well.
    if (adResult == null || adResult.isError()) {
      Log.d(TAG, "displayNative - error. Skipping.");
    } else if (adResult.isAdmobUnified()) {
      displayAdmobNative(((NativeAdResultAdmobUnified) adResult).nativeAd);
    }
  }

  private void displayAdmobNative(NativeAd nativeAd) {
    Log.d(TAG, "displayAdmobNative");
    AdmobNativePresenter presenter = new AdmobNativePresenter(getContext());
    View adView = presenter.createAdView(nativeAd, R.layout.admob_native_unlock_apply_keyboard_callscreen_bsd);

    // Earlier ad views are removed first, so the container holds at most one ad.
    nativeAdContainer.removeAllViews();
    nativeAdContainer.addView(adView);
    nativeAdContainer.setVisibility(View.VISIBLE);

    // The loader's refresh interval is passed on only as the gate in scheduleAdRefresh; it does
    // not set the delay.
    int nativeAdRefreshIntervalSec = MainAdsLoader.getInstance(getContext()).getNativeLoader().getRefreshIntervalSec();
    scheduleAdRefresh(nativeAdRefreshIntervalSec);
  }

  /**
   * Kept as fields so the same observer instance is always registered. LiveData ignores a repeat
   * observe with the same owner and observer, so the CTA can be tapped many times without stacking
   * callbacks.
   */
  private final Observer<RewardItem> rewardObserver = this::onRewardEarned;
  private final Observer<AdStatus> statusObserver = this::onAdStatusChanged;

  private boolean isAppInstalled(String packageName) {
    return InstalledAppRepository.isInstalled(packageName);
  }

  private static void logNativeAdError(Throwable error) {
    Log.e(TAG, "getNativeAdResult", error);
  }

  private void onRewardEarned(RewardItem item) {
    rewardEarned = true;
  }

  /**
   * READY closes the loading dialog and shows the ad. ERROR closes it and unlocks without a reward
   * through applyTheme. Any other status leaves the loading dialog open.
   */
  private void onAdStatusChanged(AdStatus status) {
    switch (status) {
      case READY:
        dismissLoadingDialog();
        rewardedLoader.show(getActivity());
        break;
      case ERROR:
        dismissLoadingDialog();
        applyTheme();
        break;
      default:
        break;
    }
  }

  private static void expandBottomSheet(DialogInterface dialog) {
    // The cast relies on onCreateDialog always building a BottomSheetDialog.
    BottomSheetDialog d = (BottomSheetDialog) dialog;
    FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
    BottomSheetBehavior bsBehavior = BottomSheetBehavior.from(bottomSheet);
    // The sheet is limited to 85% of the screen height.
    int h = (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.85f);
    // With collapsing skipped, the sheet goes straight from expanded to hidden.
    bsBehavior.setSkipCollapsed(true);
    bsBehavior.setFitToContents(true);
    bsBehavior.setPeekHeight(h);
    bsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
  }

  /**
   * kbUnlocked and kbInstalled are captured when updateCtaState built the listener and are not
   * read again at click time.
   */
  private void onCtaClicked(boolean kbUnlocked, boolean kbInstalled, View v) {
    if (kbUnlocked) {
      if (kbInstalled) {
        dismiss();
        if (!StringUtils.isEmpty(shortName)) {
          GlobalEventBus.getInstance().post(new ActivationStep.SwitchTheme(shortName));
        }
      } else if (Utility.isNetworkAvailable(requireContext())) {
        startDownload();
      } else {
        Toast.makeText(getContext(), R.string.please_enable_internet, Toast.LENGTH_LONG).show();
      }
    } else {
      // If the ad is not ready yet, a load starts unless one is already running, and the status
      // observer then shows the ad or falls back to unlocking.
      if (rewardedLoader.isLoaded()) {
        rewardedLoader.show(getActivity());
      } else {
        if (!rewardedLoader.isLoading()) {
          rewardedLoader.load();
        }
        showLoadingDialog();
        rewardedLoader.getAdStatus().observe(this, statusObserver);
      }
    }
  }

  private void onDownloadResult(ThemeDownloadHelper.Result result) {
    // ERROR and SUCCESS dispose the subscription, which clears startDownload's guard. IN_PROGRESS
    // only moves the bar.
    switch (result.status) {
      case ERROR:
        downloadDisposable.dispose();
        Log.e(TAG, "downloadThemeZip > error status");
        // The toast is skipped when the fragment is paused or its state is saved.
        if (isResumed() && !isStateSaved()) {
          Toast.makeText(getContext(), "Download error", Toast.LENGTH_LONG).show();
        }
        updateCtaState();
        break;
      case SUCCESS:
        downloadDisposable.dispose();
        onDownloadSuccess();
        break;
      case IN_PROGRESS:
        updateDownloadProgress(result.progress);
        break;
    }
  }

  /**
   * Disposing here also clears the guard in startDownload, and the CTA comes back, so a later tap
   * can retry.
   */
  private void onDownloadError(Throwable error) {
    Log.e(TAG, "downloadThemeZip > error", error);
    downloadDisposable.dispose();
    updateCtaState();
  }

  private void loadNativeAd() {
    if (getContext() == null) return;
    // Nothing is loaded while the dialog is hidden. onStart calls this method each time the sheet
    // returns, and each request ends when the sheet stops.
    if (getDialog() == null || !getDialog().isShowing()) return;
    AdmobNativeBufferedLoader loader = MainAdsLoader.getInstance(getContext()).getNativeLoader();
    // When native ads are limited and the limit is reached, the container is emptied and hidden
    // instead of making a request.
    if (ThemeSettings.isNativeAdLimited(getContext()) && loader.isLimitReached()) {
      if (nativeAdContainer != null) {
        nativeAdContainer.removeAllViews();
        nativeAdContainer.setVisibility(View.GONE);
      }
    } else {
      loader.loadNativeAd(true)
          .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
          .subscribe(
          this::displayNativeAd,
          UnlockApplyKeyboardBSD::logNativeAdError);
    }
  }

  /**
   * The argument is stored under the short-name key and read back in onCreateView.
   */
  public static UnlockApplyKeyboardBSD newInstance(String packageName) {
    Bundle args = new Bundle();
    args.putString(BUNDLE_KEY_SHORTNAME, packageName);
    UnlockApplyKeyboardBSD fragment = new UnlockApplyKeyboardBSD();
    fragment.setArguments(args);
    return fragment;
  }

  private void applyTheme() {
    // The unlock is saved before updateCtaState, so the CTA already shows Download or Apply.
    // Without a network the download is not started, and the CTA waits for a later tap.
    ThemeSettings.setKbUnlocked(getContext(), shortName);
    updateCtaState();
    if (getContext() != null && Utility.isNetworkAvailable(requireContext())) {
      startDownload();
    }
  }

  private void onDownloadSuccess() {
    // The bar is forced to 100 whatever the last reported progress was.
    progressBar.setProgress(100);
    progressText.setText("100%");
    downloadCompleted = true;
    updateCtaState();
  }

  private void updateDownloadProgress(int percent) {
    progressBar.setProgress(percent);
    progressText.setText(percent + "%");
  }

  private void updateCtaState() {
    // Result callbacks can arrive after the fragment is detached, so nothing is touched then.
    if (!isAdded()) return;
    if (getContext() == null) {
      dismiss();
      return;
    }
    boolean kbUnlocked = ThemeSettings.isKbUnlocked(getContext(), shortName);
    boolean kbInstalled = isAppInstalled(shortName);

    // The ad icon shows only when the theme is neither unlocked nor installed.
    rewardedAdIcon.setVisibility(kbUnlocked || kbInstalled ? View.GONE : View.VISIBLE);

    ctaButton.setVisibility(View.VISIBLE);
    progressGroup.setVisibility(View.GONE);
    ctaButton.setBackground(ContextCompat.getDrawable(requireContext(), kbUnlocked ?
        R.drawable.bg_cta_bluebg_rounded25 : R.drawable.bg_cta_whitebg_bluestroke_rounded25));
    // Unlocked and installed gives Apply, unlocked but not installed gives Download, and locked
    // gives OK, even when the theme is installed.
    ctaButton.setText(getString(kbUnlocked ? kbInstalled ? R.string.apply : R.string.download : R.string.ok));
    ctaButton.setTextColor(ContextCompat.getColor(requireContext(), kbUnlocked ? R.color.white : R.color.blue_4990DE));
    ctaButton.setOnClickListener(v -> onCtaClicked(kbUnlocked, kbInstalled, v));

    if (initialLoad) {
      initialLoad = false;
      // Preloading here lets a first tap on a locked theme show the ad right away if the load has
      // finished.
      if (!kbUnlocked && !rewardedLoader.isLoaded() && !rewardedLoader.isLoading()) {
        rewardedLoader.load();
      }
    }
  }

  private void showLoadingDialog() {
    UnlockWithVideoLoadingDialog.newInstance()
        .showNow(getChildFragmentManager(), FRAGMENT_TAG_UNLOCK_WITH_VIDEO_LOADING_DIALOG);
  }

  private void scheduleAdRefresh(int nativeAdRefreshIntervalSec) {
    // The delay always comes from AdConfigHelper. The parameter only decides at finish whether to
    // reload: with a 30 s interval and a 20 s minimum it reloads, and with 10 s it does not.
    final long refreshInterval = AdConfigHelper.getRefreshDelayMs();
    // Any pending timer is cancelled, so at most one refresh is waiting.
    if (adTimer != null) {
      adTimer.cancel();
    }
    adTimer = new CountDownTimer(refreshInterval, 100) {
      public void onTick(long millisUntilFinished) {
      }

      public void onFinish() {
        if (nativeAdRefreshIntervalSec >= AdConfigHelper.getMinRefreshIntervalSec()) {
          MainAdsLoader.getInstance(getContext()).getNativeLoader().reload();
        }
      }
    }.start();
  }

  private void startDownload() {
    // Repeated taps during a running download do nothing.
    if (downloadDisposable != null && !downloadDisposable.isDisposed()) {
      return;
    }
    downloadCompleted = false;
    // INVISIBLE rather than GONE keeps the button's space, and the progress group is shown in its
    // place.
    ctaButton.setVisibility(View.INVISIBLE);
    progressGroup.setVisibility(View.VISIBLE);

    progressBar.setProgress(0);
    progressText.setText("0%");

    downloadHelper.download(shortName, false);

    downloadDisposable = downloadHelper.getResults()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::onDownloadResult, this::onDownloadError);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    Dialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialogTheme);
    // The sheet expands only once the dialog is shown, because expandBottomSheet looks up its
    // sheet view.
    dialog.setOnShowListener(UnlockApplyKeyboardBSD::expandBottomSheet);
    return dialog;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Set up animations.
    if (getDialog() != null && getDialog().getWindow() != null) {
      getDialog().getWindow().setWindowAnimations(
          R.style.BottomSheetDialogAnimation
      );
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme);
    downloadHelper = new ThemeDownloadHelper(getContext());
    rewardedLoader = MainAdsLoader.getInstance(getContext()).getRewardedLoader();
    // Registered in onCreate with the fragment as owner. LiveData delivers the reward only once
    // the fragment is started again after the ad.
    rewardedLoader.getReward().observe(this, rewardObserver);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull final LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable final Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.bsd_unlock_apply_keyboard, container);
    if (getDialog() != null && getDialog().getWindow() != null) {
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      getDialog().setCanceledOnTouchOutside(true);
    }
    Bundle args = getArguments();
    if (args != null) {
      shortName = args.getString(BUNDLE_KEY_SHORTNAME);
    }
    ctaButton = rootView.findViewById(R.id.cta);
    rewardedAdIcon = rootView.findViewById(R.id.rewarded_ad_icon);
    progressGroup = rootView.findViewById(R.id.progress_group);
    progressBar = rootView.findViewById(R.id.progress_bar);
    progressText = rootView.findViewById(R.id.progress_text);
    nativeAdContainer = rootView.findViewById(R.id.native_ad_container);
    // Runs last, after every view it touches has been found.
    updateCtaState();
    return rootView;
  }

  @Override
  public void onDismiss(@NonNull DialogInterface dialog) {
    super.onDismiss(dialog);
    // Disposing the download subscription keeps results from reaching views after the sheet is
    // gone.
    if (downloadDisposable != null) {
      downloadDisposable.dispose();
    }
    if (adTimer != null) {
      adTimer.cancel();
    }
    GlobalEventBus.getInstance().post(new DialogDissmisedEvent(downloadCompleted, shortName));
  }

  @Override
  public void onResume() {
    super.onResume();
    // The flag is cleared before applyTheme, so a later resume cannot apply the theme twice.
    if (rewardEarned) {
      rewardEarned = false;
      applyTheme();
    }
    ThemeSettings.setCurrVisibleScreen(getContext(), "kb_unlock_bsd");
  }

  @Override
  public void onStart() {
    super.onStart();
    // A new native ad is requested each time the sheet starts, because the last request ended at
    // ON_STOP.
    loadNativeAd();
  }
}
