/*
 * Loads the categories of one type from the database and flattens their parent-child tree into an
 * ordered list of entries with depths, headed by a synthetic root with id -1. Building the list
 * starts in the constructor through loadData and loadDataAdapterCategory. The view then sets the
 * category being edited and the clicked new parent. remoteChildCategoryEdit can prune the edited
 * branch from the list. updateCategory or insertCategory then writes through the same
 * CategoryDbAccess. The edited and selected categories are shared state: updateCategory,
 * getCategoryParent and remoteChildCategoryEdit all read mCategoryEntityEdit, so it must be set
 * before any of them runs.
 */
package com.belrilor.dbviewer.presenter;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.database.CategoryDbAccess;
import com.belrilor.dbviewer.model.entity.CategoryEntity;
import com.belrilor.dbviewer.ui.view.IEditCategoryView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class EditCategoryPresenter {
    private IEditCategoryView mIEditCategoryView;
    private CategoryDbAccess mCategoryDbAccess;
    private List<CategoryEntity> mListDataCategory;
    /**
     * Category being edited; its id is kept by updateCategory and its parent id is looked up by
     * getCategoryParent.
     */
    private CategoryEntity mCategoryEntityEdit;
    private List<DataAdapterCategory> mListDataAdapterCategory;
    /**
     * Parent picked by the user; when non-null it overrides the existing parent in updateCategory
     * and the top level in insertCategory.
     */
    private CategoryEntity mCategoryEditOnClickSelect;
    private boolean mIsEdit = false;
    /**
     * Passed to every database query and to new entities, so only categories of this type are
     * listed or inserted.
     */
    private int mCategoryType;

    /**
     * Pairs a category with its depth in the tree, in the order produced by
     * loadDataAdapterCategory.
     */
    public class DataAdapterCategory{
        int level; // = 0 -> root , > 0 -> depth below root , -1 -> depth not resolved yet
        public CategoryEntity categoryEntity;
        DataAdapterCategory( int level , CategoryEntity categoryEntity){
            this.level = level;
            this.categoryEntity = categoryEntity;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public CategoryEntity getCategoryEntity() {
            return categoryEntity;
        }

        public void setCategoryEntity(CategoryEntity categoryEntity) {
            this.categoryEntity = categoryEntity;
        }
    }

    public EditCategoryPresenter(IEditCategoryView IEditCategoryView, int categoryType){
        mIEditCategoryView = IEditCategoryView;
        this.mCategoryType = categoryType;
        loadData();
    }

    public void loadData(){
        mCategoryDbAccess = new CategoryDbAccess();
        // Parent id -1 selects the top-level categories.
        mListDataCategory = mCategoryDbAccess.getListCategoryChildId(-1, mCategoryType);
        List<CategoryEntity> listOrderDataTmp = new ArrayList<>();
        // Reverses the list so that pushing it onto the stack in loadDataAdapterCategory makes the
        // pops come out in database order.
        for(int i = mListDataCategory.size(); i > 0 ;i--){
            listOrderDataTmp.add( mListDataCategory.get(i-1));
        }
        mListDataCategory = listOrderDataTmp;
        loadDataAdapterCategory();
    }

    // depth-first walk of the category tree, children pushed in reverse to keep their order
    private void loadDataAdapterCategory(){
        // The root entry uses id -1, so top-level categories, whose parent is -1, match it during
        // the depth lookup.
        mListDataAdapterCategory = new ArrayList<>();
        mListDataAdapterCategory.add(new DataAdapterCategory(0, new CategoryEntity(-1, mIEditCategoryView.getResourcesString(R.string.edit_category_screen_name_root), -1, mCategoryType)));
        Stack<DataAdapterCategory> stack = new Stack();
        for( CategoryEntity categoryEntity : mListDataCategory){
            // Top-level entries already carry level 1, so the lookup below leaves them unchanged.
            stack.push(new DataAdapterCategory(1, categoryEntity));
        }
        while (!stack.isEmpty()){
            DataAdapterCategory tmp =  stack.pop();
            // A parent is always added before its children are pushed, so a child popped with
            // level -1 finds it and gets parent level + 1; for example, root 0, then A 1, then A's
            // child 2. Only the first match sets the level.
            for( DataAdapterCategory d : mListDataAdapterCategory){
                if(d.getCategoryEntity().getCategoryId() == tmp.getCategoryEntity().getCategoryParent()){
                    if(tmp.getLevel() == -1) {
                        tmp.setLevel(d.getLevel() + 1);
                    }
                }
            }
            mListDataAdapterCategory.add(tmp);
            List<CategoryEntity> listCategoryChildId = mCategoryDbAccess.getListCategoryChildId(tmp.getCategoryEntity().getCategoryId()
                    , mCategoryType);
            List<CategoryEntity> listOrderTmp = new ArrayList<>();
            // Reversing before pushing makes children pop in their database order, giving a
            // pre-order list such as root, A, A1, B.
            for( int j = listCategoryChildId.size(); j > 0 ;j--){
                listOrderTmp.add(listCategoryChildId.get(j-1));
            }
            for( CategoryEntity categoryEntity : listOrderTmp){
                stack.push(new DataAdapterCategory(-1, categoryEntity));
            }

        }
    }

    public List<DataAdapterCategory> getListDataAdapterCategory() {
        return mListDataAdapterCategory;
    }

    public List<CategoryEntity> getListDataCategory() {
        return mListDataCategory;
    }

    public CategoryEntity getCategoryEntityEdit() {
        return mCategoryEntityEdit;
    }

    public void setCategoryEntityEdit(CategoryEntity categoryEntityEdit) {
        this.mCategoryEntityEdit = categoryEntityEdit;
    }

    public CategoryEntity getCategoryEditOnClickSelect() {
        return mCategoryEditOnClickSelect;
    }

    public void setCategoryEditOnClickSelect(CategoryEntity categoryEditOnClickSelect) {
        this.mCategoryEditOnClickSelect = categoryEditOnClickSelect;
    }

    /**
     * Removes the edited category and all its descendants from the adapter list. Each popped entry
     * pushes every entry whose parent is its id before the entry itself is removed, so the whole
     * branch goes.
     */
    public void remoteChildCategoryEdit(){
        Stack<DataAdapterCategory> stack = new Stack();
        for( DataAdapterCategory categoryEntity : mListDataAdapterCategory){
            if(categoryEntity.getCategoryEntity().getCategoryId() == mCategoryEntityEdit.getCategoryId()){
                stack.push(categoryEntity);
            }
        }
        while (!stack.isEmpty()){
            DataAdapterCategory tmp =  stack.pop();
            for( DataAdapterCategory d : mListDataAdapterCategory){
                if(tmp.getCategoryEntity().getCategoryId() == d.getCategoryEntity().getCategoryParent()){
                    stack.push(d);
                }
            }
            mListDataAdapterCategory.remove(tmp);
        }
    }

    /**
     * Returns -1 for a blank name, 1 when the database update succeeds and 0 when it fails.
     */
    public int updateCategory(String name){
        String nameConv = name.trim();
        if(nameConv.length() <= 0 ) return -1;
        CategoryEntity categoryEntity = new CategoryEntity();
        // With no new parent picked, the current parent is kept if it is found in the list;
        // otherwise the category moves to the top level (-1).
        if(mCategoryEditOnClickSelect == null){
            CategoryEntity cateparent;
            cateparent = getCategoryParent();
            if(cateparent == null){
                categoryEntity.setCategoryParent(-1);
            }else{
                categoryEntity.setCategoryParent(cateparent.getCategoryId());
            }
        }else{
            categoryEntity.setCategoryParent(mCategoryEditOnClickSelect.getCategoryId());
        }
        categoryEntity.setCategoryId(mCategoryEntityEdit.getCategoryId());
        categoryEntity.setCategoryName(nameConv);
        boolean result = mCategoryDbAccess.updateCategory(categoryEntity);
        if(result){
            return 1;
        }
        return 0;
    }

    /**
     * Returns -1 for a blank name, 1 on a successful insert and 0 on failure; the parent is the
     * picked category, or -1 for top level.
     */
    public int insertCategory(String name){
        int result = -1;
        String nameConv = name.trim();
        if(nameConv.length() <= 0 ) return result;
        int parentId = -1;
        if(mCategoryEditOnClickSelect != null){
            parentId = mCategoryEditOnClickSelect.getCategoryId();
        }
        CategoryEntity categoryEntity = new CategoryEntity(nameConv
                , parentId , mCategoryType);
        if(mCategoryDbAccess.insertCategory(categoryEntity)){
            result = 1;
        }else{
            result = 0;
        }
        return result;
    }

    /**
     * Returns the entity of the edited category's parent. It returns null when the parent is -1 or
     * the parent is not in the list.
     */
    public CategoryEntity getCategoryParent(){
        if(mCategoryEntityEdit.getCategoryParent() != -1){
            // Starts at 1 to skip the synthetic root entry.
            for( int i = 1; i < mListDataAdapterCategory.size(); i++){
                DataAdapterCategory daC = mListDataAdapterCategory.get(i);
                if(daC.getCategoryEntity().getCategoryId() == mCategoryEntityEdit.getCategoryParent()){
                    return daC.getCategoryEntity();
                }
            }
        }
        return null;
    }

    public boolean isEdit() {
        return mIsEdit;
    }

    public void setIsEdit(boolean isEdit) {
        this.mIsEdit = isEdit;
    }

    public int getCategoryType() {
        return mCategoryType;
    }

    public void setCategoryType(int categoryType) {
        this.mCategoryType = categoryType;
    }
}
