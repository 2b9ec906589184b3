/*
 * Reads and changes the links between downloads and categories in t_download_category, through the
 * shared DatabaseHelper. The read methods turn every row, or only the rows of one category, into
 * DownloadCategoryEntity objects. The write methods insert or update with conflicts ignored, so a
 * change that would repeat an existing download-and-category pair is skipped instead of raising an
 * error.
 */
package com.belrilor.dbviewer.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrilor.dbviewer.model.entity.DownloadCategoryEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * DatabaseAccess for DownloadCategory.<br/>
 */
public class DownloadCategoryDbAccess {
    //region Fields
    private DatabaseHelper mDbHelper;
    //endregion

    //region Constructor
    public DownloadCategoryDbAccess() {
        mDbHelper = DatabaseHelper.getInstance();
    }
    //endregion

    //region Method

    /**
     * Get all record.
     *
     * @return List data
     */
    public List<DownloadCategoryEntity> getAllDownloadCategory() {
        // Returns an empty list, never null, when the table has no rows.
        List<DownloadCategoryEntity> downloadCategories = new ArrayList<>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM  t_download_category", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
                int downloadID = cursor.getInt(cursor.getColumnIndex("download_id"));
                downloadCategories.add(new DownloadCategoryEntity(downloadID, categoryId));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return downloadCategories;
    }

    /**
     * Get all records with the given categoryId.
     *
     * @return List data
     */
    public List<DownloadCategoryEntity> getAllDownloadCategoryWith(int categoryId) {
        List<DownloadCategoryEntity> downloadCategories = new ArrayList<>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // The int id goes straight into the SQL; a category with no links gives an empty list.
        String sql = "SELECT * FROM  t_download_category"
                + " WHERE category_id = " + categoryId;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int catId = cursor.getInt(cursor.getColumnIndex("category_id"));
                int downloadID = cursor.getInt(cursor.getColumnIndex("download_id"));
                downloadCategories.add(new DownloadCategoryEntity(downloadID, catId));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return downloadCategories;
    }

    /**
     * Method insert row.
     *
     * @param itemId Value insert
     * @param catId Value insert
     * @return Boolean result.
     */
    public boolean insertDownloadCategory(int itemId, int catId){
        ContentValues values = new ContentValues();
        values.put("download_id", itemId);
        values.put("category_id", catId);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // CONFLICT_IGNORE skips a pair that already exists, so a duplicate returns false instead
        // of throwing.
        long result = db.insertWithOnConflict(" t_download_category", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return result != -1;
    }

    /**
     * Method update row with key.
     *
     * @param itemId Condition
     * @param catId Change set
     * @return Boolean result.
     */
    public boolean updateDownloadCategory(int itemId, int catId){
        ContentValues values = new ContentValues();
        values.put("download_id", itemId);
        values.put("category_id", catId);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Sets catId on every row of this download, and rows that would then clash with an
        // existing pair are skipped. For example, with rows (7,1) and (7,2) and catId 3, one row
        // becomes (7,3) and the other stays as it was. The call returns a row count, so the result
        // is true even when nothing matched.
        long result = db.updateWithOnConflict(" t_download_category", values, "download_id = " + itemId , null, SQLiteDatabase.CONFLICT_IGNORE);
        return result != -1;
    }

    /**
     * Method update all row have categoryID.
     * @param catId CategoryId
     * @param newCatId New categoryId
     * @return Boolean result.
     */
    public boolean updateAllDownloadsCategory(int catId, int newCatId){
        ContentValues values = new ContentValues();
        values.put("category_id", newCatId);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Moves every link from catId to newCatId. A download already linked to newCatId keeps its
        // catId row, because moving it would clash and is ignored. For example, rows (4,1), (5,1)
        // and (5,2) with catId 1 and newCatId 2 become (4,2), (5,1) and (5,2).
        long result = db.updateWithOnConflict(" t_download_category", values, "category_id = " + catId , null, SQLiteDatabase.CONFLICT_IGNORE);
        return result != -1;
    }
    //endregion
}
