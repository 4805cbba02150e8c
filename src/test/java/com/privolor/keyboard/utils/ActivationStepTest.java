/*
 * Checks that ActivationStep.isActivated is true only when this app's input method is in the
 * colon-separated enabled list and is also the default. A package whose name merely starts with
 * this one does not count.
 */
package com.privolor.keyboard.utils;

import static android.provider.Settings.Secure.DEFAULT_INPUT_METHOD;
import static android.provider.Settings.Secure.ENABLED_INPUT_METHODS;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationStepTest {

    @Test
    public void activatedOnlyWhenThisAppsKeyboardIsEnabledAndChosen() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        String ours = app.getPackageName() + "/.Keyboard";
        // This id shares this package's name as a prefix, so only an exact package match keeps it
        // from counting.
        String lookalike = app.getPackageName() + "x/.Keyboard";
        assertFalse(ActivationStep.isActivated(app));
        Settings.Secure.putString(cr, ENABLED_INPUT_METHODS, lookalike + ":" + ours);
        Settings.Secure.putString(cr, DEFAULT_INPUT_METHOD, lookalike);
        assertFalse(ActivationStep.isActivated(app));
        Settings.Secure.putString(cr, DEFAULT_INPUT_METHOD, ours);
        assertTrue(ActivationStep.isActivated(app));
        // The default is still ours but is no longer in the enabled list, so the result goes back
        // to false.
        Settings.Secure.putString(cr, ENABLED_INPUT_METHODS, lookalike);
        assertFalse(ActivationStep.isActivated(app));
    }
}
