package com.privolor.keyboard.theme.supercolor.reward;

import androidx.lifecycle.ViewModel;

public class RewardsViewModel extends ViewModel {
}
