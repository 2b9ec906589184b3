package com.belrilor.dbviewer.sdk.model;

/**
 * One entry of data/embed.txt: an image or GIF (type 1) or an HTML item (type 2) placed on a
 * page. A tap on an image opens its phone number, URL or linked page, in that order of
 * precedence.
 */
public class BookEmbedModel {

    //region Data
    private String mId;
    private int mPageNo;
    private int mType;
    private String mName;

    /**
     * The item area in page coordinates.
     */
    private float mX;
    private float mY;
    private float mWidth;
    private float mHeight;

    private int mOption;
    private String mFileName;
    /**
     * Kept as text; the viewer parses it when the link is tapped.
     */
    private String mLinkPageNo;
    private String mLinkUrl;
    private String mTel;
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

    public void setOption(int option) {
        mOption = option;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getLinkPageNo() {
        return mLinkPageNo;
    }

    public void setLinkPageNo(String linkPageNo) {
        mLinkPageNo = linkPageNo;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        mLinkUrl = linkUrl;
    }

    public String getTel() {
        return mTel;
    }

    public void setTel(String tel) {
        mTel = tel;
    }

    //endregion
}
