/*
 * Loads one rewarded ad at a time and shows it once, reporting its stages through the adStatus
 * LiveData and each earned reward through reward. load sets LOADING, then READY or ERROR; the
 * event callback sets OPENED and CLOSED and tells FullscreenAdState. Every update uses setValue,
 * which LiveData allows only on the main thread, so these methods and callbacks must run there.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentEventCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;

import timber.log.Timber;

/**
 * Loads and shows one rewarded ad at a time. Its stages go to getAdStatus, and the reward, earned
 * when the shown ad completes, to getReward.
 */
public class AdmobRewardedLoader {

    private final String adUnitId;
    private final MutableLiveData<AdStatus> adStatus = new MutableLiveData<>(AdStatus.CREATED);
    /**
     * Counts the rewards this loader has handed out over its life; the reward LiveData compares it
     * with the count taken when an observer registers.
     */
    private int rewardsEarned = 0;
    /**
     * A reward goes only to observers that were there when it was earned, so a screen opened
     * later does not take an old reward for its own.
     */
    private final MutableLiveData<RewardItem> reward = new MutableLiveData<RewardItem>() {
        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super RewardItem> observer) {
            // Example: a screen observes when rewardsEarned is 2; LiveData at once redelivers the
            // last reward, but 2 > 2 is false, so it is dropped; after the next reward the count
            // is 3 and the item passes.
            final int earnedBefore = rewardsEarned;
            super.observe(owner, item -> {
                if (rewardsEarned > earnedBefore) observer.onChanged(item);
            });
        }
    };
    private RewardedAd rewardedAd;

    private final FullScreenContentEventCallback eventCallback = new FullScreenContentEventCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            FullscreenAdState.markShowing();
            adStatus.setValue(AdStatus.OPENED);
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            FullscreenAdState.markDismissed();
            adStatus.setValue(AdStatus.CLOSED);
        }
    };

    public AdmobRewardedLoader(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void load() {
        // When the SDK is not ready, the status goes straight to ERROR without a request, so
        // observers see a failure instead of staying at CREATED.
        if (!AdsSdkManager.isReadyToLoad("AdmobRewardedLoader")) {
            adStatus.setValue(AdStatus.ERROR);
            return;
        }
        adStatus.setValue(AdStatus.LOADING);
        RewardedAd.load(new AdRequest.Builder(adUnitId).build(), new AdLoadCallback<RewardedAd>() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                // The event callback is attached before READY is posted, so an observer that shows
                // the ad on READY already has its showing and dismissal reported.
                rewardedAd = ad;
                ad.setAdEventCallback(eventCallback);
                adStatus.setValue(AdStatus.READY);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Timber.d("rewarded onAdFailedToLoad() - errorCode " + error.getCode().ordinal());
                adStatus.setValue(AdStatus.ERROR);
            }
        });
    }

    public boolean isLoaded() {
        return rewardedAd != null;
    }

    /**
     * Reads only the status, so once a load ends it is false again whether the ad arrived or
     * failed.
     */
    public boolean isLoading() {
        return adStatus.getValue() == AdStatus.LOADING;
    }

    /**
     * The ad is used once: it is dropped as it is shown.
     */
    public void show(Activity activity) {
        if (rewardedAd == null) return;
        RewardedAd ad = rewardedAd;
        rewardedAd = null;
        // The lambda runs when the user earns the reward; rewardsEarned is raised before setValue
        // so the filtering observers already see the new count when the item reaches them.
        ad.show(activity, item -> {
            rewardsEarned++;
            reward.setValue(item);
        });
    }

    public LiveData<AdStatus> getAdStatus() {
        return adStatus;
    }

    public LiveData<RewardItem> getReward() {
        return reward;
    }
}
