/*
 * Tracks whether any of the app's activities is visible by counting activity start/stop and
 * resume/pause callbacks. It reports onForeground with the starting activity when the first
 * activity starts after a background period. It reports onBackground once every activity has been
 * stopped and paused for 700 ms. The background check is posted on a main-thread Handler and
 * rechecked when it runs, and the shared isInBackground flag makes each transition fire only once.
 */
package com.privolor.keyboard.theme.supercolor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AppLifecycleTracker
        implements Application.ActivityLifecycleCallbacks {
    private final Listener listener;
    private Runnable pendingStopRunnable;
    private int startedActivityCount = 0;
    private int resumedActivityCount = 0;
    /**
     * Starts true, so the first activity start of the process is reported as foreground.
     */
    private boolean isInBackground = true;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Listener {
        void onForeground(Activity activeActivity);
        void onBackground();
    }

    public AppLifecycleTracker(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        // Both conditions are needed. Suppose a stop leaves the count at 0 and another activity
        // starts 200 ms later. That start finds isInBackground still false, so no second
        // onForeground is sent, and the posted check later sees a count of 1 and does nothing.
        if (startedActivityCount == 1 && isInBackground) {
            isInBackground = false;
            listener.onForeground(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
        if (startedActivityCount == 0) {
            if (pendingStopRunnable != null) {
                handler.removeCallbacks(pendingStopRunnable);
            }
            // Delay the background check so quick activity switches are not reported as background.
            pendingStopRunnable = () -> dispatchBackgroundIfIdle();
            handler.postDelayed(pendingStopRunnable, 700);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivityCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivityCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override
    public void onActivityDestroyed(Activity activity) {}

    private void dispatchBackgroundIfIdle() {
        if (startedActivityCount == 0 && resumedActivityCount == 0) {
            isInBackground = true;
            listener.onBackground();
        }
    }
}
