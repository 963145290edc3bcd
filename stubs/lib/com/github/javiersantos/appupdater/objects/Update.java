// Stand-in for the app-update library's answer (AppUpdater's Update), under the shortened name
// DashBoard calls it by.
package com.github.a.a.b;

import java.net.URL;

/** The newest version found by an update check. */
public class b_2 {

    private final URL url;

    public b_2(URL url) {
        this.url = url;
    }

    /** Address to get the newest version from. */
    public URL c() {
        return url;
    }
}
