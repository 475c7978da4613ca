package cn.garrerex.sdclean.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The bundled package database db.db, which MainActivity copies from R.raw.db: tables package,
 * package_name and files. It is opened read-only and never created here, so a scan that runs before
 * the copy fails rather than leaving an empty db.db behind.
 */
public class DatabaseHelpers {
    private static DatabaseHelpers helper;
    private final Context context;
    private SQLiteDatabase database;

    private DatabaseHelpers(Context context) {
        this.context = context;
    }

    public static synchronized DatabaseHelpers getHelper(Context context) {
        if (helper == null) {
            helper = new DatabaseHelpers(context.getApplicationContext());
        }
        return helper;
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        if (database == null || !database.isOpen()) {
            database = SQLiteDatabase.openDatabase(context.getDatabasePath("db.db").getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
        }
        return database;
    }
}
