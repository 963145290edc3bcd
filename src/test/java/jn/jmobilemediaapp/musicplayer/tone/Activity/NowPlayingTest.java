/*
 * Robolectric tests drive the dashboard's mini player, the now-playing screen with its queue, the
 * playing notification and the equalizer through clicks and touches, then check both the views and
 * MusicPlayer's static state. Each test starts the app with Jobs.start and adds songs in a
 * temporary folder through MusicPlayerTest.addSongs or Host. The main looper only runs delayed
 * work when idle advances its clock, so every timed behaviour is checked after an explicit idle.
 * Helpers read texts, the play button's icon state, tints and queue rows from the view tree, and
 * reflection reaches the service's equalizer.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import hoststubs.Host;
import jn.jmobilemediaapp.musicplayer.tone.Jobs;
import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.MusicPlayerTest;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    /**
     * Holds the song files for one test; the delete check looks for A.mp3 in this folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Advances the main looper's clock by ms and runs whatever became due, such as posted clock
     * updates or delayed icon changes.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The filter the screen is expected to set for a colour resource, with mode SRC_IN, compared
     * with the views' own filters.
     */
    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(RuntimeEnvironment.getApplication().getResources().getColor(color),
                PorterDuff.Mode.SRC_IN);
    }

    /** 0 while the icon shows play, 1 while it shows pause. */
    private static float icon(View button) {
        // Reads the private field "progress" from the object getIconDrawable returns, so it
        // depends on both names staying as they are.
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(button, "getIconDrawable"), "progress");
    }

    /** How often the screen's clock is set while ms pass. */
    private static int ticks(View screen, long ms) {
        // A one-element array lets the anonymous listener raise a count it can only capture as an
        // effectively final local.
        int[] ticks = {0};
        ((TextView) screen.findViewById(R.id.current_duration)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                ticks[0]++;
            }
        });
        // The listener is added before idling, so only text changes during these ms are counted;
        // it stays attached to the view afterwards.
        idle(ms);
        return ticks[0];
    }

    /** Pauses and resumes through the button, its icon following each time. */
    private static void pauseAndResume(View playPause) {
        playPause.performClick();
        // 300 ms lets the button's posted updates run before the player and icon are checked.
        idle(300);
        assertFalse(MusicPlayer.isPlaying());
        assertEquals(0f, icon(playPause), 0);
        playPause.performClick();
        idle(300);
        assertTrue(MusicPlayer.isPlaying());
        assertEquals(1f, icon(playPause), 0);
    }

    @Test
    public void dashBoardsMiniPlayerFollowsAndDrivesThePlayer() throws Exception {
        DashBoard dashBoard = Jobs.start();
        long[] ids = MusicPlayerTest.addSongs(dashBoard, folder.getRoot());
        View screen = dashBoard.getWindow().getDecorView();

        // Plays the three songs from index 0, so the mini player should show Song A by Artist A.
        MusicPlayer.playAll(dashBoard, ids, 0, -1, MediaUtils.MediaType.NA, false);
        assertEquals("Song A", text(screen, R.id.song_title));
        assertEquals("Artist A", text(screen, R.id.song_artist));
        assertEquals(R.drawable.dash_top, shadowOf(((ImageView) screen.findViewById(R.id.album_art))
                .getDrawable()).getCreatedFromResId());
        View playPause = screen.findViewById(R.id.playpausefloating);
        // 1 means the icon shows pause, as it should while the song plays.
        assertEquals(1f, icon(playPause), 0);

        pauseAndResume(playPause);

        screen.findViewById(R.id.next).performClick();
        assertEquals("Song B", text(screen, R.id.song_title));
        screen.findViewById(R.id.previous).performClick();
        assertEquals("Song A", text(screen, R.id.song_title));

        // A tap on the mini player's layout must start PlayerActivity from the dashboard.
        screen.findViewById(R.id.player_layout).performClick();
        Jobs.next(dashBoard, PlayerActivity.class);
    }

    @Test
    public void nowPlayingShowsAndDrivesTheSongAndItsQueue() throws Exception {
        DashBoard dashBoard = Jobs.start();
        long[] ids = MusicPlayerTest.addSongs(dashBoard, folder.getRoot());
        // Position 1 makes Song B the playing song when Now Playing opens.
        NowPlayingActivity nowPlaying = playAndOpenNowPlaying(dashBoard, ids, 1);
        View screen = nowPlaying.getWindow().getDecorView();

        assertEquals("Song B", text(screen, R.id.song_title));
        assertEquals("Artist B", text(screen, R.id.song_artist));
        assertEquals("0:03", text(screen, R.id.total_duration));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.song_progress_circular);
        // Calls the listener directly as a user seek to 1000 ms; after 1500 ms more playback the
        // clock reads 0:02 and the bar about 2500, within the 2400 ± 300 allowed.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        idle(1500);
        assertEquals("0:02", text(screen, R.id.current_duration));
        assertEquals(2400, seekBar.getProgress(), 300);

        View playPause = screen.findViewById(R.id.playpausefloating);
        pauseAndResume(playPause);

        screen.findViewById(R.id.next).performClick();
        assertEquals("Song C", text(screen, R.id.song_title));
        // within a song's first seconds previous goes back a song
        screen.findViewById(R.id.previous).performClick();
        assertEquals("Song B", text(screen, R.id.song_title));
        // paused, the clock ticks every 600 ms however often the song changed
        playPause.performClick();
        idle(300);
        // 3000 ms at one tick per 600 ms gives 5 updates, with one more allowed for a tick at the
        // window's edge.
        assertTrue(ticks(screen, 3000) <= 6);
        playPause.performClick();
        idle(300);

        ImageView shuffle = (ImageView) screen.findViewById(R.id.shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.repeat);
        // Shuffle's tint sits on its drawable, repeat's on the view itself, so they are read in
        // different places.
        assertEquals(tint(R.color.white), shuffle.getDrawable().getColorFilter());
        assertEquals(tint(R.color.black), repeat.getColorFilter());
        shuffle.performClick();
        assertEquals(tint(R.color.colorAccent), shuffle.getDrawable().getColorFilter());
        repeat.performClick();
        assertEquals(tint(R.color.colorAccent), repeat.getColorFilter());
        repeat.performClick();
        // The third state of repeat also sets shuffle back to white; a fourth click returns repeat
        // to black.
        assertEquals(tint(R.color.orange_light), repeat.getColorFilter());
        assertEquals(tint(R.color.white), shuffle.getDrawable().getColorFilter());
        repeat.performClick();
        assertEquals(tint(R.color.black), repeat.getColorFilter());

        // the queue, scrolled to the playing song; its handle drags C above A
        RecyclerView queue = (RecyclerView) screen.findViewById(R.id.queuerecyclerview);
        // Waits until the adapter is set and all three rows are bound, since rows only reads
        // attached children.
        Jobs.await(() -> queue.getAdapter() != null && queue.getChildCount() == 3);
        idle(100);
        assertEquals("[Song A, Song B, Song C]", rows(queue));
        // Drags Song C, row 2, by its handle; both the rows and MusicPlayer's queue must move it
        // to the front.
        dragToTop(queue, 2);
        idle(100);
        assertEquals("[Song C, Song A, Song B]", rows(queue));
        assertEquals(Arrays.toString(new long[]{ids[2], ids[0], ids[1]}), Arrays.toString(MusicPlayer.getQueue()));

        // a row's delete asks, then deletes the file and the row
        queue.getChildAt(1).findViewById(R.id.delete).performClick();
        // The delete button opens a dialog whose text names the song before anything is removed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.delete_txt).contains("Song A"));
        dialog.findViewById(R.id.ok).performClick();
        idle(100);
        assertFalse(new File(folder.getRoot(), "A.mp3").exists());
        assertEquals("[Song C, Song B]", rows(queue));
        assertEquals(Arrays.toString(new long[]{ids[2], ids[1]}), Arrays.toString(MusicPlayer.getQueue()));
        dragToTop(queue, 1);
        idle(100);
        assertEquals("[Song B, Song C]", rows(queue));
        assertEquals(Arrays.toString(new long[]{ids[1], ids[2]}), Arrays.toString(MusicPlayer.getQueue()));
        screen.findViewById(R.id.next).performClick();
        assertEquals("Song C", text(screen, R.id.song_title));

        // the menu's search opens the library
        shadowOf(nowPlaying).clickMenuItem(R.id.action_search);
        // The search item must start PlayerActivity with the action navigate_library.
        assertEquals("navigate_library", Jobs.next(nowPlaying, PlayerActivity.class).getIntent().getAction());
    }

    /** Drags the row by its handle to the top of the queue. */
    private static void dragToTop(RecyclerView queue, int row) {
        View handle = queue.getChildAt(row).findViewById(R.id.reorder);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        int[] list = new int[2];
        queue.getLocationInWindow(list);
        // Converts the handle's window position into the queue's own coordinates and aims at its
        // centre, e.g. handle at (400, 260) sized 48×48 in a list at (0, 200) gives x 424, y 84.
        float x = at[0] - list[0] + handle.getWidth() / 2f, y = at[1] - list[1] + handle.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // All three events share downTime now; MOVE and UP follow 50 ms apart at y 1, the top of
        // the list, with x unchanged.
        queue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        queue.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, 1, 0));
        queue.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, 1, 0));
    }

    @Test
    public void thePlayingNotificationOpensNowPlayingAndLeavingItKeepsThePlayer() throws Exception {
        DashBoard dashBoard = Jobs.start();
        MusicPlayerTest.addSongs(dashBoard, folder.getRoot());
        dashBoard.findViewById(R.id.player_layout).performClick();
        PlayerActivity library = Jobs.next(dashBoard, PlayerActivity.class);
        // Waits for the songs tab's page to exist with three rows, then taps row 1 to play Song B.
        Jobs.await(() -> PlayerActivityTest.page(library, 0) != null
                && PlayerActivityTest.laidOut(PlayerActivityTest.page(library, 0)).getChildCount() == 3);
        PlayerActivityTest.laidOut(PlayerActivityTest.page(library, 0)).getChildAt(1).performClick();
        idle(200);

        // The first posted notification is the playing one, with the song and artist as its title
        // and text.
        Notification playing = shadowOf((NotificationManager) dashBoard.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Song B", shadowOf(playing).getContentTitle());
        assertEquals("Artist B", shadowOf(playing).getContentText());
        // Sending the content intent starts PlayerActivity, which in turn starts Now Playing; each
        // is built from the intent the previous one started.
        playing.contentIntent.send();
        PlayerActivity opened = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ActivityController<NowPlayingActivity> nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class,
                shadowOf(opened).getNextStartedActivity()).setup();
        assertEquals("Song B", text(nowPlaying.get().getWindow().getDecorView(), R.id.song_title));

        nowPlaying.get().onBackPressed();
        // Leaving Now Playing and destroying it must leave the player untouched: the dashboard
        // still shows Song B and the queue keeps 3 songs.
        nowPlaying.pause().stop().destroy();
        idle(100);
        assertEquals("Song B", text(dashBoard.getWindow().getDecorView(), R.id.song_title));
        assertEquals(3, MusicPlayer.getQueue().length);
        idle(1500); // the seek bar's last update, then the closed screen's clock is still
        // After 1500 ms for the last pending seek bar update, no clock changes may happen on the
        // destroyed screen over 1200 ms.
        assertEquals(0, ticks(nowPlaying.get().getWindow().getDecorView(), 1200));
    }

    @Test
    public void theQueueOpensScrolledToThePlayingSong() throws Exception {
        DashBoard dashBoard = Jobs.start();
        long[] ids = new long[8];
        // Three songs from addSongs plus five more, Song 3 to Song 7, all backed by A.mp3.
        System.arraycopy(MusicPlayerTest.addSongs(dashBoard, folder.getRoot()), 0, ids, 0, 3);
        for (int i = 3; i < ids.length; i++) {
            ids[i] = Host.addSong(dashBoard, new File(folder.getRoot(), "A.mp3"), "Song " + i, "Artist A", "Album A");
        }
        // Playing index 7, the last of eight, so the queue must be scrolled to its end.
        MusicPlayer.playAll(dashBoard, ids, 7, -1, MediaUtils.MediaType.NA, false);
        NowPlayingActivity nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        RecyclerView queue = (RecyclerView) nowPlaying.findViewById(R.id.queuerecyclerview);
        Jobs.await(() -> queue.getAdapter() != null && queue.getChildCount() > 0);
        idle(100);
        // rows reads attached children only, so the rows shown end with Song 7 and the first song
        // is scrolled off.
        assertTrue(rows(queue).endsWith("Song 7]"));
        assertFalse(rows(queue).contains("Song A"));
    }

    private static String rows(RecyclerView queue) {
        StringBuilder titles = new StringBuilder("[");
        for (int i = 0; i < queue.getChildCount(); i++) {
            titles.append(i == 0 ? "" : ", ").append(text(queue.getChildAt(i), R.id.song_title));
        }
        return titles.append("]").toString();
    }

    @Test
    public void backFromAResultsPlayButtonAndTheArtTapLeaveNowPlaying() throws Exception {
        DashBoard dashBoard = Jobs.start();
        // Opened with the extra "Notification" set, back must start DashBoard and finish Now
        // Playing.
        NowPlayingActivity nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class,
                new Intent(dashBoard, NowPlayingActivity.class).putExtra("Notification", true)).setup().get();
        nowPlaying.onBackPressed();
        assertEquals(DashBoard.class.getName(), shadowOf(nowPlaying).getNextStartedActivity().getComponent().getClassName());
        assertTrue(nowPlaying.isFinishing());

        // a tap on the art closes the screen, unless switched off in the settings
        nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        nowPlaying.findViewById(R.id.album_art).performClick();
        assertTrue(nowPlaying.isFinishing());
        shadowOf(dashBoard).clickMenuItem(R.id.action_setting);
        SettingsActivity settings = Jobs.next(dashBoard, SettingsActivity.class);
        // The art-tap setting sits under the key "needs_rationale"; it starts on and is switched
        // off here.
        SwitchPreference artCloses = (SwitchPreference) settings.findPreference("needs_rationale");
        assertTrue(artCloses.isChecked());
        artCloses.setChecked(false);
        // Built after the change, this instance reads the switch off, so the art tap no longer
        // finishes it.
        nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        nowPlaying.findViewById(R.id.album_art).performClick();
        assertFalse(nowPlaying.isFinishing());
    }

    /** Opens the equalizer from Now Playing's button. */
    private static EqualizerActivity openEqualizer(NowPlayingActivity nowPlaying) {
        nowPlaying.findViewById(R.id.equlizer).performClick();
        return Jobs.next(nowPlaying, EqualizerActivity.class);
    }

    /** Plays the songs from position and opens Now Playing as the library's navigate_nowplaying does. */
    private static NowPlayingActivity playAndOpenNowPlaying(DashBoard dashBoard, long[] ids, int position) {
        // Builds the library with action navigate_nowplaying, which must start Now Playing on its
        // own.
        MusicPlayer.playAll(dashBoard, ids, position, -1, MediaUtils.MediaType.NA, false);
        PlayerActivity library = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(dashBoard, PlayerActivity.class).setAction("navigate_nowplaying")).setup().get();
        return Jobs.next(library, NowPlayingActivity.class);
    }

    /**
     * Each band's row in equalizer_panel holds its own eq_slider, found by index.
     */
    private static SeekBar slider(EqualizerActivity screen, int band) {
        return (SeekBar) ((ViewGroup) screen.findViewById(R.id.equalizer_panel)).getChildAt(band)
                .findViewById(R.id.eq_slider);
    }

    @Test
    public void equalizerAppliesPresetsAndKeepsItsSettings() throws Exception {
        DashBoard dashBoard = Jobs.start();
        long[] ids = MusicPlayerTest.addSongs(dashBoard, folder.getRoot());
        NowPlayingActivity nowPlaying = playAndOpenNowPlaying(dashBoard, ids, 0);

        EqualizerActivity equalizer = openEqualizer(nowPlaying);
        ViewGroup bands = (ViewGroup) equalizer.findViewById(R.id.equalizer_panel);
        assertEquals("14K", text(bands.getChildAt(4), R.id.eq_band_name));
        // The slider is offset by 1500, so a progress of 1500 is band level 0.
        assertEquals(1500, slider(equalizer, 0).getProgress());
        Spinner presets = (Spinner) equalizer.findViewById(R.id.equalizerPresetSpinner);
        assertEquals("Custom", presets.getItemAtPosition(0));
        assertFalse(presets.isEnabled());
        assertEquals(equalizer.getString(R.string.equalizer_note), text(equalizer.getWindow().getDecorView(),
                R.id.equalizerNotes));

        // the toolbar switch turns it on; a preset moves the sliders; a drag makes it custom
        SwitchCompat onOff = (SwitchCompat) ((Toolbar) equalizer.findViewById(R.id.toolbar)).getChildAt(1);
        onOff.performClick();
        assertTrue(presets.isEnabled());
        presets.setSelection(2);
        idle(100);
        // Preset 2 raises band 0 by 500 and lowers band 2 by 200 on the sliders.
        assertEquals(1500 + 500, slider(equalizer, 0).getProgress());
        assertEquals(1500 - 200, slider(equalizer, 2).getProgress());
        slider(equalizer, 4).setProgress(100);
        // Ending a drag on band 4 turns the spinner back to position 0, Custom.
        shadowOf(slider(equalizer, 4)).getOnSeekBarChangeListener().onStopTrackingTouch(slider(equalizer, 4));
        idle(100);
        assertEquals(0, presets.getSelectedItemPosition());
        equalizer.onBackPressed();
        assertTrue(equalizer.isFinishing());
        // the music service's equalizer now shapes the sound with what was saved
        assertTrue(serviceEqualizer().getEnabled());
        assertEquals(500, serviceEqualizer().getBandLevel((short) 0));
        // The service's levels are progress minus 1500: band 0 gives 2000 − 1500 = 500, band 4
        // gives 100 − 1500 = −1400.
        assertEquals(100 - 1500, serviceEqualizer().getBandLevel((short) 4));

        // the next open shows what was left, and the system equalizer's note when there is one
        Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        ResolveInfo system = new ResolveInfo();
        system.activityInfo = new ActivityInfo();
        system.activityInfo.packageName = "com.android.musicfx";
        system.activityInfo.name = "ControlPanel";
        // Makes the audio effect control panel intent resolve, so the equalizer shows the note for
        // a system equalizer.
        shadowOf(equalizer.getPackageManager()).addResolveInfoForIntent(panel, system);
        equalizer = openEqualizer(nowPlaying);
        assertTrue(((Spinner) equalizer.findViewById(R.id.equalizerPresetSpinner)).isEnabled());
        assertEquals(0, ((Spinner) equalizer.findViewById(R.id.equalizerPresetSpinner)).getSelectedItemPosition());
        assertEquals(2000, slider(equalizer, 0).getProgress());
        assertEquals(100, slider(equalizer, 4).getProgress());
        assertEquals(equalizer.getString(R.string.equalizerNoteSystem), text(equalizer.getWindow().getDecorView(),
                R.id.equalizerNotes));
        ((Toolbar) equalizer.findViewById(R.id.toolbar)).getChildAt(1).performClick();
        equalizer.onBackPressed();
        assertFalse(serviceEqualizer().getEnabled());
    }

    /** The music service's equalizer on its player's session. */
    private static Equalizer serviceEqualizer() {
        // Reads MusicPlayer's static field "service" and then its field "equalizer" by reflection.
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(MusicPlayer.class, "service"), "equalizer");
    }
}
