/*
 * Holds one sticky note: its id, book id, page number, colour as an int, position and size as
 * floats, creation date as a String and its text. The full constructor fills every field at once;
 * the empty one leaves numbers at 0 and strings null for the setters to fill. Nothing relates or
 * checks the fields, so a negative size or an origin off the page is stored as given.
 */
package com.belrilor.dbviewer.sdk.model;

public class StickyNoteModel {
    private int mStickyId;
    private String mBookId;
    private int mPageNumber;
    /**
     * Colour is kept as a plain int and returned unchanged.
     */
    private int mStickyColor;
    /**
     * Origin and size are separate floats; no unit or bound is enforced here.
     */
    private float mOriginX;
    private float mOriginY;
    private float mSizeWidth;
    private float mSizeHeight;
    private String mCreateDate;
    private String mStickyContent;


    public StickyNoteModel() {
    }

    /**
     * Argument order matters: originX, originY, then width and height; swapping two floats, or the
     * two ints, still compiles and silently stores the wrong values.
     */
    public StickyNoteModel(int stickyId, String bookId, int pageNumber, int stickyColor, float originX, float originY, float sizeWidth, float sizeHeight, String createDate, String stickyContent) {
        this.mStickyId = stickyId;
        this.mBookId = bookId;
        this.mPageNumber = pageNumber;
        this.mStickyColor = stickyColor;
        this.mOriginX = originX;
        this.mOriginY = originY;
        this.mSizeWidth = sizeWidth;
        this.mSizeHeight = sizeHeight;
        this.mCreateDate = createDate;
        this.mStickyContent = stickyContent;
    }

    public int getStickyId() {
        return mStickyId;
    }

    public String getBookId() {
        return mBookId;
    }

    public String getCreateDate() {
        return mCreateDate;
    }

    public float getOriginX() {
        return mOriginX;
    }

    public float getOriginY() {
        return mOriginY;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public float getSizeHeight() {
        return mSizeHeight;
    }

    public float getSizeWidth() {
        return mSizeWidth;
    }

    public int getStickyColor() {
        return mStickyColor;
    }

    public String getStickyContent() {
        return mStickyContent;
    }

    public void setStickyId(int mStickyId) {
        this.mStickyId = mStickyId;
    }

    public void setBookId(String mBookId) {
        this.mBookId = mBookId;
    }

    public void setPageNumber(int mPageNumber) {
        this.mPageNumber = mPageNumber;
    }

    public void setStickyColor(int mStickyColor) {
        this.mStickyColor = mStickyColor;
    }

    public void setOriginX(float mOriginX) {
        this.mOriginX = mOriginX;
    }

    public void setOriginY(float mOriginY) {
        this.mOriginY = mOriginY;
    }

    public void setSizeWidth(float mSizeWidth) {
        this.mSizeWidth = mSizeWidth;
    }

    public void setSizeHeight(float mSizeHeight) {
        this.mSizeHeight = mSizeHeight;
    }

    public void setCreateDate(String mCreateDate) {
        this.mCreateDate = mCreateDate;
    }

    public void setStickyContent(String mStickyContent) {
        this.mStickyContent = mStickyContent;
    }

}
