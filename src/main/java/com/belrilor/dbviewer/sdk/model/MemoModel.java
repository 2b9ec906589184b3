/*
 * Holds one memo record: its id, the id of its book, a file path, a page number and a creation
 * date kept as a String. Either constructor may be used; the no-argument one leaves every field at
 * 0 or null for the setters to fill.
 */
package com.belrilor.dbviewer.sdk.model;

public class MemoModel {
    private int mMemoId;
    private String mBookId;
    private String mFilePath;
    private int mPageNumber;
    private String mCreateDate;

    public MemoModel() {
    }

    public MemoModel(int memoId, String bookId, String filePath, int pageNumber, String createDate) {
        this.mMemoId = memoId;
        this.mBookId = bookId;
        this.mFilePath = filePath;
        this.mPageNumber = pageNumber;
        this.mCreateDate = createDate;
    }

    public int getMemoId() {
        return mMemoId;
    }

    public void setMemoId(int mMemoId) {
        this.mMemoId = mMemoId;
    }


    public String getBookId() {
        return mBookId;
    }

    public void setBookId(String mBookId) {
        this.mBookId = mBookId;
    }


    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String mFilePath) {
        this.mFilePath = mFilePath;
    }


    public int getPageNumber() {
        return mPageNumber;
    }

    public void setPageNumber(int mPageNumber) {
        this.mPageNumber = mPageNumber;
    }


    public String getCreateDate() {
        return mCreateDate;
    }

    /**
     * Named setmCreateDate, unlike the other setters; the date string is stored without parsing.
     */
    public void setmCreateDate(String mCreateDate) {
        this.mCreateDate = mCreateDate;
    }

}
