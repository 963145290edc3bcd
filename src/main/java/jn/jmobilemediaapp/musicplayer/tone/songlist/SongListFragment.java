/*
 * Shows every song in the library as a list, loading them on a background task and switching
 * between the list and an empty view. On Android 6.0 and later without read access, it shows the
 * empty view and loads nothing. The adapter is built on the first load and then kept, and later
 * loads only swap its songs. The SongDeleter attached to the adapter starts a new load after each
 * deletion.
 */
package jn.jmobilemediaapp.musicplayer.tone.songlist;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.adapter.SongListAdapter;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.loader.SongLoader;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionHelper;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.view.DividerDecoration;

/**
 * The library's songs tab: every song, or the empty layout when there are none or storage access
 * is missing. A row's delete goes through a SongDeleter, which reloads the list.
 */
public class SongListFragment extends Fragment {

    /**
     * Stays null until the first load finishes; showSongs uses that to tell the first load from a
     * reload.
     */
    private SongListAdapter adapter;
    private RecyclerView recyclerView;
    private RelativeLayout emptyLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        emptyLayout = (RelativeLayout) view.findViewById(R.id.nodatalayout);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity()));
        // Without read access no task is started, and the list stays hidden until the view is
        // created again.
        if (MediaUtils.isRuntimePermissionRequired() && !PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            new SongLoadTask().execute();
        }
        return view;
    }

    private void showSongs(List<Song> songs) {
        if (adapter == null) {
            adapter = new SongListAdapter((AppCompatActivity) getActivity(), songs, false, false);
            // The deleter is attached only once, together with the adapter, and reloads the whole
            // list rather than removing rows itself.
            adapter.setSongDeleter(new SongDeleter(new Runnable() {
                @Override
                public void run() {
                    new SongLoadTask().execute();
                }
            }));
            recyclerView.setAdapter(adapter);
        } else {
            adapter.updateSongs(songs);
        }
        // An empty result, such as after deleting the last song, switches to the empty layout.
        emptyLayout.setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(songs.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Loads the songs off the main thread and shows them on it, if the fragment is still attached.
     */
    private class SongLoadTask extends AsyncTask<Void, Void, List<Song>> {
        /**
         * Taken when the task is created, so the fragment must be attached at that point; the
         * application context keeps the background query from holding the activity.
         */
        private final Context context = getActivity().getApplicationContext();

        @Override
        protected List<Song> doInBackground(Void... params) {
            return SongLoader.getAllSongs(context);
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            // The fragment may have been detached during the load; its views are then left alone.
            if (getActivity() != null) {
                showSongs(songs);
            }
        }
    }
}
