/*
 * Reads and changes categories in t_category, each tagged with a type value taken from
 * CategoryTable. Most queries are CategoryTable templates filled by String.format with int
 * arguments; the listing methods skip any row whose id is -1, the root id. deleteCategory runs its
 * statements in one transaction and, for content categories, also moves one download item to the
 * end of t_download_item's sort order and re-points the category's links in t_download_category to
 * -1 before deleting the category row.
 */
package com.belrilor.dbviewer.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrilor.dbviewer.model.entity.CategoryEntity;

import java.util.ArrayList;
import java.util.List;

public class CategoryDbAccess {

    private DatabaseHelper mDbHelper;
    public CategoryDbAccess(){
        mDbHelper = DatabaseHelper.getInstance();
    }

    /**
     * Lists all categories of one type sorted by name; the type stored in each entity comes from
     * the argument rather than from the row.
     */
    public List<CategoryEntity> getAllCategory(int categoryType) {
        List<CategoryEntity> categoryEntityList = new ArrayList<>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(String.format(CategoryTable.GET_ALL_CATEGORY,categoryType), null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int catId = cursor.getInt(cursor.getColumnIndex(CategoryTable.CATEGORY_ID));
                    // -1 is CategoryTable.CATEGORY_ROOT_ID, so the root row is left out of the
                    // list.
                    if(catId != -1) {
                        String catName = cursor.getString(cursor.getColumnIndex(CategoryTable.CATEGORY_NAME));
                        int catParent = cursor.getInt(cursor.getColumnIndex(CategoryTable.CATEGORY_PARENT));
                        CategoryEntity catEntity = new CategoryEntity(catId, catName, catParent, categoryType);
                        categoryEntityList.add(catEntity);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return categoryEntityList;
    }

    /**
     * Get List ID con cua catiegory theo id
     */
    public List<CategoryEntity> getListCategoryChildId(int id, int categoryType) {
        List<CategoryEntity> categoryEntityList = new ArrayList<CategoryEntity>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String query = String.format(CategoryTable.GET_ALL_CATEGORY_CHILD_AND_TYPE, id, categoryType);
        final Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int catId = cursor.getInt(cursor.getColumnIndex(CategoryTable.CATEGORY_ID));
                    if(catId != -1) {
                        String catName = cursor.getString(cursor.getColumnIndex(CategoryTable.CATEGORY_NAME));
                        int catParent = cursor.getInt(cursor.getColumnIndex(CategoryTable.CATEGORY_PARENT));
                        CategoryEntity catEntity = new CategoryEntity(catId, catName, catParent, categoryType);
                        categoryEntityList.add(catEntity);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return categoryEntityList;
    }

    /**
     * category_id is not put, so SQLite assigns it as the INTEGER PRIMARY KEY and any id held by
     * the entity is not stored; returns false only when insert returns -1.
     */
    public boolean insertCategory(CategoryEntity category) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        final ContentValues values = new ContentValues();
        values.put(CategoryTable.CATEGORY_NAME, category.getCategoryName());
        values.put(CategoryTable.CATEGORY_PARENT, category.getCategoryParent());
        values.put(CategoryTable.CATEGORY_TYPE, category.getCategoryType());
        long result = db.insert(CategoryTable.TABLE_NAME, null, values);
        return result != -1;
    }



    /**
     * Does nothing for the root id (-1). Otherwise, inside one transaction: for content categories
     * it moves the first linked download item to the end of the sort order and re-points all of
     * the category's download links to -1, then deletes the category row. Every path returns true.
     */
    public boolean deleteCategory(int categoryId , int categoryType) {

        if (categoryId != CategoryTable.CATEGORY_ROOT_ID) {
            SQLiteDatabase database = mDbHelper.getReadableDatabase();
            database.beginTransaction();
            if(categoryType == CategoryTable.CATEGORY_TYPE_CONTENT) {

                int maxOrder ;
                // MAX without GROUP BY yields one row, whose value is NULL when t_download_item is
                // empty.
                Cursor cursor = database.rawQuery("select max(sort_no) as MaxOrder from t_download_item", null);
                if (cursor != null && cursor.moveToFirst()) {
                    maxOrder = cursor.getInt(0);
                } else {
                    // Integer.MIN_VALUE marks "no value found" for both lookups, and the check
                    // below tests for it.
                    maxOrder = Integer.MIN_VALUE;
                }
                if (cursor != null) cursor.close();

                int downloadId;
                // Only the first matching download_id is used, even if the category has several
                // links.
                cursor = database.rawQuery("select download_id from t_download_category where category_id = " + categoryId, null);
                if (cursor != null && cursor.moveToFirst()) {
                    downloadId = cursor.getInt(0);
                } else {
                    downloadId = Integer.MIN_VALUE;
                }
                if (cursor != null) cursor.close();

                // Example: maximum sort_no 9 and download id 4 set the item with item_id 4 to
                // sort_no 10, placing it last.
                if (downloadId != Integer.MIN_VALUE && maxOrder != Integer.MIN_VALUE)
                    database.execSQL(String.format(CategoryTable.UPDATE_COL_SORT_NO, maxOrder + 1, downloadId));

                // The category's links are moved to -1, the root id, instead of being deleted.
                database.execSQL(String.format(CategoryTable.UPDATE_DOWNLOAD_CATEGORY, -1, categoryId));
            }
            database.execSQL(String.format(CategoryTable.DELETE_CATEGORY, categoryId));
            // Marking success before endTransaction commits all the statements together; ending
            // without the mark would roll them back.
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return true;
    }

    /**
     * Changes only the parent of the category; both values are ints, so the formatted SQL holds
     * numbers only.
     */
    public boolean updateCategory(int categoryId, int catParent) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        db.execSQL(String.format(CategoryTable.UPDATE_CATEGORY_PARENT, catParent, categoryId));
        return true;
    }


    public boolean updateCategory(CategoryEntity categoryEntity) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Double quotes are doubled so the name stays inside its quoted literal
        String catName = String.valueOf(categoryEntity.getCategoryName()).replace("\"", "\"\"");
        // Example: the name Sci "Fi" becomes Sci ""Fi"" inside the template's double quotes. A
        // null name becomes the text "null" through String.valueOf.
        db.execSQL(String.format(CategoryTable.UPDATE_CATEGORY, catName  , categoryEntity.getCategoryParent() ,  categoryEntity.getCategoryId()));
        return true;
    }


    /**
     * Returns the first row matching both id and type, or null when there is none. The entity's id
     * is the argument, so for -1 the check below fails on every row and null is returned.
     */
    public CategoryEntity getCategory(int categoryId, int categoryType) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String query = String.format(CategoryTable.GET_CATEGORY_ID, categoryId, categoryType);
        final Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int catId = categoryId;
                    if(catId != -1) {
                        String catName = cursor.getString(cursor.getColumnIndex(CategoryTable.CATEGORY_NAME));
                        int catParent = cursor.getInt(cursor.getColumnIndex(CategoryTable.CATEGORY_PARENT));
                        CategoryEntity catEntity = new CategoryEntity(catId, catName, catParent, categoryType);
                        // Closed here because the return that follows skips the close after the
                        // loop.
                        cursor.close();
                        return catEntity;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return null;
    }

}
