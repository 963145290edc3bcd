/*
 * Process-wide setup and shared helpers. onCreate stores the instance, creates the storage folders
 * and starts loading FFmpeg. The instance must be set first because static helpers here and in
 * PermissionHelper read it. The folder paths, the loading dialog and the click counter are static,
 * so every screen shares them for the life of the process. The click counter and postCreate
 * together pace full-screen ads, and the remaining methods wrap intents for sharing and store
 * pages.
 */
package jn.jmobilemediaapp.musicplayer.tone.utils;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;

import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.converter.AudioConverter;
import jn.jmobilemediaapp.musicplayer.tone.converter.callback.FFmpegLoadListener;

/**
 * The application: sets up the app's folders and the FFmpeg library at start, and holds the
 * helpers the screens share (preferences, store links, loading dialog, ads and click counting).
 */
public class Myapplication extends Application {

    public static final String TAG = "Myapplication";

    /** Folder on external storage that holds the app's files. */
    private static final String APP_FOLDER = "MusicPlayerTone";
    /** Every this many counted clicks an ad is due. */
    private static final int CLICKS_PER_AD = 5;

    /** Intermediate files of the mixer and the merger. */
    public static String tempDir;
    /** Finished mixes. */
    public static String outputDir;
    /** Finished merges, apart from the mixes so the saved files screen lists each under its tab. */
    public static String mergedDir;
    /** Parts cut out of songs. */
    public static String trimmedDir;
    /** Recordings. */
    public static String recordedDir;

    /**
     * Set in onCreate; getPreferences and PermissionHelper.hasPermission need it to be non-null.
     */
    private static Myapplication instance;
    /**
     * Tracks a single loading dialog at a time.
     */
    private static ProgressDialog loadingDialog;
    /**
     * Not persisted, so it starts at 0 in every new process.
     */
    private static int clickCount;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before init and loadFFmpeg so anything they trigger can already use getInstance.
        instance = this;
        init();
        loadFFmpeg(this);
    }

    /** Loads the FFmpeg library; each mix loads it again, since a cancelled mix marks it unloaded. */
    public static void loadFFmpeg(Context context) {
        // The listener only logs, so success or failure is not passed back to the caller.
        AudioConverter.loadFFmpeg(context, new FFmpegLoadListener() {
            @Override
            public void onLoaded() {
                Log.i(TAG, "FFmpeg loaded");
            }

            @Override
            public void onLoadFailed(Exception error) {
                Log.e(TAG, "FFmpeg not loaded", error);
            }
        });
    }

    public static Myapplication getInstance() {
        return instance;
    }

    /** Names the app's folders on external storage and creates those missing. */
    public static void init() {
        // Every folder sits under the external storage root, inside APP_FOLDER.
        File appFolder = new File(Environment.getExternalStorageDirectory(), APP_FOLDER);
        // The path is stored even when creation fails, because makeFolder returns it either way.
        tempDir = makeFolder(appFolder, "temp");
        outputDir = makeFolder(appFolder, "output");
        mergedDir = makeFolder(appFolder, "merged");
        trimmedDir = makeFolder(appFolder, "trimmed");
        recordedDir = makeFolder(appFolder, "recorded");
    }

    private static String makeFolder(File parent, String name) {
        File folder = new File(parent, name);
        // On the first call mkdirs also creates the app folder; for a folder that already exists
        // it does nothing.
        folder.mkdirs();
        // getPath gives no trailing slash, which SongLoader relies on when it appends "/%".
        return folder.getPath();
    }

    /** Gives the screen the app's theme; called before its content view is set. */
    public static void applyTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }

    /** Shows the ad once the screen is built, when one is due. */
    public static void postCreate(Activity activity) {
        // Each screen calls this after its setup. With CLICKS_PER_AD at 5, clicks 1 to 4 show
        // nothing, and the first screen built after the fifth click shows the ad, if the device is
        // online.
        if (shouldShowAd(activity)) {
            showAd(activity);
        }
    }

    public static SharedPreferences getPreferences() {
        // Reads instance, so it can be called only after onCreate.
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    /** The banner view that a screen puts into its ad container. */
    public static AdView createAdView(Activity activity) {
        return new AdView(activity);
    }

    /** Counts one click (a dashboard tile, a chosen song) towards the next ad. */
    public static void registerClick() {
        clickCount++;
    }

    /** True when online and enough clicks have been counted since the last ad. */
    public static boolean shouldShowAd(Context context) {
        // The counter is not reset here, so an ad that comes due while offline shows on the next
        // check made online.
        return NetworkUtils.isNetworkAvailable(context) && clickCount >= CLICKS_PER_AD;
    }

    /** Shows a full-screen ad over the screen and starts counting clicks anew. */
    public static void showAd(Activity activity) {
        // Reset before the view is added, so the next ad waits for another five counted clicks.
        clickCount = 0;
        // Added over the current content at full width and height.
        activity.addContentView(createAdView(activity),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The bitmap shrunk to 1/scale of its width and height, as a drawable. */
    public static Drawable bitmapToDrawable(Bitmap bitmap, Context context, int scale) {
        // Math.max keeps each side at least 1 pixel: 100×50 at scale 4 gives 25×12, and 3×3 gives
        // 1×1. Scale 0 throws ArithmeticException.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / scale),
                Math.max(1, bitmap.getHeight() / scale), true);
        return new BitmapDrawable(context.getResources(), scaled);
    }

    /** A spinner over the screen that cannot be dismissed until hideLoading. */
    public static void showLoading(Activity activity) {
        loadingDialog = new ProgressDialog(activity);
        // Not cancelable, so Back does not close it; only hideLoading does.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public static void hideLoading() {
        // Does nothing when no dialog is tracked; clearing the reference makes a second call a
        // no-op.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /** Marks the field with the message of errorText and puts the cursor back into it. */
    public static void showInputError(EditText editText, TextView errorText) {
        // setError shows the text as the field's error icon and popup.
        editText.setError(errorText.getText());
        editText.requestFocus();
    }

    /** This app's page in the store, to rate it. */
    public static void rateApp(Activity activity) {
        // The store page is built from this app's package name.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
    }

    /** The store's page of the developer's apps. */
    public static void showMoreApps(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/developer?id=" + activity.getString(R.string.developer_name))));
    }

    /** Shares the app's name and store link. */
    public static void shareApp(Activity activity) {
        String name = activity.getString(R.string.app_name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        // The text is the app name, a newline and the store page for this package.
        intent.putExtra(Intent.EXTRA_TEXT, name + "\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, name));
    }
}
