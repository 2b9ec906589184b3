/*
 * Reads, inserts and updates per-book display flags in the settings table through the shared
 * DatabaseHelper. getSetting returns a SettingModel built with the no-argument constructor when no
 * row matches, so callers never get null from it.
 */
package com.belrilor.dbviewer.sdk.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrilor.dbviewer.sdk.model.SettingModel;

public class SettingDbAccess {
    private DatabaseHelper mDbHelper;

    public SettingDbAccess(Context pContext) {
        mDbHelper = DatabaseHelper.getConnection(pContext);
    }

    public SettingModel getSetting(String pBookId) {
        SettingModel lSettingModel = new SettingModel();
        // Formatting GET_SETTING with "?" turns its %s into a bind placeholder, giving "... WHERE
        // book_id = ?", so the id is bound rather than spliced into the text.
        String selectQuery = String.format(SettingTable.GET_SETTING, "?");
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(pBookId) });
        if(cursor != null && cursor.moveToFirst()){
            // Walks every matching row and replaces the model each time, so when several rows
            // share the book id the last one read is returned; the loop ends once moveToNext
            // passes the end.
            while(true){
                String lBbookId = cursor.getString(cursor.getColumnIndex(SettingTable.BOOK_ID));
                int lDisplaySticky =  cursor.getInt(cursor.getColumnIndex(SettingTable.DISPLAY_STICKY));
                int lDisplayLink = cursor.getInt(cursor.getColumnIndex(SettingTable.DISPLAY_LINK));
                int lDisplayMotion = cursor.getInt(cursor.getColumnIndex(SettingTable.DISPLAY_MOTION));
                int lDisplayEmbedded = cursor.getInt(cursor.getColumnIndex(SettingTable.DISPLAY_EMBEDDED));
                int lDisplayMessage = cursor.getInt(cursor.getColumnIndex(SettingTable.DISPLAY_MESSAGE));
                int lDisplayHighlight = cursor.getInt(cursor.getColumnIndex(SettingTable.DISPLAY_HIGHLIGHT));
                int lDisplayFlip = cursor.getInt(cursor.getColumnIndex(SettingTable.DISPLAY_FLIP));
                lSettingModel = new SettingModel(lBbookId, lDisplaySticky, lDisplayLink,
                        lDisplayMotion, lDisplayEmbedded, lDisplayMessage,
                        lDisplayHighlight, lDisplayFlip);
                cursor.moveToNext();
                if (cursor.isAfterLast()) {
                    break;
                }

            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return lSettingModel;
    }

    /**
     * Returns true whenever execSQL does not throw. The statement has no WHERE clause, so it sets
     * the seven flags on every row of the table, and the model's book id is not used.
     */
    public boolean updateSetting(SettingModel pSettingModel) {

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // The seven values fill the %d slots in column order: sticky, link, motion, embedded,
        // message, highlight, flip.
        String updateQuery = String.format(SettingTable.UPDATE_SETTING, pSettingModel.getDisplayStickyValue(),
                pSettingModel.getmDisplayLinkValue(), pSettingModel.getmDisplayMotionValue(),
                pSettingModel.getmDisplayEmbeddedValue(), pSettingModel.getmDisplayMessageValue(),
                pSettingModel.getmDisplayHighlightValue(), pSettingModel.getmDisplayFlipValue());
        db.execSQL(updateQuery);
        return true;
    }

    /**
     * Adds a new row with no uniqueness check, since the table has no key, and returns false only
     * when insert reports -1.
     */
    public boolean insertSetting(SettingModel pSettingModel) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(SettingTable.BOOK_ID, pSettingModel.getBookId());
        values.put(SettingTable.DISPLAY_STICKY, pSettingModel.getDisplaySticky());
        values.put(SettingTable.DISPLAY_LINK, pSettingModel.getDisplayLink());
        values.put(SettingTable.DISPLAY_MOTION, pSettingModel.getDisplayMotion());
        values.put(SettingTable.DISPLAY_EMBEDDED, pSettingModel.getDisplayEmbedded());
        values.put(SettingTable.DISPLAY_MESSAGE, pSettingModel.getDisplayMessage());
        values.put(SettingTable.DISPLAY_HIGHLIGHT, pSettingModel.getDisplayHighlight());
        values.put(SettingTable.DISPLAY_FLIP, pSettingModel.getDisplayFlip());
        long result = db.insert(SettingTable.TABLE_NAME, null, values);
        if (result == -1)
            return false;
        else
            return true;
    }
}
