package com.belrilor.dbviewer.sdk.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrilor.dbviewer.sdk.model.ClippingModel;

import java.util.ArrayList;
import java.util.List;

/**
 * クラス名 : ClippingDbAccess
 * 機　　　能 : SQLite t_clippingのデータアクセスクラス
 */
public class ClippingDbAccess {
    /**
     * Set once in the constructor and used by every method to reach the database.
     */
    private DatabaseHelper mDbHelper;

    /**
     * コンストラクター
     *
     * @param context : Context
     */
    public ClippingDbAccess(Context context) {
        mDbHelper = DatabaseHelper.getConnection(context);
    }

    /**
     * クリッピング書籍リスト取得（ページ）
     *
     * @param bookId    : String - 書籍ID
     * @return : List<ClippingModel>
     */
    public List<ClippingModel> getAllClipping(String bookId) {
        // Stays empty when the book has no clippings, so callers never get null.
        List<ClippingModel> list = new ArrayList<>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Rows come back in whatever order SQLite returns; there is no ORDER BY.
        Cursor cursor = db.rawQuery("SELECT * FROM " + ClippingTable.TABLE_NAME + " WHERE "+ ClippingTable.BOOK_ID +" = ?", new String[]{String.valueOf(bookId)});
        // moveToFirst is false for an empty result, which skips the loop.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // The indexes are looked up again for each row, and they are the same every time.
                int idxClipping = cursor.getColumnIndex(ClippingTable.ID);
                int idxBookId = cursor.getColumnIndex(ClippingTable.BOOK_ID);
                int idxPageName = cursor.getColumnIndex(ClippingTable.PAGE_NAME);
                int idxPageNumber = cursor.getColumnIndex(ClippingTable.PAGE_NUMBER);
                int idxFilePath = cursor.getColumnIndex(ClippingTable.FILE_PATH);
                int idxCreateDate = cursor.getColumnIndex(ClippingTable.CREATE_DATE);
                // clipping_id and page_number are read as integers to match their INTEGER columns;
                // the rest are read as text.
                ClippingModel clippingModel = new ClippingModel(cursor.getInt(idxClipping),
                        cursor.getString(idxBookId),
                        cursor.getString(idxPageName),
                        cursor.getInt(idxPageNumber),
                        cursor.getString(idxFilePath),
                        cursor.getString(idxCreateDate));
                list.add(clippingModel);
            } while (cursor.moveToNext());
        }
        // Closed on both the empty and the non-empty path.
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * クリッピング削除
     *
     * @param clippingId    : int - クリッピングID
     * @return true or false
     */
    public boolean deleteClipping(int clippingId) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // The integer id fills the %d in DELETE_CLIPPING, so 7 gives "DELETE FROM t_clipping WHERE
        // clipping_id = 7"; only an int can reach the SQL.
        db.execSQL(String.format(ClippingTable.DELETE_CLIPPING, clippingId));
        // execSQL reports no row count, so the result is true whenever no exception is thrown,
        // even when no row had that id.
        return true;
    }

    /**
     * クリッピング追加
     *
     * @param clippingModel    : ClippingModel - クリッピング
     * @return true or false
     */
    public boolean insertClipping(ClippingModel clippingModel){
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // No clipping_id is put, so AUTOINCREMENT assigns a new one.
        ContentValues values = new ContentValues();
        values.put(ClippingTable.BOOK_ID,clippingModel.getBookId());
        values.put(ClippingTable.PAGE_NAME,clippingModel.getPageName());
        values.put(ClippingTable.PAGE_NUMBER,clippingModel.getPageNumber());
        values.put(ClippingTable.FILE_PATH,clippingModel.getFilePath());
        values.put(ClippingTable.CREATE_DATE,clippingModel.getCreateDate());
        // With CONFLICT_IGNORE a constraint clash skips the row and returns -1, which gives false.
        return db.insertWithOnConflict(ClippingTable.TABLE_NAME,null,values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }
}
