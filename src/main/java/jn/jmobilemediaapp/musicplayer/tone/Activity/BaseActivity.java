/*
 * Keeps every subclass screen bound to the music service from onCreate to onDestroy and registered
 * as the service's state listener while connected. Service changes reach subclasses through
 * onMetaChanged, onPlaylistChanged and onServiceStateChanged. setupSlidingPanel is an optional
 * helper that subclasses call with their own panel and quick-control views.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.MusicService;
import jn.jmobilemediaapp.musicplayer.tone.h.MusicStateListener;

/**
 * A screen bound to the music service for its whole life. The service's changes arrive in
 * onMetaChanged, onPlaylistChanged and onServiceStateChanged; by default a screen that is a
 * MusicStateListener hears of them as onTrackChanged, onQueueChanged and onModesChanged.
 */
public class BaseActivity extends AppCompatActivity implements ServiceConnection, MusicService.StateListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is both the context and the ServiceConnection, so onServiceConnected and
        // onServiceDisconnected below receive the binding's callbacks.
        MusicPlayer.bindToService(this, this);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before unbinding, so service callbacks stop reaching a screen
        // that is being destroyed; it pairs with addStateListener in onServiceConnected.
        MusicPlayer.removeStateListener(this);
        MusicPlayer.unbindFromService(this);
        super.onDestroy();
    }

    /** Starts listening to the service and shows what it plays. */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        MusicPlayer.addStateListener(this);
        onMetaChanged();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The display is refreshed when the service goes away as well as when it arrives.
        onMetaChanged();
    }

    /** A tap on the quick controls opens the sliding panel when it is closed, and closes it otherwise. */
    public void setupSlidingPanel(final SlidingUpPanelLayout panel, View quickControls) {
        quickControls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only COLLAPSED leads to EXPANDED; every other state, including one mid-drag,
                // leads to COLLAPSED.
                panel.setPanelState(panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED
                        ? SlidingUpPanelLayout.PanelState.EXPANDED : SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
    }

    @Override
    public void onMetaChanged() {
        // Screens that are not MusicStateListeners ignore the change unless they override this
        // method.
        if (this instanceof MusicStateListener) {
            ((MusicStateListener) this).onTrackChanged();
        }
    }

    @Override
    public void onPlaylistChanged() {
        if (this instanceof MusicStateListener) {
            ((MusicStateListener) this).onQueueChanged();
        }
    }

    @Override
    public void onServiceStateChanged() {
        if (this instanceof MusicStateListener) {
            ((MusicStateListener) this).onModesChanged();
        }
    }
}
