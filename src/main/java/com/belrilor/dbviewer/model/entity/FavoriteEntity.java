/*
 * Stores one saved page of a book: the book id and title, a save name, creation date, page number,
 * URL and the chapter's name. The constructor is the only one and sets every field, and each field
 * can later be replaced through its setter.
 */
package com.belrilor.dbviewer.model.entity;

/**
 * 用户收藏页面实体类
 * 
 *
 */
public class FavoriteEntity {

    private int mFavoriteID;

    /**
     * The book id is kept as a String here while BookEntity stores it as an int, so matching a
     * favorite to a book needs a conversion between the two forms.
     */
    private String mBookID;

    private String mBookTitle;

    private String mSaveName;

    /**
     * The creation date is a plain String, so any format check or ordering by date happens outside
     * this class.
     */
    private String mCreateDate;

    private int mPageNum;

    private String mUrl;

    /**
     * 章节的名字
     */
    private String mPageName;

    public int getFavoriteID() {
        return mFavoriteID;
    }

    public void setFavoriteID(int favoriteID) {
        this.mFavoriteID = favoriteID;
    }

    public String getBookID() {
        return mBookID;
    }

    public void setBookID(String bookID) {
        this.mBookID = bookID;
    }

    public String getBookTitle() {
        return mBookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.mBookTitle = bookTitle;
    }

    public String getSaveName() {
        return mSaveName;
    }

    public void setSaveName(String saveName) {
        this.mSaveName = saveName;
    }

    public String getCreateDate() {
        return mCreateDate;
    }

    public void setCreateDate(String createDate) {
        this.mCreateDate = createDate;
    }

    public int getPageNum() {
        return mPageNum;
    }

    public void setPageNum(int pageNum) {
        this.mPageNum = pageNum;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getPageName() {
        return mPageName;
    }

    public void setPageName(String pageName) {
        this.mPageName = pageName;
    }

    public FavoriteEntity(int favoriteID, String bookID, String bookTitle, String saveName,
            String createDate, int pageNum, String url, String pageName) {
        super();
        this.mFavoriteID = favoriteID;
        this.mBookID = bookID;
        this.mBookTitle = bookTitle;
        this.mSaveName = saveName;
        this.mCreateDate = createDate;
        this.mPageNum = pageNum;
        this.mUrl = url;
        this.mPageName = pageName;
    }
}
