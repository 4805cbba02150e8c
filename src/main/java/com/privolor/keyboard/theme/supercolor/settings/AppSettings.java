package com.privolor.keyboard.theme.supercolor.settings;

/**
 * Where the app's content server is: the system property content.server.url (ends with "/").
 */
public class AppSettings {

    public static String getBaseUrl() {
        return System.getProperty("content.server.url", "");
    }
}
