/*
 * Opens and owns the app's single SQLite file. It creates the clipping, sticky-note, setting, memo
 * and authenticate tables on first open and rebuilds all of them when the schema version changes.
 * Data-access classes get it through the lazily created shared instance, so they all work through
 * one open helper.
 */
package com.belrilor.dbviewer.sdk.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper mInstance;

    public DatabaseHelper(Context context) {
        // The version is 1; raising it makes SQLiteOpenHelper call onUpgrade, which discards every
        // stored row.
        super(context, "ViewBookDb.db", null,
                1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS t_clipping (clipping_id INTEGER PRIMARY KEY AUTOINCREMENT,book_id TEXT,page_name TEXT,page_number INTEGER,file_path TEXT, create_date TEXT )");
        db.execSQL(StickyNoteTable.CREATE_TABLE);
        db.execSQL(SettingTable.CREATE_TABLE);
        db.execSQL(MemoTable.CREATE_TABLE);
        db.execSQL("CREATE TABLE IF NOT EXISTS t_authenticate (id TEXT PRIMARY KEY,username TEXT, password TEXT)");
    }

    // Drops every table and recreates the schema from scratch.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String arrayTableName[] = new String[] {"t_clipping", StickyNoteTable.TABLE_NAME, SettingTable.TABLE_NAME,
                MemoTable.TABLE_NAME, "t_authenticate"};

        for (int i = 0; i < arrayTableName.length; i++) {
            db.execSQL("DROP TABLE IF EXISTS " + arrayTableName[i]);
        }
        onCreate(db);
    }

    /**
     * After the first call, the same helper is returned every time, and the Context passed on
     * later calls is ignored.
     */
    public static DatabaseHelper getConnection(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseHelper(context);
        }
        return mInstance;
    }
}
