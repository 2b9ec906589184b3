/*
 * Reads and writes rows of the memo table through the shared DatabaseHelper. Each method takes a
 * database from the helper on demand and binds values or builds a WHERE clause. It returns model
 * objects, a success flag or the row count SQLite reports.
 */
package com.belrilor.dbviewer.sdk.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrilor.dbviewer.sdk.model.MemoModel;

import java.util.ArrayList;
import java.util.List;

public class MemoDbAccess {
    private DatabaseHelper mDbHelper;

    public MemoDbAccess(Context context) {
        mDbHelper = DatabaseHelper.getConnection(context);
    }

    /**
     * Returns every memo of one book as MemoModel objects, in the order SQLite yields them, or an
     * empty list when none match. Each entry carries the id, page number and date as well as the
     * path.
     */
    public List<MemoModel> getFilePath(String bookId) {
        List<MemoModel> lMemoModel = new ArrayList<MemoModel>();
        String selectQuery = "SELECT * FROM " + MemoTable.TABLE_NAME + " WHERE " + MemoTable.BOOK_ID + " = ?";
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // The id is bound as a parameter; String.valueOf turns a null bookId into the text "null".
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(bookId) });
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int lMemoID = cursor.getInt(cursor.getColumnIndex(MemoTable.MEMO_ID));;
                String lBookID = cursor.getString(cursor.getColumnIndex(MemoTable.BOOK_ID));;
                String lFilePath = cursor.getString(cursor.getColumnIndex(MemoTable.FILE_PATH));;
                int lPageNumber = cursor.getInt(cursor.getColumnIndex(MemoTable.PAGE_NUMBER));;
                String lCreateDate = cursor.getString(cursor.getColumnIndex(MemoTable.CREATE_DATE));;
                MemoModel memoModel = new MemoModel(lMemoID, lBookID, lFilePath, lPageNumber, lCreateDate);
                lMemoModel.add(memoModel);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return lMemoModel;
    }

    /**
     * Returns false when SQLite reports -1. With CONFLICT_IGNORE this includes a row with the same
     * memo_id already existing, which is then left untouched.
     */
    public boolean insertMemo(MemoModel pMemoModel) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(MemoTable.MEMO_ID, pMemoModel.getMemoId());
        values.put(MemoTable.BOOK_ID, pMemoModel.getBookId());
        values.put(MemoTable.FILE_PATH, pMemoModel.getFilePath());
        values.put(MemoTable.PAGE_NUMBER, pMemoModel.getPageNumber());
        values.put(MemoTable.CREATE_DATE, pMemoModel.getCreateDate());
        long result = db.insertWithOnConflict(MemoTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (result == -1) {
            return false;
        }
        return true;
    }

    /**
     * Changes only file_path of the row whose memo_id matches, and returns the number of rows
     * changed, 0 when the id is absent.
     */
    public int updatePathMemo(MemoModel pModel) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MemoTable.FILE_PATH, pModel.getFilePath());
        int result = db.update(MemoTable.TABLE_NAME, values,
                MemoTable.MEMO_ID + " = ?",
                new String[] { String.valueOf(pModel.getMemoId()) });
        return result;

    }

    /**
     * Deletes by the model's book id, so every memo of that book is removed, not just this one;
     * returns the count removed.
     */
    public int deleteMemo(MemoModel pMemeModel) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        return db.delete(MemoTable.TABLE_NAME, MemoTable.BOOK_ID + " = ?",
                new String[] { String.valueOf(pMemeModel.getBookId()) });
    }

    // The argument is used as the whole WHERE clause.
    public int deleteMemo(String pBookID) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String whereClause = pBookID;
        // A null argument leaves the clause empty, and SQLite then deletes every memo row.
        return db.delete(MemoTable.TABLE_NAME, whereClause, null);
    }

    /**
     * Returns the largest memo_id, or 0 on an empty table, since MAX over no rows yields NULL and
     * getInt reads NULL as 0. For ids 3, 7 and 12 the single result row gives 12.
     */
    public int getIdMax() {
        int lResult = 0;
        String sql = "SELECT MAX(" + MemoTable.MEMO_ID + ") AS max_id FROM " + MemoTable.TABLE_NAME;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                lResult = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lResult;
    }
}
