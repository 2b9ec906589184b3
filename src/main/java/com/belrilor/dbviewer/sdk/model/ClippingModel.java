/*
 * Holds one clipping record: an int clipping id, the owning book id, a page name and number, a
 * file path and a creation date string. Two constructors fill it: one sets every field, the other
 * leaves the clipping id at 0. The class is not Serializable.
 */
package com.belrilor.dbviewer.sdk.model;

public class ClippingModel {
    private int mIdClipping;
    private String mBookId;
    private String mPageName;
    private int mPageNumber;
    private String mFilePath;
    private String mCreateDate;

    public ClippingModel(String id, String page_name, int page_number, String file_path, String create_date) {
        // Here the String id argument becomes the book id, not the clipping id, so getIdClipping()
        // returns 0 until setIdClipping is called.
        this.mBookId = id;
        this.mPageName = page_name;
        this.mPageNumber = page_number;
        this.mFilePath = file_path;
        this.mCreateDate = create_date;
    }


    public ClippingModel(int id, String book_id, String page_name, int page_number, String file_path, String create_date) {
        // This form sets all six fields, taking the int id as the clipping id and book_id
        // separately.
        this. mIdClipping = id;
        this. mBookId = book_id;
        this. mPageName = page_name;
        this. mPageNumber = page_number;
        this. mFilePath = file_path;
        this. mCreateDate = create_date;
    }
    public int getIdClipping() {
        return mIdClipping;
    }

    public void setIdClipping(int id) {
        mIdClipping = id;
    }

    public String getBookId() {
        return mBookId;
    }

    public void setBookId(String id) {
        mBookId = id;
    }

    public String getPageName() {
        return mPageName;
    }

    public void setPageName(String title) {
        mPageName = title;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public void setPageNumber(int page_number) {
        mPageNumber = page_number;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String file_path) {
        mFilePath = file_path;
    }

    public String getCreateDate() {
        // Returned exactly as stored; no date format is parsed or checked.
        return mCreateDate;
    }

    public void setCreateDate(String date) {
        mCreateDate = date;
    }
}
