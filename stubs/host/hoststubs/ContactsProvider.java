// Stands in for the device's contacts provider (authority "com.android.contacts"): the contacts
// table with names, lookup keys and the custom-ringtone column.
package hoststubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SQLite-backed contacts: query, insert, update and delete of Contacts.CONTENT_URI, /id and lookup URIs. */
public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT_ID = 2, LOOKUP = 3, LOOKUP_ID = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("com.android.contacts", "contacts", CONTACTS);
        MATCHER.addURI("com.android.contacts", "contacts/#", CONTACT_ID);
        MATCHER.addURI("com.android.contacts", "contacts/lookup/*", LOOKUP);
        MATCHER.addURI("com.android.contacts", "contacts/lookup/*/#", LOOKUP_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "display_name TEXT, lookup TEXT, custom_ringtone TEXT, "
                        + "has_phone_number INTEGER DEFAULT 0)");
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
        List<String> args = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query("contacts", projection,
                where(uri, selection, args), withArgs(args, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** Adds a contact; a missing lookup key is made from the new row id, as the device makes one. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting straight into contacts succeeds in this stub, unlike the device's provider,
        // which refuses it because contacts there are built from raw contacts.
        if (MATCHER.match(uri) != CONTACTS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insertOrThrow("contacts", null, values);
        if (values.getAsString(Contacts.LOOKUP_KEY) == null) {
            ContentValues key = new ContentValues();
            key.put(Contacts.LOOKUP_KEY, "0r" + id);
            db.update("contacts", key, "_id = ?", new String[]{String.valueOf(id)});
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        int count = helper.getWritableDatabase().update("contacts", values,
                where(uri, selection, args), withArgs(args, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        int count = helper.getWritableDatabase().delete("contacts", where(uri, selection, args),
                withArgs(args, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == CONTACTS ? Contacts.CONTENT_TYPE : Contacts.CONTENT_ITEM_TYPE;
    }

    /** The selection narrowed by the URI's id or lookup key; their values go first into args. */
    private static String where(Uri uri, String selection, List<String> args) {
        List<String> segments = uri.getPathSegments();
        String narrow;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return selection;
            case CONTACT_ID:
                narrow = "_id = ?";
                args.add(segments.get(1));
                break;
            case LOOKUP:
                narrow = "lookup = ?";
                args.add(segments.get(2));
                break;
            // For contacts/lookup/<key>/<id> this stub narrows by the id alone and ignores the
            // key, while the device's provider checks the key against that id and, when they
            // disagree, finds the contact by the key.
            case LOOKUP_ID:
                narrow = "_id = ?";
                args.add(segments.get(3));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TextUtils.isEmpty(selection) ? narrow : narrow + " AND (" + selection + ")";
    }

    private static String[] withArgs(List<String> args, String[] selectionArgs) {
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }
}
