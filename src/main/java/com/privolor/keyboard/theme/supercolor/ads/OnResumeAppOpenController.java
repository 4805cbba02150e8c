/*
 * Decides whether to show the on-resume app-open ad when an activity comes back, and runs that
 * flow. If the ad is loaded it is shown at once. Otherwise a loading dialog goes up, a load
 * starts, and the ad is shown if READY arrives. Flow state lives in static volatile fields shared
 * across activities: flowActive, adOpened and loadRequested describe the current flow, while
 * nextAllowedMillis and suppressUntilMillis are deadlines checked by isOnResumeBlocked. beginFlow
 * and endFlow must bracket every attempt, because only endFlow resets the flow flags.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Activity;
import android.os.SystemClock;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.TimeUnit;

public final class OnResumeAppOpenController {

    private static final long LONG_COOLDOWN_MILLIS =
            TimeUnit.SECONDS.toMillis(60);
    /**
     * Marks that a cooldown was started and not yet consumed by applyShortCooldown.
     * isOnResumeBlocked reads only the deadline, never this flag.
     */
    private static volatile boolean suppressed = false;
    private static volatile long suppressUntilMillis = 0L;
    /**
     * blocked stops tryShowOnResume outright. Once allowOnResume has set allowed, blockOnResume
     * can no longer set blocked for the rest of the process.
     */
    private static volatile boolean blocked = false;
    private static volatile boolean allowed = false;
    private static volatile long nextAllowedMillis = 0L;
    private static volatile boolean flowActive = false;
    private static volatile boolean adOpened = false;
    private static volatile boolean loadRequested = false;
    /**
     * Shared across flows for the subscription made by subscribeToAdStatus, unlike the per-attempt
     * localDisposables created in tryShowOnResume.
     */
    private static final CompositeDisposable disposables =
            new CompositeDisposable();

    // Blocked while a fullscreen ad is up, during any cooldown, or while an opened ad's flow requested a load.
    public static boolean isOnResumeBlocked() {
        if (FullscreenAdState.isSuppressed()) return true;
        final long now = SystemClock.elapsedRealtime();
        return now < nextAllowedMillis
                || now < suppressUntilMillis
                || (flowActive && adOpened && loadRequested);
    }

    public static void clearCooldown() {
        suppressed = false;
        suppressUntilMillis = 0L;
    }

    public static void startLongCooldown() {
        suppressed = true;
        suppressUntilMillis = SystemClock.elapsedRealtime()
                + LONG_COOLDOWN_MILLIS;
    }

    public static void startShortCooldown() {
        suppressed = true;
        suppressUntilMillis = SystemClock.elapsedRealtime() + 1500L;
    }

    /**
     * If a cooldown was flagged or is still running, its deadline is replaced by 1500 ms from now.
     * This can shorten a 60 s cooldown to 1.5 s, or revive an expired one that is still flagged.
     * suppressed is cleared either way, so a later call only refreshes a deadline that has not yet
     * passed.
     */
    public static void applyShortCooldown() {
        if (suppressed
                || SystemClock.elapsedRealtime()
                < suppressUntilMillis) {
            suppressUntilMillis = SystemClock.elapsedRealtime() + 1500L;
        }
        suppressed = false;
    }

    public static void blockOnResume() {
        if (!allowed) blocked = true;
    }

    public static void allowOnResume() {
        blocked = false;
        allowed = true;
    }

    public static void markLoadRequested() {
        // Ignored outside a flow, so a load requested while no app-open flow is running never
        // blocks later resumes.
        if (flowActive) loadRequested = true;
    }

    public static void tryShowOnResume(Activity activity) {
        if (blocked) return;
        if (FullscreenAdState.isFullscreenShowing()) return;
        if (activity == null
                || activity.isFinishing()
                || activity.isDestroyed()) return;
        String adUnitId = activity.getString(R.string.admob_app_open_onresume);
        if (StringUtils.isEmpty(adUnitId)) return;
        if (!AdConfigHelper.isOnResumeAppOpenEnabled()) return;
        AdmobAppOpenLoader loader =
                MainAdsLoader.getInstance(activity).getOnResumeAppOpenLoader();
        // The flow starts and the status subscription is in place before show, so the OPENED and
        // CLOSED stages from the ad's callbacks reach onAdStatusChanged.
        if (loader.isLoaded()) {
            beginFlow();
            subscribeToAdStatus(loader);
            loader.show(activity);
            return;
        }
        beginFlow();
        OnResumeAppOpenLoadingDialog loadingDialog =
                new OnResumeAppOpenLoadingDialog(activity);
        try {
            // If showing the dialog throws, the flow begun above is ended without a cooldown and
            // no load is started.
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            endFlow(false);
            return;
        }
        // Per-attempt subscriptions, which the dialog's dismiss listener clears however the
        // dialog is closed.
        CompositeDisposable localDisposables =
                new CompositeDisposable();
        loadingDialog.setOnDismissListener(dialog ->
                localDisposables.clear());
        loader.loadAd();
        subscribeToAdStatus(loader);
        // Wait for the load result (at most 5 s) but keep the loading screen up for at least 3 s.
        localDisposables.add(
                Single.zip(
                        loader.getStatusStream()
                                .filter(adStatus ->
                                        isReadyOrError(adStatus))
                                .firstOrError()
                                .timeout(5L, TimeUnit.SECONDS,
                                        Single.just(
                                                AdStatus.ERROR)),
                        Single.timer(3L, TimeUnit.SECONDS),
                        (adStatus, tick) ->
                                adStatus)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(adStatus ->
                                        onLoaderStatus(activity,
                                                loadingDialog,
                                                localDisposables,
                                                loader, adStatus),
                                throwable ->
                                        handleLoadingError(
                                                loadingDialog,
                                                throwable)));
    }

    private static void subscribeToAdStatus(
            AdmobAppOpenLoader loader) {
        disposables.add(
                loader.getStatusStream()
                        .observeOn(AndroidSchedulers.mainThread())
                        .filter(status ->
                                isTerminalStatus(status))
                        .subscribe(
                                status -> onAdStatusChanged(
                                        status),
                                error -> onStatusError(
                                        error)));
    }

    /**
     * READY and LOADING do not affect the flow. OPENED records that the ad showed, and CLOSED or
     * ERROR end the flow.
     */
    private static boolean isTerminalStatus(
            AdStatus status) {
        return status == AdStatus.OPENED
                || status == AdStatus.CLOSED
                || status == AdStatus.ERROR;
    }

    private static void onAdStatusChanged(
            AdStatus status) {
        if (status == AdStatus.OPENED) {
            adOpened = true;
        } else {
            // The 1500 ms cooldown applies only if the ad opened in this flow, so a failed load
            // leaves later resumes unblocked.
            endFlow(adOpened);
        }
    }

    private static void onStatusError(Throwable error) {
        endFlow(false);
    }

    private static void beginFlow() {
        // Also zeroes nextAllowedMillis, so starting a new flow lifts the cooldown left by the
        // previous endFlow.
        disposables.clear();
        flowActive = true;
        adOpened = false;
        loadRequested = false;
        nextAllowedMillis = 0L;
    }

    private static void endFlow(boolean applyCooldown) {
        // An ad that opened and then closed blocks resumes for the next 1500 ms.
        nextAllowedMillis = applyCooldown
                ? SystemClock.elapsedRealtime() + 1500L
                : 0L;
        flowActive = false;
        adOpened = false;
        loadRequested = false;
        disposables.clear();
    }

    private static boolean isReadyOrError(
            AdStatus status) {
        return status == AdStatus.READY
                || status == AdStatus.ERROR;
    }

    private static void onLoaderStatus(
            Activity activity,
            OnResumeAppOpenLoadingDialog loadingDialog,
            CompositeDisposable localDisposables,
            AdmobAppOpenLoader loader,
            AdStatus adStatus) {
        // Shows the ad only if the load ended READY and the activity is still usable. ERROR, or a
        // finished or destroyed activity, ends the flow without a cooldown and closes the dialog.
        if (adStatus == AdStatus.READY
                && !activity.isFinishing()
                && !activity.isDestroyed()) {
            // The dialog stays up behind the ad and is closed when the ad reaches CLOSED or ERROR.
            // The timeout switches to an empty stream after 60 s, whose completion also closes the
            // dialog if neither stage arrives.
            localDisposables.add(
                    loader.getStatusStream()
                            .observeOn(AndroidSchedulers.mainThread())
                            .filter(status ->
                                    isClosedOrError(status))
                            .firstElement()
                            .toObservable()
                            .timeout(60, TimeUnit.SECONDS,
                                    Observable.empty())
                            .subscribe(
                                    status ->
                                            dismissLoadingDialog(loadingDialog),
                                    throwable ->
                                            dismissLoadingDialog(loadingDialog),
                                    () ->
                                            dismissLoadingDialog(loadingDialog)));
            loader.show(activity);
            return;
        }
        endFlow(false);
        dismissLoadingDialog(loadingDialog);
    }

    private static boolean isClosedOrError(
            AdStatus status) {
        return status == AdStatus.CLOSED
                || status == AdStatus.ERROR;
    }

    /**
     * Any error in the combined wait ends the flow without a cooldown and closes the dialog, the
     * same as a non-READY result.
     */
    private static void handleLoadingError(
            OnResumeAppOpenLoadingDialog loadingDialog,
            Throwable error) {
        endFlow(false);
        dismissLoadingDialog(loadingDialog);
    }

    private static void dismissLoadingDialog(
            OnResumeAppOpenLoadingDialog loadingDialog) {
        // Any exception from isShowing or dismiss is ignored, so every completion path can call
        // this without checks.
        try {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }
}
