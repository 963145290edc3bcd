/*
 * Lets a subclass supply only onAction and then attach itself to a view with apply; the tapped
 * view is dropped before onAction runs.
 */
package jn.jmobilemediaapp.musicplayer.tone.utils;

import android.view.View;

/**
 * An action run when the view it is applied to is tapped.
 */
public abstract class ViewAction implements View.OnClickListener {

    public abstract void onAction();

    public void apply(View view) {
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        onAction();
    }
}
