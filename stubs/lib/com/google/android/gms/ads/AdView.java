// Stand-in for the Google Mobile Ads banner view (com.google.android.gms.ads.AdView): a plain
// view that shows nothing and loads nothing, so the screens' ad containers stay empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * The library's AdView is a ViewGroup; this stub is a plain View.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
        // No ad ever arrives, so the banner takes no room.
        setVisibility(GONE);
    }

    /** Called from the screen's onResume. */
    public void resume() {
        // No ad is loaded, so there is no refresh to restart.
    }

    /** Called from the screen's onPause. */
    public void pause() {
        // No ad is loaded, so there is no refresh to stop.
    }

    /** Called from the screen's onDestroy. */
    public void destroy() {
        // No ad is loaded, so there is nothing to release.
    }
}
