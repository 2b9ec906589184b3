/*
 * Describes one entry of a content list: a category, a type code, a name and a page number,
 * optionally with a file extension. The page number is stored twice: mPageNo stays as built, while
 * mShowPageNo starts equal to it and can only be changed to -1.
 */
package com.belrilor.dbviewer.sdk.model;

public class ContentListModel {

    private String mCategory;
    private int mContentType;
    private String mContentName;
    private int mPageNo;
    /**
     * Starts as pageNo in both constructors; after setShowPageNo it is -1, so a page 12 entry then
     * shows -1 while getPageNo still returns 12.
     */
    private int mShowPageNo;
    private String mExtensionFile;

    /**
     * Leaves mExtensionFile null, so getExtensionFile returns null unless setExtensionFile is
     * called.
     */
    public ContentListModel(String category, int contentType, String contentName, int pageNo) {
        this.mCategory = category;
        this.mContentType = contentType;
        this.mContentName = contentName;
        this.mPageNo = pageNo;
        this.mShowPageNo = pageNo;
    }

    public ContentListModel(String category, int contentType, String contentName, int pageNo, String mExtensionFile) {
        this.mCategory = category;
        this.mContentType = contentType;
        this.mContentName = contentName;
        this.mPageNo = pageNo;
        this.mShowPageNo = pageNo;
        this.mExtensionFile = mExtensionFile;
    }

    public String getCategory() {
        return mCategory;
    }

    public int getContentType() {
        return mContentType;
    }

    public String getContentName() {
        return mContentName;
    }

    public int getPageNo() {
        return mPageNo;
    }

    public int getShowPageNo() {
        return mShowPageNo;
    }

    public void setShowPageNo() {
        this.mShowPageNo = -1;
    }

    public String getExtensionFile() {
        return mExtensionFile;
    }

    public void setExtensionFile(String mExtensionFile) {
        this.mExtensionFile = mExtensionFile;
    }
}
