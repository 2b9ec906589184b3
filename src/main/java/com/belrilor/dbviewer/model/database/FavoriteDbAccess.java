/*
 * Manages bookmarked pages of books in the favorite table through the shared DatabaseHelper.
 * Favorites are listed by title and then page, added from a FavoriteEntity, removed singly by id
 * or all together for one book, and looked up by book id plus page number. Inserts leave
 * favorite_id to the table's AUTOINCREMENT.
 */
package com.belrilor.dbviewer.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrilor.dbviewer.model.entity.FavoriteEntity;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDbAccess {
    private DatabaseHelper mDbHelper;

    public FavoriteDbAccess() {
        mDbHelper = DatabaseHelper.getInstance();
    }

    public List<FavoriteEntity> getAllFavorite() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        List<FavoriteEntity> list = new ArrayList<>();
        String query = FavoriteTable.GET_ALL_FAVORITE;
        Cursor cursor = db.rawQuery(query, null);
        // An empty table gives an empty list, not null.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int favorite_id = cursor.getInt(cursor.getColumnIndex(FavoriteTable.FAVORITE_ID));
                String book_id = cursor.getString(cursor.getColumnIndex(FavoriteTable.BOOK_ID));
                String book_title = cursor.getString(cursor.getColumnIndex(FavoriteTable.BOOK_TITLE));
                String save_name = cursor.getString(cursor.getColumnIndex(FavoriteTable.SAVE_NAME));
                String create_date = cursor.getString(cursor.getColumnIndex(FavoriteTable.CREATE_DATE));
                int page_num = cursor.getInt(cursor.getColumnIndex(FavoriteTable.PAGE_NUM));
                String url = cursor.getString(cursor.getColumnIndex(FavoriteTable.URL));
                String page_name = cursor.getString(cursor.getColumnIndex(FavoriteTable.PAGE_NAME));

                FavoriteEntity favorite = new FavoriteEntity(favorite_id, book_id, book_title, save_name, create_date,
                        page_num, url, page_name);
                list.add(favorite);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    public boolean insertFavorite(FavoriteEntity favorite) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(FavoriteTable.BOOK_ID, favorite.getBookID());
        contentValues.put(FavoriteTable.BOOK_TITLE, favorite.getBookTitle());
        contentValues.put(FavoriteTable.SAVE_NAME, favorite.getSaveName());
        contentValues.put(FavoriteTable.CREATE_DATE, favorite.getCreateDate());
        contentValues.put(FavoriteTable.PAGE_NUM, favorite.getPageNum());
        contentValues.put(FavoriteTable.URL, favorite.getUrl());
        contentValues.put(FavoriteTable.PAGE_NAME, favorite.getPageName());
        // insertWithOnConflict returns -1 when the row is not written, which becomes false;
        // otherwise it returns the new row id.
        long i = db.insertWithOnConflict(FavoriteTable.TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        if (i != -1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean deleteFavorite(int favorite_id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Removes the single row with that id; a missing id deletes nothing.
        long i = db.delete(FavoriteTable.TABLE_NAME, FavoriteTable.FAVORITE_ID + "=" + favorite_id, null);
        if (i != -1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean deleteAllFavorites(String bookId) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // the book id is bound as an argument instead of being pasted into the SQL
        long i = db.delete(FavoriteTable.TABLE_NAME, FavoriteTable.BOOK_ID + " = ?", new String[]{String.valueOf(bookId)});
        if (i != -1) {
            return true;
        } else {
            return false;
        }
    }

    public FavoriteEntity getFavorite(String book_id, int page_num) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        FavoriteEntity favorite = null;
        String where = FavoriteTable.WHERE_CLAUSE_TO_GET_A_FAVORITE;
        String args[] = new String[]{book_id, String.valueOf(page_num)};
        // Null columns select every column, and the two placeholders take book_id then page_num
        // from args in that order.
        Cursor cursor = db.query(FavoriteTable.TABLE_NAME, null, where, args, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Only the first row is read when several favorites share the book and page.
            int favorite_id = cursor.getInt(cursor.getColumnIndex(FavoriteTable.FAVORITE_ID));
            String book_title = cursor.getString(cursor.getColumnIndex(FavoriteTable.BOOK_TITLE));
            String save_name = cursor.getString(cursor.getColumnIndex(FavoriteTable.SAVE_NAME));
            String create_date = cursor.getString(cursor.getColumnIndex(FavoriteTable.CREATE_DATE));
            String url = cursor.getString(cursor.getColumnIndex(FavoriteTable.URL));
            String page_name = cursor.getString(cursor.getColumnIndex(FavoriteTable.PAGE_NAME));
            // Book id and page number in the entity come from the arguments rather than from the
            // row.
            favorite = new FavoriteEntity(favorite_id, book_id, book_title, save_name, create_date, page_num, url, page_name);
        }
        if (cursor != null) {
            cursor.close();
        }

        return favorite;
    }
}
