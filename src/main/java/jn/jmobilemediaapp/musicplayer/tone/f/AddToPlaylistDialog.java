/*
 * Lets the user pick an existing playlist and adds a fixed set of song ids to it. The factories
 * store the ids in the fragment arguments under "songs". onCreateDialog loads the playlists and
 * builds a list of their names whose indices line up with the loaded list. A tap adds the ids to
 * the playlist at that position and closes the dialog, which is built on the static context that
 * only createForSong sets.
 */
package jn.jmobilemediaapp.musicplayer.tone.f;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.adapter.NameListAdapter;
import jn.jmobilemediaapp.musicplayer.tone.loader.PlaylistRepository;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.i.PlaylistInfo;

/**
 * Dialog fragment for picking a playlist that songs are added to.
 */
public class AddToPlaylistDialog extends DialogFragment {
    /**
     * Wraps the single song id in a one-element array and records the context before delegating.
     */
    public static AddToPlaylistDialog createForSong(Song song,Context context) {
        long [] ids = new long [1];
        ids[0] = song.id;
        AddToPlaylistDialog.context=context;
        return createForSongs(ids);
    }

    public static AddToPlaylistDialog createForSongs(long [] songs) {
        AddToPlaylistDialog dialog = new AddToPlaylistDialog();
        Bundle bundle = new Bundle();
        bundle.putLongArray("songs",songs);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Shared by all instances and must be set before the dialog is created, since createForSongs
     * alone leaves it unchanged.
     */
    static Context context;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<PlaylistInfo> playlists = PlaylistRepository.getPlaylists(getActivity(), false);

        CharSequence[] names = new CharSequence[playlists.size()];
        // names[i] mirrors playlists.get(i), so a click position indexes straight into playlists;
        // with no playlists the list is empty and nothing can be picked.
        for (int i = 0; i < playlists.size(); i++) {
            names[i] = playlists.get(i).name;
        }
        final Dialog dialog = new Dialog(context,R.style.NewDialog);
        dialog.setContentView(R.layout.add_playlist_file);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ListView listview=(ListView)dialog.findViewById(R.id.list);
        listview.setAdapter(new NameListAdapter(context,names));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // The ids are read from the arguments at click time rather than captured
                        // when the dialog is built.
                        long[] toAdd = getArguments().getLongArray("songs");
                        MusicPlayer.addToPlaylist(getActivity(),
                                toAdd, playlists.get(position).playlistId);
                        dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }
}
