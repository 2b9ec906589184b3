/*
 * Reads and writes book rows in t_mybook through the shared DatabaseHelper instance. Reads map
 * every column of each row into a BookEntity and come back ordered by sort_no; getBook and
 * getBookUniqueKey only build a WHERE expression, hand it to getAllBooksWithCondition and keep the
 * first row. insertBook and updateBook copy every BookEntity getter into ContentValues, while the
 * small update methods change a single column of the row whose book_id matches. getIdMax reads the
 * largest book_id in the table.
 */
package com.belrilor.dbviewer.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.belrilor.dbviewer.model.entity.BookEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains all functions that perform actions on the book data
 */
public class BookDbAccess {

    /**
     * Set once in the constructor; each method asks it for a readable or writable database.
     */
    private DatabaseHelper mHelper;
    public BookDbAccess(){
        mHelper = DatabaseHelper.getInstance();
    }

    /**
     * Get all bookEntity in database
     */
    public List<BookEntity> getAllBooks() {
        // Stays empty when the cursor is null or the table has no rows.
        List<BookEntity> bookEntityList = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(BookDbTable.GET_ALL_BOOKS, null);
        // The null check comes first so moveToFirst is never called on a null cursor.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int bookId = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_ID));
                String bookTitle = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_TITLE));
                int viewThumPage = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_VIEW_THUM_PAGE));
                int storageType = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_STORAGE_TYPE));
                String templateVersion = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_TPL_VERSION));
                String urlPath = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_URL_PATH));
                String uniqueKey = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_UNIQUE_KEY));
                String bookPageViewDir = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_PAGEVIEW_DIR));
                int sortNo = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_SORT_NO));
                int bookVersion = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_VERSION));
                String bookFolder = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_FOLDER_PATH));
                String createDate = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_CREATE_DATE));
                int presetData = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_PRESET_DATA));
                int totalPage = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_TOTAL_PAGE));
                int bookStatus = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_STATUS));
                String downloadUrl = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_DOWNLOAD_URL));
                String bookFileName = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_FILE_NAME));
                // The size is read as a long so values beyond the int range stored in the INTEGER
                // column are kept.
                long bookSize = cursor.getLong(cursor.getColumnIndex(BookDbTable.BOOK_SIZE));
                int downloadNumber = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_DOWNLOAD_NUM));
                // Arguments are positional; many of them share a type, so two swapped ints or
                // strings would still compile and fill the wrong fields.
                BookEntity bookEntity = new BookEntity(bookId, bookTitle, viewThumPage, storageType, templateVersion, urlPath, uniqueKey, bookPageViewDir, sortNo, bookVersion
                        , bookFolder, createDate, presetData, totalPage, bookStatus, downloadUrl, bookFileName, bookSize, downloadNumber);
                bookEntityList.add(bookEntity);
                // Logs each book's id and sort number under the tag "DEBUG" while the list is
                // built.
                Log.d("DEBUG", "Book " + bookEntity.getBookId() + " = " + bookEntity.getSortNo());
            } while (cursor.moveToNext());
        }
        // Closed after the loop, which also covers a cursor that had no rows.
        if (cursor != null) {
            cursor.close();
        }
        return bookEntityList;
    }

    /**
     * The condition is put into the WHERE clause as-is through %s, so callers must pass a complete
     * SQL expression with any text literal already quoted and escaped; results are sorted by
     * sort_no ascending.
     */
    public List<BookEntity> getAllBooksWithCondition(String condition) {
        List<BookEntity> bookEntityList = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // Example: the condition "book_id = 5" gives "SELECT * FROM t_mybook WHERE book_id = 5
        // ORDER BY sort_no ASC".
        final Cursor cursor = db.rawQuery(String.format(BookDbTable.GET_ALL_BOOKS_WITH_CONDITION, condition), null);
        if (cursor == null) {
            return bookEntityList;
        }
        if (cursor.moveToFirst()) {
            do {
                int bookId = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_ID));
                String bookTitle = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_TITLE));
                int viewThumPage = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_VIEW_THUM_PAGE));
                int storageType = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_STORAGE_TYPE));
                String templateVersion = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_TPL_VERSION));
                String urlPath = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_URL_PATH));
                String uniqueKey = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_UNIQUE_KEY));
                String bookPageViewDir = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_PAGEVIEW_DIR));
                int sortNo = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_SORT_NO));
                int bookVersion = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_VERSION));
                String bookFolder = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_FOLDER_PATH));
                String createDate = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_CREATE_DATE));
                int presetData = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_PRESET_DATA));
                int totalPage = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_TOTAL_PAGE));
                int bookStatus = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_STATUS));
                String downloadUrl = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_DOWNLOAD_URL));
                String bookFileName = cursor.getString(cursor.getColumnIndex(BookDbTable.BOOK_FILE_NAME));
                long bookSize = cursor.getLong(cursor.getColumnIndex(BookDbTable.BOOK_SIZE));
                int downloadNumber = cursor.getInt(cursor.getColumnIndex(BookDbTable.BOOK_DOWNLOAD_NUM));
                BookEntity bookEntity = new BookEntity(bookId, bookTitle, viewThumPage, storageType, templateVersion, urlPath, uniqueKey, bookPageViewDir, sortNo, bookVersion
                        , bookFolder, createDate, presetData, totalPage, bookStatus, downloadUrl, bookFileName, bookSize, downloadNumber);
                bookEntityList.add(bookEntity);
            } while (cursor.moveToNext());
        }
        // Reached with or without rows, so the cursor is closed in both cases.
        cursor.close();

        return bookEntityList;
    }

    /**
     * Get book with ID
     * @param bookId : Book ID
     */
    public BookEntity getBook(int bookId) {
        // book_id is the primary key, so at most one row matches; null is returned when none does.
        List<BookEntity> bookEntityList = getAllBooksWithCondition(BookDbTable.BOOK_ID + " = " + bookId);
        if (bookEntityList.size() > 0) {
            return bookEntityList.get(0);
        } else {
            return null;
        }
    }

    public BookEntity getBookUniqueKey(String uniqueKey) {
        // Single quotes are doubled so the key stays a literal
        String escapedKey = String.valueOf(uniqueKey).replace("'", "''");
        // Example: key ab'c gives the condition unique_key = 'ab''c'. A null key becomes the text
        // "null" through String.valueOf and is searched for as that text. When several rows share
        // a key, the one with the lowest sort_no is returned because of the query's ordering.
        List<BookEntity> bookEntityList = getAllBooksWithCondition(BookDbTable.BOOK_UNIQUE_KEY + " = '" + escapedKey+"'");
        if (bookEntityList.size() > 0) {
            return bookEntityList.get(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * Insert a bookEntity to database
     */
    public void insertBook(BookEntity book) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        // The book's own id is stored in the INTEGER PRIMARY KEY column, so SQLite uses it rather
        // than choosing one; an id that already exists makes the insert fail.
        values.put(BookDbTable.BOOK_ID, book.getBookId());
        values.put(BookDbTable.BOOK_TITLE, book.getBookTitle());
        values.put(BookDbTable.BOOK_VIEW_THUM_PAGE, book.getViewThumPage());
        values.put(BookDbTable.BOOK_STORAGE_TYPE, book.getStorageType());
        values.put(BookDbTable.BOOK_TPL_VERSION, book.getTplVersion());
        values.put(BookDbTable.BOOK_URL_PATH, book.getUrlPath());
        values.put(BookDbTable.BOOK_UNIQUE_KEY, book.getUniqueKey());
        values.put(BookDbTable.BOOK_PAGEVIEW_DIR, book.getPageViewDir());
        values.put(BookDbTable.BOOK_SORT_NO, book.getSortNo());
        values.put(BookDbTable.BOOK_VERSION, book.getBookVersion());
        values.put(BookDbTable.BOOK_FOLDER_PATH, book.getFolderPath());
        values.put(BookDbTable.BOOK_CREATE_DATE, book.getCreateDate());
        values.put(BookDbTable.BOOK_PRESET_DATA, book.getPresetData());
        values.put(BookDbTable.BOOK_TOTAL_PAGE, book.getTotalPage());
        values.put(BookDbTable.BOOK_STATUS, book.getBookStatus());
        values.put(BookDbTable.BOOK_DOWNLOAD_URL, book.getDownloadUrl());
        values.put(BookDbTable.BOOK_FILE_NAME, book.getFileName());
        values.put(BookDbTable.BOOK_SIZE, book.getFilesize());
        values.put(BookDbTable.BOOK_DOWNLOAD_NUM, book.getDownloadNumber());

        // insert reports failure only through its return value, which this method does not pass on
        // to the caller.
        db.insert(BookDbTable.TABLE_NAME, null, values);

    }

    /**
     * Update the information bookEntity information
     */
    public void updateBook(BookEntity book) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        // book_id is written back with the same value the WHERE clause matches on, so the row
        // keeps its key.
        values.put(BookDbTable.BOOK_ID, book.getBookId());
        values.put(BookDbTable.BOOK_TITLE, book.getBookTitle());
        values.put(BookDbTable.BOOK_VIEW_THUM_PAGE, book.getViewThumPage());
        values.put(BookDbTable.BOOK_STORAGE_TYPE, book.getStorageType());
        values.put(BookDbTable.BOOK_TPL_VERSION, book.getTplVersion());
        values.put(BookDbTable.BOOK_URL_PATH, book.getUrlPath());
        values.put(BookDbTable.BOOK_UNIQUE_KEY, book.getUniqueKey());
        values.put(BookDbTable.BOOK_PAGEVIEW_DIR, book.getPageViewDir());
        values.put(BookDbTable.BOOK_SORT_NO, book.getSortNo());
        values.put(BookDbTable.BOOK_VERSION, book.getBookVersion());
        values.put(BookDbTable.BOOK_FOLDER_PATH, book.getFolderPath());
        values.put(BookDbTable.BOOK_CREATE_DATE, book.getCreateDate());
        values.put(BookDbTable.BOOK_PRESET_DATA, book.getPresetData());
        values.put(BookDbTable.BOOK_TOTAL_PAGE, book.getTotalPage());
        values.put(BookDbTable.BOOK_STATUS, book.getBookStatus());
        values.put(BookDbTable.BOOK_DOWNLOAD_URL, book.getDownloadUrl());
        values.put(BookDbTable.BOOK_FILE_NAME, book.getFileName());
        values.put(BookDbTable.BOOK_SIZE, book.getFilesize());
        values.put(BookDbTable.BOOK_DOWNLOAD_NUM, book.getDownloadNumber());
        String whereClause = BookDbTable.BOOK_ID + " = " + book.getBookId();

        // When no row has the book's id, nothing is changed and no error is raised.
        db.update(BookDbTable.TABLE_NAME, values, whereClause, null);

    }

    /**
     * Update status
     */
    public void updateStatus(int bookId, int bookStatus) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        // Only the status column changes; every other column of the row keeps its value.
        values.put(BookDbTable.BOOK_STATUS, bookStatus);
        String whereClause = BookDbTable.BOOK_ID + " = " + bookId;
        db.update(BookDbTable.TABLE_NAME, values, whereClause, null);
    }

    /**
     * Update so đếm thứ tự của sách
     *
     * @param bookId       : Book ID
     * @param numberOrderBook         : Thứ tự của sách
     */
    public void updateSortNumber(int bookId, int numberOrderBook) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        // sort_no sets the book's position in the lists from getAllBooks and
        // getAllBooksWithCondition.
        values.put(BookDbTable.BOOK_SORT_NO, numberOrderBook);
        String whereClause = BookDbTable.BOOK_ID + " = " + bookId;
        db.update(BookDbTable.TABLE_NAME, values, whereClause, null);
    }

    public void updateFolderPath(int bookId, String newPath) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        // The path goes through ContentValues as a bound value, so quotes in it need no escaping,
        // unlike the string conditions built above.
        values.put(BookDbTable.BOOK_FOLDER_PATH, newPath);
        String whereClause = BookDbTable.BOOK_ID + " = " + bookId;
        db.update(BookDbTable.TABLE_NAME, values, whereClause, null);
    }

    /**
     * Delete book (delete book from database)
     */
    public void deleteBook(BookEntity book) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String whereClause = BookDbTable.BOOK_ID + " = " + book.getBookId();
        // Deletes only the book row; its links in t_book_category stay until
        // BookCategoryAccess.deleteBookCategory is also called.
        db.delete(BookDbTable.TABLE_NAME,
                whereClause,
                null);
    }

    /**
     * An aggregate without GROUP BY returns one row, so the loop runs once; idMax keeps its
     * starting 0 only if moveToFirst fails.
     */
    public int getIdMax() {
        int idMax = 0;
        SQLiteDatabase db = mHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT MAX(" + BookDbTable.BOOK_ID + ") AS max_id " +
                "FROM " +  BookDbTable.TABLE_NAME + "", null);
        if (cursor.moveToFirst()) {
            do {
                idMax = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return idMax;
    }
}
