/*
 * Holds one design record: string id, skin number and colors, a list of link-color entries and a
 * private highlight setting. The constructor pre-fills five default link-color entries and one
 * highlight, so a new model never holds a null list. Unlike several sibling models it is not
 * Serializable.
 */
package com.belrilor.dbviewer.sdk.model;

import java.util.ArrayList;
import java.util.List;

public class BookDesignModel {

    //region Local Properties

    private List<LinkColor> mLinkColorList;
    private Highlight mHighlight;
    private String mId;
    private String mSkinNo;
    private String mBgColor;
    private String mNewsColor;

    //endregion

    //region Constructor


    public BookDesignModel(){
        // Capacity and loop bound are both 5, so get(0) through get(4) succeed on a new model
        // while get(5) throws IndexOutOfBoundsException; each entry starts with null colors and
        // 0.0 alphas.
        mLinkColorList = new ArrayList<LinkColor>(5);
        for(int i = 0; i < 5; i++){
            mLinkColorList.add(new LinkColor());
        }
        mHighlight = new Highlight();
    }
    //endregion

    //region Local Models
    public class LinkColor{
        /**
         * LinkColor is a non-static inner class, so each instance keeps a reference to its
         * enclosing model and outside code must create one as model.new LinkColor().
         */
        private String mDefaultColor;
        /**
         * Alphas start at 0.0f; no range is enforced, so values outside 0 to 1 are stored
         * unchanged.
         */
        private float mDefaultAlpha;
        private String mOverColor;
        private float mOverAlpha;

        public LinkColor() {

        }

        public String getDefaultColor() {
            return mDefaultColor;
        }

        public void setDefaultColor(String mDefaultColor) {
            this.mDefaultColor = mDefaultColor;
        }

        public float getDefaultAlpha() {
            return mDefaultAlpha;
        }

        public void setDefaultAlpha(float mDefaultAlpha) {
            this.mDefaultAlpha = mDefaultAlpha;
        }

        public String getOverColor() {
            return mOverColor;
        }

        public void setOverColor(String mOverColor) {
            this.mOverColor = mOverColor;
        }

        public float getOverAlpha() {
            return mOverAlpha;
        }

        public void setOverAlpha(float mOverAlpha) {
            this.mOverAlpha = mOverAlpha;
        }
    }

    /**
     * Private, so only code inside this class can create or reach a Highlight; its color starts
     * null and its alpha 0.0f.
     */
    private class Highlight{
        private String mColor;
        private float mAlpha;

        public String getColor() {
            return mColor;
        }

        public void setColor(String mColor) {
            this.mColor = mColor;
        }

        public float getAlpha() {
            return mAlpha;
        }

        public void setAlpha(float mAlpha) {
            this.mAlpha = mAlpha;
        }
    }
    //endregion

    //region Properties

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public String getSkinNo() {
        return mSkinNo;
    }

    public void setSkinNo(String mSkinNo) {
        this.mSkinNo = mSkinNo;
    }

    public String getBgColor() {
        return mBgColor;
    }

    public void setBgColor(String mBgColor) {
        this.mBgColor = mBgColor;
    }

    public List<LinkColor> getLinkColorList() {
        // Returns the live list, not a copy, so adding, removing or editing entries through it
        // changes this model.
        return mLinkColorList;
    }

    public void setLinkColorList(List<LinkColor> mLinkColorList) {
        // Replaces the list wholesale; the five-entry pre-fill is not reapplied, so a shorter list
        // or null is kept as given.
        this.mLinkColorList = mLinkColorList;
    }

    public String getNewsColor() {
        return mNewsColor;
    }

    public void setNewsColor(String mNewsColor) {
        this.mNewsColor = mNewsColor;
    }

    //endregion
}
