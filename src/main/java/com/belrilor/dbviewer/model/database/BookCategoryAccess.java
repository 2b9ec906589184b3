/*
 * Reads and writes the table that links book ids to category ids, getting the shared
 * DatabaseHelper instance once in the constructor and asking it for a database on every call.
 * Reads walk a cursor row by row into lists, either of raw (book id, category id) pairs or, in
 * getBooksFollowCategory, of full BookEntity objects looked up through a BookDbAccess passed in by
 * the caller. Writes build ContentValues or a WHERE clause from int arguments and use
 * conflict-ignoring inserts and updates, so the composite primary key on the link table decides
 * which changes are skipped.
 */
package com.belrilor.dbviewer.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrilor.dbviewer.model.entity.BookCategoryEntity;
import com.belrilor.dbviewer.model.entity.BookEntity;

import java.util.ArrayList;
import java.util.List;

public class BookCategoryAccess {

    private DatabaseHelper mDbHelper;
    public BookCategoryAccess(){
        mDbHelper = DatabaseHelper.getInstance();
    }

    /**
     * Collects the book id of every link row for the category and resolves each one with
     * bookDbAccess.getBook, which returns null when no book row has that id, so a link to a
     * missing book adds a null entry. The query has no ORDER BY, so the list follows the table's
     * scan order.
     */
    public List<BookEntity> getBooksFollowCategory(BookDbAccess bookDbAccess, int categoryId) {
        List<BookEntity> bookEntityList = new ArrayList<BookEntity>();
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
         final Cursor cursor = db.rawQuery(String.format(BookCategoryTable.GET_ALL_BOOK_FOLLOW_CATEGORY, categoryId), null);
         if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Columns are looked up by name, so the column order that SELECT * returns
                    // does not matter.
                    int bookId = cursor.getInt(cursor.getColumnIndex(BookCategoryTable.BOOK_ID));
                    bookEntityList.add(bookDbAccess.getBook(bookId));
                } while (cursor.moveToNext());
            }
            cursor.close();
         }
            return bookEntityList;
    }

    /**
     * Returns every pair in the link table, or an empty list when the table has no rows.
     */
    public List<BookCategoryEntity> getAllBookCategory(){
        List<BookCategoryEntity> bookCategoryEntityList = new ArrayList<BookCategoryEntity>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(BookCategoryTable.GET_ALL_BOOK_CATEGORY_TABLE, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int categoryId = cursor.getInt(cursor.getColumnIndex(BookCategoryTable.CATEGORY_ID));
                    int bookID = cursor.getInt(cursor.getColumnIndex(BookCategoryTable.BOOK_ID));
                    BookCategoryEntity bookEntity = new BookCategoryEntity(bookID, categoryId);
                    bookCategoryEntityList.add(bookEntity);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return bookCategoryEntityList;
    }

    public List<BookCategoryEntity> getAllBookCategoryWith(int categoryId){
        List<BookCategoryEntity> bookCategoryEntityList = new ArrayList<BookCategoryEntity>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // categoryId is an int, so concatenating it can only put a number into the WHERE clause.
        final Cursor cursor = db.rawQuery("SELECT * FROM " + BookCategoryTable.TABLE_NAME + " WHERE " + BookCategoryTable.CATEGORY_ID + " = " + categoryId, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int cid = cursor.getInt(cursor.getColumnIndex(BookCategoryTable.CATEGORY_ID));
                    int bookId = cursor.getInt(cursor.getColumnIndex(BookCategoryTable.BOOK_ID));
                    BookCategoryEntity bookEntity = new BookCategoryEntity(bookId, cid);
                    bookCategoryEntityList.add(bookEntity);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return bookCategoryEntityList;
    }

    /**
     * The primary key is (book_id, category_id), so inserting a pair that already exists is
     * skipped under CONFLICT_IGNORE, and insertWithOnConflict then returns -1, making this method
     * return false.
     */
    public boolean insertBookCategory(int bookId, int categoryId) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(BookCategoryTable.BOOK_ID, bookId);
        values.put(BookCategoryTable.CATEGORY_ID, categoryId);
        long a = db.insertWithOnConflict(BookCategoryTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return a!=-1;
    }

    public boolean updateBookCategory(int bookId, int categoryId) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        final ContentValues values = new ContentValues();
        String whereClause;

        values.put(BookCategoryTable.BOOK_ID, bookId);
        values.put(BookCategoryTable.CATEGORY_ID, categoryId);

        whereClause = BookCategoryTable.BOOK_ID + " = " + bookId;
        // Every link row of the book is rewritten to the new category; under CONFLICT_IGNORE a row
        // whose new pair already exists is left as it was. Example: book 7 linked to categories 2
        // and 3, moved to 3: (7,2) would become (7,3), which exists, so (7,2) stays unchanged.
        long a = db.updateWithOnConflict(BookCategoryTable.TABLE_NAME, values, whereClause, null, SQLiteDatabase.CONFLICT_IGNORE);
        return a!=-1;
    }

    /**
     * Moves every link from oldCategoryId to newCategoryId; as in updateBookCategory, a book
     * already linked to the new category keeps its old link row, because that row's update is
     * ignored.
     */
    public boolean updateAllBooksCategory(int oldCategoryId, int newCategoryId) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        final ContentValues values = new ContentValues();
        String whereClause;

        values.put(BookCategoryTable.CATEGORY_ID, newCategoryId);

        whereClause = BookCategoryTable.CATEGORY_ID + " = " + oldCategoryId;
        long a = db.updateWithOnConflict(BookCategoryTable.TABLE_NAME, values, whereClause, null, SQLiteDatabase.CONFLICT_IGNORE);
        return a!=-1;
    }

    /**
     * Removes every category link of the book; its row in the book table is left alone.
     */
    public void deleteBookCategory(BookEntity book) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String whereClause = BookCategoryTable.BOOK_ID + " = " + book.getBookId();
        db.delete(BookCategoryTable.TABLE_NAME,
                whereClause,
                null);
    }

}
