/*
 * Reads and writes rows of the download queue table through the shared DatabaseHelper singleton,
 * turning rows into DownloadEntity objects and back. getDownloadQueue returns every row ordered by
 * sort number. insert writes a ContentValues row and rebuilds the entity from those same values
 * instead of reading the row back. The update methods compare the entity's field with the new
 * value, change the entity in memory, then write only that column for the row with the entity's
 * download id, so the object and the row stay in step. Flags are stored as 1 or 0.
 */
package com.belrilor.dbviewer.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrilor.dbviewer.model.entity.DownloadEntity;

import java.util.ArrayList;
import java.util.List;

public class DownloadDbAccess {

    /**
     * Set once in the constructor; each method asks it for a readable or writable database on
     * every call.
     */
    private DatabaseHelper mDbHelper;

    public DownloadDbAccess() {
        mDbHelper = DatabaseHelper.getInstance();
    }

    public List<DownloadEntity> getDownloadQueue() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(DownloadDbTable.GET_ALL_DOWNLOAD, null);
        List<DownloadEntity> list = new ArrayList<>();
        // moveToFirst is false on an empty result, so an empty queue yields an empty list, never
        // null.
        if (cursor != null && cursor.moveToFirst()) {
            DownloadEntity download;
            do {
                download = convert(cursor);
                list.add(download);
            } while (cursor.moveToNext());
        }
        // The cursor is closed on both the empty and the filled path, after every row has been
        // copied into entities.
        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * The returned entity comes from contentValues, not from the stored row, so the caller's
     * values must hold every key that convert(ContentValues) reads.
     */
    public DownloadEntity insert(ContentValues contentValues){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        db.insert(DownloadDbTable.TABLE_NAME, null, contentValues);

        return convert(contentValues);
    }

    /**
     * Deletes the queue row whose download_id equals the id; if no row matches, nothing is deleted
     * and no error is raised.
     */
    public void remove(int downloadId){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete(DownloadDbTable.TABLE_NAME, DownloadDbTable.DOWNLOAD_ID + " = " + downloadId , null);
    }

    public void updateSortNumber(DownloadEntity download, int newSortNumber){
        int currentSortNumber = download.getmSortNumber();
        // An unchanged value causes no write at all; otherwise the entity is changed before the
        // database, so the caller's object already holds the new number.
        if(currentSortNumber != newSortNumber){
            download.setmSortNumber(newSortNumber);
            ContentValues cv = new ContentValues();
            cv.put(DownloadDbTable.SORT_NUMBER, newSortNumber);

            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.update(DownloadDbTable.TABLE_NAME, cv,
                    DownloadDbTable.DOWNLOAD_ID + " = " + download.getmDownloadId(), null);
        }
    }

    /**
     * Follows the same compare, set, then write-one-column pattern as updateSortNumber, here for
     * the file path column.
     */
    public void updateFilePath(DownloadEntity download,String newFilePath){
        String currentFilePath = download.getmFilePath();
        if(currentFilePath != newFilePath){
            download.setmFilePath(newFilePath);
            ContentValues cv = new ContentValues();
            cv.put(DownloadDbTable.FILE_PATH, newFilePath);

            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.update(DownloadDbTable.TABLE_NAME, cv,
                    DownloadDbTable.DOWNLOAD_ID + " = " + download.getmDownloadId(), null);
        }
    }

    /**
     * Each flag is checked and written on its own, so one call issues zero, one or two UPDATEs;
     * e.g. an entity with isDownloaded false and isStopped true, called with (true, true), writes
     * only is_downloaded = 1.
     */
    public void updateDownloadStatus(DownloadEntity download, boolean isDownloaded, boolean isStopped){
        if(download.ismIsDownloaded() != isDownloaded) {
            download.setmIsDownloaded(isDownloaded);
            ContentValues cv = new ContentValues();
            cv.put(DownloadDbTable.IS_DOWNLOADED, isDownloaded ? 1 : 0);

            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.update(DownloadDbTable.TABLE_NAME, cv,
                    DownloadDbTable.DOWNLOAD_ID + " = " + download.getmDownloadId(), null);
        }

        if(download.ismIsStopped() != isStopped){
            download.setmIsStopped(isStopped);
            ContentValues cv = new ContentValues();
            cv.put(DownloadDbTable.IS_STOPPED, isStopped ? 1 : 0);

            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.update(DownloadDbTable.TABLE_NAME, cv,
                    DownloadDbTable.DOWNLOAD_ID + " = " + download.getmDownloadId(), null);
        }
    }

    /**
     * Maps the cursor's current row by column name; any stored flag value other than 1, including
     * 0, reads as false.
     */
    private DownloadEntity convert(Cursor cursor) {
        int downloadId = cursor.getInt(cursor.getColumnIndex(DownloadDbTable.DOWNLOAD_ID));
        int bookId = cursor.getInt(cursor.getColumnIndex(DownloadDbTable.BOOK_ID));
        String downloadUrl = cursor.getString(cursor.getColumnIndex(DownloadDbTable.DOWNLOAD_URL));
        String filePath = cursor.getString(cursor.getColumnIndex(DownloadDbTable.FILE_PATH));
        int sortNumber = cursor.getInt(cursor.getColumnIndex(DownloadDbTable.SORT_NUMBER));
        boolean isDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadDbTable.IS_DOWNLOADED)) == 1 ? true : false;
        boolean isStopped = cursor.getInt(cursor.getColumnIndex(DownloadDbTable.IS_STOPPED)) == 1 ? true : false;

        DownloadEntity download = new DownloadEntity(downloadId, bookId, downloadUrl, filePath, sortNumber, isDownloaded, isStopped);

        return download;
    }

    /**
     * Every integer key must be present, because getAsInteger returns null for a missing key and
     * unboxing that into an int throws NullPointerException.
     */
    private DownloadEntity convert(ContentValues contentValues){
        int downloadId = contentValues.getAsInteger(DownloadDbTable.DOWNLOAD_ID);
        int bookId = contentValues.getAsInteger(DownloadDbTable.BOOK_ID);
        String downloadUrl = contentValues.getAsString(DownloadDbTable.DOWNLOAD_URL);
        String filePath = contentValues.getAsString(DownloadDbTable.FILE_PATH);
        int sortNumber = contentValues.getAsInteger(DownloadDbTable.SORT_NUMBER);
        boolean isDownloaded = contentValues.getAsInteger(DownloadDbTable.IS_DOWNLOADED) == 1 ? true : false;
        boolean isStopped = contentValues.getAsInteger(DownloadDbTable.IS_STOPPED) == 1 ? true : false;

        DownloadEntity download = new DownloadEntity(downloadId, bookId, downloadUrl, filePath, sortNumber, isDownloaded, isStopped);

        return download;
    }

}
