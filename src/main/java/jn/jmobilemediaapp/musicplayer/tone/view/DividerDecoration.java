/*
 * Adds no drawing of its own: both constructors pass straight to the support library's
 * DividerItemDecoration, and the one-argument form fixes the orientation to vertical.
 */
package jn.jmobilemediaapp.musicplayer.tone.view;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * A thin line between the rows of a list: the theme's list divider, drawn below each row for a
 * vertical list (LinearLayoutManager.VERTICAL) or beside it for a horizontal one.
 */
public class DividerDecoration extends DividerItemDecoration {

    public DividerDecoration(Context context, int orientation) {
        super(context, orientation);
    }

    /** A divider for a vertical list. */
    public DividerDecoration(Context context) {
        this(context, VERTICAL);
    }
}
