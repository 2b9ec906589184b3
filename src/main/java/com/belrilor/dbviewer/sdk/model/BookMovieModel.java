package com.belrilor.dbviewer.sdk.model;

/**
 * One entry of data/movie.txt: a video (type 1) or an audio player (type 2) placed on a page. The
 * media file is movie/&lt;name&gt;/&lt;name&gt;.mp4 or .mp3 under the book folder.
 */
public class BookMovieModel {

    /**
     * Flags that may appear inside the option text. The viewer matches each constant's name
     * (toString) as a substring of the option, so "Loop,AutoPlay" sets both.
     */
    public enum OptionType {
        Loop,
        Controls,
        AutoPlay
    }

    //region Data
    private String mId;
    private int mPageNo;
    private int mType;
    private String mName;

    /**
     * The player area in page coordinates.
     */
    private float mX;
    private float mY;
    private float mWidth;
    private float mHeight;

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

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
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

    public String getOption() {
        return mOption;
    }

    public void setOption(String option) {
        mOption = option;
    }

    //endregion
}
