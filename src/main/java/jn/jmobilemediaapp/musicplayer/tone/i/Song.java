/*
 * Holds one track's metadata, can be written to and rebuilt from an Android Parcel, and sorts by
 * title. Every field except playCount is final, and the no-argument constructor gives -1 and
 * empty-string placeholders. writeToParcel and the Parcel constructor must keep the same field
 * order, and the platform calls CREATOR to rebuild instances.
 */
package jn.jmobilemediaapp.musicplayer.tone.i;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Container class for the details of a song
 */
public class Song implements Parcelable, Comparable {

    public final long id;
    public final long albumId;
    public final long artistId;
    public final String title;
    public final String artist;
    public final String album;
    public final int trackNumber;
    public final int duration;
    public final String path;
    public final String genre;

    /**
     * The only mutable field, so a play count can be updated on an existing Song.
     */
    public int playCount;

    public Song() {
        id = -1;
        albumId = -1;
        artistId = -1;
        title = "";
        artist = "";
        album = "";
        trackNumber = -1;
        duration = -1;
        path = "";
        playCount = -1;
        genre = "";
    }

    public Song(long id, long albumId, long artistId, String title, String artist, String album,
                int trackNumber, int duration, String path, int playCount, String genre) {
        this.id = id;
        this.albumId = albumId;
        this.artistId = artistId;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.trackNumber = trackNumber;
        this.duration = duration;
        this.path = path;
        this.playCount = playCount;
        this.genre = genre;
    }

    /**
     * Reads in exactly the order writeToParcel writes, from albumId through genre; reordering
     * either side would shift values into the wrong fields.
     */
    protected Song(Parcel in) {
        albumId = in.readLong();
        album = in.readString();
        artistId = in.readLong();
        artist = in.readString();
        trackNumber = in.readInt();
        id = in.readLong();
        title = in.readString();
        path = in.readString();
        duration = in.readInt();
        playCount = in.readInt();
        genre = in.readString();
    }

    /**
     * Compares lowercased titles after dropping one leading "the " or "a ", so "The Wall" sorts as
     * "wall" and "A Day" as "day", putting "A Day" first. Only one article is removed, and "the "
     * is checked before "a ".
     */
    public int compareByTitle(Song another) {
        String a = title.toLowerCase(Locale.ENGLISH);
        String b = another.title.toLowerCase(Locale.ENGLISH);
        if (a.startsWith("the ")) {
            a = a.substring(4);
        } else if (a.startsWith("a ")) {
            a = a.substring(2);
        }
        if (b.startsWith("the ")) {
            b = b.substring(4);
        } else if (b.startsWith("a ")) {
            b = b.substring(2);
        }
        return a.compareTo(b);
    }

    @Override
    public int compareTo(Object o) {
        // Casts without checking, so comparing with a non-Song throws ClassCastException.
        return compareByTitle((Song) o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(albumId);
        dest.writeString(album);
        dest.writeLong(artistId);
        dest.writeString(artist);
        dest.writeInt(trackNumber);
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(path);
        dest.writeInt(duration);
        dest.writeInt(playCount);
        dest.writeString(genre);
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
