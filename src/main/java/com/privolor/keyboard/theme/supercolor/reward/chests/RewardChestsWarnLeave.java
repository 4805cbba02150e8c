/*
 * Shows a confirmation dialog with three buttons and reports only a "yes" answer. Close and no
 * both just dismiss it. Yes calls confirmLeave on a RewardsViewModel shared with the hosting
 * activity, then dismisses. When shown as a dialog, its window drops the title bar and gets a
 * transparent background so only the inflated layout is visible.
 */
package com.privolor.keyboard.theme.supercolor.reward.chests;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;

public class RewardChestsWarnLeave extends DialogFragment {

    private RewardsViewModel viewModel;

    public static RewardChestsWarnLeave newInstance() {
        return new RewardChestsWarnLeave();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the activity, not this fragment, so confirmLeave reaches the
        // same instance the host screen holds. getActivity() must be non-null here, which holds
        // while the fragment is attached.
        viewModel = ViewModelProviders.of(this.getActivity()).get(RewardsViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The window tweaks run only when this fragment is shown as a dialog. Embedded as a plain
        // fragment it has no dialog, and requireDialog would throw.
        if (getShowsDialog()) {
            requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return inflater.inflate(R.layout.dialog_reward_warn_leave_daily_chests, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        View btnClose = view.findViewById(R.id.btnClose);
        View btnNo = view.findViewById(R.id.btnNo);
        View btnYes = view.findViewById(R.id.btnYes);

        btnClose.setOnClickListener(v -> {
            onCloseClicked(v);
        });
        btnNo.setOnClickListener(v -> {
            onNoClicked(v);
        });
        btnYes.setOnClickListener(v -> {
            onYesClicked(v);
        });
    }

    private void onCloseClicked(View v){
        dismiss();
    }

    private void onNoClicked(View v){
        dismiss();
    }

    private void onYesClicked(View v){
        // The view model hears the confirmation before the dialog goes away; the no and close
        // paths never call it.
        viewModel.confirmLeave();
        dismiss();
    }
}
