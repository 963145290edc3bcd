/*
 * Immutable holder of one artist's media store id, name, album count and track count, as
 * ArtistLoader fills them; every field is public and final.
 */
package jn.jmobilemediaapp.musicplayer.tone.model;

/**
 * Details about an artist.
 */
public class ArtistInfo {
    public final long artistId;
    public final String artistName;
    public final int albumCount;
    public final int songCount;

    public ArtistInfo(long artistId, String artistName, int albumCount, int songCount) {
        this.artistId = artistId;
        this.artistName = artistName;
        this.albumCount = albumCount;
        this.songCount = songCount;
    }
}
