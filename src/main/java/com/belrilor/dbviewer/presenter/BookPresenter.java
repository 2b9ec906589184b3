/*
 * Keeps an in-memory list of books, loaded from the book database by loadData, and mirrors each
 * change to that list into the database through BookDbAccess and BookCategoryAccess. A book's
 * place in the list is tied to its sort number. swap exchanges positions and, when asked, sort
 * numbers, and the insert, import and move methods are built from repeated adjacent swaps. A map
 * from book id to percentage holds download progress apart from the database. loadData must run
 * before the methods that read mBooksList, since it stays null until then; only the two getBook
 * lookups check for that and return null.
 */
package com.belrilor.dbviewer.presenter;

import android.content.Context;

import com.belrilor.dbviewer.model.database.BookCategoryAccess;
import com.belrilor.dbviewer.model.database.BookDbAccess;
import com.belrilor.dbviewer.model.database.CategoryDbAccess;
import com.belrilor.dbviewer.model.database.CategoryTable;
import com.belrilor.dbviewer.model.database.FavoriteDbAccess;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.model.entity.CategoryEntity;
import com.belrilor.dbviewer.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class BookPresenter {
    /**
     * Ordered book list shared by every method; swap keeps list position and sort number in step.
     */
    private List<BookEntity> mBooksList;
    /**
     * Download percentage per book id, kept only in memory and dropped whenever the book's status
     * changes.
     */
    private Map<Integer, Integer> mProgressMap;
    private CategoryDbAccess mCategoryDbAccess;
    private BookDbAccess mBookDbAccess;
    private BookCategoryAccess mBookCategoryAccess;
    private Context mContext;

    public BookPresenter(Context context) {
        mContext = context;
        mBookDbAccess = new BookDbAccess();
        mBookCategoryAccess = new BookCategoryAccess();
        mProgressMap = new HashMap<>();
        mCategoryDbAccess = new CategoryDbAccess();
    }

    /**
     * Replaces the in-memory list with every book from the database.
     */
    public void loadData() {
        mBooksList = mBookDbAccess.getAllBooks();
    }

    /**
     * Gathers the books of categoryId and of all its descendant categories into a new list ordered
     * by sort number; mBooksList is not touched.
     */
    public List<BookEntity> loadBooksCategory(int categoryId) {
        List<BookEntity> categoryList = new ArrayList<>();

        // walk the category tree and collect the books of every sub-category
        Stack stack = new Stack();
        stack.push(categoryId);
        while (!stack.empty()) {
            int id = (int) stack.pop();
            // Children are pushed before the current id's books are added, so the walk is
            // depth-first: for root 1 whose children come back as 2 then 3, ids are visited 1, 3,
            // 2, then any children of 2.
            for (CategoryEntity category : mCategoryDbAccess.getListCategoryChildId(id, CategoryTable.CATEGORY_TYPE_BOOK)) {
                stack.push(category.getCategoryId());
            }

            categoryList.addAll(mBookCategoryAccess.getBooksFollowCategory(mBookDbAccess, id));
        }

        // Ascending by sort number, which undoes the visiting order of the walk.
        Collections.sort(categoryList, new Comparator<BookEntity>() {
            @Override
            public int compare(BookEntity lhs, BookEntity rhs ) {
                Integer start = lhs.getSortNo();
                Integer end = rhs.getSortNo();
                return start.compareTo(end);
            }
        });

        return categoryList;
    }

    /**
     * Reorders mBooksList in place by ascending sort number; nothing is written to the database.
     */
    public synchronized void resort() {
        Collections.sort(mBooksList, new Comparator<BookEntity>() {
            @Override
            public int compare(BookEntity lhs, BookEntity rhs) {
                Integer start = lhs.getSortNo();
                Integer end = rhs.getSortNo();
                return start.compareTo(end);
            }
        });
    }

    /**
     * Adds a book described by a JSON object with keys uni_id, title, timestamp, dl_filename,
     * tpl_ver, ver_num, total_page, dl_size and dl_num; a missing key throws JSONException before
     * anything is stored. Returns null, storing nothing, when a book with the same uni_id is
     * already in the list.
     */
    public synchronized BookEntity insert(String jsonInfo, String folderPath) throws JSONException {
        JSONObject bookInfo = new JSONObject(jsonInfo);
        String uniqueKey = bookInfo.getString("uni_id");
        if (getBook(uniqueKey) == null) {
            // The new id is one more than the largest id in the list, so an empty list gives id 1,
            // and a deleted book's id is handed out again once no larger id remains.
            int id = getIdMax() + 1;
            String urlBook = "";
            String bookTitle = bookInfo.getString("title");
            String createDate = bookInfo.getString("timestamp");
            String thumbnailUrl = "";
            String filename = bookInfo.getString("dl_filename");
            // The book folder is a subdirectory named after uni_id under the app's external files
            // directory.
            String folder = new File(mContext.getExternalFilesDir(null), uniqueKey).getPath();
            int status;
            // Without a folder path the book is only recorded as new; with one, its download URL
            // is folderPath joined with the file name and the book is queued.
            if (folderPath == null) {
                status = BookEntity.BOOK_STATUS_NEW;
            } else {
                urlBook = CommonUtils.joinPaths(folderPath, filename);
                status = BookEntity.BOOK_STATUS_DOWNLOAD_QUEUE;
            }

            BookEntity bookEntity = new BookEntity(
                    id,
                    bookTitle,
                    0,
                    0,
                    bookInfo.getString("tpl_ver"),
                    folderPath == null ? "" : folderPath,
                    uniqueKey,
                    thumbnailUrl,
                    id,
                    bookInfo.getInt("ver_num"),
                    folder,
                    createDate,
                    0,
                    bookInfo.getInt("total_page"),
                    status,
                    urlBook,
                    filename,
                    bookInfo.getLong("dl_size"),
                    bookInfo.getInt("dl_num"));
            mBooksList.add(bookEntity);
            mBookDbAccess.insertBook(bookEntity);
            // Links the book to category -1, the same value CategoryPresenter gives books whose
            // category is deleted.
            mBookCategoryAccess.insertBookCategory(id, -1);

            // move the waiting book to the front, after a leading book with status 0
            if (status == BookEntity.BOOK_STATUS_DOWNLOAD_QUEUE) {
                int firstInsertIdx = 0;
                // If the list held no other book, index 0 is the new book itself and the loop
                // below does nothing.
                if (mBooksList.get(0).getBookStatus() == BookEntity.BOOK_STATUS_DOWNLOADING) {
                    firstInsertIdx = 1;
                }

                // The new book starts at the last index and is swapped down one step at a time,
                // carrying sort numbers with it: for [A downloading, B, C] plus D, firstInsertIdx
                // is 1 and the list becomes [A, D, B, C].
                for (int i = mBooksList.size() - 1; i > firstInsertIdx; i--) {
                    swap(i, i - 1, true);
                }
            }
            return bookEntity;
        }
        return null;
    }

    /**
     * Registers the zip file at filePath as a book in compress status, named after the file.
     * Returns null when a book in compress or uncompressing status already points at the same
     * path.
     */
    public synchronized BookEntity importZipData(String filePath) {
        for (BookEntity bookEntity : mBooksList) {
            if ((bookEntity.getBookStatus() == BookEntity.BOOK_STATUS_COMPRESS
                    || bookEntity.getBookStatus() == BookEntity.BOOK_STATUS_UNCOMPRESSING)
                    && bookEntity.getFolderPath().equals(filePath)) {
                return null;
            }
        }

        int id = getIdMax() + 1;
        File file = new File(filePath);
        BookEntity bookEntity = new BookEntity(id, file.getName(), 0,
                0, "", "", "", "", id, 0,
                filePath, "", 0, 0,
                BookEntity.BOOK_STATUS_COMPRESS, "", "", 0L, 0);
        mBooksList.add(bookEntity);
        mBookDbAccess.insertBook(bookEntity);
        mBookCategoryAccess.insertBookCategory(id, -1);

        if (bookEntity.getBookStatus() == BookEntity.BOOK_STATUS_COMPRESS) {
            int firstInsertIdx = 0;
            if (mBooksList.get(0).getBookStatus() == BookEntity.BOOK_STATUS_DOWNLOADING) {
                firstInsertIdx = 1;
            }

            // Same placement as in insert: directly after a downloading book at index 0, otherwise
            // at the top.
            for (int i = mBooksList.size() - 1; i > firstInsertIdx; i--) {
                swap(i, i - 1, true);
            }
        }

        return bookEntity;
    }

    /**
     * Deletes every compress or uncompressing book whose folder path no longer exists and reports
     * whether any was deleted. The backward scan keeps the remaining indices valid while delete
     * removes entries.
     */
    public synchronized boolean checkZipData() {
        boolean result = false;
        // The list must have been loaded; if it has not, the process is ended.
        if (mBooksList == null) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
        for (int i = mBooksList.size() - 1; i >= 0; i--) {
            BookEntity bookEntity = mBooksList.get(i);
            if (bookEntity.getBookStatus() == BookEntity.BOOK_STATUS_COMPRESS
                    || bookEntity.getBookStatus() == BookEntity.BOOK_STATUS_UNCOMPRESSING) {
                File folder = new File(bookEntity.getFolderPath());
                if (!folder.exists()) {
                    delete(bookEntity);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Overwrites the given book's fields, uni_id included, from the same JSON keys insert reads
     * and writes the book back; a null book is returned as null without parsing.
     */
    public BookEntity updateBook(String jsonInfo, final BookEntity bookEntity) throws JSONException {
        if (bookEntity != null) {
            JSONObject jsonBook = new JSONObject(jsonInfo);
            bookEntity.setUniqueKey(jsonBook.getString("uni_id"));
            bookEntity.setBookTitle(jsonBook.getString("title"));
            bookEntity.setTplVersion(jsonBook.getString("tpl_ver"));
            bookEntity.setCreateDate(jsonBook.getString("timestamp"));
            bookEntity.setFilename(jsonBook.getString("dl_filename"));
            bookEntity.setBookVersion(jsonBook.getInt("ver_num"));
            bookEntity.setDownloadNumber(jsonBook.getInt("dl_num"));
            bookEntity.setTotalPage(jsonBook.getInt("total_page"));
            bookEntity.setFileSize(jsonBook.getLong("dl_size"));
            mBookDbAccess.updateBook(bookEntity);
        }

        return bookEntity;
    }

    /**
     * Same update, but the book is found in the list by its uni_id; returns null and writes
     * nothing when no book matches.
     */
    public BookEntity updateBook(String jsonInfo) throws JSONException {
        JSONObject jsonBook = new JSONObject(jsonInfo);
        String uniqueKey = jsonBook.getString("uni_id");
        BookEntity bookEntity = getBook(uniqueKey);
        if (bookEntity != null) {
            bookEntity.setBookTitle(jsonBook.getString("title"));
            bookEntity.setTplVersion(jsonBook.getString("tpl_ver"));
            bookEntity.setCreateDate(jsonBook.getString("timestamp"));
            bookEntity.setFilename(jsonBook.getString("dl_filename"));
            bookEntity.setBookVersion(jsonBook.getInt("ver_num"));
            bookEntity.setDownloadNumber(jsonBook.getInt("dl_num"));
            bookEntity.setTotalPage(jsonBook.getInt("total_page"));
            bookEntity.setFileSize(jsonBook.getLong("dl_size"));
            mBookDbAccess.updateBook(bookEntity);
        }

        return bookEntity;
    }

    /**
     * Writes only when the status differs, then drops any stored progress so getDownloadProgress
     * reports 0 until progress is set again.
     */
    public void updateBookStatus(final BookEntity bookEntity, int status) {
        if (bookEntity.getBookStatus() != status) {
            bookEntity.setBookStatus(status);
            mBookDbAccess.updateStatus(bookEntity.getBookId(), status);
            if (mProgressMap.containsKey(bookEntity.getBookId())) {
                mProgressMap.remove(bookEntity.getBookId());
            }
        }
    }

    /**
     * Writes only on change; the book's current folder path must be non-null for the comparison.
     */
    public void updateFolderPath(final BookEntity bookEntity, String folderPath) {
        if (!bookEntity.getFolderPath().equals(folderPath)) {
            bookEntity.setFolderPath(folderPath);
            mBookDbAccess.updateFolderPath(bookEntity.getBookId(), folderPath);
        }
    }

    /**
     * Returns the live list rather than a copy, so changes a caller makes affect this presenter.
     */
    public List<BookEntity> getAllBooks() {
        return mBooksList;
    }

    /**
     * Linear search by unique key: the first match wins, and null is returned when nothing matches
     * or the list is not loaded.
     */
    public BookEntity getBook(String key) {
        if (mBooksList != null) {
            for (BookEntity bookEntity : mBooksList) {
                if (bookEntity.getUniqueKey().equals(key)) {
                    return bookEntity;
                }
            }
        }

        return null;
    }

    public BookEntity getBook(int key) {
        if (mBooksList != null) {
            for (BookEntity bookEntity : mBooksList) {
                if (bookEntity.getBookId() == key) {
                    return bookEntity;
                }
            }
        }

        return null;
    }

    /**
     * Removes the book from the list, its category links and its database row. Favorites stored
     * under its unique key are deleted only when CommonUtils does not treat its URL path as online
     * viewing.
     */
    public void delete(final BookEntity bookEntity) {
        mBooksList.remove(bookEntity);
        mBookCategoryAccess.deleteBookCategory(bookEntity);
        mBookDbAccess.deleteBook(bookEntity);
        if (!CommonUtils.isViewBookOnline(bookEntity.getUrlPath())) {
            new FavoriteDbAccess().deleteAllFavorites(bookEntity.getUniqueKey());
        }
    }

    /**
     * Returns 0 when no progress was recorded.
     */
    public int getDownloadProgress(int bookId) {
        if (mProgressMap.containsKey(bookId)) {
            return mProgressMap.get(bookId);
        }

        return 0;
    }

    public void setDownloadProgress(int bookId, int percentage) {
        mProgressMap.put(bookId, percentage);
    }

    /**
     * Bubbles the book to index 0 by adjacent swaps, each saving the exchanged sort numbers, so
     * every book that was above it moves down one; returns false when the book is already first or
     * not in the list.
     */
    public synchronized boolean moveToTop(final BookEntity bookEntity) {
        int curIdx = mBooksList.indexOf(bookEntity);
        if (curIdx > 0) {
            for (int i = curIdx; i > 0; i--) {
                swap(i, i - 1, true);
            }

            return true;
        }

        return false;
    }

    /**
     * Bubbles the book to the last index, moving each later book up one; returns false when the
     * book is already last or absent.
     */
    public synchronized boolean moveToBottom(final BookEntity bookEntity) {
        int curIdx = mBooksList.indexOf(bookEntity);
        if (curIdx >= 0 && curIdx < mBooksList.size() - 1) {
            for (int i = curIdx; i < mBooksList.size() - 1; i++) {
                swap(i, i + 1, true);
            }

            return true;
        }

        return false;
    }

    /**
     * Same move, but with isUpdateDb false only the list order changes and sort numbers stay
     * behind, to be realigned later by correctSortNumber.
     */
    public synchronized boolean moveToBottom(final BookEntity bookEntity, boolean isUpdateDb) {
        int curIdx = mBooksList.indexOf(bookEntity);
        if (curIdx >= 0 && curIdx < mBooksList.size() - 1) {
            for (int i = curIdx; i < mBooksList.size() - 1; i++) {
                swap(i, i + 1, isUpdateDb);
            }

            return true;
        }

        return false;
    }

    /**
     * Reassigns the existing sort numbers so they rise with list position, keeping the same set of
     * numbers. Sort numbers 5, 2, 9 at positions 0, 1, 2 become 2, 5, 9, and only the first two
     * books are written.
     */
    public synchronized void correctSortNumber() {
        List<Integer> sortIds = new ArrayList<>();
        for (int i = 0; i < mBooksList.size(); i++) {
            sortIds.add(mBooksList.get(i).getSortNo());
        }
        Collections.sort(sortIds);

        for (int i = 0; i < mBooksList.size(); i++) {
            if (mBooksList.get(i).getSortNo() != sortIds.get(i)) {
                updateBookSortNumber(mBooksList.get(i), sortIds.get(i));
            }
        }
    }

    /**
     * Swaps two distinct books that are both in the list and saves their sort numbers.
     */
    public synchronized void swap(final BookEntity source, final BookEntity target) {
        if (source != target && mBooksList.contains(source)
                && mBooksList.contains(target)) {
            swap(mBooksList.indexOf(source), mBooksList.indexOf(target), true);
        }
    }

    /**
     * Exchanges two list positions and, if isUpdateDb, the two sort numbers, so each sort number
     * stays with its position rather than its book. Equal positions, or positions at or past the
     * list size, change nothing.
     */
    public synchronized void swap(int pos1, int pos2, boolean isUpdateDb) {
        int count = mBooksList.size();
        if (pos1 != pos2 && pos1 < count && pos2 < count) {
            BookEntity book1 = mBooksList.get(pos1);
            BookEntity book2 = mBooksList.get(pos2);
            mBooksList.set(pos1, book2);
            mBooksList.set(pos2, book1);

            if (isUpdateDb) {
                int tempSortNo = book1.getSortNo();
                updateBookSortNumber(book1, book2.getSortNo());
                updateBookSortNumber(book2, tempSortNo);
            }
        }
    }

    /**
     * Skips the write when the number is unchanged.
     */
    public synchronized void updateBookSortNumber(final BookEntity bookEntity, int sortNo) {
        if (bookEntity.getSortNo() != sortNo) {
            bookEntity.setSortNo(sortNo);
            mBookDbAccess.updateSortNumber(bookEntity.getBookId(), sortNo);
        }
    }

    /**
     * Largest book id in the list, or 0 when the list is empty.
     */
    private int getIdMax() {
        int max = 0;
        for (int i = 0; i < mBooksList.size(); i++) {
            if (max < mBooksList.get(i).getBookId()) {
                max = mBooksList.get(i).getBookId();
            }
        }

        return max;
    }

    /**
     * Counts books in download-queue status.
     */
    public int getWaitingCount() {
        int count = 0;
        for (BookEntity book : mBooksList) {
            if (book.getBookStatus() == BookEntity.BOOK_STATUS_DOWNLOAD_QUEUE) {
                count ++;
            }
        }

        return count;
    }
}
