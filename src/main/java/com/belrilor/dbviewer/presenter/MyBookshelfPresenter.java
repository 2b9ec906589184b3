/*
 * Supplies a bookshelf screen with its book list, selection state and search results.
 * reloadAllBooks loads all books, book-category links and book categories from the book presenter
 * and database helpers. It fills mBooks with the selected category's books and derives
 * mVisibleBooks from them, either as a plain copy or as the result of the active text search.
 * Selection is a map from book ID to a flag, and most selection helpers look only at visible
 * books. search matches on an AsyncTask handed to the view and swaps the visible list in
 * onPostExecute. Query terms and the saved selection snapshot are static, so every instance shares
 * them.
 */
package com.belrilor.dbviewer.presenter;

import android.os.AsyncTask;

import com.belrilor.dbviewer.model.database.BookCategoryAccess;
import com.belrilor.dbviewer.model.database.CategoryDbAccess;
import com.belrilor.dbviewer.model.database.CategoryTable;
import com.belrilor.dbviewer.model.entity.BookCategoryEntity;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.model.entity.CategoryEntity;
import com.belrilor.dbviewer.ui.view.IMyBookshelfView;
import com.belrilor.dbviewer.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyBookshelfPresenter  {
    private IMyBookshelfView mView;
    private List<BookEntity> mBooks;
    private List<BookEntity> mVisibleBooks;
    /**
     * Selection flags keyed by book ID; a missing key and false both mean unselected, so readers
     * check containsKey before unboxing the flag.
     */
    private Map<Integer, Boolean> mSelectedList;
    /**
     * Search text per book; when a book has an entry, processSearchQuery compares against it
     * instead of reading the book's text file.
     */
    private Map<BookEntity,String> mCacheTextList;
    private List<CategoryEntity> mCategoryList;
    private BookCategoryAccess mBookCategoryAccess;
    private List<BookCategoryEntity> mBookCategoryList;
    /**
     * Category last passed to reloadAllBooks; a null argument keeps the previous value.
     */
    private Integer mSelectedCategoryList;
    private CategoryDbAccess mCategoryDbAccess;
    private BookPresenter mBookPresenter;
    /**
     * Ordered list of every book from the book presenter; reorderItems moves entries within it.
     */
    private List<BookEntity> mListAllBook;
    /**
     * processSearchQuery only matches books while this is zero.
     */
    private int mTaskCount;
    private static final String SEARCH_TAG ="SEARCH_TAG";
    /**
     * Whitespace-split terms of the current search; null means no search is active, so
     * reloadAllBooks shows mBooks unfiltered.
     */
    private static String[] mQueryList;
    /**
     * True once a search result has been applied; mIsSearching is true from the start of search
     * until then.
     */
    private boolean mSearchStatus = false;
    private boolean mIsSearching = false;
    /**
     * IDs selected when saveSelectedState last ran; being static it outlives this presenter
     * instance.
     */
    private static List<Integer> mSelectedState;
    /**
     * IDs of books that matched by title rather than by text content in the last search.
     */
    private List<Integer> listIDBookSearchTitle;
    private List<BookEntity> mSearchResults;

    public MyBookshelfPresenter(IMyBookshelfView view, BookPresenter presenter) {
        mView = view;
        mBooks = new ArrayList<>();
        mVisibleBooks = new ArrayList<>();
        mSelectedList = new HashMap<>();
        mCacheTextList = new HashMap<>();
        mCategoryList = new ArrayList<>();
        mBookPresenter = presenter;
        mBookCategoryAccess = new BookCategoryAccess();
        mCategoryDbAccess = new CategoryDbAccess();
        listIDBookSearchTitle = new ArrayList<>();
    }
    public List<BookEntity> getBooksVisible() {
        return mVisibleBooks;
    }
    public List<BookEntity> getBooks() {
        return mBooks;
    }
    public List<BookEntity> getListAllBook() {
        return mListAllBook;
    }
    public boolean getSearchStatus() {
        return mSearchStatus;
    }
    public boolean getSearchingFlag() {
        return mIsSearching;
    }
    /**
     * Looks only in mBooks, so a book outside the selected category returns null.
     */
    public BookEntity getBook(int bookId) {
        for (BookEntity book : mBooks) {
            if (book.getBookId() == bookId) {
                return book;
            }
        }
        return null;
    }
    /**
     * Rebuilds mBooks and the visible list for a category and prunes the selection; does nothing
     * without a book presenter.
     */
    public void reloadAllBooks(Integer categoryId) {
        if (mBookPresenter == null)
            return;
        mBookPresenter.loadData();
        if (categoryId != null) {
            mSelectedCategoryList = categoryId;
        }

        mBookCategoryList = mBookCategoryAccess.getAllBookCategory();
        if (mBookPresenter == null)
            return;
        mListAllBook = mBookPresenter.getAllBooks();
        mCategoryList = mCategoryDbAccess.getAllCategory(CategoryTable.CATEGORY_TYPE_BOOK);

        // Indexing by ID lets category results be replaced by the instances held in mListAllBook;
        // an ID missing from the index adds null to mBooks.
        Map<Integer, BookEntity> mapBooks = new HashMap<>();
        for (BookEntity book : mListAllBook) {
            mapBooks.put(book.getBookId(), book);
        }

        mBooks.clear();
        for (BookEntity book : mBookPresenter.loadBooksCategory(mSelectedCategoryList)) {
            mBooks.add(mapBooks.get(book.getBookId()));
        }

        // Books outside the category lose their selection entry entirely.
        for (BookEntity book : mListAllBook) {
            if (!mBooks.contains(book)) {
                removeSelected(book.getBookId());
            }
        }
        // With no active query the visible list mirrors mBooks; otherwise search(null) reruns the
        // stored terms against the new mBooks in the background.
        if (mQueryList == null) {
            mVisibleBooks.clear();
            mVisibleBooks.addAll(mBooks);
        }
        else {
            search(null);
        }
        mView.reloadAllStableId();
        // Entries for IDs that match no book are kept but set to false; put on an existing key is
        // not a structural change, so iterating the entry set stays valid.
        if (mSelectedList != null) {
            for (Map.Entry<Integer, Boolean> entry : mSelectedList.entrySet()) {
                if (!mapBooks.containsKey(entry.getKey())) {
                    mSelectedList.put(entry.getKey(), false);
                }
            }
        }
    }

    public CategoryEntity getCategory(int pCategoryId) {
        CategoryEntity category = mCategoryDbAccess.getCategory(pCategoryId, CategoryTable.CATEGORY_TYPE_BOOK);
        return category;
    }

    /**
     * Queries the database on each call instead of returning the mCategoryList loaded by
     * reloadAllBooks.
     */
    public List<CategoryEntity> getListCategory() {
        return mCategoryDbAccess.getAllCategory(CategoryTable.CATEGORY_TYPE_BOOK);
    }

    /**
     * Mirrors a drag within mVisibleBooks onto mListAllBook, using visible-list positions;
     * mVisibleBooks itself is not changed here.
     */
    public void reorderItems(int fromPosition, int toPosition) {
        // 1. Get From item and To item
        BookEntity fromItem = mVisibleBooks.get(fromPosition);
        BookEntity toItem = null;
        boolean isDownTo = false;
        // Moving down inserts after the target, moving up inserts before it. If the target is the
        // last visible row and mListAllBook has exactly toPosition+1 books, toItem stays null and
        // the book is appended. Example: 5 visible books, 5 in total, drag 1 to 4 gives an append.
        if (toPosition > fromPosition) {
            isDownTo = true;
            if (toPosition + 1 == mVisibleBooks.size()) {
                if (mListAllBook.size() == toPosition + 1) {
                    toItem = null;
                }
                else {
                    toItem = mVisibleBooks.get(toPosition);
                }
            }
            else {
                toItem = mVisibleBooks.get(toPosition);
            }
        }
        else {
            toItem = mVisibleBooks.get(toPosition);
        }

        // 2. Get item should be used to modify in all books list (mListAllBook).
        BookEntity fromItem_ = null;
        // Breaking right after remove keeps the loop from advancing an iterator over a
        // structurally changed list.
        for (BookEntity book : mListAllBook) {
            if (fromItem.getBookId() == book.getBookId()) {
                mListAllBook.remove(book);
                fromItem_ = book;
                break;
            }
        }
        // 3. Move item in the all books list (mListAllBook).
        if (fromItem_ != null) {
            if (toItem != null) {
                for (int i = 0; i < mListAllBook.size(); i++) {
                    BookEntity book = mListAllBook.get(i);
                    if (toItem.getBookId() == book.getBookId()) {
                        if (isDownTo) {
                            // i is found after the moved book was removed, so i+1 lands just past
                            // the target. Example: [A,B,C,D], move A down onto C: [B,C,D], C at 1,
                            // insert at 2 gives [B,C,A,D].
                            mListAllBook.add(i+1, fromItem_);
                        }
                        else {
                            mListAllBook.add(i, fromItem_);
                        }
                        break;
                    }
                }
            }
            else {
                mListAllBook.add(fromItem_);
            }
        }
    }

    /**
     * Replaces the snapshot with IDs of visible books whose flag is true, in visible order.
     */
    public void saveSelectedState() {
        mSelectedState = new ArrayList<>();
        for (int i = 0; i < mVisibleBooks.size(); i++) {
            int bookId = mVisibleBooks.get(i).getBookId();
            if (mSelectedList.containsKey(bookId)) {
                if (mSelectedList.get(bookId)) {
                    mSelectedState.add(bookId);
                }
            }
        }
    }

    /**
     * Restores true flags for visible books in the snapshot, skipping downloading ones; it never
     * clears flags and needs saveSelectedState to have created the snapshot first.
     */
    public void loadSelectedState() {
        if (mSelectedList == null || mVisibleBooks == null) {
            return;
        }
        for (int i=0; i < mVisibleBooks.size(); i++) {
            int bookId = mVisibleBooks.get(i).getBookId();
            if (mSelectedState.contains(mVisibleBooks.get(i).getBookId())) {
                if (mVisibleBooks.get(i).getBookStatus() != BookEntity.BOOK_STATUS_DOWNLOADING) {
                    mSelectedList.put(bookId, true);
                }
            }
        }
    }

    public List<BookEntity> getVisibleBooks() {
        return mVisibleBooks;
    }

    /**
     * Swaps the list reference; search and reloadAllBooks later clear and refill whatever list was
     * passed in.
     */
    public void setVisibleBooks(List<BookEntity> visibleBooks) {
        this.mVisibleBooks = visibleBooks;
    }
    public void updateStatus(BookEntity book,int videoStatus){
        mBookPresenter.updateBookStatus(book, videoStatus);
    }
    public void removeSelected(int bookId) {
        if (mSelectedList.containsKey(bookId)) {
            mSelectedList.remove(bookId);
        }
    }
    /**
     * Checking a downloading, uncompressing or downloaded book is ignored, while unchecking is
     * always stored; position indexes mVisibleBooks.
     */
    public void setSelect(int position, boolean isChecked) {
        int bookStatus = mVisibleBooks.get(position).getBookStatus();
        int bookId = mVisibleBooks.get(position).getBookId();
        if(isChecked==true && (bookStatus==BookEntity.BOOK_STATUS_DOWNLOADING || bookStatus==BookEntity.BOOK_STATUS_UNCOMPRESSING || bookStatus==BookEntity.BOOK_STATUS_DOWNLOADED)){
            return;
        }
        mSelectedList.put(bookId, isChecked);
    }

    /**
     * Covers every selected ID in the map, visible or not, taking the category of its first link
     * in mBookCategoryList. Unlinked books add nothing, and a shared category appears once per
     * book. reloadAllBooks must run first to load the links.
     */
    public ArrayList<Integer> getSelectedCategoryList() {
        ArrayList<Integer> selectedCateLists = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> entry : mSelectedList.entrySet()) {
            if (entry.getValue()) {
                int bookId = entry.getKey();
                for (BookCategoryEntity cateBook: mBookCategoryList) {
                    if (bookId == cateBook.getBookId()) {
                        selectedCateLists.add(cateBook.getCategoryId());
                        break;
                    }
                }
            }
        }
        return selectedCateLists;
    }

    /**
     * Visible selected books whose status is downloaded, new, not authenticated, update or normal,
     * in visible order.
     */
    public ArrayList<Integer> getSelectedBookList() {
        ArrayList<Integer> selectedBookLists = new ArrayList<>();
        for (BookEntity book : mVisibleBooks) {
            if(book.getBookStatus() == BookEntity.BOOK_STATUS_DOWNLOADED ||book.getBookStatus() == BookEntity.BOOK_STATUS_NEW ||book.getBookStatus() == BookEntity.BOOK_STATUS_NOT_AUTHENTICATED ||book.getBookStatus() == BookEntity.BOOK_STATUS_UPDATE  || book.getBookStatus() == BookEntity.BOOK_STATUS_NORMAL)
            {
                if (mSelectedList.containsKey(book.getBookId()) && mSelectedList.get(book.getBookId()) == true) {
                    selectedBookLists.add(book.getBookId());

                }
            }
        }
        return selectedBookLists;
    }


    /**
     * Positions at or past the end return false instead of throwing.
     */
    public boolean isSelected(int position) {
        if (position < mVisibleBooks.size()) {
            int bookId = mVisibleBooks.get(position).getBookId();
            if (!mSelectedList.containsKey(bookId)) {
                return false;
            }
            return mSelectedList.get(bookId);
        }
        return false;
    }

    public void clearSelected() {
        if (mSelectedList != null) {
            mSelectedList.clear();
        }
    }

    public void clearSelectedState() {
        if (mSelectedState != null) {
            mSelectedState.clear();
        }
    }

    /**
     * Returns true when a visible book that selectAll would select is still unselected, and false
     * for an empty list. Example: [A selected, B normal and unselected] gives true.
     */
    public boolean isSelectAll() {
        for (int i=0; i < mVisibleBooks.size(); i++) {
            int bookId = mVisibleBooks.get(i).getBookId();
            if (!mSelectedList.containsKey(bookId) || !mSelectedList.get(bookId)) {
                if (mVisibleBooks.get(i).getBookStatus() != BookEntity.BOOK_STATUS_DOWNLOADING &&mVisibleBooks.get(i).getBookStatus() != BookEntity.BOOK_STATUS_UNCOMPRESSING &&mVisibleBooks.get(i).getBookStatus() != BookEntity.BOOK_STATUS_DOWNLOADED) {
                    return true;
                }
            }
        }
        return false;
    }
    public boolean isVisibleButtonDelete() {
        for (int i=0; i < mVisibleBooks.size(); i++) {
            int bookId = mVisibleBooks.get(i).getBookId();
            if (mSelectedList.containsKey(bookId)&&mSelectedList.get(bookId)){
                return true;
            }
        }
        return false;
    }

    /**
     * Downloading, uncompressing and downloaded books count whatever their flag. Example: three
     * visible books, one downloading and one flagged, gives 2.
     */
    public int countBookSelected() {
        int selectedNumber = 0;
        for (int i=0; i < mVisibleBooks.size(); i++) {
            int bookId = mVisibleBooks.get(i).getBookId();
            int bookStatus = mVisibleBooks.get(i).getBookStatus();
            if(bookStatus==BookEntity.BOOK_STATUS_DOWNLOADING||bookStatus==BookEntity.BOOK_STATUS_UNCOMPRESSING||bookStatus==BookEntity.BOOK_STATUS_DOWNLOADED||(mSelectedList.containsKey(bookId)&&mSelectedList.get(bookId))) {
                selectedNumber += 1;
            }
        }
        return selectedNumber;
    }

    /**
     * Counts only visible books whose flag is true, ignoring status.
     */
    public int countBookSelectedToDelete() {
        int selectedNumber = 0;
        for (int i=0; i < mVisibleBooks.size(); i++) {
            int bookId = mVisibleBooks.get(i).getBookId();
            if(mSelectedList.containsKey(bookId)&&mSelectedList.get(bookId)) {
                selectedNumber += 1;
            }
        }
        return selectedNumber;
    }

    public BookEntity getFirstSelected() {
        for (int i=0; i < mVisibleBooks.size(); i++) {
            int bookId = mVisibleBooks.get(i).getBookId();
            if (mSelectedList.containsKey(bookId)&&mSelectedList.get(bookId)) {
                return mVisibleBooks.get(i);
            }
        }
        return null;
    }

    /**
     * Skipped statuses keep their existing flags; hidden books are untouched.
     */
    public void selectAll() {
        for (int i=0; i < mVisibleBooks.size(); i++) {
            int bookId = mVisibleBooks.get(i).getBookId();
            int bookStatus = mVisibleBooks.get(i).getBookStatus();
            if(bookStatus==BookEntity.BOOK_STATUS_DOWNLOADING||bookStatus==BookEntity.BOOK_STATUS_UNCOMPRESSING||bookStatus==BookEntity.BOOK_STATUS_DOWNLOADED){
                continue;
            }
            mSelectedList.put(bookId, true);
        }
    }

    /**
     * Unlike selectAll, this also drops flags of books not currently visible.
     */
    public void deselectAll() {
        mSelectedList.clear();
    }

    /** Searches the books for the given text.
     *
     * @param value
     */
    public synchronized void search(String value) {
        // Cleared at once, so for a non-blank query the view sees an empty list until
        // onPostExecute refills it.
        mVisibleBooks.clear();
        mSearchStatus = false;
        mIsSearching = true;
        String query = null;
        if (value != null) {
            query = value.trim();
        }

        // A blank query drops the stored terms and shows all of mBooks synchronously. A null
        // value, as from reloadAllBooks, skips this and reuses the previous terms.
        if(query!= null  && query.trim().equals("")){
            mQueryList = null;
            mVisibleBooks.addAll(mBooks);
            mView.reloadAllStableId();
            mView.notifyDataSetChanged();
        }else {
            final String queryTrim = query;
            mView.showSearchLoading(new AsyncTask<Void, Void, Void>() {
                private List<BookEntity> mResults;

                @Override
                protected Void doInBackground(Void... params) {
                    if (queryTrim != null) {
                        // Splits on runs of whitespace; the query is already trimmed, so there is
                        // no leading empty term.
                        mQueryList = queryTrim.split("\\s+");
                    }

                    // Runs off the main thread; mResults keeps this task's list even if a later
                    // search replaces mSearchResults.
                    processSearchQuery();
                    mResults = mSearchResults;
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // AsyncTask calls this on the main thread, so touching the list and view here
                    // is in step with the UI.
                    mVisibleBooks.clear();
                    mVisibleBooks.addAll(mResults);
                    mView.notifyDataSetChanged();
                    mView.hideSearchLoading();
                    mSearchStatus = true;
                    mIsSearching = false;
                    if (mVisibleBooks.size() == 0) {
                        mView.showSearchEmptyDialog();
                    }
                }
            });
        }
    }

    /**
     * Rebuilds results and title-match IDs from scratch, checking each book of mBooks in order
     * against cached text or data/txtsearch.txt under the book's folder.
     */
    private void processSearchQuery() {
        listIDBookSearchTitle = new ArrayList<>();
        mSearchResults = new ArrayList<>();
        if (mTaskCount == 0) {
            for(int i=0; i<mBooks.size(); i++) {
                BookEntity book = mBooks.get(i);
                if (mCacheTextList.containsKey(book)) {
                    if (compare(mCacheTextList.get(book), book)) {
                        mSearchResults.add(book);
                    }
                }
                else {
                    String text = CommonUtils.readFile(CommonUtils.joinPaths(book.getFolderPath(),"/data/txtsearch.txt"));
                    if (compare(text, book)) {
                        mSearchResults.add(book);
                    }
                }
            }
        }
    }

    /**
     * Matching is case-insensitive. Without text, a title containing any term matches. With text,
     * a match needs one whitespace-separated word containing every term, else the title check
     * runs. Example: terms [cat, at], text "concatenate dog" matches through "concatenate". Title
     * matches are recorded in listIDBookSearchTitle.
     */
    private boolean compare(String content, BookEntity mBook) {
        if (content == null || content.equals("")) {
            for (int i = 0; i < mQueryList.length; i++) {
                if (mBook.getBookTitle().toLowerCase().contains(mQueryList[i].trim().toLowerCase())) {
                    listIDBookSearchTitle.add(mBook.getBookId());
                    return true;
                }
            }
        }
        else {
            String[] phrases = content.toLowerCase().split("\\s+");
            boolean found = false;
            for (String phrase : phrases) {
                boolean mTempStatus = true;
                for (int i = 0; i < mQueryList.length; i++) {
                    if (!phrase.contains(mQueryList[i].trim().toLowerCase())) {
                        mTempStatus = false;
                        break;
                    }
                }
                if (mTempStatus) {
                    found = true;
                }
            }
            if (found) {
                return true;
            }
            else {
                for (int i = 0; i < mQueryList.length; i++) {
                    if (mBook.getBookTitle().toLowerCase().contains(mQueryList[i].trim().toLowerCase())) {
                        listIDBookSearchTitle.add(mBook.getBookId());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when a book with a category link is visible, selected, and has status downloaded, new,
     * not authenticated, update or normal; each link is checked against every visible book.
     */
    public boolean isShowButtonAddCategory(){
        for(int i=0;i<mBookCategoryList.size();i++) {
            BookCategoryEntity book = mBookCategoryList.get(i);
            for (int j = 0; j < mVisibleBooks.size(); j++) {
                BookEntity mBook = mVisibleBooks.get(j);
                if (mBook.getBookId() == book.getBookId()) {
                    if(mSelectedList.containsKey(mBook.getBookId()) && mSelectedList.get(mBook.getBookId()) ){
                        if(mBook.getBookStatus() == BookEntity.BOOK_STATUS_DOWNLOADED ||mBook.getBookStatus() == BookEntity.BOOK_STATUS_NEW ||mBook.getBookStatus() == BookEntity.BOOK_STATUS_NOT_AUTHENTICATED ||mBook.getBookStatus() == BookEntity.BOOK_STATUS_UPDATE  ||mBook.getBookStatus() == BookEntity.BOOK_STATUS_NORMAL){
                            return true;
                        }
                    }

                }
            }
        }
        return false;
    }

    /**
     * Returns -1 for an ID not in mCategoryList, which also ends getCategoryPath's recursion.
     */
    public int getCategoryParent(int categoryId) {
        for (CategoryEntity category : mCategoryList) {
            if (category.getCategoryId() == categoryId) {
                return category.getCategoryParent();
            }
        }
        return -1;
    }

    public String getCategoryPath(int categoryId, String path) {
        if (categoryId != -1) {
            int    parentId = getCategoryParent(categoryId);
            String name     = "";
            for (CategoryEntity category : mCategoryList) {
                if (category.getCategoryId() == categoryId) {
                    name = category.getCategoryName();
                }
            }
            String prePath = getCategoryPath(parentId, path);
            return prePath + "  " + "\u3009" + " " + name;
        }
        else {
            return path;
        }
    }

    /**
     * Reads child categories of the book type straight from the database on each call.
     */
    public List<CategoryEntity> getCategoryChild(int categoryId) {
        List<CategoryEntity> listCategoryChildId = mCategoryDbAccess.getListCategoryChildId(categoryId, CategoryTable.CATEGORY_TYPE_BOOK);
        return listCategoryChildId;
    }

    public List<Integer> getListIDBookSearchTitle() {
        return listIDBookSearchTitle;
    }

    public void setListIDBookSearchTitle(List<Integer> listIDBookSearchTitle) {
        this.listIDBookSearchTitle = listIDBookSearchTitle;
    }

}
