package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.AdmobRewardedLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.livewallpaper.events.OnApplyPackage;

/**
 * Unlocks a wallpaper with a rewarded video: Watch loads and shows the ad (a failed load unlocks
 * at once); after the reward the preview calls unlockAndRefresh, and the button turns to Apply,
 * which posts OnApplyPackage.
 */
public class UnlockWallpaperBSD extends BottomSheetDialogFragment {

    private static final String ARG_PACKAGE = "arg_package";

    private String packageName;
    private TextView message;
    private TextView button;
    private AdmobRewardedLoader rewardedLoader;

    private final Observer<AdStatus> adStatusObserver = status -> {
        if (status == AdStatus.READY) {
            rewardedLoader.show(requireActivity());
        } else if (status == AdStatus.ERROR) {
            unlockAndRefresh();
        }
    };

    public static UnlockWallpaperBSD newInstance(String packageName) {
        Bundle args = new Bundle();
        args.putString(ARG_PACKAGE, packageName);
        UnlockWallpaperBSD bsd = new UnlockWallpaperBSD();
        bsd.setArguments(args);
        return bsd;
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bsd_wallpaper_action, container, false);
        packageName = requireArguments().getString(ARG_PACKAGE);
        rewardedLoader = MainAdsLoader.getInstance(requireContext()).getRewardedLoader();
        message = view.findViewById(R.id.bsd_wallpaper_message);
        button = view.findViewById(R.id.bsd_wallpaper_button);
        refresh();
        return view;
    }

    private void refresh() {
        boolean unlocked = ThemeSettings.isLwUnlocked(requireContext(), packageName);
        message.setText(unlocked ? R.string.lw_unlocked : R.string.lw_watch_video_to_unlock);
        button.setText(unlocked ? R.string.lw_apply : R.string.lw_watch_video);
        button.setOnClickListener(unlocked ? v -> {
            GlobalEventBus.getInstance().post(new OnApplyPackage(packageName));
            dismiss();
        } : v -> {
            // load() sets its status first, so the observer sees this load's status, not an old one.
            rewardedLoader.getAdStatus().removeObserver(adStatusObserver);
            rewardedLoader.load();
            rewardedLoader.getAdStatus().observe(getViewLifecycleOwner(), adStatusObserver);
        });
    }

    /** After the reward: unlocks the wallpaper and turns the button to Apply. */
    public void unlockAndRefresh() {
        ThemeSettings.unlockLw(requireContext(), packageName);
        refresh();
    }
}
