/*
 * Binds a list of artists to shared library rows, showing the name and one formatted string that
 * carries both the album and song counts; the art view is never set here. updateData only swaps
 * the list reference, so the new rows appear only once the caller notifies the adapter.
 */
package jn.jmobilemediaapp.musicplayer.tone.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.model.ArtistInfo;

/**
 * Artist rows: name and the numbers of albums and songs; the media store has no artist art, so
 * the row keeps its placeholder.
 */
public class ArtistAdapter extends RecyclerView.Adapter<LibraryRowHolder> {

    private final Activity activity;
    private List<ArtistInfo> artists;

    public ArtistAdapter(Activity activity, List<ArtistInfo> artists) {
        this.activity = activity;
        this.artists = artists;
    }

    /**
     * Swaps in a new list; may run off the main thread, so the caller notifies the adapter.
     */
    public void updateData(List<ArtistInfo> artists) {
        this.artists = artists;
    }

    @Override
    public LibraryRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LibraryRowHolder(parent);
    }

    @Override
    public void onBindViewHolder(LibraryRowHolder holder, int position) {
        ArtistInfo artist = artists.get(position);
        holder.name.setText(artist.artistName);
        // artist_counts takes two arguments in this order: the album count first, then the song
        // count.
        holder.details.setText(activity.getString(R.string.artist_counts, artist.albumCount, artist.songCount));
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }
}
