/*
 * A process-wide SQLiteOpenHelper for sdclean.db, built lazily from the application context so no
 * activity is held. onCreate creates all four tables at version 1. onUpgrade does nothing, so
 * raising the version without adding steps leaves existing tables as they are.
 */
package cn.garrerex.sdclean.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own data: collected labels and file lists (CollectService), scan status and results
 * (DataProvider).
 */
public class Database extends SQLiteOpenHelper {
    private static Database instance;

    private Database(Context context) {
        super(context, "sdclean.db", null, 1);
    }

    /**
     * Synchronized so that two threads asking at once get a single instance.
     */
    public static synchronized Database getInstance(Context context) {
        if (instance == null) {
            instance = new Database(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // packageName is the primary key, so a second row for the same package fails on a plain
        // insert.
        db.execSQL("create table package_locale(packageName text primary key, locales text)");
        db.execSQL("create table uninstall_file(packageName text primary key, files text)");
        // With autoincrement, SQLite never reuses an id, even after rows are deleted.
        db.execSQL("create table task_process(id integer primary key autoincrement, type text, status integer, time integer)");
        db.execSQL("create table can_clean_entities(id integer primary key autoincrement, type text, appName text,"
                + " packageName text, filePaths text, paths text, fileCount integer, size integer, remoted integer,"
                + " keepParent integer, needROOT integer, fileIncludes integer)");
    }

    /**
     * Version 1 is the only schema so far.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
