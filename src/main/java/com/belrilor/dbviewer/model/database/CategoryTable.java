/*
 * Column names, type constants and SQL templates for the t_category table, plus the statements
 * CategoryDbAccess runs on t_download_item and t_download_category when a category is deleted.
 * Templates take their values through String.format, with %d for ints and %s for the category
 * name.
 */
package com.belrilor.dbviewer.model.database;

public class CategoryTable {

    public static final String TABLE_NAME = "t_category";
    public static final String CATEGORY_ID = "category_id";
    public static final String CATEGORY_TYPE = "category_type";
    public static final String CATEGORY_NAME = "category_name";
    public static final String CATEGORY_PARENT = "category_parent";

    public static final String KEY_CATEGORY_NEW_PARENT = "KEY_CATEGORY_NEW_PARENT";
    public static final String KEY_CATEGORY_SELECT = "CATEGORY_SELECT";
    /**
     * Id treated as the root: deleteCategory refuses to delete it, listing methods skip rows with
     * it, and links of deleted content categories are moved to it.
     */
    public static final int CATEGORY_ROOT_ID = -1;

    /**
     * Values stored in category_type; type 2 is the one that makes deleteCategory also change the
     * download tables.
     */
    public static final int CATEGORY_TYPE_BOOK = 1;
    public static final int CATEGORY_TYPE_CONTENT = 2;



    /**
     * First %d is the new category id, second the one being replaced.
     */
    public static final String UPDATE_DOWNLOAD_CATEGORY = "UPDATE "
            + " t_download_category SET category_id=%d WHERE category_id=%d";


    public static final String GET_ALL_CATEGORY = "SELECT * FROM " + TABLE_NAME + " WHERE "
            + CATEGORY_TYPE + " = %d ORDER BY " + CATEGORY_NAME + " ASC";


    public static final String GET_ALL_CATEGORY_CHILD_AND_TYPE = "SELECT * FROM " + TABLE_NAME
            + " WHERE " + CATEGORY_PARENT + "=%d and " +
            CATEGORY_TYPE + "=%d ORDER BY " + CATEGORY_NAME + " ASC";

    public static final String GET_CATEGORY_ID = "SELECT * FROM " + TABLE_NAME
            + " WHERE " + CATEGORY_ID + "=%d and " + CATEGORY_TYPE + "=%d";

    /**
     * First %d is the new sort number, second the item id.
     */
    public static final String UPDATE_COL_SORT_NO = "UPDATE "
            + "t_download_item SET sort_no=%d  WHERE item_id=%d";

    public static final String DELETE_CATEGORY = "DELETE FROM "
            + TABLE_NAME + " WHERE " + CATEGORY_ID + "=%d";

    public static final String UPDATE_CATEGORY_PARENT = "UPDATE "
            + TABLE_NAME + " SET " + CATEGORY_PARENT + " =%d  WHERE "
            + CATEGORY_ID + "=%d";

    /**
     * The name sits inside double quotes, which is why updateCategory doubles any double quote in
     * it.
     */
    public static final String UPDATE_CATEGORY = "UPDATE "
            + TABLE_NAME + " SET " + CATEGORY_NAME + " = \"%s\", " + CATEGORY_PARENT + " =%d  WHERE "
            + CATEGORY_ID + "=%d";

    /**
     * category_id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite assigns it when
     * insertCategory leaves it out.
     */
    public static final String CREATE_CATEGORY_TABLE = ""
            + "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME
            + " (" + CATEGORY_ID
            + " INTEGER PRIMARY KEY, " + CATEGORY_NAME
            + " TEXT," + CATEGORY_PARENT
            + " INTEGER," + CATEGORY_TYPE
            + " INTEGER)";
}
