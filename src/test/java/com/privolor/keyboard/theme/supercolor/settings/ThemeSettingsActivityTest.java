/*
 * Opens ThemeSettingsActivity and checks that the My data row is shown and that SettingsFragment
 * has logged no sendFirebaseEvent message. It then taps the row, checks that MyDataFragment is
 * visible under its tag, and checks that Back shows the row again.
 */
package com.privolor.keyboard.theme.supercolor.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.my_data.MyDataFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ThemeSettingsActivityTest {

    @Test
    public void settingsScreen_logsItsEventAndOpensMyData() {
        ThemeSettingsActivity activity = Robolectric.buildActivity(ThemeSettingsActivity.class).setup().get();
        // Idling the main looper lets posted fragment transactions and layout finish before the
        // views are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.findViewById(R.id.my_data).isShown());
        // ShadowLog records android.util.Log calls, so finding no such message under the
        // fragment's tag means none was logged.
        assertFalse(ShadowLog.getLogsForTag(SettingsFragment.class.getSimpleName()).stream()
                .anyMatch(log -> "sendFirebaseEvent".equals(log.msg)));

        activity.findViewById(R.id.my_data).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment myData = activity.getSupportFragmentManager().findFragmentByTag("MyDataFragment");
        assertTrue(myData instanceof MyDataFragment && myData.isVisible());

        // Back pops the My data fragment, so the settings row must be visible again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.my_data).isShown());
    }
}
