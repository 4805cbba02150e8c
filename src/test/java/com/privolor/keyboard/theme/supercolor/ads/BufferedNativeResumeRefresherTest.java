/*
 * Checks BufferedNativeResumeRefresher under Robolectric. It covers when shouldDefer holds,
 * depending on the app-open cooldown, and what loadOnResume emits with no pending ad, with the
 * first flag false, with a pending ad, when the SDK fails, and after clear.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;

import io.reactivex.observers.TestObserver;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BufferedNativeResumeRefresherTest {

    @Before
    public void resetAppOpenState() throws Exception {
        // App-open state is static and shared between tests, so each test starts from the reset
        // state that OnResumeAppOpenTest provides.
        OnResumeAppOpenTest.resetAppOpenState();
    }

    @After
    public void reopenAdsGate() {
        OnResumeAppOpenController.clearCooldown();
        AdsSdkManager.setInitialized(true);
    }

    @Test
    public void firstResumeRefreshesAndLaterOnesWaitUnlessTheAppOpenPathIsBlocked() {
        BufferedNativeResumeRefresher refresher = new BufferedNativeResumeRefresher();
        // Traced: a new refresher does not defer on its first call, then defers. A long app-open
        // cooldown lifts the deferral, and clearing the cooldown brings it back.
        assertFalse(refresher.shouldDefer());
        assertTrue(refresher.shouldDefer());
        OnResumeAppOpenController.startLongCooldown();
        assertFalse(refresher.shouldDefer());
        OnResumeAppOpenController.clearCooldown();
        assertTrue(refresher.shouldDefer());
    }

    @Test
    public void loadsOnResumeOnlyWhenResumedWithAShownAdAndHandsOnOnlyLoadedAds() {
        AdmobNativeBufferedLoader loader =
                MainAdsLoader.getInstance(RuntimeEnvironment.getApplication()).getNativeLoader();
        BufferedNativeResumeRefresher refresher = new BufferedNativeResumeRefresher();
        // With no pending ad, nothing loads even with both flags true: the stream completes with
        // no value.
        refresher.loadOnResume(loader, true, true).test().assertComplete().assertNoValues();

        NativeAdResultAdmobUnified shown = new NativeAdResultAdmobUnified(new NativeAd());
        refresher.setPendingAd(shown);
        assertTrue(refresher.hasReadyAd());
        // With the first flag false, nothing loads even though an ad is ready.
        refresher.loadOnResume(loader, false, true).test().assertComplete().assertNoValues();
        TestObserver<NativeAdResultAdmobUnified> fresh = refresher.loadOnResume(loader, true, true).test();
        // The loaded value arrives only after the main looper is idled.
        shadowOf(getMainLooper()).idle();
        fresh.assertValueCount(1);
        // The emitted ad is a newly loaded one, not the pending ad handed back.
        assertNotSame(shown, fresh.values().get(0));

        // A failed load is no ad to show.
        AdsSdkManager.setInitialized(false);
        TestObserver<NativeAdResultAdmobUnified> failed = refresher.loadOnResume(loader, true, true).test();
        shadowOf(getMainLooper()).idle();
        // The failure shows as no value and no error, so subscribers are never sent an error.
        failed.assertNoValues().assertNoErrors();

        // After clear there is no ready ad, so a resume loads nothing again.
        refresher.clear();
        assertFalse(refresher.hasReadyAd());
        refresher.loadOnResume(loader, true, true).test().assertComplete().assertNoValues();
    }
}
