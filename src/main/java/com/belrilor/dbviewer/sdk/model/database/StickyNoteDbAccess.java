/*
 * Stores and loads sticky notes in the sticky-note table through the shared DatabaseHelper. Every
 * read reuses one SELECT template whose WHERE clause the caller supplies, so results come back
 * sorted by page number ascending. Reads map each row's columns onto a StickyNoteModel. Writes
 * copy a model's fields into ContentValues and return the row id or row count that SQLite reports.
 */
package com.belrilor.dbviewer.sdk.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrilor.dbviewer.sdk.model.StickyNoteModel;
import com.belrilor.dbviewer.sdk.utils.Constant;

import java.util.ArrayList;
import java.util.List;

public class StickyNoteDbAccess {
    private DatabaseHelper mDbHelper;
    private Constant stickyConst;
    public StickyNoteDbAccess(Context pContext) {
        mDbHelper = DatabaseHelper.getConnection(pContext);
    }

    /**
     * Returns all notes of one book, narrowed to one color unless the all-colors constant is
     * given, sorted by page. With color 3 the clause becomes "book_id = ? AND sticky_color = 3",
     * and the query reads "SELECT * FROM t_sticky_note WHERE book_id = ? AND sticky_color = 3
     * ORDER BY page_number ASC".
     */
    public List<StickyNoteModel> getAllStickyNotes(String pBookId, int lColor) {
        List<StickyNoteModel> lStickyNoteModel = new ArrayList<>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // The book id stays a placeholder and is bound in rawQuery, while the int color is written
        // straight into the text.
        String lBookId = "book_id = ?";
        String lJoinStr = lBookId;
        // A color of -1 means no color filter
        if(lColor != Constant.STICKY_COLOR_ALL)
        {
            String lColorId = "sticky_color = " + lColor;
            lJoinStr = lJoinStr + " AND " + lColorId;
        }
        String selectQuery = String.format(StickyNoteTable.GET_ALL_STICKY_NOTES,lJoinStr);
        // The one bind argument matches the single ? in either form of the clause.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(pBookId)});
        // moveToFirst is false on an empty result, so an empty list is returned.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int lStickyId = cursor.getInt(cursor.getColumnIndex(StickyNoteTable.ID));
                int lPageNumber = cursor.getInt(cursor.getColumnIndex(StickyNoteTable.PAGE_NUMBER));
                String lStickyContent = cursor.getString(cursor.getColumnIndex(StickyNoteTable.STICKY_CONTENT));
                int lStickyColor = cursor.getInt(cursor.getColumnIndex(StickyNoteTable.STICKY_COLOR));
                String lCreateDate = cursor.getString(cursor.getColumnIndex(StickyNoteTable.CREATE_DATE));
                float lOriginX = cursor.getFloat(cursor.getColumnIndex(StickyNoteTable.ORIGIN_X));
                float lOriginY = cursor.getFloat(cursor.getColumnIndex(StickyNoteTable.ORIGIN_Y));
                int lSizeWidth = cursor.getInt(cursor.getColumnIndex(StickyNoteTable.SIZE_WIDTH));
                int lSizeHeight = cursor.getInt(cursor.getColumnIndex(StickyNoteTable.SIZE_HEIGHT));
                // The caller's book id goes into the model instead of the column value; they match
                // because the query filtered on it.
                StickyNoteModel model = new StickyNoteModel(lStickyId, pBookId, lPageNumber, lStickyColor, lOriginX, lOriginY, lSizeWidth, lSizeHeight, lCreateDate, lStickyContent);
                lStickyNoteModel.add(model);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return lStickyNoteModel;
    }
    /**
     * Writes the model's sticky id explicitly. Because sticky_id is the INTEGER PRIMARY KEY, an id
     * already present makes CONFLICT_IGNORE skip the insert and return -1. Otherwise it returns
     * the new rowid, which is the stored sticky_id.
     */
    public long insertStickyNote(StickyNoteModel pStickyNoteModel) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(StickyNoteTable.ID, pStickyNoteModel.getStickyId());
        values.put(StickyNoteTable.PAGE_NUMBER, pStickyNoteModel.getPageNumber());
        values.put(StickyNoteTable.STICKY_CONTENT, pStickyNoteModel.getStickyContent());
        values.put(StickyNoteTable.STICKY_COLOR, pStickyNoteModel.getStickyColor());
        values.put(StickyNoteTable.CREATE_DATE, pStickyNoteModel.getCreateDate());
        values.put(StickyNoteTable.BOOK_ID, pStickyNoteModel.getBookId());
        values.put(StickyNoteTable.ORIGIN_X, pStickyNoteModel.getOriginX());
        values.put(StickyNoteTable.ORIGIN_Y, pStickyNoteModel.getOriginY());
        values.put(StickyNoteTable.SIZE_WIDTH, pStickyNoteModel.getSizeWidth());
        values.put(StickyNoteTable.SIZE_HEIGHT, pStickyNoteModel.getSizeHeight());
        long result = db.insertWithOnConflict(StickyNoteTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return result;
    }

    /**
     * Rewrites every column except the id for the row with the model's sticky id, including book
     * id and create date, and returns the rows changed, 0 when the id is absent.
     */
    public int updateStickyNote(StickyNoteModel pStickyNoteModel) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(StickyNoteTable.PAGE_NUMBER, pStickyNoteModel.getPageNumber());
        values.put(StickyNoteTable.STICKY_CONTENT, pStickyNoteModel.getStickyContent());
        values.put(StickyNoteTable.STICKY_COLOR, pStickyNoteModel.getStickyColor());
        values.put(StickyNoteTable.CREATE_DATE, pStickyNoteModel.getCreateDate());
        values.put(StickyNoteTable.BOOK_ID, pStickyNoteModel.getBookId());
        values.put(StickyNoteTable.ORIGIN_X, pStickyNoteModel.getOriginX());
        values.put(StickyNoteTable.ORIGIN_Y, pStickyNoteModel.getOriginY());
        values.put(StickyNoteTable.SIZE_WIDTH, pStickyNoteModel.getSizeWidth());
        values.put(StickyNoteTable.SIZE_HEIGHT, pStickyNoteModel.getSizeHeight());
        int result = db.update(StickyNoteTable.TABLE_NAME, values, StickyNoteTable.ID + " = ?",
                new String[]{String.valueOf(pStickyNoteModel.getStickyId())});
        return  result;
    }

    /**
     * Removes the note whose primary key equals the model's id and returns 1 or 0; the int id is
     * concatenated into the clause rather than bound.
     */
    public int deleteStickyNote(StickyNoteModel pStickyNoteModel)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String whereClause = StickyNoteTable.ID + " = " + pStickyNoteModel.getStickyId();
        return db.delete(StickyNoteTable.TABLE_NAME, whereClause, null);
    }

    /**
     * Loads one note by id, or returns null when none matches. Unlike the list readers, it reads
     * the book id from the row, and the loop sees at most one row because sticky_id is the primary
     * key.
     */
    public StickyNoteModel getStickyNotes(int pStickyNoteId)
    {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Id 42 gives "SELECT * FROM t_sticky_note WHERE sticky_id = 42 ORDER BY page_number ASC",
        // and rawQuery gets no bind arguments since the clause has no ?.
        String lquery = StickyNoteTable.ID + " = " + pStickyNoteId;
        String selectQuery = String.format(StickyNoteTable.GET_ALL_STICKY_NOTES, lquery);
        Cursor cursor = db.rawQuery(selectQuery, null);
        StickyNoteModel model = null;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int lStickyId = cursor.getInt(cursor.getColumnIndex(StickyNoteTable.ID));
                int lPageNumber = cursor.getInt(cursor.getColumnIndex(StickyNoteTable.PAGE_NUMBER));
                String lStickyContent = cursor.getString(cursor.getColumnIndex(StickyNoteTable.STICKY_CONTENT));
                int lStickyColor = cursor.getInt(cursor.getColumnIndex(StickyNoteTable.STICKY_COLOR));
                String lCreateDate = cursor.getString(cursor.getColumnIndex(StickyNoteTable.CREATE_DATE));
                String lBookID = cursor.getString(cursor.getColumnIndex(StickyNoteTable.BOOK_ID));
                float lOriginX = cursor.getFloat(cursor.getColumnIndex(StickyNoteTable.ORIGIN_X));
                float lOriginY = cursor.getFloat(cursor.getColumnIndex(StickyNoteTable.ORIGIN_Y));
                int lSizeWidth = cursor.getInt(cursor.getColumnIndex(StickyNoteTable.SIZE_WIDTH));
                int lSizeHeight = cursor.getInt(cursor.getColumnIndex(StickyNoteTable.SIZE_HEIGHT));
                model = new StickyNoteModel(lStickyId,lBookID, lPageNumber, lStickyColor, lOriginX, lOriginY, lSizeWidth, lSizeHeight, lCreateDate, lStickyContent);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return model;
    }

    /**
     * Takes no page number: it returns every note of the book sorted by page, the same rows
     * getAllStickyNotes gives when no color filter applies.
     */
    public List<StickyNoteModel> getStickyNotesOnPage(String pBookId) {
        List<StickyNoteModel> lStickyNoteModel = new ArrayList<StickyNoteModel>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String lBookId = "book_id = ?";
        String selectQuery = String.format(StickyNoteTable.GET_ALL_STICKY_NOTES, lBookId);
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(pBookId)});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int lStickyId = cursor.getInt(cursor.getColumnIndex(StickyNoteTable.ID));
                int lPageNumber = cursor.getInt(cursor.getColumnIndex(StickyNoteTable.PAGE_NUMBER));
                String lStickyContent = cursor.getString(cursor.getColumnIndex(StickyNoteTable.STICKY_CONTENT));
                int lStickyColor = cursor.getInt(cursor.getColumnIndex(StickyNoteTable.STICKY_COLOR));
                String lCreateDate = cursor.getString(cursor.getColumnIndex(StickyNoteTable.CREATE_DATE));
                float lOriginX = cursor.getFloat(cursor.getColumnIndex(StickyNoteTable.ORIGIN_X));
                float lOriginY = cursor.getFloat(cursor.getColumnIndex(StickyNoteTable.ORIGIN_Y));
                int lSizeWidth = cursor.getInt(cursor.getColumnIndex(StickyNoteTable.SIZE_WIDTH));
                int lSizeHeight = cursor.getInt(cursor.getColumnIndex(StickyNoteTable.SIZE_HEIGHT));
                StickyNoteModel model = new StickyNoteModel(lStickyId,pBookId, lPageNumber, lStickyColor, lOriginX, lOriginY, lSizeWidth, lSizeHeight, lCreateDate, lStickyContent);
                lStickyNoteModel.add(model);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return lStickyNoteModel;
    }
}
