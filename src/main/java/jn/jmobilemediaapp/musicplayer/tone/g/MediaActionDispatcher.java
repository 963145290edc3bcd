/*
 * Declares four dispatch overloads that act on an array of song ids with a title. The compiler
 * picks one by the static type of the source adapter, and only the queue variant takes a plain
 * Context instead of an AppCompatActivity.
 */
package jn.jmobilemediaapp.musicplayer.tone.g;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import jn.jmobilemediaapp.musicplayer.tone.adapter.AlbumAdapter;
import jn.jmobilemediaapp.musicplayer.tone.adapter.ArtistAdapter;
import jn.jmobilemediaapp.musicplayer.tone.adapter.QueueAdapter;
import jn.jmobilemediaapp.musicplayer.tone.adapter.SongListAdapter;

public interface MediaActionDispatcher {
    void dispatch(Context context, long[] songs, QueueAdapter source, String title);

    void dispatch(AppCompatActivity activity, long[] songs, SongListAdapter source, String title);

    void dispatch(AppCompatActivity activity, long[] songs, ArtistAdapter source, String title);

    void dispatch(AppCompatActivity activity, long[] songs, AlbumAdapter source, String title);
}
