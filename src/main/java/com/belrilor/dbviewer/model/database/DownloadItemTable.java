/*
 * Defines the item table's name, columns and SQL, including String.format templates with %d or %s
 * slots that DownloadItemDbAccess fills in. Status, type and sort number are integers; ids of
 * books, titles, urls and file names are text.
 */
package com.belrilor.dbviewer.model.database;

public class DownloadItemTable {
    public static final String TABLE_NAME = "t_download_item";

    public static final String COL_ID = "item_id";
    public static final String COL_BOOK_ID = "book_id";
    public static final String COL_BOOK_TITLE = "book_title";
    public static final String COL_ITEM_URL = "item_url";
    public static final String COL_ITEM_NAME_FILE = "item_name_file";
    public static final String COL_ITEM_STATUS = "item_status";
    public static final String COL_ITEM_TYPE = "item_type";
    public static final String COL_SORT_NO = "sort_no";

    /**
     * AUTOINCREMENT lets SQLite assign item_id when insertItem leaves it out, and ids of deleted
     * rows are not handed out again.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_BOOK_ID + " TEXT," +
            COL_BOOK_TITLE + " TEXT," +
            COL_ITEM_STATUS + " INTEGER," +
            COL_ITEM_TYPE + " INTEGER," +
            COL_SORT_NO + " INTEGER," +
            COL_ITEM_URL + " TEXT," +
            COL_ITEM_NAME_FILE + " TEXT" +
            ")";

    public static final String GET_ALL_RECORD = "SELECT * FROM " + TABLE_NAME + " ORDER BY sort_no ASC";
    /**
     * Matches each item's item_id to the link table's download_id and keeps the rows whose
     * category_id equals the %d, ordered by sort_no; an item with no link row is never returned.
     */
    public static final String GET_RECORD_FOLLOW_CATEGORY = "SELECT * FROM " + TABLE_NAME + " JOIN " + DownloadCategoryTable.TABLE_NAME
            + " ON " + TABLE_NAME + "." + COL_ID + " = " + DownloadCategoryTable.TABLE_NAME + "." + DownloadCategoryTable.DOWNLOAD_ID
            + " WHERE " + DownloadCategoryTable.TABLE_NAME + "." + DownloadCategoryTable.CATEGORY_ID + "=%d ORDER BY sort_no ASC";

    public static final String GET_ITEM_DOWNLOAD_STATUS = "SELECT * FROM " + TABLE_NAME + " WHERE item_status=%d";
    public static final String GET_ITEM_DOWNLOAD_URL = "SELECT * FROM " + TABLE_NAME + " WHERE item_url = \"%s\"";
    public static final String GET_ITEM_DOWNLOAD_NAME_FILE = "SELECT * FROM " + TABLE_NAME + " WHERE item_name_file = \"%s\"";
    public static final String GET_ALL_RECORD_WITHOUT_SORT = "SELECT * FROM " + TABLE_NAME;
    /**
     * The first %d is the new status and the second the item id, so callers must pass them in that
     * order.
     */
    public static final String UPDATE_STATUS_DOWNLOAD = "UPDATE " + TABLE_NAME + " SET item_status=%d " + " WHERE item_id=%d";
    public static final String DELETE_DOWNLOAD = "DELETE FROM " + TABLE_NAME + " WHERE item_id=%d";
    public static final String GET_ITEM_DOWNLOAD_ID = "SELECT * FROM " + TABLE_NAME + " WHERE item_id=%d";
}
