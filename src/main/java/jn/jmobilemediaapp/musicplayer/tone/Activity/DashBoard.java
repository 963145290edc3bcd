/*
 * Runs the home screen: tool tiles for recorder, cutter, mixer, tag editor, merger and saved
 * files, a mini player driven by the static MusicPlayer, a banner ad and a store update check.
 * Each tile calls Myapplication.registerClick. Then, on API 23 and later, it checks runtime
 * permissions and either starts its screen or requests them with its own code, which
 * onRequestPermissionsResult maps back to that screen or to a settings dialog. One
 * PlayPauseDrawable is shared by setupPlayButton, the tap listener and updatePlayIcon, and
 * updateSongInfo refreshes it on each onMetaChanged. onCreate binds views before attaching
 * listeners.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;
import jn.jmobilemediaapp.musicplayer.tone.utils.NetworkUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.SettingsLauncher;
import jn.jmobilemediaapp.musicplayer.tone.widget.PlayPauseDrawable;

/**
 * Overrides the three playback callbacks declared by BaseActivity; of these, only onMetaChanged
 * does any work here, and the other two are left empty.
 */
public class DashBoard extends BaseActivity {
    /**
     * Assigned only in onCreate, and only when a network is available at that moment; otherwise it
     * stays null for the life of the activity.
     */
    private AppUpdaterUtils appUpdaterUtils;
    /**
     * Tile containers found by bindViews. setupClickListeners calls setOnClickListener on each
     * without a null check, so the layout has to provide all six ids or onCreate throws a
     * NullPointerException.
     */
    private LinearLayout recorderLayout,cutterLayout,mixerLayout,tagEditorLayout,mergerLayout,saveFileLayout;
    /**
     * Non-null only if setupAdView saw a network and Myapplication.createAdView returned a view.
     * onPause, onResume and onDestroy all null-check it before forwarding the lifecycle call.
     */
    private AdView adView;
    /**
     * Looked up on every create, but a child is added only when an ad view was actually built;
     * without a network it stays empty.
     */
    private RelativeLayout adContainer;
    private Toolbar toolbar;//Toolbar to replace the ActionBar.

    /**
     * Play and pause button of the mini player. Every use is null-checked, so a layout without it
     * still shows the tiles and track text.
     */
    private FloatingActionButton playPauseButton;
    private ImageView previousButton;
    private ImageView nextButton;
    private TextView songTitle;
    private TextView songArtist;
    /**
     * Tapping anywhere on this strip opens PlayerActivity once read-storage access is held. Unlike
     * the button fields, it is not null-checked when its listener is attached.
     */
    private LinearLayout playerLayout;
    private ImageView albumArt;

    /**
     * Shows the custom update dialog for a store version newer than the installed one; onCreate
     * calls it only from the updater's onSuccess. The listeners are attached after show(), which
     * still works because the buttons already exist once setContentView has inflated the layout.
     */
    private void showUpdateDialog(final Update updateInfo) {
        final Dialog dialog = new Dialog(DashBoard.this, R.style.NewDialog);
        dialog.setContentView(R.layout.update_dialog);
        TextView alertTitle= (TextView) dialog.findViewById(R.id.alerttitle);
        TextView alertText= (TextView) dialog.findViewById(R.id.alerttext);
        TextView okButton= (TextView) dialog.findViewById(R.id.okbutton);
        TextView cancelButton= (TextView) dialog.findViewById(R.id.cancelbutton);
        dialog.show();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // OK opens updateInfo.getUrlToDownload(), parsed as a URI, with ACTION_VIEW and
                // then closes the dialog. Cancel only closes it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.getUrlToDownload().toString())));
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
     /**
      * A banner is created only while a network is available. If Myapplication.createAdView
      * returns null, nothing is added and adView stays null, which the lifecycle methods rely on.
      */
     private void setupAdView() {
        adContainer = (RelativeLayout) findViewById(R.id.adView);
        if (NetworkUtils.isNetworkAvailable(this)) {
            adView = Myapplication.createAdView(this);
            if(adView!=null) {
                adContainer.addView(adView);
            }
        }
    }
    /**
     * Resolves every view used later and must run after setContentView, since findViewById
     * searches the inflated layout. It ends with setupPlayButton, so the icon and song text
     * reflect MusicPlayer before the first tap.
     */
    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);// Attaching the layout to the toolbar object
        if (toolbar != null) {
            setSupportActionBar(toolbar);// Setting toolbar as the ActionBar
            // getSupportActionBar is non-null right after setSupportActionBar. The title is hidden
            // so the toolbar shows only the layout's own content and the menu.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        recorderLayout = (LinearLayout) findViewById(R.id.recorder);
        cutterLayout = (LinearLayout) findViewById(R.id.cutter);
        mixerLayout = (LinearLayout) findViewById(R.id.mixer);
        tagEditorLayout = (LinearLayout) findViewById(R.id.tag_editor);
        mergerLayout = (LinearLayout) findViewById(R.id.merger);
        saveFileLayout = (LinearLayout) findViewById(R.id.save_file);
        songTitle = (TextView) findViewById(R.id.song_title);
        songArtist = (TextView) findViewById(R.id.song_artist);
        playerLayout = (LinearLayout) findViewById(R.id.player_layout);
        playPauseButton = (FloatingActionButton) findViewById(R.id.playpausefloating);
        previousButton = (ImageView) findViewById(R.id.previous);
        nextButton = (ImageView) findViewById(R.id.next);
        albumArt = (ImageView) findViewById(R.id.album_art);
        setupPlayButton();
    }
    /**
     * Tints the shared playPauseIcon, installs it in the button and snaps it to the current
     * MusicPlayer state without animation, since the false argument skips the transition.
     * updateSongInfo runs even when the button is missing, so title, artist and art are still
     * filled.
     */
    private void setupPlayButton() {
        if (playPauseButton != null) {
            // MULTIPLY blends the adjusted purple_dark colour with the drawable's own pixels
            // rather than replacing them.
            playPauseIcon.setColorFilter(MediaUtils.adjustColor(
                    getResources().getColor(R.color.purple_dark)), PorterDuff.Mode.MULTIPLY);
            playPauseButton.setImageDrawable(playPauseIcon);

            if (MusicPlayer.isPlaying()) {
                playPauseIcon.animateToPause(false);
            } else {
                playPauseIcon.animateToPlay(false);
            }
        }
        updateSongInfo();
    }

    /**
     * Attaches the handlers for every tile and the mini player. Tile handlers share one shape:
     * registerClick, then a runtime check on API 23 and later, otherwise a direct launch because
     * older versions grant permissions at install. Each tile uses its own request code: player
     * 100, recorder 101, cutter 102, mixer 103, tag editor 104, merger 105, saved files 106.
     */
    private void setupClickListeners() {
        playerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counted before any permission check, so taps that end in a permission prompt or
                // a settings screen are registered too.
                Myapplication.registerClick();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {



                    // The player needs only read access to external storage; nothing else is
                    // checked before opening it.
                    if (ContextCompat.checkSelfPermission(DashBoard.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(DashBoard.this, PlayerActivity.class);
                        startActivity(intent);

                    } else {
                        // Code 100 brings the answer to case 100 of onRequestPermissionsResult,
                        // which opens PlayerActivity when it is granted.
                        ActivityCompat.requestPermissions(DashBoard.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                100);
                    }
                }
                else{
                    Intent intent = new Intent(DashBoard.this, PlayerActivity.class);
                    startActivity(intent);
                }
            }
        });

        // The cutter has two gates on API 23 and later: read-storage permission first, then the
        // system-settings write grant. Only when both pass does it open the song chooser.
        cutterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Myapplication.registerClick();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(DashBoard.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED) {
                            // Settings.System.canWrite exists from API 23, which the enclosing
                            // branch guarantees. Without the grant, the user is sent to the system
                            // screen for this package instead of the chooser.
                            if (!Settings.System.canWrite(DashBoard.this)) {

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" URI points the settings screen at this app's own
                                // entry instead of the full list.
                                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Request code 101 is also used for the recorder's permission
                                // request. That request reports to onRequestPermissionsResult, not
                                // to an activity result, so the two do not share a callback.
                                startActivityForResult(intent, 101);
                            }
                            else {
                                Intent intent = new Intent(DashBoard.this, SongChooserActivity.class);
                                // SongChooserActivity is shared: this tile passes "CutterScreen"
                                // under "Screen", and the tag-editor tile passes "TageditorScreen"
                                // to the same key.
                                intent.putExtra("Screen","CutterScreen");
                                startActivity(intent);

                            }

                    } else {
                        // Code 102 lets case 102 reopen the chooser in cutter mode after the user
                        // grants read access.
                        ActivityCompat.requestPermissions(DashBoard.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                102);
                    }
                }
                else{
                    Intent intent = new Intent(DashBoard.this, SongChooserActivity.class);
                    intent.putExtra("Screen","CutterScreen");
                    startActivity(intent);
                }

            }
        });
        // Same two gates as the cutter, read storage and then the settings write grant, but it
        // opens GenratedFileActivity. A storage refusal is reported under code 106.
        saveFileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Myapplication.registerClick();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(DashBoard.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED) {
                        if (!Settings.System.canWrite(DashBoard.this)) {

                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(intent, 101);
                        }
                        else {


                    Intent intent = new Intent(DashBoard.this, GenratedFileActivity.class);
                    intent.putExtra("Screen","CutterScreen");
                    startActivity(intent);

                        }

                    } else {
                        ActivityCompat.requestPermissions(DashBoard.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                106);
                    }
                }
                else{
                    Intent intent = new Intent(DashBoard.this, GenratedFileActivity.class);
                    intent.putExtra("Screen","CutterScreen");
                    startActivity(intent);
                }

            }
        });
        // The merger needs only read access. Code 105 lets onRequestPermissionsResult open
        // MergerActivity once it is granted.
        mergerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Myapplication.registerClick();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {



                    if (ContextCompat.checkSelfPermission(DashBoard.this,Manifest.permission.READ_EXTERNAL_STORAGE)==
                            PackageManager.PERMISSION_GRANTED){
                        Intent intent = new Intent(DashBoard.this, MergerActivity.class);
                        startActivity(intent);

                    }
                    else {
                        ActivityCompat.requestPermissions(DashBoard.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                105);
                    }

                }
                else{
                    Intent intent = new Intent(DashBoard.this, MergerActivity.class);
                    startActivity(intent);
                }
            }
        });
        // The tag editor uses the shared chooser with "TageditorScreen" and needs only read
        // access. There is no settings-write gate here, unlike the cutter.
        tagEditorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Myapplication.registerClick();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(DashBoard.this,Manifest.permission.READ_EXTERNAL_STORAGE)==
                            PackageManager.PERMISSION_GRANTED){
                        Intent intent = new Intent(DashBoard.this, SongChooserActivity.class);
                        intent.putExtra("Screen","TageditorScreen");
                        startActivity(intent);

                    }
                    else {
                        // Code 104 is answered by case 104, which opens the chooser in tag-editor
                        // mode.
                        ActivityCompat.requestPermissions(DashBoard.this,new String[]{Manifest.permission
                                .READ_EXTERNAL_STORAGE},104);
                    }
                }
                else{
                    Intent intent = new Intent(DashBoard.this, SongChooserActivity.class);
                    intent.putExtra("Screen","TageditorScreen");
                    startActivity(intent);
                }

            }
        });
        // The mixer checks read access only and asks with code 103 when it is missing.
        mixerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Myapplication.registerClick();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (ContextCompat.checkSelfPermission(DashBoard.this,Manifest.permission.READ_EXTERNAL_STORAGE)==
                            PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(DashBoard.this, AudioMixerActivity.class);
                        intent.putExtra("Screen","TageditorScreen");
                        startActivity(intent);
                    }
                    else {
                        ActivityCompat.requestPermissions(DashBoard.this,new String[]{Manifest.permission
                                .READ_EXTERNAL_STORAGE},103);
                    }
                }
                else{
                    Intent intent = new Intent(DashBoard.this, AudioMixerActivity.class);
                    startActivity(intent);
                }

            }
        });
        // The recorder needs write storage, read storage and audio recording, all three, plus the
        // settings-write grant. Any missing permission triggers one combined request.
        recorderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Myapplication.registerClick();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The activity's own checkSelfPermission is available from API 23, which this
                    // branch guarantees, so ContextCompat is not needed here.
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            &&
                            checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            &&
                            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

                            if (!Settings.System.canWrite(DashBoard.this)) {

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivityForResult(intent, 101);
                            }
                                else {
                                Intent intent = new Intent(DashBoard.this, RingdroidEditActivity.class);
                                intent.putExtra("key", "record");
                                startActivity(intent);

                            }
                    }
                    else {
                            // The result arrays follow this order, so grantResults[0] is write
                            // storage, [1] is read storage and [2] is record audio; case 101 reads
                            // indexes 0 and 1.
                            ActivityCompat.requestPermissions(DashBoard.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.RECORD_AUDIO}, 101);
                    }
                }
                else{
                    Intent intent = new Intent(DashBoard.this, RingdroidEditActivity.class);
                    intent.putExtra("key", "record");
                    startActivity(intent);
                }
            }
        });
        // The next button's listener is attached inside this check, so skipping forward is wired
        // only when the layout has both previous and next buttons.
        if (previousButton != null) {
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MusicPlayer.playPrevious(DashBoard.this, false);
                }
            });

            if (nextButton != null) {
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // prepareSkip runs before skipTrack, which calls MusicPlayer.skipToNext,
                        // so the skip is prepared before the track changes.
                        MusicPlayer.prepareSkip();
                        skipTrack();
                    }
                });
            }
        }

        // playPauseListener is a field initialised when the activity is constructed, so it is
        // already non-null by the time onCreate gets here.
        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(playPauseListener);
        }
    }
    @Override
    public void onMetaChanged() {
        updateSongInfo();
    }

    @Override
    public void onPlaylistChanged() {

    }

    @Override
    public void onServiceStateChanged() {

    }

    /**
     * One drawable instance, built with the activity, shared by setupPlayButton, the tap listener
     * and updatePlayIcon. It must exist before bindViews, which is why it is a field initialiser.
     */
    private PlayPauseDrawable playPauseIcon = new PlayPauseDrawable();
    /**
     * Set to true on each tap of the play button and cleared by updateSongInfo, so it is true only
     * between a tap and the next metadata refresh.
     */
    private boolean playRequested = false;

    /**
     * Every tap animates the icon to the state the toggle leads to (play while playing, else
     * pause). updatePlayIcon later sets it from MusicPlayer.isPlaying() without animation.
     */
    private final View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The flag goes up before the icon moves and before the delayed toggle, so it is
            // already set while the toggle is pending.
            playRequested = true;
            if (MusicPlayer.isPlaying()) {
                playPauseIcon.animateToPlay(true);
            } else {
                playPauseIcon.animateToPause(true);
            }
            // The Handler attaches to the current thread's looper, the main thread for a click, so
            // playOrPause runs 200 ms after the animated icon change has started. Two quick taps
            // schedule two toggles.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MusicPlayer.playOrPause();
                }
            }, 200);
        }
    };

    /**
     * Called from setupPlayButton and onMetaChanged. Each view is null-checked, and a null track
     * or artist name leaves the previous text on screen rather than clearing it.
     */
    public void updateSongInfo() {
        playRequested = false;
        if (playPauseButton != null) {
            updatePlayIcon();
        }

        if (songTitle != null && MusicPlayer.getTrackName() != null) {
            songTitle.setText(MusicPlayer.getTrackName());
        }

        if (songArtist != null && MusicPlayer.getArtistName() != null) {
            songArtist.setText(MusicPlayer.getArtistName());
        }

        // Two fallbacks apply. If getBitmap returns null, the bundled ic_logo is decoded. If it
        // throws, the exception is printed, bitmap stays null and dash_top is shown. A track whose
        // album has no art therefore ends up with dash_top when the lookup fails.
        if (albumArt != null) {
            Bitmap bitmap= null;
            try {
                // The URI comes from MediaUtils.getAlbumArtUri for MusicPlayer's current album id,
                // and the content resolver loads it synchronously on the main thread.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),MediaUtils.getAlbumArtUri(MusicPlayer.getCurrentAlbumId()));
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_logo);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            if(bitmap!=null){
                // The bitmap is wrapped by Myapplication.bitmapToDrawable before display; the
                // resolved fallback bitmap goes through the same path.
                Drawable drawable=Myapplication.bitmapToDrawable(bitmap,DashBoard.this,3);
                albumArt.setImageDrawable(drawable);
            }
            else {
                albumArt.setImageResource(R.drawable.dash_top);
            }
        }
    }
    /**
     * Sets the icon to the real playback state without animation. It pairs with the tap listener,
     * which animates ahead of the delayed toggle.
     */
    public void updatePlayIcon() {
        if (MusicPlayer.isPlaying()) {
            playPauseIcon.animateToPause(false);
        } else {
            playPauseIcon.animateToPlay(false);
        }
    }
    /**
     * Thin wrapper so the next-button listener and any caller share one skip path; the listener
     * calls MusicPlayer.prepareSkip just before it.
     */
    public void skipTrack() {
        MusicPlayer.skipToNext();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: bindViews needs the inflated layout, setupClickListeners dereferences
        // the fields bindViews fills, and setupAdView looks up its own container.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dash_board);
        bindViews();
        setupClickListeners();
        setupAdView();

        //Checking for the new updates
        if (NetworkUtils.isNetworkAvailable(this)) {
            // Configured to compare against the store listing. The listener reports back
            // asynchronously, and only a newer version opens showUpdateDialog.
            appUpdaterUtils = new AppUpdaterUtils(this)
                    .setUpdateFrom(UpdateFrom.GOOGLE_PLAY)
                    .withListener(new AppUpdaterUtils.UpdateListener() {

                        @Override
                        public void onFailed(AppUpdaterError error) {

                        }

                        @Override
                        public void onSuccess(Update updateInfo, Boolean newVersionAvailable) {
                            // newVersionAvailable tells whether the found version is newer than the installed one
                            if (newVersionAvailable) {
                                showUpdateDialog(updateInfo);
                            }
                        }
                    });
            // Starts the lookup; nothing runs when no network was found above, so no dialog can
            // appear on an offline launch.
            appUpdaterUtils.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true keeps the inflated share menu visible; onOptionsItemSelected handles its
        // items.
        getMenuInflater().inflate(R.menu.share_menu,menu);

        return true;

    }

    /**
     * Releases the banner when the activity goes away; skipped when no banner was ever created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Each known menu id is handled here and reports true. Unknown ids are passed to the
     * superclass, whose answer becomes the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_setting:
                SettingsLauncher.openSettings(this);
                break;

            case R.id.action_share:
            Myapplication.shareApp(this);
            break;
            case R.id.action_more:
                Myapplication.showMoreApps(this);
                break;
            case R.id.action_rate:
                Myapplication.rateApp(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
    /**
     * Pauses the banner together with the activity; onResume restarts it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Each request code leads back to the screen that asked. On a grant, the screen is opened
     * inside a try that prints any SecurityException. On a denial where
     * shouldShowRequestPermissionRationale is false, which after a refusal means the system will
     * not prompt again, a dialog offers the app's settings page. A denial that can still be
     * re-prompted shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            // Player request from the mini-player strip; a grant opens PlayerActivity.
            case 100:
                // An empty grantResults array means the request was interrupted before the user
                // answered.
                if (0 < grantResults.length) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        try {
                            Intent intent = new Intent(DashBoard.this, PlayerActivity.class);
                            startActivity(intent);
                        } catch (SecurityException e) {
                            System.out.println("SecurityException:\n" + e.toString());
                        }

                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {



                        // Grant opens this app's details page in system settings, where
                        // permissions can be switched on by hand. Cancel only closes the dialog.
                        AlertDialog alert = new AlertDialog.Builder(DashBoard.this, R.style.playlistdialog)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(R.string.storage_permission)
                                .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                        startActivityForResult(intent, 101);
                                    }
                                })
                                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();

                        // getButton returns the buttons only after show() has created them, so the
                        // colours are set after show().
                        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                    }
                    return;
                }
            // Cutter request; a grant reopens the shared chooser in "CutterScreen" mode.
            case 102:
                if (0 < grantResults.length) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        try {
                            Intent intent = new Intent(DashBoard.this, SongChooserActivity.class);
                            intent.putExtra("Screen","CutterScreen");
                            startActivity(intent);
                        } catch (SecurityException e) {
                            System.out.println("SecurityException:\n" + e.toString());
                        }

                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {



                        AlertDialog alert = new AlertDialog.Builder(DashBoard.this, R.style.playlistdialog)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(R.string.storage_permission)
                                .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                        startActivityForResult(intent, 101);
                                    }
                                })
                                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();

                        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                    }
                    return;
                }
            // Saved-files request; a grant opens GenratedFileActivity.
            case 106:
                if (0 < grantResults.length) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        try {
                            Intent intent = new Intent(DashBoard.this, GenratedFileActivity.class);
                            intent.putExtra("Screen","CutterScreen");
                            startActivity(intent);
                        } catch (SecurityException e) {
                            System.out.println("SecurityException:\n" + e.toString());
                        }

                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {



                        AlertDialog alert = new AlertDialog.Builder(DashBoard.this, R.style.playlistdialog)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(R.string.storage_permission)
                                .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                        startActivityForResult(intent, 101);
                                    }
                                })
                                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();

                        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                    }
                    return;
                }
            // Merger request; a grant opens MergerActivity.
            case 105:
                if (0 < grantResults.length) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        try {
                            Intent intent = new Intent(DashBoard.this, MergerActivity.class);
                            startActivity(intent);
                        } catch (SecurityException e) {
                            System.out.println("SecurityException:\n" + e.toString());
                        }

                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {



                        AlertDialog alert = new AlertDialog.Builder(DashBoard.this, R.style.playlistdialog)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(R.string.storage_permission)
                                .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                        startActivityForResult(intent, 101);
                                    }
                                })
                                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();

                        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                    }
                    return;
                }
            // Tag-editor request; a grant reopens the chooser in "TageditorScreen" mode.
            case 104:
                if (0 < grantResults.length) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        try {
                            Intent intent = new Intent(DashBoard.this, SongChooserActivity.class);
                            intent.putExtra("Screen","TageditorScreen");
                            startActivity(intent);
                        } catch (SecurityException e) {
                            System.out.println("SecurityException:\n" + e.toString());
                        }

                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {



                        AlertDialog alert = new AlertDialog.Builder(DashBoard.this, R.style.playlistdialog)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(R.string.storage_permission)
                                .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                        startActivityForResult(intent, 101);
                                    }
                                })
                                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();

                        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                    }
                    return;
                }
            // Mixer request; a grant opens AudioMixerActivity.
            case 103:
                if (0 < grantResults.length) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        try {
                            Intent intent = new Intent(DashBoard.this, AudioMixerActivity.class);
                            startActivity(intent);
                        } catch (SecurityException e) {
                            System.out.println("SecurityException:\n" + e.toString());
                        }

                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {



                        AlertDialog alert = new AlertDialog.Builder(DashBoard.this, R.style.playlistdialog)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(R.string.storage_permission)
                                .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                        startActivityForResult(intent, 101);
                                    }
                                })
                                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();

                        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                    }
                    return;
                }
            // Recorder request for three permissions. A grant is judged on index 1, read storage,
            // and the denial dialog on index 0, write storage, following the order in the
            // recorder's request array.
            case 101:
                if (0 < grantResults.length) {
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        try {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Intent intent = new Intent(DashBoard.this, RingdroidEditActivity.class);
                                intent.putExtra("key", "record");
                                startActivity(intent);
                            }

                        } catch (SecurityException e) {
                            System.out.println("SecurityException:\n" + e.toString());
                        }

                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {



                        AlertDialog alert = new AlertDialog.Builder(DashBoard.this, R.style.playlistdialog)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(R.string.storage_permission)
                                .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                        startActivityForResult(intent, 101);
                                    }
                                })
                                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();

                        // This dialog colours its buttons black, whereas the single-permission
                        // cases use colorPrimaryDark.
                        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));

                    }
                    return;
                }
        }
    }

    /**
     * The banner resumes first. Then, while online, Myapplication.shouldShowAd decides whether
     * Myapplication.showAd runs on this resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        //Showing the Ad if required
        if (NetworkUtils.isNetworkAvailable(DashBoard.this)) {
            if (Myapplication.shouldShowAd(DashBoard.this)) {
                Myapplication.showAd(this);
            }
        }
    }
}
