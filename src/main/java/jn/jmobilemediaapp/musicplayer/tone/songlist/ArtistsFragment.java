/*
 * Shows artists from ArtistLoader in a vertical RecyclerView, or an empty-state layout when none
 * are found or storage read permission is missing. onCreateView sets up the list and starts
 * ArtistLoadTask. That task fetches into the artists field on a worker thread and then, on the UI
 * thread, builds an ArtistAdapter or shows the empty layout. Sort menu items save an artist order
 * in SortPreferences and call reloadArtists, which reuses the adapter when one exists.
 */
package jn.jmobilemediaapp.musicplayer.tone.songlist;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.adapter.ArtistAdapter;
import jn.jmobilemediaapp.musicplayer.tone.loader.ArtistLoader;
import jn.jmobilemediaapp.musicplayer.tone.model.ArtistInfo;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionHelper;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.SortPreferences;
import jn.jmobilemediaapp.musicplayer.tone.view.DividerDecoration;

public class ArtistsFragment extends Fragment {

    /**
     * Empty-state view; shown while recyclerView is hidden, and hidden when artists are listed.
     */
    RelativeLayout mEmptyLayout;
    /**
     * Set by ArtistLoadTask on a worker thread and again by reloadArtists on the UI thread.
     */
    List<ArtistInfo> artists;
    /**
     * Null until a load finds at least one artist; reloadArtists checks it to pick a full load or
     * an in-place update.
     */
    private ArtistAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration;
    private SortPreferences sortPrefs;

    /**
     * Check for permission or show empty view
     */
    private void checkPermissionAndLoad() {
        // Check for permissions
        if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // The empty string is a placeholder argument; ArtistLoadTask does not read its
            // parameters.
            new ArtistLoadTask().execute("");
        }else{
            mEmptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void setupLayoutManager() {
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Adds a vertical divider; called each time a load finds artists while the fragment is
     * attached.
     */
    private void setupItemDecoration() {
        itemDecoration = new DividerDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
    }


    private void reloadArtists() {
        // Without the adapter (no earlier load found artists) the artists are loaded as at the
        // start.
        if (adapter == null) {
            new ArtistLoadTask().execute("");
            return;
        }
        // The list is refetched in the background, and the adapter is given it and notified on the
        // UI thread.
        new AsyncTask<Void, Void, List<ArtistInfo>>() {
            @Override
            protected List<ArtistInfo> doInBackground(Void... params) {
                return ArtistLoader.getAllArtists(getActivity());
            }

            @Override
            protected void onPostExecute(List<ArtistInfo> result) {
                // Unlike the initial load, the field is reassigned here on the UI thread before
                // the adapter receives the list.
                artists = result;
                adapter.updateData(artists);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Enabling the options menu makes the host call onCreateOptionsMenu, which adds the artist
     * sort menu.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sort Preferences
        sortPrefs = SortPreferences.getInstance(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.artist_sort_by, menu);
    }

    /**
     * Views are looked up and the layout manager set before the first load starts, because the
     * task's UI-thread callback uses them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        mEmptyLayout = (RelativeLayout) view.findViewById(R.id.nodatalayout);
        setupLayoutManager();
        // Fetch Artists
        if (MediaUtils.isRuntimePermissionRequired()) {
            // When MediaUtils reports that runtime permission is required, the permission check
            // decides whether to load.
            checkPermissionAndLoad();
        }else{
            new ArtistLoadTask().execute("");
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item saves an ordering string (a key, with DESC for descending) and refetches;
        // handled items return true, others go to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_sort_by_az:
                sortPrefs.setArtistSortOrder("artist_key");
                reloadArtists();
                break;
            case R.id.menu_sort_by_za:
                sortPrefs.setArtistSortOrder("artist_key DESC");
                reloadArtists();
                break;
            // Track and album counts use DESC so artists with the most come first.
            case R.id.menu_sort_by_number_of_songs:
                sortPrefs.setArtistSortOrder("number_of_tracks DESC");
                reloadArtists();
                break;
            case R.id.menu_sort_by_number_of_albums:
                sortPrefs.setArtistSortOrder("number_of_albums DESC");
                reloadArtists();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Parameters, progress and result are placeholder Strings; the data passes through the artists
     * field.
     */
    private class ArtistLoadTask extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
        }

        // This method fetch the artists in background thread.
        protected String fetchArtists(String... strings) {
            // Creating artist arraylist
            if (getActivity() != null) artists = new ArrayList<>();
            // Overwrites the list assigned just above with the loader's result.
            artists = ArtistLoader.getAllArtists(getActivity());
            return "Executed";
        }

        // This method notify when all the artists are fetched.
        protected void onArtistsFetched(String args) {
            // Runs on the UI thread; an adapter is only created for a non-empty list, so adapter
            // stays null when no artists exist.
            if (artists.size() != 0) {
                adapter = new ArtistAdapter(getActivity(), artists);
                recyclerView.setAdapter(adapter);
                // The divider needs a context, so it is skipped once the fragment is detached.
                if (getActivity() != null) setupItemDecoration();
                mEmptyLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                mEmptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }

        /**
         * Worker thread; onPostExecute then hands the result to onArtistsFetched on the UI thread.
         */
        @Override
        protected String doInBackground(String... strings) {
            return fetchArtists(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            onArtistsFetched(s);
        }
    }

}
