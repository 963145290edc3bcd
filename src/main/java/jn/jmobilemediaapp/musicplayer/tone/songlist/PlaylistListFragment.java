/*
 * Shows playlists from PlaylistRepository in a vertical RecyclerView, or an empty layout when none
 * are found or storage permission is missing. PlaylistLoadTask fetches into playlists on a worker
 * thread and then calls updateView on the UI thread, which builds a PlaylistAdapter with this
 * fragment as click callback. A click opens PlaylistDetailActivity with request code 111, and an
 * OK result reloads the list. The options menu toggles whether automatic playlists are included,
 * saving the choice in SortPreferences and reloading.
 */
package jn.jmobilemediaapp.musicplayer.tone.songlist;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.Activity.PlaylistDetailActivity;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.adapter.PlaylistAdapter;
import jn.jmobilemediaapp.musicplayer.tone.g.PlaylistClickListener;
import jn.jmobilemediaapp.musicplayer.tone.loader.PlaylistRepository;
import jn.jmobilemediaapp.musicplayer.tone.i.PlaylistInfo;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionHelper;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.SortPreferences;
import jn.jmobilemediaapp.musicplayer.tone.view.DividerDecoration;

/**
 * Lists playlists and opens PlaylistDetailActivity when onPlaylistClick is called.
 */
public class PlaylistListFragment extends Fragment implements PlaylistClickListener {

    /**
     * Size of the last fetched list, updated by each load and by refreshPlaylists.
     */
    int playlistCount;
    /**
     * Replaced by a new instance on every non-empty load; null until the first one.
     */
    PlaylistAdapter adapter;
    RelativeLayout emptyLayout;
    // Preferences
    private boolean showAutoPlaylists = true;
    /**
     * Read in onCreate to restore the auto-playlist choice, and written whenever that choice is
     * toggled.
     */
    private SortPreferences sortPrefs;
    // Playlists
    private RecyclerView recyclerView;
    /**
     * Starts as an empty list so updateView has a list before the first fetch; each load replaces
     * it rather than clearing it.
     */
    private List<PlaylistInfo> playlists = new ArrayList<>();
    private LinearLayoutManager layoutManager;

    /**
     * Fetches only with read permission; otherwise the list is hidden and no permission request is
     * made.
     */
    private void checkPermissionAndLoad() {
        // Check for permissions
        if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            new PlaylistLoadTask().execute();
        }else{
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * UI-thread step after a load: a non-empty list gets a new adapter wired to onPlaylistClick,
     * an empty one shows the empty layout.
     */
    private void updateView() {
        if (playlists.size() != 0) {
            adapter = new PlaylistAdapter(getActivity(), playlists);
            adapter.setCallback(this);
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Each call starts a new task, since an AsyncTask instance can run only once.
     */
    public void reloadPlaylists() {
        new PlaylistLoadTask().execute();
    }

    /**
     * Fetches on the calling thread and updates the existing adapter, so adapter must already
     * exist, which takes an earlier non-empty load.
     */
    public void refreshPlaylists(long id) {
        playlists = PlaylistRepository.getPlaylists(getActivity(), showAutoPlaylists);
        playlistCount = playlists.size();
        adapter.updateData(playlists);
    }

    /**
     * Builds the detail intent; activity_transition is true only when a non-null pairs list was
     * passed, and the pairs themselves are not added to the intent. Request code 111 ties the
     * result to onActivityResult.
     */
    @Override
    public void onPlaylistClick(final Activity activity, String action, long albumId,
                        String name, int foregroundColor, long playlistId,
                        ArrayList<Pair> pairs) {

            Intent intent = new Intent(activity, PlaylistDetailActivity.class);
            intent.setAction(action);

            intent.putExtra("album_id", albumId);
            intent.putExtra("foreground_color", foregroundColor);
            intent.putExtra("playlist_id", playlistId);
            intent.putExtra("playlist_name", name);
            intent.putExtra("activity_transition", pairs != null);
            startActivityForResult(intent, 111);

    }

    /**
     * Enabling the options menu lets the playlist menu be created and prepared.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Only an OK result for request 111 reloads; any exception thrown while starting the reload is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            try {
                reloadPlaylists();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * The saved choice replaces the default true before the first load reads showAutoPlaylists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sortPrefs = SortPreferences.getInstance(getActivity());
        showAutoPlaylists = sortPrefs.isAutoPlaylistsShown();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_playlist, menu);
    }

    /**
     * The list and empty layout are set up before loading because updateView, run after the task,
     * uses recyclerView and emptyLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity()));
        emptyLayout = (RelativeLayout) view.findViewById(R.id.nodatalayout);
        if (MediaUtils.isRuntimePermissionRequired()) checkPermissionAndLoad();
        else
            new PlaylistLoadTask().execute();
        return view;
    }


    /**
     * Flips the flag and the stored preference together, reloads, then invalidates the menu so
     * onPrepareOptionsMenu retitles the item. The superclass result is returned even for this
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_view_auto_playlists:
                if (showAutoPlaylists) {
                    showAutoPlaylists = false;
                    sortPrefs.setAutoPlaylistsShown(false);
                } else {
                    showAutoPlaylists = true;
                    sortPrefs.setAutoPlaylistsShown(true);
                }
                reloadPlaylists();
                getActivity().invalidateOptionsMenu();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The title names the next action: hide while auto playlists are shown, show while they are
     * hidden.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (showAutoPlaylists)
            menu.findItem(R.id.action_view_auto_playlists).setTitle(getString(R.string.hide_playlist));
        else menu.findItem(R.id.action_view_auto_playlists).setTitle(getString(R.string.show_playlist));
    }

    /**
     * String parameters and result carry no data; the list passes through the fragment's fields.
     */
    private class PlaylistLoadTask extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
        }

        // This method fetch the playlists in background thread.
        protected String loadPlaylists(String... strings) {
            // Runs on the worker thread and reads showAutoPlaylists as it is at that moment.
            playlists = PlaylistRepository.getPlaylists(getActivity(), showAutoPlaylists);
            playlistCount = playlists.size();
            return "Executed";
        }

        // This method notify when all the playlists are fetched.
        protected void onPlaylistsLoaded(String args) {
            updateView();
        }

        @Override
        protected String doInBackground(String... strings) {
            return loadPlaylists(strings);
        }

        /**
         * UI thread; updateView then reads the playlists field set in the background.
         */
        @Override
        protected void onPostExecute(String s) {
            onPlaylistsLoaded(s);
        }
    }

}
