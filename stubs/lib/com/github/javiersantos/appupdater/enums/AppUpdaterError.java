// Stand-in for the app-update library's error kinds (AppUpdater's AppUpdaterError), under the
// shortened name DashBoard calls it by.
package com.github.a.a.a;

/** Why an update check gave no answer. */
public enum a_2 {
    /** The installed or the newest version, or the update address, could not be read. */
    UPDATE_NOT_READABLE
}
