package com.belrilor.dbviewer.sdk.model;

import java.io.Serializable;

/**
 * One entry of data/news.txt: a news box placed on a page. It is Serializable because the viewer
 * hands the entries to the sticky note list in a Bundle.
 */
public class BookNewsModel implements Serializable {

    //region Data
    private String mId;
    private int mPageNo;
    private String mText;

    /**
     * The box in page coordinates.
     */
    private float mX;
    private float mY;
    private float mWidth;
    private float mHeight;

    private int mNewsColor;
    private String mOption;
    //endregion


    //region Properties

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

    public float getX() {
        return mX;
    }

    public void setX(float x) {
        mX = x;
    }

    public float getY() {
        return mY;
    }

    public void setY(float y) {
        mY = y;
    }

    public float getWidth() {
        return mWidth;
    }

    public void setWidth(float width) {
        mWidth = width;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setHeight(float height) {
        mHeight = height;
    }

    public void setNewsColor(int newsColor) {
        mNewsColor = newsColor;
    }

    public void setOption(String option) {
        mOption = option;
    }

    //endregion
}
