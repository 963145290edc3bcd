// Stand-in for the app-update library's answer (AppUpdater's Update).
package com.github.javiersantos.appupdater.objects;

import java.net.URL;

/** The newest version found by an update check. */
public class Update {

    private final URL url;

    /**
     * The library's Update also holds the latest version.
     */
    public Update(URL url) {
        this.url = url;
    }

    /** Address to get the newest version from. */
    public URL getUrlToDownload() {
        return url;
    }
}
