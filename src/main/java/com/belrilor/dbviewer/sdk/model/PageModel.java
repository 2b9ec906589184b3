package com.belrilor.dbviewer.sdk.model;

/**
 * One thumbnail of the page list: the image path (a URL, or a "file://" path for a local book),
 * the page number and the page name.
 */
public class PageModel {

    //region Data
    private String mPath;
    private int mPage;
    private String mName;
    //endregion


    //region Properties

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    //endregion
}
