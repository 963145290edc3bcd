/*
 * Robolectric tests of the dashboard screen. They check that each tile opens its screen, that
 * tiles ask for storage permissions and send the user to app settings or the write-settings
 * screen, and that the menus on three screens open settings, share, more apps and rate. They also
 * check that the update dialog shows only for a newer version while online, and that ads show
 * while online and again after enough clicks. The update tests pass the version and link through
 * system properties, which noUpdate clears after every test so they do not leak into the next one.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import hoststubs.Host;
import jn.jmobilemediaapp.musicplayer.tone.Jobs;
import jn.jmobilemediaapp.musicplayer.tone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashBoardJobsTest {

    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    /** Each tile, its request code, and the screen (with its extra) it opens. */
    private static final Object[][] TILES = {
            {R.id.player_layout, 100, PlayerActivity.class, null, null},
            {R.id.recorder, 101, RingdroidEditActivity.class, "key", "record"},
            {R.id.cutter, 102, SongChooserActivity.class, "Screen", "CutterScreen"},
            {R.id.mixer, 103, AudioMixerActivity.class, null, null},
            {R.id.tag_editor, 104, SongChooserActivity.class, "Screen", "TageditorScreen"},
            {R.id.merger, 105, MergerActivity.class, null, null},
            {R.id.save_file, 106, GenratedFileActivity.class, null, null}};

    @After
    public void noUpdate() {
        System.clearProperty("update.version");
        System.clearProperty("update.url");
    }

    /**
     * A TILES row holds, in order: 0 the view id, 1 the permission request code, 2 the activity
     * class, and 3 and 4 the extra key and its expected value, both null when no extra is checked.
     */
    private static void assertOpens(Activity from, Object[] tile) {
        // getNextStartedActivity removes the intent it returns, so each check uses up exactly one
        // start. If nothing was started it returns null and the check fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(((Class<?>) tile[2]).getName(), intent.getComponent().getClassName());
        if (tile[3] != null) {
            assertEquals(tile[4], intent.getStringExtra((String) tile[3]));
        }
    }

    private static void goOffline() {
        // Clearing the active network is how offline is simulated, and it stays that way for the
        // rest of the test.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void eachTileOpensItsScreen() throws Exception {
        DashBoard dashBoard = Jobs.start();
        // Each click is checked before the next one, so the intent taken belongs to that tile.
        for (Object[] tile : TILES) {
            dashBoard.findViewById((Integer) tile[0]).performClick();
            assertOpens(dashBoard, tile);
        }
    }

    @Test
    public void tilesAskForTheirPermissionsAndForWriteSettings() throws Exception {
        DashBoard dashBoard = Jobs.start();
        // With these three permissions denied, a tile has to ask for them before its screen can
        // open.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        for (Object[] tile : TILES) {
            dashBoard.findViewById((Integer) tile[0]).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(dashBoard).getLastRequestedPermission();
            // Drops any starts queued so far, so that assertOpens below sees only what the granted
            // result starts.
            shadowOf(dashBoard).clearNextStartedActivities();
            assertEquals(tile[1], request.requestCode);
            assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(READ));
            // A new int array is all zeros and PERMISSION_GRANTED is 0, so this reports every
            // requested permission as granted.
            int[] granted = new int[request.requestedPermissions.length];
            dashBoard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            assertOpens(dashBoard, tile);

            // denied for good: the dialog's Grant opens the app's settings
            int[] denied = new int[granted.length];
            java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            dashBoard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs any work the click posted, so the settings start is
            // queued before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = shadowOf(dashBoard).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            // The data must be "package:" followed by this app's id, which is how the system's
            // details screen picks the app.
            assertEquals("package:" + dashBoard.getPackageName(), settings.getDataString());
        }

        // with the permissions but not write settings, three tiles go to that screen first
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Setting the WRITE_SETTINGS app op to ignored takes write-settings access away while the
        // runtime permissions stay granted.
        shadowOf((AppOpsManager) dashBoard.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), dashBoard.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        // Each of these tiles must start ACTION_MANAGE_WRITE_SETTINGS as its very next activity.
        for (int id : new int[]{R.id.cutter, R.id.save_file, R.id.recorder}) {
            dashBoard.findViewById(id).performClick();
            Intent intent = shadowOf(dashBoard).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        }
    }

    @Test
    public void theMenusOpenSettingsShareMoreAppsAndRate() throws Exception {
        DashBoard dashBoard = Jobs.start();
        // The same menu ids are checked on the dashboard and on two other screens; the chooser is
        // opened in cutter mode through its Screen extra.
        Activity[] screens = {dashBoard,
                Robolectric.buildActivity(AudioMixerActivity.class).setup().get(),
                Robolectric.buildActivity(SongChooserActivity.class,
                        new Intent().putExtra("Screen", "CutterScreen")).setup().get()};
        String store = "https://play.google.com/store/apps/";
        for (Activity screen : screens) {
            shadowOf(screen).clickMenuItem(R.id.action_setting);
            Jobs.next(screen, SettingsActivity.class);
            shadowOf(screen).clickMenuItem(R.id.action_share);
            // The share item starts a wrapping intent that carries the real send intent in
            // EXTRA_INTENT, as a chooser does.
            Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.app_name)));
            // The shared text must begin with the app name and contain this package's store
            // details link.
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(store + "details?id=" + screen.getPackageName()));
            shadowOf(screen).clickMenuItem(R.id.action_more);
            // Only the developer page prefix is checked for more apps; the developer id itself is
            // not.
            assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith(store + "developer?id="));
            shadowOf(screen).clickMenuItem(R.id.action_rate);
            assertEquals(store + "details?id=" + screen.getPackageName(),
                    shadowOf(screen).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void theUpdateDialogShowsOnlyForANewerVersionWhenOnline() throws Exception {
        // Set before the activity starts, so the values are already in place when the screen is
        // created.
        System.setProperty("update.version", "1.0.1");
        System.setProperty("update.url", "https://example.org/tone.apk");
        DashBoard dashBoard = Jobs.start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // okbutton is looked up inside the dialog rather than the activity, because it belongs to
        // the dialog's own layout.
        dialog.findViewById(R.id.okbutton).performClick();
        Intent update = shadowOf(dashBoard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://example.org/tone.apk", update.getDataString());

        // the installed version itself
        ShadowDialog.reset();
        System.setProperty("update.version", "1.0");
        Robolectric.buildActivity(DashBoard.class).setup();
        // The looper is idled before asserting, so a dialog posted during setup would already be
        // showing; with the installed version itself, none may appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        // A newer version must still show nothing while offline.
        System.setProperty("update.version", "2.0");
        goOffline();
        Robolectric.buildActivity(DashBoard.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Counts AdView instances anywhere below group by walking the view tree depth-first, so ads
     * inside nested containers count too.
     */
    private static int ads(ViewGroup group) {
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            count += child instanceof AdView ? 1 : child instanceof ViewGroup ? ads((ViewGroup) child) : 0;
        }
        return count;
    }

    @Test
    public void adsOnlineAndEveryFifthClick() throws Exception {
        Host.install();
        ActivityController<DashBoard> controller = Robolectric.buildActivity(DashBoard.class).setup();
        DashBoard dashBoard = controller.get();
        ViewGroup container = (ViewGroup) dashBoard.findViewById(R.id.adView);
        ViewGroup content = (ViewGroup) dashBoard.findViewById(android.R.id.content);
        // While online, the adView container holds one ad from the start.
        assertEquals(1, ads(container));
        // From here on, ads are counted across the whole content, so ads shown outside the
        // container count as well.
        int before = ads(content);
        // five counted clicks make an ad due when the screen comes back; four more do not
        for (int clicks : new int[]{5, 4, 1}) {
            for (int i = 0; i < clicks; i++) {
                dashBoard.findViewById(R.id.merger).performClick();
            }
            controller.pause().resume();
            // Five clicks raise the count by one, four more (nine in all) leave it unchanged, and
            // one more (ten) raises it again. The count is checked only after pause and resume,
            // when the screen comes back.
            before += clicks == 4 ? 0 : 1;
            assertEquals(before, ads(content));
        }
        controller.pause().stop().destroy();

        goOffline();
        DashBoard offline = Robolectric.buildActivity(DashBoard.class).setup().get();
        // Offline, the container gets no children at all, not even an empty AdView.
        assertEquals(0, ((ViewGroup) offline.findViewById(R.id.adView)).getChildCount());
    }
}
