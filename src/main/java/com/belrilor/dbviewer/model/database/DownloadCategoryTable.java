/*
 * Holds the names and SQL for a link table that pairs download ids with category ids. Its
 * composite primary key keeps each pair unique, and DownloadItemTable joins on it to filter items
 * by category.
 */
package com.belrilor.dbviewer.model.database;

public class DownloadCategoryTable {
    public static final String TABLE_NAME = " t_download_category";

    public static final String DOWNLOAD_ID = "download_id";
    public static final String CATEGORY_ID = "category_id";

    public static final String CREATE_DOWNLOAD_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            DOWNLOAD_ID + " INTEGER, " +
            CATEGORY_ID + " INTEGER, " +
            "PRIMARY KEY(download_id, category_id)" +
            ")";


    public static final String GET_ALL_DOWNLOAD_CATEGORY_TABLE = "SELECT * FROM " + TABLE_NAME;

}
