/*
 * Builds a SimpleDialog whose message is the given string resource and whose positive button reads
 * as the watch-video string. The consumer hears which button was pressed.
 */
package com.privolor.livewallpaper.helper;

import android.os.Bundle;

import com.privolor.keyboard.theme.supercolor.R;

import io.reactivex.functions.Consumer;

/**
 * Offers a rewarded video to unlock something.
 */
public class UnlockWithVideoDialog extends SimpleDialog {

    public static UnlockWithVideoDialog newInstance(int messageRes, Consumer<Result> consumer) {
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, messageRes);
        args.putInt(ARG_POSITIVE, R.string.lw_watch_video);
        UnlockWithVideoDialog dialog = new UnlockWithVideoDialog();
        dialog.setArguments(args);
        // The consumer is kept in a field rather than in the arguments, so a recreated dialog has
        // none.
        dialog.consumer = consumer;
        return dialog;
    }
}
