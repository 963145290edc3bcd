/*
 * Binds playlists to shared library rows and turns a tap on a row into a PlaylistClickListener
 * call. Unlike the album and artist adapters, updateData notifies the adapter itself, so it must
 * run on the main thread. setCallback has to be called before the first tap, because the click
 * handler calls the callback without checking it.
 */
package jn.jmobilemediaapp.musicplayer.tone.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.g.PlaylistClickListener;
import jn.jmobilemediaapp.musicplayer.tone.i.PlaylistInfo;

/**
 * Playlist rows: name and number of songs. A tap hands the playlist to the callback, which opens
 * it (PlaylistListFragment.onPlaylistClick).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<LibraryRowHolder> {

    private final Activity activity;
    private List<PlaylistInfo> playlists;
    /**
     * Set only through setCallback; null until then.
     */
    private PlaylistClickListener callback;

    public PlaylistAdapter(Activity activity, List<PlaylistInfo> playlists) {
        this.activity = activity;
        this.playlists = playlists;
    }

    public void setCallback(PlaylistClickListener callback) {
        this.callback = callback;
    }

    /**
     * Swaps in a new list and redraws the rows; call it on the main thread.
     */
    public void updateData(List<PlaylistInfo> playlists) {
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    @Override
    public LibraryRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LibraryRowHolder(parent);
    }

    @Override
    public void onBindViewHolder(final LibraryRowHolder holder, int position) {
        // Final so that the click listener created below can capture it.
        final PlaylistInfo playlist = playlists.get(position);
        holder.name.setText(playlist.name);
        holder.details.setText(activity.getString(R.string.song_count, playlist.trackCount));
        // A new listener is set on every bind, so a recycled row always opens the playlist it now
        // shows and not one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playlists have no album art, so no album id (-1) goes along; the detail screen
                // takes the row's title colour.
                callback.onPlaylistClick(activity, Intent.ACTION_VIEW, -1, playlist.name,
                        holder.name.getCurrentTextColor(), playlist.playlistId, null);
            }
        });
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }
}
