/*
 * Names the book–category link table and its columns and holds the SQL that creates and reads it.
 */
package com.belrilor.dbviewer.model.database;

public class BookCategoryTable {

    /**
     * The leading space becomes part of every query built from this name, where SQLite treats it
     * as whitespace.
     */
    public static final String TABLE_NAME = " t_book_category";
    public static final String BOOK_ID = "book_id";
    public static final String CATEGORY_ID = "category_id";

    /**
     * String.format fills %d with a category id.
     */
    public static final String GET_ALL_BOOK_FOLLOW_CATEGORY = "SELECT * FROM " + TABLE_NAME + " WHERE " + CATEGORY_ID +"=%d";
    public static final String GET_ALL_BOOK_CATEGORY_TABLE = "SELECT * FROM " + TABLE_NAME;

    /**
     * The composite key keeps each (book, category) pair unique, which insertBookCategory relies
     * on to skip duplicates.
     */
    public static final String CREATE_BOOK_CATEGORY_TABLE = ""
            + "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME
            + " (" + BOOK_ID
            + " INTEGER, " + CATEGORY_ID
            + " INTEGER, "
            + "PRIMARY KEY(" + BOOK_ID
            + ", " + CATEGORY_ID
            + ")" + ")";
}
