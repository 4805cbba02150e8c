package com.privolor.keyboard.theme.supercolor.reward;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * State of the rewards screen, shared by the fragments of its activity.
 */
public class RewardsViewModel extends ViewModel {

    private final MutableLiveData<Boolean> leaveConfirmed = new MutableLiveData<>(false);

    /** The user confirmed leaving the daily chests. */
    public void confirmLeave() {
        leaveConfirmed.setValue(true);
    }

    public LiveData<Boolean> getLeaveConfirmed() {
        return leaveConfirmed;
    }
}
