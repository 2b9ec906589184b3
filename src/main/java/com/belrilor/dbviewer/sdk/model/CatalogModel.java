/*
 * Holds one catalog entry built from ten constructor arguments: string id, int level, parent id
 * string, name, sort key, color, target page, URL, phone string and option code. Level and parent
 * id let callers relate entries, but this class neither links nor sorts them itself. A visibility
 * flag is kept outside the constructor and changed only through setIsShow.
 */
package com.belrilor.dbviewer.sdk.model;

public class CatalogModel {

    //region Data
    private String mId;
    private int mLevel;
    private String mParentID;
    private String mName;
    private int mSort;
    private String mColor;
    /**
     * Target page is an int here, unlike the String link page in BookLinkOtherModel.
     */
    private int mLinkPageNo;
    private String mLinkUrl;
    private String mTel;
    private int mOption;
    /**
     * Not taken by the constructor, so each new instance reports isShow() as false until setIsShow
     * is called.
     */
    private boolean mIsShow;
    //endregion


    //region Constructor

    public CatalogModel(String id,int level,String parentID,String name,int sort,String color,int linkPageNo,String linkUrl,String tel,int option){
        // Arguments are stored in declared order without validation; because neighbours share
        // types (parentID, name and color are Strings; level, sort and linkPageNo are ints),
        // swapped arguments still compile.
        mId = id;
        mLevel = level;
        mParentID = parentID;
        mName = name;
        mSort = sort;
        mColor = color;
        mLinkPageNo = linkPageNo;
        mLinkUrl = linkUrl;
        mTel = tel;
        mOption = option;
    }
    //endregion

    //region Properties

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public String getParentID() {
        return mParentID;
    }

    public void setParentID(String parentID) {
        mParentID = parentID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getSort() {
        return mSort;
    }

    public void setSort(int sort) {
        mSort = sort;
    }

    public String getColor() {
        return mColor;
    }

    public void setColor(String color) {
        mColor = color;
    }

    public int getLinkPageNo() {
        return mLinkPageNo;
    }

    public void setLinkPageNo(int linkPageNo) {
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

    public int getOption() {
        return mOption;
    }

    public void setOption(int mOption) {
        this.mOption = mOption;
    }

    public boolean isShow() {
        return mIsShow;
    }

    public void setIsShow(boolean isShow) {
        mIsShow = isShow;
    }
    //endregion

}
