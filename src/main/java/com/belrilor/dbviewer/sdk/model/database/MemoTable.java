/*
 * Names the memo table and its columns and holds the SQL that DatabaseHelper.onCreate runs to
 * create it.
 */
package com.belrilor.dbviewer.sdk.model.database;

public class MemoTable {
    public static final String TABLE_NAME = "t_memo";

    public static final String MEMO_ID = "memo_id";
    public static final String BOOK_ID = "book_id";
    public static final String FILE_PATH = "file_path";
    public static final String PAGE_NUMBER = "page_number";
    public static final String CREATE_DATE = "create_date";

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            MEMO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            BOOK_ID + " TEXT," +
            FILE_PATH + " TEXT," +
            PAGE_NUMBER + " INTEGER," +
            CREATE_DATE+ " TEXT" + ")";

    /**
     * A format string: a book id put in place of %s ends up inside single quotes.
     */
    public static final String GET_FILE_PATH = "SELECT * FROM t_memo WHERE book_id = '%s'";

}
