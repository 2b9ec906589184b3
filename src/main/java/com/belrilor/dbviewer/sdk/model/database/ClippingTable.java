/*
 * Holds the table name, column names and SQL text for stored page clippings. The columns are an
 * auto-increment id, the book id, the page name and number, a file path and a creation time stored
 * as text.
 */
package com.belrilor.dbviewer.sdk.model.database;

/**
 *<pre>
 *
 * クラス名 : </b> ClippingTable </b><br/>
 * 機　　能 : SQLite t_clippingテーブルモデル<br>
 *
 *   <用途>
 * 閲覧  ： クリピング管理
 * 　    :
 * 書籍登録 ：

 *  </pre>
 */
public class ClippingTable {
    /**
     * Used in every SQL string below and by ClippingDbAccess.
     */
    public static final String TABLE_NAME = "t_clipping";
    //カラム
    public static final String ID = "clipping_id";//ID
    /**
     * Rows are grouped by this text key when getAllClipping filters by book.
     */
    public static final String BOOK_ID = "book_id";
    public static final String PAGE_NAME = "page_name";//ページ名
    public static final String PAGE_NUMBER ="page_number";//ページ番号
    public static final String FILE_PATH = "file_path";//ファイルパス
    public static final String CREATE_DATE = "create_date";//作成日時

    //使用SQL
    public static final String GET_ALL_CLIPPING = "SELECT * FROM " + TABLE_NAME;

    /**
     * Must be filled with an integer through String.format; a non-integer argument throws
     * IllegalFormatConversionException.
     */
    public static final String DELETE_CLIPPING = "DELETE FROM " + TABLE_NAME + " WHERE " + ID + " = %d";
    //テーブル作成
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
            TABLE_NAME + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            BOOK_ID+" TEXT," +
            PAGE_NAME + " TEXT," +
            PAGE_NUMBER+" INTEGER,"+
            FILE_PATH + " TEXT, " +
            CREATE_DATE + " TEXT " +
            ")";
}
