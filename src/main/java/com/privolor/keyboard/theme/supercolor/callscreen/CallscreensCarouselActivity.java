package com.privolor.keyboard.theme.supercolor.callscreen;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The call-screen carousel, opened with the shortname of a call screen in "extra_scroll_to_item".
 * Its screen belongs to the call-screen part of the app, which this part does not hold.
 */
public class CallscreensCarouselActivity extends AppCompatActivity {
}
