/*
 * Holds the three views of one item_library row, looked up once when the row is inflated, so the
 * album, artist and playlist adapters can rebind them without searching the layout again.
 */
package jn.jmobilemediaapp.musicplayer.tone.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jn.jmobilemediaapp.musicplayer.tone.R;

/**
 * A row of the album, artist and playlist lists (item_library): art, name and details.
 */
public class LibraryRowHolder extends RecyclerView.ViewHolder {
    public final ImageView art;
    public final TextView name;
    public final TextView details;

    public LibraryRowHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout's params apply.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_library, parent, false));
        art = (ImageView) itemView.findViewById(R.id.art);
        name = (TextView) itemView.findViewById(R.id.name);
        details = (TextView) itemView.findViewById(R.id.details);
    }
}
