/*
 * Tests of MusicPlayer's static calls against the service that DashBoard binds. One test covers
 * playing a queue, seeking, next and previous, appending to the queue, reset, and opening a plain
 * file. The other covers moving queue items and what happens at the queue's ends under each repeat
 * and shuffle mode. Each test calls Jobs.start first so the service is connected, then adds three
 * 3-second songs with addSongs.
 */
package jn.jmobilemediaapp.musicplayer.tone;

import android.content.Context;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import hoststubs.Host;
import jn.jmobilemediaapp.musicplayer.tone.Activity.DashBoard;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Three three-second songs in the media store, A, B and C. */
    public static long[] addSongs(Context context, File dir) throws Exception {
        // Ids come back in the order A, B, C, with each tone 3 seconds long.
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            String name = String.valueOf((char) ('A' + i));
            ids[i] = Host.addSong(context, Host.makeTone(new File(dir, name + ".mp3"), 3),
                    "Song " + name, "Artist " + name, "Album " + name);
        }
        return ids;
    }

    @Test
    public void playsTheQueueThroughTheBoundService() throws Exception {
        DashBoard dashBoard = Jobs.start();
        long[] ids = addSongs(dashBoard, folder.getRoot());

        // Playback starts at index 1, so song B plays first.
        MusicPlayer.playAll(dashBoard, ids, 1, -1, MediaUtils.MediaType.NA, false);
        assertTrue(MusicPlayer.isPlaying());
        assertEquals(ids[1], MusicPlayer.getCurrentAudioId());
        assertEquals("Song B", MusicPlayer.getTrackName());
        assertEquals("Artist B", MusicPlayer.getArtistName());
        assertNotEquals(-1, MusicPlayer.getCurrentAlbumId());
        assertNotEquals(0, MusicPlayer.getAudioSessionId());
        // Duration and position are checked in milliseconds, with 100 ms of tolerance.
        assertEquals(3000, MusicPlayer.getDuration(), 100);
        MusicPlayer.seekTo(1500);
        // Idling applies the seek before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, MusicPlayer.getPosition(), 100);

        MusicPlayer.prepareNext();
        MusicPlayer.skipToNext();
        assertEquals("Song C", MusicPlayer.getTrackName());
        MusicPlayer.playPrevious(dashBoard, true);
        assertEquals("Song B", MusicPlayer.getTrackName());
        // Appending A again gives A, B, C, A, so duplicates are kept.
        MusicPlayer.addToQueue(dashBoard, new long[]{ids[0]}, -1, MediaUtils.MediaType.NA);
        assertEquals(Arrays.toString(new long[]{ids[0], ids[1], ids[2], ids[0]}),
                Arrays.toString(MusicPlayer.getQueue()));

        MusicPlayer.reset();
        assertFalse(MusicPlayer.isPlaying());
        // This file has no media-store row, and its track name comes out as the file name.
        File other = Host.makeTone(new File(folder.getRoot(), "other.wav"), 1);
        MusicPlayer.open(other.getPath());
        MusicPlayer.play();
        assertTrue(MusicPlayer.isPlaying());
        assertEquals("other.wav", MusicPlayer.getTrackName());
    }

    @Test
    public void queueOrderAndTheQueueEndsUnderEachMode() throws Exception {
        DashBoard dashBoard = Jobs.start();
        long[] ids = addSongs(dashBoard, folder.getRoot());
        long a = ids[0], b = ids[1], c = ids[2];

        // moving entries keeps the playing song current
        MusicPlayer.playAll(dashBoard, ids, 2, -1, MediaUtils.MediaType.NA, false);
        // With C playing at index 2, moving it to 0 gives [C, A, B]. Moving index 1 to 2 then
        // gives [C, B, A], and C stays current, so next plays B.
        MusicPlayer.moveQueueItem(2, 0);
        assertEquals(Arrays.toString(new long[]{c, a, b}), Arrays.toString(MusicPlayer.getQueue()));
        MusicPlayer.moveQueueItem(1, 2);
        assertEquals(Arrays.toString(new long[]{c, b, a}), Arrays.toString(MusicPlayer.getQueue()));
        MusicPlayer.skipToNext();
        assertEquals(b, MusicPlayer.getCurrentAudioId());

        // repeat off: the end pauses on the last song, previous at the start replays the first
        MusicPlayer.playAll(dashBoard, ids, 2, -1, MediaUtils.MediaType.NA, false);
        MusicPlayer.skipToNext();
        assertEquals(c, MusicPlayer.getCurrentAudioId());
        assertFalse(MusicPlayer.isPlaying());
        MusicPlayer.playAll(dashBoard, ids, 0, -1, MediaUtils.MediaType.NA, false);
        // Previous from the first song replays A.
        MusicPlayer.playPrevious(dashBoard, true);
        assertEquals(a, MusicPlayer.getCurrentAudioId());

        // repeat all wraps both ways
        MusicPlayer.toggleRepeat();
        assertEquals(MusicService.REPEAT_ALL, MusicPlayer.getRepeatMode());
        MusicPlayer.playPrevious(dashBoard, true);
        assertEquals(c, MusicPlayer.getCurrentAudioId());
        MusicPlayer.skipToNext();
        assertEquals(a, MusicPlayer.getCurrentAudioId());
        assertTrue(MusicPlayer.isPlaying());

        // repeat current stays on the song
        MusicPlayer.toggleRepeat();
        assertEquals(MusicService.REPEAT_CURRENT, MusicPlayer.getRepeatMode());
        MusicPlayer.skipToNext();
        MusicPlayer.playPrevious(dashBoard, true);
        assertEquals(a, MusicPlayer.getCurrentAudioId());

        // shuffle (which turns repeat current into repeat all) never repeats the song at an end
        MusicPlayer.toggleShuffle();
        assertEquals(MusicService.SHUFFLE_NORMAL, MusicPlayer.getShuffleMode());
        assertEquals(MusicService.REPEAT_ALL, MusicPlayer.getRepeatMode());
        // Two more repeat toggles leave repeat none with shuffle off, so shuffle is switched on
        // again below.
        MusicPlayer.toggleRepeat();
        MusicPlayer.toggleRepeat();
        assertEquals(MusicService.REPEAT_NONE, MusicPlayer.getRepeatMode());
        assertEquals(MusicService.SHUFFLE_NONE, MusicPlayer.getShuffleMode());
        MusicPlayer.toggleShuffle();
        // In six rounds under shuffle with repeat none, next and previous must each change the
        // song and keep it playing.
        for (int i = 0; i < 6; i++) {
            long before = MusicPlayer.getCurrentAudioId();
            MusicPlayer.prepareNext();
            MusicPlayer.skipToNext();
            assertNotEquals(before, MusicPlayer.getCurrentAudioId());
            assertTrue(MusicPlayer.isPlaying());
            before = MusicPlayer.getCurrentAudioId();
            MusicPlayer.playPrevious(dashBoard, true);
            assertNotEquals(before, MusicPlayer.getCurrentAudioId());
        }
    }
}
