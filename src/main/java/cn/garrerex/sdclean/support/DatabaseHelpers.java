package cn.garrerex.sdclean.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The bundled package database db.db, which MainActivity copies from R.raw.db: tables package,
 * package_name and files. The file ships with user_version 1, so nothing is created here.
 */
public class DatabaseHelpers extends SQLiteOpenHelper {
    private static DatabaseHelpers helper;

    private DatabaseHelpers(Context context) {
        super(context, "db.db", null, 1);
    }

    public static synchronized DatabaseHelpers getHelper(Context context) {
        if (helper == null) {
            helper = new DatabaseHelpers(context.getApplicationContext());
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
