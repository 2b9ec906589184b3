/*
 * Serializable record of one linked region on a page: its page, a rectangle of float coordinates,
 * link targets held as strings, a color and type codes, and popup dimensions paired with unit
 * codes. Every member is a direct getter or setter, so no value is parsed, bounded or converted,
 * and unset strings stay null while unset numbers read 0.
 */
package com.belrilor.dbviewer.sdk.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so changing the field set changes the derived one and breaks
 * reading previously serialized instances.
 */
public class BookLinkOtherModel implements Serializable {


    //region Data
    private String mId;
    private int mPageNo;
    /**
     * The owning page is an int but the target page is a String that is never parsed or
     * range-checked here; CatalogModel, by contrast, keeps its link page as an int.
     */
    private String mLinkPageNo;
    private String mLinkUrl;
    private String mTel;
    /**
     * An int color code, not a color string as in BookDesignModel; 0 when never set.
     */
    private int mLinkColor;

    /**
     * The rectangle is stored as raw floats with no unit or normalization applied here; a negative
     * width or height is kept unchanged.
     */
    private float mX;
    private float mY;
    private float mWidth;
    private float mHeight;

    /**
     * Type and option are raw ints with no defined set of values in this class; both start at 0.
     */
    private int mType;
    private int mOption;
    /**
     * A URL string separate from mLinkUrl; this class never relates or checks the two.
     */
    private String mUrl;

    /**
     * Each popup size is split into a float amount and an int unit code; the two must be read
     * together, since nothing here converts between units.
     */
    private float mPopUpWidth;
    private int mPopUpWidthUnit;
    private float mPopUpHeight;
    private int mPopUpHeightUnit;

    /**
     * Null until setIcon is called.
     */
    private String mIcon;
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

    public void setPageNo(int mPageNo) {
        this.mPageNo = mPageNo;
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

    public int getLinkColor() {
        return mLinkColor;
    }

    public void setLinkColor(int mLinkColor) {
        this.mLinkColor = mLinkColor;
    }

    public float getX() {
        return mX;
    }

    public void setX(float mX) {
        this.mX = mX;
    }

    public float getY() {
        return mY;
    }

    public void setY(float mY) {
        this.mY = mY;
    }

    public float getWidth() {
        return mWidth;
    }

    public void setWidth(float mWidth) {
        this.mWidth = mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setHeight(float mHeight) {
        this.mHeight = mHeight;
    }

    public int getType() {
        return mType;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    public int getOption() {
        return mOption;
    }

    public void setOption(int mOption) {
        this.mOption = mOption;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String mIcon) {
        this.mIcon = mIcon;
    }

    public float getPopUpWidth() {
        return mPopUpWidth;
    }

    public void setPopUpWidth(float mPopUpWidth) {
        this.mPopUpWidth = mPopUpWidth;
    }

    public int getPopUpWidthUnit() {
        return mPopUpWidthUnit;
    }

    public void setPopUpWidthUnit(int mPopUpWidthUnit) {
        this.mPopUpWidthUnit = mPopUpWidthUnit;
    }

    public float getPopUpHeight() {
        return mPopUpHeight;
    }

    public void setPopUpHeight(float mPopUpHeight) {
        this.mPopUpHeight = mPopUpHeight;
    }

    public int getPopUpHeightUnit() {
        return mPopUpHeightUnit;
    }

    public void setPopUpHeightUnit(int mPopUpHeightUnit) {
        this.mPopUpHeightUnit = mPopUpHeightUnit;
    }

    //endregion
}
