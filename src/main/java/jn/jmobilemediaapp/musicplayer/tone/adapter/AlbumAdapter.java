/*
 * Binds a list of albums to shared library rows: each row gets the album name, a song count
 * formatted through the song_count string, and album art that Glide loads from the URI MediaUtils
 * builds from the album id. The list lives in a single field that updateData replaces, and no
 * method here calls a notify method, so the caller decides when the rows are redrawn.
 */
package jn.jmobilemediaapp.musicplayer.tone.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.i.AlbumInfo;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;

/**
 * Album rows: name, number of songs and the album art.
 */
public class AlbumAdapter extends RecyclerView.Adapter<LibraryRowHolder> {

    private final Activity activity;
    /**
     * Not final so updateData can replace it; getItemCount and onBindViewHolder always read
     * whichever list is current.
     */
    private List<AlbumInfo> albums;

    public AlbumAdapter(Activity activity, List<AlbumInfo> albums) {
        this.activity = activity;
        this.albums = albums;
    }

    /**
     * Swaps in a new list; may run off the main thread, so the caller notifies the adapter.
     */
    public void updateData(List<AlbumInfo> albums) {
        this.albums = albums;
    }

    @Override
    public LibraryRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LibraryRowHolder(parent);
    }

    @Override
    public void onBindViewHolder(LibraryRowHolder holder, int position) {
        AlbumInfo album = albums.get(position);
        holder.name.setText(album.albumName);
        holder.details.setText(activity.getString(R.string.song_count, album.songCount));
        Glide.with(activity).load(MediaUtils.getAlbumArtUri(album.albumId)).placeholder(R.drawable.ic_logo).into(holder.art);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }
}
