/*
 * Mutable track record whose equality and hash depend only on trackId, so two instances with id 7
 * but different titles are equal.
 */
package jn.jmobilemediaapp.musicplayer.tone.i;

public class TrackDetails {

    public long trackId;
    public long albumId;
    public String artist;
    public String album;
    public String title;
    public String mimeType;
    public String filePath;

    @Override
    public boolean equals(Object o) {
        return (o != null) && (o == this || (o instanceof TrackDetails &&  ((TrackDetails) o).trackId == trackId));
    }

    @Override
    public int hashCode() {
        return ((Long) trackId).hashCode();
    }
}
