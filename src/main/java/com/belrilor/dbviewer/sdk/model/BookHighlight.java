package com.belrilor.dbviewer.sdk.model;

/**
 * One text fragment of a page's highlight file (data/highlight/NNNN.txt) with its box in the
 * coordinates of the highlight setting's page size.
 */
public class BookHighlight {

    //region Data
    private String mId;
    private float mX;
    private float mY;
    private float mWidth;
    private float mHeight;
    private String mText;
    private int mOption;
    //endregion


    //region Properties

    public void setId(String id) {
        mId = id;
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

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setOption(int option) {
        mOption = option;
    }

    //endregion
}
