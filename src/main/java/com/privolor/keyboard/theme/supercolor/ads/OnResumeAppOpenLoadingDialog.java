/*
 * Full-screen, non-cancelable dialog that covers the activity while OnResumeAppOpenController
 * waits for an app-open ad. It shows the layout named by SplitHome.getCurrent() on a white
 * background. onCreate inflates that layout and then hides its three progress views, so only the
 * remaining static content is visible.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.splittest.SplitHome;

public class OnResumeAppOpenLoadingDialog extends Dialog {

    public OnResumeAppOpenLoadingDialog(Activity activity) {
        super(
                activity,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Back presses and outside touches cannot close it, so only the controller's
        // dismissLoadingDialog does. That dismissal is what triggers disposal of the pending load
        // wait.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SplitHome.getCurrent().layoutId);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(
                    new ColorDrawable(Color.WHITE));
        }
        // Each progress view is looked up by id and hidden only if present, so a SplitHome layout
        // lacking one of them still works.
        View progressView =
                findViewById(R.id.main_splash_progress);
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        View progressTextView =
                findViewById(R.id.main_splash_progress_text);
        if (progressTextView != null) {
            progressTextView.setVisibility(View.GONE);
        }
        View progressFunnyView =
                findViewById(R.id.main_splash_progress_funny);
        if (progressFunnyView != null) {
            progressFunnyView.setVisibility(View.GONE);
        }
    }
}
