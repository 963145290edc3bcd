// Stand-in for the app-update library's store choice (AppUpdater's UpdateFrom), under the
// shortened name DashBoard calls it by.
package com.github.a.a.a;

/** Where the newest version is looked up. */
public enum c_2 {
    GOOGLE_PLAY
}
