/*
 * Shows the play queue and marks the row of the song the player is currently playing.
 * selectedPosition is found by scanning the list for MusicPlayer's current audio id, and it is
 * recomputed only in the constructor and in refresh. After removeSong or insertSong the caller
 * must call refresh, which also redraws every row. The delete button passes the row's song, with
 * this adapter, to the songDeleter, so setSongDeleter must run before any delete tap.
 */
package jn.jmobilemediaapp.musicplayer.tone.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.g.MediaActionDispatcher;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;

/**
 * The queue list on the now-playing screen: one row per song with a drag handle (R.id.reorder)
 * and a delete button that hands the song to the songDeleter.
 */
public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.QueueViewHolder> {

    private final Context context;
    private List<Song> songs;
    private MediaActionDispatcher songDeleter;

    /** The row of the song that is playing, -1 when it is not in the list. */
    public int selectedPosition;

    public QueueAdapter(Context context, List<Song> songs) {
        this.context = context;
        this.songs = songs;
        selectedPosition = findPlaying();
    }

    @Override
    public QueueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QueueViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_queue_song, parent, false));
    }

    /** The playing song's title is drawn in the accent colour. */
    @Override
    public void onBindViewHolder(QueueViewHolder holder, int position) {
        Song song = songs.get(position);
        holder.titleText.setText(song.title);
        holder.artistText.setText(song.artist);
        // Every bind sets a colour, so a recycled row that was highlighted is painted white again.
        holder.titleText.setTextColor(context.getResources().getColor(
                position == selectedPosition ? R.color.colorAccent : R.color.white));
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public void setSongDeleter(MediaActionDispatcher songDeleter) {
        this.songDeleter = songDeleter;
    }

    public Song getSong(int position) {
        return songs.get(position);
    }

    /** Changes only the list; the caller refreshes. */
    public void removeSong(int position) {
        // Later songs move up by one: with songs in rows 0 to 4, removing row 1 turns the old row
        // 3 into row 2, so a stale selectedPosition would highlight the wrong song.
        songs.remove(position);
    }

    /** Changes only the list; the caller refreshes. */
    public void insertSong(int position, Song song) {
        songs.add(position, song);
    }

    /** Finds the playing song again and redraws every row. */
    public void refresh() {
        selectedPosition = findPlaying();
        notifyDataSetChanged();
    }

    public void updateSongs(List<Song> newSongs) {
        songs = newSongs;
        refresh();
    }

    /**
     * Returns the first match, so a song id that appears twice highlights only its first row;
     * returns -1 for an empty list or when nothing matches.
     */
    private int findPlaying() {
        long playing = MusicPlayer.getCurrentAudioId();
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).id == playing) {
                return i;
            }
        }
        return -1;
    }

    class QueueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleText;
        final TextView artistText;

        QueueViewHolder(View v) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.song_title);
            artistText = (TextView) v.findViewById(R.id.song_artist);
            v.findViewById(R.id.delete).setOnClickListener(this);
        }

        /** The delete button: the song goes to the songDeleter, which asks before deleting. */
        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current place, which follows any inserts and
            // removals the adapter has been told about since the row was bound.
            Song song = songs.get(getAdapterPosition());
            songDeleter.dispatch(context, new long[]{song.id}, QueueAdapter.this, song.title);
        }
    }
}
