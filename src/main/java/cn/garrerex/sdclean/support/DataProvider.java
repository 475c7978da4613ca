/*
 * Exposes two tables of Database through a ContentProvider. Each URI maps to its table name by
 * UriMatcher code, and projection, selection and sort order pass straight to SQLite. Every
 * operation goes through Database.getInstance with the provider's context, so it shares that
 * singleton with other users of the helper.
 */
package cn.garrerex.sdclean.support;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Scan status (TASK_PROCESS_URI: id, type, status, time) and scan results (CAN_CLEAN_ENTITIES_URI),
 * kept in Database.
 */
public class DataProvider extends ContentProvider {
    private static final String AUTHORITY = "cn.garrerex.sdclean.provider";
    public static final Uri TASK_PROCESS_URI = Uri.parse("content://" + AUTHORITY + "/task_process");
    public static final Uri CAN_CLEAN_ENTITIES_URI = Uri.parse("content://" + AUTHORITY + "/can_clean_entities");
    /**
     * Paths that are not registered match as NO_MATCH, which table() turns into
     * IllegalArgumentException.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Codes 1 and 2 only key the switch in table(). A path with an appended id, such as the
        // URI insert returns, matches neither code and is rejected.
        matcher.addURI(AUTHORITY, "task_process", 1);
        matcher.addURI(AUTHORITY, "can_clean_entities", 2);
    }

    private String table(Uri uri) {
        switch (matcher.match(uri)) {
            case 1:
                return "task_process";
            case 2:
                return "can_clean_entities";
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // There is nothing to prepare; SQLiteOpenHelper opens the database on the first
        // getReadable/WritableDatabase call.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // groupBy and having are always null, so callers cannot group through this provider.
        return Database.getInstance(getContext()).getReadableDatabase()
                .query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are declared for either table.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, so the URI then ends in /-1 instead of an
        // exception being raised.
        long id = Database.getInstance(getContext()).getWritableDatabase().insert(table(uri), null, values);
        return Uri.withAppendedPath(uri, Long.toString(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows deleted.
        return Database.getInstance(getContext()).getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed.
        return Database.getInstance(getContext()).getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }
}
