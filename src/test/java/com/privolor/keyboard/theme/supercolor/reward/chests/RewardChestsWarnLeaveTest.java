/*
 * Checks that each of the warn-leave dialog's three buttons dismisses it. Only Yes sets the
 * RewardsViewModel's leave-confirmed value to true.
 */
package com.privolor.keyboard.theme.supercolor.reward.chests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardChestsWarnLeaveTest {

    private boolean tap(int buttonId) {
        // Each tap uses a new activity, so the activity-scoped RewardsViewModel starts fresh and
        // one button's result can't carry over to the next.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RewardChestsWarnLeave dialog = RewardChestsWarnLeave.newInstance();
        dialog.show(activity.getSupportFragmentManager(), "warn");
        shadowOf(Looper.getMainLooper()).idle();
        dialog.requireDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("warn"));
        // The value is unboxed to boolean, so if it were never set this would throw rather than
        // read as false. Close and No must set false explicitly.
        return ViewModelProviders.of(activity).get(RewardsViewModel.class).getLeaveConfirmed().getValue();
    }

    @Test
    public void onlyYesConfirmsLeaving_everyButtonDismisses() {
        assertEquals(false, tap(R.id.btnClose));
        assertEquals(false, tap(R.id.btnNo));
        assertEquals(true, tap(R.id.btnYes));
    }
}
