/*
 * Shows the music library as a four-tab pager (songs, albums, artists, playlists), counts songs in
 * the background for the title, and plays a file given by a view intent once the playback service
 * connects. onCreate finds the views first, then checks storage permission, then wires listeners
 * and the ad. The permission check leads to showCurrentPage, which picks a navigation runnable by
 * the intent action. The static playlistsFragment is shared by the pager adapter, which keeps it
 * pointed at the page actually shown, and by refreshPlaylists. Returning from the app settings
 * screen (request 1000) runs the permission check again.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.f.CreatePlaylistDialog;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionCallback;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionHelper;
import jn.jmobilemediaapp.musicplayer.tone.loader.SongLoader;
import jn.jmobilemediaapp.musicplayer.tone.songlist.AlbumsFragment;
import jn.jmobilemediaapp.musicplayer.tone.songlist.ArtistsFragment;
import jn.jmobilemediaapp.musicplayer.tone.songlist.PlaylistListFragment;
import jn.jmobilemediaapp.musicplayer.tone.songlist.SongListFragment;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;
import jn.jmobilemediaapp.musicplayer.tone.utils.NetworkUtils;

public class PlayerActivity extends  BaseActivity
{

    private TextView titleView;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton playlistButton;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Intent action read in initViews; it selects the navigation runnable in showCurrentPage and
     * decides whether onServiceConnected starts playback.
     */
    private String action;
    /**
     * Static, so it outlives this activity instance; set in setupViewPager and replaced in
     * PagerAdapter.instantiateItem with the fragment actually shown. refreshPlaylists dereferences
     * it, so the pager must be set up before that call.
     */
    private static PlaylistListFragment playlistsFragment;
    private CoordinatorLayout mainLayout;
    private RelativeLayout noDataLayout;
    private RelativeLayout adContainer;
    /**
     * Keyed by intent action strings and filled each time showCurrentPage runs, so repeated puts
     * only overwrite the same two entries.
     */
    private Map<String, Runnable> navigationActions = new HashMap<>();
    private AdView adView;
    private Toolbar toolbar;
    /**
     * Shared by both permission requests in requestStoragePermission. A grant shows the pages; a
     * denial offers the app settings screen or closes the activity.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            showCurrentPage();
        }

        @Override
        public void onPermissionDenied() {

            // Grant opens this app's system settings page with request code 1000, and
            // onActivityResult checks permission again when that code returns. Cancel finishes the
            // activity.
            AlertDialog alert = new AlertDialog.Builder(PlayerActivity.this, R.style.playlistdialog)
                    .setTitle(PlayerActivity.this.getResources().getString(R.string.app_name))
                    .setMessage(R.string.storage_permission)
                    .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + getApplicationContext().getPackageName());
                            intent.setData(uri);
                            startActivityForResult(intent, 1000);
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            PlayerActivity.this.finish();
                        }
                    }).show();

            // getButton returns the buttons only after the dialog has been created, which show()
            // does, so the colors are set after it.
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(PlayerActivity.this.getResources().getColor(R.color.black));
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(PlayerActivity.this.getResources().getColor(R.color.black));
        }
    };


    /**
     * The null check skips setup when the layout has no pager. An offscreen limit of 4 with four
     * pages keeps every non-current page alive, so switching tabs does not rebuild fragments.
     */
    Runnable navigateLibrary = new Runnable() {
        @Override
        public void run() {
            if (viewPager != null) {
                setupViewPager(viewPager);
                viewPager.setOffscreenPageLimit(4);
                tabLayout.setupWithViewPager(viewPager);
            }
        }
    };

    /**
     * The library tabs are built first so this screen is ready underneath, then the now-playing
     * screen opens on top.
     */
    Runnable navigateNowPlaying = new Runnable() {
        @Override
        public void run() {
            navigateLibrary.run();
            startActivity(new Intent(PlayerActivity.this, NowPlayingActivity.class));
        }
    };

    /**
     * The order of addFragment calls sets the tab order. Playlists is index 3, which
     * onPageSelected relies on to show the playlist button. This is the only place that shows the
     * main layout and hides the empty-state layout.
     */
    private void setupViewPager(ViewPager viewPager) {
        PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new SongListFragment(), getString(R.string.songs));
        pagerAdapter.addFragment(new AlbumsFragment(), getString(R.string.albums));
        pagerAdapter.addFragment(new ArtistsFragment(), getString(R.string.artists));
        playlistsFragment = new PlaylistListFragment();
        pagerAdapter.addFragment(playlistsFragment, getString(R.string.playlists));
        viewPager.setAdapter(pagerAdapter);
        mainLayout.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);

    }

    /**
     * An ad is added only when a network is available and the factory returns a view. Otherwise
     * adView stays null, which the lifecycle methods check before pausing, resuming or destroying
     * it.
     */
    private void setupAdView() {
        adContainer = (RelativeLayout) findViewById(R.id.adView);
        if (NetworkUtils.isNetworkAvailable(this)) {
            adView = Myapplication.createAdView(this);
            if (adView != null) {
                adContainer.addView(adView);
            }
        }
    }

    /**
     * Must run after initViews, since it uses playlistButton, viewPager and fabMenu found there.
     */
    private void setupListeners() {
        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreatePlaylistDialog.createForActivity(PlayerActivity.this).show(getSupportFragmentManager(), getString(R.string.create_playlist));
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // The playlist button is only shown on the playlists tab
                if (position == 3) {
                    // Both branches close an open menu with animation and hide it. They differ
                    // only in whether the playlist button is shown.
                    if (fabMenu.isOpened())
                        fabMenu.close(true);
                    fabMenu.setVisibility(View.GONE);
                    playlistButton.setVisibility(View.VISIBLE);

                } else {
                    if (fabMenu.isOpened())
                        fabMenu.close(true);
                    fabMenu.setVisibility(View.GONE);
                    playlistButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The action is read here before showCurrentPage and onServiceConnected use it. The views
     * found here must exist before checkStoragePermission and setupListeners run.
     */
    private void initViews() {
        action = getIntent().getAction();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        fabMenu = (FloatingActionMenu) findViewById(R.id.fab);
        playlistButton = (FloatingActionButton) findViewById(R.id.playlist);
        titleView = (TextView) findViewById(R.id.title);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        mainLayout = (CoordinatorLayout) findViewById(R.id.main_layout);
        noDataLayout=(RelativeLayout)findViewById(R.id.nodatalayout);
    }

    /**
     * The toolbar acts as the action bar with the home/up button shown and the built-in title
     * hidden; the visible title text is in titleView, which SongCountTask fills.
     */
    private void setupToolbar() {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
    }

    /**
     * Called from onCreate and again on return from the settings screen. Where no runtime
     * permission is required, the pages are shown at once.
     */
    private void checkStoragePermission() {
        if (MediaUtils.isRuntimePermissionRequired()) {
            requestStoragePermission();
        } else {
            showCurrentPage();
        }
    }

    /**
     * Granted: show the pages. Not granted: if a rationale should be shown, a snackbar explains
     * and requests on OK; otherwise the request is made directly. In both not-granted cases
     * showCurrentPage still runs right away, and a later grant runs it again through
     * permissionCallback, rebuilding the pager.
     */
    private void requestStoragePermission() {
        if (PermissionHelper.hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showCurrentPage();
        } else {
            if (PermissionHelper.shouldShowRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // LENGTH_INDEFINITE keeps the snackbar on screen until it is dismissed, so the
                // explanation waits for the user's OK.
                Snackbar snackbar = Snackbar.make(mainLayout, getString(R.string.storage_permission), Snackbar.LENGTH_INDEFINITE);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                TextView snackbarText = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                snackbarText.setTextColor(Color.WHITE);
                snackbar.setActionTextColor(getResources().getColor(R.color.white));
                snackbar.setAction(R.string.alert_ok_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionHelper.requestPermission(PlayerActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
                    }
                });
                // This second setActionTextColor replaces the white set above, so the action text
                // ends up in colorPrimaryDark.
                snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimaryDark));
                snackbar.show();
            } else {
                PermissionHelper.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
            }
            showCurrentPage();

        }
    }

    /**
     * An action not in the map, including a null action, has no runnable and falls back to the
     * library. For example, "navigate_nowplaying" builds the tabs and then opens the now-playing
     * screen, while any other action only builds the tabs.
     */
    private void showCurrentPage() {
        navigationActions.put("navigate_library", navigateLibrary);
        navigationActions.put("navigate_nowplaying", navigateNowPlaying);

        Runnable runnable = navigationActions.get(action);
        if (runnable != null) {
            runnable.run();
        } else {
            navigateLibrary.run();
        }
        // A new count starts on every call, after the pages are set up; the task never reads its
        // string parameter.
        new SongCountTask().execute("");
    }

    // Paths starting with "/external/" are media store URIs whose last segment is the song id
    public String resolveFilePath(String path) {
        String filePath = "";
        // The Uri is built only so its last path segment can serve as the song id.
        Uri uri = Uri.fromFile(new File(path));
        File file = new File(path);
        if (file.getPath().startsWith("/external/")) {
            // Only a media store URI's path starts with its volume name; a file path that merely
            // has a folder named "external" is returned unchanged below. For example,
            // "/external/audio/media/42" gives song id 42, and the stored file path of that song
            // is returned.
            long songId = Long.valueOf(uri.getLastPathSegment());
            if (songId != -1) {
                // The song is looked up by id and its stored path becomes the result.
                filePath = SongLoader.getSong(this, songId).path;
            }
        } else {
            // File paths are returned unchanged.
            filePath = path;
        }
        return filePath;
    }

    public void refreshPlaylists() {
        playlistsFragment.reloadPlaylists();
    }

    /**
     * Only request code 1000, the return from the settings screen opened by the denial dialog,
     * triggers a new permission check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1000)
            checkStoragePermission();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The theme is applied before setContentView so that the inflated layout uses it.
        Myapplication.applyTheme(this);
        setContentView(R.layout.activity_player);
        initViews();
        // This runs after initViews because the permission path uses mainLayout, the action and,
        // through showCurrentPage, the pager views.
        checkStoragePermission();
        setupListeners();
        setupAdView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * The ad view follows the activity lifecycle: it is paused here, resumed in onResume and
     * destroyed in onDestroy, each only when an ad was created.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // Every permission result is forwarded to PermissionHelper, through which both
        // permissionCallback and the callback in onServiceConnected were requested.
        PermissionHelper.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        super.onServiceConnected(name, service);
        if (!PermissionHelper.hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) || !PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionHelper.requestPermissions(this,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            if (Intent.ACTION_VIEW.equals(action)) {
                                // After 100 ms on this thread's looper, the player is reset, then
                                // opens the intent data's path resolved to a file path, then
                                // plays.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            MusicPlayer.reset();
                                            // Media store paths are turned into a file path here
                                            // too, as in the branch below.
                                            MusicPlayer.open(resolveFilePath(getIntent().getData().getPath()));
                                            MusicPlayer.play();
                                        } catch (Exception e) {
                                        }
                                    }
                                }, 100);
                            }
                        }

                        @Override
                        public void onPermissionDenied() {
                            startActivity(new Intent(PlayerActivity.this, DashBoard.class));
                            finish();
                        }
                    });
        } else {
            // With both permissions already held, the same delayed reset, open and play runs
            // directly.
            if (Intent.ACTION_VIEW.equals(action)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicPlayer.reset();
                        MusicPlayer.open(resolveFilePath(getIntent().getData().getPath()));
                        MusicPlayer.play();
                    }
                }, 100);
            }
        }
    }

    /**
     * Counts the library's songs off the main thread and shows the number in the title. Without
     * storage access the media store is not read and the title stays as it is.
     */
    private class SongCountTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            if (MediaUtils.isRuntimePermissionRequired() && !PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return null;
            }
            // The whole song list is loaded only to take its size.
            return SongLoader.getAllSongs(PlayerActivity.this).size();
        }

        @Override
        protected void onPostExecute(Integer songCount) {
            // For example, a count of 120 is passed as the format argument of music_library_count,
            // and the result becomes the title.
            if (songCount != null) {
                titleView.setText(getString(R.string.music_library_count, songCount));
            }
        }
    }

    /**
     * Keeps pages and tab titles in two parallel lists that are filled in pairs, so index i gives
     * both a page and its title. getCount uses the page list.
     */
    static class PagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public PagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        public void addFragment(final Fragment fragment, final String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(final int index) {
            // The base adapter calls this only when the fragment manager has no page for this
            // index yet.
            return fragments.get(index);
        }

        /**
         * A page the fragment manager already holds (from an earlier setup or a restored state) is
         * shown instead of the new fragment, so playlistsFragment is set to the playlists page
         * actually shown.
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int index) {
            Object page = super.instantiateItem(container, index);
            if (page instanceof PlaylistListFragment) {
                playlistsFragment = (PlaylistListFragment) page;
            }
            return page;
        }

        @Override
        public CharSequence getPageTitle(final int index) {
            // Tab labels come from here once tabLayout.setupWithViewPager links the tabs to the
            // pager.
            return titles.get(index);
        }

    }
}
