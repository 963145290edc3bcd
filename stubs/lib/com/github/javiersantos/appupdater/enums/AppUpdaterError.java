// Stand-in for the app-update library's error kinds (AppUpdater's AppUpdaterError).
package com.github.javiersantos.appupdater.enums;

/** Why an update check gave no answer. */
public enum AppUpdaterError {
    /** The installed or the newest version, or the update address, could not be read. */
    UPDATE_NOT_READABLE
}
