/*
 * Previews a mix of two songs before it is rendered. It reads two Song entries from the launching
 * intent, shows their titles and album art, and plays both at once on two MediaPlayer instances
 * whose volumes are set separately by two seek bars. Track loading waits on storage read
 * permission, which goes through PermissionHelper, a rationale snackbar or a settings dialog, and
 * runs again after the user returns from settings. Confirming the save dialog releases both
 * players and hands the same track list, the chosen file name and the selected type index to
 * MixingActivity. Back, save and destroy each release whatever players remain, and the banner ad
 * follows the activity lifecycle.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionCallback;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionHelper;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;
import jn.jmobilemediaapp.musicplayer.tone.utils.NetworkUtils;
import jn.jmobilemediaapp.musicplayer.tone.widget.MusicVisualizer;

/**
 * Implements OnPreparedListener so that one callback, onPrepared, serves both players.
 */
public class MixerPreviewActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener {

    /**
     * Both players are null until populateTracks prepares them and are set back to null each time
     * they are released, so every use checks for null first.
     */
    private MediaPlayer firstPlayer, secondPlayer;
    private TextView firstVolumeText, secondVolumeText, firstSongNameText,
            secondSongNameText, mixAudioText, cancelText;
    private SeekBar firstVolumeSeekBar, secondVolumeSeekBar;
    private LinearLayout mergeAudioLayout, cancelAudioLayout;
    private ImageView firstAlbumArt, secondAlbumArt;

    private Toolbar toolbar;
    /**
     * Filled from the "MixerList" extra. Index 0 feeds the first player and its views, index 1 the
     * second, and the same list is forwarded unchanged to MixingActivity.
     */
    private ArrayList<Song> mixerTracks;
    private MusicVisualizer visualizer;


    private com.google.android.gms.ads.AdView adView;
    private RelativeLayout adContainer;

    /*----------File save dialog----------*/
    private Dialog saveDialog;
    private EditText fileNameEdit;
    private TextView saveDialogTitle;
    private int saveTypeIndex;
    private Spinner fileTypeSpinner;
    private TextView fileNameErrorText, saveButton, cancelButton;
    private String fileName;

    /**
     * Base of the logarithmic volume curve in the seek bar listeners; seek bar progress is
     * measured against it.
     */
    private int maxVolume = 100;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Myapplication.applyTheme(this);
        setContentView(R.layout.activity_mixer_preview);

        // bindViews must run first because the dialog setup, the listeners, the toolbar and
        // populateTracks all read the view fields it fills, and the permission flow anchors its
        // snackbar on mergeAudioLayout.
        bindViews();
        setupSaveDialog();
        setupListeners();
        setupToolbar();
        loadTracks(); // Load dual tracks from intent
        setupAdView(); // Setup admob banner
        Myapplication.postCreate(this);
    }

    private void setupAdView() {
        adContainer = findViewById(R.id.adView);
        // The banner is only created when a network is available at creation time. createAdView
        // may still return null, in which case adView stays null and the lifecycle methods skip
        // it.
        if (NetworkUtils.isNetworkAvailable(this)) {
            adView = Myapplication.createAdView(this);
            if (adView != null) {
                adContainer.addView(adView);
            }
        }
    }

    private void setupToolbar() {
        // Only when the layout has a toolbar: the action bar shows the Up button but no title, and
        // Up is handled in onOptionsItemSelected.
        if (toolbar != null) {
            if (toolbar != null) {
                /* Set Toolbar */
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setHomeButtonEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                }
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up goes through onBackPressed, so the players are stopped and released the same
                // way as with the back key.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The same instance is passed to requestAudioFocus and later to abandonAudioFocus. Each case
     * here only breaks, so focus changes do not touch either player.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    break;

            }
        }
    };

    /**
     * Returns a new player. On KitKat and later it first tries to give the player a subtitle
     * controller, and any failure leaves the plain player as the result, so callers always get a
     * MediaPlayer back.
     */
    private MediaPlayer createMediaPlayer() {
        final MediaPlayer mp = new MediaPlayer();

        // Attach a SubtitleController to the player through reflection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // These platform classes are not public API, so they are looked up by name; any
                // lookup or invocation failure lands in the empty catch below.
                Class<?> timeProviderClass = Class.forName("android.media.MediaTimeProvider");
                Class<?> subtitleControllerClass = Class.forName("android.media.SubtitleController");
                Class<?> subtitleControllerAnchorClass = Class.forName("android.media.SubtitleController$Anchor");
                Class<?> subtitleTrackListenerClass = Class.forName("android.media.SubtitleController$Listener");
                Constructor<?> constructor = subtitleControllerClass.getConstructor(Context.class, timeProviderClass, subtitleTrackListenerClass);
                // Built with this activity as the context, and with a null time provider and a
                // null listener.
                Object subtitleInstance = constructor.newInstance(this, null, null);
                // The private mHandler field is set to a Handler created here, which is bound to
                // the calling thread's looper; that is the main thread in this activity.
                Field f = subtitleControllerClass.getDeclaredField("mHandler");
                f.setAccessible(true);
                try {
                    f.set(subtitleInstance, new Handler());
                } catch (IllegalAccessException e) {
                    // If the field can't be written, the player is returned without an anchor; the
                    // finally block still restores the field's access flag.
                    return mp;
                } finally {
                    f.setAccessible(false);
                }
                Method setSubtitleAnchorMethod = mp.getClass().getMethod("setSubtitleAnchor", subtitleControllerClass, subtitleControllerAnchorClass);
                // Anchors the controller to the player, passing a null anchor.
                setSubtitleAnchorMethod.invoke(mp, subtitleInstance, null);
            } catch (Exception e) {
            }
        }

        return mp;
    }


    private void prepareFirstPlayer(String trackPath) {
        firstPlayer = createMediaPlayer();
        firstPlayer.setWakeMode(getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
        firstPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Errors from setDataSource or prepareAsync are only logged. The player then stays
        // non-null but unprepared, so onPrepared never starts it.
        try {
            firstPlayer.setDataSource(trackPath);
            firstPlayer.setOnPreparedListener(this);
            firstPlayer.prepareAsync(); // prepare async to not block main thread
        } catch (IllegalStateException ise) {
            Log.e("MUSIC SERVICE", "Error setting data source", ise);
        } catch (Exception e) {
            Log.e("MUSIC SERVICE", "Error setting data source", e);
        }
    }

    /**
     * Same steps as prepareFirstPlayer, for the second track; both players register this activity
     * as their prepared listener.
     */
    private void prepareSecondPlayer(String trackPath) {
        secondPlayer = createMediaPlayer();
        secondPlayer.setWakeMode(getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
        secondPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            secondPlayer.setDataSource(trackPath);
            secondPlayer.setOnPreparedListener(this);
            secondPlayer.prepareAsync(); // prepare async to not block main thread
        } catch (IllegalStateException ise) {
            Log.e("MUSIC SERVICE", "Error setting data source", ise);
        } catch (Exception e) {
            Log.e("MUSIC SERVICE", "Error setting data source", e);
        }
    }

    private void loadTracks() {
        // When runtime permissions apply, loading waits for the permission flow; otherwise the
        // tracks load at once.
        if (MediaUtils.isRuntimePermissionRequired()) {
            requestStoragePermission();
        } else {
            populateTracks();
        }
    }

    private void populateTracks() {

        // Requires the extra to hold at least two songs: a missing extra throws on size(), and a
        // shorter list throws on get(1). Entries past index 1 are ignored.
        mixerTracks = getIntent().getParcelableArrayListExtra("MixerList");
        System.out.println(" Mix Audio List :" + mixerTracks.size());

        firstSongNameText.setText(mixerTracks.get(0).title);
        secondSongNameText.setText(mixerTracks.get(1).title);

        // Album art failures fall back to the ic_logo placeholder that Glide shows.
        Uri imageURIFirst = getAlbumArtUri(mixerTracks.get(0).id, mixerTracks.get(0).albumId);
        Glide.with(this).load(imageURIFirst).placeholder(R.drawable.ic_logo).centerCrop().into(firstAlbumArt);

        Uri imageURISecond = getAlbumArtUri(mixerTracks.get(1).id, mixerTracks.get(1).albumId);
        Glide.with(this).load(imageURISecond).placeholder(R.drawable.ic_logo).centerCrop().into(secondAlbumArt);

        // Both labels start at 50 %; a player's volume changes only when onProgressChanged runs
        // for its seek bar.
        firstVolumeText.setText(getResources().getString(R.string.volume) + "50 %");
        secondVolumeText.setText(getResources().getString(R.string.volume) + "50 %");

        // Request audio focus for music playback
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The result is checked, but both branches are empty, so the players below are prepared
        // whether or not focus is granted.
        int audioResult = audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (audioResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Focus gained
        } else {
            // Could not gain focus
        }

        // Both players prepare asynchronously, and each starts in onPrepared as soon as it is
        // ready, so the two tracks start independently rather than in lockstep.
        prepareFirstPlayer(mixerTracks.get(0).path);
        prepareSecondPlayer(mixerTracks.get(1).path);
    }

    public Uri getAlbumArtUri(Long songId, Long albumId) {
        Uri artworkUri = null;
        if (albumId.longValue() < 0) {
            artworkUri = Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
        } else {
            Uri uri_artwork = Uri.parse("content://media/external/audio/albumart");
            artworkUri = ContentUris.withAppendedId(uri_artwork, albumId);
        }
        return artworkUri;
    }


    private void requestStoragePermission() {

        // Three paths: permission already held loads the tracks now; a rationale case shows a
        // snackbar first; otherwise the request is made directly.
        if (PermissionHelper.hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            populateTracks();

        } else if (PermissionHelper.shouldShowRationale(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // The snackbar is indefinite and anchored on the merge layout. Only its OK action
            // starts the request, so nothing is asked until the user taps it.
            Snackbar snack = Snackbar.make(mergeAudioLayout, getString(R.string.storage_permission), Snackbar.LENGTH_INDEFINITE);
            View view = snack.getView();
            view.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            TextView tv = view.findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.WHITE);
            snack.setActionTextColor(getResources().getColor(R.color.white));
            snack.setAction(R.string.alert_ok_button, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PermissionHelper.requestPermission(MixerPreviewActivity.this,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            permissionCallback);
                }
            });
            // This later call wins over the white set above, so the action text ends up
            // colorPrimaryDark.
            snack.setActionTextColor(getResources().getColor(R.color.colorPrimaryDark));
            snack.show();
        } else {
            PermissionHelper.requestPermission(this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    permissionCallback);
        }
    }

    /**
     * Receives the outcome of requestPermission. A grant populates the tracks; a denial shows a
     * dialog offering the app settings screen or leaving.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            populateTracks();
        }

        @Override
        public void onPermissionDenied() {
            AlertDialog alert = new AlertDialog.Builder(MixerPreviewActivity.this, R.style.playlistdialog)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(R.string.storage_permission)
                    .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Opens this app's system details page. Request code 1000 is matched
                            // in onActivityResult, which runs loadTracks again after the user
                            // returns.
                            Intent settings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            settings.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                            startActivityForResult(settings, 1000);
                        }
                    }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling the denial dialog closes the screen, since nothing can be
                            // previewed without the tracks.
                            finish();
                        }
                    }).show();
            // The buttons exist only once the dialog is shown, so they are recoloured after
            // show().
            Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            nbutton.setTextColor(getResources().getColor(R.color.black));
            Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            pbutton.setTextColor(getResources().getColor(R.color.black));

        }
    };

    //Manage Permission result
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarded to PermissionHelper, which received permissionCallback in requestPermission.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Manage permission result
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the code used when opening app settings. loadTracks checks the permission again
        // rather than assuming it was granted, so a permission that is still denied goes back
        // through the flow.
        if (requestCode == 1000) {
            loadTracks();
        }
    }


    private void bindViews() {
        firstVolumeSeekBar = (SeekBar) findViewById(R.id.FirstSongVolume);
        secondVolumeSeekBar = (SeekBar) findViewById(R.id.SecondSongVolume);
        firstVolumeText = (TextView) findViewById(R.id.FirstVolumeTextView);
        secondVolumeText = (TextView) findViewById(R.id.SecondVolumeTextView);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        firstAlbumArt = (ImageView) findViewById(R.id.FirstSongAlubumArt);
        secondAlbumArt = (ImageView) findViewById(R.id.SecondSongAlubumArt);

        mergeAudioLayout = (LinearLayout) findViewById(R.id.MergeAudioLayout);
        cancelAudioLayout = (LinearLayout) findViewById(R.id.CancelAudiolayout);

        firstSongNameText = (TextView) findViewById(R.id.FirstSongNameTextView);
        secondSongNameText = (TextView) findViewById(R.id.SecondSongNameTextView);

        mixAudioText = (TextView) findViewById(R.id.MixAudioTextView);
        cancelText = (TextView) findViewById(R.id.cancelTextView);

        visualizer = findViewById(R.id.visualizer);
        visualizer.setColor(getResources().getColor(R.color.orange_medium));

    }

    private void setupListeners() {

        firstVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                firstVolumeText.setText(getResources().getString(R.string.volume) + String.valueOf(i) + " %");

                // Logarithmic curve: progress 0 gives 1 - ln100/ln100 = 0, progress 50 gives 1 -
                // ln50/ln100 ≈ 1 - 0.85 = 0.15, and progress 99 gives 1 - 0 = 1, so most of the
                // audible change is near the top of the bar.
                float gain = (float) (1 - (Math.log(maxVolume - i) / Math.log(maxVolume)));
                if (firstPlayer != null)
                    firstPlayer.setVolume(gain, gain);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        secondVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                secondVolumeText.setText(getResources().getString(R.string.volume) + String.valueOf(i) + " %");
                // Same curve as the first seek bar, applied to the second player.
                float gain = (float) (1 - (Math.log(maxVolume - i) / Math.log(maxVolume)));
                if (secondPlayer != null)
                    secondPlayer.setVolume(gain, gain);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        mergeAudioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prefills a name from MediaUtils.createFileName("audiomix") each time the dialog
                // opens; the user may edit it before saving.
                fileNameEdit.setText(MediaUtils.createFileName("audiomix"));
                saveDialog.show();
            }
        });


        cancelAudioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel behaves exactly like the back key, releasing both players.
                onBackPressed();
            }
        });

    }

    /**
     * The save dialog's name rule, shared with MergerActivity: letters, digits, '_', ' ' and '-'
     * only, not empty. A refused name shows its error under the field.
     */
    static boolean isValidFileName(String inputName, EditText fileNameEdit, TextView fileNameErrorText) {
        // Callers pass the name already trimmed. Only an empty name takes this branch, because the
        // pattern below would itself accept an empty string. For example, "my mix-1" passes, while
        // "mix.mp3" fails at '.'.
        if (inputName.length() == 0) {
            fileNameErrorText.setText(fileNameEdit.getResources().getString(R.string.error));
        } else if (!inputName.matches("^[a-zA-Z0-9_ -]*$")) {
            fileNameErrorText.setText(fileNameEdit.getResources().getString(R.string.error_msg));
        } else {
            return true;
        }
        // Only refused names reach here: the error text is made visible, and then
        // Myapplication.showInputError is given the field and the text.
        fileNameErrorText.setVisibility(View.VISIBLE);
        Myapplication.showInputError(fileNameEdit, fileNameErrorText);
        return false;
    }

    private void setupSaveDialog() {
        saveDialog = new Dialog(MixerPreviewActivity.this, R.style.PlayerDialog);
        saveDialog.setContentView(R.layout.file_savedialog);
        // The dialog fills the whole window.
        saveDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        fileNameEdit = saveDialog.findViewById(R.id.filename);
        saveDialogTitle = saveDialog.findViewById(R.id.appsaveDialogtitle);
        fileTypeSpinner = (Spinner) saveDialog.findViewById(R.id.ringtone_type);
        fileNameErrorText = (TextView) saveDialog.findViewById(R.id.mp3CutnameError);
        saveButton = (TextView) saveDialog.findViewById(R.id.save);
        cancelButton = (TextView) saveDialog.findViewById(R.id.cancel);

        // The list order fixes the index sent as "sav_as": 0 music, 1 alarm, 2 notification, 3
        // ringtone.
        List<String> categories = new ArrayList<String>();
        categories.add(getResources().getString(R.string.type_music));
        categories.add(getResources().getString(R.string.type_alarm));
        categories.add(getResources().getString(R.string.type_notification));
        categories.add(getResources().getString(R.string.type_ringtone));

        // Both overrides only delegate to ArrayAdapter; the look comes from spinner_default_view
        // and spinner_layout.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_default_view, categories) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }
        };

        dataAdapter.setDropDownViewResource(R.layout.spinner_layout);
        fileTypeSpinner.setAdapter(dataAdapter);
        // This is the initial position; the index is read again on save, so the latest choice
        // wins.
        saveTypeIndex = fileTypeSpinner.getSelectedItemPosition();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Trimmed, so surrounding spaces neither fail the check nor enter the name; "  mix
                // " becomes "mix".
                String inputName = fileNameEdit.getText().toString().trim();
                if (isValidFileName(inputName, fileNameEdit, fileNameErrorText)) {

                    fileName = inputName;
                    saveTypeIndex = fileTypeSpinner.getSelectedItemPosition();

                    // The players are stopped and released before leaving, so the preview ends
                    // before MixingActivity starts. Setting them to null keeps onDestroy from
                    // releasing them again.
                    if (firstPlayer!=null){
                        firstPlayer.stop();
                        firstPlayer.release();
                        firstPlayer = null;
                    }

                    if(secondPlayer!=null)
                    {
                        secondPlayer.stop();
                        secondPlayer.release();
                        secondPlayer = null;
                    }

                    saveDialog.dismiss();
                    // MixingActivity receives the tracks under "MixerList", the validated name
                    // under "FileName" and the type index under "sav_as".
                    Intent intent = new Intent(MixerPreviewActivity.this, MixingActivity.class);
                    intent.putParcelableArrayListExtra("MixerList", mixerTracks);
                    intent.putExtra("FileName", inputName);
                    intent.putExtra("sav_as", saveTypeIndex);
                    startActivity(intent);
                    // Finishing means that back from MixingActivity does not return to this
                    // preview.
                    finish();
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDialog.dismiss();
            }
        });
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called for whichever player has finished preparing, and starts it immediately.
        mediaPlayer.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // adView is null when there was no network at creation or when createAdView returned null.
        if (adView != null) {
            adView.pause();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

    }

    /**
     * Called before the activity is destroyed. Players still held (a screen closed by the system
     * or turned, not by back or save) are released here, with the audio focus.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        // Players left here are released without stop(), unlike the back and save paths.
        if (firstPlayer != null) {
            firstPlayer.release();
            firstPlayer = null;
        }
        if (secondPlayer != null) {
            secondPlayer.release();
            secondPlayer = null;
        }
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
    }


    @Override
    public void onBackPressed() {
        // super runs first and closes the activity, but onDestroy comes later, so the players are
        // still stopped and released right here; finish() then runs again.
        super.onBackPressed();

        if (firstPlayer!=null){
            firstPlayer.stop();
            firstPlayer.release();
            firstPlayer = null;
        }

        if(secondPlayer!=null)
        {
            secondPlayer.stop();
            secondPlayer.release();
            secondPlayer = null;
        }

        finish();
    }

}
