/*
 * Robolectric tests that drive the ringtone editor end to end: cutting a span from a chosen song,
 * recording the microphone, and naming files in the save dialog. The first two tests start from
 * the dashboard through Jobs, reach the editor through the chooser or recorder button, and save
 * through the save helper. They then check the MediaStore row, the single file in the app's
 * trimmed or recorded directory, and the PCM bytes inside it. The main looper is advanced by hand
 * with idle or idleFor, so any UI work the activities post runs only at those points.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import hoststubs.Host;
import jn.jmobilemediaapp.musicplayer.tone.Jobs;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.f.SaveRingtoneDialog;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.loader.SongLoader;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The saved ".aac" files hold PCM in ADTS frames, not real AAC: the host's encoder is Robolectric's
 * pass-through codec. So these tests check the frames' bytes against the span of the source's
 * PCM, not that a player can decode them.
 */
@RunWith(RobolectricTestRunner.class)
public class RingdroidEditActivityTest {
    /**
     * A fresh folder for each test; the recording test writes the tone it feeds to the microphone
     * here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cutsPlaysAndSavesTheChosenSpanAsTheDefaultAlarm() throws Exception {
        DashBoard dashBoard = Jobs.start();
        File alpha = SongChooserActivityTest.song(dashBoard, "alpha.wav", "Alpha", "Ann");
        dashBoard.findViewById(R.id.cutter).performClick();
        SongChooserActivity chooser = Jobs.next(dashBoard, SongChooserActivity.class);
        SongChooserActivityTest.tap(chooser, 0).findViewById(R.id.cut).performClick();
        RingdroidEditActivity editor = Jobs.next(chooser, RingdroidEditActivity.class);
        assertEquals("Alpha", ((TextView) editor.findViewById(R.id.edit_song_title)).getText().toString());

        SeekBar end = (SeekBar) editor.findViewById(R.id.edit_end);
        // The seek bars count milliseconds, as the byte offsets in the assertion below assume, so
        // 1000 is the song's full length.
        assertEquals(1000, end.getMax());
        ((SeekBar) editor.findViewById(R.id.edit_start)).setProgress(250);
        end.setProgress(750);
        TextView play = (TextView) editor.findViewById(R.id.edit_play);
        // The chosen span runs from 250 to 750, so it lasts 500 ms. The button should still read
        // Stop after 400 ms and read Play again once 600 ms have passed in all.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("Stop", play.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Play", play.getText().toString());

        Uri saved = save(editor, "Alpha Ringtone", 1, "Alpha Alarm");
        File out = new File(Myapplication.trimmedDir, "Alpha Alarm.aac");
        // Exactly one trimmed file must exist, and it is named after the alarm title chosen in the
        // dialog.
        assertEquals("[" + out.getPath() + "]", paths(SongLoader.getTrimmedFiles(editor)));
        assertEquals(1, flag(editor, saved, MediaStore.Audio.Media.IS_ALARM));
        // Milliseconds become byte offsets at 44.1 frames per ms and 4 bytes per stereo 16-bit
        // frame. Multiplying before dividing keeps the result exact: 250*441 = 110250, /10 = 11025
        // frames, *4 = 44100 bytes; 750 gives 132300.
        assertArrayEquals(Arrays.copyOfRange(Host.decode(alpha, "s16le", 44100, 2),
                250 * 441 / 10 * 4, 750 * 441 / 10 * 4), Songs.passThroughPcm(out));

        // The latest dialog is now the action choice that replaced the save dialog, which the wait
        // in save makes sure of.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_make_default).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(saved, RingtoneManager.getActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_ALARM));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void recordsTheMicrophoneAndSavesItAsAContactsRingtone() throws Exception {
        DashBoard dashBoard = Jobs.start();
        Host.feedMicrophone(Host.makeTone(folder.newFile("voice.wav"), 1));
        dashBoard.findViewById(R.id.recorder).performClick();
        RingdroidEditActivity editor = Jobs.next(dashBoard, RingdroidEditActivity.class);
        TextView record = (TextView) editor.findViewById(R.id.edit_record);
        record.performClick();
        TextView status = (TextView) editor.findViewById(R.id.edit_status);
        // Waiting until the status reads 0:01 lets at least a second be captured, which the check
        // that end's max is at least 1000 relies on.
        Jobs.await(() -> "0:01".equals(status.getText().toString()));
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar end = (SeekBar) editor.findViewById(R.id.edit_end);
        assertTrue(editor.findViewById(R.id.edit_layout).isShown());
        assertTrue(end.getMax() >= 1000);
        // Start is left at 0, so the saved span is 0 to 900 ms, or 900*441/10*4 = 158760 bytes.
        end.setProgress(900);

        // Type 3 keeps the default Ringtone suffix, so the name the dialog builds equals its
        // default name.
        Uri saved = save(editor, "Recorded Ringtone", 3, "Recorded Ringtone");
        File out = new File(Myapplication.recordedDir, "Recorded Ringtone.aac");
        assertEquals("[" + out.getPath() + "]", paths(SongLoader.getRecordedFiles(editor)));
        assertEquals(1, flag(editor, saved, MediaStore.Audio.Media.IS_RINGTONE));
        assertArrayEquals(Arrays.copyOfRange(Host.decode(folder.getRoot().toPath().resolve("voice.wav").toFile(),
                "s16le", 44100, 2), 0, 900 * 441 / 10 * 4), Songs.passThroughPcm(out));

        ContentValues name = new ContentValues();
        name.put(ContactsContract.Contacts.DISPLAY_NAME, "Carol");
        // The contact row is inserted first, so the simulated pick below can return a URI for a
        // real contact.
        Uri contact = editor.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, name);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_choose_contact).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // This stands in for the contact picker returning Carol. The activity is then expected to
        // write the saved audio URI into her CUSTOM_RINGTONE column.
        shadowOf(editor).receiveResult(pick, RingdroidEditActivity.RESULT_OK, new Intent().setData(contact));
        try (Cursor c = editor.getContentResolver().query(contact,
                new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE}, null, null, null)) {
            c.moveToFirst();
            assertEquals(saved.toString(), c.getString(0));
        }
    }

    @Test
    public void saveDialogNamesTitleAndTypeAndFollowsTheTypeUntilEdited() throws Exception {
        // The editor is built directly with the record extra rather than reached from the
        // dashboard, since only the dialog is under test.
        RingdroidEditActivity editor = Robolectric.buildActivity(RingdroidEditActivity.class,
                new Intent().putExtra("key", "record")).setup().get();
        new SaveRingtoneDialog(editor, editor.getResources(), "Song", android.os.Message.obtain()).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.filename);
        Spinner type = (Spinner) dialog.findViewById(R.id.ringtone_type);
        // The name is read three times: the default, after a type change, and after a type change
        // that follows a manual edit.
        String[] names = new String[3];
        names[0] = name.getText().toString();
        select(type, 2);
        names[1] = name.getText().toString();
        name.setText("Mine");
        // Once the user has typed a name, choosing another type must leave "Mine" as it is.
        select(type, 0);
        names[2] = name.getText().toString();
        assertEquals("[Song Ringtone, Song Notification, Mine]", Arrays.toString(names));
    }

    /** Saves through the editor's dialog (default name, then type) and waits for the action choice. */
    private static Uri save(RingdroidEditActivity editor, String defaultName, int type, String name) throws Exception {
        // The save button opens the save dialog, whose name field and type spinner are read from
        // the latest dialog.
        editor.findViewById(R.id.edit_save).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = (EditText) dialog.findViewById(R.id.filename);
        assertEquals(defaultName, field.getText().toString());
        select((Spinner) dialog.findViewById(R.id.ringtone_type), type);
        assertEquals(name, field.getText().toString());
        dialog.findViewById(R.id.save).performClick();
        // The save runs off the main thread, so the helper polls until another dialog (the action
        // choice) replaces this one.
        Jobs.await(() -> ShadowDialog.getLatestDialog() != dialog);
        // The saved row is found by its title, which equals the file name chosen in the dialog;
        // its _ID forms the content URI that is returned.
        try (Cursor c = editor.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + " = ?",
                new String[]{name}, null)) {
            assertTrue(c.moveToFirst());
            return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        }
    }

    /**
     * Gives the same format as List.toString, in loader order, so a single file compares equal to
     * "[" + path + "]".
     */
    private static String paths(List<Song> songs) {
        List<String> paths = new java.util.ArrayList<>();
        for (Song song : songs) {
            paths.add(song.path);
        }
        return paths.toString();
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Spinner selection listeners are posted rather than called directly, so the looper must
        // run before the name field reflects the new type.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int flag(RingdroidEditActivity editor, Uri row, String column) {
        // The row is assumed to exist; the first row's integer column is returned, such as 1 for a
        // set media flag.
        try (Cursor c = editor.getContentResolver().query(row, new String[]{column}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
