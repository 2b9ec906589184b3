/*
 * Manages bookmarks of book pages stored through FavoriteDbAccess. It adds a bookmark only when
 * none exists for the same book key and page, and it lists them with a parallel list of selection
 * flags. The selection flags drive counting, finding the first selected item and bulk deletion.
 * loadData must run before selection calls, because it sizes the flag list to match the favorites.
 * Book details come from an optional BookPresenter, or from a direct database query when that
 * presenter is unset.
 */
package com.belrilor.dbviewer.presenter;

import android.database.DatabaseUtils;
import android.util.Log;

import com.belrilor.dbviewer.model.database.BookDbAccess;
import com.belrilor.dbviewer.model.database.FavoriteDbAccess;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.model.entity.FavoriteEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FavoritePresenter extends com.belrilor.dbviewer.sdk.presenter.FavoritePresenter {

    private Boolean mIsEdit = false;
    private List<FavoriteEntity> mFavoriteList =new ArrayList<>();
    private List<Boolean> mSelectedList = new ArrayList<>();
    private FavoriteDbAccess mFavoriteDbAccess;
    private BookPresenter mBookPresenter;
    public FavoritePresenter() {
        mFavoriteDbAccess = new FavoriteDbAccess();
    }
    public static void initClass() {
        // Assigns the inherited static mClass to this subclass.
        mClass = FavoritePresenter.class;
    }
    public void setBookPresenter(BookPresenter bookPresenter) {
        this.mBookPresenter = bookPresenter;
    }
    @Override
    public boolean addBookmark(String uniqueKey,String bookName,String bookAuthor,  int pageNumber, String bmkName) {
        Calendar now = Calendar.getInstance();

        Log.d("FavoritePresenter", "addBookmark pageName = " + bmkName);

        // Builds "year/month/day hour:minute" with no zero padding; the month is 0-based in
        // Calendar, hence the +1, and minute 7 is written as "7".
        String date = now.get(Calendar.YEAR) + "/"+ (now.get(Calendar.MONTH) + 1) + "/"+now.get(Calendar.DATE)+ " " + now.get(Calendar.HOUR_OF_DAY) + ":"+now.get(Calendar.MINUTE);
        String urlPath = getBookUrl(uniqueKey);
        // Returns false, without inserting, when a bookmark for this book key and page already
        // exists.
        FavoriteEntity bookmark = mFavoriteDbAccess.getFavorite(uniqueKey, pageNumber);
        if(bookmark == null){

            insertData(new FavoriteEntity(0, uniqueKey, bookName, bookAuthor, date, pageNumber, urlPath, bmkName));
            return true;
        }else{
            return false;
        }
    }
    private void insertData(FavoriteEntity favoriteEntity){
        mFavoriteDbAccess.insertFavorite(favoriteEntity);
    }

    /**
     * Clears and refills both lists so that selection index i always refers to favorite i, with
     * all flags reset to false.
     */
    public void loadData(){
        mFavoriteList.clear();
        mSelectedList.clear();
        mFavoriteList.addAll(mFavoriteDbAccess.getAllFavorite());
        for(int i=0;i<mFavoriteList.size();i++){
            mSelectedList.add(false);
        }
    }

    public List<FavoriteEntity> getData(){
        return mFavoriteList;
    }

    public List<Boolean> getSelectedList(){
        return mSelectedList;
    }

    /**
     * The position must be below the number of loaded favorites, or List.set throws.
     */
    public void select(int position,boolean isSelect){
        mSelectedList.set(position, isSelect);
    }

        public void setAll(boolean isSelect){
        for(int i=0;i<mFavoriteList.size();i++){
            select(i, isSelect);
        }
    }

    /**
     * Deletes by favorite id and then reloads, which also clears every selection flag.
     */
    public void deleteSelectedItems(){
        for(int i=0;i<mFavoriteList.size();i++){
            if(mSelectedList.get(i)){
                mFavoriteDbAccess.deleteFavorite(mFavoriteList.get(i).getFavoriteID());
            }
        }
        loadData();
    }

    /**
     * Returns true as soon as any item is unselected. It returns false when every item is selected
     * or the list is empty.
     */
    public boolean isSelectAll(){
        for(int i=0;i<mFavoriteList.size();i++){
            if(!mSelectedList.get(i)){
                return true;
            }
        }
        return false;
    }

    public int getSelectedCount(){
        int count = 0;
        for(int i=0;i<mSelectedList.size();i++){
            if(mSelectedList.get(i)){
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the selected favorite with the lowest index, or null when nothing is selected.
     */
    public FavoriteEntity getFirstSelectedItem(){
        for(int i=0;i<mSelectedList.size();i++){
            if(mSelectedList.get(i)){
                return mFavoriteList.get(i);
            }
        }
        return null;
    }

    public void setEditMode(boolean isEdit){
        mIsEdit = isEdit;
    }

    public Boolean isEditMode(){
        return mIsEdit;
    }

    public String getBookUrl(String uniqueKey){
        // Without a BookPresenter, the first book whose unique_key matches is read straight from
        // the database; a null key becomes the text "null" through String.valueOf.
        if(mBookPresenter == null){
            // quote the key as an SQL string literal so it is compared as a value
            String quotedKey = DatabaseUtils.sqlEscapeString(String.valueOf(uniqueKey));
            List<BookEntity> bookEntityList = new BookDbAccess().getAllBooksWithCondition("unique_key = " + quotedKey);
            if(bookEntityList.size() > 0){
                return bookEntityList.get(0).getUrlPath();
            }else{
                return null;
            }
        }else{
            BookEntity bookEntity = mBookPresenter.getBook(uniqueKey);
            if(bookEntity != null){
                return bookEntity.getUrlPath();
            }else{
                return null;
            }
        }
    }

    /**
     * Calls mBookPresenter without a null check, so setBookPresenter must have been called first;
     * returns null when no book matches.
     */
    public String getFolderPath(String uniqueKey){
        BookEntity bookEntity = mBookPresenter.getBook(uniqueKey);
        if(bookEntity != null){
            return bookEntity.getFolderPath();
        }else{
            return null;
        }
    }

    /**
     * Like getFolderPath, needs a BookPresenter set; -1 means no book matches the key.
     */
    public int getBookStatus(String uniqueKey){
        BookEntity bookEntity = mBookPresenter.getBook(uniqueKey);
        if(bookEntity != null){
            return bookEntity.getBookStatus();
        }else{
            return -1;
        }
    }
}
