/*
 * Drives a category list screen through ICategoryView for one category type. loadData fetches the
 * selected category, its sorted children and every category of the type, and sizes a checkbox
 * array that stays index-aligned with the children. Deletion walks a category's whole subtree and
 * reassigns the books or download items it held to category -1. It also moves those items to the
 * bottom of their ordering while keeping their relative order. The saved category id read from
 * shared preferences at construction is reset when the category it names is deleted.
 */
package com.belrilor.dbviewer.presenter;

import android.content.SharedPreferences;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.database.BookCategoryAccess;
import com.belrilor.dbviewer.model.database.CategoryDbAccess;
import com.belrilor.dbviewer.model.database.DownloadCategoryDbAccess;
import com.belrilor.dbviewer.model.database.DownloadItemDbAccess;
import com.belrilor.dbviewer.model.entity.BookCategoryEntity;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.model.entity.CategoryEntity;
import com.belrilor.dbviewer.model.entity.DownloadCategoryEntity;
import com.belrilor.dbviewer.model.entity.DownloadItemEntity;
import com.belrilor.dbviewer.ui.view.ICategoryView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class CategoryPresenter {
    private ICategoryView mICategoryView;
    /**
     * Category whose children are shown; replaced by loadData and setCategoryEntitySelect.
     */
    private CategoryEntity categoryEntitySelect;
    private List<CategoryEntity> mListDataCategory;
    private List<CategoryEntity> mListAllCategory;
    /**
     * One flag per entry of mListDataCategory at the same index; recreated all false on every
     * loadData.
     */
    private boolean[] mListDataCheckbox;
    private CategoryDbAccess mCategoryDbAccess;
    private int mCategoryType;
    private boolean mIsEdit = false;
    private BookPresenter mBookPresenter;
    private BookCategoryAccess mBookCategoryAccess;
    private DownloadCategoryDbAccess mDownloadCategoryDbAccess;
    private DownloadItemDbAccess mDownloadItemDbAccess;
    /**
     * Category id saved under "category_id" in the view's preferences, or -1 when none is stored.
     */
    private int mCurrentSavedId;

    /**
     * Takes the BookPresenter from the view, so book reordering acts on that shared instance and
     * its list.
     */
    public CategoryPresenter(ICategoryView iCategoryView, int categoryType) {
        mICategoryView = iCategoryView;
        mCategoryType = categoryType;
        mCategoryDbAccess = new CategoryDbAccess();
        mBookPresenter = mICategoryView.getBookPresenter();
        mBookCategoryAccess = new BookCategoryAccess();
        mDownloadCategoryDbAccess = new DownloadCategoryDbAccess();
        mDownloadItemDbAccess = new DownloadItemDbAccess();

        mCurrentSavedId = mICategoryView.getSharedPreferences().getInt("category_id", -1);
    }

    /**
     * Must run before the selection and lookup methods, which read the lists and the array built
     * here.
     */
    public void loadData(int categoryId) {
        categoryEntitySelect = mCategoryDbAccess.getCategory(categoryId, mCategoryType);
        mListDataCategory = mCategoryDbAccess.getListCategoryChildId(categoryId, mCategoryType);
        mListAllCategory = mCategoryDbAccess.getAllCategory(mCategoryType);
        Collections.sort(mListDataCategory);
        mListDataCheckbox = new boolean[mListDataCategory.size()];
    }

    public int countItemSelect() {
        int iCountTemp = 0;
        for (int i = 0; i < mListDataCheckbox.length; i++) {
            if (mListDataCheckbox[i]) {
                iCountTemp = iCountTemp + 1;
            }
        }
        return iCountTemp;
    }

    /**
     * Searches the full category list from the last loadData, so categories added since then are
     * not seen.
     */
    public boolean isParentHasChild(int parentId) {
        for (CategoryEntity categoryEntity: mListAllCategory) {
            if (categoryEntity.getCategoryParent() == parentId) {
                return true;
            }
        }

        return false;
    }

    public List<CategoryEntity> getmListDataCategory() {
        return mListDataCategory;
    }

    public boolean[] getmListDataCheckbox() {
        return mListDataCheckbox;
    }

    /**
     * True when every flag is set, which also holds when the list is empty.
     */
    public boolean isSelectAll(){
        int iCount = 0;
        boolean checkSelectAll = false;

        for (int i = 0; i < mListDataCheckbox.length; i++) {
            if(mListDataCheckbox[i]){
                iCount++;
            }
        }

        if(iCount == mListDataCheckbox.length){
            checkSelectAll = true;
        }
        return  checkSelectAll;
    }

    public void setTextTitle(String title) {
        mICategoryView.setTextTitle(title);
    }

    public void setTextBntSelectDeselectAll(int status) {
        mICategoryView.setTextBntSelectDeselectAll(status);
    }

    public boolean isEdit() {
        return mIsEdit;
    }

    /**
     * Changing edit mode also asks the view to update its list actions.
     */
    public void setEdit(boolean edit) {
        mIsEdit = edit;
        mICategoryView.setActionListViewCategory();
    }

    /**
     * Deletes every checked category together with its subtree, then reloads the top level with id
     * -1. Returns true when every listed child was checked.
     */
    public boolean deleteCategory() {
        int checkDelete = 0;

        for (int i = 0; i < mListDataCheckbox.length; i++) {
            if (mListDataCheckbox[i]) {
                CategoryEntity categoryEntity = mListDataCategory.get(i);

                if (checkDelete == 0) {
                    CategoryEntity back = mCategoryDbAccess.getCategory(categoryEntity.getCategoryParent(), mCategoryType);
                }

                deleteCategoryAndParent(categoryEntity);

                checkDelete += 1;

            }
        }

        boolean allSelected = checkDelete == mListDataCheckbox.length;
        // The count is taken before reloading because loadData replaces the checkbox array.
        loadData(-1);

        return allSelected;
    }

    /**
     * Deletes one category and its subtree, then shows its parent's children, or the top level
     * when the parent lookup returns null; always returns true.
     */
    public boolean deleteCategory(final CategoryEntity categoryEntity) {
        CategoryEntity back = mCategoryDbAccess.getCategory(categoryEntity.getCategoryParent(), mCategoryType);
        deleteCategoryAndParent(categoryEntity);

        if (back != null) {
            loadData(back.getCategoryId());
        } else {
            loadData(-1);
        }

        return true;
    }

    /**
     * Pops categories depth-first, pushing each one's children before deleting it, so the whole
     * subtree under categoryEntity is removed.
     */
    private void deleteCategoryAndParent(final CategoryEntity categoryEntity) {
        Stack stack = new Stack();
        stack.add(categoryEntity);
        while (!stack.isEmpty()) {
            CategoryEntity category = (CategoryEntity)stack.pop();
            for (CategoryEntity entity : mCategoryDbAccess.getListCategoryChildId(category.getCategoryId(), mCategoryType)) {
                stack.push(entity);
            }

            mCategoryDbAccess.deleteCategory(category.getCategoryId(), category.getCategoryType());
            // Type 1 takes the book path; any other type takes the download-item path.
            if (mCategoryType == 1) {
                List<BookCategoryEntity> bookCategoryEntities = mBookCategoryAccess.getAllBookCategoryWith(category.getCategoryId());
                List<BookEntity> listSort = new ArrayList<>();
                for (BookCategoryEntity bc : bookCategoryEntities) {
                    BookEntity tempBook = mBookPresenter.getBook(bc.getBookId());
                    if (tempBook != null) {
                        listSort.add(tempBook);
                    }
                }

                if (listSort.size() > 1) {
                    Collections.sort(listSort, new Comparator<BookEntity>() {
                        @Override
                        public int compare(BookEntity lhs, BookEntity rhs) {
                            Integer start = lhs.getSortNo();
                            Integer end = rhs.getSortNo();
                            return start.compareTo(end);
                        }
                    });
                }

                // Moving books in ascending sort order keeps that order at the bottom: with books
                // at sort numbers 3 and 7, the one at 3 goes last first and is then passed by the
                // one at 7. These moves skip the database, and correctSortNumber then writes
                // numbers that match the new list order.
                for (BookEntity book : listSort) {
                    mBookPresenter.moveToBottom(book, false);
                }
                mBookPresenter.correctSortNumber();

                // Books of the deleted category are reassigned to category -1.
                mBookCategoryAccess.updateAllBooksCategory(category.getCategoryId(), -1);
            } else {
                List<DownloadCategoryEntity> dtcList = mDownloadCategoryDbAccess.getAllDownloadCategoryWith(category.getCategoryId());
                List<DownloadItemEntity> dtiList = new ArrayList<>();
                List<DownloadItemEntity> allDti = mDownloadItemDbAccess.getAllDownloadItem();
                // Collects the download items linked to the category by matching ids against every
                // item.
                for (DownloadCategoryEntity dtc : dtcList) {
                    for (DownloadItemEntity dti : allDti) {
                        if (dtc.getDownloadId() == dti.getId()) {
                            dtiList.add(dti);
                        }
                    }
                }

                if (dtiList.size() > 1) {
                    Collections.sort(dtiList, new Comparator<DownloadItemEntity>() {
                        @Override
                        public int compare(DownloadItemEntity lhs, DownloadItemEntity rhs) {
                            Integer start = lhs.getmSortNo();
                            Integer end = rhs.getmSortNo();
                            return start.compareTo(end);
                        }
                    });
                }

                // move every download item of the deleted category to the bottom
                for (DownloadItemEntity dti : dtiList) {
                    int curIdx = allDti.indexOf(dti);
                    // Each step swaps neighbours in allDti together with their sort numbers and
                    // writes both, so sort numbers stay tied to positions. Handling items in
                    // ascending sort order keeps their relative order at the end: for X, Y, Z with
                    // sort numbers 1, 2, 3, moving X then Y leaves Z at 1, X at 2 and Y at 3.
                    if (curIdx < allDti.size() - 1) {
                        for (int i = curIdx; i < allDti.size() - 1; i++) {
                            DownloadItemEntity di1 = allDti.get(i);
                            DownloadItemEntity di2 = allDti.get(i + 1);
                            int tempSortNo = di1.getmSortNo();
                            di1.setmSortNo(di2.getmSortNo());
                            di2.setmSortNo(tempSortNo);
                            Collections.swap(allDti, i, i + 1);
                            mDownloadItemDbAccess.updateSortNumber(di2.getId(), di2.getmSortNo());
                            mDownloadItemDbAccess.updateSortNumber(di1.getId(), di1.getmSortNo());
                        }
                    }
                }
                mDownloadCategoryDbAccess.updateAllDownloadsCategory(category.getCategoryId(), -1);
            }

            // If the category saved in preferences is one of those deleted, the saved id is reset
            // to -1 and the stored name is cleared.
            if (mCurrentSavedId != -1) {
                if (mCurrentSavedId == category.getCategoryId()) {
                    mCurrentSavedId = -1;
                    SharedPreferences.Editor editor = mICategoryView.getSharedPreferences().edit();
                    editor.putInt("category_id", -1);
                    editor.putString("category_name", "");
                    editor.apply();
                }
            }
        }
    }

    /**
     * True when more than one flag is set.
     */
    public boolean isSelectManyCategory() {
        int iCount = 0;
        boolean checkSelectMany = false;

        for (int i = 0; i < mListDataCheckbox.length; i++) {
            if(mListDataCheckbox[i]){
                iCount ++;
            }
        }

        if(iCount >1){
            checkSelectMany = true;
        }
        return checkSelectMany;
    }

    /**
     * Name of the first checked category with a leading space, or an empty string when none is
     * checked.
     */
    public String getNameItemCategorySelect() {
        for (int i = 0; i < mListDataCheckbox.length; i++) {
            if (mListDataCheckbox[i]) {
                return " "+mListDataCategory.get(i).getCategoryName();
            }
        }

        return "";
    }

    public void setSelectAllItem(boolean checkSelectAll) {
        for (int i = 0; i < mListDataCheckbox.length; i++) {
            mListDataCheckbox[i] = checkSelectAll;
        }
    }

    /**
     * Moves up one level. It titles the view with the parent's name, or with the default header
     * when the parent lookup returns null, and reloads the parent's children. The view is
     * refreshed even when no category is selected.
     */
    public void backCategory() {

        if (categoryEntitySelect != null) {

            CategoryEntity back = mCategoryDbAccess.getCategory(categoryEntitySelect.getCategoryParent(), mCategoryType);
            if (back != null) {
                mICategoryView.setTextTitle(back.getCategoryName());
            } else {
                mICategoryView.setTextTitle(R.string.category_list_screen_header_title);
            }

            // loadData also replaces categoryEntitySelect with the parent category.
            loadData(categoryEntitySelect.getCategoryParent());
        }

        mICategoryView.notifyDataSetChangedCategory();
    }

    public void setCategoryEntitySelect(CategoryEntity categoryEntitySelect) {
        this.categoryEntitySelect = categoryEntitySelect;
    }

    public CategoryEntity getCategoryEntitySelect() {
        return categoryEntitySelect;
    }

    public int getCategoryType() {
        return mCategoryType;
    }

    /**
     * A new type takes effect on the next loadData; the lists already loaded keep the old type.
     */
    public void setCategoryType(int categoryType) {
        mCategoryType = categoryType;
    }
}
