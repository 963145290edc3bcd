// Stand-in for the app-update library's store choice (AppUpdater's UpdateFrom).
package com.github.javiersantos.appupdater.enums;

/** Where the newest version is looked up. */
public enum UpdateFrom {
    /**
     * The library offers more stores.
     */
    GOOGLE_PLAY
}
