/*
 * Holds, in one mutable object, the models read for a book together with shared service instances
 * and the viewer's current state, so those pieces can be passed around as one reference. It has no
 * logic of its own: every member is a field with a getter that returns the stored reference or
 * value and a setter that overwrites it. Nothing is copied, validated or synchronized, so a list
 * or map handed to a setter stays shared with the caller. Until its setter is called, an object
 * field reads as null, an int as 0 and a boolean as false.
 */
package com.belrilor.dbviewer.sdk.model;

import com.belrilor.dbviewer.sdk.presenter.service.ViewDBReceiver;
import com.belrilor.dbviewer.sdk.ui.activity.ViewDBActivity;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class ConfigurationObjectWrapper {
    
    /**
     * Book models; each is null until its setter runs, and a setter may put null back.
     */
    private BookBasicModel mBookBasicInfo;
    private List<BookEmbedModel> mBookEmbedNormalList;
    private BookDesignModel mBookDesignInfo;
    private List<BookLinkOtherModel> mBookLinkOtherList;
    private List<BookMovieModel> mBookMovieList;
    private List<BookNewsModel> mBookNewsList;
    private List<BookPageModel> mBookPageList;
    private List<BookSettingModel> mBookSetting;
    private BookHighlightSetting mBookHighlightSetting;
    /**
     * Lists of highlights grouped under Integer keys; the getter hands out this same map, so a
     * change made through it is seen by every holder of this wrapper.
     */
    private Map<Integer, List<BookHighlight>> mBookHighLightList;
    private List<BookHideModel> mBookHide;
    /**
     * Changed only by setLoaded; filling the models above does not set it, so whoever loads them
     * must set it afterwards.
     */
    private boolean mIsLoaded;
    private boolean mIsShowTableIndex;

    //Global instance
    private ViewDBReceiver mViewDBReceiver;
    /**
     * Stored as passed; nothing here checks that the path exists.
     */
    private String mBookPath;
    /**
     * Shared through getPicasso, which returns null until setPicasso runs, so callers that load
     * images need it set first.
     */
    private Picasso mPicasso;

    //Viewer scope variables
    private int mCurrentPage;
    /**
     * Null until set, so a switch over getViewModeType before setViewModeType would throw a
     * NullPointerException.
     */
    private ViewDBActivity.ViewModeType mViewModeType;
    private boolean mIsDisplayingClipping;
    private boolean isShowMenuSticky;
    /**
     * Stored as given with no range check; reads 0 until set.
     */
    private int mMenuItemShow;
    /**
     * Exposed as getMemoColor and setMemoColor rather than through methods named after the field.
     */
    private int mMemoPaintColor;
    private int mMemoBlur;
    private int mMemoBold;
    private int mMemoType;
    /**
     * Read through getMemoStatus, not an is-prefixed getter like the other booleans.
     */
    private boolean mMemoStatus;
    /**
     * Null until set; nothing here trims or checks the keyword.
     */
    private String mSearchKeyword;

    public BookBasicModel getBookBasicInfo() {
        return mBookBasicInfo;
    }

    public void setBookBasicInfo(BookBasicModel bookBasicInfo) {
        this.mBookBasicInfo = bookBasicInfo;
    }

    public List<BookEmbedModel> getBookEmbedNormalList() {
        return mBookEmbedNormalList;
    }

    public void setBookEmbedNormalList(List<BookEmbedModel> bookEmbedNormalList) {
        this.mBookEmbedNormalList = bookEmbedNormalList;
    }

    public BookDesignModel getBookDesignInfo() {
        return mBookDesignInfo;
    }

    public void setBookDesignInfo(BookDesignModel bookDesignInfo) {
        this.mBookDesignInfo = bookDesignInfo;
    }

    public List<BookLinkOtherModel> getBookLinkOtherList() {
        return mBookLinkOtherList;
    }

    public void setBookLinkOtherList(List<BookLinkOtherModel> bookLinkOtherList) {
        this.mBookLinkOtherList = bookLinkOtherList;
    }

    public List<BookMovieModel> getBookMovieList() {
        return mBookMovieList;
    }

    public void setBookMovieList(List<BookMovieModel> bookMovieList) {
        this.mBookMovieList = bookMovieList;
    }

    public List<BookNewsModel> getBookNewsList() {
        return mBookNewsList;
    }

    public void setBookNewsList(List<BookNewsModel> bookNewsList) {
        this.mBookNewsList = bookNewsList;
    }

    public List<BookPageModel> getBookPageList() {
        return mBookPageList;
    }

    public void setBookPageList(List<BookPageModel> bookPageList) {
        this.mBookPageList = bookPageList;
    }

    public List<BookSettingModel> getBookSetting() { return mBookSetting; }

    public void setBookSetting(List<BookSettingModel> bookSetting) { this.mBookSetting = bookSetting; }

    public BookHighlightSetting getBookHighlightSetting() { return mBookHighlightSetting; }

    public void setBookHighlightSetting(BookHighlightSetting bookHighlightSetting) { this.mBookHighlightSetting = bookHighlightSetting; }

    public Map<Integer, List<BookHighlight>> getBookHighLightList() {
        return mBookHighLightList;
    }

    public void setBookHighLightList(Map<Integer, List<BookHighlight>> bookHighLightList) {
        this.mBookHighLightList = bookHighLightList;
    }

    public List<BookHideModel> getBookHide() { return mBookHide; }

    public void setBookHide(List<BookHideModel> bookHide) { this.mBookHide = bookHide; }

    public ViewDBReceiver getViewDBReceiver() {
        return mViewDBReceiver;
    }

    public void setViewDBReceiver(ViewDBReceiver viewDBReceiver) {
        this.mViewDBReceiver = viewDBReceiver;
    }

    public String getBookPath() {
        return mBookPath;
    }

    public void setBookPath(String bookPath) {
        this.mBookPath = bookPath;
    }

    /**
     * Holds whatever int was last set, with no check against the size of the page list.
     */
    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.mCurrentPage = currentPage;
    }

    public ViewDBActivity.ViewModeType getViewModeType() {
        return mViewModeType;
    }

    public void setViewModeType(ViewDBActivity.ViewModeType viewModeType) {
        this.mViewModeType = viewModeType;
    }

    public boolean isDisplayingClipping() {
        return mIsDisplayingClipping;
    }

    public void setIsDisplayingClipping(boolean isDisplayingClipping) {
        this.mIsDisplayingClipping = isDisplayingClipping;
    }

    public boolean isShowMenuSticky() {
        return isShowMenuSticky;
    }

    public void setIsShowMenuSticky(boolean isShow) {
        this.isShowMenuSticky = isShow;
    }

    public int getMenuItemShow() {
        return mMenuItemShow;
    }

    public void setMenuItemShow(int menuItemShow) {
        this.mMenuItemShow = menuItemShow;
    }

    public int getMemoBlur() {
        return mMemoBlur;
    }

    public void setMemoBlur(int memoBlur) {
        this.mMemoBlur = memoBlur;
    }

    public int getMemoBold() {
        return mMemoBold;
    }

    public void setMemoBold(int memoBold) {
        this.mMemoBold = memoBold;
    }

    public int getMemoType() {
        return mMemoType;
    }

    public void setMemoType(int memoType) {
        this.mMemoType = memoType;
    }

    public int getMemoColor() {
        return mMemoPaintColor;
    }

    public void setMemoColor(int memoColor) {
        this.mMemoPaintColor = memoColor;
    }

    public boolean getMemoStatus() {
        return mMemoStatus;
    }

    public void setMemoStatus(boolean status) {
        this.mMemoStatus = status;
    }

    public String getSearchKeyword() {
        return mSearchKeyword;
    }

    public void setSearchKeyword(String keyword) { this.mSearchKeyword = keyword; }

    public Picasso getPicasso() {
        return mPicasso;
    }

    public void setPicasso(Picasso picasso) { this.mPicasso = picasso; }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public void setLoaded(boolean loaded) {
        mIsLoaded = loaded;
    }
    
    public boolean getIsShowTableIndex() {
        return mIsShowTableIndex;
    }
    
    /**
     * Read back by getIsShowTableIndex; false until this is called.
     */
    public void setIsShowTableIndex(boolean isShowTableIndex) {
        mIsShowTableIndex = isShowTableIndex;
    }
}
