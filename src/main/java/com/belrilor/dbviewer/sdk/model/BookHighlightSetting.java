package com.belrilor.dbviewer.sdk.model;

/**
 * The page size (data/highlight.txt) that highlight boxes are measured against. Both sizes stay 0
 * when the file is empty.
 */
public class BookHighlightSetting {

    //region Data
    private int mWidth;
    private int mHeight;
    //endregion


    //region Properties

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    //endregion
}
