/*
 * Callback receiving the chosen Song and its list position.
 */
package jn.jmobilemediaapp.musicplayer.tone.g;

import jn.jmobilemediaapp.musicplayer.tone.i.Song;

public interface SongSelectionCallback {
    void onSongSelected(Song song, int listPosition);
}
