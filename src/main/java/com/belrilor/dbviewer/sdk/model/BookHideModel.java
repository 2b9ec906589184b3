/*
 * Plain mutable holder for an int id, an int page number and several int switches; the accessors
 * store and return values unchanged, and the class is not Serializable.
 */
package com.belrilor.dbviewer.sdk.model;

public class BookHideModel {

    //region Data
    private int mId;
    /**
     * The page number has no range check, so 0 or negative values are kept as given.
     */
    private int mPage_no;
    /**
     * Each switch starts at 0 when not set; this class gives no meaning to 0, 1 or any other
     * value.
     */
    private int mPdf;
    private int mCrop;
    private int mPrint;
    private int mLabel;
    private int mMemo;
    private int mSearch;

    //endregion

    //region Properties

    public int getmId() {
        return mId;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public int getmPage_no() {
        return mPage_no;
    }

    public void setmPage_no(int mPage_no) {
        this.mPage_no = mPage_no;
    }

    public int getmPdf() {
        return mPdf;
    }

    public void setmPdf(int mPdf) {
        this.mPdf = mPdf;
    }

    public int getmCrop() {
        return mCrop;
    }

    public void setmCrop(int mCrop) {
        this.mCrop = mCrop;
    }

    public int getmPrint() {
        return mPrint;
    }

    public void setmPrint(int mPrint) {
        this.mPrint = mPrint;
    }

    public int getmLabel() {
        return mLabel;
    }

    public void setmLabel(int mLabel) {
        this.mLabel = mLabel;
    }

    public int getmMemo() {
        return mMemo;
    }

    public void setmMemo(int mMemo) {
        this.mMemo = mMemo;
    }

    //endregion
}
