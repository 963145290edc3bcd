/*
 * Drives the saved-files screen reached from the dashboard's save_file tile. Files are written
 * into the app's output folders together with media-store rows, then each tab of the view pager is
 * shown and its list is read back. Helpers find a tab's page fragment by the tag the pager adapter
 * gives it, find rows by title and tap actions in a row's menu sheet. Each step idles the main
 * looper so the list has loaded before it is read. The checks cover which folder feeds which tab,
 * playing a row, sharing, per-contact and default ringtones, and deleting.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import hoststubs.Host;
import jn.jmobilemediaapp.musicplayer.tone.Jobs;
import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GenratedFileActivityTest {

    @Test
    public void showsEachScreensSavedFilesUnderItsOwnTab() throws Exception {
        DashBoard dashBoard = Jobs.start();
        // This file lies outside the saved folders, and the expected tab contents below show it in
        // none of them.
        SongChooserActivityTest.song(dashBoard, "music.mp3", "Music", "Ann");
        // Folder to tab: trimmedDir feeds Trimmed, outputDir feeds Mixed and mergedDir feeds
        // Merged. Nothing goes into recordedDir here, so Recorded shows its empty layout.
        saved(dashBoard, Myapplication.trimmedDir, "Cut");
        saved(dashBoard, Myapplication.outputDir, "Mix");
        saved(dashBoard, Myapplication.mergedDir, "Merge");
        GenratedFileActivity files = open(dashBoard);
        TabLayout tabs = (TabLayout) files.findViewById(R.id.tabs);
        List<String> shown = new ArrayList<>();
        // Each entry is the tab label followed by what tab() reads, e.g. "Trimmed [Cut]". tab()
        // also switches the pager to that position.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            shown.add(tabs.getTabAt(i).getText() + " " + tab(files, i));
        }
        assertEquals("[Trimmed [Cut], Mixed [Mix], Merged [Merge], Recorded empty]", shown.toString());
    }

    @Test
    public void aRowPlaysAndItsMenuSharesSetsRingtonesAndDeletes() throws Exception {
        DashBoard dashBoard = Jobs.start();
        // Both files go into recordedDir, which is tab index 3.
        long one = saved(dashBoard, Myapplication.recordedDir, "One");
        long two = saved(dashBoard, Myapplication.recordedDir, "Two");
        GenratedFileActivity files = open(dashBoard);
        tab(files, 3);
        row(files, 3, "Two").performClick();
        // Lets the main-thread work posted by the click run for 200 ms before the player state is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(two, MusicPlayer.getCurrentAudioId());
        // The queue holds both rows of the tab, so playing one row queues the whole list, not just
        // that file.
        assertEquals(2, MusicPlayer.getQueue().length);

        menu(files, "One", R.id.ShareTextView);
        // The share action starts a chooser, so the real send intent is the chooser's
        // EXTRA_INTENT. It carries the row's media-store content URI.
        Intent share = shadowOf(files).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri(one), share.getParcelableExtra(Intent.EXTRA_STREAM));

        ContentValues name = new ContentValues();
        name.put(ContactsContract.Contacts.DISPLAY_NAME, "Carol");
        // Creates a contact to pick; its URI is handed back below as the picker's result.
        Uri contact = files.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, name);
        menu(files, "One", R.id.setasrington);
        Intent pick = shadowOf(files).getNextStartedActivityForResult().intent;
        // Delivers the contact as the result of the pick the screen started. The screen should
        // then write the row's URI into that contact's CUSTOM_RINGTONE column.
        shadowOf(files).receiveResult(pick, GenratedFileActivity.RESULT_OK, new Intent().setData(contact));
        try (Cursor c = files.getContentResolver().query(contact,
                new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE}, null, null, null)) {
            c.moveToFirst();
            assertEquals(uri(one).toString(), c.getString(0));
        }

        menu(files, "One", R.id.makeasdefault);
        assertEquals(uri(one), RingtoneManager.getActualDefaultRingtoneUri(files, RingtoneManager.TYPE_RINGTONE));
        // Denies the write-settings app op. The next makeasdefault therefore cannot change the
        // system setting, opens the manage-write-settings screen instead, and leaves the default
        // ringtone at One.
        shadowOf((AppOpsManager) files.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), files.getPackageName(), AppOpsManager.MODE_ERRORED);
        menu(files, "Two", R.id.makeasdefault);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(files).getNextStartedActivity().getAction());
        assertEquals(uri(one), RingtoneManager.getActualDefaultRingtoneUri(files, RingtoneManager.TYPE_RINGTONE));

        File oneFile = new File(Myapplication.recordedDir, "One.mp3");
        menu(files, "One", R.id.DeleteTextView);
        // Confirms the delete dialog. The file, its media-store row and its list entry must all be
        // gone afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertFalse(oneFile.exists());
        assertEquals("[Two]", tab(files, 3));
        try (Cursor c = files.getContentResolver().query(uri(one), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void deletingFollowsTheTabsOwnListAndEmptiesOnlyThatTab() throws Exception {
        DashBoard dashBoard = Jobs.start();
        saved(dashBoard, Myapplication.trimmedDir, "Cut");
        saved(dashBoard, Myapplication.outputDir, "Mix one");
        // Two files go into the Mixed tab (index 1), so deleting one of them still leaves a
        // non-empty list.
        long two = saved(dashBoard, Myapplication.outputDir, "Mix two");
        GenratedFileActivity files = open(dashBoard);
        tab(files, 1);
        menu(files, "Mix one", R.id.DeleteTextView);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals("[Mix two]", tab(files, 1));
        // Tapping the remaining row must play Mix two, so row clicks follow the list as it is
        // after the deletion.
        row(files, 1, "Mix two").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(two, MusicPlayer.getCurrentAudioId());

        tab(files, 0);
        menu(files, "Cut", R.id.DeleteTextView);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Deleting the only file in Trimmed empties that tab, while Mixed keeps its remaining row.
        assertEquals("empty", tab(files, 0));
        assertEquals("[Mix two]", tab(files, 1));
    }

    /** A file saved into folder, with its media-store row; returns the row's id. */
    private static long saved(Context context, String folder, String title) throws Exception {
        return Host.addSong(context, Host.makeTone(new File(folder, title + ".mp3"), 1), title, "App", "App");
    }

    private static GenratedFileActivity open(DashBoard dashBoard) {
        // The screen is opened through the dashboard tile, as a user would open it.
        dashBoard.findViewById(R.id.save_file).performClick();
        return Jobs.next(dashBoard, GenratedFileActivity.class);
    }

    private static Uri uri(long id) {
        // This is the same content-URI form the screen shares and stores as a ringtone, so the
        // assertions can compare Uri objects directly.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** Shows the tab; returns the titles it lists, or "empty" when it shows its empty layout. */
    private static String tab(GenratedFileActivity files, int position) {
        ((ViewPager) files.findViewById(R.id.viewpager)).setCurrentItem(position);
        // Lets the pager create the page fragment and its list load before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        View page = page(files, position);
        // An empty tab shows nodatalayout; the list is read only when that layout is not visible.
        if (page.findViewById(R.id.nodatalayout).getVisibility() == View.VISIBLE) {
            return "empty";
        }
        List<String> titles = new ArrayList<>();
        for (View row : SongChooserActivityTest.rows((RecyclerView) page.findViewById(R.id.list))) {
            titles.add(((TextView) row.findViewById(R.id.song_title)).getText().toString());
        }
        return titles.toString();
    }

    private static View page(GenratedFileActivity files, int position) {
        // The pager's fragment adapter tags each page "android:switcher:<pager id>:<position>".
        // For a page not yet created, findFragmentByTag returns null and getView throws, so select
        // the tab with tab() first.
        return files.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position).getView();
    }

    private static View row(GenratedFileActivity files, int position, String title) {
        for (View row : SongChooserActivityTest.rows((RecyclerView) page(files, position).findViewById(R.id.list))) {
            if (title.equals(((TextView) row.findViewById(R.id.song_title)).getText().toString())) {
                return row;
            }
        }
        // Failing with the title makes a missing row clear, instead of a null dereference further
        // on.
        throw new AssertionError("no row " + title);
    }

    /** Opens the menu sheet of the current tab's row and taps one of its actions. */
    private static void menu(GenratedFileActivity files, String title, int action) {
        // Rows are looked up in the page currently shown, so callers must select the tab with
        // tab() first.
        int position = ((ViewPager) files.findViewById(R.id.viewpager)).getCurrentItem();
        row(files, position, title).findViewById(R.id.popup_menu).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(action).performClick();
        // Runs the work the action posted, such as deleting a file or starting an activity, before
        // the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
