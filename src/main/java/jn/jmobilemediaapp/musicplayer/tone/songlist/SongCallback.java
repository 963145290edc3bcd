package jn.jmobilemediaapp.musicplayer.tone.songlist;

/**
 * What a song list's menu (SongMenuAdapter) tells the screen that shows the list.
 */
public interface SongCallback {
    /** A song was deleted and its row removed. */
    void onSongsDeleted();

    /** The user chose to set the file at path as a ringtone. */
    void onSetRingtone(String path);
}
