/*
 * Names the favorite table and its columns and holds its SQL: the create statement, a full listing
 * sorted by title then page, and a where clause with two placeholders for book id and page number.
 */
package com.belrilor.dbviewer.model.database;

public class FavoriteTable {
    public static final String TABLE_NAME = "t_favorite";

    public static final String FAVORITE_ID = "favorite_id";
    public static final String BOOK_ID = "book_id";
    public static final String BOOK_TITLE = "book_title";
    public static final String SAVE_NAME = "save_name";
    public static final String CREATE_DATE = "create_date";
    public static final String PAGE_NUM = "page_num";
    public static final String URL = "url";
    public static final String PAGE_NAME = "page_name";

    public static final String CREATE_FAVORITE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            FAVORITE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            BOOK_ID + " TEXT," +
            BOOK_TITLE + " TEXT," +
            SAVE_NAME + " TEXT," +
            CREATE_DATE + " TEXT," +
            PAGE_NUM + " INTEGER," +
            URL + " TEXT," +
            PAGE_NAME + " TEXT" +
            ")";

    /**
     * Title first groups each book's favorites, then page_num orders them numerically; e.g. pages
     * 12 and 3 of one book list as 3, 12.
     */
    public static final String GET_ALL_FAVORITE = "SELECT * FROM " + TABLE_NAME + " ORDER BY book_title ASC, page_num ASC";

    /**
     * The placeholders are filled in order, book id first and page number second, as getFavorite
     * passes them.
     */
    public static final String WHERE_CLAUSE_TO_GET_A_FAVORITE = BOOK_ID + " = ? AND " + PAGE_NUM + " = ?";
}
