package jn.jmobilemediaapp.musicplayer.tone.g;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import jn.jmobilemediaapp.musicplayer.tone.adapter.ActionListener;
import jn.jmobilemediaapp.musicplayer.tone.adapter.AlbumAdapter;
import jn.jmobilemediaapp.musicplayer.tone.adapter.ArtistAdapter;
import jn.jmobilemediaapp.musicplayer.tone.adapter.SongListAdapter;

/**
 * The overloads differ only in the source type. Java picks one at compile time from the argument's
 * static type, so a value declared as a supertype may reach another overload.
 */
public interface MediaActionDispatcher {
    void dispatch(Context context, long [] songs,ActionListener mediaidsource,String title);

    void dispatch(AppCompatActivity a,long[] songs, SongListAdapter mediaidsource,String title);

    void dispatch(AppCompatActivity a, long[] songs, ArtistAdapter mediaidsource,String s);

    void dispatch(AppCompatActivity activity, long[] songs, AlbumAdapter mediaidsource, String action);
}
