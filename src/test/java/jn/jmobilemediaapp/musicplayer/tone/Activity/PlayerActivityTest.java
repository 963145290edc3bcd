/*
 * Robolectric tests for the music library: PlayerActivity's four tabs, sort menus, playlist button
 * and storage permission flow, the song row menus, PlaylistDetailActivity, and playback of an
 * audio URI passed with ACTION_VIEW. Each test makes short tone files in a temporary folder and
 * registers them with the media store through Host, then opens the library from the dashboard.
 * Lists load off the main thread, so tests poll with Jobs.await until rows read as expected. The
 * package-visible helpers page, laidOut, rows, songMenu and createPlaylist force a layout and read
 * or click rows; NowPlayingTest uses page and laidOut too.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hoststubs.Host;
import jn.jmobilemediaapp.musicplayer.tone.Jobs;
import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.loader.PlaylistRepository;
import jn.jmobilemediaapp.musicplayer.tone.loader.SongLoader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by tests that start from the dashboard; openLibrary depends on it and the ACTION_VIEW
     * test leaves it unset.
     */
    private DashBoard dashBoard;

    /**
     * The file is named after the title, so two songs with one title would share a file; returns
     * the media store id Host gives the song.
     */
    private long addSong(String title, String artist, String album) throws Exception {
        File file = Host.makeTone(new File(folder.getRoot(), title + ".mp3"), 1);
        return Host.addSong(RuntimeEnvironment.getApplication(), file, title, artist, album);
    }

    /**
     * The title only gains its count once the library has loaded, so waiting for it to change from
     * plain music_library, e.g. to "Music Library (3)", waits for the load.
     */
    private PlayerActivity openLibrary() throws Exception {
        dashBoard.findViewById(R.id.player_layout).performClick();
        PlayerActivity player = Jobs.next(dashBoard, PlayerActivity.class);
        Jobs.await(() -> !((TextView) player.findViewById(R.id.title)).getText().toString()
                .equals(player.getString(R.string.music_library)));
        return player;
    }

    /** The tab's page on screen (the pager's fragment for that position). */
    static View page(PlayerActivity player, int tab) {
        // FragmentPagerAdapter tags each page's fragment "android:switcher:" plus the pager's id
        // and the position, which finds the tab's fragment.
        return player.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab).getView();
    }

    /** A list laid out with all its rows. */
    static RecyclerView laidOut(View parent) {
        RecyclerView list = (RecyclerView) parent.findViewById(R.id.list);
        // Measures exactly 480×2000 and lays out, so the list creates and binds its children for
        // every row that fits in 2000 px before they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** The texts of each row of the list in parent (its text views), or "empty". */
    static List<String> rows(View parent) {
        List<String> rows = new ArrayList<>();
        // When the no-data layout shows, the list is not read and the result is the single entry
        // "empty".
        if (parent.findViewById(R.id.nodatalayout).getVisibility() == View.VISIBLE) {
            rows.add("empty");
            return rows;
        }
        RecyclerView list = laidOut(parent);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            // Row texts are joined in view order, e.g. "Alpha / Amy" for a song row.
            rows.add(String.join(" / ", texts));
        }
        return rows;
    }

    static List<String> rows(PlayerActivity player, int tab) {
        return rows(page(player, tab));
    }

    /** Picks an entry of a song row's menu. */
    static void songMenu(View parent, int row, int item) {
        laidOut(parent).getChildAt(row).findViewById(R.id.popup_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item, then idles so any work it posts runs
        // before the caller checks.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View view, List<String> texts) {
        // Text views are taken whole and groups searched depth first, so texts come in layout
        // order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void libraryOpensWithFourFilledTabsAndThePlaylistButtonOnPlaylistsOnly() throws Exception {
        dashBoard = Jobs.start();
        addSong("Beta", "Zed", "Second");
        addSong("Alpha", "Amy", "First");
        addSong("Gamma", "Amy", "First");
        PlayerActivity player = openLibrary();

        assertEquals("Music Library (3)", ((TextView) player.findViewById(R.id.title)).getText().toString());
        TabLayout tabs = (TabLayout) player.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals("[Songs, Albums, Artists, Playlists]", titles.toString());
        // The playlists tab loads last, so the test waits for it before checking all four tabs.
        Jobs.await(() -> !rows(player, 3).isEmpty());
        // Songs are in title order; albums show their song count, artists their album and song
        // counts, and only the auto playlist Last added exists.
        assertEquals("[Alpha / Amy, Beta / Zed, Gamma / Amy]", rows(player, 0).toString());
        assertEquals("[First / 2 songs, Second / 1 songs]", rows(player, 1).toString());
        assertEquals("[Amy / 1 albums | 2 songs, Zed / 1 albums | 1 songs]", rows(player, 2).toString());
        assertEquals("[Last added / 3 songs]", rows(player, 3).toString());

        View button = player.findViewById(R.id.playlist);
        ViewPager pager = (ViewPager) player.findViewById(R.id.viewpager);
        // The playlist button is shown only while tab 3, Playlists, is current.
        assertEquals(View.GONE, button.getVisibility());
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, button.getVisibility());
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, button.getVisibility());

        // the new-playlist dialog, kept over a rotation, is built on the screen shown after it
        ActivityController<PlayerActivity> turned = Robolectric.buildActivity(PlayerActivity.class).setup();
        ((ViewPager) turned.get().findViewById(R.id.viewpager)).setCurrentItem(3);
        turned.get().findViewById(R.id.playlist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate, turned.get() is the new instance, and the latest dialog's base context
        // must be that instance.
        turned.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(turned.get(), ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    /** PlayerActivity as it starts without storage access; returns its storage request. */
    private ShadowActivity.PermissionsRequest startWithoutPermission(ActivityController<PlayerActivity> c) {
        // Only create runs first, so the request made during onCreate is taken before start and
        // resume run.
        c.create();
        ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
        c.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    private static void deny(PlayerActivity player, ShadowActivity.PermissionsRequest request) {
        // One denied result, matching the single permission the activity requests.
        player.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutPermissionItAsksExplainsAndChecksAgainOnReturnFromSettings() throws Exception {
        dashBoard = Jobs.start();
        addSong("Alpha", "Amy", "First");
        Application app = dashBoard.getApplication();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(storage);
        Intent open = new Intent(dashBoard, PlayerActivity.class);

        // asked without a rationale; every tab empty; a denial shows the dialog, whose Cancel closes
        ActivityController<PlayerActivity> first = Robolectric.buildActivity(PlayerActivity.class, open);
        ShadowActivity.PermissionsRequest request = startWithoutPermission(first);
        // Only read access is requested though both are denied.
        assertEquals("[" + storage[0] + "]", Arrays.toString(request.requestedPermissions));
        for (int tab = 0; tab < 4; tab++) {
            assertEquals("[empty]", rows(first.get(), tab).toString());
        }
        assertEquals("Music Library", ((TextView) first.get().findViewById(R.id.title)).getText().toString());
        assertFalse(first.get().isFinishing());
        deny(first.get(), request);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.storage_permission),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancel on the explanation dialog finishes the library.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.get().isFinishing());

        // with a rationale: the snackbar, whose OK asks; a denial's Grant opens the app's settings
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View snackbarText = player.findViewById(R.id.snackbar_text);
        assertEquals(app.getString(R.string.storage_permission), ((TextView) snackbarText).getText().toString());
        ((View) snackbarText.getParent()).findViewById(R.id.snackbar_action).performClick();
        request = shadowOf(player).getLastRequestedPermission();
        assertEquals("[" + storage[0] + "]", Arrays.toString(request.requestedPermissions));
        deny(player, request);
        assertFalse(player.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings;
        // Earlier starts for result, the permission requests, are skipped until the app details
        // settings screen is found.
        do { // the permission requests went before
            settings = shadowOf(player).getNextStartedActivityForResult();
        } while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.intent.getAction()));
        // The settings screen is started with request code 1000 and the app's package URI.
        assertEquals(1000, settings.requestCode);
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        // granted there: on return the check runs again and the library fills
        shadowOf(app).grantPermissions(storage);
        // The result comes back cancelled, yet the check runs again and, with access now granted,
        // the library loads.
        shadowOf(player).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Jobs.await(() -> rows(player, 0).toString().equals("[Alpha / Amy]")
                && rows(player, 3).toString().equals("[Last added / 1 songs]"));
        assertEquals("Music Library (1)", ((TextView) player.findViewById(R.id.title)).getText().toString());
        // Creating a playlist after the late load must work too: Road appears with 0 songs after
        // Last added.
        createPlaylist(player, "Road");
        Jobs.await(() -> rows(player, 3).toString().equals("[Last added / 1 songs, Road / 0 songs]"));
    }

    @Test
    public void songsTabPlaysFromTheTappedRowAndItsMenuQueuesAddsSharesAndDeletes() throws Exception {
        dashBoard = Jobs.start();
        long alpha = addSong("Alpha", "Amy", "First");
        long beta = addSong("Beta", "Zed", "Second");
        long gamma = addSong("Gamma", "Amy", "First");
        PlayerActivity player = openLibrary();
        createPlaylist(player, "Road");
        View songs = page(player, 0);

        // Tapping row 1 queues the whole list in its order and plays Beta from it.
        laidOut(songs).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertArrayEquals(new long[]{alpha, beta, gamma}, MusicPlayer.getQueue());
        assertEquals(beta, MusicPlayer.getCurrentAudioId());
        assertTrue(MusicPlayer.isPlaying());

        songMenu(songs, 2, R.id.popup_song_play);
        assertEquals(gamma, MusicPlayer.getCurrentAudioId());
        // Adding Alpha to the queue appends it at the end even though it is queued already.
        songMenu(songs, 0, R.id.popup_song_addto_queue);
        assertArrayEquals(new long[]{alpha, beta, gamma, alpha}, MusicPlayer.getQueue());

        songMenu(songs, 0, R.id.popup_song_addto_playlist);
        ListView names = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The add-to-playlist dialog lists only Road, the one playlist made by the user.
        assertEquals(1, names.getCount());
        assertEquals("Road", names.getItemAtPosition(0).toString());
        shadowOf(names).performItemClick(0);
        long road = PlaylistRepository.getPlaylists(player, false).get(0).playlistId;
        assertEquals(alpha, PlaylistRepository.getPlaylistSongs(player, road).get(0).id);
        assertEquals("Songs added to the playlist: 1", ShadowToast.getTextOfLatestToast());

        songMenu(songs, 1, R.id.popup_song_share);
        // Share starts a chooser whose wrapped intent sends the song's media store URI.
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, beta),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        songMenu(songs, 1, R.id.popup_song_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Delete asks with the title, then removes the row and the file, and SongLoader then
        // returns id -1 for it.
        assertEquals("Delete Beta ?", ((TextView) confirm.findViewById(R.id.delete_txt)).getText().toString());
        confirm.findViewById(R.id.ok).performClick();
        Jobs.await(() -> rows(songs).toString().equals("[Alpha / Amy, Gamma / Amy]"));
        assertFalse(new File(folder.getRoot(), "Beta.mp3").exists());
        assertEquals(-1, SongLoader.getSong(player, beta).id);
    }

    @Test
    public void albumAndArtistSortMenusReorderTheListsAndTheChoiceIsKept() throws Exception {
        dashBoard = Jobs.start();
        // Each entry is album, artist and year; Coda has three songs by Bob, the other albums one
        // each.
        String[][] songs = {{"Aria", "Zed", "2000"}, {"Blue", "Amy", "2010"}, {"Dusk", "Amy", "1980"},
                {"Coda", "Bob", "1990"}, {"Coda", "Bob", "1990"}, {"Coda", "Bob", "1990"}};
        for (int i = 0; i < songs.length; i++) {
            ContentValues year = new ContentValues();
            year.put(MediaStore.Audio.Media.YEAR, Integer.parseInt(songs[i][2]));
            // addSong gives the song's media store id, whose row then gets its year.
            dashBoard.getContentResolver().update(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    addSong("s" + i, songs[i][1], songs[i][0])), year, null, null);
        }
        PlayerActivity player = openLibrary();
        ViewPager pager = (ViewPager) player.findViewById(R.id.viewpager);
        int[] albumSorts = {R.id.menu_sort_by_za, R.id.menu_sort_by_artist, R.id.menu_sort_by_number_of_songs,
                R.id.menu_sort_by_year, R.id.menu_sort_by_az};
        // Trace: A–Z; Z–A; by artist Amy (Blue, Dusk), Bob, Zed; by song count Coda's 3 first; by
        // year 2010, 2000, 1990, 1980; A–Z again.
        String[] albumOrders = {"[Aria, Blue, Coda, Dusk]", "[Dusk, Coda, Blue, Aria]", "[Blue, Dusk, Coda, Aria]",
                "[Coda, Aria, Blue, Dusk]", "[Blue, Aria, Coda, Dusk]", "[Aria, Blue, Coda, Dusk]"};
        assertEquals(albumOrders[0], names(player, 1));
        pager.setCurrentItem(1);
        for (int i = 0; i < albumSorts.length; i++) {
            shadowOf(player).clickMenuItem(albumSorts[i]);
            // The expected order is copied to a local so the lambda can capture it.
            String expected = albumOrders[i + 1];
            Jobs.await(() -> names(player, 1).equals(expected));
        }
        int[] artistSorts = {R.id.menu_sort_by_za, R.id.menu_sort_by_number_of_albums, R.id.menu_sort_by_number_of_songs};
        // Trace: A–Z; Z–A; by albums Amy's two first; by songs Bob 3, Amy 2, Zed 1.
        String[] artistOrders = {"[Amy, Bob, Zed]", "[Zed, Bob, Amy]", "[Amy, Zed, Bob]", "[Bob, Amy, Zed]"};
        assertEquals(artistOrders[0], names(player, 2));
        pager.setCurrentItem(2);
        for (int i = 0; i < artistSorts.length; i++) {
            shadowOf(player).clickMenuItem(artistSorts[i]);
            String expected = artistOrders[i + 1];
            Jobs.await(() -> names(player, 2).equals(expected));
        }

        // the last choices hold when the library is opened again, after a restart too
        player.finish();
        // Reopened libraries keep the last sorts: A–Z for albums and by song count for artists.
        assertEquals(albumOrders[5], names(openLibrary(), 1));
        assertEquals(artistOrders[3], names(openLibrary(), 2));

        // a sort's new list (here with a new album) reaches the adapter on the main thread only
        PlayerActivity last = openLibrary();
        ((ViewPager) last.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Echo is added after the library opened, so only the sort's reload can find it.
        addSong("s6", "Amy", "Echo");
        shadowOf(last).clickMenuItem(R.id.menu_sort_by_az);
        // A second of real time lets the background load finish without running the main looper,
        // so the adapter still has the old 4 albums.
        Thread.sleep(1000);
        assertEquals(4, laidOut(page(last, 1)).getAdapter().getItemCount());
        Jobs.await(() -> names(last, 1).equals("[Aria, Blue, Coda, Dusk, Echo]"));
    }

    @Test
    public void playlistsTabCreatesTogglesAutoPlaylistsAndOpensAPlaylistToPlayAndRemoveFrom() throws Exception {
        dashBoard = Jobs.start();
        long alpha = addSong("Alpha", "Amy", "First");
        long beta = addSong("Beta", "Zed", "Second");
        PlayerActivity player = openLibrary();
        createPlaylist(player, "Road");
        assertEquals("Playlist created", ShadowToast.getTextOfLatestToast());
        Jobs.await(() -> rows(player, 3).toString().equals("[Last added / 2 songs, Road / 0 songs]"));
        // A duplicate name and an empty name both fail with a toast and leave one playlist.
        for (String failing : new String[]{"Road", ""}) {
            ShadowToast.reset();
            createPlaylist(player, failing);
            assertEquals("Could not create the playlist", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1, PlaylistRepository.getPlaylists(player, false).size());
        // Adds Alpha and then Beta to Road, the only entry in each dialog.
        songMenu(page(player, 0), 0, R.id.popup_song_addto_playlist);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(0);
        songMenu(page(player, 0), 1, R.id.popup_song_addto_playlist);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(0);

        // the auto playlists hidden, the item retitled, and both kept when the library opens again
        assertEquals("Hide auto playlists", autoPlaylistsItem(player).getTitle().toString());
        shadowOf(player).clickMenuItem(R.id.action_view_auto_playlists);
        Jobs.await(() -> rows(player, 3).toString().equals("[Road / 2 songs]"));
        assertEquals("Show auto playlists", autoPlaylistsItem(player).getTitle().toString());
        player.finish();
        PlayerActivity again = openLibrary();
        Jobs.await(() -> rows(again, 3).toString().equals("[Road / 2 songs]"));
        assertEquals("Show auto playlists", autoPlaylistsItem(again).getTitle().toString());

        // the playlist's own screen: play from a row, remove a song; the tab reloads on return
        laidOut(page(again, 3)).getChildAt(0).performClick();
        PlaylistDetailActivity detail = Jobs.next(again, PlaylistDetailActivity.class);
        assertEquals("Road", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        View content = detail.findViewById(android.R.id.content);
        assertEquals("[Alpha / Amy, Beta / Zed]", rows(content).toString());
        assertEquals(480, laidOut(content).getChildAt(0).getWidth());
        // Tapping row 1 queues the playlist's songs in order and plays Beta.
        laidOut(content).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertArrayEquals(new long[]{alpha, beta}, MusicPlayer.getQueue());
        assertEquals(beta, MusicPlayer.getCurrentAudioId());
        // Removing Alpha updates both the list and the stored playlist to Beta only.
        songMenu(content, 0, R.id.popup_song_remove_playlist);
        assertEquals("[Beta / Zed]", rows(content).toString());
        long road = PlaylistRepository.getPlaylists(detail, false).get(0).playlistId;
        assertEquals(beta, PlaylistRepository.getPlaylistSongs(detail, road).get(0).id);
        assertEquals(1, PlaylistRepository.getPlaylistSongs(detail, road).size());
        detail.finish();
        // Finishing the detail screen sets RESULT_OK; delivering it to the library makes the
        // playlists tab reload to one song.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(again).receiveResult(detail.getIntent(), Activity.RESULT_OK, null);
        Jobs.await(() -> rows(again, 3).toString().equals("[Road / 1 songs]"));
    }

    @Test
    public void anAudioFileHandedWithActionViewPlaysOnceTheServiceConnects() throws Exception {
        // Host.install sets up the app without the dashboard, as an external ACTION_VIEW open
        // would.
        Host.install();
        long alpha = addSong("Alpha", "Amy", "First");
        long beta = addSong("Beta", "Zed", "Second");
        // a file, by its path
        Robolectric.buildActivity(PlayerActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.fromFile(new File(folder.getRoot(), "Alpha.mp3")))).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Alpha", MusicPlayer.getTrackName());
        assertTrue(MusicPlayer.isPlaying());
        // a song of the media store, by its URI
        Robolectric.buildActivity(PlayerActivity.class, new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, beta))).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(beta, MusicPlayer.getCurrentAudioId());
        assertTrue(MusicPlayer.isPlaying());
        // a file in a folder named external, by its path
        File delta = Host.makeTone(new File(folder.newFolder("external"), "Delta.mp3"), 1);
        Host.addSong(RuntimeEnvironment.getApplication(), delta, "Delta", "Amy", "First");
        Robolectric.buildActivity(PlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(delta))).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Delta", MusicPlayer.getTrackName());

        // without write access: asked for both once connected, then played
        MusicPlayer.reset();
        Intent song = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, alpha));
        Application app = RuntimeEnvironment.getApplication();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(storage[1]);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, song).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(MusicPlayer.isPlaying());
        ShadowActivity.PermissionsRequest request = shadowOf(player).getLastRequestedPermission();
        assertEquals(Arrays.toString(storage), Arrays.toString(request.requestedPermissions));
        shadowOf(app).grantPermissions(storage);
        player.onRequestPermissionsResult(request.requestCode, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(alpha, MusicPlayer.getCurrentAudioId());
        assertTrue(MusicPlayer.isPlaying());
    }

    @Test
    public void anEmptyMediaStoreShowsEveryTabsEmptyLayout() throws Exception {
        // An empty store gives a count of 0 and the empty layout on every tab, playlists included.
        dashBoard = Jobs.start();
        PlayerActivity player = openLibrary();
        assertEquals("Music Library (0)", ((TextView) player.findViewById(R.id.title)).getText().toString());
        Jobs.await(() -> rows(player, 3).toString().equals("[empty]"));
        for (int tab = 0; tab < 3; tab++) {
            assertEquals("[empty]", rows(player, tab).toString());
        }
        // sorting nothing loads nothing, and fails nowhere
        List<Throwable> failures = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from background threads, since a failing sort would not
        // fail the test by itself.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
        try {
            for (int tab = 1; tab < 3; tab++) {
                ((ViewPager) player.findViewById(R.id.viewpager)).setCurrentItem(tab);
                shadowOf(player).clickMenuItem(R.id.menu_sort_by_za);
                // 300 ms of real time lets the background sort finish before the main looper runs
                // its result.
                Thread.sleep(300);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals("[empty]", rows(player, tab).toString());
            }
        } finally {
            // The earlier handler is restored even when an assertion fails, so later tests are
            // unaffected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("[]", failures.toString());
    }

    @Test
    public void removingASongFromLastAddedDropsItsRowOnly() throws Exception {
        dashBoard = Jobs.start();
        addSong("Alpha", "Amy", "First");
        PlayerActivity player = openLibrary();
        Jobs.await(() -> rows(player, 3).toString().equals("[Last added / 1 songs]"));
        laidOut(page(player, 3)).getChildAt(0).performClick();
        PlaylistDetailActivity detail = Jobs.next(player, PlaylistDetailActivity.class);
        View content = detail.findViewById(android.R.id.content);
        // Removing from Last added drops the row on screen, while the playlist's songs still count
        // 1.
        songMenu(content, 0, R.id.popup_song_remove_playlist);
        assertEquals("[empty]", rows(content).toString());
        assertEquals(1, PlaylistRepository.getPlaylistSongs(detail, PlaylistRepository.LAST_ADDED_ID).size());
    }

    /**
     * Switching to tab 3 and idling lets the toolbar show the playlists tab's menu before the item
     * is looked up.
     */
    private static MenuItem autoPlaylistsItem(PlayerActivity player) {
        ((ViewPager) player.findViewById(R.id.viewpager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) player.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_view_auto_playlists);
    }

    /** The names in the rows of a tab's list. */
    private static String names(PlayerActivity player, int tab) {
        List<String> names = new ArrayList<>();
        for (String row : rows(player, tab)) {
            // The name is the row's first text, before the first " / ".
            names.add(row.split(" / ")[0]);
        }
        return names.toString();
    }

    /** Creates a playlist through the playlist button's dialog. */
    static void createPlaylist(PlayerActivity player, String name) {
        ((ViewPager) player.findViewById(R.id.viewpager)).setCurrentItem(3);
        player.findViewById(R.id.playlist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.delete_txt)).setText(name);
        dialog.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
