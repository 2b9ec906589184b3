/*
 * Names the sticky-note table and its columns and holds the SQL to create it, plus the SELECT
 * template shared by all sticky-note reads. Each row places one note on a book page with its
 * position, size, color and text.
 */
package com.belrilor.dbviewer.sdk.model.database;

public class StickyNoteTable {
    public static final String TABLE_NAME = "t_sticky_note";

    public static final String ID = "sticky_id";
    public static final String BOOK_ID = "book_id";
    public static final String PAGE_NUMBER = "page_number";
    public static final String STICKY_CONTENT = "sticky_content";
    public static final String STICKY_COLOR = "sticky_color";
    public static final String ORIGIN_X = "origin_x";
    public static final String ORIGIN_Y = "origin_y";
    public static final String SIZE_WIDTH = "size_width";
    public static final String SIZE_HEIGHT = "size_height";

    public static final String CREATE_DATE = "create_date";

    /**
     * sticky_id is an INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid;
     * StickyNoteDbAccess supplies it on every insert.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            ID + " INTEGER PRIMARY KEY, " +
            PAGE_NUMBER + " INTEGER," +
            STICKY_CONTENT + " TEXT," +
            STICKY_COLOR + " INTEGER," +
            CREATE_DATE + " TEXT," +
            BOOK_ID + " TEXT," +
            ORIGIN_X + " FLOAT,"+
            ORIGIN_Y + " FLOAT,"+
            SIZE_WIDTH + " FLOAT,"+
            SIZE_HEIGHT + " FLOAT" + ")";

    /**
     * %s must be a complete condition, since it sits between WHERE and ORDER BY.
     */
    public static final String GET_ALL_STICKY_NOTES = "SELECT * FROM t_sticky_note WHERE %s ORDER BY page_number ASC";

}
