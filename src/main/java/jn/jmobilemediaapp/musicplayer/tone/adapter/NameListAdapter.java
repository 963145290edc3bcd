/*
 * Shows an array of names through ArrayAdapter's default binding; item_name must itself be a
 * TextView, because no text view id is given.
 */
package jn.jmobilemediaapp.musicplayer.tone.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import jn.jmobilemediaapp.musicplayer.tone.R;

/**
 * A list of names, one text row each (AddToPlaylistDialog's playlists).
 */
public class NameListAdapter extends ArrayAdapter<CharSequence> {

    public NameListAdapter(Context context, CharSequence[] names) {
        super(context, R.layout.item_name, names);
    }
}
