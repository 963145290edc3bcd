/*
 * Immutable album record; the no-argument constructor fills placeholders of -1 and an empty name.
 */
package jn.jmobilemediaapp.musicplayer.tone.i;

/**
 * Details about an album.
 */
public class AlbumInfo {
    public final long albumId;
    public final String albumName;
    public final int songCount;
    public final int year;

    public AlbumInfo() {
        albumId = -1;
        albumName = "";
        songCount = -1;
        year = -1;
    }

    /**
     * Year comes before songCount here, unlike the field order, so callers must pass them in this
     * order.
     */
    public AlbumInfo(long albumId, String albumName, int year, int songCount) {
        this.albumId = albumId;
        this.albumName = albumName;
        this.songCount = songCount;
        this.year = year;
    }
}
