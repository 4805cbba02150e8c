/*
 * Shows a live wallpaper in a full-screen preview and lets the user pick one overlay visual effect
 * and one touch visual effect before applying the wallpaper. The package name comes from the
 * fragment arguments. When the new-preview flag is on and the wallpaper's files are missing, the
 * package is downloaded first, and the preview is built only after the unzip succeeds. The
 * renderer is a child fragment created by reflection, and each effect pick is pushed into it as a
 * particle config. Effect lists come from a server config observed on an activity-scoped view
 * model. Locked effects go through a rewarded-video unlock, and missing effects are downloaded one
 * at a time, with the chosen indices replayed once the download completes.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.jakewharton.rxbinding2.view.RxView;
import com.squareup.picasso.Picasso;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.IOnResult;
import com.privolor.keyboard.data.FsAdConfig;
import com.privolor.keyboard.settings.UserSettings;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.AdmobRewardedLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.helper.FirebaseEventsHelper;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.wallpaper.ApplyWallpaperBSD;
import com.privolor.keyboard.theme.supercolor.wallpaper.UnlockWallpaperBSD;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.ResolutionUtils;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.theme.utils.Utils;
import com.privolor.livewallpaper.data.AppManagerWallpapers;
import com.privolor.livewallpaper.data.LiveWallpaper;
import com.privolor.livewallpaper.data.VfxServerConfig;
import com.privolor.livewallpaper.data.VfxServerEffect;
import com.privolor.livewallpaper.data.WallpaperDiskManager;
import com.privolor.livewallpaper.data.WallpapersRepository;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.NewThemeDownloaded;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.helper.SimpleDialog;
import com.privolor.livewallpaper.helper.UnlockWithVideoDialog;
import com.privolor.livewallpaper.helper.WallpaperDownloadState;
import com.privolor.livewallpaper.helper.WallpaperUtils;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;
import com.privolor.livewallpaper.util.Utility;
import com.privolor.livewallpaper.vfx.VfxConfigFile;
import com.privolor.livewallpaper.vfx.VfxLibrary;
import com.privolor.livewallpaper.vfx.VfxParticle;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Build it through newInstance so the arguments carry the package name, the download URL and the
 * preview image URL. Each getArg helper turns a missing bundle or a missing key into an empty
 * string, so later code can call isEmpty on the result without a null check.
 */
public class WallpaperPreviewFragment extends Fragment {

    private static final String LOG_TAG = "WallpaperPreviewFrag";
    /**
     * Subscriptions bound to this provider are disposed at the lifecycle event opposite the one
     * they were made in. The click and touch subscriptions made in onResume therefore end at
     * onPause, and the next onResume can subscribe again without stacking duplicates.
     */
    private final AndroidLifecycleScopeProvider scopeProvider = AndroidLifecycleScopeProvider.from(this);

    /**
     * The same key passes the package name to the reflected renderer fragment in
     * createLibgdxPreviewFragment.
     */
    private static final String ARG_WALLPAPER_PACKAGENAME = "arg_wallpaper_packagename";
    private static final String ARG_WALLPAPER_DOWNLOAD_URL = "arg_wallpaper_download_url";

    private static final String ARG_WALLPAPER_PREVIEW_IMAGE_URL = "arg_wallpaper_preview_image_url";
    private RewardsViewModel rewardsViewModel;

    private TextView downloadPercentage;
    private TextView downloadLabel;
    private View downloadContainer;
    private ImageView previewImage;
    private WallpaperPreviewViewModel previewViewModel;

    private FirebaseEventsHelper firebaseEventsHelper;
    private AdmobRewardedLoader rewardedLoader;

    private ImageView overlayStatus;
    private ImageView touchStatus;

    private View overlayButton;
    private View touchButton;

    private RecyclerView overlayRecycler;
    private RecyclerView touchRecycler;

    /**
     * Both adapters are created in setupRecyclerViews with the initial empty lists, and
     * applyServerConfig later hands them the rebuilt item lists through setItems.
     */
    private WallpaperPreviewVfxAdapter overlayAdapter;
    private WallpaperPreviewVfxAdapter touchAdapter;

    /**
     * Item i in each of these lists mirrors effect i in the matching effects list, and
     * buildVfxItems rebuilds both together. After applyServerConfig, index 0 of each effects list
     * is the "no effect" entry.
     */
    private List<VfxItem> overlayItems = new ArrayList<>();
    private List<VfxItem> touchItems = new ArrayList<>();
    private List<VfxServerEffect> overlayEffects = new ArrayList<>();
    private List<VfxServerEffect> touchEffects = new ArrayList<>();

    /**
     * These are indices into overlayEffects and touchEffects, and they are what saveSelectedVfx
     * writes and onApplyWallpaper reports. A value of 0 is the "no effect" entry.
     */
    private int overlaySelected = 0;
    private int touchSelected = 0;
    /**
     * These hold the pair of indices to replay after an effect download or a rewarded unlock. They
     * are always written together, and the list that did not change keeps its current index. When
     * the pair is replayed, that unchanged index hits the early return in its select method.
     */
    private int pendingOverlayIndex = 0;
    private int pendingTouchIndex = 0;
    /**
     * Set by the reward observer and consumed on the next onResume, so the unlock runs once this
     * fragment is back in the foreground.
     */
    private boolean rewardEarned = false;
    private final int selectedColor = Color.parseColor("#2D2D2D");
    private final int unselectedColor = Color.parseColor("#1E1E1E");


    /**
     * -1 means no tab is chosen, 0 means the overlay tab and 1 means the touch tab. It is read by
     * toggleOverlayPanel and toggleTouchPanel.
     */
    private int selectedTab = -1;
    private String resourceKey;
    private String packageName;
    private BottomSheetBehavior bottomSheet;

    private RotateAnimation expandAnimation;
    private RotateAnimation collapseAnimation;

    /**
     * Kept in a field so the same observer instance is registered with the view-lifecycle owner in
     * setupWallpaperPreview.
     */
    private final Observer<VfxServerConfig> effectObserver = config -> applyServerConfig(config);

    public WallpaperPreviewFragment() {
    }

    private ImageView dimensionToggle;

    public static WallpaperPreviewFragment newInstance(String wallpaperPackageName, String downloadUrl, String previewImageUrl) {
        Bundle args = new Bundle();
        // The package name and the image URL are stored with putSerializable, and the getArg
        // helpers read them back with getString. This works because the stored values are Strings.
        args.putSerializable(ARG_WALLPAPER_PACKAGENAME, wallpaperPackageName);
        args.putString(ARG_WALLPAPER_DOWNLOAD_URL, downloadUrl);
        args.putSerializable(ARG_WALLPAPER_PREVIEW_IMAGE_URL, previewImageUrl);
        WallpaperPreviewFragment fragment = new WallpaperPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseEventsHelper = new FirebaseEventsHelper(requireContext());
        // Both view models are scoped to the activity, so other fragments of the same activity
        // share their state, including the VFX config observed in setupWallpaperPreview.
        rewardsViewModel = new ViewModelProvider(requireActivity()).get(RewardsViewModel.class);
        previewViewModel = new ViewModelProvider(requireActivity()).get(WallpaperPreviewViewModel.class);
        rewardedLoader = MainAdsLoader.getInstance(getContext()).getRewardedLoader();
        // The owner is the fragment, not its view, so this observer survives view recreation and
        // can still record a reward that arrives while the view is being rebuilt.
        rewardedLoader.getReward().observe(this, rewardEarnedObserver);
        packageName = getArgWallpaperPackageName();
        resourceKey = Utility.getResourceKey(packageName);

        // This is the travel distance in pixels (30dp) for the hint slide animations: hint views
        // rise from this offset into place and leave by the same amount upward.
        hintOffset = ResolutionUtils.dpToPx(requireContext(), 30);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallpaper_preview, container, false);
    }

    private View applyButton;
    private View applyTopButton;
    private View bottomSeparator;

    private ImageView hintImage;
    private View hintBackground;
    private AnimationDrawable hintAnimation;
    private View cameraHintBackground;
    private ImageView cameraTapImage;
    private TextView cameraHintText;
    private FrameLayout adContainer;
    /**
     * Holds the current native-ad subscription. subscribeToAds disposes it before loading a new
     * one.
     */
    Disposable adDisposable;
    private Disposable viewDisposable;
    private CountDownTimer adCountDownTimer;
    private Disposable hintDisposable;
    /**
     * Both are computed lazily. hintScale stays 0 until computeHintScale first runs.
     */
    private float hintOffset;
    private float hintScale;
    private boolean hintShown;

    /**
     * Only the positive button starts the rewarded flow. The ad-status observer is registered
     * before load() so the READY or ERROR result reaches onAdStatusChanged, which either shows the
     * video or falls back to unlocking directly.
     */
    private void onDialogResult(SimpleDialog.Result result) {
        if (SimpleDialog.Result.BUTTON_POSITIVE.equals(result)) {
            rewardedLoader.getAdStatus().observe(this, adStatusObserver);
            rewardedLoader.load();
        }
    }

    /**
     * Method references are kept in fields so onResume can resubscribe them and the download and
     * unlock paths can call accept on them directly.
     */
    private final Consumer<Integer> overlaySelectConsumer = this::onOverlaySelected;

    private final Consumer<Integer> touchSelectConsumer = this::onTouchSelected;

    /**
     * The steps are: do nothing if the index is already selected; clamp any index outside the list
     * to 0; if the effect is locked, remember it and ask for a rewarded video; if its files are
     * missing, download them and show a spinner; otherwise mark it selected and push it to the
     * renderer. For example, with five effects, index 7 becomes 0 and selects "no effect". The
     * early return compares the raw index before it is clamped.
     */
    private void onOverlaySelected(Integer integer) {
        if (integer == overlaySelected) {
            return;
        }

        int index = integer;

        if (index < 0) index = 0;
        if (index >= overlayEffects.size()) index = 0;

        VfxServerEffect effect = overlayEffects.get(index);
        Context context = requireContext();

        // A locked pick changes nothing on screen. The title and indices are kept so
        // refreshAfterUnlock can unlock the effect and select it once the reward arrives.
        if (VfxUnlockable.isLocked(context, effect)) {
            pendingEffectTitle = effect.getTitle();
            pendingOverlayIndex = index;
            pendingTouchIndex = touchSelected;

            onUnlockVideoRequested();
            firebaseEventsHelper.logVfxLocked(effect.getTitle());
            return;
        }

        String title = effect.getTitle();
        // Files for an overlay effect live under vfx/overlay/<title>. The "no effect" entry never
        // needs a download.
        boolean notDownloaded = !effect.isNone() &&
                !WallpaperUtils.resourceExists(
                        context,
                        "vfx" + File.separator + "overlay" + File.separator + title
                );

        if (notDownloaded) {
            // A tap while another effect downloads is dropped, and that download keeps its
            // pending indices.
            if (downloadInProgress) return;
            // The touch list keeps its current index, so replaying the pair after the download
            // changes only the overlay selection.
            pendingOverlayIndex = index;
            pendingTouchIndex = touchSelected;

            downloadVfxResources(context, title, "overlay", effect.getVfxResUrl(context));

            if (overlayAdapter != null) {
                // The spinner stays at this index until handleDownloadState sees the download end
                // and refreshSelectedThumbnail clears it.
                overlayAdapter.setLoading(index, true);
            }
            return;
        }

        // ---- SELECTION UPDATE ----
        for (int i = 0; i < overlayItems.size(); i++) {
            VfxItem item = overlayItems.get(i);
            boolean shouldSelect = (i == index);
            if (shouldSelect != item.selected) {
                item.selected = shouldSelect;
            }
        }

        overlayAdapter.notifyDataSetChanged();
        // The index is stored before the effect is applied, so later replays of the same index
        // return early even if applying the effect fails.
        overlaySelected = index;
        applyOverlayEffect(effect);
    }

    private boolean loadingFlag = false;


    /**
     * This mirrors onOverlaySelected for the touch list and files under vfx/touch/<title>. It also
     * offers the swipe hint the first time a real touch effect (index above 0) is applied.
     */
    private void onTouchSelected(Integer integer) {
        if (integer == touchSelected) {
            return;
        }

        int index = integer;

        if (index < 0) index = 0;
        if (index >= touchEffects.size()) index = 0;

        VfxServerEffect effect = touchEffects.get(index);
        Context context = requireContext();

        if (VfxUnlockable.isLocked(context, effect)) {
            pendingEffectTitle = effect.getTitle();
            pendingTouchIndex = index;
            pendingOverlayIndex = overlaySelected;

            onUnlockVideoRequested();
            firebaseEventsHelper.logVfxLocked(effect.getTitle());
            return;
        }

        String title = effect.getTitle();
        boolean notDownloaded = !effect.isNone() &&
                !WallpaperUtils.resourceExists(
                        context,
                        "vfx" + File.separator + "touch" + File.separator + title
                );

        if (notDownloaded) {
            // As with overlays, only one effect download runs at a time, and a tap that arrives
            // during a download is dropped.
            if (downloadInProgress) return;
            pendingTouchIndex = index;
            pendingOverlayIndex = overlaySelected;

            downloadVfxResources(context, title, "touch", effect.getVfxResUrl(context));

            if (touchAdapter != null) {
                touchAdapter.setLoading(index, true);
            }
            return;
        }

        // ---- SELECTION UPDATE ----
        for (int i = 0; i < touchItems.size(); i++) {
            VfxItem item = touchItems.get(i);
            boolean shouldSelect = (i == index);
            if (shouldSelect != item.selected) {
                item.selected = shouldSelect;
            }
        }

        touchAdapter.notifyDataSetChanged();
        touchSelected = index;
        applyTouchEffect(effect);
        // Index 0 is "no effect", so the swipe hint is only offered when there is a touch effect
        // to try.
        if (index > 0) {
            maybeShowTouchHint();
        }
    }

    private final Consumer<MotionEvent> touchEventConsumer = this::onPreviewTouched;
    /**
     * Touching the preview stops the swipe hint's frame animation early, but only while it is
     * running.
     */
    private void onPreviewTouched(MotionEvent motionEvent) {
        if (hintAnimation != null && hintAnimation.isRunning()) {
            stopHintAnimation();
        }
    }

    private final Consumer<Throwable> errorConsumer = WallpaperPreviewFragment::logThrowable;


    /**
     * Set only when the renderer fragment is created, which happens when there is no saved state.
     * When the view is recreated from saved state, this stays null and onResume skips the touch
     * subscription.
     */
    private Observable<MotionEvent> touchEventStream;

    /**
     * The order of steps matters here. bottomSheet must exist before setupWallpaperPreview or a
     * hint animation uses it, and setupRecyclerViews must create the adapters before the VFX
     * config observer or onResume touches them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        overlayButton = view.findViewById(R.id.btn_vfx_overlay);
        touchButton = view.findViewById(R.id.btn_vfx_touch);
        dimensionToggle = view.findViewById(R.id.vfx_dimension_toggle);
        vfxBottomSheet = view.findViewById(R.id.bottom_sheet_vfx_list);
        effectsSwitcher = view.findViewById(R.id.effects_switcher);
        applyButton = view.findViewById(R.id.apply_button);
        applyTopButton = view.findViewById(R.id.apply_wallpaper_top);
        bottomSeparator = view.findViewById(R.id.bottom_separator);
        ImageView backButton = view.findViewById(R.id.wp_preview_back);
        hintImage = view.findViewById(R.id.wp_preview_hint);
        hintBackground = view.findViewById(R.id.wp_preview_hint_bg);
        hintBackground.setVisibility(View.GONE);

        // The sheet starts hidden. setHideable(true) is what allows STATE_HIDDEN, which the tab
        // toggles and setSheetExpanded also use.
        bottomSheet = BottomSheetBehavior.from(vfxBottomSheet);
        bottomSheet.setHideable(true);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

        backButton.setOnClickListener(this::onBackClicked);
        // throttleFirst lets the first tap through and drops any further taps within one second,
        // so a quick double tap runs onApplyWallpaper only once.
        RxView.clicks(applyButton).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(this::onApplyClicked);
        RxView.clicks(applyTopButton).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(this::onApplyTopClicked);

        if (AdConfigHelper.isNewPreviewEnabled()) {
            backButton.setImageResource(R.drawable.ic_back);
            backButton.setBackgroundResource(R.drawable.shape_circle_black20);
            ImageViewCompat.setImageTintList(backButton, ColorStateList.valueOf(getResources().getColor(R.color.white_FAFAFA)));
        }

        overlayStatus = view.findViewById(R.id.overlay_status);
        touchStatus = view.findViewById(R.id.touch_status);

        dimensionToggle.setOnClickListener(this::onVfxToggleClicked);
        // setupRecyclerViews later sets new click listeners on these two buttons, which replace
        // these ones. Both sets toggle the same panels.
        overlayButton.setOnClickListener(this::onOverlayHeaderClicked);
        touchButton.setOnClickListener(this::onTouchHeaderClicked);


        cameraHintBackground = view.findViewById(R.id.wp_preview_hint_camera_bg);
        cameraTapImage = view.findViewById(R.id.wp_preview_hint_camera_tap);
        cameraHintText = view.findViewById(R.id.wp_preview_hint_camera_text);
        cameraHintBackground.setVisibility(View.GONE);
        cameraTapImage.setVisibility(View.GONE);
        cameraHintText.setVisibility(View.GONE);

        downloadPercentage = view.findViewById(R.id.download_percentage);
        downloadLabel = view.findViewById(R.id.download_progress_label);
        downloadContainer = view.findViewById(R.id.download_progress_container);
        previewImage = view.findViewById(R.id.preview_image);

        adContainer = view.findViewById(R.id.ad_container);

        expandAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        expandAnimation.setDuration(100);
        expandAnimation.setFillAfter(true);

        collapseAnimation = new RotateAnimation(180, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        collapseAnimation.setDuration(100);
        collapseAnimation.setFillAfter(true);

        setupRecyclerViews(view);
        hideUnusedViews(view);

        firebaseEventsHelper.logWallpaperPreviewOpened(resourceKey);

        // The repository is given the application context and refreshed before the wallpaper is
        // looked up by package name.
        WallpapersRepository.get().setContext(getContext().getApplicationContext());
        WallpapersRepository.get().fetchInstalledApps("Wallpaper Preview");
        LiveWallpaper appToSet = AppManagerWallpapers.getInstance(getContext()).getAppByPackageName(packageName);

        // Three paths are possible. With the new preview on and the files on disk, the preview is
        // built now. With the files missing, a download starts, or an error toast shows if there
        // is no URL. With the new preview off, the preview is built directly without checking the
        // disk.
        if (AdConfigHelper.isNewPreviewEnabled()) {
            if (WallpaperDiskManager.appResourcesExist(getContext(), packageName, resourceKey)) {
                setupWallpaperPreview(savedInstanceState, appToSet);
            } else {
                String downloadUrl = getArgDownloadUrl();
                String imageUrl = getArgPreviewImageUrl();

                // On an empty URL only a toast is shown. No preview is built and no progress
                // appears.
                if (downloadUrl.isEmpty()) {
                    Toast.makeText(requireContext(), "There was an error downloading your wallpaper", Toast.LENGTH_LONG).show();
                } else {
                    downloadPercentage.setText("0%");
                    downloadContainer.setVisibility(View.VISIBLE);

                    // The remote preview image covers the screen as a placeholder while the
                    // package downloads, and hideDownloadViews removes it after the unzip.
                    if (!imageUrl.isEmpty()) {
                        Picasso.get().load(imageUrl).into(previewImage);
                        previewImage.setVisibility(View.VISIBLE);
                    }

                    startDownload(savedInstanceState, packageName, downloadUrl);
                }
            }
        } else {
            setupWallpaperPreview(savedInstanceState, appToSet);
        }

        // The callback is tied to the view lifecycle. An interstitial is shown only when: a
        // back-preview ad config exists, the session impression limit is not reached, either no ad
        // has been shown yet or the config allows one, and an interstitial is ready.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                MainAdsLoader loader = MainAdsLoader.getInstance(getContext());
                FsAdConfig showAdConf = AdConfigHelper.getConfig().getBackPreviewAdConfig();
                if (showAdConf != null && !isAdLimitExceeded() && (!UserSettings.isFirstAdShown(getContext()) || showAdConf.showAd(requireContext())) && loader.isInterstitialReady()) {
                    ThemeSettings.setCurrInterstPlace(getContext(), "wallpaper_preview");
                    loader.getInterstitialLoader().show(getActivity());
                    ThemeSettings.incrementInterstImpressions(getContext());
                    UserSettings.setFirstAdShown(getContext(), true);

                    // The back navigation is finished 500 ms after the interstitial is shown
                    // rather than right away.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> finishBack(), 500);
                } else {
                    // The callback is disabled before back is dispatched again. Otherwise this
                    // same callback would catch the new back event and loop.
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }
            }

            private void finishBack() {
                setEnabled(false);
                // By the time this runs, 500 ms later, the fragment may already be detached, so
                // back is only re-dispatched while it is still added.
                if (isAdded() && getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * This is called from onViewCreated, or later from the download handler on zip_success. The
     * renderer is created only when there is no saved state, because a restored child fragment
     * manager brings back the existing renderer.
     */
    private void setupWallpaperPreview(Bundle savedInstanceState, LiveWallpaper wallpaperToSet) {
        if (savedInstanceState == null) {
            LibgdxNestableFragment libgdxPreviewFragment = createLibgdxPreviewFragment(packageName);

            // The check runs after the reflective creation because, on the download path, this
            // method can run after the user has already left the screen.
            if (getContext() == null || !isAdded()) {
                Log.d(LOG_TAG, "fragment not added anymore when download finished");
                return;
            }

            if (libgdxPreviewFragment != null) {
                Log.d(LOG_TAG, "libgdxPreviewFragment created");
                touchEventStream = libgdxPreviewFragment.getTouchEventStream();

                // The commit is asynchronous. applyBackgroundParticle and loadTouchParticle run
                // executePendingTransactions before looking up this tag.
                getChildFragmentManager().beginTransaction().replace(R.id.wp_preview_renderer, libgdxPreviewFragment.fragment(), "LibgdxNestableFragment").commit();
            } else {
                Log.d(LOG_TAG, "libgdxPreviewFragment missing");
            }
        }

        // Exactly one apply button is visible. The new preview uses the top button with a
        // separator, and the old one uses the bottom button.
        if (AdConfigHelper.isNewPreviewEnabled()) {
            applyButton.setVisibility(View.GONE);
            applyTopButton.setVisibility(View.VISIBLE);
            bottomSeparator.setVisibility(View.VISIBLE);
        } else {
            applyButton.setVisibility(View.VISIBLE);
            applyTopButton.setVisibility(View.GONE);
            bottomSeparator.setVisibility(View.GONE);
        }

        // Effects are offered only for wallpapers that are neither Unity nor LibGDX 3D. For those
        // two types, applyServerConfig never runs and the effect lists stay empty.
        if (!wallpaperToSet.isTypeUnity() && !wallpaperToSet.isTypeLibGdx3D()) {
            previewViewModel.getVfxConfig().observe(
                    getViewLifecycleOwner(),
                    effectObserver
            );

        }
        // Camera wallpapers start with the sheet hidden. The camera hint expands the sheet when
        // its final zoom-out ends.
        if (wallpaperToSet.isTypeCamera()) {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            startCameraHintAnimation();
        }
    }

    /**
     * Added in onResume and removed in onDestroyView. Only the toggle icon and the tab colors
     * follow the sheet state; selectedTab is not changed here.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dimensionToggle.setImageResource(R.drawable.ic_vfx_menu_extend);
                resetPanelColors();
            } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                dimensionToggle.setImageResource(R.drawable.ic_vfx_menu_extend);
            } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                dimensionToggle.setImageResource(R.drawable.ic_vfx_menu_collapse);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    /**
     * Plays the background zoom-in, the tap image and the text together, then the swipe frame
     * animation, a 600 ms pause, the fade-out, a 300 ms pause and the zoom-out. For example, a
     * frame animation of 1200 ms gives 500 + 2400 + 600 + 500 + 300 + 500 = 4800 ms in total.
     */
    private void startSwipeHintAnimation() {
        Animator zoomInAnimator = createZoomInAnimator();
        zoomInAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraHintBackground.setVisibility(View.VISIBLE);
            }
        });

        Animator zoomOutAnimator = createZoomOutAnimator();
        zoomOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cameraHintBackground.setVisibility(View.GONE);
            }
        });

        Animator showHintTapAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, hintOffset, 0),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1)
        ).setDuration(500);
        Animator hideHintTapAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -hintOffset),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1, 0)
        ).setDuration(500);

        Animator showTextAnimator = createCameraSlideInAnimator();
        Animator hideTextAnimator = createCameraSlideOutAnimator();

        showHintTapAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraHintText.setText(R.string.vfx_hint_swipe_vfx_touch);

                cameraHintText.setVisibility(View.VISIBLE);
                cameraTapImage.setVisibility(View.VISIBLE);
            }
        });
        hideHintTapAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                cameraHintText.setVisibility(View.GONE);
                cameraTapImage.setVisibility(View.GONE);
                cameraTapImage.setBackgroundResource(0);
                // Setting the completion flag here, when the hide step ends, makes
                // maybeShowTouchHint skip the hint on later touch picks. The context check covers
                // the fragment being detached mid-animation.
                hintShown = true;
                if (getContext() != null) {
                    ThemeSettings.setVfxTouchHintComplete(requireContext(), true);
                }
            }
        });
        // The foreground image is cleared so only the background frame animation shows. The cast
        // below relies on the background resource being an animation list.
        cameraTapImage.setImageResource(0);
        cameraTapImage.setBackgroundResource(R.drawable.animation_swipe_hint2);
        hintAnimation = (AnimationDrawable) cameraTapImage.getBackground();
        long animationDuration = Utils.getTotalDuration(hintAnimation);
        // Lasts twice the frame animation's total duration; the frame animation is started and
        // stopped together with it.
        ValueAnimator swipeDelayAnimator = createDelayAnimator(animationDuration*2);
        swipeDelayAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                hintAnimation.start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                hintAnimation.stop();
            }
        });

        AnimatorSet show = new AnimatorSet();
        show.playTogether(zoomInAnimator, showHintTapAnimator, showTextAnimator);
        AnimatorSet hide = new AnimatorSet();
        hide.playTogether(hideHintTapAnimator, hideTextAnimator);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(show, swipeDelayAnimator, createDelayAnimator(600), hide, createDelayAnimator(300), zoomOutAnimator);
        animatorSet.start();
    }

    /**
     * The only caller runs this while hintAnimation is running. It also hides the hint views and
     * disposes any pending hint subscription.
     */
    private void stopHintAnimation() {
        hintAnimation.stop();
        hintImage.setVisibility(View.GONE);
        hintBackground.setVisibility(View.GONE);
        if (hintDisposable != null && !hintDisposable.isDisposed()) {
            hintDisposable.dispose();
        }
    }


    /**
     * Animates a throwaway value. Its only use is as a timed gap inside a sequential AnimatorSet.
     */
    private ValueAnimator createDelayAnimator(long delay) {
        return ValueAnimator.ofFloat(0f, 1f).setDuration(delay);
    }

    private String getArgWallpaperPackageName() {
        Bundle b = getArguments();
        if (b == null) {
            return "";
        }
        if (!b.containsKey(ARG_WALLPAPER_PACKAGENAME)) {
            return "";
        } else {
            return getArguments().getString(ARG_WALLPAPER_PACKAGENAME, "");
        }
    }

    private String getArgDownloadUrl() {
        Bundle b = getArguments();
        if (b == null) {
            return "";
        }
        if (!b.containsKey(ARG_WALLPAPER_DOWNLOAD_URL)) {
            return "";
        } else {
            return getArguments().getString(ARG_WALLPAPER_DOWNLOAD_URL, "");
        }
    }

    private String getArgPreviewImageUrl() {
        Bundle b = getArguments();
        if (b == null) {
            return "";
        }
        if (!b.containsKey(ARG_WALLPAPER_PREVIEW_IMAGE_URL)) {
            return "";
        } else {
            return getArguments().getString(ARG_WALLPAPER_PREVIEW_IMAGE_URL, "");
        }
    }

    /**
     * Shows the swipe hint until one run has reached its hide step and stored the completion flag.
     */
    private void maybeShowTouchHint() {
        if (!ThemeSettings.isVfxTouchHintComplete(requireContext())) {
            startSwipeHintAnimation();
        }
    }

    private void onUnlockVideoRequested() {
        showUnlockVideoDialog();
    }

    private void showUnlockVideoDialog() {
        // The tag given here is the one dismissUnlockVideoDialog looks up. The consumer receives
        // the dialog's button result.
        UnlockWithVideoDialog.newInstance(R.string.vfx_watch_video_to_unlock, dialogResultConsumer)
                .show(getChildFragmentManager(), "UnlockWithVideoDialog");
    }

    private final Consumer<SimpleDialog.Result> dialogResultConsumer = this::onDialogResult;
    private final Consumer<WallpaperDownloadState> downloadStateConsumer = this::handleDownloadState;

    /**
     * Every state that is no longer downloading releases the one-download guard and clears the
     * spinners, whether or not the screen is in front. Toasts and the replay of the pending picks
     * happen only while the fragment is RESUMED.
     */
    private void handleDownloadState(WallpaperDownloadState wallpaperDownloadState) throws Exception {
        Log.d(LOG_TAG, "onReceiveVfxDownloadState - state.progress " + wallpaperDownloadState.progress + " state.success " + wallpaperDownloadState.success);
        // An ended download frees the next one and clears its spinner, even with the UI not in
        // front.
        if (!wallpaperDownloadState.isDownloading()) {
            downloadInProgress = false;
            refreshSelectedThumbnail();
        }
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            // The UI is not in front: no toast and no replay.
            return;
        }

        Context context = requireContext();
        if (wallpaperDownloadState.isError()) {
            String errorMsg = "Error downloading resources. Please try again.";
            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
        }

        if (wallpaperDownloadState.isCompleted()) {
            // Both pending indices are replayed, and the one that did not change returns early.
            // For example, with overlay 2 selected and touch effect 3 just downloaded,
            // pendingOverlayIndex 2 equals overlaySelected and returns, while touch 3 is now found
            // on disk and applied.
            overlaySelectConsumer.accept(pendingOverlayIndex);
            touchSelectConsumer.accept(pendingTouchIndex);
        }

        if (wallpaperDownloadState.isDownloading() && wallpaperDownloadState.progress > 0 && System.currentTimeMillis() - lastProgressTime > 2500) {
            lastProgressTime = System.currentTimeMillis();
        }
    }

    private void refreshSelectedThumbnail() {
        // Clears the spinner in both lists, whichever tab is open now, at their pending indices.
        overlayAdapter.setLoading(pendingOverlayIndex, false);
        touchAdapter.setLoading(pendingTouchIndex, false);
    }

    /**
     * Runs after a reward in onResume, and also on a rewarded-ad load ERROR, so the pending effect
     * is unlocked in both cases. pendingEffectTitle is not cleared here.
     */
    private void refreshAfterUnlock() {
        if (StringUtils.isNotEmpty(pendingEffectTitle)) {
            onRewardedVideoCompleted(pendingEffectTitle);
            firebaseEventsHelper.logVfxUnlocked(pendingEffectTitle);
        }

        // The same reward also unlocks the wallpaper unlock sheet, but only while it is visible.
        Fragment f = getChildFragmentManager().findFragmentByTag("UnlockWallpaperBSD");
        if (f != null && f instanceof UnlockWallpaperBSD) {
            if (f.isVisible()) {
                ((UnlockWallpaperBSD) f).unlockAndRefresh();
            }
        }
    }

    /**
     * True from the start of a VFX download until handleDownloadState receives a state that is no
     * longer downloading.
     */
    private boolean downloadInProgress;
    private long lastProgressTime;

    private ObjectAnimator createZoomInAnimator() {
        // The background is shrunk to 1dp by computeHintScale and scaled from 1 to the cached
        // scale over 500 ms. It grows from a dot to far past the screen edges.
        float scale = computeHintScale();
        return ObjectAnimator.ofPropertyValuesHolder(
                cameraHintBackground,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, scale),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, scale)
        ).setDuration(500);
    }

    private ObjectAnimator createZoomOutAnimator() {
        // Runs the zoom-in in reverse and uses the same cached scale, so the two animations meet
        // exactly.
        float scale = computeHintScale();
        return ObjectAnimator.ofPropertyValuesHolder(
                cameraHintBackground,
                PropertyValuesHolder.ofFloat(View.SCALE_X, scale, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, scale, 1f)
        ).setDuration(500);
    }

    private ObjectAnimator createCameraSlideInAnimator() {
        // The text rises hintOffset pixels into place while fading in over 500 ms. The slide-out
        // continues another hintOffset pixels upward while fading out.
        return ObjectAnimator.ofPropertyValuesHolder(cameraHintText,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, hintOffset, 0),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1))
                .setDuration(500);
    }

    private ObjectAnimator createCameraSlideOutAnimator() {
        return ObjectAnimator.ofPropertyValuesHolder(cameraHintText,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -hintOffset),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1, 0))
                .setDuration(500);
    }

    /**
     * After a 2000 ms wait, the background zooms in with the double-tap image and text. The image
     * then pulses twice, pauses, and fades. A triple-tap stage with three pulses follows, then a
     * 300 ms pause and the zoom-out. Both stages end with the same hideSet.
     */
    private void startCameraHintAnimation() {
        Animator zoomInAnimator = createZoomInAnimator();
        zoomInAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraHintBackground.setVisibility(View.VISIBLE);
            }
        });

        Animator zoomOutAnimator = createZoomOutAnimator();
        zoomOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cameraHintBackground.setVisibility(View.GONE);
                cameraTapImage.setVisibility(View.GONE);
                cameraHintText.setVisibility(View.GONE);

                // The VFX sheet opens only after the camera hint has fully played out.
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        Animator showHintTapAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, hintOffset, 0),
                        PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1))
                .setDuration(500);
        showHintTapAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraTapImage.setImageResource(R.drawable.img_doubletap);
                cameraHintText.setText(R.string.vfx_camera_hint_double_tap);

                cameraTapImage.setVisibility(View.VISIBLE);
                cameraHintText.setVisibility(View.VISIBLE);
            }
        });
        Animator hideHintTapAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -hintOffset),
                        PropertyValuesHolder.ofFloat(View.ALPHA, 1, 0))
                .setDuration(500);
        hideHintTapAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                cameraTapImage.setVisibility(View.GONE);
                cameraHintText.setVisibility(View.GONE);
            }
        });
        // Five evenly spaced keyframes over 2000 ms give two 10% shrinks, each taking 500 ms down
        // and 500 ms back. The triple-tap version uses seven keyframes over 3000 ms for three
        // shrinks.
        ObjectAnimator doubleTapAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.9f, 1f, 0.9f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.9f, 1f, 0.9f, 1f))
                .setDuration(2000);

        Animator showHintTripleTapAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, hintOffset, 0),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1))
                .setDuration(500);
        showHintTripleTapAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraTapImage.setVisibility(View.VISIBLE);
                cameraHintText.setVisibility(View.VISIBLE);

                cameraTapImage.setImageResource(R.drawable.img_tripletap);
                cameraHintText.setText(R.string.vfx_camera_hint_triple_tap);
            }
        });
        ObjectAnimator tripleTapAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.9f, 1f, 0.9f, 1f, 0.9f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.9f, 1f, 0.9f, 1f, 0.9f, 1f))
                .setDuration(3000);

        Animator showTextAnimator = createCameraSlideInAnimator();
        Animator hideTextAnimator = createCameraSlideOutAnimator();

        AnimatorSet showSet = new AnimatorSet();
        showSet.playTogether(showHintTapAnimator, showTextAnimator);
        AnimatorSet hideSet = new AnimatorSet();
        hideSet.playTogether(hideHintTapAnimator, hideTextAnimator);

        AnimatorSet showAnimatorSet = new AnimatorSet();
        showAnimatorSet.playTogether(zoomInAnimator, showSet);
        AnimatorSet doubleTapAnimatorSet = new AnimatorSet();
        doubleTapAnimatorSet.playSequentially(doubleTapAnimator, createDelayAnimator(600), hideSet);
        AnimatorSet tripleTapAnimatorSet = new AnimatorSet();
        tripleTapAnimatorSet.playSequentially(createDelayAnimator(300), showHintTripleTapAnimator, tripleTapAnimator, createDelayAnimator(600), hideSet);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(createDelayAnimator(2000), showAnimatorSet, doubleTapAnimatorSet, tripleTapAnimatorSet, createDelayAnimator(300), zoomOutAnimator);
        animatorSet.start();
    }

    /**
     * The false branch hides the sheet instead of collapsing it, which the hideable setting
     * allows.
     */
    private void setSheetExpanded(boolean isExpanded) {
        if (isExpanded) {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Shrinks the hint background to 1dp and returns a scale large enough to cover the screen:
     * four times the longer screen side in pixels. The result is cached, and 0 means it has not
     * been computed yet.
     */
    private float computeHintScale() {
        if (hintScale == 0) {
            cameraHintBackground.getLayoutParams().width = (int) ResolutionUtils.dpToPx(requireContext(), 1);
            cameraHintBackground.getLayoutParams().height = (int) ResolutionUtils.dpToPx(requireContext(), 1);
            DisplayMetrics metrics = ResolutionUtils.getDisplayMetrics(requireContext());
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            int width = Math.max(screenWidth, screenHeight);
            // For example, on a 1080×2400 pixel display the scale is 2400 × 4 = 9600, so the 1dp
            // background grows to 9600dp.
            hintScale = width * 4;
        }

        return hintScale;
    }


    @Override
    public void onDestroyView() {
        // The callback touches view fields such as dimensionToggle, so it is removed before those
        // views go away.
        bottomSheet.removeBottomSheetCallback(sheetCallback);
        if (viewDisposable != null && !viewDisposable.isDisposed()) {
            viewDisposable.dispose();
        }
        // onStart loads a new ad for a new view, and showing it starts a new timer.
        if (adCountDownTimer != null) {
            adCountDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A download still running no longer reports to this screen.
        if (downloadStateHandler != null) {
            downloadStateHandler.unregister(getContext());
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Undoes what onResume set for fullscreen: no-limits layout is cleared, stable layout
        // flags with hidden navigation are set, and from Android P the cutout mode is set to
        // ALWAYS.
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        window.getDecorView().setSystemUiVisibility(visibility);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The native-ad subscription is bound to ON_STOP, so every start loads a fresh ad.
        if (AdConfigHelper.isNewPreviewEnabled()) {
            subscribeToAds();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Window window = getActivity().getWindow();

        Utility.setFullscreenFlags(window);
        Utility.hideSystemBars(window);

        // Paired with the removal in onDestroyView.
        bottomSheet.addBottomSheetCallback(sheetCallback);

        // While the preview is in front, content stays out of the display cutout. onPause switches
        // the mode back to ALWAYS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }

        // These subscriptions end at onPause through scopeProvider. A click that comes while
        // paused is not handled.
        overlayAdapter.getItemClicks().as(AutoDispose.autoDisposable(scopeProvider)).subscribe(overlaySelectConsumer, errorConsumer);
        touchAdapter.getItemClicks().as(AutoDispose.autoDisposable(scopeProvider)).subscribe(touchSelectConsumer, errorConsumer);

        if (touchEventStream != null) {
            // Renderer touch events are moved to the main thread before they reach view code.
            touchEventStream.observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(scopeProvider)).subscribe(touchEventConsumer, errorConsumer);
        }

        // The flag is cleared before the unlock runs, so a single reward is acted on once.
        if (rewardEarned) {
            rewardEarned = false;
            refreshAfterUnlock();
        }
        // Records which screen is showing; the back handler also uses a "wallpaper_preview" value
        // when it shows an interstitial.
        ThemeSettings.setCurrVisibleScreen(getContext(), "wallpaper_preview");
    }

    /**
     * Any earlier timer is cancelled first, so only one is ever pending. When the refresh delay
     * ends, the native ad is reloaded, but only if the loader's count has reached the value from
     * getMinRefreshIntervalSec. The 100 ms ticks do nothing.
     */
    private void startAdTimer(final int adsCount) {
        long timeMs = AdConfigHelper.getRefreshDelayMs();
        if (adCountDownTimer != null) {
            adCountDownTimer.cancel();
        }
        adCountDownTimer = new CountDownTimer(timeMs, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (adsCount >= AdConfigHelper.getMinRefreshIntervalSec()) {
                    MainAdsLoader.getInstance(getContext()).getNativeLoader().reload();
                }
            }
        };
        adCountDownTimer.start();
    }

    private void subscribeToAds() {
        // When the native-ad limit is reached, the ad container is emptied and no load is
        // attempted.
        if (hideAdIfLimitReached()) {
            return;
        }

        if (adDisposable != null && !adDisposable.isDisposed()) {
            adDisposable.dispose();
        }

        // Passing true to loadNativeAd asks for a native ad. The result goes to displayNativeAd
        // and any error is only logged.
        adDisposable = MainAdsLoader.getInstance(requireContext()).getNativeLoader().loadNativeAd(true)
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP))).subscribe(this::displayNativeAd, WallpaperPreviewFragment::logAdError);
    }

    private boolean isAdLimitExceeded() {
        // Counts interstitial impressions in this session against the configured maximum. The back
        // handler uses it to skip the interstitial.
        return ThemeSettings.getInterstImpressionsThisSession(getContext()) >= AdConfigHelper.getMaxAdsCount();
    }


    private void displayNativeAd(NativeAdResult nar) {
        Log.d(LOG_TAG, "displayNative");

        // Error results and results that are not AdMob unified ads leave the container as it was.
        if (nar.isError()) {
            Log.d(LOG_TAG, "displayNative - error. Skipping.");
            return;
        }

        if (nar.isAdmobUnified()) {
            showNativeAd(((NativeAdResultAdmobUnified) nar).nativeAd);
        }
    }

    /**
     * Replaces anything already in the container with the new ad view and starts the refresh timer
     * from the loader's current ad count.
     */
    private void showNativeAd(NativeAd unifiedNativeAd) {
        AdmobNativePresenter nativePresenter = new AdmobNativePresenter(getContext());
        View nativeAdView = nativePresenter.createAdView(unifiedNativeAd, R.layout.admob_native_wallpaper_preview);

        adContainer.removeAllViews();
        adContainer.addView(nativeAdView);
        adContainer.setVisibility(View.VISIBLE);
        int adsCount = MainAdsLoader.getInstance(getContext()).getNativeLoader().getAdCount();
        startAdTimer(adsCount);
    }

    /**
     * The loader's limit is consulted only when native ads are limited in settings. Any exception
     * is logged and treated as not limited. INVISIBLE keeps the container's space in the layout.
     */
    private boolean hideAdIfLimitReached() {
        boolean hiddenAd = false;
        try {
            if (ThemeSettings.isNativeAdLimited(getContext())) {
                hiddenAd = MainAdsLoader.getInstance(requireContext()).getNativeLoader().isLimitReached();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (hiddenAd && adContainer != null) {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.INVISIBLE);
        }
        return hiddenAd;
    }

    private static void logAdError(Throwable throwable) {
        Log.e(LOG_TAG, "loadAndDisplayAd", throwable);
    }

    /**
     * The guard is repeated here because both select methods reach this path. The flag is set
     * before subscribing, so a tap arriving during the download is dropped.
     */
    private void downloadVfxResources(Context context, String vfxName, String vfxType, String vfxResourceUrl) {
        if (downloadInProgress) {
            return;
        }

        downloadInProgress = true;
        WallpaperUtils.downloadVfx(context, vfxName, vfxType, vfxResourceUrl).subscribe(downloadStateConsumer, WallpaperPreviewFragment::logDownloadError);
    }

    private static void logDownloadError(Throwable throwable) {
        Log.e(LOG_TAG, "downloadVfxResources", throwable);
    }

    private void onBackClicked(View v) {
        // Going through the activity's back dispatch lets the interstitial callback registered in
        // onViewCreated handle this button too.
        requireActivity().onBackPressed();
    }

    private void onApplyClicked(Object ignored) {
        onApplyWallpaper();
    }

    private void onApplyTopClicked(Object ignored) {
        onApplyWallpaper();
    }

    private void onVfxToggleClicked(View v) {
        toggleVfxSheet();
    }

    private void onOverlayHeaderClicked(View v) {
        toggleOverlayPanel();
    }

    private void onTouchHeaderClicked(View v) {
        toggleTouchPanel();
    }

    private void onOverlayTabClicked(View v) {
        toggleOverlayPanel();
    }

    private void onTouchTabClicked(View v) {
        toggleTouchPanel();
    }

    private void clearTabSelection() {
        // Resetting to -1 first makes the toggle always open the overlay tab. With selectedTab at
        // 0, the toggle would otherwise close the sheet.
        selectedTab = -1;
        toggleOverlayPanel();
    }

    private final Observer<RewardItem> rewardEarnedObserver = item -> onRewardEarned(item);

    private void onRewardEarned(RewardItem item) {
        // Only records the reward. onResume runs the unlock later.
        rewardEarned = true;
    }

    private void dismissUnlockVideoDialog() {
        // Finds the dialog by the tag used in showUnlockVideoDialog. Nothing happens if it is
        // already gone.
        Fragment f = getChildFragmentManager().findFragmentByTag("UnlockWithVideoDialog");
        if (f instanceof UnlockWithVideoDialog) {
            UnlockWithVideoDialog dialog = (UnlockWithVideoDialog) f;
            dialog.dismiss();
        }
    }

    private final Observer<AdStatus> adStatusObserver = adStatus -> onAdStatusChanged(adStatus);

    /**
     * READY closes the prompt and plays the video, and the reward later comes through
     * rewardEarnedObserver. ERROR closes the prompt and unlocks right away. Other statuses are
     * ignored.
     */
    private void onAdStatusChanged(AdStatus adStatus) {
        switch (adStatus) {
            case READY:
                dismissUnlockVideoDialog();
                rewardedLoader.show(getActivity());
                break;

            case ERROR:
                dismissUnlockVideoDialog();
                refreshAfterUnlock();
                break;
        }
    }

    private String pendingEffectTitle;

    private void onRewardedVideoCompleted(String effectTitle) {
        // The unlock is stored first, so the select methods below see the effect as unlocked and
        // move on to the download or apply step.
        VfxUnlockable.unlock(requireContext(), effectTitle);

        // Index 0 is "no effect", so only real effects are refreshed. For example, with overlay 4
        // locked and touch 2 selected, overlay 4 is unlocked and selected, and touch 2 is
        // re-accepted but returns early because it is already selected.
        if (pendingOverlayIndex > 0) {
            overlayItems.get(pendingOverlayIndex).locked = false;
            overlayAdapter.notifyItemChanged(pendingOverlayIndex);
            try {
                // update overlay now
                overlaySelectConsumer.accept(pendingOverlayIndex);
            } catch (Exception e) {
                Log.e(LOG_TAG, "onRewardedVideoCompleted", e);
            }
        }

        if (pendingTouchIndex > 0) {
            touchItems.get(pendingTouchIndex).locked = false;
            touchAdapter.notifyItemChanged(pendingTouchIndex);
            try {
                // update touch now
                touchSelectConsumer.accept(pendingTouchIndex);
            } catch (Exception e) {
                Log.e(LOG_TAG, "onRewardedVideoCompleted", e);
            }
        }
    }

    /**
     * A null config hides the sheet and the switcher. Otherwise the selection is loaded before the
     * items are built, because buildVfxItems marks items as selected from overlaySelected and
     * touchSelected.
     */
    private void applyServerConfig(VfxServerConfig config) {
        if (config == null) {
            vfxBottomSheet.setVisibility(View.GONE);
            effectsSwitcher.setVisibility(View.GONE);
            return;
        }
        vfxBottomSheet.setVisibility(View.VISIBLE);
        effectsSwitcher.setVisibility(View.VISIBLE);

        overlayEffects = config.getOverlayVfxEffects();
        // After this, index 0 of each list is always the "no effect" entry, and the isNone check
        // keeps it from being added twice. An empty list gets just that entry.
        if (overlayEffects.isEmpty() || !overlayEffects.get(0).isNone()) {
            overlayEffects.add(0, VfxServerEffect.NONE());
        }

        touchEffects = config.getTouchVfxEffects();
        if (touchEffects.isEmpty() || !touchEffects.get(0).isNone()) {
            touchEffects.add(0, VfxServerEffect.NONE());
        }

        loadSavedSelection();
        buildVfxItems();

        overlayAdapter.setItems(overlayItems);
        touchAdapter.setItems(touchItems);

        // open the overlay tab once the lists are filled
        Handler handler = new Handler(Looper.getMainLooper());
        // One second after the lists are filled, the overlay tab is opened.
        handler.postDelayed(() -> clearTabSelection(), 1000);

    }

    /**
     * Reads the selection saved by saveSelectedVfx for this package. A stored "none" or a missing
     * entry leaves the index unchanged and the status icon untinted.
     */
    private void loadSavedSelection() {
        String savedConfigPath = getSavedConfigPath();
        VfxConfigFile vfxConfig = VfxConfigFile.load(savedConfigPath);
        if (vfxConfig.hasOverlayVfx() && !vfxConfig.overlayVfx.equals("none")) {
            overlaySelected = VfxLibrary.indexOfTitle(overlayEffects, vfxConfig.overlayVfx);
            setOverlayHighlight(true);
        }
        if (vfxConfig.hasTouchVfx() && !vfxConfig.touchVfx.equals("none")) {
            touchSelected = VfxLibrary.indexOfTitle(touchEffects, vfxConfig.touchVfx);
            setTouchHighlight(true);
        }
    }

    private void setupRecyclerViews(View view) {
        // The grid is six columns with 5dp spacing. One decoration object is shared by both
        // recyclers.
        int spacing = (int) ResolutionUtils.dpToPx(getContext(), 5);

        VfxMarginItemDecoration decoration = new VfxMarginItemDecoration(spacing, 6);

        overlayRecycler = view.findViewById(R.id.rvOverlayVFX);
        touchRecycler = view.findViewById(R.id.rvTouchVFX);

        Context context = getContext();

        GridLayoutManager overlayManager = new GridLayoutManager(
                context,
                6,
                RecyclerView.VERTICAL,
                false
        );

        GridLayoutManager touchManager = new GridLayoutManager(
                context,
                6,
                RecyclerView.VERTICAL,
                false
        );

        overlayRecycler.setLayoutManager(overlayManager);
        touchRecycler.setLayoutManager(touchManager);

        overlayRecycler.addItemDecoration(decoration);
        touchRecycler.addItemDecoration(decoration);

        overlayAdapter = new WallpaperPreviewVfxAdapter(context, overlayItems);
        touchAdapter = new WallpaperPreviewVfxAdapter(context, touchItems);

        // These listeners replace the header listeners set in onViewCreated and toggle the same
        // panels.
        overlayButton.setOnClickListener(this::onOverlayTabClicked);
        touchButton.setOnClickListener(this::onTouchTabClicked);

        overlayRecycler.setAdapter(overlayAdapter);
        touchRecycler.setAdapter(touchAdapter);
    }

    private String getSavedConfigPath() {
        // Uses the same downloadedThemes directory that startDownload passes as the download
        // target, with a path named after the package.
        File appsDir = WallpaperDiskManager.getAppsDir(requireContext(), "downloadedThemes/");
        return new File(appsDir, packageName).getAbsolutePath();
    }

    /**
     * A green tint means an overlay effect is active and grey means none is. The setTouchHighlight
     * method below works the same way for the touch status icon.
     */
    private void setOverlayHighlight(boolean active) {
        int color;


        if (active) {
            color = ContextCompat.getColor(
                    requireContext(),
                    R.color.publish_light_green
            );
        } else {
            color = ContextCompat.getColor(
                    requireContext(),
                    R.color.grey_800
            );
        }

        ImageViewCompat.setImageTintList(
                overlayStatus,
                ColorStateList.valueOf(color)
        );
    }

    private void setTouchHighlight(boolean active) {
        int color;


        if (active) {
            color = ContextCompat.getColor(
                    requireContext(),
                    R.color.publish_light_green
            );
        } else {
            color = ContextCompat.getColor(
                    requireContext(),
                    R.color.grey_800
            );
        }

        ImageViewCompat.setImageTintList(
                touchStatus,
                ColorStateList.valueOf(color)
        );
    }


    /**
     * "No effect" sends the empty particle. Any other effect reads its particle config from the
     * files downloaded under its title.
     */
    private void applyOverlayEffect(VfxServerEffect effect) {
        VfxParticle particles = VfxParticle.EMPTY;

        if (!effect.isNone()) {
            particles =
                    VfxParticleConfigFile.readVfxParticleConfig(
                            requireContext(),
                            effect.getTitle(),
                            "overlay"
                    );
        }

        applyBackgroundParticle(particles);
    }

    private void applyTouchEffect(VfxServerEffect effect) {
        VfxParticle particles =
                VfxParticle.EMPTY;

        if (!effect.isNone()) {
            particles = VfxParticleConfigFile.readVfxParticleConfig(
                    requireContext(),
                    effect.getTitle(),
                    "touch"
            );
        }

        loadTouchParticle(particles);
    }

    private void loadTouchParticle(VfxParticle particle) {
        // Runs the asynchronous commit from setupWallpaperPreview now, so the renderer can be
        // found by its tag if it was just added.
        getChildFragmentManager().executePendingTransactions();

        Fragment fragment =
                getChildFragmentManager()
                        .findFragmentByTag("LibgdxNestableFragment");

        // The status icon follows whether the particle has a name, not which list item is
        // selected.
        setTouchHighlight(!particle.name.equals(""));

        // With no renderer, for example when the reflective creation failed, only the status tint
        // changes.
        if (fragment instanceof LibgdxNestableFragment) {
            ((LibgdxNestableFragment) fragment)
                    .loadTouchParticle(particle);
        }
    }

    private void applyBackgroundParticle(VfxParticle particle) {
        getChildFragmentManager().executePendingTransactions();

        Fragment fragment =
                getChildFragmentManager()
                        .findFragmentByTag("LibgdxNestableFragment");

        setOverlayHighlight(!particle.name.equals(""));

        if (fragment instanceof LibgdxNestableFragment) {
            ((LibgdxNestableFragment) fragment)
                    .loadBackgroundParticles(particle);
        }
    }

    private void hideUnusedViews(View view) {
        View nextParticleBgBtn =
                view.findViewById(R.id.wp_preview_next_particle_bg);

        View nextParticleTouchBtn =
                view.findViewById(R.id.wp_preview_next_particle_touch);

        View loadBgParticleBtn =
                view.findViewById(R.id.wp_preview_load_bg_particle);

        View loadTouchParticleBtn =
                view.findViewById(R.id.wp_preview_load_touch_particle);

        View deleteVfxDirBtn =
                view.findViewById(R.id.wp_preview_delete_vfx_dir);

        // These five views from the layout are always hidden on this screen.
        loadBgParticleBtn.setVisibility(View.GONE);
        loadTouchParticleBtn.setVisibility(View.GONE);
        nextParticleBgBtn.setVisibility(View.GONE);
        nextParticleTouchBtn.setVisibility(View.GONE);
        deleteVfxDirBtn.setVisibility(View.GONE);
    }

    private View effectsSwitcher;

    /**
     * Any state other than expanded, whether hidden, collapsed or settling, leads to expanding.
     */
    private void toggleVfxSheet() {
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private View vfxBottomSheet;

    /**
     * Tapping the open overlay tab again hides the sheet and clears the choice. Otherwise the
     * overlay tab is selected, its grid is shown in place of the touch grid, and the sheet
     * expands.
     */
    private void toggleOverlayPanel() {
        if (selectedTab == 0) {
            overlayButton.setBackgroundColor(unselectedColor);
            touchButton.setBackgroundColor(unselectedColor);
            selectedTab = -1;
            setSheetExpanded(false);
        } else {
            selectedTab = 0;
            overlayButton.setBackgroundColor(selectedColor);
            touchButton.setBackgroundColor(unselectedColor);

            overlayRecycler.setVisibility(View.VISIBLE);
            touchRecycler.setVisibility(View.GONE);

            if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * Runs when the sheet is hidden. selectedTab keeps its value.
     */
    private void resetPanelColors() {
        overlayButton.setBackgroundColor(unselectedColor);
        touchButton.setBackgroundColor(unselectedColor);
    }

    private void toggleTouchPanel() {
        if (selectedTab == 1) {
            overlayButton.setBackgroundColor(unselectedColor);
            touchButton.setBackgroundColor(unselectedColor);
            selectedTab = -1;
            setSheetExpanded(false);
        } else {
            selectedTab = 1;
            overlayButton.setBackgroundColor(unselectedColor);
            touchButton.setBackgroundColor(selectedColor);

            overlayRecycler.setVisibility(View.GONE);
            touchRecycler.setVisibility(View.VISIBLE);

            if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * Builds new item lists in effect order. Lock state is read once here, so
     * onRewardedVideoCompleted must update item.locked itself after an unlock.
     */
    private void buildVfxItems() {
        Context context = requireContext();

        overlayItems = new ArrayList<>();
        int index = -1;
        for (VfxServerEffect serverEffect : overlayEffects) {
            index += 1;
            VfxItem i =
                    new VfxItem();

            i.selected = (overlaySelected == index);
            i.locked = VfxUnlockable.isLocked(context, serverEffect);
            i.iconUrl = serverEffect.getVfxIconUrl(getContext());
            i.none = serverEffect.isNone();
            i.effect = serverEffect;
            overlayItems.add(i);
        }

        touchItems = new ArrayList<>();
        index = -1;
        for (VfxServerEffect serverEffect : touchEffects) {
            index += 1;
            VfxItem i =
                    new VfxItem();

            i.selected = (touchSelected == index);
            i.locked = VfxUnlockable.isLocked(context, serverEffect);
            i.iconUrl = serverEffect.getVfxIconUrl(getContext());
            i.none = serverEffect.isNone();
            i.effect = serverEffect;
            touchItems.add(i);
        }
    }

    /**
     * Both lists are filled only after applyServerConfig has run. Before that, or for wallpaper
     * types that never observe the config, nothing is saved.
     */
    private void saveSelectedVfx() {
        if (overlayEffects.isEmpty() || touchEffects.isEmpty()) {
            return;
        }

        VfxServerEffect overlayEffect =
                overlayEffects.get(overlaySelected);

        VfxServerEffect touchEffect =
                touchEffects.get(touchSelected);

        VfxConfigFile vfxConfig = new VfxConfigFile();
        vfxConfig.overlayVfx = overlayEffect.getTitle();
        vfxConfig.touchVfx = touchEffect.getTitle();
        vfxConfig.save(getSavedConfigPath());
    }

    /**
     * The selection is saved before any dialog opens. Analytics fall back to "none" when an index
     * is past the end of its list.
     */
    private void onApplyWallpaper() {
        saveSelectedVfx();
        String overlayVfx = "none";
        if (overlayEffects != null && overlaySelected < overlayEffects.size()) {
            overlayVfx = overlayEffects.get(overlaySelected).getTitle();
        }
        String touchVfx = "none";
        if (touchEffects != null && touchSelected < touchEffects.size()) {
            touchVfx = touchEffects.get(touchSelected).getTitle();
        }
        firebaseEventsHelper.logVfxApplied(overlayVfx, touchVfx);
        // Three outcomes are possible: the unlock sheet when unlocking is enabled and this
        // wallpaper is still locked, otherwise the apply sheet if it is configured, otherwise an
        // apply event posted on the global bus.
        if (AdConfigHelper.isWallpaperUnlockEnabled() && !ThemeSettings.isLwUnlocked(getContext(), packageName)) {
            UnlockWallpaperBSD unlockBsd = UnlockWallpaperBSD.newInstance(packageName);
            unlockBsd.show(getChildFragmentManager(), "UnlockWallpaperBSD");
        } else if (AdConfigHelper.showApplyWallpaperDialog()) {
            ApplyWallpaperBSD bsd = ApplyWallpaperBSD.newInstance(packageName);
            bsd.show(getParentFragmentManager(), "ApplyLwBSD");
        } else {
            GlobalEventBus.getInstance().post(new OnApplyPackage(packageName));
        }
    }

    // the libgdx preview is looked up by class name
    private static LibgdxNestableFragment createLibgdxPreviewFragment(String packageName) {
        // Returns null when the class cannot be found or created, or when the instance is not a
        // LibgdxNestableFragment. Reflection failures are logged, and any other exception goes to
        // FirebaseHelper.
        try {
            Object obj = Class.forName("com.privolor.livewallpaper.libgdx.LibgdxPreviewFragment").newInstance();
            if (obj instanceof Fragment) {
                Fragment fragment = (Fragment) obj;
                Bundle args = new Bundle();
                args.putString(ARG_WALLPAPER_PACKAGENAME, packageName);
                fragment.setArguments(args);
                if (fragment instanceof LibgdxNestableFragment) {
                    return (LibgdxNestableFragment) fragment;
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException | java.lang.InstantiationException ex) {
            Log.e(LOG_TAG, "createLibgdxPreviewFragment", ex);
        } catch (Exception ex) {
            FirebaseHelper.logException(ex);
        }

        return null;
    }

    private void startDownload(Bundle savedInstanceState, String packageName, String previewDownloadLink) {
        // The handler is created once and reused. It is unregistered on success, on error, and in
        // onDestroy.
        if (downloadStateHandler == null) {
            downloadStateHandler = new DownloadPackageService
                    .DownloadStateHandler(
                    getContext(), packageName, new IOnResult<Bundle>() {
                @Override
                public void finish(Bundle bundle) {
                    String packageStatus = bundle.getString("package_status");
                    // The status strings arrive in a Bundle. Only zip_success, the error states
                    // and progress change the UI; download_success and download_started are only
                    // logged.
                    switch (packageStatus) {
                        case "download_success":
                            Log.d(LOG_TAG, "mDownloadStateHandler - SUCCESS_DL");
                            break;

                        case "download_started":
                            Log.d(LOG_TAG, "mDownloadStateHandler - STARTED");
                            break;

                        case "zip_success":
                            GlobalEventBus.getInstance().post(new NewThemeDownloaded(WallpaperPreviewFragment.this.packageName));
                            // The unzip can finish after the user has left. In that case the event
                            // is still posted, but the preview is not built.
                            if (getContext() != null && isAdded()) {
                                WallpapersRepository.get().fetchInstalledApps("Wallpaper Preview");
                                LiveWallpaper appToSet = AppManagerWallpapers.getInstance(getContext()).getAppByPackageName(WallpaperPreviewFragment.this.packageName);
                                GlobalEventBus.getInstance().post(new DialogDissmisedEvent(true, packageName));
                                downloadPercentage.setText("100%");
                                setupWallpaperPreview(savedInstanceState, appToSet);

                                Handler handler = new Handler(Looper.getMainLooper());
                                // The 100% label stays visible for one second before the progress
                                // views and placeholder are hidden.
                                handler.postDelayed(() -> hideDownloadViews(), 1000);

                                downloadStateHandler.unregister(getContext());
                            } else {
                                Log.d(LOG_TAG, "fragment not added anymore when download finished");
                                return;
                            }
                            break;

                        case "download_error":
                        case "no_download":
                            // On failure, the handler is unregistered and the dismiss event
                            // carries false. The progress views stay on screen.
                            downloadStateHandler.unregister(getContext());
                            GlobalEventBus.getInstance().post(new DialogDissmisedEvent(false, packageName));
                            break;

                        case "download_progress":
                            int progress = bundle.getInt("package_progress");
                            if (getContext() != null && isAdded()) {
                                downloadPercentage.setText(progress + "%");
                                int labelRes = R.string.downloading_config;
                                // The label follows the percentage: under 20 shows the config
                                // step, 20 to 49 resources, 50 to 74 3D objects, and 75 or more
                                // the start step. For example, 60% shows the 3D objects label.
                                if (progress >= 20 && progress < 50) {
                                    labelRes = R.string.downloading_resources;
                                } else if (progress >= 50 && progress < 75) {
                                    labelRes = R.string.getting_3d_objects;
                                } else if (progress >= 75) {
                                    labelRes = R.string.starting_wallpaper;
                                }
                                downloadLabel.setText(getString(labelRes));
                            } else {
                                Log.d(LOG_TAG, "fragment not added anymore when download progressed");
                                return;
                            }
                            break;
                    }
                }

                private void hideDownloadViews() {
                    downloadContainer.setVisibility(View.GONE);
                    previewImage.setVisibility(View.GONE);
                }
            }
            );
        }
        // A non-empty link is used as the full download URL. Otherwise the base URL plus "res/" is
        // used together with the package name.
        if (StringUtils.isNotEmpty(previewDownloadLink)) {
            DownloadPackageService.doStartDownloadWithFullUrl(
                    getContext(),
                    packageName,
                    previewDownloadLink,
                    WallpaperDiskManager.getAppsDir(getContext(), "downloadedThemes/").getAbsolutePath(),
                    null
            );
        } else {
            DownloadPackageService.doStartDownload(getContext(), packageName, AppSettings.getBaseUrl() + "res/",
                    WallpaperDiskManager.getAppsDir(getContext(), "downloadedThemes/").getAbsolutePath(), null);
        }
    }

    /**
     * Kept so onDestroy can unregister it while a package download is still running.
     */
    private DownloadPackageService.DownloadStateHandler downloadStateHandler;

    private static void logThrowable(Throwable throwable) {
        Log.e(LOG_TAG, "throwableConsumer", throwable);
    }
}
