/*
 * Builds an indented, depth-first list of the categories of one type, then uses it to pick a
 * target category and link books or download items to it. The constructor seeds the list with a
 * root entry (id -1, level 0), and loadData places each reachable category under its parent, so a
 * node's descendants follow it directly with larger levels. getDataIndex, getIdList and
 * getFullPath all rely on that ordering: a subtree is the run of deeper entries after a node, and
 * ancestors are found by scanning backwards for ever smaller levels. The save methods write
 * category links through the database access classes and then adjust sort numbers.
 */
package com.belrilor.dbviewer.presenter;

import com.belrilor.dbviewer.model.database.BookCategoryAccess;
import com.belrilor.dbviewer.model.database.CategoryDbAccess;
import com.belrilor.dbviewer.model.database.DownloadCategoryDbAccess;
import com.belrilor.dbviewer.model.database.DownloadItemDbAccess;
import com.belrilor.dbviewer.model.entity.BookCategoryEntity;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.model.entity.CategoryEntity;
import com.belrilor.dbviewer.model.entity.DownloadCategoryEntity;
import com.belrilor.dbviewer.model.entity.DownloadItemEntity;
import com.belrilor.dbviewer.model.entity.SelectCategoryEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectCategoryPresenter {
    /**
     * Flat tree in display order; the root added by the constructor stays at index 0 because
     * loadData only inserts after a parent's position.
     */
    private List<SelectCategoryEntity> mDataList = new ArrayList<>();

    private int mCategoryType;
    private BookPresenter mBookPresenter;

    public SelectCategoryPresenter(String rootName, int categoryType, BookPresenter bookPresenter) {
        mDataList.add(new SelectCategoryEntity(-1, 0, rootName));

        mCategoryType = categoryType;
        mBookPresenter = bookPresenter;
        loadData();
    }

    public List<SelectCategoryEntity> getDataList() {
        return mDataList;
    }

    /**
     * Falls back to 0, the root's position, when no entry has catId, so callers get the root
     * instead of an error.
     */
    public int getDataIndex(int catId) {
        for (int i = 0; i < mDataList.size(); i++) {
            if (mDataList.get(i).getId() == catId)
                return i;
        }
        return 0;
    }

    /**
     * Returns catId followed by the ids of its whole subtree, or an empty list when catId is
     * absent. Example with root(0), A(1), B(2), C(1): asking for A gives [A, B], and the scan
     * stops at C because level 1 is not deeper than A's.
     */
    public ArrayList<Integer> getIdList(int catId) {
        ArrayList<Integer> returnList = new ArrayList<>();

        for (int i = 0; i < mDataList.size(); i++) {
            if (mDataList.get(i).getId() == catId) {
                returnList.add(mDataList.get(i).getId());

                // collect all following entries deeper than the matched one (its sub-categories)
                int level = mDataList.get(i).getLevel();
                for (int j = i + 1; j < mDataList.size(); j++) {
                    if (mDataList.get(j).getLevel() > level)
                        returnList.add(mDataList.get(j).getId());
                    else
                        break;
                }

                break;
            }
        }

        return returnList;
    }

    /**
     * Joins names from the root down to catId. Example with root(0), A(1), B(2), C(1), D(2): for D
     * the target level starts at 1, the backward scan meets C first giving "C 〉 D", then needs
     * level 0, passes B and A, and reaches the root. An unknown catId maps to index 0, leaves
     * level at 0 and yields only the root's name.
     */
    public String getFullPath(int catId) {
        String strReturn = String.valueOf(mDataList.get(getDataIndex(catId)).getName());

        int level = 0;
        for (int i = 0; i < mDataList.size(); i++) {
            if (mDataList.get(i).getId() == catId) {
                // Target is the parent's level; each match lowers it by one, so only the nearest
                // preceding entry at each shallower level is prepended.
                level = mDataList.get(i).getLevel() - 1;
                break;
            }
        }

        // walk backwards, prepending each ancestor level by level
        for (int j = getDataIndex(catId) - 1; j >= 0; j--) {
            if (level == mDataList.get(j).getLevel()) {
                level = mDataList.get(j).getLevel() - 1;
                strReturn = mDataList.get(j).getName() + "  〉 " + strReturn;
            }
        }

        return strReturn;
    }

    /**
     * Runs repeated passes over the fetched categories; each pass places every category whose
     * parent is already placed, so a child read before its parent lands in a later pass.
     * Categories whose parent never appears are left out once a pass makes no progress.
     */
    public void loadData() {
        CategoryDbAccess categoryDbAccess = new CategoryDbAccess();
        List<CategoryEntity> result = categoryDbAccess.getAllCategory(mCategoryType);

        // Holds the same ids as mDataList at the same indices, starting with -1 for the root, so
        // indexOf on a parent id gives the parent's row in mDataList.
        List<Integer> tempIdList = new ArrayList<>();
        tempIdList.add(-1);

        while (result.size() > 0) {
            int remainingBefore = result.size();
            for (int i = 0; i < result.size(); i++) {
                CategoryEntity categoryEntity = result.get(i);

                if (tempIdList.contains(categoryEntity.getCategoryParent())) {
                    // Removal shifts later elements down; the decrement makes the loop's i++
                    // revisit this slot, which now holds the next element.
                    i--;
                    result.remove(categoryEntity);

                    int index = tempIdList.indexOf(categoryEntity.getCategoryParent());
                    int level = mDataList.get(index).getLevel() + 1;
                    SelectCategoryEntity newEntry = new SelectCategoryEntity(categoryEntity.getCategoryId(), level, categoryEntity.getCategoryName());

                    // insert after the parent's last descendant
                    for (int j = index + 1; j <= mDataList.size(); j++) {
                        // Entries at the new level or deeper belong to the parent's existing
                        // children and their subtrees, so the scan passes them and inserts at the
                        // first shallower entry or at the end. Example: root, A(1), B(2 under A),
                        // and a new child of the root at level 1: j passes A and B and appends
                        // after A's subtree.
                        if (j == mDataList.size()) {
                            mDataList.add(newEntry);
                            tempIdList.add(categoryEntity.getCategoryId());
                            break;
                        } else if (mDataList.get(j).getLevel() < level) {
                            mDataList.add(j, newEntry);
                            // Inserting into both lists at the same position keeps the index
                            // pairing that indexOf depends on.
                            tempIdList.add(j, categoryEntity.getCategoryId());
                            break;
                        }
                    }
                }
            }
            // A pass that places nothing means the rest have no reachable parent.
            if (result.size() == remainingBefore)
                break;
        }
    }

    /**
     * Links each selected book not already in catId, comparing ids against the existing links,
     * then has BookPresenter renumber sort order.
     */
    public void saveDataTypeBook(ArrayList<Integer> selectedBookIdList, int catId) {
        BookCategoryAccess bookCategoryAccess = new BookCategoryAccess();
        List<BookEntity> bookEntities = new ArrayList<>();

        boolean isExist;
        // Existing links are read once, before any new link is written.
        List<BookCategoryEntity> result = bookCategoryAccess.getAllBookCategoryWith(catId);
        for (Integer bookId : selectedBookIdList) {
            isExist = false;
            for (BookCategoryEntity entity : result) {
                if (bookId.equals(entity.getBookId())) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                // A book is collected only when the access layer reports the link as written.
                if (bookCategoryAccess.updateBookCategory(bookId, catId)) {
                    bookEntities.add(mBookPresenter.getBook(bookId.intValue()));
                }
            }
        }

        if (bookEntities.size() > 1) {
            Collections.sort(bookEntities, new Comparator<BookEntity>() {
                @Override
                public int compare(BookEntity o1, BookEntity o2) {
                    return Integer.valueOf(o1.getSortNo()).compareTo(o2.getSortNo());
                }
            });
        }

        mBookPresenter.correctSortNumber();
    }

    /**
     * Same link check as for books, then each newly linked item is moved to the end of the full
     * item list.
     */
    public void saveDataTypeDownload(ArrayList<Integer> selectedBookIdList, int catId) {
        DownloadCategoryDbAccess downloadCategoryDbAccess = new DownloadCategoryDbAccess();
        DownloadItemDbAccess downloadItemDbAccess = new DownloadItemDbAccess();

        List<DownloadItemEntity> downloadItemEntities = new ArrayList<>();
        // The full list is the source for both the newly linked entities and the reordering, so
        // indexOf later finds the very same objects.
        List<DownloadItemEntity> result2 = downloadItemDbAccess.getAllDownloadItem();
        List<DownloadCategoryEntity> result = downloadCategoryDbAccess.getAllDownloadCategoryWith(catId);

        boolean isExist;
        for (Integer bookId : selectedBookIdList) {
            isExist = false;
            for (DownloadCategoryEntity entity : result) {
                if (bookId.equals(entity.getDownloadId())) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                if (downloadCategoryDbAccess.updateDownloadCategory(bookId, catId)) {
                    for (DownloadItemEntity entity : result2) {
                        if (bookId.equals((entity.getId()))) {
                            downloadItemEntities.add(entity);
                            break;
                        }
                    }
                }
            }
        }

        if (downloadItemEntities.size() > 1) {
            Collections.sort(downloadItemEntities, new Comparator<DownloadItemEntity>() {
                @Override
                public int compare(DownloadItemEntity o1, DownloadItemEntity o2) {
                    return Integer.valueOf(o1.getmSortNo()).compareTo(o2.getmSortNo());
                }
            });
        }

        // move each newly categorized item to the end of the list, swapping sort numbers along the way
        for (DownloadItemEntity item : downloadItemEntities) {
            // Bubbles the item to the last position: each step trades sort numbers with the next
            // entry and stores both. Example: [X1, Y2, Z3] moving X gives [Y1, Z2, X3]. Items are
            // handled in ascending sort-number order, so they end at the tail in that same
            // relative order.
            int index = result2.indexOf(item);
            if (index < result2.size() - 1) {
                for (int i = index; i < result2.size() - 1; i++) {
                    DownloadItemEntity d1 = result2.get(i);
                    DownloadItemEntity d2 = result2.get(i + 1);

                    int tmpSortNo = d1.getmSortNo();
                    d1.setmSortNo(d2.getmSortNo());
                    d2.setmSortNo(tmpSortNo);

                    Collections.swap(result2, i, i + 1);
                    downloadItemDbAccess.updateSortNumber(d2.getId(), d2.getmSortNo());
                    downloadItemDbAccess.updateSortNumber(d1.getId(), d1.getmSortNo());
                }
            }
        }
    }
}
