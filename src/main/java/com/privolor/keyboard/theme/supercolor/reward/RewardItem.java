package com.privolor.keyboard.theme.supercolor.reward;

/**
 * One daily reward, stored as JSON. Times are in ms; 0 means not set.
 */
public class RewardItem {
    public long alarmTime;
    public long claimTime;
    public boolean unlocked;
    public boolean claimed;
    public boolean testMode;
}
