/*
 * Starts the app under Robolectric with native graphics. It builds and sets up the activity named
 * by the activity property, or MainActivity by default, then lets the main looper run for about
 * five seconds. It prints the visible non-empty texts of the activity's view tree and of each
 * showing dialog, and draws them all into one bitmap. It also prints log lines whose tag starts
 * with Admob, then writes the bitmap as a PNG to the screenshot path.
 */
package com.privolor.keyboard.theme.supercolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README), not a test: starts the app as Android would (the Application, then
 * the launcher or the activity named by -Dactivity=CLASS), lets it run for a few seconds, prints
 * the texts on screen and the ads' log, and saves a screenshot (-Dscreenshot=FILE, target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Class<? extends Activity> type = Class.forName(System.getProperty("activity",
                MainActivity.class.getName())).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // There are 50 rounds of 100 ms. The sleep gives background threads real time to work,
        // while idleFor advances the paused main looper by the same amount, so delayed work posted
        // up to about 5 s runs.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
        // is 0. Dialogs are drawn at the canvas origin, so any part larger than the activity is
        // cut off.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        System.out.println("== " + type.getSimpleName());
        print(root, "");
        root.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also lists dialogs that have been dismissed since, so those no
            // longer showing are skipped.
            if (!d.isShowing()) continue;
            System.out.println("== " + d.getClass().getSimpleName() + " over it");
            print(d.getWindow().getDecorView(), "");
            d.getWindow().getDecorView().draw(canvas);
        }
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            if (log.tag.startsWith("Admob")) System.out.println("log " + log.tag + ": " + log.msg);
        }
        // FileOutputStream doesn't create folders, so the path's folder must already exist.
        String file = System.getProperty("screenshot", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped along with its whole subtree, so a visible child of a hidden
        // parent is not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
