/*
 * Immutable playlist record; the no-argument constructor yields a placeholder with -1 for every
 * number and empty strings for name and path.
 */
package jn.jmobilemediaapp.musicplayer.tone.i;

public class PlaylistInfo {
    /**
     * AddToPlaylistDialog passes this id to MusicPlayer.addToPlaylist when the playlist is picked.
     */
    public final long playlistId;
    public final String name;
    public final String path;
    public final long dateAdded;
    public final int position;
    public final int trackCount;

    public PlaylistInfo() {
        playlistId = -1;
        name = "";
        path = "";
        dateAdded = -1;
        position = -1;
        trackCount = -1;
    }

    public PlaylistInfo(long playlistId, String name, String path, long dateAdded, int position, int trackCount) {
        this.playlistId = playlistId;
        this.name = name;
        this.path = path;
        this.dateAdded = dateAdded;
        this.position = position;
        this.trackCount = trackCount;
    }
}
