/*
 * Shows a titled dialog whose only content is a progress spinner. It has no buttons, so the code
 * that shows it must dismiss it once the video is ready or has failed.
 */
package com.privolor.livewallpaper.helper;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * Shown while the rewarded video that unlocks an item loads; its caller dismisses it.
 */
public class UnlockWithVideoLoadingDialog extends DialogFragment {

    public static UnlockWithVideoLoadingDialog newInstance() {
        return new UnlockWithVideoLoadingDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The ProgressBar is built in code with its default style, which is a spinning circle.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.loading_video)
                .setView(new ProgressBar(requireContext()))
                .create();
    }
}
