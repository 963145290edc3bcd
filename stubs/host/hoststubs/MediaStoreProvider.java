// Stands in for the device's media provider (authority "media", MediaStore): the audio rows, the
// albums and artists derived from them, playlists and their members, and album art (none here).
package hoststubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SQLite-backed media store. Selections and sort orders go straight to SQLite. Inserting a song
 * fills what the device's scanner would: album and artist ids (same name, same id), names,
 * size, dates and IS_MUSIC.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ARTISTS = 4, PLAYLISTS = 5,
            PLAYLIST_ID = 6, MEMBERS = 7, ALBUM_ART = 8;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only these paths are known in this stub, so an album or artist by id, genres or the
        // files table throw IllegalArgumentException, while the device's provider answers them.
        String[] paths = {"audio/media", "audio/media/#", "audio/albums", "audio/artists",
                "audio/playlists", "audio/playlists/#", "audio/playlists/#/members", "audio/albumart/#"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI("media", "*/" + paths[i], i + 1);
        }
        MATCHER.addURI("media", "*/audio/media/#/albumart", ALBUM_ART);
    }

    /** Columns of a song, other than _id (the members view puts the member's _id there). */
    private static final String AUDIO_COLUMNS = "_data, _display_name, _size, mime_type, title, "
            + "artist, album, album_id, artist_id, duration, track, year, date_added, date_modified, "
            + "composer, is_music, is_alarm, is_notification, is_ringtone, is_podcast, bookmark";

    /**
     * title_key, artist_key and album_key are plain lower() of the names in this stub, whereas the
     * device derives them with MediaStore.Audio.keyFor, which ignores a leading article and
     * punctuation and encodes a collation key, so sorting by them can order rows differently.
     */
    private static final String AUDIO_VIEW = "(SELECT _id, " + AUDIO_COLUMNS + ", lower(title) AS "
            + "title_key, lower(artist) AS artist_key, lower(album) AS album_key FROM audio)";

    private static final String ALBUMS_VIEW = "(SELECT album_id AS _id, album_id, album, "
            + "lower(album) AS album_key, artist, artist_id, lower(artist) AS artist_key, "
            + "count(*) AS numsongs, min(year) AS minyear, max(year) AS maxyear, "
            + "NULL AS album_art FROM audio WHERE is_music = 1 GROUP BY album_id)";

    private static final String ARTISTS_VIEW = "(SELECT artist_id AS _id, artist, "
            + "lower(artist) AS artist_key, count(DISTINCT album_id) AS number_of_albums, "
            + "count(*) AS number_of_tracks FROM audio WHERE is_music = 1 GROUP BY artist_id)";

    private static final String MEMBERS_VIEW = "(SELECT " + AUDIO_COLUMNS.replaceAll("(\\w+)", "a.$1")
            + ", lower(a.title) AS title_key, m._id AS _id, m.audio_id AS audio_id, "
            + "m.playlist_id AS playlist_id, m.play_order AS play_order FROM playlist_members m "
            + "JOIN audio a ON a._id = m.audio_id WHERE m.playlist_id = ?)";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // is_music defaults to 1 for every inserted row here, while the device's scanner
                // sets it from the folder the file lies in, so a ringtone, alarm or notification
                // file counts as music in the album and artist views unless the inserted values
                // say otherwise.
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
                        + "_display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, artist TEXT, "
                        + "album TEXT, album_id INTEGER, artist_id INTEGER, duration INTEGER, "
                        + "track INTEGER, year INTEGER, date_added INTEGER, date_modified INTEGER, "
                        + "composer TEXT, is_music INTEGER DEFAULT 1, is_alarm INTEGER DEFAULT 0, "
                        + "is_notification INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, "
                        + "is_podcast INTEGER DEFAULT 0, bookmark INTEGER)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String table;
        List<String> args = new ArrayList<>();
        String where = null;
        switch (MATCHER.match(uri)) {
            case MEDIA_ID:
                where = "_id = ?";
                args.add(uri.getPathSegments().get(3));
                // fall through
            case MEDIA:
                table = AUDIO_VIEW;
                break;
            case ALBUMS:
                table = ALBUMS_VIEW;
                break;
            case ARTISTS:
                table = ARTISTS_VIEW;
                break;
            case PLAYLIST_ID:
                where = "_id = ?";
                args.add(uri.getPathSegments().get(3));
                // fall through
            case PLAYLISTS:
                table = "playlists";
                break;
            case MEMBERS:
                table = MEMBERS_VIEW;
                args.add(uri.getPathSegments().get(3));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String sql = SQLiteQueryBuilder.buildQueryString(false, table, projection,
                and(where, selection), null, null, sortOrder, null);
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        ContentValues values = new ContentValues(initial);
        SQLiteDatabase db = helper.getWritableDatabase();
        long now = System.currentTimeMillis() / 1000;
        long id;
        switch (MATCHER.match(uri)) {
            case MEDIA:
                String path = values.getAsString(MediaStore.MediaColumns.DATA);
                File file = path == null ? null : new File(path);
                if (file != null) {
                    putIfMissing(values, MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                    putIfMissing(values, MediaStore.MediaColumns.TITLE,
                            file.getName().replaceFirst("\\.[^.]*$", ""));
                    putIfMissing(values, MediaStore.MediaColumns.SIZE, file.length());
                    putIfMissing(values, MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
                }
                putIfMissing(values, MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
                putIfMissing(values, MediaStore.Audio.Media.ALBUM, MediaStore.UNKNOWN_STRING);
                putIfMissing(values, MediaStore.MediaColumns.DATE_ADDED, now);
                fillIds(db, values);
                id = db.insertOrThrow("audio", null, values);
                break;
            case PLAYLISTS:
                putIfMissing(values, MediaStore.Audio.Playlists.DATE_ADDED, now);
                putIfMissing(values, MediaStore.Audio.Playlists.DATE_MODIFIED, now);
                id = db.insertOrThrow("playlists", null, values);
                break;
            case MEMBERS:
                String playlistId = uri.getPathSegments().get(3);
                values.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);
                if (!values.containsKey(MediaStore.Audio.Playlists.Members.PLAY_ORDER)) {
                    values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, longFor(db,
                            "SELECT ifnull(max(play_order), -1) + 1 FROM playlist_members "
                                    + "WHERE playlist_id = ?", playlistId));
                }
                id = db.insertOrThrow("playlist_members", null, values);
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues initial, String selection, String[] selectionArgs) {
        ContentValues values = new ContentValues(initial);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case MEDIA:
            case MEDIA_ID:
                fillIds(db, values);
                count = db.update("audio", values, where(uri, 3, selection), args(uri, 3, selectionArgs));
                break;
            case PLAYLISTS:
            case PLAYLIST_ID:
                count = db.update("playlists", values, where(uri, 3, selection), args(uri, 3, selectionArgs));
                break;
            case MEMBERS:
                count = db.update("playlist_members", values, membersWhere(uri, selection),
                        membersArgs(uri, selectionArgs));
                break;
            default:
                throw new IllegalArgumentException("Cannot update " + uri);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case MEDIA:
            case MEDIA_ID:
                count = db.delete("audio", where(uri, 3, selection), args(uri, 3, selectionArgs));
                break;
            case PLAYLISTS:
            case PLAYLIST_ID:
                count = db.delete("playlists", where(uri, 3, selection), args(uri, 3, selectionArgs));
                break;
            case MEMBERS:
                count = db.delete("playlist_members", membersWhere(uri, selection),
                        membersArgs(uri, selectionArgs));
                break;
            default:
                throw new IllegalArgumentException("Cannot delete " + uri);
        }
        // members of deleted songs and playlists go with them
        db.execSQL("DELETE FROM playlist_members WHERE audio_id NOT IN (SELECT _id FROM audio) "
                + "OR playlist_id NOT IN (SELECT _id FROM playlists)");
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case MEDIA:
                return "vnd.android.cursor.dir/audio";
            case MEDIA_ID:
                Cursor c = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
                try {
                    return c.moveToFirst() ? c.getString(0) : null;
                } finally {
                    c.close();
                }
            case PLAYLISTS:
                return "vnd.android.cursor.dir/playlist";
            case PLAYLIST_ID:
                return "vnd.android.cursor.item/playlist";
            default:
                return null;
        }
    }

    /** The device has no album art for these songs: its URIs are not found. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        throw new FileNotFoundException("No album art for " + uri);
    }

    /** Sets ALBUM_ID and ARTIST_ID from the names when the values name them without an id. */
    private static void fillIds(SQLiteDatabase db, ContentValues values) {
        String[][] pairs = {{MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID},
                {MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID}};
        for (String[] pair : pairs) {
            String name = values.getAsString(pair[0]);
            if (name != null && !values.containsKey(pair[1])) {
                long id = longFor(db, "SELECT ifnull((SELECT " + pair[1] + " FROM audio WHERE "
                        + pair[0] + " = ? LIMIT 1), (SELECT ifnull(max(" + pair[1] + "), 0) + 1 FROM audio))", name);
                values.put(pair[1], id);
            }
        }
    }

    private static long longFor(SQLiteDatabase db, String sql, String arg) {
        Cursor c = db.rawQuery(sql, new String[]{arg});
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    private static void putIfMissing(ContentValues values, String key, Object value) {
        if (!values.containsKey(key)) {
            values.put(key, String.valueOf(value));
        }
    }

    private static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) return TextUtils.isEmpty(b) ? null : b;
        return TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
    }

    /** The selection, narrowed to the row id when the URI has one at segment idSegment. */
    private static String where(Uri uri, int idSegment, String selection) {
        return uri.getPathSegments().size() > idSegment ? and("_id = ?", selection) : selection;
    }

    private static String[] args(Uri uri, int idSegment, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (uri.getPathSegments().size() > idSegment) {
            args.add(uri.getPathSegments().get(idSegment));
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    private static String membersWhere(Uri uri, String selection) {
        return and("playlist_id = ?", selection);
    }

    private static String[] membersArgs(Uri uri, String[] selectionArgs) {
        return args(uri, 3, selectionArgs);
    }
}
