/*
 * Column names and SQL for the t_mybook book table, used by BookDbAccess to create, read and write
 * book rows.
 */
package com.belrilor.dbviewer.model.database;

public class BookDbTable {

    public static final String TABLE_NAME = "t_mybook";
    public static final String BOOK_ID = "book_id";
    public static final String BOOK_TITLE = "book_title";
    public static final String BOOK_VIEW_THUM_PAGE = "view_thum_page";
    public static final String BOOK_STORAGE_TYPE = "storage_type";
    public static final String BOOK_TPL_VERSION = "tpl_version";
    public static final String BOOK_URL_PATH = "url_path";
    public static final String BOOK_UNIQUE_KEY = "unique_key";
    public static final String BOOK_PAGEVIEW_DIR= "pageview_dir";
    public static final String BOOK_VERSION = "book_version";
    public static final String BOOK_FOLDER_PATH = "folder_path";
    public static final String BOOK_PRESET_DATA = "preset_data";
    public static final String BOOK_TOTAL_PAGE = "total_page";
    public static final String BOOK_STATUS = "book_status";
    public static final String BOOK_SORT_NO = "sort_no";
    public static final String BOOK_CREATE_DATE = "create_date";
    public static final String BOOK_DOWNLOAD_URL = "book_download_url";
    public static final String BOOK_FILE_NAME = "book_file_name";
    /**
     * Stored as INTEGER, which SQLite holds as up to 64 bits, matching the getLong read in
     * BookDbAccess.
     */
    public static final String BOOK_SIZE = "book_size";
    public static final String BOOK_DOWNLOAD_NUM = "download_num";


    /**
     * Both read queries sort by sort_no ascending, so list order is set by the value written
     * through updateSortNumber.
     */
    public static final String GET_ALL_BOOKS = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + BOOK_SORT_NO + " ASC";
    /**
     * %s receives a whole WHERE expression from getAllBooksWithCondition, not a single value.
     */
    public static final String GET_ALL_BOOKS_WITH_CONDITION = "SELECT * FROM " + TABLE_NAME + " WHERE %s ORDER BY " + BOOK_SORT_NO + " ASC";

    /**
     * book_id is INTEGER PRIMARY KEY AUTOINCREMENT, so when an insert leaves it out SQLite picks a
     * new id and never reuses the id of a deleted row.
     */
    public static final String CREATE_BOOK_TABLE = ""
            + "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME
            + " (" + BOOK_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + BOOK_TITLE
            + " TEXT,"+ BOOK_VIEW_THUM_PAGE
            + " INTEGER," +BOOK_STORAGE_TYPE
            + " INTEGER," + BOOK_TPL_VERSION
            + " TEXT," + BOOK_URL_PATH
            + " TEXT," + BOOK_UNIQUE_KEY
            + " TEXT," + BOOK_PAGEVIEW_DIR
            + " TEXT," + BOOK_SORT_NO
            + " INTEGER," + BOOK_VERSION
            + " INTEGER," + BOOK_FOLDER_PATH
            + " TEXT," + BOOK_CREATE_DATE
            + " TEXT," + BOOK_PRESET_DATA
            + " INTEGER," + BOOK_TOTAL_PAGE
            + " INTEGER," + BOOK_STATUS
            + " INTEGER," + BOOK_DOWNLOAD_URL
            + " TEXT," + BOOK_FILE_NAME
            + " TEXT," + BOOK_SIZE
            + " INTEGER," + BOOK_DOWNLOAD_NUM
            + " INTEGER)";

}
