/*
 * Shows albums from AlbumLoader in a vertical RecyclerView, or an empty-state layout when none are
 * found or storage read permission is missing. onCreateView builds the list and starts
 * AlbumLoadTask, which fetches albums off the main thread into mAlbums and then calls showAlbums
 * on the UI thread. showAlbums installs a new AlbumAdapter or shows the empty layout. Picking a
 * sort item stores a new album order in SortPreferences and calls reloadAlbums. reloadAlbums
 * refetches and hands the new list to the existing adapter, or runs the full load again if no
 * adapter exists yet.
 */
package jn.jmobilemediaapp.musicplayer.tone.songlist;

import android.Manifest;
import android.app.Activity;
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
import jn.jmobilemediaapp.musicplayer.tone.adapter.AlbumAdapter;
import jn.jmobilemediaapp.musicplayer.tone.loader.AlbumLoader;
import jn.jmobilemediaapp.musicplayer.tone.i.AlbumInfo;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionHelper;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.SortPreferences;
import jn.jmobilemediaapp.musicplayer.tone.view.DividerDecoration;

/**
 * Fragment to represent Albums in RecyclerView
 */
public class AlbumsFragment extends Fragment {

    /**
     * Empty-state layout, shown in place of the list; every branch that shows one of the two views
     * hides the other.
     */
    RelativeLayout mEmptyLayout;
    Activity mActivity;
    /**
     * Written by AlbumLoadTask on its background thread and read by showAlbums on the UI thread
     * after onPostExecute.
     */
    List<AlbumInfo> mAlbums;
    /**
     * Stays null until a load finds at least one album; reloadAlbums uses that to choose between a
     * full load and an in-place update.
     */
    private AlbumAdapter mAdapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration;
    private SortPreferences sortPrefs;

    /**
     * Check if permission is available, otherwise show empty view
     */
    private void checkPermissionAndLoad() {
        // Check for permissions
        if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            new AlbumLoadTask().execute();
        }else{
            // No permission request is made here, so the list simply stays hidden.
            mEmptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onCreateView before any load starts, so the list already has a layout manager
     * when an adapter arrives.
     */
    private void setupLayoutManager() {
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Runs on the UI thread after a load. A non-empty result gets a fresh AlbumAdapter and a
     * vertical divider, and the list replaces the empty layout; an empty result does the reverse.
     */
    private void showAlbums() {
        if (mAlbums.size() != 0) {
            mAdapter = new AlbumAdapter(getActivity(), mAlbums);
            recyclerView.setAdapter(mAdapter);
            itemDecoration = new DividerDecoration(getActivity(), LinearLayoutManager.VERTICAL);
            recyclerView.addItemDecoration(itemDecoration);
            mEmptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void reloadAlbums() {
        // Without mAdapter (no earlier showAlbums found an album) the albums are loaded as at the
        // start.
        if (mAdapter == null) {
            new AlbumLoadTask().execute();
            return;
        }
        // The data is loaded off the main thread. It is swapped in and notifyDataSetChanged runs in
        // onPostExecute because the RecyclerView reads the adapter's data on the UI thread.
        new AsyncTask<Void, Void, List<AlbumInfo>>() {
            @Override
            protected List<AlbumInfo> doInBackground(Void... params) {
                return AlbumLoader.getAllAlbums(getActivity());
            }

            @Override
            protected void onPostExecute(List<AlbumInfo> albums) {
                // The refreshed list reaches the adapter through updateData; mAlbums itself is not
                // replaced here.
                mAdapter.updateData(albums);
                mAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Declaring an options menu here makes the host call onCreateOptionsMenu, which adds the album
     * sort menu.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * SortPreferences is fetched once per fragment and later written by the sort menu items.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sortPrefs = SortPreferences.getInstance(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.album_sort_by, menu);
    }

    /**
     * The list and empty layout are looked up and the layout manager set before the first load
     * starts, because the load's UI-thread callback uses them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        mEmptyLayout = (RelativeLayout) view.findViewById(R.id.nodatalayout);
        setupLayoutManager();
        // Fetch Albums
        if (MediaUtils.isRuntimePermissionRequired()) {
            // When MediaUtils reports that runtime permission is required, the permission check
            // decides whether to load; otherwise loading starts directly.
            checkPermissionAndLoad();
        } else {
            new AlbumLoadTask().execute();
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort item saves an ordering string (a key, with DESC for descending) and refetches;
        // handled items return true, and any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_sort_by_az:
                sortPrefs.setAlbumSortOrder("album_key");
                reloadAlbums();
                break;
            case R.id.menu_sort_by_za:
                sortPrefs.setAlbumSortOrder("album_key DESC");
                reloadAlbums();
                break;
            case R.id.menu_sort_by_artist:
                sortPrefs.setAlbumSortOrder("artist");
                reloadAlbums();
                break;
            // Song count and year use DESC so the largest values come first.
            case R.id.menu_sort_by_number_of_songs:
                sortPrefs.setAlbumSortOrder("numsongs DESC");
                reloadAlbums();
                break;
            case R.id.menu_sort_by_year:
                sortPrefs.setAlbumSortOrder("minyear DESC");
                reloadAlbums();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Loads albums off the main thread; the String parameters and result carry no data, which
     * passes through the fragment's fields instead.
     */
    private class AlbumLoadTask extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
        }

        // This method fetch the albums in background thread.
        protected String fetchAlbums(String... args) {
            // Creating album arraylist
            if (getActivity() != null) {
                mAlbums = new ArrayList<>();
            }
            // Replaces the list assigned just above with the loader's result; this runs on the
            // background thread.
            mAlbums = AlbumLoader.getAllAlbums(getActivity());
            return "Executed";
        }

        // This method notify when all the albums are fetched.
        protected void onAlbumsFetched(String args) {
            // On the first load mAdapter is still null here, so this clears the adapter until
            // showAlbums installs a new one.
            recyclerView.setAdapter(mAdapter);
            // showAlbums is skipped once the fragment is detached, since getActivity() then
            // returns null and the adapter and divider need it.
            if (getActivity() != null) showAlbums();
        }

        /**
         * Runs on a worker thread; onPostExecute then receives its result on the UI thread.
         */
        @Override
        protected String doInBackground(String... strings) {
            return fetchAlbums(strings);
        }

        @Override
        protected void onPostExecute(String s) {

            onAlbumsFetched(s);

        }
    }


}
