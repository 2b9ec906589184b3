/*
 * Serializable record of one page entry: a string id, an int page number and two free-form strings
 * for text and option, each behind a plain getter and setter.
 */
package com.belrilor.dbviewer.sdk.model;

import java.io.Serializable;

public class BookPageModel implements Serializable {

    //region Data
    private String mId;
    private int mPageNo;
    private String mText;
    /**
     * Option is a String here, while BookLinkOtherModel and CatalogModel store their option as an
     * int.
     */
    private String mOption;
    //endregion


    //region Properties

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public int getPageNo() {
        return mPageNo;
    }

    public void setPageNo(int pageNo) {
        mPageNo = pageNo;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getOption() {
        return mOption;
    }

    public void setOption(String mOption) {
        this.mOption = mOption;
    }

    //endregion
}
