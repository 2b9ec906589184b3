/*
 * Names the download queue table and its columns, and holds the SQL that creates it and reads all
 * rows by ascending sort number. DownloadDbAccess builds its queries, where clauses and
 * ContentValues keys from these constants.
 */
package com.belrilor.dbviewer.model.database;

public class DownloadDbTable {
    public static final String TABLE_NAME = "t_download_queue";

    public static final String DOWNLOAD_ID = "download_id";
    public static final String BOOK_ID = "book_id";
    public static final String DOWNLOAD_URL = "download_url";
    public static final String FILE_PATH = "file_path";
    public static final String SORT_NUMBER = "sort_number";
    public static final String DOWNLOAD_PROCESS = "download_process";
    public static final String ERROR = "error";
    public static final String IS_STOPPED = "is_stopped";
    public static final String IS_DOWNLOADED = "is_downloaded";

    // create table t_download_queue if not exists
    public static final String CREATE_DOWNLOAD_TABLE =
            "CREATE TABLE IF NOT EXISTS t_download_queue (" +
                    "download_id INTEGER PRIMARY KEY, " +
                    "book_id INTEGER," +
                    "download_url TEXT," +
                    "file_path TEXT," +
                    "sort_number INTEGER," +
                    "is_stopped INTEGER," +
                    "is_downloaded INTEGER" +
                    ")";

    /**
     * Sets the order of the list getDownloadQueue returns; rows with equal sort numbers come back
     * in no defined order.
     */
    public static final String GET_ALL_DOWNLOAD = "SELECT * FROM " + TABLE_NAME + " ORDER BY sort_number ASC";

}
