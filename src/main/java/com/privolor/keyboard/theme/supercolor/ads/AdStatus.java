package com.privolor.keyboard.theme.supercolor.ads;

/**
 * The stages of an ad that the loaders report.
 */
public enum AdStatus {
    CREATED, LOADING, READY, OPENED, CLOSED, ERROR
}
