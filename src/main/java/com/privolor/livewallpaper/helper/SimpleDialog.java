package com.privolor.livewallpaper.helper;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import io.reactivex.functions.Consumer;

/**
 * A message with a positive and a negative button; the button pressed goes to the consumer.
 */
public class SimpleDialog extends DialogFragment {

    public enum Result {
        BUTTON_POSITIVE, BUTTON_NEGATIVE
    }

    static final String ARG_MESSAGE = "arg_message";
    static final String ARG_POSITIVE = "arg_positive";

    Consumer<Result> consumer;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(requireArguments().getInt(ARG_MESSAGE))
                .setPositiveButton(requireArguments().getInt(ARG_POSITIVE), (dialog, which) -> report(Result.BUTTON_POSITIVE))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> report(Result.BUTTON_NEGATIVE))
                .create();
    }

    private void report(Result result) {
        try {
            // A dialog recreated by the system has lost its consumer.
            if (consumer != null) {
                consumer.accept(result);
            }
        } catch (Exception e) {
            Log.e("SimpleDialog", "report", e);
        }
    }
}
