/*
 * Stores and looks up downloadable book items in the item table through the shared DatabaseHelper,
 * mapping rows to DownloadItemEntity objects. On insert the file name is derived from the url's
 * last path segment and upper-cased, so an item can later be found either by url or by file name.
 * Lists come back for all items or for one category, both ordered by sort number; the category
 * list joins through the download-category link table. Single lookups return null when nothing
 * matches, and status, sort number and deletion are changed by item id.
 */
package com.belrilor.dbviewer.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrilor.dbviewer.model.entity.DownloadItemEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadItemDbAccess {
    /**
     * Taken from the singleton once; every method asks it for a database on each call.
     */
    private DatabaseHelper mHelper;

    public DownloadItemDbAccess() {
        mHelper = DatabaseHelper.getInstance();
    }

    //add Download Book
    public boolean insertItem(DownloadItemEntity item) {
        // item_id is never put, so the table's AUTOINCREMENT assigns it; the book id column
        // receives the item's unique key.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DownloadItemTable.COL_BOOK_ID, item.getUniqueKey());
        values.put(DownloadItemTable.COL_BOOK_TITLE, item.getBookTitle());
        values.put(DownloadItemTable.COL_ITEM_STATUS, item.getStatus());
        values.put(DownloadItemTable.COL_ITEM_TYPE, item.getType());
        values.put(DownloadItemTable.COL_SORT_NO, item.getmSortNo());
        values.put(DownloadItemTable.COL_ITEM_URL, item.getUrl());
        // Keeps only the text after the last path separator, upper-cased; e.g. a url ending in
        // /files/ch01.mp3 stores CH01.MP3, which getDownloadFollowNameFile later matches.
        values.put(DownloadItemTable.COL_ITEM_NAME_FILE, new File(item.getUrl()).getName().toUpperCase());
        // With CONFLICT_IGNORE a failed or ignored insert returns -1 instead of throwing, and that
        // is reported as false.
        long i = db.insertWithOnConflict(DownloadItemTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (i != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when no row has this url; if several rows share it, each loop pass overwrites
     * the result, so the last row read wins.
     */
    public DownloadItemEntity getDownloadFollowURL(String filename) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        DownloadItemEntity download = null;
        // the url is bound as an argument instead of being pasted into the SQL
        String query = "SELECT * FROM " + DownloadItemTable.TABLE_NAME + " WHERE " + DownloadItemTable.COL_ITEM_URL + " = ?";
        // String.valueOf turns a null argument into the text "null", so the binding never receives
        // null.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(filename)});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int item_id = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_ID));
                String book_id = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_BOOK_ID));
                String book_title = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_BOOK_TITLE));
                int item_status = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_STATUS));
                int item_type = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_TYPE));
                int item_no = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_SORT_NO));
                String itemNameFile = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_NAME_FILE));
                // The entity's url is the argument itself; the row's url column is not read here.
                download = new DownloadItemEntity(item_id, book_id, book_title, item_status, item_type, item_no, filename, itemNameFile);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return download;
    }

    /**
     * A null filename throws from toUpperCase before any query runs; as in the url lookup, the
     * last matching row wins.
     */
    public DownloadItemEntity getDownloadFollowNameFile(String filename) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        DownloadItemEntity download = null;
        // file names are stored upper-cased, so the lookup is upper-cased too
        String query = "SELECT * FROM " + DownloadItemTable.TABLE_NAME + " WHERE " + DownloadItemTable.COL_ITEM_NAME_FILE + " = ?";
        Cursor cursor = db.rawQuery(query, new String[]{filename.toUpperCase()});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int item_id = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_ID));
                String book_id = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_BOOK_ID));
                String book_title = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_BOOK_TITLE));
                int item_status = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_STATUS));
                int item_type = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_TYPE));
                int item_no = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_SORT_NO));
                String itemUrl = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_URL));
                // The entity carries the argument exactly as passed, not the upper-cased name
                // stored in the row.
                download = new DownloadItemEntity(item_id, book_id, book_title, item_status, item_type, item_no, itemUrl, filename);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return download;
    }

    //GetListDownloading
    public List<DownloadItemEntity> getAllDownloadItem() {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        List<DownloadItemEntity> list = new ArrayList<>();
        // All rows by ascending sort_no; an empty table gives an empty list.
        Cursor cursor = db.rawQuery(DownloadItemTable.GET_ALL_RECORD, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Columns are found by name on each row, so the query's column order does not
                // matter.
                int item_id = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_ID));
                String book_id = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_BOOK_ID));
                String book_title = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_BOOK_TITLE));
                int item_status = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_STATUS));
                int item_type = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_TYPE));
                int item_no = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_SORT_NO));
                String itemUrl = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_URL));
                String itemNameFile = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_NAME_FILE));
                DownloadItemEntity download = new DownloadItemEntity(item_id, book_id, book_title, item_status, item_type, item_no, itemUrl, itemNameFile);
                list.add(download);
            } while (cursor.moveToNext());

        }
        if (cursor != null) cursor.close();

        return list;
    }

    //get download item by category
    public List<DownloadItemEntity> getDownloadItemFollowCategory(int category_id) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        List<DownloadItemEntity> list = new ArrayList<>();

        // String.format puts the id into the join's %d, so only items linked to that category come
        // back, in sort_no order; the link table's composite key keeps each item to one row per
        // category.
        String query = String.format(DownloadItemTable.GET_RECORD_FOLLOW_CATEGORY, category_id);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int item_id = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_ID));
                String book_id = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_BOOK_ID));
                String book_title = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_BOOK_TITLE));
                int item_status = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_STATUS));
                int item_type = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_TYPE));
                int item_no = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_SORT_NO));
                String itemUrl = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_URL));
                String itemNameFile = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_NAME_FILE));
                DownloadItemEntity download = new DownloadItemEntity(item_id, book_id, book_title, item_status, item_type, item_no, itemUrl, itemNameFile);
                list.add(download);
            } while (cursor.moveToNext());

        }
        if (cursor != null) cursor.close();

        return list;
    }

    public void deleteBook(DownloadItemEntity download) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Removes the row with the entity's item id; other items with the same book id stay.
        db.delete(DownloadItemTable.TABLE_NAME, DownloadItemTable.COL_ID + " = " + download.getId(), null);
    }

    //getListBook DownloadStatus
    public List<DownloadItemEntity> getDownloadItemStatus(int status) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        List<DownloadItemEntity> list = new ArrayList<>();
        // The query has no ORDER BY, so rows come back in whatever order SQLite returns them.
        String query = String.format(DownloadItemTable.GET_ITEM_DOWNLOAD_STATUS, status);
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                int item_id = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_ID));
                String book_id = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_BOOK_ID));
                String book_title = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_BOOK_TITLE));
                int item_type = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_TYPE));
                int item_no = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_SORT_NO));
                String itemUrl = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_URL));
                String itemNameFile = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_NAME_FILE));
                // The status column is not read back; each entity gets the requested status, which
                // equals the stored one because the WHERE matched on it.
                DownloadItemEntity download = new DownloadItemEntity(item_id, book_id, book_title, status, item_type, item_no, itemUrl, itemNameFile);
                list.add(download);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        return list;
    }

    public DownloadItemEntity getDownloadItemFollowID(int id) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        DownloadItemEntity downloadEntity = null;
        String query = String.format(DownloadItemTable.GET_ITEM_DOWNLOAD_ID, id);
        Cursor cursor = db.rawQuery(query, null);

        // item_id is the primary key, so at most one row matches and only the first is read; the
        // entity's id is the argument.
        if (cursor != null && cursor.moveToFirst()) {
            String book_id = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_BOOK_ID));
            String book_title = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_BOOK_TITLE));
            int item_status = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_STATUS));
            int item_type = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_TYPE));
            int item_no = cursor.getInt(cursor.getColumnIndex(DownloadItemTable.COL_SORT_NO));
            String itemUrl = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_URL));
            String itemNameFile = cursor.getString(cursor.getColumnIndex(DownloadItemTable.COL_ITEM_NAME_FILE));
            downloadEntity = new DownloadItemEntity(id, book_id, book_title, item_status, item_type, item_no, itemUrl, itemNameFile);
        }
        if (cursor != null) cursor.close();

        return downloadEntity;
    }

    //UpdateDwonloadBook
    public boolean updateDownloadItem(int item_id, int status) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // Status fills the first %d and item id the second, matching the order in
        // UPDATE_STATUS_DOWNLOAD; true is returned whether or not a row matched.
        String query = String.format(DownloadItemTable.UPDATE_STATUS_DOWNLOAD, status, item_id);
        db.execSQL(query);
        return true;
    }

    //DeleteDownloadBook
    public boolean deleteDownload(int item_id) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // Same effect as deleteBook, but by id; true is returned whether or not the row existed.
        String query = String.format(DownloadItemTable.DELETE_DOWNLOAD, item_id);
        db.execSQL(query);
        return true;
    }

    //get max item_id
    public int getIdMax() {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        int id = 0;
        // An aggregate without GROUP BY always yields exactly one row, so the loop runs once and
        // returns the highest item_id present.
        Cursor cursor = db.rawQuery("SELECT MAX(item_id) AS max_id FROM " + DownloadItemTable.TABLE_NAME, null);
        if (cursor.moveToFirst()) {
            do {
                id = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return id;
    }

    public void updateSortNumber(int itemId, int sortNumber) {
        // There is no entity to compare against, so the UPDATE is always issued, even when the
        // number is unchanged.
        SQLiteDatabase db = mHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DownloadItemTable.COL_SORT_NO, sortNumber);
        db.update(DownloadItemTable.TABLE_NAME, values,
                DownloadItemTable.COL_ID + " = " + itemId, null);
    }
}
