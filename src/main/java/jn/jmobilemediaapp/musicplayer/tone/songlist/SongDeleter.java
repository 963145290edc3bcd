/*
 * Confirms and then deletes songs for any of the four list adapters. All four reach the same
 * dialog and ignore the source adapter. Confirming calls MediaUtils.deleteTracks and then the
 * Runnable given at construction, so the owner decides how its list refreshes.
 */
package jn.jmobilemediaapp.musicplayer.tone.songlist;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.adapter.AlbumAdapter;
import jn.jmobilemediaapp.musicplayer.tone.adapter.ArtistAdapter;
import jn.jmobilemediaapp.musicplayer.tone.adapter.QueueAdapter;
import jn.jmobilemediaapp.musicplayer.tone.adapter.SongListAdapter;
import jn.jmobilemediaapp.musicplayer.tone.g.MediaActionDispatcher;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;

/**
 * The delete action of a song list: asks first, then deletes the songs' files and media store
 * rows and runs onDeleted, which reloads the list. Every source type gets the same confirmation.
 */
public class SongDeleter implements MediaActionDispatcher {

    /**
     * Runs on the main thread right after the deletion; SongListFragment passes one that reloads
     * its songs.
     */
    private final Runnable onDeleted;

    public SongDeleter(Runnable onDeleted) {
        this.onDeleted = onDeleted;
    }

    @Override
    public void dispatch(Context context, long[] songs, QueueAdapter source, String title) {
        // The queue variant takes a plain Context because the dialog needs nothing more; every
        // variant meets in confirmDelete.
        confirmDelete(context, songs, title);
    }

    @Override
    public void dispatch(AppCompatActivity activity, long[] songs, SongListAdapter source, String title) {
        confirmDelete(activity, songs, title);
    }

    @Override
    public void dispatch(AppCompatActivity activity, long[] songs, ArtistAdapter source, String title) {
        confirmDelete(activity, songs, title);
    }

    @Override
    public void dispatch(AppCompatActivity activity, long[] songs, AlbumAdapter source, String title) {
        confirmDelete(activity, songs, title);
    }

    private void confirmDelete(final Context context, final long[] songs, String title) {
        final Dialog dialog = new Dialog(context, R.style.NewDialog);
        dialog.setContentView(R.layout.delete_dialog_file);
        // The layout is set after setContentView so the dialog spans the window's width while its
        // height follows the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) dialog.findViewById(R.id.delete_txt)).setText(context.getString(R.string.delete_song) + " " + title + " ?");
        // Cancel only closes the dialog; no file or row is touched.
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion comes before onDeleted, so the reload reads a media store that no
                // longer holds the rows; the dialog is dismissed last.
                MediaUtils.deleteTracks(context, songs);
                onDeleted.run();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
