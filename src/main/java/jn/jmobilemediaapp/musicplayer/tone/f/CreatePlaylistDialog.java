/*
 * Asks for a playlist name, creates the playlist, and optionally fills it with song ids passed in
 * the fragment arguments under "songs". The factories build the id array, which is empty when no
 * song is given, and createForActivity also stores the activity statically. onCreateDialog wires
 * Cancel to close the dialog. OK creates the playlist, adds the ids and refreshes the hosting
 * PlayerActivity and a parent PlaylistListFragment.
 */
package jn.jmobilemediaapp.musicplayer.tone.f;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jn.jmobilemediaapp.musicplayer.tone.Activity.PlayerActivity;
import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.songlist.PlaylistListFragment;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;

/**
 * Dialog fragment for creating a new playlist and optionally adding songs to it.
 */
public class CreatePlaylistDialog extends DialogFragment {
    /**
     * Stores the activity statically. onCreateDialog builds the dialog on the activity that shows
     * it, and refreshes that activity's playlists when it is the library.
     */
    public static CreatePlaylistDialog createForActivity(PlayerActivity playerActivity) {
        activity = playerActivity;
        return createForSong(null);
    }

    public static CreatePlaylistDialog createForSong(Song song) {
        long [] ids;
        // A null song yields an empty array rather than null, which the OK handler treats as
        // nothing to add.
        if(song == null) {
            ids = new long [0];
        } else {
            ids = new long [1];
            ids[0] = song.id;
        }
        return createForSongs(ids,activity);
    }

    public static CreatePlaylistDialog createForSongs(long [] songs,Context context) {
        CreatePlaylistDialog dialog = new CreatePlaylistDialog();
        Bundle bundle = new Bundle();
        bundle.putLongArray("songs",songs);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Shared across instances and set only by createForActivity.
     */
    static PlayerActivity activity;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog=new Dialog(getActivity(),R.style.NewDialog);
        dialog.setContentView(R.layout.create_playlist_file);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView cancel=(TextView)dialog.findViewById(R.id.cancel);
        TextView ok=(TextView)dialog.findViewById(R.id.ok);
        final EditText nameEdit= (EditText)dialog.findViewById(R.id.delete_txt);
        dialog.show();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Read at click time from the arguments set by createForSongs; a null array is
                // handled the same as an empty one.
                long[] toAdd = getArguments().getLongArray("songs");

                long id = MusicPlayer.createPlaylist(getActivity(), nameEdit.getText().toString());

                // A returned id of -1 is treated as failure and only the failure toast is shown;
                // any other id is the new playlist's. With no songs the success toast is shown,
                // otherwise the songs are added instead, so one song id gives a single
                // addToPlaylist call and no toast here.
                if (id != -1) {
                    if (toAdd == null || toAdd.length == 0) {
                        Toast.makeText(getActivity(), getString(R.string.create_sucess), Toast.LENGTH_SHORT).show();
                    } else {
                        MusicPlayer.addToPlaylist(getActivity(), toAdd, id);
                    }
                    // Both refreshes run independently, so a PlayerActivity host and a
                    // PlaylistListFragment parent each reload, and the fragment also receives the
                    // new id.
                    if (getActivity() instanceof PlayerActivity) ((PlayerActivity) getActivity()).refreshPlaylists();
                    if (getParentFragment() instanceof PlaylistListFragment) {
                        ((PlaylistListFragment) getParentFragment()).refreshPlaylists(id);
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.create_fail), Toast.LENGTH_SHORT).show();
                }

            }
        });
        return dialog;
    }
}
